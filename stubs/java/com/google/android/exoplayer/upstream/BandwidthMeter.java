// Stand-in for ExoPlayer r1 (not served by any registry): only the listener type the project
// implements.
package com.google.android.exoplayer.upstream;

public interface BandwidthMeter {

    interface EventListener {
        void onBandwidthSample(int elapsedMs, long bytes, long bitrate);
    }
}
