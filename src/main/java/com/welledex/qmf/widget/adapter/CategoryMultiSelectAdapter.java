/*
 * Shows grouping items such as categories as list rows, each with a name, a tint colour swatch and
 * a tick that marks selection. Which rows are selected is tracked by the MultiSelectAdapter
 * superclass; getView reads that state for each binding. setItemSelected updates the superclass
 * state and also the tick of the view passed in, so the change shows at once without rebinding the
 * row.
 */
package com.welledex.qmf.widget.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welledex.qmf.AssetDecoder;
import com.welledex.qmf.R;
import com.welledex.qmf.model.AbstractModelGroupingInterface;
import com.welledex.widget.MultiSelectAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * An adapter class used for presenting model grouping class lists with checkboxes to select
 */
public class CategoryMultiSelectAdapter<T extends AbstractModelGroupingInterface>
        extends MultiSelectAdapter<T> {
    
    /**
     * Cached in each row view's tag so recycled rows skip the findViewById lookups.
     */
    static class ViewHolder {
        TextView nameView;
        View tickView;
        View colorView;
    }
    
    protected LayoutInflater inflater;
    protected AssetDecoder assetDecoder;
    
    public CategoryMultiSelectAdapter(Context context, List<T> items, AssetDecoder assetDecoder) {
        // The superclass gets a new list holding the given items rather than the caller's list.
        super(context, 0, new ArrayList<T>(items));
        
        inflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        this.assetDecoder = assetDecoder;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        
        ViewHolder holder;
        if(view==null) {
            view = inflater.inflate(R.layout.list_row_category_checkbox, parent, false);
            holder = new ViewHolder();
            holder.nameView = view.findViewById(R.id.name_view);
            holder.tickView = view.findViewById(R.id.tick_view);
            holder.colorView = view.findViewById(R.id.color_view);
            view.setTag(holder);
        }
        else {
            holder = (ViewHolder)view.getTag();
        }
        
        AbstractModelGroupingInterface current = getItem(position);
        holder.nameView.setText(current.getName());
        holder.colorView.setBackgroundColor(current.getTintColorInt());
        // Recycled views get their tick state from the current position's selection, never from
        // the row they showed before.
        holder.tickView.setSelected(isItemSelected(position));
        
        return view;
    }
    
    @Override
    public void setItemSelected(int position, View view, boolean selected) {
        // The selection is stored first, so a later getView for this position shows the same state
        // as the tick set here.
        setItemSelected(position, selected);
        ViewHolder holder = (ViewHolder) view.getTag();
        // A view without a tag has no holder, so only the stored selection changes for it.
        if(holder!=null) {
            holder.tickView.setSelected(selected);
        }
    }
}
