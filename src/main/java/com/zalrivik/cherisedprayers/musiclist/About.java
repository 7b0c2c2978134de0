/*
 * Shows an about screen. Text and an optional image come from the launching intent. A background
 * task then posts to the settings endpoint and, if the response parses, replaces the text with its
 * "about" value and caches it in shared preferences. onCreate starts GetAbout, and onDestroy uses
 * the shared getAbout handle and pd dialog to cancel a running fetch and close the dialog. The ok
 * button returns RESULT_OK, while the back arrow just finishes.
 */
package com.zalrivik.cherisedprayers.musiclist;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrivik.cherisedprayers.R;
import com.zalrivik.cherisedprayers.utils.PostDataHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.ArrayList;

import org.json.JSONObject;

public class About extends Activity {

	SharedPreferences settings;
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	TextView abouttxt;
	DisplayImageOptions options;

	ImageView about_image;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);

		abouttxt = (TextView)findViewById(R.id.abouttxt);
		about_image = (ImageView)findViewById(R.id.about_image);

		TextView title = (TextView) findViewById(R.id.title);

		// The title keeps its layout text unless the caller passes a SETTITLE extra.
		String setTitle = getIntent().getStringExtra("SETTITLE");
		if(setTitle != null){
			title.setText(setTitle);
		}

		settings = getSharedPreferences("GoodsTrackPref", MODE_PRIVATE);

		//to draw images
		imageLoader.init(ImageLoaderConfiguration.createDefault(this));
		// Images are cached in memory and on disk and drawn with corners rounded by 8 pixels.
		options = new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.cacheOnDisc(true)
				.displayer(new RoundedBitmapDisplayer(8))
				.build();

		String aboutText = getIntent().getStringExtra("about");

		String st_about_image = getIntent().getStringExtra("about_image");

		// Finishing here without setResult gives the caller Android's default RESULT_CANCELED,
		// unlike the ok button below.
		findViewById(R.id.backarrow).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// The image view is made visible only when an about_image URL was passed.
		if(st_about_image!=null){
			about_image.setVisibility(View.VISIBLE);
			imageLoader.displayImage(st_about_image, about_image, options);
		}

		// This intent text stays on screen when the fetch fails, because onPostExecute overwrites
		// it only with a non-null result.
		abouttxt.setText(aboutText);

		findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {


				Intent i = new Intent();

				setResult(RESULT_OK, i);
				finish();
			}
		});

		// An unfinished earlier task is cancelled before a new one starts, so two fetches do not
		// share the one progress dialog.
		if (getAbout != null && getAbout.getStatus() != AsyncTask.Status.FINISHED) {
			getAbout.cancel(true);
		}
		getAbout = new GetAbout().execute(false);
	}

	private AsyncTask<Boolean, Void, String> getAbout;
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A cancelled task runs onCancelled instead of onPostExecute, so it will not touch this
		// destroyed activity's views; the dialog is dismissed so it is not left on a window that
		// is gone.
		if (getAbout != null && getAbout.getStatus() != AsyncTask.Status.FINISHED)
			getAbout.cancel(true);
		if (pd != null && pd.isShowing()) {
			pd.dismiss();
		}
	}

	private ProgressDialog pd;
	public class GetAbout extends AsyncTask<Boolean, Void, String> {

		boolean showPopupNow;

		@Override
		protected void onPreExecute() {
			pd = new ProgressDialog(About.this);
			pd.setMessage("Loading..");
			pd.show();
		}

		@Override
		protected String doInBackground(Boolean... params) {
			String getResponse = null;
			showPopupNow = params[0];
			try {
				ArrayList<String> keys = new ArrayList<String>();
				ArrayList<String> values = new ArrayList<String>();
				// The request carries no parameters: both the key list and the value list are
				// empty.
				PostDataHelper pdata = new PostDataHelper(keys, values, getApplicationContext());
				if (isCancelled())
					return null;

				String regResponse = pdata
						.postData("http://api.prayerapp.example/cpapp/settings");
				// Any failure in the post or the parse, such as a null response or a missing
				// "about" key, falls into the catch below and leaves the result null.
				JSONObject jsonObj = new JSONObject(regResponse);
				String about = jsonObj.getString("about");
				// The fetched text is also saved under the "about" key; commit writes
				// synchronously, here on the background thread.
				settings.edit().putString("about", about).commit();
				getResponse = about;
			} catch (Exception exp) {
				exp.printStackTrace();
			}
			return getResponse;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (pd != null && pd.isShowing())
				pd.dismiss();
			if (result != null) {
				abouttxt.setText(result);
			}
		}
	}
}
