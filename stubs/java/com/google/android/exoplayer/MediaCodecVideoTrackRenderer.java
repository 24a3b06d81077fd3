// Stand-in for ExoPlayer r1 (not served by any registry): the video renderer; the MediaPlayer-backed
// player draws the source's picture on the surface given with MSG_SET_SURFACE and reports its size.
package com.google.android.exoplayer;

import android.view.Surface;

public class MediaCodecVideoTrackRenderer extends TrackRenderer implements ExoPlayer.ExoPlayerComponent {

    public static final int MSG_SET_SURFACE = 1;

    public interface EventListener {
        void onVideoSizeChanged(int width, int height, float pixelWidthHeightRatio);
    }

    final EventListener eventListener;
    Surface surface;

    public MediaCodecVideoTrackRenderer(SampleSource source, EventListener eventListener) {
        super(source);
        this.eventListener = eventListener;
    }

    @Override
    public void handleMessage(int messageType, Object message) {
        if (messageType == MSG_SET_SURFACE) {
            surface = (Surface) message;
        }
    }
}
