/*
 * Bottom-anchored action menu for one chat message. The constructor flags decide which of the
 * copy, save and preview rows are made visible, and the view is stretched to the full screen
 * width. Each tap becomes one of the _COPY, _FORWARD, _SAVE or _PREVIEW codes for the registered
 * listener, and then the dialog closes. The listener can be set at any time before a tap, because
 * it is read only inside onClick.
 */
package com.bradarel.widget;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.bradarel.R;

public class ChatMessageDialog extends LanguageDialog implements View.OnClickListener {
    /**
     * These codes are passed to OnClickListener.onClick to identify which row was tapped.
     */
    public static final int _COPY = 1;
    public static final int _FORWARD = 2;
    public static final int _SAVE = 3;
    public static final int _PREVIEW = 4;

    private ChatMessageDialog.OnClickListener mListener;
    private boolean mCopy;
    private boolean mSave;
    private boolean mPreview;

    public ChatMessageDialog(Context context, boolean copy, boolean save, boolean preview) {
        super(context, R.style.DialogBottomStyle);
        mCopy = copy;
        mSave = save;
        mPreview = preview;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = View.inflate(getContext(), R.layout.dialog_menu_chat_message, null);
        // Setting the minimum width to the screen width, together with the MATCH_PARENT window
        // width below, makes the sheet span the whole display.
        view.setMinimumWidth(getContext().getResources().getDisplayMetrics().widthPixels);

        // The copy, save and preview rows are shown only when their flag is true; otherwise they
        // keep whatever visibility the layout gives them.
        if (mCopy) view.findViewById(R.id.layout_menu_copy).setVisibility(View.VISIBLE);
        if (mSave) view.findViewById(R.id.layout_menu_save).setVisibility(View.VISIBLE);
        if (mPreview) view.findViewById(R.id.layout_menu_preview).setVisibility(View.VISIBLE);
        view.findViewById(R.id.tv_forward).setOnClickListener(this);
        view.findViewById(R.id.tv_copy).setOnClickListener(this);
        view.findViewById(R.id.tv_save).setOnClickListener(this);
        view.findViewById(R.id.tv_preview).setOnClickListener(this);
        view.findViewById(R.id.tv_cancel).setOnClickListener(this);

        Window window = getWindow();
        if (null != window) {
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            lp.gravity = Gravity.BOTTOM;
            window.setAttributes(lp);
        }
        setContentView(view);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tv_copy) {
            if (null != mListener) mListener.onClick(_COPY);
        }
        if (id == R.id.tv_forward) {
            if (null != mListener) mListener.onClick(_FORWARD);
        }
        if (id == R.id.tv_save) {
            if (null != mListener) mListener.onClick(_SAVE);
        }
        if (id == R.id.tv_preview) {
            if (null != mListener) mListener.onClick(_PREVIEW);
        }
        dismiss();
    }

    public void setOnClickListener(ChatMessageDialog.OnClickListener listener) {
        mListener = listener;
    }

    public interface OnClickListener {
        void onClick(int position);
    }
}
