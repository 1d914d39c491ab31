/*
 * Draws dividers between RecyclerView children and reserves gap space for them, for a
 * LinearLayoutManager or a GridLayoutManager. The constructor reads the manager's orientation and
 * span count once. getItemOffsets then makes room beside each child, and onDraw paints mDivider
 * into those gaps. Divider thickness is mDividerStroke when it is positive, otherwise the
 * drawable's intrinsic width or height. With any other manager class mLayout stays 0, so no
 * offsets are set and nothing is drawn.
 */
package com.bradarel.widget;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bradarel.utils.DimensionUtils;

public class RecyclerViewDecoration extends RecyclerView.ItemDecoration {

    /**
     * HORIZONTAL and VERTICAL match RecyclerView's orientation values 0 and 1; LINEAR and GRID are
     * compared only against mLayout.
     */
    private static final int HORIZONTAL = 0;
    private static final int VERTICAL = 1;
    private static final int LINEAR = 1;
    private static final int GRID = 2;

    private int mOrientation, mLayout, mSpanCount, mDividerStroke;
    private Drawable mDivider;

    public RecyclerViewDecoration(RecyclerView view) {
        // A plain black ColorDrawable gets the 0.5dp stroke set in the main constructor.
        this(view, new ColorDrawable(Color.BLACK));
    }

    public RecyclerViewDecoration(RecyclerView view, int color, float stroke) {
        this(view, new ColorDrawable(color));
        // Replaces the 0.5dp stroke that the chained constructor has just set with the caller's
        // size in dp.
        mDividerStroke = DimensionUtils.dp2px(stroke, view.getContext());
    }

    public RecyclerViewDecoration(RecyclerView view, Drawable divider) {

        if (view == null)
            throw new IllegalArgumentException("view may not be null");

        // The layout manager must be attached before this decoration is built; its orientation and
        // span count are copied now and are not read again.
        RecyclerView.LayoutManager manager = view.getLayoutManager();
        if (manager == null)
            throw new NullPointerException("RecyclerView LayoutManager Is Null");

        // 线性列表
        if (manager.getClass().getName().equals(LinearLayoutManager.class.getName())) {
            // The class names must match exactly, so a subclass of LinearLayoutManager fails this
            // test; GridLayoutManager, which extends it, reaches the grid branch instead.
            mOrientation = ((LinearLayoutManager) manager).getOrientation();
            mLayout = LINEAR;
            mSpanCount = 1;
        }
        // 网格
        else if (manager.getClass().getName().equals(GridLayoutManager.class.getName())) {
            mOrientation = ((GridLayoutManager) manager).getOrientation();
            mLayout = GRID;
            mSpanCount = ((GridLayoutManager) manager).getSpanCount();
        }
        mDivider = divider;
        // A ColorDrawable's intrinsic size is -1, so it needs an explicit stroke; any other
        // drawable gets 0 and is sized by its intrinsic dimensions.
        mDividerStroke = divider instanceof ColorDrawable ? DimensionUtils.dp2px(0.5f, view.getContext()) : 0;
    }

    private boolean isDividerStroke() {
        return mDividerStroke > 0;
    }

    @Override
    public void onDraw(@NonNull Canvas canvas, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {

        int childCount = parent.getChildCount();
        if (mLayout == LINEAR) {
            if (mOrientation == VERTICAL) {

                int left = parent.getPaddingLeft();
                int right = parent.getWidth() - parent.getPaddingRight();
                for (int i = 0; i < childCount; i++) {
                    View itemView = parent.getChildAt(i);
                    RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) itemView.getLayoutParams();
                    // The divider starts below the child's bottom margin and spans the padded
                    // width of the list.
                    int top = itemView.getBottom() + params.bottomMargin;
                    int bottom = top + (isDividerStroke() ? mDividerStroke : mDivider.getIntrinsicHeight());
                    mDivider.setBounds(left, top, right, bottom);
                    mDivider.draw(canvas);
                }
            } else if (mOrientation == HORIZONTAL) {

                int top = parent.getPaddingTop();
                int bottom = parent.getHeight() - parent.getPaddingBottom();
                for (int i = 0; i < childCount; i++) {
                    View itemView = parent.getChildAt(i);
                    RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) itemView.getLayoutParams();
                    int left = itemView.getRight() + params.rightMargin;
                    int right = left + (isDividerStroke() ? mDividerStroke : mDivider.getIntrinsicWidth());
                    mDivider.setBounds(left, top, right, bottom);
                    mDivider.draw(canvas);
                }
            }
        }
        else if (mLayout == GRID) {
            // First pass: a vertical strip to the right of each child, as tall as the child plus
            // its top and bottom margins.
            for (int i = 0; i < childCount; i++) {
                View itemView = parent.getChildAt(i);
                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) itemView.getLayoutParams();
                int left = itemView.getRight() + params.rightMargin;
                int top = itemView.getTop() - params.topMargin;
                int right = left + (isDividerStroke() ? mDividerStroke : mDivider.getIntrinsicWidth());
                int bottom = itemView.getBottom() + params.bottomMargin;
                mDivider.setBounds(left, top, right, bottom);
                mDivider.draw(canvas);
            }
            // Second pass: a horizontal strip under each child, stretched right by one divider
            // thickness so it also covers the corner where it meets the vertical strip.
            for (int i = 0; i < childCount; i++) {
                View itemView = parent.getChildAt(i);
                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) itemView.getLayoutParams();
                int left = itemView.getLeft() - params.leftMargin;
                int top = itemView.getBottom() + params.bottomMargin;
                int right = itemView.getRight() + params.rightMargin + (isDividerStroke() ? mDividerStroke : mDivider.getIntrinsicWidth());
                int bottom = top + (isDividerStroke() ? mDividerStroke : mDivider.getIntrinsicHeight());
                mDivider.setBounds(left, top, right, bottom);
                mDivider.draw(canvas);
            }
        }
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, RecyclerView parent, @NonNull RecyclerView.State state) {

        if (mLayout == LINEAR) {
            if (mOrientation == VERTICAL) {
                outRect.set(0, 0, 0, isDividerStroke() ? mDividerStroke : mDivider.getIntrinsicHeight());
            }
            else if (mOrientation == HORIZONTAL) {
                outRect.set(0, 0, isDividerStroke() ? mDividerStroke : mDivider.getIntrinsicWidth(), 0);
            }
        }
        else if (mLayout == GRID) {
            // Uses the layout position and the adapter's full count, so an adapter must be set.
            int position = ((RecyclerView.LayoutParams) view.getLayoutParams()).getViewLayoutPosition();
            int itemCount = parent.getAdapter().getItemCount();
            if (mOrientation == VERTICAL) {
                // 最后一列
                if ((position + 1) % mSpanCount == 0) {
                    outRect.set(0, 0, 0, isDividerStroke() ? mDividerStroke : mDivider.getIntrinsicHeight());
                }
                else if (position >= itemCount - itemCount % mSpanCount) {
                    outRect.set(0, 0, isDividerStroke() ? mDividerStroke : mDivider.getIntrinsicWidth(), 0);
                }
                else {
                    outRect.set(0, 0, isDividerStroke() ? mDividerStroke : mDivider.getIntrinsicWidth(), isDividerStroke() ? mDividerStroke : mDivider.getIntrinsicHeight());
                }
            }
            else if (mOrientation == HORIZONTAL) {
                // 最后一行
                if ((position + 1) % mSpanCount == 0) {
                    // The same arithmetic as above with width and height swapped; here a span is a
                    // row.
                    outRect.set(0, 0, isDividerStroke() ? mDividerStroke : mDivider.getIntrinsicWidth(), 0);
                }
                else if (position >= itemCount - itemCount % mSpanCount) {
                    outRect.set(0, 0, 0, isDividerStroke() ? mDividerStroke : mDivider.getIntrinsicHeight());
                }
                else {
                    outRect.set(0, 0, isDividerStroke() ? mDividerStroke : mDivider.getIntrinsicWidth(), isDividerStroke() ? mDividerStroke : mDivider.getIntrinsicHeight());
                }
            }
        }
    }
}
