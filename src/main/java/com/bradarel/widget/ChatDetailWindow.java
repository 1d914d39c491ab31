/*
 * Shows a popup menu for a chat with files, users, rename and delete entries, turning each tap
 * into a Type value for one listener and then closing. The manager section is shown or hidden by
 * the constructor flag, and the menu or back key closes the popup while it is showing.
 */
package com.bradarel.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.bradarel.R;

public class ChatDetailWindow extends ClouDocPopupWindow implements View.OnKeyListener, View.OnClickListener {
    public interface OnItemClickListener {
        void onItemClick(Type type);
    }

    public enum Type {
        files,
        users,
        rename,
        delete
    }

    private OnItemClickListener mListener;

    public ChatDetailWindow(Context context, boolean iManager) {
        super(context, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        View view = View.inflate(context, R.layout.dialog_menu_option_chat, null);

        view.findViewById(R.id.tv_chat_detail_files).setOnClickListener(this);
        view.findViewById(R.id.tv_chat_detail_users).setOnClickListener(this);
        view.findViewById(R.id.tv_chat_detail_rename).setOnClickListener(this);
        view.findViewById(R.id.tv_chat_detail_delete).setOnClickListener(this);
        view.findViewById(R.id.layout_chat_detail_manager).setVisibility(iManager ? View.VISIBLE : View.GONE);

        // The content view is made focusable so its key listener receives the menu and back keys.
        view.setFocusable(true);
        view.setOnKeyListener(this);
        this.setContentView(view);
        this.setTouchable(true);
        this.setFocusable(true);
        this.setOutsideTouchable(true);
        this.setAnimationStyle(R.style.OptionPopupStyle);
        this.setBackgroundDrawable(new ColorDrawable(0x00000000));
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_BACK) && this.isShowing()) {
            this.dismiss();
            return true;
        }
        // Other keys, and any key while the popup is not showing, are left to default handling.
        return false;
    }

    @Override
    public void onClick(View view) {
        int vid = view.getId();
        if (vid == R.id.tv_chat_detail_files) {
            if (mListener != null) mListener.onItemClick(Type.files);
        } else if (vid == R.id.tv_chat_detail_users) {
            if (mListener != null) mListener.onItemClick(Type.users);
        } else if (vid == R.id.tv_chat_detail_rename) {
            if (mListener != null) mListener.onItemClick(Type.rename);
        } else if (vid == R.id.tv_chat_detail_delete) {
            if (mListener != null) mListener.onItemClick(Type.delete);
        }
        // The popup closes after any click, even one with no listener or from an unknown view; the
        // listener is called first.
        this.dismiss();
    }

    /**
     * Returns this for chaining; a null listener turns the callbacks off.
     */
    public ChatDetailWindow OnItemClickListener(OnItemClickListener listener) {
        this.mListener = listener;
        return this;
    }
}
