/*
 * Pages through the rows read from the "Preflist" preference, starting at the intent's "position".
 * One MediaPlayer plays the current row's audio URL for the chosen reciter. Selecting a page stops
 * playback and refreshes the title, the favourite icon and, when open, the revise list. Revise
 * points are playback positions stored per song name through DatabaseHandler and listed in a panel
 * that the "click.revice" broadcast toggles. SetFavorite posts a favourite change and writes it
 * into the row and back to "Preflist" only when the post succeeds.
 */
package com.zalrivik.cherisedprayers.musiclist;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrivik.cherisedprayers.R;
import com.zalrivik.cherisedprayers.utils.DatabaseHandler;
import com.zalrivik.cherisedprayers.utils.NativeUtils;
import com.zalrivik.cherisedprayers.utils.PostDataHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The prayer reader: pages of Fragment_MusicDetails over the list stored under "Preflist", with the
 * page's recitation, repeat, revise points, settings and favourite.
 */
public class MainScreenActivity extends FragmentActivity {

	static final int REQUEST_REPEAT = 1;

	ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
	SharedPreferences settings;
	DatabaseHandler mDb;
	ViewPager pager;
	TextView title;
	View controls, revise_panel;
	ImageView play_icon, fav_icon;
	ListView revise_list;
	ArrayList<String> reviseDurations = new ArrayList<String>();
	MediaPlayer mediaPlayer;
	/**
	 * Key of each row's audio URL. onCreate rebuilds it from "sel_rec_ID": for example, "3" gives
	 * "rec_3", and "5" is used when nothing is stored.
	 */
	String audioKeyName = "rec_5";
	boolean isAutoRepeatMode;
	/**
	 * totalRepeatCount holds the extra plays chosen in SetRepeatSong. repeatsLeft counts them down
	 * during playback and is refilled from it in playSong and onActivityResult.
	 */
	int totalRepeatCount, repeatsLeft;
	private AsyncTask<String, Void, Boolean> setFavorite;

	BroadcastReceiver reviseReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// One broadcast both opens and closes the panel. Durations are reloaded only on
			// opening, so the list matches the song shown at that moment.
			if (revise_panel.getVisibility() == View.VISIBLE) {
				revise_panel.setVisibility(View.GONE);
			} else {
				showDurations();
				revise_panel.setVisibility(View.VISIBLE);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_screen);
		settings = getSharedPreferences("GoodsTrackPref", MODE_PRIVATE);
		mDb = new DatabaseHandler(getApplicationContext());
		// An empty or unreadable preference yields an empty list, but showPage reads the current
		// row straight away, so this screen needs at least one stored row.
		list = NativeUtils.convertToArrayList(settings.getString("Preflist", ""));
		audioKeyName = "rec_" + settings.getString("sel_rec_ID", "5");

		title = (TextView) findViewById(R.id.title);
		controls = findViewById(R.id.controls);
		revise_panel = findViewById(R.id.revise_panel);
		revise_list = (ListView) findViewById(R.id.revise_list);
		play_icon = (ImageView) findViewById(R.id.play_icon);
		fav_icon = (ImageView) findViewById(R.id.fav_icon);
		pager = (ViewPager) findViewById(R.id.viewpager);
		pager.setAdapter(new ScreenSlidePagerAdapter(getSupportFragmentManager(), list));
		pager.setCurrentItem(getIntent().getIntExtra("position", 0));
		showPage();
		// Added after the first setCurrentItem and showPage, so only later page changes stop the
		// player; the starting page is shown directly.
		pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				stopSong();
				showPage();
			}
		});

		// Only broadcasts sent by this app reach the receiver; onDestroy unregisters it.
		registerReceiver(reviseReceiver, new IntentFilter("click.revice"), RECEIVER_NOT_EXPORTED);

		findViewById(R.id.backarrow).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		play_icon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no player, a tap builds a new one; otherwise it pauses a playing player or
				// resumes a paused one.
				if (mediaPlayer == null) {
					playSong();
				} else if (mediaPlayer.isPlaying()) {
					mediaPlayer.pause();
					play_icon.setImageResource(R.drawable.pause_selected);
				} else {
					mediaPlayer.start();
					play_icon.setImageResource(R.drawable.play_selected);
				}
			}
		});
		findViewById(R.id.stop_icon).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				stopSong();
			}
		});
		findViewById(R.id.repeat_icon).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(MainScreenActivity.this, SetRepeatSong.class),
						REQUEST_REPEAT);
			}
		});
		findViewById(R.id.revise_icon).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveRevisePoint();
			}
		});
		findViewById(R.id.settings_icon).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(MainScreenActivity.this, SettingScreen.class);
				i.putExtra("pos", pager.getCurrentItem());
				startActivity(i);
				// Settings receives the current page, and this screen closes instead of staying
				// beneath it.
				finish();
			}
		});
		fav_icon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An unfinished earlier post is cancelled so its onPostExecute never applies an
				// older value. The new value flips "favorite": "1" becomes "0", and anything else,
				// including no value, becomes "1".
				if (setFavorite != null && setFavorite.getStatus() != AsyncTask.Status.FINISHED)
					setFavorite.cancel(true);
				String newValue = "1".equals(current().get("favorite")) ? "0" : "1";
				// The page index is captured now, so the result lands on the tapped row even if
				// the user pages away meanwhile.
				setFavorite = new SetFavorite(pager.getCurrentItem()).execute(newValue);
			}
		});
		revise_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (mediaPlayer != null)
					mediaPlayer.seekTo((int) Double.parseDouble(reviseDurations.get(position)));
			}
		});
		revise_list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// The point is matched by song name and its mm:ss text, the same form
				// saveRevisePoint stores, and the panel is reloaded afterwards.
				mDb.delteDurations(currentSongName(),
						formatDuration(Double.parseDouble(reviseDurations.get(position))));
				showDurations();
				return true;
			}
		});
		findViewById(R.id.revise_clear).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mDb.cleanUpadteDB();
				showDurations();
			}
		});
	}

	/**
	 * Shows or hides the controls strip; called by a tap on a page's content.
	 */
	public void toggleControls() {
		controls.setVisibility(controls.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
	}

	HashMap<String, String> current() {
		return list.get(pager.getCurrentItem());
	}

	private void showPage() {
		title.setText(current().get("name"));
		fav_icon.setImageResource("1".equals(current().get("favorite")) ? R.drawable.fav_on
				: R.drawable.fav_off);
		if (revise_panel.getVisibility() == View.VISIBLE)
			showDurations();
	}

	private String currentSongName() {
		String url = current().get(audioKeyName);
		// Revise points are keyed by this name; for example, a URL ending in dua.mp3 gives "dua".
		// A row with no URL for the chosen reciter gives an empty name.
		return url == null ? "" : NativeUtils.getSongName(url);
	}

	/**
	 * Truncates to whole seconds before splitting into minutes and seconds. For example, 125400 ms
	 * is 125 s, shown as "02:05". Hours are not split out, so 3600000 ms gives "60:00".
	 */
	static String formatDuration(double millis) {
		int seconds = (int) (millis / 1000);
		return String.format("%02d:%02d", seconds / 60, seconds % 60);
	}

	private void showDurations() {
		ArrayList<String> durations = mDb.getDurations(currentSongName());
		reviseDurations = durations == null ? new ArrayList<String>() : durations;
		ArrayList<String> formatted = new ArrayList<String>();
		for (String duration : reviseDurations) {
			formatted.add(formatDuration(Double.parseDouble(duration)));
		}
		revise_list.setAdapter(new ArrayAdapter<String>(this, R.layout.spinner_text, formatted));
	}

	private void saveRevisePoint() {
		if (mediaPlayer == null) {
			Toast.makeText(this, "Play the prayer to save a revise point", Toast.LENGTH_SHORT).show();
			return;
		}
		double position = mediaPlayer.getCurrentPosition();
		// Stores the position in ms together with its mm:ss text, the song name and the
		// "store_count" preference. The toasts below treat -1 as this prayer's limit reached, 0 as
		// a duplicate, and any other value as saved.
		long row = mDb.insertRecords(position, formatDuration(position),
				currentSongName(), settings.getString("store_count", "0"));
		if (row == -1) {
			Toast.makeText(this, "Revise limit reached for this prayer", Toast.LENGTH_SHORT).show();
		} else if (row == 0) {
			Toast.makeText(this, "This revise point is already saved", Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(this, "Revise point saved", Toast.LENGTH_SHORT).show();
		}
		if (revise_panel.getVisibility() == View.VISIBLE)
			showDurations();
	}

	private void playSong() {
		String songUrl = current().get(audioKeyName);
		if (songUrl == null || songUrl.length() == 0) {
			Toast.makeText(this, "No Song to play, Please change the recitiers in Settings ",
					Toast.LENGTH_SHORT).show();
			return;
		}
		repeatsLeft = totalRepeatCount;
		try {
			// Playback begins only in onPrepared, once prepareAsync has loaded the URL without
			// blocking the main thread; the icon switches straight away.
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setDataSource(songUrl);
			mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					mp.start();
				}
			});
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					// Auto mode repeats until stopped; manual mode plays the chosen count again.
					if (isAutoRepeatMode || repeatsLeft > 0) {
						// For example, a count of 2 plays the prayer three times: the first two
						// completions drop it to 1 and then 0 and restart, and the third
						// completion stops.
						if (!isAutoRepeatMode)
							repeatsLeft--;
						mp.seekTo(0);
						mp.start();
					} else {
						stopSong();
					}
				}
			});
			mediaPlayer.prepareAsync();
			play_icon.setImageResource(R.drawable.play_selected);
		} catch (IOException e) {
			NativeUtils.printLog("play", "playSong " + e.getMessage());
			// setDataSource can throw; stopSong then releases the partly built player so that the
			// next tap starts afresh.
			stopSong();
		}
	}

	private void stopSong() {
		if (mediaPlayer != null) {
			mediaPlayer.release();
			// Setting the field to null is what lets the play button build a new player, and it
			// makes revise taps and saves skip playback.
			mediaPlayer = null;
		}
		play_icon.setImageResource(R.drawable.play_n);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_REPEAT && resultCode == RESULT_OK) {
			totalRepeatCount = data.getIntExtra("TotalrepeatCount", 0);
			isAutoRepeatMode = data.getBooleanExtra("isAutoRepeatMode", false);
			// Refilled here so that a new count applies from the next completion of a song that is
			// already playing.
			repeatsLeft = totalRepeatCount;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Undoes the registration made in onCreate. Releasing the player and cancelling the post
		// keep either of them from calling into a finished screen.
		unregisterReceiver(reviseReceiver);
		stopSong();
		if (setFavorite != null && setFavorite.getStatus() != AsyncTask.Status.FINISHED)
			setFavorite.cancel(true);
	}

	/**
	 * Posts the prayer's new favourite value for this device, then keeps it in "Preflist".
	 */
	public class SetFavorite extends AsyncTask<String, Void, Boolean> {

		int position;
		String value;

		SetFavorite(int position) {
			this.position = position;
		}

		@Override
		protected Boolean doInBackground(String... params) {
			value = params[0];
			ArrayList<String> keys = new ArrayList<String>();
			ArrayList<String> values = new ArrayList<String>();
			keys.add("device_id");
			values.add(NativeUtils.getAndroidID(getApplicationContext()));
			keys.add("id");
			values.add(list.get(position).get("id"));
			keys.add("favorite");
			values.add(value);
			// True only when a body came back, which PostDataHelper returns only for an HTTP 200
			// response.
			return new PostDataHelper(keys, values, getApplicationContext())
					.postData("http://www.prayers-app.example/cpapp/favorite") != null;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				// The row, the stored "Preflist" and the icons change only after the server
				// accepts, so a failed post leaves all three as they were.
				list.get(position).put("favorite", value);
				settings.edit().putString("Preflist", NativeUtils.convertToJson(list).toString()).commit();
				showPage();
			} else {
				Toast.makeText(MainScreenActivity.this, "No Network Please connect and try again",
						Toast.LENGTH_SHORT).show();
			}
		}
	}
}
