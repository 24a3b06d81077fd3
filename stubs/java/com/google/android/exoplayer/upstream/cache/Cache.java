// Stand-in for ExoPlayer r1 (not served by any registry): a cache of spans.
package com.google.android.exoplayer.upstream.cache;

public interface Cache {

    void removeSpan(CacheSpan span);
}
