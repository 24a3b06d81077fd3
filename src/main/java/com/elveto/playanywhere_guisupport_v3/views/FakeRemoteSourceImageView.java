package com.elveto.playanywhere_guisupport_v3.views;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.elveto.playanywhere_backend_v3.logic.bitmap.workers.ImageWorker;

/**
 * An image view that is never shown: it lets an ImageWorker load an image for a non-view target
 * (e.g. a notification) and hands every loaded drawable to its holder until it is canceled.
 */
public class FakeRemoteSourceImageView extends RemoteSourceImageView {

	public interface FakeRemoteSourceImageViewHolder {
		void onRemoteImageDrawableObtained(Drawable drawable, FakeRemoteSourceImageView view);
	}

	private final FakeRemoteSourceImageViewHolder mHolder;
	private boolean mCanceled = false;

	public FakeRemoteSourceImageView(Context context, FakeRemoteSourceImageViewHolder holder) {
		super(context);
		mHolder = holder;
	}

	/**
	 * Stops a pending load; nothing more reaches the holder.
	 */
	public void setCanceled() {
		mCanceled = true;
		ImageWorker.cancelWork(this);
	}

	public long getLastId() {
		return mLastId;
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		// The worker's loading drawable must stay set (it marks the running task), but it is not
		// an image for the holder.
		super.setImageDrawable(drawable);
		if (!mCanceled && !(drawable instanceof ImageWorker.AsyncDrawable)) {
			mHolder.onRemoteImageDrawableObtained(drawable, this);
		}
	}
}
