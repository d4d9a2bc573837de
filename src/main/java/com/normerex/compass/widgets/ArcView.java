/*
 * Draws a stroked arc (red, 5dp stroke by default) that starts at the top of the view and sweeps
 * by an angle derived from a start and an end angle. setStartAngle stores the start and sizes the
 * arc bounds from the view's current size, so it must run after layout and before setEndAngle.
 * setEndAngle turns both angles into a signed sweep and redraws.
 */
package com.normerex.compass.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.normerex.compass.utils.AppManager;

public class ArcView extends View {
    private float startAngle;
    private float endAngle;
    private int color;
    private Paint paint;
    private RectF rect;

    public ArcView(Context context) {
        super(context);
        init();
    }

    public ArcView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ArcView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        color = Color.RED;
        paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        // The 5dp stroke is centered on the arc bounds, which is why setStartAngle insets the
        // bounds by half of it.
        paint.setStrokeWidth(AppManager.getInstance().pxFromDp(5));
        paint.setColor(color);
        rect = new RectF();
    }

    public void setColor(int color) {
        this.color = color;
        paint.setColor(color);
        invalidate();
    }

    public int getColor() {
        return color;
    }

    public float getStartAngle() {
        return startAngle;
    }

    public void setStartAngle(float startAngle) {
        this.startAngle = startAngle;
        // The 2.5dp inset keeps the outer half of the stroke inside the view; before layout the
        // width and height are 0 and the bounds end up inverted.
        rect.top = AppManager.getInstance().pxFromDp(2.5f);
        rect.left = AppManager.getInstance().pxFromDp(2.5f);
        rect.right = getWidth() - AppManager.getInstance().pxFromDp(2.5f);
        rect.bottom = getHeight() - AppManager.getInstance().pxFromDp(2.5f);
    }

    public void setEndAngle(float endAngle) {
        // Sweep examples: start 30 and end 10 gives 20; start 10 and end 30 gives 340, which the
        // check below turns into -20, drawn counterclockwise.
        if (this.startAngle > endAngle) {
            this.endAngle = this.startAngle - endAngle;
        } else {
            this.endAngle = (360 - endAngle) + this.startAngle;
        }
        // Keeps the sweep at 180 or less. Equal start and end gives 360, which becomes 0.
        if (this.endAngle > 180) {
            this.endAngle -= 360;
        }

        invalidate();
    }

    public float getEndAngle() {
        return endAngle;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // 270 degrees is twelve o'clock on an Android canvas, and positive sweeps run clockwise
        // from there.
        canvas.drawArc(rect, 270f, endAngle, false, paint);
    }
}
