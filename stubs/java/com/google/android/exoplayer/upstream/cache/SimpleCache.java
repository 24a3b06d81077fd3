// Stand-in for ExoPlayer r1 (not served by any registry): a cache directory with its evictor.
// MediaPlayer reads the stream itself (the project's CacheProxy keeps the copies on disk), so no
// span is ever written here; removing one deletes its file and tells the evictor.
package com.google.android.exoplayer.upstream.cache;

import java.io.File;

public final class SimpleCache implements Cache {

    private final CacheEvictor evictor;

    public SimpleCache(File cacheDir, CacheEvictor evictor) {
        this.evictor = evictor;
        cacheDir.mkdirs();
    }

    @Override
    public void removeSpan(CacheSpan span) {
        if (span.file != null) {
            span.file.delete();
        }
        evictor.onSpanRemoved(this, span);
    }
}
