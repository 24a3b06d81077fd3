package com.elveto.playanywhere_backend_v3.interfaces;

import com.elveto.playanywhere_backend_v3.logic.bitmap.cache.BitmapCache;

/**
 * The bitmap caches of the screens, as CacheManager holds them.
 */
public interface BitmapCacheProvider {

    BitmapCache getAlbumArtCache();

    BitmapCache getPlayingFragmentsAlbumArtCache();

    BitmapCache getCompactPlayerFragmentAlbumArtCache();

    BitmapCache getContextMenuAlbumArtCache();

    BitmapCache getAdvBitmapCache();

    BitmapCache getUrlBitmapCache();
}
