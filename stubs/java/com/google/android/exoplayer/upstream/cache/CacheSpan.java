// Stand-in for ExoPlayer r1 (not served by any registry): a cached piece of one key's data,
// ordered by key, then position.
package com.google.android.exoplayer.upstream.cache;

import java.io.File;

public final class CacheSpan implements Comparable<CacheSpan> {

    public final String key;
    public final long position;
    public final File file;
    public final long lastAccessTimestamp;

    public CacheSpan(String key, long position, File file, long lastAccessTimestamp) {
        this.key = key;
        this.position = position;
        this.file = file;
        this.lastAccessTimestamp = lastAccessTimestamp;
    }

    @Override
    public int compareTo(CacheSpan other) {
        int byKey = key.compareTo(other.key);
        return byKey != 0 ? byKey : Long.compare(position, other.position);
    }
}
