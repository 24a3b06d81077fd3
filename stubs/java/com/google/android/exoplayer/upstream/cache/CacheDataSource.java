// Stand-in for ExoPlayer r1 (not served by any registry): reads through its upstream DataSource;
// the cache itself stores nothing here (see SimpleCache).
package com.google.android.exoplayer.upstream.cache;

import android.media.MediaPlayer;
import android.net.Uri;

import com.google.android.exoplayer.upstream.DataSource;

import java.io.IOException;

public final class CacheDataSource implements DataSource {

    private final DataSource upstream;

    public CacheDataSource(Cache cache, DataSource upstream, boolean blockOnCache,
            boolean ignoreCacheOnError) {
        this.upstream = upstream;
    }

    @Override
    public void open(MediaPlayer player, Uri uri) throws IOException {
        upstream.open(player, uri);
    }

    @Override
    public void onBufferingUpdate(int percent) {
        upstream.onBufferingUpdate(percent);
    }
}
