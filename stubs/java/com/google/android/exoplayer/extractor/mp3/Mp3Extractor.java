// Stand-in for ExoPlayer r1 (not served by any registry): marks MP3 media; MediaPlayer reads it.
package com.google.android.exoplayer.extractor.mp3;

import com.google.android.exoplayer.extractor.Extractor;

public final class Mp3Extractor implements Extractor {
}
