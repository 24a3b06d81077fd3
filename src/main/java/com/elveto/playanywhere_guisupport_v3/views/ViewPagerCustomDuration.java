package com.elveto.playanywhere_guisupport_v3.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.animation.Interpolator;

import com.elveto.playanywhere_backend_v3.util.Logger;

import java.lang.reflect.Field;

/**
 * A ViewPager whose page-change scroll durations are scaled by a factor (see
 * ScrollerCustomDuration).
 */
public class ViewPagerCustomDuration extends ViewPager {

	private static final String TAG = "ViewPagerCustomDuration";

	private ScrollerCustomDuration mScroller = null;

	public ViewPagerCustomDuration(Context context, AttributeSet attrs) {
		super(context, attrs);
		// ViewPager keeps its Scroller private, so it is replaced by reflection, with the same
		// interpolator.
		try {
			final Field interpolator = ViewPager.class.getDeclaredField("sInterpolator");
			interpolator.setAccessible(true);
			final Field scroller = ViewPager.class.getDeclaredField("mScroller");
			scroller.setAccessible(true);
			mScroller = new ScrollerCustomDuration(context, (Interpolator) interpolator.get(null));
			scroller.set(this, mScroller);
		} catch (Exception e) {
			// Scrolls then keep ViewPager's own durations.
			Logger.log(TAG, "custom scroller not installed", e);
		}
	}

	/**
	 * Scales the duration of the following page scrolls (1.0 = ViewPager's own).
	 */
	public void setScrollDurationFactor(double scrollFactor) {
		if (mScroller != null) {
			mScroller.setScrollDurationFactor(scrollFactor);
		}
	}
}
