package com.elveto.playanywhere_guisupport_v3.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A button with a loading state: while loading it is disabled, shows the loading text of its
 * TextSelector and draws a spinning arc in the text colour.
 */
public class ProgressButton extends Button {

	/**
	 * Chooses the button text for the normal and the loading state.
	 */
	public interface TextSelector {
		CharSequence getText(boolean loading);
	}

	/**
	 * Shows the given text normally and no text while loading, leaving the arc alone.
	 */
	public static class SimpleTextSelector implements TextSelector {
		private final CharSequence mText;

		public SimpleTextSelector(CharSequence text) {
			mText = text;
		}

		@Override
		public CharSequence getText(boolean loading) {
			return loading ? "" : mText;
		}
	}

	/**
	 * One turn of the arc, in milliseconds.
	 */
	private static final int TURN_TIME = 1000;

	private TextSelector mTextSelector;
	private boolean mLoading = false;
	private int mNormalMinWidth;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF mArcBounds = new RectF();

	public ProgressButton(Context context) {
		super(context);
	}

	public ProgressButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setTextSelector(TextSelector textSelector) {
		mTextSelector = textSelector;
		setText(textSelector.getText(mLoading));
	}

	public void enableLoadingState() {
		if (mTextSelector == null) {
			// Without a selector the current text comes back when loading ends.
			mTextSelector = new SimpleTextSelector(getText());
		}
		setLoading(true);
	}

	public void disableLoadingState() {
		setLoading(false);
	}

	private void setLoading(boolean loading) {
		if (loading == mLoading) {
			return;
		}
		// The width is kept while loading, so a wrap_content button does not shrink to the arc.
		if (loading) {
			mNormalMinWidth = getMinWidth();
			setMinWidth(getWidth());
		} else {
			setMinWidth(mNormalMinWidth);
		}
		mLoading = loading;
		setEnabled(!loading);
		setText(mTextSelector.getText(loading));
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (!mLoading) {
			return;
		}
		// The arc fits the text line height, centred in the content area.
		final float size = Math.min(getLineHeight(), getHeight() - getPaddingTop() - getPaddingBottom());
		final float stroke = Math.max(2f, size / 8f);
		final float cx = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
		final float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
		final float radius = (size - stroke) / 2f;
		mArcBounds.set(cx - radius, cy - radius, cx + radius, cy + radius);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(stroke);
		mPaint.setColor(getCurrentTextColor());
		final float start = 360f * (SystemClock.uptimeMillis() % TURN_TIME) / TURN_TIME;
		canvas.drawArc(mArcBounds, start, 270f, false, mPaint);
		postInvalidateOnAnimation();
	}
}
