package com.welledex.qmf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Messenger;
import android.text.Html;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.welledex.qmf.activity.HomeActivity;
import com.welledex.qmf.dao.DaoSession;
import com.welledex.qmf.service.DataUpdateService;
import com.welledex.qmf.service.ExpansionDownloaderService;
import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;

import fi.iki.kuitsi.TagHandler;

/**
 * This is the base class for activities within the app. It handles common functions such as:
 * - Updating data from the server.
 * - Logging lifecycle events that occur.
 * - Downloading APK expansion files.
 * - Displaying fatal error messages.
 */
public class AppActivity extends AppCompatActivity implements IDownloaderClient
{
	/**
	 * Marks a HomeActivity launch from goToHomeActivity as navigation from inside the app rather
	 * than an outside launch.
	 */
	protected static final String	INTENT_EXTRA_INTERNAL_NAV			= "com.welledex.qmf.AppActivity.internalNavigation";
	/**
	 * Shared request code: handleLocationServiceFailure sends it and onActivityResult matches it
	 * to reconnect location services.
	 */
	protected static final int	REQUEST_RESOLVE_LOCATION_ERROR		= 1001;
	
	/**
	 * Registered in onCreate and unregistered in onDestroy, so broadcasts arrive even while the
	 * activity is stopped.
	 */
	private UpdateReceiver updateReceiver;
	private ProgressDialog updateDialog;
	/**
	 * True from manualDataUpdate until the matching finish broadcast or onPause. It decides
	 * whether a result toast is shown.
	 */
	private boolean manualUpdateRunning				= false;
	/**
	 * Non-null only while an expansion download started by this activity is in progress. It is
	 * cleared when the download completes.
	 */
	private IStub downloadClientStub;
	private ProgressDialog downloadDialog;
	/**
	 * True only between onResume and onPause.
	 */
	private boolean isActive						= false;
	private AssetDecoder assetDecoder;
	
	//Activity lifecycle
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		App.logLifecycle(getClass().getSimpleName(), "onCreate", savedInstanceState);
		
		super.onCreate(savedInstanceState);
		
		//Listen for update events
		updateReceiver = new UpdateReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.welledex.qmf.ACTION_DATA_WILL_UPDATE");
		filter.addAction("com.welledex.qmf.ACTION_DATA_UPDATE_IS_TAKING_FOREVER");
		filter.addAction("com.welledex.qmf.ACTION_DATA_UPDATED");
		filter.addAction("com.welledex.qmf.ACTION_DATA_UPDATE_CHECKED");
		filter.addAction("com.welledex.qmf.ACTION_DATA_UPDATE_FAILED");
		// This is a local broadcast, so only senders inside this process reach the receiver.
		LocalBroadcastManager.getInstance(this).registerReceiver(updateReceiver, filter);
		
		// While expansion files are missing, data store setup is deferred until
		// onDownloadStateChanged reports completion.
		if(App.expansionDownloadsRequired())
		{
			//Download APK expansion files in the background
			downloadExpansionFiles();
		}
		else
		{
			if(App.needsInit)
			{
				//Set up the bundled initial version of the data store
				new DataStoreInitTask().execute(null, null);
				// Cleared right after the task starts, so activities created later do not start a
				// second init task.
				App.needsInit = false;
			}
			else
			{
				//Check for updates on the server
				if(App.isDueForUpdateCheck())
					startService(new Intent(this, DataUpdateService.class));
			}
		}
	}
	@Override
	protected void onStart()
	{
		App.logLifecycle(getClass().getSimpleName(), "onStart", null);
		
		super.onStart();
	}
	@Override
	protected void onResume()
	{
		App.logLifecycle(getClass().getSimpleName(), "onResume", null);
		
		((App)getApplication()).registerActivity(this);
		
		super.onResume();
		
		// Set after super.onResume, so isActive() reports false for the whole base resume.
		isActive = true;
		
		// Pairs with the disconnect in onStop. This only runs while a download is still pending.
		if(downloadClientStub != null)
			downloadClientStub.connect(this);
	}
	@Override
	protected void onPause()
	{
		App.logLifecycle(getClass().getSimpleName(), "onPause", null);
		
		((App)getApplication()).unregisterActivity(this);
		
		super.onPause();
		
		//If we were waiting on an update, stop showing the dialog - it shouldn't be shown
		//while we're in the background
		if(updateDialog != null)
		{
			updateDialog.dismiss();
			updateDialog = null;
			// Cleared so a finish broadcast that arrives after resuming does not show a stale
			// toast.
			manualUpdateRunning = false;
		}
		
		isActive = false;
	}
	@Override
	protected void onStop()
	{
		App.logLifecycle(getClass().getSimpleName(), "onStop", null);
		
		super.onStop();
		
		if(downloadClientStub != null)
			downloadClientStub.disconnect(this);
	}
	@Override
	protected void onRestart()
	{
		App.logLifecycle(getClass().getSimpleName(), "onRestart", null);
		
		super.onRestart();
	}
	@Override
	protected void onDestroy()
	{
		App.logLifecycle(getClass().getSimpleName(), "onDestroy", null);
		
    	super.onDestroy();
    
    	if(updateReceiver != null)
			LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver);
	}
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		App.logLifecycle(getClass().getSimpleName(), "onSaveInstanceState", null);
		
		//Workaround for bug 19917
		outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
		
	    super.onSaveInstanceState(outState);
	}
	
	//The action bar
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		
		//Inflate the common action bar items
		getMenuInflater().inflate(R.menu.app, menu);
		
		//The home activity shouldn't show the "go to home" button
		if(getClass() == HomeActivity.class)
			menu.removeItem(R.id.menu_home);
		
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch(item.getItemId())
		{
		case android.R.id.home: //Up button
			// When the override does not consume the Up press, control falls into the Home case
			// below.
			if(onActionBarUpButtonPressed())
				return true;
			//Fall through to go to home page
		case R.id.menu_home:
			//Go to the home page. Clear the activity stack so that the user can exit the app
			//from the home page.
			Intent homeIntent = new Intent(this, HomeActivity.class);
			// With SINGLE_TOP, an existing HomeActivity is reused and gets onNewIntent instead of
			// being recreated.
			homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			homeIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(homeIntent);
			
			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		switch(requestCode)
		{
			case REQUEST_RESOLVE_LOCATION_ERROR:
				if(resultCode == RESULT_OK)
				{
					//Error has been resolved - reconnect the services
					Log.i("AppActivity", "Received successful result from location error resolution");
					LocationManager.get().reconnectServices();
				}
				break;
		}
	}
	
	//Expansion files download client
	@Override
	public void onServiceConnected(Messenger m)
	{
		// Only reached through downloadClientStub, so the stub is non-null here.
		IDownloaderService remoteService = DownloaderServiceMarshaller.CreateProxy(m);
		remoteService.onClientUpdated(downloadClientStub.getMessenger());
		
		//Tell the downloader service what sort of connectivity to allow for downloads
		remoteService.setDownloadFlags(IDownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR);
	}
	@Override
	public void onDownloadStateChanged(final int newState)
	{
		String summary = getResources().getString(Helpers.getDownloaderStringResourceIDFromState(newState));
		Log.d(getClass().getSimpleName(), "Expansion file download state "+newState+": "+summary);
		
		// Completion is handled only when this activity opened the progress dialog. The stub is
		// dropped so onResume and onStop stop connecting to it.
		if(newState == IDownloaderClient.STATE_COMPLETED && downloadDialog != null)
		{
			downloadDialog.dismiss();
			downloadDialog = null;
			downloadClientStub.disconnect(this);
			downloadClientStub = null;
			
			// Success is checked again against the files actually present before the data store is
			// set up.
			if(App.expansionDownloadsRequired())
			{
				Log.e(getClass().getSimpleName(), "Downloader service has reported success, but the expected expansion files are not present...?");
				handleFatalError("This app cannot be used due to missing content. Try re-installing it.");
				return;
			}
			
			//Set up the bundled initial version of the data store
			new DataStoreInitTask().execute(null, null);
			App.needsInit = false;
		}
		else if(newState == IDownloaderClient.STATE_FAILED || newState == IDownloaderClient.STATE_FAILED_CANCELED
				|| newState == IDownloaderClient.STATE_FAILED_FETCHING_URL || newState == IDownloaderClient.STATE_FAILED_SDCARD_FULL
				|| newState == IDownloaderClient.STATE_FAILED_UNLICENSED)
		{
			Log.e(getClass().getSimpleName(), "Expansion file download failed: "+summary);
			downloadDialog.dismiss();
			if(newState == IDownloaderClient.STATE_FAILED_SDCARD_FULL)
			{
				handleFatalError("This app could not be fully installed because there is not enough space remaining on your storage device (SD card).");
			}
			else
			{
				handleFatalError("This app could not be fully installed because some content could not be downloaded. Make sure your device is connected to the internet and try again.");
			}
		}
	}
	@Override
	public void onDownloadProgress(DownloadProgressInfo progress)
	{
		double p = progress.mOverallProgress;
		double t = progress.mOverallTotal;
		// Scaled to match setMax(1000). For example, 25 of 100 bytes gives 250.
		downloadDialog.setProgress((int)Math.round((p/t)*1000.0));
	}
	/**
	 * Checks if any APK expansion files need to be downloaded, and if so shows a dialog box and
	 * launches the process.
	 */
	protected void downloadExpansionFiles()
	{
		// Build an Intent to start this activity
		Intent launchIntent = new Intent(this, getClass());
		// The download notification uses this to reopen this same activity class. NEW_TASK is
		// needed because it is started from outside any activity.
		launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		// Try to start the download service
		try
		{
			int startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(this, pendingIntent, ExpansionDownloaderService.class);
			// Any result other than NO_DOWNLOAD_REQUIRED means the service was started and a
			// download is pending.
			if(startResult != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED)
			{
				//Connect to the downloader service
				downloadClientStub = DownloaderClientMarshaller.CreateStub(this, ExpansionDownloaderService.class);
				
				//Create a dialog for showing the progress of the download
				downloadDialog = new ProgressDialog(this);
					
				downloadDialog.setTitle("Download in progress");
				downloadDialog.setMessage("This app needs to download additional content from Google Play before it can be used. Please wait for the download to finish.");
				downloadDialog.setIndeterminate(false);
				downloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				downloadDialog.setProgress(0);
				downloadDialog.setMax(1000);
				// A null format hides the "n/1000" counter. The setter exists only from API 11.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
					downloadDialog.setProgressNumberFormat(null);
				downloadDialog.show();
			}
			else if(App.expansionDownloadsRequired())
			{
				Log.e(getClass().getSimpleName(), "Downloader service reports no download required, but the expected expansion files are not present...?");
				handleFatalError("This app cannot be used due to missing content. Try re-installing it.");
			}
		}
		catch(PackageManager.NameNotFoundException e)
		{
			// Only logged. No dialog is shown and the data store init does not run on this path.
			e.printStackTrace();
		}
	}
	
	//Updating of data from the server
	/**
	 * If this returns true, it is safe to display UI elements to the user.
	 * @return True if the activity is at a stage where it is theoretically safe to interact with
	 * the user, false if not.
	 */
	protected boolean isActive()
	{
		return isActive;
	}
	protected void onDataSetWillUpdate()
	{
		//To be overridden
		//Called on the UI thread
	}
	protected void onDataSetUpdateIsTakingForever()
	{
		//Called on the UI thread
		
		//If the activity is currently backgrounded, don't try to show any UI
		if(!isActive())
			return;
		
		//If we're not already waiting on an update, start doing so and show the "please wait" dialog
		if(updateDialog == null)
		{
			// Indeterminate and not cancelable. It stays until a finish broadcast or onPause
			// dismisses it.
			updateDialog = ProgressDialog.show(this, null, "Loading the latest details...", true, false);
		}
	}
	protected void onDataSetUpdated()
	{
		//To be overridden
		//Called on the UI thread
	}
	protected void onDataSetUpdateChecked()
	{
		//To be overridden
		//Called on the UI thread
	}
	protected void onDataSetUpdateFailed()
	{
		//To be overridden
		//Called on the UI thread
	}
	public void manualDataUpdate()
	{
		// Set before the null check, so a manual request during an automatic "taking forever" wait
		// still gets a result toast. No second service is started in that case.
		manualUpdateRunning = true;
		if(updateDialog == null)
		{
			updateDialog = ProgressDialog.show(this, null, "Downloading the latest details...", true, false);
			startService(new Intent(this, DataUpdateService.class));
		}
	}
	private class UpdateReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			// Only the three finishing actions end the wait. WILL_UPDATE and TAKING_FOREVER leave
			// the dialog up.
			if(updateDialog != null
					&& ("com.welledex.qmf.ACTION_DATA_UPDATED".equals(action)
						|| "com.welledex.qmf.ACTION_DATA_UPDATE_CHECKED".equals(action)
						|| "com.welledex.qmf.ACTION_DATA_UPDATE_FAILED".equals(action)))
			{
				//We were waiting on an update to complete, so stop showing the dialog
				updateDialog.dismiss();
				updateDialog = null;
				
				//If it was a manually-triggered update, show a toast message with the results
				//to let the user know it's finished
				if(manualUpdateRunning)
				{
					String message = "";
					if("com.welledex.qmf.ACTION_DATA_UPDATED".equals(action))
						message = "The data has been updated successfully.";
					else if("com.welledex.qmf.ACTION_DATA_UPDATE_CHECKED".equals(action))   
						message = "The data is already up to date.";
					else if("com.welledex.qmf.ACTION_DATA_UPDATE_FAILED".equals(action))   
						message = "Unable to update the data.";
					
					if(message.length() > 0)
						Toast.makeText(App.getContext(), message, Toast.LENGTH_SHORT).show();
					
					manualUpdateRunning = false;
				}
			}
				
			//Call the appropriate overrideable function
			if("com.welledex.qmf.ACTION_DATA_WILL_UPDATE".equals(action))
				onDataSetWillUpdate();
			else if("com.welledex.qmf.ACTION_DATA_UPDATE_IS_TAKING_FOREVER".equals(action))
				onDataSetUpdateIsTakingForever();
			else if("com.welledex.qmf.ACTION_DATA_UPDATED".equals(action))
				onDataSetUpdated();
			else if("com.welledex.qmf.ACTION_DATA_UPDATE_CHECKED".equals(action))
				onDataSetUpdateChecked();
			else if("com.welledex.qmf.ACTION_DATA_UPDATE_FAILED".equals(action))
				onDataSetUpdateFailed();
		}
	}
	
	//Other convenience functions that might be used by any of the activities
	public void goToHomeActivity()
	{
		Intent intent = new Intent(this, HomeActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// NEW_TASK with CLEAR_TOP removes activities above an existing HomeActivity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra(INTENT_EXTRA_INTERNAL_NAV, true);
		startActivity(intent);
	}
	public void launchUri(Uri uri)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		
		//If we know a local activity that handles the URI, ensure it is shown directly rather
		//than asking the user to resolve an intent resolution
		if(UriResolver.isAppUri(uri))
		{
			Class handlerClass = UriResolver.getHandlerClassForUri(uri);
			if(handlerClass != null)
			{
				intent.setClass(this, handlerClass);
				
				//If this is supposed to go to the home page, then this should be a re-entrant
				//call that passes through onNewIntent
				if(handlerClass == HomeActivity.class && this instanceof HomeActivity)
				{
					onNewIntent(intent);
					return;
				}
			}
		}
		
		try
		{
			startActivity(intent);
		}
		catch(ActivityNotFoundException e)
		{
			// The user gets no message when nothing can open the URI.
			Log.e(getClass().getSimpleName(), "Activity not found to handle " + uri.toString());
		}
	}
	public void handleFatalError(String message, Exception e)
	{
		if(e != null)
		{
			Log.e(getClass().getSimpleName(), "Exception: "+e.toString());
			e.printStackTrace();
		}
		Log.e(getClass().getSimpleName(), message);
		
		// The only button finishes this activity with RESULT_CANCELED.
		new AlertDialog.Builder(this)
		.setMessage(message)
		.setNegativeButton("Exit", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				AppActivity.this.setResult(RESULT_CANCELED);
				AppActivity.this.finish();
			}
		})
		.create()
		.show();
	}
	public void handleFatalError(String message)
	{
		handleFatalError(message, null);
	}
	
	protected boolean onActionBarUpButtonPressed()
	{
		//If desired, an activity can override this function and take alternative behaviour when the
		//user presses the Up button in the action bar. Return true if this function is overridden
		//and the Up button is to be disabled.
		return false;
	}
	
	/**
	 * Converts a density-independent pixel measurement to a physical pixel measurement appropriate
	 * to the current screen.
	 * @param dips Measurement in DIPs
	 * @return Measurement in physical pixels
	 */
	public int dipsToPixels(float dips)
	{
		Resources r = getResources();
		// Rounded to the nearest pixel. For example, 16 dips at density 2.0 gives 32 pixels.
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dips, r.getDisplayMetrics()));
	}
	/**
	 * Returns the dpi of the current device.
	 * @return The density of the device. On the scale returned by of one of the DisplayMetrics.DENSITY_* constants.
	 */
	public int getScreenDensity()
	{
		DisplayMetrics dm = getResources().getDisplayMetrics();
		return dm.densityDpi;
	}
	/**
	 * Returns the current screen layout size, which is one of the Configuration.SCREENLAYOUT_SIZE_* constants.
	 */
	public int getScreenLayoutSize()
	{
		// The mask keeps only the size bits and drops the other screenLayout flags.
		return getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
	}
	public Spanned parseHtml(String html)
	{
		return Html.fromHtml(html, new HtmlImageGetter(), new TagHandler());
	}
	public String getHtmlAssetBaseURL()
	{
		return DataStoreManager.getInstance().getAssetFile("html").toURI().toString();
	}
	protected class HtmlImageGetter implements Html.ImageGetter
	{
		@Override
		public Drawable getDrawable(String source)
		{
			return getAssetDecoder().loadImageAsset(source);
		}
	}
	/**
	 * Created lazily, once per activity, and shared by every HtmlImageGetter.
	 */
	public AssetDecoder getAssetDecoder()
	{
		if(assetDecoder == null)
			assetDecoder = new AssetDecoder(this);
		return assetDecoder;
	}
	public void handleLocationServiceFailure(LocationManager locMan)
	{
		PendingIntent pi = locMan.getErrorResolutionIntent();
		// A resolution intent is preferred. The error dialog is used only when there is none.
		if(pi != null)
		{
			//Try to resolve the error
			try
			{
				// The result returns to onActivityResult with REQUEST_RESOLVE_LOCATION_ERROR.
				startIntentSenderForResult(pi.getIntentSender(), REQUEST_RESOLVE_LOCATION_ERROR, null, 0, 0, 0);
			}
			catch(IntentSender.SendIntentException sie)
			{
				Log.e("AppActivity", "Unable to send pending intent for error resolution", sie);
			}
		}
		else
		{
			//Show an error dialog
			Dialog d = locMan.getErrorDialog(this, REQUEST_RESOLVE_LOCATION_ERROR);
			if(d != null)
			{
				// The fragment manager shows the dialog, and builds it again when it recreates the
				// fragment after a configuration change.
				DialogFragment df = new LocationErrorDialogFragment();
				df.show(getSupportFragmentManager(), "errordialog");
			}
		}
	}
	
	/**
	 * Shows the location manager's error dialog. A public static class, so the fragment manager can
	 * create it again when the activity is recreated.
	 */
	public static class LocationErrorDialogFragment extends DialogFragment
	{
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState)
		{
			Dialog d = LocationManager.get().getErrorDialog(getActivity(), REQUEST_RESOLVE_LOCATION_ERROR);
			// With the error gone, as in a new process, nothing is shown.
			if(d == null)
				setShowsDialog(false);
			return d;
		}
	}
	
	/**
	 * Shows a blocking "One moment..." dialog while it runs. doQuery returns null and does nothing
	 * with the session.
	 */
	private class DataStoreInitTask extends DataQueryTask<Void, Void, Void>
	{
		private ProgressDialog dialog;
		
		@Override
		protected void onPreExecute()
		{
			dialog = ProgressDialog.show(AppActivity.this, null, "One moment...", true, false);
		}
		@Override
		protected void onPostExecute(Void v)
		{
			// The update check runs only after init finishes, so it never overlaps the initial
			// data store setup.
			dialog.dismiss();
			
			//Check for updates of data
			if(App.isDueForUpdateCheck())
				startService(new Intent(AppActivity.this, DataUpdateService.class));
		}
		@Override
		protected Void doQuery(DaoSession session, Void... params)
		{
			return null;
		}
	}
}
