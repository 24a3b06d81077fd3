// Stand-in for ExoPlayer r1 (not served by any registry): a data source that hands its URI to
// the MediaPlayer that reads it and reports the transfer from MediaPlayer's buffering progress.
package com.google.android.exoplayer.upstream;

import android.media.MediaPlayer;
import android.net.Uri;

import java.io.IOException;

public interface DataSource {

    void open(MediaPlayer player, Uri uri) throws IOException;

    void onBufferingUpdate(int percent);
}
