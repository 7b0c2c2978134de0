/*
 * Checks push registration and incoming messages. register runs RegistrationIntentService's work
 * directly, then waits for the sent flag in the default preferences and for the stored push token;
 * the tests then compare that token with what the service recorded for each device. A token
 * refresh must clear the flag and start registration again. A received message must post a
 * notification whose tap opens ShowNotifications with the message text, and that screen opened
 * with no extras must fill in a message by itself.
 */
package com.zalrivik.cherisedprayers.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.TextView;

import com.google.android.gms.iid.InstanceID;
import com.zalrivik.cherisedprayers.AppTestBase;
import com.zalrivik.cherisedprayers.R;
import com.zalrivik.cherisedprayers.utils.NativeUtils;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PushTest extends AppTestBase {

	/**
	 * "sentTokenToServer" lives in the default shared preferences, which are kept apart from the
	 * ones prefs() returns.
	 */
	static SharedPreferences flags() {
		return PreferenceManager.getDefaultSharedPreferences(app());
	}

	static void register() {
		// onHandleIntent is called on the test thread instead of through a started service. The
		// wait covers any work that finishes later.
		Robolectric.buildService(RegistrationIntentService.class).create().get().onHandleIntent(new Intent());
		waitFor(() -> flags().getBoolean("sentTokenToServer", false) && prefs().getString(NativeUtils.PushToken, null) != null);
	}

	@Test
	public void registrationPostsTheTokenAndARefreshRegistersAgain() throws Exception {
		register();
		// InstanceID keeps one token per install in its own preferences, so this returns the same
		// value the registration sent.
		String token = InstanceID.getInstance(app()).getToken("YOUR_SENDER_ID", "GCM", null);
		assertEquals(token, prefs().getString(NativeUtils.PushToken, null));
		assertEquals(token, service.tokenOf(DEVICE));

		// Changing ANDROID_ID makes the next registration report under a new device id, so the
		// server's entry for "device-2" can only come from the repeated registration.
		Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "device-2");
		DreamInstanceIDListenerService listener = Robolectric.buildService(DreamInstanceIDListenerService.class).create().get();
		listener.onTokenRefresh();
		// The default here is true, so reading false shows that the refresh wrote the flag off
		// rather than that it is missing.
		assertFalse(flags().getBoolean("sentTokenToServer", true));
		assertEquals(RegistrationIntentService.class.getName(),
				shadowOf(listener).getNextStartedService().getComponent().getClassName());
		register();
		assertEquals(token, service.tokenOf("device-2"));
	}

	@Test
	public void aMessageOpensShowNotificationsWithItsText() {
		Intent message = new Intent().putExtra("from", "sender").putExtra("message", "Pray for rain today");
		// startCommand passes the intent to onStartCommand, which hands its extras, "from" among
		// them, to onMessageReceived.
		Robolectric.buildService(PushListenerService.class, message).create().startCommand(0, 1);
		NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		Notification shown = shadowOf(manager).getAllNotifications().get(0);
		// The notification's PendingIntent is read back as its saved intent and used to build the
		// screen a tap would open.
		Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
		assertEquals(ShowNotifications.class.getName(), tap.getComponent().getClassName());
		ShowNotifications screen = Robolectric.buildActivity(ShowNotifications.class, tap).setup().get();
		assertEquals("Pray for rain today", ((TextView) screen.findViewById(R.id.message)).getText().toString());
	}

	@Test
	public void withoutASubtitleTheServicesMessageIsShown() {
		ShowNotifications screen = Robolectric.buildActivity(ShowNotifications.class).setup().get();
		TextView text = screen.findViewById(R.id.message);
		// Opened without extras, the screen fills in the message view only later, so the test
		// waits for any text before comparing.
		waitFor(() -> text.getText().length() > 0);
		assertEquals("A new prayer has been added", text.getText().toString());
	}
}
