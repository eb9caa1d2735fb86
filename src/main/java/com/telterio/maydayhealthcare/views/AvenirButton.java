/*
 * Button that shows AVENIR_FONT; the constructors only pass through, and AbstractFontButton loads
 * the font and applies it during construction.
 */
package com.telterio.maydayhealthcare.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

public class AvenirButton extends AbstractFontButton {
    public AvenirButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public AvenirButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AvenirButton(Context context) {
        super(context);
    }

    @Override
    protected Typeface getCustomTypeface() {
        return AbstractFontButton.AVENIR_FONT;
    }
}
