package com.elveto.playanywhere_guisupport_v3.views;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.elveto.playanywhere_backend_v3.logic.bitmap.cache.BitmapUtils;

/**
 * An ImageView that tells the bitmap drawables it shows (also inside layers, e.g. a fade-in
 * TransitionDrawable) when they start and stop being displayed, so cached bitmaps are recycled
 * only when unused.
 */
public class RecyclingImageView extends ImageView {

	public RecyclingImageView(Context context) {
		super(context);
	}

	public RecyclingImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RecyclingImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		final Drawable previous = getDrawable();
		super.setImageDrawable(drawable);
		// The new drawable is counted first, so setting the same drawable again never releases it.
		notifyDrawable(drawable, true);
		notifyDrawable(previous, false);
	}

	private static void notifyDrawable(Drawable drawable, boolean isDisplayed) {
		if (drawable instanceof BitmapDrawable) {
			BitmapUtils.setCompatDisplayed((BitmapDrawable) drawable, isDisplayed);
		} else if (drawable instanceof LayerDrawable) {
			final LayerDrawable layers = (LayerDrawable) drawable;
			for (int i = 0, count = layers.getNumberOfLayers(); i < count; i++) {
				notifyDrawable(layers.getDrawable(i), isDisplayed);
			}
		}
	}
}
