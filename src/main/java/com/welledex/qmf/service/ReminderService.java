package com.welledex.qmf.service;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.format.DateFormat;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.welledex.qmf.App;
import com.welledex.qmf.DataStoreManager;
import com.welledex.qmf.FavoritesList;
import com.welledex.qmf.R;
import com.welledex.qmf.UriResolver;
import com.welledex.qmf.dao.DaoSession;
import com.welledex.qmf.model.Performance;
import com.welledex.qmf.model.ScheduleDay;

/**
 * App-wide service for managing notifications scheduled to be displayed at fixed times in the future.
 */
public class ReminderService extends IntentService
{
	/** Log tag */
	private static final String TAG = "ReminderService";
	/** Key used to store the flag in shared preferences that indicates whether the user is receiving reminder notifications */
	private static final String PREF_REMINDERS_DISABLED = "ReminderService.RemindersDisabled";
	
	/** The offset (in ms) to apply to the event time when calculating when the reminder should fire */
	public static final int EVENT_REMINDER_OFFSET_MS = -5*60*1000;//5 mins before the event begins

	/** Vibration pattern to be used with reminder notifications */
	private static final long[] VIBRATE_PATTERN = new long[] {0, 150, 152, 150, 344, 150, 304, 100, 176, 150};
	
	
	/**
	 * One data session per service instance, opened in the constructor and used by onHandleIntent.
	 */
	private DaoSession session;
	
	
	public ReminderService() {
		super("ReminderService");
		session = DataStoreManager.getInstance().getNewDataAccessSession();
	}
	
	
	/**
	 * Runs on the IntentService worker thread once per fired alarm. The intent data is the
	 * performance URI built in getReminderIntent. Each reminder gets a fresh notification id, so
	 * several reminders can be shown at once.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		final Uri uri = intent.getData();

		//Look up the performance
		final Performance perf = session.getPerformanceDao().load(UriResolver.getPerformanceIdFromUri(uri));
		if (perf == null)
		{
			//The live schedule might have changed since this reminder was created
			Log.d(TAG, "Not displaying reminder for non-existent performance.");
			return;
		}

		//Intent to show in response to tap on the reminder
		Intent clickIntent = new Intent(Intent.ACTION_VIEW, uri, this, UriResolver.getHandlerClassForUri(uri));

		TaskStackBuilder stackBuilder;
		PendingIntent startAppIntent;

		//Figure out how to navigate to the desired activity
		stackBuilder = TaskStackBuilder.create(this);
		stackBuilder.addParentStack(clickIntent.getComponent());//Add the parent activities of the target activity to the stack
		stackBuilder.addNextIntent(clickIntent);
		startAppIntent = stackBuilder.getPendingIntent(0, 0);

		//Display notification
		Notification notification = buildReminderNotification(perf, startAppIntent);
		((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(++App.lastNotificationId, notification);
	}
	
	private Notification buildReminderNotification(Performance perf, PendingIntent pendingIntent)
	{
		//Figure out the desired text for the notification
		String time = DateFormat.format("h:mm a", ScheduleDay.makeCalendar(perf.getStartDate())).toString();
		// The time uses "h:mm a", e.g. "7:30 PM".
		String title = perf.getDisplayName() + " is starting soon";
		String message = time + " at " + perf.getVenue().getName();
		
		//Play a lovely notification tinkle!
		Uri sound = Uri.parse("android.resource://" + getPackageName() + "/2131623937");
		
		return new NotificationCompat.Builder(this, getString(R.string.notification_channel_default_id))
						.setSmallIcon(R.drawable.ic_star_selected)
						.setContentTitle(title)
						.setContentText(message)
						.setContentIntent(pendingIntent)
						.setTicker(title)
						.setSound(sound)
						.setDefaults(Notification.DEFAULT_LIGHTS)
						.setVibrate(VIBRATE_PATTERN)
						.setStyle(new NotificationCompat.BigTextStyle().bigText(message))
						.setPriority(Notification.PRIORITY_HIGH)
						.build();
	}
	
	
	/**
	 * Returns whether the user has requested to receive reminders or not
	 */
	public static boolean remindersAreEnabled()
	{
		//N.B. Reminders are opt-out, such that users receive them by default. We only bother storing
		//     the preference for users who have explicitly opted out.
		return !App.getPreferences().getBoolean(PREF_REMINDERS_DISABLED, false);
	}
	
	/**
	 * Enables or disables reminder notifications depending on the user's preference.
	 */
	public static void setRemindersEnabled(boolean enable)
	{
		SharedPreferences.Editor prefsWriter = App.getPreferences().edit();
		
		if (enable)
		{
			// The flag is removed and committed before scheduling, because scheduleReminders
			// returns early while the disabled flag is stored.
			prefsWriter.remove(PREF_REMINDERS_DISABLED);
			prefsWriter.commit();
			scheduleReminders(App.getContext());
		}
		else
		{
			// cancelReminders does not check the flag itself; it cancels unconditionally.
			prefsWriter.putBoolean(PREF_REMINDERS_DISABLED, true);
			prefsWriter.commit();
			cancelReminders(App.getContext());
		}
	}
	
	/**
	 * Sets up pending notifications for all performances that the user has favorited and which are
	 * due to start at least a certain amount of time in the future. Notification will be fired at the
	 * correct time, even if the system is restarted after this method has been called.
	 */
	public static void scheduleReminders(Context context)
	{
		if (!remindersAreEnabled())
			return;
		
		// Reloaded first so the reminders match the current favorites.
		FavoritesList.reloadPerformances();
		int numScheduled = 0;
		for (Performance perf : FavoritesList.getPerformances())
		{
			if (scheduleReminder(context, perf))
				numScheduled++;
		}
		Log.i(TAG, "Scheduled " + numScheduled + " reminders.");
	}
	
	/**
	 * Cancels all pending notifications previously queued up with scheduleReminders().
	 */
	public static void cancelReminders(Context context)
	{
		// Uses the favorites as currently loaded, without reloading them.
		for (Performance perf : FavoritesList.getPerformances())
			cancelReminder(context, perf);
		Log.i(TAG, "Cancelled reminders.");
	}
	
	/**
	 * Schedules a reminder notification for the requested performance, or does nothing if the
	 * reminder time has already passed. Returns true if a reminder notification was scheduled.
	 */
	public static boolean scheduleReminder(Context context, Performance perf)
	{
		if (!remindersAreEnabled())
			return false;
		
		// EVENT_REMINDER_OFFSET_MS is -300000, so a performance starting at 20:00 gets an alarm at
		// 19:55.
		long notifyTime = perf.getStartDate().getTime() + EVENT_REMINDER_OFFSET_MS;
		// A performance that starts within the next five minutes, or has already started, gets no
		// reminder.
		if (notifyTime <= System.currentTimeMillis())
			return false;
		
		AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		PendingIntent notifyIntent = getReminderIntent(context, perf);
		// RTC_WAKEUP wakes the device at the wall-clock time. Scheduling the same performance
		// again replaces its earlier alarm, because the PendingIntent matches.
		alarmMgr.set(AlarmManager.RTC_WAKEUP, notifyTime, notifyIntent);
		return true;
	}
	
	/**
	 * Cancels a reminder that was previously scheduled for the requested performance.
	 */
	public static void cancelReminder(Context context, Performance perf)
	{
		AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		PendingIntent pendingIntent = getReminderIntent(context, perf);
		alarmMgr.cancel(pendingIntent);
	}
	
	/**
	 * Returns a pending intent targeting this service and which will display a reminder notification
	 * when triggered.
	 */
	private static PendingIntent getReminderIntent(Context context, Performance perf)
	{
		// All reminders share request code 0. The performance URI in the data is what keeps their
		// PendingIntents apart, and cancelReminder must build this identical intent to match the
		// scheduled one.
		Intent serviceIntent = new Intent(Intent.ACTION_RUN, UriResolver.getUriForPerformanceId(perf.getId()), context, ReminderService.class);
		// FLAG_ONE_SHOT: the pending intent can be sent only once.
		return PendingIntent.getService(context, 0, serviceIntent, PendingIntent.FLAG_ONE_SHOT);
	}

	
	/**
	 * BroadcastReceiver for the device restart intent. This will receive a call from the system as
	 * the device boots up and then refresh the user's alarms.
	 */
	public static class BootReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			// Alarms do not survive a reboot, so they are rebuilt here. scheduleReminders checks
			// the opt-out itself.
			scheduleReminders(context);
		}
	}
}
