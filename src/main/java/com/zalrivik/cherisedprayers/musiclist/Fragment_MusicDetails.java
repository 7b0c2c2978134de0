/*
 * Renders one prayer page by index. newInstance stores the index, onCreate reads it back, and
 * onCreateView looks that index up in a list decoded from the "Preflist" preference. Arabic is
 * shown either as a remote image sized from img_height or as text in a bundled font, followed by
 * the translation for the chosen language and its transliteration, coloured and sized from other
 * preferences. Tapping the root sends a "click.revice" broadcast, while tapping the content asks
 * the host MainScreenActivity to toggle its controls.
 */
package com.zalrivik.cherisedprayers.musiclist;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalrivik.cherisedprayers.R;
import com.zalrivik.cherisedprayers.utils.NativeUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.ArrayList;
import java.util.HashMap;

public class Fragment_MusicDetails extends Fragment{

	private int mNum;
	SharedPreferences settings;
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	DisplayImageOptions options;

	/**
	 * The index goes through the arguments Bundle so it survives the system recreating the
	 * fragment.
	 */
	public static Fragment_MusicDetails newInstance(int pos) {
		Fragment_MusicDetails fragment = new Fragment_MusicDetails();
		Bundle args = new Bundle();
		args.putInt("pos", pos);
		fragment.setArguments(args);
		NativeUtils.printLog("ccc", "Frag "+ pos);
		return fragment;
	}

	public void showRevise()
	{
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Falls back to page 0 if no pos argument was set.
		mNum = getArguments().getInt("pos", 0);

		// The shared ImageLoader is set up with default configuration; images are then cached in
		// memory and on disk with corners rounded by 8 pixels.
		imageLoader.init(ImageLoaderConfiguration.createDefault(getActivity()));
		options = new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.cacheOnDisc(true)
				.displayer(new RoundedBitmapDisplayer(8))
				.build();

		NativeUtils.printLog("ttt", "onCreate "+ mNum);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The last two arguments ensure LayoutParams are inflated
		// properly.
		NativeUtils.printLog("ccc", "onCreate vew "+ mNum);

		ViewGroup rootView = (ViewGroup) inflater.inflate(
				R.layout.fragment_slide_page, container, false);

		rootView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NativeUtils.printLog("ttt", "Fragment clicked");
				// Any receiver registered for the "click.revice" action gets this broadcast; the
				// fragment itself does not listen for it.
				getActivity().sendBroadcast(new Intent("click.revice"));
			}
		});

		LinearLayout content = (LinearLayout)rootView.findViewById(R.id.content);
		TextView title = (TextView)rootView.findViewById(R.id.title);

		content.setOnClickListener(new View.OnClickListener() {

			// The cast needs the host activity to be MainScreenActivity; any other host throws
			// ClassCastException on this tap.
			@Override
			public void onClick(View v) {
				NativeUtils.printLog("ttt", "Fragment clicked");
				((MainScreenActivity)getActivity()).toggleControls();
			}
		});

		settings = getActivity().getSharedPreferences("GoodsTrackPref", Context.MODE_PRIVATE);

		// Text size defaults to 28 and is applied only to the Arabic text below.
		int textSize = settings.getInt("fSize", 28);
		// The list is decoded on every view creation, and each list.get(mNum) below throws
		// IndexOutOfBoundsException unless the stored list has more than mNum entries.
		ArrayList<HashMap<String, String>> list = NativeUtils.convertToArrayList(settings.getString("Preflist", ""));

		TextView tran_title = (TextView)rootView.findViewById(R.id.tran_title);
		TextView arabic_txt = (TextView)rootView.findViewById(R.id.arabic_txt);
		TextView trans_txt = (TextView)rootView.findViewById(R.id.trans_txt);
		ImageView arabic_image = (ImageView) rootView.findViewById(R.id.arabic_image);
		TextView tranlit_txt = (TextView)rootView.findViewById(R.id.tranlit_txt);
		TextView tranlit_arabic_txt = (TextView)rootView.findViewById(R.id.tranlit_arabic_txt);
		LinearLayout layout= (LinearLayout)rootView.findViewById(R.id.translit_container);

		String translation = settings.getString("sel_lan", "English");
		NativeUtils.printLog("ttt", "translation "+translation);
		String selected_color = settings.getString("sel_colors", "#4b4d4f");
		NativeUtils.printLog("ttt", "selected_color "+selected_color);

		
		// The image branch is taken only when arabic_image exists and is non-empty; a missing or
		// empty value falls back to Arabic text.
		if (list.get(mNum).containsKey("arabic_image") && !list.get(mNum).get("arabic_image").isEmpty()) {

			arabic_txt.setVisibility(View.GONE);
			arabic_image.setVisibility(View.VISIBLE);
			imageLoader.displayImage(list.get(mNum).get("arabic_image"), arabic_image, options);


			// img_height must be an integer string in dp; anything else makes Integer.valueOf
			// throw NumberFormatException.
			int ht=Integer.valueOf(list.get(mNum).get("img_height"));

			DisplayMetrics metrics = new DisplayMetrics();
			getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

			NativeUtils.getDPI(ht, metrics);

			// applyDimension multiplies dp by the screen density, so at density 2.0 an img_height
			// of 300 becomes 600 px and the image height is set to 620.
			int heightPx=(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
					ht, getResources().getDisplayMetrics()
					);
			// Layout heights are in pixels, so the dp value is scaled first. For example,
			// img_height "300" gives a 320 px tall image at density 1.
			arabic_image.getLayoutParams().height = heightPx+20;
			// The layout params were changed in place, so a new layout pass is requested for the
			// height to take effect.
			arabic_image.requestLayout();
		}
		else
		{
			arabic_txt.setVisibility(View.VISIBLE);
			arabic_txt.setText(list.get(mNum).get("Arabic"));
			String fontName = "noorehidayat.ttf";
			// The typeface is loaded from assets/fonts each time a view is created.
			Typeface myTypeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/" + fontName);
			arabic_txt.setTypeface(myTypeface);

			arabic_image.setVisibility(View.GONE);
		}
	

		tranlit_arabic_txt.setVisibility(View.GONE);
		// Language names double as keys: with "English" selected, the translation is read from
		// "English" and its transliteration from "English_l".
		if(list.get(mNum).containsKey(translation))
		{
			trans_txt.setVisibility(View.VISIBLE);
			tranlit_txt.setVisibility(View.VISIBLE);

			trans_txt.setText(list.get(mNum).get(translation));
			tranlit_txt.setText(list.get(mNum).get(translation+"_l"));

		}
		else
		{
			// With no translation for the chosen language, both texts are hidden and cleared.
			trans_txt.setVisibility(View.GONE);
			tranlit_txt.setVisibility(View.GONE);
			trans_txt.setText("");
			tranlit_txt.setText("");
		}

		// sel_colors must be parseable by Color.parseColor; "#4b4d4f" is used when none is stored.
		trans_txt.setTextColor(Color.parseColor(selected_color));
		arabic_txt.setTextColor(Color.parseColor(selected_color));
		tranlit_txt.setTextColor(Color.parseColor(selected_color));

		boolean isTransliterationChecked = settings.getBoolean("sel_translit", false);
		NativeUtils.printLog("ttt", "isTransliterationChecked"+isTransliterationChecked);
		// The transliteration setting decides last and overrides the visibility set above. When it
		// is off, the transliteration stays hidden even if a translation exists. When it is on,
		// the transliteration view shows, empty, even for a missing language.
		if(isTransliterationChecked)
		{
			tranlit_txt.setVisibility(View.VISIBLE);
			tran_title.setVisibility(View.VISIBLE);
		}
		else
		{
			tranlit_txt.setVisibility(View.GONE);
			tran_title.setVisibility(View.GONE);
		}

		NativeUtils.printLog("ccc", "new size "+textSize);
		// The int is taken in scaled pixels (sp), the unit TextView.setTextSize uses by default.
		arabic_txt.setTextSize(textSize);
		title.setText(list.get(mNum).get("name"));
		return rootView;
	}

}
