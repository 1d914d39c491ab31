/*
 * Shows a small message menu with copy and forward entries and reports the chosen entry to a
 * listener as _COPY or _FORWARD. When the constructor flag is true, the copy entry and its divider
 * are hidden, leaving only forward. Any click routed here dismisses the dialog, whether or not a
 * listener is set.
 */
package com.bradarel.widget;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.bradarel.R;

public class ChatMessageMenuDialog extends ClouDocDialog implements View.OnClickListener {
    /**
     * Ids passed to OnClickListener.onClick; callers compare against these, not against view ids.
     */
    public static final int _COPY = 1;
    public static final int _FORWARD = 2;

    /**
     * Read in onCreate, so it must be set through the constructor before the dialog is shown.
     */
    boolean isOnlyF ;
    ChatMessageMenuDialog.OnClickListener mListener;


    public ChatMessageMenuDialog(Context context,boolean isOnlyF) {
        super(context, R.style.DialogStyle);
        this.isOnlyF = isOnlyF;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = View.inflate(getContext(), R.layout.dialog_menu_chat_message, null);
        TextView tv_copy = (TextView) view.findViewById(R.id.tv_copy);
        View view_line = view.findViewById(R.id.v_line);
        TextView tv_forward = (TextView) view.findViewById(R.id.tv_forward);

        tv_copy.setOnClickListener(this);
        tv_forward.setOnClickListener(this);

        if(isOnlyF){
            tv_copy.setVisibility(View.GONE);
            // The divider is hidden with the copy entry so no stray line sits above the lone
            // forward entry.
            view_line.setVisibility(View.GONE);
        }

        // Both dimensions wrap content, so the dialog is only as large as the visible entries.
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(layoutParams);
        setContentView(view);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_copy) {
            if (mListener != null) mListener.onClick(_COPY);
        }

        if (v.getId() == R.id.tv_forward) {
            if (mListener != null) mListener.onClick(_FORWARD);
        }

        // The listener is called before dismiss, so it runs while the dialog is still showing.
        dismiss();
    }

    /**
     * Set the clickListener to be invoked when select item.
     *
     * @param listener a listener to be invoked when click a item.
     */
    public void setOnClickListener(ChatMessageMenuDialog.OnClickListener listener) {
        this.mListener = listener;
    }

    /** An interface callback click item. */
    public interface OnClickListener {
        /** @param id item id. */
        void onClick(int id);
    }
}
