package com.welledex.qmf.widget.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welledex.qmf.AssetDecoder;
import com.welledex.qmf.R;
import com.welledex.qmf.model.Attraction;
import com.welledex.qmf.model.Map;
import com.welledex.qmf.model.MapMarker;
import com.welledex.qmf.model.MapMarkerSet;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.readystatesoftware.viewbadger.BadgeView;

import java.util.List;

/**
 * ListAdapter implementation for displaying Map instances in a list view. Each row 
 * is shown with a title, and an optional thumbnail image. If any markers with attractions
 * exist for a given map, a badge containing the number of them will be displayed. 
 */
public class MapListAdapter extends ArrayAdapter<Map>
{
	protected LayoutInflater inflater;
	protected AssetDecoder assetDecoder;
	protected ImageLoader imageLoader;
	protected DisplayImageOptions imageLoaderOptions;
	
	/**
	 * @param context the calling context
	 * @param items the list of com.welledex.qmf.model.Map instances to display
	 * @param assetDecoder an AssetDecoder instance used to resolve asset files
	 */
	public MapListAdapter(Context context, List<Map> items, AssetDecoder assetDecoder)
	{
		// replaceArray calls remove and add on this adapter, so the list passed in must be
		// modifiable.
		super(context, 0, items);
		inflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.assetDecoder=assetDecoder;
		imageLoader=ImageLoader.getInstance();
		// One options object serves all rows. The generic thumbnail shows while loading, on
		// failure and for a null URI.
		imageLoaderOptions=new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.thumb_generic)
			.showImageOnFail(R.drawable.thumb_generic)
			.showImageForEmptyUri(R.drawable.thumb_generic)
			.cacheInMemory(true)
			.build();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder;
		
		if(convertView == null)
		{
			convertView=inflater.inflate(R.layout.list_row_map, parent, false);
			holder=new ViewHolder();
			holder.primaryTextView=convertView.findViewById(R.id.primary_text);
			holder.secondaryTextView=convertView.findViewById(R.id.secondary_text); //Not used
			holder.thumbnail=convertView.findViewById(R.id.primary_thumb);
			holder.accessoryLayout=convertView.findViewById(R.id.accessory_layout);
			convertView.setTag(holder);
		}
		else
			holder=(ViewHolder)convertView.getTag();
	
		Map map=getItem(position);
		
		holder.primaryTextView.setText(map.getName());
		
		String thumbImage=map.getIconImageFileName();
		if(thumbImage != null && thumbImage.length() > 0)
			thumbImage="file://"+assetDecoder.getAssetUri(thumbImage).getPath();
		else
			thumbImage=null;
		// This is called on every bind, even with null, so a recycled row never keeps the previous
		// row's thumbnail.
		imageLoader.displayImage(thumbImage, holder.thumbnail, imageLoaderOptions);
		
		// This counts markers, not attractions. Marker sets with attraction counts [2, 0] and [1]
		// give a badge of 2.
		int numMarkersWithAttractions=0;
		List<MapMarkerSet> markerSets=map.getMarkerSets();
		for(int m=0; m < markerSets.size(); m++)
		{
			List<MapMarker> markers=markerSets.get(m).getMarkers();
			for(int i=0; i < markers.size(); i++)
			{
				MapMarker marker=markers.get(i);
				// Every marker here must have a location, and that location must return a non-null
				// attraction list.
				List<Attraction> attractions=marker.getLocation().getAttractions();
				if(attractions.size() > 0)
				{
					numMarkersWithAttractions++;
				}
			}
		}
		
		// The row is cleared first so that a recycled row neither keeps an old badge nor stacks a
		// second one.
		holder.accessoryLayout.removeAllViews();
		if(numMarkersWithAttractions > 0)
		{
			BadgeView badge=new BadgeView(getContext());
			badge.setText(String.valueOf(numMarkersWithAttractions));
			badge.setBadgeBackgroundColor(getContext().getResources().getColor(R.color.dark_gray));
			badge.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
	
			holder.accessoryLayout.addView(badge);
			badge.setBackgroundDrawable(null);
	
			badge.show();
		}
		
		return convertView;
	}
	
	/**
	 * Replace the current set of items in this array adapter.
	 * 
	 * @param items the new list of com.welledex.qmf.model.Map instances to display
	 */
	public void replaceArray(List<Map> items)
	{
		int count=getCount();
		// Removing from the end keeps index m valid as the count shrinks.
		for(int m=count-1; m >=0; m--)
			remove(getItem(m));
		
		for(Map map : items)
			add(map);
		
		notifyDataSetChanged();
	}

	static class ViewHolder
	{
		TextView primaryTextView;
		TextView secondaryTextView;
		ViewGroup accessoryLayout;
		ImageView thumbnail;
	}

}
