/*
 * Draws a target image centered in a square whose side is one fifth of the view width. Unless only
 * the target is wanted, it also draws grid lines aligned with that square's edges, repeated
 * outward to the view edges. The bitmap and paint are created on the first draw with a non-zero
 * size and reused afterward. The flag setters call invalidate so the change is redrawn.
 */
package com.normerex.compass.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.normerex.compass.R;

public class GridView extends View {
    private boolean showOnlyTarget = false;
    private Paint gridPaint;
    private final Rect dstRect = new Rect();
    private Bitmap crossBitmap;

    public GridView(Context context) {
        super(context);
    }

    public GridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setShowOnlyTarget(boolean showOnlyTarget) {
        this.showOnlyTarget = showOnlyTarget;
        invalidate();
    }

    public void toggleShowOnlyTarget() {
        showOnlyTarget = !showOnlyTarget;
        invalidate();
    }

    public boolean getShowOnlyTarget() {
        return showOnlyTarget;
    }


    @Override
    protected void onDraw(Canvas canvas) {
        final int width = getMeasuredWidth();
        final int height = getMeasuredHeight();

        if (width > 0 && height > 0) {
            // One fifth of the width, both the target square's side and the grid cell size. For
            // example, width 500 gives 100, with the square at x = 200.
            final int cellSize = width / 5;
            // The bitmap and paint are created together, so this one check covers both.
            if (crossBitmap == null) {
                Resources res = getContext().getResources();
                crossBitmap = BitmapFactory.decodeResource(res, R.drawable.img_target);

                gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                gridPaint.setStyle(Paint.Style.STROKE);
                gridPaint.setColor(Color.parseColor("#0a0a0a"));
                gridPaint.setStrokeWidth(2f);
            }

            // Centers the square. For example, a 500x800 view gives cellSize 100, x 200 and y 350.
            int x = (width - cellSize) / 2;
            int y = (height - cellSize) / 2;

            dstRect.set(x, y, x + cellSize, y + cellSize);

            // A null source rectangle scales the whole bitmap into dstRect.
            canvas.drawBitmap(crossBitmap, null, dstRect, null);

            // a zero cell size would never advance the grid loops
            if (showOnlyTarget || cellSize <= 0) {
                return;
            }

            // With x 200 and cell 100, this draws columns at 200, 100 and 0.
            for (int left = x; left >= 0; left -= cellSize) {
                canvas.drawLine(left, 0, left, height, gridPaint);
            }
            // This draws columns at 200, 300, 400 and 500, so the line at x is drawn twice.
            for (int right = x; right <= width; right += cellSize) {
                canvas.drawLine(right, 0, right, height, gridPaint);
            }

            // With y 350 in an 800-high view, this draws rows at 350, 250, 150 and 50.
            for (int top = y; top >= 0; top -= cellSize) {
                canvas.drawLine(0, top, width, top, gridPaint);
            }
            // This draws rows at 350, 450, 550, 650 and 750.
            for (int bottom = y; bottom <= height; bottom += cellSize) {
                canvas.drawLine(0, bottom, width, bottom, gridPaint);
            }
        }
    }
}
