package com.zalrivik.cherisedprayers.push;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.gms.iid.InstanceIDListenerService;

public class DreamInstanceIDListenerService extends InstanceIDListenerService {

    private static final String TAG = "MyInstanceIDLS";

    /**
     * Called if InstanceID token is updated.
     */
    @Override
    public void onTokenRefresh() {
        // Mark the token as not sent and re-register with our app's server.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        // Clearing the flag first is what lets RegistrationIntentService upload the new token,
        // because it skips the upload while the flag is true.
        pref.edit().putBoolean("sentTokenToServer",false).commit();
        Intent intent = new Intent(this, RegistrationIntentService.class);
        startService(intent);

    }
}
