/*
 * Shows a RotateLoading spinner and an optional message in a dialog that cannot be cancelled. The
 * message must be set before the dialog is first shown, because it is only read in onCreate.
 */
package com.bradarel.widget.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.bradarel.R;
import com.bradarel.widget.RotateLoading;

/**
 * 加载弹窗.
 */
public class LoadDialog extends ClouDocDialog {

    /**
     * 加载提示.
     */
    private String mText;

    public LoadDialog(Context context) {
        super(context, R.style.DialogStyle);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    /**
     * 设置加载提示语.
     *
     * @param text 加载信息.
     */
    public void setText(String text) {
        mText = text;
    }

    /**
     * 设置加载提示语.
     *
     * @param resId 加载信息文字ID.
     */
    public void setText(int resId) {
        // Resolves the string immediately through the dialog's context.
        mText = getContext().getResources().getString(resId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final View layout = View.inflate(getContext(), R.layout.dialog_loading, null);
        RotateLoading loading = layout.findViewById(R.id.progressBar);
        // The spinner animation starts as soon as the layout is built.
        loading.start();
        // With no text set, tv_text keeps its inflated content.
        if (mText != null) {
            TextView textView = layout.findViewById(R.id.tv_text);
            textView.setText(mText);
        }
        setContentView(layout);
    }
}
