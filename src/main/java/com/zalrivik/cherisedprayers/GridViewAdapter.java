/*
 * Binds each map in the list to one grid cell: its "bg_color" fills the view behind the image, its
 * "image" URL is loaded by the shared ImageLoader with memory and disk caching, and its "name"
 * becomes the label. The list is held, not copied, so later changes to it show once the grid
 * redraws.
 */
package com.zalrivik.cherisedprayers;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * One cell per subject or category: its image on its bg_color, and its name.
 */
public class GridViewAdapter extends BaseAdapter {

	ArrayList<HashMap<String, String>> list;
	LayoutInflater inflater;
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	DisplayImageOptions options;

	public GridViewAdapter(Context context, ArrayList<HashMap<String, String>> list) {
		this.list = list;
		inflater = LayoutInflater.from(context);
		// ImageLoader is a process-wide singleton that needs a configuration before any
		// displayImage call, so the constructor supplies a default one here.
		imageLoader.init(ImageLoaderConfiguration.createDefault(context));
		options = new DisplayImageOptions.Builder().cacheInMemory(true)
				.cacheOnDisc(true).build();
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
		// Recycled cells are reused, so every field below is set again for each position;
		// otherwise a cell would keep another row's colour, image or name.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.catinfo_row, parent, false);
		}
		// parseColor throws when "bg_color" is missing or not a colour string it accepts, so every
		// row needs a valid value.
		convertView.findViewById(R.id.grid_item_image_bg).setBackgroundColor(
				Color.parseColor(list.get(position).get("bg_color")));
		imageLoader.displayImage(list.get(position).get("image"),
				(ImageView) convertView.findViewById(R.id.grid_item_image), options);
		((TextView) convertView.findViewById(R.id.name)).setText(list.get(position).get("name"));
		return convertView;
	}
}
