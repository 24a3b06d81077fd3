/*
 * Tears down session-bound state after a sign-out and then announces it. Given a successful
 * sign-out, processSignOutBackend shuts down or clears the Twitter, playback, cache, download,
 * database, theme, add-content and FCM managers, and wipes the stored events and shared
 * preferences. It then sends MESSAGE_SIGNOUT_CALLBACK through the inherited sendMsg. Listeners
 * build their filters from MESSAGES, using getSignoutFilter or updateIntentFilter, so they catch
 * that callback. The singleton is created lazily and takes its context from
 * Configuration.GLOBALCONTEXT.
 */
package com.elveto.playanywhere_backend_v3.managers;

import android.content.IntentFilter;
import android.util.Log;
import android.util.Pair;

import com.elveto.playanywhere_backend_v3.config.Configuration;
import com.elveto.playanywhere_backend_v3.config.PersistentConfiguration;
import com.elveto.playanywhere_backend_v3.logic.fcm.FCMManager;
import com.elveto.playanywhere_backend_v3.managers.social.TwitterManager;

import java.util.HashMap;

public class SignoutManager extends BaseManager {
    private static final String TAG = "SignoutManager";
    private volatile static SignoutManager mInstance;

    PersistentConfiguration mPersistentConfiguration;

    /**
     * Double-checked lazy creation. The instance is initialized before it is published to the
     * volatile field, so another thread never sees it without its context and configuration.
     */
    public static SignoutManager getInstance() {
        if (mInstance == null) {
            synchronized (SignupManager.class) {
                if (mInstance == null) {
                    SignoutManager instance = new SignoutManager();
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
        mPersistentConfiguration = PersistentConfiguration.getInstance();
    }

    /**
     * Builds a new filter from the action string (the pair's second element) of each entry in
     * MESSAGES. Today that is only "MESSAGE_SIGNOUT_CALLBACK".
     */
    public IntentFilter getSignoutFilter() {
        IntentFilter intentFilter = new IntentFilter();
        for (Pair<?, ?> msg : MESSAGES) {
            intentFilter.addAction((String) msg.second);
        }
        return intentFilter;
    }

    /**
     * Adds the same actions to a filter the caller supplies, so one receiver can combine several
     * managers' actions. A null filter is replaced by a fresh one.
     */
    public IntentFilter updateIntentFilter(IntentFilter intentFilter) {
        if (intentFilter == null) {
            intentFilter = new IntentFilter();
        }
        for (Pair<?, ?> msg : MESSAGES) {
            intentFilter.addAction((String) msg.second);
        }
        return intentFilter;
    }

    /**
     * When isSignoutSuccess is false nothing is cleared and no callback is sent.
     */
    public void processSignOutBackend(boolean isSignoutSuccess) {
        if (isSignoutSuccess) {
            // stop twitter manager
            TwitterManager.getInstance().onSignout();
            // clear playback manager
            PlaybackManager.getInstance().close();
            // clear cache manager data
            CacheManager.getInstance().close();
            // clear download manager data
            DownloadManager.getInstance().close();
            // clear events
            PersistentConfiguration.getInstance().serializeEvents(new HashMap<>());
            // reset persistent configuration data
            PersistentConfiguration.getInstance().clearSharedPreferences();
            // clear database
            DatabaseManager.getInstance().clearDatabase();
            // clear app theme
            AppThemeManager.getInstance().removeSerializedAppTheme();
            // The serialized theme is removed before the manager is closed, so closing cannot
            // leave stored theme data behind.
            AppThemeManager.getInstance().close();
            // clear add content
            AddContentManager.getInstance().removeSerializedAddContent();
            // Same order as the theme: stored add-content data first, then the manager is closed.
            AddContentManager.getInstance().close();
            // clear notification FCM
            if (Configuration.MAINMANAGER != null && Configuration.MAINMANAGER.hasFCM()) {
                // Skipped when no MAINMANAGER exists or it reports no FCM.
                FCMManager.getInstance().onSignout();
            }
            // Sent last, so listeners react only after every clearing step above has returned.
            sendMsg(SignoutMessages.MESSAGE_SIGNOUT_CALLBACK);
        }
    }

    public static final class SignoutMessages {
        /**
         * The integer id is 1. The string half is what intent filters match on.
         */
        public static final Pair<Integer, String> MESSAGE_SIGNOUT_CALLBACK = new com.elveto.playanywhere_backend_v3.util.Pair(1, "MESSAGE_SIGNOUT_CALLBACK");
    }

    /**
     * The only source getSignoutFilter and updateIntentFilter read. Any new signout message must
     * be listed here to reach listeners.
     */
    public static final Pair<?, ?>[] MESSAGES =
            new Pair[]{
                    SignoutMessages.MESSAGE_SIGNOUT_CALLBACK,
            };


}
