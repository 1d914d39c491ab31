/*
 * Shows a resend prompt with a message and negative and positive buttons. The message comes from a
 * resource id or from text set before the dialog is shown. Either button calls its optional
 * listener and then closes the dialog.
 */
package com.bradarel.widget;

import android.content.Context;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.bradarel.R;

public class ChatResendDialog extends ClouDocDialog implements View.OnClickListener {

    /**
     * Used only when message_resId is 0.
     */
    CharSequence message ;
    /**
     * A nonzero resource id takes priority over the text message.
     */
    int message_resId ;
    View.OnClickListener negativeListener;
    View.OnClickListener positiveListener;

    public ChatResendDialog(Context context) {
        super(context, R.style.DialogStyle);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int   screenWidth = getContext().getResources().getDisplayMetrics().widthPixels;

        View v = LayoutInflater.from(getContext()).inflate(R.layout.dialog_chat_resend, null);
        // The minimum width is 80% of the screen width; a 1080-pixel screen gives (int) 864.0 =
        // 864.
        v.setMinimumWidth((int) (screenWidth * 0.8));

        TextView tv_message = (TextView) v.findViewById(R.id.dialog_message);
        TextView negative = (TextView) v.findViewById(R.id.dialog_negative);
        TextView positive = (TextView) v.findViewById(R.id.dialog_positive);

        // The message is read only here, so setMessage calls made after the dialog is created do
        // not change the text shown.
        if (message_resId != 0) {
            tv_message.setText(message_resId);
        } else {
            // With neither source set, the text from the layout stays as it is.
            if (message != null) tv_message.setText(message);
        }
        // LinkMovementMethod makes links in the message clickable.
        tv_message.setMovementMethod(LinkMovementMethod.getInstance());

        negative.setOnClickListener(this);
        positive.setOnClickListener(this);

        setContentView(v);
    }

    /**
     * Set the message to display contents.
     *
     * @param resId to used as contents.
     */
    public void setMessage(int resId) {
        // Stores only the id; onCreate later picks it over any text message.
        this.message_resId = resId;
    }

    /**
     * Set the message to display contents.
     *
     * @param message to used as contents.
     */
    public void setMessage(CharSequence message) {
        this.message = message;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.dialog_negative) {
            if (negativeListener != null) {
                negativeListener.onClick(v);
            }
        }

        if (v.getId() == R.id.dialog_positive) {
            if (positiveListener != null) {
                positiveListener.onClick(v);
            }
        }

        // Runs for both buttons, after the matching listener if one is set.
        dismiss();
    }

    /** Set the listener to be invoked when select negative button. */
    public void setOnNegativeListener(View.OnClickListener listener) {
        this.negativeListener = listener;
    }

    /** Set the listener to be invoked when select positive button. */
    public void setOnPositiveListener(View.OnClickListener listener) {
        this.positiveListener = listener;
    }

}
