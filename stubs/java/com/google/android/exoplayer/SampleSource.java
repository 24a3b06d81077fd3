// Stand-in for ExoPlayer r1 (not served by any registry): where a renderer's media comes from.
package com.google.android.exoplayer;

import android.net.Uri;

import com.google.android.exoplayer.upstream.DataSource;

public interface SampleSource {

    Uri getUri();

    DataSource getDataSource();
}
