/*
 * Collects an email address and an optional comment and passes them to the listener set through
 * onInputListener. Both buttons first run the same checks on the trimmed address. The add button
 * then reports and closes. The continue button reports, clears both fields and stays open, so one
 * dialog can report several addresses.
 */
package com.bradarel.widget.dialog;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import com.bradarel.R;
import com.bradarel.activity.utils.InputMethod;
import com.bradarel.utils.DimensionUtils;

/**
 * @desc :  设置邮箱
 */

public class SigningEmailDialog extends ClouDocDialog implements View.OnClickListener {

    private OnInputListener mListener;
    private EditText txt_mail;
    private EditText txt_comment;

    public SigningEmailDialog(Context context) {
        super(context, R.style.DialogStyle);
        setCanceledOnTouchOutside(true);
        setCancelable(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View view = View.inflate(getContext(), R.layout.dialog_signing_mail, null);
        // At least the screen width less 80sp, leaving a margin at the sides.
        view.setMinimumWidth(getContext().getResources().getDisplayMetrics().widthPixels - DimensionUtils.sp2px(80, getContext()));

        txt_mail = view.findViewById(R.id.txt_mail);
        txt_comment = view.findViewById(R.id.txt_comment);

        view.findViewById(R.id.tv_add).setOnClickListener(this);
        view.findViewById(R.id.tv_continue).setOnClickListener(this);

        Window window = getWindow();
        if (window != null) {
            // Transparent window background, so only the layout's own background shows.
            window.setBackgroundDrawable(new ColorDrawable(0x00000000));
        }

        setContentView(view);

        // After a 200 ms delay the address field takes focus and the soft keyboard is shown for
        // it.
        txt_mail.postDelayed(() -> {
            txt_mail.requestFocus();
            InputMethod.show(txt_mail, getContext());
        }, 200);
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();

        String mail = txt_mail.getText().toString().trim();
        String comment = txt_comment.getText().toString().trim();

        // An empty address shows a prompt and reports nothing, whichever button was pressed.
        if (mail.length() == 0) {
            Toast.makeText(getContext(), R.string.signing_message_11, Toast.LENGTH_SHORT).show();
            return;
        }

        // Only checks that '@' exists and is not the first character: "a@b" passes (index 1),
        // while "@b" (index 0) and "ab" (-1) are rejected. The text after '@' is not checked.
        if (mail.indexOf("@") < 1) {
            Toast.makeText(getContext(), R.string.signing_message_10, Toast.LENGTH_SHORT).show();
            return;
        }

        if (id == R.id.tv_add) {
            if (mListener != null) {
                mListener.onInput(mail, comment);
            }

            dismiss();
            return;
        }

        if (id == R.id.tv_continue) {
            if (mListener != null) {
                mListener.onInput(mail, comment);
            }

            // Clearing and refocusing lets the user type the next address without reopening; the
            // keyboard is not shown again here.
            txt_mail.setText(null);
            txt_comment.setText(null);
            txt_mail.requestFocus();
        }
    }

    /**
     * Returns this so setting the listener can be chained.
     */
    public SigningEmailDialog onInputListener(OnInputListener listener) {
        mListener = listener;
        return this;
    }

    public interface OnInputListener {

        void onInput(String email, String comment);
    }
}
