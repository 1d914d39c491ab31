/*
 * Shows a fixed-width message dialog that the user can leave only through its back view, after
 * which an optional close callback runs. onCreate reads the stored text once, so setText must be
 * called before the dialog is first shown; a later call leaves the shown message unchanged.
 */
package com.bradarel.widget;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.bradarel.R;
import com.bradarel.utils.DimensionUtils;

public class ApplySuccessDialog extends LanguageDialog implements View.OnClickListener {

    private CharSequence mText;

    private OnCloseListener mListener;

    public ApplySuccessDialog(Context context) {
        super(context, R.style.DialogStyle);
        // Neither the back key nor outside touches cancel it, so the back view is the only way
        // out.
        this.setCancelable(false);
        this.setCanceledOnTouchOutside(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View view = View.inflate(this.getContext(), R.layout.dialog_appley_success, null);
        view.setMinimumWidth(DimensionUtils.dp2px(260f, this.getContext()));

        TextView messageView = view.findViewById(R.id.tv_message_msg);
        if (mText != null) {
            messageView.setText(mText);
        }

        view.findViewById(R.id.tv_back).setOnClickListener(this);

        this.setContentView(view);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.tv_back) {
            // Dismisses first, so the callback runs with the dialog already closing.
            this.dismiss();
            if (mListener != null) {
                mListener.close();
            }
        }
    }

    public void setText(CharSequence text) {
        this.mText = text;
    }

    public void OnCloseListener(OnCloseListener listener) {
        this.mListener=listener;
    }

    public interface OnCloseListener{
        void close();
    }
}
