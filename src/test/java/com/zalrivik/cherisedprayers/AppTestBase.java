package com.zalrivik.cherisedprayers;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;

import com.zalrivik.cherisedprayers.utils.PostDataHelper;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import prayerservice.PrayerService;

/**
 * Runs each test against the prayer service stand-in, reached through the JVM's proxy settings,
 * with a device id in place.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	protected static final String DEVICE = "device-1";
	protected static PrayerService service;

	@BeforeClass
	public static void startService() throws Exception {
		if (service == null) {
			service = new PrayerService();
			service.useAsProxy();
		}
	}

	@Before
	public void putDeviceId() {
		Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE);
	}

	protected static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	protected static SharedPreferences prefs() {
		return app().getSharedPreferences("GoodsTrackPref", Context.MODE_PRIVATE);
	}

	protected static void offline() {
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
	}

	/** Runs the main looper until the condition holds: background tasks and HTTP run meanwhile. */
	protected static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** What the prayer service answers, fetched as the app fetches it. */
	protected static String post(String path, String... keysAndValues) {
		ArrayList<String> keys = new ArrayList<String>();
		ArrayList<String> values = new ArrayList<String>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			keys.add(keysAndValues[i]);
			values.add(keysAndValues[i + 1]);
		}
		return new PostDataHelper(keys, values, app()).postData("http://www.prayers-service.example" + path);
	}

	/** Taps a row of the All list, as the user opens the reader; gives the intent that it starts. */
	protected static Intent tapAllRow(int position) {
		AllList all = AllListTest.openAll();
		all.listview.performItemClick(null, position, position);
		return nextStarted(all.getActivity());
	}

	protected static Intent nextStarted(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}
}
