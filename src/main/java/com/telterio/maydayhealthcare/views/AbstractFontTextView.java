/*
 * TextView counterpart of AbstractFontButton: each constructor makes sure the shared fonts are
 * loaded, then applies the typeface the subclass returns. Layout editor previews keep the default
 * typeface.
 */
package com.telterio.maydayhealthcare.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public abstract class AbstractFontTextView extends TextView {
    public AbstractFontTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup(context);
    }

    public AbstractFontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(context);
    }

    public AbstractFontTextView(Context context) {
        super(context);
        setup(context);
    }

    private void setup(Context context) {
        if (!isInEditMode()) {
            // Reuses the button's loader, so both view families read the same static typefaces.
            AbstractFontButton.initialiseFontsIfNeeded(context);
            setTypeface(getCustomTypeface());
        }
    }

    protected abstract Typeface getCustomTypeface();
}
