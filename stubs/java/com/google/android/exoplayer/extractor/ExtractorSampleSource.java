// Stand-in for ExoPlayer r1 (not served by any registry): a source reading one URI through a
// DataSource. Extraction and buffering are left to MediaPlayer, so the extractor, renderer count,
// buffer size and cache key are not used.
package com.google.android.exoplayer.extractor;

import android.net.Uri;

import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.upstream.DataSource;

public final class ExtractorSampleSource implements SampleSource {

    private final Uri uri;
    private final DataSource dataSource;

    public ExtractorSampleSource(Uri uri, DataSource dataSource, Extractor extractor,
            int downstreamRendererCount, int requestedBufferSize, String customCacheKey) {
        this.uri = uri;
        this.dataSource = dataSource;
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    @Override
    public DataSource getDataSource() {
        return dataSource;
    }
}
