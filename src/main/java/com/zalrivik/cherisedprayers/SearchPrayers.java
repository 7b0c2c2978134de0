/*
 * Searches prayers on the server and lists the matches. Pressing Done on the keyboard with a
 * connection and non-blank text cancels any running SearchTask and starts a new one that posts the
 * query to the "all" endpoint. onPostExecute saves the raw response and server limits to
 * "GoodsTrackPref". It builds one map per prayer, with per-language and per-reciter keys, and
 * binds a ListViewAdapter, or shows norecords. Tapping a result saves the results to "Preflist",
 * marks "fromclass" as "PrefSearch" and opens MainScreenActivity at that position. Back, by icon
 * or key, restarts MainActivity in a cleared task.
 */
package com.zalrivik.cherisedprayers;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrivik.cherisedprayers.musiclist.MainScreenActivity;
import com.zalrivik.cherisedprayers.utils.NativeUtils;
import com.zalrivik.cherisedprayers.utils.PostDataHelper;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchPrayers extends Activity{
	EditText edit_search;
	ListViewAdapter adp;
	ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String,String>>();
	/**
	 * Language names from each response; appended to by every search and never cleared, and a
	 * repeated name only repeats the same put on the same key.
	 */
	ArrayList<String> lanSupported = new ArrayList<String>();
	ListView listview;
	ImageView back_icon,cancel_icon;
	RelativeLayout root_holder;
	SharedPreferences settings;
	ProgressDialog pd;
	/**
	 * The latest search, kept so a newer query or onDestroy can cancel it.
	 */
	private AsyncTask<String, Void, Boolean> getList;
	TextView norecords;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.searchprayers);
		settings=getSharedPreferences("GoodsTrackPref", MODE_PRIVATE);
		edit_search=(EditText)findViewById(R.id.edit_search);
		listview=(ListView)findViewById(R.id.list);
		back_icon=(ImageView)findViewById(R.id.back_icon);
		cancel_icon=(ImageView)findViewById(R.id.cancel_icon);
		root_holder=(RelativeLayout)findViewById(R.id.root_holder);
		norecords=(TextView)findViewById(R.id.norecords);
		cancel_icon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				edit_search.setText("");
			}
		});
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Intent i=new Intent(SearchPrayers.this,MainScreenActivity.class);
				// "Preflist" is rewritten with the current results only when "fromclass" is null
				// or names a screen other than "PrefSearch". Repeat selections from the same
				// results keep the list that was stored earlier; each new search clears "fromclass".
				String fromWhere=settings.getString("fromclass", null);
				NativeUtils.printLog("fff", "fromWhere "+fromWhere);
				if(fromWhere!=null){
					if(!fromWhere.equals("PrefSearch")){
						NativeUtils.printLog("fff", "set List for ALL for previous other");
						settings.edit().putString("Preflist", NativeUtils.convertToJson(list).toString()).commit();
					}
				}else{
					NativeUtils.printLog("fff", "set List for First time ALL ");
					settings.edit().putString("Preflist", NativeUtils.convertToJson(list).toString()).commit();
				}
				
				settings.edit().putString("fromclass", "PrefSearch").commit();
				NativeUtils.printLog("ccc", "pos selected "+position);
				i.putExtra("position", position);
				startActivity(i);
			}
		});
		edit_search.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				NativeUtils.printLog("ttt", "onTextChanged");
				// Typing hides the no-records message left by the last search.
				norecords.setVisibility(View.GONE);
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				NativeUtils.printLog("ttt", "beforeTextChanged");
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				NativeUtils.printLog("ttt", "afterTextChanged");
			}
		});

		edit_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// Only the Done action is handled and consumed; other actions return false so
				// default handling goes on.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(root_holder.getWindowToken(), 0);

					// A blank query after trimming and a missing connection both stop here with
					// the same toast and no request.
					if (!NativeUtils.isDeveiceConnected(getApplicationContext()) || (edit_search.getText().toString().trim().length() == 0)) {
						Toast.makeText(
								SearchPrayers.this,
								"No Network Connect with network and try again later",
								Toast.LENGTH_LONG).show();
					} else {
						if (getList != null && getList.getStatus() != AsyncTask.Status.FINISHED) {
							// A cancelled task gets onCancelled rather than onPostExecute, so an
							// older response cannot overwrite the new results.
							getList.cancel(true);
						}
						norecords.setVisibility(View.GONE);
						getList = new SearchTask().execute(edit_search.getText().toString().trim());
					}
					return true;
				}
				return false;
			}

		});
		back_icon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent i = new Intent(SearchPrayers.this, MainActivity.class);
				// NEW_TASK with CLEAR_TASK empties the back stack, so MainActivity becomes the
				// only activity.
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(i);
				finish();
			}
		});
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling and dismissing here keeps the task and dialog from outliving the activity.
		if (getList != null && getList.getStatus() != AsyncTask.Status.FINISHED) {
			getList.cancel(true);
		}
		if (pd != null && pd.isShowing()) {
			pd.dismiss();
		}
	}

	@Override
	public void onBackPressed() {
		// super finishes this activity; MainActivity is then restarted in a cleared task as the
		// back icon does.
		super.onBackPressed();
		Intent i = new Intent(SearchPrayers.this, MainActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(i);
		finish();
	}
	
	public class SearchTask extends AsyncTask<String, Void, Boolean> {
		String regResponse;
		/**
		 * Reciter ids for this task only; a new task starts with an empty list.
		 */
		ArrayList<String> recIds = new ArrayList<String>();
		@Override
		protected void onPreExecute() {
			list.clear();
			// With "fromclass" cleared, the first tap on these results rewrites "Preflist" with
			// them.
			settings.edit().putString("fromclass",null).commit();
			pd = new ProgressDialog(SearchPrayers.this);
			pd.setMessage("Loading..");
			pd.show();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				ArrayList<String> keys = new ArrayList<String>();
				ArrayList<String> values = new ArrayList<String>();
				
					// The single parameter is "search" with the trimmed query.
					keys.add("search");
					values.add(params[0]);
				PostDataHelper pdata = new PostDataHelper(keys, values, getApplicationContext());
				if (isCancelled()) {
					return null;
				}
				regResponse = pdata.postData("http://www.prayerapp.example/cpapp/all");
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
					// The whole raw response is stored under the "language" key, not just the
					// language array.
					settings.edit().putString("language", regResponse).commit();
					
					// "language", "store_limit", "prayer_content" and "prayers" are required; if
					// any is missing, the catch leaves list empty and norecords shows.
					JSONArray lanarray = resObj.getJSONArray("language");
					for (int j = 0; j < lanarray.length(); j++) {
						lanSupported.add(lanarray.getJSONObject(j).getString("name"));
					}
					
					// "reciter" is optional.
					JSONArray rectarray = resObj.optJSONArray("reciter");
					if(rectarray != null){
						for (int j = 0; j < rectarray.length(); j++) {
							recIds.add(rectarray.getJSONObject(j).getString("id"));
						}
					}
					settings.edit().putString("store_count", resObj.getString("store_limit")).commit();
					settings.edit().putString("prayer_content", resObj.getString("prayer_content")).commit();
					
					JSONArray array = resObj.getJSONArray("prayers");
					HashMap<String, String> map = new HashMap<String, String>();
					for (int i = 0; i < array.length(); i++) {
						map = new HashMap<String, String>();
						map.put("id", array.getJSONObject(i).getString("id"));
						map.put("name", array.getJSONObject(i).getString("name"));
						map.put("audio", array.getJSONObject(i).getString("audio"));
						map.put("audio_name", array.getJSONObject(i).getString("audio_name"));
						map.put("Arabic", array.getJSONObject(i).getString("Arabic"));
						map.put("Arabic_l", array.getJSONObject(i).getString("Arabic_l"));
						// For each language name, say "English", a prayer with key "English" must
						// also have "English_l", or getString throws and parsing stops at that
						// prayer.
						for (int j = 0; j < lanSupported.size(); j++) {
							if(array.getJSONObject(i).has(lanSupported.get(j))){
								map.put(lanSupported.get(j),array.getJSONObject(i).getString(lanSupported.get(j)));
								map.put(lanSupported.get(j)+"_l",array.getJSONObject(i).getString(lanSupported.get(j)+"_l"));
							}
						}
						
						// Every map gets a key for every reciter, e.g. id "7" gives "rec_7", set
						// to "" when the prayer lacks it.
						for (int k = 0; k < recIds.size(); k++) {
							if(array.getJSONObject(i).has("rec_" + recIds.get(k))){
								map.put("rec_" + recIds.get(k),array.getJSONObject(i).getString("rec_" + recIds.get(k)));
							}else{
								map.put("rec_" + recIds.get(k), "");
							}
						}
						map.put("favorite", array.getJSONObject(i).getString("favorite"));
						map.put("about", array.getJSONObject(i).getString("about"));
						// img_height is read only when arabic_image is present.
						if(array.getJSONObject(i).has("arabic_image")){
							map.put("arabic_image",array.getJSONObject(i).getString("arabic_image"));
							if(array.getJSONObject(i).has("img_height")){
								map.put("img_height", array.getJSONObject(i).getString("img_height"));
							}
						}
						list.add(map);
					}
				} catch (Exception e) {

				}
				NativeUtils.printLog("vvv", "list"+list);
				if(!list.isEmpty()){
					adp= new ListViewAdapter(SearchPrayers.this,list);
					listview.setAdapter(adp);
				}else{
					norecords.setVisibility(View.VISIBLE);
				}
			}else{
				// A failed request shows norecords too.
				norecords.setVisibility(View.VISIBLE);
			}
		}
	}
}
