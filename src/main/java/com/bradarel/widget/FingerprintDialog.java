/*
 * A non-cancelable dialog runs fingerprint authentication and reports a single boolean when it
 * closes. mInit shows the prompt and starts an attempt. A failed match shows the failure text and
 * reposts mInit after 2000 ms. A success sets mResult and dismisses. onDismiss cancels any pending
 * retry and the current attempt, then passes mResult to the fingerprint listener. Both listeners
 * should be set before show(), because onCreate reads mLoginOutListener to choose the button
 * label.
 */
package com.bradarel.widget;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;
import android.support.v4.os.CancellationSignal;
import android.view.View;
import android.widget.TextView;

import com.bradarel.R;
import com.bradarel.utils.DimensionUtils;

/**
 * 指纹认证对话框.
 */
public class FingerprintDialog extends LanguageDialog implements View.OnClickListener, DialogInterface.OnDismissListener {

	private Activity mActivity;
	private OnFingerprintListener mListener;
	private OnLoginOutListener mLoginOutListener;

	private CancellationSignal mSignal;
	private Handler mHandler = new Handler();
	private TextView tv_message;

	/**
	 * This stays false unless onAuthenticationSucceeded runs, so closing through the button
	 * reports false.
	 */
	private boolean mResult = false;

	/**
	 * Each run creates a new CancellationSignal and stores it, so onDismiss and the lockout branch
	 * cancel the latest attempt.
	 */
	private Runnable mInit = new Runnable() {

		@Override
		public void run() {
			tv_message.setText(R.string.security_fingerprint_message_dialog);
			mSignal = new CancellationSignal();
			FingerprintManagerCompat manager = FingerprintManagerCompat.from(mActivity);
			manager.authenticate(null, 0, mSignal, new OnFingerprintCallback(), null);
		}
	};

	public FingerprintDialog(Activity context) {
		super(context, R.style.DialogStyle);
		// Back and outside taps cannot close the dialog. Only the button or a successful match
		// dismisses it.
		setCancelable(false);
		setCanceledOnTouchOutside(false);
		setOnDismissListener(this);

		mActivity = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The width is the screen width minus 80dp. For example, a 1080px screen at density 3
		// gives 1080 - 240 = 840px.
		int width = getContext().getResources().getDisplayMetrics().widthPixels - DimensionUtils.dp2px(80, getContext());
		View content = View.inflate(getContext(), R.layout.dialog_fingerprint, null);
		content.setMinimumWidth(width);

		tv_message = content.findViewById(R.id.tv_message_msg);
		TextView tv_positive = content.findViewById(R.id.dialog_positive);
		tv_positive.setOnClickListener(this);

		if (mLoginOutListener != null) {
			tv_positive.setText(R.string.security_fingerprint_loginOut);
		}

		setContentView(content);

		// Authentication is started through the handler instead of being called directly.
		mHandler.post(mInit);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.dialog_positive) {
			// Dismissing here also triggers onDismiss, which reports the current mResult to the
			// fingerprint listener.
			dismiss();
			if (mLoginOutListener != null) {
				mLoginOutListener.onLoginOut();
			}
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// This removes a retry still pending from onAuthenticationFailed, so no new attempt starts
		// after the dialog is gone.
		mHandler.removeCallbacks(mInit);
		if (mSignal != null) {
			mSignal.cancel();
		}

		if (mListener != null) {
			mListener.fingerprint(mResult);
		}
	}

	/**
	 * 指纹状态监听.
	 */
	private class OnFingerprintCallback extends FingerprintManagerCompat.AuthenticationCallback {

		@Override
		public void onAuthenticationError(int errMsgId, CharSequence errString) {
			// 5: 认证已取消
			if (errMsgId == 5) {
				return;
			}
			// 7: 尝试次数过多被锁定
			if (errMsgId == 7 && mSignal != null) {
				mSignal.cancel();
			}
		}

		@Override
		public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
		}

		@Override
		public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
			// The result is set before dismiss() so that onDismiss reports true.
			mResult = true;
			dismiss();
		}

		@Override
		public void onAuthenticationFailed() {
			tv_message.setText(R.string.security_fingerprint_message_dialog_fail);
			// mInit resets the prompt text and starts a fresh attempt after the delay, unless
			// onDismiss removes it first.
			mHandler.postDelayed(mInit, 2000);
		}
	}

	/**
	 * 指纹认证结果的回调.
	 *
	 * @param listener {@linkplain OnFingerprintListener}
	 */
	public void OnFingerprintListener(OnFingerprintListener listener) {
		mListener = listener;
	}

	/**
	 * 注销按钮的回调.
	 *
	 * @param listener {@linkplain OnLoginOutListener}
	 */
	public void OnLoginOutListener(OnLoginOutListener listener) {
		mLoginOutListener = listener;
	}

	/**
	 * 指纹认证监听器.
	 */
	public interface OnFingerprintListener {
		/**
		 * 指纹认证回调.
		 *
		 * @param result 认证结果
		 */
		void fingerprint(boolean result);
	}

	/**
	 * 注销登录监听器.
	 */
	public interface OnLoginOutListener {
		/**
		 * 注销登录回调.
		 */
		void onLoginOut();
	}
}
