/*
 * Edit text that lets a registered listener take over the paste action of the text context menu.
 */
package com.bradarel.widget;

import android.content.Context;
import androidx.appcompat.widget.AppCompatEditText;
import android.util.AttributeSet;

public class ClouDocEditText extends AppCompatEditText {
    private OnContextMenuListener mListener;

    public ClouDocEditText(Context context) {
        this(context, null);
    }

    public ClouDocEditText(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ClouDocEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onTextContextMenuItem(int id) {
        if (null != mListener) {
            if (id == android.R.id.paste) {
                if (mListener.onPaste()) return true;
            }
            return super.onTextContextMenuItem(id);
        } else {
            return super.onTextContextMenuItem(id);
        }
    }

    public void setOnContextMenuListener(OnContextMenuListener listener) {
        mListener = listener;
    }

    public interface OnContextMenuListener {
        boolean onPaste();
    }
}
