package com.bradarel.widget.group;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

/**
 * An ExpandableListView whose current group header stays at the top while that group's
 * children scroll under it, and is pushed up by the next group's header. Its adapter is a
 * WrapperExpandableListAdapter.
 */
public class FloatingGroupExpandableListView extends ExpandableListView {
    private WrapperExpandableListAdapter adapter;
    private View floatingView;
    private int floatingGroup = -1;

    public FloatingGroupExpandableListView(Context context) {
        super(context);
    }

    public FloatingGroupExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FloatingGroupExpandableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setAdapter(ExpandableListAdapter adapter) {
        if (!(adapter instanceof WrapperExpandableListAdapter)) {
            throw new IllegalArgumentException("The adapter must be a WrapperExpandableListAdapter");
        }
        this.adapter = (WrapperExpandableListAdapter) adapter;
        floatingView = null;
        floatingGroup = -1;
        super.setAdapter(adapter);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (adapter == null || getChildCount() == 0) {
            return;
        }
        long packed = getExpandableListPosition(getFirstVisiblePosition());
        int group = getPackedPositionGroup(packed);
        // Only an open group whose own header has scrolled away gets a floating header.
        if (group < 0 || !isGroupExpanded(group)
                || getPackedPositionType(packed) == PACKED_POSITION_TYPE_GROUP && getChildAt(0).getTop() >= 0) {
            return;
        }
        if (group != floatingGroup || floatingView == null) {
            floatingView = adapter.getGroupView(group, true, group == floatingGroup ? floatingView : null, this);
            floatingGroup = group;
        }
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        floatingView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        floatingView.layout(0, 0, width, floatingView.getMeasuredHeight());
        // The next group's header pushes the floating one up.
        int offset = 0;
        int nextFlat = getFlatListPosition(getPackedPositionForGroup(group + 1));
        int nextIndex = nextFlat - getFirstVisiblePosition();
        if (group + 1 < adapter.getGroupCount() && nextIndex >= 0 && nextIndex < getChildCount()) {
            int top = getChildAt(nextIndex).getTop();
            if (top < floatingView.getMeasuredHeight()) {
                offset = top - floatingView.getMeasuredHeight();
            }
        }
        canvas.save();
        canvas.translate(getPaddingLeft(), offset);
        floatingView.draw(canvas);
        canvas.restore();
    }
}
