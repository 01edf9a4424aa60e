/*
 * Shows one map marker, read by id from the launch URI through a background DaoSession query. The
 * name becomes the title and action bar title, the marker set's name the subtitle, and the
 * location's HTML fills the web view; a button is added for the location's link. loadData starts
 * MapMarkerLoadTask, whose result goes to setEntity or, when no row is found, ends the activity. A
 * load still running when state is saved is cancelled and dropped, and onResume starts a new one
 * if no entity has arrived. Tapping the link button opens the link URL through launchUri.
 */
package com.welledex.qmf.activity;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.welledex.qmf.DataQueryTask;
import com.welledex.qmf.R;
import com.welledex.qmf.UriResolver;
import com.welledex.qmf.activity.generic.DetailActivity;
import com.welledex.qmf.dao.DaoSession;
import com.welledex.qmf.model.MapMarker;
import com.google.firebase.analytics.FirebaseAnalytics;

public class MarkerDetailActivity extends DetailActivity<MapMarker> implements View.OnClickListener {

	private static final String TAG = "MarkerDetailActivity";
	/**
	 * Set by loadData and cleared in onSaveInstanceState; onResume treats null as no load held.
	 */
	private MapMarkerLoadTask loadTask;

	public MarkerDetailActivity() {
		super();
	}
	
	@Override
	protected void loadData(Uri uri) {
		// A URI that does not carry a marker id ends the activity at once.
		Long itemId = UriResolver.getMapMarkerIdFromUri(uri);
		if(itemId == null) {
			Log.e(TAG, "Activity was launched with an invalid or inappropriate data URI: " + uri.toString());
			finish();
		}
		else {
			loadTask = new MapMarkerLoadTask();
			loadTask.execute(itemId);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// A load cancelled when the state was saved starts again if this activity was not
		// recreated.
		if(loadTask == null && getEntity() == null)
			loadData(getIntent().getData());
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// cancel(false) lets a running query finish, but AsyncTask then calls onCancelled instead
		// of onPostExecute, so setEntity is not called; onResume loads again.
		if(loadTask != null && loadTask.getStatus() == AsyncTask.Status.RUNNING)
			loadTask.cancel(false);
		loadTask = null;
	}
	
	@Override
	protected boolean onActionBarUpButtonPressed() {
		goToHomeActivity();
		return true;
	}

	@Override
	public void onClick(View v) {
		// The tag is the marker that updateDisplay attaches to the link button; a view without it
		// is ignored.
		MapMarker item = (MapMarker)v.getTag();
		if(item == null)
			return;
		launchUri(Uri.parse(item.getLocation().getLinkUrl()));
	}
	
	@Override
	protected void updateDisplay(MapMarker item) {
		// Cleared first so that repeated updates do not stack up duplicate link buttons.
		optionsGroup.removeAllViews();
		LayoutInflater inflater = getLayoutInflater();
		
		String name = item.getName();
		titleView.setText(name);
		CharSequence existingTitle = getSupportActionBar().getTitle();
		// The action bar title and the analytics screen are set only when the name differs from
		// the current title, so showing the same marker again logs no new screen.
		if(existingTitle == null || !existingTitle.equals(name)) {
			getSupportActionBar().setTitle(name);
			FirebaseAnalytics.getInstance(this).setCurrentScreen(this, name, getClass().getSimpleName());
		}

        String subtitleText = item.getMapMarkerSet().getName();
        subtitleView.setText(subtitleText);

        // Missing or empty HTML hides the web view instead of loading an empty page.
        if(item.getLocation().getContentHtml() != null && item.getLocation().getContentHtml().length() > 0) {
            webView.loadDataWithBaseURL(getHtmlAssetBaseURL(), item.getLocation().getContentHtmlDocument(), "text/html", "UTF-8", null);
            webView.setVisibility(View.VISIBLE);
		}
        else {
        	webView.setVisibility(View.GONE);
        }

		boolean linkTitleIsFine = (item.getLocation().getLinkTitle() != null && !item.getLocation().getLinkTitle().equals(""));
		boolean linkUrlIsFine = (item.getLocation().getLinkUrl() != null && !item.getLocation().getLinkUrl().equals(""));

		View optionView;
		TextView optionLabel;
		// The button appears only when both the link title and the URL are non-null and non-empty;
		// for example, a URL with an empty title shows no button.
		if(linkUrlIsFine && linkTitleIsFine) {
			optionView = inflater.inflate(R.layout.btn_media, optionsGroup, false);
			optionLabel = optionView.findViewById(R.id.button_label);
			optionLabel.setText(item.getLocation().getLinkTitle());
			optionView.setTag(item);
			optionView.setOnClickListener(this);
			optionsGroup.addView(optionView);
		}

	}


	private class MapMarkerLoadTask extends DataQueryTask<Long, Void, MapMarker> {
		@Override
		protected MapMarker doQuery(DaoSession daoSession, Long... params) {
			// params[0] is the marker id passed by loadData.
			return daoSession.getMapMarkerDao().load(params[0]);
		}
		@Override
		protected void onPostExecute(MapMarker result) {
			if(result == null) {
				Log.e(TAG, "MapMarker not found.");
				finish();
			}
			else {
				setEntity(result);
			}
		}
	}
}
