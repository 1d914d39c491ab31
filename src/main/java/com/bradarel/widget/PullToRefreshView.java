package com.bradarel.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The middle generation's name for the pull-to-refresh container: a RefreshLayout (same listener,
 * setRefreshing / isRefreshing).
 */
public class PullToRefreshView extends RefreshLayout {
    public PullToRefreshView(Context context) {
        super(context);
    }

    public PullToRefreshView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
