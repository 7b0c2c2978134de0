/*
 * Drives the repeat picker the way a user would and reads back what it returns. The count is set
 * through the number picker's change listener and a mode radio button is checked. OK must then
 * finish with RESULT_OK and an intent holding TotalrepeatCount and isAutoRepeatMode.
 */
package com.zalrivik.cherisedprayers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.NumberPicker;
import android.widget.RadioGroup;

import com.zalrivik.cherisedprayers.musiclist.SetRepeatSong;

import org.junit.Test;
import org.robolectric.Robolectric;

public class RepeatPickerTest extends AppTestBase {

	static Intent choose(int count, int radio) {
		SetRepeatSong picker = Robolectric.buildActivity(SetRepeatSong.class).setup().get();
		NumberPicker np = picker.findViewById(R.id.numberPicker1);
		// Calling the listener directly hands the activity the value as if the user had scrolled
		// from 0 to count.
		shadowOf(np).getOnValueChangeListener().onValueChange(np, 0, count);
		((RadioGroup) picker.findViewById(R.id.radioselect)).check(radio);
		picker.findViewById(R.id.ok).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		return shadowOf(picker).getResultIntent();
	}

	@Test
	public void manualLabelGivesManualModeOtherwiseAuto() {
		Intent manual = choose(3, R.id.radio_manual);
		assertEquals(3, manual.getIntExtra("TotalrepeatCount", -1));
		assertFalse(manual.getBooleanExtra("isAutoRepeatMode", true));
		// The fallback passed here is false, so a true result proves the auto radio button set the
		// flag.
		assertTrue(choose(2, R.id.radio_auto).getBooleanExtra("isAutoRepeatMode", false));
	}
}
