/*
 * Keeps the cache limited to one key at a time by tracking spans in a set ordered by last access
 * time. When a file is started or a span is added under a key different from the last added span's
 * key, every tracked span is first removed from the cache. A touched span is removed from tracking
 * and then added again.
 */
package com.elveto.playanywhere_backend_v3.logic.playback.music.exowrapper;

import com.google.android.exoplayer.upstream.cache.Cache;
import com.google.android.exoplayer.upstream.cache.CacheEvictor;
import com.google.android.exoplayer.upstream.cache.CacheSpan;

import java.util.Comparator;
import java.util.TreeSet;

public class SingleFileCacheEvictor implements CacheEvictor, Comparator<CacheSpan>{

    private final TreeSet<CacheSpan> singleKeyCache;
    
    private String currentKey;
    
    public SingleFileCacheEvictor() {
        singleKeyCache = new TreeSet<>(this);
    }
    
    @Override
    public void onStartFile(Cache cache, String key, long l, long l1) {
        evictCache(cache, key);
    }

    @Override
    public void onSpanAdded(Cache cache, CacheSpan cacheSpan) {
        evictCache(cache, cacheSpan.key);
        singleKeyCache.add(cacheSpan);
        currentKey = cacheSpan.key;
    }

    @Override
    public void onSpanRemoved(Cache cache, CacheSpan cacheSpan) {
        singleKeyCache.remove(cacheSpan);
    }

    @Override
    public void onSpanTouched(Cache cache, CacheSpan cacheSpan, CacheSpan cacheSpan1) {
        onSpanRemoved(cache, cacheSpan);
        onSpanAdded(cache, cacheSpan1);
    }

    @Override
    public int compare(CacheSpan lhs, CacheSpan rhs) {
        // Orders spans by ascending lastAccessTimestamp and breaks ties with CacheSpan's own
        // ordering, so distinct spans with equal timestamps are not merged by the TreeSet.
        return lhs.lastAccessTimestamp - rhs.lastAccessTimestamp == 0 ?
                lhs.compareTo(rhs) : (lhs.lastAccessTimestamp < rhs.lastAccessTimestamp ? -1 : 1);
    }
    
    private void evictCache(Cache cache, String key) {
        if (!key.equals(currentKey)) {
            try {
                // The loop ends only once onSpanRemoved has emptied the set; a thrown error stops
                // the eviction and leaves the remaining spans in place.
                while (!singleKeyCache.isEmpty()) {
                    cache.removeSpan(singleKeyCache.first());
                }
            } catch (Throwable th) {
                // eviction failures are ignored
            }
        }
    }
}
