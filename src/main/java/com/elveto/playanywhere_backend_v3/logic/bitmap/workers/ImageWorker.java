/*
 * Abstract base that fills views with bitmaps in the background, using an optional BitmapCache
 * with memory and disk layers. loadImage serves a memory hit at once; otherwise it puts an
 * AsyncDrawable on the view holding the loading bitmap and a weak link to a BitmapWorkerTask, so
 * later calls can find and cancel stale work. A disk-type task tries the disk cache and then
 * processDiskBitmap; on no result, onPostExecute starts a network-type task that calls
 * processNetworkBitmap. Subclasses supply those two methods and the cache key. Cache setup,
 * clearing, flushing and closing run off the calling thread as CacheAsyncTask messages.
 */
package com.elveto.playanywhere_backend_v3.logic.bitmap.workers;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.view.View;

import com.elveto.playanywhere_backend_v3.logic.bitmap.cache.AsyncTask;
import com.elveto.playanywhere_backend_v3.logic.bitmap.cache.BitmapCache;
import com.elveto.playanywhere_backend_v3.logic.bitmap.cache.BitmapUtils;
import com.elveto.playanywhere_backend_v3.logic.bitmap.cache.RecyclingBitmapDrawable;
import com.elveto.playanywhere_backend_v3.util.Utils;

import java.lang.ref.WeakReference;

public abstract class ImageWorker {
	/**
	 * Message codes dispatched by the switch in CacheAsyncTask.
	 */
	private static final int MESSAGE_CLOSE = 3;
	private static final int MESSAGE_FLUSH = 2;
	private static final int MESSAGE_INIT_DISK_CACHE = 1;
	private static final int MESSAGE_CLEAR = 0;
	private static final int FADE_IN_TIME = 200;

	/**
	 * Volatile because background tasks read it while closeCacheInternal can null it on another
	 * thread.
	 */
	private volatile BitmapCache mBitmapCache;
	private Bitmap mLoadingBitmap;
	private boolean mFadeInBitmap = true;
	private boolean mExitTasksEarly = false;
	/**
	 * Guarded by mPauseWorkLock; while true, worker tasks wait before loading anything.
	 */
	protected boolean mPauseWork = false;
	private final Object mPauseWorkLock = new Object();

	private int mLoadingBitmapResId;
	protected Context mContext;
	protected Resources mResources;
	protected ImageWorkerListener imageWorkerListener;

	private static final boolean D = false;
	private static final String TAG = "ImageWorker";

	protected ImageWorker(Context context) {
		this.mContext = context;
		this.mResources = mContext.getResources();
	}

	public interface ImageWorkerListener {
		public void onWorkerPreExecute(Object data);

		public void onWorkerPostExecute(Object data);

		public void onWorkerCancelled(Object data);
	}

	public void setImageWorkerListener(ImageWorkerListener imageWorkerListener) {
		this.imageWorkerListener = imageWorkerListener;
	}

	/**
	 * Null data is ignored. The memory lookup uses getKeyFromData, so a subclass's key rule
	 * applies here too.
	 */
	public void loadImage(Object data, View imageView) {
		if (data == null)
			return;
		BitmapDrawable value = null;
		final BitmapCache cache = mBitmapCache;
		if (cache != null)
			value = cache.getBitmapFromMemoryCache(getKeyFromData(data));
		if (value != null)
			WorkerUtil.setImageDrawable(imageView, value);
		else if (cancelPotentialWork(data, imageView)) {
			// A task starts only when cancelPotentialWork finds no task on this view already
			// loading equal data.
			BitmapWorkerTask task = new BitmapWorkerTask(imageView, BitmapWorkerTask.DISK_TYPE);
			task.data = data;
			// The placeholder must be on the view before execution, because the task's
			// getAttachedView checks that the view still points at it.
			WorkerUtil.setImageDrawable(imageView, new AsyncDrawable(mResources, mLoadingBitmap, task));
			task.executeOnExecutor(AsyncTask.LIST_THREAD_EXECUTOR, data);
		}
	}

	public void setLoadingImage(Bitmap bitmap) {
		mLoadingBitmapResId = 0;
		mLoadingBitmap = bitmap;
	}

	/**
	 * Skips decoding when this resource id is already loaded; setLoadingImage(Bitmap) resets the
	 * id to 0 so a later call with an id decodes again.
	 */
	public void setLoadingImage(int resId) {
		if (mLoadingBitmapResId == resId)
			return;
		mLoadingBitmap = BitmapFactory.decodeResource(mResources, resId);
		mLoadingBitmapResId = resId;
	}

	/**
	 * After the cache is stored, the disk layer is initialised in the background.
	 */
	public void addBitmapCache(BitmapCache cache) {
		mBitmapCache = cache;
		new CacheAsyncTask().execute(MESSAGE_INIT_DISK_CACHE);
	}

	public void setImageFadeIn(boolean fadeIn) {
		mFadeInBitmap = fadeIn;
	}

	/**
	 * Unpausing releases waiting tasks so they see the exit flag and finish without loading.
	 */
	public void setExitTasksEarly(boolean exitTasksEarly) {
		mExitTasksEarly = exitTasksEarly;
		setPauseWork(false);
	}      

	protected BitmapCache getBitmapCache() {
		return mBitmapCache;
	}

	public static void cancelWork(View imageView) {
		final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
		if (bitmapWorkerTask != null) {
			bitmapWorkerTask.cancel(true);
		}
	}

	protected Bitmap getBitmapFromFile(String filePath, int width, int height) {
		final BitmapCache cache = mBitmapCache;
		return BitmapUtils.decodeSampledBitmapFromFile(filePath, width, height, cache != null ? cache.getmBitmapMemoryCache() : null);
	}

	protected String getKeyFromData(Object data) {
		return String.valueOf(data);    
	}

	/**
	 * Returns false when the view's current task already targets equal data, so no duplicate
	 * starts. A task for different or null data is cancelled and true is returned, as it is for a
	 * view without a task.
	 */
	public static boolean cancelPotentialWork(Object data, View imageView) {
		final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
		if (bitmapWorkerTask != null) {
			final Object bitmapData = bitmapWorkerTask.data;
			if (bitmapData == null || !bitmapData.equals(data))
				bitmapWorkerTask.cancel(true);
			else 
				return false;
		}
		return true;
	}

	private static BitmapWorkerTask getBitmapWorkerTask(View imageView) {
		if (imageView != null) {
			final Drawable drawable = WorkerUtil.extractDrawable(imageView);
			if (drawable != null && drawable instanceof AsyncDrawable)
				return ((AsyncDrawable) drawable).getBitmapWorkerTask();
		}
		return null;
	}

	public static class AsyncDrawable extends BitmapDrawable {

		/**
		 * Weak, so the drawable does not keep its task reachable on its own.
		 */
		private final WeakReference<BitmapWorkerTask> bitmapWorkerTaskReference;

		public AsyncDrawable(Resources res, Bitmap bitmap, BitmapWorkerTask bitmapWorkerTask) {
			super(res, bitmap);
			bitmapWorkerTaskReference = new WeakReference<BitmapWorkerTask>(bitmapWorkerTask);
		}

		public BitmapWorkerTask getBitmapWorkerTask() {
			return bitmapWorkerTaskReference.get();
		}
	}

	private class BitmapWorkerTask extends AsyncTask<Object, Void, BitmapDrawable> {
		private Object data;
		private final WeakReference<View> imageViewReference;
		public static final int DISK_TYPE = 0;
		public static final int NETWORK_TYPE = 1;
		/**
		 * DISK_TYPE or NETWORK_TYPE; selects which subclass loader doInBackground calls.
		 */
		private int type;

		public BitmapWorkerTask(View imageView, int workerType) {
			imageViewReference = new WeakReference<View>(imageView);
			type = workerType;  
		}

		@Override
		protected void onPreExecute() {
			if (null != imageWorkerListener)
				imageWorkerListener.onWorkerPreExecute(data);
		}

		@Override
		protected BitmapDrawable doInBackground(Object... params) {
			// data is set again from the executed parameter, so the key and the listener callbacks
			// match it.
			final String key = getKeyFromData(data = params[0]);
			final BitmapCache cache = mBitmapCache;
			Bitmap bitmap = null;
			BitmapDrawable drawable = null;
			// Blocks while paused until setPauseWork(false) or onCancelled calls notifyAll;
			// interrupts are swallowed and the loop checks again.
			synchronized (mPauseWorkLock) {
				while (mPauseWork && !isCancelled())
					try {
						mPauseWorkLock.wait();
					} catch (InterruptedException e) {
					}
			}
			
			// Each stage is skipped once the task is cancelled, the view shows another task, or
			// tasks must exit early.
			if (cache != null && !isCancelled() && getAttachedView() != null && !mExitTasksEarly) 
				bitmap = cache.getBitmapFromDiskCache(key);		
			
			if (bitmap == null && !isCancelled() && getAttachedView() != null && !mExitTasksEarly) {
				if (type == DISK_TYPE) 
					bitmap = processDiskBitmap(params[0]);
				
				else if (type == NETWORK_TYPE) 
					bitmap = processNetworkBitmap(params[0]);				
			}
							
			if (bitmap != null) {
				// Before Honeycomb a RecyclingBitmapDrawable is used, so setCompatDisplayed can
				// track its display state.
				if (Utils.hasHoneycomb()) 
					drawable = new BitmapDrawable(mResources, bitmap);
				
				else 
					drawable = new RecyclingBitmapDrawable(mResources, bitmap);								
					
				// Stored under the same key, so later loads of this data hit the cache.
				if (cache != null) 
					cache.addBitmapToCache(key, drawable);	
				
			}				

			return drawable;
		}

		@Override
		protected void onPostExecute(BitmapDrawable value) {
			// A cancelled or exiting task shows nothing.
			if (isCancelled() || mExitTasksEarly)
				value = null;

			final View imageView = getAttachedView();
			
			// On success the result is shown, with a fade if enabled, and the listener is told.
			// Otherwise a disk-type task falls through to the network retry below, and a
			// network-type task ends with nothing shown.
			if (value != null && imageView != null) {
				setImageDrawable(imageView, value);
				if (null != imageWorkerListener)
					imageWorkerListener.onWorkerPostExecute(data);
			} 		
			else if (type == DISK_TYPE) {
				// Not found on disk: retry the same data from the network
				final BitmapWorkerTask bitmapWorkerTask = new BitmapWorkerTask(imageView, NETWORK_TYPE);
				bitmapWorkerTask.data = data;
				// The new placeholder links the view to the network task, so that task's
				// getAttachedView check passes.
				final AsyncDrawable asyncDrawable = new AsyncDrawable(mResources, mLoadingBitmap, bitmapWorkerTask);
				WorkerUtil.setImageDrawable(imageView, asyncDrawable);
				bitmapWorkerTask.executeOnExecutor(AsyncTask.DUAL_THREAD_EXECUTOR, data);
			} 			
		}

		@Override
		protected void onCancelled(BitmapDrawable value) {
			super.onCancelled(value);
			// Wakes threads waiting on the pause lock so a cancelled task can leave its wait loop.
			synchronized (mPauseWorkLock) {
				mPauseWorkLock.notifyAll();
			}
			if (null != imageWorkerListener)
				imageWorkerListener.onWorkerCancelled(data);
		}

		/**
		 * Returns the view only while its drawable still points at this task; a reused view
		 * showing other work gives null.
		 */
		private View getAttachedView() {
			View imageView = imageViewReference.get();
			return this == getBitmapWorkerTask(imageView) ? imageView : null;
		}
	}

	@SuppressWarnings("deprecation")
	private void setImageDrawable(View imageView, Drawable drawable) {
		// Fades from transparent to the bitmap over FADE_IN_TIME milliseconds.
		if (mFadeInBitmap) {
			final TransitionDrawable td = new TransitionDrawable(new Drawable[] { new ColorDrawable(Color.TRANSPARENT), drawable });
			WorkerUtil.setImageDrawable(imageView, td);
			td.startTransition(FADE_IN_TIME);
		} else 
			WorkerUtil.setImageDrawable(imageView, drawable);
	}

	protected abstract Bitmap processDiskBitmap(Object data);

	protected abstract Bitmap processNetworkBitmap(Object data);

	/**
	 * Only setting false wakes the waiting tasks.
	 */
	public void setPauseWork(boolean pauseWork) {
		synchronized (mPauseWorkLock) {
			mPauseWork = pauseWork;
			if (!mPauseWork)
				mPauseWorkLock.notifyAll();
		}
	}

	protected void initDiskCacheInternal() {
		if (mBitmapCache != null)
			mBitmapCache.initDiskCache();
	}

	protected void clearCacheInternal() {
		if (mBitmapCache != null) 
			mBitmapCache.clearCache();

	}

	protected void flushCacheInternal() {
		if (mBitmapCache != null) 
			mBitmapCache.flush();
		
	}

	/**
	 * Nulling the field after close makes later loads and tasks skip caching.
	 */
	protected void closeCacheInternal() {
		if (mBitmapCache != null) {
			mBitmapCache.close();
			mBitmapCache = null;
		}
	}

	public void clearCache() {
		new CacheAsyncTask().execute(MESSAGE_CLEAR);
	}

	public void flushCache() {
		new CacheAsyncTask().execute(MESSAGE_FLUSH);
	}

	public void closeCache() {
		new CacheAsyncTask().execute(MESSAGE_CLOSE);
	}

	protected class CacheAsyncTask extends AsyncTask<Object, Void, Void> {

		@Override
		protected Void doInBackground(Object... params) {
			// params[0] must be an Integer message code; an unknown code does nothing.
			switch ((Integer) params[0]) {
			case MESSAGE_CLEAR:
				clearCacheInternal();
				break;
			case MESSAGE_INIT_DISK_CACHE:
				initDiskCacheInternal();
				break;
			case MESSAGE_FLUSH:
				flushCacheInternal();
				break;
			case MESSAGE_CLOSE:
				closeCacheInternal();
				break;
			}
			return null;
		}
	}
}
