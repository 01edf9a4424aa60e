/*
 * Holds app-wide static state for the Android process, set up in onCreate. onCreate detects
 * whether the package is debuggable, starts crash reporting, analytics and the image loader, and
 * on Oreo and later creates the default notification channel. It stores the application context in
 * a static field that the other static accessors read, so those accessors only work after onCreate
 * has run. Preferences, the device UUID, the version and the build number are loaded lazily and
 * cached in static fields. Activities report opening and closing through registerActivity and
 * unregisterActivity, which keep a count that drives a foreground flag.
 */
package com.welledex.qmf;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import androidx.multidex.MultiDexApplication;

import com.welledex.qmf.service.DataUpdateService;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

public class App extends MultiDexApplication {
	/**
	 * Set in onCreate after super.onCreate(); getContext returns null before that.
	 */
	private static Context context;
	private static boolean debugMode;
	private static String version;
	private static int buildNumber;
	
	//Cached values for commonly used preferences
	private static SharedPreferences prefs = null;
	private static String uuid = null;
	
	//Number of open activities, and current 'in foreground' status
	private int runningActivityCount = 0;
	private boolean isInForeground = false;

	//Flag to signal that app-wide state has not yet been initialized
	public static boolean needsInit = true;
	
	//Notification ID counter
	public static int lastNotificationId = 0;
	
	private static final String APP_PREFS_NAME = "AppPrefs";
	
	private static final String PREF_KEY_UUID = "UUID";
	private static final String PREF_KEY_UPDATE_CHECK = "UpdateCheck";
	private static final String PREF_KEY_UPDATES_DISABLED = "AutoUpdateDisabled";
	private static final String PREF_KEY_DATA_SET_ID = "DSID";
	
	private static final String APP_PLATFORM_STRING = "Android";
	private static final String APP_SHORT_NAME = "QMF";
	
	public static final int MAIN_EXPANSION_FILE_VERSION = 0;
	public static final long MAIN_EXPANSION_FILE_SIZE = 0;
	public static final int PATCH_EXPANSION_FILE_VERSION = 0;
	public static final long PATCH_EXPANSION_FILE_SIZE = 0;
	
	public static final TimeZone DEFAULT_TIMEZONE = TimeZone.getTimeZone("Australia/Melbourne");
	
	//Intervals/timeouts
	public static final long UPDATE_CHECK_INTERVAL_MS = 60L*60L*1000L;
	
	//GCM
	public static final String GOOGLE_API_KEY = "YOUR_GOOGLE_API_KEY";
	public static final String GOOGLE_CM_SENDER_ID = "YOUR_GCM_SENDER_ID";
	
	@Override
	public void onCreate() {
		try {
			// Computed first because logLifecycle, called a few lines below, reads debugMode to
			// decide whether to log.
			debugMode = (0 != (getPackageManager().getPackageInfo(
					getPackageName(), 0).applicationInfo.flags &
					ApplicationInfo.FLAG_DEBUGGABLE));
		}
		catch(PackageManager.NameNotFoundException e) {
			debugMode = false;
		}
		
		//Initialize Fabric/Crashlytics for crash reporting
		CrashlyticsCore core = new CrashlyticsCore.Builder().disabled(false).build();
		Fabric.with(this, new Crashlytics.Builder().core(core).build());

		//Initialize Firebase for analytics
		FirebaseApp.initializeApp(this);
		FirebaseAnalytics.getInstance(this).setAnalyticsCollectionEnabled(true);

		logLifecycle("App", "onCreate", null);
		super.onCreate();
		context = getApplicationContext();
		
		//Initialize Universal Image Loader
		ImageLoaderConfiguration loaderConfig = new ImageLoaderConfiguration.Builder(context).threadPoolSize(3).build();
		ImageLoader.getInstance().init(loaderConfig);
		
		//Notification channel for Android Oreo
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			NotificationChannel notificationChannel = new NotificationChannel(getString(R.string.notification_channel_default_id),
					getString(R.string.notification_channel_default_name),
					NotificationManager.IMPORTANCE_DEFAULT);
			notificationChannel.setDescription(getString(R.string.notification_channel_default_desc));
			mNotificationManager.createNotificationChannel(notificationChannel);
		}
	}
	
	/* Called when an activity opens. Maintains a count of open activities, and marks
	 * the app as being 'in the foreground'.
	 */
	public void registerActivity(Activity act) {
		// Every open activity increments the count, but the flag is only set and logged on the
		// first transition into the foreground.
		runningActivityCount++;
		if(!isInForeground) {
			isInForeground = true;
			Log.d("App", "Entered foreground");
		}
	}
	
	/* Called when an activity closes. Maintains a count of open activities; the app
	 * leaves the foreground 3000ms after the last open activity closes, unless another
	 * activity has been opened in the meantime.
	 */
	public void unregisterActivity(Activity act) {
		// The flag is not cleared at once, so a quick switch from one activity to another does not
		// briefly count as background.
		runningActivityCount--;
		if(runningActivityCount == 0 && isInForeground) {
			//Clear the isInForeground flag after a short delay (3000ms), unless an
			//activity has been opened again in the meantime
			new Handler().postDelayed(new Runnable() {
				public void run() {
					// Rechecked after the delay: if an activity registered in the meantime, the
					// count is above zero and the app stays in the foreground.
					if(runningActivityCount == 0 && isInForeground) {
						isInForeground = false;
						Log.d("App", "Entered background");
					}
				}
			}, 3000);
		}
	}
	
	public boolean isInForeground() {
		return isInForeground;
	}
	
	public static Context getContext() {
		return context;
	}
	
	public static boolean isDebugMode() {
		return debugMode;
	}
	
	public static boolean isPrereleaseBuild() {
		// Counts as prerelease when the package is debuggable or the version name contains a
		// lowercase b anywhere.
		return isDebugMode() || getVersion().contains("b");
	}
	
	public static String getVersion() {
		// The debug suffix is added before caching, so every later call returns the suffixed name.
		// A lookup failure leaves the field null, and the next call tries again.
		if(version == null) {
			Context context = getContext();
			try {
				version = context.getPackageManager().getPackageInfo(
						context.getPackageName(), 0).versionName;
				if(isDebugMode())
					version += " (debug)";
			}
			catch(PackageManager.NameNotFoundException e) {}
		}
		return version;
	}

	public static int getBuildNumber() {
		// Zero marks "not loaded yet", so a failed lookup is retried on the next call.
		if(buildNumber == 0) {
			Context context = getContext();
			try {
				buildNumber = context.getPackageManager().getPackageInfo(
						context.getPackageName(), 0).versionCode;
			}
			catch(PackageManager.NameNotFoundException e) {}
		}
		return buildNumber;
	}

	public static SharedPreferences getPreferences() {
		if(prefs == null)
			prefs = getContext().getSharedPreferences(APP_PREFS_NAME, Context.MODE_PRIVATE);
		return prefs;
	}
	
	public static String getUUID() {
		if(uuid == null) {
			SharedPreferences settings = getPreferences();
			uuid = settings.getString(PREF_KEY_UUID, null);
			if(uuid == null) {
				// Generated only when none is stored, then committed, so the same ID comes back on
				// every run until the app data is cleared. Locale.US keeps the upper-casing
				// independent of the device locale.
				uuid = UUID.randomUUID().toString().toUpperCase(Locale.US);
				settings.edit().putString(PREF_KEY_UUID, uuid).commit();
			}
		}
		return uuid;
	}
	
	public static long getLastUpdateCheck() {
		// Defaults to 0 when no check has been recorded, which makes isDueForUpdateCheck true on
		// first use.
		return getPreferences().getLong(PREF_KEY_UPDATE_CHECK, 0);
	}
	
	public static void recordLastUpdateCheck() {
		Date now = new Date();
		getPreferences().edit().putLong(PREF_KEY_UPDATE_CHECK, now.getTime()).commit();
	}
	
	public static boolean automaticUpdatesAreEnabled() {
		// Only the disabled flag is stored, so a missing key reads as enabled.
		return !getPreferences().getBoolean(PREF_KEY_UPDATES_DISABLED, false);
	}
	
	public static int getDataSetID() {
		return getPreferences().getInt(PREF_KEY_DATA_SET_ID, 0);
	}
	
	public static void setDataSetID(int id) {
		// State is cleared only when the ID changes, and before the new ID is stored. Because the
		// default is 0, a first call with id 0 clears nothing.
		if(!(getDataSetID() == id)) {
			UserStateManager.getInstance().clearAllState();
			Log.i("App", "Initializing user state for new dataset ID " + id);
			SharedPreferences prefs = getPreferences();
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt(PREF_KEY_DATA_SET_ID, id);
			editor.commit();
		}
	}
	
	public static void setAutomaticUpdatesEnabled(boolean enabled) {
		SharedPreferences prefs = getPreferences();
		SharedPreferences.Editor editor = prefs.edit();
		if(enabled) {
			// Enabling removes the key instead of writing false, matching the default read in
			// automaticUpdatesAreEnabled.
			editor.remove(PREF_KEY_UPDATES_DISABLED);
			editor.commit();
		}
		else {
			editor.putBoolean(PREF_KEY_UPDATES_DISABLED, true);
			editor.commit();
		}
	}
	
	public static boolean isDueForUpdateCheck() {
		// Due only when updates are enabled, no update service is active and more than an hour has
		// passed. With UPDATE_CHECK_INTERVAL_MS = 3,600,000, a check recorded at time T is due
		// once the clock passes T + 3,600,000 ms.
		return (automaticUpdatesAreEnabled() && !DataUpdateService.isActive() &&
				(App.getLastUpdateCheck()+App.UPDATE_CHECK_INTERVAL_MS < System.currentTimeMillis()));
	}
	
	public static boolean expansionDownloadsRequired() {
		boolean mainOK = false, patchOK = false;
		
		String mainName = getMainExpansionFileName();
		// A null file name means that file is not needed and counts as present. With both name
		// methods returning null as shown, this method returns false.
		if(mainName != null)
			mainOK = getExpansionFile(mainName).exists();
		else
			mainOK = true;

		String patchName = getPatchExpansionFileName();
		if(patchName != null)
			patchOK = getExpansionFile(patchName).exists();
		else
			patchOK = true;
		
		return (!mainOK || !patchOK);
	}
	
	public static File getExpansionFile(String fileName) {
		// Builds the path external-storage/Android/obb/<package name>/<fileName>, without checking
		// whether the file exists.
		return new File(Environment.getExternalStorageDirectory().toString() +
				"/Android/obb/" + getContext().getPackageName() + "/" + fileName);
	}
	
	public static void logLifecycle(String tag, String actionName, Object savedInstanceState) {
		// Logs only in debuggable builds, adding a suffix when saved state was passed in, so
		// restored activities can be told apart from fresh ones.
		if(debugMode)
			Log.d(tag, (savedInstanceState == null) ? actionName : actionName + " with instance state");
	}
	
	
	//App-specific identifiers and settings

	public static String getShortName() {
		return APP_SHORT_NAME;
	}

	public static String getPlatformString() {
		return APP_PLATFORM_STRING;
	}

	public static int getEventId() {
		return 1;
	}

    public static String getMainExpansionFileName() {
        // Returning null tells expansionDownloadsRequired that no main expansion file is needed.
        return null;
    }

    public static String getPatchExpansionFileName() {
        // Returning null tells expansionDownloadsRequired that no patch expansion file is needed.
        return null;
    }

}
