/*
 * Keeps a download queue of tracks, album art and URLs, hands its head to DownloadManager one item
 * at a time, records finished tracks in the database, deletes cached tracks when disk space runs
 * short, and builds bitmap caches on first request. Public request methods mostly post messages to
 * ManagerHandler. That handler shares one background HandlerThread with DownloadHandler, which
 * gets DownloadManager callbacks, and ConnectionHandler, which gets connectivity changes, so their
 * queue work runs one message at a time. After ManagerHandler handles a message, it passes the
 * message on through sendMsg, so listeners see every request and every result. getInstance needs
 * Configuration.GLOBALCONTEXT set first, and close stops the thread and clears the singleton.
 */
package com.elveto.playanywhere_backend_v3.managers;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.IntentFilter;
import android.database.DatabaseUtils;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.os.Process;
import android.provider.MediaStore;
import android.util.Log;
import android.util.Pair;
import android.webkit.MimeTypeMap;

import com.elveto.playanywhere_backend_v3.R;
import com.elveto.playanywhere_backend_v3.config.Configuration;
import com.elveto.playanywhere_backend_v3.config.PersistentConfiguration;
import com.elveto.playanywhere_backend_v3.dao.Album;
import com.elveto.playanywhere_backend_v3.dao.AlbumDisplay;
import com.elveto.playanywhere_backend_v3.dao.Artist;
import com.elveto.playanywhere_backend_v3.dao.DownloadQueue;
import com.elveto.playanywhere_backend_v3.dao.Genre;
import com.elveto.playanywhere_backend_v3.dao.Itemable;
import com.elveto.playanywhere_backend_v3.dao.Playlist;
import com.elveto.playanywhere_backend_v3.dao.Track;
import com.elveto.playanywhere_backend_v3.dao.TrackDisplay;
import com.elveto.playanywhere_backend_v3.dao.TrackToAlbum;
import com.elveto.playanywhere_backend_v3.events.Event;
import com.elveto.playanywhere_backend_v3.events.EventUtils;
import com.elveto.playanywhere_backend_v3.interfaces.BitmapCacheProvider;
import com.elveto.playanywhere_backend_v3.logic.bitmap.cache.BitmapCache;
import com.elveto.playanywhere_backend_v3.logic.cache.DownloadQueueReceiver;
import com.elveto.playanywhere_backend_v3.logic.cache.SystemCachingManager;
import com.elveto.playanywhere_backend_v3.managers.comm.CacheRevocationManager;
import com.elveto.playanywhere_backend_v3.util.Logger;
import com.elveto.playanywhere_backend_v3.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Serves the six BitmapCacheProvider caches by building each on its first request, next to the
 * download queue logic that fills most of the class.
 */
public class CacheManager extends BaseManager implements BitmapCacheProvider {

	/**
	 * Fallback mime types: when MimeTypeMap has no extension for one of them,
	 * retreivePathIfSpaceAvailable maps audio/mp3 and audio/mpeg to mp3, and audio/aac and
	 * audio/mp4 to m4a.
	 */
	public static final String MP3_CONTENT_TYPE = "audio/mp3";

	public static final String M4A_CONTENT_TYPE = "audio/aac";

	public static final String MP4_CONTENT_TYPE = "audio/mp4";
	
	/**
	 * Content Type for mime type in Tracks.
	 */
	public static final String MPEG_CONTENT_TYPE = "audio/mpeg";

	/**
	 * File extensions appended after an item's primary id; an mpga extension from MimeTypeMap is
	 * rewritten to mp3, so such files end in .mp3.
	 */
	private static final String M4A = "m4a";

	private static final String MP3 = "mp3";

	private static final String MPGA = "mpga";

	private static final String TAG = "CacheManager";
	
	/**
	 * Index Offset
	 */
	private static final int INDEX_OFFSET = 1;

	/**
	 * Source of the auto-download-on-wifi, cache-on-3G and cache-limit settings, read again at
	 * each use so that changes take effect.
	 */
	private PersistentConfiguration mPersistentConfiguration;

	/**
	 * volatile lets the unsynchronized first check in getInstance see only a fully initialized
	 * instance.
	 */
	private static volatile CacheManager mInstance;

	// To download and store images
	private DiskManager mDiskManager;

	// To retrieve data from DB
	private DatabaseManager mDatabaseManager;
	
	/**
	 * Expands albums, artists, playlists, genres and id arrays into lists of display tracks for
	 * queueing and releasing.
	 */
	private QueryManager mQueryManager;

	// Download queue manager
	private DownloadManager mDownloadManager;

	/**
	 * Receives tracks that finish outside the queue, gives up tracks during a purge, and records
	 * plays through touch.
	 */
	private SystemCachingManager mSystemCachingManager;

	/**
	 * Pending download items: peek gives the next one to start, poll removes one when it is done,
	 * and retry is called after a failure.
	 */
	private DownloadQueueReceiver mDownloadQueueReceiver;

	/**
	 * Last reported download percent per track primary id; entries are dropped on complete, cancel
	 * and fail, and itemProgress returns -1 for ids with no entry.
	 */
	private HashMap<Long, Integer> mDownloadPercentMap;

	/**
	 * Each bitmap cache stays null until its getter builds it, and close closes it and sets it
	 * back to null.
	 */
	private BitmapCache urlBitmapCache;
	
	private BitmapCache advBitmapCache;

	private BitmapCache albumArtBitmapCache;

	private BitmapCache albumArtForPlayerFragmentsBitmapCache;

	private BitmapCache albumArtForCompactPlayerFragmentBitmapCache;

	private BitmapCache albumArtForContextMenuBitmapCache;

	/**
	 * Non-null while a stream runs; queueItemToDownloader starts nothing during that time, and
	 * isItemCurrentlyProcessed counts this item as busy.
	 */
	private Itemable streamProxyRunningOnItem = null;

	public static final String PROGRESS_KEY = "progress";
	
	/**
	 * Set by close and checked on each iteration of the trackStatusUpdater thread, so that scan
	 * stops early.
	 */
	private boolean isShuttingDown = false;

	/**
	 * The download handler for messages received from the downloaders.
	 */
	private DownloadHandler mDownloadHandler;

	/**
	 * The handler for the messages that CacheManager receives.
	 */
	private ManagerHandler mManagerHandler;

	/**
	 * Receives connectivity messages so a download can start when a connection returns.
	 */
	private ConnectionHandler mConnectionHandler;
	
	/**
	 * Last purge task, kept so startPurgingCacheAsyncTask does not start a second purge while one
	 * is pending or running.
	 */
	private AsyncTask<Void, ?, ?> runningTask;

	/**
	 * Returns the CacheManager instance, creating and initializing it on first use. More details in
	 * {@link #initialize()} .
	 * 
	 * @return the initialized instance
	 */
	public static CacheManager getInstance() {

		// Double-checked locking: the common path takes no lock, and the second check under the
		// lock stops two threads from each building an instance.
		if (mInstance == null) {
			synchronized (CacheManager.class) {
				if (mInstance == null) {
					CacheManager instance = new CacheManager();

					// initialize runs before the field is assigned, so no other thread gets a
					// half-built manager; if it throws, mInstance stays null and the next call
					// tries again.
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

		// Without an application context the manager cannot run, so construction fails with
		// IllegalStateException.
		if (mContext == null) {
			throw new IllegalStateException();
		}

		// One background thread serves all three handlers, so queue changes from requests,
		// download callbacks and connectivity events never run at the same time; close quits this
		// looper.
		HandlerThread handlerThread = new HandlerThread("CachingHandler", Process.THREAD_PRIORITY_BACKGROUND);
		handlerThread.start();

		mManagerHandler = new ManagerHandler(handlerThread.getLooper());
		mDownloadHandler = new DownloadHandler(handlerThread.getLooper());
		mConnectionHandler = new ConnectionHandler(handlerThread.getLooper());

		// disk manager retrieval
		mDiskManager = DiskManager.getInstance();

		// local storage manager retrieval
		mDatabaseManager = DatabaseManager.getInstance();
		
		mQueryManager = QueryManager.getInstance();
		
		// download manager retrievals and handler registrations
		mDownloadManager = DownloadManager.getInstance();
		
		mPersistentConfiguration = PersistentConfiguration.getInstance();
		
		// Registered under the key "CacheManager"; close removes the handler with the same key.
		mDownloadManager.addHandler("CacheManager", mDownloadHandler);
		
		// Adding to Connectivity Control Manager the handler
		ConnectivityControlManager.getInstance().addHandler("CacheManager",mConnectionHandler);

		// The receiver starts with the saved wifi setting; later changes reach it only through
		// onToggleAutoWifiMode.
		mDownloadQueueReceiver = new DownloadQueueReceiver(mDatabaseManager, mPersistentConfiguration.getAutoDownloadOnWifi());

		mSystemCachingManager = new SystemCachingManager(mDatabaseManager, mDiskManager);

		mDownloadPercentMap = new HashMap<Long, Integer>();

		// Started last because the scan thread uses mDatabaseManager, mDiskManager and
		// mManagerHandler, which must be set by then.
		trackStatusUpdater();
	}

	/**
	 * Returns the receiver built in initialize; if the field is null, this call builds a receiver
	 * from the current settings and does not store it.
	 */
	private DownloadQueueReceiver getDownloadQueueReceiver() {

		if (mDownloadQueueReceiver == null) {
			return new DownloadQueueReceiver(DatabaseManager.getInstance(), mPersistentConfiguration.getAutoDownloadOnWifi());
		}

		return mDownloadQueueReceiver;
	}

	// /// CACHE MESSAGES
	// /////////////////////////////////////////////////////////////////////////////////////////////////////////
	/**
	 * Requests handled by the CacheManager handler.
	 */
	public static final class CacheRequests {

		/**
		 * Action Constants; ACTION_ADD_QUEUE - when a track, an album or a list of tracks(as <ArrayList>) are added to
		 * the Cache Manager Queue; ACTION_TOUCH - when the play statistics of a track are altered;
		 */
		public static final Pair<Integer, String> ACTION_ADD_QUEUE = new com.elveto.playanywhere_backend_v3.util.Pair(0x00000001,"ACTION_ADD_QUEUE");
		public static final Pair<Integer, String> ACTION_RELEASE_FROM_QUEUE = new com.elveto.playanywhere_backend_v3.util.Pair(0x00000002,
				"ACTION_RELEASE_FROM_QUEUE");
		public static final Pair<Integer, String> ACTION_TOUCH = new com.elveto.playanywhere_backend_v3.util.Pair(0x00000003, "ACTION_TOUCH");
		/**
		 * Codes continue the 1-to-0x11 range of CacheMessages at 0x12, which keeps every code
		 * equal to its position in MESSAGES plus one.
		 */
		public static final Pair<Integer, String> ACTION_SC_CACHE_REVOCATION = new com.elveto.playanywhere_backend_v3.util.Pair(0x00000012, "ACTION_SC_CACHE_REVOCATION");
		public static final Pair<Integer, String> ACTION_SC_CLEAR_CACHE = new com.elveto.playanywhere_backend_v3.util.Pair(0x00000013, "ACTION_SC_CLEAR_CACHE");
		public static final Pair<Integer, String> ACTION_TOGGLE_AUTO_WIFI_MODE = new com.elveto.playanywhere_backend_v3.util.Pair(0x00000014, "ACTION_TOGGLE_AUTO_WIFI_MODE");

	}

	/**
	 * Messages sent out by the CacheManager.
	 */
	public static final class CacheMessages {

		public static final Pair<Integer, String> ACTION_ADD_QUEUE_SUCCESSFUL = new com.elveto.playanywhere_backend_v3.util.Pair(0x00000004,
				"ACTION_ADD_QUEUE_SUCCESSFUL");
		public static final Pair<Integer, String> ACTION_ADD_QUEUE_FAILED = new com.elveto.playanywhere_backend_v3.util.Pair(0x00000005,
				"ACTION_ADD_QUEUE_FAILED");
		public static final Pair<Integer, String> ACTION_RELEASE_FROM_QUEUE_SUCCESSFUL = new com.elveto.playanywhere_backend_v3.util.Pair(
				0x00000006, "ACTION_RELEASE_FROM_QUEUE_SUCCESSFUL");
		public static final Pair<Integer, String> ACTION_RELEASE_FROM_QUEUE_FAILED = new com.elveto.playanywhere_backend_v3.util.Pair(
				0x00000007, "ACTION_RELEASE_FROM_QUEUE_FAILED");
		public static final Pair<Integer, String> ACTION_TOUCH_SUCCESSFUL = new com.elveto.playanywhere_backend_v3.util.Pair(0x00000008,
				"ACTION_TOUCH_SUCCESSFUL");
		public static final Pair<Integer, String> ACTION_TOUCH_FAILED = new com.elveto.playanywhere_backend_v3.util.Pair(0x00000009,
				"ACTION_TOUCH_FAILED");
		public static final Pair<Integer, String> MESSAGE_TRACK_DELETED = new com.elveto.playanywhere_backend_v3.util.Pair(0x0000000a,
				"MESSAGE_TRACK_DELETED");

		public static final Pair<Integer, String> MESSAGE_TRACK_STARTED_DOWNLOAD = new com.elveto.playanywhere_backend_v3.util.Pair(0x0000000b,
				"MESSAGE_TRACK_STARTED_DOWNLOAD");
		public static final Pair<Integer, String> MESSAGE_TRACK_COMPLETED_DOWNLOAD = new com.elveto.playanywhere_backend_v3.util.Pair(
				0x0000000c, "MESSAGE_TRACK_COMPLETED_DOWNLOAD");
		public static final Pair<Integer, String> MESSAGE_TRACK_CANCELED_DOWNLOAD = new com.elveto.playanywhere_backend_v3.util.Pair(
				0x0000000d, "MESSAGE_TRACK_CANCELED_DOWNLOAD");
		public static final Pair<Integer, String> MESSAGE_TRACK_FAILED_DOWNLOAD = new com.elveto.playanywhere_backend_v3.util.Pair(0x0000000e,
				"MESSAGE_TRACK_FAILED_DOWNLOAD");
		public static final Pair<Integer, String> MESSAGE_TRACK_UPDATE_DOWNLOAD = new com.elveto.playanywhere_backend_v3.util.Pair(0x0000000f,
				"MESSAGE_TRACK_UPDATE_DOWNLOAD");

		public static final Pair<Integer, String> MESSAGE_ALBUM_ART_COMPLETED_DOWNLOAD = new com.elveto.playanywhere_backend_v3.util.Pair(
				0x00000010, "MESSAGE_ALBUM_ART_COMPLETED_DOWNLOAD");
		public static final Pair<Integer, String> MESSAGE_ALBUM_ART_FAILED_DOWNLOAD = new com.elveto.playanywhere_backend_v3.util.Pair(
				0x00000011, "MESSAGE_ALBUM_ART_FAILED_DOWNLOAD");
		public static final Pair<Integer, String> MESSAGE_DOWNLOAD_QUEUE_EMPTY = new com.elveto.playanywhere_backend_v3.util.Pair(
				0x00000015, "MESSAGE_DOWNLOAD_QUEUE_EMPTY");
		public static final Pair<Integer, String> MESSAGE_URL_COMPLETED_DOWNLOAD = new com.elveto.playanywhere_backend_v3.util.Pair(
				0x00000016, "MESSAGE_URL_COMPLETED_DOWNLOAD");
		public static final Pair<Integer, String> MESSAGE_URL_FAILED_DOWNLOAD = new com.elveto.playanywhere_backend_v3.util.Pair(
				0x00000017, "MESSAGE_URL_FAILED_DOWNLOAD");
		public static final Pair<Integer, String> MESSAGE_TRACK_STATUS_UPDATED= new com.elveto.playanywhere_backend_v3.util.Pair(
				0x00000018, "MESSAGE_TRACK_STATUS_UPDATED");
		public static final Pair<Integer, String> MESSAGE_PURGE_COMPLETED= new com.elveto.playanywhere_backend_v3.util.Pair(
				0x00000019, "MESSAGE_PURGE_COMPLETED");
		public static final  Pair<Integer, String> MESSAGE_CHECK_QUEUE_ON_AUTO_DOWNLOAD= new com.elveto.playanywhere_backend_v3.util.Pair(
				0x0000001A, "MESSAGE_CHECK_QUEUE_ON_AUTO_DOWNLOAD");
	}

	/**
	 * Order matters: entry i must hold the pair whose code is i + 1, because the handlers look up
	 * names with MESSAGES[what - INDEX_OFFSET]; a new message needs the next code and must be
	 * appended at the end.
	 */
	public static final Pair<?, ?>[] MESSAGES = { CacheRequests.ACTION_ADD_QUEUE,
		CacheRequests.ACTION_RELEASE_FROM_QUEUE, CacheRequests.ACTION_TOUCH, CacheMessages.ACTION_ADD_QUEUE_SUCCESSFUL,
		CacheMessages.ACTION_ADD_QUEUE_FAILED, CacheMessages.ACTION_RELEASE_FROM_QUEUE_SUCCESSFUL,
		CacheMessages.ACTION_RELEASE_FROM_QUEUE_FAILED, CacheMessages.ACTION_TOUCH_SUCCESSFUL,
		CacheMessages.ACTION_TOUCH_FAILED, CacheMessages.MESSAGE_TRACK_DELETED,
		CacheMessages.MESSAGE_TRACK_STARTED_DOWNLOAD, CacheMessages.MESSAGE_TRACK_COMPLETED_DOWNLOAD,
		CacheMessages.MESSAGE_TRACK_CANCELED_DOWNLOAD, CacheMessages.MESSAGE_TRACK_FAILED_DOWNLOAD,
		CacheMessages.MESSAGE_TRACK_UPDATE_DOWNLOAD, CacheMessages.MESSAGE_ALBUM_ART_COMPLETED_DOWNLOAD,
		CacheMessages.MESSAGE_ALBUM_ART_FAILED_DOWNLOAD, CacheRequests.ACTION_SC_CACHE_REVOCATION,
		CacheRequests.ACTION_SC_CLEAR_CACHE, CacheRequests.ACTION_TOGGLE_AUTO_WIFI_MODE,
		CacheMessages.MESSAGE_DOWNLOAD_QUEUE_EMPTY, CacheMessages.MESSAGE_URL_COMPLETED_DOWNLOAD,
		CacheMessages.MESSAGE_URL_FAILED_DOWNLOAD,CacheMessages.MESSAGE_TRACK_STATUS_UPDATED,CacheMessages.MESSAGE_PURGE_COMPLETED, CacheMessages.MESSAGE_CHECK_QUEUE_ON_AUTO_DOWNLOAD};

	private class ConnectionHandler extends Handler {

		public ConnectionHandler(Looper looper) {

			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {

			Log.i(TAG,"Handler what - " + MESSAGES[msg.what-INDEX_OFFSET].second);
			// When connectivity comes back, the head of the queue is offered to the downloader
			// again.
			if ((msg.what) == ConnectivityControlManager.ConnectivityMessages.MESSAGE_CONNECTIVITY_PRESENT.first) {
				queueItemToDownloader();
			}
		}
	}

	private class ManagerHandler extends Handler {

		public ManagerHandler(Looper looper) {

			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			 // IF YOU WANT TO ADD A NEW MESSAGE AND YOU ARENT SURE WHAT ARE YOU DOING USE LOGS TO TRACK THE MESSAGE
			Log.i(TAG, "Handler what - " + MESSAGES[msg.what - INDEX_OFFSET].second);

			if (msg.what == CacheRequests.ACTION_TOUCH.first) {

				touchTrack((Itemable) msg.obj);

			} else if (msg.what == CacheRequests.ACTION_ADD_QUEUE.first) {

				// An ADD_QUEUE payload can be a list from lockItem(ArrayList), a single Itemable
				// from lockItem, or a URLContainer from cacheURL; the list test comes first.
				if (msg.obj instanceof List) {
					queueItemable((ArrayList<?>) msg.obj);
				} else if (msg.obj instanceof Itemable) {
					queueItemable((Itemable) msg.obj);
				} else if (msg.obj instanceof URLContainer) {
					queueItemable((URLContainer) msg.obj);
				}

			} else if (msg.what == CacheRequests.ACTION_RELEASE_FROM_QUEUE.first) {

				// A release payload is either a list or treated as a single Itemable.
				if (msg.obj instanceof List) {
					releaseItemable((ArrayList<?>) msg.obj);
				} else {
					releaseItemable((Itemable) msg.obj);
				}

			} else if (msg.what == CacheMessages.MESSAGE_TRACK_COMPLETED_DOWNLOAD.first) {

				onTrackCompletedInternal((Itemable) msg.obj);

			} else if (msg.what == CacheMessages.MESSAGE_TRACK_FAILED_DOWNLOAD.first) {

				// The receiver decides how the failed item is queued again, and then the next item
				// is dispatched so the queue keeps moving.
				getDownloadQueueReceiver().retry((Itemable) msg.obj);
				
				queueItemToDownloader();

			} else if (msg.what == CacheMessages.MESSAGE_TRACK_UPDATE_DOWNLOAD.first) {

				// progress updates are only forwarded to the listeners
			} else if (msg.what == CacheMessages.MESSAGE_ALBUM_ART_FAILED_DOWNLOAD.first) {

				getDownloadQueueReceiver().retry((Itemable) msg.obj);

				queueItemToDownloader();
				
			} else if (msg.what == CacheMessages.MESSAGE_ALBUM_ART_COMPLETED_DOWNLOAD.first) {

				onAlbumArtCompletedInternal((Itemable) msg.obj);

			} else if (msg.what == CacheMessages.MESSAGE_URL_COMPLETED_DOWNLOAD.first) {

				onURLCompletedInternal((Itemable) msg.obj);

			} else if (msg.what == CacheMessages.MESSAGE_URL_FAILED_DOWNLOAD.first) {

				getDownloadQueueReceiver().retry((Itemable) msg.obj);

				queueItemToDownloader();
			} else if (msg.what == CacheMessages.MESSAGE_ALBUM_ART_COMPLETED_DOWNLOAD.first) {

				onAlbumArtCompletedInternal((Itemable) msg.obj);

			} else if (msg.what == CacheRequests.ACTION_SC_CLEAR_CACHE.first) {

				internalClearCache();

			} else if (msg.what == CacheRequests.ACTION_SC_CACHE_REVOCATION.first) {

				internalCacheRevocation();
				
			}else if(msg.what == CacheRequests.ACTION_TOGGLE_AUTO_WIFI_MODE.first) {
				
				onToggleAutoWifiMode();
			}else if(msg.what == CacheMessages.MESSAGE_TRACK_STATUS_UPDATED.first){
				queueItemToDownloader();
			}else if (msg.what == CacheMessages.MESSAGE_CHECK_QUEUE_ON_AUTO_DOWNLOAD.first){
				queueItemToDownloader();
			}
			// Every message, including the result messages this handler posts to itself, is passed
			// on with its name pair, arg1 and obj; an ADD_QUEUE request therefore reaches
			// listeners once as the request and once more as ADD_QUEUE_SUCCESSFUL or
			// ADD_QUEUE_FAILED.
			sendMsg(MESSAGES[msg.what - INDEX_OFFSET], msg.arg1, msg.obj);
		}
	}

	/**
	 * The download handler for the callbacks from the download manager.
	 */
	private class DownloadHandler extends Handler {

		public DownloadHandler(Looper looper) {

			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {

			Itemable item = null;

			int errorCode = -1;

			// queue kinds: 0 = track, 1 = album art, 2 = URL, 3 = URL video
			if (msg.what == DownloadManager.DownloadMessages.MESSAGE_DOWNLOAD_SUCCESSFUL.first) {

				// DownloadManager puts the item into the message bundle under this key; its queue
				// kind decides which callback handles it.
				item = (Itemable) msg.getData().get("com.elveto.playanywhere_backend_v3.managers.download.item");

				switch (item.getQueueKind()) {

				case 0:
					onTrackCompleted(item);
					break;

				case 1:
					onAlbumArtCompleted(item);
					break;

				case 2:
				case 3:
					onURLCompleted(item);
					break;

				}

			} else if (msg.what == DownloadManager.DownloadMessages.MESSAGE_DOWNLOAD_FAILED.first) {

				item = (Itemable) msg.getData().get("com.elveto.playanywhere_backend_v3.managers.download.item");

				// The error code comes in the bundle as an Integer; onTrackFailed uses it as an
				// index into DownloadManager.ERROR_CODE_LOGS.
				errorCode = ((Integer) msg.getData().get("com.elveto.playanywhere_backend_v3.managers.download.error-code")).intValue();

				switch (item.getQueueKind()) {

				case 0:
					onTrackFailed(item, errorCode);
					break;

				case 1:
					onAlbumArtFailed(item, errorCode);
					break;

				case 2:
				case 3:
					onURLFailed(item, errorCode);
					break;

				}

			} else if (msg.what == DownloadManager.DownloadMessages.MESSAGE_DOWNLOAD_STARTED.first) {

				item = (Itemable) msg.getData().get("com.elveto.playanywhere_backend_v3.managers.download.item");

				switch (item.getQueueKind()) {

				case 0:

					onTrackStarted(item);
					break;

				case 1:

					onAlbumArtStarted(item);
					break;

				case 2:
				case 3:

					onURLStarted(item);
					break;

				}

			} else if (msg.what == DownloadManager.DownloadMessages.MESSAGE_DOWNLOAD_PROGRESS.first) {

				item = (Itemable) msg.getData().get("com.elveto.playanywhere_backend_v3.managers.download.item");

				long progress = (Long) msg.getData().get("com.elveto.playanywhere_backend_v3.managers.download.progress");
				long contentLength = (Long) msg.getData().get("com.elveto.playanywhere_backend_v3.managers.download.content-length");

				double dProgress = progress;
				double dContentLength = contentLength;
				// The percent is computed in double and truncated toward zero: 3,000,000 of
				// 4,000,000 bytes gives 75. With a content length of 0, the double division gives
				// infinity, which the int cast makes Integer.MAX_VALUE, or NaN for 0/0, which
				// becomes 0.
				int percent = (int) (dProgress * 100 / dContentLength);

				// Album art (kind 1) has no progress case, so its updates are dropped.
				switch (item.getQueueKind()) {

				case 0:

					onTrackProgressUpdate(item, percent);
					break;

				case 2:
				case 3:

					onURLProgressUpdate(item, percent);
					break;

				}

			} else if (msg.what == DownloadManager.DownloadMessages.MESSAGE_MANAGER_READY.first) {
				// Anything thrown while starting the next download is logged instead of leaving
				// handleMessage on the shared background thread.
				try {
					queueItemToDownloader();
				} catch (Throwable t) {
					Logger.log(TAG, "queueItemToDownloader", t);
				}

			} else if(msg.what == DownloadManager.DownloadMessages.MESSAGE_DOWNLOAD_CANCELED.first) {

				item = (Itemable) msg.getData().get("com.elveto.playanywhere_backend_v3.managers.download.item");
				
				// Only tracks react to a cancel; onTrackCanceled ignores other item types.
				onTrackCanceled(item);
							
			}

		}
	}

	/**
	 * Adds the cache broadcast actions to the given filter, creating a new filter if none is given.
	 * 
	 * @param messageFilter
	 */
	public IntentFilter updateOrCreateCacheMessageFilter(IntentFilter messageFilter) {

		// Only three result actions are added, using the name half of each pair: completed
		// download, purge completed and track deleted.
		if (messageFilter == null) {
			messageFilter = new IntentFilter();
		}

		messageFilter.addAction(CacheMessages.MESSAGE_TRACK_COMPLETED_DOWNLOAD.second);
		messageFilter.addAction(CacheMessages.MESSAGE_PURGE_COMPLETED.second);
		messageFilter.addAction(CacheMessages.MESSAGE_TRACK_DELETED.second);

		return messageFilter;
	}

	/**
	 * Returns the destination file path for the item, or null if there is no space or no known extension.
	 * 
	 * @param itemable
	 * @return
	 */
	public String retreivePathIfSpaceAvailable(boolean writeInCache, Itemable itemable, long spaceNeeded,
			String mimeType) {

		if (itemable == null) {
			return null;
		}

		String path = null;
		// Kind 0 must be a Track and kind 1 an Album because of the casts below; for any other
		// kind, path stays null and the method returns null.
		switch (itemable.getQueueKind()) {

		case 0: // track

			path = retreiveTrackPathIfSpaceAvailable(writeInCache, (Track) itemable, spaceNeeded);
			break;

		case 2: // URL
			path = retreiveURLPathIfSpaceAvailable(itemable, spaceNeeded);
			// URL items are stored under their primary id with no extension, so the mime type
			// plays no part for kinds 2 and 3.
			return path != null ? path + "/" + itemable.getPrimaryId() : null;

		case 3: // URL video
			path = retreiveURLPathIfSpaceAvailable(itemable, spaceNeeded);
			
			return path != null ? path + "/" + itemable.getPrimaryId() : null;

		case 1: // album art

			path = retreiveAlbumArtPathIfSpaceAvailable((Album) itemable, spaceNeeded);
			break;

		}

		// Tracks and album art get an extension from the mime type; for example, if MimeTypeMap
		// returns null for audio/aac, the fallback below makes track 42 become path/42.m4a.
		String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);

		// fall back for audio mime types that MimeTypeMap does not know

		if (extension == null && mimeType.equals(M4A_CONTENT_TYPE)) {
			extension = M4A;
		}

		if (extension == null && mimeType.equals(MP3_CONTENT_TYPE)) {
			extension = MP3;
		}
		
		if (extension == null && mimeType.equals(MPEG_CONTENT_TYPE)) {
			extension = MP3;
		}

		if (extension == null && mimeType.equals(MP4_CONTENT_TYPE)) {
			extension = M4A;
		}

		// A null result means the caller must not write: either there was no space or folder, or
		// no extension could be found.
		if (path != null && extension != null) {

			if (extension.equals(MPGA)) {
				extension = MP3;
			}

			return path + "/" + itemable.getPrimaryId() + "." + extension;

		}

		return null;
	}

	/**
	 * Removes cached tracks until the cache is no longer over its limit or threshold.
	 * 
	 * @param size
	 * @param popThreshold
	 * @return true if at least one track was removed
	 */
	public boolean purgeTracksToMakeSpaceAvailable(final long size, int popThreshold) {

		// Deletes cached tracks one by one until DiskManager no longer reports the cache as over
		// its limit or past the threshold; retreiveTrackPathIfSpaceAvailable passes -1 as the
		// threshold, and the purge task passes the new limit with size 1.
		boolean removed = false;

		// A size of 0 or less deletes nothing and returns false.
		if (size > 0) {

			ArrayList<Itemable> items = null;

			int index = 0;

			while (mDiskManager.isOverCacheLimitOrPassedThreshold(size, popThreshold)) {

				if (items == null) {

					// Candidates are loaded once, on the first pass that is still over the limit;
					// SQL orders them by track_state and then last_played, both ascending, so all
					// state-1 tracks come before state-2 tracks and, within each state, the track
					// played longest ago comes first.
					items = mDatabaseManager.query(new Track(), "track_state = 1 OR track_state = 2",
							"track_state,last_played");
					
					if (items == null || items.isEmpty()) {
						Logger.log(TAG, "purgeTracksToMakeSpaceAvailable(" + size + "): " + "nothing to purge!");
						return removed;
					}
				}

				// The loop also stops when the candidates run out, even if the disk is still over
				// its limit.
				if (index >= items.size()) {
					break;
				}

				// index advances even when remove returns null, so a track that cannot be removed
				// is skipped rather than tried again forever.
				final Track track = (Track)items.get(index++);

				if (track == null) {
					break;
				}

				final Track removedTrack = mSystemCachingManager.remove(track);
				if (removedTrack != null) {

					// Posted to the handler so listeners get the deletion through the normal
					// forwarding, even when the purge runs on the AsyncTask thread.
					mManagerHandler.sendMessage(msgCreator(removedTrack, CacheMessages.MESSAGE_TRACK_DELETED));

					removed = true;
				}
			}

			if(removed){
				// One PURGE_COMPLETED message per purge that removed at least one track.
				mManagerHandler.sendEmptyMessage(CacheMessages.MESSAGE_PURGE_COMPLETED.first);
			}
		}

		return removed;
	}

	private String retreiveTrackPathIfSpaceAvailable(boolean writeInCache, Track track, long spaceNeeded) {

		if (track == null) {
			return null;
		}

		String destinationPath = null;

		// Integer division to whole megabytes: 5,500,000 bytes becomes 5 MB, and anything under
		// 1,048,576 bytes becomes 0, which makes the purge below do nothing.
		long spaceNeededMb = spaceNeeded / (1024 * 1024);
		// initiate cache run down if the space needed is over the limit
		purgeTracksToMakeSpaceAvailable(spaceNeededMb, -1);

		// Checked again after the purge; if space is still short, null tells the caller not to
		// download.
		if (mDiskManager.isOverCacheLimitOrPassedThreshold(spaceNeededMb)) {
			return destinationPath;
		}

		// External storage is used when writable, in the cache or public track folder as
		// writeInCache selects; otherwise the internal cache track folder is used.
		if (mDiskManager.isWritable()) {

			if (writeInCache)
				destinationPath = mDiskManager.getExternalCacheTrackPath();
			else
				destinationPath = mDiskManager.getExternalPublicTrackPath();

		} else {
			destinationPath = mDiskManager.getInternalCacheTrackPath();
		}

		return destinationPath;
	}

	private String retreiveAlbumArtPathIfSpaceAvailable(Album album, long spaceNeeded) {

		String destinationPath = null;

		if (album == null) {
			return destinationPath;
		}

		// Album art goes to the image folder unless internal memory is over its limit.
		if (mDiskManager.isInternalMemoryOverLimit()) {
			return destinationPath;
		}

		destinationPath = mDiskManager.getImageFolderPath();

		return destinationPath;
	}

	private String retreiveURLPathIfSpaceAvailable(Itemable itemable, long spaceNeeded) {

		String destinationPath = null;

		if (itemable == null) {
			return destinationPath;
		}

		if (mDiskManager.isInternalMemoryOverLimit()) {
			return destinationPath;
		}
		
		// queue kind 3 is a URL video
		if(itemable.getQueueKind() == 3) {
			destinationPath = mDiskManager.getURLVideoFolderPath();
			return destinationPath;
		}

		destinationPath = mDiskManager.getURLImagesFolderPath();

		return destinationPath;
	}

	// CACHE REQUEST CALLS
	// /////////////////////////////////////////////////////////////////////////////////////////////////////////

	public void onStreamStart(Itemable item) {
		// Setting this first blocks queueItemToDownloader, and pauseAll stops running downloads
		// until the stream ends.
		streamProxyRunningOnItem = item;

		// Paused downloads are resumed by resumePending in onStreamCompleted or onStreamFail.
		mDownloadManager.pauseAll();

		// The stream start is reported to listeners as a track download start.
		onTrackStarted(item);
	}

	public void onStreamCompleted(Itemable item) {
		// Only a Track ends the stream state here; for other items, streamProxyRunningOnItem stays
		// set and queue dispatch stays blocked.
		if (item != null && item instanceof Track) {
			streamProxyRunningOnItem = null;

			mDownloadManager.resumePending();

			onTrackCompleted(item);
		}
	}

	public void onStreamFail(Itemable item, int errorCode) {

		// Unlike completion, a failure clears the stream state for any item before resuming
		// downloads.
		streamProxyRunningOnItem = null;

		mDownloadManager.resumePending();

		onTrackFailed(item, errorCode);
	}

	public void onStreamUpdate(Itemable item, int percent) {

		onTrackProgressUpdate(item, percent);
	}

	public void onChangedAutoDownloadOnWifiMode(boolean enabled) {
		// The flag is not used: the handler rereads the saved setting in onToggleAutoWifiMode.
		toggleAutoWifiMode();
	}

	public void onChangedCachingOn3gMode(boolean enabled) {
		// queueItemToDownloader rereads the setting, so what waits for it is downloaded at once.
		mManagerHandler.sendMessage(msgCreator(CacheMessages.MESSAGE_CHECK_QUEUE_ON_AUTO_DOWNLOAD));
	}

	// // CACHE MESSAGE LISTENERS RESPONSE CALLBACKS
	// /////////////////////////////////////////////////////////////////////////////////////////////////////////

	public void onTrackCompleted(Itemable item) {
		if (item != null && item instanceof Track) {
			
			final Track track = (Track)item;
			// The cached flag is saved before COMPLETED is posted, so onTrackCompletedInternal,
			// which rereads the track, sees it.
			track.setCached(true);
			mDatabaseManager.update(track);
			mDownloadPercentMap.remove(track.getPrimaryId());
			// let the media scanner index the downloaded file
			new MyMediaScannerConnectionClient(mContext, mDiskManager.getTrackPath(track.getPrimaryId()));
			// On the handler, this message runs onTrackCompletedInternal, which updates the queue
			// and starts the next download, and is then passed on to listeners.
			mManagerHandler.sendMessage(msgCreator(track, CacheMessages.MESSAGE_TRACK_COMPLETED_DOWNLOAD));

		}
	}

	public void onTrackCanceled(Itemable item) {
		if (item != null && item instanceof Track) {
			
			mDownloadPercentMap.remove(item.getPrimaryId());
			
			mManagerHandler.sendMessage(msgCreator(item, CacheMessages.MESSAGE_TRACK_CANCELED_DOWNLOAD));
		}
	}

	public void onTrackFailed(Itemable item, int errorCode) {
		if (item != null && item instanceof Track) {
			
			// errorCode indexes DownloadManager.ERROR_CODE_LOGS, so it must lie within that array.
			Log.i(TAG, item.getName() + " - " + item.getPrimaryId() + " - Failed on - " + DownloadManager.ERROR_CODE_LOGS[errorCode]);
			
			mDownloadPercentMap.remove(Long.valueOf(item.getPrimaryId()));
			
			Message message = msgCreator(item, CacheMessages.MESSAGE_TRACK_FAILED_DOWNLOAD);
			message.arg1 = errorCode;
			
			// In auto-download-on-wifi mode, the retry and the next dispatch run 5,000 ms later;
			// otherwise they are handled right away.
			if (getDownloadQueueReceiver().isAutoDownloadWifiMode()) {

				long milis = 5 * 1000;
				
				mManagerHandler.sendMessageDelayed(message, milis);
				
			} else {

				mManagerHandler.sendMessage(message);			
			
			}
		
		}
	}

	public void onTrackStarted(Itemable item) {
		if (item != null && item instanceof Track) {
			mManagerHandler.sendMessage(msgCreator(item, CacheMessages.MESSAGE_TRACK_STARTED_DOWNLOAD));
		}
	}

	public void onTrackProgressUpdate(Itemable item, int progressPercent) {
		if (item != null && item instanceof Track) {
			// Stored so itemProgress can answer polls, and sent in arg1 so listeners get the same
			// percent.
			mDownloadPercentMap.put(item.getPrimaryId(), progressPercent);
			
			Message message = msgCreator(item, CacheMessages.MESSAGE_TRACK_UPDATE_DOWNLOAD);
			message.arg1 = progressPercent;

			mManagerHandler.sendMessage(message);
		}
	}

	public void onAlbumArtCompleted(Itemable item) {
		if (item != null && item instanceof Album) {
			// On the handler, this message removes the album from the queue and dispatches the
			// next item.
			mManagerHandler.sendMessage(msgCreator(item, CacheMessages.MESSAGE_ALBUM_ART_COMPLETED_DOWNLOAD));
		}

	}

	public void onAlbumArtStarted(Itemable item) {

	}

	public void onAlbumArtProgressUpdate(Itemable item, int progressPercent) {

	}

	public void onAlbumArtFailed(Itemable item, int errorCode) {
		if (item != null && item instanceof Album) {
			mManagerHandler.sendMessage(msgCreator(item, CacheMessages.MESSAGE_ALBUM_ART_FAILED_DOWNLOAD));
		}
	}

	public void onURLCompleted(Itemable item) {

		if (item != null && item instanceof DownloadQueue) {
			mManagerHandler.sendMessage(msgCreator(item, CacheMessages.MESSAGE_URL_COMPLETED_DOWNLOAD));
		}

	}

	public void onURLStarted(Itemable item) {

	}

	public void onURLProgressUpdate(Itemable item, int progressPercent) {

	}

	public void onURLFailed(Itemable item, int errorCode) {
		if (item != null && item instanceof DownloadQueue) {
			mManagerHandler.sendMessage(msgCreator(item, CacheMessages.MESSAGE_URL_FAILED_DOWNLOAD));
		}
	}

	public int itemProgress(Itemable item) {

		// -1 means no progress is known, for example before the first update or after completion.
		if (item == null || mDownloadPercentMap == null) {
			return -1;
		}

		final Integer value = mDownloadPercentMap.get(item.getPrimaryId());
		return value != null ? value.intValue() : -1;
	}

	public boolean isItemCurrentlyProcessed(Itemable item) {

		if (item == null) {
			return false;
		}

		// An item counts as busy if it matches DownloadManager's current item or the item being
		// streamed.
		final Parcelable parcelable = mDownloadManager.getCurrentItem();
		if (parcelable != null && item instanceof Parcelable) {
			if (QueryManager.compareItemables((Parcelable) item, parcelable)) {
				return true;
			}
		}

		if (streamProxyRunningOnItem != null && QueryManager.compareItemables(item, streamProxyRunningOnItem)) {
			return true;
		}

		return false;
	}

	public int itemProgressForWheel(Itemable item) {

		// Scales a percent to a full turn of 360: 50 gives 180 and 100 gives 360; the -1 of an
		// unknown item gives -18/5, which truncates to -3.
		return itemProgress(item) * 18 / 5;
	}

	// ACTION CALLS
	// /////////////////////////////////////////////////////////////////////////////////////////////////////////

	public void clearCache() {

		// Runs on the handler thread through internalClearCache.
		mManagerHandler.sendMessage(msgCreator(CacheRequests.ACTION_SC_CLEAR_CACHE));
	}

	public void cacheRevocation() {

		mManagerHandler.sendMessage(msgCreator(CacheRequests.ACTION_SC_CACHE_REVOCATION));
	}

	public void preCacheItem(Itemable currentItem, Itemable previousItem, ArrayList<Itemable> itemList, int index) {
		
		// Unlike lockItem, this calls the receiver and queueItemToDownloader directly on the
		// caller's thread instead of posting a message.
		getDownloadQueueReceiver().preCache(currentItem, previousItem, itemList, index);
		
		// Calling the downloader to queue the new items
		queueItemToDownloader();
	}

	public void toggleAutoWifiMode() {
		mManagerHandler.sendMessage(msgCreator(CacheRequests.ACTION_TOGGLE_AUTO_WIFI_MODE));		
	}
	
	public boolean touch(Itemable item) {

		// Only tracks are touched; the return value tells whether the request was posted.
		if (item != null && item instanceof Track) {
			mManagerHandler.sendMessage(msgCreator(item, CacheRequests.ACTION_TOUCH));
			return true;
		} else {
			return false;
		}

	}

	/**
	 * Carries a URL and its queue kind through an ADD_QUEUE message to
	 * queueItemable(URLContainer).
	 */
	private class URLContainer {
		String URL;
		int kind;
	}

	public boolean cacheURL(String urlString, int kind) {
		// A null or empty URL is refused without posting anything.
		if (urlString == null || urlString.length() < 1) {
			return false;
		} else {

			URLContainer URLobject = new URLContainer();
			URLobject.URL = urlString;
			URLobject.kind = kind;
			mManagerHandler.sendMessage(msgCreator(URLobject, CacheRequests.ACTION_ADD_QUEUE));

			return true;
		}

	}

	public boolean lockItem(Itemable item) {
		if (item == null) {
			return false;
		}

		// true means only that the request was posted; the outcome arrives later as
		// ACTION_ADD_QUEUE_SUCCESSFUL or ACTION_ADD_QUEUE_FAILED.
		mManagerHandler.sendMessage(msgCreator(item, CacheRequests.ACTION_ADD_QUEUE));

		return true;
	}

	public boolean lockItem(ArrayList<Itemable> itemList) {
		if (itemList == null || itemList.isEmpty()) {
			return false;
		}

		mManagerHandler.sendMessage(msgCreator(itemList, CacheRequests.ACTION_ADD_QUEUE));

		return true;
	}

	public boolean releaseItem(Itemable item) {
		if (item == null) {
			return false;
		}

		// As with lockItem, the outcome arrives later as a RELEASE_FROM_QUEUE result message.
		mManagerHandler.sendMessage(msgCreator(item, CacheRequests.ACTION_RELEASE_FROM_QUEUE));
		return true;
	}

	public boolean releaseItem(ArrayList<Itemable> itemList) {
		if (itemList == null || itemList.isEmpty()) {
			return false;
		}

		mManagerHandler.sendMessage(msgCreator(itemList, CacheRequests.ACTION_RELEASE_FROM_QUEUE));
		return true;
	}

	// INTERNAL CALLS
	// /////////////////////////////////////////////////////////////////////////////////////////////////////////

	public void close() {
		
		// Set first so the trackStatusUpdater thread stops at its next track.
		isShuttingDown = true;

		// Pending requests and download callbacks are dropped before the handlers are unregistered
		// and the shared looper is stopped, so no queued work runs afterwards.
		mManagerHandler.removeCallbacksAndMessages(null);
		
		mDownloadHandler.removeCallbacksAndMessages(null);
		mDownloadManager.removeHandler("CacheManager");
		ConnectivityControlManager.getInstance().removeHandler("CacheManager");
		// Quitting this looper stops all three handlers, because they share the one HandlerThread.
		mManagerHandler.getLooper().quit();

		if (urlBitmapCache != null) {
			urlBitmapCache.close();
			urlBitmapCache = null;
		}
		
		if(advBitmapCache != null) {
			advBitmapCache.close();
			advBitmapCache = null;
		}

		if (albumArtBitmapCache != null) {
			albumArtBitmapCache.close();
			albumArtBitmapCache = null;
		}

		if (albumArtForCompactPlayerFragmentBitmapCache != null) {
			albumArtForCompactPlayerFragmentBitmapCache.close();
			albumArtForCompactPlayerFragmentBitmapCache = null;
		}

		if (albumArtForContextMenuBitmapCache != null) {
			albumArtForContextMenuBitmapCache.close();
			albumArtForContextMenuBitmapCache = null;
		}
		if (albumArtForPlayerFragmentsBitmapCache != null) {
			albumArtForPlayerFragmentsBitmapCache.close();
			albumArtForPlayerFragmentsBitmapCache = null;
		}
		// Clearing the singleton makes the next getInstance build a new manager with a new thread.
		mInstance = null;
	}

	/**
	 * Connects to the media scanner, scans one file, and disconnects when the scan finishes; the
	 * connection holds the only reference to this object.
	 */
	final class MyMediaScannerConnectionClient implements MediaScannerConnection.MediaScannerConnectionClient {
		private MediaScannerConnection mConn;
		private String mFilename;

		public MyMediaScannerConnectionClient(Context context, String path) {
			// For an empty path or a missing file, no connection is made.
			if (path == null || path.length() == 0)
				return;

			File track = new File(path);
			if (!track.exists())
				return;

			mFilename = track.getAbsolutePath();

			mConn = new MediaScannerConnection(context, this);

			mConn.connect();
		}

		@Override
		public void onMediaScannerConnected() {
			// A null mime type lets the scanner infer the type from the file extension.
			mConn.scanFile(mFilename, null);
		}

		@Override
		public void onScanCompleted(String path, Uri uri) {
			mConn.disconnect();
		}

	}

	private void onToggleAutoWifiMode() {
		// Reads the saved value instead of flipping the current mode, so repeated toggle messages
		// all end in the same state.
		final boolean autoWifi = mPersistentConfiguration.getAutoDownloadOnWifi();
		getDownloadQueueReceiver().setAutoDownloadWifiMode(autoWifi);
		// Calling the downloader to queue the new items
		queueItemToDownloader();
	}
	
	private void onTrackCompletedInternal(Itemable item) {
		if (item == null) {
			return;
		}
		
		Track track = (Track) item;
		// Uses the fresh database row when one exists, and otherwise falls back to the passed
		// item.
		ArrayList<Itemable> items = mQueryManager.getTracksDisplayByIds(new long[]{item.getPrimaryId()});
		if(items != null && !items.isEmpty()){
			track = (Track) items.get(0);
		}

		// A track found in the download queue is saved with state 2; a track not found there is
		// handed to SystemCachingManager.insert.
		if (getDownloadQueueReceiver().poll(track) != DownloadQueueReceiver.EMPTY_ID) {
			track.setTrackState(2);
			mDatabaseManager.update(track);
		} else {
			mSystemCachingManager.insert(track);
		}

		// Calling the downloader to queue the new items

		queueItemToDownloader();
	}

	private void onURLCompletedInternal(Itemable item) {
		if (item == null) {
			return;
		}

		// Removes the finished URL from the queue before dispatching the next item.
		getDownloadQueueReceiver().poll(item);

		// Calling the downloader to queue the new items

		queueItemToDownloader();
	}

	private void onAlbumArtCompletedInternal(Itemable item) {
		if (item == null) {
			return;
		}

		final Album album = (Album) item;
		getDownloadQueueReceiver().poll(album);

		// Calling the downloader to queue the new items

		queueItemToDownloader();
	}

	private void releaseItemable(ArrayList<?> itemList) {

		if (itemList == null || itemList.isEmpty()) {
			
			// An empty or null list is reported as a failed release.
			mManagerHandler.sendMessage(msgCreator(itemList, CacheMessages.ACTION_RELEASE_FROM_QUEUE_FAILED));
			
		} else {

			releaseItems(itemList);

			mManagerHandler.sendMessage(msgCreator(itemList, CacheMessages.ACTION_RELEASE_FROM_QUEUE_SUCCESSFUL));

			final ArrayList<Event> events = new ArrayList<Event>();
			for (Object item : itemList) {
				if (item instanceof Track) {
					// Uncache events are built only for Track elements and sent together in one
					// call.
					events.add(EventUtils.createMediaEventOnUncache(String.valueOf(((Track) item).getPrimaryId())));
				}
			}
			EventManager.getInstance().reportEvents(events, true);
		}
	}

	private void releaseItemable(Itemable item) {

		if (item == null) {

			mManagerHandler.sendMessage(msgCreator(CacheMessages.ACTION_RELEASE_FROM_QUEUE_FAILED));

		} else {

			// Expands an album, artist, playlist, genre or display track into its tracks; any
			// other type gives null and a failure message.
			ArrayList<Itemable> itemList = retrieveItems(item);

			if (itemList == null || itemList.isEmpty()) {
			
				mManagerHandler.sendMessage(msgCreator(item, CacheMessages.ACTION_RELEASE_FROM_QUEUE_FAILED));
				
			} else {

				releaseItems(itemList);

				mManagerHandler.sendMessage(msgCreator(item, CacheMessages.ACTION_RELEASE_FROM_QUEUE_SUCCESSFUL));

				final ArrayList<Event> events = new ArrayList<Event>();

				for (Itemable displayItem : itemList) {
					if (displayItem instanceof Track) {
						events.add(EventUtils.createMediaEventOnUncache(String.valueOf(displayItem.getPrimaryId())));
					}
				}

				EventManager.getInstance().reportEvents(events, true);
				
			}

		}
	}

	private void releaseItems(ArrayList<?> itemList) {

		if (itemList == null) {
			return;
		}

		for (Object object : itemList) {

			// Every element must be a Track; another type throws ClassCastException.
			final Track track = (Track) object;
			
			// When the file was not deleted, because the track is local or deleteTrack failed, the
			// track is taken off the download queue instead.
			if (!releaseTrack(track)) { // Track didn't get deleted
				getDownloadQueueReceiver().remove(track);
			}
		}
	}

	private boolean releaseTrack(Track track) {
		// Local tracks are never deleted.
		if (track.isLocal()) {
			return false;
		}
		
		final long primaryId = track.getPrimaryId();

		// The path is read before the delete, because the MediaStore row can only be matched by
		// that path afterwards.
		String trackFilePath = mDiskManager.getTrackPath(primaryId);

		if (mDiskManager.deleteTrack(primaryId)) {

			// Clearing last_played and setting state 0 takes the track out of the states 1 and 2
			// that purging and clearing look for.
			track.setLastPlayed(0);

			track.setTrackState(0);
			mDatabaseManager.update(track);

			if (trackFilePath != null) {
				// sqlEscapeString quotes the path, so characters in the file name cannot break the
				// WHERE clause.
				mContext.getContentResolver()
						.delete(
								MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
								MediaStore.MediaColumns.DATA + " = "
										+ DatabaseUtils.sqlEscapeString(trackFilePath), null);
			}

			mManagerHandler.sendMessage(msgCreator(track, CacheMessages.MESSAGE_TRACK_DELETED));

			return true;
		}
		
		return false;

	}

	/**
	 * A list fails if it is empty or if queueItems added nothing; only on success is the
	 * downloader called.
	 */
	private void queueItemable(ArrayList<?> itemList) {
		if (itemList == null || itemList.isEmpty()) {
			
			mManagerHandler.sendMessage(msgCreator(itemList, CacheMessages.ACTION_ADD_QUEUE_FAILED));

		} else if (!queueItems(itemList)) {
		// Added nothing to DownloadQueue
			
			Log.i(TAG, "No items added to DownloadQueue");
			mManagerHandler.sendMessage(msgCreator(itemList, CacheMessages.ACTION_ADD_QUEUE_FAILED));
			
			
		} else {
			// Calling the downloader to queue the new items

			queueItemToDownloader();

			mManagerHandler.sendMessage(msgCreator(itemList, CacheMessages.ACTION_ADD_QUEUE_SUCCESSFUL));
		}
	}

	private void queueItemable(URLContainer urlObject) {
		if (urlObject == null || urlObject.URL == null) {
			
			mManagerHandler.sendMessage(msgCreator(urlObject, CacheMessages.ACTION_ADD_QUEUE_FAILED));

		} else if (!getDownloadQueueReceiver().add(urlObject.URL, urlObject.kind)){
			
			Log.i(TAG, "No items added to DownloadQueue");
			mManagerHandler.sendMessage(msgCreator(urlObject, CacheMessages.ACTION_ADD_QUEUE_FAILED));
			
			
		} else {
			// Calling the downloader to queue the new items

			queueItemToDownloader();

			mManagerHandler.sendMessage(msgCreator(urlObject, CacheMessages.ACTION_ADD_QUEUE_SUCCESSFUL));
		}
	}

	private void queueItemable(Itemable item) {
		if (item == null) {
			
			mManagerHandler.sendMessage(msgCreator(item, CacheMessages.ACTION_ADD_QUEUE_FAILED));

		} else {

			// The item is first expanded into display tracks, then queued like a list, and the
			// result is posted with the original item.
			ArrayList<Itemable> itemList = retrieveItems(item);

			if (itemList == null || itemList.isEmpty()) {
				
				mManagerHandler.sendMessage(msgCreator(item, CacheMessages.ACTION_ADD_QUEUE_FAILED));
				
			} else if (!queueItems(itemList)) {
			// Added nothing to DownloadQueue
				
				Log.i(TAG, "No items added to DownloadQueue");
				mManagerHandler.sendMessage(msgCreator(item, CacheMessages.ACTION_ADD_QUEUE_FAILED));
				
				
			} else {
				// Calling the downloader to queue the new items

				queueItemToDownloader();

				mManagerHandler.sendMessage(msgCreator(item, CacheMessages.ACTION_ADD_QUEUE_SUCCESSFUL));
			}

		}
	}

	private boolean queueItems(ArrayList<?> itemList) {

		if (itemList == null) {
			return false;
		}

		HashSet<Long> albumIdSet = new HashSet<Long>();
		boolean result = false;

		for (Object item : itemList) {

			// Only TrackDisplay elements are queued; other elements are skipped without error.
			if (item instanceof TrackDisplay) {

				TrackDisplay track = (TrackDisplay) item;
				
				final boolean ans = lockTrack(track);

				// Locked, local and already cached tracks are skipped; cached ones were just
				// switched to state 2 by lockTrack.
				if (ans) {
					continue;
				}
				// result becomes true only when a track is added; album covers added below do not
				// change it.
				if ((!track.isInQueue()) && (getDownloadQueueReceiver().add(track))) {
					result = true;
					if (Configuration.shouldSaveAlbumCoverWithTrack()) {
						// join Album with TrackToAlbum to find the albums of this track;
						// each album cover is queued only once
						final Itemable [] itemables = { new Album(), new TrackToAlbum() };

						final ArrayList<Itemable> result2 = mDatabaseManager.joinQuery(true, itemables,
								"track_id = " + track.getPrimaryId(), null, null);

						if (result2 != null) {

							for (Itemable jointItem : result2) {

								// albumIdSet covers the whole list, so an album shared by many
								// tracks in one request is queued once.
								if (albumIdSet.contains(jointItem.getPrimaryId())) {
									continue;
								}

								getDownloadQueueReceiver().add(jointItem);
								albumIdSet.add(jointItem.getPrimaryId());

							}

						}
					}
				}
			}
		}

		return result;
	}

	private boolean queueItemToDownloader() {

		Log.d(TAG, "queueItemToDownloader");
		// nothing is sent to the download manager while a stream is running
		if (streamProxyRunningOnItem != null || (getDownloadQueueReceiver() == null)) {
			return false;
		}

		// Don't cache if 3G is enabled and cache on 3G is disabled
		if (!mPersistentConfiguration.getCacheOn3GValue() && Utils.is3GConnected()) {
			return false;
		}

		// Item will never be null only if EMPTY_ID is returned by the receiver
		final Itemable item = getDownloadQueueReceiver().peek();

		// EMPTY_ID is compared by identity.
		if(item == (DownloadQueueReceiver.EMPTY_ID)){
			// the queue is empty, notify the listeners
			sendMsg(CacheMessages.MESSAGE_DOWNLOAD_QUEUE_EMPTY);
	
			// While the queue is empty and auto wifi mode is on, each check posts another one
			// after 300 s (300,000 ms), so the queue is polled every five minutes.
			if (getDownloadQueueReceiver().isAutoDownloadWifiMode()) {
				// check the queue again in 5 minutes while auto download on wifi is on
				long secs = 5*60;
				mManagerHandler.sendMessageDelayed(msgCreator(CacheMessages.MESSAGE_CHECK_QUEUE_ON_AUTO_DOWNLOAD), secs * 1000);
			}
			
			return false;
		}

		// Dispatch depends on queue kind; an unknown kind returns false.
		switch (item.getQueueKind()) {

		case 0: // track

			return queueTrackToDownloader(item);

		case 1: // album art

			return queueAlbumToDownloader(item);
			
		case 3: // URL video
		case 2: // URL

			return queueURLToDownloader(item);

		}

		return false;
	}

	private boolean queueTrackToDownloader(Itemable item) {

		// reload the track from the database to get its current state
		final ArrayList<Itemable> result = mDatabaseManager.query(new Track(), "id = " + item.getPrimaryId(), null);

		if (result == null || result.isEmpty()) {
			return false;
		}

		final Track track = (Track) result.get(0);

		// A track that is already locked or cached is taken off the queue, and STATUS_UPDATED
		// makes the handler call queueItemToDownloader again, so finished tracks are passed one
		// message at a time.
		if (track.isLocked() || track.isCached()) {
			// The fresh database state decides this, because the queued copy may be out of date.
			getDownloadQueueReceiver().poll(track);
			mManagerHandler.sendMessage(msgCreator(CacheMessages.MESSAGE_TRACK_STATUS_UPDATED));
			return false;
		}

		mDownloadManager.download(track);
		return true;
	}

	private boolean queueAlbumToDownloader(Itemable item) {
		
		// The album is reloaded so DownloadManager gets the current row; a missing row starts
		// nothing.
		final ArrayList<Itemable> result = mDatabaseManager.query(new Album(), "id = " + item.getPrimaryId(), null);
		
		if (result == null || result.isEmpty()) {
			return false;
		}
		
		final Album album = (Album) result.get(0);
		mDownloadManager.download(album);
		return true;

	}

	private boolean queueURLToDownloader(Itemable item) {
		
		// URL items are passed on as queued, without a database lookup.
		mDownloadManager.download(item);
		
		return true;
	}

	// returns true if the track is locked, local, or already cached (then it gets locked)
	private boolean lockTrack(Track track) {

		// A true result makes queueItems skip the track, so cached tracks are switched to state 2
		// instead of being downloaded again.
		if (track.isLocked() || track.isLocal()) {

			return true;

		}

		if (track.isCached()) {

			track.setTrackState(2);
			mDatabaseManager.update(track);

			return true;
		}

		return false;

	}

	private void internalClearCache() {

		
		// Collects every track in state 1 or 2.
		final ArrayList<Itemable> items = mQueryManager.getListOfTracksDisplayByTrackState(new int[] {
				1, 2 });

		if (items == null || items.isEmpty()) {
			
			//the CacheManager may not inform the application because all items are already not cached
			return;
			
		}

		// Posts a release request, so the files are deleted in a later handler message, not in
		// this call.
		releaseItem(items);

	}

	private void internalCacheRevocation() {

		
		CacheRevocationManager cacheRevocationManager = new CacheRevocationManager();

		// The first call reads the list of media to revoke; the reply must have code "200" and a
		// data map with media_item_list.
		Map<Object, Object> itemableToRelease = cacheRevocationManager.webServiceCallExecution("CacheRevocation",
				"Read", "jsonrpc");

		if (itemableToRelease == null) {
			return;
		}

		if(!itemableToRelease.get("code").toString().equalsIgnoreCase("200")) {
			return;
		}
		
		itemableToRelease = (Map<Object, Object>) itemableToRelease.get("data");
		
		ArrayList<Map> mediaItemList = (ArrayList<Map>) itemableToRelease.get("media_item_list");
		
		// The array has one slot per entry, and slots for entries other than tracks stay 0:
		// entries [track 7, album 3, track 9] give ids [7, 0, 9].
		final long [] ids = new long[mediaItemList.size()];
		int i = 0;
		
		for(Map mediaItem : mediaItemList) {
			
			if(((String) mediaItem.get("media_kind")).equals("track")) {
				
				ids[i] = ((Long)mediaItem.get("media_id")).longValue();
				
			}
			
			i++;
		}

		// Runs the release directly, since this already runs on the handler thread, and then
		// reports the update to the service.
		releaseItemable(mQueryManager.getTracksDisplayByIds(ids));

		new CacheRevocationManager().webServiceCallExecution("CacheRevocation", "Update", "jsonrpc");

	}

	private void touchTrack(Itemable item) {

		if (item != null && item instanceof Track) {

			// Play statistics are kept by SystemCachingManager; other item types are ignored.
			mSystemCachingManager.touch(item);

			return;
		}
	}

	private ArrayList<Itemable> retrieveItems(Itemable item) {

		// AlbumDisplay is tested inside Album: with a parent artist, only that artist's tracks on
		// the album are returned; otherwise all tracks of the album are returned.
		if (item instanceof Album) {

			if (item instanceof AlbumDisplay) {
				AlbumDisplay album = ((AlbumDisplay) item);

				if (album.getParentArtist() != null) {

					return mQueryManager.getListOfTracksDisplayByArtistAndAlbum(album.getParentArtist(), item);
				}

			}

			return mQueryManager.getListOfTracksDisplayByAlbum(item);
		}

		if (item instanceof Artist) {
			return mQueryManager.getListOfTracksDisplayByArtist(item);
		}

		if (item instanceof Playlist) {
			return mQueryManager.getListOfTracksDisplayByPlaylist(item);
		}

		if (item instanceof Genre) {
			return mQueryManager.getListOfTracksDisplayByGenre(item);
		}

		// A display track becomes a one-element list; a Track that is not a TrackDisplay falls
		// through to null.
		if (item instanceof TrackDisplay) {
			ArrayList<Itemable> items = new ArrayList<Itemable>();
			items.add(item);
			return items;
		}

		return null;

	}

	// resets the state of cached or locked tracks whose file is missing on disk
	private void trackStatusUpdater() {
		// Runs on its own thread, outside the handler, because it walks every track that is not in
		// state 0 and checks each file on disk.
		new Thread() {
			@Override
			public void run() {
				ArrayList<Itemable> tracks = mDatabaseManager.query(new Track(), "track_state != 0", null);
				if(tracks == null) return;

				for(Itemable item : tracks){
					if(isShuttingDown) return;
					
					Track t = (Track) item;
					
					// A cached or locked track whose file is gone is reset to state 0 and reported
					// as deleted.
					if((t.isCached() || t.isLocked()) && !mDiskManager.isTrackFileExist(t.getPrimaryId())){
						t.setTrackState(0);
						mDatabaseManager.update(t);
						// Guarded because messages are posted from this separate thread.
						if(mManagerHandler != null)
							mManagerHandler.sendMessage(msgCreator(t, CacheMessages.MESSAGE_TRACK_DELETED));
					}
				}
			}
		}.start();
	}
	
	// FOR BITMAP MANAGER ! / REMOTE IMAGE FETCHER
	// /////////////////////////////////////////////////////////////////////////////////////////////////////////
	private BitmapCache createAlbumArtBitmapCache() {

		// Only the album art cache gets the configured memory size; the other caches below pass 1
		// as the third argument.
		return new BitmapCache(mDiskManager.getImageFolderPath() + "/" + Configuration.DISK_CACHE_IMAGES_FOLDER_NAME,
				Configuration.getBitmapCacheDiskSize(), Configuration.getBitmapCacheMemToAllocate());

	}
	
	private BitmapCache createPlayingFragmentsAlbumArtBitmapCache() {

		return new BitmapCache(mDiskManager.getImageFolderPath() + "/" + Configuration.DISK_CACHE_PLAYER_IMAGES_FOLDER_NAME,
				Configuration.getBitmapCacheDiskSize(), 1);

	}

	private BitmapCache createCompactPlayerFragmentAlbumArtBitmapCache() {

		// The compact player, context menu and ad caches use the player disk size; the album art,
		// player fragment and URL caches use the general bitmap disk size.
		return new BitmapCache(mDiskManager.getImageFolderPath() + "/" + Configuration.DISK_CACHE_COMPACTPLAYER_IMAGES_FOLDER_NAME,
				Configuration.getPlayerBitmapCacheDiskSize(), 1);

	}

	private BitmapCache createContextMenuAlbumArtBitmapCache() {

		return new BitmapCache(mDiskManager.getImageFolderPath() + "/" + Configuration.DISK_CACHE_CONTEXTMENU_IMAGES_FOLDER_NAME,
				Configuration.getPlayerBitmapCacheDiskSize(), 1);

	}

	private BitmapCache createAdvBitmapCache() {

		return new BitmapCache(mDiskManager.getImageFolderPath() + "/" + Configuration.DISK_CACHE_ADV_IMAGES_FOLDER_NAME,
				Configuration.getPlayerBitmapCacheDiskSize(), 1);

	}
	
	private BitmapCache createUrlBitmapCache() {

		return new BitmapCache(mDiskManager.getImageFolderPath() + "/" + Configuration.DISK_CACHE_URL_IMAGES_FOLDER_NAME, Configuration
				.getBitmapCacheDiskSize(), 1);

	}

	/* (non-Javadoc)
	 * @see com.elveto.playanywhere_backend_v3.interfaces.BitmapCacheProvider#getAlbumArtCache()
	 */
	@Override
	public BitmapCache getAlbumArtCache() {

		// Built on first request; close sets the field to null, so a later call builds a new
		// cache.
		if (albumArtBitmapCache == null) {
			albumArtBitmapCache = createAlbumArtBitmapCache();

		}

		return albumArtBitmapCache;
	}

	
	/* (non-Javadoc)
	 * @see com.elveto.playanywhere_backend_v3.interfaces.BitmapCacheProvider#getPlayingFragmentsAlbumArtCache()
	 */
	@Override
	public BitmapCache getPlayingFragmentsAlbumArtCache() {

		if (albumArtForPlayerFragmentsBitmapCache == null) {
			albumArtForPlayerFragmentsBitmapCache = createPlayingFragmentsAlbumArtBitmapCache();

		}
		return albumArtForPlayerFragmentsBitmapCache;
	}

	/* (non-Javadoc)
	 * @see com.elveto.playanywhere_backend_v3.interfaces.BitmapCacheProvider#getCompactPlayerFragmentAlbumArtCache()
	 */
	@Override
	public BitmapCache getCompactPlayerFragmentAlbumArtCache() {

		if (albumArtForCompactPlayerFragmentBitmapCache == null) {
			albumArtForCompactPlayerFragmentBitmapCache = createCompactPlayerFragmentAlbumArtBitmapCache();

		}
		return albumArtForCompactPlayerFragmentBitmapCache;
	}

	/* (non-Javadoc)
	 * @see com.elveto.playanywhere_backend_v3.interfaces.BitmapCacheProvider#getContextMenuAlbumArtCache()
	 */
	@Override
	public BitmapCache getContextMenuAlbumArtCache() {

		if (albumArtForContextMenuBitmapCache == null) {

			albumArtForContextMenuBitmapCache = createContextMenuAlbumArtBitmapCache();

		}
		return albumArtForContextMenuBitmapCache;
	}
	
	/* (non-Javadoc)
	 * @see com.elveto.playanywhere_backend_v3.interfaces.BitmapCacheProvider#getAdvBitmapCache()
	 */
	@Override
	public BitmapCache getAdvBitmapCache() {

		if (advBitmapCache == null) {

			advBitmapCache = createAdvBitmapCache();

		}
		return advBitmapCache;
	}

	/* (non-Javadoc)
	 * @see com.elveto.playanywhere_backend_v3.interfaces.BitmapCacheProvider#getUrlBitmapCache()
	 */
	@Override
	public BitmapCache getUrlBitmapCache() {

		if (urlBitmapCache == null) {

			urlBitmapCache = createUrlBitmapCache();
		}

		return urlBitmapCache;
	}

	public void startPurgingCacheAsyncTask(int cacheLimitInMB, Activity activity) {
		// A new task is made only when there is none or the last one finished or was cancelled,
		// because an AsyncTask can be executed only once.
		if (runningTask == null || runningTask.getStatus() == AsyncTask.Status.FINISHED ||
					runningTask.isCancelled()) {
			runningTask = new PurgingCacheAsyncTask(cacheLimitInMB, activity);
		}

		// A call made while a purge is running does nothing, so the limit passed in that call is
		// not saved.
		if (runningTask.getStatus() != AsyncTask.Status.RUNNING) {
			runningTask.execute();
		}
	}

	public void startCleanCacheAsyncTask() {
		// A new task for each call; DiskManager does the folder cleanup in the background.
		new CleanCacheFoldersAsyncTask().execute();
	}

	private class CleanCacheFoldersAsyncTask extends AsyncTask<Void, Void, Void> {

		public CleanCacheFoldersAsyncTask() {

		}

		@Override
		protected Void doInBackground(Void... voids) {
            if (mDiskManager == null) {
                return null;
            }

            mDiskManager.cleanCacheFolders();
			return null;
		}
	}

	/**
	 * Shows a progress dialog on the given activity, purges down to the new limit in the
	 * background, and then saves the limit.
	 */
	private class PurgingCacheAsyncTask extends AsyncTask<Void, Void, Boolean> {
		private int tentativeLimit = 0;
		private Activity activity;
		private ProgressDialog dialog;

		public PurgingCacheAsyncTask(int limit, Activity activity) {
			this.activity = activity;
			this.tentativeLimit = limit; //needed for persisting value in preferences
		}

		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(activity);
			dialog.setIndeterminate(true);
			dialog.setMessage(activity.getString(R.string.progress_lowering_cache));
			dialog.show();
		}

		@Override
		protected Boolean doInBackground(Void... voids) {
			// Size 1 keeps purgeTracksToMakeSpaceAvailable above its size > 0 guard, and the new
			// limit is passed as the threshold.
			return purgeTracksToMakeSpaceAvailable(1L , tentativeLimit);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (dialog != null) {
				dialog.dismiss();
				dialog = null;
			}
			Logger.log(TAG, "PurgingCacheAsyncTask: result=" + result);
			// The limit is saved whether or not any track was removed; a cancelled task only
			// dismisses the dialog and saves nothing.
			PersistentConfiguration.getInstance().setCacheLimit(tentativeLimit);
		}

		@Override
		protected void onCancelled() {
			if (dialog != null) {
				dialog.dismiss();
				dialog = null;
			}
		}
	}
}
