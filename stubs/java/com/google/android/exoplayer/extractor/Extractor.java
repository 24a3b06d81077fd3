// Stand-in for ExoPlayer r1 (not served by any registry): a container format; with the
// MediaPlayer-backed player, MediaPlayer itself reads the container.
package com.google.android.exoplayer.extractor;

public interface Extractor {
}
