/*
 * Shows a full-width bottom sheet with log-out, exit and cancel actions. Log-out and exit each
 * start a KeepAliveLogin.Out task on the host activity, each in a different mode. Every tap,
 * cancel included, then dismisses the sheet.
 */
package com.bradarel.widget.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.bradarel.R;
import com.bradarel.core.http.KeepAliveLogin;

public class ExitDialog extends ClouDocDialog implements View.OnClickListener {

    /**
     * Kept as an Activity because the layout is inflated from it and it is passed to
     * KeepAliveLogin.Out.newInstance.
     */
    private final Activity mContext;

    public ExitDialog(final Activity context) {
        super(context, R.style.DialogBottomStyle);
        mContext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        @SuppressLint("InflateParams")
        final View layout = View.inflate(mContext, R.layout.dialog_exit, null);
        // A minimum width equal to the screen width in pixels makes the sheet span the display,
        // e.g. 1080 px on a 1080-pixel-wide screen.
        layout.setMinimumWidth(mContext.getResources().getDisplayMetrics().widthPixels);
        final TextView loginOutView = (TextView) layout.findViewById(R.id.tv_login_out);
        final TextView exitView = (TextView) layout.findViewById(R.id.tv_exit);
        layout.findViewById(R.id.tv_cancel).setOnClickListener(this);
        loginOutView.setOnClickListener(this);
        exitView.setOnClickListener(this);

        final Window window = getWindow();
        if (window != null) {
            // Gravity is applied through onWindowAttributesChanged so the window sits at the
            // bottom edge; this is skipped when there is no window.
            WindowManager.LayoutParams params = window.getAttributes();
            params.gravity = Gravity.BOTTOM;
            onWindowAttributesChanged(params);
        }
        setContentView(layout);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_login_out) {
            KeepAliveLogin.Out out = KeepAliveLogin.Out.newInstance(mContext);
            out.execute(KeepAliveLogin.Out.Model.reset_account);
        } else if (v.getId() == R.id.tv_exit) {
            KeepAliveLogin.Out out = KeepAliveLogin.Out.newInstance(mContext);
            out.execute(KeepAliveLogin.Out.Model.close_application);
        }
        // Reached for all three buttons, so cancel only dismisses while log-out and exit start
        // their task first.
        dismiss();
    }

}
