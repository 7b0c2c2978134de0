/*
 * Robolectric tests of the AllList tab inside MainActivity: a first page of 25 rows, paging on a
 * scroll to the end with a failed page retried, paging ending at 30 rows, the first page reloaded
 * for a rebuilt view, offline reading from the database cache, and a row tap storing the loaded
 * rows in "Preflist" before MainScreenActivity opens at that position. The helpers find the tab
 * among the activity's fragments, wait for its adapter, fake a scroll to the bottom and rebuild
 * its view.
 */
package com.zalrivik.cherisedprayers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.AbsListView;

import com.zalrivik.cherisedprayers.musiclist.MainScreenActivity;
import com.zalrivik.cherisedprayers.utils.DatabaseHandler;
import com.zalrivik.cherisedprayers.utils.NativeUtils;

import java.net.ServerSocket;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AllListTest extends AppTestBase {

	static <T extends Fragment> T tab(MainActivity main, Class<T> type) {
		for (Fragment f : main.getSupportFragmentManager().getFragments()) {
			if (type.isInstance(f))
				return type.cast(f);
		}
		throw new AssertionError("no " + type);
	}

	static AllList openAll() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		AllList all = tab(main, AllList.class);
		waitFor(() -> all.adp != null);
		return all;
	}

	static void scrollToEnd(AllList all) {
		all.Listscrolllistener.onScrollStateChanged(all.listview, AbsListView.OnScrollListener.SCROLL_STATE_FLING);
		// Reports the last five rows as visible (for example rows 20 to 24 of 25), so the list
		// appears scrolled to its final row; the fling state is sent first.
		all.Listscrolllistener.onScroll(all.listview, all.list.size() - 5, 5, all.list.size());
	}

	/** Takes the fragment's view down and builds it again, as on a return from the back stack. */
	static void recreateView(Fragment tab) {
		FragmentManager fm = tab.getFragmentManager();
		// commitNow runs each step immediately, so the view is destroyed and rebuilt before the
		// helper returns.
		fm.beginTransaction().detach(tab).commitNow();
		fm.beginTransaction().attach(tab).commitNow();
	}

	@Test
	public void firstPageCachedThenNextPageOnScroll() throws Exception {
		AllList all = openAll();
		assertEquals(25, all.listview.getAdapter().getCount());
		assertEquals("Waking up", all.list.get(0).get("name"));
		assertNotNull(new DatabaseHandler(app()).getAll());

		// a page that fails to load is asked for again on the next scroll
		String proxyPort = System.getProperty("http.proxyPort");
		// Binding port 0 picks a free port, and closing the socket at the end of the block leaves
		// nothing listening there, so connections through that proxy port fail.
		try (ServerSocket closed = new ServerSocket(0)) {
			System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
		}
		try {
			scrollToEnd(all);
			waitFor(() -> all.page == 1);
		} finally {
			// Restored in finally so that later requests, including the retry below, use the proxy
			// port set before.
			System.setProperty("http.proxyPort", proxyPort);
		}
		scrollToEnd(all);
		waitFor(() -> all.list.size() == 30);
		assertEquals(30, all.listview.getAdapter().getCount());
		// a short page ends the paging
		assertTrue(all.noMoreList);
		scrollToEnd(all);
		assertEquals(2, all.page);

		// a new view loads the first page again
		recreateView(all);
		waitFor(() -> all.listview.getAdapter() != null);
		assertEquals(25, all.list.size());
		assertEquals("Waking up", all.list.get(0).get("name"));
	}

	@Test
	public void offlineReadsTheCacheOrShowsNoRecords() {
		// Seeds the database cache with the first page and then cuts the network, so both the
		// first view and a rebuilt one must show the 25 cached rows.
		new DatabaseHandler(app()).insertAll(post("/cpapp/all", "Page", "1"));
		offline();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		AllList all = tab(main, AllList.class);
		assertEquals(25, all.listview.getAdapter().getCount());
		recreateView(all);
		assertEquals(25, all.listview.getAdapter().getCount());
	}

	@Test
	public void offlineWithNothingCachedShowsNoRecords() {
		offline();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(View.VISIBLE, tab(main, AllList.class).norecords.getVisibility());
	}

	@Test
	public void rowTapStoresPreflistAppendingLoadedPages() {
		AllList all = openAll();
		// Position 3 stands for a tap on the fourth row; the stored list must then hold the 25
		// loaded rows, and the intent must carry 3.
		all.listview.performItemClick(null, 3, 3);
		assertEquals(25, NativeUtils.convertToArrayList(prefs().getString("Preflist", "")).size());
		assertEquals("PrefAll", prefs().getString("fromclass", null));
		android.content.Intent open = nextStarted(all.getActivity());
		assertEquals(MainScreenActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(3, open.getIntExtra("position", -1));

		scrollToEnd(all);
		waitFor(() -> all.list.size() == 30);
		all.listview.performItemClick(null, 27, 27);
		// After paging, a tap on a later row stores all 30 rows, and the next tap keeps 30 instead
		// of adding the rows twice.
		assertEquals(30, NativeUtils.convertToArrayList(prefs().getString("Preflist", "")).size());
		all.listview.performItemClick(null, 28, 28);
		assertEquals(30, NativeUtils.convertToArrayList(prefs().getString("Preflist", "")).size());

		// a list stored by another screen is replaced
		prefs().edit().putString("fromclass", "PrefSearch").putString("Preflist", "[]").commit();
		all.listview.performItemClick(null, 0, 0);
		assertEquals(30, NativeUtils.convertToArrayList(prefs().getString("Preflist", "")).size());
	}
}
