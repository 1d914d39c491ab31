package com.bradarel.widget.dialog;

import android.app.Activity;

import com.bradarel.R;

/**
 * Tells the user that the server made too many trial accounts for now (result -111), so the
 * registration has to wait.
 */
public final class RegisterWaiterDialog {
    private RegisterWaiterDialog() {
    }

    public static void create(Activity activity) {
        MessageDialog dialog = new MessageDialog(activity);
        dialog.setMessage(R.string.register_waiter);
        dialog.setPositive(R.string.register_stay);
        dialog.show();
    }
}
