/*
 * Checks MainActivity's top level. The tab strip holds three tabs that drive the view pager, and
 * the side panel opens from one button and closes from another or from a leftward swipe. Creating
 * the screen also starts the push registration service.
 */
package com.zalrivik.cherisedprayers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.zalrivik.cherisedprayers.push.RegistrationIntentService;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainScreenTest extends AppTestBase {

	@Test
	public void tabsAndSidePanel() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		SlidingTabLayout tabs = main.findViewById(R.id.sliding_tabs);
		assertEquals(3, tabs.getChildCount());
		// Child 1 is the middle one of the three tabs.
		assertEquals("Subjects", ((TextView) tabs.getChildAt(1)).getText().toString());
		ViewPager pager = main.findViewById(R.id.viewpager);
		// Clicking the third tab moves the pager to index 2.
		tabs.getChildAt(2).performClick();
		assertEquals(2, pager.getCurrentItem());

		View panel = main.findViewById(R.id.slide_panel);
		main.findViewById(R.id.show_side_tabs).performClick();
		assertEquals(View.VISIBLE, panel.getVisibility());
		main.findViewById(R.id.close_slide_panel).performClick();
		assertEquals(View.GONE, panel.getVisibility());

		main.findViewById(R.id.show_side_tabs).performClick();
		long t = SystemClock.uptimeMillis();
		// All three events share down time t and move from x 400 to x 100 while y barely changes;
		// such a leftward swipe hides both the panel and the root view.
		panel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 400, 100, 0));
		panel.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 250, 102, 0));
		panel.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 100, 104, 0));
		assertEquals(View.GONE, panel.getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.root).getVisibility());
	}

	@Test
	public void opensRegistrationForPush() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Creating MainActivity must have queued a start of RegistrationIntentService.
		assertEquals(RegistrationIntentService.class.getName(),
				shadowOf(main).getNextStartedService().getComponent().getClassName());
	}
}
