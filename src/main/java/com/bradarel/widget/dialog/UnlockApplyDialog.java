/*
 * Shows a message with a single back button and then tells the listener the dialog was closed. The
 * message must be given through setText before the dialog is first shown; without it, the layout's
 * own text stays. The back key and outside taps are disabled, so the back button is the only way
 * out.
 */
package com.bradarel.widget.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.bradarel.R;
import com.bradarel.utils.DimensionUtils;

public class UnlockApplyDialog extends ClouDocDialog implements View.OnClickListener {

    private CharSequence mText;

    private OnCloseListener mListener;

    public UnlockApplyDialog(Context context) {
        super(context, R.style.DialogStyle);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View view = View.inflate(getContext(), R.layout.dialog_appley_success, null);
        view.setMinimumWidth(DimensionUtils.sp2px(260f, getContext()));

        TextView tv_msg_msg = view.findViewById(R.id.tv_message_msg);
        if (mText != null) {
            tv_msg_msg.setText(mText);
        }

        view.findViewById(R.id.tv_back).setOnClickListener(this);
        setContentView(view);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_back) {
            // Dismiss is requested first and close is called after it.
            dismiss();
            if (mListener != null) {
                mListener.close();
            }
        }
    }

    public void setText(CharSequence text) {
        mText = text;
    }

    /**
     * Stores the listener that is called after the back button closes the dialog.
     */
    public void OnCloseListener(OnCloseListener listener) {
        mListener = listener;
    }

    public interface OnCloseListener {
        void close();
    }
}
