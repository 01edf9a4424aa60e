/*
 * Shows the user's location as a marker image and a halo image, both inflated from a layout into
 * this view. startAnimating runs an endlessly repeating pulse on the halo. The isAnimating flag
 * stops repeated calls from restarting the pulse until stopAnimating cancels it.
 */
package com.welledex.qmf.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.welledex.qmf.R;

/**
 * Map marker to represent the user's location
 */
public class UserMarkerView extends RelativeLayout {
    
    private ImageView userMarker;
    private ImageView userHalo;
    
    private boolean isAnimating;
    
    public UserMarkerView(Context context) {
        super(context);
        
        this.setGravity(Gravity.CENTER_VERTICAL);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is true, so the inflated children become children of this view and
        // findViewById below can find them.
        inflater.inflate(R.layout.view_user_marker, this, true);
        
        userMarker = findViewById(R.id.user_marker);
        userHalo = findViewById(R.id.user_marker_halo);
    }
    
    public void startAnimating() {
        if(!isAnimating) {
            Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.pulse_animation);
            animation.setRepeatCount(Animation.INFINITE);
            // Keeps the halo at the animation's final transformation once it stops.
            animation.setFillAfter(true);
            userHalo.startAnimation(animation);
            isAnimating = true;
        }
    }
    
    public void stopAnimating() {
        if(userHalo.getAnimation() != null && isAnimating) {
            userHalo.getAnimation().cancel();
        }
        // Cleared even when no animation was found, so a later startAnimating call always starts a
        // new pulse.
        isAnimating = false;
    }
    
    public boolean getIsAnimating() {
        return isAnimating;
    }
}
