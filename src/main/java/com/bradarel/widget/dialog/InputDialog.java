/*
 * Provides a text input dialog configured through chained setters before show, with the views
 * built from those values in onCreate. The positive button passes the original text and the typed
 * text to OnInputListener but does not close the dialog, so the listener decides when to dismiss.
 * The negative button only dismisses. In filename mode a message lists the forbidden characters
 * and OnTextFilter rejects any insertion containing one. Dismissing schedules the soft keyboard to
 * hide half a second later.
 */
package com.bradarel.widget.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.bradarel.R;
import com.bradarel.activity.utils.InputMethod;
import com.bradarel.utils.DimensionUtils;

public class InputDialog extends ClouDocDialog implements View.OnClickListener, DialogInterface.OnDismissListener {

    /**
     * Characters forbidden in file names; used both in the message text and, as a plain character
     * list rather than a pattern, by OnTextFilter.
     */
    static final String regex = "/:*?\"<>|\\";
    /**
     * 弹窗标题.
     */
    private String mTitle;
    /**
     * 默认显示文本.
     */
    private CharSequence mText;
    /**
     * 输入框类型.
     */
    private int mInputType;
    /**
     * 最大输入长度.
     */
    private int mMaxLength;
    /**
     * 是否限制为文件名.
     */
    private boolean mFileNameLimit;
    /**
     * 输入框.
     */
    private EditText txt_input;
    /**
     * 输入监听.
     */
    private OnInputListener mListener;

    public InputDialog(Context context) {
        super(context, R.style.DialogStyle);
        setCanceledOnTouchOutside(true);
        setCancelable(true);
        setOnDismissListener(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int width = getContext().getResources().getDisplayMetrics().widthPixels;
        // Leaves a horizontal margin of 80 units, converted with sp2px, off the screen width.
        width -= DimensionUtils.sp2px(80, getContext());

        @SuppressLint("InflateParams")
        View layout = View.inflate(getContext(), R.layout.dialog_input, null);
        layout.setMinimumWidth(width);

        TextView tv_title = layout.findViewById(R.id.tv_title);
        TextView tv_message = layout.findViewById(R.id.tv_message);
        txt_input = layout.findViewById(R.id.txt_input);
        layout.findViewById(R.id.dialog_negative).setOnClickListener(this);
        layout.findViewById(R.id.dialog_positive).setOnClickListener(this);
        if (mTitle != null) tv_title.setText(mTitle);
        if (mText != null) {
            txt_input.setText(mText);
            // Places the cursor after the prefilled text so that typing appends to it.
            txt_input.setSelection(mText.length());
        }
        // 0 means unset and keeps the layout's own input type.
        if (mInputType != 0) txt_input.setInputType(mInputType);
        // The length filter is combined with the character filter when filename mode is on, so
        // maxLength still applies then.
        if (mMaxLength > 0) txt_input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(mMaxLength)});
        if (mFileNameLimit) {
            // The forbidden characters are inserted into the message string resource.
            String message = getContext().getString(R.string.doc_create_message, regex);
            tv_message.setText(message);
            tv_message.setVisibility(View.VISIBLE);
            // The length filter runs first, then the forbidden-character check.
            txt_input.setFilters(mMaxLength > 0
                    ? new InputFilter[]{new InputFilter.LengthFilter(mMaxLength), new OnTextFilter()}
                    : new InputFilter[]{new OnTextFilter()});
        }

        Window window = getWindow();
        if (window != null) {
            // A transparent window background means only the layout's own drawing is visible.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        setContentView(layout);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.dialog_negative) {
            dismiss();
        } else if (v.getId() == R.id.dialog_positive) {
            if (mListener != null) {
                CharSequence input = txt_input.getText();
                // Empty input is ignored and the dialog stays open; input is not trimmed, so a
                // single space counts.
                if (input.length() == 0) return;
                // mText is the prefilled value set through hint, or null if none was given.
                mListener.onInput(this, mText, input);
            }
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        @SuppressLint("RestrictedApi")
        View view = getWindow().getDecorView();
        if (view != null) {
            // The 500 ms delay lets the window close before the keyboard is hidden through the
            // decor view.
            view.postDelayed(() -> InputMethod.hide(view, getContext()), 500);
        }
    }

    public InputDialog title(String title) {
        mTitle = title;
        return this;
    }

    /**
     * Sets the prefilled, editable text, which is later passed back to OnInputListener as its hint
     * argument.
     */
    public InputDialog hint(CharSequence hint) {
        mText = hint;
        return this;
    }

    public InputDialog inputType(int inputType) {
        mInputType = inputType;
        return this;
    }

    public InputDialog maxLength(int length) {
        mMaxLength = length;
        return this;
    }

    public InputDialog filename(boolean fileName) {
        mFileNameLimit = fileName;
        return this;
    }

    public InputDialog onInputListener(OnInputListener listener) {
        mListener = listener;
        return this;
    }

    public interface OnInputListener {
        void onInput(Dialog dialog, CharSequence hint, CharSequence input);
    }

    /**
     * Rejects a whole insertion if any of its characters is forbidden, e.g. pasting "a/b" inserts
     * nothing while "ab" passes; returning null keeps the source unchanged.
     */
    private static class OnTextFilter implements InputFilter {
        /**
         * Built once per filter instance from the forbidden-character string.
         */
        char[] mFilter = regex.toCharArray();

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            int length = source.length();
            if (length > 0) {
                char charAt;
                for (int i = 0; i < length; i++) {
                    charAt = source.charAt(i);
                    for (char c : mFilter) {
                        if (charAt == c) return "";
                    }
                }
            }
            return null;
        }
    }
}
