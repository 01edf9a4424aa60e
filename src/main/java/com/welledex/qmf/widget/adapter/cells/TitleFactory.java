package com.welledex.qmf.widget.adapter.cells;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welledex.qmf.AssetDecoder;
import com.welledex.qmf.R;
import com.welledex.qmf.widget.adapter.GroupedModelAdapter.SectionedModelAdapter;

/**
 * Generates the shared View for a list row, plus data structures to store its parts for quick
 * access.  This basic version includes only a primary description text entry.
 */
public class TitleFactory extends ConvertViewFactory {
	//
	// Constructors
	//
	public TitleFactory(AssetDecoder decoder) {
		super(decoder);
	}
	
	//
	// Public methods
	//
	
	@Override
	public View generateConvertView(final ViewGroup parent, final LayoutInflater inflater, final ViewHolder holderBase) {
		// holderBase must be a TitleViewHolder from this factory's getViewHolder(), or the cast
		// throws ClassCastException.
		TitleViewHolder holder = (TitleViewHolder)holderBase;
		
		//Generate a View, and find/store its component objects in the holder
		final View itemView = inflater.inflate(R.layout.list_row_basic, parent, false);
		// This is the only view the basic row layout exposes. updateConvertViewContent relies on
		// it being set here.
		holder.primaryTextView = itemView.findViewById(R.id.primary_text);
		
		return itemView;
	}
	
	@Override
	public void updateConvertViewContent(int position, SectionedModelAdapter model, final ViewHolder holderBase) {
		TitleViewHolder holder = (TitleViewHolder)holderBase;
		String primary = model.getPrimaryText();
		
		// Text is overwritten on every bind, so a recycled row shows only the current model's
		// title.
		holder.primaryTextView.setText(primary);
	}
	
	@Override
	public ViewHolder getViewHolder() {
		return new TitleViewHolder();
	}
	
	//
	// Protected and private methods
	//
	
	static class TitleViewHolder extends ViewHolder {
		TextView primaryTextView;
	}
}
