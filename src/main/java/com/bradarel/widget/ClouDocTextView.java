package com.bradarel.widget;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * TextView that reports double taps to a listener while keeping normal text touch handling.
 */
public class ClouDocTextView extends AppCompatTextView {

    private GestureDetector mGestureDetector;
    private OnDoubleTapListener mOnDoubleTapListener;

    public ClouDocTextView(Context context) {
        this(context, null);
    }

    public ClouDocTextView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ClouDocTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        mGestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent event) {
                if (mOnDoubleTapListener != null) {
                    // The listener's return value decides whether the double tap counts as
                    // consumed.
                    return mOnDoubleTapListener.onDoubleTap(ClouDocTextView.this);
                }
                return super.onDoubleTap(event);
            }
        });

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every event reaches the gesture detector first; the superclass only sees events the
        // detector did not consume, so double taps handled by the listener skip normal TextView
        // handling.
        return mGestureDetector.onTouchEvent(event) || super.onTouchEvent(event)
                || null != mOnDoubleTapListener;
    }

    /** Register a callback to be invoked when a double tap has been detected. */
    public void setOnDoubleTapListener(OnDoubleTapListener listener) {
        this.mOnDoubleTapListener = listener;
    }

    /** An interface callback when a double tap has been detected. */
    public interface OnDoubleTapListener {
        /**
         * Callback method Double tap.
         *
         * @param view the object was tapped.
         *
         * @return true if the event is consumed, false if the event continues to be processed
         */
        boolean onDoubleTap(View view);
    }
}
