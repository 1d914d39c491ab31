/*
 * Builds a wrap-content popup menu of file options whose items all report to one caller-supplied
 * click listener, which tells them apart by view ID. The constructor inflates the layout, greys
 * out and disables the items the flags rule out, swaps the thumbnail item's label and icon for
 * view mode 1, and hides the class item. It then configures the popup window. Key events go
 * through onKey on the content view, so back or menu closes the popup while it is showing.
 */
package com.bradarel.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bradarel.R;
import com.bradarel.utils.DimensionUtils;

public class OptionDialog extends ClouDocPopupWindow implements View.OnKeyListener {
    public OptionDialog(Context context, View.OnClickListener listener, boolean is_create, boolean is_sort, int view_mode) {
        super(context, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        //获取LayoutInflater实例
        LayoutInflater inflater = LayoutInflater.from(context);
        //这里的layout就是自己定义的布局
        View view = inflater.inflate(R.layout.dialog_menu_option_files, null);

        TextView option_create = view.findViewById(R.id.tv_menu_option_create);
        option_create.setOnClickListener(listener);
        TextView option_add = view.findViewById(R.id.tv_menu_option_add);
        option_add.setOnClickListener(listener);
        TextView option_sort = view.findViewById(R.id.tv_menu_option_sort);
        option_sort.setOnClickListener(listener);
        TextView option_thumb = view.findViewById(R.id.tv_menu_option_thumb);
        option_thumb.setOnClickListener(listener);
        View option_class = view.findViewById(R.id.tv_menu_option_class);
        option_class.setOnClickListener(listener);

        // When is_create is false, both the create and add items are greyed and disabled, so they
        // stop responding to taps even though the listener stays attached.
        if (!is_create) {
            option_create.setTextColor(DimensionUtils.color(context, R.color.color_ff999999));
            option_create.setEnabled(false);
            option_add.setTextColor(DimensionUtils.color(context, R.color.color_ff999999));
            option_add.setEnabled(false);
        }

        if (!is_sort) {
            option_sort.setTextColor(DimensionUtils.color(context, R.color.color_ff999999));
            option_sort.setEnabled(false);
        }

        // Only mode 1 changes the thumbnail item; any other value keeps the label and icon from
        // the layout.
        if (view_mode == 1) {
            option_thumb.setText(R.string.menu_option_normal);
            option_thumb.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_menu_option_view_normal, 0, 0, 0);
        }

        // The class item gets the listener but is always hidden, so it cannot be tapped.
        option_class.setVisibility(View.GONE);

        // 让内容视图接收按键事件
        view.setFocusable(true);
        // The content view must be focusable for this listener to receive back and menu key
        // events.
        view.setOnKeyListener(this);
        //设置弹出窗体的View
        this.setContentView(view);
        //设置弹出窗体可点击
        this.setTouchable(true);
        //设置弹出窗体可聚焦
        this.setFocusable(true);
        //设置外面是否隐藏window
        this.setOutsideTouchable(true);
        this.setAnimationStyle(R.style.OptionPopupStyle);
        //透明背景
        ColorDrawable dw = new ColorDrawable(0);
        // A colour of 0 is fully transparent, so only the backgrounds inside the inflated layout
        // are visible.
        this.setBackgroundDrawable(dw);
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        /**
         * 监听返回键和菜单键
         */
        if ((keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_BACK) &&
                this.isShowing()) {
            // Returning true consumes the key so it is not handled again; keys that do not close
            // the popup return false and pass on.
            this.dismiss();
            return true;
        }
        return false;
    }
}
