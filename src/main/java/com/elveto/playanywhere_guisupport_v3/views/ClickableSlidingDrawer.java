package com.elveto.playanywhere_guisupport_v3.views;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SlidingDrawer;

/**
 * A vertical SlidingDrawer whose handle children stay clickable: a touch on the handle goes to
 * them, and the drawer takes it over only once it moves vertically by more than
 * getGapPercentsInTouchDispatcher() percent of the handle height. A touch no handle child takes
 * is the drawer's at once (tap toggles, drag slides).
 */
public class ClickableSlidingDrawer extends SlidingDrawer {

	private final Rect mHandleFrame = new Rect();
	private boolean mHandleTouched = false;
	private float mDownX;
	private float mDownY;

	public ClickableSlidingDrawer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ClickableSlidingDrawer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * The vertical move, in percent of the handle height, after which a handle touch becomes a
	 * drag of the drawer.
	 */
	protected int getGapPercentsInTouchDispatcher() {
		return 0;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			getHandle().getHitRect(mHandleFrame);
			mHandleTouched = mHandleFrame.contains((int) event.getX(), (int) event.getY());
			mDownX = event.getX();
			mDownY = event.getY();
			return false;
		case MotionEvent.ACTION_MOVE:
			if (mHandleTouched && Math.abs(event.getY() - mDownY) > getHandle().getHeight() * getGapPercentsInTouchDispatcher() / 100f) {
				mHandleTouched = false;
				return startTracking(event);
			}
			return false;
		default:
			mHandleTouched = false;
			return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A handle touch that no child took arrives here directly.
		if (mHandleTouched && event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			mHandleTouched = false;
			super.onInterceptTouchEvent(event);
		}
		return super.onTouchEvent(event);
	}

	/**
	 * Lets SlidingDrawer start tracking from where the touch went down.
	 */
	private boolean startTracking(MotionEvent event) {
		final MotionEvent down = MotionEvent.obtain(event);
		down.setAction(MotionEvent.ACTION_DOWN);
		down.setLocation(mDownX, mDownY);
		final boolean tracking = super.onInterceptTouchEvent(down);
		down.recycle();
		return tracking;
	}
}
