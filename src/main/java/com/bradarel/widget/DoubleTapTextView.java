/*
 * A text view that reports double taps to an optional listener through a gesture detector, which
 * sees every touch event before the default text view handling does.
 */
package com.bradarel.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

public class DoubleTapTextView extends AppCompatTextView {
    private OnDoubleTapListener mOnDoubleTapListener;
    /**
     * With no listener this falls back to the default double-tap result, false, so the event goes
     * on to the text view's own handling.
     */
    private final GestureDetector mGestureDetector = new GestureDetector(getContext(),
            new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onDoubleTap(MotionEvent e) {
                    return null != mOnDoubleTapListener ?
                            mOnDoubleTapListener.onDoubleTap(DoubleTapTextView.this) : super.onDoubleTap(e);
                }
            });

    public DoubleTapTextView(Context context) {
        this(context, null);
    }

    public DoubleTapTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DoubleTapTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Once a listener is set, every event is reported consumed, not only ACTION_DOWN, so the
        // detector receives the whole gesture including the second tap.
        return mGestureDetector.onTouchEvent(event) || super.onTouchEvent(event)
                || null != mOnDoubleTapListener;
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
