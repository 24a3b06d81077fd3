/*
 * Caches bitmaps at two levels. addBitmapToCache puts a drawable in the memory LRU and, while the
 * disk level is open, also writes it compressed to a file named by the key's MD5.
 * getBitmapFromMemoryCache and getBitmapFromDiskCache read each level back. mDiskUsed tracks the
 * folder's bytes under mDiskLock, and trimDisk deletes the least recently modified files once the
 * total passes diskSize. Disk reads and writes do nothing until initDiskCache has run.
 */
package com.elveto.playanywhere_backend_v3.logic.bitmap.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import com.elveto.playanywhere_backend_v3.config.Configuration;
import com.elveto.playanywhere_backend_v3.util.Logger;
import com.elveto.playanywhere_backend_v3.util.Utils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Two-level bitmap cache: a memory LRU taking memPercent percent of the VM's memory, and a folder
 * of compressed files (one per key, named by the key's MD5) kept under diskSize bytes by deleting
 * the least recently used files. The disk level is off between close() and the next
 * initDiskCache().
 */
public class BitmapCache {

	private static final String TAG = "BitmapCache";

	private final BitmapMemoryCache mBitmapMemoryCache;
	private final File mDiskDir;
	private final long mDiskSize;
	private final Object mDiskLock = new Object();
	private boolean mDiskOpen = false;
	private long mDiskUsed;

	public BitmapCache(String diskDir, long diskSize, int memPercent) {
		// Dividing before multiplying keeps the product small: a 256 MiB heap (268435456) with
		// memPercent 10 gives 2684354 * 10 = 26843540 bytes. The result is clamped to
		// 1..Integer.MAX_VALUE because LruCache takes an int size.
		long bytes = Runtime.getRuntime().maxMemory() / 100 * memPercent;
		mBitmapMemoryCache = new BitmapMemoryCache((int) Math.max(1, Math.min(Integer.MAX_VALUE, bytes)));
		mDiskDir = new File(diskDir);
		mDiskSize = diskSize;
	}

	public BitmapMemoryCache getmBitmapMemoryCache() {
		return mBitmapMemoryCache;
	}

	public BitmapDrawable getBitmapFromMemoryCache(String key) {
		return key == null ? null : mBitmapMemoryCache.get(key);
	}

	public Bitmap getBitmapFromDiskCache(String key) {
		synchronized (mDiskLock) {
			if (!mDiskOpen || key == null) {
				return null;
			}
			File file = fileFor(key);
			if (!file.exists()) {
				return null;
			}
			// Touching the file marks it as recently used, since trimDisk deletes files in order
			// of last modification.
			file.setLastModified(System.currentTimeMillis());
			return BitmapFactory.decodeFile(file.getPath());
		}
	}

	public void addBitmapToCache(String key, BitmapDrawable value) {
		if (key == null || value == null || value.getBitmap() == null) {
			return;
		}
		if (value instanceof RecyclingBitmapDrawable) {
			((RecyclingBitmapDrawable) value).setIsCached(true);
		}
		mBitmapMemoryCache.put(key, value);

		synchronized (mDiskLock) {
			File file = fileFor(key);
			// An existing file is not rewritten, so its bytes are never counted twice in
			// mDiskUsed.
			if (!mDiskOpen || file.exists()) {
				return;
			}
			// Writing under a temporary name and then renaming means a reader never decodes a
			// half-written file. The finally block removes the temporary file when compress or the
			// rename fails.
			File tmp = new File(mDiskDir, file.getName() + ".tmp");
			OutputStream out = null;
			try {
				out = new BufferedOutputStream(new FileOutputStream(tmp));
				boolean written = value.getBitmap().compress(Configuration.BITMAP_COMPRESSION_TYPE, Configuration.QAULITY_OF_BITMAP_CACHE, out);
				out.close();
				out = null;
				if (written && tmp.renameTo(file)) {
					mDiskUsed += file.length();
					trimDisk();
				}
			} catch (IOException e) {
				Logger.log(TAG, "addBitmapToCache: " + key, e);
			} finally {
				if (out != null) {
					try {
						out.close();
					} catch (IOException ignored) {
					}
				}
				tmp.delete();
			}
		}
	}

	public void initDiskCache() {
		synchronized (mDiskLock) {
			if (!mDiskDir.exists() && !mDiskDir.mkdirs()) {
				Logger.log(TAG, "initDiskCache: cannot create " + mDiskDir);
				return;
			}
			mDiskUsed = 0;
			// The folder's size is not stored anywhere, so it is recounted from every file in the
			// folder.
			for (File f : listFiles()) {
				mDiskUsed += f.length();
			}
			mDiskOpen = true;
			trimDisk();
		}
	}

	public void clearCache() {
		mBitmapMemoryCache.evictAll();
		synchronized (mDiskLock) {
			for (File f : listFiles()) {
				f.delete();
			}
			mDiskUsed = 0;
		}
	}

	public void flush() {
		synchronized (mDiskLock) {
			if (mDiskOpen) {
				trimDisk();
			}
		}
	}

	public void close() {
		synchronized (mDiskLock) {
			flush();
			mDiskOpen = false;
		}
	}

	private File fileFor(String key) {
		return new File(mDiskDir, Utils.md5(key));
	}

	private File[] listFiles() {
		File[] files = mDiskDir.listFiles();
		return files == null ? new File[0] : files;
	}

	private void trimDisk() {
		if (mDiskUsed <= mDiskSize) {
			return;
		}
		File[] files = listFiles();
		Arrays.sort(files, new Comparator<File>() {
			@Override
			public int compare(File a, File b) {
				return Long.compare(a.lastModified(), b.lastModified());
			}
		});
		// Deletes the oldest files first until the total fits. For example, with a 10 MB limit and
		// 12 MB in use, and files of 3 MB and 4 MB from oldest to newest, only the 3 MB file goes,
		// leaving 9 MB. A file that cannot be deleted is not subtracted from the total.
		for (int i = 0; i < files.length && mDiskUsed > mDiskSize; i++) {
			long length = files[i].length();
			if (files[i].delete()) {
				mDiskUsed -= length;
			}
		}
	}
}
