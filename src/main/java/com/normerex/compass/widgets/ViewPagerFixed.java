/*
 * A ViewPager whose swiping can be switched off. After disablePaging, both touch handling and
 * touch interception return false without reaching ViewPager, so pages no longer move by touch.
 * While paging is enabled, an IllegalArgumentException thrown by the ViewPager handlers is printed
 * and the event is reported as not handled.
 */
package com.normerex.compass.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class ViewPagerFixed extends ViewPager {

    public ViewPagerFixed(Context context) {
        super(context);
    }

    public ViewPagerFixed(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    boolean isPagingDisabled = false;

    /**
     * Paging cannot be turned back on; nothing resets the flag.
     */
    public void disablePaging() {
        isPagingDisabled = true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return !isPagingDisabled && onTouchEventL(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Returning false here leaves touch events to the child views.
        return !isPagingDisabled && onInterceptTouchEventL(event);
    }

    private boolean onTouchEventL(MotionEvent event) {

        try {
            return super.onTouchEvent(event);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return false;
        }
    }

    private boolean onInterceptTouchEventL(MotionEvent event) {

        try {
            return super.onInterceptTouchEvent(event);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return false;
        }
    }
}
