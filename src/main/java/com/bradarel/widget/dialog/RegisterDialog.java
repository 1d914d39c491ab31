/*
 * Shows the account, password and time of a registration in a dialog with one confirm button. set
 * must be called before the dialog is first shown, because onCreate reads the three stored fields
 * and fills each line through its format string resource.
 */
package com.bradarel.widget.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.bradarel.R;
import com.bradarel.utils.TimeUtils;

import java.util.Date;

public class RegisterDialog extends ClouDocDialog implements View.OnClickListener {

    private String mPassword;
    private String mAccount;
    private String mTime;

    public RegisterDialog(Context context) {
        super(context, R.style.DialogStyle);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
    }

    /**
     * The time is taken as milliseconds since the epoch and formatted here, when set is called;
     * onCreate only reads the stored string.
     */
    public void set(String account, String password, long time) {
        mAccount = account;
        mPassword = password;
        mTime = TimeUtils.formatYearDayTimeSecond(new Date(time));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_register, null);
        TextView tv_a = (TextView) view.findViewById(R.id.tv_a);
        TextView tv_p = (TextView) view.findViewById(R.id.tv_p);
        TextView tv_t = (TextView) view.findViewById(R.id.tv_t);
        TextView positive = (TextView) view.findViewById(R.id.dialog_positive);

        tv_a.setText(getContext().getString(R.string.dialog_msg_register_a, mAccount));
        tv_p.setText(getContext().getString(R.string.dialog_msg_register_p, mPassword));
        tv_t.setText(getContext().getString(R.string.dialog_msg_register_t, mTime));

        positive.setOnClickListener(this);
        setContentView(view);
    }

    @Override
    public void onClick(View v) {
        // The confirm button only closes the dialog; nothing is reported to the caller.
        if (v.getId() == R.id.dialog_positive) {
            dismiss();
        }
    }
}
