/*
 * Text view that shows AVENIR_LIGHT_FONT; the constructors only pass through, and
 * AbstractFontTextView loads the font and applies it during construction.
 */
package com.telterio.maydayhealthcare.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

public class AvenirLightTextView extends AbstractFontTextView {
    public AvenirLightTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public AvenirLightTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AvenirLightTextView(Context context) {
        super(context);
    }

    @Override
    protected Typeface getCustomTypeface() {
        return AbstractFontButton.AVENIR_LIGHT_FONT;
    }
}
