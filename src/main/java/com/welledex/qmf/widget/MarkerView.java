/*
 * Builds the on-map view for one MapMarker: an icon from the marker's decoded drawable, with the
 * marker's display identifier centred over it in white. The icon is padded so that small images
 * take up a larger area of at least about MIN_CONTENT_SIZE pixels each way. Visibility changes
 * either at once through show and hide or through fade animations. The animated variants keep the
 * last started animation in a field, so each new call cancels the one before it.
 */
package com.welledex.qmf.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welledex.qmf.R;
import com.welledex.qmf.model.MapMarker;

/**
 * A map marker's displayed UI
 */
public class MarkerView extends RelativeLayout {
    
    private MapMarker marker;
    private ImageView iconView;
    private TextView identifierView;
    private Animation animation;
	
	/**
	 * Smallest icon width and height, in pixels, before padding is added.
	 */
	private static final int MIN_CONTENT_SIZE = 44;

    public MarkerView(Context context, MapMarker marker) {
        super(context);
        this.marker = marker;
        
        Drawable primaryImage = marker.decodeImageDrawable(context);
        
        iconView = new ImageView(context);
        iconView.setImageDrawable(primaryImage);
        
        int leftPadding = 0;
        int topPadding = 0;

        // Each side gets half the shortfall. A 30 px wide image gets (44 - 30) / 2 = 7 px left and
        // right, 44 px in all. Integer division drops a pixel on an odd shortfall, so 31 px gives
        // 6 + 31 + 6 = 43. Images 44 px or wider get no padding.
        if (primaryImage.getIntrinsicWidth() < MIN_CONTENT_SIZE) {
        	leftPadding = (MIN_CONTENT_SIZE - primaryImage.getIntrinsicWidth()) / 2;
        }
        if (primaryImage.getIntrinsicHeight() < MIN_CONTENT_SIZE) {
        	topPadding = (MIN_CONTENT_SIZE - primaryImage.getIntrinsicHeight()) / 2;
        }
        iconView.setPadding(leftPadding, topPadding, leftPadding, topPadding);
        // The icon is added first, so it sits at the layout's top-left and the label added after
        // it draws on top.
        addView(iconView, new RelativeLayout.LayoutParams(
        		ViewGroup.LayoutParams.WRAP_CONTENT,
        		ViewGroup.LayoutParams.WRAP_CONTENT));
        
        identifierView = new TextView(context);
        identifierView.setGravity(Gravity.CENTER);
        identifierView.setText(marker.getDisplayIdentifier());
        identifierView.setTextColor(Color.WHITE);
        RelativeLayout.LayoutParams identViewParams =
        		new RelativeLayout.LayoutParams(
        				ViewGroup.LayoutParams.WRAP_CONTENT,
        				ViewGroup.LayoutParams.WRAP_CONTENT);
        // Centres the label within this layout, which wraps the padded icon, so the text sits over
        // the icon's middle.
        identViewParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        addView(identifierView, identViewParams);
    }
    
    /**
     * Retrieve the marker associated with this view
     * @return the marker
     */
    public MapMarker getMarker() {
        return marker;
    }
    
    /**
     * Check if the marker is currently hidden
     * @return true if the marker's visibility is not {@link View#VISIBLE}
     */
    public boolean isHidden() {
        return getVisibility() != View.VISIBLE;
    }
    
    /**
     * Display the marker
     */
    public void show() {
        setVisibility(View.VISIBLE);
    }
    
    /**
     * Hide the marker
     */
    public void hide() {
        // INVISIBLE rather than GONE, so the marker keeps its size in the layout while hidden.
        setVisibility(View.INVISIBLE);
    }
    
    /**
     * Cancels any running fade first. The view is made visible as the fade-in starts, because an
     * invisible view would not show the animation.
     */
    public void showAnimated() {
        if(animation!=null) {
            animation.cancel();
        }
        animation = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                show();
            }
            @Override
            public void onAnimationRepeat(Animation animation) {}
            @Override
            public void onAnimationEnd(Animation animation) {}
        });
        startAnimation(animation);
    }
    
    public void hideAnimated() {
        if(animation!=null) {
            animation.cancel();
        }
        // The view stays visible while it fades out and is set invisible only in onAnimationEnd,
        // after the fade has played.
        animation = AnimationUtils.loadAnimation(getContext(), R.anim.fade_out);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}
            @Override
            public void onAnimationRepeat(Animation animation) {}
            @Override
            public void onAnimationEnd(Animation animation) {
                hide();
            }
        });
        startAnimation(animation);
    }
}
