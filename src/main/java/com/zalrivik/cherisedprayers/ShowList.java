/*
 * Shows a paged list of prayers for the subject or category named in the launching intent and
 * streams their audio for the reciter chosen in preferences. When online, onCreate starts GetList;
 * when offline, it reads the response cached in DatabaseHandler. Either way setRecordsToList
 * parses the response into the shared list of row maps behind the adapter, and ListScrollListener
 * later starts GetMoreList to append further pages. Playback goes through playSong, which builds a
 * fresh MediaPlayer for each track; the completion listener picks the next row in order or through
 * randInt, and clearPlayer resets the player, icons and row highlights. A phone-call listener
 * pauses and resumes audio, and tapping a row saves the list to preferences before opening
 * MainScreenActivity.
 */
package com.zalrivik.cherisedprayers;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrivik.cherisedprayers.musiclist.MainScreenActivity;
import com.zalrivik.cherisedprayers.utils.DatabaseHandler;
import com.zalrivik.cherisedprayers.utils.NativeUtils;
import com.zalrivik.cherisedprayers.utils.PostDataHelper;

import java.io.IOException;
import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All screen state lives in fields that the click listeners, the MediaPlayer callbacks and the two
 * AsyncTasks read and change in turn.
 */
public class ShowList extends Activity {

	/**
	 * One map per prayer row. It holds the parsed text fields, a "rec_<id>" audio URL for each
	 * reciter (an empty string when that reciter has none) and "selected_state" set to "Y" only on
	 * the row now playing. The adapter, the play logic and the pagination all share this list.
	 */
	ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
	ListViewAdapter adp;

	ListView listview;
	/**
	 * Preferences file that holds the chosen reciter (sel_rec_ID), the last source kind
	 * (fromclass), the saved list (Preflist) and copies of server response fields.
	 */
	SharedPreferences settings;
	/**
	 * pd covers the list load in GetList; mDialog covers audio buffering between playSong and
	 * onPrepared.
	 */
	ProgressDialog pd, mDialog;
	LinearLayout bottom_strip;
	TextView norecords_tv, title;
	DatabaseHandler mDb;
	MediaPlayer mediaPlayer;
	/**
	 * Set by playSong and cleared only by clearPlayer; while it is true, taps on the play icon are
	 * ignored, so a second tap cannot start a second track.
	 */
	boolean playClicked_dontclick_again;
	/**
	 * play_random carries its mode in its tag: "Y" means random playback is on and "N" means
	 * sequential; the completion listener reads this tag to choose the next row.
	 */
	ImageView play_icon, stop_icon, play_random;

	// Intent Related
	String from;
	/**
	 * from is used both as the name of the request key and as the kind ("subject" or otherwise
	 * category); fromId is the value sent under that key and the cache key in mDb.
	 */
	String fromId;

	// Thread Related
	private AsyncTask<Void, Void, Boolean> getList, getMoreList;

	// Pagination related
	ListScrollListener Listscrolllistener;
	/**
	 * Holds only the rows of the page GetMoreList is fetching. It is cleared before each fetch and
	 * appended to list when the fetch succeeds.
	 */
	ArrayList<HashMap<String, String>> morelist = new ArrayList<HashMap<String, String>>();
	/**
	 * Page number sent to the server. It starts at 1 for GetList, is raised before each
	 * GetMoreList and is lowered again when that fetch fails.
	 */
	int page = 1;
	/**
	 * A page with fewer rows than this marks the end of the data, so scrolling stops requesting
	 * more.
	 */
	int LIST_LIMIT = 25;
	boolean noMoreList;
	/**
	 * endSize is set by GetMoreList to the total row count after the page it loaded; the row-click
	 * handler compares it to decide whether to append to the saved list.
	 */
	int initailSize = 0, endSize = 0;

	/**
	 * Language names taken from each parsed response; each row map gets a field, plus an "_l"
	 * field, for every name here that the row carries.
	 */
	ArrayList<String> lanSupported = new ArrayList<String>();

	/**
	 * Key of the row field that holds the selected reciter's URL: "rec_" plus the stored
	 * sel_rec_ID, so the default "5" gives "rec_5".
	 */
	String audioKeyName = "rec_5";
	/**
	 * Index into list of the row being played; onPrepared uses it to mark and scroll to that row.
	 */
	int playCounterPosition;
	/**
	 * True only between a ringing pause and the return to idle, so the idle state knows to resume
	 * rather than reset.
	 */
	boolean isSongPaused;
	PhoneStateListener callStateListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_layout_with_header);

		settings = getSharedPreferences("GoodsTrackPref",
				Context.MODE_PRIVATE);
		listview = (ListView) findViewById(R.id.listview);
		bottom_strip = (LinearLayout) findViewById(R.id.bottom_strip);

		Listscrolllistener = new ListScrollListener();
		listview.setOnScrollListener(Listscrolllistener);

		norecords_tv = (TextView) findViewById(R.id.norecords);
		title = (TextView) findViewById(R.id.title);
		if (getList != null && getList.getStatus() != AsyncTask.Status.FINISHED)
			getList.cancel(true);

		from = getIntent().getStringExtra("from");
		fromId = getIntent().getStringExtra("fromId");
		title.setText(getIntent().getStringExtra("name"));

		String headercolor = getIntent().getStringExtra("bg_color");
		LinearLayout header_holder = (LinearLayout) findViewById(R.id.header_holder);
		// The bg_color extra must be a color string that Color.parseColor accepts, such as
		// "#RRGGBB", or onCreate throws here.
		header_holder.setBackgroundColor(Color.parseColor(headercolor));
		bottom_strip.setBackgroundColor(Color.parseColor(headercolor));

		mDb = new DatabaseHandler(getApplicationContext());

		play_icon = (ImageView) findViewById(R.id.play_icon);
		stop_icon = (ImageView) findViewById(R.id.stop_icon);
		play_random = (ImageView) findViewById(R.id.play_random);

		play_random.setTag("N");
		// Built once per screen, so a reciter change in settings takes effect the next time this
		// screen opens.
		audioKeyName = "rec_"
				+ settings.getString("sel_rec_ID", "5");
		NativeUtils.printLog("dow", "Default audioKeyName " + audioKeyName);

		// Online, the server is asked for page 1; offline, the response last stored by GetList for
		// this from/fromId pair is parsed the same way, which gives only the first page.
		if (NativeUtils.isDeveiceConnected(this)) {
			getList = new GetList().execute();
		} else {
			String response = mDb.getSub_Cat_List(from, fromId);
			setRecordsToList(response);
		}

		morelist = new ArrayList<HashMap<String, String>>();

		// Back Icon Clicked
		findViewById(R.id.backarrow).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Stops audio before finishing so no player keeps streaming after the
						// screen closes.
						clearPlayer();
						finish();
					}
				});

		// Stop Icon Clicked
		stop_icon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				clearPlayer();
			}
		});

		// Play Icon Clicked
		play_icon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Streaming needs the network, so play is refused offline even when rows are
				// loaded.
				if (NativeUtils.isDeveiceConnected(getApplicationContext())) {
					// Sequential play always starts from row 0.
					if (!playClicked_dontclick_again && list.size() != 0) {
						playCounterPosition = 0;
						NativeUtils.printLog("play",
								"song audioKeyName  =  " + audioKeyName);
						NativeUtils.printLog("play", "song Position  =  "
								+ playCounterPosition);
						NativeUtils.printLog("pla",
								"list Position   =  "
										+ String.valueOf(list
												.get(playCounterPosition)));
						// Row 0 is played directly when its URL is non-empty; otherwise the code
						// walks forward to the first row with audio.
						if (list.get(playCounterPosition).containsKey(
								audioKeyName)
								&& list.get(playCounterPosition)
										.get(audioKeyName).length() != 0) {
							String songUrlVal = list
									.get(playCounterPosition)
									.get(audioKeyName);
							playSong(songUrlVal);
						} else {
							playCounterPosition = playCounterPosition + 1;
							NativeUtils.printLog("play", "next playCounterPosition  =  "
									+ playCounterPosition);
							// The walk stops at the last index, at a row with a non-empty URL, or
							// at a row lacking the key, whose null URL then makes playSong show
							// the toast. Example: size 5 with rows 0 and 1 empty and row 2 set
							// gives counter 1, then 2, which stops the walk, and row 2 plays.
							while ((list.size() - 1 > playCounterPosition)
									&& list.get(playCounterPosition)
											.containsKey(audioKeyName)
									&& list.get(playCounterPosition)
											.get(audioKeyName).length() == 0) {
								playCounterPosition = playCounterPosition + 1;
								NativeUtils.printLog("play", "n playCounterPosition  =  "
										+ playCounterPosition);
							}
							// The row where the walk stopped is played, the last one included.
							// Example: with size 3 and rows 0 and 1 empty, row 2 plays if it has
							// a URL; if it is empty too, playSong shows the toast.
							if (list.size() > playCounterPosition) {
								NativeUtils.printLog("play",
										"n song audioKeyName  =  "
												+ audioKeyName);
								NativeUtils.printLog("play", "n song Position  =  "
										+ playCounterPosition);
								NativeUtils.printLog("pla", "n list Position   =  "
										+ String.valueOf(list
												.get(playCounterPosition)));
								String songUrlVal = list
										.get(playCounterPosition)
										.get(audioKeyName);
								playSong(songUrlVal);
							} else {
								Toast.makeText(
										getApplicationContext(),
										"No Song to play, Please change the recitiers in Settings ",
										Toast.LENGTH_SHORT).show();
							}
						}
					}
				} else {
					Toast.makeText(getApplicationContext(),
							"No Network Please connect and try again",
							Toast.LENGTH_SHORT).show();
				}
			}
		});

		// Random Icon Clicked
		play_random.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A tap with tag "N" turns random mode on and plays a random row; a tap with tag
				// "Y" turns it off and restarts from row 0.
				if (play_random.getTag().equals("N")) {
					play_random.setTag("Y");
					play_random.setImageResource(R.drawable.random_selected);
					if (!list.isEmpty()) {
						{
							// randInt is inclusive at both ends, so 0..size-1 covers every row; it
							// also prefers rows not picked before.
							playCounterPosition = randInt(0, list.size() - 1);
							if (list.get(playCounterPosition).containsKey(
									audioKeyName)
									&& list.get(playCounterPosition)
											.get(audioKeyName).length() != 0) {
								String songUrl = list.get(playCounterPosition)
										.get(audioKeyName);
								playSong(songUrl);
							} else {
								playCounterPosition = randInt(0,
										list.size() - 1);
								NativeUtils.printLog("play", "ran next Post  =  "
										+ playCounterPosition);
								// Keeps drawing random rows while the drawn row's URL is empty and
								// NativeUtils.hasSong returns true for the list and key.
								while (NativeUtils.hasSong(list, audioKeyName)
										&& list.get(playCounterPosition)
												.containsKey(audioKeyName)
										&& list.get(playCounterPosition)
												.get(audioKeyName).length() == 0) {
									playCounterPosition = randInt(0,
											list.size() - 1);
									NativeUtils.printLog("play", "ran next Post  =  "
											+ playCounterPosition);
								}
								if (list.size() > playCounterPosition) {
									NativeUtils.printLog("play", "ran n song audioKeyName  =  "
											+ audioKeyName);
									NativeUtils.printLog("play", "ran n song Position  =  "
											+ playCounterPosition);
									NativeUtils.printLog("pla", "ran n list Position   =  "
											+ String.valueOf(list
													.get(playCounterPosition)));
									String songUrlVal = list
											.get(playCounterPosition)
											.get(audioKeyName);
									playSong(songUrlVal);
								} else {
									Toast.makeText(
											getApplicationContext(),
											"No Song to play, Please change the recitiers in Settings ",
											Toast.LENGTH_SHORT).show();
								}
							}
						}
					}
				} else {
					play_random.setTag("N");
					// Turning random off plays row 0 only when it has a URL; unlike the play icon,
					// this path does not walk forward to the next row with audio.
					playCounterPosition = 0;
					play_random.setImageResource(R.drawable.random);
					if (!list.isEmpty()) {
						{
							if (list.get(playCounterPosition).containsKey(
									audioKeyName)
									&& list.get(playCounterPosition)
											.get(audioKeyName).length() != 0) {

								String songUrl = list
										.get(playCounterPosition)
										.get(audioKeyName);
								NativeUtils.printLog("play", "song Position at oncom  =  "
										+ playCounterPosition);
								playSong(songUrl);
							} else {

								Toast.makeText(
										getApplicationContext(),
										"No Song to play, Please change the recitiers in Settings ",
										Toast.LENGTH_SHORT).show();
							}
						}
					}
				}
			}
		});

		// The listener is removed in onDestroy with LISTEN_NONE, so it stops receiving call states
		// once the screen is gone.
		TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
		callStateListener = new PhoneStateListener() {
			public void onCallStateChanged(int state, String incomingNumber) {
				// Ringing pauses playback and sets isSongPaused so that the return to idle resumes
				// it.
				if (state == TelephonyManager.CALL_STATE_RINGING) {
					play_icon.setImageResource(R.drawable.pause_selected);
					if (mediaPlayer != null) {
						mediaPlayer.pause();
						isSongPaused = true;
					}
				}
				// When a call ends and ringing paused nothing, clearPlayer resets the player and
				// icons, which stops any track that was playing.
				if (state == TelephonyManager.CALL_STATE_IDLE) {
					play_icon.setImageResource(R.drawable.play_n);
					if (isSongPaused && mediaPlayer != null) {
						mediaPlayer.start();
						isSongPaused = false;
					} else {
						NativeUtils.printLog("play", "Idel");
						clearPlayer();
					}
				}
			}
		};
		telephonyManager.listen(callStateListener,
				PhoneStateListener.LISTEN_CALL_STATE);

		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// Audio stops before the detail screen opens. The current rows are stored in
				// "Preflist" for MainScreenActivity, and "fromclass" records which kind of list
				// stored them.
				clearPlayer();
				// Start the list page
				NativeUtils.printLog("ddd", "Show all from" + from);
				Intent i = new Intent(ShowList.this,
						MainScreenActivity.class);
				String fromWhere = settings.getString(
						"fromclass", null);
				NativeUtils.printLog("ddd", "show all fromWhere" + fromWhere);
				// With no earlier source, the whole list is saved. With the same kind as last
				// time, only rows beyond the stored count are appended; with a different kind, the
				// stored list is replaced.
				if (fromWhere != null) {
					if (from.equals("subject")) {
						if (fromWhere.equals("PrefSubjects")) {
							// initailSize stays 0 in this class, so this appends the rows loaded
							// since "Preflist" was stored whenever at least one extra page has
							// loaded. Otherwise "Preflist" keeps its stored value.
							if (initailSize < endSize) {
								NativeUtils.printLog("fff", "Loaded kore and add that etc");
								// From Pref so load data kore and then save back
								// to
								// pref
								String mystring = settings.getString(
										"Preflist", "");
								ArrayList<HashMap<String, String>> mylist = NativeUtils.convertToArrayList(mystring);
								NativeUtils.printLog("fff", "INITIAL size" + mylist.size());
								NativeUtils.printLog("fff", "more list size"
										+ morelist.size());
								NativeUtils.printLog("fff", " my list before " + mylist);
								// update the morlist to mylist
								for (int j = mylist.size(); j < list.size(); j++) {
									mylist.add(list.get(j));
								}

								NativeUtils.printLog("fff", "FINAL size" + mylist.size());
								NativeUtils.printLog("fff", " FINAL list to append "
										+ mylist);
								settings.edit()
										.putString(
												"Preflist",
												NativeUtils.convertToJson(
														mylist).toString())
										.commit();
							}
						} else {
							// The last saved list came from the other kind, so it is overwritten
							// rather than extended.
							settings.edit()
									.putString(
											"Preflist",
											NativeUtils.convertToJson(
													list).toString())
									.commit();
						}
					} else if (from.equals("category")) {
						if (fromWhere.equals("PrefCategory")) {
							if (initailSize < endSize) {
								NativeUtils.printLog("fff", "Loaded kore and add that etc");
								// From Pref so load data kore and then save back
								// to
								// pref
								String mystring = settings.getString(
										"Preflist", "");
								ArrayList<HashMap<String, String>> mylist = NativeUtils.convertToArrayList(mystring);
								NativeUtils.printLog("fff", "INITIAL size" + mylist.size());
								NativeUtils.printLog("fff", "more list size"
										+ morelist.size());
								NativeUtils.printLog("fff", " my list before " + mylist);
								// update the morlist to mylist
								for (int j = mylist.size(); j < list.size(); j++) {
									mylist.add(list.get(j));
								}

								NativeUtils.printLog("fff", "FINAL size" + mylist.size());
								NativeUtils.printLog("fff", " FINAL list to append "
										+ mylist);
								settings.edit()
										.putString(
												"Preflist",
												NativeUtils.convertToJson(
														mylist).toString())
										.commit();
							}
						} else {
							settings.edit()
									.putString(
											"Preflist",
											NativeUtils.convertToJson(
													list).toString())
									.commit();
						}
					}
				} else {
					NativeUtils.printLog("vvv", "saving list to pref");
					settings.edit()
							.putString(
									"Preflist",
									NativeUtils.convertToJson(list)
											.toString())
							.commit();
				}

				// Any from other than "subject" is recorded as a category, and the next tap
				// compares against this value.
				if (from.equals("subject")) {
					settings.edit()
							.putString("fromclass",
									"PrefSubjects").commit();
				} else {
					settings.edit()
							.putString("fromclass",
									"PrefCategory").commit();
					NativeUtils.printLog("ddd", " saving cate to shared pref PrefCategory");
				}
				NativeUtils.printLog("ttt", "pos selected on ALL List " + position);
				// The position is the row index in list, which is also the index in the saved
				// Preflist.
				i.putExtra("position", position);
				startActivity(i);
			}

		});

	}

	/**
	 * Play Song
	 * 
	 * @param songUrlVal
	 */
	private void playSong(String songUrlVal) {

		// A null URL comes from a row lacking the selected reciter key, an empty one from a
		// prayer without audio by that reciter.
		if (songUrlVal == null || songUrlVal.length() == 0) {
			Toast.makeText(getApplicationContext(),
					"No Song to play, Please change the recitiers in Settings ",
					Toast.LENGTH_SHORT).show();
			clearPlayer();
		} else {
			try {

				// The previous buffering dialog and player are closed first, so at most one player
				// and one dialog exist.
				if (mDialog != null && mDialog.isShowing()) {
					mDialog.dismiss();
				}
				if (mediaPlayer != null && mediaPlayer.isPlaying()) {
					mediaPlayer.stop();
				}
				if (mediaPlayer != null) {
					mediaPlayer.release();
				}
				mDialog = new ProgressDialog(this);
				mDialog.setMessage("Buffering...");
				mDialog.show();

				// The flag and the icons mark the playing state until clearPlayer undoes them.
				playClicked_dontclick_again = true;
				play_icon.setImageResource(R.drawable.play_selected);
				stop_icon.setImageResource(R.drawable.stop_n);
				mDialog.setCancelable(true);
				String fUrl = songUrlVal;
				NativeUtils.printLog("play", "song URL =  " + fUrl);
				mediaPlayer = new MediaPlayer();
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mediaPlayer.setDataSource(fUrl);
				// Preparation runs asynchronously; onPlayerReadyToStartListener starts playback
				// and closes the dialog once the stream is ready.
				mediaPlayer.prepareAsync();
				mediaPlayer.setOnCompletionListener(onCompletionListener);
				mediaPlayer.setOnPreparedListener(onPlayerReadyToStartListener);
				mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
					@Override
					public boolean onError(MediaPlayer mp, int what, int extra) {
						NativeUtils.printLog("play", "what " + what);
						// A streaming error resets the player, the flag, random mode and the
						// highlights through clearPlayer.
						clearPlayer();
						return false;
					}
				});
			} catch (IOException e) {
				// setDataSource throws IOException for a source it cannot open; the screen is
				// reset the same way as for a playback error.
				e.printStackTrace();
				clearPlayer();
			}
		}
	}

	// Completion listener
	private MediaPlayer.OnCompletionListener onCompletionListener = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mp) {
			// Tag "Y" picks the next row at random; otherwise the next row in order with audio is
			// chosen.
			if (play_random != null) {
				if (play_random.getTag().equals("Y")) {
					// randInt steers away from rows already picked, so random mode tends to visit
					// each row before it repeats one.
					playCounterPosition = randInt(0, list.size() - 1);
					if (list.get(playCounterPosition).containsKey(audioKeyName)
							&& list.get(playCounterPosition).get(audioKeyName)
									.length() != 0) {
						String songUrl = list.get(playCounterPosition).get(
								audioKeyName);
						NativeUtils.printLog("ran", "song Position at oncom  =  "
								+ playCounterPosition);
						NativeUtils.printLog("play", "rand song audioKeyName  =  "
								+ audioKeyName);
						NativeUtils.printLog("play",
								"rand song Position  =  " + playCounterPosition);
						NativeUtils.printLog("pla", "rand list Position   =  "
								+ String.valueOf(list.get(playCounterPosition)));
						playSong(songUrl);
					} else {
						playCounterPosition = randInt(0, list.size() - 1);
						NativeUtils.printLog("play", "ran Next pos " + playCounterPosition);
						while (NativeUtils.hasSong(list, audioKeyName)
								&& list.get(playCounterPosition).containsKey(
										audioKeyName)
								&& list.get(playCounterPosition)
										.get(audioKeyName).length() == 0) {
							playCounterPosition = randInt(0, list.size() - 1);
							NativeUtils.printLog("play", "ran Next pos "
									+ playCounterPosition);
						}
						NativeUtils.printLog("play", "ran Out of While  pos "
								+ playCounterPosition);
						if ((list.size() > playCounterPosition)) {
							NativeUtils.printLog("play", "ran For Play ");
							NativeUtils.printLog("play", "ran n song audioKeyName  =  "
									+ audioKeyName);
							NativeUtils.printLog("play",
									"ran n song Position  =  "
											+ playCounterPosition);
							NativeUtils.printLog(
									"pla",
									"ran n list Position   =  "
											+ String.valueOf(list
													.get(playCounterPosition)));
							String songUrlVal = list.get(playCounterPosition)
									.get(audioKeyName);
							playSong(songUrlVal);
						} else {
							NativeUtils.printLog("play", "ran For Toast ");
							Toast.makeText(
									getApplicationContext(),
									"No Song to play, Please change the recitiers in Settings ",
									Toast.LENGTH_SHORT).show();
						}
					}
				} else {
					// Below the last row the counter moves forward one step and skips empty rows
					// with the same walk as the play icon. Example: with size 4, counter 1 and row
					// 2 empty, it moves to 2, then to 3, where the walk stops, and row 3 is
					// played.
					if (playCounterPosition < list.size() - 1) {
						playCounterPosition = playCounterPosition + 1;
						if (list.get(playCounterPosition).containsKey(
								audioKeyName)
								&& list.get(playCounterPosition)
										.get(audioKeyName).length() != 0) {
							String songUrl = list.get(playCounterPosition)
									.get(audioKeyName);
							NativeUtils.printLog("play", "song Position at onCom =  "
									+ playCounterPosition);
							playSong(songUrl);
						} else {
							NativeUtils.printLog("play",
									"Next pos " + playCounterPosition);
							while ((list.size() - 1 > playCounterPosition)
									&& list.get(playCounterPosition)
											.containsKey(audioKeyName)
									&& list.get(playCounterPosition)
											.get(audioKeyName).length() == 0) {
								playCounterPosition = playCounterPosition + 1;
								NativeUtils.printLog("play", "Next pos "
										+ playCounterPosition);
							}
							NativeUtils.printLog("play", "Out of While  pos "
									+ playCounterPosition);
							if (list.size() > playCounterPosition) {
								NativeUtils.printLog("play", "For Play ");
								NativeUtils.printLog("play", "n song audioKeyName  =  "
										+ audioKeyName);
								NativeUtils.printLog("play", "n song Position  =  "
										+ playCounterPosition);
								NativeUtils.printLog("pla", "n list Position   =  "
										+ String.valueOf(list
												.get(playCounterPosition)));
								String songUrlVal = list
										.get(playCounterPosition)
										.get(audioKeyName);
								playSong(songUrlVal);
							} else {
								NativeUtils.printLog("play", "For Toast ");
								Toast.makeText(
										getApplicationContext(),
										"No Song to play, Please change the recitiers in Settings ",
										Toast.LENGTH_SHORT).show();
							}
						}
					} else {
						// After the last row, playback wraps to index 0 without the empty check
						// used above. A missing key gives null and an empty one "", which
						// playSong both report.
						playCounterPosition = 0;
						String songUrl = list.get(playCounterPosition).get(
								audioKeyName);
						NativeUtils.printLog("play",
								"song Position at onCom =  " + playCounterPosition);
						playSong(songUrl);
					}
				}

			}
		}
	};

	// On ready to start the audio player listener
	private MediaPlayer.OnPreparedListener onPlayerReadyToStartListener = new MediaPlayer.OnPreparedListener() {
		@Override
		public void onPrepared(MediaPlayer mp) {
			NativeUtils.printLog("play", "onPrepared");
			// mDialog is always the dialog created by the playSong call that built this player.
			if (mDialog.isShowing()) {
				mDialog.dismiss();
			}

			mp.start();
			// Every row is cleared first so that only the playing row is marked "Y", and the
			// adapter redraws to show that single highlight.
			for (int i = 0; i < list.size(); i++) {
				list.get(i).put("selected_state", "N");
			}
			list.get(playCounterPosition).put("selected_state", "Y");
			NativeUtils.printLog("play", "list Position at selected_state =  "
					+ list.get(playCounterPosition).get("selected_state"));
			adp.notifyDataSetChanged();
			listview.smoothScrollToPosition(playCounterPosition);
		}
	};


	// Logic to pick a random number between min and max
	int countertemp = 0;

	/**
	 * Returns an index in min..max and records it in randNumbersList. On a repeat it draws once
	 * more; that draw is returned unrecorded when countertemp exceeds 10 or when every index has
	 * been recorded. Otherwise it redraws until it finds an unused index. Example: size 4, used
	 * {1,3}, a draw of 3 is redrawn; if the redraw is 1, the loop goes on until it gets 0 or 2,
	 * records it and returns it.
	 */
	public int randInt(int min, int max) {

		// NOTE: Usually this should be a field rather than a method
		// variable so that it is not re-seeded every call.
		Random rand = new Random();

		// nextInt is normally exclusive of the top value,
		// so add 1 to make it inclusive
		int randomNum = rand.nextInt((max - min) + 1) + min;

		// The first pick is recorded without any check.
		if (randNumbersList.size() == 0) {
			randNumbersList.add(randomNum);
		} else {
			if (randNumbersList.contains(randomNum)) {
				NativeUtils.printLog("ran", "duplicate  number " + randomNum);
				randomNum = rand.nextInt((max - min) + 1) + min;
				NativeUtils.printLog("ran", "So new Selected " + randomNum);
				if (countertemp > 10) {
					NativeUtils.printLog("ran", "countertemp Reached " + countertemp
							+ " return " + randomNum);
					return randomNum;
				}
				// Once the number of recorded picks equals the row count, every index has been
				// used, so repeats are allowed.
				if (randNumbersList.size() == list.size()) {
					NativeUtils.printLog("ran", "ALL PLAYED random stored size "
							+ randNumbersList.size() + " Whole list size "
							+ list.size());
					return randomNum;
				}
				// Reached only when fewer picks are recorded than there are rows.
				while (containsRandom(randomNum)) {
					randomNum = rand.nextInt((max - min) + 1) + min;
					NativeUtils.printLog("ran", "Run loop " + randomNum);
				}

				randNumbersList.add(randomNum);
				NativeUtils.printLog("ran", "Add new ran number to list "
						+ randNumbersList.size());

			} else {
				randNumbersList.add(randomNum);
			}
		}
		// Counts only calls that end here; the early returns above leave it unchanged.
		countertemp++;
		NativeUtils.printLog("ran", "Final selected number " + randomNum);
		return randomNum;
	}

	/**
	 * Indices handed out by randInt; the list is never cleared here, so it spans the life of this
	 * screen.
	 */
	ArrayList<Integer> randNumbersList = new ArrayList<Integer>();

	private boolean containsRandom(int ran) {

		return randNumbersList.contains(ran);

	}

	// Stop the player
	private void clearPlayer() {

		// Clears all highlights; adp is still null when nothing has loaded, which is why the
		// redraw call is guarded.
		for (int i = 0; i < list.size(); i++) {
			list.get(i).put("selected_state", "N");
		}
		if (adp != null)
			adp.notifyDataSetChanged();
		NativeUtils.printLog("play", "Clear player No ");
		if (mDialog != null && mDialog.isShowing())
			mDialog.dismiss();
		if (mediaPlayer != null && mediaPlayer.isPlaying())
			mediaPlayer.stop();
		if (mediaPlayer != null)
			mediaPlayer.release();
		// Set to null so later checks skip the released player.
		mediaPlayer = null;
		playClicked_dontclick_again = false;
		// Stopping also turns random mode off, so the next play starts in order.
		play_random.setTag("N");
		play_random.setImageResource(R.drawable.random);
		play_icon.setImageResource(R.drawable.play_n);
		stop_icon.setImageResource(R.drawable.stop_n);
	}

	// Set records to list
	private void setRecordsToList(String regResponse) {

		// Reciter ids from the response; each becomes a "rec_<id>" field in every row.
		ArrayList<String> recIds = new ArrayList<String>();
		try {
			JSONObject resObj = new JSONObject(regResponse);
			// The whole response is stored under "language", and prayer_content and store_limit
			// are copied to their own keys.
			settings.edit().putString("language", regResponse)
					.commit();
			JSONArray lanarray = resObj.getJSONArray("language");
			for (int i = 0; i < lanarray.length(); i++) {
				lanSupported.add(lanarray.getJSONObject(i).getString("name"));
			}
			JSONArray rectarray = resObj.optJSONArray("reciter");
			// A response without "reciter" adds no audio fields, so every audio lookup then gives
			// null.
			if (rectarray != null && (rectarray.length() != 0))
				for (int i = 0; i < rectarray.length(); i++) {
					recIds.add(rectarray.getJSONObject(i).getString("id"));
				}

			settings.edit()
					.putString("prayer_content",
							resObj.getString("prayer_content")).commit();

			settings.edit()
					.putString("store_count",
							resObj.getString("store_limit"))
					.commit();

			// Each prayer row gets the fixed text fields plus, for each language it carries, both
			// the plain and the "_l" field.
			JSONArray array = resObj.getJSONArray("prayers");
			HashMap<String, String> map = new HashMap<String, String>();
			for (int i = 0; i < array.length(); i++) {
				map = new HashMap<String, String>();
				map.put("id", array.getJSONObject(i).getString("id"));
				map.put("name", array.getJSONObject(i).getString("name"));
				map.put("audio", array.getJSONObject(i).getString("audio"));
				map.put("audio_name",
						array.getJSONObject(i).getString("audio_name"));
				map.put("Arabic", array.getJSONObject(i).getString("Arabic"));
				map.put("Arabic_l",
						array.getJSONObject(i).getString("Arabic_l"));
				for (int j = 0; j < lanSupported.size(); j++) {
					if (array.getJSONObject(i).has(lanSupported.get(j))) {
						map.put(lanSupported.get(j), array.getJSONObject(i)
								.getString(lanSupported.get(j)));
						map.put(lanSupported.get(j) + "_l",
								array.getJSONObject(i).getString(
										lanSupported.get(j) + "_l"));
					}
				}
				for (int k = 0; k < recIds.size(); k++) {
					if (array.getJSONObject(i).has("rec_" + recIds.get(k))) {
						map.put("rec_" + recIds.get(k), array
								.getJSONObject(i).getString(
										"rec_" + recIds.get(k)));
					} else {
						// A row missing a reciter's field still gets that key with "", which is
						// what the play loops treat as having no audio.
						map.put("rec_" + recIds.get(k),
								"");
					}
				}
				map.put("favorite",
						array.getJSONObject(i).getString("favorite"));
				map.put("about", array.getJSONObject(i).getString("about"));
				// Every row starts unhighlighted.
				map.put("selected_state", "N");
				if (array.getJSONObject(i).has("arabic_image")) {
					map.put("arabic_image",
							array.getJSONObject(i).getString("arabic_image"));
					if (array.getJSONObject(i).has("img_height"))
						map.put("img_height", array.getJSONObject(i)
								.getString("img_height"));
				}
				list.add(map);
			}

		} catch (Exception e) {
		}

		NativeUtils.printLog("vvv", "list" + list);
		// An empty result hides the list and the play strip and shows the no-records text instead.
		if (!list.isEmpty()) {
			adp = new ListViewAdapter(getApplicationContext(), list);
			listview.setAdapter(adp);
			bottom_strip.setVisibility(View.VISIBLE);

			// More than 24 rows means a full page of 25, so more pages may follow on scroll.
			if (list.size() > 24) {
				Toast.makeText(
						this,
						"Prayers are loaded in groups of 25, please scroll up to load the next group",
						Toast.LENGTH_LONG).show();
			}
		} else {
			norecords_tv.setVisibility(View.VISIBLE);
			listview.setVisibility(View.GONE);
			bottom_strip.setVisibility(View.GONE);
		}
	}

	
	// On Destroy methods
	@Override
	public void onDestroy() {
		// Cancels pending loads, closes both dialogs, releases the player and unregisters the call
		// listener, so none of them outlive the screen.
		super.onDestroy();
		if (getList != null && getList.getStatus() != AsyncTask.Status.FINISHED)
			getList.cancel(true);
		if (getMoreList != null && getMoreList.getStatus() != AsyncTask.Status.FINISHED)
			getMoreList.cancel(true);
		if (pd != null && pd.isShowing()) {
			pd.dismiss();
		}
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
		}
		((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(callStateListener,
				PhoneStateListener.LISTEN_NONE);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// super.onBackPressed finishes the activity first; clearPlayer then stops the audio.
		clearPlayer();
	}

	// Get List
	public class GetList extends AsyncTask<Void, Void, Boolean> {
		String regResponse;
		ArrayList<String> recIds = new ArrayList<String>();

		@Override
		protected void onPreExecute() {
			norecords_tv.setVisibility(View.GONE);
			// Clears list before loading, so a reload never appends to old rows.
			list.clear();
			pd = new ProgressDialog(ShowList.this);
			pd.setMessage("Loading..");
			pd.show();

		}

		@Override
		protected Boolean doInBackground(Void... params) {

			try {

				NativeUtils.printLog("ddd", "fromId" + fromId);
				ArrayList<String> keys = new ArrayList<String>();
				ArrayList<String> values = new ArrayList<String>();
				// The key name is the value of from, for example "subject" with fromId as its
				// value, followed by device_id and the page number.
				keys.add(from);
				values.add(fromId);
				keys.add("device_id");
				values.add(NativeUtils.getAndroidID(getApplicationContext()));
				keys.add("Page");
				values.add(String.valueOf(page));

				PostDataHelper pdata = new PostDataHelper(keys, values,
						getApplicationContext());
				// Returning null is only seen by a cancelled task, whose onPostExecute AsyncTask
				// does not call.
				if (isCancelled())
					return null;

				regResponse = pdata.postData("http://www.prayers-service.example/cpapp/all");

				if (regResponse != null) {
					return true;
				}

			} catch (Exception e) {
				return false;
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {

			if (pd != null && pd.isShowing()) {
				pd.dismiss();
			}

			if (result) {
				// Only this first-page response is written to mDb; it is the one read back when
				// the screen opens offline.
				mDb.insertSub_Cat_List(regResponse, from, fromId);
				setRecordsToList(regResponse);
			} else {

				// A failed request shows the no-records text over an empty list.
				norecords_tv.setVisibility(View.VISIBLE);
				listview.setVisibility(View.GONE);
			}

		}
	}

	// Get More List from Server
	public class GetMoreList extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Loads the next page on scroll into morelist, which onPostExecute appends to list on the
		 * UI thread, and decides whether more pages remain.
		 */
		String response;
		Date startDate, endDate;
		int responseCnt = 0;
		ArrayList<String> recIds = new ArrayList<String>();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			morelist.clear();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				// Row count before this page, used to work out how many rows the page added.
				int start = list.size();
				ArrayList<String> keys = new ArrayList<String>();
				ArrayList<String> values = new ArrayList<String>();
				keys.add(from);
				values.add(fromId);
				// Sends the same keys as GetList except device_id.
				keys.add("Page");
				values.add(String.valueOf(page));

				PostDataHelper pdata = new PostDataHelper(keys, values,
						getApplicationContext());
				if (isCancelled())
					return null;
				response = pdata.postData("http://www.prayers-service.example/cpapp/all");
				if (response != null) {
					JSONObject jsonObject = new JSONObject(response);
					// Overwrites the stored "language" response with this page's response.
					settings.edit()
							.putString("language",
									response.toString()).commit();
					JSONArray lanarray = jsonObject.getJSONArray("language");
					for (int i = 0; i < lanarray.length(); i++) {
						lanSupported.add(lanarray.getJSONObject(i).getString(
								"name"));
					}

					// RECITER Ids
					JSONArray rectarray = jsonObject.optJSONArray("reciter");
					if (rectarray != null && (rectarray.length() != 0))
						for (int i = 0; i < rectarray.length(); i++) {
							recIds.add(rectarray.getJSONObject(i).getString(
									"id"));
						}

					JSONArray array = jsonObject
							.getJSONArray("prayers");
					HashMap<String, String> map = new HashMap<String, String>();
					for (int i = 0; i < array.length(); i++) {
						map = new HashMap<String, String>();
						map.put("id", array.getJSONObject(i).getString("id"));
						map.put("name", array.getJSONObject(i)
								.getString("name"));
						map.put("audio", array.getJSONObject(i).getString(
								"audio"));
						map.put("audio_name", array.getJSONObject(i).getString(
								"audio_name"));
						map.put("Arabic", array.getJSONObject(i).getString(
								"Arabic"));
						map.put("Arabic_l", array.getJSONObject(i).getString(
								"Arabic_l"));
						map.put("selected_state", "N");

						for (int j = 0; j < lanSupported.size(); j++) {
							if (array.getJSONObject(i).has(lanSupported.get(j))) {
								map.put(lanSupported.get(j), array
										.getJSONObject(i).getString(
												lanSupported.get(j)));
								map.put(lanSupported.get(j) + "_l", array
										.getJSONObject(i).getString(
												lanSupported.get(j) + "_l"));
							}
						}
						for (int k = 0; k < recIds.size(); k++) {
							if (array.getJSONObject(i).has(
									"rec_" + recIds.get(k))) {
								map.put("rec_" + recIds.get(k), array
										.getJSONObject(i).getString(
												"rec_" + recIds.get(k)));
							} else {
								map.put("rec_" + recIds.get(k),
										"");
							}
						}
						map.put("favorite",
								array.getJSONObject(i).getString("favorite"));
						map.put("about",
								array.getJSONObject(i).getString("about"));
						if (array.getJSONObject(i).has("arabic_image")) {
							map.put("arabic_image",
									array.getJSONObject(i).getString(
											"arabic_image"));
							if (array.getJSONObject(i).has("img_height"))
								map.put("img_height",
										array.getJSONObject(i).getString(
												"img_height"));
						}
						morelist.add(map);
					}
					// Example: start 25 and 25 new rows give end 50, which is not short of
					// LIST_LIMIT, so more pages may follow; 10 new rows give 35, and noMoreList
					// becomes true.
					int end = morelist.size() + start;
					endSize = end;
					if ((end - start) < LIST_LIMIT) {
						noMoreList = true;
					} else {
						noMoreList = false;
					}

					return true;
				}
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				// The append happens in onPostExecute, on the UI thread, so the adapter sees the
				// new rows together with the redraw.
				list.addAll(morelist);
				adp.notifyDataSetChanged();
				if (noMoreList) {
					// Once myloading is true here, it stays true for the life of this screen,
					// because onScrollStateChanged no longer resets it after the first load.
					Listscrolllistener.myloading = true;
				} else {
					// More pages may follow, so the next scroll near the bottom can start another
					// fetch.
					Listscrolllistener.myloading = false;
				}
			} else {
				// A failed request gives its page back, so the next scroll asks for it again.
				page = page - 1;
				Listscrolllistener.myloading = false;
			}
		}
	}

	// Listener for scroll
	public class ListScrollListener implements AbsListView.OnScrollListener {
		/**
		 * myvisibleThreshold makes a fetch start when at most one row remains below the visible
		 * ones; myloading, while true, blocks fetches and starts true; mystopOverLoading counts
		 * fetches started from this listener.
		 */
		private int myvisibleThreshold = 1;
		private boolean myloading = true;
		private int mystopOverLoading = 0;

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// Example: 25 rows, 8 visible and the first visible at 16 give 25-8 = 17 <= 1+16 = 17,
			// so the next page is fetched.
			if (totalItemCount > 0 && !myloading) {
				if (totalItemCount - visibleItemCount <= myvisibleThreshold
						+ firstVisibleItem) {
					mystopOverLoading = mystopOverLoading + 1;
					// The page number goes up before the task starts, so the task asks for the
					// next page; myloading stays true until GetMoreList finishes.
					page = page + 1;
					getMoreList = new GetMoreList().execute();
					myloading = true;
				}
			}
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Until the first fetch, loading is allowed only while the list is being scrolled and
			// is blocked again when scrolling stops; after that, only GetMoreList sets myloading.
			if (mystopOverLoading == 0) {
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					myloading = true;
				} else {
					myloading = false;
				}
			}
		}
	}
}
