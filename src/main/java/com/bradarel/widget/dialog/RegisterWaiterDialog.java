package com.bradarel.widget.dialog;

import android.app.Activity;
import android.view.View;

import com.bradarel.R;

/**
 * Tells the user that the server takes no more trial registrations for now (result -111 on the
 * verification-code request) and closes the registration screen when confirmed.
 */
public class RegisterWaiterDialog {

    private RegisterWaiterDialog() {
    }

    /** Shows the notice over the registration screen; its button finishes that screen. */
    public static PositiveDialog create(final Activity activity) {
        PositiveDialog dialog = new PositiveDialog(activity);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setMessage(R.string.register_waiter_message);
        dialog.setPositive(R.string.register_waiter_positive);
        dialog.setOnPositiveListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.finish();
            }
        });
        dialog.show();
        return dialog;
    }
}
