// Stand-in for ExoPlayer r1 (not served by any registry): the audio renderer; decoding is done by
// android.media.MediaPlayer.
package com.google.android.exoplayer;

public class MediaCodecAudioTrackRenderer extends TrackRenderer {

    public MediaCodecAudioTrackRenderer(SampleSource source) {
        super(source);
    }
}
