/*
 * Drives the settings screen under Robolectric: open builds it and waits for the reciter list,
 * pick clicks a field and then a row of the list dialog it opens, and changeAll sets language,
 * colour and text size without saving. The tests then check which preference keys the back arrow
 * and save each write, which screen starts next depending on the intent extras, the refusal of
 * transliteration, the category information screen, and reciter choice with its sample player.
 * Preferences persist between steps of one test, so later steps see earlier saves.
 */
package com.zalrivik.cherisedprayers.musiclist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrivik.cherisedprayers.AppTestBase;
import com.zalrivik.cherisedprayers.MainActivity;
import com.zalrivik.cherisedprayers.R;

import java.io.File;
import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

public class SettingsTest extends AppTestBase {

	/**
	 * Runs before each test and stores under "language" whatever post returns for page 1 of
	 * /cpapp/all, so the language choices are already in preferences when the screen opens.
	 */
	@Before
	public void languagesCachedByTheLists() {
		prefs().edit().putString("language", post("/cpapp/all", "Page", "1")).commit();
	}

	/**
	 * setup takes the activity through create, start and resume. The wait ends once at least one
	 * row has been added to the reciter holder, and later lookups by child index depend on those
	 * rows.
	 */
	static SettingScreen open(Intent intent) {
		SettingScreen settings = Robolectric.buildActivity(SettingScreen.class, intent).setup().get();
		waitFor(() -> settings.rectiers_songs_holder.getChildCount() > 0);
		return settings;
	}

	/**
	 * Works only when clicking the view shows an AlertDialog holding R.id.mylist. The item number
	 * serves as both the row position and the row id, and no row view is passed.
	 */
	static void pick(SettingScreen settings, int view, int item) {
		settings.findViewById(view).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((ListView) dialog.findViewById(R.id.mylist)).performItemClick(null, item, item);
	}

	/**
	 * Leaves all three changes unsaved. Language row 2 shows "French", colour row 2 shows "blue",
	 * and the slider is set to 50, which a save turns into font size 23.
	 */
	static SettingScreen changeAll(Intent intent) {
		SettingScreen settings = open(intent);
		pick(settings, R.id.tv_selc_lan, 2);
		assertEquals("French", settings.tv_selc_lan.getText().toString());
		pick(settings, R.id.tv_sel_col, 2);
		assertEquals("blue", settings.tv_sel_col.getText().toString());
		settings.myseek.setProgress(50);
		return settings;
	}

	@Test
	public void choicesAreSavedOnlyOnSave() {
		// finishOnBackPress marks the screen as opened from the main screen, so both the back
		// arrow and save lead to MainActivity.
		Intent fromMain = new Intent(app(), SettingScreen.class).putExtra("finishOnBackPress", true);
		SettingScreen discarded = changeAll(fromMain);
		// The back arrow drops every choice, so no "sel_lan" key is written at all.
		discarded.findViewById(R.id.arrow_icon).performClick();
		assertNull(prefs().getString("sel_lan", null));
		assertEquals(MainActivity.class.getName(), nextStarted(discarded).getComponent().getClassName());

		SettingScreen saved = changeAll(fromMain);
		saved.findViewById(R.id.save).performClick();
		// Slider 50 is saved as fSize 23, and blue is stored both by its name and as the colour
		// code "#1565C0".
		assertEquals(23, prefs().getInt("fSize", 0));
		assertEquals("French", prefs().getString("sel_lan", null));
		assertEquals("blue", prefs().getString("ColorName", null));
		assertEquals("#1565C0", prefs().getString("sel_colors", null));
		assertEquals(MainActivity.class.getName(), nextStarted(saved).getComponent().getClassName());

		// the right end of the slider is the largest size; an unpicked colour stays
		SettingScreen again = open(fromMain);
		// Only the language is changed here, and the colour is left untouched.
		pick(again, R.id.tv_selc_lan, 1);
		again.myseek.setProgress(100);
		again.findViewById(R.id.save).performClick();
		// Slider 100 gives fSize 28, five more than at 50. The colour code saved in the previous
		// step stays as it was because no colour was picked.
		assertEquals(28, prefs().getInt("fSize", 0));
		assertEquals("#1565C0", prefs().getString("sel_colors", null));

		// With "pos" instead of finishOnBackPress, save returns to MainScreenActivity and hands
		// the value back as "position".
		SettingScreen fromReader = changeAll(new Intent(app(), SettingScreen.class).putExtra("pos", 4));
		fromReader.findViewById(R.id.save).performClick();
		Intent back = nextStarted(fromReader);
		assertEquals(MainScreenActivity.class.getName(), back.getComponent().getClassName());
		assertEquals(4, back.getIntExtra("position", -1));
	}

	@Test
	public void transliterationIsRefusedWithNoLanguage() {
		// With "None" as the saved language, turning transliteration on fails: a toast is shown,
		// the toggle is set back off and sel_translit stays false.
		prefs().edit().putString("sel_lan", "None").commit();
		SettingScreen settings = open(new Intent(app(), SettingScreen.class));
		settings.togglebt.setChecked(true);
		assertEquals("Select a language for Translitartion", ShadowToast.getTextOfLatestToast());
		assertFalse(settings.togglebt.isChecked());
		assertFalse(prefs().getBoolean("sel_translit", false));
	}

	@Test
	public void categoriesInformation() {
		SettingScreen settings = open(new Intent(app(), SettingScreen.class));
		settings.findViewById(R.id.cat_info).performClick();
		// The intent started by the info click is fed straight to the built CatInfoScreen. Its
		// adapter appears only after loading, hence the wait.
		CatInfoScreen info = Robolectric.buildActivity(CatInfoScreen.class, nextStarted(settings)).setup().get();
		waitFor(() -> info.adp != null);
		assertEquals(3, info.list.size());
		TextView desc = info.listview.getAdapter().getView(0, null, info.listview).findViewById(R.id.desc);
		assertEquals("Daily prayers", desc.getText().toString());
	}

	@Test
	public void reciterIsStoredAndItsSamplePlaysSavedCopyFirst() throws Exception {
		// Every data source gets a 1000 ms length and no preparation delay, so the player accepts
		// whatever path or URL the screen sets.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		SettingScreen settings = open(new Intent(app(), SettingScreen.class));
		// Index 2 of the holder is the second reciter's row. Clicking it stores reciter id "7" and
		// starts RectInfo.
		TextView second = (TextView) settings.rectiers_songs_holder.getChildAt(2);
		assertEquals("Second reciter", second.getText().toString());
		second.performClick();
		assertEquals("7", prefs().getString("sel_rec_ID", null));

		Intent open = nextStarted(settings);
		ActivityController<RectInfo> shown = Robolectric.buildActivity(RectInfo.class, open).setup();
		RectInfo reciter = shown.get();
		assertEquals("Second reciter", ((TextView) reciter.findViewById(R.id.title)).getText().toString());
		assertEquals("A slow recitation", ((TextView) reciter.findViewById(R.id.abouttxt)).getText().toString());
		reciter.play.performClick();
		// With no saved copy on the device, play streams the reciter's sample from its network
		// URL.
		assertEquals(DataSource.toDataSource("http://www.prayers-service.example/audio/sample7.mp3"),
				shadowOf(reciter.mPlayer).getDataSource());
		// a stream that fails, at once or while buffering, takes the buffering dialog down
		shadowOf(reciter.mPlayer).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// From here on, setting that URL throws an IOException, so the next play fails before any
		// buffering starts.
		ShadowMediaPlayer.addException(DataSource.toDataSource("http://www.prayers-service.example/audio/sample7.mp3"),
				new IOException("unreachable"));
		reciter.findViewById(R.id.stop).performClick();
		reciter.play.performClick();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		// Once a file with the sample's name exists under CherishedPrayersMP3 in external storage,
		// play takes its path instead. The URL would still throw, so passing shows the URL is not
		// tried.
		File saved = new File(Environment.getExternalStorageDirectory(), "CherishedPrayersMP3/sample7.mp3");
		saved.createNewFile();
		reciter.findViewById(R.id.stop).performClick();
		reciter.play.performClick();
		assertEquals(DataSource.toDataSource(saved.getAbsolutePath()), shadowOf(reciter.mPlayer).getDataSource());
		// Destroying the screen must release the player, which leaves its shadow in the END state.
		shown.destroy();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(reciter.mPlayer).getState());
	}
}
