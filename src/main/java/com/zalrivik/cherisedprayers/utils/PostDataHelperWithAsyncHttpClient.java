package com.zalrivik.cherisedprayers.utils;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;

/**
 * Posts keys and values as a form through loopj's AsyncHttpClient; the handler gets the result on
 * the calling thread's looper.
 */
public class PostDataHelperWithAsyncHttpClient {

	public void post(ArrayList<String> keys, ArrayList<String> values, Context context,
			String url, AsyncHttpResponseHandler handler) {
		RequestParams params = new RequestParams();
		for (int i = 0; i < keys.size(); i++) {
			params.put(keys.get(i), values.get(i));
		}
		AsyncHttpClient client = new AsyncHttpClient();
		// Apache's client does not read the JVM's proxy properties itself.
		String proxyHost = System.getProperty("http.proxyHost");
		String proxyPort = System.getProperty("http.proxyPort");
		if (proxyHost != null && proxyPort != null) {
			client.setProxy(proxyHost, Integer.parseInt(proxyPort));
		}
		client.post(context, url, params, handler);
	}
}
