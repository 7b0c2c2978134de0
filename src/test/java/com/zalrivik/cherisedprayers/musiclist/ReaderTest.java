/*
 * Checks the reader, MainScreenActivity, opened at the row tapped in the All list. It pages
 * through prayers and reads language, transliteration and colour settings from prefs when a page
 * is built. Player controls, repeat modes received as a SetRepeatSong result, revise points and
 * the favourite toggle sent to the service are all tested here. Each recitation lasts 60 s, so
 * idle(60000) spans exactly one play.
 */
package com.zalrivik.cherisedprayers.musiclist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrivik.cherisedprayers.AppTestBase;
import com.zalrivik.cherisedprayers.R;
import com.zalrivik.cherisedprayers.utils.NativeUtils;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

public class ReaderTest extends AppTestBase {

	@Before
	public void everyRecitationLastsOneMinute() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
	}

	/**
	 * The intent comes from tapping that row in the All list, so the reader opens at the same
	 * position.
	 */
	static MainScreenActivity open(int position) {
		return Robolectric.buildActivity(MainScreenActivity.class, tapAllRow(position)).setup().get();
	}

	/**
	 * Each page fragment carries its index as "pos", and the one matching the pager's current item
	 * is the visible page; if none matches, no page has been created yet.
	 */
	static View page(MainScreenActivity reader) {
		for (Fragment f : reader.getSupportFragmentManager().getFragments()) {
			if (f.getArguments().getInt("pos") == reader.pager.getCurrentItem())
				return f.getView();
		}
		throw new AssertionError("no page");
	}

	static String text(View page, int id) {
		return ((TextView) page.findViewById(id)).getText().toString();
	}

	/**
	 * This moves the main looper's clock forward, running every callback that falls due, such as
	 * playback completions.
	 */
	static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	@Test
	public void readsThePrayerAtTheTappedRowPerSettings() {
		// Row 3 holds prayer 4; the same row later plays prayer4.mp3.
		MainScreenActivity reader = open(3);
		assertEquals(3, reader.pager.getCurrentItem());
		assertEquals("Before eating", reader.title.getText().toString());
		View page = page(reader);
		TextView arabic = page.findViewById(R.id.arabic_txt);
		assertEquals("\u0628\u0633\u0645 \u0627\u0644\u0644\u0647 4", arabic.getText().toString());
		assertNotNull(arabic.getTypeface());
		// The expected size is 28 sp turned into pixels through scaledDensity.
		assertEquals(28f * arabic.getResources().getDisplayMetrics().scaledDensity, arabic.getTextSize(), 0.01);
		assertEquals("In the name of God: before eating", text(page, R.id.trans_txt));
		// Transliteration is hidden until sel_translit is set.
		assertEquals(View.GONE, page.findViewById(R.id.tranlit_txt).getVisibility());

		// The prefs change after the reader is open, and page 7 is built afterwards, so it must
		// pick up French, transliteration and the colour, which shows as opaque 0xFF1565C0.
		prefs().edit().putString("sel_lan", "French").putBoolean("sel_translit", true)
				.putString("sel_colors", "#1565C0").commit();
		reader.pager.setCurrentItem(7);
		View imagePage = page(reader);
		// Page 7's prayer shows its Arabic as an image in place of text.
		assertEquals(View.VISIBLE, imagePage.findViewById(R.id.arabic_image).getVisibility());
		assertEquals(View.GONE, imagePage.findViewById(R.id.arabic_txt).getVisibility());
		assertEquals("Au nom de Dieu : morning remembrance", text(imagePage, R.id.trans_txt));
		assertEquals(View.VISIBLE, imagePage.findViewById(R.id.tranlit_txt).getVisibility());
		assertEquals(0xFF1565C0, ((TextView) imagePage.findViewById(R.id.trans_txt)).getCurrentTextColor());

		page(reader).findViewById(R.id.content).performClick();
		// Tapping the page content hides the player controls.
		assertEquals(View.GONE, reader.controls.getVisibility());
	}

	@Test
	public void playPauseResumeStopAndPageTurn() {
		MainScreenActivity reader = open(3);
		reader.play_icon.performClick();
		// The short idle lets preparation finish before the player is checked.
		idle(10);
		assertEquals(DataSource.toDataSource("http://www.prayers-service.example/audio/rec5/prayer4.mp3"),
				shadowOf(reader.mediaPlayer).getDataSource());
		assertTrue(reader.mediaPlayer.isPlaying());
		// play_icon toggles: the second click pauses and the third resumes.
		reader.play_icon.performClick();
		assertEquals(false, reader.mediaPlayer.isPlaying());
		reader.play_icon.performClick();
		assertTrue(reader.mediaPlayer.isPlaying());
		reader.findViewById(R.id.stop_icon).performClick();
		assertNull(reader.mediaPlayer);

		reader.play_icon.performClick();
		reader.pager.setCurrentItem(4);
		// Turning the page releases the player.
		assertNull(reader.mediaPlayer);
		// prayer 5 has no recitation by reciter 5
		reader.play_icon.performClick();
		assertEquals("No Song to play, Please change the recitiers in Settings ", ShadowToast.getTextOfLatestToast());
		assertNull(reader.mediaPlayer);

		reader.findViewById(R.id.settings_icon).performClick();
		Intent settings = nextStarted(reader);
		assertEquals(SettingScreen.class.getName(), settings.getComponent().getClassName());
		// Settings receives the current page, 4, and the reader finishes itself.
		assertEquals(4, settings.getIntExtra("pos", -1));
		assertTrue(reader.isFinishing());
	}

	/**
	 * Clicks repeat, takes the SetRepeatSong request it starts and hands back a result with the
	 * same extras the picker returns, then starts playing row 0.
	 */
	static MainScreenActivity withRepeat(int count, boolean auto) {
		MainScreenActivity reader = open(0);
		reader.findViewById(R.id.repeat_icon).performClick();
		Intent request = nextStarted(reader);
		assertEquals(SetRepeatSong.class.getName(), request.getComponent().getClassName());
		shadowOf(reader).receiveResult(request, Activity.RESULT_OK,
				new Intent().putExtra("TotalrepeatCount", count).putExtra("isAutoRepeatMode", auto));
		reader.play_icon.performClick();
		idle(10);
		return reader;
	}

	@Test
	public void manualRepeatPlaysTheCountMoreTimes() {
		MainScreenActivity reader = withRepeat(2, false);
		// Count 2 in manual mode means three plays of 60 s: after two lengths it is still playing,
		// and after the third the player is gone.
		idle(60000);
		idle(60000);
		assertTrue(reader.mediaPlayer.isPlaying());
		idle(60000);
		assertNull(reader.mediaPlayer);
	}

	@Test
	public void autoRepeatGoesOnUntilStopped() {
		MainScreenActivity reader = withRepeat(0, true);
		// In auto mode, count 0 still repeats: after four full lengths it is still playing.
		for (int i = 0; i < 4; i++)
			idle(60000);
		assertTrue(reader.mediaPlayer.isPlaying());
		reader.findViewById(R.id.stop_icon).performClick();
		assertNull(reader.mediaPlayer);
	}

	void revise(MainScreenActivity reader, String toast) {
		reader.findViewById(R.id.revise_icon).performClick();
		assertEquals(toast, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void revisePointsSavedUpToTheLimitListedSeekedAndDeleted() {
		MainScreenActivity reader = open(0);
		reader.play_icon.performClick();
		// Saves land at 5 s, 12 s, 15 s and 17 s of playback; the second press at 5 s hits an
		// existing point.
		idle(5000);
		revise(reader, "Revise point saved");
		revise(reader, "This revise point is already saved");
		idle(7000);
		revise(reader, "Revise point saved");
		idle(3000);
		revise(reader, "Revise point saved");
		idle(2000);
		// the server's store_limit is 3
		revise(reader, "Revise limit reached for this prayer");

		// The broadcast is limited to this package, and the short idle delivers it so the revise
		// panel opens.
		reader.sendBroadcast(new Intent("click.revice").setPackage(reader.getPackageName()));
		idle(10);
		assertEquals(View.VISIBLE, reader.revise_panel.getVisibility());
		ListView points = reader.revise_list;
		assertEquals(3, points.getAdapter().getCount());
		// Points are listed as mm:ss in the order they were saved: 5000 ms gives "00:05" and 12000
		// ms gives "00:12".
		assertEquals("00:05", points.getAdapter().getItem(0));
		assertEquals("00:12", points.getAdapter().getItem(1));
		points.performItemClick(null, 1, 1);
		shadowOf(Looper.getMainLooper()).idle();
		// Tapping "00:12" seeks to about 12000 ms, within 1000 ms.
		assertEquals(12000, reader.mediaPlayer.getCurrentPosition(), 1000);

		// A long press deletes that point (3 to 2), and clear removes the rest.
		points.getOnItemLongClickListener().onItemLongClick(points, null, 0, 0);
		assertEquals(2, points.getAdapter().getCount());
		reader.findViewById(R.id.revise_clear).performClick();
		assertEquals(0, points.getAdapter().getCount());
	}

	@Test
	public void favouriteTogglesOnTheServer() {
		MainScreenActivity reader = open(2);
		reader.fav_icon.performClick();
		// The toggle goes through the service, so the test waits until the current prayer's map
		// reads "1".
		waitFor(() -> "1".equals(reader.current().get("favorite")));
		assertEquals(R.drawable.fav_on, shadowOf(reader.fav_icon.getDrawable()).getCreatedFromResId());
		// The stored Preflist is updated at row 2 as well.
		assertEquals("1", NativeUtils.convertToArrayList(prefs().getString("Preflist", "")).get(2).get("favorite"));
		// The service's favourite listing for DEVICE now includes the row-2 prayer, "Entering
		// home".
		assertTrue(post("/cpapp/favorite", "device_id", DEVICE, "view", "1").contains("Entering home"));

		// Tapping again turns the favourite off on the service too, so later tests start with
		// none.
		reader.fav_icon.performClick();
		waitFor(() -> "0".equals(reader.current().get("favorite")));
		assertTrue(!post("/cpapp/favorite", "device_id", DEVICE, "view", "1").contains("Entering home"));
	}
}
