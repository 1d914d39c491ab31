package com.bradarel.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Pull-to-refresh container for one scrolling child. Pulling the child down while it is at its
 * top shows a header; letting go past the header's height starts a refresh and calls
 * {@link OnRefreshListener#onRefresh()}; {@link #setRefreshing(boolean) setRefreshing(false)}
 * ends it.
 */
public class RefreshLayout extends FrameLayout {

    public interface OnRefreshListener {
        void onRefresh();
    }

    /** What the header shows while pulling: text, or a spinning image. */
    public static final class RefreshView {
        public enum view {
            text,
            image
        }
    }

    private final int mTouchSlop;
    private final int mHeaderHeight;
    private final TextView mHeaderText;
    private final ProgressBar mHeaderImage;
    private RefreshView.view mView = RefreshView.view.text;
    private OnRefreshListener mListener;
    private boolean mRefreshing;
    private boolean mDragging;
    private float mDownY;
    private float mOffset;
    private String mTextPull = "↓";
    private String mTextRelease = "↑";
    private String mTextRefreshing = "…";
    private String mTextComplete = "✓";

    public RefreshLayout(Context context) {
        this(context, null);
    }

    public RefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mHeaderHeight = (int) (56 * getResources().getDisplayMetrics().density);
        mHeaderText = new TextView(context);
        mHeaderText.setGravity(Gravity.CENTER);
        mHeaderText.setTextColor(Color.rgb(0x66, 0x66, 0x66));
        mHeaderImage = new ProgressBar(context);
        mHeaderImage.setIndeterminate(true);
        mHeaderImage.setVisibility(GONE);
        addView(mHeaderText, new LayoutParams(LayoutParams.MATCH_PARENT, mHeaderHeight, Gravity.TOP));
        addView(mHeaderImage, new LayoutParams(mHeaderHeight / 2, mHeaderHeight / 2, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
        moveHeader(0);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        mListener = listener;
    }

    /** Header texts for: pulling, pulled far enough to refresh, refreshing, refresh done. */
    public void setText(String pull, String release, String refreshing, String complete) {
        mTextPull = pull;
        mTextRelease = release;
        mTextRefreshing = refreshing;
        mTextComplete = complete;
    }

    public void view(RefreshView.view view) {
        mView = view;
    }

    public boolean isRefreshing() {
        return mRefreshing;
    }

    /** Shows or ends the refreshing state; it does not call the listener. */
    public void setRefreshing(boolean refreshing) {
        if (mRefreshing == refreshing) return;
        mRefreshing = refreshing;
        if (refreshing) {
            showHeader(mTextRefreshing);
            moveHeader(mHeaderHeight);
        } else {
            mHeaderText.setText(mTextComplete);
            moveHeader(0);
        }
    }

    private View content() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != mHeaderText && child != mHeaderImage) return child;
        }
        return null;
    }

    private void showHeader(String text) {
        boolean image = mView == RefreshView.view.image;
        mHeaderText.setText(image ? "" : text);
        mHeaderImage.setVisibility(image && mOffset > 0 ? VISIBLE : GONE);
    }

    private void moveHeader(float offset) {
        mOffset = offset;
        mHeaderText.setTranslationY(offset - mHeaderHeight);
        mHeaderImage.setTranslationY(offset - mHeaderHeight + mHeaderHeight / 4f);
        mHeaderImage.setVisibility(mView == RefreshView.view.image && offset > 0 ? VISIBLE : GONE);
        View content = content();
        if (content != null) content.setTranslationY(offset);
    }

    private boolean canPull() {
        View content = content();
        return isEnabled() && !mRefreshing && content != null && !content.canScrollVertically(-1);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (!canPull()) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = event.getY();
                mDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (event.getY() - mDownY > mTouchSlop) {
                    mDragging = true;
                }
                break;
            default:
                mDragging = false;
        }
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mDragging) return super.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE: {
                float offset = Math.max(0, (event.getY() - mDownY) / 2);
                moveHeader(offset);
                showHeader(offset >= mHeaderHeight ? mTextRelease : mTextPull);
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                mDragging = false;
                if (mOffset >= mHeaderHeight && event.getActionMasked() == MotionEvent.ACTION_UP) {
                    setRefreshing(true);
                    if (mListener != null) mListener.onRefresh();
                } else {
                    moveHeader(0);
                }
                return true;
            }
            default:
                return true;
        }
    }
}
