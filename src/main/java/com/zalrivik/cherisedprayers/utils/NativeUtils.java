package com.zalrivik.cherisedprayers.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Helpers shared by the screens: logging, connectivity, the device id, the "Preflist" JSON round
 * trip and the push URLs of the prayer service.
 */
public class NativeUtils {

	public static final String PUSH_REGISTER = "http://www.prayers-service.example/cpapp/register";
	public static final String Notification = "http://www.prayers-service.example/cpapp/notification";
	public static final String PushToken = "PushToken";

	public static void printLog(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static boolean isDeveiceConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static String getAndroidID(Context context) {
		return Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
	}

	public static JSONArray convertToJson(ArrayList<HashMap<String, String>> list) {
		JSONArray array = new JSONArray();
		for (HashMap<String, String> map : list) {
			array.put(new JSONObject(map));
		}
		return array;
	}

	/**
	 * Empty or unreadable text gives an empty list.
	 */
	public static ArrayList<HashMap<String, String>> convertToArrayList(String json) {
		ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
		try {
			JSONArray array = new JSONArray(json);
			for (int i = 0; i < array.length(); i++) {
				JSONObject obj = array.getJSONObject(i);
				HashMap<String, String> map = new HashMap<String, String>();
				Iterator<String> keys = obj.keys();
				while (keys.hasNext()) {
					String key = keys.next();
					map.put(key, obj.getString(key));
				}
				list.add(map);
			}
		} catch (Exception e) {
			printLog("json", "convertToArrayList " + e.getMessage());
		}
		return list;
	}

	/**
	 * True when some row holds a non-empty URL under audioKeyName, so a random draw can find one.
	 */
	public static boolean hasSong(ArrayList<HashMap<String, String>> list, String audioKeyName) {
		for (HashMap<String, String> map : list) {
			if (map.get(audioKeyName) != null && map.get(audioKeyName).length() != 0)
				return true;
		}
		return false;
	}

	/**
	 * True where ActivityOptions.makeCustomAnimation exists (API 16 and up).
	 */
	public static boolean Check_OSVersion() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
	}

	/**
	 * Pixels for a size in dp on the given display.
	 */
	public static int getDPI(int size, DisplayMetrics metrics) {
		return (int) (size * metrics.density);
	}

	/**
	 * File name of the URL's last path segment without its extension, e.g. "dua" for
	 * ".../audio/dua.mp3".
	 */
	public static String getSongName(String url) {
		String name = url.substring(url.lastIndexOf('/') + 1);
		int dot = name.lastIndexOf('.');
		return dot > 0 ? name.substring(0, dot) : name;
	}
}
