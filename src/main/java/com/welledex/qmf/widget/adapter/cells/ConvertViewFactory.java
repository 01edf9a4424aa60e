package com.welledex.qmf.widget.adapter.cells;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.welledex.qmf.AssetDecoder;
import com.welledex.qmf.widget.adapter.GroupedModelAdapter.SectionedModelAdapter;

/**
 * Generates the shared View for a list row, plus data structures to store its parts for quick
 * access.  This base class provides the ViewHolder structure around a generic View, with some
 * logic to help populate thumbnails.
 */
public abstract class ConvertViewFactory {
	//
	// Member variables
	//
	
	//AssetDecoder to be used for loading thumbnail images from GroupedModelAdapter.SectionedModelAdapter
	protected AssetDecoder assetDecoder;
	
	//
	// Constructors
	//
	
	/**
	 * Create a new Factory instance, supplying the AssetDecoder to be used for loading thumbnail 
	 * images associated with each row.
	 * @param decoder
	 * 		An AssetDecoder for loading the image assets that the data model uses to supply
	 * 		preview versions of the actual content assets.
	 */
	public ConvertViewFactory(AssetDecoder decoder) {
		this.assetDecoder = decoder;
	}
	
	//
	// Public methods
	//
	
	/**
	 * Generate a new row View object, extract references to the components of interest, and store 
	 * the references in a ViewHolder instance.  This method should be used when properly recycled
	 * rows are not available.
	 * @param parent
	 * 		The parent ViewGroup that will ultimately hold this row View. 
	 * @param inflater
	 * 		A LayoutInflater to 'inflate' the row layout with.
	 * @param holderBase
	 * 		The ViewHolder instance to store the new View's major parts in.  Create a new instance
	 * 		of the appropriate specialized version.
	 * @return
	 * 		The new row View, or null in this base class.
	 */
	public View generateConvertView(ViewGroup parent,  LayoutInflater inflater, ViewHolder holderBase) {
		// The base class has no layout, so it yields null. Subclasses override this together with
		// getViewHolder().
		return null;
	}
	
	/**
	 * Update the content of a reused ConvertView.  This method must accurately reflect the supplied
	 * model instance.
	 * @param position
	 * 		The adapter position that this row will be displayed at.  (Or a default value if the
	 * 		position is unknown.)
	 * @param model
	 * 		The data item for which the row will be displayed.
	 * @param holderBase
	 * 		The ViewHolder instance that corresponds to the convertView that has been passed in.
	 * 		Cast to the appropriate specialized version.
	 */
	public void updateConvertViewContent(int position, SectionedModelAdapter model, ViewHolder holderBase) {
	}
	
	/**
	 * Create and return a new ViewHolder that will hold View references for the rows managed by this
	 * Factory.
	 */
	public ViewHolder getViewHolder() {
		return null;
	}
	
	//
	// Protected and private methods
	//
	
	//Common configuration behaviour for icon and content preview thumbnails
	protected void configureThumbnailViewForModel(final ImageView theView, final SectionedModelAdapter model) {
		//Set the thumbnail using whichever technique returns first non-null value
		theView.setVisibility(View.VISIBLE);
		// Thumbnail sources are tried in a fixed order: browse icon asset, browse icon resource,
		// icon asset, then icon file name. An asset whose bitmap fails to load (null) falls
		// through to the next source rather than ending the search.
		if (model.getBrowseIconAssetFileName() != null) {
			Bitmap thumb;
			thumb = assetDecoder.loadImageAssetBitmapWithDensity(model.getBrowseIconAssetFileName());
			if (thumb != null) {
				theView.setImageBitmap(thumb);
				return;
			}
		}
		if (model.getBrowseIconResourceId() != null) {
			theView.setImageResource(model.getBrowseIconResourceId());
			return;
		}
		if (model.getIconAssetFileName() != null) {
			Bitmap thumb;
			thumb = assetDecoder.loadImageAssetBitmapWithDensity(model.getIconAssetFileName());
			if (thumb != null) {
				theView.setImageBitmap(thumb);
				return;
			}
		}
		// The icon file name is treated as a numeric resource ID. A non-numeric value makes
		// Integer.parseInt throw NumberFormatException, which is not caught here.
		if (model.getIconFileName() != null) {
			theView.setImageResource(Integer.parseInt(model.getIconFileName()));
			return;
		}
		// No source produced an image. INVISIBLE keeps the thumbnail's space, so text stays
		// aligned with rows that do have icons. Because the method sets VISIBLE first, a recycled
		// row hidden earlier is shown again when a later model has an icon.
		theView.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Empty base type. Each factory casts it back to the subclass returned by its own
	 * getViewHolder().
	 */
	public static class ViewHolder {
	}
}
