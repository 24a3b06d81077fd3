/*
 * Sets up the app-wide managers and runs the app's startup and shutdown steps. The constructor
 * first stores the application, itself and the activity classes in Configuration, because managers
 * such as InboxManager read Configuration.GLOBALCONTEXT while they initialize, and then obtains
 * each manager singleton in turn. onExit closes playback, flushes pending events on a background
 * task and closes the inbox and add-content managers; onTerminate closes connectivity control and
 * the cache and stops DownloadService.
 */
package com.elveto.playanywhere_backend_v3.managers;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.CursorJoiner;
import android.os.AsyncTask;
import android.util.Log;

import com.elveto.playanywhere_backend_v3.config.Configuration;
import com.elveto.playanywhere_backend_v3.config.PersistentConfiguration;
import com.elveto.playanywhere_backend_v3.logic.download.DownloadService;
import com.elveto.playanywhere_backend_v3.logic.fcm.FCMManager;
import com.elveto.playanywhere_backend_v3.managers.social.TwitterManager;

public class MainManager {

	private PersistentConfiguration persistentConfiguration;
	private DatabaseManager dbManager;
	
	private CacheManager cacheManager;
	private ConnectivityControlManager connectivityControlManager;
	private PlaybackManager playbackManager;
	private SamplePlaybackManager samplePlaybackManager;
	private EventManager eventManager;
	private AppThemeManager appThemeManager;
	private ContentProviderManager contentProviderManager;
	private CouponManager couponManager;
	private DiskManager diskManager;
	private DownloadManager downloadManager;
	private FCMManager fcmManager;
	private GeoSearchManager geoSearchManager;
	private PlaylistManager playlistManager;
	private QueryManager queryManager;
	private ShareManager shareManager;
	private SignoutManager signoutManager;
	private SignupManager signupManager;
	private SyncManager syncManager;
	private ToastManager toastManager;
	private InboxManager inboxManager;
	private AddContentManager addContentManager;
    private TwitterManager twitterManager;
	private PlaybackManager.NotificationBuilder notificationBuilder;
	
	/**
	 * When FCM is false, fcmManager stays null and hasFCM returns false.
	 */
	public MainManager(Application app, Class<?> mainActivity, PlaybackManager.NotificationBuilder notifyBuilder, Class<?> takeoverActivity, Class<?> twitterTakeoverActivity, boolean FCM){

		Configuration.GLOBALCONTEXT = app;
		Configuration.MAINMANAGER = this;
		Configuration.setMainActivityClass(mainActivity);
		Configuration.setPushTakeoverActivityClass(takeoverActivity);
		Configuration.setTwitterTakeoverActivityClass(twitterTakeoverActivity);

		Log.i("GlobalApplication", "USER_AGENT="+Configuration.getUserAgent());

		notificationBuilder = notifyBuilder;

		// PersistentConfiguration is fetched first; InboxManager.initialize, reached through
		// getInstance below, reads its stored inbox state from it.
		persistentConfiguration = PersistentConfiguration.getInstance();
		dbManager = DatabaseManager.getInstance();

		cacheManager = CacheManager.getInstance();
		connectivityControlManager = ConnectivityControlManager.getInstance();
		playbackManager = PlaybackManager.getInstance();
		samplePlaybackManager = SamplePlaybackManager.getInstance();
		eventManager = EventManager.getInstance();
		appThemeManager = AppThemeManager.getInstance();
		contentProviderManager = ContentProviderManager.getInstance();
		couponManager = CouponManager.getInstance();
		diskManager = DiskManager.getInstance();
    	downloadManager = DownloadManager.getInstance();
		if (FCM) {
			fcmManager = FCMManager.getInstance();
		}
		geoSearchManager = GeoSearchManager.getInstance();
		playlistManager = PlaylistManager.getInstance();
		queryManager = QueryManager.getInstance();
		shareManager = ShareManager.getInstance();
		signoutManager = SignoutManager.getInstance();
		signupManager = SignupManager.getInstance();
		syncManager = SyncManager.getInstance();
		toastManager = ToastManager.getInstance();
		inboxManager = InboxManager.getInstance();
		addContentManager = AddContentManager.getInstance();
        twitterManager = TwitterManager.getInstance();
	}

	/** this will ensure you check the existance of the FCMManager in case it has been disabled during Initialization */
	public boolean hasFCM(){
		return (fcmManager != null);
	}

	public PlaybackManager.NotificationBuilder getNotificationBuilder(){
		return notificationBuilder;
	}

	/**
	 * <p>need to be called in order to flush the pending events so they have a chance being sent before the connectivity is closed</p>
	 */
	public void onExit(Context applicationContext){
		playbackManager.close();
		// The periodic flush is cancelled and the pending events are flushed off the calling
		// thread; the type parameters carry nothing, and doInBackground returns null.
		new AsyncTask<com.elveto.playanywhere_backend_v3.util.Params, android.os.Process, CursorJoiner.Result>() {

			@Override
			protected CursorJoiner.Result doInBackground(com.elveto.playanywhere_backend_v3.util.Params... params) {
				eventManager.cancelPeriodicFlush();
				eventManager.flushEvents();
				return null;
			}

		}.execute();
		// These closes run right after execute, without waiting for the flush; closing the inbox
		// drops its singleton, so a later getInstance builds a new one.
		inboxManager.close();
		addContentManager.close();
	}

	/**
	 * <p>closes the connectivity control and the cache and stops the download service.</p>
	 */
	public void onTerminate(Context applicationContext){
		// Stops DownloadService with an explicit intent built from the given context.
		connectivityControlManager.close();
		cacheManager.close();
		applicationContext.stopService(new Intent(applicationContext, DownloadService.class));
	}

}
