/*
 * Holds a checked flag for a RelativeLayout and shows it as the checked drawable state, so
 * selector backgrounds on the layout can draw it. setChecked and toggle change the flag, then
 * refresh the drawable state, which calls onCreateDrawableState to add the checked state.
 */
package com.welledex.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.RelativeLayout;

public class CheckableRelativeLayout extends RelativeLayout implements Checkable
{
	private boolean mIsChecked = false;
    private static final int[] CheckedState = { android.R.attr.state_checked };

	public CheckableRelativeLayout(Context context)
	{
		super(context);
	}

	public CheckableRelativeLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public CheckableRelativeLayout(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	@Override
	public void setChecked(boolean checked)
	{
		mIsChecked = checked;
        refreshDrawableState();
	}

	@Override
	public boolean isChecked()
	{
		return mIsChecked;
	}

	@Override
	public void toggle()
	{
		mIsChecked = !mIsChecked;
        refreshDrawableState();
	}

	@Override
    protected int[] onCreateDrawableState(int extraSpace)
	{
        // One extra slot is reserved so mergeDrawableStates has room to append the checked state
        // to the parent's states.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (isChecked())
        {
            mergeDrawableStates(drawableState, CheckedState);
        }
        return drawableState;
    }

}
