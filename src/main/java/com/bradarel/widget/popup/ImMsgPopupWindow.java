/*
 * Context menu for a chat message with copy, forward, read and recall items. Constructor flags
 * hide the items that don't apply, while forward is always shown. Clicks become MenuType values
 * for the listener set through setOnItemClickListener, and every click closes the popup. The
 * content is measured once at construction so callers can read its size before showing it.
 */
package com.bradarel.widget.popup;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;

import com.bradarel.R;

/**
 * 沟通页的菜单项弹窗。
 */
public class ImMsgPopupWindow extends ClouDocPopupWindow implements View.OnClickListener {
    /**
     * Measured size of the content after items are hidden; fixed for the popup's lifetime.
     */
    private final int width;
    private final int height;

    public ImMsgPopupWindow(Context context, boolean copy, boolean read, boolean recall) {
        super(context, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        View view = View.inflate(context, R.layout.layout_im_message_menu, null);
        View copyView = view.findViewById(R.id.tv_copy);
        View forwardView = view.findViewById(R.id.tv_forward);
        View readView = view.findViewById(R.id.tv_read);
        View recallView = view.findViewById(R.id.tv_recall);

        copyView.setVisibility(copy ? View.VISIBLE : View.GONE);
        copyView.setOnClickListener(this);

        forwardView.setOnClickListener(this);

        readView.setOnClickListener(this);
        readView.setVisibility(read ? View.VISIBLE : View.GONE);

        recallView.setVisibility(recall ? View.VISIBLE : View.GONE);
        recallView.setOnClickListener(this);

        view.setFocusable(true);
        // Measured with UNSPECIFIED for the natural size, after the visibility changes so hidden
        // items take no space.
        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        this.width = view.getMeasuredWidth();
        this.height = view.getMeasuredHeight();

        setContentView(view);
        setOutsideTouchable(true);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    /**
     * Returns the measured width instead of the WRAP_CONTENT value passed to super.
     */
    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    public enum MenuType {
        COPY,
        FORWARD,
        READ,
        RECALL,
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.tv_copy) {
            // With no listener set, a click only dismisses.
            if (mListener != null) {
                mListener.onClick(MenuType.COPY);
            }
        }

        if (id == R.id.tv_forward) {
            if (mListener != null) {
                mListener.onClick(MenuType.FORWARD);
            }
        }

        if (id == R.id.tv_read) {
            if (mListener != null) {
                mListener.onClick(MenuType.READ);
            }
        }

        if (id == R.id.tv_recall) {
            if (mListener != null) {
                mListener.onClick(MenuType.RECALL);
            }
        }
        // Dismisses on every click, whether or not a listener is set.
        dismiss();
    }

    private OnItemClickListener mListener;

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.mListener = listener;
    }

    public interface OnItemClickListener {
        void onClick(MenuType type);
    }
}
