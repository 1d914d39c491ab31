/*
 * Popup menu for the mail list with search, sort, thumbnail-view and filter items, all sent to the
 * caller's click listener. Two constructor arguments relabel items to reflect the list's current
 * state. MENU or BACK close the popup while it shows.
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
 * 邮件页面的菜单项弹窗。
 */
public class EmailPopupWindow extends ClouDocPopupWindow implements View.OnKeyListener {

    public EmailPopupWindow(Context context, View.OnClickListener listener,
                            int thumbResId, boolean hasFilterSet) {
        super(context, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        View view = View.inflate(context, R.layout.dialog_menu_option_mail, null);
        view.findViewById(R.id.tv_menu_option_search).setOnClickListener(listener);
        view.findViewById(R.id.tv_menu_option_sort).setOnClickListener(listener);
        View thumb = view.findViewById(R.id.tv_menu_option_thumb);
        thumb.setOnClickListener(listener);
        View filter = view.findViewById(R.id.tv_menu_option_filter);
        filter.setOnClickListener(listener);

        // Only the value 1 switches the thumbnail item to its normal-view label and icon; any
        // other value keeps the layout's default.
        if (thumbResId == 1) {
            TextView thumbText = (TextView) thumb;
            thumbText.setText(R.string.menu_option_normal);
            thumbText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_menu_option_view_normal, 0, 0, 0);
        }

        // When a filter is already set, the filter item instead offers to show everything again.
        if (hasFilterSet) {
            TextView filterText = (TextView) filter;
            filterText.setText(R.string.mail_list_menu_filter_all);
            filterText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_menu_option_all, 0, 0, 0);
        }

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
}
