/*
 * Receives Firebase Cloud Messaging callbacks and does two things with them. A refreshed device
 * token is sent to the backend through ServiceConnector on a new background thread, and a static
 * flag makes later tokens return early while one registration is still running. An incoming
 * message that carries a notification payload is posted as a system notification. Its tap target
 * comes from the payload's click action: a URI that UriResolver maps to an activity opens that
 * activity with a synthetic back stack, and any other URI becomes a plain ACTION_VIEW intent.
 */
package com.welledex.qmf.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.welledex.qmf.App;
import com.welledex.qmf.R;
import com.welledex.qmf.ServiceConnector;
import com.welledex.qmf.UriResolver;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;

import org.json.JSONException;

/**
 * Default messaging service implementation for receiving push notification messages and posting them
 * as notifications.
 */
public class MessagingService extends FirebaseMessagingService
{
	private static final String TAG = "MessagingService";

	/**
	 * Static, so it is shared by every service instance and the worker thread. It stays set for
	 * the length of one registration.
	 */
	private static boolean registrationInProgress;

	@Override
	public void onNewToken(final String token)
	{
		super.onNewToken(token);

		//Don't do multiple registrations at the same time
		if (registrationInProgress)
			return;

		//Send this new token to the mobile services service
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					registrationInProgress = true;
					// registerDeviceToken can report failure by returning false or by throwing.
					// Both outcomes are only logged, and no retry is made.
					if (ServiceConnector.getDefaultConnector().registerDeviceToken(token))
						Log.i(TAG, "Successfully registered for remote notifications");
					else
						Log.e(TAG, "Failed to register for remote notifications");
				} catch (IOException ex) {
					Log.e(TAG, "Failed to register for remote notifications", ex);
				} catch (JSONException ex) {
					Log.e(TAG, "Failed to register for remote notifications", ex);
				}
				// Reached after success and after either caught exception, so a later token can
				// start a new registration.
				registrationInProgress = false;
			}
		}).start();
	}

	@Override
	public void onMessageReceived(RemoteMessage message)
	{
		super.onMessageReceived(message);

		//Bail if there's nothing to show
		if (message.getNotification() == null)
			return;

		//Work out where to link to
		PendingIntent clickIntent = null;
		// The click action is optional. Without it, clickIntent stays null and tapping the
		// notification opens nothing.
		String clickAction = message.getNotification().getClickAction();
		if (clickAction != null) {
			Uri data = Uri.parse(clickAction);
			if (data != null) {
				Intent intent = new Intent(Intent.ACTION_VIEW, data);
				Class<?> handler = UriResolver.getHandlerClassForUri(data);
				if (handler != null) {
					//Figure out how to navigate to the desired activity
					intent.setClass(this, handler);
					TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
					stackBuilder.addParentStack(intent.getComponent());//Add the parent activities of the target activity to the stack
					stackBuilder.addNextIntent(intent);
					clickIntent = stackBuilder.getPendingIntent(0, 0);
				}
				else
					clickIntent = PendingIntent.getActivity(App.getContext(), 0, intent, 0);
			}
		}

		NotificationCompat.Builder notificationBuilder =
						new NotificationCompat.Builder(getApplicationContext(), getString(R.string.notification_channel_default_id))
						.setSmallIcon(R.drawable.ic_stat_q)
						.setContentTitle(App.getShortName())
						.setTicker(message.getNotification().getBody())
						.setContentText(message.getNotification().getBody())
						.setDefaults(Notification.DEFAULT_LIGHTS)
						.setContentIntent(clickIntent);

		NotificationManager notificationManager =
						(NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

		// Because the id is fixed at 0, each new push replaces the previous notification instead
		// of stacking beside it.
		notificationManager.notify(0, notificationBuilder.build());
	}
}
