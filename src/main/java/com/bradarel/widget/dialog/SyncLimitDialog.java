/*
 * Asks for a lower and an upper whole-number limit and reports them to the listener when they form
 * a valid range. hint must be called before the dialog is first shown to prefill the two fields,
 * because onCreate reads min and max. The positive button parses both fields, treating an empty
 * field as 0. It reports and closes only when min is not above max; otherwise the dialog stays
 * open.
 */
package com.bradarel.widget.dialog;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import com.bradarel.R;
import com.bradarel.activity.utils.InputMethod;
import com.bradarel.utils.DimensionUtils;

public class SyncLimitDialog extends ClouDocDialog implements View.OnClickListener {

    private int min, max;
    private EditText txt_input_min;
    private EditText txt_input_max;
    private OnInputListener mListener;

    public SyncLimitDialog(Context context) {
        super(context, R.style.DialogStyle);
        setCanceledOnTouchOutside(true);
        setCancelable(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Screen width less 60dp; used both as the view's minimum width and as the window width
        // below.
        int width = getContext().getResources().getDisplayMetrics().widthPixels - DimensionUtils.dp2px(60f, getContext());

        View view = View.inflate(getContext(), R.layout.dialog_sync_limit, null);
        view.setMinimumWidth(width);

        txt_input_min = view.findViewById(R.id.txt_input_min);
        txt_input_max = view.findViewById(R.id.txt_input_max);

        view.findViewById(R.id.dialog_negative).setOnClickListener(this);
        view.findViewById(R.id.dialog_positive).setOnClickListener(this);

        // Only values above 0 are prefilled, so a hint of 0 leaves its field empty. The cursor is
        // put after the prefilled minimum.
        if (min > 0) {
            txt_input_min.setText(String.valueOf(min));
            txt_input_min.setSelection(txt_input_min.length());
        }
        if (max > 0) {
            txt_input_max.setText(String.valueOf(max));
        }

        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(0x00000000));
        }

        setContentView(view);

        // Window size is applied after setContentView, at the computed width, with height
        // following content.
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = width;
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            window.setAttributes(params);
        }

        txt_input_min.postDelayed(() -> {
            txt_input_min.requestFocus();
            InputMethod.show(txt_input_min, getContext());
        }, 200);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.dialog_negative) {
            dismiss();
            return;
        }

        if (v.getId() == R.id.dialog_positive) {
            try {
                // An empty field counts as 0; with both fields empty, 0 and 0 pass the range
                // check.
                String _min = TextUtils.isEmpty(txt_input_min.getText()) ? "0" : txt_input_min.getText().toString();
                String _max = TextUtils.isEmpty(txt_input_max.getText()) ? "0" : txt_input_max.getText().toString();

                // Text that is not a whole number, or is out of int range, makes parseInt throw;
                // the catch below logs it and the dialog stays open. min and max keep the last
                // parsed values even when the range is then rejected.
                min = Integer.parseInt(_min);
                max = Integer.parseInt(_max);

                // 两次输入的值有问题
                if (min > max) {
                    // For example min 10 and max 5 stop here with no message and the dialog open;
                    // equal values such as 5 and 5 pass.
                    return;
                }

                if (mListener != null) {
                    mListener.onInput(min, max);
                }
                dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    public void hint(int min, int max) {
        this.min = min;
        this.max = max;
    }

    public void setOnInputListener(OnInputListener listener) {
        mListener = listener;
    }

    public interface OnInputListener {

        void onInput(int min, int max);
    }
}
