/*
 * Reads scanned coupons through a web service and reports progress and outcome as manager
 * messages. scanCoupon launches a ZXing-style scanner for a result. onCouponActivityResult takes
 * the scanned text and, when the device is online, passes it to submitCouponContents, which runs a
 * CouponReadAsyncTask. Unless cancelled, the task sends show-progress, calls the "Coupon.py"
 * "Read" service off the main thread, then sends hide-progress followed by exactly one of
 * connection error, response error or response. runningTask holds the current task, so cancel()
 * can stop it and a second submit does not start a parallel one.
 */
package com.elveto.playanywhere_backend_v3.managers;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;

import com.elveto.playanywhere_backend_v3.R;
import com.elveto.playanywhere_backend_v3.config.Configuration;
import com.elveto.playanywhere_backend_v3.managers.comm.CouponReadManager;
import com.elveto.playanywhere_backend_v3.util.Utils;

import java.io.Serializable;
import java.util.Map;

/**
 * 
 * This class takes care of handling Coupons for business needs.
 * 
 * 
 */
public class CouponManager extends BaseManager {

	private static volatile CouponManager					mInstance;
	private static final String								TAG			= "CouponManager";
	public static final Pair<?, ?>[]						MESSAGES	= { CouponMessages.MESSAGE_COUPON_DISPLAY_PROGRESS_DIALOG,
																			CouponMessages.MESSAGE_COUPON_HIDE_PROGRESS_DIALOG,
																			CouponMessages.MESSAGE_COUPON_READ_CONNECTION_ERROR,
																			CouponMessages.MESSAGE_COUPON_READ_RESPONSE_ERROR,
																			CouponMessages.MESSAGE_COUPON_READ_RESPONSE };

	/**
	 * At most one task is kept; an AsyncTask can be executed only once, so a finished or cancelled
	 * one is replaced before the next submit.
	 */
	AsyncTask<Void, ?, ?>									runningTask;

	public static CouponManager getInstance() {
		if (mInstance == null) {
			synchronized (CouponManager.class) {
				if (mInstance == null) {
					CouponManager instance = new CouponManager();
					instance.initialize();
					mInstance = instance;
				}
			}
		}

		return mInstance;
	}

	private void initialize() {
		Log.i(TAG, "initialize");
		mContext = Configuration.GLOBALCONTEXT;
	}

	public void cancel() {
		// Only a running task is cancelled, but the reference is dropped in every case so the next
		// submit builds a new task.
		if (runningTask != null && runningTask.getStatus() == AsyncTask.Status.RUNNING) {
			runningTask.cancel(true);
		}
		runningTask = null;
	}
	
	public IntentFilter getCouponFilter() {
		IntentFilter filter = new IntentFilter();
	    for (Pair<?, ?> m: MESSAGES) {
	    	// The actions are the message names, e.g. "MESSAGE_COUPON_READ_RESPONSE".
	    	filter.addAction((String) m.second);
	    }
	    return filter;
	}

	public void scanCoupon(Activity activity, Class<?> zxingScannerClass) {

		Intent intent = new Intent("com.google.zxing.client.android.SCAN", null, activity,
				zxingScannerClass);

		intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
		// onCouponActivityResult checks for request code 0.
		activity.startActivityForResult(intent, 0);
	}

	public void onCouponActivityResult(int requestCode, int resultCode,
			Intent intent) {

		// Coupon scan result (ZXing)
		if (requestCode == 0 && resultCode == -1) {

			// Check for online connection
			if (!Utils.isDeviceOnline()) {
				ToastManager.getInstance().displayShortToastMessage(
						R.string.no_internet_connection);
			} else {
				String coupon = intent.getStringExtra("SCAN_RESULT");
				submitCouponContents(coupon);
			}
		}
	}

	public void submitCouponContents(String coupon) {

		// Submit coupon to web service, for processing
		if (runningTask == null || runningTask.getStatus() == AsyncTask.Status.FINISHED
				|| runningTask.isCancelled()) {
			
			runningTask = new CouponReadAsyncTask(coupon);
		}
		// While a task is running the call does nothing, so the new coupon is not submitted.
		if (runningTask.getStatus() != AsyncTask.Status.RUNNING) {
			
			runningTask.execute();
		}

	}

	/**
	 * This class is in charge of submitting a query to the Backend entity
	 * in order to read a Coupon.
	 *
	 */
	private class CouponReadAsyncTask extends AsyncTask<Void, Void, Map<?, ?>> {

		String	coupon;

		public CouponReadAsyncTask(String coupon) {
			this.coupon = coupon;
		}

		@Override
		protected void onPreExecute() {
			sendMsg(CouponMessages.MESSAGE_COUPON_DISPLAY_PROGRESS_DIALOG);
		}

		@Override
		protected Map<?, ?> doInBackground(Void... params) {

			Map<?, ?> response = null;

			// A null or empty coupon skips the call and leaves response null, which onPostExecute
			// reports as a connection error.
			if (coupon != null && coupon.length() != 0) {
				CouponReadManager couponReadManager = new CouponReadManager(
						coupon.trim());

				response = couponReadManager.webServiceCallExecution(
								"Coupon.py", "Read", "jsonrpc");

			}

			return response;
		}

		@Override
		protected void onPostExecute(Map<?, ?> response) {

			Bundle bundle;

			// Sent before any outcome message, so the dialog is closed whatever the outcome.
			sendMsg(CouponMessages.MESSAGE_COUPON_HIDE_PROGRESS_DIALOG);

			if (response == null) {

				// Report connection error
				sendMsg(CouponMessages.MESSAGE_COUPON_READ_CONNECTION_ERROR);

			} else {

				// The service's result code picks the message; only "200" counts as success, and
				// both outcomes carry the same bundle with the whole response map.
				String code = response.get("code").toString();

				bundle = new Bundle();
				bundle.putString(
						CouponBundle.CALLBACK_TYPE_KEY,
						CouponBundle.COUPON_READ_TYPE);
				bundle.putSerializable(
						CouponBundle.RESPONSE_MAP_KEY,
						(Serializable) response);

				// Check received response code
				if (code.equals("200")) {

					// Send message for response handling

					sendMsg(
							CouponMessages.MESSAGE_COUPON_READ_RESPONSE,
							null,
							bundle);

				} else {

					// Report error response

					sendMsg(
									CouponMessages.MESSAGE_COUPON_READ_RESPONSE_ERROR,
									null,
									bundle);
				}
			}
		}

		/**
		 * AsyncTask calls this instead of onPostExecute after a cancel, so the progress dialog has
		 * to be closed here.
		 */
		@Override
		protected void onCancelled() {

			// Send progress close dialog message

			sendMsg(CouponMessages.MESSAGE_COUPON_HIDE_PROGRESS_DIALOG);
		}
	}

	/**
	 * Coupon Manager messages identifiers.
	 * 
	 */
	public static final class CouponMessages {

		public static final Pair<Integer, String> MESSAGE_COUPON_DISPLAY_PROGRESS_DIALOG = new com.elveto.playanywhere_backend_v3.util.Pair(
				1, "MESSAGE_COUPON_DISPLAY_PROGRESS_DIALOG");

		public static final Pair<Integer, String> MESSAGE_COUPON_HIDE_PROGRESS_DIALOG = new com.elveto.playanywhere_backend_v3.util.Pair(
				2, "MESSAGE_COUPON_HIDE_PROGRESS_DIALOG");

		public static final Pair<Integer, String> MESSAGE_COUPON_READ_CONNECTION_ERROR = new com.elveto.playanywhere_backend_v3.util.Pair(
				3, "MESSAGE_COUPON_READ_CONNECTION_ERROR");

		public static final Pair<Integer, String> MESSAGE_COUPON_READ_RESPONSE_ERROR = new com.elveto.playanywhere_backend_v3.util.Pair(
				4, "MESSAGE_COUPON_READ_RESPONSE_ERROR");

		public static final Pair<Integer, String> MESSAGE_COUPON_READ_RESPONSE = new com.elveto.playanywhere_backend_v3.util.Pair(
				5, "MESSAGE_COUPON_READ_RESPONSE");
	}

	/**
	 * Keys and the type tag for the bundle sent with read responses.
	 */
	public static final class CouponBundle {

		public static final String CALLBACK_TYPE_KEY = "com.elveto.playanywhere_backend_v3.managers.callback_type";
		public static final String COUPON_READ_TYPE = "Coupon.Read";
		public static final String RESPONSE_MAP_KEY = "com.elveto.playanywhere_backend_v3.managers.response";
	}
}
