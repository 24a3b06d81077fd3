package com.elveto.playanywhere_backend_v3.logic.playback.music;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;

import com.elveto.playanywhere_backend_v3.config.Configuration;
import com.elveto.playanywhere_backend_v3.dao.Track;
import com.elveto.playanywhere_backend_v3.exceptions.MediaHandleException;
import com.elveto.playanywhere_backend_v3.logic.local.LocalUtil;
import com.elveto.playanywhere_backend_v3.logic.playback.music.loopback.CacheProxy;
import com.elveto.playanywhere_backend_v3.logic.playback.music.loopback.StreamProxy;
import com.elveto.playanywhere_backend_v3.managers.DatabaseManager;
import com.elveto.playanywhere_backend_v3.managers.DiskManager;
import com.elveto.playanywhere_backend_v3.managers.PlaybackManager;
import com.elveto.playanywhere_backend_v3.util.FileEncryptionUtil;
import com.elveto.playanywhere_backend_v3.util.Logger;

import java.io.IOException;

/**
 * Plays tracks through a {@link MediaPlayer}, choosing between cached, local and streamed sources.
 */
public class MultiPlayer implements MediaPlayerController {
    /**
     * Logging Tag.
     */
    private static final String TAG = "MultiPlayer";
    /**
     * Media Player used.
     */
    private MediaPlayer mMediaPlayer = new MediaPlayer();
    /**
     * Next Media Player to be used.
     */
    private MediaPlayer mNextMediaPlayer;
    /**
     * Handler used to publish player events back.
     */
    private Handler mHandler;
    /**
     * Context to Application.
     */
    private Context mContext;
    /**
     * The state the player is in now.
     */
    private State mState = State.IDLE;
    /**
     * The current track thats going to be in use.
     */
    private Track mCurrentPlayingTrack;
    /**
     * Database Manager to gain access to local database.
     */
    private DatabaseManager mDatabaseManager;
    /**
     * Disk Manager to have access to local files.
     */
    private DiskManager mDiskManager;
    /**
     * Proxy for streaming.
     */
    private StreamProxy mStreamProxy;
    /**
     * Proxy for encrypted cached tracks.
     */
    private CacheProxy mCacheProxy;
    /**
     * Constructor of <code>MultiPlayer</code>.
     *
     * @param context Context of Application.
     */
    public MultiPlayer(final Context context, final StreamProxy streamProxy, final CacheProxy cacheProxy) {
        this.mContext = context;
        this.mDatabaseManager = DatabaseManager.getInstance();
        this.mDiskManager = DiskManager.getInstance();

        this.mStreamProxy = streamProxy;
        this.mCacheProxy = cacheProxy;

        // A partial wake lock keeps the CPU running while audio plays with the screen off, which
        // requires the WAKE_LOCK permission.
        mMediaPlayer.setWakeMode(context, PowerManager.PARTIAL_WAKE_LOCK);
        mMediaPlayer.setOnCompletionListener(completionListener);

        mMediaPlayer.setOnBufferingUpdateListener(bufferListener);
        mMediaPlayer.setOnErrorListener(errorListener);
        mMediaPlayer.setOnInfoListener(infoListener);

    }

    /**
     * Handler is set from the {@link com.elveto.playanywhere_backend_v3.managers.PlaybackManager} so we can publish
     * some information back.
     *
     * @param handler Used to publish information back to {@link com.elveto.playanywhere_backend_v3.managers.PlaybackManager}
     */
    @Override
    public void setHandler(final Handler handler) {
        this.mHandler = handler;
    }

    /**
     * Sets the data source for a certain <code>Track</code>. This method takes cared if the <code>Track</code> is streamable, cached, or local.
     *
     * @param currentTrack (el)Song that should be played.
     */
    @Override
	public SetDataSourceStatus setDataSourceLoop(final Track currentTrack) {
        Logger.log(TAG, "MediaPlayer State = " + mState.toString() + " -setDataSourceLoop()");

        // A stopped player only needs a reset to get back to idle before a new data source can be
        // set.
        if (mState == State.STOPPED) {
            reset();
        }
        Logger.log(TAG, "MediaPlayer State = " + mState.toString());
        // A prepared or playing player is stopped and then reset, because MediaPlayer accepts
        // setDataSource only in its idle state. Other states are left to the reset-and-retry
        // inside prepare().
        if (mState == State.PREPARED || mState == State.PLAYING) {

            stop();
            reset();
        }
        this.mCurrentPlayingTrack = currentTrack;
        boolean isTrackCached = false;
        boolean isTrackLocal = false;
        String path = null;
        String localPath = null;
        // Cached or locked tracks count as cached only when the disk manager returns a path for
        // them.
        if (mCurrentPlayingTrack.isCached() || mCurrentPlayingTrack.isLocked()) {
            path = mDiskManager.getTrackPath(mCurrentPlayingTrack.getPrimaryId());

            if (path != null) {
                isTrackCached = true;
            }
        }
        isTrackLocal = mCurrentPlayingTrack.isLocal();
        if (isTrackLocal) {
            localPath = LocalUtil.getLocalMediaPath(String.valueOf(mCurrentPlayingTrack.getPrimaryId()));
            // The local flag survives only when the path is non-empty and the file exists.
            // Otherwise the track falls through to streaming.
            isTrackLocal &= !localPath.equals("") && mDiskManager.checkIfFileExist(localPath);

        }
        Logger.log(TAG,
                "" + "isTrackCached = " + isTrackCached + " AND isTrackLocal = " + isTrackLocal + " local path = (" + localPath + ") " + " isStreamProxy = "
                        + (mStreamProxy != null) + " isCacheProxy = " + (mCacheProxy != null));
        // Sources are tried in priority order: cached before local, local before stream. Within
        // each, a proxy is preferred when one was supplied.
        try {
            if (isTrackCached) {
                if (path == null) {
                    if (mStreamProxy != null) {
                        prepareWithStreamProxy(mCurrentPlayingTrack);
                    } else {
                        prepareStreamTrack(mCurrentPlayingTrack);
                    }
                } else if (mCurrentPlayingTrack.isEncrypted()) {
                    if (mCacheProxy != null) {
                        prepareWithCacheProxy(mCurrentPlayingTrack);
                    } else {
                        prepareEncryptedTrack(path);
                    }
                } else {
                    prepareCachedTrack(path);
                }
            } else if (isTrackLocal) {
                if (localPath == null) {
                    throw new IOException("null path");
                }
                prepareCachedTrack(localPath);
            } else {
                if (mStreamProxy != null) {
                    prepareWithStreamProxy(mCurrentPlayingTrack);
                } else {
                    prepareStreamTrack(mCurrentPlayingTrack);
                }
            }
        } catch (MediaHandleException ex) {
            ex.printStackTrace();
            // State goes back to IDLE so the next call does not try to stop a player that never
            // finished preparing.
            mState = State.IDLE;
            return SetDataSourceStatus.MEDIA_HANDLE_ERROR;
        } catch (Throwable ex) {
            ex.printStackTrace();
            mState = State.IDLE;
            // The status reflects which source was chosen, so a failing cached track reports
            // CACHED_SONG_ERROR even if it is also local.
            return isTrackCached ? SetDataSourceStatus.CACHED_SONG_ERROR : (isTrackLocal ? SetDataSourceStatus.LOCAL_SONG_ERROR : SetDataSourceStatus.STREAMING_ERROR);
        }
        return SetDataSourceStatus.OK;
    }

    @Deprecated
    private void prepareStreamTrack(final Track currentPlayingTrack) throws IOException, MediaHandleException {
        if (currentPlayingTrack == null) {
            throw new IOException("null track");
        }
        String url = null;
        url = PlaybackUtil.getStreamUrl(currentPlayingTrack);

        if (url != null && !url.isEmpty()) {
            // No prepared listener is needed because prepare() below is synchronous.
            // controllerSendsPreparedEvent() returns false for the same reason.
            mMediaPlayer.setOnPreparedListener(null);
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            prepare(url);
        } else {
            throw new MediaHandleException("URL is NULL OR EMPTY");
        }
    }

    /**
     * Prepares a stream track through the local stream proxy.
     *
     * @param currentPlayingTrack track to be played.
     */
    private void prepareWithStreamProxy(final Track currentPlayingTrack) throws IOException, MediaHandleException {
        if (currentPlayingTrack == null) {
            throw new IOException("null track");
        }
        int port = mStreamProxy.getPort();
        String trackUrl = PlaybackUtil.getStreamUrl(currentPlayingTrack);
        // The track is registered with the proxy before the player requests the loopback URL, so
        // the proxy can serve it.
        mStreamProxy.addTrack(currentPlayingTrack);

        if (trackUrl == null || trackUrl.isEmpty()) {
            throw new MediaHandleException("URL is NULL OR EMPTY");
        }
        mMediaPlayer.setOnPreparedListener(null);
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        String uri = "http://127.0.0.1:" + port + "/" + trackUrl + "?" + currentPlayingTrack.getPrimaryId();
        prepare(uri);
    }

    /**
     * Prepares an encrypted cached track through the local cache proxy.
     *
     * @param currentPlayingTrack track to be played.
     */
    private void prepareWithCacheProxy(final Track currentPlayingTrack) throws IOException {
        if (currentPlayingTrack == null) {
            throw new IOException("null track");
        }

        int port = mCacheProxy.getPort();
        mCacheProxy.addTrack(currentPlayingTrack);
        mMediaPlayer.setOnPreparedListener(null);
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        String uri = "http://127.0.0.1:" + port + "/" + "?" + currentPlayingTrack.getPrimaryId();
        prepare(uri);

    }

    /**
     * Prepares an encrypted cached track for the player.
     *
     * @param trackPath path to encrypted cached track from current song.
     */
    @Deprecated
    private void prepareEncryptedTrack(final String trackPath) throws IOException {
        if (trackPath == null || trackPath.isEmpty()) {
            throw new IOException("null path or empty path");
        }
        // The encrypted file is decrypted to a temporary file with the configured extension, and
        // the player reads that plain copy.
        String tempPath = FileEncryptionUtil.decryptFile(trackPath, Configuration.TMP_EXT);
        if (tempPath == null || tempPath.isEmpty()) {
            throw new IOException("Failed to decrypt file");
        }
        prepare(tempPath);
    }

    /**
     * Prepares cached files for the player.
     *
     * @param trackPath path to cached track from current song.
     */
    private void prepareCachedTrack(String trackPath) throws IOException {
        prepare(trackPath);
    }

    /**
     * Prepares a given track from a given path.
     *
     * @param path path to track.
     */
    private void prepare(final String path) throws IOException {

        // setDataSource throws IllegalStateException outside the idle state. The player is then
        // reset and the call retried once, and a second failure propagates.
        try {
            mMediaPlayer.setDataSource(path);
        } catch (IllegalStateException e) {
            mMediaPlayer.reset();
            mMediaPlayer.setDataSource(path);
        }
        // prepare() blocks until the source is ready. If it throws, the state stays PREPARING
        // until the caller sets it back to IDLE.
        mState = State.PREPARING;
        mMediaPlayer.prepare();
        mState = State.PREPARED;

    }


    /**
     * Stops the player from playing.
     */
    @Override
	public synchronized void stop() {
        Log.i(TAG, "stop() - the state is: " + mState);
        // MediaPlayer.stop() is only valid from these states. In any other state this method does
        // nothing.
        if (mState == State.PLAYING || mState == State.PREPARED || mState == State.PAUSED) {
            mMediaPlayer.stop();
            mState = State.STOPPED;
        }
    }

    /**
     * Resets the player.
     */
    @Override
	public synchronized void reset() {
        Log.i(TAG, "reset() - the state is: " + mState);
        // Reset errors are swallowed so the tracked state always returns to IDLE.
        try {
            mMediaPlayer.reset();
        } catch (Exception ignore) {
            ignore.printStackTrace();
        }

        mState = State.IDLE;
    }

    /**
     * Resets and releases all resources the player holds.
     */
    @Override
	public synchronized void release() {
        // The player is stopped only when PREPARED. Release happens in every state.
        if (mState == State.PREPARED) {
            mMediaPlayer.stop();
        }
        Log.i(TAG, "release() - the state is: " + mState);
        mMediaPlayer.release();

        mState = State.IDLE;
    }

    /**
     * Pauses the player.
     */
    @Override
	public synchronized void pause() {
        // Sets PAUSED only from a state in which the player can be paused.
        if (mState == State.PLAYING || mState == State.PAUSED || mState == State.COMPLETED) {
            mMediaPlayer.pause();
            mState = State.PAUSED;
        }
    }

    /**
     * Starts the player.
     */
    @Override
	public synchronized void start() {
        Log.i(TAG, "start() - the state is: " + mState);
        if (mState == State.PREPARED || mState == State.PAUSED) {
            Log.i(TAG, "MediaPlayer: start()");
            mMediaPlayer.start();
            mState = State.PLAYING;
        } else if (mState == State.COMPLETED) {
            Log.i(TAG, "MediaPlayer: start()");
            mMediaPlayer.start();
            mState = State.PLAYING;
        }

    }

    /**
     * Exposes the player's audio session, for example so effects can be attached to it.
     */
    public int getAudioSessionId() {
        return mMediaPlayer.getAudioSessionId();
    }

    /**
     * MediaPlayer only honours a new session id if it is set before setDataSource.
     */
    public void setAudioSessionId(final int sessionId) {
        mMediaPlayer.setAudioSessionId(sessionId);
    }

    /**
     * Sets the volume of the player.
     *
     * @param vol volume to be set.
     */
    @Override
	public void setVolume(final float vol) {
        // The same level is applied to both channels, on MediaPlayer's 0.0 to 1.0 scale.
        mMediaPlayer.setVolume(vol, vol);
    }

    /**
     * Steers the player to a given seek position in the track.
     *
     * @param whereto position to jump to.
     * @return the requested position.
     */
    @Override
	public long seek(final long whereto) {
        // The position is cast to int milliseconds. The method returns the requested value, not
        // the position the player actually lands on.
        mMediaPlayer.seekTo((int) whereto);
        return whereto;
    }

    /**
     * Returns the current position in track.
     *
     * @return position in track.
     */
    @Override
	public int getCurrentPosition() {
        // Position is read only in states where MediaPlayer allows it. Otherwise 0 is returned.
        if (mState == State.PLAYING || mState == State.PAUSED || mState == State.STOPPED || mState == State.COMPLETED || mState == State.PREPARED) {
            return mMediaPlayer.getCurrentPosition();
        } else {
            return 0;
        }
    }

	public void setNextDataSource(final String s) {
    }

    /**
     * Returns the duration of the current track.
     *
     * @return duration of the current track.
     */
    @Override
	public int getDuration() {
        // Duration follows the same state rule as getCurrentPosition, returning 0 outside those
        // states.
        if (mState == State.PLAYING || mState == State.PAUSED || mState == State.STOPPED || mState == State.COMPLETED || mState == State.PREPARED) {
            return mMediaPlayer.getDuration();
        } else {
            return 0;
        }
    }

    /**
     * Checks if the player has been initialized properly.
     *
     * @return is initialized.
     */
	@Override
	public boolean isInitialized() {
        // PREPARING, STOPPED and IDLE do not count as initialized, so start() would do nothing in
        // them.
        return mState == State.PREPARED || mState == State.PAUSED || mState == State.PLAYING || mState == State.COMPLETED;
    }
	
	/**
     * Checks if player is preparing.
     */
	@Override
    public boolean isPreparing() {
        return mState == State.PREPARING;
    }

    /**
     * Checks is player is completed.
     */
    @Override
	public boolean isComplete() {
        return mState == State.COMPLETED;
    }

    /**
     * Checks is player is paused.
     */
    @Override
	public boolean isPaused() {
        return mState == State.PAUSED;
    }

    @Override
	public boolean isIdle() {
        return mState == State.IDLE;
    }

    private boolean setDataSourceImpl(final MediaPlayer player, final String path) {
        return true;
    }

    @Override
	public boolean controllerSendsPreparedEvent() {
        // Preparation is synchronous, so no separate prepared event is sent to the caller.
        return false;
    }

    @Override
	public boolean requiresNewPlayerIfCurrentIsPreparing() {
        return true;
    }

    /**
     * Listens the media player if the player has completed playing.
     */
    MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {

        /**
         * Listens if player has completed playing the current track.
         * It sends a message to the handler with {@link com.elveto.playanywhere_backend_v3.managers.PlaybackManager.PlaybackMessages#MESSAGE_MEDIAPLAYER_STATE_COMPLETION}
         */
        public void onCompletion(MediaPlayer mp) {
            // The completion message carries no payload. The receiving handler decides what plays
            // next.
            if (mHandler != null) {
                Message message = mHandler.obtainMessage(PlaybackManager.PlaybackMessages.MESSAGE_MEDIAPLAYER_STATE_COMPLETION.first);
                mHandler.sendMessage(message);
                Log.i(TAG, "Message Complete Sent" + mCurrentPlayingTrack.getName());
            } else {
                Log.i(TAG, "Message Complete *NOT* Sent" + mCurrentPlayingTrack.getName());
            }
            // COMPLETED lets start() replay the track and keeps position and duration readable.
            mState = State.COMPLETED;
        }
    };
    /**
     * Listens the player if buffer started or stopped.
     **/
    MediaPlayer.OnInfoListener infoListener = new MediaPlayer.OnInfoListener() {

        @Override
        public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
            if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                if (mHandler != null) {
                    Message message = mHandler.obtainMessage(PlaybackManager.PlaybackMessages.MESSAGE_MEDIAPLAYER_STATE_STARTED_BUFFERING.first);
                    mHandler.sendMessage(message);
                }
            } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                if (mHandler != null) {
                    Message message = mHandler.obtainMessage(PlaybackManager.PlaybackMessages.MESSAGE_MEDIAPLAYER_STATE_STOPPED_BUFFERING.first);
                    mHandler.sendMessage(message);
                }
            }
            // Buffering start and end are only forwarded, and false leaves the event otherwise
            // unhandled.
            return false;
        }
    };
    /**
     * Whether buffering updates are forwarded; turned off once buffering reaches 100 percent.
     */
    private boolean reduceSpamCheck = true;
    /**
     * Listens how far the player is buffered.
     */
    MediaPlayer.OnBufferingUpdateListener bufferListener = new MediaPlayer.OnBufferingUpdateListener() {
        /**
         * Called on every buffering update of the player.
         * Sends a message to the handler with {@link com.elveto.playanywhere_backend_v3.managers.PlaybackManager.PlaybackMessages#MESSAGE_MEDIAPLAYER_STATE_BUFFER}.
         * Message object represents the int value of the percentage buffered.
         */
        public void onBufferingUpdate(MediaPlayer mp, int percent) {
            // Once 100 percent is reported, repeated 100 updates are dropped, and any lower value
            // re-enables forwarding. For example, updates of 40, 100, 100 and 60 send 40, 100 and
            // 60.
            if (percent != 100) {
                reduceSpamCheck = true;
            }
            if (mHandler != null && reduceSpamCheck) {
                // The percentage travels as the message object, autoboxed to an Integer.
                Message message = mHandler.obtainMessage(PlaybackManager.PlaybackMessages.MESSAGE_MEDIAPLAYER_STATE_BUFFER.first, percent);
                mHandler.sendMessage(message);
            }
            if (percent == 100) {
                reduceSpamCheck = false;
            } else {
                reduceSpamCheck = true;
            }
        }
    };
    /**
     * Listens if player errors out.
     */
    MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        /**
         * If a {@link android.media.MediaPlayer#MEDIA_ERROR_SERVER_DIED } occurs, it will release the Player and create again.
         */
        public boolean onError(MediaPlayer mp, int what, int extra) {
            switch (what) {
                // When the media server dies, the old player is unusable, so it is released and
                // replaced by a fresh one with the same wake mode.
                case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                    Log.d(TAG, "MEDIA_ERROR_SERVER_DIED: " + what + "," + extra);
                    mState = State.IDLE;
                    mMediaPlayer.release();
                    mMediaPlayer = new MediaPlayer();
                    mMediaPlayer.setWakeMode(mContext, PowerManager.PARTIAL_WAKE_LOCK);
                    mMediaPlayer.setOnCompletionListener(completionListener);
                    mMediaPlayer.setOnBufferingUpdateListener(bufferListener);
                    mMediaPlayer.setOnErrorListener(this);
                    mMediaPlayer.setOnInfoListener(infoListener);
                    mMediaPlayer.reset();
                    if (mHandler != null) {
                        Message message = mHandler.obtainMessage(PlaybackManager.PlaybackMessages.MESSAGE_MEDIAPLAYER_ERROR.first);
                        mHandler.sendMessage(message);
                    }

                    // Returning true marks the error as handled, so MediaPlayer does not also call
                    // the completion listener.
                    return true;
                default:
                    Log.d(TAG, "Error: " + what + "," + extra);
            }
            // For any other error, returning false makes MediaPlayer call onCompletion next, which
            // sends the completion message.
            return false;
        }
    };

    /**
     * Local mirror of the MediaPlayer lifecycle states. It is checked before each call because
     * MediaPlayer throws when a call does not fit its state.
     */
    public enum State {
        IDLE,
        INTIALIZED,
        PREPARING,
        PREPARED,
        PLAYING,
        PAUSED,
        STOPPED,
        COMPLETED
    }

    /**
     * Result of setDataSourceLoop(). Every value except OK names the source or step that failed.
     */
    public enum SetDataSourceStatus {
        OK, LOCAL_SONG_ERROR, MEDIA_HANDLE_ERROR, CACHED_SONG_ERROR, STREAMING_ERROR, UNSUPPORTED_TYPE_ERROR
    }

}
