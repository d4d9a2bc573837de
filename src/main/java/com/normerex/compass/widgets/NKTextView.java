/*
 * A text view whose typeface is looked up by a name read from its NKTextView styled attributes;
 * Typefaces.get resolves the name once, at construction. Only the XML-inflation constructor
 * exists.
 */
package com.normerex.compass.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.normerex.compass.R;
import com.normerex.compass.utils.Typefaces;

public class NKTextView extends AppCompatTextView {
    String ttfName;

    public NKTextView(Context context,
                      AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = null;
        try {
            a = getContext().obtainStyledAttributes(attrs, R.styleable.NKTextView);
            // This is null when the attribute is absent from the XML.
            ttfName = a.getString(0);
        } finally {
            if (a != null) {
                // Recycling in finally releases the TypedArray even if reading the attribute
                // throws.
                a.recycle();
            }
        }

        init();
    }

    private void init() {
        Typeface font = Typefaces.get(getContext(), ttfName);
        setTypeface(font);
    }
}
