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
 * primary description text entry.
 */
public class TitleThumbFactory extends ConvertViewFactory {
	//
	// Constructors
	//
	public TitleThumbFactory(AssetDecoder decoder) {
		super(decoder);
	}
	
	//
	// Public methods
	//
	
	@Override
	public View generateConvertView(final ViewGroup parent, final LayoutInflater inflater, final ViewHolder holderBase) {
		// holderBase must be a TitleThumbViewHolder from this factory's getViewHolder(), or the
		// cast throws ClassCastException.
		TitleThumbViewHolder holder = (TitleThumbViewHolder)holderBase;
		
		//Generate a View, and find/store its component objects in the holder
		final View itemView = inflater.inflate(R.layout.list_row_title_thumb, parent, false);
		holder.primaryTextView = itemView.findViewById(R.id.primary_text);
		// Both references must be filled before the first bind. updateConvertViewContent
		// dereferences them without checks.
		holder.thumbView = itemView.findViewById(R.id.primary_thumb);
		
		return itemView;
	}
	
	@Override
	public void updateConvertViewContent(int position, SectionedModelAdapter model, final ViewHolder holderBase) {
		TitleThumbViewHolder holder = (TitleThumbViewHolder)holderBase;
		String primary = model.getPrimaryText();
		
		holder.primaryTextView.setText(primary);
		
		// Resets the image and visibility each time, because recycled rows otherwise keep the
		// previous item's thumbnail.
		configureThumbnailViewForModel(holder.thumbView, model);
	}
	
	@Override
	public ViewHolder getViewHolder() {
		return new TitleThumbViewHolder();
	}
	
	//
	// Protected and private methods
	//
	
	static class TitleThumbViewHolder extends ViewHolder {
		TextView primaryTextView;
		ImageView thumbView;
	}
}
