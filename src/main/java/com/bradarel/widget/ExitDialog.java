/*
 * A bottom-anchored dialog offers three choices: cancel, log out through LoginOut, or exit the app
 * through ClouDoc and finish the host Activity. The LanguageDialog constructor applies the saved
 * language before the layout is inflated. Every click closes the dialog.
 */
package com.bradarel.widget;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.bradarel.ClouDoc;
import com.bradarel.R;
import com.bradarel.webservice.LoginOut;

/**
 * 退出会话Dialog.
 */
public class ExitDialog extends LanguageDialog implements View.OnClickListener {

	private Activity mContext;

	public ExitDialog(Activity context) {
		super(context, R.style.DialogBottomStyle);
		mContext = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		View content = View.inflate(mContext, R.layout.dialog_exit, null);
		// The minimum width is set to the full screen width in pixels so the bottom sheet spans
		// the screen.
		content.setMinimumWidth(mContext.getResources().getDisplayMetrics().widthPixels);

		TextView btn_logout = content.findViewById(R.id.tv_login_out);
		TextView ext_login_out = content.findViewById(R.id.tv_exit);

		content.findViewById(R.id.tv_cancel).setOnClickListener(this);
		btn_logout.setOnClickListener(this);
		ext_login_out.setOnClickListener(this);

		Window window = getWindow();
		if (window != null) {
			WindowManager.LayoutParams params = window.getAttributes();
			params.gravity = Gravity.BOTTOM;
			// Setting gravity alone only edits the params object, so onWindowAttributesChanged
			// pushes it to the window; with no window the dialog keeps its default position.
			onWindowAttributesChanged(params);
		}

		setContentView(content);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.tv_login_out) {
			LoginOut.execute(mContext);

		} else if (v.getId() == R.id.tv_exit) {
			// The exit call runs before the host Activity is finished. dismiss() below still runs
			// for this dialog.
			ClouDoc.exit(mContext);
			mContext.finish();
		}

		// This is reached for every button, including cancel, so every choice closes the dialog.
		dismiss();
	}
}
