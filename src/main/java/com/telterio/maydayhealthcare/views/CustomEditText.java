/*
 * Edit field that shows the soft keyboard when it gains focus and hides it when it loses focus.
 * Every constructor installs a focus listener that does this. Both directions go through the
 * InputMethodManager taken from the view's context. Setting another focus listener on this view
 * replaces this one and ends the keyboard handling.
 */
package com.telterio.maydayhealthcare.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class CustomEditText extends EditText {


    public CustomEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup();
    }

    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public CustomEditText(Context context) {
        super(context);
        setup();
    }

    /**
     * Shared by all three constructors, so the keyboard handling applies however the view is
     * created.
     */
    private void setup() {
        setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                } else {
                    showKeyboard(v);
                }
            }
        });
    }

    /**
     * Uses the window token of the given view; flag 0 asks for no special hide behaviour.
     */
    public void hideKeyboard(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Skipped in the layout editor preview, where no input method service is used.
     */
    public void showKeyboard(View view) {

        if (!isInEditMode()) {
            InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.showSoftInput(view, 0);
        }
    }
}
