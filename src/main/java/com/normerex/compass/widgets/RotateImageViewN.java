/*
 * Image view that adds nothing; it passes context and attributes to its base class for layout
 * inflation.
 */
package com.normerex.compass.widgets;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class RotateImageViewN extends AppCompatImageView {

    public RotateImageViewN(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
