/*
 * Star toggle that mirrors whether its bound Performance is in the shared FavoritesList and writes
 * changes back to that list. A click flips the state through setIsSelected, which adds or removes
 * the performance and swaps the star image, and any click that leaves the star selected sends a
 * local broadcast naming the hosting context's class. While attached to a window, the button
 * listens for FavoritesList's update broadcast and re-reads membership, so buttons bound to the
 * same performance stay in step. Clicks change the list only after setPerformance has bound a
 * performance.
 */
package com.welledex.qmf.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.welledex.qmf.FavoritesList;
import com.welledex.qmf.R;
import com.welledex.qmf.model.Performance;

/**
 * Implements a star button. One can click on the star to add a Performance
 * to the user's list of Favorites.
 */
public class FavoriteButton extends ImageView {
    /**
     * Broadcast action sent when the button becomes selected
     */
    public static final String ACTION_FAVORITES_BUTTON_SELECTED = "com.welledex.qmf.ACTION_FAVORITES_SELECTED";
    /**
     * Additional data for the intent
     */
    public static final String CONTEXT_CLASS = "com.welledex.qmf.CONTEXT_CLASS";

    /**
     * Null until setPerformance is called; while null, clicks don't toggle the state and update
     * broadcasts are ignored.
     */
    private Performance performance = null;
    private boolean selected = false;

    private BroadcastReceiver updateReceiver;

    public FavoriteButton(Context context) {
        super(context);
        init();
    }

    public FavoriteButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FavoriteButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setImageResource(R.drawable.ic_star);
        setClickable(true);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (performance != null) {
                    //Add/remove the performance from the user's list of favorites
                    setIsSelected(!isSelected());
                }

                //Notify any listeners that the button has been selected
                if (isSelected()) {
                    LocalBroadcastManager broadcastMan = LocalBroadcastManager.getInstance(getContext());
                    Intent intent = new Intent(ACTION_FAVORITES_BUTTON_SELECTED);
                    // The extra holds Class.toString() of the context, that is "class " followed
                    // by its fully qualified name, so receivers can tell which screen the click
                    // came from.
                    intent.putExtra(CONTEXT_CLASS, getContext().getClass().toString());
                    broadcastMan.sendBroadcast(intent);
                }
            }
        });

        //Listen for the performance to be added/removed from the user's list of favorites.
        //When this happens, update the button state accordingly.
        updateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (performance != null) {
                    if (FavoritesList.hasPerformance(performance))
                        setIsSelected(true);
                    else
                        setIsSelected(false);
                }
            }
        };
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Registered here and unregistered in onDetachedFromWindow, so only buttons currently
        // attached to a window react to list updates.
        IntentFilter filter = new IntentFilter();
        filter.addAction(FavoritesList.ACTION_FAVORITES_UPDATED);
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(updateReceiver, filter);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(updateReceiver);
    }

    /**
     * Calls FavoritesList only when the value actually changes; setting the current value again
     * just rewrites the field, so the update broadcasts that follow a change don't re-add or
     * re-remove the performance. It acts on the performance field as it is at the time of the
     * call.
     */
    private void setIsSelected(boolean value) {
        if (value && !selected) {
            FavoritesList.addPerformance(performance);
            setImageResource(R.drawable.ic_star_selected);
        }
        else if (!value && selected) {
            FavoritesList.removePerformance(performance);
            setImageResource(R.drawable.ic_star);
        }
        selected = value;
    }

    @Override
    public boolean isSelected() {
        return selected;
    }

    public void setPerformance(Performance performance) {
        this.performance = performance;
        // Assigns the field first so setIsSelected acts on the new performance. Example: rebinding
        // a selected button to a performance not in the list calls setIsSelected(false) while
        // selected is true, so removePerformance runs for the new performance and the plain star
        // is shown.
        setIsSelected(FavoritesList.hasPerformance(performance));
    }

    public Performance getPerformance() {
        return performance;
    }
}
