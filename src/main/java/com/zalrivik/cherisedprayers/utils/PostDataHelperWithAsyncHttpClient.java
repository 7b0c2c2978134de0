package com.zalrivik.cherisedprayers.utils;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.http.Header;

/**
 * Posts keys and values as a form through loopj's AsyncHttpClient; the handler gets the result on
 * the calling thread's looper.
 */
public class PostDataHelperWithAsyncHttpClient {

	/**
	 * loopj 1.4.4 holds a response handler only weakly while its messages wait on the looper, so a
	 * garbage collection in between drops the callbacks. Each relay stays here until it has passed
	 * on both its result and its finish.
	 */
	static final Set<AsyncHttpResponseHandler> pending = Collections
			.synchronizedSet(new HashSet<AsyncHttpResponseHandler>());

	public void post(ArrayList<String> keys, ArrayList<String> values, Context context,
			String url, final AsyncHttpResponseHandler handler) {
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
		AsyncHttpResponseHandler relay = new AsyncHttpResponseHandler() {
			int ended;

			@Override
			public void onStart() {
				handler.onStart();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] body) {
				handler.onSuccess(statusCode, headers, body);
				end();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] body, Throwable error) {
				handler.onFailure(statusCode, headers, body, error);
				end();
			}

			@Override
			public void onFinish() {
				handler.onFinish();
				end();
			}

			void end() {
				if (++ended == 2)
					pending.remove(this);
			}
		};
		pending.add(relay);
		client.post(context, url, params, relay);
	}
}
