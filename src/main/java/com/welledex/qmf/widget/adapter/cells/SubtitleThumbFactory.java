package com.welledex.qmf.widget.adapter.cells;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.welledex.qmf.AssetDecoder;
import com.welledex.qmf.R;
import com.welledex.qmf.widget.adapter.GroupedModelAdapter.SectionedModelAdapter;

/**
 * Generates the shared View for a list row, plus data structures to store its parts for quick
 * access.  This version includes a preview of a supplied content asset (an image for now), plus
 * primary and a secondary description text entries.
 */
public class SubtitleThumbFactory extends ConvertViewFactory {
	//
	// Constructors
	//
	public SubtitleThumbFactory(AssetDecoder decoder) {
		super(decoder);
	}
	
	//
	// Public methods
	//
	
	@Override
	public View generateConvertView(final ViewGroup parent, final LayoutInflater inflater, final ViewHolder holderBase) {
		// holderBase must come from this factory's getViewHolder(). A holder of another type
		// throws ClassCastException here.
		SubtitleThumbViewHolder holder = (SubtitleThumbViewHolder)holderBase;
		
		//Generate a View, and find/store its component objects in the holder
		final View itemView = inflater.inflate(R.layout.list_row_subtitle_thumb, parent, false);
		// Views are looked up once per inflation, so rebinding a recycled row reuses these
		// references instead of searching the tree again.
		holder.primaryTextView = itemView.findViewById(R.id.primary_text);
		holder.secondaryTextView = itemView.findViewById(R.id.secondary_text);
		holder.thumbView = itemView.findViewById(R.id.primary_thumb);
		
		// The row was inflated against parent but not attached to it. The list attaches it.
		return itemView;
	}
	
	@Override
	public void updateConvertViewContent(int position, SectionedModelAdapter model, final ViewHolder holderBase) {
		SubtitleThumbViewHolder holder = (SubtitleThumbViewHolder)holderBase;
		String primary = model.getPrimaryText();
		String secondary = model.getSecondaryText();
		
		holder.primaryTextView.setText(primary);
		holder.secondaryTextView.setText(secondary);
		
		// Recomputes the thumbnail and its visibility on every bind, so a recycled row never keeps
		// the previous item's image state.
		configureThumbnailViewForModel(holder.thumbView, model);
	}
	
	@Override
	public ViewHolder getViewHolder() {
		return new SubtitleThumbViewHolder();
	}
	
	//
	// Protected and private methods
	//
	
	static class SubtitleThumbViewHolder extends ViewHolder {
		TextView primaryTextView;
		TextView secondaryTextView;
		ImageView thumbView;
	}
}
