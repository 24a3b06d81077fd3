// Stand-in for ExoPlayer r1 (not served by any registry): a renderer only carries the source that
// the MediaPlayer-backed player plays.
package com.google.android.exoplayer;

public abstract class TrackRenderer {

    final SampleSource source;

    protected TrackRenderer(SampleSource source) {
        this.source = source;
    }
}
