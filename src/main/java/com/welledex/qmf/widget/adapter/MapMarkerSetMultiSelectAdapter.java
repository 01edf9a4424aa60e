/*
 * Shows marker sets as rows with a name, an icon and a tick whose selected state follows the
 * selection kept by MultiSelectAdapter. The tick is set from isItemSelected each time a row is
 * bound, and setItemSelected updates both the stored selection and the tick of a row already on
 * screen.
 */
package com.welledex.qmf.widget.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.welledex.qmf.AssetDecoder;
import com.welledex.qmf.R;
import com.welledex.qmf.model.MapMarkerSet;
import com.welledex.widget.MultiSelectAdapter;

import java.util.ArrayList;
import java.util.List;

public class MapMarkerSetMultiSelectAdapter extends MultiSelectAdapter<MapMarkerSet>
{
	protected LayoutInflater inflater;
	protected AssetDecoder assetDecoder;
	
	public MapMarkerSetMultiSelectAdapter(Context context, List<MapMarkerSet> items, AssetDecoder assetDecoder)
	{
		// The given list is copied, so later changes to the caller's list do not change the rows;
		// a null list throws here.
		super(context, 0, new ArrayList<MapMarkerSet>(items));
		
		inflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.assetDecoder=assetDecoder;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder;
		
		if(convertView == null)
		{
			convertView=inflater.inflate(R.layout.list_row_map_marker_set_checkbox, parent, false);

			holder=new ViewHolder();
			holder.nameView=convertView.findViewById(R.id.name_view);
			holder.tickView=convertView.findViewById(R.id.tick_view);
			holder.iconView=convertView.findViewById(R.id.icon_view);
			
			convertView.setTag(holder);
		}
		else
			holder=(ViewHolder)convertView.getTag();

		MapMarkerSet markerSet=getItem(position);
		holder.nameView.setText(markerSet.getName());
		
		holder.iconView.setImageDrawable(markerSet.decodeImageDrawable(getContext()));
		
		// Set on every bind because a recycled view still carries the tick state of the row it
		// showed before.
		holder.tickView.setSelected(isItemSelected(position));
		
	
		return convertView;
	}
	
	static class ViewHolder
	{
		TextView nameView;
		View tickView;
		ImageView iconView;
	}
	
	@Override
	public void setItemSelected(int position, View view, boolean isSelected)
	{
		setItemSelected(position, isSelected);
		
		// A view without a holder tag only gets the stored state, which shows when the row is next
		// bound.
		ViewHolder holder=(ViewHolder)view.getTag();
		if(holder != null)
			holder.tickView.setSelected(isSelected);
	}
}
