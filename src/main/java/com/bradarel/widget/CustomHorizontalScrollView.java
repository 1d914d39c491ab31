/*
 * A horizontal scroll view whose touch scrolling can be switched off, and which offers jumps to
 * the left end, the right end or a given x offset. Each jump is posted to run 200 ms later on the
 * view's message queue, so it acts on whatever content and size the view has at that moment rather
 * than when the method was called.
 */
package com.bradarel.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;

/**
 * Horizontal scrollview.
 * 水平向左、向右滚动。
 */
public class CustomHorizontalScrollView extends HorizontalScrollView {
    private boolean mScrollEnabled = true;// 是否可以滑动

    public CustomHorizontalScrollView(Context context) {
        super(context);
    }

    public CustomHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomHorizontalScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setScrollEnabled(boolean mScrollEnabled) {
        this.mScrollEnabled = mScrollEnabled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While disabled, every touch is reported as consumed but none reaches the framework
        // scroll handling, so dragging does nothing.
        return mScrollEnabled ? super.onTouchEvent(event) : true;
    }

    /**
     * Smooth scroll to left.
     * 平滑滚动到最左边。
     */
    public void smoothLeft() {
        postDelayed(new Runnable() {
            @Override
            public void run() {
                CustomHorizontalScrollView.this.fullScroll(View.FOCUS_LEFT);
            }
        }, 200);
    }

    /**
     * Smoothly scrolls to the right.
     * 平滑滚动到最右边。
     */
    public void smoothRight() {
        postDelayed(new Runnable() {
            @Override
            public void run() {
                CustomHorizontalScrollView.this.fullScroll(View.FOCUS_RIGHT);
            }
        }, 200);
    }

    /**
     * Smooth scroll to coordinate X.
     * 平滑滚动到指定X坐标。
     */
    public void smoothScrollTo(final int x) {
        postDelayed(new Runnable() {
            @Override
            public void run() {
                // This resolves to the framework two-argument smoothScrollTo, not to the
                // one-argument method around it, so the vertical position is always 0.
                CustomHorizontalScrollView.this.smoothScrollTo(x, 0);
            }
        }, 200);
    }
}
