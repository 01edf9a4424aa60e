/*
 * Shows a dialog that lists map marker sets for multi-selection, using an adapter and listeners
 * the caller must set before the dialog is created. Tapping a row asks the ItemSelectionListener
 * to approve selecting or deselecting that set. A false answer leaves the row unchanged; otherwise
 * the adapter toggles it. The Done button only notifies the OnDialogDismissListener, because each
 * change has already been applied at tap time.
 */
package com.welledex.qmf.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import com.welledex.qmf.R;
import com.welledex.qmf.model.MapMarkerSet;
import com.welledex.qmf.widget.adapter.MapMarkerSetMultiSelectAdapter;

public class MapMarkerSetFilterFragment extends DialogFragment
{
	/**
	 * Not saved in instance state, so a recreated fragment has no adapter unless one is set again.
	 */
	private MapMarkerSetMultiSelectAdapter listAdapter;
	private ItemSelectionListener itemSelectionListener;
	private OnDialogDismissListener onDialogDismissListener;
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("Filter");
		// Only this button notifies the dismiss listener; closing the dialog any other way does
		// not.
		builder.setPositiveButton("Done",
						          new DialogInterface.OnClickListener()
			                      {
				                      public void onClick(DialogInterface dialog, int id)
				                      {
					                      if (onDialogDismissListener != null)
						                      onDialogDismissListener.onDialogDismiss(MapMarkerSetFilterFragment.this);
				                      }
			                      });
		
		//Inflate layout
		View contentView = getActivity().getLayoutInflater().inflate(R.layout.frag_category_filter, null);
		
		//Populate the list
		ListView listView = contentView.findViewById(R.id.list_view);
		listView.setAdapter(listAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		                                {
			                                @Override
			                                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			                                {
				                                // Read before the change: true means this tap is a
				                                // deselection.
				                                boolean selected = listAdapter.isItemSelected(position);
				
				                                // With no listener set, every tap toggles the row.
				                                if (itemSelectionListener != null)
				                                {
					                                MapMarkerSet markerSet = listAdapter.getItem(position);
					
					                                if (selected)
					                                {
						                                // A false return vetoes the change, and the row
						                                // keeps its current state.
						                                if (!itemSelectionListener.onFilterItemDeselected(MapMarkerSetFilterFragment.this, markerSet))
							                                return;
					                                }
					                                else
					                                {
						                                if (!itemSelectionListener.onFilterItemSelected(MapMarkerSetFilterFragment.this, markerSet))
							                                return;
					                                }
				                                }
				
				                                // The clicked row view is passed so the adapter can
				                                // update it directly.
				                                listAdapter.setItemSelected(position, view, !selected);
			                                }
		                                });
		
		builder.setView(contentView);
		
		return builder.create();
	}
	
	public MapMarkerSetMultiSelectAdapter getListAdapter()
	{
		return listAdapter;
	}
	
	public void setListAdapter(MapMarkerSetMultiSelectAdapter listAdapter)
	{
		this.listAdapter = listAdapter;
	}
	
	public ItemSelectionListener getItemSelectionListener()
	{
		return itemSelectionListener;
	}
	
	public void setItemSelectionListener(ItemSelectionListener itemSelectionListener)
	{
		this.itemSelectionListener = itemSelectionListener;
	}
	
	public OnDialogDismissListener getOnDialogDismissListener()
	{
		return onDialogDismissListener;
	}
	
	public void setOnDialogDismissListener(OnDialogDismissListener onDialogDismissListener)
	{
		this.onDialogDismissListener = onDialogDismissListener;
	}
	
	
	/**
	 * Called when Done is pressed, with this dialog as the argument.
	 */
	public interface OnDialogDismissListener
	{
		public void onDialogDismiss(DialogFragment dialog);
	}
	
	/**
	 * Each method returns true to accept the change or false to keep the row as it was.
	 */
	public interface ItemSelectionListener
	{
		public boolean onFilterItemSelected(MapMarkerSetFilterFragment dialog, MapMarkerSet item);
		
		public boolean onFilterItemDeselected(MapMarkerSetFilterFragment dialog, MapMarkerSet item);
	}
}
