/*
 * Shows prayer categories in a grid and opens the tapped category in ShowList. When the device is
 * connected, the view posts to the category endpoint, caches the response in the local database
 * and parses it. When offline, it parses the cached copy instead. setGrid turns the JSON
 * "categories" array into maps of id, name, image and bg_color, appends them to list and binds a
 * GridViewAdapter. The click listener reads list by grid position, so list and the adapter must
 * keep the same order. GetImage does the same fetch and parse inside an AsyncTask with
 * PostDataHelper.
 */
package com.zalrivik.cherisedprayers;

import android.annotation.SuppressLint;
import android.app.ActivityOptions;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.zalrivik.cherisedprayers.utils.DatabaseHandler;
import com.zalrivik.cherisedprayers.utils.NativeUtils;
import com.zalrivik.cherisedprayers.utils.PostDataHelper;
import com.zalrivik.cherisedprayers.utils.PostDataHelperWithAsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class CategoriesGridFrag extends Fragment {
	GridView grid;
	/**
	 * One map per category with keys id, name, image and bg_color. The adapter is built on this
	 * same list, and each load clears it before appending.
	 */
	ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
	/**
	 * Shared by getGridImages and GetImage; every dismiss is guarded by isShowing, so the several
	 * callbacks that dismiss it do no harm when run in turn.
	 */
	private ProgressDialog pd;
	private AsyncTask<Void, Void, Boolean> getImage;
	DatabaseHandler mDb;
	/**
	 * "GoodsTrackPref" is the same preferences file SearchPrayers reads and writes.
	 */
	SharedPreferences settings;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.grid_layout, container, false);
		grid = (GridView) v.findViewById(R.id.gridview);
		settings = getActivity().getSharedPreferences("GoodsTrackPref", Context.MODE_PRIVATE);
		mDb = new DatabaseHandler(getActivity().getApplicationContext());

		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			@SuppressLint("NewApi")
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				NativeUtils.printLog("ddd", "grid_click");
				// Putting null removes the key, so SearchPrayers later reads "fromclass" as null
				// and rewrites "Preflist" on its next tap.
				settings.edit().putString("fromclass", null).commit();
				// Both branches open ShowList with the same "from", "fromId", "name" and
				// "bg_color"; only the first one animates.
				if (NativeUtils.Check_OSVersion()) {
					ActivityOptions options = ActivityOptions
							.makeCustomAnimation(getActivity(),
									android.R.anim.fade_in,
									android.R.anim.fade_out);

					Intent i = new Intent(getActivity(), ShowList.class);
					i.putExtra("from", "category");
					// position indexes list directly; this holds only because the adapter was
					// built from list in the same order.
					i.putExtra("fromId", list.get(position).get("id"));
					i.putExtra("name", list.get(position).get("name"));
					i.putExtra("bg_color", list.get(position).get("bg_color"));
					getActivity().startActivity(i, options.toBundle());
				} else {
					Intent i = new Intent(getActivity(), ShowList.class);
					i.putExtra("from", "category");
					i.putExtra("fromId", list.get(position).get("id"));
					i.putExtra("name", list.get(position).get("name"));
					i.putExtra("bg_color", list.get(position).get("bg_color"));
					getActivity().startActivity(i);
				}
			}
		});

		// Offline: fall back to the categories cached in the local database
		if(NativeUtils.isDeveiceConnected(getActivity())){
			getGridImages();
		}else{
			// setGrid appends rather than replaces, so the list is emptied first.
			list.clear();
			String response = mDb.getCatagory();
			// An unparsable or absent cache makes setGrid's catch leave list empty, and then no
			// adapter is set.
			setGrid(response);
		}
		
		return v;
	}

	private void getGridImages() {
		list.clear();
		pd = new ProgressDialog(getActivity());
		pd.setMessage("Loading..");
		pd.show();
		// The try only covers starting the request; errors during the request arrive in onFailure
		// instead.
		try {
			ArrayList<String> keys = new ArrayList<String>();
			ArrayList<String> values = new ArrayList<String>();
			// The keys and values lists are empty, so the post carries no parameters.
			PostDataHelperWithAsyncHttpClient mClient = new PostDataHelperWithAsyncHttpClient();
			mClient.post(keys, values, getActivity().getApplicationContext(),
					"http://www.prayerapp.example/cpapp/category",
					new AsyncHttpResponseHandler() {
						
						@Override
						public void onSuccess(String response) {
							if (pd != null && pd.isShowing()) {
								pd.dismiss();
							}
							if (response != null) {

								// The response is cached before parsing, so it is stored even if
								// setGrid later fails on it.
								mDb.insertCatagory(response);
								setGrid(response);
							}
						}
						
						@Override
						public void onFailure(Throwable arg0) {
							super.onFailure(arg0);
							if (pd != null && pd.isShowing()) {
								pd.dismiss();
							}
						}

						@Override
						public void onFinish() {
							// onFinish runs after onSuccess or onFailure; the isShowing check
							// stops a second dismiss.
							super.onFinish();
							if (pd != null && pd.isShowing()) {
								pd.dismiss();
							}
						}

					});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs the category request on a background thread and binds the grid in onPostExecute on the
	 * UI thread.
	 */
	public class GetImage extends AsyncTask<Void, Void, Boolean> {
		String regResponse;

		@Override
		protected void onPreExecute() {
			list.clear();
			pd = new ProgressDialog(getActivity());
			pd.setMessage("Loading..");
			pd.show();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				ArrayList<String> keys = new ArrayList<String>();
				ArrayList<String> values = new ArrayList<String>();
				PostDataHelper pdata = new PostDataHelper(keys, values,
						getActivity());
				// If cancelled, AsyncTask calls onCancelled instead of onPostExecute, so this null
				// is never unboxed as result.
				if (isCancelled()) {
					return null;
				}
				regResponse = pdata.postData("http://www.prayerapp.example/cpapp/category");

				// Only a non-null response counts as success; its content is checked later by the
				// JSON parse.
				if (regResponse == null) {
					return false;
				} else {
					return true;
				}
			} catch (Exception e) {
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (pd != null && pd.isShowing()) {
				pd.dismiss();
			}
			if (result) {
				try {
					JSONObject resObj = new JSONObject(regResponse);
					JSONArray array = resObj.getJSONArray("categories");
					HashMap<String, String> map = new HashMap<String, String>();
					for (int i = 0; i < array.length(); i++) {
						map = new HashMap<String, String>();
						map.put("id", array.getJSONObject(i).getString("id"));
						map.put("name", array.getJSONObject(i)
								.getString("name"));
						map.put("image",
								array.getJSONObject(i).getString("image"));
						map.put("bg_color",
								array.getJSONObject(i).getString("bg_color"));
						list.add(map);
					}
				} catch (Exception e) {

				}
				NativeUtils.printLog("vvv", "list" + list);
				if (!list.isEmpty()) {
					GridViewAdapter adp = new GridViewAdapter(getActivity(),
							list);
					grid.setAdapter(adp);
				}

			}
		}
	}

	/**
	 * Example: {"categories":[{"id":"4","name":"Morning","image":"m.png","bg_color":"#fff"}]} adds
	 * one map with those four values.
	 */
	private void setGrid(String response) {
		try {
			JSONObject resObj = new JSONObject(response);
			JSONArray array = resObj.getJSONArray("categories");
			HashMap<String, String> map = new HashMap<String, String>();
			for (int i = 0; i < array.length(); i++) {
				// A fresh map per entry; reusing one map would make every list entry the same
				// object.
				map = new HashMap<String, String>();
				map.put("id", array.getJSONObject(i).getString("id"));
				map.put("name", array.getJSONObject(i)
						.getString("name"));
				map.put("image",
						array.getJSONObject(i).getString("image"));
				map.put("bg_color",
						array.getJSONObject(i).getString("bg_color"));
				list.add(map);
			}
		} catch (Exception e) {

		}
		NativeUtils.printLog("vvv", "list" + list);
		// With an empty list the grid keeps whatever adapter it had before.
		if (!list.isEmpty()) {
			GridViewAdapter adp = new GridViewAdapter(getActivity(),
					list);
			grid.setAdapter(adp);
		}
	}

}
