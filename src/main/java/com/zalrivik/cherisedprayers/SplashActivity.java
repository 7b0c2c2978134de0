/*
 * Splash screen that, when online, fetches a logo URL and a description in GetImage, shows the
 * logo through Universal Image Loader, fades it in and then opens MainActivity. When the device is
 * offline, the request fails or the logo can't load, it shows the bundled splash icon and the
 * description stored under "descs", then opens MainActivity after about two seconds. The
 * description is stored only after a logo has loaded, so the fallback shows the text from the last
 * fully successful start, or an empty string before there has been one.
 */
package com.zalrivik.cherisedprayers;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrivik.cherisedprayers.utils.NativeUtils;
import com.zalrivik.cherisedprayers.utils.PostDataHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;

import org.json.JSONObject;

public class SplashActivity extends Activity {

	private ProgressDialog pd;
	private AsyncTask<Void, Void, Boolean> getImage;
	ImageView logoImageView;
	DisplayImageOptions options;
	TextView description;
	String txt_desc;
	SharedPreferences settings;
	/**
	 * Shared singleton loader; it is initialised in onCreate before any displayImage call.
	 */
	protected ImageLoader imageLoader = ImageLoader.getInstance();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splashscreen);

		description = (TextView) findViewById(R.id.description);
		description.setText("");

		settings = getSharedPreferences("GoodsTrackPref", Context.MODE_PRIVATE);
		logoImageView = (ImageView) findViewById(R.id.logo);
		// Must come before GetImage can call displayImage, which needs an initialised loader.
		imageLoader.init(ImageLoaderConfiguration.createDefault(this));
		// Memory and disc caching let a logo that was loaded before be shown again without
		// refetching it.
		options = new DisplayImageOptions.Builder().cacheInMemory(true)
				.cacheOnDisc(true).build();
		if (NativeUtils.isDeveiceConnected(getApplicationContext())) {
			if (getImage != null
					&& getImage.getStatus() != AsyncTask.Status.FINISHED) {
				getImage.cancel(true);
			}
			getImage = new GetImage().execute();
		} else {
			// With no connection the splash shows its own icon and the description cached for
			// offline starts, then MainActivity, as after a failed load.
			new GetImage().onPostExecute(false);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (pd != null && pd.isShowing())
			pd.dismiss();

		// Clearing both handles after cancelling drops the references to the dialog and the task.
		pd = null;

		if (getImage != null
				&& getImage.getStatus() != AsyncTask.Status.FINISHED) {
			getImage.cancel(true);
		}

		getImage = null;
	}

	public class GetImage extends AsyncTask<Void, Void, Boolean> {

		String imageUrl;

		@Override
		protected void onPreExecute() {
			pd = new ProgressDialog(SplashActivity.this);
			pd.setMessage("Loading..");
			pd.show();
		}

		@Override
		protected Boolean doInBackground(Void... params) {

			Boolean success;
			try {
				String regResponse = null;
				ArrayList<String> keys = new ArrayList<String>();
				ArrayList<String> values = new ArrayList<String>();
				PostDataHelper pdata = new PostDataHelper(keys, values,
						SplashActivity.this);
				if (isCancelled()) {
					return null;
				} else {
					regResponse = pdata
							.postData("http://www.prayers-service.example/cpapp/splash");

					JSONObject resObj = new JSONObject(regResponse);

					// A reply without "logo" or "description" throws here and reports failure,
					// taking the fallback branch.
					imageUrl = resObj.getString("logo");
					// Stored on the activity so onLoadingComplete can show and cache it.
					txt_desc = resObj.getString("description");

					success = true;
				}
			} catch (Exception e) {
				success = false;
			}
			return success;
		}

		@Override
		protected void onPostExecute(Boolean result) {

			if (pd != null && pd.isShowing())
				pd.dismiss();
			// True only when both values were read from the reply.
			if (result) {
				imageLoader.displayImage(imageUrl, logoImageView, options,
						new SimpleImageLoadingListener() {
							@Override
							public void onLoadingFailed(String imageUri, View view,
									FailReason failReason) {
								// A logo that can't be had takes the failed-load branch.
								onPostExecute(false);
							}

							@Override
							public void onLoadingComplete(String imageUri,
									View view, Bitmap loadedImage) {
								description.setText(txt_desc);
								// Cache the description for offline starts
								settings.edit()
										.putString("descs", txt_desc).commit();
								final Animation anim = AnimationUtils
										.loadAnimation(SplashActivity.this,
												android.R.anim.fade_in);
								logoImageView.startAnimation(anim);
								anim.setAnimationListener(new Animation.AnimationListener() {

									@Override
									public void onAnimationStart(Animation animation) {
									}

									@Override
									public void onAnimationEnd(Animation animation) {
										try {
											// Holds the faded-in logo for 2000 ms before
											// MainActivity replaces the splash.
											Thread.sleep(2000);
											startActivity(new Intent(
													SplashActivity.this,
													MainActivity.class));
											finish();

										} catch (Exception ex) {
										}
									}

									@Override
									public void onAnimationRepeat(Animation animation) {
									}
								});
							}
						});
			} else {
				// Fallback for offline starts, failed requests and failed logo loads alike.
				logoImageView.setImageResource(R.drawable.splash_icon);
				description.setText(settings.getString("descs", ""));
				// The two-second wait runs off the main thread; the finally clause opens
				// MainActivity even if the sleep is interrupted.
				Thread timerThread = new Thread() {
					public void run() {
						try {
							sleep(2000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						} finally {
							startActivity(new Intent(SplashActivity.this,
									MainActivity.class));
							finish();
						}
					}
				};
				timerThread.start();
			}
		}
	}
}
