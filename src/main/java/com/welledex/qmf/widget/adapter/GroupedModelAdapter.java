package com.welledex.qmf.widget.adapter;

import android.content.Context;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.welledex.qmf.AssetDecoder;
import com.welledex.qmf.R;
import com.welledex.qmf.model.ModelGroupingInterface;
import com.welledex.qmf.widget.adapter.cells.ConvertViewFactory;
import com.welledex.qmf.widget.adapter.cells.TitleFactory;
import com.welledex.qmf.widget.adapter.sectioning.IGroupedModelSectioning;
import com.welledex.qmf.widget.adapter.sectioning.SectionNone;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A list view adapter class for displaying label items, divided into sections by a 
 * sectioning strategy.
 */
public class GroupedModelAdapter extends ArrayAdapter<Object> implements SectionIndexer
{
	public static final String SECTION_TITLE_NONE="None";
	
	private static final int VIEW_TYPE_HEADING=0;
	private static final int VIEW_TYPE_ROW=1;
	
	private List<String> sectionTitles;
	
	/**
	 * The strategy used to allocate the items to labelled sections.
	 */
	private IGroupedModelSectioning sectionStyle;
	
	/**
	 * A way of constructing views to contain the portion of the data relating to each item.
	 */
	private ConvertViewFactory cellFactory;
	
	protected LayoutInflater inflater;
	protected List<Object> items; //Full list, including section title items
	
	protected SparseIntArray positionsForSections;
	
	/**
	 * A simple way of getting an adapter for a list of items. No sectioning is applied,
	 * and the default title row format is used.
	 * 
	 * @param context The calling context
	 * @param items A list of GroupedModelAdapter.SectionedModelAdapter instances to display
	 */
	public GroupedModelAdapter(Context context, List<SectionedModelAdapter> items)
	{
		this(context, items, new TitleFactory(new AssetDecoder(context)), new SectionNone());
	}
	
	/**
	 * Choose a particular cell layout; no sectioning is applied.
	 * 
	 * @param context The calling context
	 * @param items A list of GroupedModelAdapter.SectionedModelAdapter instances to display
	 * @param cellFactory Defines the view format of each row
	 */
	public GroupedModelAdapter(Context context, List<SectionedModelAdapter> items, ConvertViewFactory cellFactory)
	{
		this(context, items, cellFactory, new SectionNone());
	}
	
	
	/**
	 * Choose a particular cell layout and a strategy for section title headers.
	 * 
	 * @param context The calling context
	 * @param items A list of GroupedModelAdapter.SectionedModelAdapter instances to display
	 * @param cellFactory Defines the view format of each row
	 * @param sectionStyle An instance of one of the section style handlers
	 */
	public GroupedModelAdapter(Context context, List<SectionedModelAdapter> items, ConvertViewFactory cellFactory, IGroupedModelSectioning sectionStyle)
	{
		// The superclass is seeded with the unsectioned items. getCount, getItem and getView are
		// overridden to read the items field instead, so that array is not what the list shows.
		super(context, 0, items.toArray());
		this.sectionStyle=sectionStyle;
		this.cellFactory=cellFactory;
		initialise(context, items);
	}
	
	/**
	 * items must exist before setItems runs, because setItems clears it rather than creating it.
	 */
	private void initialise(Context context, List<SectionedModelAdapter> items)
	{ 
		inflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		this.items=new ArrayList<Object>();
		if(items != null)
			setItems(items);
	}
	
	
	/**
	 * Describes a generic list item that can be rendered using a GroupedModelAdapter.
	 */
	public static interface SectionedModelAdapter
	{
		/**
		 * @return a text string to populate the primary label field, if not null
		 */
		public String getPrimaryText();
		
		/**
		 * @return a brief text annotation to populate the optional secondary description field 
		 */
		public String getSecondaryText();
		
		/**
		 * @return a reference to the grouping of this item, for use in
		 *         sectioning and rendering the item
		 */
		public ModelGroupingInterface getGrouping();

		/**
		 * @return the filename of an icon, if one is defined; should be local filesystem path
		 */
		public String getIconFileName();

		/**
		 * @return the filename of an icon, if one is defined; should be asset path
		 */
		public String getIconAssetFileName();

		/**
		 * @return the id of a browse icon, if one is defined
		 */
		public Integer getBrowseIconResourceId();
		
		/**
		 * @return a sortable string that can be used to order items in a group.
		 */
		public String getSortKey();

		/**
		 * @return the asset filename of a browse icon, if one is defined
		 */
		public String getBrowseIconAssetFileName();

		/**
		 * @return The display name of this item. Will be similar to getName(), 
		 * but may be in a format better suited for displaying.
		 */
		public String getDisplayName();
		
		/**
		 * @return The actual name of this item according to the underlying data store.
		 */
		public String getName();
		
	}

	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ConvertViewFactory.ViewHolder holder;

		// items mixes String section headings with SectionedModelAdapter rows. A String always
		// means a heading row.
		Object item=items.get(position);
		
		if(convertView == null)
		{
			if(item instanceof String)
			{
				holder=new HeaderViewHolder();
				convertView=inflater.inflate(R.layout.list_section_heading, parent, false);
				((HeaderViewHolder)holder).primaryTextView=convertView.findViewById(R.id.primary_text);
			}
			else
			{
				holder=cellFactory.getViewHolder();
				convertView=cellFactory.generateConvertView(parent, inflater, holder);
			}
			// The holder is kept in the tag so that a recycled view skips inflation and view
			// lookups.
			convertView.setTag(holder);
		}
		else
			holder=(ConvertViewFactory.ViewHolder)convertView.getTag();
		
		if(item instanceof String)
		{
			((HeaderViewHolder)holder).primaryTextView.setText((String)item);
		}
		else if(item instanceof GroupedModelAdapter.SectionedModelAdapter)
		{
			cellFactory.updateConvertViewContent(position, (SectionedModelAdapter)item, holder);
		}

		return convertView;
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
	public long getItemId(int position)
	{
		// The id is the position, so ids do not stay stable across calls to setItems.
		return position;
	}
	
	/**
	 * Reporting one view type assumes SectionNone yields no heading strings. Otherwise a heading
	 * view could be recycled for a row and the holder cast would fail.
	 */
	@Override
	public int getViewTypeCount()
	{
		if(sectionStyle instanceof SectionNone)
			return 1;
		return 2;
	}
	
	@Override
	public int getItemViewType(int position)
	{
		if(getItem(position) instanceof String)
			return VIEW_TYPE_HEADING;
		return VIEW_TYPE_ROW;
	}

	/**
	 * Assign a new list of items to display.
	 * 
	 * @param newItems the items to display
	 */
	public void setItems(List<SectionedModelAdapter> newItems)
	{
		Map<String,List<SectionedModelAdapter>> sectionedItems=new HashMap<String,List<SectionedModelAdapter>>(); //Section title -> items in that section

		sectionTitles=new ArrayList<String>();
		
		// With no style, no titles are produced and the list ends up empty.
		if(sectionStyle != null) //Doesn't have to be set
		{
			// Titles come from the map's key set, whose order is unspecified, so sortSectionTitles
			// alone fixes the display order.
			sectionedItems=sectionStyle.generateSectionsForItems(sectionedItems, newItems);
			sectionTitles.addAll(sectionedItems.keySet());
			sectionStyle.sortSectionTitles(sectionTitles);
		}
		
		items.clear();
		// The cache of heading positions is rebuilt lazily by getPositionForSection.
		positionsForSections=null; //Recomputed for the new items on next lookup
		for(String sectionTitle : sectionTitles)
		{
			// A section titled SECTION_TITLE_NONE adds its rows with no heading. For example,
			// sections "A" (2 items) and "None" (3 items) give 6 positions: "A", a1, a2, n1, n2,
			// n3.
			if(!sectionTitle.equals(SECTION_TITLE_NONE))
				items.add(sectionTitle);
			// Every title must map to a list in the returned map; the titles were taken from its
			// keys.
			for(Object item : sectionedItems.get(sectionTitle))
				items.add(item);
		}

		
		notifyDataSetChanged();
	}
	
	static class HeaderViewHolder extends ConvertViewFactory.ViewHolder
	{
		TextView primaryTextView;
	}

	public int getPositionForSection(int section)
	{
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
					// Only heading strings get a section index, so a SECTION_TITLE_NONE section
					// has none.
					positionsForSections.put(section_num, x); //Map section index to item position
					section_num++;
				}
			}
		}
		int ret=0;
		try
		{
			// SparseIntArray.get returns 0 for an unknown key rather than throwing, so an unknown
			// section maps to position 0.
			ret=positionsForSections.get(section); //return REAL position
		}
		catch(Exception e)
		{
			Log.d(GroupedModelAdapter.class.toString(), "Could not map section to position");
		}
		return ret;
	}
	
	public int getSectionForPosition(int position)
	{
		Log.d(GroupedModelAdapter.class.toString(), "getSectionForPosition");
		return 0;
	}

	public Object[] getSections()
	{
		// This is null only if setItems has never run.
		if(sectionTitles == null)
			return null;
		// A fresh array is returned each call, so callers cannot alter sectionTitles through it.
		String[] ret=new String[sectionTitles.size()];
		for(int i=0; i < ret.length; i++)
			ret[i]=String.valueOf(sectionTitles.get(i));
		return ret;
	}
}
