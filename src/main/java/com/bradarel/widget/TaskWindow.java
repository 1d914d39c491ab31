/*
 * Builds a popup menu with three actions: start all, stop all and delete all. Every action is sent
 * to the one click listener the caller passes in, so that listener must tell the actions apart by
 * view id. The popup also closes itself on the menu or back key while it is showing.
 */
package com.bradarel.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bradarel.R;

public class TaskWindow extends ClouDocPopupWindow implements View.OnKeyListener {


    public TaskWindow(Context context, View.OnClickListener listener) {
        super(context, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        View contentView = View.inflate(context, R.layout.dialog_menu_option_task_run, null);

        TextView tv_all_start = contentView.findViewById(R.id.tv_all_start);
        TextView tv_all_stop = contentView.findViewById(R.id.tv_all_stop);
        TextView tv_all_delete = contentView.findViewById(R.id.tv_all_delete);

        // One shared listener handles all three items, so it has to switch on v.getId().
        tv_all_start.setOnClickListener(listener);
        tv_all_stop.setOnClickListener(listener);
        tv_all_delete.setOnClickListener(listener);

        tv_all_start.setTextColor(Color.WHITE);
        tv_all_stop.setTextColor(Color.WHITE);
        tv_all_delete.setTextColor(Color.WHITE);


        tv_all_start.setEnabled(true);
        tv_all_stop.setEnabled(true);
        tv_all_delete.setEnabled(true);

        // The content view must be focusable and carry this key listener, or onKey never receives
        // menu and back presses.
        contentView.setFocusable(true);
        contentView.setOnKeyListener(this);

        setContentView(contentView);

        setTouchable(true);
        setFocusable(true);
        setOutsideTouchable(true);
        setAnimationStyle(R.style.OptionPopupStyle);
        // A fully transparent background, so only the inflated layout is drawn.
        setBackgroundDrawable(new ColorDrawable(0x00000000));
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // The key is consumed only when the popup was showing and has just been dismissed. Any
        // other key, or a press while hidden, returns false so it passes on.
        if (keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_BACK) {
            if (isShowing()) {
                dismiss();
                return true;
            }
        }
        return false;
    }
}
