/*
 * Shows a notification message, taken either from the "subtitle" intent extra or, when that extra
 * is absent, fetched from the server. The fetch posts to the notification endpoint and reads the
 * "message" field of the JSON reply. It runs in GetList, which shows a progress dialog before
 * starting and fills the message view only on success. The task handle and the dialog are kept as
 * fields so that onDestroy can cancel a running fetch and dismiss the dialog.
 */
package com.zalrivik.cherisedprayers.push;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zalrivik.cherisedprayers.R;
import com.zalrivik.cherisedprayers.utils.NativeUtils;
import com.zalrivik.cherisedprayers.utils.PostDataHelper;

import java.util.ArrayList;

import org.json.JSONObject;

public class ShowNotifications extends Activity {

	private ProgressDialog pd;
	private AsyncTask<Void, Void, Boolean> getList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.show_notification);
		String msg = getIntent().getStringExtra("subtitle");
		if (msg != null) {
			TextView msgtxt = (TextView) findViewById(R.id.message);
			msgtxt.setText(msg);
		} else {

			// This guards against starting a second task while an earlier one is still running.
			if (getList != null
					&& getList.getStatus() != AsyncTask.Status.FINISHED) {
				getList.cancel(true);
			}

			// With no connection, no task starts and the message view keeps the text from the
			// layout.
			if(NativeUtils.isDeveiceConnected(ShowNotifications.this))
			getList = new GetList().execute();
		}

		findViewById(R.id.backarrow).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						finish();
					}
				});
	}

	/**
	 * Background Async task to load the notification message
	 * */
	public class GetList extends AsyncTask<Void, Void, Boolean> {

		ArrayList<String> recIds = new ArrayList<>();
		String message_txt;

		/**
		 * Before starting background thread Show Progress Dialog
		 * */
		@Override
		protected void onPreExecute() {
			pd = new ProgressDialog(ShowNotifications.this);
			pd.setMessage("Loading..");
			pd.show();

		}

		/**
		 * Fetches the notification message from the server
		 * */
		@Override
		protected Boolean doInBackground(Void... args) {
			Boolean success = false;
			try {

				// Building Parameters
				ArrayList<String> keys = new ArrayList<>();
				ArrayList<String> values = new ArrayList<>();

				PostDataHelper pdata = new PostDataHelper(keys, values,
						getApplicationContext());
				// Checking here lets a task cancelled from onDestroy skip the network post.
				if (isCancelled())
					return null;
				// getting JSON string from URL
				String regResponse = pdata.postData(NativeUtils.Notification);

				// A null reply leaves success false. A reply that is not valid JSON, or that lacks
				// "message", throws and is caught below, which also gives false.
				if (regResponse != null) {
					JSONObject obj = new JSONObject(regResponse);

					message_txt = obj.getString("message");

					success = true;

				}

			} catch (Exception e) {
				success = false;
			}
			return success;
		}

		/**
		 * After completing background task Dismiss the progress dialog
		 **/
		@Override
		protected void onPostExecute(Boolean result) {
			// dismiss the dialog

			if (pd != null && pd.isShowing()) {
				pd.dismiss();

			}
			// A cancelled AsyncTask calls onCancelled instead of this method, so the null returned
			// after cancellation never reaches here.
			if (result) {

				TextView msgtxt = (TextView) findViewById(R.id.message);
				msgtxt.setText(message_txt);
			}
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Once the task is cancelled, onPostExecute will not run, so the dialog is dismissed below
		// instead.
		if (getList != null && getList.getStatus() != AsyncTask.Status.FINISHED) {
			getList.cancel(true);
		}
		if (pd != null && pd.isShowing()) {
			pd.dismiss();
		}
	}
}
