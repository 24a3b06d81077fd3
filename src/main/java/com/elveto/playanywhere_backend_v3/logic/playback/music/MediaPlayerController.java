package com.elveto.playanywhere_backend_v3.logic.playback.music;

import android.os.Handler;

import com.elveto.playanywhere_backend_v3.dao.Track;

/**
 * The player PlaybackService drives: MultiPlayer (MediaPlayer) or, before Lollipop,
 * ExoPlayerController. State reports go to the handler as PlaybackManager.PlaybackMessages ids.
 */
public interface MediaPlayerController {

    void setHandler(Handler handler);

    /**
     * @return true if the controller itself posts PREPARED once the source is ready
     */
    boolean controllerSendsPreparedEvent();

    MultiPlayer.SetDataSourceStatus setDataSourceLoop(Track track);

    void reset();

    void release();

    void start();

    void stop();

    void pause();

    boolean requiresNewPlayerIfCurrentIsPreparing();

    boolean isInitialized();

    boolean isPreparing();

    boolean isPaused();

    boolean isComplete();

    boolean isIdle();

    long seek(long whereto);

    void setVolume(float volume);

    int getDuration();

    int getCurrentPosition();
}
