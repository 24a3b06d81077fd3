/*
 * A singleton created on first use that binds to SamplePlaybackService as it is created. Commands
 * go to the service as startService intents whose action is the request's string. Queries such as
 * position, duration and playing state call the bound service directly and return neutral values
 * while it is unbound. The service posts its reports to a handler on the manager's own background
 * thread, which rebroadcasts each known id; updateIntentFilter gives receivers the matching
 * actions. close() sends shutdown, stops that thread and drops the instance, so the next
 * getInstance builds and binds a new manager.
 */
package com.elveto.playanywhere_backend_v3.managers;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.Log;
import android.util.Pair;

import com.elveto.playanywhere_backend_v3.config.Configuration;
import com.elveto.playanywhere_backend_v3.logic.playback.sample.SamplePlaybackService;
import com.elveto.playanywhere_backend_v3.logic.playback.sample.dataholder.Playable;

/**
 * Singleton front end to SamplePlaybackService, the single-item player for samples, podcasts and
 * inbox audio; a reduced PlaybackManager. Requests go out as startService intents; the service's
 * reports come back on the manager handler and are broadcast under each message's action.
 */
public class SamplePlaybackManager extends BaseManager {
    private static final String TAG = "SamplePlaybackManager";
    /**
     * volatile makes the double-checked locking in getInstance work: a thread that sees a non-null
     * instance also sees its fields as initialize left them.
     */
    private static volatile SamplePlaybackManager mInstance;

    /**
     * Set in onServiceBound. Binding completes asynchronously, so queries made right after
     * getInstance may still get the unbound fallbacks.
     */
    private SamplePlaybackService mSamplePlaybackService;
    private ManagerHandler mManagerHandler;

    private SamplePlaybackManager() {
    }

    public static SamplePlaybackManager getInstance() {
        if (mInstance == null) {
            synchronized (SamplePlaybackManager.class) {
                if (mInstance == null) {
                    // The instance is published only after initialize succeeds, so a failed bind
                    // leaves mInstance null and the next call tries again.
                    final SamplePlaybackManager manager = new SamplePlaybackManager();
                    manager.initialize();
                    mInstance = manager;
                }
            }
        }
        return mInstance;
    }

    private void initialize() {
        Log.i(TAG, "initialize");
        final Context context = Configuration.GLOBALCONTEXT;
        // Configuration.GLOBALCONTEXT must be set before the first getInstance; otherwise this
        // throws an IllegalStateException with no message.
        if (context == null) {
            throw new IllegalStateException();
        }
        mContext = context;
        // The manager's own background-priority thread, so service reports are relayed off the
        // caller's thread. It lives until close() quits its looper.
        final HandlerThread handlerThread = new HandlerThread("SamplePlayerManagerHandler", Process.THREAD_PRIORITY_BACKGROUND);
        handlerThread.start();
        mManagerHandler = new ManagerHandler(handlerThread.getLooper());

        // On a false result the thread just started is quit, and the IllegalStateException
        // propagates out of getInstance without creating an instance.
        if (!bindToService(SamplePlaybackService.class, Context.BIND_AUTO_CREATE)) {
            Log.i(TAG, "failed to bind!");
            handlerThread.quit();
            mInstance = null;
            throw new IllegalStateException();
        }
    }

    @Override
    protected void onServiceBound(IBinder binder) {
        // Binders of any other type are ignored, so the manager stays unbound and every query
        // returns its fallback.
        if (binder instanceof SamplePlaybackService.PlaybackServiceBinder) {
            mSamplePlaybackService = ((SamplePlaybackService.PlaybackServiceBinder) binder).getService();
            mService = mSamplePlaybackService;
            // From here on, the service's reports arrive on ManagerHandler's thread.
            mSamplePlaybackService.setHandler(mManagerHandler);
        }
    }

    /**
     * Relays the service's reports (and the manager's own request ids) as broadcasts. ACTION_SHOW
     * carries the service's state bundle; ids not listed in MESSAGES (e.g. the player's buffer
     * percentage) are dropped.
     */
    private class ManagerHandler extends Handler {

        public ManagerHandler(final Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(final Message msg) {
            // Id 36 is checked first because it is the only broadcast that carries the message's
            // data bundle. Every other relayed id goes through sendMsg with its matching pair.
            if (msg.what == SamplePlaybackRequests.ACTION_SHOW_SAMPLE.first) {
                final Intent intent = new Intent(SamplePlaybackRequests.ACTION_SHOW_SAMPLE.second);
                intent.putExtras(msg.getData());
                sendBroadcast(intent);
                return;
            }
            for (Pair<?, ?> message : MESSAGES) {
                // msg.what is boxed to an Integer, and Integer.equals compares values, so 34
                // matches ACTION_PLAY_SAMPLE. Message ids (2 to 31) and request ids (34 to 40) do
                // not overlap, so at most one pair matches.
                if (message.first.equals(msg.what)) {
                    sendMsg(message);
                    return;
                }
            }
        }
    }

    /**
     * Adds ACTION_SHOW_SAMPLE and the string of every MESSAGES entry to the given filter, or to a
     * new one when it is null, and returns that same filter. A receiver registered with it hears
     * every action the handler can broadcast.
     */
    public IntentFilter updateIntentFilter(IntentFilter intentFilter) {
        if (intentFilter == null) {
            intentFilter = new IntentFilter();
        }
        intentFilter.addAction(SamplePlaybackRequests.ACTION_SHOW_SAMPLE.second);
        for (Pair<?, ?> message : MESSAGES) {
            // Each entry's second is a String, because every pair is declared Pair<Integer,
            // String>.
            intentFilter.addAction((String) message.second);
        }
        return intentFilter;
    }

    /**
     * Makes playable the service's item and starts loading it; it plays once prepared.
     */
    public void setPlayable(Playable playable) {
        final Intent intent = request(SamplePlaybackRequests.ACTION_SET_PLAYLIST_SAMPLE);
        intent.putExtra("data", playable);
        // Sent even while unbound: startService creates the service if it is not running.
        mContext.startService(intent);
    }

    public Playable getCurrentPlayable() {
        return isServiceBound() ? mSamplePlaybackService.getCurrentPlayable() : null;
    }

    public void play() {
        mContext.startService(request(SamplePlaybackRequests.ACTION_PLAY_SAMPLE));
    }

    public void pause() {
        mContext.startService(request(SamplePlaybackRequests.ACTION_PAUSE_SAMPLE));
    }

    public void stop() {
        mContext.startService(request(SamplePlaybackRequests.ACTION_STOP_SAMPLE));
    }

    /**
     * Leaves the manager unusable, because its handler thread is stopped. The next getInstance
     * builds and binds a fresh one.
     */
    public void close() {
        mContext.startService(request(SamplePlaybackRequests.ACTION_SHUTDOWN_SAMPLE));
        // Clears every report and request id still queued, including the shutdown id request just
        // posted, before the looper stops, so none of them is broadcast afterwards.
        mManagerHandler.removeCallbacksAndMessages(null);
        mManagerHandler.getLooper().quit();
        mInstance = null;
    }

    /**
     * @return the position reached in ms, or -1 while unbound or nothing is loaded
     */
    public long seekTo(long milliSeconds) {
        return isServiceBound() ? mSamplePlaybackService.seekTo(milliSeconds) : -1;
    }

    public boolean isPlaying() {
        return isServiceBound() && mSamplePlaybackService.isPlaying();
    }

    public boolean isLoading() {
        return isServiceBound() && mSamplePlaybackService.isLoading();
    }

    /**
     * Bound means onServiceBound has received the service's binder. Nothing in this class sets
     * mService back to null.
     */
    public boolean isServiceBound() {
        return mService != null;
    }

    public int getDuration() {
        return isServiceBound() ? mSamplePlaybackService.getDuration() : 0;
    }

    public int getCurrentPlayingPosition() {
        return isServiceBound() ? mSamplePlaybackService.getCurrentTimePlaying() : 0;
    }

    /**
     * Posts the request's own id to the handler before building the explicit service intent. For
     * example, play() posts 34; the handler finds ACTION_PLAY_SAMPLE in MESSAGES and passes it to
     * sendMsg, whether or not the service then acts on the intent.
     */
    private Intent request(Pair<Integer, String> request) {
        mManagerHandler.sendEmptyMessage(request.first);
        final Intent intent = new Intent(mContext, SamplePlaybackService.class);
        intent.setAction(request.second);
        return intent;
    }

    /**
     * Every message and request relayed by the manager handler.
     */
    public static final Pair<?, ?>[] MESSAGES = {
            SamplePlaybackMessages.MESSAGE_MEDIAPLAYER_STATE_LOADING_SAMPLE,
            SamplePlaybackMessages.MESSAGE_MEDIAPLAYER_STATE_PREPARED_SAMPLE,
            SamplePlaybackMessages.MESSAGE_MEDIAPLAYER_STATE_PLAYING_SAMPLE,
            SamplePlaybackMessages.MESSAGE_MEDIAPLAYER_STATE_COMPLETION_SAMPLE,
            SamplePlaybackMessages.MESSAGE_MEDIAPLAYER_ERROR_CONNECTION_ERROR_SAMPLE,
            SamplePlaybackMessages.MESSAGE_MEDIAPLAYER_STATE_STARTED_BUFFERING_SAMPLE,
            SamplePlaybackMessages.MESSAGE_MEDIAPLAYER_STATE_STOPPED_BUFFERING_SAMPLE,
            SamplePlaybackMessages.MESSAGE_MEDIAPLAYER_ERROR_SAMPLE,
            SamplePlaybackMessages.MESSAGE_AUDIOFOCUS_FADEDOWN_SAMPLE,
            SamplePlaybackMessages.MESSAGE_AUDIOFOCUS_FADEUP_SAMPLE,
            SamplePlaybackMessages.MESSAGE_AUDIOFOCUS_FOCUSCHANGE_SAMPLE,
            SamplePlaybackMessages.MESSAGE_MEDIAPLAYER_STATE_MEDIAHANDLE_ERROR_SAMPLE,
            SamplePlaybackMessages.MESSAGE_MEDIAPLAYER_STATE_LOCALTRACK_ERROR_SAMPLE,
            SamplePlaybackMessages.MESSAGE_MEDIAPLAYER_STATE_CONNECTION_ERROR_SAMPLE,
            SamplePlaybackMessages.MESSAGE_MEDIAPLAYER_STATE_LOADING_INTERRUPTED_SAMPLE,
            SamplePlaybackMessages.ACTION_PLAY_SUCCESSFUL_SAMPLE,
            SamplePlaybackMessages.ACTION_PLAY_FAILED_SAMPLE,
            SamplePlaybackMessages.ACTION_PAUSE_SUCCESSFUL_SAMPLE,
            SamplePlaybackMessages.ACTION_PAUSE_FAILED_SAMPLE,
            SamplePlaybackMessages.ACTION_STOP_SUCCESSFUL_SAMPLE,
            SamplePlaybackMessages.ACTION_STOP_FAILED_SAMPLE,
            SamplePlaybackRequests.ACTION_PLAY_SAMPLE,
            SamplePlaybackRequests.ACTION_PAUSE_SAMPLE,
            SamplePlaybackRequests.ACTION_STOP_SAMPLE,
            SamplePlaybackRequests.ACTION_SHUTDOWN_SAMPLE,
            SamplePlaybackRequests.ACTION_SET_PLAYLIST_SAMPLE
    };

    /**
     * The ids are PlaybackManager's: SampleMediaPlayer posts PlaybackMessages ids (COMPLETION 5,
     * STARTED/STOPPED_BUFFERING 11/12, ERROR 13) to SamplePlaybackService, which matches them
     * against these.
     */
    public static final class SamplePlaybackMessages {
        /**
         * Ids 1, 6 to 8, 10 and 21 to 25 have no entry here, so the handler drops messages with
         * those ids.
         */
        public static final Pair<Integer, String> MESSAGE_MEDIAPLAYER_STATE_LOADING_SAMPLE = new com.elveto.playanywhere_backend_v3.util.Pair(2, "MESSAGE_MEDIAPLAYER_STATE_LOADING_SAMPLE");
        public static final Pair<Integer, String> MESSAGE_MEDIAPLAYER_STATE_PREPARED_SAMPLE = new com.elveto.playanywhere_backend_v3.util.Pair(3, "MESSAGE_MEDIAPLAYER_STATE_PREPARED_SAMPLE");
        public static final Pair<Integer, String> MESSAGE_MEDIAPLAYER_STATE_PLAYING_SAMPLE = new com.elveto.playanywhere_backend_v3.util.Pair(4, "MESSAGE_MEDIAPLAYER_STATE_PLAYING_SAMPLE");
        public static final Pair<Integer, String> MESSAGE_MEDIAPLAYER_STATE_COMPLETION_SAMPLE = new com.elveto.playanywhere_backend_v3.util.Pair(5, "MESSAGE_MEDIAPLAYER_STATE_COMPLETION_SAMPLE");
        public static final Pair<Integer, String> MESSAGE_MEDIAPLAYER_ERROR_CONNECTION_ERROR_SAMPLE = new com.elveto.playanywhere_backend_v3.util.Pair(9, "MESSAGE_MEDIAPLAYER_ERROR_CONNECTION_ERROR_SAMPLE");
        public static final Pair<Integer, String> MESSAGE_MEDIAPLAYER_STATE_STARTED_BUFFERING_SAMPLE = new com.elveto.playanywhere_backend_v3.util.Pair(11, "MESSAGE_MEDIAPLAYER_STATE_STARTED_BUFFERING_SAMPLE");
        public static final Pair<Integer, String> MESSAGE_MEDIAPLAYER_STATE_STOPPED_BUFFERING_SAMPLE = new com.elveto.playanywhere_backend_v3.util.Pair(12, "MESSAGE_MEDIAPLAYER_STATE_STOPPED_BUFFERING_SAMPLE");
        public static final Pair<Integer, String> MESSAGE_MEDIAPLAYER_ERROR_SAMPLE = new com.elveto.playanywhere_backend_v3.util.Pair(13, "MESSAGE_MEDIAPLAYER_ERROR_SAMPLE");
        public static final Pair<Integer, String> MESSAGE_AUDIOFOCUS_FADEDOWN_SAMPLE = new com.elveto.playanywhere_backend_v3.util.Pair(14, "MESSAGE_AUDIOFOCUS_FADEDOWN_SAMPLE");
        public static final Pair<Integer, String> MESSAGE_AUDIOFOCUS_FADEUP_SAMPLE = new com.elveto.playanywhere_backend_v3.util.Pair(15, "MESSAGE_AUDIOFOCUS_FADEUP_SAMPLE");
        public static final Pair<Integer, String> MESSAGE_AUDIOFOCUS_FOCUSCHANGE_SAMPLE = new com.elveto.playanywhere_backend_v3.util.Pair(16, "MESSAGE_AUDIOFOCUS_FOCUSCHANGE_SAMPLE");
        public static final Pair<Integer, String> MESSAGE_MEDIAPLAYER_STATE_MEDIAHANDLE_ERROR_SAMPLE = new com.elveto.playanywhere_backend_v3.util.Pair(17, "MESSAGE_MEDIAPLAYER_STATE_MEDIAHANDLE_ERROR_SAMPLE");
        public static final Pair<Integer, String> MESSAGE_MEDIAPLAYER_STATE_LOCALTRACK_ERROR_SAMPLE = new com.elveto.playanywhere_backend_v3.util.Pair(18, "MESSAGE_MEDIAPLAYER_STATE_LOCALTRACK_ERROR_SAMPLE");
        public static final Pair<Integer, String> MESSAGE_MEDIAPLAYER_STATE_CONNECTION_ERROR_SAMPLE = new com.elveto.playanywhere_backend_v3.util.Pair(19, "MESSAGE_MEDIAPLAYER_STATE_CONNECTION_ERROR_SAMPLE");
        public static final Pair<Integer, String> MESSAGE_MEDIAPLAYER_STATE_LOADING_INTERRUPTED_SAMPLE = new com.elveto.playanywhere_backend_v3.util.Pair(20, "MESSAGE_MEDIAPLAYER_STATE_LOADING_INTERRUPTED_SAMPLE");
        /**
         * Ids 26 to 31 come in pairs, success then failure, for play, pause and stop.
         */
        public static final Pair<Integer, String> ACTION_PLAY_SUCCESSFUL_SAMPLE = new com.elveto.playanywhere_backend_v3.util.Pair(26, "ACTION_PLAY_SUCCESSFUL_SAMPLE");
        public static final Pair<Integer, String> ACTION_PLAY_FAILED_SAMPLE = new com.elveto.playanywhere_backend_v3.util.Pair(27, "ACTION_PLAY_FAILED_SAMPLE");
        public static final Pair<Integer, String> ACTION_PAUSE_SUCCESSFUL_SAMPLE = new com.elveto.playanywhere_backend_v3.util.Pair(28, "ACTION_PAUSE_SUCCESSFUL_SAMPLE");
        public static final Pair<Integer, String> ACTION_PAUSE_FAILED_SAMPLE = new com.elveto.playanywhere_backend_v3.util.Pair(29, "ACTION_PAUSE_FAILED_SAMPLE");
        public static final Pair<Integer, String> ACTION_STOP_SUCCESSFUL_SAMPLE = new com.elveto.playanywhere_backend_v3.util.Pair(30, "ACTION_STOP_SUCCESSFUL_SAMPLE");
        public static final Pair<Integer, String> ACTION_STOP_FAILED_SAMPLE = new com.elveto.playanywhere_backend_v3.util.Pair(31, "ACTION_STOP_FAILED_SAMPLE");
    }

    /**
     * Requests to SamplePlaybackService; .second is the service intent action. ACTION_SHOW_SAMPLE
     * is what the service reports its state changes with.
     */
    public static final class SamplePlaybackRequests {
        public static final Pair<Integer, String> ACTION_PLAY_SAMPLE = new com.elveto.playanywhere_backend_v3.util.Pair(34, "ACTION_PLAY_SAMPLE");
        public static final Pair<Integer, String> ACTION_PAUSE_SAMPLE = new com.elveto.playanywhere_backend_v3.util.Pair(35, "ACTION_PAUSE_SAMPLE");
        /**
         * 36 is not in MESSAGES. ManagerHandler and updateIntentFilter handle it on their own.
         */
        public static final Pair<Integer, String> ACTION_SHOW_SAMPLE = new com.elveto.playanywhere_backend_v3.util.Pair(36, "ACTION_SHOW_SAMPLE");
        public static final Pair<Integer, String> ACTION_STOP_SAMPLE = new com.elveto.playanywhere_backend_v3.util.Pair(37, "ACTION_STOP_SAMPLE");
        public static final Pair<Integer, String> ACTION_SHUTDOWN_SAMPLE = new com.elveto.playanywhere_backend_v3.util.Pair(38, "ACTION_SHUTDOWN_SAMPLE");
        /**
         * Sent by setPlayable. No request uses id 39.
         */
        public static final Pair<Integer, String> ACTION_SET_PLAYLIST_SAMPLE = new com.elveto.playanywhere_backend_v3.util.Pair(40, "ACTION_SET_PLAYLIST_SAMPLE");
    }
}
