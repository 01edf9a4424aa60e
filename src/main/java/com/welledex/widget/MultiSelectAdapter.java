package com.welledex.widget;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MultiSelectAdapter<T> extends ArrayAdapter<T>
{
	/**
	 * Parallel to the adapter items: entry i holds the selection of item i. Every override below
	 * keeps both lists the same length and order.
	 */
	private ArrayList<Boolean> selectionState = new ArrayList<Boolean>();
	
	public MultiSelectAdapter(Context context, int resource)
	{
		super(context, resource);
	}

	public MultiSelectAdapter(Context context, int resource,
			int textViewResourceId)
	{
		super(context, resource, textViewResourceId);
	}

	public MultiSelectAdapter(Context context, int resource,
			int textViewResourceId, List<T> objects)
	{
		// The superclass takes the list as it is without calling add, so the selection list is
		// sized afterwards. Constructors without items leave it empty, matching the empty adapter.
		super(context, resource, textViewResourceId, objects);
		
		resetSelectionState();
	}

	public MultiSelectAdapter(Context context, int resource,
			int textViewResourceId, T[] objects)
	{
		super(context, resource, textViewResourceId, objects);

		resetSelectionState();
	}

	public MultiSelectAdapter(Context context, int resource, List<T> objects)
	{
		super(context, resource, objects);

		resetSelectionState();
	}

	public MultiSelectAdapter(Context context, int resource, T[] objects)
	{
		super(context, resource, objects);

		resetSelectionState();
	}

	@Override
	public void add(T object)
	{
		// Selection is extended before super runs, because super may notify observers that then
		// read isItemSelected for the new position.
		selectionState.add(false);
		super.add(object);
	}

	@Override
	public void addAll(Collection<? extends T> collection)
	{
		for (int i=0; i<collection.size(); i++)
			selectionState.add(false);
		super.addAll(collection);
	}

	@Override
	public void addAll(T... items)
	{
		for (int i=0; i<items.length; i++)
			selectionState.add(false);
		super.addAll(items);
	}

	@Override
	public void clear()
	{
		this.selectionState = new ArrayList<Boolean>();
		super.clear();
	}

	@Override
	public void insert(T object, int index)
	{
		this.selectionState.add(index, false);
		super.insert(object, index);
	}

	@Override
	public void remove(T object)
	{
		//Drop the selection entry at the removed item's position
		int index = getPosition(object);
		// getPosition and super.remove both act on the first equal item, so the dropped entry
		// matches the removed item.
		if (index >= 0)
			this.selectionState.remove(index);
		super.remove(object);
	}

	@Override
	public void sort(Comparator<? super T> comparator)
	{
		// Sorting moves items, so all selections are cleared rather than left on the wrong
		// positions.
		resetSelectionState();
		super.sort(comparator);
	}

	protected void resetSelectionState()
	{
		int size = getCount();
		this.selectionState = new ArrayList<Boolean>(size);
		for (int i=0; i<size; i++)
			this.selectionState.add(false);
	}
	
	public boolean isItemSelected(int position)
	{
		// Throws IndexOutOfBoundsException for positions outside 0 to getCount()-1.
		return selectionState.get(position);
	}
	
	public void setItemSelected(int position, boolean isSelected)
	{
		// Does not notify; views refresh only after notifyDataSetChanged.
		selectionState.set(position, isSelected);
	}
	
	/**
	* A convenience method for modifying the selection state of an item view as a result of user selection.
	* @param position The position of the item in the list
	* @param view The view being selected or de-selected
	* @param isSelected The new selection state
	*/
	public void setItemSelected(int position, View view, boolean isSelected)
	{
		selectionState.set(position, isSelected);
		
		// Updates the given view directly instead of notifying the whole list.
		view.setSelected(isSelected);
	}
	
	/**
	* Removes selection from all items in the list.
	*/
	public void clearSelection()
	{
		resetSelectionState();
		notifyDataSetChanged();
	}
	
	/**
	* Selects all items in the list.
	*/
	public void selectAllObjects()
	{
		int size = getCount();
		for (int i=0; i<size; i++)
			selectionState.set(i, true);
		notifyDataSetChanged();
	}
	
	/**
	* Returns a set of all currently selected objects.
	* @return The selected objects.
	*/
	public Set<T> getSelectedObjects()
	{
		// Equal items collapse to one entry, so T needs consistent equals and hashCode.
		Set<T> set = new HashSet<T>();
		int size = getCount();
		for (int i=0; i<size; i++)
		{
			if (selectionState.get(i))
				set.add(getItem(i));
		}
		return set;
	}
	
	/**
	* Sets which items in the list are selected or not.
	* @param selection The set of items to select.
	*/
	public void setSelectedObjects(Set<T> selection)
	{
		int size = getCount();
		for (int i=0; i<size; i++)
		{
			T item = getItem(i);
			// Matching uses contains, so every item equal to a selected one is selected. Objects
			// in selection that are not in the list are ignored.
			selectionState.set(i, selection.contains(item));
		}
		notifyDataSetChanged();
	}
}
