/*
 * Popup menu for a notification entry with open and open-folder items, both sent to the caller's
 * click listener. It is focusable and closes on outside touches, and its content view listens for
 * keys so MENU or BACK close it while it shows.
 */
package com.bradarel.widget.popup;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.bradarel.R;

/**
 * 消息通知的弹窗。
 */
public class DocNotifyPopupWindow extends ClouDocPopupWindow implements View.OnKeyListener {

    public DocNotifyPopupWindow(Context context, View.OnClickListener listener) {
        super(context, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        View view = View.inflate(context, R.layout.dialog_menu_option_doc_notify_detail, null);
        // The caller tells the two items apart by view id; the popup does not dismiss itself after
        // these clicks.
        view.findViewById(R.id.tv_menu_open).setOnClickListener(listener);
        view.findViewById(R.id.tv_menu_open_folder).setOnClickListener(listener);

        // The content view must be focusable for onKey to receive key events.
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
        // The key is consumed only when it actually closes the popup; otherwise it passes on.
        boolean clickMenuOrBack = (keyCode == KeyEvent.KEYCODE_MENU) || (keyCode == KeyEvent.KEYCODE_BACK);
        if (clickMenuOrBack && isShowing()) {
            dismiss();
            return true;
        }
        return false;
    }
}
