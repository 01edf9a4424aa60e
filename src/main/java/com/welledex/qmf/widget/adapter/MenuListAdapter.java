/*
 * Feeds a ListView from MenuItem objects. Each HeadingMenuItem is drawn as an image-only heading
 * row that cannot be tapped, and every other item as a row with a title and an optional icon.
 * getItemViewType sorts items into these two kinds. getView relies on that sorting to get back
 * recycled rows of the matching layout, and reuses the ViewHolder kept in each row's tag.
 * replaceArray swaps the whole content and then refreshes the list.
 */
package com.welledex.qmf.widget.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welledex.qmf.R;

import java.util.List;

public class MenuListAdapter extends ArrayAdapter<MenuListAdapter.MenuItem> {

	/**
	 * Type codes returned by getItemViewType; they must stay between 0 and getViewTypeCount() - 1.
	 */
	private static final int VIEW_TYPE_HEADING = 0;
	private static final int VIEW_TYPE_ROW = 1;
	
	protected LayoutInflater inflater;
	
	public MenuListAdapter(Context context, List<MenuItem> items) {
		super(context, 0, items);
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		MenuItem item = getItem(position);
		
		if (item instanceof HeadingMenuItem)
			return VIEW_TYPE_HEADING;
		else
			return VIEW_TYPE_ROW;
	}
	
	@Override
	public boolean isEnabled(int position) {
		// Heading rows are disabled, so they cannot be selected or clicked.
		return getItemViewType(position) != VIEW_TYPE_HEADING;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MenuItem item = getItem(position);
		ViewHolder viewHolder;
		
		// A recycled view always comes from the pool of its own view type, so a heading holder,
		// whose primaryTextView stays null, is never reused for a normal row.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			if (item instanceof HeadingMenuItem) {
				convertView = inflater.inflate(R.layout.list_row_menu_heading, parent, false);
				viewHolder.imageView = convertView.findViewById(R.id.image_view);
			}
			else {
				convertView = inflater.inflate(R.layout.list_row_menu, parent, false);
				viewHolder.primaryTextView = convertView.findViewById(R.id.primary_text);
				viewHolder.imageView = convertView.findViewById(R.id.primary_thumb);
			}
			convertView.setTag(viewHolder);
		}
		else viewHolder = (ViewHolder)convertView.getTag();
		
		if (item instanceof HeadingMenuItem) {
			HeadingMenuItem headingItem = (HeadingMenuItem)item;
			viewHolder.imageView.setImageResource(headingItem.getImageResource());
		}
		else {
			viewHolder.primaryTextView.setText(item.getTitle());
			// An icon resource of 0, the default left by the one-argument constructor, clears the
			// image so a recycled row does not keep the previous item's icon.
			if (item.getIconResource() != 0)
				viewHolder.imageView.setImageResource(item.getIconResource());
			else
				viewHolder.imageView.setImageDrawable(null);
		}
		
		return convertView;
	}
	
	public void replaceArray(List<MenuItem> content) {
		// Removes items from the last index down so each index stays valid while the list shrinks.
		for (int i = getCount() - 1; i >= 0; i--)
			remove(getItem(i));
		
		for (MenuItem item : content)
			add(item);
		
		notifyDataSetChanged();
	}
	
	public static class MenuItem {
		private String title;
		private int iconResource;
		
		public MenuItem(String title) {
			this.title = title;
		}
		public MenuItem(String title, int iconResource) {
			this.title = title;
			this.iconResource = iconResource;
		}
		
		public String getTitle() { return title; }
		public int getIconResource() { return iconResource; }
	}
	
	public static class HeadingMenuItem extends MenuItem {
		private int imageResource;
		
		public HeadingMenuItem(int imageResource) {
			super(null);
			this.imageResource = imageResource;
		}
		
		public int getImageResource() { return imageResource; }
	}
	
	static class ViewHolder {
		TextView primaryTextView;
		ImageView imageView;
	}
}
