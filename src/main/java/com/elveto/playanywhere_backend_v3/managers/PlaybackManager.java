/*
 * Serves as a single shared entry point between the app and the bound PlaybackService. Each
 * command goes out two ways. An empty message with the request id is posted to ManagerHandler, and
 * an intent carrying the request's action string is sent to the service through startService. The
 * service reports back by posting messages to the same ManagerHandler, which forwards them to
 * listeners through sendMsg, rebroadcasts ACTION_SHOW, refreshes the media notification and asks
 * CacheManager to pre-cache neighbouring tracks. ManagerHandler and CacheHandler share one
 * background looper, so playback events and cache events are handled one at a time on that thread.
 * Until onServiceBound has run, most getters fall back to defaults such as false, 0, -1 or null.
 */
package com.elveto.playanywhere_backend_v3.managers;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.Log;
import android.util.Pair;

import com.elveto.playanywhere_backend_v3.R;
import com.elveto.playanywhere_backend_v3.config.Configuration;
import com.elveto.playanywhere_backend_v3.dao.Itemable;
import com.elveto.playanywhere_backend_v3.dao.TrackDisplay;
import com.elveto.playanywhere_backend_v3.logic.bitmap.workers.GridAndListViewWorker;
import com.elveto.playanywhere_backend_v3.logic.bitmap.workers.ImageWorker;
import com.elveto.playanywhere_backend_v3.logic.playback.music.PlaybackService;
import com.elveto.playanywhere_backend_v3.util.GuiUtil;
import com.elveto.playanywhere_backend_v3.util.Logger;
import com.elveto.playanywhere_backend_v3.util.Utils;

import java.util.ArrayList;

/**
 * Extends BaseManager, which supplies mContext, mService, bindToService, sendMsg and sendBroadcast
 * used throughout; isServiceBound treats a non-null mService as bound.
 */
public class PlaybackManager extends BaseManager {
    private static final String TAG = "PlaybackManager";
    /**
     * Volatile so that the unlocked first read in getInstance sees a fully initialized manager
     * published by another thread. close() resets it to null, so the next getInstance builds and
     * binds a new manager.
     */
    private static volatile PlaybackManager mInstance;

    /**
     * Set only in onServiceBound from the binder. Until then it is null, and the null checks in
     * the notification helpers and several getters rely on that.
     */
    private PlaybackService mPlaybackService;
    /**
     * Receives both the request ids posted by this class and the state messages the service posts;
     * it is handed to the service through setHandler.
     */
    private ManagerHandler mManagerHandler;
    /**
     * Registered with CacheManager under TAG on bind and removed in close; it runs on the same
     * looper as mManagerHandler.
     */
    private CacheHandler mCacheHandler;
    private CacheManager mCacheManager;
    /**
     * Comes from setNotificationBuilder or is fetched lazily from Configuration.MAINMANAGER. It
     * may stay null, in which case every notification helper does nothing.
     */
    private NotificationBuilder mNotificationBuilder;
    /**
     * Created in initNotificationsWithService and passed to each buildNotification call; it is
     * null before the service is bound.
     */
    private ImageWorker mImageWorker;

    /**
     * Replaces the builder used from then on; nothing posted through an earlier builder is
     * cancelled by this call.
     */
    public void setNotificationBuilder(NotificationBuilder notificationBuilder) {
        mNotificationBuilder = notificationBuilder;
    }

    /**
     * Lazy getter. If the field is null it reads Configuration.MAINMANAGER again, so after close()
     * clears the field the next call fetches a builder anew. It can still return null if the main
     * manager provides none.
     */
    private NotificationBuilder getNotificationBuilder() {
        if (mNotificationBuilder != null) {
            return mNotificationBuilder;
        } else {
            mNotificationBuilder = Configuration.MAINMANAGER.getNotificationBuilder();
            return mNotificationBuilder;
        }
    }

    /**
     * Called once from getInstance under the class lock. Configuration.GLOBALCONTEXT must be set
     * beforehand, otherwise it throws IllegalStateException before any thread is created.
     */
    private void initialize() {
        Log.i(TAG, "initialize");

        final Context context = Configuration.GLOBALCONTEXT;
        if (context == null) {
            throw new IllegalStateException();
        }

        mNotificationBuilder  = Configuration.MAINMANAGER.getNotificationBuilder();

        mContext = context;
        /* initialize all the handler stuff and the PlaybackService */
        final HandlerThread handlerThread = new HandlerThread("MusicPlayerHandler", Process.THREAD_PRIORITY_BACKGROUND);
        // The thread has to be started before getLooper is called, because getLooper returns null
        // for a thread that was never started. Both handlers are built on this one looper, so
        // their messages are processed in order on a single background thread.
        handlerThread.start();
        mManagerHandler = new ManagerHandler(handlerThread.getLooper());
        mCacheHandler = new CacheHandler(handlerThread.getLooper());
        mCacheManager = CacheManager.getInstance();

        // This only asks for the binding. mPlaybackService is set later, in onServiceBound, so a
        // caller of getInstance must not assume a bound service when the call returns.
        final boolean r = bindToService(PlaybackService.class, Context.BIND_AUTO_CREATE);
        if (!r) {
            Log.i(TAG, "failed to bind!");
            // On failure the thread is quit so its looper does not linger, and the exception
            // propagates out of getInstance with mInstance left null.
            handlerThread.quit();
            mInstance = null;
            throw new IllegalStateException();
        }
    }

    /***
     * @return instance of PlaybackManager
     */
    public static PlaybackManager getInstance() {
        if (mInstance == null) {
            synchronized (PlaybackManager.class) {
                if (mInstance == null) {
                    final PlaybackManager manager = new PlaybackManager();
                    // Runs under the class lock so only one thread binds the service. If the bind
                    // fails, initialize throws before mInstance is set, so a later call tries afresh.
                    manager.initialize();
                    mInstance = manager;
                }
            }
        }
        return mInstance;
    }

    @Override
    protected void onServiceBound(IBinder binder) {

        // Only a PlaybackServiceBinder is accepted. A null or foreign binder leaves the manager
        // unbound, and no SERVICE_BOUND message is sent.
        if (binder != null && binder instanceof PlaybackService.PlaybackServiceBinder) {
            cancelNotifications();
            mPlaybackService = ((PlaybackService.PlaybackServiceBinder) binder).getService();
            // isServiceBound checks mService, so this assignment switches every guarded getter and
            // request from its fallback to the live service.
            mService = mPlaybackService;
            // From here on the service posts its state messages to ManagerHandler, which drives
            // notifications and listener callbacks.
            mPlaybackService.setHandler(mManagerHandler);
            mCacheManager.addHandler(TAG, mCacheHandler);
            // Runs after mPlaybackService is assigned because both the notification init and the
            // image worker use the service as their Context.
            initNotificationsWithService();

            // Signals listeners that the manager can now be queried. They receive it through
            // sendMsg like every other forwarded message.
            sendMsg(PlaybackMessages.MESSAGE_MANAGER_STATE_SERVICE_BOUND);
        }
    }

    /**
     * Runs on the background looper. Each message, whether a request id posted by this class or a
     * state message from the service, is first forwarded to listeners. It then passes through the
     * independent checks below, which drive notification changes, pre-caching and error toasts.
     */
    private class ManagerHandler extends Handler {

        public ManagerHandler(final Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(final Message msg) {
            // The name is looked up at index msg.what - 1, so msg.what must lie between 1 and the
            // array length. A what of 0, or one above the length, throws
            // ArrayIndexOutOfBoundsException here. For example, ACTION_SHOW (36) reads index 35.
            Log.i(TAG, "Handler what - " + MESSAGES[msg.what - 1].second);
            // ACTION_SHOW carries a Bundle from the service describing what changed. It is
            // rebroadcast as an intent with the same extras and also forwarded to listeners as the
            // raw message.
            if (msg.what == PlaybackRequests.ACTION_SHOW.first) {

                final Intent intent = new Intent();
                intent.setAction(PlaybackRequests.ACTION_SHOW.second);
                intent.putExtras(msg.getData());

                PlaybackManager.this.sendBroadcast(intent);

                PlaybackManager.this.sendMsg(msg);

                // Only meta, position, queue, queue-reorganized and repeat-mode changes touch the
                // notification. If the queue is now empty, the notification is removed instead of
                // being rebuilt with nothing in it.
                if (checkIfToUpdateNotification(msg.getData())) {
                    if (isEmptyQueueList()) {
                        closeNotification();
                    } else {
                         buildNotification();
                    }
                }


            } else if (msg.what == PlaybackMessages.MESSAGE_MEDIAPLAYER_STATE_BUFFER.first) {
                // Buffer messages carry their value in msg.obj. That value must be an Integer, or
                // this cast throws ClassCastException; it is forwarded alongside the pair.
                PlaybackManager.this.sendMsg(MESSAGES[msg.what - 1], (Integer) msg.obj, null);
            } else {
                PlaybackManager.this.sendMsg(MESSAGES[msg.what - 1]);
            }

            // When a track is prepared, its previous and next tracks are handed to CacheManager
            // for pre-caching. A neighbour that is missing or already playable offline is passed
            // as null. For example, if the next track is playable offline and the previous one is
            // not, only the previous one is passed.
            if (msg.what == PlaybackMessages.MESSAGE_MEDIAPLAYER_STATE_PREPARED.first) {
                final TrackDisplay nextTrack = mPlaybackService.getNextPlayingTrack();
                final TrackDisplay prevTrack = mPlaybackService.getPrevPlayingTrack();
                final ArrayList<Itemable> playList = mPlaybackService.getPlayingList();
                final int playPos = mPlaybackService.getPlayingListPosition();

                final TrackDisplay toCacheNextTrack = nextTrack != null && !nextTrack.isPlayableOffline() ? nextTrack : null;
                final TrackDisplay toCachePrevTrack = prevTrack != null && !prevTrack.isPlayableOffline() ? prevTrack : null;

                mCacheManager.preCacheItem(toCacheNextTrack, toCachePrevTrack, playList, playPos);
            }

            // The requests and results that can change the current track rebuild the whole
            // notification, including artwork and content intent. A request posted by play(),
            // next() or prev() triggers a rebuild at once, and a later success or failure message
            // from the service triggers another.
            if (msg.what == PlaybackRequests.ACTION_PLAY.first
                    || msg.what == PlaybackMessages.ACTION_PLAY_FAILED.first
                    || msg.what == PlaybackMessages.ACTION_PLAY_SUCCESSFUL.first
                    || msg.what == PlaybackMessages.ACTION_NEXT_FAILED.first
                    || msg.what == PlaybackMessages.ACTION_NEXT_SUCCESSFUL.first
                    || msg.what == PlaybackRequests.ACTION_NEXT.first
                    || msg.what == PlaybackMessages.ACTION_PREV_FAILED.first
                    || msg.what == PlaybackMessages.ACTION_PREV_SUCCESSFUL.first
                    || msg.what == PlaybackRequests.ACTION_PREV.first) {

                   buildNotification();
            }

            // Pause only changes play state, so updateNotification refreshes the play, next and
            // previous flags without rebuilding.
            if (msg.what == PlaybackMessages.ACTION_PAUSE_FAILED.first
                    || msg.what == PlaybackMessages.ACTION_PAUSE_SUCCESSFUL.first
                    || msg.what == PlaybackRequests.ACTION_PAUSE.first) {

                 updateNotification();
            }

            //toast for ERR_MEDIA_HANDLE err
            if(msg.what == PlaybackMessages.MESSAGE_MEDIAPLAYER_STATE_MEDIAHANDLE_ERROR.first) {
                // Picks between two messages according to connectivity at the moment the error is
                // handled.
                if(Utils.isDeviceOnline()) {
                    ToastManager.getInstance().displayShortToastMessage(R.string.err_media_handle);
                } else {
                    ToastManager.getInstance().displayShortToastMessage(R.string.err_offline_on_playback);
                }
            }
        }
    }

    /**
     * Also runs on the shared looper. Download-completed and deleted events carry the affected
     * Itemable in msg.obj, and the service is told to refresh that item's cache state; other cache
     * messages are ignored.
     */
    private class CacheHandler extends Handler {

        public CacheHandler(final Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(final Message msg) {
            if (msg.what == CacheManager.CacheMessages.MESSAGE_TRACK_COMPLETED_DOWNLOAD.first
                    || msg.what == CacheManager.CacheMessages.MESSAGE_TRACK_DELETED.first) {
                mPlaybackService.updateCacheState((Itemable) msg.obj);
            }
        }
    }

    /**
     * A receiver registered with this filter matches intents whose action equals one of these
     * strings. The action strings are the second halves of the message pairs.
     */
    public IntentFilter getPlayingFragmentsFilter() {
        final IntentFilter filter = new IntentFilter();
        filter.addAction(PlaybackRequests.ACTION_SHOW.second);
        filter.addAction(PlaybackMessages.ACTION_NEXT_SUCCESSFUL.second);
        filter.addAction(PlaybackMessages.ACTION_PREV_SUCCESSFUL.second);
        filter.addAction(PlaybackMessages.ACTION_NEXT_FAILED.second);
        filter.addAction(PlaybackMessages.ACTION_PREV_FAILED.second);
        filter.addAction(PlaybackMessages.MESSAGE_MEDIAPLAYER_STATE_PREPARED.second);
        filter.addAction(PlaybackMessages.MESSAGE_MEDIAPLAYER_STATE_LOADING.second);
        filter.addAction(PlaybackMessages.MESSAGE_MEDIAPLAYER_STATE_STARTED_BUFFERING.second);
        filter.addAction(PlaybackMessages.MESSAGE_MEDIAPLAYER_STATE_STOPPED_BUFFERING.second);
        filter.addAction(PlaybackMessages.MESSAGE_MEDIAPLAYER_STATE_BUFFER.second);
        filter.addAction(PlaybackMessages.MESSAGE_MEDIAPLAYER_STATE_LOADING_INTERRUPTED.second);
        return filter;
    }

    /**
     * Builds an explicit service intent whose action is the request's string; for example,
     * ACTION_NEXT gives the action "ACTION_NEXT". It uses mPlaybackService as the Context, so it
     * only works after binding. Request code and flags are 0, but intents that differ only in
     * action still yield distinct PendingIntents, because Intent.filterEquals compares the action.
     */
    public PendingIntent buildPendingIntent(final Pair<Integer, String> request) {
        final ComponentName serviceName = new ComponentName(mPlaybackService, PlaybackService.class);
        final Intent intent = new Intent(request.second);
        intent.setComponent(serviceName);
        return PendingIntent.getService(mPlaybackService, 0, intent, 0);
    }

    /**
     * Returns null when no notification builder is available. Otherwise it opens the activity
     * class with the action that the builder names.
     */
    public PendingIntent buildContentPendingIntent() {
        if (getNotificationBuilder() == null) {
            return null;
        }
        final Intent intent = new Intent(mPlaybackService, getNotificationBuilder().getPendingIntentActivityClass())
                .setAction(getNotificationBuilder().getPendingIntentAction());
        return PendingIntent.getActivity(mPlaybackService, 0, intent, 0);
    }


    /**
     * Returns null rather than an empty list when the service is not set, so callers must handle
     * both cases.
     */
    public ArrayList<Itemable> getQueueList() {
        if (mPlaybackService == null) {
            return null;
        } else {
            return mPlaybackService.getPlayingList();
        }
    }

    /**
     * Reports an empty queue when the service is not set. ManagerHandler therefore closes rather
     * than rebuilds the notification in that state.
     */
    public boolean isEmptyQueueList() {
        return !(mPlaybackService != null) || mPlaybackService.isEmptyPlayingList();
    }


    /**
     * Tests mPlaybackService directly instead of isServiceBound. Both fields are assigned together
     * in onServiceBound, so the two tests agree.
     */
    public boolean isLoop(){
        return mPlaybackService != null && mPlaybackService.isLoop();
    }

    public boolean hasNext() {
        return isServiceBound() && mPlaybackService.hasNext();
    }

    public boolean hasPrevious() {
        return isServiceBound() && mPlaybackService.hasPrevious();
    }

    /**
     * Returns 0 while unbound; otherwise it returns whatever the service reports.
     */
    public int getDuration() {
        if (!isServiceBound()) {
            return 0;
        }
        return mPlaybackService.getDuration();
    }

    /**
     * Calls the service with no bound check, so mPlaybackService has to be set first.
     */
    public int getCurrentPlayingPosition() { return mPlaybackService.getCurrentTimePlaying(); }

    /**
     *
     * @return current position in play queue index
     */
    public int getCurrentPlayQueueIndex(){
        // Returns -1 for the unbound case, which cannot be confused with a valid queue index.
        if (!isServiceBound()) {
            return -1;
        }
        return mPlaybackService.getCurrentPosition();
    }

    /**
     * Posts ACTION_PLAY to ManagerHandler, which forwards it to listeners and rebuilds the
     * notification. It also sends the same action to PlaybackService through startService, which
     * starts the service if it is not running. Neither step checks whether the service is bound.
     */
    public void play() {
        mManagerHandler.sendEmptyMessage(PlaybackRequests.ACTION_PLAY.first);
        final Intent intent = new Intent(mContext, PlaybackService.class);
        intent.setAction(PlaybackRequests.ACTION_PLAY.second);
        mContext.startService(intent);
    }

    /**
     * Uses the same two-way dispatch as play(). ACTION_SHUFFLE is not among the ids that refresh
     * the notification.
     */
    public void shuffle() {
        mManagerHandler.sendEmptyMessage(PlaybackRequests.ACTION_SHUFFLE.first);
        final Intent intent = new Intent(mContext, PlaybackService.class);
        intent.setAction(PlaybackRequests.ACTION_SHUFFLE.second);
        mContext.startService(intent);
    }

    /**
     * Ignored while unbound.
     */
    public void setLoop(final boolean loop) {
        if (!isServiceBound()) {
            return;
        }
        mPlaybackService.setLoop(loop);
    }

    public Itemable getCurrentTrack() {
        if (!isServiceBound()) {
            return null;
        }
        return mPlaybackService.getCurrentPlayingTrack();
    }

    public Itemable getNextTrack() {
        if (!isServiceBound()) {
            return null;
        }
        return mPlaybackService.getNextPlayingTrack();
    }

    /**
     * Unlike storeState, this goes through startService, so it does not depend on the service
     * already being bound.
     */
    public void restoreLastState() {
        mManagerHandler.sendEmptyMessage(PlaybackRequests.ACTION_RESTORE.first);
        final Intent intent = new Intent(mContext, PlaybackService.class);
        intent.setAction(PlaybackRequests.ACTION_RESTORE.second);
        mContext.startService(intent);
    }

    /**
     * A direct call on the service. While unbound it does nothing, so no state is stored.
     */
    public void storeState() {
        if (!isServiceBound()) {
            return;
        }
        mPlaybackService.storePlayQueue();
    }

    /**
     * ManagerHandler forwards ACTION_STOP to listeners but makes no notification change for it.
     */
    public void stop() {
        mManagerHandler.sendEmptyMessage(PlaybackRequests.ACTION_STOP.first);
        final Intent intent = new Intent(mContext, PlaybackService.class);
        intent.setAction(PlaybackRequests.ACTION_STOP.second);
        mContext.startService(intent);
    }

    /**
     * The pause request refreshes the notification flags at once. They are refreshed again when a
     * pause success or failure message arrives.
     */
    public void pause() {
        mManagerHandler.sendEmptyMessage(PlaybackRequests.ACTION_PAUSE.first);
        final Intent intent = new Intent(mContext, PlaybackService.class);
        intent.setAction(PlaybackRequests.ACTION_PAUSE.second);
        mContext.startService(intent);
    }

    /**
     * Posting ACTION_NEXT rebuilds the notification right away; a later NEXT_SUCCESSFUL or
     * NEXT_FAILED message rebuilds it again.
     */
    public void next() {
        mManagerHandler.sendEmptyMessage(PlaybackRequests.ACTION_NEXT.first);
        final Intent intent = new Intent(mContext, PlaybackService.class);
        intent.setAction(PlaybackRequests.ACTION_NEXT.second);
        mContext.startService(intent);
    }

    /**
     * Works like next(), for the previous track.
     */
    public void prev() {
        mManagerHandler.sendEmptyMessage(PlaybackRequests.ACTION_PREV.first);
        final Intent intent = new Intent(mContext, PlaybackService.class);
        intent.setAction(PlaybackRequests.ACTION_PREV.second);
        mContext.startService(intent);
    }

    /**
     * No bound check; mPlaybackService has to be set first.
     */
    public void seekTo(final long milliSeconds) {
        mPlaybackService.seekTo(milliSeconds);
    }

    public boolean isPlaying() {
        return isServiceBound() && mPlaybackService.isPlaying();
    }

    public boolean isLoading() {
        return isServiceBound() && mPlaybackService.isLoading();
    }

    /**
     * Bound state is tracked by mService, which onServiceBound assigns together with
     * mPlaybackService.
     */
    public boolean isServiceBound() {
        return mService != null;
    }

    /**
     * Tears down in this order. Notifications are cancelled while the builder is still set, then
     * the builder reference is dropped and the service receives ACTION_SHUTDOWN. Pending messages
     * in both handlers are then discarded and the cache handler is unregistered. Finally the
     * singleton is cleared so that the next getInstance creates and binds a new manager.
     */
    public void close() {
        cancelNotifications();
        mNotificationBuilder = null;
        mManagerHandler.sendEmptyMessage(PlaybackRequests.ACTION_SHUTDOWN.first);
        final Intent intent = new Intent(mContext, PlaybackService.class);
        intent.setAction(PlaybackRequests.ACTION_SHUTDOWN.second);
        mContext.startService(intent);
        mManagerHandler.removeCallbacksAndMessages(null);
        mCacheHandler.removeCallbacksAndMessages(null);
        mCacheManager.removeHandler(TAG);
        mInstance = null;
    }


    /**
     * Tries to add items to the playing queue.
     * @param items the wished TrackDisplays to add
     */
    public void addToTrackQueue(final ArrayList<Itemable> items) {
        // Null or empty lists are ignored, and only the first element's type is checked. Unlike
        // enqueue, this does not require a bound service, and it always sends PLAY_LAST_ACTION.
        if (items == null || items.size() == 0 || !(items.get(0) instanceof TrackDisplay)) {
            return;
        }
        mManagerHandler.sendEmptyMessage(PlaybackRequests.ACTION_ENQUEUE.first);
        final Intent intent = new Intent(mContext, PlaybackService.class);
        intent.setAction(PlaybackRequests.ACTION_ENQUEUE.second);
        intent.putExtra(PlaybackBundle.ACTION, PLAY_LAST_ACTION);
        intent.putExtra(PlaybackBundle.DATA, items);
        mContext.startService(intent);
    }

    /**
     * Currently does nothing.
     * @param track the Itemable to be played last.
     */
    public void addToTrackQueue(final Itemable track) {

    }

    /**
     * Returns false without calling the service when unbound, or when source and destination are
     * equal (for example, moving 3 to 3). Otherwise it returns the service's result.
     */
    public boolean updatePosition(final int currentPos, final int destinationPos) {
        if (!isServiceBound() || currentPos == destinationPos) {
            return false;
        }
        return mPlaybackService.updatePosition(currentPos, destinationPos);
    }

    /**
     * Single-index variant. The result comes from the service, or is false while unbound.
     */
    public boolean updatePosition(final int currentPos) {
        if (!isServiceBound()) {
            return false;
        }
        return mPlaybackService.updatePosition(currentPos);
    }

    /**
     * Removes the tracks with the given ids from the playback queue.
     * @param idLongList the ids of the tracks to be removed.
     */
    public void onRemovedTracksFromInventory(ArrayList<Long> idLongList) {
        // Null or empty id lists send nothing.
        if (idLongList == null || idLongList.isEmpty()) {
            return;
        }
        mManagerHandler.sendEmptyMessage(PlaybackRequests.ACTION_REMOVE_TRACKS_BY_ID.first);
        final Intent intent = new Intent(mContext, PlaybackService.class);
        intent.setAction(PlaybackRequests.ACTION_REMOVE_TRACKS_BY_ID.second);
        intent.putExtra(PlaybackBundle.DATA, idLongList);
        mContext.startService(intent);
    }

    /**
     * Enqueues a single track and jumps into play immediately.
     * @param track the actual track which has to be played. No other tracks are taken into the queue.
     * @return true on success, false otherwise
     */
    public boolean playNow(Itemable track) {
        // Wraps the single track in a one-element list and delegates to the list overload, so the
        // checks in enqueue apply.
        ArrayList<Itemable> trackArray = new ArrayList<>();
        trackArray.add(track);
        return playNow(trackArray);
    }

    /**
     * Enqueues a single track and enqueues it to be played last.
     * @param track the actual track which has to be played. No other tracks are taken into the queue.
     * @return true on success, false otherwise
     */
    public boolean playLast(Itemable track) {
        // Wraps the single track in a one-element list and delegates to the list overload with
        // PLAY_LAST_ACTION.
        ArrayList<Itemable> trackArray = new ArrayList<>();
        trackArray.add(track);
        return playLast(trackArray);
    }

    /**
     * Enqueues a single track and enqueues it as the next track to be played.
     * @param track the actual track which has to be played. No other tracks are taken into the queue.
     * @return true on success, false otherwise
     */
    public boolean playNext(Itemable track) {
        // Wraps the single track in a one-element list and delegates to the list overload with
        // PLAY_NEXT_ACTION.
        ArrayList<Itemable> trackArray = new ArrayList<>();
        trackArray.add(track);
        return playNext(trackArray);
    }

    /**
     * PLAY_NOW_ACTION reaches the service as the ACTION extra of ACTION_ENQUEUE.
     */
    public boolean playNow(ArrayList<Itemable> list) {
        return enqueue(list, PLAY_NOW_ACTION);
    }

    public boolean playLast(ArrayList<Itemable> list) {
        return enqueue(list, PLAY_LAST_ACTION);
    }

    public boolean playNext(ArrayList<Itemable> list) {
        return enqueue(list, PLAY_NEXT_ACTION);
    }

    /**
     * Passes focusItem as the start index and sets the flag extra to true.
     */
    public boolean playNowWithClearQueue(ArrayList<Itemable> list, int focusItem) {
        return playWithClearQueue(list, focusItem, true);
    }

    /**
     * Shared by playNow, playNext and playLast. It returns false for a null or empty list or an
     * unbound service, and does not check element types. Otherwise it returns true as soon as the
     * intent is handed to startService, before the service has processed it. For example, three
     * items with a bound service log "items num = 3" and return true.
     */
    private boolean enqueue(ArrayList<Itemable> list, int action) {
        if(list == null || list.size() == 0 || !isServiceBound()) {
            return false;
        }
        Logger.log(TAG, "enqueue: items num = " + list.size());
        mManagerHandler.sendEmptyMessage(PlaybackRequests.ACTION_ENQUEUE.first);
        final Intent intent = new Intent(mContext, PlaybackService.class);
        intent.setAction(PlaybackRequests.ACTION_ENQUEUE.second);
        intent.putExtra(PlaybackBundle.ACTION, action);
        intent.putExtra(PlaybackBundle.DATA, list);
        mContext.startService(intent);
        return true;
    }




    public static final int POPUP_ACTION = 0;
    /**
     * Values sent in the ACTION extra of ACTION_ENQUEUE; enqueue receives one of these three from
     * playNow, playNext or playLast.
     */
    public static final int PLAY_NOW_ACTION = 1;
    public static final int PLAY_NEXT_ACTION = 2;
    public static final int PLAY_LAST_ACTION = 3;
    public static final int PLAY_NOW_WITH_CLEAR_ACTION = 4;
    /**
     * Replaces the current queue with the given tracks.
     *
     * @param allTracks
     *            the tracks sent to the PlaybackService as the new queue, e.g. an Album.
     * @param firstTrack
     *            passed to the PlaybackService as the action extra.
     * @param focusCurrentlyInQueue
     *            passed to the PlaybackService as the flag extra.
     * @return true if the request was sent, false otherwise
     */
    public boolean playWithClearQueue(ArrayList<Itemable> allTracks, int firstTrack, boolean focusCurrentlyInQueue) {
        // Only the first element is type-checked. A null or empty list, an unbound service or a
        // first item that is not a TrackDisplay returns false and sends nothing.
        if (allTracks == null || allTracks.size() == 0 || !isServiceBound() || !(allTracks.get(0) instanceof TrackDisplay)) {
            return false;
        }
        // Removes the current notification before the new queue is sent. A later ACTION_SHOW or
        // play, next or prev message builds it again.
        closeNotification();
        mManagerHandler.sendEmptyMessage(PlaybackRequests.ACTION_SET_PLAYLIST.first);
        final Intent intent = new Intent(mContext, PlaybackService.class);
        intent.setAction(PlaybackRequests.ACTION_SET_PLAYLIST.second);
        intent.putExtra(PlaybackBundle.ACTION, firstTrack); //number of the track we pressed on in the to queue added album
        intent.putExtra(PlaybackBundle.DATA, allTracks);
        intent.putExtra(PlaybackBundle.FLAG, focusCurrentlyInQueue);
        mContext.startService(intent);
        return true;
    }

    /**
     * No bound check; mPlaybackService has to be set first.
     */
    public void changePlayingIndex(int selectedTrackIndex) {
        mPlaybackService.changePlayingIndex(selectedTrackIndex);
    }

    /**
     * A null bundle or a missing key gives false. PLAYSTATE_CHANGED, SHUFFLEMODE_CHANGED and
     * CACHE_STATUS_CHANGED also give false, so those changes leave the notification as it is.
     */
    private boolean checkIfToUpdateNotification(Bundle bundle) {
        String what = null;
        if (bundle != null)
            what = bundle.getString(PlaybackBundle.WHAT_CHANGED_KEY);
        return (what != null && (what.equals(PlaybackBundle.META_CHANGED)
                || what.equals(PlaybackBundle.POSITION_CHANGED)
                || what.equals(PlaybackBundle.QUEUE_CHANGED)
                || what.equals(PlaybackBundle.QUEUE_REORGANIZED)
                || what.equals(PlaybackBundle.REPEATMODE_CHANGED)));
    }

    /**
     * Does nothing unless both a builder and the service exist. It is called on bind and in close.
     */
    private void cancelNotifications() {
        if (getNotificationBuilder() != null && mPlaybackService != null) {
            getNotificationBuilder().cancel(mPlaybackService);
        }
    }

    /**
     * The image worker's size is half the smaller screen dimension; for example, 1080 by 1920
     * gives 1080 >> 1 = 540. Fade-in is turned off, and the worker reads from CacheManager's
     * album-art cache.
     */
    private void initNotificationsWithService() {
        if (getNotificationBuilder() != null && mPlaybackService != null) {
            getNotificationBuilder().init(mPlaybackService);
        }
        if (mPlaybackService != null) {
            mImageWorker = new GridAndListViewWorker(mPlaybackService,
                    (Math.min(GuiUtil.getDisplayWidth(mPlaybackService), GuiUtil.getDisplayHeight(mPlaybackService)) >> 1));
            mImageWorker.setImageFadeIn(false);
            mImageWorker.addBitmapCache(CacheManager.getInstance().getAlbumArtCache());
        }
    }

    /**
     * Removes only the Notification
     */
    private void closeNotification() {
        // Unlike cancelNotifications, this calls the builder's cancelNotification. It is used when
        // the queue empties or is replaced.
        if (getNotificationBuilder() != null && mPlaybackService != null) {
            getNotificationBuilder().cancelNotification(mPlaybackService);
        }
    }

    /**
     * Reads the current track, play state and neighbours fresh from the service on each call, and
     * creates a new content intent each time. mImageWorker is null if initNotificationsWithService
     * has not run.
     */
    private void buildNotification() {
        if (getNotificationBuilder() != null && mPlaybackService != null) {
            getNotificationBuilder().buildNotification(
                    mPlaybackService,
                    mPlaybackService.getCurrentPlayingTrack(),
                    mImageWorker,
                    mPlaybackService.isPlaying(),
                    mPlaybackService.hasNext(),
                    mPlaybackService.hasPrevious(),
                    buildContentPendingIntent()
            );
        }
    }

    /**
     * Passes only play state and next and previous availability; no track or artwork is sent.
     */
    private void updateNotification() {
        if (getNotificationBuilder() != null && mPlaybackService != null) {
            getNotificationBuilder().updateNotification(mPlaybackService.isPlaying(), mPlaybackService.hasNext(), mPlaybackService.hasPrevious());
        }
    }


    /**
     * All messages and requests, indexed by their id minus one.
     */
    public static final Pair<?, ?>[] MESSAGES = {
            PlaybackMessages.MESSAGE_MEDIAPLAYER_STATE_IDLE,
            PlaybackMessages.MESSAGE_MEDIAPLAYER_STATE_LOADING,
            PlaybackMessages.MESSAGE_MEDIAPLAYER_STATE_PREPARED,
            PlaybackMessages.MESSAGE_MEDIAPLAYER_STATE_PLAYING,
            PlaybackMessages.MESSAGE_MEDIAPLAYER_STATE_COMPLETION,
            PlaybackMessages.MESSAGE_MEDIAPLAYER_STATE_BUFFER,
            PlaybackMessages.MESSAGE_MEDIAPLAYER_STATE_LIMIT_DURATION_COMPLETION,
            PlaybackMessages.MESSAGE_MEDIAPLAYER_ERROR_LOADING_INTERRUPTED,
            PlaybackMessages.MESSAGE_MEDIAPLAYER_ERROR_CONNECTION_ERROR,
            PlaybackMessages.MESSAGE_MEDIAPLAYER_ERROR_CONNECTION_TIMEOUT_ERROR,
            PlaybackMessages.MESSAGE_MEDIAPLAYER_STATE_STARTED_BUFFERING,
            PlaybackMessages.MESSAGE_MEDIAPLAYER_STATE_STOPPED_BUFFERING,
            PlaybackMessages.MESSAGE_MEDIAPLAYER_ERROR,
            PlaybackMessages.MESSAGE_AUDIOFOCUS_FADEDOWN,
            PlaybackMessages.MESSAGE_AUDIOFOCUS_FADEUP,
            PlaybackMessages.MESSAGE_AUDIOFOCUS_FOCUSCHANGE,
            PlaybackMessages.MESSAGE_MEDIAPLAYER_STATE_MEDIAHANDLE_ERROR,
            PlaybackMessages.MESSAGE_MEDIAPLAYER_STATE_LOCALTRACK_ERROR,
            PlaybackMessages.MESSAGE_MEDIAPLAYER_STATE_CONNECTION_ERROR,
            PlaybackMessages.MESSAGE_MEDIAPLAYER_STATE_LOADING_INTERRUPTED,
            PlaybackMessages.MESSAGE_MANAGER_STATE_SERVICE_BOUND,
            PlaybackMessages.ACTION_NEXT_SUCCESSFUL,
            PlaybackMessages.ACTION_NEXT_FAILED,
            PlaybackMessages.ACTION_PREV_SUCCESSFUL,
            PlaybackMessages.ACTION_PREV_FAILED,
            PlaybackMessages.ACTION_PLAY_SUCCESSFUL,
            PlaybackMessages.ACTION_PLAY_FAILED,
            PlaybackMessages.ACTION_PAUSE_SUCCESSFUL,
            PlaybackMessages.ACTION_PAUSE_FAILED,
            PlaybackMessages.ACTION_STOP_SUCCESSFUL,
            PlaybackMessages.ACTION_STOP_FAILED,
            PlaybackRequests.ACTION_NEXT,
            PlaybackRequests.ACTION_PREV,
            PlaybackRequests.ACTION_PLAY,
            PlaybackRequests.ACTION_PAUSE,
            PlaybackRequests.ACTION_SHOW,
            PlaybackRequests.ACTION_STOP,
            PlaybackRequests.ACTION_SHUTDOWN,
            PlaybackRequests.ACTION_SHUFFLE,
            PlaybackRequests.ACTION_ENQUEUE,
            PlaybackRequests.ACTION_SET_PLAYLIST,
            PlaybackRequests.ACTION_RESTORE,
            PlaybackRequests.ACTION_REMOVE_TRACKS_BY_ID
    };

    /**
     * Ids 1 to 31 are events reported to the manager, and PlaybackRequests continues at 32. All
     * ids therefore share one range, and ManagerHandler tells them apart by msg.what alone. Each
     * string doubles as an intent action and a log name. These util Pair objects are assigned to
     * android.util.Pair fields, so that class is a subtype of it.
     */
    public static final class PlaybackMessages {
        /**
         * MediaPlayer is idle
         */
        public static final Pair<Integer, String> MESSAGE_MEDIAPLAYER_STATE_IDLE = new com.elveto.playanywhere_backend_v3.util.Pair(1, "MESSAGE_MEDIAPLAYER_STATE_IDLE");

        /**
         * MediaPlayer is loading a track
         */
        public static final Pair<Integer, String> MESSAGE_MEDIAPLAYER_STATE_LOADING = new com.elveto.playanywhere_backend_v3.util.Pair(2, "MESSAGE_MEDIAPLAYER_STATE_LOADING");

        /**
         * MediaPlayer finished preparing the current track
         */
        public static final Pair<Integer, String> MESSAGE_MEDIAPLAYER_STATE_PREPARED = new com.elveto.playanywhere_backend_v3.util.Pair(3, "MESSAGE_MEDIAPLAYER_STATE_PREPARED");

        /**
         * MediaPlayer started playing
         */
        public static final Pair<Integer, String> MESSAGE_MEDIAPLAYER_STATE_PLAYING = new com.elveto.playanywhere_backend_v3.util.Pair(4, "MESSAGE_MEDIAPLAYER_STATE_PLAYING");

        /**
         * MediaPlayer finished playing
         */
        public static final Pair<Integer, String> MESSAGE_MEDIAPLAYER_STATE_COMPLETION = new com.elveto.playanywhere_backend_v3.util.Pair(5, "MESSAGE_MEDIAPLAYER_STATE_COMPLETION");

        /**
         * MediaPlayer is buffering
         */
        public static final Pair<Integer, String> MESSAGE_MEDIAPLAYER_STATE_BUFFER = new com.elveto.playanywhere_backend_v3.util.Pair(6, "MESSAGE_MEDIAPLAYER_STATE_BUFFER");

        /**
         * Duration completion on the free limit
         */
        public static final Pair<Integer, String> MESSAGE_MEDIAPLAYER_STATE_LIMIT_DURATION_COMPLETION = new com.elveto.playanywhere_backend_v3.util.Pair(7, "MESSAGE_MEDIAPLAYER_STATE_LIMIT_DURATION_COMPLETION");

        /**
         * An error occured during loading
         */
        public static final Pair<Integer, String> MESSAGE_MEDIAPLAYER_ERROR_LOADING_INTERRUPTED = new com.elveto.playanywhere_backend_v3.util.Pair(8, "MESSAGE_MEDIAPLAYER_ERROR_LOADING_INTERRUPTED");

        /**
         * Ids 9, 10, 12 and 13 get no special case in ManagerHandler; they are only forwarded to
         * listeners.
         */
        public static final Pair<Integer, String> MESSAGE_MEDIAPLAYER_ERROR_CONNECTION_ERROR = new com.elveto.playanywhere_backend_v3.util.Pair(9, "MESSAGE_MEDIAPLAYER_ERROR_CONNECTION_ERROR");

        public static final Pair<Integer, String> MESSAGE_MEDIAPLAYER_ERROR_CONNECTION_TIMEOUT_ERROR = new com.elveto.playanywhere_backend_v3.util.Pair(10, "MESSAGE_MEDIAPLAYER_ERROR_CONNECTION_TIMEOUT_ERROR");

        public static final Pair<Integer, String> MESSAGE_MEDIAPLAYER_STATE_STARTED_BUFFERING = new com.elveto.playanywhere_backend_v3.util.Pair(11, "MESSAGE_MEDIAPLAYER_STATE_STARTED_BUFFERING");

        public static final Pair<Integer, String> MESSAGE_MEDIAPLAYER_STATE_STOPPED_BUFFERING = new com.elveto.playanywhere_backend_v3.util.Pair(12, "MESSAGE_MEDIAPLAYER_STATE_STOPPED_BUFFERING");

        public static final Pair<Integer, String> MESSAGE_MEDIAPLAYER_ERROR = new com.elveto.playanywhere_backend_v3.util.Pair(13, "MESSAGE_MEDIAPLAYER_ERROR");
        /**
         * Audiofocus down message
         */
        public static final Pair<Integer, String> MESSAGE_AUDIOFOCUS_FADEDOWN = new com.elveto.playanywhere_backend_v3.util.Pair(14, "MESSAGE_AUDIOFOCUS_FADEDOWN");

        /**
         * Audiofocus up message
         */
        public static final Pair<Integer, String> MESSAGE_AUDIOFOCUS_FADEUP = new com.elveto.playanywhere_backend_v3.util.Pair(15, "MESSAGE_AUDIOFOCUS_FADEUP");

        /**
         * Audiofocus focuschange message
         */
        public static final Pair<Integer, String> MESSAGE_AUDIOFOCUS_FOCUSCHANGE = new com.elveto.playanywhere_backend_v3.util.Pair(16, "MESSAGE_AUDIOFOCUS_FOCUSCHANGE");

        /**
         * Media player error on handle.
         */
        public static final Pair<Integer, String> MESSAGE_MEDIAPLAYER_STATE_MEDIAHANDLE_ERROR = new com.elveto.playanywhere_backend_v3.util.Pair(17, "MESSAGE_MEDIAPLAYER_STATE_MEDIAHANDLE_ERROR");

        /**
         * Local track format error on set data source.
         */
        public static final Pair<Integer, String> MESSAGE_MEDIAPLAYER_STATE_LOCALTRACK_ERROR = new com.elveto.playanywhere_backend_v3.util.Pair(18, "MESSAGE_MEDIAPLAYER_STATE_LOCALTRACK_ERROR");

        /**
         * Network connection error on set data source.
         */
        public static final Pair<Integer, String> MESSAGE_MEDIAPLAYER_STATE_CONNECTION_ERROR = new com.elveto.playanywhere_backend_v3.util.Pair(19, "MESSAGE_MEDIAPLAYER_STATE_CONNECTION_ERROR");

        /**
         * An error occured during loading
         */
        public static final Pair<Integer, String> MESSAGE_MEDIAPLAYER_STATE_LOADING_INTERRUPTED = new com.elveto.playanywhere_backend_v3.util.Pair(20, "MESSAGE_MEDIAPLAYER_STATE_LOADING_INTERRUPTED");

        /**
         * the static owner finished initialization
         */
        public static final Pair<Integer, String> MESSAGE_MANAGER_STATE_SERVICE_BOUND = new com.elveto.playanywhere_backend_v3.util.Pair(21, "MESSAGE_MANAGER_STATE_SERVICE_BOUND");

        /**
         * The Actions executed from this object
         */
        public static final Pair<Integer, String> ACTION_NEXT_SUCCESSFUL = new com.elveto.playanywhere_backend_v3.util.Pair(22, "ACTION_NEXT_SUCCESSFUL");
        /**
         * The success and failure ids for next, prev and play rebuild the notification, and those
         * for pause update it. The stop results (30 and 31) are only forwarded.
         */
        public static final Pair<Integer, String> ACTION_NEXT_FAILED = new com.elveto.playanywhere_backend_v3.util.Pair(23, "ACTION_NEXT_FAILED");
        public static final Pair<Integer, String> ACTION_PREV_SUCCESSFUL = new com.elveto.playanywhere_backend_v3.util.Pair(24, "ACTION_PREV_SUCCESSFUL");
        public static final Pair<Integer, String> ACTION_PREV_FAILED = new com.elveto.playanywhere_backend_v3.util.Pair(25, "ACTION_PREV_FAILED");
        public static final Pair<Integer, String> ACTION_PLAY_SUCCESSFUL = new com.elveto.playanywhere_backend_v3.util.Pair(26, "ACTION_PLAY_SUCCESSFUL");
        public static final Pair<Integer, String> ACTION_PLAY_FAILED = new com.elveto.playanywhere_backend_v3.util.Pair(27, "ACTION_PLAY_FAILED");
        public static final Pair<Integer, String> ACTION_PAUSE_SUCCESSFUL = new com.elveto.playanywhere_backend_v3.util.Pair(28, "ACTION_PAUSE_SUCCESSFUL");
        public static final Pair<Integer, String> ACTION_PAUSE_FAILED = new com.elveto.playanywhere_backend_v3.util.Pair(29, "ACTION_PAUSE_FAILED");
        public static final Pair<Integer, String> ACTION_STOP_SUCCESSFUL = new com.elveto.playanywhere_backend_v3.util.Pair(30, "ACTION_STOP_SUCCESSFUL");
        public static final Pair<Integer, String> ACTION_STOP_FAILED = new com.elveto.playanywhere_backend_v3.util.Pair(31, "ACTION_STOP_FAILED");
    }

    /**
     * The actions can be done with PlaybackManager.
     */
    public static final class PlaybackRequests {
        /**
         * Goes to the next track in the list.<br/>
         * Needs no arguments.
         */
        public static final Pair<Integer, String> ACTION_NEXT = new com.elveto.playanywhere_backend_v3.util.Pair(32, "ACTION_NEXT");

        /**
         * Goes to the previous track in the list.<br/>
         * Needs no arguments.
         */
        public static final Pair<Integer, String> ACTION_PREV = new com.elveto.playanywhere_backend_v3.util.Pair(33, "ACTION_PREV");

        /**
         * Starts/resumes playback.<br/>
         * Needs no arguments.
         */
        public static final Pair<Integer, String> ACTION_PLAY = new com.elveto.playanywhere_backend_v3.util.Pair(34, "ACTION_PLAY");

        /**
         * Pauses the playback.<br/>
         * Needs no arguments.
         */
        public static final Pair<Integer, String> ACTION_PAUSE = new com.elveto.playanywhere_backend_v3.util.Pair(35, "ACTION_PAUSE");

        /**
         * Broadcast with the changed playback information.
         */
        public static final Pair<Integer, String> ACTION_SHOW = new com.elveto.playanywhere_backend_v3.util.Pair(36, "ACTION_SHOW");

        /**
         * Stops the playback.<br/>
         * Needs no arguments.
         */
        public static final Pair<Integer, String> ACTION_STOP = new com.elveto.playanywhere_backend_v3.util.Pair(37, "ACTION_STOP");

        /**
         * Stops all playback related actions.<br/>
         * Needs no arguments.
         */
        public static final Pair<Integer, String> ACTION_SHUTDOWN = new com.elveto.playanywhere_backend_v3.util.Pair(38, "ACTION_SHUTDOWN");

        /**
         * Sets a random shuffle of the current tracks in queue.<br/>
         * Needs no arguments.
         */
        public static final Pair<Integer, String> ACTION_SHUFFLE = new com.elveto.playanywhere_backend_v3.util.Pair(39, "ACTION_SHUFFLE");

        /**
         * Sets a list of tracks in the queue that will be played.<br/>
         * <p/>
         * Needs 3 arguments:
         * <ol>
         * <li><code>{@link PlaybackBundle#ACTION}</code> The index of the track to start with.
         * <li><code>{@link PlaybackBundle#DATA}</code> The entire list of tracks that we display.
         * <li><code>{@link PlaybackBundle#FLAG}</code> A boolean for playing in the queue.
         * </ol>
         */
        public static final Pair<Integer, String> ACTION_SET_PLAYLIST = new com.elveto.playanywhere_backend_v3.util.Pair(40, "ACTION_SET_PLAYLIST");

        /**
         * Adds a list of tracks in the queue that will be played.<br/>
         * <p/>
         * Needs 2 arguments:
         * <ol>
         * <li><code>{@link PlaybackBundle#ACTION}</code> The action to do when enqueueing the tracks. One of <code>{@link PlaybackManager#PLAY_NOW_ACTION}</code>, <code>{@link PlaybackManager#PLAY_NEXT_ACTION}</code>, <code>{@link PlaybackManager#PLAY_LAST_ACTION}</code>.
         * <li><code>{@link PlaybackBundle#DATA}</code> The tracks to add.
         * </ol>
         */
        public static final Pair<Integer, String> ACTION_ENQUEUE = new com.elveto.playanywhere_backend_v3.util.Pair(41, "ACTION_ENQUEUE");

        /**
         * Attempts to restore last playback state.
         */
        public static final Pair<Integer, String> ACTION_RESTORE = new com.elveto.playanywhere_backend_v3.util.Pair(42, "ACTION_RESTORE");

        /**
         * Removes tracks from the queue.<br/>
         * Needs this arguments:
         * <ol>
         * <li><code>{@link PlaybackBundle#DATA}</code> The ids of the tracks that we want to be removed.</li>
         * </ol>
         */
        public static final Pair<Integer, String> ACTION_REMOVE_TRACKS_BY_ID = new com.elveto.playanywhere_backend_v3.util.Pair(43, "ACTION_REMOVE_TRACKS_BY_ID");

    }

    /**
     * Constants used as keys in Bundles while interchanging information between PlaybackManager and PlaybackService.
     */
    public static final class PlaybackBundle {
        /**
         * Action performed on the set playlist.
         */
        public static final String ACTION = "action";

        /**
         * Aggregation container.
         */
        public static final String DATA = "data";

        /**
         * This is used as a flag.
         * Use this to pass the triggering of the playing in the queue.
         */
        public static final String FLAG = "flag";

        /**
         * Key naming what has changed.
         */
        public static final String WHAT_CHANGED_KEY = "com.elveto.playanywhere_backend_v3.managers.changed";

        /**
         * Information regarding the playing track.
         */
        public static final String CURRENT_TRACK_KEY = "com.elveto.playanywhere_backend_v3.managers.current_track";

        public static final String IS_PLAYING_KEY = "com.elveto.playanywhere_backend_v3.managers.is_playing";

        /**
         * These values are stored under WHAT_CHANGED_KEY. checkIfToUpdateNotification acts only on
         * META_CHANGED, POSITION_CHANGED, QUEUE_CHANGED, QUEUE_REORGANIZED and REPEATMODE_CHANGED.
         */
        public static final String META_CHANGED = "com.elveto.playanywhere.metachanged";
        public static final String PLAYSTATE_CHANGED = "com.elveto.playanywhere.playstatechanged";
        public static final String POSITION_CHANGED = "com.elveto.playanywhere.positionchanged";
        public static final String SHUFFLEMODE_CHANGE_STARTED = "com.elveto.playanywhere.shufflemodechange.start";
        public static final String SHUFFLEMODE_CHANGED = "com.elveto.playanywhere.shufflemodechanged";
        public static final String REPEATMODE_CHANGED = "com.elveto.playanywhere.repeatmodechanged";
        public static final String QUEUE_CHANGED = "com.elveto.playanywhere.queuechanged";
        public static final String QUEUE_REORGANIZED = "com.elveto.playanywhere.queuereorganized";
        public static final String CACHE_STATUS_CHANGED = "com.elveto.playanywhere.cachestatuschanged";
    }

    /**
     * Installed through setNotificationBuilder or Configuration.MAINMANAGER. The manager calls
     * init once the service is bound and cancel on bind and in close. It calls buildNotification
     * for track changes, updateNotification for pause changes, and cancelNotification when the
     * queue empties or is replaced. Each call receives the PlaybackService as its Service.
     */
    public interface NotificationBuilder {
        public void init(Service service);
        /**
         * The content intent comes from buildContentPendingIntent, which itself calls the two
         * getters at the end of this interface.
         */
        public void buildNotification(Service service,TrackDisplay trackDisplay,ImageWorker imageWorker,boolean playing,boolean hasNext, boolean hasPrevious,PendingIntent contentIntent);
        public void updateNotification(boolean isPlaying,boolean hasNext, boolean hasPrevious);
        public void cancel(Service service);
        public void cancelNotification(Service service);
        /**
         * Together with getPendingIntentAction, names the activity that the notification's content
         * intent opens.
         */
        public Class<?> getPendingIntentActivityClass();
        public String getPendingIntentAction();
    }

}
