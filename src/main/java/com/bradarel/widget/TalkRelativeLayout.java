package com.bradarel.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * The talk screen's root layout. It tells its listener when its height changes, as it does when
 * the soft keyboard opens (smaller) or closes (larger).
 */
public class TalkRelativeLayout extends RelativeLayout {

    public interface OnHeightChangedListener {
        void onHeightChanged(int current, int old);
    }

    private OnHeightChangedListener listener;

    public TalkRelativeLayout(Context context) {
        super(context);
    }

    public TalkRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TalkRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnHeightChangedListener(OnHeightChangedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The first layout (old height 0) is not a change.
        if (listener != null && oldh != 0 && h != oldh) {
            listener.onHeightChanged(h, oldh);
        }
    }
}
