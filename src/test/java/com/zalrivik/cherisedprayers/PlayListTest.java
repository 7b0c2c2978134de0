/*
 * Checks playback in the All and favourites lists. No reciter is set, so audio URLs use reciter 5,
 * and @Before makes every recitation last 1000 ms so idling 1100 ms passes the end of one track.
 * Playback moves to the next row on completion, skips prayers without a recitation, releases the
 * old player, and pauses while the phone rings. Favourites are posted for DEVICE and taken off
 * again once the list has loaded.
 */
package com.zalrivik.cherisedprayers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Looper;
import android.telephony.TelephonyManager;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

public class PlayListTest extends AppTestBase {

	/**
	 * assertPlaying appends the prayer id and ".mp3", so prayer 3 becomes .../rec5/prayer3.mp3.
	 */
	static final String REC5 = "http://www.prayers-service.example/audio/rec5/prayer";

	@Before
	public void everyRecitationLastsOneSecond() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	static void assertPlaying(AllList all, int prayerId) {
		assertEquals(DataSource.toDataSource(REC5 + prayerId + ".mp3"),
				shadowOf(all.mediaPlayer).getDataSource());
	}

	@Test
	public void playsInOrderSkippingEmptyRecitationsAndPausesForCalls() {
		AllList all = AllListTest.openAll();
		all.play_icon.performClick();
		// Idling runs the queued preparation, so the player is actually playing before the checks.
		shadowOf(Looper.getMainLooper()).idle();
		assertPlaying(all, 1);
		assertTrue(all.mediaPlayer.isPlaying());
		assertEquals("Y", all.list.get(0).get("selected_state"));
		MediaPlayer first = all.mediaPlayer;

		// prayer 2 has no recitation by reciter 5
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		assertPlaying(all, 3);
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());

		TelephonyManager phone = (TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE);
		// Ringing pauses the current player, and going idle again resumes it.
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
		assertFalse(all.mediaPlayer.isPlaying());
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertTrue(all.mediaPlayer.isPlaying());

		all.stop_icon.performClick();
		// Stopping releases the player and clears the field.
		assertEquals(null, all.mediaPlayer);
	}

	/** Opens the favourites list holding these prayers, then takes them off the service again. */
	static FavoriteList favoritesOf(String... ids) {
		for (String id : ids)
			post("/cpapp/favorite", "device_id", DEVICE, "id", id, "favorite", "1");
		FavoriteList favorites = Robolectric.buildActivity(FavoriteList.class).setup().get();
		waitFor(() -> favorites.adp != null);
		// These are removed only after waitFor, so the loaded list keeps its rows while the
		// service no longer holds them.
		for (String id : ids)
			post("/cpapp/favorite", "device_id", DEVICE, "id", id, "favorite", "0");
		return favorites;
	}

	@Test
	public void lastRowReachedBySkippingPlaysAndAnEmptyWrapToasts() {
		// prayer 2 has no recitation by reciter 5, prayer 3 has one
		FavoriteList favorites = favoritesOf("2", "3");
		favorites.play_icon.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Row 0, prayer 2, is skipped, so row 1 plays.
		assertEquals(DataSource.toDataSource(REC5 + "3.mp3"), shadowOf(favorites.mediaPlayer).getDataSource());

		// after the last row, the wrap to row 0 finds no recitation
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		assertEquals("No Song to play, Please change the recitiers in Settings ", ShadowToast.getTextOfLatestToast());
		// The guard flag is back to false, so play can be pressed again.
		assertFalse(favorites.playClicked_dontclick_again);
	}

	@Test
	public void aNewStartReleasesAPlayerStillBuffering() {
		AllList all = AllListTest.openAll();
		all.play_icon.performClick();
		// Without idling, this player is still being prepared when shuffle starts a new one, and
		// shuffle must release it.
		MediaPlayer buffering = all.mediaPlayer;
		all.play_random.performClick();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(buffering).getState());
	}

	@Test
	public void shuffleRedrawsUntilItFindsTheOnlyRecitation() {
		// the last favourite, prayer 2, has no recitation by reciter 5; draws are random, so repeat
		FavoriteList favorites = favoritesOf("1", "2");
		// Each round checks prayer 1 and then stops, so every click starts fresh; a draw that
		// lands on prayer 2 must be redrawn.
		for (int i = 0; i < 20; i++) {
			favorites.play_random.performClick();
			assertEquals(DataSource.toDataSource(REC5 + "1.mp3"), shadowOf(favorites.mediaPlayer).getDataSource());
			favorites.stop_icon.performClick();
		}
	}

	@Test
	public void toastsWhenTheReciterHasNoRecitations() {
		// Reciter 9 has no recitations, so play only toasts and no player is created.
		prefs().edit().putString("sel_rec_ID", "9").commit();
		AllList all = AllListTest.openAll();
		all.play_icon.performClick();
		assertEquals("No Song to play, Please change the recitiers in Settings ", ShadowToast.getTextOfLatestToast());
		assertEquals(null, all.mediaPlayer);
	}
}
