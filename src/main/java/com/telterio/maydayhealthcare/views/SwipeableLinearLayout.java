package com.telterio.maydayhealthcare.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

/**
 * Linear layout that reports a horizontal swipe across it, while taps still reach its children.
 */
public class SwipeableLinearLayout extends LinearLayout {

    public interface OnSwipeListener {
        /**
         * direction is 1 for a swipe to the right and -1 for a swipe to the left.
         */
        void onSwipe(View view, int direction);
    }

    private OnSwipeListener onSwipeListener;
    private final int swipeDistance;
    private float downX;
    private float downY;

    public SwipeableLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        swipeDistance = ViewConfiguration.get(context).getScaledPagingTouchSlop();
    }

    public void setOnSwipeListener(OnSwipeListener onSwipeListener) {
        this.onSwipeListener = onSwipeListener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP && onSwipeListener != null) {
            float distanceX = event.getX() - downX;
            if (Math.abs(distanceX) > swipeDistance && Math.abs(distanceX) > Math.abs(event.getY() - downY)) {
                onSwipeListener.onSwipe(this, distanceX > 0 ? 1 : -1);
            }
        }
        super.dispatchTouchEvent(event);
        // Keeps the rest of the gesture coming when no child takes the down event.
        return true;
    }
}
