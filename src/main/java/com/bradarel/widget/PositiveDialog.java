/*
 * Shows a single-button message dialog whose text, button label, button colour and button action
 * are set through setters before it is shown. The setters only store fields, and onCreate reads
 * them once to fill the inflated views, so changes made after the dialog was first created are not
 * displayed. Any click reaching onClick runs the positive listener when the button was tapped, and
 * then dismisses.
 */
package com.bradarel.widget;

import android.content.Context;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.bradarel.R;
import com.bradarel.utils.DimensionUtils;

/**
 * 确认对话框
 */
public class PositiveDialog extends LanguageDialog implements View.OnClickListener {
    /**
     * A non-zero resource ID takes precedence over the matching CharSequence field, and 0 means
     * unset.
     */
    int message_resId;
    CharSequence message;
    int positive_resId;
    CharSequence positive;
    View.OnClickListener positiveListener;
    /**
     * 0 is treated as unset, so a fully transparent colour cannot be applied and the layout's
     * colour is kept.
     */
    int positive_textColor;

    public PositiveDialog(Context context) {
        super(context, R.style.DialogStyle);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The dialog width is the screen width less 80 dp; on a 1080-pixel-wide screen with
        // density 3 that is 1080 - 240 = 840 pixels. The value is used both as the view's minimum
        // width and as the window width.
        int width = getContext().getResources().getDisplayMetrics().widthPixels -
                DimensionUtils.dp2px(80.0F, getContext());
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_message_positive, null);
        view.setMinimumWidth(width);

        TextView message_tv = view.findViewById(R.id.dialog_message);
        TextView positive_tv = view.findViewById(R.id.dialog_positive);

        // With neither a resource nor a text set, the message keeps whatever the layout gives it.
        if (message_resId != 0) {
            message_tv.setText(message_resId);
        } else if (message != null) {
            message_tv.setText(message);
        }

        if (positive_resId != 0) {
            positive_tv.setText(positive_resId);
        } else if (positive != null) {
            positive_tv.setText(positive);
        } else {
            // Without a custom label, the button falls back to the dialog_positive string.
            positive_tv.setText(R.string.dialog_positive);
        }

        if (positive_textColor != 0) {
            positive_tv.setTextColor(positive_textColor);
        }

        // Lets link spans inside the message text respond to taps.
        message_tv.setMovementMethod(LinkMovementMethod.getInstance());

        positive_tv.setOnClickListener(this);

        setContentView(view);

        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = width;
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            window.setAttributes(params);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.dialog_positive) {
            if (positiveListener != null) {
                positiveListener.onClick(v);
            }
        }
        // Dismisses after any click reaching this listener, once the positive listener has run.
        dismiss();
    }

    /**
     * 设置提示
     *
     * @param resId 资源文件
     */
    public void setMessage(int resId) {
        this.message_resId = resId;
    }

    /**
     * 设置提示
     *
     * @param message 提示文本
     */
    public void setMessage(CharSequence message) {
        this.message = message;
    }

    /**
     * 设置按钮文本
     *
     * @param resId 资源文件
     */
    public void setPositive(int resId) {
        this.positive_resId = resId;
    }

    /**
     * 设置按钮文本
     *
     * @param text 按钮文本
     */
    public void setPositive(CharSequence text) {
        this.positive = text;
    }

    /**
     * 设置按钮文字颜色
     *
     * @param color 颜色
     */
    public void setPositiveTextColor(int color) {
        positive_textColor = color;
    }

    /**
     * 设置确定按钮事件
     *
     * @param listener 确定按钮事件
     */
    public void setOnPositiveListener(View.OnClickListener listener) {
        this.positiveListener = listener;
    }
}
