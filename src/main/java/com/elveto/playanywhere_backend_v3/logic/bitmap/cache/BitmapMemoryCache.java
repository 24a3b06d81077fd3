/*
 * Holds drawables in an LRU whose size is counted in bitmap bytes. When an entry leaves, a
 * RecyclingBitmapDrawable is released by its reference count. Any other mutable bitmap is kept in
 * a set of soft references, from which decoders can take a bitmap to reuse through
 * getBitmapFromReusableSet.
 */
package com.elveto.playanywhere_backend_v3.logic.bitmap.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.LruCache;

import com.elveto.playanywhere_backend_v3.util.Utils;

import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Memory LRU of drawables, sized in bytes. Bitmaps evicted from it (Honeycomb and later) are kept
 * softly so that decoding can reuse their memory (BitmapFactory.Options.inBitmap).
 */
public class BitmapMemoryCache extends LruCache<String, BitmapDrawable> {

	private final Set<SoftReference<Bitmap>> mReusableBitmaps = Collections.synchronizedSet(new HashSet<SoftReference<Bitmap>>());

	public BitmapMemoryCache(int maxSizeBytes) {
		super(maxSizeBytes);
	}

	@Override
	protected void entryRemoved(boolean evicted, String key, BitmapDrawable oldValue, BitmapDrawable newValue) {
		// Called on eviction, removal and replacement alike. A RecyclingBitmapDrawable only loses
		// its cache reference here and may then recycle itself.
		if (oldValue instanceof RecyclingBitmapDrawable) {
			((RecyclingBitmapDrawable) oldValue).setIsCached(false);
		} else if (Utils.hasHoneycomb() && oldValue.getBitmap() != null && oldValue.getBitmap().isMutable()) {
			mReusableBitmaps.add(new SoftReference<Bitmap>(oldValue.getBitmap()));
		}
	}

	@Override
	protected int sizeOf(String key, BitmapDrawable value) {
		int size = BitmapUtils.getBitmapSize(value);
		// A zero size is counted as 1, so every entry still weighs against the limit.
		return size == 0 ? 1 : size;
	}

	public Bitmap getBitmapFromReusableSet(BitmapFactory.Options options) {
		// Iterating a synchronizedSet requires holding its lock. Cleared, immutable or recycled
		// entries are pruned on the way, and a matching bitmap is removed so it is handed out only
		// once.
		synchronized (mReusableBitmaps) {
			Iterator<SoftReference<Bitmap>> iterator = mReusableBitmaps.iterator();
			while (iterator.hasNext()) {
				Bitmap item = iterator.next().get();
				if (item == null || !item.isMutable() || item.isRecycled()) {
					iterator.remove();
				} else if (BitmapUtils.canUseForInBitmap(item, options)) {
					iterator.remove();
					return item;
				}
			}
		}
		return null;
	}
}
