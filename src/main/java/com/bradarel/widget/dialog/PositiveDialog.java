/*
 * Centered message dialog with a single confirm button. The setters only store values, and
 * onCreate reads them once to fill the message and button, so they take effect only if called
 * before the dialog is first shown. Every click handled by onClick closes the dialog, after
 * running the positive listener when the button was tapped.
 */
package com.bradarel.widget.dialog;

import android.content.Context;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.bradarel.R;
import com.bradarel.utils.DimensionUtils;

public class PositiveDialog extends ClouDocDialog implements View.OnClickListener {
    /**
     * In onCreate, a non-zero resource id takes precedence over the matching CharSequence field.
     */
    int      message_resId;            // 消息字符
    int      positive_resId;           // 肯定按钮字符
    CharSequence message;              // 消息字符
    CharSequence positive;             // 肯定按钮字符
    /**
     * 0 means unset, and the button then keeps the layout's color.
     */
    int      positive_textColor;       // 肯定按钮字体颜色
    View.OnClickListener positiveListener; // 肯定按钮点击监听器

    public PositiveDialog(Context context) {
        super(context, R.style.DialogStyle);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context c = getContext();
        // Screen width minus 80 dp, as converted by DimensionUtils.dp2px; applied both as the
        // view's minimum width and as the window width.
        int dWidth = c.getResources().getDisplayMetrics().widthPixels - DimensionUtils.dp2px(80, c);
        View view = LayoutInflater.from(c).inflate(R.layout.dialog_message_positive, null);
        view.setMinimumWidth(dWidth);

        TextView tvMessage = view.findViewById(R.id.dialog_message);
        TextView tvPositive = view.findViewById(R.id.dialog_positive);
        if (0 != message_resId) {
            tvMessage.setText(message_resId);
        } else if (null != message) {
            tvMessage.setText(message);
        }
        if (0 != positive_resId) {
            tvPositive.setText(positive_resId);
        } else if (null != positive) {
            tvPositive.setText(positive);
        } else {
            // Falls back to the app's default positive label when neither a resource nor text was
            // given.
            tvPositive.setText(R.string.dialog_positive);
        }
        if (0 != positive_textColor) {
            tvPositive.setTextColor(positive_textColor);
        }
        // Lets links in the message text respond to taps.
        tvMessage.setMovementMethod(LinkMovementMethod.getInstance());
        tvPositive.setOnClickListener(this);
        setContentView(view);
        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = dWidth;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(lp);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.dialog_positive) {
            if (null != positiveListener) {
                positiveListener.onClick(v);
            }
        }
        dismiss();
    }

    public void setMessage(int resId) {
        this.message_resId = resId;
    }

    public void setMessage(CharSequence message) {
        this.message = message;
    }

    public void setPositive(int resId) {
        this.positive_resId = resId;
    }

    public void setPositive(CharSequence positive) {
        this.positive = positive;
    }

    public void setPositiveTextColor(int color) {
        this.positive_textColor = color;
    }

    public void setOnPositiveListener(View.OnClickListener listener) {
        this.positiveListener = listener;
    }
}
