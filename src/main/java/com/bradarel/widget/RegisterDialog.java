/*
 * Shows an account, a password and a formatted time in a dialog that the user closes with its
 * single button. Call `set` before the dialog is first shown, because `onCreate` copies the stored
 * values into the text views once.
 */
package com.bradarel.widget;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.bradarel.R;
import com.bradarel.utils.TimeUtils;

import java.util.Date;

public class RegisterDialog extends LanguageDialog implements View.OnClickListener {
    private String mAccount;
    private String mPassword;
    private String mTime;

    public RegisterDialog(Context context) {
        super(context, R.style.DialogStyle);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
    }

    /**
     * `time` is turned into a `Date`, so it is taken as milliseconds since the epoch. It is
     * formatted right away, and only the string is kept.
     */
    public void set(String account, String password, long time) {
        mAccount = account;
        mPassword = password;
        mTime = TimeUtils.formatYearDayTimeSecond(new Date(time));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View v = LayoutInflater.from(getContext()).inflate(R.layout.dialog_register, null);
        TextView tv_a = (TextView) v.findViewById(R.id.tv_a);
        TextView tv_p = (TextView) v.findViewById(R.id.tv_p);
        TextView tv_t = (TextView) v.findViewById(R.id.tv_t);
        TextView positive = (TextView) v.findViewById(R.id.dialog_positive);

        // Each value is inserted into its own format string, so the wording around it comes from
        // the string resources.
        tv_a.setText(getContext().getString(R.string.dialog_msg_register_a, mAccount));
        tv_p.setText(getContext().getString(R.string.dialog_msg_register_p, mPassword));
        tv_t.setText(getContext().getString(R.string.dialog_msg_register_t, mTime));
        positive.setOnClickListener(this);
        setContentView(v);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.dialog_positive) {
            dismiss();
        }
    }
}
