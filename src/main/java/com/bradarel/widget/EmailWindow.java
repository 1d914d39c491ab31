/*
 * Option popup for a mail list with search, sort, view-mode and filter entries, all routed to the
 * caller's click listener. listType and filterAll only change how the view-mode and filter entries
 * look; their ids stay the same. The listener therefore cannot tell the two states apart from the
 * view id alone. Menu and back keys close the popup while it shows.
 */
package com.bradarel.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bradarel.R;

public class EmailWindow extends ClouDocPopupWindow implements View.OnKeyListener {

    public EmailWindow(Context context, View.OnClickListener listener, int listType, boolean filterAll) {
        super(context, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        View view = View.inflate(context, R.layout.dialog_menu_option_mail, null);

        view.findViewById(R.id.tv_menu_option_search).setOnClickListener(listener);
        view.findViewById(R.id.tv_menu_option_sort).setOnClickListener(listener);
        View thumb = view.findViewById(R.id.tv_menu_option_thumb);
        thumb.setOnClickListener(listener);
        View filter = view.findViewById(R.id.tv_menu_option_filter);
        filter.setOnClickListener(listener);

        // A listType of 1 relabels the view-mode entry as the normal view with the matching icon;
        // any other value keeps the layout's own text and icon.
        if (listType == 1) {
            TextView thumbText = (TextView) thumb;
            thumbText.setText(R.string.menu_option_normal);
            thumbText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_menu_option_view_normal, 0, 0, 0);
        }

        // With filterAll set, the filter entry shows the show-all label and icon instead of the
        // layout's default.
        if (filterAll) {
            TextView filterText = (TextView) filter;
            filterText.setText(R.string.mail_list_menu_filter_all);
            filterText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_menu_option_all, 0, 0, 0);
        }
        view.setFocusable(true);
        view.setOnKeyListener(this);
        setContentView(view);
        setTouchable(true);
        setFocusable(true);
        setOutsideTouchable(true);
        setAnimationStyle(R.style.OptionPopupStyle);
        setBackgroundDrawable(new ColorDrawable(0x00000000));
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Returning true consumes the key, so once dismiss has run the key goes no further.
        if ((keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_BACK) && isShowing()) {
            dismiss();
            return true;
        }
        return false;
    }
}
