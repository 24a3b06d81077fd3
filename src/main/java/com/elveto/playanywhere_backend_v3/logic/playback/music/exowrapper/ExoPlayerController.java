/*
 * Adapts an ExoPlayer instance to the MediaPlayerController interface. It turns player state
 * callbacks into MultiPlayer.State values and posts PlaybackManager messages to the handler.
 * setDataSourceLoop picks a source in a fixed order: a cached file from DiskManager, then a local
 * media file, then a stream URL routed through the loopback StreamProxy. Every route ends in
 * prepare, which reads MP3 data through a CacheDataSource whose SimpleCache uses
 * SingleFileCacheEvictor. The upstream transfer callbacks drive buffering messages. Events reach
 * the handler only after setHandler has been called; before that they are dropped.
 */
package com.elveto.playanywhere_backend_v3.logic.playback.music.exowrapper;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import com.elveto.playanywhere_backend_v3.config.Configuration;
import com.elveto.playanywhere_backend_v3.dao.Track;
import com.elveto.playanywhere_backend_v3.exceptions.ExoUnsupportedMediaTypeException;
import com.elveto.playanywhere_backend_v3.exceptions.MediaHandleException;
import com.elveto.playanywhere_backend_v3.logic.local.LocalUtil;
import com.elveto.playanywhere_backend_v3.logic.playback.music.MediaPlayerController;
import com.elveto.playanywhere_backend_v3.logic.playback.music.MultiPlayer;
import com.elveto.playanywhere_backend_v3.logic.playback.music.PlaybackUtil;
import com.elveto.playanywhere_backend_v3.logic.playback.music.loopback.CacheProxy;
import com.elveto.playanywhere_backend_v3.logic.playback.music.loopback.StreamProxy;
import com.elveto.playanywhere_backend_v3.managers.DatabaseManager;
import com.elveto.playanywhere_backend_v3.managers.DiskManager;
import com.elveto.playanywhere_backend_v3.managers.PlaybackManager;
import com.elveto.playanywhere_backend_v3.util.Logger;
import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.extractor.Extractor;
import com.google.android.exoplayer.extractor.ExtractorSampleSource;
import com.google.android.exoplayer.extractor.mp3.Mp3Extractor;
import com.google.android.exoplayer.upstream.BandwidthMeter;
import com.google.android.exoplayer.upstream.DefaultUriDataSource;
import com.google.android.exoplayer.upstream.TransferListener;
import com.google.android.exoplayer.upstream.cache.CacheDataSource;
import com.google.android.exoplayer.upstream.cache.SimpleCache;
import com.google.android.exoplayer.util.PlayerControl;

import java.io.File;
import java.text.NumberFormat;
import java.util.Locale;

public class ExoPlayerController implements MediaPlayerController,
                                            ExoPlayer.Listener,
                                            BandwidthMeter.EventListener,
                                            TransferListener{

    private static final String TAG = "ExoPlayerController";

    /**
     * Used by getTimeString to show milliseconds as seconds with exactly two decimals; Locale.US
     * fixes the decimal point as '.'.
     */
    private static final NumberFormat TIME_FORMAT;
    static {
        TIME_FORMAT = NumberFormat.getInstance(Locale.US);
        TIME_FORMAT.setMinimumFractionDigits(2);
        TIME_FORMAT.setMaximumFractionDigits(2);
    }

    /**
     * Updated both by onPlayerStateChanged and directly by release, stop and the error paths of
     * setDataSourceLoop.
     */
    private MultiPlayer.State mState = MultiPlayer.State.IDLE;
    private ExoPlayer mExoPlayer;
    private PlayerControl mPlayerControl;

    private Context mContext;
    private DatabaseManager mDatabaseManager;
    private DiskManager mDiskManager;
    private Track mCurrentPlayingTrack;

    private StreamProxy mStreamProxy;
    private CacheProxy mCacheProxy;
    private Handler mHandler;
    /**
     * Cleared on each new player and before each prepare, so only the first STATE_READY after a
     * prepare posts the PREPARED message; later READY states after buffering or seeks do not.
     */
    private boolean mHasBeenPrepared = false;
    /**
     * Separates a real pause from the READY-but-not-playing state that follows every prepare,
     * since prepare leaves playWhenReady false.
     */
    private boolean mHasBeenPaused = false;

    /**
     * The state from the previous onPlayerStateChanged call, used to post completion only on a
     * transition into STATE_ENDED.
     */
    private int lastExoPlayerState;

    public static final String SEMI_MP3_MIME_TYPE = "audio/mp3";
    public static final String FILE_URI_PREFIX = "file://";

    /**
     * previousBufferPercent is reset at each transfer start for the first-percent log; lastPercent
     * holds the last percentage sent so repeated values are not re-sent.
     */
    private int previousBufferPercent = 0;
    private int lastPercent = 0;
    /**
     * Set at each prepare; bandwidth logs show time relative to it.
     */
    private long sessionStartTimeMs;
    public ExoPlayerController(Context context,StreamProxy streamProxy, CacheProxy cacheProxy){
        mContext = context;
        mDatabaseManager = DatabaseManager.getInstance();
        mDiskManager = DiskManager.getInstance();
        mStreamProxy = streamProxy;
        mCacheProxy = cacheProxy;
        createNewPlayer();
    }

    private void createNewPlayer(){
        // Sized for one renderer, matching the single audio TrackRenderer passed to prepare.
        mExoPlayer = ExoPlayer.Factory.newInstance(1);
        mExoPlayer.addListener(this);
        mPlayerControl = new PlayerControl(mExoPlayer);
        mHasBeenPrepared = false;
    }

    @Override
    public void setHandler(Handler handler) {
        mHandler = handler;
    }

    @Override
    public boolean controllerSendsPreparedEvent(){

        // This controller posts MESSAGE_MEDIAPLAYER_STATE_PREPARED itself, from the first
        // STATE_READY in onPlayerStateChanged.
        return true;
    }

    @Override
    public void reset() {
        // Only rewinds to position 0; the prepared source stays loaded.
        mExoPlayer.seekTo(0);
    }

    @Override
    public void release() {
        // stop is issued only from PREPARED, while release runs whenever a player exists.
        if (mState == MultiPlayer.State.PREPARED && mExoPlayer != null){
            mExoPlayer.stop();
        }
        Logger.log(TAG, "release() - the state is: " +mState);
        if (mExoPlayer != null){
            mExoPlayer.release();
        }
        // The released instance is still referenced afterwards, so isInitialized keeps returning
        // true; onPlayerError follows release with createNewPlayer to get a fresh instance.
        mState = MultiPlayer.State.IDLE;
    }

    @Override
    public void start() {
        if (mPlayerControl != null){
            mPlayerControl.start();
        }
    }

    @Override
    public void stop() {
        Logger.log(TAG, "stop() - the state is: " +mState);
        // From IDLE, PREPARING, COMPLETED or STOPPED this call does nothing.
        if (mState == MultiPlayer.State.PLAYING ||
                mState == MultiPlayer.State.PREPARED ||
                mState == MultiPlayer.State.PAUSED){
            mExoPlayer.stop();
            mState = MultiPlayer.State.STOPPED;
        }
    }

    @Override
    public void pause(){
        if (mPlayerControl != null){
            mPlayerControl.pause();
        }
        // A pause at the end rewinds to 0 so the next start plays from the beginning;
        // mHasBeenPaused is not set in that case, so isPaused stays false.
        if (isComplete()){
            mExoPlayer.seekTo(0);
        } else {
            mHasBeenPaused = true;
        }
    }

    @Override
    public boolean requiresNewPlayerIfCurrentIsPreparing() {
        return false;
    }

    @Override
    public boolean isInitialized() {
        return mExoPlayer != null;
    }

    @Override
    public boolean isPreparing() {
        return mExoPlayer != null && mExoPlayer.getPlaybackState() == ExoPlayer.STATE_PREPARING;
    }

    @Override
    public boolean isPaused(){
        // All three conditions are needed because READY with playWhenReady false also holds right
        // after prepare, before start; mHasBeenPaused excludes that case.
        return mExoPlayer.getPlaybackState() == ExoPlayer.STATE_READY
                && !mExoPlayer.getPlayWhenReady()
                && mHasBeenPaused;
    }

    @Override
    public boolean isComplete() {
        return mExoPlayer != null && mExoPlayer.getPlaybackState() == ExoPlayer.STATE_ENDED;
    }

    @Override
    public boolean isIdle() {
        // A missing player counts as idle.
        return mExoPlayer == null || mExoPlayer.getPlaybackState() == ExoPlayer.STATE_IDLE;
    }

    @Override
    public long seek(long where) {
        // Returns the requested position rather than a position read back from the player.
        if (mExoPlayer == null){
            return 0;
        }
        mExoPlayer.seekTo(where);
        return where;
    }

    @Override
    public void setVolume(float volume) {
    //Not needed
    }

    @Override
    public int getDuration() {
        // The long millisecond value is cast to int, which would wrap above Integer.MAX_VALUE ms
        // (about 24.8 days).
        return mExoPlayer != null ? (int) mExoPlayer.getDuration() : 0;
    }

    @Override
    public int getCurrentPosition(){
        return mExoPlayer != null ? (int) mExoPlayer.getCurrentPosition() : 0;
    }

    /**
     * 	ExoPlayer Listeners
     **/

    @Override
    public void onPlayWhenReadyCommitted() {

    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int state) {
        Logger.log(TAG, "onPlayerStateChanged: playWhenReady=" + playWhenReady + "; state=" + state);
        // STATE_BUFFERING leaves mState unchanged, so a buffering stall keeps it at PLAYING or
        // PAUSED.
        switch (state){
            case ExoPlayer.STATE_IDLE:
                mState = MultiPlayer.State.IDLE;
                break;
            case ExoPlayer.STATE_PREPARING:
                mState = MultiPlayer.State.PREPARING;
                break;
            case ExoPlayer.STATE_BUFFERING:
                break;
            case ExoPlayer.STATE_READY:
                // For example, prepare then READY posts PREPARED once; a seek that goes BUFFERING
                // then READY posts nothing more until the next prepare clears the flag.
                if (!mHasBeenPrepared){
                    mHasBeenPrepared = true;
                    if (mHandler != null){
                        Message message = mHandler.obtainMessage(PlaybackManager.PlaybackMessages.MESSAGE_MEDIAPLAYER_STATE_PREPARED.first);
                        mHandler.sendMessage(message);
                    }

                }
                // Right after prepare playWhenReady is false, so the state is PAUSED until start()
                // is called.
                mState = playWhenReady ? MultiPlayer.State.PLAYING : MultiPlayer.State.PAUSED;
                break;
            case ExoPlayer.STATE_ENDED:
                mState = MultiPlayer.State.COMPLETED;
//                Don't trigger completion on seek to 0 after pause callback
                if (lastExoPlayerState == ExoPlayer.STATE_ENDED)
                    break;
                // Completion is posted once per entry into ENDED; the log line reads
                // mCurrentPlayingTrack, which setDataSourceLoop sets before any prepare.
                if (mHandler != null){
                    Message message = mHandler.obtainMessage(PlaybackManager.PlaybackMessages.MESSAGE_MEDIAPLAYER_STATE_COMPLETION.first);
                    mHandler.sendMessage(message);

                    Logger.log(TAG, "Message Complete Sent"+mCurrentPlayingTrack.getName());
                } else {
                    Logger.log(TAG, "Message Complete *NOT* Sent"+mCurrentPlayingTrack.getName());
                }
                break;
            default:
                break;
        }
        // Recorded after the switch, so the ENDED check above compares against the previous
        // callback's state.
        lastExoPlayerState = state;
    }

    @Override
    public void onPlayerError(ExoPlaybackException e) {
        Logger.log(TAG, "onPlayerError", e);
        // Release sets mState to IDLE and a fresh player is built so the controller stays usable.
        // No source is prepared on the new player; the handler is told through the error message.
        release();
        createNewPlayer();
        if (mHandler != null){
            Message message = mHandler.obtainMessage(PlaybackManager.PlaybackMessages.MESSAGE_MEDIAPLAYER_ERROR.first);
            mHandler.sendMessage(message);
        }
    }

    /**
     *
     * @param track The track to by played
     */
    @Override
    public MultiPlayer.SetDataSourceStatus setDataSourceLoop(Track track) {

        // A stopped player is rewound before the new source is prepared.
        if (mState == MultiPlayer.State.STOPPED){
            reset();
        }

        Logger.log(TAG, "MediaPlayer State = " +mState.toString());

        // Any track that is ready or playing is stopped, which sets STOPPED, and then rewound
        // before being replaced.
        if(mState == MultiPlayer.State.PREPARED || mState == MultiPlayer.State.PLAYING){
            stop();
            reset();
        }
        mCurrentPlayingTrack = track;

        boolean isTrackLocal = false;
        boolean isTrackCached = false;
        String filePath = null;
        String localFullPath = null;

        // Locked tracks are looked up on disk just like cached ones.
        boolean isCache = mCurrentPlayingTrack.isCached() || mCurrentPlayingTrack.isLocked();

        if (isCache) {
            filePath = mDiskManager.getTrackPath(mCurrentPlayingTrack.getPrimaryId());
            // The cached branch is taken only when DiskManager returns a path; otherwise the track
            // falls through to the local or stream branch.
            isTrackCached = filePath != null;
        }

        isTrackLocal = mCurrentPlayingTrack.isLocal();
        if(isTrackLocal)
        {
            localFullPath = LocalUtil.getLocalMediaPath(String.valueOf(mCurrentPlayingTrack.getPrimaryId()));
            // A local track counts as local only if its path is non-empty and the file exists;
            // otherwise it is streamed.
            isTrackLocal =  (!localFullPath.equals("") && mDiskManager.checkIfFileExist(localFullPath));
        }

        Logger.log(TAG, "isTrackCached = " + isTrackCached + " AND isTrackLocal = " + isTrackLocal + " local path = (" + localFullPath + ") " + " isStreamProxy = " + (mStreamProxy != null) +
                " isCacheProxy = " + (mCacheProxy != null) );

        // mHasBeenPrepared is cleared first so the next READY posts PREPARED. The priority is
        // cached file, then local file, then stream.
        try {
            /** Cached Track **/
            mHasBeenPrepared = false;
            if(isTrackCached)
            {

                prepareCachedTrack("file://" + filePath);
            }
            /** Not cached **/
            else
            {
                if(isTrackLocal)
                {
                    prepareCachedTrack("file://" + localFullPath);
                }
                else
                {
                    prepareStreamTrack(mCurrentPlayingTrack);
                }
            }
        } catch (MediaHandleException e){
            e.printStackTrace();
            mState = MultiPlayer.State.IDLE;
            return MultiPlayer.SetDataSourceStatus.MEDIA_HANDLE_ERROR;
        } catch (ExoUnsupportedMediaTypeException e) {
            e.printStackTrace();
            mState = MultiPlayer.State.IDLE;
            return MultiPlayer.SetDataSourceStatus.UNSUPPORTED_TYPE_ERROR;

        } catch (Throwable t){
            Logger.log(TAG, "setDataSource", t);
            mState = MultiPlayer.State.IDLE;
            if (isTrackCached) {
                return MultiPlayer.SetDataSourceStatus.CACHED_SONG_ERROR;
            } else if (isTrackLocal) {
                return MultiPlayer.SetDataSourceStatus.LOCAL_SONG_ERROR;
            } else {
                return MultiPlayer.SetDataSourceStatus.STREAMING_ERROR;
            }
        }

        // OK means preparation was started; readiness arrives later as the PREPARED handler
        // message.
        return MultiPlayer.SetDataSourceStatus.OK;
    }

    private void prepareStreamTrack(Track track) throws MediaHandleException, ExoUnsupportedMediaTypeException {
        String URL = PlaybackUtil.getStreamUrl(track);

        // A null or empty URL raises MediaHandleException; streams are accepted only with the
        // exact mime string "audio/mp3".
        if(URL == null || URL.isEmpty()){
            throw new MediaHandleException("URL is NULL OR EMPTY");
        } else if (!track.getMimeFormat().equals(SEMI_MP3_MIME_TYPE)){
            throw new ExoUnsupportedMediaTypeException("MimeType " + track.getMimeFormat() + " not supported in Exo");
        }
        prepareWithProxy(URL);

    }

    private void prepareWithProxy(String url) throws ExoUnsupportedMediaTypeException{

        int port = mStreamProxy.getPort();

        mStreamProxy.addTrack(mCurrentPlayingTrack);

        prepare("http://127.0.0.1:" + port + "/" + url + "?" + mCurrentPlayingTrack.getPrimaryId());
    }

    private void prepare(String url){
        sessionStartTimeMs = SystemClock.elapsedRealtime();
        Uri uri = Uri.parse(url);
        Extractor extractor = new Mp3Extractor();
        // A new SimpleCache over the internal track cache directory is built on every prepare,
        // with SingleFileCacheEvictor, so it holds data for one key at a time.
        File path = new File(DiskManager.getInstance().getInternalCacheTrackPath());
        SimpleCache simpleCache = new SimpleCache(path, new SingleFileCacheEvictor());
        // Passing this as TransferListener is what drives onTransferStart, onBytesTransferred and
        // onTransferEnd for upstream reads.
        DefaultUriDataSource uriDataSource = new DefaultUriDataSource(mContext, this, Configuration.getUserAgent());

        CacheDataSource cacheDataSource = new CacheDataSource(simpleCache, uriDataSource, false, false);

        // The buffer request is 10 * 1024 * 1024 = 10,485,760 bytes, and the track's primary id is
        // passed as the final string argument.
        SampleSource sampleSource = new ExtractorSampleSource(uri, cacheDataSource, extractor, 1, 10 * 1024 * 1024, String.valueOf(mCurrentPlayingTrack.getPrimaryId()));
        TrackRenderer trackRenderer = new MediaCodecAudioTrackRenderer(sampleSource);
        mHasBeenPaused = false;
        // Loads without starting playback; start() is needed to play. mHasBeenPaused is cleared so
        // a fresh track never reports isPaused.
        mExoPlayer.setPlayWhenReady(false);

        mExoPlayer.prepare(trackRenderer);
        mExoPlayer.seekTo(0);
    }

    private void prepareCachedTrack(String path) throws ExoUnsupportedMediaTypeException {
        String extension = path.substring(path.lastIndexOf("."));

        // Only the first entry of Configuration.SUPPORTED_MEDIA_TYPES is accepted; any other
        // extension raises ExoUnsupportedMediaTypeException.
        if (Configuration.SUPPORTED_MEDIA_TYPES[0].equals(extension)){
            prepare(path);
        } else {
            throw new ExoUnsupportedMediaTypeException("File extension " + extension + " not supported in Exo");
        }
    }

    /**
     * Logging
     */

    private String getTimeString(long ms) {
        // For example, 1234 ms gives "1.23" and 500 ms gives "0.50".
        return TIME_FORMAT.format((float) ms / 1000.f);
    }

    private String getSessionTimeString() {
        return getTimeString(SystemClock.elapsedRealtime() - sessionStartTimeMs);
    }

    @Override
    public void onBandwidthSample(int elapsedMs,long bytes,long bitrateEstimate){
        Logger.log(TAG, "bandwidth [" + getSessionTimeString() + ", " + bytes + ", " + getTimeString(elapsedMs) + ", " + bitrateEstimate + "]");
    }

    @Override
    public void onTransferStart() {
        Logger.log(TAG, "onTransferStarted()");
        // Resetting here lets the first-percent log below fire once per transfer.
        previousBufferPercent = 0;
        if (mHandler != null){
            Message message = mHandler.obtainMessage(PlaybackManager.PlaybackMessages.MESSAGE_MEDIAPLAYER_STATE_STARTED_BUFFERING.first);
            mHandler.sendMessage(message);
        }
    }

    @Override
    public void onBytesTransferred(int bytes) {
        int bufferPercent = mExoPlayer.getBufferedPercentage();
        // Logs only on crossing from under 1% to at least 1%.
        if (bufferPercent >= 1 && previousBufferPercent < 1) {
            Logger.log(TAG, "buffering % (" + ") - " + bufferPercent + " - " + bytes);
        }
        previousBufferPercent = bufferPercent;
        // Sends only changed values; buffered percentages 5, 5, 6 send 5 and then 6.
        if (mHandler != null &&  bufferPercent != lastPercent) {
            lastPercent = bufferPercent;
            Message message = mHandler.obtainMessage(PlaybackManager.PlaybackMessages.MESSAGE_MEDIAPLAYER_STATE_BUFFER.first,bufferPercent);
            mHandler.sendMessage(message);
        }
    }

    @Override
    public void onTransferEnd() {
        int bufferPercent = mExoPlayer.getBufferedPercentage();
        Logger.log(TAG, "onTransferEnd() bufferPercent=" + bufferPercent);
        if (mHandler != null) {
            // Any nonzero buffer is reported as 100 at transfer end, while lastPercent keeps the
            // real value. STOPPED_BUFFERING is sent whenever a handler is set.
            if (bufferPercent > 0) {
                lastPercent = bufferPercent;
                Message message = mHandler.obtainMessage(PlaybackManager.PlaybackMessages.MESSAGE_MEDIAPLAYER_STATE_BUFFER.first,100);
                mHandler.sendMessage(message);
            }

            Message message = mHandler.obtainMessage(PlaybackManager.PlaybackMessages.MESSAGE_MEDIAPLAYER_STATE_STOPPED_BUFFERING.first);
            mHandler.sendMessage(message);
        }
    }

}
