/*
 * Walks the app's real start path and prints what it shows rather than asserting it. It resolves
 * the package's launcher intent to its activity class and runs that activity until it starts
 * another one. It then builds MainActivity from that intent, waits for its list adapter, and
 * prints every tab title and up to five row names.
 */
package com.zalrivik.cherisedprayers;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashMap;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The start: the launcher activity against the prayer service stand-in, on to the main screen,
 * whose tabs and first rows are printed. Run with mvn -q test -Dtest=AppStart.
 */
public class AppStart extends AppTestBase {

	@Test
	public void start() throws Exception {
		// Taking the class from the launcher intent means the manifest's launcher entry decides
		// which activity starts, so no class is named here.
		Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		Activity splash = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
				.asSubclass(Activity.class), launch).setup().get();
		// waitFor keeps idling the main looper so the launcher's background work can finish; peek
		// leaves the intent queued for nextStarted to take.
		waitFor(() -> org.robolectric.Shadows.shadowOf(splash).peekNextStartedActivity() != null);
		Intent next = nextStarted(splash);
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		ListView rows = main.findViewById(R.id.listview);
		waitFor(() -> rows.getAdapter() != null);
		SlidingTabLayout tabs = main.findViewById(R.id.sliding_tabs);
		StringBuilder shown = new StringBuilder("Main screen tabs:");
		for (int i = 0; i < tabs.getChildCount(); i++) {
			shown.append(" [").append(((TextView) tabs.getChildAt(i)).getText()).append(']');
		}
		shown.append("\nAll prayers:");
		// Math.min caps the output at five rows: with 3 rows it prints three names, and with 0
		// only the heading.
		for (int i = 0; i < Math.min(5, rows.getAdapter().getCount()); i++) {
			shown.append("\n  ").append(((HashMap<?, ?>) rows.getAdapter().getItem(i)).get("name"));
		}
		System.out.println(shown);
	}
}
