// The project's own class (in no library; written from its callers): a ProgressWheel with a play
// icon, or a pause icon in the clicked (playing) state, in its middle; the wheel can be hidden
// while the icon stays.
package com.todddavies.components.progressbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

public class ProgressWheelPlayButton extends ProgressWheel {

    private final Paint iconPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path playPath = new Path();
    private boolean hideProgressWheel;
    private boolean clicked;

    public ProgressWheelPlayButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        iconPaint.setColor(0xFF444444);
    }

    /**
     * The second flag is false at every caller and has no effect.
     */
    public void setHideProgressWheel(boolean hide, boolean unused) {
        hideProgressWheel = hide;
        invalidate();
    }

    /**
     * @param clicked true shows the pause icon, false the play icon. The second flag is false at
     *                every caller and has no effect.
     */
    public void setClickedState(boolean clicked, boolean unused) {
        this.clicked = clicked;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (hideProgressWheel) {
            updateCircleBounds();
        } else {
            super.onDraw(canvas);
        }
        float size = circleBounds.width() / 3;
        float cx = circleBounds.centerX();
        float cy = circleBounds.centerY();
        if (clicked) {
            float bar = size / 3;
            canvas.drawRect(cx - size / 2, cy - size / 2, cx - size / 2 + bar, cy + size / 2, iconPaint);
            canvas.drawRect(cx + size / 2 - bar, cy - size / 2, cx + size / 2, cy + size / 2, iconPaint);
        } else {
            playPath.reset();
            playPath.moveTo(cx - size / 3, cy - size / 2);
            playPath.lineTo(cx + size * 2 / 3, cy);
            playPath.lineTo(cx - size / 3, cy + size / 2);
            playPath.close();
            canvas.drawPath(playPath, iconPaint);
        }
    }
}
