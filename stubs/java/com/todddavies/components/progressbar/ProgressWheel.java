// Stand-in for Todd Davies' ProgressWheel (not served by any registry): a circle whose bar shows
// the progress in degrees (0..360) from 12 o'clock, or spins while the amount is unknown.
package com.todddavies.components.progressbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class ProgressWheel extends View {

    private static final int SPIN_ARC_DEGREES = 90;
    private static final int SPIN_STEP_DEGREES = 8;

    final RectF circleBounds = new RectF();
    private final Paint rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float barWidth;
    /** Extra space inside the view's own padding, in pixels. */
    private int wheelPaddingLeft;
    private int wheelPaddingRight;
    private int progress;
    private int spinAngle;
    private boolean spinning;

    public ProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        barWidth = 3 * getResources().getDisplayMetrics().density;
        rimPaint.setStyle(Paint.Style.STROKE);
        rimPaint.setStrokeWidth(barWidth);
        rimPaint.setColor(0x33000000);
        barPaint.setStyle(Paint.Style.STROKE);
        barPaint.setStrokeWidth(barWidth);
        barPaint.setColor(0xFF33B5E5);
    }

    public void setPaddingLeft(int padding) {
        wheelPaddingLeft = padding;
        invalidate();
    }

    public void setPaddingRight(int padding) {
        wheelPaddingRight = padding;
        invalidate();
    }

    /**
     * Shows the given progress, in degrees, and stops any spinning.
     */
    public void setProgress(int degrees) {
        spinning = false;
        progress = degrees;
        invalidate();
    }

    public void spin() {
        spinning = true;
        invalidate();
    }

    /**
     * Stops spinning and clears the progress.
     */
    public void stopSpinning() {
        spinning = false;
        progress = 0;
        invalidate();
    }

    public boolean isSpinning() {
        return spinning;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        updateCircleBounds();
        canvas.drawArc(circleBounds, 0, 360, false, rimPaint);
        if (spinning) {
            canvas.drawArc(circleBounds, spinAngle - 90, SPIN_ARC_DEGREES, false, barPaint);
            spinAngle = (spinAngle + SPIN_STEP_DEGREES) % 360;
            postInvalidateOnAnimation();
        } else if (progress > 0) {
            canvas.drawArc(circleBounds, -90, progress, false, barPaint);
        }
    }

    /**
     * The largest circle that fits inside the paddings, centred.
     */
    void updateCircleBounds() {
        float left = getPaddingLeft() + wheelPaddingLeft;
        float top = getPaddingTop();
        float right = getWidth() - getPaddingRight() - wheelPaddingRight;
        float bottom = getHeight() - getPaddingBottom();
        float radius = Math.max(0, (Math.min(right - left, bottom - top) - barWidth) / 2);
        float centerX = (left + right) / 2;
        float centerY = (top + bottom) / 2;
        circleBounds.set(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
    }
}
