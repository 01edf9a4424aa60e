/*
 * Shows the settings screen: onCreate makes a bare LinearLayout with a fixed id the content view
 * and adds a ConfigFragment into it. The up button goes to the home activity.
 */
package com.welledex.qmf.activity;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.welledex.qmf.AppActivity;
import com.welledex.qmf.fragment.ConfigFragment;

public class ConfigActivity extends AppActivity
{
	public static final int CONTENT_GROUP_ID = 1;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		ViewGroup container = new LinearLayout(this);
		container.setId(CONTENT_GROUP_ID);
		setContentView(container);
		
		// After recreation the fragment manager brings back the earlier fragment, so a second one
		// is only added on first creation.
		if(savedInstanceState == null)
		{
			Fragment contentFragment = new ConfigFragment();
			getSupportFragmentManager().beginTransaction().add(CONTENT_GROUP_ID, contentFragment).commit();
		}
	}
	
	@Override
	protected boolean onActionBarUpButtonPressed()
	{
		goToHomeActivity();
		return true;
	}

}
