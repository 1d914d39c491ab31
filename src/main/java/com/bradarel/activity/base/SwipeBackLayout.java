package com.bradarel.activity.base;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Holds a SwipeBack screen's content and moves it with a drag that starts at the left edge; a drag past a
 * third of the width (or a fast fling) finishes the screen, a shorter one springs back.
 */
public class SwipeBackLayout extends FrameLayout {
    private SwipeBack mSwipeBack;
    private View mContent;
    private boolean mEnable = true;
    private boolean mDragging;
    private float mDownX;
    private final int mEdgeSize;
    private final int mTouchSlop;

    public SwipeBackLayout(Context context) {
        super(context);
        this.mEdgeSize = (int) (20 * context.getResources().getDisplayMetrics().density);
        this.mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /** Moves the screen's content view into this layout. */
    void attachToActivity(SwipeBackActivity activity) {
        this.mSwipeBack = activity;
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        if (decor.getChildCount() == 0 || decor.getChildAt(0) == this) return;
        View content = decor.getChildAt(0);
        decor.removeView(content);
        this.addView(content);
        this.mContent = content;
        decor.addView(this);
    }

    public void setEnableGesture(boolean enable) {
        this.mEnable = enable;
    }

    public void scrollToFinishActivity() {
        if (this.mContent != null) this.mContent.setTranslationX(this.getWidth());
        if (this.mSwipeBack != null) this.mSwipeBack.onFinish();
    }

    @Override public boolean onInterceptTouchEvent(MotionEvent event) {
        if (!this.mEnable || this.mContent == null) return super.onInterceptTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                this.mDownX = event.getX();
                this.mDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (this.mDownX <= this.mEdgeSize && event.getX() - this.mDownX > this.mTouchSlop) {
                    this.mDragging = true;
                }
                break;
        }
        return this.mDragging || super.onInterceptTouchEvent(event);
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        if (!this.mDragging) return super.onTouchEvent(event);
        float dx = Math.max(0, event.getX() - this.mDownX);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                this.mContent.setTranslationX(dx);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                this.mDragging = false;
                if (event.getActionMasked() == MotionEvent.ACTION_UP && dx > this.getWidth() / 3f) {
                    this.scrollToFinishActivity();
                } else {
                    this.mContent.animate().translationX(0).start();
                }
                break;
        }
        return true;
    }
}
