/*
 * Keeps one process-wide download manager that passes download commands to DownloadService and
 * relays the service's progress and status messages back to the manager's listeners. Commands
 * travel as started-service intents whose action is the string half of a DownloadActions pair,
 * with the item attached as a Parcelable extra. Once the bind completes, the service is handed the
 * ManagerHandler, and every message it posts is copied on a background looper thread and forwarded
 * through sendMsg. Message and action ids share one range, 1 to 15, so one lookup table can name
 * any of them in logs.
 */
package com.elveto.playanywhere_backend_v3.managers;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.os.Process;
import android.util.Log;
import android.util.Pair;

import com.elveto.playanywhere_backend_v3.config.Configuration;
import com.elveto.playanywhere_backend_v3.dao.Itemable;
import com.elveto.playanywhere_backend_v3.logic.download.DownloadService;

public class DownloadManager extends BaseManager {

	/* Debug */

	private static final String TAG = "DownloadManager";

	/* Class members */

	private static volatile DownloadManager mInstance = null;

	/* Manager support */
	private ManagerHandler mManagerHandler;

	/**
	 * Double-checked locking on the volatile field; the new instance is published only after
	 * initialize returns, so no thread ever sees a manager whose handler or binding is not set up,
	 * and a failed initialize leaves the field null so the next call tries again.
	 */
	public static DownloadManager getInstance() {
		if (mInstance == null) {
			synchronized (DownloadManager.class) {
				if (mInstance == null) {
					DownloadManager instance = new DownloadManager();
					instance.initialize();
					mInstance = instance;
				}
			}
		}
		return mInstance;
	}

	/**
	 * Needs Configuration.GLOBALCONTEXT to be set before the first getInstance call, otherwise it
	 * throws IllegalStateException before any thread is started.
	 */
	private void initialize() {
		Log.i(TAG, "initialize");
		if (Configuration.GLOBALCONTEXT != null) {
			mContext = Configuration.GLOBALCONTEXT;
		} else {
			throw new IllegalStateException();
		}

		// Service callbacks are handled on this dedicated low-priority looper rather than on the
		// caller's thread.
		HandlerThread dmThread = new HandlerThread("DownloadManagerHandler",
				Process.THREAD_PRIORITY_BACKGROUND);
		dmThread.start();
		mManagerHandler = new ManagerHandler(dmThread.getLooper());

		// When the bind request cannot be made, the looper thread is stopped so it does not
		// outlive the manager that was never published.
		if (!bindToService(DownloadService.class, INDEX_OFFSET)) {
			Log.i(TAG, "failed to bind!");
			dmThread.quit();
			mInstance = null;
			throw new IllegalStateException();
		}
	}

	@Override
	protected void onServiceBound(IBinder iBinder) {
		// Any binder that is not a DownloadServiceBinder is ignored, leaving mService unchanged
		// and sending no ready message.
		if (iBinder != null
				&& iBinder instanceof DownloadService.DownloadServiceBinder) {
			mService = ((DownloadService.DownloadServiceBinder) iBinder)
					.getService();
			getDownloadService().setHandler(mManagerHandler);
			sendEmptyMsg(DownloadMessages.MESSAGE_MANAGER_READY.first);
		}
	}

	/**
	 * Returns null until onServiceBound has stored a DownloadService, so the query methods below
	 * must handle a null result.
	 */
	private DownloadService getDownloadService() {
		if (mService instanceof DownloadService) {
			return (DownloadService) mService;
		}
		return null;
	}

	public void download(Itemable item) {
		this.mContext.startService(buildIntent(
				DownloadActions.ACTION_ADD.second, item));
	}

	/**
	 * Same ADD intent as download, plus a boolean true under PRIORITY_KEY for the service to read.
	 */
	public void downloadWithPriority(Itemable item) {
		Intent intent = buildIntent(
				DownloadActions.ACTION_ADD.second, item);
		intent.putExtra(DownloadBundle.PRIORITY_KEY, true);
		this.mContext.startService(intent);
	}

	public void cancel(Itemable item) {
		this.mContext.startService(buildIntent(
				DownloadActions.ACTION_CANCEL.second, item));
	}

	public void pauseAll() {
		this.mContext.startService(buildIntent(
				DownloadActions.ACTION_PAUSE_ALL.second, null));
	}

	public void resumePending() {
		this.mContext.startService(buildIntent(
				DownloadActions.ACTION_RESUME_PENDING.second, null));
	}

	/**
	 * Returns null while the service is not yet bound, rather than waiting for the bind.
	 */
	public Parcelable getCurrentItem() {
		DownloadService downloadService = getDownloadService();
		if (downloadService == null) {
			return null;
		}
		return downloadService.getCurrentItem();
	}

	/**
	 * Falls back to MESSAGE_DOWNLOAD_MISSING (9) both when the service is not bound and when the
	 * item cannot be passed as a Parcelable.
	 */
	public int checkStatus(Itemable item) {
		DownloadService downloadService = getDownloadService();
		if (downloadService == null ) {
			return DownloadMessages.MESSAGE_DOWNLOAD_MISSING.first;
		}

		if (item instanceof Parcelable) {
			return downloadService.checkStatus((Parcelable) item);
		} else {
			return DownloadMessages.MESSAGE_DOWNLOAD_MISSING.first;
		}
	}

	/**
	 * Posts SHUTDOWN (id 12) to the local handler, asks the service to shut down, then clears any
	 * messages still queued on the handler and drops the singleton so the next getInstance builds
	 * and binds a new manager.
	 */
	public void close() {
		mManagerHandler.sendEmptyMessage(DownloadActions.ACTION_SHUTDOWN.first);
		this.mContext.startService(buildIntent(
				DownloadActions.ACTION_SHUTDOWN.second, null));
		mManagerHandler.removeCallbacksAndMessages(null);
		mInstance = null;
	}

	/**
	 * Attaches the item under ITEM_KEY only when it is a Parcelable; a null or non-Parcelable item
	 * yields an intent carrying just the action, as used by pause-all, resume and shutdown.
	 */
	private Intent buildIntent(String action, Itemable item) {
		Intent serviceIntent = new Intent(this.mContext, DownloadService.class);
		serviceIntent.setAction(action);

		if (item instanceof Parcelable) {
			Bundle args = new Bundle();
			args.putParcelable(DownloadBundle.ITEM_KEY, (Parcelable) item);
			serviceIntent.putExtras(args);
		}
		return serviceIntent;
	}

	private class ManagerHandler extends Handler {

		public ManagerHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			// Looks up the log name at index what minus one, so what must lie between 1 and 15;
			// for example, 12 reads MESSAGES[11], ACTION_SHUTDOWN, and any other value throws
			// ArrayIndexOutOfBoundsException.
			Log.i(TAG, "Handler what - " + MESSAGES[msg.what - 1].second.toString());
			// A fresh message is built because the incoming one is recycled by the looper once
			// handleMessage returns.
			Message managermsg = obtainMessage(msg.what);
			managermsg.setData(msg.getData());
			sendMsg(managermsg);
		}

	}

	/* Bundle Data Identifiers */
	public static final class DownloadBundle {

		public static final String ITEM_KEY = "com.elveto.playanywhere_backend_v3.managers.download.item";
		public static final String PRIORITY_KEY = "com.elveto.playanywhere_backend_v3.managers.download.priority";
		public static final String PROGRESS_KEY = "com.elveto.playanywhere_backend_v3.managers.download.progress";
		public static final String CLENGTH_KEY = "com.elveto.playanywhere_backend_v3.managers.download.content-length";
		public static final String ERRORCODE_KEY = "com.elveto.playanywhere_backend_v3.managers.download.error-code";

	}

	private static final int INDEX_OFFSET = 1;

	/* Download Messages */
	public static final class DownloadMessages {

		/**
		 * Outgoing status ids run from 1 to 10; each number must match this pair's position in
		 * MESSAGES plus one.
		 */
		public static final Pair<Integer, String> MESSAGE_DOWNLOAD_FAILED = new com.elveto.playanywhere_backend_v3.util.Pair(
				1, "MESSAGE_DOWNLOAD_FAILED");

		public static final Pair<Integer, String> MESSAGE_DOWNLOAD_STARTED = new com.elveto.playanywhere_backend_v3.util.Pair(
				2, "MESSAGE_DOWNLOAD_STARTED");

		public static final Pair<Integer, String> MESSAGE_DOWNLOAD_SUCCESSFUL = new com.elveto.playanywhere_backend_v3.util.Pair(
				3, "MESSAGE_DOWNLOAD_SUCCESSFUL");

		public static final Pair<Integer, String> MESSAGE_DOWNLOAD_ADDED = new com.elveto.playanywhere_backend_v3.util.Pair(
				4, "MESSAGE_DOWNLOAD_ADDED");

		public static final Pair<Integer, String> MESSAGE_DOWNLOAD_CANCELED = new com.elveto.playanywhere_backend_v3.util.Pair(
				5, "MESSAGE_DOWNLOAD_CANCELED");

		public static final Pair<Integer, String> MESSAGE_DOWNLOAD_PROGRESS = new com.elveto.playanywhere_backend_v3.util.Pair(
				6, "MESSAGE_DOWNLOAD_PROGRESS");

		public static final Pair<Integer, String> MESSAGE_DOWNLOAD_PAUSED = new com.elveto.playanywhere_backend_v3.util.Pair(
				7, "MESSAGE_DOWNLOAD_PAUSED");

		public static final Pair<Integer, String> MESSAGE_DOWNLOAD_WORKING = new com.elveto.playanywhere_backend_v3.util.Pair(
				8, "MESSAGE_DOWNLOAD_WORKING");

		public static final Pair<Integer, String> MESSAGE_DOWNLOAD_MISSING = new com.elveto.playanywhere_backend_v3.util.Pair(
				9, "MESSAGE_DOWNLOAD_MISSING");

		public static final Pair<Integer, String> MESSAGE_MANAGER_READY = new com.elveto.playanywhere_backend_v3.util.Pair(
				10, "MESSAGE_MANAGER_READY");
	}

	public static final class DownloadActions {

		/**
		 * Action ids continue from 11 to 15 so they never collide with status ids; the string half
		 * is what the service receives as the intent action.
		 */
		public static final Pair<Integer, String> ACTION_ADD = new com.elveto.playanywhere_backend_v3.util.Pair(
				11, "ACTION_ADD");

		public static final Pair<Integer, String> ACTION_SHUTDOWN = new com.elveto.playanywhere_backend_v3.util.Pair(
				12, "ACTION_SHUTDOWN");

		public static final Pair<Integer, String> ACTION_CANCEL = new com.elveto.playanywhere_backend_v3.util.Pair(
				13, "ACTION_CANCEL");

		public static final Pair<Integer, String> ACTION_PAUSE_ALL = new com.elveto.playanywhere_backend_v3.util.Pair(
				14, "ACTION_PAUSE_ALL");

		public static final Pair<Integer, String> ACTION_RESUME_PENDING = new com.elveto.playanywhere_backend_v3.util.Pair(
				15, "ACTION_RESUME_PENDING");
	}

	// Indexed by message/action id minus one
	private static final Pair<?, ?>[] MESSAGES = new Pair<?, ?>[] {
			DownloadMessages.MESSAGE_DOWNLOAD_FAILED,
			DownloadMessages.MESSAGE_DOWNLOAD_STARTED,
			DownloadMessages.MESSAGE_DOWNLOAD_SUCCESSFUL,
			DownloadMessages.MESSAGE_DOWNLOAD_ADDED,
			DownloadMessages.MESSAGE_DOWNLOAD_CANCELED,
			DownloadMessages.MESSAGE_DOWNLOAD_PROGRESS,
			DownloadMessages.MESSAGE_DOWNLOAD_PAUSED,
			DownloadMessages.MESSAGE_DOWNLOAD_WORKING,
			DownloadMessages.MESSAGE_DOWNLOAD_MISSING,
			DownloadMessages.MESSAGE_MANAGER_READY,
			DownloadActions.ACTION_ADD,
			DownloadActions.ACTION_SHUTDOWN,
			DownloadActions.ACTION_CANCEL,
			DownloadActions.ACTION_PAUSE_ALL,
			DownloadActions.ACTION_RESUME_PENDING
	};

	/**
	 * Indexed directly by the DownloadErrorCode values, so the order must follow those constants;
	 * for example, ERROR_CODE_LOGS[BAD_HTTP_CODE], which is index 2, is "BAD_HTTP_CODE".
	 */
	public static final String[] ERROR_CODE_LOGS = new String[] {
			"NONE", "EMPTY_MEDIA_URL", "BAD_HTTP_CODE", "BAD_LOCAL_PATH",
			"UNKNOWN_FAILURE", "IO_FAILURE",
			"FAILED_TO_DELETE_TARGET", "FAILED_TO_RENAME_TEMP",
			"INCOMPLETE_DOWNLOAD", "DENIED_TO_BE_DOWNLOADED" };

	public static final class DownloadErrorCode {

		public static final int NONE = 0;

		public static final int EMPTY_MEDIA_URL = 1;

		public static final int BAD_HTTP_CODE = 2;

		public static final int BAD_LOCAL_PATH = 3;

		public static final int UNKNOWN_FAILURE = 4;

		public static final int IO_FAILURE = 5;

		public static final int FAILED_TO_DELETE_TARGET = 6;

		public static final int FAILED_TO_RENAME_TEMP = 7;

		public static final int INCOMPLETE_DOWNLOAD = 8;

		public static final int DENIED_TO_BE_DOWNLOADED = 9;

	}

}
