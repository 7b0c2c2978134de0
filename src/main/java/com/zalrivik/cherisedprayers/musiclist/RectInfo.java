/*
 * Shows one prayer's image, name and description, all taken from intent extras, and plays its
 * audio. On play, the handler rescans a folder on external storage for a file named after the
 * song. If the file is there, it is played from disk at once; if not, the audio extra is streamed
 * behind a buffering dialog. A single MediaPlayer built in onCreate is reused for every play. The
 * progress dialog field is shared by the click handler, playSong and the player callbacks, and the
 * player is released on the back arrow, back press or destroy.
 */
package com.zalrivik.cherisedprayers.musiclist;

import android.app.Activity;
import android.app.ProgressDialog;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrivik.cherisedprayers.R;
import com.zalrivik.cherisedprayers.utils.NativeUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;

public class RectInfo extends Activity implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener {

	ImageView about_image;
	String songPath;
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	ImageView play, stop;
	MediaPlayer mPlayer;
	DisplayImageOptions options;
	/**
	 * Rebuilt from the folder listing on every play tap, so files that appear after onCreate are
	 * still found.
	 */
	HashSet<String> downloadedSongsNames = new HashSet<String>();
	/**
	 * Base name for local lookup; the file must be named this plus ".mp3".
	 */
	String songAudioName;
	private ProgressDialog pd;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rect_info);
		about_image = (ImageView) findViewById(R.id.about_image);

		String rec_image = getIntent().getStringExtra("image");
		String rec_name = getIntent().getStringExtra("name");
		String rec_des = getIntent().getStringExtra("description");
		songPath = getIntent().getStringExtra("audio");
		songAudioName = NativeUtils.getSongName(songPath);
		TextView abouttxt = (TextView) findViewById(R.id.abouttxt);
		play = (ImageView) findViewById(R.id.play);

		TextView title = (TextView) findViewById(R.id.title);
		title.setText(rec_name);

		stop = (ImageView) findViewById(R.id.stop);

		abouttxt.setText(rec_des);
		// The singleton loader must be initialised before displayImage is called below.
		imageLoader.init(ImageLoaderConfiguration.createDefault(this));
		options = new DisplayImageOptions.Builder().cacheInMemory(true)
				.cacheOnDisc(true)
				.displayer(new RoundedBitmapDisplayer(8)).build();
		// Created once and reused; playSong resets it before each new source, so it moves back to
		// idle after a play or a stop.
		mPlayer = new MediaPlayer();
		// The view is made visible only when an image extra is given; otherwise it keeps the
		// visibility set by the layout.
		if (rec_image != null) {
			about_image.setVisibility(View.VISIBLE);
			imageLoader.displayImage(rec_image, about_image, options);
		}
		findViewById(R.id.backarrow).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						// The dialog is dismissed before the activity finishes so it does not stay
						// attached to a finished window.
						if (pd != null && pd.isShowing())
							pd.dismiss();
						if (mPlayer != null)
							mPlayer.release();
						finish();
					}
				});
		stop.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Play is disabled on each tap, so stop is the only control here that enables it
				// again.
				play.setEnabled(true);
				if (mPlayer != null && mPlayer.isPlaying()) {
					mPlayer.stop();
					play.setBackgroundResource(R.drawable.ic_action_play);
				}
			}
		});
		play.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Disabled so repeated taps cannot restart loading while a song is prepared or
				// playing.
				play.setEnabled(false);
				play.setBackgroundResource(R.drawable.ic_action_play_red);
				// The folder is rescanned before the lookup so the check sees the current files.
				queryAllDownLoadedSongs();
				if (mPlayer != null && mPlayer.isLooping())
					mPlayer.stop();
				// For example, songAudioName "morning" matches only when the folder lists
				// "morning.mp3".
				boolean isAlreadyDownloaded = downloadedSongsNames
						.contains(songAudioName + ".mp3");
				if (isAlreadyDownloaded) {
					NativeUtils.printLog("play", "Play already downloaded");
					// Built as the external storage root followed by
					// /CherishedPrayersMP3/morning.mp3 in that example.
					String sPath = Environment.getExternalStorageDirectory()
							.getAbsolutePath()
							+ "/CherishedPrayersMP3/"
							+ songAudioName
							+ ".mp3";
					File sFile = new File(sPath);
					String cPath = sFile.getAbsolutePath();
					playSong(cPath, true);
				} else {
					// The dialog cannot be cancelled by the user. Only onPrepared, onCompletion, a
					// failed stream setup, the back arrow or back press dismiss it.
					pd = new ProgressDialog(RectInfo.this);
					pd.setCancelable(false);
					pd.setMessage("Buffering.....");
					pd.show();
					playSong(songPath, false);
				}
			}
		});
	}

	/**
	 * Creates the folder when it is missing, so a fresh folder lists as empty. A null listing
	 * leaves the set empty, and the song then streams.
	 */
	private void queryAllDownLoadedSongs() {
		downloadedSongsNames = new HashSet<String>();
		File file = new File(Environment.getExternalStorageDirectory()
				.getAbsolutePath() + "/CherishedPrayersMP3");
		if (!file.exists()) {
			file.mkdirs();
		}
		NativeUtils.printLog("fb", " file " + file.getAbsolutePath());

		File[] list = file.listFiles();
		if (list != null) {
			for (int i = 0; i < list.length; i++) {
				downloadedSongsNames.add(list[i].getName());
			}
		}
		NativeUtils.printLog("play", "final downloaded list  "
				+ downloadedSongsNames.toString());
	}

	/**
	 * Local files are prepared synchronously and started at once. URLs are prepared
	 * asynchronously, and onPrepared starts them, so the UI thread never waits on the network.
	 * Every failure is logged; a failed stream setup also dismisses the buffering dialog.
	 */
	public void playSong(final String songURL, boolean isDownloaded) {

		if (isDownloaded) {
			try {
				// A synchronous prepare blocks until the file is ready, so start can follow it
				// directly.
				mPlayer.reset();
				mPlayer.setDataSource(songURL);
				mPlayer.prepare();
				mPlayer.start();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				NativeUtils.printLog("play", "IllegalArgumentException"
						+ e.getLocalizedMessage());
			} catch (IllegalStateException e) {
				e.printStackTrace();
				NativeUtils.printLog("play", "IllegalStateException"
						+ e.getLocalizedMessage());
			} catch (IOException e) {
				e.printStackTrace();
				NativeUtils.printLog("play", "IOException"
						+ e.getLocalizedMessage());
			} catch (Exception e) {
				e.printStackTrace();
				NativeUtils.printLog("play", "Exception"
						+ e.getLocalizedMessage());

			}
		} else {
			try {
				NativeUtils.printLog("play", "Play OnLine");
				mPlayer.reset();
				// The stream type has to be set before prepare for it to take effect.
				mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mPlayer.setOnPreparedListener(this);
				mPlayer.setOnErrorListener(this);
				// An unhandled error ends in onCompletion, which dismisses the dialog.
				mPlayer.setOnCompletionListener(this);
				mPlayer.setDataSource(songURL);
				// Returns at once; onPrepared later dismisses the dialog and starts playback.
				mPlayer.prepareAsync();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				NativeUtils.printLog("play", "IllegalArgumentException"
						+ e.getLocalizedMessage());
				if (pd != null && pd.isShowing())
					pd.dismiss();
			} catch (IllegalStateException e) {
				e.printStackTrace();
				NativeUtils.printLog("play", "IllegalStateException"
						+ e.getLocalizedMessage());
				if (pd != null && pd.isShowing())
					pd.dismiss();
			} catch (IOException e) {
				e.printStackTrace();
				NativeUtils.printLog("play", "IOException"
						+ e.getLocalizedMessage());
				if (pd != null && pd.isShowing())
					pd.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
				NativeUtils.printLog("play", "Exception"
						+ e.getLocalizedMessage());
				if (pd != null && pd.isShowing())
					pd.dismiss();

			}
		}

	}

	@Override
	public void onCompletion(MediaPlayer arg0) {
		if (pd != null && pd.isShowing())
			pd.dismiss();
	}

	@Override
	public boolean onError(MediaPlayer arg0, int arg1, int arg2) {
		return false;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		if (pd != null && pd.isShowing())
			pd.dismiss();
		// Start is only valid after preparation, which is why it happens here and not in playSong.
		mp.start();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Frees the player's native resources when the activity is torn down.
		if (mPlayer != null)
			mPlayer.release();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		if (pd != null && pd.isShowing())
			pd.dismiss();
		if (mPlayer != null)
			mPlayer.release();
		finish();
	}
}
