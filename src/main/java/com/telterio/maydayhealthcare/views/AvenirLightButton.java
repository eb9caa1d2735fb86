/*
 * Button that shows AVENIR_LIGHT_FONT; the constructors only pass through, and AbstractFontButton
 * loads the font and applies it during construction.
 */
package com.telterio.maydayhealthcare.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

public class AvenirLightButton extends AbstractFontButton {
    public AvenirLightButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public AvenirLightButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AvenirLightButton(Context context) {
        super(context);
    }

    @Override
    protected Typeface getCustomTypeface() {
        return AbstractFontButton.AVENIR_LIGHT_FONT;
    }
}
