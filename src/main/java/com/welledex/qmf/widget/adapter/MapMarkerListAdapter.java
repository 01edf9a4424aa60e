/*
 * Flattens a list of marker sets into one list of rows for a list view, each set that keeps at
 * least one marker giving its name as a heading String followed by its markers sorted by location
 * name. Markers whose location's first attraction is flagged unlisted are left out. The flat items
 * list drives getCount, getItem and getView, which tell headings from marker rows by whether the
 * item is a String. Heading positions for fast scrolling are computed lazily from the same list
 * and dropped on each setMarkerSets call, while setGeoLocation supplies the reference point for
 * each row's distance text.
 */
package com.welledex.qmf.widget.adapter;

import android.content.Context;
import android.location.Location;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.welledex.qmf.AssetDecoder;
import com.welledex.qmf.R;
import com.welledex.qmf.model.Attraction;
import com.welledex.qmf.model.MapMarker;
import com.welledex.qmf.model.MapMarkerSet;
import com.paour.NaturalOrderComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * ListAdapter implementation for displaying MapMarker instances in a list view. Each row is shown with a title, and optional thumbnail
 * image. 
 */
public class MapMarkerListAdapter extends BaseAdapter implements SectionIndexer
{
	/**
	 * View type ids returned by getItemViewType; they must stay within 0 to getViewTypeCount()-1.
	 */
	private static final int VIEW_TYPE_HEADING=0;
	private static final int VIEW_TYPE_ROW=1;

	protected Context context;
	protected AssetDecoder assetDecoder;
	private LayoutInflater inflater;
	/**
	 * Reference position for distance text; while it is null, marker rows show no distance.
	 */
	protected Location geoLocation;

	private List<String> sectionTitles;
	/**
	 * Flat row list mixing String headings and MapMarker rows, so a list position is simply an
	 * index here.
	 */
	private List<Object> items;
	
	/**
	 * Maps section index to heading position; null means it must be rebuilt from items.
	 */
	private SparseIntArray positionsForSections;
	
	/**
	 * @param context The calling context
	 * @param items A list of MapMarkerSet instances to display, if any are already present
	 * @param assetDecoder An AssetDecoder instance used to open files for reading
	 */
	public MapMarkerListAdapter(Context context, List<MapMarkerSet> items, AssetDecoder assetDecoder)
	{
		super();
		
		this.context=context;
		this.assetDecoder=assetDecoder;
		this.inflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		this.items=new ArrayList<Object>();
		// With null items the list stays empty and sectionTitles stays null until setMarkerSets is
		// called.
		if(items != null)
			setMarkerSets(items);
	}

	
	@Override
	public int getCount()
	{
		return items.size();
	}
	
	@Override
	public Object getItem(int position)
	{
		return items.get(position);
	}
	
	@Override
	public boolean areAllItemsEnabled()
	{
		return true;
	}
	
	@Override
	public long getItemId(int position)
	{
		return position;
	}
	
	@Override
	public int getViewTypeCount()
	{
		// Headings and marker rows use different layouts, so the list view recycles each view only
		// into a row of the same kind.
		return 2;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder;
		Object item=items.get(position);
		
		// A recycled view always comes from the same view type, so its holder matches the item
		// kind; heading holders leave thumbView and distanceTextView null.
		if(convertView == null)
		{
			holder=new ViewHolder();
			if(item instanceof String)
			{
				convertView=inflater.inflate(R.layout.list_section_heading, parent, false);
				holder.primaryTextView=convertView.findViewById(R.id.primary_text);
			}
			else
			{
				convertView=inflater.inflate(R.layout.list_row_map_marker, parent, false);
				holder.primaryTextView=convertView.findViewById(R.id.primary_text);
				holder.thumbView=convertView.findViewById(R.id.primary_thumb);
				holder.distanceTextView=convertView.findViewById(R.id.distance_text);
			}
			convertView.setTag(holder);
		}
		else
			holder=(ViewHolder)convertView.getTag();
		
		if(item instanceof String)
		{
			holder.primaryTextView.setText((String)item);
		}
		else if(item instanceof MapMarker)
		{
			MapMarker marker=(MapMarker)item;
			holder.primaryTextView.setText(marker.getLocation().getName());
			holder.thumbView.setImageDrawable(marker.decodeImageDrawable(context));
			
			String distance=null;
			if(geoLocation != null && marker.getLocation() != null)
				distance=com.welledex.qmf.model.Location.formatDistance(marker.getLocation().getGeoLocation().distanceTo(geoLocation));
			
			// Setting null clears any distance left over from the row this recycled view showed
			// before.
			holder.distanceTextView.setText(distance);
		}
		
		return convertView;
	}
	
	static class ViewHolder
	{
		TextView primaryTextView;
		ImageView thumbView;
		TextView distanceTextView;
	}
	
	
	@Override
	public int getItemViewType(int position)
	{
		if(items.get(position) instanceof String)
			return VIEW_TYPE_HEADING;
		return VIEW_TYPE_ROW;
	}
	
	/**
	 * Fetch a new list of MapMarker instances to display.
	 * 
	 * @param markerSets
	 */
	public void setMarkerSets(List<MapMarkerSet> markerSets)
	{
		// Titles, rows and the section cache are all reset so they describe only the new marker
		// sets.
		sectionTitles=new ArrayList<String>();
		items.clear();
		positionsForSections=null; //Recomputed for the new items on next lookup
		
		NaturalOrderComparator naturalOrderComparator=new NaturalOrderComparator();
		
		for(MapMarkerSet markerSet : markerSets)
		{
			List<MapMarker> markers=new ArrayList<MapMarker>();
			for(MapMarker marker : markerSet.getMarkers())
			{
				com.welledex.qmf.model.Location location=marker.getLocation();
				List<Attraction> attractions=location.getAttractions();
				// Only the first attraction's unlisted flag decides; markers with a null or empty
				// attraction list are always kept.
				if(attractions != null && attractions.size() > 0)
				{
					Attraction primaryAttraction=attractions.get(0);
					if(primaryAttraction.getUnlisted())
						continue;
				}
				markers.add(marker);
			}
				
			// Natural order compares digit runs as numbers, so "Stage 2" sorts before "Stage 10".
			Collections.sort(markers, new Comparator<MapMarker>(){
				@Override
				public int compare(MapMarker lhs, MapMarker rhs)
				{
					return naturalOrderComparator.compare(lhs.getLocation().getName(), rhs.getLocation().getName());
				}});
						
			// Sets left with no markers add neither a heading nor a title, keeping section titles
			// and heading rows one to one, which getPositionForSection relies on.
			if(markers.size() > 0)
			{
				sectionTitles.add(markerSet.getName());
				items.add(markerSet.getName());
				items.addAll(markers);
			}
		}
		notifyDataSetChanged();
	}
	
	public Location getGeoLocation()
	{
		return geoLocation;
	}

	public void setGeoLocation(Location geoLocation)
	{
		// No change is signalled here, so new distances show only as rows are next bound.
		this.geoLocation=geoLocation;
	}

	public int getPositionForSection(int section)
	{
		// For items [A, m1, m2, B, m3] the cache maps section 0 to 0 and section 1 to 3.
		if(positionsForSections == null) //Compute values once; this will get called very frequently
		{
			positionsForSections=new SparseIntArray();
			int section_num=0;
			int numItems=items.size();
			for(int x=0; x < numItems; x++)
			{
				Object item=items.get(x);
				if(item instanceof String)
				{
					positionsForSections.put(section_num, x); //Map section index to item position
					section_num++;
				}
			}
		}
		int ret=0;
		try
		{
			// SparseIntArray.get returns 0 for a section with no mapping, so an out-of-range
			// section scrolls to the top.
			ret=positionsForSections.get(section); //return REAL position
		}
		catch(Exception e)
		{
			Log.d(ArtistListAdapter.class.toString(), "Could not map section to position");
		}
		return ret;
	}

	public int getSectionForPosition(int position)
	{
		Log.d(ArtistListAdapter.class.toString(), "getSectionForPosition");
		return 0;
	}

	public Object[] getSections()
	{
		// No sections before setMarkerSets has run, as after the constructor was given null.
		if(sectionTitles == null)
			return new String[0];
		// A new array is built on each call from the current titles.
		String[] ret=new String[sectionTitles.size()];
		for(int i=0; i < ret.length; i++)
			ret[i]=String.valueOf(sectionTitles.get(i));
		return ret;
	}

}
