/*
 * Shows a confirmation dialog with a remind toggle, a negative button and a positive button, sized
 * to the screen width less a 50 dp margin. Tapping the remind text flips its selected state and
 * saves the inverse as the remind setting through BasicConfig, and the dialog stays open. Either
 * button closes the dialog, and the positive button first calls the listener from
 * setOnPositiveListener.
 */
package com.bradarel.widget;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.bradarel.R;
import com.bradarel.config.BasicConfig;
import com.bradarel.utils.DimensionUtils;

public class CLDDialog extends ClouDocDialog implements View.OnClickListener {
    TextView tv_remind;
    View.OnClickListener positiveListener;

    public CLDDialog(Context context) {
        super(context, R.style.DialogStyle);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int screenWidth = getContext().getResources().getDisplayMetrics().widthPixels;
        // The width is the screen width minus dp2px(50); if that gives 150 on a 1080-pixel screen,
        // the dialog is 930 pixels wide.
        int dialogWidth = screenWidth - DimensionUtils.dp2px(50, getContext());

        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_cld, null);
        // The same width is also written into the window attributes below, because the minimum
        // width alone does not size the dialog window.
        view.setMinimumWidth(dialogWidth);

        tv_remind = (TextView) view.findViewById(R.id.tv_remind);
        TextView negative = (TextView) view.findViewById(R.id.dialog_negative);
        TextView positive = (TextView) view.findViewById(R.id.dialog_positive);

        tv_remind.setOnClickListener(this);
        negative.setOnClickListener(this);
        positive.setOnClickListener(this);

        // The content must be set before the window attributes are changed so that the inflated
        // view is in place when the width is applied.
        setContentView(view);

        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            layoutParams.width = dialogWidth;
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(layoutParams);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_remind) {
            // A selected state means do not remind, so selecting stores false and deselecting
            // stores true.
            if (tv_remind.isSelected()) {
                tv_remind.setSelected(false);
                BasicConfig.setCLDRemind(true, getContext());
            } else {
                tv_remind.setSelected(true);
                BasicConfig.setCLDRemind(false, getContext());
            }
            // Returns early so a toggle tap never reaches dismiss().
            return;
        }

        if (v.getId() == R.id.dialog_positive) {
            if (positiveListener != null) {
                positiveListener.onClick(v);
            }
        }

        // Runs for both buttons, so the negative button only closes the dialog.
        dismiss();
    }

    /** Set the listener to be invoked when select positive button. */
    public void setOnPositiveListener(View.OnClickListener listener) {
        this.positiveListener = listener;
    }
}
