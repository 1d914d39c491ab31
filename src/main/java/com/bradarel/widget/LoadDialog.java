package com.bradarel.widget;

import android.content.Context;

/**
 * The older generations' loading dialog: widget.dialog.LoadDialog, with setMessage for its
 * setText.
 */
public class LoadDialog extends com.bradarel.widget.dialog.LoadDialog {

    public LoadDialog(Context context) {
        super(context);
    }

    public void setMessage(int resId) {
        setText(resId);
    }
}
