/*
 * Covers the screens that list prayers. The subject and category grid tabs of MainActivity each
 * open ShowList for the tapped entry, and both grids and lists come from the local cache when
 * offline. FavoriteList shows this device's favourites and plays a random one, and SearchPrayers
 * runs searches on the keyboard's done action. The favourites are stored on the service under
 * DEVICE, so they are posted before use and removed again at the end of the test.
 */
package com.zalrivik.cherisedprayers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.GridView;

import com.zalrivik.cherisedprayers.musiclist.MainScreenActivity;
import com.zalrivik.cherisedprayers.utils.DatabaseHandler;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

public class GridsAndListsTest extends AppTestBase {

	/**
	 * Precondition: the fragment's view already exists. A non-null adapter marks the grid's data
	 * as loaded; until then waitFor keeps idling the looper, and it fails after 15 seconds.
	 */
	static GridView grid(android.support.v4.app.Fragment tab) {
		GridView grid = tab.getView().findViewById(R.id.gridview);
		waitFor(() -> grid.getAdapter() != null);
		return grid;
	}

	/**
	 * Its shadow records which phone-state events are being listened for, so a test can check that
	 * a screen stops following calls once it is destroyed.
	 */
	static TelephonyManager phone() {
		return (TelephonyManager) app().getSystemService(android.content.Context.TELEPHONY_SERVICE);
	}

	/**
	 * The row-0 view is built through the adapter so the click carries a real view; the result is
	 * the intent the click made MainActivity start, or null if nothing started.
	 */
	static Intent tapFirst(MainActivity main, GridView grid) {
		grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
		return nextStarted(main);
	}

	@Test
	public void subjectsGridOpensThatSubjectsPrayers() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		GridView subjects = grid(AllListTest.tab(main, SubjectGridFrag.class));
		assertEquals(4, subjects.getAdapter().getCount());
		// Loading the grid must also have written the subjects to the local database, which the
		// offline checks read back.
		assertNotNull(new DatabaseHandler(app()).getSubjects());
		Intent open = tapFirst(main, subjects);
		assertEquals("subject", open.getStringExtra("from"));
		// fromId is the id of the tapped first entry, and the seven prayers below belong to it.
		assertEquals("1", open.getStringExtra("fromId"));

		ActivityController<ShowList> shown = Robolectric.buildActivity(ShowList.class, open).setup();
		ShowList show = shown.get();
		// adp is set only once the list has been filled, so it is the signal that loading is done.
		waitFor(() -> show.adp != null);
		// prayers 4, 8 ... 28 belong to subject 1
		assertEquals(7, show.list.size());
		assertEquals("Before eating", show.list.get(0).get("name"));
		assertEquals("Morning", show.title.getText().toString());
		// The header colour is compared as opaque ARGB, so 0xFF1E88E5 is the colour 1E88E5 with
		// full alpha.
		assertEquals(0xFF1E88E5, ((ColorDrawable) show.findViewById(R.id.header_holder).getBackground()).getColor());
		// a closed list stops following calls
		shown.destroy();
		assertEquals(PhoneStateListener.LISTEN_NONE, shadowOf(phone()).getEventFlags());

		// offline, the same prayers come from the cache
		offline();
		// There is no waitFor here: the cached rows must already be in the list when setup
		// returns.
		ShowList cached = Robolectric.buildActivity(ShowList.class, open).setup().get();
		assertEquals(7, cached.list.size());
	}

	@Test
	public void categoriesGridOpensThatCategorysPrayers() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		GridView categories = grid(AllListTest.tab(main, CategoriesGridFrag.class));
		assertEquals(3, categories.getAdapter().getCount());
		assertNotNull(new DatabaseHandler(app()).getCatagory());
		Intent open = tapFirst(main, categories);
		assertEquals("category", open.getStringExtra("from"));
		ShowList show = Robolectric.buildActivity(ShowList.class, open).setup().get();
		waitFor(() -> show.adp != null);
		// prayers 3, 6 ... 30 belong to category 1
		assertEquals(10, show.list.size());
	}

	@Test
	public void offlineGridsComeFromTheCache() {
		DatabaseHandler db = new DatabaseHandler(app());
		// post fetches exactly what the app would, so the database holds real service answers
		// before the device is taken offline.
		db.insertSubjects(post("/cpapp/subject"));
		db.insertCatagory(post("/cpapp/category"));
		offline();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(4, grid(AllListTest.tab(main, SubjectGridFrag.class)).getAdapter().getCount());
		assertEquals(3, grid(AllListTest.tab(main, CategoriesGridFrag.class)).getAdapter().getCount());
		// a new view shows each entry once
		AllListTest.recreateView(AllListTest.tab(main, SubjectGridFrag.class));
		AllListTest.recreateView(AllListTest.tab(main, CategoriesGridFrag.class));
		assertEquals(4, grid(AllListTest.tab(main, SubjectGridFrag.class)).getAdapter().getCount());
		assertEquals(3, grid(AllListTest.tab(main, CategoriesGridFrag.class)).getAdapter().getCount());
	}

	@Test
	public void favouritesOfThisDeviceAndRandomPlay() {
		// Every source reports a 1000 ms duration and no preparation delay, so a player is ready
		// as soon as the looper idles.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		FavoriteList none = Robolectric.buildActivity(FavoriteList.class).setup().get();
		// No favourites exist yet for DEVICE, so the list ends on its empty-state text.
		waitFor(() -> none.norecords.getVisibility() == View.VISIBLE);
		assertEquals("No favorite items", none.norecords.getText().toString());

		// Favourites are kept per device_id; DEVICE is also the ANDROID_ID that AppTestBase
		// writes, so the app asks for these same two rows.
		post("/cpapp/favorite", "device_id", DEVICE, "id", "1", "favorite", "1");
		post("/cpapp/favorite", "device_id", DEVICE, "id", "3", "favorite", "1");
		ActivityController<FavoriteList> shown = Robolectric.buildActivity(FavoriteList.class).setup();
		FavoriteList favorites = shown.get();
		waitFor(() -> favorites.adp != null);
		assertEquals(2, favorites.list.size());
		assertEquals("1", favorites.list.get(1).get("favorite"));

		favorites.play_random.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// playCounterPosition is the row the random pick chose, and only that row is marked "Y".
		assertEquals("Y", favorites.list.get(favorites.playCounterPosition).get("selected_state"));

		favorites.findViewById(R.id.backarrow).performClick();
		assertEquals(MainActivity.class.getName(), nextStarted(favorites).getComponent().getClassName());
		shown.destroy();
		assertEquals(PhoneStateListener.LISTEN_NONE, shadowOf(phone()).getEventFlags());
		// The service outlives this test, so the two favourites are turned off again for tests
		// that expect none.
		post("/cpapp/favorite", "device_id", DEVICE, "id", "1", "favorite", "0");
		post("/cpapp/favorite", "device_id", DEVICE, "id", "3", "favorite", "0");
	}

	@Test
	public void searchOnDone() {
		// The reciter id is set before the screen opens so the check further down can show that
		// opening a result leaves it at "7".
		prefs().edit().putString("sel_rec_ID", "7").commit();
		ActivityController<SearchPrayers> shown = Robolectric.buildActivity(SearchPrayers.class).setup();
		SearchPrayers search = shown.get();
		// With the box still empty, the done action gives this toast text.
		search.edit_search.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals("No Network Connect with network and try again later", ShadowToast.getTextOfLatestToast());

		search.edit_search.setText("journey");
		search.edit_search.onEditorAction(EditorInfo.IME_ACTION_DONE);
		waitFor(() -> search.adp != null);
		assertEquals(1, search.list.size());
		assertEquals("Starting a journey", search.list.get(0).get("name"));
		search.listview.performItemClick(null, 0, 0);
		Intent open = nextStarted(search);
		assertEquals(MainScreenActivity.class.getName(), open.getComponent().getClassName());
		// Opening a result records "PrefSearch" as fromclass, so the reader knows it came from
		// search.
		assertEquals("PrefSearch", prefs().getString("fromclass", null));
		assertEquals("7", prefs().getString("sel_rec_ID", null));

		// a new search's row opens from the new results
		ListViewAdapter journey = search.adp;
		search.edit_search.setText("morning");
		search.edit_search.onEditorAction(EditorInfo.IME_ACTION_DONE);
		waitFor(() -> search.adp != journey);
		search.listview.performItemClick(null, 0, 0);
		// Preflist must hold the new results; had the click used the stale journey rows, "Morning
		// remembrance" would be missing.
		assertTrue(prefs().getString("Preflist", "").contains("Morning remembrance"));

		search.edit_search.setText("no such prayer");
		search.edit_search.onEditorAction(EditorInfo.IME_ACTION_DONE);
		waitFor(() -> search.norecords.getVisibility() == View.VISIBLE);
		assertEquals(0, search.list.size());

		// closing the screen mid-search leaves no dialog behind
		search.edit_search.onEditorAction(EditorInfo.IME_ACTION_DONE);
		shown.destroy();
		assertFalse(search.pd.isShowing());
	}
}
