/*
 * Calls the top or bottom callback from onScrolled while the list can no longer scroll vertically
 * toward that edge. Either listener may be null. The check runs on every scroll event, so a
 * callback can fire many times while the list rests at an edge.
 */
package com.bradarel.widget;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public class RecyclerViewScrollListener extends RecyclerView.OnScrollListener {

    /**
     * canScrollVertically takes a negative value for upward and a positive value for downward.
     */
    private static final int DIRECTION_END = 1;
    private static final int DIRECTION_START = -1;

    private OnTopListener mTop;
    private OnBottomListener mBottom;

    public RecyclerViewScrollListener(OnTopListener listener) {
        mTop = listener;
    }

    public RecyclerViewScrollListener(OnBottomListener listener) {
        mBottom = listener;
    }

    public RecyclerViewScrollListener(OnTopListener top, OnBottomListener bottom) {
        mTop = top;
        mBottom = bottom;
    }

    @Override
    public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {

        // 到顶部
        if (mTop != null && !recyclerView.canScrollVertically(DIRECTION_START)) {
            mTop.onTop();
        }

        // 到底部
        if (mBottom != null && !recyclerView.canScrollVertically(DIRECTION_END)) {
            mBottom.onBottom();
        }
    }

    public interface OnTopListener {

        /**
         * 列表滚动到顶部
         */
        void onTop();
    }

    public interface OnBottomListener {

        /**
         * 列表滚动到底部
         */
        void onBottom();
    }
}
