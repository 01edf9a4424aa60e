/*
 * Base fragment that forwards the data-update broadcasts to overridable hooks and logs its
 * lifecycle steps through App.logLifecycle. In onCreate it registers a receiver for the updated,
 * checked and failed actions with the application-context LocalBroadcastManager, and onDestroy
 * unregisters it. On each resume it reports the screen name to Firebase Analytics, taking the name
 * from setTrackingScreenName or, failing that, from getActionBarTitle.
 */
package com.welledex.qmf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * This is the base class for fragments within the app. It handles common functions such as:
 * - Updating data from the server.
 * - Logging basic lifecycle events.
 */
public class AppFragment extends Fragment
{
	/**
	 * Created in onCreate; stays null if onCreate never ran, which onDestroy checks before
	 * unregistering.
	 */
	private UpdateReceiver updateReceiver;
	/**
	 * Null means no name has been set yet, so onResume asks getActionBarTitle for one.
	 */
	private String trackingScreenName;
	
	/**
	 * Returns null when the host is not an AppActivity, and also when the fragment has no
	 * activity, since instanceof is false for null.
	 */
	public AppActivity getAppActivity()
	{
		if(getActivity() instanceof AppActivity)
			return (AppActivity)getActivity();
		return null;
	}
	
	public void onDataSetUpdated()
	{
		//To be overriden
		//Called on the UI thread
	}
	public void onDataSetUpdateChecked()
	{
		//To be overridden
		//Called on the UI thread
	}
	public void onDataSetUpdateFailed()
	{
		//To be overridden
		//Called on the UI thread
	}
	/**
	 * Only these three actions reach the hooks; any other action is ignored. Unlike the activity's
	 * receiver, it shows no dialog or toast.
	 */
	private class UpdateReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if("com.welledex.qmf.ACTION_DATA_UPDATED".equals(action))
				onDataSetUpdated();
			else if("com.welledex.qmf.ACTION_DATA_UPDATE_CHECKED".equals(action))
				onDataSetUpdateChecked();
			else if("com.welledex.qmf.ACTION_DATA_UPDATE_FAILED".equals(action))
				onDataSetUpdateFailed();
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		App.logLifecycle(getClass().getSimpleName(), "onActivityCreated", savedInstanceState);
		
		super.onActivityCreated(savedInstanceState);
	}
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		App.logLifecycle(getClass().getSimpleName(), "onCreate", savedInstanceState);
		
		super.onCreate(savedInstanceState);
		
		updateReceiver = new UpdateReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.welledex.qmf.ACTION_DATA_UPDATED");
		filter.addAction("com.welledex.qmf.ACTION_DATA_UPDATE_CHECKED");
		filter.addAction("com.welledex.qmf.ACTION_DATA_UPDATE_FAILED");
		// Registered on the application context rather than the host activity, and onDestroy
		// unregisters with the same context so the same registry is used.
		LocalBroadcastManager.getInstance(App.getContext()).registerReceiver(updateReceiver, filter);
	}
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		App.logLifecycle(getClass().getSimpleName(), "onViewCreated", savedInstanceState);
		
		super.onViewCreated(view, savedInstanceState);
	}
	@Override
	public void onDestroy()
	{
		App.logLifecycle(getClass().getSimpleName(), "onDestroy", null);

		super.onDestroy();
		
		// Unregistering is skipped when the receiver was never created or when the fragment has no
		// host activity at this point.
		if(updateReceiver != null && getActivity() != null)
		{
			LocalBroadcastManager.getInstance(App.getContext()).unregisterReceiver(updateReceiver);
		}
	}
	@Override
	public void onAttach(Activity activity)
	{
		App.logLifecycle(getClass().getSimpleName(), "onAttach", null);
		
		super.onAttach(activity);
	}
	@Override
	public void onDetach()
	{
		App.logLifecycle(getClass().getSimpleName(), "onDetach", null);
		
		super.onDetach();
	}
	@Override
	public void onStart()
	{
		App.logLifecycle(getClass().getSimpleName(), "onStart", null);
		
		super.onStart();
	}
	@Override
	public void onStop()
	{
		App.logLifecycle(getClass().getSimpleName(), "onStop", null);
		
		super.onStop();
	}
	@Override
	public void onPause()
	{
		App.logLifecycle(getClass().getSimpleName(), "onPause", null);
		
		super.onPause();
	}
	@Override
	public void onResume()
	{
		App.logLifecycle(getClass().getSimpleName(), "onResume", null);
		
		super.onResume();
		
		//Register this fragment's screen with Firebase Analytics
		if(trackingScreenName == null)
			trackingScreenName = getActionBarTitle();
		// A null or empty name sends nothing. With the default getActionBarTitle returning null
		// and no name set, the screen is never reported. A non-null title is stored and reused on
		// later resumes.
		if(trackingScreenName != null && trackingScreenName.length() > 0)
		{
			FirebaseAnalytics.getInstance(getContext()).setCurrentScreen(getActivity(), trackingScreenName, getClass().getSimpleName());
		}
	}
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		App.logLifecycle(getClass().getSimpleName(), "onSaveInstanceState", null);
		
		super.onSaveInstanceState(savedInstanceState);
	}
	
	public String getTrackingScreenName()
	{
		return trackingScreenName;
	}
	/**
	 * A name set before onResume takes priority over the title. Setting null makes the next resume
	 * fall back to getActionBarTitle.
	 */
	public void setTrackingScreenName(String name)
	{
		trackingScreenName = name;
	}
	/**
	 * Subclasses override this to give a title, which also becomes the default tracking name.
	 */
	public String getActionBarTitle()
	{
		return null;
	}
}
