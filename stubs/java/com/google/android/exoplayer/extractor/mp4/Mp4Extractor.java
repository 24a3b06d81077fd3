// Stand-in for ExoPlayer r1 (not served by any registry): marks MP4 media; MediaPlayer reads it.
package com.google.android.exoplayer.extractor.mp4;

import com.google.android.exoplayer.extractor.Extractor;

public final class Mp4Extractor implements Extractor {
}
