/*
 * Popup menu for the file list with create, add, sort and thumbnail-view items, all sent to the
 * caller's click listener. Constructor flags grey out and disable create and add together, or
 * sort, when the current list doesn't allow them. The thumbnail item is relabelled from
 * thumbResId. MENU or BACK close the popup while it shows.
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
import com.bradarel.utils.DimensionUtils;

/**
 * 文件页面的菜单项弹窗。
 */
public class OptionPopupWindow extends ClouDocPopupWindow implements View.OnKeyListener {

    public OptionPopupWindow(Context context, View.OnClickListener listener,
                             boolean canCreateOrAdd, boolean canSort, int thumbResId) {
        super(context, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        View view = View.inflate(context, R.layout.dialog_menu_option_files, null);
        TextView createText = view.findViewById(R.id.tv_menu_option_create);
        createText.setOnClickListener(listener);

        TextView addText = view.findViewById(R.id.tv_menu_option_add);
        addText.setOnClickListener(listener);

        TextView sortText = view.findViewById(R.id.tv_menu_option_sort);
        sortText.setOnClickListener(listener);

        TextView thumbText = view.findViewById(R.id.tv_menu_option_thumb);
        thumbText.setOnClickListener(listener);

        // Create and add share one flag; disabled items are greyed and no longer deliver clicks to
        // the listener.
        if (!canCreateOrAdd) {
            createText.setTextColor(DimensionUtils.color(context, R.color.color_ff999999));
            createText.setEnabled(false);
            addText.setTextColor(DimensionUtils.color(context, R.color.color_ff999999));
            addText.setEnabled(false);
        }

        if (!canSort) {
            sortText.setTextColor(DimensionUtils.color(context, R.color.color_ff999999));
            sortText.setEnabled(false);
        }

        // Only the value 1 switches the thumbnail item to its normal-view label and icon; other
        // values keep the layout's default.
        if (thumbResId == 1) {
            thumbText.setText(R.string.menu_option_normal);
            thumbText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_menu_option_view_normal, 0, 0, 0);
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
