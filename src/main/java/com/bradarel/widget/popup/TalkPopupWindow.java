/*
 * Popup menu for a chat with view-files, view-users, rename and delete items; the layout's manager
 * section is shown only when isManager is true. Clicks become Type values passed to a listener set
 * through the chainable OnItemClickListener method, and the popup closes after each click. MENU or
 * BACK also close it while it shows.
 */
package com.bradarel.widget.popup;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bradarel.R;

/**
 * 沟通的菜单项弹窗。
 */
public class TalkPopupWindow extends ClouDocPopupWindow implements View.OnKeyListener, View.OnClickListener {

    public TalkPopupWindow(Context context, boolean isManager) {
        super(context, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        View view = View.inflate(context, R.layout.dialog_menu_option_chat, null);
        TextView filesText = view.findViewById(R.id.tv_chat_detail_files);
        filesText.setOnClickListener(this);
        TextView usersText = view.findViewById(R.id.tv_chat_detail_users);
        usersText.setOnClickListener(this);

        TextView renameText = view.findViewById(R.id.tv_chat_detail_rename);
        renameText.setOnClickListener(this);
        TextView deleteText = view.findViewById(R.id.tv_chat_detail_delete);
        deleteText.setOnClickListener(this);

        View managerView = view.findViewById(R.id.layout_chat_detail_manager);
        // Non-managers get the manager section hidden; its views keep their click listeners
        // regardless.
        managerView.setVisibility(isManager ? View.VISIBLE : View.GONE);

        // The content view must be focusable for onKey to receive MENU and BACK.
        view.setFocusable(true);
        view.setOnKeyListener(this);

        setContentView(view);
        setTouchable(true);
        setFocusable(true);
        setOutsideTouchable(true);
        setAnimationStyle(R.style.OptionPopupStyle);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    // 按下了【MENU】或按下【BACK】键且弹窗已经弹出。
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // The key is consumed only when it closes the popup; otherwise it passes on.
        boolean clickMenuOrBack = (keyCode == KeyEvent.KEYCODE_MENU) || (keyCode == KeyEvent.KEYCODE_BACK);
        if (clickMenuOrBack && isShowing()) {
            dismiss();
            return true;
        }
        return false;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();

        // The else-if chain delivers at most one Type per click.
        if (id == R.id.tv_chat_detail_files) {
            if (mListener != null) {
                mListener.onItemClick(Type.files);
            }
        } else if (id == R.id.tv_chat_detail_users) {
            if (mListener != null) {
                mListener.onItemClick(Type.users);
            }
        } else if (id == R.id.tv_chat_detail_rename) {
            if (mListener != null) {
                mListener.onItemClick(Type.rename);
            }
        } else if (id == R.id.tv_chat_detail_delete) {
            if (mListener != null) {
                mListener.onItemClick(Type.delete);
            }
        }
        // Always dismisses, even with no listener or an unrecognised id.
        dismiss();
    }

    public enum Type {
        files,    // 查看文件
        users,    // 查看用户
        rename,    // 重命名
        delete,    // 删除沟通
    }

    public interface OnItemClickListener {
        void onItemClick(Type type);
    }

    private OnItemClickListener mListener;

    /**
     * Stores the listener and returns this so the call can be chained after the constructor; the
     * method shares its name with the interface.
     */
    public TalkPopupWindow OnItemClickListener(OnItemClickListener listener) {
        this.mListener = listener;
        return this;
    }
}
