/*
 * A linear layout that reports double taps to an optional listener. Every touch event goes to a
 * gesture detector first; its double-tap callback forwards to the listener, whose return value
 * decides whether the event counts as consumed.
 */
package com.bradarel.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Double tap LinearLayout.
 * 双击LinearLayout。
 */
public class DoubleTapLinearLayout extends LinearLayout {
    private OnDoubleTapListener mOnDoubleTapListener;
    /**
     * Built in a field initializer, which runs after the super constructor, so getContext() is
     * already set here.
     */
    private final GestureDetector mGestureDetector = new GestureDetector(getContext(),
            new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onDoubleTap(MotionEvent e) {
                    return null != mOnDoubleTapListener ?
                            mOnDoubleTapListener.onDoubleTap(DoubleTapLinearLayout.this) : super.onDoubleTap(e);
                }
            });

    public DoubleTapLinearLayout(Context context) {
        this(context, null);
    }

    public DoubleTapLinearLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DoubleTapLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Claiming ACTION_DOWN when a listener is set keeps the rest of the gesture coming to this
        // view, which the detector needs in order to see the second tap; with no listener, an
        // unhandled down is left to the parent.
        return mGestureDetector.onTouchEvent(event) || super.onTouchEvent(event)
                || (null != mOnDoubleTapListener && event.getActionMasked() == MotionEvent.ACTION_DOWN);
    }

    public void setOnDoubleTapListener(OnDoubleTapListener listener) {
        mOnDoubleTapListener = listener;
    }

    public interface OnDoubleTapListener {
        /**
         * Double tap.
         * 双击
         *
         * @return true information event has been consumed, false if no consumption event.
         * 如果事件被消耗返回 true,没有消耗到事件返回 false。
         */
        boolean onDoubleTap(View view);
    }
}
