/*
 * Builds the option popup for the file list: create, add, sort, view-switch and category entries,
 * all sending their clicks to the caller's listener. The constructor flags decide which entries
 * are greyed out and disabled, whether the view entry offers the normal view, and whether the
 * category entry shows. The content view takes focus so onKey can close the popup on back or menu.
 */
package com.bradarel.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bradarel.R;
import com.bradarel.utils.DimensionUtils;

public class OptionWindow extends ClouDocPopupWindow implements View.OnKeyListener {

    /**
     * @param context    the context to use.
     * @param listener   the click listener to invoked.
     * @param editable   true editable false uneditable
     * @param sort       true sortable false not sortable
     * @param view       1 shows the option to switch to the normal view
     * @param show_class 是否显示分类
     */
    public OptionWindow(Context context, View.OnClickListener listener,boolean editable,boolean sort,int view,boolean show_class) {
        super(context, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        View v = View.inflate(context, R.layout.dialog_menu_option_files, null);

        View tv_menu_option_create = v.findViewById(R.id.tv_menu_option_create);
        // One listener serves every entry, so the caller must tell them apart by view id.
        tv_menu_option_create.setOnClickListener(listener);

        View tv_menu_option_add = v.findViewById(R.id.tv_menu_option_add);
        tv_menu_option_add.setOnClickListener(listener);

        View tv_menu_option_sort = v.findViewById(R.id.tv_menu_option_sort);
        tv_menu_option_sort.setOnClickListener(listener);

        View tv_menu_option_thumb = v.findViewById(R.id.tv_menu_option_thumb);
        tv_menu_option_thumb.setOnClickListener(listener);

        View tv_menu_option_class = v.findViewById(R.id.tv_menu_option_class);
        tv_menu_option_class.setOnClickListener(listener);

        // Without edit rights, both create and add are greyed and disabled, so they no longer
        // deliver clicks.
        if (!editable) {
            TextView textView = (TextView) tv_menu_option_create;
            textView.setTextColor(DimensionUtils.color(context, R.color.color_ff999999));
            // setEnabled(false) is what stops clicks; the grey color only shows the state.
            textView.setEnabled(false);

            TextView textView_add = (TextView) tv_menu_option_add;
            textView_add.setTextColor(DimensionUtils.color(context, R.color.color_ff999999));
            textView_add.setEnabled(false);
        }

        // Sorting is disabled the same way, independently of the edit flag.
        if(!sort){
            TextView sort_txt = (TextView) tv_menu_option_sort;
            sort_txt.setTextColor(DimensionUtils.color(context, R.color.color_ff999999));
            sort_txt.setEnabled(false);
        }

        // Only a value of 1 changes the entry, swapping its label and left icon to the normal view
        // option; any other value keeps the layout's text and icon.
        if(view == 1){
            TextView thumb_txt = (TextView)tv_menu_option_thumb;
            thumb_txt.setText(R.string.menu_option_normal);
            thumb_txt.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_menu_option_view_normal,0,0,0);
        }

        // GONE rather than INVISIBLE, so the hidden category entry takes no space in the menu.
        if(show_class){
            tv_menu_option_class.setVisibility(View.VISIBLE);
        }else{
            tv_menu_option_class.setVisibility(View.GONE);
        }

        // The content view must be focusable for key events to reach onKey, and setFocusable(true)
        // on the popup lets the popup itself receive focus.
        v.setFocusable(true);
        v.setOnKeyListener(this);

        setContentView(v);
        setTouchable(true);
        setFocusable(true);
        setOutsideTouchable(true);
        setAnimationStyle(R.style.OptionPopupStyle);
        // A background drawable, here fully transparent, lets outside touches dismiss the popup.
        setBackgroundDrawable(new ColorDrawable(0));
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Returning true consumes the key only when the popup was showing and has been closed.
        if ((keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_BACK) && isShowing()) {
            dismiss();
            return true;
        }
        return false;
    }

}
