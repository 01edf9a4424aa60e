package com.welledex.qmf;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

/**
 * A listener class for ActionBar tab implementations compatible with the support library.
 * @param <T> The Fragment that should be displayed when this tab is selected
 */
public class TabListener<T extends Fragment> implements ActionBar.TabListener
{
	/**
	 * Null until this tab is first selected.
	 */
	private T mFragment;
	private final FragmentActivity mActivity;
	private final String mTag;
	private final Class<T> mClass;

	/**
	 * Creates a new TabListener instance linked to the given fragment.
	 * @param activity The Activity that is hosting the ActionBar tab
	 * @param tag A tag that identifies this tab and remains constant
	 * @param clz The Class for the Fragment that should be displayed when this tab is selected
	 */
	public TabListener(FragmentActivity activity, String tag, Class<T> clz)
	{
		mActivity = activity;
		mTag = tag;
		mClass = clz;
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft)
	{
		// Reuse a fragment already registered under this tag, so selecting the tab again attaches
		// it instead of adding a second instance.
		mFragment = (T) mActivity.getSupportFragmentManager().findFragmentByTag(mTag);
		if (mFragment == null)
		{
			mFragment = (T) Fragment.instantiate(mActivity, mClass.getName());
			// Runs before the fragment is added to ft, so a subclass can set it up before it is
			// shown.
			onFragmentInstantiated(mFragment);
			ft.add(android.R.id.content, mFragment, mTag);
		}
		else
		{
			ft.attach(mFragment);
		}
		// Called for both new and reused fragments. ft has not been committed yet at this point.
		onFragmentAttached(mFragment);
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft)
	{
		// Still null if this tab was never selected.
		if (mFragment != null)
		{
			ft.detach(mFragment);
			onFragmentDetached(mFragment);
		}
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {}

	/**
	 * Called after a Fragment has been instantiated.
	 * @param fragment The Fragment that was instantiated
	 */
	protected void onFragmentInstantiated(T fragment) {}

	/**
	 * Called after a Fragment has been attached to an Activity.
	 * @param fragment The Fragment that was attached
	 */
	protected void onFragmentAttached(T fragment) {}

	/**
	 * Called after a Fragment has been detached from an Activity.
	 * @param fragment The Fragment that was detached
	 */
	protected void onFragmentDetached(T fragment) {}
}
