/*
 * Shows one performance: loadData reads the performance id from the launch URI and runs LoadTask
 * to fetch it from the DAO session, and the result is handed to setEntity. updateDisplay rebuilds
 * the options group from the entity: a non-clickable time-and-genre button, an optional HTML
 * description, and one button per artist. Each artist button carries its Artist as a tag, so
 * handleButtonClickWithTag can open ArtistActivity for it. A bad URI or a missing row finishes the
 * activity.
 */
package com.welledex.qmf.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.Spanned;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.welledex.qmf.DataQueryTask;
import com.welledex.qmf.R;
import com.welledex.qmf.UriResolver;
import com.welledex.qmf.activity.generic.StandardContentActivity;
import com.welledex.qmf.dao.DaoSession;
import com.welledex.qmf.model.Artist;
import com.welledex.qmf.model.ArtistPerformance;
import com.welledex.qmf.model.Image;
import com.welledex.qmf.model.Performance;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Displays a page with details on a performance
 */
public class PerformanceActivity extends StandardContentActivity<Performance> {
	
	private static final String TAG = "PerformanceActivity";
	
	private LoadTask loadTask;
	private View descriptionView;
	
	@Override
	protected void loadData(Uri dataUri) {
		Long performanceId = UriResolver.getPerformanceIdFromUri(dataUri);
		// A URI that yields no id ends the activity at once, and no query is started.
		if (performanceId == null) {
			Log.e(TAG, "Activity was launched with an invalid or inappropriate data URI: "+dataUri.toString());
			finish();
		}
		else {
			loadTask = new LoadTask();
			loadTask.execute(performanceId);
		}
	}
	
	@Override
	protected void reloadData(Uri dataUri, Performance entity) {
		// refresh reads the performance's own row alone, so its artists are read again from the new
		// data.
		entity.resetArtistRefs();
		super.reloadData(dataUri, entity);
	}
	
	@Override
	protected void updateDisplay(Performance entity) {
		getOptionsGroup().removeAllViews();
		getPrimaryContentGroup().setVisibility(View.GONE);
		setHasTitle(false);
		LayoutInflater inflater = getLayoutInflater();
		
		CharSequence existingTitle = getSupportActionBar().getTitle();
		// The title is set and the screen reported to analytics only when the name differs, so
		// redrawing the same performance logs no second screen view.
		if (existingTitle == null || !existingTitle.equals(entity.toString())) {
			getSupportActionBar().setTitle(entity.toString());
			FirebaseAnalytics.getInstance(this)
				.setCurrentScreen(this, entity.toString(), getClass().getSimpleName());
		}
		
		// The weekday and start time, a dash, then the end time; the weekday is shown only once
		// because a performance is treated as a single-day span.
		CharSequence fullText = DateFormat.format("EEEE h:mm AA", entity.getStartCalendarDate())
			+ " - " + DateFormat.format("h:mm AA", entity.getEndCalendarDate());
		String genreName = null;
		if (entity.getGenre() != null)
			genreName = entity.getGenre().getName();
		View perfButton = createPerformanceButton(getOptionsGroup(), fullText.toString(), genreName, entity);
		//Don't allow clicks on the button because we're already in the performance view
		perfButton.setClickable(false);
		
		if (descriptionView != null) {
			getOptionsGroup().removeView(descriptionView);
			descriptionView = null;
		}
		String descText = entity.getDescriptionHtml();
		if (descText != null && descText.length() > 0) {
			Spanned description = parseHtml(descText);
			descriptionView = createDescriptionView(getOptionsGroup(), description);
		}
		
		// The artists are collected from the join rows first so they can be sorted by Artist's own
		// ordering rather than by join-row order.
		List<Artist> perfArtists = new ArrayList<Artist>();
		for (ArtistPerformance ap : entity.getArtistRefs()) {
			perfArtists.add(ap.getArtist());
		}
		Collections.sort(perfArtists);
		boolean firstButton = true;
		for (Artist a : perfArtists) {
			View button = inflater.inflate(R.layout.btn_artist, getOptionsGroup(), false);
			TextView textView = button.findViewById(R.id.button_label);
			ImageView thumbView = button.findViewById(R.id.primary_thumb);
			textView.setText(a.getName());
			Image thumb = a.getPrimaryImage();
			if (thumb != null) {
				Bitmap thumbnail = getAssetDecoder().loadImageAssetBitmap(thumb.getThumbnailFileName());
				thumbView.setImageBitmap(thumbnail);
			}
			// The tag is what handleButtonClickWithTag receives, letting one activity-wide click
			// listener tell the artist buttons apart.
			button.setTag(a);
			button.setOnClickListener(this);
			getOptionsGroup().addView(button);
			
			// Only the first artist button gets the top margin, which sets the artist list apart
			// from the buttons above it.
			if (firstButton) {
				addTopMarginToView(button);
				firstButton = false;
			}
		}
	}	

	@Override
	protected boolean onActionBarUpButtonPressed() {
		goToHomeActivity();
		return true;
	}
	
	@Override
	protected void handleButtonClickWithTag(Object tag) {
		// Tags that are not artists go to the superclass.
		if (tag instanceof Artist) {
			Intent launchIntent = new Intent(this, ArtistActivity.class);
			launchIntent.setData(UriResolver.getUriForArtistId(((Artist)tag).getId()));
			startActivity(launchIntent);
		}
		else
			super.handleButtonClickWithTag(tag);
	}
	
	/**
	 * Queries the data store for the selected entity
	 */
	private class LoadTask extends DataQueryTask<Long, Void, Performance> {
		
		@Override
		protected Performance doQuery(DaoSession session, Long... params) {
			// params[0] is the id passed in loadData; a missing row yields null.
			return session.getPerformanceDao().load(params[0]);
		}
		
		@Override
		protected void onPostExecute(Performance result) {
			// With no row there is nothing to show, so the error is logged and the activity
			// closes.
			if (result == null) {
				Log.e(TAG, "Performance not found.");
				finish();
			}
			else {
				setEntity(result);
			}
		}
		
	}
}
