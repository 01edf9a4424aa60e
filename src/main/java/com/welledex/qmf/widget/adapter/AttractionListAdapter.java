/*
 * Adapts attractions for a list whose rows show a name, a distance from the user's location when
 * it is known, a thumbnail and coloured category badges. The badge space for each row is worked
 * out once, when its view is first inflated, from the screen width minus the fixed-width parts of
 * the row. On each binding, badges are then added until that space runs out. An optional category
 * filter limits which badges appear; the filter and the user's location are plain fields read at
 * bind time.
 */
package com.welledex.qmf.widget.adapter;

import android.content.Context;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welledex.qmf.AssetDecoder;
import com.welledex.qmf.R;
import com.welledex.qmf.model.Attraction;
import com.welledex.qmf.model.AttractionCategory;
import com.welledex.qmf.model.Image;
import com.welledex.qmf.widget.AutoResizeTextView;
import com.welledex.widget.ArrayAdapter;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.readystatesoftware.viewbadger.BadgeView;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * An adapter class used for presenting attraction lists
 */
public class AttractionListAdapter extends ArrayAdapter<Attraction> {
	
	/**
	 * Right margin after each badge, in pixels; also charged against the badge space for every
	 * badge added.
	 */
	private static final int SPACE_BETWEEN_BADGES = 4;
	
	static class ViewHolder {
		TextView primaryTextView;
		TextView distanceTextView;
		ImageView thumbnail;
		ViewGroup categoriesGroup;
		/**
		 * Horizontal pixels left for badges in this row, computed once per inflated view.
		 */
		int availableBadgeSpace;
	}
	
	protected LayoutInflater inflater;
	protected ImageLoader imageLoader;
	protected DisplayImageOptions imageLoaderOptions;
	protected AssetDecoder assetDecoder;
	/**
	 * Default display width in pixels, read once in the constructor.
	 */
	protected final int screenWidth;
	/**
	 * When null, every category of an attraction is offered as a badge.
	 */
	protected Set<AttractionCategory> categoryDisplayFilter;
	
	protected Location geoLocation;
	
	public AttractionListAdapter(Context context, List<Attraction> attractions,
			AssetDecoder assetDecoder) {
		// The superclass gets a new list holding the given attractions rather than the caller's
		// list.
		super(context, 0, new ArrayList<Attraction>(attractions));
		
		inflater = (LayoutInflater) context.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		this.assetDecoder = assetDecoder;
		screenWidth = ((WindowManager)context.getSystemService(
				Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();
		
		imageLoader = ImageLoader.getInstance();
		imageLoaderOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.thumb_generic)
				.showImageOnFail(R.drawable.thumb_generic)
				.showImageForEmptyUri(R.drawable.thumb_generic)
				.cacheInMemory(true)
				.build();
	}
	
	/**
	 * Retrieve the geolocation of the user
	 * @return the GPS coordinates
	 */
	public Location getGeoLocation() {
		return geoLocation;
	}
	
	/**
	 * Set the geolocation of the user
	 * @param geoLocation the GPS coordinates
	 */
	public void setGeoLocation(Location geoLocation) {
		this.geoLocation = geoLocation;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		
		ViewHolder holder;
		if(view==null) {
			view = inflater.inflate(R.layout.list_row_attraction, parent, false);
			holder = new ViewHolder();
			holder.primaryTextView = view.findViewById(R.id.primary_text);
			holder.distanceTextView = view.findViewById(R.id.distance_text);
			holder.thumbnail = view.findViewById(R.id.primary_thumb);
			holder.categoriesGroup = view.findViewById(R.id.categories);
			
			ViewGroup.MarginLayoutParams params;
			// Example: screen 720, thumbnail width 120, title left margin 16, distance width 100
			// with 8 px margins on both sides gives 720 - 120 - 16 - 116 = 468 px. The widths come
			// from the layout params, so they must be fixed sizes for this to hold.
			int availableSpace = screenWidth;
			availableSpace -= holder.thumbnail.getLayoutParams().width;
			params = (ViewGroup.MarginLayoutParams) holder.primaryTextView.getLayoutParams();
			availableSpace -= params.leftMargin;
			params = (ViewGroup.MarginLayoutParams) holder.distanceTextView.getLayoutParams();
			availableSpace -= (params.width + params.leftMargin + params.rightMargin);
			
			holder.availableBadgeSpace = availableSpace;
			
			if(holder.primaryTextView instanceof AutoResizeTextView) {
				((AutoResizeTextView)holder.primaryTextView).setMinTextSize(10);
			}
            if(holder.distanceTextView instanceof AutoResizeTextView) {
                ((AutoResizeTextView)holder.distanceTextView).setMinTextSize(10);
            }
			
			view.setTag(holder);
		}
		else {
			holder = (ViewHolder)view.getTag();
		}
		
		Attraction attraction = getItem(position);
		holder.primaryTextView.setText(attraction.getName());

		String distText = null;
		// Only when both the user's location and the attraction's location are known; otherwise
		// distText stays null.
		if(geoLocation!=null && attraction.getLocation()!=null) {
			android.location.Location attractLoc = attraction.getLocation().getGeoLocation();
			float meters = attractLoc.distanceTo(geoLocation);
            distText = com.welledex.qmf.model.Location.formatDistance(meters);
		}
		// A null text leaves the distance view empty, which also clears any distance shown by a
		// recycled row.
		holder.distanceTextView.setText(distText);
		
		String thumbPath = null;
	    Image img = attraction.getPrimaryImage();
        if(img!=null) {
            String thumbnailFileName = img.getThumbnailFileName();
            if(thumbnailFileName!=null && thumbnailFileName.length()>0) {
                thumbPath = "file://" + assetDecoder.getAssetUri(thumbnailFileName).getPath();
            }
        }
	    imageLoader.displayImage(thumbPath, holder.thumbnail, imageLoaderOptions);
		
		// Recycled rows still hold the previous attraction's badges, so they are removed before
		// new ones are added.
		holder.categoriesGroup.removeAllViews();
		List<AttractionCategory> categories = attraction.getSortedCategories();
		if(categoryDisplayFilter!=null) {
			categories.retainAll(categoryDisplayFilter);
		}
		int availableSpace = holder.availableBadgeSpace;
		// Example with 468 px and badges 200, 200 and 100 wide: 468 - 200 - 4 = 264, then 264 -
		// 200 - 4 = 60. The third badge brings the space to 60 - 100 = -40, so the loop stops and
		// that badge and all later ones are left out.
		for(int i=0; i<categories.size(); i++) {
			AttractionCategory category = categories.get(i);
			BadgeView categoryBadge = new BadgeView(getContext());
			categoryBadge.setText(category.getName());
			categoryBadge.setBadgeBackgroundColor(category.getTintColorInt());
			// A measure spec of 0 means unspecified mode, so getMeasuredWidth gives the badge's
			// natural width for its text.
			categoryBadge.measure(0, 0);
			
			availableSpace -= categoryBadge.getMeasuredWidth();
			if(availableSpace < 0) {
				break;
			}
			// The gap after this badge comes before the next one.
			availableSpace -= SPACE_BETWEEN_BADGES;
			
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			params.setMargins(0, 0, SPACE_BETWEEN_BADGES, 0);
			categoryBadge.setLayoutParams(params);
			
			holder.categoriesGroup.addView(categoryBadge);
			categoryBadge.setBackgroundDrawable(null);
			categoryBadge.show();
		}
		
		return view;
	}

	/**
	 * Set a filter by which to only show certain attraction category badges
	 * @param categories categories to filter
	 */
	public void setCategoryDisplayFilter(Set<AttractionCategory> categories) {
		// The set is kept by reference and applied at the next getView; rows already shown change
		// only when they are rebound.
		categoryDisplayFilter = categories;
	}
	
	/**
	 * Remove any existing category filter
	 */
	public void clearCategoryDisplayFilter() {
		categoryDisplayFilter = null;
	}
}
