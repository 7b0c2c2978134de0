/*
 * Checks the three ways the splash screen reaches MainActivity. Online, it shows the served
 * description and saves it under "descs". If the logo fails to load, or the device is offline, it
 * shows splash_icon and the saved description. ImageLoader is a process-wide singleton, so the
 * failing case installs its own configuration and destroys it afterwards.
 */
package com.zalrivik.cherisedprayers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.IOException;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SplashTest extends AppTestBase {

	@Test
	public void onlineShowsServedLogoAndDescriptionThenMain() {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
		TextView description = splash.findViewById(R.id.description);
		assertEquals("Prayers for every moment of the day", description.getText().toString());
		// The description is saved so an offline start can show it later.
		assertEquals("Prayers for every moment of the day", prefs().getString("descs", null));
		assertEquals(MainActivity.class.getName(), nextStarted(splash).getComponent().getClassName());
	}

	@Test
	public void aLogoThatFailsToLoadGivesTheIconThenMain() {
		prefs().edit().putString("descs", "Cached words").commit();
		// ImageLoader ignores init while it is already initialised, so it is destroyed first to
		// let the throwing downloader take effect.
		ImageLoader.getInstance().destroy();
		ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(app())
				.imageDownloader((uri, extra) -> { throw new IOException("no logo"); }).build());
		try {
			SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
			waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
			ImageView logo = splash.findViewById(R.id.logo);
			assertEquals(R.drawable.splash_icon, shadowOf(logo.getDrawable()).getCreatedFromResId());
			assertEquals("Cached words", ((TextView) splash.findViewById(R.id.description)).getText().toString());
		} finally {
			// Destroying it again keeps the throwing downloader out of later tests.
			ImageLoader.getInstance().destroy();
		}
	}

	@Test
	public void offlineShowsTheIconAndCachedDescriptionThenMain() {
		prefs().edit().putString("descs", "Cached words").commit();
		offline();
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// The icon and cached text are checked before any idling, so the offline path sets them
		// during setup.
		ImageView logo = splash.findViewById(R.id.logo);
		assertEquals(R.drawable.splash_icon, shadowOf(logo.getDrawable()).getCreatedFromResId());
		assertEquals("Cached words", ((TextView) splash.findViewById(R.id.description)).getText().toString());
		waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
		assertEquals(MainActivity.class.getName(), nextStarted(splash).getComponent().getClassName());
	}
}
