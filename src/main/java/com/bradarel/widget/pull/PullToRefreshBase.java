package com.bradarel.widget.pull;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A vertical layout that wraps one scrolling view (getRefreshableView) and lets the user pull it
 * down at its top, or up at its bottom, to ask for a refresh: the loading label of that end
 * shows, and the OnRefreshListener is called once the pull passes a threshold and is released.
 * The owner calls onRefreshComplete when the new data is in. Mode says which ends may be pulled;
 * setLoadingVisibility says whether the loading labels of the two ends are shown while pulling.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    public enum Mode {
        DISABLED, PULL_FROM_START, PULL_FROM_END, BOTH;

        boolean permitsStart() {
            return this == PULL_FROM_START || this == BOTH;
        }

        boolean permitsEnd() {
            return this == PULL_FROM_END || this == BOTH;
        }
    }

    public interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    private final T refreshableView;
    protected final TextView startLabel;
    protected final TextView endLabel;
    private Mode mode = Mode.PULL_FROM_START;
    private boolean showStart = true, showEnd = true;
    private OnRefreshListener<T> listener;
    private boolean refreshing;
    private float downY;
    private int pulling; // 0 none, 1 from start, -1 from end
    private final int threshold;

    public PullToRefreshBase(Context context) {
        this(context, null);
    }

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        threshold = ViewConfiguration.get(context).getScaledTouchSlop() * 4;
        startLabel = makeLabel(context);
        endLabel = makeLabel(context);
        refreshableView = createRefreshableView(context, attrs);
        addRefreshableView(refreshableView);
    }

    private static TextView makeLabel(Context context) {
        TextView tv = new TextView(context);
        tv.setGravity(android.view.Gravity.CENTER);
        tv.setText("…");
        tv.setVisibility(GONE);
        return tv;
    }

    /** Makes the wrapped scrolling view. */
    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    /** True when the wrapped view shows its first row at the top. */
    protected abstract boolean isReadyForPullStart();

    /** True when the wrapped view shows its last row at the bottom. */
    protected abstract boolean isReadyForPullEnd();

    /** Puts the wrapped view (and the labels) into this layout. */
    protected void addRefreshableView(T view) {
        addView(startLabel, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        addView(endLabel, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public final T getRefreshableView() {
        return refreshableView;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    public Mode getMode() {
        return mode;
    }

    /** The end being pulled (or last pulled, until onRefreshComplete): PULL_FROM_START or PULL_FROM_END. */
    public Mode getCurrentMode() {
        return pulling == -1 ? Mode.PULL_FROM_END : Mode.PULL_FROM_START;
    }

    /** Whether the loading label of the start (pull down) and of the end (pull up) is shown. */
    public void setLoadingVisibility(boolean start, boolean end) {
        showStart = start;
        showEnd = end;
        updateLabels();
    }

    public void setOnRefreshListener(OnRefreshListener<T> listener) {
        this.listener = listener;
    }

    public void removeOnRefreshListener() {
        this.listener = null;
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    /** Ends a refresh: the loading labels hide and the view may be pulled again. */
    public void onRefreshComplete() {
        refreshing = false;
        pulling = 0;
        updateLabels();
    }

    private void updateLabels() {
        startLabel.setVisibility(showStart && pulling == 1 ? VISIBLE : GONE);
        endLabel.setVisibility(showEnd && pulling == -1 ? VISIBLE : GONE);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (mode == Mode.DISABLED || refreshing) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                pulling = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getY() - downY;
                if (dy > threshold && mode.permitsStart() && isReadyForPullStart()) {
                    pulling = 1;
                } else if (-dy > threshold && mode.permitsEnd() && isReadyForPullEnd()) {
                    pulling = -1;
                }
                if (pulling != 0) {
                    updateLabels();
                    return true;
                }
                break;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (pulling == 0 || refreshing) {
            return super.onTouchEvent(ev);
        }
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_UP) {
            refreshing = true;
            if (listener != null) {
                listener.onRefresh(this);
            } else {
                onRefreshComplete();
            }
        } else if (action == MotionEvent.ACTION_CANCEL) {
            onRefreshComplete();
        }
        return true;
    }
}
