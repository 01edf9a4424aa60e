/*
 * Shows a list of Model objects as one text row each, using the model's toString as the label.
 * Rows are recycled through a ViewHolder kept in the row tag. Item ids are derived from each
 * model's id so the ListView can treat them as stable.
 */
package com.welledex.qmf.widget.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.welledex.qmf.R;
import com.welledex.qmf.model.Model;

import java.util.List;

public class ModelListAdapter<T extends Model> extends ArrayAdapter<T> {

	protected LayoutInflater inflater;

	public ModelListAdapter(Context context, List<T> models) {
		super(context, 0, models);
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.list_row_basic, parent, false);
			viewHolder = new ViewHolder();
			viewHolder.primaryTextView = convertView.findViewById(R.id.primary_text);
			convertView.setTag(viewHolder);
		}
		else viewHolder = (ViewHolder)convertView.getTag();

		T model = getItem(position);
		viewHolder.primaryTextView.setText(model.toString());

		return convertView;
	}

	@Override
	public long getItemId(int position) {
		// The row id is the hash code of the model's getId() value, so two models with equal ids
		// get the same row id.
		return getItem(position).getId().hashCode();
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	public void replaceArray(List<T> content) {
		// Empties the adapter from the last index down, appends the new content in order, then
		// refreshes once at the end.
		for (int i = getCount() - 1; i >= 0; i--)
			remove(getItem(i));

		for (T item : content)
			add(item);

		notifyDataSetChanged();
	}

	static class ViewHolder {
		TextView primaryTextView;
	}
}
