/*
 * Custom view that draws the text "360" in gray at offset (200, 400) with its measured bounding
 * box around it, then draws it again in red at the same spot after a rotation about the box
 * centre. init prepares the shared Paint and an arc path. onDraw changes the Paint's colour and
 * style on every pass, so the Paint's state on entry depends on the previous draw.
 */
package com.normerex.compass.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class GraphicsView extends View {

    private static final String MY_TEXT = "sampleuser: Draw Text on Curve";
    private Path mArc;
    private Paint mPaintText;

    public GraphicsView(Context context) {
        super(context);
        init();
    }

    public GraphicsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        mArc = new Path();
        RectF rect = new RectF(100, 100, 200, 250);
        mArc.addArc(rect, -180, 200);

        mPaintText = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaintText.setStyle(Paint.Style.FILL_AND_STROKE);
        mPaintText.setColor(Color.WHITE);
        mPaintText.setTextSize(80);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        mPaintText.setColor(Color.GRAY);
        Rect rbounds = new Rect();
        // Bounds are relative to the text's baseline origin, so they line up with the text only
        // after translating to the draw point.
        mPaintText.getTextBounds("360", 0, 3, rbounds);

        int startX = 200;
        int startY = 400;
        canvas.translate(startX, startY);
        mPaintText.setStyle(Paint.Style.FILL);
        canvas.drawText("360", 0, 0, mPaintText);
        mPaintText.setStyle(Paint.Style.STROKE);
        canvas.drawRect(rbounds, mPaintText);
        // Undoing the translation lets the later rotate and drawText work in absolute coordinates.
        canvas.translate(-startX, -startY);

        int angle = 0;
        // Runs once with angle 0, so the red text lands exactly over the gray one; each extra
        // iteration would add 45 degrees and move the text down 20 pixels.
        for (int i=0; i<1; i++) {
            mPaintText.setColor(Color.RED);
            canvas.rotate(angle, rbounds.exactCenterX()+startX, rbounds.exactCenterY()+startY);
            mPaintText.setStyle(Paint.Style.FILL);
            canvas.drawText("360", startX, startY+i*20, mPaintText);
            angle += 45;
        }
    }
}
