/*
 * Wrap-content popup menu with open and open-folder entries. Their clicks go straight to the
 * caller's listener, so the caller tells them apart by view id. The content view takes focus so
 * that the menu or back key dismisses the popup while it shows.
 */
package com.bradarel.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.bradarel.R;

public class DocNotifyDetailWindow extends ClouDocPopupWindow implements View.OnKeyListener {

    public DocNotifyDetailWindow(Context context, View.OnClickListener listener) {
        super(context, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        View view = View.inflate(context, R.layout.dialog_menu_option_doc_notify_detail, null);

        view.findViewById(R.id.tv_menu_open).setOnClickListener(listener);
        view.findViewById(R.id.tv_menu_open_folder).setOnClickListener(listener);

        view.setFocusable(true);
        view.setOnKeyListener(this);
        setContentView(view);
        setTouchable(true);
        setFocusable(true);
        setOutsideTouchable(true);
        setAnimationStyle(R.style.OptionPopupStyle);
        // A fully transparent background means only the content is drawn, while PopupWindow still
        // has a background for outside-touch handling.
        setBackgroundDrawable(new ColorDrawable(0x00000000));
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_BACK) && isShowing()) {
            dismiss();
            return true;
        }
        return false;
    }
}
