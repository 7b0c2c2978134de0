/*
 * Lets the user pick a repeat count from 0 to 10 and a manual or automatic mode, then hands both
 * back to the calling activity. OK returns RESULT_OK with the extras "TotalrepeatCount" and
 * "isAutoRepeatMode". Cancel returns RESULT_CANCELED with an empty intent.
 */
package com.zalrivik.cherisedprayers.musiclist;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.zalrivik.cherisedprayers.R;

public class SetRepeatSong extends Activity {

	NumberPicker np;
	private RadioGroup radioselect;
	/**
	 * Set only by the picker listener, so it stays 0 if the picker is never moved.
	 */
	int repeatCount;
	boolean isAutoRepeatMode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setrepeat_song);

		np = (NumberPicker) findViewById(R.id.numberPicker1);

		np.setMinValue(0);
		np.setMaxValue(10);
		// Without wrapping, scrolling stops at 0 and at 10.
		np.setWrapSelectorWheel(false);
		radioselect = (RadioGroup) findViewById(R.id.radioselect);
		np.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {

			@Override
			public void onValueChange(NumberPicker picker, int oldVal,
					int newVal) {
				repeatCount = newVal;
			}
		});
		findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				int selectedId = radioselect.getCheckedRadioButtonId();
				RadioButton radioselect = (RadioButton) findViewById(selectedId);
				String ss = radioselect.getText().toString();
				Intent i = new Intent();
				i.putExtra("TotalrepeatCount", repeatCount);
				// The mode comes from the button label: a label containing "manual" gives false,
				// and any other label gives true.
				if (ss.contains("manual")) {
					i.putExtra("isAutoRepeatMode", false);
				} else {
					i.putExtra("isAutoRepeatMode", true);
					// The count has already been put into the intent, so this reset does not
					// change the returned value.
					np.setValue(0);
				}
				setResult(RESULT_OK, i);
				finish();
			}
		});
		findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent i = new Intent();
				setResult(RESULT_CANCELED, i);
				finish();
			}
		});
	}
}
