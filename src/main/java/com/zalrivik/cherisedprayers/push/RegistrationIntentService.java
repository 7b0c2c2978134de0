/*
 * Obtains a GCM token from InstanceID and registers it with the app's server unless the
 * "sentTokenToServer" preference says it was already sent. onHandleIntent fetches the token on the
 * service's worker thread and passes it to sendRegistrationToServer. That method posts
 * device_token and device_id in a background task. Only when the reply parses as JSON holding a
 * "response" object does it set the flag true and store the token with the app version code. A
 * failure while fetching the token resets the flag to false, so a later run posts again.
 */
package com.zalrivik.cherisedprayers.push;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.zalrivik.cherisedprayers.utils.NativeUtils;
import com.zalrivik.cherisedprayers.utils.PostDataHelper;
import com.google.android.gms.iid.InstanceID;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class RegistrationIntentService extends IntentService {
    private static final String TAG = "gcm";
    private String SENDER_ID = "YOUR_SENDER_ID";
    SharedPreferences sharedPreferences;

    public RegistrationIntentService() {
        super(TAG);
    }

    public static final String EXTRA_MESSAGE = "message";
    public static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "appVersion";

    @Override
    protected void onHandleIntent(Intent intent) {

        // Set here because sendRegistrationToServer and storeRegistrationId both read this field,
        // so it must be assigned before either of them runs.
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        try {
            InstanceID instanceID = InstanceID.getInstance(this);
            // This is a blocking call, and it runs on the IntentService worker thread rather than
            // the main thread.
            String token = instanceID.getToken(SENDER_ID, "GCM",
                    null);


            Log.i(TAG, "GCM Registration Token received");

            sendRegistrationToServer(token);
        } catch (Exception e) {
            e.printStackTrace();
            NativeUtils.printLog(TAG, "error at Instance " + e.getLocalizedMessage());
            // Clearing the flag means the next run of onHandleIntent will post the token again.
            sharedPreferences.edit().putBoolean("sentTokenToServer", false).commit();
        }
    }

    private void sendRegistrationToServer(String token) {
        NativeUtils.printLog(TAG,
                "is token saved-  " + sharedPreferences.getBoolean("sentTokenToServer", false));
        // The flag defaults to false, so a first run with no stored value always posts the token.
        if (!sharedPreferences.getBoolean("sentTokenToServer", false)) {

            new AsyncTask<String, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(String... params) {
                    ArrayList<String> keys = new ArrayList<>();
                    ArrayList<String> values = new ArrayList<>();


                    // Names and values are added in matching order, so each key index lines up
                    // with its value.
                    keys.add("device_token");
                    values.add(token);
                    keys.add("device_id");
                    values.add(NativeUtils.getAndroidID(getApplicationContext()));
                    PostDataHelper pdata = new PostDataHelper(keys, values,
                            getApplicationContext());
                    String regResponse = pdata.postData(NativeUtils.PUSH_REGISTER);

                    NativeUtils.printLog(TAG, "response " + regResponse);
                    JSONObject responseobj = null;
                    try {
                        // Success is judged only by the reply being JSON with a "response" object;
                        // its contents are not checked. If parsing throws JSONException, the flag
                        // stays false and nothing is stored.
                        responseobj = new JSONObject(regResponse).getJSONObject("response");
                        NativeUtils.printLog(TAG, "responseobj " + responseobj);

                        NativeUtils.printLog(TAG, "success ");

                        // commit writes synchronously, so the flag is persisted before
                        // storeRegistrationId runs.
                        sharedPreferences.edit().putBoolean("sentTokenToServer", true).commit();
                        NativeUtils.printLog(
                                TAG,
                                "check again token saved-  "
                                        + sharedPreferences.getBoolean("sentTokenToServer",
                                        false));
                        // Registration IDs are saved in Shared Preferences.
                        storeRegistrationId(getApplicationContext(), token);

                    } catch (JSONException e) {
                        e.printStackTrace();
                        NativeUtils.printLog(TAG, "error" + e.getLocalizedMessage());
                    }
                    return null;
                }
            }.execute(token);
        }
    }

    private void storeRegistrationId(Context context, String regId) {

        // Reads the version code from getAppVersion, which throws RuntimeException if the package
        // lookup fails.
        int appVersion = getAppVersion(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        editor.commit();
        // The token is kept in two places: under PROPERTY_REG_ID in the default preferences, and
        // under NativeUtils.PushToken in the private "GoodsTrackPref" file, where "reg" is also
        // set to "Second".
        SharedPreferences settings = context.getSharedPreferences("GoodsTrackPref",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor settingsEditor = settings.edit();
        settingsEditor.putString(NativeUtils.PushToken, regId);
        settingsEditor.putString("reg", "Second");
        settingsEditor.commit();
    }

    /**
     * @return Application's version code from the {@code PackageManager}.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Wraps the checked exception so callers need no try/catch; the lookup uses the app's
            // own package name.
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

}
