/*
 * Shows a two-button confirmation dialog whose message, button labels, button colors and scrolling
 * are set through setters before it is shown. onCreate reads those fields once to fill the layout
 * and sizes the window to the screen width minus a margin. A tap on either button calls the
 * matching OnItemClickListener method and then dismisses the dialog. showDelayed() schedules
 * show() on the calling thread's Looper.
 */
package com.bradarel.widget.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.bradarel.R;
import com.bradarel.utils.DimensionUtils;

public class MessageDialog extends ClouDocDialog implements View.OnClickListener {

    /**
     * A string resource id; when nonzero it wins over the CharSequence message in onCreate.
     */
    private int messageRes;
    private CharSequence message;

    private boolean mScrolling;
    /**
     * 0 means unset for this and the other int fields: labels fall back to dialog_negative and
     * dialog_positive, and colors keep the layout's own.
     */
    private int mNegative;
    private int mNegativeColor;
    private int mPositiveColor;
    private int mPositive;
    /**
     * Kept as an Activity so showDelayed can check isFinishing and isDestroyed before showing.
     */
    private final Activity mContext;
    private OnItemClickListener mListener;

    public MessageDialog(Activity context) {
        super(context, R.style.DialogStyle);
        mContext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
        // The dialog is the screen width minus 60 dp. For example, 1080 px minus a 180 px margin
        // (60 dp at density 3) gives 900 px, used both as the content's minimum width and as the
        // window width.
        int width = dm.widthPixels - DimensionUtils.dp2px(60, mContext);
        View contentView = View.inflate(mContext, R.layout.dialog_message, null);
        contentView.setMinimumWidth(width);

        TextView textMessage = contentView.findViewById(R.id.dialog_message);
        TextView textNegative = contentView.findViewById(R.id.dialog_negative);
        TextView textPositive = contentView.findViewById(R.id.dialog_positive);

        // Setters called after the first show are not applied, since these fields are only read
        // here during creation.
        if (messageRes != 0) {
            textMessage.setText(messageRes);
        } else if (message != null) {
            textMessage.setText(message);
        }

        if (mNegative != 0) {
            textNegative.setText(mNegative);
        } else {
            textNegative.setText(R.string.dialog_negative);
        }

        if (mNegativeColor != 0) {
            textNegative.setTextColor(mNegativeColor);
        }

        if (mPositive != 0) {
            textPositive.setText(mPositive);
        } else {
            textPositive.setText(R.string.dialog_positive);
        }

        if (mPositiveColor != 0) {
            textPositive.setTextColor(mPositiveColor);
        }

        // Needed so that a message longer than the view can be scrolled inside the TextView.
        if (mScrolling) {
            textMessage.setMovementMethod(ScrollingMovementMethod.getInstance());
        }

        textNegative.setOnClickListener(this);
        textPositive.setOnClickListener(this);

        setContentView(contentView);

        Window dialogWindow = getWindow();
        if (dialogWindow != null) {
            WindowManager.LayoutParams p = dialogWindow.getAttributes();
            p.width = width;
            p.height = WindowManager.LayoutParams.WRAP_CONTENT;
            // Applied after setContentView, so the window's fixed width and wrap-content height
            // take effect on the created window.
            dialogWindow.setAttributes(p);
        }
    }

    @Override
    public void onClick(View v) {
        // Only the two buttons are registered, and each click notifies the listener first and then
        // closes the dialog.
        if (v.getId() == R.id.dialog_negative) {
            if (mListener != null) {
                mListener.onNegative();
            }
        }

        if (v.getId() == R.id.dialog_positive) {
            if (mListener != null) {
                mListener.onPositive();
            }
        }

        dismiss();
    }

    /**
     * The new Handler binds to the calling thread's Looper, so this must be called from a thread
     * that has one, normally the UI thread. The pending post is never cancelled, but the dialog is
     * not shown once the activity is finishing or destroyed.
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

    public void setMessage(int message) {
        this.messageRes = message;
    }

    public void setMessage(CharSequence message) {
        this.message = message;
    }

    public void scrolling(boolean scrolling) {
        this.mScrolling = scrolling;
    }

    public void setNegative(int negative) {
        mNegative = negative;
    }

    public void setNegativeColor(int negativeColor) {
        this.mNegativeColor = negativeColor;
    }

    public void setPositive(int positive) {
        mPositive = positive;
    }

    public void setPositiveColor(int positiveColor) {
        this.mPositiveColor = positiveColor;
    }

    /**
     * Named like the interface; it only stores the listener, which may be null, in which case
     * buttons just dismiss.
     */
    public void OnItemClickListener(OnItemClickListener listener) {
        mListener = listener;
    }

    /**
     * MessageDialog listener.
     */
    public interface OnItemClickListener {
        void onNegative();

        void onPositive();
    }
}
