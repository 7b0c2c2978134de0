/*
 * Builds a UTF-8 form body from paired key and value lists, sends it with HttpURLConnection, and
 * reads the whole response. Any exception, or any status other than 200, yields null, and the
 * finally block disconnects in every case.
 */
package com.zalrivik.cherisedprayers.utils;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Posts keys and values as a form to a URL and returns the response body, or null on any failure.
 */
public class PostDataHelper {

	ArrayList<String> keys;
	ArrayList<String> values;
	Context context;

	public PostDataHelper(ArrayList<String> keys, ArrayList<String> values, Context context) {
		this.keys = keys;
		this.values = values;
		this.context = context;
	}

	public String postData(String url) {
		HttpURLConnection connection = null;
		try {
			StringBuilder body = new StringBuilder();
			// Keys and values are paired by index, so values must be at least as long as keys; for
			// example, keys id and favorite with values 7 and 1 give id=7&favorite=1.
			for (int i = 0; i < keys.size(); i++) {
				if (i > 0)
					body.append('&');
				// String.valueOf turns a null value into the text null instead of failing.
				body.append(URLEncoder.encode(keys.get(i), "UTF-8")).append('=')
						.append(URLEncoder.encode(String.valueOf(values.get(i)), "UTF-8"));
			}
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = connection.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();
			// Any status other than 200, including other 2xx codes, returns null before the body
			// is read.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				return null;
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream response = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int read;
			while ((read = in.read(buffer)) != -1) {
				response.write(buffer, 0, read);
			}
			in.close();
			return response.toString("UTF-8");
		} catch (Exception e) {
			NativeUtils.printLog("post", "postData " + url + " " + e.getMessage());
			return null;
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}
}
