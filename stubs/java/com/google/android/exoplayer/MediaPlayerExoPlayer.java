// Stand-in for ExoPlayer r1 (not served by any registry): the ExoPlayer made by
// ExoPlayer.Factory, backed by android.media.MediaPlayer. Listeners are called on the thread whose
// looper MediaPlayer uses for its callbacks (the creating thread's, else the main looper).
package com.google.android.exoplayer;

import android.media.MediaPlayer;
import android.net.Uri;

import com.google.android.exoplayer.upstream.DataSource;

import java.util.concurrent.CopyOnWriteArrayList;

class MediaPlayerExoPlayer implements ExoPlayer, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener,
        MediaPlayer.OnBufferingUpdateListener {

    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
    private MediaPlayer mediaPlayer;
    private DataSource dataSource;
    private MediaCodecVideoTrackRenderer video;
    private int state = STATE_IDLE;
    private boolean playWhenReady;
    private boolean prepared;
    private long pendingSeekMs;
    private int bufferedPercent;
    private boolean local;

    @Override
    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    @Override
    public void prepare(TrackRenderer... renderers) {
        releasePlayer();
        SampleSource source = null;
        video = null;
        for (TrackRenderer renderer : renderers) {
            if (renderer instanceof MediaCodecVideoTrackRenderer) {
                video = (MediaCodecVideoTrackRenderer) renderer;
            }
            if (renderer != null && renderer.source != null) {
                // Only the first renderer's source is played, unlike ExoPlayer r1, where each
                // renderer consumes its own source.
                source = source == null ? renderer.source : source;
            }
        }
        if (source == null) {
            fail(new ExoPlaybackException("No renderer with a source"));
            return;
        }
        Uri uri = source.getUri();
        local = "file".equals(uri.getScheme());
        dataSource = source.getDataSource();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnInfoListener(this);
        mediaPlayer.setOnBufferingUpdateListener(this);
        if (video != null) {
            mediaPlayer.setSurface(video.surface);
        }
        setState(STATE_PREPARING);
        try {
            dataSource.open(mediaPlayer, uri);
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            fail(new ExoPlaybackException(e));
        }
    }

    @Override
    public void sendMessage(ExoPlayerComponent target, int messageType, Object message) {
        // Delivered at once on the caller's thread, unlike ExoPlayer r1, which delivers messages
        // on its playback thread.
        target.handleMessage(messageType, message);
        if (target == video && mediaPlayer != null) {
            mediaPlayer.setSurface(video.surface);
        }
    }

    @Override
    public void blockingSendMessage(ExoPlayerComponent target, int messageType, Object message) {
        // Identical to sendMessage here; ExoPlayer r1 blocks until its playback thread has
        // delivered the message.
        sendMessage(target, messageType, message);
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady == playWhenReady) {
            return;
        }
        this.playWhenReady = playWhenReady;
        if (prepared && state != STATE_ENDED) {
            if (playWhenReady) {
                mediaPlayer.start();
            } else {
                mediaPlayer.pause();
            }
        }
        for (Listener listener : listeners) {
            listener.onPlayerStateChanged(playWhenReady, state);
        }
        for (Listener listener : listeners) {
            // Called at once, whereas ExoPlayer r1 calls it only after its playback thread has
            // taken the change.
            listener.onPlayWhenReadyCommitted();
        }
    }

    @Override
    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    @Override
    public void seekTo(long positionMs) {
        if (!prepared) {
            pendingSeekMs = positionMs;
            return;
        }
        mediaPlayer.seekTo((int) positionMs);
        if (state == STATE_ENDED) {
            if (playWhenReady) {
                mediaPlayer.start();
            }
            setState(STATE_READY);
        }
    }

    @Override
    public void stop() {
        releasePlayer();
        setState(STATE_IDLE);
    }

    @Override
    public void release() {
        releasePlayer();
        state = STATE_IDLE;
        listeners.clear();
    }

    @Override
    public int getPlaybackState() {
        return state;
    }

    @Override
    public long getDuration() {
        return prepared ? mediaPlayer.getDuration() : -1;
    }

    @Override
    public long getCurrentPosition() {
        return prepared ? mediaPlayer.getCurrentPosition() : pendingSeekMs;
    }

    @Override
    public int getBufferedPercentage() {
        return bufferedPercent;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        if (pendingSeekMs > 0) {
            mp.seekTo((int) pendingSeekMs);
        }
        pendingSeekMs = 0;
        if (playWhenReady) {
            mp.start();
        }
        setState(STATE_READY);
        if (video != null) {
            video.eventListener.onVideoSizeChanged(mp.getVideoWidth(), mp.getVideoHeight(), 1f);
        }
        // A local file is fully available once prepared; MediaPlayer reports no buffering for it.
        if (local) {
            onBufferingUpdate(mp, 100);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        setState(STATE_ENDED);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail(new ExoPlaybackException("MediaPlayer error " + what + "/" + extra));
        return true;
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START && state == STATE_READY) {
            setState(STATE_BUFFERING);
        } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END && state == STATE_BUFFERING) {
            setState(STATE_READY);
        }
        return false;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        bufferedPercent = percent;
        if (dataSource != null) {
            dataSource.onBufferingUpdate(percent);
        }
    }

    private void setState(int newState) {
        state = newState;
        for (Listener listener : listeners) {
            listener.onPlayerStateChanged(playWhenReady, newState);
        }
    }

    private void fail(ExoPlaybackException error) {
        releasePlayer();
        state = STATE_IDLE;
        for (Listener listener : listeners) {
            listener.onPlayerError(error);
        }
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        dataSource = null;
        prepared = false;
        bufferedPercent = 0;
    }
}
