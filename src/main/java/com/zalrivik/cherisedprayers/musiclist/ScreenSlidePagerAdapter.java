/*
 * Feeds a view pager one detail fragment per entry of the list it is given, with the page count
 * equal to the list size.
 */
package com.zalrivik.cherisedprayers.musiclist;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.zalrivik.cherisedprayers.utils.NativeUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {

	ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();

	public ScreenSlidePagerAdapter(FragmentManager fm,
			ArrayList<HashMap<String, String>> _list) {
		super(fm);
		// Holds the caller's list itself, so later changes to that list change the page count.
		this.list = _list;
	}

	@Override
	public Fragment getItem(int position) {
		NativeUtils.printLog("ccc", " position " + (position) + " "
				+ list.get(position).get("name"));
		// The fragment gets only the position; the list entry is read here only for logging.
		return Fragment_MusicDetails.newInstance(position);
	}

	@Override
	public int getCount() {
		return list.size();
	}

}
