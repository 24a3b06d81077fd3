/*
 * Plays one sample Playable in an Android service that can be both started and bound, and reports
 * every state change to a manager Handler set through setHandler. Intents from onStartCommand are
 * posted to a background HandlerThread. There they are dispatched to play, pause, stop or
 * loadTrackToPlay. Loading runs on a separate LoadTrackToPlayTask thread that posts status
 * messages back to MusicPlayerHandler. That handler updates the loading flags, starts playback
 * once the player is prepared, handles audio-focus changes with volume fades, and forwards a copy
 * of each message it handles to the manager. The flags mIsLoading, mIsSupposedToBePlaying,
 * mPauseActionRequestedWhileLoading and mPausedByTransientLossOfFocus are shared by the binder
 * caller, the handler thread and the loader threads.
 */
package com.elveto.playanywhere_backend_v3.logic.playback.sample;

import android.annotation.TargetApi;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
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
import android.util.Log;

import com.elveto.playanywhere_backend_v3.logic.playback.sample.dataholder.Playable;
import com.elveto.playanywhere_backend_v3.managers.SamplePlaybackManager;
import com.elveto.playanywhere_backend_v3.managers.SamplePlaybackManager.SamplePlaybackMessages;
import com.elveto.playanywhere_backend_v3.managers.SamplePlaybackManager.SamplePlaybackRequests;
import com.elveto.playanywhere_backend_v3.util.Logger;
import com.elveto.playanywhere_backend_v3.util.Utils;

import java.lang.ref.WeakReference;

/************************************************************
 ************** SEPARATE SERVICE FOR Samples *****************
 *************************************************************/
public class SamplePlaybackService extends Service {
    private static final String TAG = "SamplePlaybackService";


    /**
     * The single item to play, set only by an ACTION_SET_PLAYLIST_SAMPLE intent and read by the
     * loader thread and the completion handler; while it is null, loadTrackToPlay starts nothing.
     */
    private Playable mPlayable;

    /**
     * Receives results and forwarded player messages; it stays null until setHandler is called,
     * and every send to it is guarded by a null check, so messages are simply dropped before that.
     */
    private Handler mManagerHandler;
    /**
     * Bound to the HandlerThread looper created in onCreate, so intent actions, player status
     * messages, focus changes and volume fades all run one at a time on that thread.
     */
    private MusicPlayerHandler mPlayerHandler;

    private SampleMediaPlayer mPlayer;
    /**
     * Set true only in play after the player starts, and cleared by pause and stop; onUnbind reads
     * it to decide whether the service may stop itself.
     */
    private boolean mIsSupposedToBePlaying = false;
    /**
     * Set when a pause arrives during loading, so the PREPARED message does not start playback; it
     * is cleared when a new load begins and when the user asks to play.
     */
    private boolean mPauseActionRequestedWhileLoading = false;
    /**
     * True only after a pause caused by AUDIOFOCUS_LOSS_TRANSIENT; AUDIOFOCUS_GAIN then resumes
     * playback, and onUnbind keeps the service running while it is set.
     */
    private boolean mPausedByTransientLossOfFocus = false;
    private boolean mServiceInUse = false;
    /**
     * Last start id from onStartCommand, passed to stopSelf(int) in onUnbind so that a newer start
     * request keeps the service alive; it is -1 until the first start.
     */
    private int mServiceStartId = -1;

    /**
     * True from the LOADING message until PREPARED, LOADING_INTERRUPTED or an error message is
     * handled; while it is set, play, pause and stop take their loading branches, and duration and
     * position read as 0.
     */
    private boolean mIsLoading = false;

    /**
     * Partial wake lock created in onCreate and released in onDestroy; because it is not reference
     * counted, one release undoes any number of acquires.
     */
    private PowerManager.WakeLock mWakeLock;
    private AudioManager mAudioManager;




    private final IBinder mBinder = new PlaybackServiceBinder();

    /**
     * Posts the focus change to the player handler with the change code in arg1, so focus handling
     * runs on the same thread as every other player state change.
     */
    private final AudioManager.OnAudioFocusChangeListener mAudioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            mPlayerHandler.obtainMessage(SamplePlaybackMessages.MESSAGE_AUDIOFOCUS_FOCUSCHANGE_SAMPLE.first,focusChange, 0).sendToTarget();
        }
    };


    /**
     * Debounces skip actions by delaying a reload; see ClickCounter.
     */
    private ClickCounter mClickCounter = new ClickCounter();

    /**
     * Volatile because it is replaced on the handler thread and by loader threads, and a loader
     * reads it in its catch block to learn whether it is still the current worker.
     */
    private volatile Thread mWorkerThread;

    /** start STUFF for Service and Manager Communication     **/

    public class PlaybackServiceBinder extends Binder {
        /**
         * Lets in-process clients that bind get this service instance directly.
         */
        public SamplePlaybackService getService() {
            return SamplePlaybackService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Marks the service as bound; the Binder returned hands out this instance.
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
        // Stops only when nothing is playing and no resume is pending after a transient focus
        // loss; returning true asks the system to call onRebind for later binds.
        if (!mIsSupposedToBePlaying && !mPausedByTransientLossOfFocus) {
            Log.w(TAG, "onUnbind: cleaning up, stopSelf will be called");
            stopSelf(mServiceStartId);
        }else{
            Log.w(TAG, "onUnbind: not stopping the service, something is playing");
        }
        return true;
    }

    private void releaseServiceUiAndStop() {
        // Handles the shutdown action: abandons focus, stops playback and stops the service
        // without a start id, so pending start requests do not keep it alive.
        mAudioManager.abandonAudioFocus(mAudioFocusListener);
        stop();
        stopSelf();
    }

    @Override
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public void onTaskRemoved(Intent rootIntent) {
        // The super call is guarded by an API-level check; the manager singleton is then told to
        // stop and close whatever the result.
        if (Utils.hasIceCreamSandwich()) {
            super.onTaskRemoved(rootIntent);
        }

        SamplePlaybackManager.getInstance().stop();
        SamplePlaybackManager.getInstance().close();
    }

    /** end STUFF for Service and Manager Communication     **/

    @Override
    public void onCreate() {
        // Creates a background-priority HandlerThread and binds the player handler to its looper,
        // then gives the new player that handler so its status messages arrive in handleMessage.
        super.onCreate();
        HandlerThread thread = new HandlerThread("MusicPlayerHandler",
                Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();



        mPlayerHandler = new MusicPlayerHandler(this, thread.getLooper());

        mAudioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);



        PowerManager powerManager = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
        mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, this.getClass().getName());
        mWakeLock.setReferenceCounted(false);


        // The player is created only once here; startNewPlayer may replace it later during a load.
        if (mPlayer == null) {
                mPlayer = new SampleMediaPlayer(this);
            mPlayer.setHandler(mPlayerHandler);
            mPlayer.reset();

        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Shutdown is handled at once and returns START_NOT_STICKY; every other action is posted
        // to the player thread, and START_STICKY lets the system restart the service with a null
        // intent, which is skipped.
        mServiceStartId = startId;
        if (intent != null) {
            String actionIntent = intent.getAction();
            if (SamplePlaybackRequests.ACTION_SHUTDOWN_SAMPLE.second.equals(actionIntent)) {
                releaseServiceUiAndStop();
                return START_NOT_STICKY;
            }

            // Posting keeps intent handling in order with player and focus messages on the same
            // thread.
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
     * Returns true for each recognised action. PLAY resumes through play(true) when the player is
     * initialized and otherwise loads the item; SHOW does nothing. Null, action-less or unknown
     * intents return false.
     */
    protected boolean tryProcessActionIntent(Intent intent) {
        if (intent != null && intent.getAction() != null) {

            if (intent.getAction().equals(SamplePlaybackRequests.ACTION_PLAY_SAMPLE.second)) {
                if (mPlayer.isInitialized()) {
                    play(true);
                } else {
                    loadTrackToPlay();
                }
                return true;
            } else if (intent.getAction().equals(SamplePlaybackRequests.ACTION_PAUSE_SAMPLE.second)) {
                pause();
                return true;
            } else if (intent.getAction().equals(SamplePlaybackRequests.ACTION_SHOW_SAMPLE.second)) {
                return true;
            } else if (intent.getAction().equals(SamplePlaybackRequests.ACTION_STOP_SAMPLE.second)) {
                stop();
                return true;
            } else if (intent.getAction().equals(SamplePlaybackRequests.ACTION_SET_PLAYLIST_SAMPLE.second)) {
                // The new item is read from the "data" extra and any current playback is paused
                // before the reload; when nothing is playing, pause just reports PAUSE_FAILED.
                mPlayable = (Playable) intent.getParcelableExtra("data");
                pause();
                loadTrackToPlay();
                return true;
            }
        }
        else{
            return false;
        }
        return false;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // stop runs before release because it still calls methods on mPlayer.
        stop();


        // cleanup the player as well, we are not going to use it any more
        mPlayer.release();
        mPlayer = null;
        mAudioManager.abandonAudioFocus(mAudioFocusListener);


        // Passing null clears every pending message, including a running fade loop, before the
        // looper quits.
        mPlayerHandler.removeCallbacksAndMessages(null);
        mPlayerHandler.getLooper().quit();
        // Release the Wake Lock
        mWakeLock.release();

    }

    public void setHandler(Handler managerHandler){
        // Must be called for the manager to receive any results, notifications or forwarded player
        // messages.
        mManagerHandler = managerHandler;
    }

    /**
     * Static, with only a weak reference to the service, so queued messages do not keep a
     * destroyed service alive; mCurrentVolume is the fade level and starts at full volume.
     */
    private static final class MusicPlayerHandler extends Handler {
        private final WeakReference<SamplePlaybackService> mService;
        private float mCurrentVolume = 1.0f;

        public MusicPlayerHandler(final SamplePlaybackService service, final Looper looper) {
            super(looper);
            mService = new WeakReference<SamplePlaybackService>(service);
        }

        @Override
        public void handleMessage(final Message msg) {

            //copies message
            Message msgCpy = Message.obtain(msg);

            final SamplePlaybackService service = mService.get();
            // Messages that arrive after the service has been collected are dropped and not
            // forwarded.
            if (service == null) {
                return;
            }
                if (SamplePlaybackMessages.MESSAGE_MEDIAPLAYER_STATE_LOADING_SAMPLE.first == msg.what) {
                    Log.i(TAG, "Loading playing track.");
                    // A new load begins with no pending pause.
                    service.mPauseActionRequestedWhileLoading = false;

                    service.mIsLoading = true;

                } else if (SamplePlaybackMessages.MESSAGE_MEDIAPLAYER_STATE_STARTED_BUFFERING_SAMPLE.first == msg.what) {
                    //TODO CATCH BUFFERING
                    Log.i(TAG, "SampleTrack Started Buffering");

                } else if (SamplePlaybackMessages.MESSAGE_MEDIAPLAYER_STATE_STOPPED_BUFFERING_SAMPLE.first == msg.what) {
                    //TODO CATCH BUFFERING
                    Log.i(TAG, "SampleTrack Stopped Buffering");

                } else if (SamplePlaybackMessages.MESSAGE_MEDIAPLAYER_STATE_PREPARED_SAMPLE.first == msg.what) {
                    Log.i(TAG, "Prepares playing track, starts playing next if available.");
                    // Loading ends here; playback starts with isRequestedByUser false unless a
                    // pause came in during loading.
                    service.mIsLoading = false;

                    if (!service.mPauseActionRequestedWhileLoading) {
                        service.play(false);
                    }

                } else if (SamplePlaybackMessages.MESSAGE_MEDIAPLAYER_STATE_PLAYING_SAMPLE.first == msg.what) {
                    Log.i(TAG, "Starts playing track, starts playing next if available.");

                } else if (SamplePlaybackMessages.MESSAGE_MEDIAPLAYER_STATE_MEDIAHANDLE_ERROR_SAMPLE.first == msg.what) {
                    Log.i(TAG, "MediaHandle.Create error, starts playing next if available.");
                    service.skipToNextWithMessage(msg);

                } else if (SamplePlaybackMessages.MESSAGE_MEDIAPLAYER_STATE_LOCALTRACK_ERROR_SAMPLE.first == msg.what) {
                    Log.i(TAG, "Local track error, starts playing next if available.");
                    service.skipToNextWithMessage(msg);

                } else if (SamplePlaybackMessages.MESSAGE_MEDIAPLAYER_STATE_CONNECTION_ERROR_SAMPLE.first == msg.what) {
                    Log.i(TAG, "Connection error, starts playing next if available.");
                    service.skipToNextWithMessage(msg);

                } else if (SamplePlaybackMessages.MESSAGE_MEDIAPLAYER_STATE_LOADING_INTERRUPTED_SAMPLE.first == msg.what) {
                    Log.i(TAG, "Interrupt error - Don't Know");

                    // The interrupted loader has already stopped and reset the player, so only the
                    // flag is cleared here.
                    service.mIsLoading = false;

                } else if (SamplePlaybackMessages.MESSAGE_AUDIOFOCUS_FADEDOWN_SAMPLE.first == msg.what) {

                    // Fades down by 0.05 every 10 ms until the volume is no longer above 0.2, then
                    // holds at 0.2; from 1.0 this takes about 16 steps, roughly 160 ms.
                    mCurrentVolume -= .05f;
                    if (mCurrentVolume > .2f) {
                        sendEmptyMessageDelayed(SamplePlaybackMessages.MESSAGE_AUDIOFOCUS_FADEDOWN_SAMPLE.first, 10);
                    } else {
                        mCurrentVolume = .2f;
                    }
                    service.mPlayer.setVolume(mCurrentVolume);

                } else if (SamplePlaybackMessages.MESSAGE_AUDIOFOCUS_FADEUP_SAMPLE.first == msg.what) {

                    // Fades up by 0.01 every 10 ms to 1.0; from the ducked 0.2 this takes about 80
                    // steps, roughly 0.8 s, and from 0 after a regained focus about 100 steps,
                    // roughly 1 s.
                    mCurrentVolume += .01f;
                    if (mCurrentVolume < 1.0f) {
                        sendEmptyMessageDelayed(SamplePlaybackMessages.MESSAGE_AUDIOFOCUS_FADEUP_SAMPLE.first, 10);
                    } else {
                        mCurrentVolume = 1.0f;
                    }
                    service.mPlayer.setVolume(mCurrentVolume);

                } else if (SamplePlaybackMessages.MESSAGE_MEDIAPLAYER_ERROR_SAMPLE.first == msg.what) {
                    Log.i(TAG, "MediaPlayer error, starts playing next" +
                            " if available.");
                    service.skipToNextWithMessage(msg);

                } else if (SamplePlaybackMessages.MESSAGE_MEDIAPLAYER_STATE_COMPLETION_SAMPLE.first == msg.what) {
                    Log.i(TAG, "Completes playing track, starts playing next if available.");
                    // After notifying the playable, pause clears mIsSupposedToBePlaying, so a
                    // later PLAY action resumes through play(true) if the player still reports
                    // itself initialized.
                    service.mPlayable.onCompletedPlaying();
                    service.pause();

                } else if (SamplePlaybackMessages.MESSAGE_AUDIOFOCUS_FOCUSCHANGE_SAMPLE.first == msg.what) {

                    switch (msg.arg1) {
                        // Ducking cancels any fade up and fades down to 0.2 without pausing.
                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                            removeMessages(SamplePlaybackMessages.MESSAGE_AUDIOFOCUS_FADEUP_SAMPLE.first);
                            sendEmptyMessage(SamplePlaybackMessages.MESSAGE_AUDIOFOCUS_FADEDOWN_SAMPLE.first);
                            break;

                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                        case AudioManager.AUDIOFOCUS_LOSS:
                            // Both kinds of loss pause only what is playing, and the resume flag
                            // is set only for a transient loss; for example, a permanent loss
                            // stores false, so a later gain does not restart playback.
                            if (service.isSupposedToBePlaying()) {
                                service.mPausedByTransientLossOfFocus = msg.arg1 == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT;
                                service.pause();
                            }
                            break;

                        case AudioManager.AUDIOFOCUS_GAIN:
                            // Regain audio focus!
                            if (!service.isSupposedToBePlaying() && service.mPausedByTransientLossOfFocus) {
                                service.mPausedByTransientLossOfFocus = false;
                                mCurrentVolume = 0f;
                                service.mPlayer.setVolume(mCurrentVolume);
                                service.play(false);
                            } else {
                                removeMessages(SamplePlaybackMessages.MESSAGE_AUDIOFOCUS_FADEDOWN_SAMPLE.first);
                                sendEmptyMessage(SamplePlaybackMessages.MESSAGE_AUDIOFOCUS_FADEUP_SAMPLE.first);
                            }
                            break;

                    }
                }

                // Each message handled above reaches the manager as well, including fades and
                // focus changes.
                if(service.mManagerHandler != null){
                    service.mManagerHandler.sendMessage(msgCpy);
                }
            }
    }


    /**
     * Each call cancels the pending reload and schedules loadTrackToPlay after INTERVAL (1000 ms),
     * so rapid calls cause one reload. Both codes do the same thing, and other codes only cancel.
     * new Handler() binds to the calling thread's looper.
     */
    private class ClickCounter {

        public static final int ACTION_PREVIOUS = 1;
        public static final int ACTION_NEXT = 2;

        private static final long INTERVAL = 1000;
        private Handler counterHandler;
        private Runnable counterNotification;


        public void performAction(int actionCode) {
            if (counterHandler != null && counterNotification != null) {
                counterHandler.removeCallbacks(counterNotification);
                counterHandler = null;
                counterNotification = null;
            }

            switch (actionCode) {

                case ACTION_PREVIOUS:
                    counterHandler = new Handler();
                    counterNotification = new Runnable() {
                        @Override
                        public void run() {
                            loadTrackToPlay();
                        }
                    };
                    counterHandler.postDelayed(counterNotification, INTERVAL);
                    break;

                case ACTION_NEXT:
                    counterHandler = new Handler();
                    counterNotification = new Runnable() {
                        @Override
                        public void run() {
                            loadTrackToPlay();
                        }
                    };
                    counterHandler.postDelayed(counterNotification, INTERVAL);
                    break;
            }
        }
    }

    /**
     * Only a single sample plays, so an error just ends the loading state; handleMessage still
     * forwards the error to the manager.
     */
    private void skipToNextWithMessage(Message msg) {
        //Not available for samples - only single samples playing for now

        mIsLoading = false;


    }


    /**
     * Replaces a player that is still preparing with a fresh one, and attaches the handler after
     * reset so its messages keep reaching MusicPlayerHandler.
     */
    private void startNewPlayer() throws InterruptedException {
        Log.i(TAG, "Loading track was interrupted.");
        mPlayer.release();
        mPlayer = new SampleMediaPlayer(this);

        mPlayer.reset();
        //TODO CONFIGURATION SHOULD NOT BE RESET
        mPlayer.setHandler(mPlayerHandler);
    }

    /**
     * Runs one load on its own thread. It posts LOADING, checks for interruption between steps,
     * sets the data source and maps the resulting status to one message. Thread.interrupted clears
     * the flag, so each check sees only new interrupts.
     */
    private class LoadTrackToPlayTask extends Thread {
        @Override
        public void run() {
            try {

                if (mPlayerHandler != null)
                    mPlayerHandler.sendEmptyMessage(SamplePlaybackMessages.MESSAGE_MEDIAPLAYER_STATE_LOADING_SAMPLE.first);



                if (Thread.interrupted()) {
                    Log.i(TAG, "Loading track was interrupted.");
                    throw new InterruptedException();
                }

                // A snapshot is taken so that an ACTION_SET_PLAYLIST_SAMPLE arriving mid-load does
                // not change the item this load uses.
                final Playable currentPlaylistSongCopy = mPlayable;
                notifyChange("com.elveto.playanywhere.metachanged");
                notifyChange("com.elveto.playanywhere.playstatechanged");


                // A null item is treated like an interruption, so the catch block resets the
                // player.
                if (Thread.interrupted() || currentPlaylistSongCopy == null) {
                    Log.i(TAG, "Loading track was interrupted.");
                    throw new InterruptedException();
                }

                Log.i(TAG, "loadTrackToPlay() - " + currentPlaylistSongCopy.getName());

                // Stays OK if mPlayer is null, which then reports PREPARED.
                SampleMediaPlayer.SetDataSourceStatus sourceStatus = SampleMediaPlayer.SetDataSourceStatus.OK;

                if (Thread.interrupted()) {
                    Log.i(TAG, "Loading track was interrupted.");
                    throw new InterruptedException();
                }

                if (mPlayer != null) {

                    if (mPlayer.isPreparing()) {
                        startNewPlayer();
                    }

                    Log.i(TAG, "Setting data source and preparing track: " + currentPlaylistSongCopy.getName());
                    String url = currentPlaylistSongCopy.getURL();
                    // An item without a URL is reported as a media-handle error, without touching
                    // the player.
                    if(url != null){
                        sourceStatus = mPlayer.setDataSourceURI(url);
                    }else{
                        sourceStatus = SampleMediaPlayer.SetDataSourceStatus.MEDIA_HANDLE_ERROR;
                    }

                }

                if (Thread.interrupted()) {
                    throw new InterruptedException();
                }

                switch (sourceStatus) {
                    case MEDIA_HANDLE_ERROR:
                        if (mPlayerHandler != null) {
                            mPlayerHandler.sendEmptyMessage(SamplePlaybackMessages.MESSAGE_MEDIAPLAYER_STATE_MEDIAHANDLE_ERROR_SAMPLE.first);
                        }

                        break;

                    case LOCAL_SONG_ERROR:
                        if (mPlayerHandler != null) {
                            mPlayerHandler.sendEmptyMessage(SamplePlaybackMessages.MESSAGE_MEDIAPLAYER_STATE_LOCALTRACK_ERROR_SAMPLE.first);
                        }

                        break;

                    // Retries by starting a fresh loader and making it the current worker; this
                    // thread then ends, and it no longer counts as current in its catch block.
                    case CACHED_SONG_ERROR:
                        //TODO EVALUATE HANDLING OF ERRORS FOR SAMPLES
                        Log.w(TAG, "WARNING: Deleting the cached file and retrying" +
                                " with the streamed content!");
                        // Try again.

                        Thread t = new LoadTrackToPlayTask();
                        mWorkerThread = t;
                        t.start();

                        break;

                    case OK:
                        if (mPlayerHandler != null) {
                            mPlayerHandler.sendEmptyMessage(SamplePlaybackMessages.MESSAGE_MEDIAPLAYER_STATE_PREPARED_SAMPLE.first);
                        }
                        break;

                    // Any other status is reported with the connection-error message id.
                    default:
                        if (mPlayerHandler != null) {
                            mPlayerHandler.sendEmptyMessage(SamplePlaybackMessages.MESSAGE_MEDIAPLAYER_ERROR_CONNECTION_ERROR_SAMPLE.first);
                        }
                        break;
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
                // Only the current worker resets the player and reports the interruption; a loader
                // that was replaced returns quietly, so it cannot reset the player a newer loader
                // is preparing.
                if (mPlayer != null && mWorkerThread == this) {
                    mPlayer.stop();
                    mPlayer.reset();

                    if (mPlayerHandler != null) {
                        mPlayerHandler.sendEmptyMessage(SamplePlaybackMessages.MESSAGE_MEDIAPLAYER_STATE_LOADING_INTERRUPTED_SAMPLE.first);
                    }
                }
            }
        }
    }




    /**
     * Function to load the track for streaming
     */
    private boolean loadTrackToPlay() {
        // Returns false and starts no thread when there is nothing to play; otherwise it returns
        // true as soon as the new loader is started.
        if (mPlayable == null) {

            return false;
        }

        Logger.log(TAG, "loadTrackToPlay");

        // Only a live earlier loader is interrupted. A new loader is started in every case and
        // replaces mWorkerThread before the interrupt, so the old loader can tell it is no longer
        // the current one.
        Thread previousWorker = mWorkerThread;
        mWorkerThread = new LoadTrackToPlayTask();
        if (previousWorker != null && previousWorker.isAlive()) { // Check if player is loading.

            Logger.log(TAG, "Requesting to kill the loading... by load new track call");
            previousWorker.interrupt();

        }
        // Start the worker thread
        mWorkerThread.start();

        return true;
    }

    /**
     * Starts playback.
     *
     * @param isRequestedByUser flag indicating request by the user.
     */
    private void play(boolean isRequestedByUser) {

        // We don't check isSupposedToBePlaying since this method is also called from a callback in the player,
        // so we should be able to play at more than one occasion when the audio focus has been regained.
        if (isLoading() && isRequestedByUser) { // Check if player is loading.
            // A user play during loading only clears any pending pause, so the PREPARED handler
            // starts playback; success is reported at once.
            mPauseActionRequestedWhileLoading = false;

            notifyChange("com.elveto.playanywhere.playstatechanged");
            if (mManagerHandler != null) {
                mManagerHandler.sendEmptyMessage(SamplePlaybackMessages.ACTION_PLAY_SUCCESSFUL_SAMPLE.first);
            }

            return;
        }

        // If focus is refused, PLAY_FAILED is sent and the player is not touched.
        int audioFocusResult = mAudioManager.requestAudioFocus(mAudioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        if (audioFocusResult != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            if (mManagerHandler != null) {
                mManagerHandler.sendEmptyMessage(SamplePlaybackMessages.ACTION_PLAY_FAILED_SAMPLE.first);
            }
            return;
        }

        // Cancel the current sound fade out (if any) and fade in
        if (mPlayer.isInitialized()) {

            if (!mPlayer.isPaused()) {
                if (isSupposedToBePlaying()) {
                }
            }
            // After start, the PLAYING message is posted for the manager, and a fade up replaces
            // any fade down, ramping from the handler's current volume.
            mPlayer.start();


            if (mPlayerHandler != null) {
                mPlayerHandler.sendEmptyMessage(SamplePlaybackMessages.MESSAGE_MEDIAPLAYER_STATE_PLAYING_SAMPLE.first);
                mPlayerHandler.removeMessages(SamplePlaybackMessages.MESSAGE_AUDIOFOCUS_FADEDOWN_SAMPLE.first);
                mPlayerHandler.sendEmptyMessage(SamplePlaybackMessages.MESSAGE_AUDIOFOCUS_FADEUP_SAMPLE.first);
            }

            mPauseActionRequestedWhileLoading = false;

            // Playstate is notified only on the change from not playing to playing, while success
            // is reported on every call.
            if (!mIsSupposedToBePlaying) {
                mIsSupposedToBePlaying = true;
                notifyChange("com.elveto.playanywhere.playstatechanged");
            }

            if (mManagerHandler != null) {
                mManagerHandler.sendEmptyMessage(SamplePlaybackMessages.ACTION_PLAY_SUCCESSFUL_SAMPLE.first);
            }

        } else {
            // An uninitialized player cannot start, so the call is reported as failed.
            if (mManagerHandler != null) {
                mManagerHandler.sendEmptyMessage(SamplePlaybackMessages.ACTION_PLAY_FAILED_SAMPLE.first);
            }
        }
    }

    /**
     * Pauses playback. Call play to resume
     */
    private void pause() {

        // A pause during loading is only recorded, so the PREPARED handler will not start
        // playback; success is reported at once.
        if (isLoading()) { // Check if player is loading.
            mPauseActionRequestedWhileLoading = true;

            notifyChange("com.elveto.playanywhere.playstatechanged");
            if (mManagerHandler != null) {
                mManagerHandler.sendEmptyMessage(SamplePlaybackMessages.ACTION_PAUSE_SUCCESSFUL_SAMPLE.first);
            }

            return;
        }

        // Cancels a fade up that is still running; pausing when not playing reports PAUSE_FAILED.
        synchronized (this) {
            mPlayerHandler.removeMessages(SamplePlaybackMessages.MESSAGE_AUDIOFOCUS_FADEUP_SAMPLE.first);

            if (!mIsSupposedToBePlaying) {
                if (mManagerHandler != null) {
                    mManagerHandler.sendEmptyMessage(SamplePlaybackMessages.ACTION_PAUSE_FAILED_SAMPLE.first);
                }
                return;
            }
            mPlayer.pause();
            mIsSupposedToBePlaying = false;
            notifyChange("com.elveto.playanywhere.playstatechanged");

        }

        if (mManagerHandler != null) {
            mManagerHandler.sendEmptyMessage(SamplePlaybackMessages.ACTION_PAUSE_SUCCESSFUL_SAMPLE.first);
        }
    }

    public void stop() {


        // A stop during loading interrupts the loader and reports STOP_FAILED; the reset and
        // LOADING_INTERRUPTED come from the loader's catch block if it notices the interrupt.
        if (isLoading() && mWorkerThread != null) { // Check if player is loading.

            Log.i(TAG, "Requesting to kill the loading... by Stop call");
            mWorkerThread.interrupt();

            if (mManagerHandler != null)
                mManagerHandler.sendEmptyMessage(SamplePlaybackMessages.ACTION_STOP_FAILED_SAMPLE.first);

            return;
        }

        boolean isInitialized = mPlayer.isInitialized();
        // An uninitialized player counts as a failed stop, and no state changes.
        if (!isInitialized) {
            Log.i(TAG, "Stopping playback failed: " + "mPlayer.isInit=" + isInitialized
                    + "; isSuppToBePlaying=" + mIsSupposedToBePlaying);

            if (mManagerHandler != null)
                mManagerHandler.sendEmptyMessage(SamplePlaybackMessages.ACTION_STOP_FAILED_SAMPLE.first);

            return;
        }

        // Stop then reset returns the player to idle before the flag is cleared and the manager is
        // told.
        mPlayer.stop();
        mPlayer.reset();
        mIsSupposedToBePlaying = false;
        notifyChange("com.elveto.playanywhere.playstatechanged");


        if (mManagerHandler != null)
            mManagerHandler.sendEmptyMessage(SamplePlaybackMessages.ACTION_STOP_SUCCESSFUL_SAMPLE.first);


    }

    /**
     * Seeks to the position specified.
     *
     * @param position The position to seek to, in milliseconds
     */
    public long seekTo(long position) {
        // Clamps the position to the range 0 to duration before seeking; with a 30000 ms duration,
        // 45000 becomes 30000 and -5 becomes 0. Returns the player's result, or -1 when it is not
        // initialized.
        if (mPlayer.isInitialized()) {
            if (position < 0) {
                position = 0;
            } else if (position > mPlayer.getDuration()) {
                position = mPlayer.getDuration();
            }
            long newPos = mPlayer.seek(position);
            notifyChange("com.elveto.playanywhere.positionchanged");
            return newPos;
        }
        return -1;
    }

    /**
     * Returns whether something is currently playing
     *
     * @return true if something is playing (or will be playing shortly, in case
     * we're currently transitioning between tracks), false if not.
     */


    public boolean isPlaying() {
        // Also true during a load with no pending pause, so listeners see "playing" while the
        // sample is still loading.
        return mIsSupposedToBePlaying || (!mPauseActionRequestedWhileLoading && isLoading());
    }

    private boolean isSupposedToBePlaying() {
        return mIsSupposedToBePlaying;
    }

    public boolean hasCompletedPlay() {
        // These state queries return false once onDestroy has cleared the player.
        return mPlayer != null && mPlayer.isComplete();
    }

    public boolean isPaused() {
        return mPlayer != null && mPlayer.isPaused();
    }

    public boolean isIdle() {
        return mPlayer != null && mPlayer.isIdle();
    }

    public boolean isLoading() {
        return mIsLoading;
    }

    public Playable getCurrentPlayable() {
        return mPlayable;
    }

    /**
     * Returns the duration of the file in milliseconds.
     */
    public int getDuration() {
        // Reports 0 during a load, and when the player has been released.
        if (mIsLoading) {
            return 0;
        }
        if (mPlayer != null)
            return mPlayer.getDuration();

        return 0;
    }

    /**
     * Queries the player for the position where it is playing.
     *
     * @return position in milliseconds
     */
    public int getCurrentTimePlaying() {
        // Reports 0 during a load, and when the player has been released.
        if (mIsLoading) {
            return 0;
        }
        if (mPlayer != null)
            return mPlayer.getCurrentPosition();

        return 0;
    }

    /**
     * Notify the change-receivers that something has changed.
     */
    private void notifyChange(String what) {
        // Position changes are never forwarded, so seekTo sends nothing to the manager.
        if (what.equals("com.elveto.playanywhere.positionchanged")) {
            return;
        }

        // The manager receives the current isPlaying result and the change name in a Bundle, under
        // the ACTION_SHOW_SAMPLE message id.
        Bundle dataBundle = new Bundle();
        dataBundle.putBoolean("com.elveto.playanywhere_backend_v3.managers.is_playing", isPlaying());
        dataBundle.putString("com.elveto.playanywhere_backend_v3.managers.changed", what);

        Message msg = Message.obtain();
        msg.what = SamplePlaybackRequests.ACTION_SHOW_SAMPLE.first;
        msg.setData(dataBundle);


        if(mManagerHandler != null ){
            mManagerHandler.sendMessage(msg);
        }

        what.equals("com.elveto.playanywhere.metachanged");
        what.equals("com.elveto.playanywhere.playstatechanged");

    }

}
