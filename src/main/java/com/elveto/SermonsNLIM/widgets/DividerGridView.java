package com.elveto.SermonsNLIM.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;

import com.elveto.SermonsNLIM.R;
import com.elveto.playanywhere_backend_v3.config.Configuration;
import com.elveto.playanywhere_backend_v3.util.GuiUtil;

/**
 * Row Divider's to grid view
 * two bitmap combination - first tile to set as background as second is divider tile
 * Package: com.elveto.SermonsNLIM.widgets
 */
public class DividerGridView extends GridView {
    private Bitmap background;
    private int mShelfWidth;
    private int mShelfHeight;

    /**
     * Builds one background tile: a shelf at the origin, a second copy shifted right by its width,
     * and the divider drawn from the shelf's height downward. Returns null if allocation runs out
     * of memory.
     */
    public static Bitmap overlay(Bitmap wall, Bitmap shelf, int shelfHeight, int width, int height) {
        Bitmap bmOverlay = null;
        try {
            bmOverlay = Bitmap.createBitmap(width, height, wall.getConfig());
            Canvas canvas = new Canvas(bmOverlay);
            canvas.drawBitmap(shelf, 0, 0, null);

            // draw divider line under shelf line
            canvas.drawBitmap(wall, 0, shelf.getHeight(), null);

            // copy shelf bitmap to shift right for each further column, spacing spread over the gaps
            int columns = Configuration.getGridViewNumOfColumns();
            for (int i = 1; i < columns; i++) {
                canvas.drawBitmap(shelf, i * (width - shelf.getWidth()) / (columns - 1), 0, null);
            }
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
        return bmOverlay;
    }


    public DividerGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFocusableInTouchMode(true);
        setClickable(false);
        setFocusable(true);
        setNumColumns(Configuration.getGridViewNumOfColumns());
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // The background is built once, on the first layout that succeeds. Later layouts reuse it even if the
        // size changes.
        if (background != null) {
            return;
        }
        Bitmap wall = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.bar_fadedivider);
        Bitmap shelf = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.homebox_empty);

        int columnsNum = Configuration.getGridViewNumOfColumns();
        int displayWidth = GuiUtil.getDisplayWidth(getContext());
        int horizontalColumnSpacing = (int) getResources().getDimension(R.dimen.grid_view_horizontal_spacing);
        int verticalColumnSpacing = (int) getResources().getDimension(R.dimen.grid_view_vertical_spacing);
        // Example: display 1080, 3 columns, spacing 12 gives (1080 - 2 * 12) / 3 = 352 pixels per
        // box.
        int boxWidth = (GuiUtil.getDisplayWidth(getContext()) - (columnsNum - 1) * horizontalColumnSpacing) / columnsNum;

        shelf = Bitmap.createScaledBitmap(shelf, boxWidth, boxWidth, true);
        // height of shelf equels to width of shelf
        Bitmap tile = overlay(wall, shelf, boxWidth, displayWidth, boxWidth + verticalColumnSpacing);
        if (tile != null) {
            setBackground(tile);
        }
    }

    public void setBackground(Bitmap bm) {
        background = bm;
        mShelfWidth = bm.getWidth();
        mShelfHeight = bm.getHeight();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (background == null) {
            super.dispatchDraw(canvas);
            return;
        }
        int top = 0;
        // With no children, tiling starts at 0.
        if (getChildCount() > 0) {
            View v = getChildAt(0);
            top = v.getTop();
        }
        final int shelfWidth = mShelfWidth;
        final int shelfHeight = mShelfHeight;
        final int width = getWidth();
        final int height = getHeight();
        Bitmap shelf = background;
        // draw shelf vetically
        for (int x = 0; x < width; x += shelfWidth) {
            // draw horizontally shelf and dividers(avalable via Y start position = shelf divider position)
            for (int y = top; y < height; y += shelfHeight) {
                canvas.drawBitmap(shelf, x, y, null);
            }

            // The strip above the first row is filled with the tile's bottom slice. For example,
            // top 40 with a tile height of 364 copies rows 324 to 364 into 0 to 40.
            Rect rectSrc = new Rect(0, shelfHeight - top, shelfWidth, shelfHeight);
            Rect rectDst = new Rect(x, 0, x + shelfWidth, top);
            canvas.drawBitmap(shelf, rectSrc, rectDst, null);
        }
        // The background is drawn before the children so the items appear on top of the shelves.
        super.dispatchDraw(canvas);
    }

}
