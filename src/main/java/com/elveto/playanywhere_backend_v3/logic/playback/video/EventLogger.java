/*
 * Logs a FilmExoPlayer's state changes, errors, video size changes, load start and end, and
 * renderer-initialisation failures. It is registered on the player as its Listener, InfoListener
 * and InternalErrorListener. Every line except the size change is stamped with the seconds since
 * the last startSession().
 */
package com.elveto.playanywhere_backend_v3.logic.playback.video;

import android.os.SystemClock;

import com.elveto.playanywhere_backend_v3.util.Logger;
import com.google.android.exoplayer.ExoPlayer;

import java.util.Locale;

/**
 * Logs a video player's events with the time since startSession().
 */
public class EventLogger implements FilmExoPlayer.Listener, FilmExoPlayer.InfoListener,
        FilmExoPlayer.InternalErrorListener {

    private static final String TAG = "EventLogger";

    /**
     * Read by every timestamp. Before startSession() it is 0, so times would count from device
     * boot rather than from the session.
     */
    private long sessionStartTimeMs;

    public void startSession() {
        // elapsedRealtime is not moved by wall-clock changes, so session times keep growing even
        // if the user changes the clock.
        sessionStartTimeMs = SystemClock.elapsedRealtime();
        Logger.log(TAG, "start [0]");
    }

    public void endSession() {
        Logger.log(TAG, "end [" + getSessionTimeString() + "]");
    }

    @Override
    public void onStateChanged(boolean playWhenReady, int playbackState) {
        Logger.log(TAG, "state [" + getSessionTimeString() + ", " + playWhenReady + ", " + getStateString(playbackState) + "]");
    }

    @Override
    public void onError(Exception e) {
        Logger.log(TAG, "playerFailed [" + getSessionTimeString() + "]", e);
    }

    @Override
    public void onVideoSizeChanged(int width, int height, float pixelWidthHeightRatio) {
        Logger.log(TAG, "videoSizeChanged [" + width + ", " + height + ", " + pixelWidthHeightRatio + "]");
    }

    @Override
    public void onLoadStarted() {
        Logger.log(TAG, "loadStart [" + getSessionTimeString() + "]");
    }

    @Override
    public void onLoadCompleted() {
        Logger.log(TAG, "loadEnd [" + getSessionTimeString() + "]");
    }

    @Override
    public void onRendererInitializationError(Exception e) {
        Logger.log(TAG, "rendererInitError [" + getSessionTimeString() + "]", e);
    }

    private String getSessionTimeString() {
        // Converts elapsed milliseconds to seconds with two decimals: 1534 ms gives 1.534f,
        // printed "1.53". Locale.US keeps the dot as the separator whatever the device locale.
        return String.format(Locale.US, "%.2f", (SystemClock.elapsedRealtime() - sessionStartTimeMs) / 1000f);
    }

    /**
     * Shortens the five ExoPlayer states to one letter each for the log; any other value prints
     * "?" instead of failing.
     */
    private static String getStateString(int state) {
        switch (state) {
            case ExoPlayer.STATE_IDLE:
                return "I";
            case ExoPlayer.STATE_PREPARING:
                return "P";
            case ExoPlayer.STATE_BUFFERING:
                return "B";
            case ExoPlayer.STATE_READY:
                return "R";
            case ExoPlayer.STATE_ENDED:
                return "E";
            default:
                return "?";
        }
    }
}
