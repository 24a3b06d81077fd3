/*
 * Wraps one ExoPlayer created for RENDERER_COUNT renderers. prepare() asks the RendererBuilder for
 * renderers, keeps the video one so a surface can reach it, and hands them all to the player. The
 * player's state, size and error callbacks go out to every registered Listener. Transfer start and
 * end go to the single InfoListener, and builder failures to the single InternalErrorListener. A
 * surface may be set before or after prepare, because it is kept and applied again on each
 * prepare.
 */
package com.elveto.playanywhere_backend_v3.logic.playback.video;

import android.view.Surface;
import android.widget.MediaController;

import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.upstream.TransferListener;
import com.google.android.exoplayer.util.PlayerControl;

import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The film and live-stream video player: an ExoPlayer fed with the renderers a RendererBuilder
 * makes, reporting state, errors and loading to its listeners.
 */
public class FilmExoPlayer implements ExoPlayer.Listener, TransferListener, MediaCodecVideoTrackRenderer.EventListener {

    /**
     * Makes the renderers of one prepare; their data sources report transfers to the player.
     */
    public interface RendererBuilder {
        TrackRenderer[] buildRenderers(FilmExoPlayer player);
    }

    public interface Listener {
        void onStateChanged(boolean playWhenReady, int playbackState);

        void onError(Exception e);

        void onVideoSizeChanged(int width, int height, float pixelWidthHeightRatio);
    }

    public interface TextListener {
        void onText(String text);
    }

    public interface Id3MetadataListener {
        void onId3Metadata(Map<String, Object> metadata);
    }

    public interface InfoListener {
        void onLoadStarted();

        void onLoadCompleted();
    }

    public interface InternalErrorListener {
        void onRendererInitializationError(Exception e);
    }

    /**
     * Video plus audio. ExtractorRendererBuilder and HlsRendererBuilder each return exactly this
     * many renderers.
     */
    public static final int RENDERER_COUNT = 2;

    private final RendererBuilder rendererBuilder;
    private final ExoPlayer player;
    private final PlayerControl playerControl;
    /**
     * Copy-on-write, so a listener can be added while a callback is iterating the list, without a
     * ConcurrentModificationException.
     */
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
    /**
     * A single slot: setting a listener replaces the one before. Null is allowed, because each use
     * checks for it.
     */
    private InfoListener infoListener;
    private InternalErrorListener internalErrorListener;
    private MediaCodecVideoTrackRenderer videoRenderer;
    private Surface surface;

    public FilmExoPlayer(RendererBuilder rendererBuilder) {
        this.rendererBuilder = rendererBuilder;
        // Registering itself once here routes every player callback through the relay methods
        // below.
        player = ExoPlayer.Factory.newInstance(RENDERER_COUNT);
        player.addListener(this);
        // PlayerControl adapts the ExoPlayer to MediaController.MediaPlayerControl, which is the
        // type getPlayerControl hands out.
        playerControl = new PlayerControl(player);
    }

    public MediaController.MediaPlayerControl getPlayerControl() {
        return playerControl;
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    /**
     * The renderers built here carry no text track, so the listener is never called.
     */
    public void setTextListener(TextListener listener) {
    }

    /**
     * The renderers built here carry no ID3 metadata track, so the listener is never called.
     */
    public void setMetadataListener(Id3MetadataListener listener) {
    }

    public void setInfoListener(InfoListener listener) {
        infoListener = listener;
    }

    public void setInternalErrorListener(InternalErrorListener listener) {
        internalErrorListener = listener;
    }

    /**
     * The surface goes to the video renderer of the current prepare, and to the next one's.
     */
    public void setSurface(Surface surface) {
        this.surface = surface;
        if (videoRenderer != null) {
            // Delivered asynchronously on the playback thread; this method returns before the
            // renderer has the surface.
            player.sendMessage(videoRenderer, MediaCodecVideoTrackRenderer.MSG_SET_SURFACE, surface);
        }
    }

    public void blockingClearSurface() {
        surface = null;
        if (videoRenderer != null) {
            // The blocking send waits until the renderer has taken the null surface, so the caller
            // may destroy the old surface once this returns.
            player.blockingSendMessage(videoRenderer, MediaCodecVideoTrackRenderer.MSG_SET_SURFACE, null);
        }
    }

    public void prepare() {
        TrackRenderer[] renderers;
        try {
            // If the builder throws a RuntimeException, the error goes first to the internal error
            // listener and then to every Listener as a player error. The player is not prepared,
            // and videoRenderer keeps the value from the previous prepare.
            renderers = rendererBuilder.buildRenderers(this);
        } catch (RuntimeException e) {
            if (internalErrorListener != null) {
                internalErrorListener.onRendererInitializationError(e);
            }
            onPlayerError(new ExoPlaybackException(e));
            return;
        }
        // Cleared before the scan, so a builder without a video renderer leaves none; if there are
        // several, the last match wins.
        videoRenderer = null;
        for (TrackRenderer renderer : renderers) {
            if (renderer instanceof MediaCodecVideoTrackRenderer) {
                videoRenderer = (MediaCodecVideoTrackRenderer) renderer;
            }
        }
        // Applies the kept surface to the new video renderer, so a surface set before this prepare
        // is not lost.
        setSurface(surface);
        player.prepare(renderers);
    }

    public void seekTo(long positionMs) {
        player.seekTo(positionMs);
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        player.setPlayWhenReady(playWhenReady);
    }

    public boolean getPlayWhenReady() {
        return player.getPlayWhenReady();
    }

    public int getPlaybackState() {
        return player.getPlaybackState();
    }

    public long getCurrentPosition() {
        return player.getCurrentPosition();
    }

    public long getDuration() {
        return player.getDuration();
    }

    public void release() {
        player.release();
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        for (Listener listener : listeners) {
            listener.onStateChanged(playWhenReady, playbackState);
        }
    }

    @Override
    public void onVideoSizeChanged(int width, int height, float pixelWidthHeightRatio) {
        for (Listener listener : listeners) {
            listener.onVideoSizeChanged(width, height, pixelWidthHeightRatio);
        }
    }

    @Override
    public void onPlayWhenReadyCommitted() {
        // Nothing waits for the commit: getPlayWhenReady already answers the new value.
    }

    @Override
    public void onPlayerError(ExoPlaybackException e) {
        for (Listener listener : listeners) {
            listener.onError(e);
        }
    }

    /**
     * Reached through the DefaultUriDataSource that each builder creates with this player as its
     * transfer listener.
     */
    @Override
    public void onTransferStart() {
        if (infoListener != null) {
            infoListener.onLoadStarted();
        }
    }

    @Override
    public void onBytesTransferred(int bytesTransferred) {
        // Progress is not reported; only the start and end of loading are.
    }

    @Override
    public void onTransferEnd() {
        if (infoListener != null) {
            infoListener.onLoadCompleted();
        }
    }
}
