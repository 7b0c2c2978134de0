/*
 * Binds each map in the list to a single TextView row showing its "name". The row gets the
 * playing_row colour only when "selected_state" is exactly "Y"; any other value, or none, leaves
 * it transparent.
 */
package com.zalrivik.cherisedprayers;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * One row per prayer with its name; the row whose "selected_state" is "Y" (the one playing) is
 * highlighted.
 */
public class ListViewAdapter extends BaseAdapter {

	Context context;
	ArrayList<HashMap<String, String>> list;
	LayoutInflater inflater;

	public ListViewAdapter(Context context, ArrayList<HashMap<String, String>> list) {
		this.context = context;
		this.list = list;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The spinner_text layout's root must be a TextView, because both a freshly inflated row
		// and a recycled one are cast to it.
		TextView row = (TextView) (convertView == null ? inflater.inflate(
				R.layout.spinner_text, parent, false) : convertView);
		row.setText(list.get(position).get("name"));
		if ("Y".equals(list.get(position).get("selected_state"))) {
			row.setBackgroundColor(context.getResources().getColor(R.color.playing_row));
		} else {
			// This reset is needed because a recycled row may still carry the highlight it had at
			// another position.
			row.setBackgroundColor(Color.TRANSPARENT);
		}
		return row;
	}
}
