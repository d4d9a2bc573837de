/*
 * Draws a horizontal heading strip: each draw maps the window of degrees around the current
 * heading onto the view width, with ticks of three lengths, labels every 30 degrees and an
 * optional centre marker. The setters only store a value and call invalidate, so every change is
 * picked up by the next onDraw, which reads all state afresh.
 */
package com.normerex.compass.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Horizontal compass strip: rangeDegrees of headings span the width, centred on the current
 * heading, with a tick every 5 degrees and a label every 30 (N, E, S, W at the quarters).
 */
public class CompassView extends View {
    private static final String[] CARDINALS = {"N", "E", "S", "W"};
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float degrees;
    /**
     * With the default of 180, half the circle spans the full width.
     */
    private float rangeDegrees = 180f;
    private boolean showMarker = true;

    public CompassView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Stroke widths are scaled by screen density: lines are 1 dp wide, the marker 2 dp.
        float density = getResources().getDisplayMetrics().density;
        linePaint.setColor(Color.WHITE);
        linePaint.setStrokeWidth(density);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        markerPaint.setColor(Color.RED);
        markerPaint.setStrokeWidth(2 * density);
    }

    public void setDegrees(float degrees) {
        this.degrees = degrees;
        invalidate();
    }

    public void setLineColor(int color) {
        linePaint.setColor(color);
        invalidate();
    }

    public void setTextColor(int color) {
        textPaint.setColor(color);
        invalidate();
    }

    public void setShowMarker(boolean showMarker) {
        this.showMarker = showMarker;
        invalidate();
    }

    public void setRangeDegrees(float rangeDegrees) {
        this.rangeDegrees = rangeDegrees;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth(), height = getHeight();
        float pxPerDegree = width / rangeDegrees;
        // Text size follows the current height on each draw, so a resized view keeps labels at 40%
        // of its height.
        textPaint.setTextSize(height * 0.4f);

        // Starts at the first multiple of 5 at or right of the left edge. Example: heading 30 with
        // range 180 gives a left edge of -60, so d runs -60, -55, ... up to 120.
        for (int d = (int) Math.ceil((degrees - rangeDegrees / 2) / 5) * 5; d <= degrees + rangeDegrees / 2; d += 5) {
            float x = width / 2 + (d - degrees) * pxPerDegree;
            // Wraps loop values into 0..359, so d = -30 is drawn and labelled as 330.
            int heading = (d % 360 + 360) % 360;
            // Ticks rise from the bottom edge: 40% of the height at multiples of 30, 25% at other
            // multiples of 10, 12% elsewhere.
            float tick = heading % 30 == 0 ? 0.4f : heading % 10 == 0 ? 0.25f : 0.12f;
            canvas.drawLine(x, height * (1 - tick), x, height, linePaint);
            if (heading % 30 == 0) {
                // 0, 90, 180 and 270 index N, E, S and W; other multiples of 30 show their number,
                // e.g. 120 shows "120".
                String label = heading % 90 == 0 ? CARDINALS[heading / 90] : String.valueOf(heading);
                // Using the text size as the baseline puts the labels along the top edge.
                canvas.drawText(label, x, textPaint.getTextSize(), textPaint);
            }
        }

        if (showMarker) {
            // The marker covers the lower half of the centre line, where the current heading sits.
            canvas.drawLine(width / 2, height * 0.5f, width / 2, height, markerPaint);
        }
    }
}
