/*
 * Button base class that applies a typeface chosen by each subclass, from every constructor. The
 * typefaces are loaded from the app's assets into shared static fields by initialiseFontsIfNeeded.
 * AbstractFontTextView calls that same method, so buttons and text views share the same Typeface
 * objects. In the layout editor preview, loading is skipped and the default typeface stays.
 */
package com.telterio.maydayhealthcare.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

public abstract class AbstractFontButton extends Button {

    public AbstractFontButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup(context);
    }

    public AbstractFontButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(context);
    }

    public AbstractFontButton(Context context) {
        super(context);
        setup(context);
    }

    /**
     * The fonts must load before getCustomTypeface runs, because subclasses return these static
     * fields, which are null until loaded.
     */
    private void setup(Context context) {
        if (!isInEditMode()) {
            initialiseFontsIfNeeded(context);
            setTypeface(getCustomTypeface());
        }
    }


    /**
     * Shared by every font view class and null until initialiseFontsIfNeeded first runs.
     */
    public static Typeface AVENIR_FONT;
    public static Typeface AVENIR_LIGHT_FONT;


    public static void initialiseFontsIfNeeded(Context context) {
        if (AVENIR_FONT == null) {
            AVENIR_FONT = Typeface.createFromAsset(context.getAssets(),
                    "fonts/siemens_slab_roman.ttf");
        }
        if (AVENIR_LIGHT_FONT == null) {
            AVENIR_LIGHT_FONT = Typeface.createFromAsset(context.getAssets(),
                    "fonts/siemens_slab_roman.ttf");
        }
    }

    /**
     * Called during construction, before subclass fields are set, so implementations must not rely
     * on their own instance fields.
     */
    protected abstract Typeface getCustomTypeface();
}
