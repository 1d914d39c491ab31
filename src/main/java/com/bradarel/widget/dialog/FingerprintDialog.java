/*
 * Runs a fingerprint scan through FingerprintManagerCompat in a non-cancellable dialog and reports
 * the outcome when the dialog closes. onCreate posts mInit, which resets the prompt and starts
 * authenticate with a fresh CancellationSignal. A failed match shows an error text and reposts
 * mInit after two seconds, while success sets mResult and dismisses. onDismiss is the common exit:
 * it drops pending restarts, cancels the scan and passes mResult to the fingerprint listener.
 * Listeners should be set before show, since onCreate reads mLoginOutListener to relabel the
 * button.
 */
package com.bradarel.widget.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import androidx.core.hardware.fingerprint.FingerprintManagerCompat;
import androidx.core.os.CancellationSignal;

import com.bradarel.R;
import com.bradarel.utils.DimensionUtils;

public class FingerprintDialog extends ClouDocDialog implements View.OnClickListener, DialogInterface.OnDismissListener {

    /**
     * 主机.
     */
    private final Activity mActivity;
    /**
     * Created on the thread that constructs the dialog; mInit runs and is retried through it.
     */
    private final Handler mHandler = new Handler();
    /**
     * 取消指纹识别.
     */
    private CancellationSignal mSignal;
    /**
     * 回调接口.
     */
    private OnFingerprintListener mListener;
    /**
     * Optional; when set before the dialog is created, the positive button is relabelled as
     * log-out and a tap on it invokes this callback.
     */
    private OnLoginOutListener mLoginOutListener;
    /**
     * 识别结果.
     */
    private boolean mResult = false;
    private TextView tv_message;
    private Runnable mInit = new Runnable() {
        @Override
        public void run() {
            tv_message.setText(R.string.security_fingerprint_message_dialog);
            // Each attempt gets a new signal because a cancelled signal stays cancelled; mSignal
            // always refers to the latest attempt, so onDismiss cancels the live one.
            mSignal = new CancellationSignal();
            FingerprintManagerCompat manager = FingerprintManagerCompat.from(mActivity);
            // No crypto object, flags 0 and no handler are passed; results arrive in
            // OnFingerprintCallback.
            manager.authenticate(null, 0, mSignal, new OnFingerprintCallback(), null);
        }
    };

    public FingerprintDialog(Activity context) {
        super(context, R.style.DialogStyle);
        mActivity = context;
        // Back presses and outside taps are blocked, so the dialog closes only on a successful
        // match or a tap on the positive button.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        setOnDismissListener(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int width = getContext().getResources().getDisplayMetrics().widthPixels;
        width -= DimensionUtils.dp2px(80, getContext());
        @SuppressLint("InflateParams")
        View layout = View.inflate(getContext(), R.layout.dialog_fingerprint, null);
        layout.setMinimumWidth(width);
        tv_message = layout.findViewById(R.id.tv_message_msg);
        TextView positiveView = layout.findViewById(R.id.dialog_positive);
        positiveView.setOnClickListener(this);
        if (mLoginOutListener != null) {
            positiveView.setText(R.string.security_fingerprint_loginOut);
        }
        setContentView(layout);
        mHandler.post(mInit);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.dialog_positive) {
            // The positive button always closes the dialog; mResult is still false at this point,
            // so the fingerprint listener receives false.
            dismiss();
            if (mLoginOutListener != null) {
                mLoginOutListener.onLoginOut();
            }
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Removing a pending mInit stops a delayed retry from starting a scan after the dialog is
        // gone.
        mHandler.removeCallbacks(mInit);
        if (mSignal != null) {
            mSignal.cancel();
        }
        if (mListener != null) {
            // Fires on every dismissal, with true only after onAuthenticationSucceeded has run.
            mListener.fingerprint(mResult);
        }
    }

    /**
     * Stores the callback that receives the result on dismissal.
     */
    public void OnFingerprintListener(OnFingerprintListener listener) {
        mListener = listener;
    }

    public void OnLoginOutListener(OnLoginOutListener listener) {
        mLoginOutListener = listener;
    }

    public interface OnFingerprintListener {
        void fingerprint(boolean result);
    }

    public interface OnLoginOutListener {
        void onLoginOut();
    }

    private class OnFingerprintCallback extends FingerprintManagerCompat.AuthenticationCallback {

        @Override
        public void onAuthenticationError(int errMsgId, CharSequence errString) {
            // Cancellation errors follow cancel calls such as the one in onDismiss, so they are
            // ignored.
            if (errMsgId == FingerprintManager.FINGERPRINT_ERROR_CANCELED) {
                return;
            }
            // On lockout the current scan is cancelled and no retry is scheduled, so the dialog
            // stays open until the positive button is tapped.
            if (errMsgId == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT) {
                if (mSignal != null) {
                    mSignal.cancel();
                }
            }
        }

        @Override
        public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {

        }

        @Override
        public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
            mResult = true;
            dismiss();
        }

        @Override
        public void onAuthenticationFailed() {
            tv_message.setText(R.string.security_fingerprint_message_dialog_fail);
            // After 2000 ms the failure text is replaced by the prompt again and a new scan starts
            // through mInit.
            mHandler.postDelayed(mInit, 2000);
        }
    }
}
