package com.elveto.playanywhere_guisupport_v3.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

/**
 * A Scroller whose scroll animation durations are scaled
 * by a custom factor
 */

public class ScrollerCustomDuration extends Scroller {


	private static final String TAG = "ScrollerCustomDuration";

	/**
	 * 1.0 leaves durations unchanged; the value is not checked, so 0 gives zero-length scrolls.
	 */
	private double mScrollFactor = 1d;

	/**
	 * Creates an instance of ScrollerCustomDuration
	 * @param context The context of the running UI
	 */

	public ScrollerCustomDuration(Context context){
		super(context);
	}

	/**
	 * Creates an instance of ScrollerCustomDuration
	 * @param context The context of the running UI 
	 * @param interpolator The kind of interpolator that the scrolling action should use (e.g. linear or OSR easing)
	 */

	public ScrollerCustomDuration(Context context, Interpolator interpolator){
		super(context, interpolator);
	}

	/**
	 * Creates an instance of ScrollerCustomDuration
	 * @param context The context of the running UI
	 * @param interpolator The kind of interpolator that the scrolling action should use (e.g. linear or OSR easing)
	 * @param flywheel Describes whether the scrolling action should involve a flywheel component or not
	 */
	@SuppressLint("NewApi")
	public ScrollerCustomDuration(Context context, Interpolator interpolator, boolean flywheel){
		// Lint's API-level warning is suppressed here, so callers must make sure the platform
		// provides this constructor.
		super(context, interpolator, flywheel);
	}

	/**
	 * Sets the custom scroll duration factor
	 * @param scrollFactor The custom scroll duration factor that should be used  (default: 1.0)
	 */


	public void setScrollDurationFactor(double scrollFactor) {
		// Takes effect from the next startScroll call; a scroll already running keeps its
		// duration.
		mScrollFactor = scrollFactor;
	}

	@Override
	public void startScroll(int startX, int startY, int dx, int dy, int duration) {
		// Only explicit startScroll durations are scaled, and the cast truncates: 333 ms at 0.5
		// becomes 166 ms.
		super.startScroll(startX, startY, dx, dy, (int) (duration * mScrollFactor));
	}

}
