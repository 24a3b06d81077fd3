// Stand-in for ExoPlayer r1 (not served by any registry): told about a cache's spans so it can
// evict some.
package com.google.android.exoplayer.upstream.cache;

public interface CacheEvictor {

    void onStartFile(Cache cache, String key, long position, long length);

    void onSpanAdded(Cache cache, CacheSpan span);

    void onSpanRemoved(Cache cache, CacheSpan span);

    void onSpanTouched(Cache cache, CacheSpan oldSpan, CacheSpan newSpan);
}
