/*
 * Creates three pages by position (AllList, SubjectGridFrag and CategoriesGridFrag) and takes both
 * their titles and the page count from TITLES.
 */
package com.zalrivik.cherisedprayers;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

/**
 * The main screen's tabs: all prayers, subjects and categories.
 */
public class TabsPagerAdapter extends FragmentPagerAdapter {

	static final String[] TITLES = { "All", "Subjects", "Categories" };

	public TabsPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int position) {
		switch (position) {
		case 0:
			return new AllList();
		case 1:
			return new SubjectGridFrag();
		// Any position past 1 falls here; with a count of three, only 2 reaches it.
		default:
			return new CategoriesGridFrag();
		}
	}

	@Override
	public int getCount() {
		return TITLES.length;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return TITLES[position];
	}
}
