package com.welledex.widget;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

/**
* ArrayAdapter is a simple extension of the Android ArrayAdapter that provides
* some helpful utility methods.
*/
public class ArrayAdapter<T> extends android.widget.ArrayAdapter<T> {

	public ArrayAdapter(Context context, int resource, int textViewResourceId,
			List<T> objects)
	{
		super(context, resource, textViewResourceId, objects);
	}

	public ArrayAdapter(Context context, int resource, int textViewResourceId,
			T[] objects)
	{
		// The array constructors wrap the array in a fixed-size list, so add, clear and
		// replaceArray throw UnsupportedOperationException on such an adapter.
		super(context, resource, textViewResourceId, objects);
	}

	public ArrayAdapter(Context context, int resource, int textViewResourceId)
	{
		super(context, resource, textViewResourceId);
	}

	public ArrayAdapter(Context context, int resource, List<T> objects)
	{
		super(context, resource, objects);
	}

	public ArrayAdapter(Context context, int resource, T[] objects)
	{
		super(context, resource, objects);
	}

	public ArrayAdapter(Context context, int resource)
	{
		super(context, resource);
	}

	/**
	* Replaces the existing contents of the array of the underlying adapter.
	* Ensures only one change notification is sent after the replacement occurs.
	* @param items A collection of items to initially populate the underlying adapter with.
	*/
	public void replaceArray(List<T> items)
	{
		// Auto-notify is off while clear and add run, so observers see a single change.
		// notifyDataSetChanged turns auto-notify back on, whatever it was before.
		this.setNotifyOnChange(false);
		
		// clear and add are overridable, so subclass overrides such as MultiSelectAdapter's still
		// run and keep its selection list in step.
		this.clear();
		for (T item : items)
			this.add(item);
		
		this.notifyDataSetChanged();
	}
	
	/**
	* Replaces the existing contents of the array of the underlying adapter.
	* Ensures only one change notification is sent
	* after the replacement occurs.
	* @param items A collection of items to initially populate the underlying
	*   adapter with.
	*/
	public void replaceArray(T[] items)
	{
		// Arrays.asList wraps the array without copying. A null array throws.
		replaceArray(Arrays.asList(items));
	}
}
