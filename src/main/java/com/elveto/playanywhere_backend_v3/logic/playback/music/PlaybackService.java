/*
 * Runs music playback as an Android service. It keeps a PlayQueue of items and loads the current
 * one on a fresh LoadTrackToPlayTask thread into a MediaPlayerController, with a MultiPlayer as
 * fallback for types the main player rejects. Player callbacks, audio-focus changes and started
 * intents all run on the MusicPlayerHandler looper thread. That thread updates the loading flags,
 * starts playback once a track is prepared, skips ahead on errors and forwards a copy of each
 * message it handles to the manager handler given to setHandler. onCreate must run first, because
 * it builds the handler, proxies, players and queue that most methods use without null checks.
 */
package com.elveto.playanywhere_backend_v3.logic.playback.music;

import static com.elveto.playanywhere_backend_v3.managers.PlaybackManager.PlaybackMessages.*;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.AudioManager.OnAudioFocusChangeListener;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.Process;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.elveto.playanywhere_backend_v3.config.Configuration;
import com.elveto.playanywhere_backend_v3.config.PersistentConfiguration;
import com.elveto.playanywhere_backend_v3.dao.Itemable;
import com.elveto.playanywhere_backend_v3.dao.Playlist;
import com.elveto.playanywhere_backend_v3.dao.Track;
import com.elveto.playanywhere_backend_v3.dao.TrackDisplay;
import com.elveto.playanywhere_backend_v3.events.EventUtils;
import com.elveto.playanywhere_backend_v3.events.PlayEvent;
import com.elveto.playanywhere_backend_v3.logic.playback.music.exowrapper.ExoPlayerController;
import com.elveto.playanywhere_backend_v3.logic.playback.music.loopback.CacheProxy;
import com.elveto.playanywhere_backend_v3.logic.playback.music.loopback.StreamProxy;
import com.elveto.playanywhere_backend_v3.managers.CacheManager;
import com.elveto.playanywhere_backend_v3.managers.EventManager;
import com.elveto.playanywhere_backend_v3.managers.PlaybackManager;
import com.elveto.playanywhere_backend_v3.managers.PlaylistManager;
import com.elveto.playanywhere_backend_v3.managers.QueryManager;
import com.elveto.playanywhere_backend_v3.util.Logger;
import com.elveto.playanywhere_backend_v3.util.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class PlaybackService extends Service {
    private static final String TAG = "PlaybackService";
    /**
     * Fixed playlist key under which storePlayQueue saves the queue and restoreLastSavedQueue
     * reads it back.
     */
    private static final Playlist PLAYQUEUE_PLAYLIST = new Playlist(-2, "ELVETO", 0, 0);
    /**
     * Written by callers and by the loading thread itself when it retries, and read in the task's
     * interrupt handler to tell whether that task is still the current one, so it is volatile.
     */
    private volatile Thread mWorkerThread;
    /**
     * Set true only by play after the controller starts, and cleared by pause and stop. Unlike
     * isPlaying, it ignores tracks that are still loading.
     */
    private boolean mIsSupposedToBePlaying = false;
    /**
     * Set by pause while a track is loading, so the PREPARED message leaves the track unstarted.
     * The LOADING message and play clear it.
     */
    private boolean mPauseActionRequestedWhileLoading = false;
    /**
     * Set when focus loss pauses playback, and true only for a transient loss. AUDIOFOCUS_GAIN
     * then resumes, and onUnbind keeps the service alive meanwhile.
     */
    private boolean mPausedByTransientLossOfFocus = false;
    /**
     * Only one of mMultiPlayer and mCustomPlayer is ever built, depending on useCustomPlayer;
     * mBackMultiPlayer is the fallback chosen when backupPlayerActive is set.
     */
    private MediaPlayerController mMultiPlayer;
    private MediaPlayerController mBackMultiPlayer;
    private MediaPlayerController mCustomPlayer;
    /**
     * Set by the loading task after an unsupported-type result and reset at the start of every
     * load, so the backup serves only the track that needed it.
     */
    private boolean backupPlayerActive = false;
    /**
     * Overwritten in onCreate before any player is created.
     */
    private boolean useCustomPlayer = true;
    private EventManager mEventManager;
    private PlayEvent mCurrentPlayEvent;
    private boolean mServiceInUse = false;
    private Handler mManagerHandler;
    /**
     * Latest startId from onStartCommand. onUnbind passes it to stopSelf, which stops the service
     * only if no newer start has arrived.
     */
    private int mServiceStartId = -1;
    private PowerManager.WakeLock mWakeLock;
    private ComponentName mMediaButtonReceiverComponent;
    private AudioManager mAudioManager;
    private MusicPlayerHandler mPlayerHandler;
    /**
     * Assigned by the loading task, the navigation methods and setPlayList, and nulled by stop
     * once the queue is empty.
     */
    private TrackDisplay mCurrentTrack; // cash last load TrackDisplay
    private CacheProxy mCacheProxy;
    private StreamProxy mStreamProxy;
    /**
     * Changed only on the player handler thread, by the LOADING, PREPARED and LOADING_INTERRUPTED
     * messages and by skipToNextWithMessage.
     */
    private boolean mIsLoading = false;
    private final IBinder mBinder = new PlaybackServiceBinder();
    /**
     * Set by restoreLastSavedQueue so the next PREPARED message seeks to the saved time instead of
     * starting playback.
     */
    private boolean processLoadSeek = false;
    public Intent mShutdownIntent;
    private final OnAudioFocusChangeListener mAudioFocusListener = new OnAudioFocusChangeListener() {
        public void onAudioFocusChange(int focusChange) {
            // Focus changes are turned into a message carrying the focus code in arg1, so they are
            // handled in order with the player's own events on the handler thread.
            mPlayerHandler.obtainMessage(MESSAGE_AUDIOFOCUS_FOCUSCHANGE.first, focusChange, 0).sendToTarget();
        }
    };

    /**
     * Returned from onBind so bound clients in the same process get the service object and can
     * call its public methods directly.
     */
    public class PlaybackServiceBinder extends Binder {
        public PlaybackService getService() {
            return PlaybackService.this;
        }
    }

    @Override
    public IBinder onBind(Intent arg0) {
        mServiceInUse = true;
        return mBinder;
    }

    @Override
    public void onRebind(Intent intent) {
        mServiceInUse = true;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        mServiceInUse = false;

        // The service stops itself only when nothing plays and playback was not paused by a
        // transient focus loss that may resume it. Returning true asks the system to call onRebind
        // for later binds.
        if (!mIsSupposedToBePlaying && !mPausedByTransientLossOfFocus) {
            Log.w(TAG, "onUnbind: cleaning up, stopSelf will be called");
            stopSelf(mServiceStartId);
        } else {
            Log.w(TAG, "onUnbind: not stopping the service, something is playing");
            return true;
        }

        return true;
    }

    public void storePlayQueue() {
        // Saves the list, the queue index and the playback time in milliseconds. The time is 0
        // while a track is loading, because getCurrentTimePlaying reports 0 then.
        PlaylistManager.getInstance().storePlayQueue(getPlayingList(), PLAYQUEUE_PLAYLIST);
        PersistentConfiguration.getInstance().setQueuePos(getCurrentPosition());
        PersistentConfiguration.getInstance().setLastPlayedPos(getCurrentTimePlaying());
    }

    private void releaseServiceUiAndStop() {
        // Saving comes first, while the queue and player still hold their state. Focus is then
        // abandoned, playback stopped and the queue emptied before the service stops.
        storePlayQueue();
        mAudioManager.abandonAudioFocus(mAudioFocusListener);
        stop();
        if (mPlayQueue != null)
            mPlayQueue.reset(new ArrayList<Itemable>(), -1);
        stopSelf();
    }

    /**
     * When the app's task is removed, playback is stopped and closed through the PlaybackManager
     * singleton. The superclass is called only on API 14 and later.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        if (Utils.hasIceCreamSandwich()) {
            super.onTaskRemoved(rootIntent);
        }
        PlaybackManager.getInstance().stop();
        PlaybackManager.getInstance().close();
    }

    private void setUpRemoteControlClient() {
        // Builds a media-button intent aimed at the receiver component that onCreate registers.
        Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        mediaButtonIntent.setComponent(mMediaButtonReceiverComponent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // A dedicated looper thread at urgent-audio priority carries player messages, volume fades
        // and started-intent actions in order, off the main thread.
        HandlerThread thread = new HandlerThread("MusicPlayerHandler", Process.THREAD_PRIORITY_URGENT_AUDIO);
        thread.start();
        mPlayerHandler = new MusicPlayerHandler(this, thread.getLooper());

        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        mMediaButtonReceiverComponent = new ComponentName(getPackageName(), MediaButtonIntentReceiver.class.getName());
        // Routes hardware media-button presses to MediaButtonIntentReceiver. play registers it
        // again each time playback starts.
        mAudioManager.registerMediaButtonEventReceiver(mMediaButtonReceiverComponent);
        setUpRemoteControlClient();

        // set event manager
        mEventManager = EventManager.getInstance();

        // init streaming proxy
        try {
            // If the stream proxy fails to start, the field stays null and the players are built
            // with a null proxy.
            mStreamProxy = new StreamProxy();
            mStreamProxy.init();
            mStreamProxy.start();
        } catch (Throwable e) {
            e.printStackTrace();
            mStreamProxy = null;
        }
        // init cache proxy if we have writing to disk permissions
        if(Configuration.GLOBALCONTEXT != null && ContextCompat.checkSelfPermission(Configuration.GLOBALCONTEXT,Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            try {
                mCacheProxy = new CacheProxy();
                mCacheProxy.init();
                mCacheProxy.start();
            } catch (Throwable e) {
                e.printStackTrace();
                mCacheProxy = null;
            }
        }
        // Below Lollipop the ExoPlayerController is used as the primary player; from Lollipop on,
        // a MultiPlayer is.
        useCustomPlayer = Utils.lessThanLollipop();
        recreateActiveMediaPlayerController();
        recreateBackupMediaPlayerController();

        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
        // The lock is not reference counted, so the single release in onDestroy frees it however
        // many times it was acquired.
        mWakeLock.setReferenceCounted(false);

        PlaybackUtil.cleanRetryCache();
        // The queue starts empty at position -1, which getCurrentPosition reports until a list is
        // set.
        mPlayQueue = new PlayQueue(new ArrayList<Itemable>(), -1);
    }

    private boolean shouldUseCustomPlayer(){
        return useCustomPlayer;
    }

    /**
     * Exactly one branch runs, since both test the same flag. Any old instance is released before
     * it is replaced, and the new one is wired to the player handler and reset.
     */
    private void recreateActiveMediaPlayerController() {
        if (!shouldUseCustomPlayer()){
            if (mMultiPlayer != null) {
                mMultiPlayer.release();
            }
            mMultiPlayer = new MultiPlayer(this, mStreamProxy, mCacheProxy);
            mMultiPlayer.setHandler(mPlayerHandler);
            mMultiPlayer.reset();
        }
        if (shouldUseCustomPlayer()) {
            if (mCustomPlayer != null) {
                mCustomPlayer.release();
            }
            mCustomPlayer = new ExoPlayerController(this, mStreamProxy, mCacheProxy);
            mCustomPlayer.setHandler(mPlayerHandler);
            mCustomPlayer.reset();
        }
    }

    /**
     * The backup is always a MultiPlayer, whichever primary is in use.
     */
    private void recreateBackupMediaPlayerController() {
        if (mBackMultiPlayer != null) {
            mBackMultiPlayer.release();
        }
        mBackMultiPlayer = new MultiPlayer(this, mStreamProxy, mCacheProxy);
        mBackMultiPlayer.setHandler(mPlayerHandler);
        mBackMultiPlayer.reset();
    }

    /**
     * The backup wins while flagged; otherwise this returns whichever primary exists. After
     * killActiveMediaPlayerController it returns null unless the backup is active.
     */
    private MediaPlayerController getActiveMediaPlayerController(){
        if (backupPlayerActive){
            return mBackMultiPlayer;
        }else {
            return mMultiPlayer!=null ? mMultiPlayer : mCustomPlayer;
        }
    }

    /**
     * Drops the references without releasing; onDestroy releases the players before calling this.
     */
    private void killActiveMediaPlayerController(){
        mMultiPlayer = null;
        mCustomPlayer = null;
    }

    /**
     * Reloads the saved queue at its saved index and starts loading it. This runs on the player
     * handler thread, because onStartCommand posts it there, so the PREPARED message is handled
     * only after this returns. processLoadSeek is therefore set in time, even though it is set
     * after the load begins.
     */
    private void restoreLastSavedQueue() {
        ArrayList<Itemable> trackList = QueryManager.getInstance().getListOfTracksDisplayByPlaylist(PLAYQUEUE_PLAYLIST);
        if (trackList != null && !trackList.isEmpty()) {
            mPlayQueue.reset(trackList, PersistentConfiguration.getInstance().getQueuePos());
            loadTrackToPlay();
            processLoadSeek = true;
        }
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // A null intent, as on a sticky restart, only records the start id.
        mServiceStartId = startId;
        if (intent != null) {
            final String action = intent.getAction();
            // Shutdown is handled at once on the main thread and returns START_NOT_STICKY so the
            // system does not restart the service; every other action is posted to the player
            // handler thread.
            if (PlaybackManager.PlaybackRequests.ACTION_SHUTDOWN.second.equals(action)) {
                releaseServiceUiAndStop();
                return START_NOT_STICKY;
            }
            mPlayerHandler.post(new Runnable() {
                @Override
                public void run() {
                    tryProcessActionIntent(intent);
                }
            });
        }
        return START_STICKY;
    }

    /**
     * Dispatches on the action string and returns true for every recognised action. ACTION_SHOW is
     * accepted but does nothing.
     */
    protected boolean tryProcessActionIntent(Intent intent) {
        if (intent == null || intent.getAction() == null)
            return false;
        if (intent.getAction().equals(PlaybackManager.PlaybackRequests.ACTION_NEXT.second)) {
            requestNextTrack();
            return true;
        } else if (intent.getAction().equals(PlaybackManager.PlaybackRequests.ACTION_PREV.second)) {
            requestPrevTrack();
            return true;
        } else if (intent.getAction().equals(PlaybackManager.PlaybackRequests.ACTION_RESTORE.second)) {
            if (Configuration.getStartAtLastSavedPos())
                restoreLastSavedQueue();
            return true;
        } else if (intent.getAction().equals(PlaybackManager.PlaybackRequests.ACTION_PLAY.second)) {
            // If the player already holds a prepared track, playback resumes. Otherwise the
            // current item is loaded, and the PREPARED message starts it.
            if(getActiveMediaPlayerController().isInitialized()){
                play(true);
            } else{
                loadTrackToPlay();
            }
            return true;
        } else if (intent.getAction().equals(PlaybackManager.PlaybackRequests.ACTION_PAUSE.second)) {
            pause();
            return true;
        } else if (intent.getAction().equals(PlaybackManager.PlaybackRequests.ACTION_SHUFFLE.second)) {
            shuffle();
            return true;
        } else if (intent.getAction().equals(PlaybackManager.PlaybackRequests.ACTION_SHOW.second)) {
            return true;
        } else if (intent.getAction().equals(PlaybackManager.PlaybackRequests.ACTION_STOP.second)) {
            stop();
            return true;
        } else if (intent.getAction().equals(PlaybackManager.PlaybackRequests.ACTION_ENQUEUE.second)) {
            // The "action" extra is NOW, NEXT or LAST. When it is missing, the default of -1
            // matches none of them in enqueue.
            int act = intent.getIntExtra("action", -1);
            ArrayList<Itemable> list = (ArrayList) intent.getParcelableArrayListExtra("data");
            enqueue(list, act);
            return true;
        } else if (intent.getAction().equals(PlaybackManager.PlaybackRequests.ACTION_SET_PLAYLIST.second)) {
            // For this request, the "action" extra is the starting index in the new list and
            // "flag" says whether to load it.
            int act = intent.getIntExtra("action", -1);
            boolean play = intent.getBooleanExtra("flag", true);
            ArrayList<Itemable> list = (ArrayList) intent.getParcelableArrayListExtra("data");
            setPlayList(list, act, play);
            return true;
        } else if (intent.getAction().equals(PlaybackManager.PlaybackRequests.ACTION_REMOVE_TRACKS_BY_ID.second)) {
            ArrayList<Long> ids = (ArrayList) intent.getParcelableArrayListExtra("data");
            processRemoveTracksById(ids);
            return true;
        }
        return false;
    }

    /**
     * Stops playback, then releases the active controller and whichever of the others is inactive.
     * It then clears pending player messages, quits both looper threads, stops the proxies and
     * frees the wake lock.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        stop();
        getActiveMediaPlayerController().release();
        // When the backup is active, the primaries are the inactive ones; otherwise the backup is.
        if (backupPlayerActive) {
            if (mMultiPlayer != null)
                mMultiPlayer.release();
            if (mCustomPlayer != null)
                mCustomPlayer.release();
        } else if (mBackMultiPlayer != null) {
            mBackMultiPlayer.release();
        }
        killActiveMediaPlayerController();

        mAudioManager.abandonAudioFocus(mAudioFocusListener);
        mPlayerHandler.removeCallbacksAndMessages(null);
        mPlayerHandler.getLooper().quit();
        if (mClickCounter.thread != null)
            mClickCounter.thread.quit();
        try {
            if (mStreamProxy != null)
                mStreamProxy.stop();
            if (mCacheProxy != null)
                mCacheProxy.stop();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        mWakeLock.release();
    }

    /**
     * The manager handler gets ACTION_* results, ACTION_SHOW change notices and copies of the
     * player handler's messages. While it is null, nothing is sent.
     */
    public void setHandler(Handler handler) {
        mManagerHandler = handler;
    }

    /**
     * Keeps the same track current after one item moves from index from to index to. For example,
     * with current 3, a move from 1 to 5 shifts it down to 2, and a move from 5 to 1 shifts it up
     * to 4. If the moved item is the current one, the index follows it to to.
     */
    public boolean updatePosition(int from, int to) {
        int currentPos = getCurrentPosition();
        if (from == currentPos) {
            mPlayQueue.goTo(to);
        } else if ((from < currentPos) && (to >= currentPos)) {
            mPlayQueue.goTo(currentPos - 1);
        } else if ((from > currentPos) && (to <= currentPos)) {
            mPlayQueue.goTo(currentPos + 1);
        }

        notifyChange(QUEUE_REORGANIZED);
        return true;
    }

    /**
     * Adjusts playback after the item at pos is taken out. If it was current, the track now at the
     * current index is loaded when a next item exists; otherwise it steps back, or stops and
     * either loads the sole remainder or clears the current track. If pos was before current, the
     * index moves back one, so current 4 with pos 2 becomes 3.
     */
    public boolean updatePosition(int pos) {
        int currentPos = getCurrentPosition();
        if (pos == currentPos) {
            if (hasNext()) {
                stop();
                loadTrackToPlay();
            } else if (hasPrevious()) {
                requestPrevTrack();
            } else {
                stop();
                if (mPlayQueue.size() > 0) {
                    loadTrackToPlay();
                } else {
                    mCurrentTrack = null;
                }
            }
        } else if ((pos < currentPos) && (currentPos > 0)) {
            mPlayQueue.goTo(currentPos - 1);
        }

        notifyChange(QUEUE_REORGANIZED);
        return true;
    }

    /**
     * Returns -1 only before onCreate has built the queue.
     */
    public int getCurrentPosition() {
        if (mPlayQueue == null)
            return -1;
        return mPlayQueue.getCurrentPosition();
    }

    /**
     * Built in onCreate; afterwards its contents are replaced through reset rather than by
     * assigning a new queue.
     */
    private PlayQueue mPlayQueue;

    /**
     * Returns false for a null or empty list. It locks on the service, as pause and the navigation
     * requests do.
     */
    public boolean enqueue(ArrayList<Itemable> list, int action) {
        if (list == null || list.size() == 0)
            return false;

        Logger.log(TAG, "enqueue: list=" + list.size() + "; action=" + action);
        synchronized (this) {
            // For an empty queue, the list becomes the queue at index 0, and only NOW starts
            // loading it.
            if (mPlayQueue.isEmpty()) {
                mPlayQueue.reset(list, 0);
                if (action == NOW) {
                    stop();
                    loadTrackToPlay();
                }
                notifyChange(QUEUE_CHANGED);
                return true;
            }
            // NEXT inserts right after the current item. LAST passes Integer.MAX_VALUE as the
            // position, which PlayQueue takes as its insertion point.
            if (action == NEXT)
                mPlayQueue.addToPlayList(list, mPlayQueue.getCurrentPosition() + 1);
            else if (action == LAST)
                mPlayQueue.addToPlayList(list, Integer.MAX_VALUE);
            else if (action == NOW) {
                // NOW inserts after the current item, moves forward, stops the old track and
                // loads. Offline, next() uses nextCached, so it lands on the next cached item,
                // which may not be the inserted one.
                mPlayQueue.addToPlayList(list, mPlayQueue.getCurrentPosition() + 1);
                next();
                stop();
                loadTrackToPlay();
            }
            notifyChange(QUEUE_CHANGED);
            return true;
        }
    }

    /**
     * This method checks if the given Itemable corresponds current PlayList.
     *
     * @param item
     */
    public void updateCacheState(Itemable item) {
        if (mPlayQueue == null)
            return;
        // CACHE_STATUS_CHANGED is sent whether or not a matching entry was found.
        mPlayQueue.updateTrackIfExists(item);
        notifyChange(CACHE_STATUS_CHANGED);
    }

    /**
     * The loading flag is cleared at once. After the configured base delay, the service advances
     * and loads only if a next item exists; if not, playback stays stopped on the failed track.
     */
    private void skipToNextWithMessage(Message original) {
        mIsLoading = false;
        mPlayerHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (hasNext()) {
                    stop();
                    next();
                    loadTrackToPlay();
                }
            }
        }, Configuration.getBaseNextDelay());
    }

    /**
     * Used when the controller is still preparing an earlier track and asks for a fresh instance.
     * The primary and backup players are both rebuilt.
     */
    private void startNewPlayer() throws InterruptedException {
        Log.i(TAG, "Loading track was interrupted.");
        getActiveMediaPlayerController().release();
        recreateActiveMediaPlayerController();
        recreateBackupMediaPlayerController();
    }

    /**
     * Returns false on an empty queue. The new task is published as mWorkerThread before the old
     * one is interrupted and before it starts.
     */
    private boolean loadTrackToPlay() {
        if (mPlayQueue == null || mPlayQueue.size() == 0)
            return false;

        Logger.log(TAG, "loadTrackToPlay");

        Thread previousWorker = mWorkerThread;
        mWorkerThread = new LoadTrackToPlayTask();
        // When interrupted, the superseded task sees that mWorkerThread is no longer itself and
        // leaves the player alone for the new task to use.
        if (isLoading() || previousWorker != null) {
            if (previousWorker != null && previousWorker.isAlive()) {
                Logger.log(TAG, "Requesting to kill the loading... by load new track call");
                previousWorker.interrupt();
            }
        }

        mWorkerThread.start();
        return true;
    }

    /**
     * needStartPlay is true only for requests from callers; the PREPARED and focus-gain paths pass
     * false.
     */
    private void play(boolean needStartPlay) {
        // While loading, a start request only cancels any pending pause so the PREPARED message
        // will start playback, and reports success at once without touching the player.
        if (isLoading() && needStartPlay) {
            mPauseActionRequestedWhileLoading = false;
            notifyChange(PLAYSTATE_CHANGED);
            if (mManagerHandler != null)
                mManagerHandler.sendEmptyMessage(ACTION_PLAY_SUCCESSFUL.first);
            return;
        }

        int status = mAudioManager.requestAudioFocus(mAudioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

        Logger.log(TAG, "Starting playback: audio focus request status = " + status);

        // Without audio focus nothing starts and the manager is told the play failed.
        if (status != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            if (mManagerHandler != null)
                mManagerHandler.sendEmptyMessage(ACTION_PLAY_FAILED.first);
            return;
        }

        if (getActiveMediaPlayerController().isInitialized()) {
            mAudioManager.registerMediaButtonEventReceiver(new ComponentName(getPackageName(),
                    MediaButtonIntentReceiver.class.getName()));
            // A new play event for statistics is created only on a fresh start, not when resuming
            // from pause or when already flagged as playing.
            if (!getActiveMediaPlayerController().isPaused() && !isSupposedToBePlaying()) {
                // Update statistics, if started
                mCurrentPlayEvent = EventUtils.createPlayEvent(getCurrentPlayingTrack());
            }
            Logger.log(TAG, "mPlayer.start()");
            getActiveMediaPlayerController().start();
            if (mPlayerHandler != null) {
                // PLAYING is sent through the service's own handler so it is logged and forwarded
                // to the manager. Any pending fade-down is dropped and the volume fades up from
                // its current level.
                mPlayerHandler.sendEmptyMessage(MESSAGE_MEDIAPLAYER_STATE_PLAYING.first);
                mPlayerHandler.removeMessages(MESSAGE_AUDIOFOCUS_FADEDOWN.first);
                mPlayerHandler.sendEmptyMessage(MESSAGE_AUDIOFOCUS_FADEUP.first);
            }
            mPauseActionRequestedWhileLoading = false;
            if (!mIsSupposedToBePlaying) {
                mIsSupposedToBePlaying = true;
                notifyChange(PLAYSTATE_CHANGED);
            }
            if (mManagerHandler != null) {
                mManagerHandler.sendEmptyMessage(ACTION_PLAY_SUCCESSFUL.first);
            }
        } else {
            if (mManagerHandler != null) {
                mManagerHandler.sendEmptyMessage(ACTION_PLAY_FAILED.first);
            }
        }
    }

    /**
     * While loading, pause only records the request so the PREPARED message will not start the
     * track, and reports success.
     */
    private void pause() {
        if (isLoading()) {
            mPauseActionRequestedWhileLoading = true;
            notifyChange(PLAYSTATE_CHANGED);
            if (mManagerHandler != null) {
                mManagerHandler.sendEmptyMessage(ACTION_PAUSE_SUCCESSFUL.first);
            }
            return;
        }
        synchronized (this) {
            // A pending fade-up is removed so it cannot keep raising the volume of a paused or
            // idle player.
            mPlayerHandler.removeMessages(MESSAGE_AUDIOFOCUS_FADEUP.first);
            if (!mIsSupposedToBePlaying) {
                if (mManagerHandler != null) {
                    mManagerHandler.sendEmptyMessage(ACTION_PAUSE_FAILED.first);
                }
                return;
            }

            getActiveMediaPlayerController().pause();
            mIsSupposedToBePlaying = false;
            notifyChange(PLAYSTATE_CHANGED);
            if (mManagerHandler != null) {
                mManagerHandler.sendEmptyMessage(ACTION_PAUSE_SUCCESSFUL.first);
            }
        }

    }

    /**
     * During a load, the worker is interrupted and stop reports failure; the worker's own
     * interrupt handler then stops and resets the player.
     */
    public void stop() {
        try {
            if (isLoading() && mWorkerThread != null) {
                Log.i(TAG, "Requesting to kill the loading... by Stop call");
                mWorkerThread.interrupt();
                if (mManagerHandler != null)
                    mManagerHandler.sendEmptyMessage(ACTION_STOP_FAILED.first);
                return;
            }
            boolean isInitialized = getActiveMediaPlayerController().isInitialized();
            if (!isInitialized) {
                Log.i(TAG, "Stopping playback failed: mPlayer.isInit=" + isInitialized + "; isSuppToBePlaying="
                        + mIsSupposedToBePlaying);
                if (mManagerHandler != null)
                    mManagerHandler.sendEmptyMessage(ACTION_STOP_FAILED.first);
                return;
            }
            // The play event is reported before stopping, because it reads the player's position
            // and duration.
            reportPlayEvent();
            getActiveMediaPlayerController().stop();
            getActiveMediaPlayerController().reset();
            mIsSupposedToBePlaying = false;
            notifyChange(PLAYSTATE_CHANGED);
            if (mManagerHandler != null)
                mManagerHandler.sendEmptyMessage(ACTION_STOP_SUCCESSFUL.first);
        } finally {
            // clear the current track if the play queue is empty
            if (mPlayQueue == null || mPlayQueue.isEmpty()) {
                mCurrentTrack = null;
                notifyChange(QUEUE_REORGANIZED);
            }
        }
    }

    /**
     * Clamps the request to zero and, when the duration is known, to the duration. For example,
     * with a 180000 ms track, 200000 becomes 180000 and -5 becomes 0. It returns what the
     * controller's seek reports, or -1 if no track is prepared.
     */
    public long seekTo(long millisecond) {
        if (getActiveMediaPlayerController().isInitialized()) {
            if (millisecond < 0)
                millisecond = 0;
            long dur = getActiveMediaPlayerController().getDuration();
            if (dur > 0 && millisecond > dur)
                millisecond = dur;
            millisecond = getActiveMediaPlayerController().seek(millisecond);
            // notifyChange drops POSITION_CHANGED, so no message goes out for a seek.
            notifyChange(POSITION_CHANGED);
            return millisecond;
        }
        return -1;
    }

    /**
     * Online, any queue item counts; offline, only cached items do. hasNext, previous and next
     * follow the same rule.
     */
    public boolean hasPrevious() {
        if (mPlayQueue == null) {
            return false;
        }
        if (Utils.isDeviceOnline()) {
            return mPlayQueue.hasPrevious();
        } else {
            return mPlayQueue.hasPreviousCached();
        }
    }

    public boolean hasNext() {
        if (mPlayQueue == null) {
            return false;
        }
        if (Utils.isDeviceOnline()) {
            return mPlayQueue.hasNext();
        } else {
            return mPlayQueue.hasNextCached();
        }
    }

    /**
     * Returns -1 when there is no queue; requestPrevTrack treats -1 as a failure.
     */
    private long previous() {
        if (mPlayQueue == null) {
            return -1;
        }
        if (Utils.isDeviceOnline()) {
            return mPlayQueue.previous();
        } else {
            return mPlayQueue.previousCached();
        }
    }

    private long next() {
        if (mPlayQueue == null) {
            return -1;
        }
        if (Utils.isDeviceOnline()) {
            return mPlayQueue.next();
        } else {
            return mPlayQueue.nextCached();
        }
    }

    /**
     * Also true while a track loads without a pause request, so listeners see "playing" during the
     * load.
     */
    public boolean isPlaying() {
        return mIsSupposedToBePlaying || (!mPauseActionRequestedWhileLoading && isLoading());
    }

    private boolean isSupposedToBePlaying() {
        return mIsSupposedToBePlaying;
    }

    /**
     * Each of these three returns false instead of failing when no controller is active.
     */
    public boolean hasCompletedPlay() {
        return getActiveMediaPlayerController() != null ? getActiveMediaPlayerController().isComplete() : false;
    }

    public boolean isPaused() {
        return getActiveMediaPlayerController() != null ? getActiveMediaPlayerController().isPaused() : false;
    }

    public boolean isIdle() {
        return getActiveMediaPlayerController() != null ? getActiveMediaPlayerController().isIdle() : false;
    }

    public boolean isLoading() {
        return mIsLoading;
    }

    /**
     * Rebuilds the queue without items whose primary id is in ids, keeping the same track current
     * where possible. Each removed item before the current index moves it back one.
     */
    private void processRemoveTracksById(ArrayList<Long> ids) {
        ArrayList<Itemable> list = mPlayQueue.getPlayingList();
        int currentPos = mPlayQueue.getCurrentPosition();
        if (list == null || list.isEmpty())
            return;
        boolean play = isSupposedToBePlaying();
        ArrayList<Itemable> newList = new ArrayList<Itemable>();
        boolean wasRemove = false;
        int index = -1;
        for (Itemable track : list) {
            index++;
            // For example, in [A,B,C,D] with current 2 (C), removing A and D leaves [B,C] with
            // current 1, still C. If the current item is removed, its index is kept and so points
            // at the following item.
            if (ids.contains(track.getPrimaryId())) {
                if (index < mPlayQueue.getCurrentPosition())
                    currentPos--;
                wasRemove = true;
                continue;
            }
            newList.add(track);
        }
        if (wasRemove) {
            if (newList.isEmpty()) {
                mPlayQueue.reset(newList, 0);
                stop();
                notifyChange(QUEUE_CHANGED);
            } else {
                // The index is clamped to the new list. For example, removing C from [A,B,C] at
                // current 2 leaves index 2 in a list of two, so it becomes 1. A negative index
                // becomes 0.
                if (currentPos >= 0) {
                    if (currentPos >= newList.size())
                        currentPos = newList.size() - 1;
                } else {
                    currentPos = 0;
                }
                mPlayQueue.reset(newList, currentPos);
                mCurrentTrack = (TrackDisplay) mPlayQueue.goTo(currentPos);
                stop();
                // Loading resumes only if playback was running before the removal.
                if (play) {
                    loadTrackToPlay();
                }
                notifyChange(QUEUE_CHANGED);
            }
        }
    }

    /**
     * The queue is reset before stop, so stop still reports the old track's play event using the
     * player's position, which the new list does not affect.
     */
    public void setPlayList(ArrayList<Itemable> list, int pos, boolean load) {
        mPlayQueue.reset(list, pos);
        mCurrentTrack = (TrackDisplay) mPlayQueue.goTo(pos);
        stop();
        if (load) {
            loadTrackToPlay();
        }
        notifyChange(QUEUE_CHANGED);
    }

    public void changePlayingIndex(final int index) {
        // When goTo yields null, the method returns without stopping the current track.
        TrackDisplay track = (TrackDisplay) mPlayQueue.goTo(index);
        if (track == null)
            return;
        mCurrentTrack = track;
        stop();
        loadTrackToPlay();
    }

    public ArrayList<Itemable> getPlayingList() {
        return mPlayQueue == null ? null : mPlayQueue.getPlayingList();
    }

    public boolean isEmptyPlayingList() {
        return mPlayQueue == null || mPlayQueue.isEmpty();
    }

    public int getPlayingListPosition() {
        if (mPlayQueue == null) {
            return -1;
        }
        return mPlayQueue.getCurrentPosition();
    }

    /**
     * This follows the same online and offline rule as hasPrevious.
     */
    public TrackDisplay getPrevPlayingTrack() {
        if (hasPrevious())
            return (TrackDisplay) mPlayQueue.getPrevTrack();
        else
            return null;
    }

    public TrackDisplay getCurrentPlayingTrack() {
        return mPlayQueue != null ? (TrackDisplay) mPlayQueue.getCurrentTrack() : null;
    }

    public TrackDisplay getNextPlayingTrack() {
        if (hasNext())
            return (TrackDisplay) mPlayQueue.getNextTrack();
        else
            return null;
    }

    /**
     * While loading, this reports 0 rather than values from the player being prepared. Times are
     * in milliseconds, which reportPlayEvent converts to seconds.
     */
    public int getDuration() {
        if (mIsLoading) {
            return 0;
        }
        return getActiveMediaPlayerController() != null ? getActiveMediaPlayerController().getDuration() : 0;
    }

    public int getCurrentTimePlaying() {
        if (mIsLoading) {
            return 0;
        }
        return getActiveMediaPlayerController() != null ? getActiveMediaPlayerController().getCurrentPosition() : 0;
    }

    /**
     * Returns true if an event was pending. Either way it clears the event, so each play is
     * reported at most once.
     */
    private boolean reportPlayEvent() {
        if (mCurrentPlayEvent != null) {
            // The position is capped at the duration and converted to whole seconds. For example,
            // 95400 ms against a 95000 ms duration gives 95. Under one second gives 0, and such an
            // event is dropped, not sent.
            int playCurrentPosition = (getActiveMediaPlayerController().getCurrentPosition() > getActiveMediaPlayerController().getDuration()) ? getActiveMediaPlayerController()
                    .getDuration() : getActiveMediaPlayerController().getCurrentPosition();
            playCurrentPosition = playCurrentPosition / 1000;
            if (playCurrentPosition > 0) {
                mCurrentPlayEvent.setCompletePlay(hasCompletedPlay());
                mCurrentPlayEvent.setDuration(playCurrentPosition);
                mCurrentPlayEvent.setStopPosition(playCurrentPosition);
                mEventManager.reportEvent(mCurrentPlayEvent.getNewInstance(), true);
            } else {
                Logger.log(TAG, "PlayEvent isn't sent: playCurrentPosition = " + playCurrentPosition);
            }
            mCurrentPlayEvent = null;
            return true;
        }
        return false;
    }

    /**
     * Listeners get a start notice before the shuffle and both reorganised and mode-changed
     * notices after it.
     */
    private void shuffle() {
        if (mPlayQueue == null)
            return;
        notifyChange(SHUFFLEMODECHANGE_START);
        mPlayQueue.shuffle();
        notifyChange(QUEUE_REORGANIZED);
        notifyChange(SHUFFLEMODE_CHANGED);
    }

    public void setLoop(boolean loop) {
        if (mPlayQueue == null)
            return;
        mPlayQueue.setLoop(loop);
        notifyChange(REPEATMODE_CHANGED);
    }

    public boolean isLoop() {
        return mPlayQueue != null && mPlayQueue.isLoop();
    }

    /**
     * Moves the index forward and stops any playing, paused or loading track, but does not load
     * the new one here. ClickCounter schedules that load.
     */
    private boolean requestNextTrack() {
        synchronized (this) {
            if (hasNext()) {
                if (next() == -1) {
                    if (mManagerHandler != null)
                        mManagerHandler.sendEmptyMessage(ACTION_NEXT_FAILED.first);
                    return false;
                }
                if (this.isSupposedToBePlaying() || this.isPaused() || this.isLoading()) {
                    stop();
                }
                mCurrentTrack = (TrackDisplay) mPlayQueue.getCurrentTrack();
                // next loads run on the counter thread straight away. Previous waits one second,
                // and each new press cancels the pending load, so three quick previous presses
                // move back three items but load only once.
                mClickCounter.performAction(ClickCounter.ACTION_NEXT);
                if (mManagerHandler != null)
                    mManagerHandler.sendEmptyMessage(ACTION_NEXT_SUCCESSFUL.first);
                return true;
            }
        }
        if (mManagerHandler != null)
            mManagerHandler.sendEmptyMessage(ACTION_NEXT_FAILED.first);
        return false;
    }

    private boolean requestPrevTrack() {
        synchronized (this) {
            if (hasPrevious()) {
                if (previous() == -1) {
                    if (mManagerHandler != null)
                        mManagerHandler.sendEmptyMessage(ACTION_PREV_FAILED.first);
                    return false;
                }
                if (this.isSupposedToBePlaying() || this.isPaused() || this.isLoading()) {
                    stop();
                }
                mCurrentTrack = (TrackDisplay) mPlayQueue.getCurrentTrack();
                mClickCounter.performAction(ClickCounter.ACTION_PREVIOUS);
                if (mManagerHandler != null)
                    mManagerHandler.sendEmptyMessage(ACTION_PREV_SUCCESSFUL.first);
                return true;
            }
        }
        if (mManagerHandler != null)
            mManagerHandler.sendEmptyMessage(ACTION_PREV_FAILED.first);
        return false;
    }

    /**
     * POSITION_CHANGED is never forwarded. Every other change goes to the manager as an
     * ACTION_SHOW message whose bundle carries isPlaying(), taken at send time, and the change
     * name.
     */
    private void notifyChange(String what) {
        if (what.equals(POSITION_CHANGED)) {
            return;
        }

        Bundle data = new Bundle();
        data.putBoolean("com.elveto.playanywhere_backend_v3.managers.is_playing", isPlaying());
        data.putString("com.elveto.playanywhere_backend_v3.managers.changed", what);

        Message m = Message.obtain();
        m.what = PlaybackManager.PlaybackRequests.ACTION_SHOW.first;
        m.setData(data);

        if (mManagerHandler != null) {
            mManagerHandler.sendMessage(m);
        }

        if (what.equals(META_CHANGED)) {
        } else if (what.equals(QUEUE_CHANGED)) {
        } else if (what.equals(PLAYSTATE_CHANGED)) {
        }
    }

    private static final int IDCOLIDX = 0;

    /**
     * These names are the values sent under the "changed" key of ACTION_SHOW notices.
     */
    private static final String PLAYSTATE_CHANGED = "com.elveto.playanywhere.playstatechanged";
    private static final String POSITION_CHANGED = "com.elveto.playanywhere.positionchanged";
    private static final String META_CHANGED = "com.elveto.playanywhere.metachanged";
    private static final String QUEUE_CHANGED = "com.elveto.playanywhere.queuechanged";
    private static final String QUEUE_REORGANIZED = "com.elveto.playanywhere.queuereorganized";
    private static final String REPEATMODE_CHANGED = "com.elveto.playanywhere.repeatmodechanged";
    private static final String SHUFFLEMODE_CHANGED = "com.elveto.playanywhere.shufflemodechanged";
    private static final String SHUFFLEMODECHANGE_START = "com.elveto.playanywhere.shufflemodechange.start";
    private static final String CACHE_STATUS_CHANGED = "com.elveto.playanywhere.cachestatuschanged";

    public static final String UPDATE_LOCKSCREEN = "com.andrew.apollo.updatelockscreen";

    public static final String CMDPREVIOUS = "previous";
    public static final String CMDNEXT = "next";
    public static final String CMDTOGGLEPAUSE = "togglepause";
    public static final String CMDSTOP = "stop";
    public static final String CMDPAUSE = "pause";
    public static final String CMDPLAY = "play";
    public static final String SERVICECMD = "com.andrew.apollo.musicservicecommand";
    public static final String CMDNAME = "command";
    public static final String CMDNOTIF = "buttonId";

    /**
     * These are the action codes enqueue accepts for the "action" extra.
     */
    public static final int NOW = 1;
    public static final int NEXT = 2;
    public static final int LAST = 3;

    /**
     * Runs one load on its own thread. It announces LOADING, checks for interruption between
     * steps, hands the current item to the active controller, falls back to the backup on an
     * unsupported type, and maps the resulting status to a handler message.
     */
    private class LoadTrackToPlayTask extends Thread {
        @Override
        public void run() {
            try {
                Logger.log(TAG, "LoadTrackToPlayTask.run()");
                backupPlayerActive = false;

                if (mPlayerHandler != null) {
                    mPlayerHandler.sendEmptyMessage(MESSAGE_MEDIAPLAYER_STATE_LOADING.first);
                }

                // Thread.interrupted clears the flag as it reads it, so each check catches only
                // interrupts that arrived since the previous one.
                if (Thread.interrupted()) {
                    Logger.log(TAG, "Loading track was interrupted.");
                    throw new InterruptedException();
                }

                // The item is cast to TrackDisplay. An empty current slot is treated like an
                // interruption, so the player is reset.
                Track track = mCurrentTrack = (TrackDisplay) mPlayQueue.getCurrentTrack();
                notifyChange(META_CHANGED);
                notifyChange(PLAYSTATE_CHANGED);

                if (Thread.interrupted() || track == null) {
                    Logger.log(TAG, "Loading track was interrupted.");
                    throw new InterruptedException();
                }

                Logger.log(TAG, "loadTrackToPlay() - " + track.getName() + " - " + Long.toString(track.getPrimaryId()));
                MultiPlayer.SetDataSourceStatus success = MultiPlayer.SetDataSourceStatus.OK;

                if (Thread.interrupted()) {
                    Logger.log(TAG, "Loading track was interrupted.");
                    throw new InterruptedException();
                }

                if (getActiveMediaPlayerController() != null) {
                    // If the controller is still preparing an earlier track and needs a fresh
                    // instance for a new one, all players are rebuilt first.
                    if (getActiveMediaPlayerController().isPreparing() && getActiveMediaPlayerController().requiresNewPlayerIfCurrentIsPreparing())
                        startNewPlayer();

                    Logger.log(TAG, "Setting data source and preparing track: " + track.getName() + " - " + track.getPrimaryId());
                    success = getActiveMediaPlayerController().setDataSourceLoop(track);
                    Logger.log(TAG, "success=" + success);

                    if (success == MultiPlayer.SetDataSourceStatus.UNSUPPORTED_TYPE_ERROR) {
                        // With the flag set, getActiveMediaPlayerController now returns
                        // mBackMultiPlayer, so the calls below go to the backup.
                        backupPlayerActive = true;
                        Logger.log(TAG, "Setting data source and backup player preparing track: " + track.getName() + " - " + track.getPrimaryId());
                        if (getActiveMediaPlayerController().isPreparing() && getActiveMediaPlayerController().requiresNewPlayerIfCurrentIsPreparing()) {
                            recreateBackupMediaPlayerController();
                        }

                        success = getActiveMediaPlayerController().setDataSourceLoop(track);
                        Logger.log(TAG, "success=" + success);
                    }
                }
                if (Thread.interrupted()) {
                    throw new InterruptedException();
                }

                switch (success) {
                    case MEDIA_HANDLE_ERROR:
                        if (mPlayerHandler != null)
                            mPlayerHandler.sendEmptyMessage(MESSAGE_MEDIAPLAYER_STATE_MEDIAHANDLE_ERROR.first);
                        break;

                    case LOCAL_SONG_ERROR:
                        if (mPlayerHandler != null)
                            mPlayerHandler.sendEmptyMessage(MESSAGE_MEDIAPLAYER_STATE_LOCALTRACK_ERROR.first);
                        break;

                    case CACHED_SONG_ERROR:
                        Logger.log(TAG, "WARNING: Deleting the cached file and retrying with the streamed content!");
                        // The cached copy is released through CacheManager and a new task is
                        // started and published as mWorkerThread. This thread then ends normally,
                        // without running the interrupt handling.
                        CacheManager.getInstance().releaseItem(track);
                        Thread lTask = new LoadTrackToPlayTask();
                        mWorkerThread = lTask;
                        lTask.start();

                        break;

                    case OK:
                        // Controllers that do not emit their own prepared event get one here, so
                        // the handler's start logic still runs.
                        if (!getActiveMediaPlayerController().controllerSendsPreparedEvent()) {
                            if (mPlayerHandler != null) {
                                mPlayerHandler.sendEmptyMessage(MESSAGE_MEDIAPLAYER_STATE_PREPARED.first);
                            }
                        }

                        break;

                    default:
                        // Any other status is reported as a connection error.
                        if (mPlayerHandler != null)
                            mPlayerHandler.sendEmptyMessage(MESSAGE_MEDIAPLAYER_ERROR_CONNECTION_ERROR.first);
                        break;
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
                // Only the task that is still current stops and resets the player.
                if (getActiveMediaPlayerController() != null && mWorkerThread == this) {
                    getActiveMediaPlayerController().stop();
                    getActiveMediaPlayerController().reset();
                    if (mPlayerHandler != null)
                        mPlayerHandler.sendEmptyMessage(MESSAGE_MEDIAPLAYER_STATE_LOADING_INTERRUPTED.first);
                }
            }
        }
    }

    /**
     * Holds the service only weakly, so messages queued on its looper do not keep a destroyed
     * service alive. If the service is gone, the message is dropped without being forwarded.
     */
    private static final class MusicPlayerHandler extends Handler {
        private final WeakReference<PlaybackService> mService;
        /**
         * Fade level in the range 0 to 1, shared by the fade steps and the focus-gain path.
         */
        private float mCurrentVolume = 1.0f;

        public MusicPlayerHandler(final PlaybackService service, final Looper looper) {
            super(looper);
            mService = new WeakReference<PlaybackService>(service);
        }

        @Override
        public void handleMessage(final Message msg) {
            // A copy is taken because the looper recycles msg once this method returns; the copy
            // is what gets forwarded to the manager at the end.
            final Message messageCopy = Message.obtain(msg);

            PlaybackService service = mService.get();
            if (service == null) {
                return;
            }
            if (MESSAGE_MEDIAPLAYER_STATE_LOADING.first == msg.what) {
                Log.i(TAG, "Loading playing track.");
                service.mPauseActionRequestedWhileLoading = false;
                service.mIsLoading = true;
            } else if (MESSAGE_MEDIAPLAYER_STATE_STARTED_BUFFERING.first == msg.what) {
                Log.i(TAG, "Track Started Buffering");
            } else if (MESSAGE_MEDIAPLAYER_STATE_STOPPED_BUFFERING.first == msg.what) {
                Log.i(TAG, "Track Stopped Buffering");
            } else if (MESSAGE_MEDIAPLAYER_STATE_PREPARED.first == msg.what) {
                Log.i(TAG, "Prepares playing track, starts playing next if available.");
                service.mIsLoading = false;
                // If a pause was requested during loading, the track stays unstarted. After a
                // queue restore it seeks to the saved time and stays paused; otherwise it starts
                // playing.
                if (!service.mPauseActionRequestedWhileLoading) {
                    if(service.processLoadSeek)
                    {
                        service.seekTo(PersistentConfiguration.getInstance().getLastPlayedPos());
                        service.processLoadSeek = false;
                    }
                    else
                        service.play(false);
                    service.notifyChange(PLAYSTATE_CHANGED);
                }
            } else if (MESSAGE_MEDIAPLAYER_STATE_PLAYING.first == msg.what) {
                Log.i(TAG, "Starts playing track, starts playing next if available.");
            } else if (MESSAGE_MEDIAPLAYER_STATE_MEDIAHANDLE_ERROR.first == msg.what) {
                Log.i(TAG, "MediaHandle.Create error, starts playing next if available.");
                service.skipToNextWithMessage(msg);
            } else if (MESSAGE_MEDIAPLAYER_STATE_LOCALTRACK_ERROR.first == msg.what) {
                Log.i(TAG, "Local track error, starts playing next if available.");
                service.skipToNextWithMessage(msg);
            } else if (MESSAGE_MEDIAPLAYER_STATE_CONNECTION_ERROR.first == msg.what) {
                Log.i(TAG, "Connection error, starts playing next if available.");
                service.skipToNextWithMessage(msg);
            } else if (MESSAGE_MEDIAPLAYER_STATE_LOADING_INTERRUPTED.first == msg.what) {
                Log.i(TAG, "Interrupt error - Don't Know");
                service.mIsLoading = false;
            } else if (MESSAGE_AUDIOFOCUS_FADEDOWN.first == msg.what) {
                // Lowers the volume by 0.05 every 10 ms and pins it at 0.2. From full volume that
                // takes about 16 steps, roughly 160 ms.
                mCurrentVolume -= .05f;
                if (mCurrentVolume > .2f) {
                    sendEmptyMessageDelayed(MESSAGE_AUDIOFOCUS_FADEDOWN.first, 10);
                } else {
                    mCurrentVolume = .2f;
                }
                service.getActiveMediaPlayerController().setVolume(mCurrentVolume);
            } else if (MESSAGE_AUDIOFOCUS_FADEUP.first == msg.what) {
                // Raises the volume by 0.01 every 10 ms up to 1.0. That is about 80 steps from the
                // ducked 0.2, and about 100 steps, roughly one second, from 0 after a focus gain.
                mCurrentVolume += .01f;
                if (mCurrentVolume < 1.0f) {
                    sendEmptyMessageDelayed(MESSAGE_AUDIOFOCUS_FADEUP.first, 10);
                } else {
                    mCurrentVolume = 1.0f;
                }
                service.getActiveMediaPlayerController().setVolume(mCurrentVolume);
            } else if (MESSAGE_MEDIAPLAYER_ERROR.first == msg.what) {
                Log.i(TAG, "MediaPlayer error, starts playing next if available.");
                service.skipToNextWithMessage(msg);
            } else if (MESSAGE_MEDIAPLAYER_STATE_COMPLETION.first == msg.what) {
                // With a next item, requestNextTrack stops the track, which reports its event, and
                // schedules the load. At the end of the queue, the event is reported here because
                // pause does not report it.
                Log.i(TAG, "Completes playing track, starts playing next if available.");
                // Report PlayEvent
                if (service.hasNext())
                    service.requestNextTrack();
                else {
                    service.reportPlayEvent();
                    // no more tracks - pause
                    service.pause();
                }
            } else if (MESSAGE_AUDIOFOCUS_FOCUSCHANGE.first == msg.what) {
                switch (msg.arg1) {
                    // A duck request fades down to 0.2 and cancels any fade-up in progress.
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                        removeMessages(MESSAGE_AUDIOFOCUS_FADEUP.first);
                        sendEmptyMessage(MESSAGE_AUDIOFOCUS_FADEDOWN.first);
                        break;
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    case AudioManager.AUDIOFOCUS_LOSS:
                        if (service.isSupposedToBePlaying()) {
                            // A permanent loss also pauses, but leaves the transient flag false,
                            // so a later gain will not resume.
                            service.mPausedByTransientLossOfFocus = msg.arg1 == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT;
                            service.pause();
                        }
                        break;
                    case AudioManager.AUDIOFOCUS_GAIN:
                        // Resuming after a transient loss starts at volume 0, and play's fade-up
                        // brings it back. Any other gain fades up from the ducked level.
                        if (!service.isSupposedToBePlaying() && service.mPausedByTransientLossOfFocus) {
                            service.mPausedByTransientLossOfFocus = false;
                            mCurrentVolume = 0f;
                            service.getActiveMediaPlayerController().setVolume(mCurrentVolume);
                            service.play(false);
                        } else {
                            removeMessages(MESSAGE_AUDIOFOCUS_FADEDOWN.first);
                            sendEmptyMessage(MESSAGE_AUDIOFOCUS_FADEUP.first);
                        }
                        break;
                    default:
                }
            }

            // Each message that reaches this point is forwarded, including those this service
            // sends to itself.
            if (service.mManagerHandler != null) {
                service.mManagerHandler.sendMessage(messageCopy);
            }
        }
    }

    /**
     * Its looper thread is created on first use and quit in onDestroy.
     */
    private ClickCounter mClickCounter = new ClickCounter();

    /**
     * Delays track loading after next and previous requests. Loads run on its own looper thread,
     * and each new request cancels the one still pending.
     */
    private class ClickCounter {
        public static final int ACTION_PREVIOUS = 1;
        public static final int ACTION_NEXT = 2;

        private Handler counterHandler;
        private Runnable counterNotification;
        /**
         * Delay in milliseconds applied only to previous requests.
         */
        private static final long INTERVAL = 1000;
        HandlerThread thread;

        /**
         * Creates the looper thread lazily and returns the same thread on every later call.
         */
        private HandlerThread createThread() {
            if (thread == null) {
                thread = new HandlerThread("MusicPlayerHandler", Process.THREAD_PRIORITY_URGENT_AUDIO);
                thread.start();
            }
            return thread;
        }

        public void performAction(int action) {
            // Removes the load still pending from the last request before scheduling a new one.
            if (counterHandler != null && counterNotification != null) {
                counterHandler.removeCallbacks(counterNotification);
                counterHandler = null;
                counterNotification = null;
            }
            if (action == ACTION_PREVIOUS) {
                counterHandler = new Handler(createThread().getLooper());
                counterNotification = new Runnable() {
                    @Override
                    public void run() {
                        loadTrackToPlay();
                    }
                };
                counterHandler.postDelayed(counterNotification, INTERVAL);

            } else if (action == ACTION_NEXT) {
                counterHandler = new Handler(createThread().getLooper());
                counterNotification = new Runnable() {
                    @Override
                    public void run() {
                        loadTrackToPlay();
                    }
                };
                // Posted at the front of the queue with no delay, so a next request loads as soon
                // as the counter thread is free.
                counterHandler.postAtFrontOfQueue(counterNotification);
            }
        }
    }
}
