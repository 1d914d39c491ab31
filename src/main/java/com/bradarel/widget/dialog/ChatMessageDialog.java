package com.bradarel.widget.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.bradarel.R;

/**
 * Bottom sheet of chat message actions. Forward and cancel are always shown; copy, save and
 * preview appear only when their flags are set.
 */
public class ChatMessageDialog extends ClouDocDialog implements View.OnClickListener {

    /**
     * 复制。
     */
    public static final int _COPY = 1;

    /**
     * 转发。
     */
    public static final int _FORWARD = 2;

    /**
     * 保存。
     */
    public static final int _SAVE = 3;

    /**
     * 预览。
     */
    public static final int _PREVIEW = 4;

    private boolean mCopy;

    private boolean mSave;

    private boolean mPreview;

    private OnClickListener mListener;

    /**
     * 构造函数。
     *
     * @param context 上下文对象。
     * @param copy    显示拷贝图标。
     * @param save    显示保存图标。
     * @param preview 显示预览图标。
     */
    public ChatMessageDialog(Context context, boolean copy, boolean save, boolean preview) {
        // The flags are only stored here; they take effect when onCreate inflates the layout.
        super(context, R.style.DialogBottomStyle);
        mCopy = copy;
        mSave = save;
        mPreview = preview;
    }

    /**
     * Called when the dialog is starting.
     *
     * @param savedInstanceState If this dialog is being reinitialized after a the hosting
     *                           activity was previously shut down, holds the result from the most recent call to
     *                           {@link #onSaveInstanceState}, or null if this is the first time.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View content = View.inflate(getContext(), R.layout.dialog_menu_chat_message, null);
        // 设置对话框布局宽度。
        content.setMinimumWidth(getContext().getResources().getDisplayMetrics().widthPixels);
        if (mCopy) {
            content.findViewById(R.id.layout_menu_copy).setVisibility(View.VISIBLE);
        }
        if (mSave) {
            content.findViewById(R.id.layout_menu_save).setVisibility(View.VISIBLE);
        }
        if (mPreview) {
            content.findViewById(R.id.layout_menu_preview).setVisibility(View.VISIBLE);
        }

        // Set item's click listener.
        content.findViewById(R.id.tv_forward).setOnClickListener(this);
        content.findViewById(R.id.tv_copy).setOnClickListener(this);
        // Listeners are set even on hidden items; a hidden view receives no clicks, so this is
        // harmless.
        content.findViewById(R.id.tv_save).setOnClickListener(this);
        content.findViewById(R.id.tv_preview).setOnClickListener(this);
        content.findViewById(R.id.tv_cancel).setOnClickListener(this);

        // 设置窗口大小及显示的位置。
        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            params.gravity = Gravity.BOTTOM;
            window.setAttributes(params);
        }
        setContentView(content);
    }

    /**
     * 点击监听器。
     *
     * @param v The view that was clicked.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Separate if checks rather than else-if; an id matches at most one branch. Cancel matches
        // none and only dismisses.
        if (id == R.id.tv_copy) {
            if (mListener != null) {
                mListener.onClick(_COPY);
            }
        }
        if (id == R.id.tv_forward) {
            if (mListener != null) {
                mListener.onClick(_FORWARD);
            }
        }
        if (id == R.id.tv_save) {
            if (mListener != null) {
                mListener.onClick(_SAVE);
            }
        }
        if (id == R.id.tv_preview) {
            if (mListener != null) {
                mListener.onClick(_PREVIEW);
            }
        }
        // Every click dismisses, including the action items, after the listener has run.
        dismiss();
    }

    /**
     * 设置监听器。
     *
     * @param listener 监听器。
     */
    public void setOnClickListener(OnClickListener listener) {
        mListener = listener;
    }

    public interface OnClickListener {

        /**
         * 当点击监听器。
         *
         * @param which 显示的item。{@link #_COPY}，{@link #_FORWARD}，{@link #_SAVE}，{@link #_PREVIEW}。
         */
        void onClick(int which);
    }
}
