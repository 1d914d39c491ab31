package com.bradarel.widget;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.bradarel.R;
import com.bradarel.utils.DimensionUtils;

/**
 * ‘MessageDialog’: [Negative] [Positive] Unified dialog.
 */
public class MessageDialog extends LanguageDialog implements View.OnClickListener {
    /**
     * Select button listener.
     */
    public interface OnItemClickListener{
        /**
         * [Negative] and [Positive] are each called at most once. The dialog dismisses itself
         * after either one.
         */
        void onNegative(); // [Negative] click.
        void onPositive(); // [Positive] click.
    }
    private OnItemClickListener mListener;
    private View.OnClickListener mNegativeListener; // [Negative] click, as a view listener.
    private View.OnClickListener mPositiveListener; // [Positive] click, as a view listener.
    private Activity mContext;
    private CharSequence message; // Confirm prompt text.
    private int messageRes;       // Confirm prompt string.
    private boolean mScrolling;   // Is the confirm prompt scrolling?
    private int mNegative;        // Cancel button string.
    private int mPositive;        // Confirm button string.
    private int mNegativeColor;   // Cancel button color.
    private int mPositiveColor;   // Confirm button color.

    public MessageDialog(Activity context) {
        super(context, R.style.DialogStyle);
        this.mContext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The dialog is the screen width minus 60dp. For example, a 1080px screen at density 3
        // gives 1080 - 180 = 900px.
        int screenWidth = mContext.getResources().getDisplayMetrics().widthPixels;
        float width = 60;
        int dp = DimensionUtils.dp2px(width, mContext);
        int dialogWidth = screenWidth - dp;

        View contentView = View.inflate(mContext, R.layout.dialog_message, null);
        contentView.setMinimumWidth(dialogWidth);
        TextView messageView = contentView.findViewById(R.id.dialog_message);
        TextView negativeView = contentView.findViewById(R.id.dialog_negative);
        TextView positiveView = contentView.findViewById(R.id.dialog_positive);

        // A string resource wins over text when both are set. A value of 0 means the resource is
        // unset.
        if (this.messageRes != 0) messageView.setText(this.messageRes);
        else if (this.message != null) messageView.setText(this.message);

        // A value of 0 means unset for the labels and colors, so the default label and the
        // layout's color apply. A fully transparent color (0) therefore cannot be chosen.
        if (mNegative != 0) negativeView.setText(mNegative);
        else negativeView.setText(R.string.dialog_negative);
        if (mNegativeColor != 0) negativeView.setTextColor(mNegativeColor);

        if (mPositive != 0) positiveView.setText(mPositive);
        else positiveView.setText(R.string.dialog_positive);
        if (mPositiveColor != 0) positiveView.setTextColor(mPositiveColor);

        if (mScrolling) messageView.setMovementMethod(ScrollingMovementMethod.getInstance());
        negativeView.setOnClickListener(this);
        positiveView.setOnClickListener(this);

        setContentView(contentView);
        // The width is set on the window after setContentView. The minimum width on the view alone
        // does not stop the window from being narrower.
        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = dialogWidth;
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            window.setAttributes(params);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.dialog_negative){
            if (this.mListener != null){
                this.mListener.onNegative();
            }
            if (this.mNegativeListener != null) this.mNegativeListener.onClick(v);
        }
        if (v.getId() == R.id.dialog_positive){
            if (this.mListener != null){
                this.mListener.onPositive();
            }
            if (this.mPositiveListener != null) this.mPositiveListener.onClick(v);
        }
        // Dismisses on any click, including when no listener is set.
        dismiss();
    }

    /**
     * Handler() binds to the calling thread's Looper, so call this from a thread with a Looper,
     * normally the UI thread. The post is not cancelled if the activity finishes before the delay
     * ends, but the dialog is then not shown.
     */
    public void showDelayed(long delayMillis) {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mContext.isFinishing() || mContext.isDestroyed()) return;
                show();
            }
        }, delayMillis);
    }

    /**
     * Every setter only stores its value. It takes effect only if called before the first show(),
     * because onCreate reads the fields once.
     */
    public void setMessage(int resId) {
        this.messageRes = resId;
    }

    public void setMessage(CharSequence string) {
        this.message = string;
    }

    public void scrolling(boolean scrolling) {
        this.mScrolling = scrolling;
    }

    public void setNegative(int resId){
        this.mNegative = resId;
    }

    public void setNegativeColor(int color){
        this.mNegativeColor = color;
    }

    public void setPositive(int resId){
        this.mPositive = resId;
    }

    public void setPositiveColor(int color){
        this.mPositiveColor = color;
    }

    public void OnItemClickListener(OnItemClickListener listener){
        this.mListener = listener;
    }

    /** The middle generation's way to hear [Negative]: a view listener given the button. */
    public void setOnNegativeListener(View.OnClickListener listener){
        this.mNegativeListener = listener;
    }

    /** The middle generation's way to hear [Positive]: a view listener given the button. */
    public void setOnPositiveListener(View.OnClickListener listener){
        this.mPositiveListener = listener;
    }
}
