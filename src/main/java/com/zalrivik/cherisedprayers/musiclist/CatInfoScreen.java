/*
 * Lists categories fetched from the server. onCreate sets up the image loader and row inflater,
 * then starts GetList, which posts the device ID in the background and keeps the raw response.
 * Back on the UI thread, onPostExecute parses the "categories" array into the shared list field
 * and attaches ListViewAdapter, which reads that list to draw each row's name, description, image
 * and background colour. An empty result swaps the list for a no-records message. onDestroy
 * cancels an unfinished fetch and closes the progress dialog.
 */
package com.zalrivik.cherisedprayers.musiclist;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrivik.cherisedprayers.R;
import com.zalrivik.cherisedprayers.utils.NativeUtils;
import com.zalrivik.cherisedprayers.utils.PostDataHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CatInfoScreen extends Activity {

	ListView listview;
	/**
	 * One map per category, with keys id, name, image, bg_color and description; GetList fills it
	 * on the UI thread and the adapter reads it.
	 */
	ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
	ListViewAdapter adp;
	TextView norecords_tv;

	protected ImageLoader imageLoader = ImageLoader.getInstance();

	DisplayImageOptions options;

	private AsyncTask<Void, Void, Boolean> getList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cat_list);
		listview = (ListView)findViewById(R.id.listview);

		TextView title = (TextView) findViewById(R.id.title);
		title.setText("Categories Information");

		norecords_tv = (TextView) findViewById(R.id.norecords);
		// Kept in a field because the adapter inflates rows with it; it is set before the task can
		// attach the adapter.
		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		imageLoader.init(ImageLoaderConfiguration.createDefault(this));
		options = new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.cacheOnDisc(true)
				.displayer(new RoundedBitmapDisplayer(8))
				.build();

		findViewById(R.id.backarrow).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CatInfoScreen.this.finish();
			}
		});
		// The handle is kept so onDestroy can cancel a fetch that is still running.
		getList = new GetList().execute();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (getList != null && getList.getStatus() != AsyncTask.Status.FINISHED)
			getList.cancel(true);
		if (pd != null && pd.isShowing())
			pd.dismiss();
	}

	LayoutInflater inflater;
	private class ListViewAdapter extends BaseAdapter {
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
			// The row position is used as the item ID; the category's own id value is not
			// consulted.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled: a new row looks up its views once and stores them in a ViewHolder
			// tag, and a recycled convertView reuses that holder instead of searching again.
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.catinfo_row, null);
				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.desc = (TextView) convertView.findViewById(R.id.desc);
				holder.grid_item_image_bg = (FrameLayout) convertView.findViewById(R.id.grid_item_image_bg);
				holder.imageView = (ImageView) convertView
						.findViewById(R.id.grid_item_image);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// bg_color must be a string Color.parseColor accepts, such as "#FF8800"; anything else
			// throws IllegalArgumentException while the row is drawn.
			holder.grid_item_image_bg.setBackgroundColor(Color.parseColor(list.get(position).get("bg_color")));
			imageLoader.displayImage(list.get(position).get("image"),holder.imageView,options);
			holder.name.setText(list.get(position).get("name"));
			holder.desc.setText(list.get(position).get("description"));

			return convertView;
		}

		public class ViewHolder {
			TextView name;
			TextView desc;
			FrameLayout grid_item_image_bg;
			ImageView imageView;
		}
	}
	private ProgressDialog pd;
	public class GetList extends AsyncTask<Void, Void, Boolean> {
		String regResponse;
		@Override
		protected void onPreExecute() {
			// Clearing before each run keeps a repeated fetch from appending duplicates to the
			// rows already held.
			list.clear();
			pd = new ProgressDialog(CatInfoScreen.this);
			pd.setMessage("Loading..");
			pd.show();
		}
		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				ArrayList<String> keys = new ArrayList<String>();
				ArrayList<String> values = new ArrayList<String>();
				// The only request parameter is device_id, set to this device's Android ID.
				keys.add("device_id");
				values.add(NativeUtils.getAndroidID(getApplicationContext()));


				PostDataHelper pdata = new PostDataHelper(keys, values,
						getApplicationContext());
				if (isCancelled())
					return null;

				regResponse = pdata
						.postData("http://api.prayerapp.example/cpapp/category");
				// Success here means only that a response came back; whether it is valid JSON is
				// found out later in onPostExecute.
				if(regResponse!=null)
					return true;
				else
					return false;

			} catch (Exception exp) {
				// Any exception from the post is reported as false, the same as a null response.
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (pd != null && pd.isShowing())
				pd.dismiss();
			// On false, nothing on screen changes except closing the dialog: neither the adapter
			// nor the no-records view is set. Null never arrives here, because it is returned only
			// when cancelled, and a cancelled task skips onPostExecute.
			if (result) {
				// Each category needs all five fields; getString throws on a missing one, and the
				// swallowed JSONException ends the loop, keeping the items parsed before it. For
				// example, if the third entry lacks bg_color, list holds two rows.
				try {
					JSONObject jsonObjec = new JSONObject(regResponse);
					JSONArray itemsjson = jsonObjec.getJSONArray("categories");
					HashMap<String, String> map = new HashMap<String, String>();
					for (int i = 0; i < itemsjson.length(); i++) {
						map = new HashMap<String, String>();

						map.put("id", itemsjson.getJSONObject(i).getString("id"));
						map.put("name", itemsjson.getJSONObject(i).getString("name"));
						map.put("image", itemsjson.getJSONObject(i).getString("image"));
						map.put("bg_color", itemsjson.getJSONObject(i).getString("bg_color"));
						map.put("description", itemsjson.getJSONObject(i).getString("description"));

						list.add(map);
					}
				} catch (JSONException e) {
				}

				// An empty list, from an empty categories array or a failure on the first entry,
				// replaces the list view with the no-records text.
				if (!list.isEmpty()) {
					adp = new ListViewAdapter();
					listview.setAdapter(adp);
				} else {
					norecords_tv.setVisibility(View.VISIBLE);
					listview.setVisibility(View.GONE);
				}
			}
		}
	}
}
