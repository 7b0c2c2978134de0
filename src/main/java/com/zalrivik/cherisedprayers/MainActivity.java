package com.zalrivik.cherisedprayers;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.zalrivik.cherisedprayers.push.RegistrationIntentService;

/**
 * The main screen: SlidingFragment's tabs and side panel. Opening it registers for push messages.
 */
public class MainActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(android.R.id.content, new SlidingFragment()).commit();
		}
		startService(new Intent(this, RegistrationIntentService.class));
	}
}
