/*
 * Hosts a tabbed ViewPager with a slide-out side panel whose entries open favourites, settings, an
 * About screen or a share chooser, plus a search button. The About and Share entries both start
 * GetAbout, a background request whose JSON reply supplies "about", "app_content" and
 * "about_image". Its two Boolean parameters pick which text comes back and whether
 * shareOrShowAbout opens the About activity or a share chooser. The fields pd and getAbout are
 * shared by the click handlers, the task and onDestroy, so a new click or leaving the screen
 * cancels an unfinished request before it can deliver. The panel is opened and closed by toggling
 * slide_panel and root together.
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
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrivik.cherisedprayers.musiclist.About;
import com.zalrivik.cherisedprayers.musiclist.SettingScreen;
import com.zalrivik.cherisedprayers.utils.NativeUtils;
import com.zalrivik.cherisedprayers.utils.PostDataHelper;

import java.util.ArrayList;

import org.json.JSONObject;

public class SlidingFragment extends Fragment {
	private ViewPager mViewPager;
	private SlidingTabLayout mSlidingTabLayout;
	ImageView show_side_tabs, show_search, close_slide_panel;
	RelativeLayout slide_panel;
	TextView slide_fav, slide_about, slide_settings, slide_share;
	private ProgressDialog pd;
	/**
	 * Handle of the latest About or Share request, kept so a later click or onDestroy can cancel
	 * it while it is unfinished.
	 */
	private AsyncTask<Boolean, Void, String> getAbout;
	FrameLayout root;
	/**
	 * Written by GetAbout on its background thread and read by shareOrShowAbout after the task
	 * completes, so it holds the image from the latest successful reply.
	 */
	String about_image;
	SharedPreferences settings;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Only read by the settings handler, where its "sel_lan" value is logged.
		settings = getActivity().getSharedPreferences("GoodsTrackPref",
				Context.MODE_PRIVATE);
		return inflater.inflate(R.layout.fragment_sample, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// setUpPager must run first: setUpTabColor uses mSlidingTabLayout, which is assigned
		// there, and would hit a null reference otherwise.
		setUpPager(view);
		setUpTabColor();
	}

	void setUpPager(View view) {
		mViewPager = (ViewPager) view.findViewById(R.id.viewpager);
		root = (FrameLayout) view.findViewById(R.id.root);
		// Attach the adapter to the View Pager.
		mViewPager.setAdapter(new TabsPagerAdapter(getActivity()
				.getSupportFragmentManager()));

		// Keeps up to four pages on each side of the current one alive, so swiping between tabs
		// does not rebuild their fragments.
		mViewPager.setOffscreenPageLimit(4);
		mSlidingTabLayout = (SlidingTabLayout) view
				.findViewById(R.id.sliding_tabs);
		// Give the SlidingTabLayout the ViewPager.
		mSlidingTabLayout.setViewPager(mViewPager);
		show_side_tabs = (ImageView) view.findViewById(R.id.show_side_tabs);
		show_search = (ImageView) view.findViewById(R.id.show_search);
		close_slide_panel = (ImageView) view
				.findViewById(R.id.close_slide_panel);
		slide_panel = (RelativeLayout) view.findViewById(R.id.slide_panel);
		slide_fav = (TextView) view.findViewById(R.id.slide_fav);
		slide_about = (TextView) view.findViewById(R.id.slide_about);
		slide_settings = (TextView) view.findViewById(R.id.slide_settings);
		slide_share = (TextView) view.findViewById(R.id.slide_share);

		slide_about.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				slide_panel.setVisibility(View.GONE);
				root.setVisibility(View.GONE);
				// Cancelling an unfinished request means its result never reaches
				// shareOrShowAbout, so only the newest click opens anything.
				if (getAbout != null
						&& getAbout.getStatus() != AsyncTask.Status.FINISHED) {
					getAbout.cancel(true);
				}
				// (true, false) asks for the "about" text and routes it to the About screen.
				getAbout = new GetAbout().execute(true, false);

			}
		});

		
		  slide_settings.setOnClickListener(new View.OnClickListener() {
			  @Override 
			  public void onClick(View v) {
				  slide_panel.setVisibility(View.GONE); root.setVisibility(View.GONE);
				  // The stored language, or "None" if unset, is only logged here.
				  String Selected_lan=settings.getString("sel_lan","None"); 
				  NativeUtils.printLog("ttt", "in Main "+Selected_lan); 
				  Intent i = new Intent(getActivity(),SettingScreen.class); 
				  i.putExtra("finishOnBackPress",true); 
				  startActivity(i);
				  // Finishing the host right after the start leaves the settings screen in its
				  // place on the back stack.
				  getActivity().finish(); 
			  }
		  });
		 
		show_side_tabs.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				slide_panel.setVisibility(View.VISIBLE);
				root.setVisibility(View.VISIBLE);
			}
		});
		slide_share.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				slide_panel.setVisibility(View.GONE);
				root.setVisibility(View.GONE);
				if (getAbout != null
						&& getAbout.getStatus() != AsyncTask.Status.FINISHED) {
					getAbout.cancel(true);
				}
				// (false, true) makes the task swap in "app_content" for "about", and with
				// isShowAbout false the text goes to the share chooser.
				getAbout = new GetAbout().execute(false, true);

			}
		});

		slide_fav.setOnClickListener(new View.OnClickListener() {
			@SuppressLint("NewApi")
			@Override
			public void onClick(View v) {
				slide_panel.setVisibility(View.GONE);
				root.setVisibility(View.GONE);
				// Check_OSVersion guards the ActivityOptions animation call, which is why the
				// NewApi lint is suppressed; both branches open FavoriteList and finish the host.
				if (NativeUtils.Check_OSVersion()) {
					Bundle translateBundle = ActivityOptions
							.makeCustomAnimation(getActivity(),
									android.R.anim.fade_in,
									android.R.anim.fade_out).toBundle();

					getActivity().startActivity(
							new Intent(getActivity(), FavoriteList.class),
							translateBundle);
					getActivity().finish();
				} else {
					startActivity(new Intent(getActivity(), FavoriteList.class));
					getActivity().finish();
				}
			}
		});

		// Swiping the open panel to the left closes it the same way the close button does.
		slide_panel.setOnTouchListener(new OnSwipeTouchListener(getActivity()) {
			@Override
			public void onSwipeLeft() { // on swipe left
				slide_panel.setVisibility(View.GONE);
				root.setVisibility(View.GONE);
			}

		});
		close_slide_panel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				slide_panel.setVisibility(View.GONE);
				root.setVisibility(View.GONE);
			}
		});
		show_search.setOnClickListener(new View.OnClickListener() {
			@SuppressLint("NewApi")
			@Override
			public void onClick(View v) {
				// Unlike favourites, search opens on top without finishing the host, so back
				// returns here.
				if (NativeUtils.Check_OSVersion()) {
					Bundle translateBundle = ActivityOptions
							.makeCustomAnimation(getActivity(),
									android.R.anim.fade_in,
									android.R.anim.fade_out).toBundle();
					getActivity().startActivity(
							new Intent(getActivity(), SearchPrayers.class),
							translateBundle);
				} else {
					startActivity(new Intent(getActivity(), SearchPrayers.class));
				}
			}
		});

	}

	/**
	 * Called from onPostExecute on the UI thread, and only with a non-null send_content.
	 */
	private void shareOrShowAbout(String send_content, boolean isShowAbout) {
		if (isShowAbout) {
			Intent i = new Intent(getActivity(), About.class);
			i.putExtra("about", send_content);
			i.putExtra("about_image", about_image);
			startActivity(i);
		} else {
			Intent share = new Intent(Intent.ACTION_SEND);
			share.setType("text/plain");
			share.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			share.putExtra(Intent.EXTRA_SUBJECT, "Muslim Cherished Prayers");
			share.putExtra(Intent.EXTRA_TEXT, send_content);
			startActivity(Intent.createChooser(share, "Choose Share"));
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// A cancelled GetAbout never reaches onPostExecute, so nothing starts from a gone screen.
		if (getAbout != null && getAbout.getStatus() != AsyncTask.Status.FINISHED)
			getAbout.cancel(true);
		if (pd != null && pd.isShowing())
			pd.dismiss();
	}

	/**
	 * Every tab gets the same indicator and divider colours, whatever its position.
	 */
	void setUpTabColor() {
		mSlidingTabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {

			@Override
			public int getIndicatorColor(int position) {
				return getResources().getColor(R.color.header_blue);
			}

			@Override
			public int getDividerColor(int position) {
				return getResources().getColor(android.R.color.white);
			}
		});
	}

	// params[0]: show the about screen, params[1]: share the app content
	public class GetAbout extends AsyncTask<Boolean, Void, String> {

		/**
		 * Set in doInBackground from params[0] and read in onPostExecute to choose About or Share.
		 */
		boolean isShowAbout;

		@Override
		protected void onPreExecute() {
			pd = new ProgressDialog(getActivity());
			pd.setMessage("Loading..");
			pd.show();
		}

		@Override
		protected String doInBackground(Boolean... params) {

			// Callers pass two values; params[0] picks the destination and params[1] picks the
			// text.
			isShowAbout = params[0];

			String regResponse = null;
			String send_content = "";
			ArrayList<String> keys = new ArrayList<String>();
			ArrayList<String> values = new ArrayList<String>();
			try {
				PostDataHelper pdata = new PostDataHelper(keys, values,
						getActivity());
				// A task cancelled before the request starts returns without touching the network.
				if (isCancelled()) {
					return null;
				} else {
					regResponse = pdata
							.postData("http://www.prayers-service.example/cpapp/settings");

					// A missing key, an unparseable reply or a network error lands in the catch
					// and yields null, so nothing opens.
					JSONObject root = new JSONObject(regResponse);
					send_content = root.getString("about");
					String app_content = root.getString("app_content");
                     about_image=root.getString("about_image");
					// For a share the app content replaces the about text, but about_image is
					// still updated from the reply.
					if (params[1]) {
						send_content = app_content;
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
				send_content = null;
			}
			return send_content;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			if (pd != null && pd.isShowing())
				pd.dismiss();

			// On a null result only the dialog is dismissed.
			if (result != null)
				shareOrShowAbout(result, isShowAbout);

		}
	}
}
