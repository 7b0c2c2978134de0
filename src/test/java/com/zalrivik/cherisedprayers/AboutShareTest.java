/*
 * Robolectric tests of the About and Share entries in MainActivity's side panel. About must open
 * the About screen with the expected text and a visible image, and the same text must end up in
 * the "about" preference. Share must start a chooser wrapping a text intent. Closing the main
 * screen while About loads must start nothing.
 */
package com.zalrivik.cherisedprayers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.zalrivik.cherisedprayers.musiclist.About;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class AboutShareTest extends AppTestBase {

	static final String ABOUT = "A collection of cherished prayers with translation, transliteration and recitation.";

	@Test
	public void aboutShowsTheServedTextAndImageAndRefreshesIt() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.slide_about).performClick();
		// The started intent is awaited instead of read at once, since it may be started after the
		// click returns.
		waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		Intent open = nextStarted(main);
		assertEquals(About.class.getName(), open.getComponent().getClassName());
		About about = Robolectric.buildActivity(About.class, open).setup().get();
		assertEquals(ABOUT, ((TextView) about.findViewById(R.id.abouttxt)).getText().toString());
		assertEquals(View.VISIBLE, about.findViewById(R.id.about_image).getVisibility());
		// Awaited separately because the stored copy may arrive after the text is displayed.
		waitFor(() -> ABOUT.equals(prefs().getString("about", null)));
	}

	@Test
	public void shareOffersTheAppContent() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.slide_share).performClick();
		waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		Intent chooser = nextStarted(main);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Cherished prayers for every day, with audio.", share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void aScreenClosedWhileAboutLoadsStartsNothing() throws Exception {
		ActivityController<MainActivity> shown = Robolectric.buildActivity(MainActivity.class).setup();
		shown.get().findViewById(R.id.slide_about).performClick();
		shown.destroy();
		// The pause lets background work finish, and idling the main looper runs any callbacks it
		// posted, so any start they made would be recorded before the check.
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(shown.get()).getNextStartedActivity());
	}
}
