/*
 * Shows a settings screen for transliteration language, text color, font size and reciter, seeded
 * from a private SharedPreferences file and from a server reply. onCreate restores stored values
 * into fields and views, wires the language and color dialogs, the seek bar and the Save button,
 * then starts GetSettings. GetSettings posts to the settings URL in the background, appends colors
 * to the parallel name and code lists, collects reciters into recList, and then builds one
 * tappable row per reciter. The dialogs and seek bar only change fields, and Save writes those
 * fields to preferences. The translit toggle and the reciter choice are written at once.
 */
package com.zalrivik.cherisedprayers.musiclist;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.zalrivik.cherisedprayers.MainActivity;
import com.zalrivik.cherisedprayers.R;
import com.zalrivik.cherisedprayers.utils.NativeUtils;
import com.zalrivik.cherisedprayers.utils.PostDataHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SettingScreen extends Activity {
	/**
	 * Display names for the color dialog. Index i here matches index i in colr_codes. onPreExecute
	 * resets both lists with "None" and its grey at index 0.
	 */
	LinkedList<String> colr_name = new LinkedList<String>();
	/**
	 * The running settings task, kept so onDestroy can cancel it.
	 */
	private AsyncTask<Boolean, Void, String> getSettings;
	private ProgressDialog pd;
	/**
	 * One map per reciter with keys id, image, audio, name and description. It is filled on the
	 * background thread and read in onPostExecute and the row click handler, where a row's tag is
	 * its index here.
	 */
	ArrayList<HashMap<String, String>> recList = new  ArrayList<HashMap<String, String>>();
	LinearLayout rectiers_songs_holder;
	LayoutInflater inflater ;
	TextView tv_selc_lan , tv_sel_col;
	SharedPreferences settings;
	SeekBar myseek;
	ToggleButton togglebt;
	/**
	 * Passed back as the "position" extra when returning to MainScreenActivity.
	 */
	int posSelected;
	/**
	 * "None" at index 0, then the language names parsed from the stored "language" JSON.
	 */
	ArrayList<String> lan_supports = new ArrayList<String>();
	LinkedList<String> colr_codes = new LinkedList<String>();
	/**
	 * Picks where Save, back and the arrow go: MainActivity when true, otherwise
	 * MainScreenActivity with posSelected.
	 */
	boolean finishOnBackPress ;
	/**
	 * Holds whichever dialog was shown last; the item and cancel listeners dismiss through this
	 * field.
	 */
	AlertDialog alertDialog;

	/**
	 * Mirrors the seek bar position and is written as "seekBarProgress" on Save.
	 */
	int seekProgress;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settingpage);
		// Every preference read and write on this screen goes through this one private file.
		settings = getSharedPreferences("GoodsTrackPref", MODE_PRIVATE);
		posSelected = getIntent().getIntExtra("pos", 0);
		tv_selc_lan = (TextView)findViewById(R.id.tv_selc_lan);
		tv_sel_col = (TextView)findViewById(R.id.tv_sel_col);
		togglebt = (ToggleButton)findViewById(R.id.togglebt);
		rectiers_songs_holder = (LinearLayout) findViewById(R.id.rectiers_songs_holder);
		
		finishOnBackPress = getIntent().getBooleanExtra("finishOnBackPress", false); 
		NativeUtils.printLog("dow", " finishOnBackPress " + finishOnBackPress);
		// The toggle is restored before its listener is attached further down, so restoring it
		// neither runs the "None" check nor writes the preference.
		boolean checkToggle = settings.getBoolean("sel_translit", false);
		if(checkToggle == true)
		{
			togglebt.setChecked(true);
		} else {
			togglebt.setChecked(false);
		}
		
		findViewById(R.id.arrow_icon).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				if (finishOnBackPress) {
					Intent i = new Intent(SettingScreen.this,
							MainActivity.class);
					startActivity(i);
				}
				finish();
			}
		});
		
		togglebt.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The visible language label is the gate: while it reads "None" the toggle is
				// forced back off and nothing is written.
				String sel_lan = tv_selc_lan.getText().toString();
				NativeUtils.printLog("ggg", " sel_lan " + sel_lan);
				if (sel_lan.equals("None")) {
					Toast.makeText(getApplicationContext() , "Select a language for Translitartion" , Toast.LENGTH_SHORT).show();
					togglebt.setChecked(false);
				} else {
					if(isChecked){
						// Unlike language, color and font size, this choice is committed
						// immediately rather than on Save.
						settings.edit().putBoolean("sel_translit", true).commit();
					}else{
						settings.edit().putBoolean("sel_translit", false).commit();
					}
				}
			}
		});
		inflater =getLayoutInflater();
		try {
			// Expects a JSON object whose "language" array holds objects with a "name". Any parse
			// error is only logged; Selected_lan is then never read from preferences and stays
			// null.
			String jso =  settings.getString("language", "");
			JSONObject root = new JSONObject(jso);
			NativeUtils.printLog("ttt", "sjo "  + root);
			
			lan_supports.add("None");
			JSONArray ar = root.getJSONArray("language");
			for(int i = 0 ; i < ar.length() ; i++)
			{
				lan_supports.add(ar.getJSONObject(i).getString("name"));				
			}
			// Falls back to "English" when no language has been saved.
			Selected_lan = settings.getString("sel_lan" , "English");			
		} catch (Exception e) {
			NativeUtils.printLog("ttt", "json error" + e.getLocalizedMessage());
		}
		NativeUtils.printLog("ttt", "lan_supports" + lan_supports);
		NativeUtils.printLog("ttt", "Selected_lan" + Selected_lan);
		
		tv_selc_lan.setText(Selected_lan);
		
		
		// Falls back to "black" when no color name has been saved.
		Selected_color_name = settings.getString("ColorName" , "black");
		tv_sel_col.setText(Selected_color_name);
		
		// The code starts as the stored one, so Save keeps it unless a color is picked in the
		// color dialog. "None" always gets its grey.
		Selected_color_code = settings.getString("sel_colors", null);
		if(Selected_color_name.equals("None"))
		{
			Selected_color_code = "#777777";
		}
		
		
		findViewById(R.id.cat_info).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				startActivity(new Intent(SettingScreen.this, CatInfoScreen.class));
				
			}
		});
		
		tv_selc_lan.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(SettingScreen.this, R.style.CustomDialog);
				dialogBuilder.setInverseBackgroundForced(true);

				View dialogView = inflater.inflate(R.layout.setting_selector, null);
				Button cancel = (Button) dialogView.findViewById(R.id.cancel);
				ListView lview = (ListView) dialogView.findViewById(R.id.mylist);
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(SettingScreen.this, R.layout.spinner_text, lan_supports);
				lview.setAdapter(adapter);
				
				lview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						
						// The choice lives only in Selected_lan until Save, but choosing "None"
						// turns transliteration off and commits that at once.
						Selected_lan = lan_supports.get(position); 
						tv_selc_lan.setText(Selected_lan);
						alertDialog.dismiss();
						NativeUtils.printLog("ggg", Selected_lan);
						if (Selected_lan.equals("None")) {
							settings.edit().putBoolean("sel_translit", false).commit();
							togglebt.setChecked(false);
						}
					}
				});
				
				cancel.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
						alertDialog.dismiss();
						
					}
				});
				
				dialogBuilder.setView(dialogView);
				alertDialog = dialogBuilder.create();
				alertDialog.show();
				
			}
		});
		
		// The dialog lists whatever colr_name holds when tapped: just "None" until the task has
		// appended the server colors.
		tv_sel_col.setOnClickListener(new View.OnClickListener() { // select colors

			@Override
			public void onClick(View v) {
				
				AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(SettingScreen.this, R.style.CustomDialog);
				dialogBuilder.setInverseBackgroundForced(true);

				View dialogView = inflater.inflate(R.layout.setting_selector, null);
				Button cancel = (Button) dialogView.findViewById(R.id.cancel);
				ListView lview = (ListView) dialogView.findViewById(R.id.mylist);
				((TextView) dialogView.findViewById(R.id.title)).setText("Color");
				ArrayAdapter<String> adaptercolors = new ArrayAdapter<String>(SettingScreen.this, R.layout.spinner_text, colr_name);
				lview.setAdapter(adaptercolors);
				
				lview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// The same position indexes both parallel lists, so the name and code stay
						// paired for Save.
						Selected_color_code = colr_codes.get(position);
						Selected_color_name = colr_name.get(position);
						tv_sel_col.setText(colr_name.get(position));
						
						alertDialog.dismiss();
					}
				});
				
				cancel.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						alertDialog.dismiss();
						
					}
				});
				
				dialogBuilder.setView(dialogView);
				alertDialog = dialogBuilder.create();
				alertDialog.show();
				
			}
		});
		
		
		
		// ### Font FOR SEEKBAR ###
		// ### fontsizesample -- textview Live checking ###
		fontsizesample = (TextView) findViewById(R.id.fontsizesample);
		// ##################################################
				
		myseek = (SeekBar) findViewById(R.id.myseek);
		// Progress runs 0..100, which the listener below maps to font sizes 18..28.
		myseek.setMax(100);		
		
		// The defaults agree: progress 100 maps to 18 + 10 = 28, the default "fSize" below.
		seekProgress = settings.getInt("seekBarProgress", 100);
		
		myseek.setProgress(seekProgress);
		
		// The stored size is applied directly instead of being recomputed from the progress.
		newsize = settings.getInt("fSize", 28);
		
		fontsizesample.setTextSize(newsize);
		
		
		// ### SAVE ALL CHANGES IN "PREFES" ###
		findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
	
		@Override
				public void onClick(View v) {

					// Each value gets its own edit and synchronous commit. The values come from
					// the fields the dialogs and seek bar set, so untouched settings are written
					// back unchanged.
					settings.edit().putInt("fSize", newsize).commit();
					settings.edit().putInt("seekBarProgress", seekProgress).commit();
					settings.edit().putString("sel_lan", Selected_lan).commit();
					settings.edit().putString("ColorName", Selected_color_name).commit();
					settings.edit().putString("sel_colors", Selected_color_code).commit();
					
					if (finishOnBackPress) {

						Intent i = new Intent(SettingScreen.this, MainActivity.class);
						startActivity(i);
						finish();
						
					} else {

						// Returns to the list screen at the position this screen was opened with.
						Intent i = new Intent(SettingScreen.this, MainScreenActivity.class);
						NativeUtils.printLog("ccc", "pos selected in Setting " + posSelected );
						i.putExtra("position", posSelected);
						startActivity(i);
						finish();
					}
				}
			});
		// ##################################
		
		// ##### SEEKBAR PROGRESS CHANGE LISTNER #######
		myseek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
					
				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
					
					seekProgress = progress;
					
					// progress / 10 is integer division, so the value is already truncated before
					// Math.round sees it. Progress 0..100 gives increase 0..10.
					int increase = Math.round(progress / 10);
					NativeUtils.printLog("ccc", "textview incre by " + (increase));
					
					// A higher seek position gives a larger font: progress 0 gives 18, progress
					// 57 gives 23, progress 100 gives 28.
					newsize = 18 + increase;
					fontsizesample.setTextSize(newsize);
				};
		});
		// ##########
		
		if(getSettings != null && getSettings.getStatus() != AsyncTask.Status.FINISHED){
			getSettings.cancel(true);
		}
		
		// The argument becomes showPopupNow. onPreExecute runs synchronously inside execute, so
		// the color lists are reset before any dialog can open.
		getSettings = new GetSettings().execute(false);
			
		
	}

	int newsize = 28;
	TextView fontsizesample ;
	String Selected_color_name , Selected_lan , Selected_color_code;
	
	@Override
	protected void onDestroy() {
		// Cancels a still-running fetch and dismisses its progress dialog so it does not outlive
		// this window.
		super.onDestroy();
		if (getSettings != null && getSettings.getStatus() != AsyncTask.Status.FINISHED)
			getSettings.cancel(true);
		if (pd != null && pd.isShowing())
			pd.dismiss();
	}

	@Override
	public void onBackPressed() {
		// Leaves by the same route as Save but writes nothing, so unsaved language, color and font
		// choices are dropped.
		super.onBackPressed();
		
		if (finishOnBackPress) {
			Intent i = new Intent(SettingScreen.this, MainActivity.class);
			startActivity(i);							
		} else {
			Intent i = new Intent(SettingScreen.this, MainScreenActivity.class);
			i.putExtra("position", posSelected);
			startActivity(i);
		}
		finish();
	}
	
	/**
	 * Fetches colors and reciters from the server. onPreExecute seeds the lists on the UI thread,
	 * doInBackground fills them, and onPostExecute builds the reciter rows from recList.
	 */
	public class GetSettings extends AsyncTask<Boolean, Void, String> {
		boolean showPopupNow;

		@Override
		protected void onPreExecute() {
			// Clearing first keeps repeated runs from duplicating entries; "None" is always index
			// 0 in both lists.
			colr_name.clear();
			colr_codes.clear();
			colr_name.add("None");
			colr_codes.add("#777777");
			

			// Dismissed in onPostExecute, or in onDestroy if the screen closes first.
			pd = new ProgressDialog(SettingScreen.this);
			pd.setMessage("Loading..");
			pd.show();
		}

		@Override
		protected String doInBackground(Boolean... params) {
			showPopupNow = params[0];
			ArrayList<String> keys = new ArrayList<String>();
			ArrayList<String> values = new ArrayList<String>();
			String regResponse;
			try {
				
				// Empty key and value lists, so the request carries no parameters.
				PostDataHelper pdata = new PostDataHelper(keys, values, getApplicationContext());
				// Cancellation is checked only before the request; once the post starts the task
				// runs to its end.
				if (isCancelled())
					return null;
				regResponse = pdata.postData("http://www.app-host.example/cpapp/settings");
				NativeUtils.printLog("dow", "regResponse " + regResponse);
					
				JSONObject root = new JSONObject(regResponse);
				
				// Each entry's "id" becomes the shown name and its "name" becomes the color code
				// stored as "sel_colors".
				JSONArray arcol = root.getJSONArray("color");

				
				for (int i = 0; i < arcol.length(); i++) {
					colr_name.add(arcol.getJSONObject(i).getString("id"));
					colr_codes.add(arcol.getJSONObject(i).getString("name"));
				}
				
					// A missing array or field throws and is caught below. Colors added before the
					// failure stay in the lists, and recList keeps any reciters already added.
					JSONArray reciters = root.getJSONArray("reciters");

					HashMap<String, String> map = new HashMap<String, String>();
					for (int i = 0; i < reciters.length(); i++) {
						map.put("id",reciters.getJSONObject(i).getString("id"));
						map.put("image", reciters.getJSONObject(i).getString("image"));
						map.put("audio", reciters.getJSONObject(i).getString("audio"));
						map.put("name", reciters.getJSONObject(i).getString("name"));
						map.put("description", reciters.getJSONObject(i).getString("description"));

						recList.add(map);
						
						// A fresh map per entry, so every element of recList is a distinct object.
						map = new HashMap<String, String>();
					}
				// Returns "" on success and null on failure, but onPostExecute ignores the result
				// and goes only by whether recList is empty.
				return "";
			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;

		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (pd != null && pd.isShowing()) {
				pd.dismiss();
			}
			
			// With no reciters, for example after a failed request, the whole reciter section is
			// hidden.
			if (recList.isEmpty()) {
				findViewById(R.id.rectiers_holder).setVisibility(View.GONE);
			} else {
				NativeUtils.printLog("dow", "redList " + recList);
				LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				// lp2 lays out each reciter row; lp3 is a 1-pixel-high divider.
				lp2.gravity = Gravity.CENTER_VERTICAL;
				lp2.setMargins(0, 5, 0, 5);

				LinearLayout.LayoutParams lp3 = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, 1);
				lp3.setMargins(0, 5, 0, 5);
				for (int i = 0; i < recList.size(); i++) {
					TextView rec = new TextView(SettingScreen.this);
					rec.setTextSize(18);
					rec.setText(recList.get(i).get("name"));
					rec.setGravity(Gravity.CENTER_VERTICAL);
					rec.setTextColor(getResources().getColor(R.color.grey_content));
					// The index is stored as a string tag and parsed back in the click handler to
					// find this reciter in recList.
					rec.setTag(String.valueOf(i));
					// With no saved reciter, the one whose id is "5" is shown as selected.
					String storedId = settings.getString("sel_rec_ID", "5");					
					if(recList.get(i).get("id").equals(storedId)){
						rec.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.rec_selected , 0);
					}else{
						rec.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.rec_unselected, 0);
					}
					
					rectiers_songs_holder.addView(rec, lp2);
					View line = new View(SettingScreen.this);
					line.setBackgroundColor(getResources().getColor(R.color.text_grey));
					// Dividers go only between rows. Three reciters give five children: row, line,
					// row, line, row.
					if (i != (recList.size() - 1)) {
						rectiers_songs_holder.addView(line, lp3);
					}

					rec.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							

							int pos = Integer.valueOf(v.getTag().toString());
							// The reciter choice is committed immediately, independent of Save.
							settings.edit().putString("sel_rec_ID", recList.get(pos).get("id")).commit();
							NativeUtils.printLog("dow", "selected Id " + recList.get(pos).get("id"));
							// The divider Views are not TextViews, so the instanceof check skips
							// them. Every row is reset to unselected, then only the tapped row is
							// marked.
							for (int i = 0; i < rectiers_songs_holder.getChildCount(); i++) {
								if (rectiers_songs_holder.getChildAt(i) instanceof TextView) {
									TextView textView = (TextView) rectiers_songs_holder.getChildAt(i);
									textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.rec_unselected, 0);
								}
							}
							Log.v("rev", "rec selected id " + recList.get(pos).get("id"));

							((TextView) v).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.rec_selected , 0);

							// Opens the reciter detail screen with the fields from this row's map.
							Intent i = new Intent(SettingScreen.this, RectInfo.class);
							i.putExtra("image", recList.get(pos).get("image"));
							i.putExtra("name", recList.get(pos).get("name"));
							i.putExtra("audio", recList.get(pos).get("audio"));
							i.putExtra("description", recList.get(pos).get("description"));
							startActivity(i);

						}
					});
				}
			}
		}

	}

}
