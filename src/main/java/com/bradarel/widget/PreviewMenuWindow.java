/*
 * Builds the document preview popup with a full-screen entry and an open-in-app entry shown only
 * when the owner flag is true. Both entries forward clicks to the caller's listener, and the back
 * and menu keys close the popup while it is showing.
 */
package com.bradarel.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bradarel.R;

public class PreviewMenuWindow extends ClouDocPopupWindow implements View.OnKeyListener {

    /**
     * @param context  the context to use.
     * @param listener the click listener to be invoked.
     * @param owner    whether to show the open-in-app option.
     */
    public PreviewMenuWindow(Context context, View.OnClickListener listener, boolean owner) {
        super(context, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        View v = View.inflate(context, R.layout.dialog_menu_option_preview_doc, null);

        TextView tv_open_app = (TextView) v.findViewById(R.id.tv_open_app);
        // The listener is attached even when the entry is hidden, but a GONE view gets no taps.
        tv_open_app.setOnClickListener(listener);
        if (owner) {
            tv_open_app.setVisibility(View.VISIBLE);
        } else {
            tv_open_app.setVisibility(View.GONE);
        }

        v.findViewById(R.id.tv_full).setOnClickListener(listener);


        // The content view takes focus so key events reach onKey.
        v.setFocusable(true);
        v.setOnKeyListener(this);
        setContentView(v);
        setTouchable(true);
        setFocusable(true);
        setOutsideTouchable(true);
        setAnimationStyle(R.style.OptionPopupStyle);
        // A transparent background lets outside touches close the popup.
        setBackgroundDrawable(new ColorDrawable(0));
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
