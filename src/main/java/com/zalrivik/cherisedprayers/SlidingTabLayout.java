/*
 * Builds one equal-width white TextView per pager page, titled by the adapter, and makes a tap
 * select that page. A page listener recolours the tabs whenever a page is selected. Both setters
 * call markSelected, which waits until a pager and a colorizer are both set, so the setters can be
 * called in either order. Only the indicator colour is read here.
 */
package com.zalrivik.cherisedprayers;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A row of tab labels taken from the pager adapter's page titles. A tap selects that page, and the
 * selected tab is marked in the colorizer's indicator colour as the pager moves.
 */
public class SlidingTabLayout extends LinearLayout {

	public interface TabColorizer {
		int getIndicatorColor(int position);

		int getDividerColor(int position);
	}

	private ViewPager viewPager;
	private TabColorizer tabColorizer;

	public SlidingTabLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
	}

	public void setCustomTabColorizer(TabColorizer tabColorizer) {
		this.tabColorizer = tabColorizer;
		markSelected();
	}

	public void setViewPager(ViewPager viewPager) {
		this.viewPager = viewPager;
		// Clears the tabs from an earlier call so that the row matches this pager's page count.
		removeAllViews();
		for (int i = 0; i < viewPager.getAdapter().getCount(); i++) {
			TextView tab = new TextView(getContext());
			tab.setText(viewPager.getAdapter().getPageTitle(i));
			tab.setGravity(Gravity.CENTER);
			tab.setTextColor(Color.WHITE);
			tab.setPadding(0, 24, 0, 24);
			final int position = i;
			tab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					SlidingTabLayout.this.viewPager.setCurrentItem(position);
				}
			});
			// Zero width with weight 1 splits the row evenly; for example, three tabs take a third
			// each.
			addView(tab, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		}
		viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				markSelected();
			}
		});
		markSelected();
	}

	private void markSelected() {
		if (viewPager == null || tabColorizer == null)
			return;
		int selected = viewPager.getCurrentItem();
		for (int i = 0; i < getChildCount(); i++) {
			// Only the current page's tab gets the indicator colour. Every other tab is set to
			// transparent, which clears the previous highlight.
			getChildAt(i).setBackgroundColor(i == selected ? tabColorizer.getIndicatorColor(i)
					: Color.TRANSPARENT);
		}
	}
}
