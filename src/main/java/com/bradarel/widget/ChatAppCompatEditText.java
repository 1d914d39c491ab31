/*
 * An edit text that lets a listener take over the paste item of its text context menu; every other
 * menu item, and paste when no listener is set, goes to the default handling.
 */
package com.bradarel.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * Chat input edit text.
 * 支持粘贴的EditText。
 */
public class ChatAppCompatEditText extends AppCompatEditText {
    private OnContextMenuListener mListener;

    public ChatAppCompatEditText(Context context) {
        super(context);
    }

    public ChatAppCompatEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ChatAppCompatEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onTextContextMenuItem(int id) {
        if (id == android.R.id.paste) {
            if (null != mListener) {
                // If onPaste returns true the default paste is skipped and true is returned; false
                // lets the platform paste as usual.
                return mListener.onPaste() || super.onTextContextMenuItem(id);
            }
        }
        return super.onTextContextMenuItem(id);
    }


    /**
     * Replaces any earlier listener; passing null restores plain paste.
     */
    public void setOnContextMenuListener(OnContextMenuListener listener) {
        mListener = listener;
    }

    public interface OnContextMenuListener {

        /**
         * Clicked paste button.
         *
         * @return true - intercept.
         * 点击粘贴按钮。
         * return true - 拦截不在继续执行。
         */
        boolean onPaste();
    }
}
