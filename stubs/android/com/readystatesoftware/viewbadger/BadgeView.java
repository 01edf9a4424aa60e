/*
 * Stand-in for Android-ViewBadger's BadgeView (not served by any registry here): a small
 * TextView label in white on a rounded background of the badge colour, shown by show().
 */
package com.readystatesoftware.viewbadger;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

public class BadgeView extends TextView {
    private int badgeColor = Color.RED;

    public BadgeView(Context context) {
        super(context);
        float density = getResources().getDisplayMetrics().density;
        int padH = (int) (5 * density);
        int padV = (int) (2 * density);
        setPadding(padH, padV, padH, padV);
        setTextColor(Color.WHITE);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        setGravity(Gravity.CENTER);
        setSingleLine();
        setVisibility(GONE);
    }

    public void setBadgeBackgroundColor(int color) {
        badgeColor = color;
    }

    public void show() {
        GradientDrawable background = new GradientDrawable();
        background.setColor(badgeColor);
        background.setCornerRadius(8 * getResources().getDisplayMetrics().density);
        setBackground(background);
        setVisibility(VISIBLE);
    }
}
