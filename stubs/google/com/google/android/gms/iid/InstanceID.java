// Stand-in for Google Play services' InstanceID, which no registry serves: only the members that
// the app calls. The token is made once for the install and kept in the app's preferences.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {

	private final SharedPreferences store;

	private InstanceID(Context context) {
		store = context.getSharedPreferences("com.google.android.gms.iid", Context.MODE_PRIVATE);
	}

	public static InstanceID getInstance(Context context) {
		return new InstanceID(context.getApplicationContext());
	}

	public String getToken(String authorizedEntity, String scope, Bundle options) throws IOException {
		String token = store.getString("token", null);
		if (token == null) {
			token = UUID.randomUUID().toString();
			store.edit().putString("token", token).commit();
		}
		return token;
	}
}
