/*
 * For each GCM message, takes its "message" string and logs it with the sender. It then posts a
 * notification on the "prayers" channel; tapping it opens ShowNotifications with that text as
 * "subtitle" and dismisses the notification.
 */
package com.zalrivik.cherisedprayers.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;

import com.zalrivik.cherisedprayers.R;
import com.zalrivik.cherisedprayers.utils.NativeUtils;
import com.google.android.gms.gcm.GcmListenerService;

/**
 * Shows each push message as a notification whose tap opens ShowNotifications with the message as
 * its "subtitle".
 */
public class PushListenerService extends GcmListenerService {

	private static final String CHANNEL_ID = "prayers";

	@Override
	public void onMessageReceived(String from, Bundle data) {
		String message = data.getString("message");
		NativeUtils.printLog("gcm", "message from " + from + " " + message);
		Intent intent = new Intent(this, ShowNotifications.class);
		intent.putExtra("subtitle", message);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and overwrites its
		// extra, so it always carries the latest message.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Creating a channel that already exists does not fail, so this runs for every message;
		// building with a channel id needs API 26.
		manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
				getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
		Notification notification = new Notification.Builder(this, CHANNEL_ID)
				.setSmallIcon(R.drawable.splash_icon)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(message)
				.setContentIntent(pendingIntent)
				.setAutoCancel(true)
				.build();
		// The fixed id 0 makes each message replace the previous notification instead of adding
		// another.
		manager.notify(0, notification);
	}
}
