/*
 * Shows a dialog where the user types a minimum and a maximum whole number and hands the pair to a
 * listener. Call hint before the dialog is first shown, because onCreate copies min and max into
 * the fields only then. On confirm, both fields are parsed back into min and max. The pair reaches
 * the listener only when min is not greater than max; otherwise the dialog stays open.
 */
package com.bradarel.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import com.bradarel.R;
import com.bradarel.activity.utils.InputMethod;
import com.bradarel.utils.DimensionUtils;

public class SyncLimitDialog extends LanguageDialog implements View.OnClickListener {

	private OnInputListener mListener;

	private int min, max;
	private EditText txt_input_min, txt_input_max;

	public SyncLimitDialog(Context context) {
		super(context, R.style.DialogStyle);
		setCanceledOnTouchOutside(true);
		setCancelable(true);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		int width = getContext().getResources().getDisplayMetrics().widthPixels
				- DimensionUtils.dp2px(60, getContext());

		View view = View.inflate(getContext(), R.layout.dialog_sync_limit, null);
		view.setMinimumWidth(width);

		txt_input_min = view.findViewById(R.id.txt_input_min);
		txt_input_max = view.findViewById(R.id.txt_input_max);

		view.findViewById(R.id.dialog_negative).setOnClickListener(this);
		view.findViewById(R.id.dialog_positive).setOnClickListener(this);

		// Zero or negative values leave the field empty, so hint(0, 0) shows two blank inputs.
		if (min > 0) {
			txt_input_min.setText(String.valueOf(min));
			txt_input_min.setSelection(txt_input_min.length());
		}
		if (max > 0) {
			txt_input_max.setText(String.valueOf(max));
		}

		Window window = getWindow();
		if (window != null) {
			window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		}

		setContentView(view);

		if (window != null) {
			WindowManager.LayoutParams params = window.getAttributes();
			params.width = width;
			params.height = WindowManager.LayoutParams.WRAP_CONTENT;
			window.setAttributes(params);
		}

		// Focus and the soft keyboard are requested after a short delay rather than at once.
		txt_input_min.postDelayed(new Runnable() {
			@Override
			public void run() {
				txt_input_min.requestFocus();
				InputMethod.show(txt_input_min, getContext());
			}
		}, 200);

	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.dialog_negative) {
			dismiss();
		} else if (v.getId() == R.id.dialog_positive) {
			try {
				// An empty field counts as "0", so a blank maximum with minimum 5 gives 5 > 0 and
				// the dialog stays open.
				String text_min = TextUtils.isEmpty(txt_input_min.getText()) ? "0" :
						txt_input_min.getText().toString();
				String text_max = TextUtils.isEmpty(txt_input_max.getText()) ? "0" :
						txt_input_max.getText().toString();
				// Text that is not a number, or is beyond int range, throws here. The catch below
				// keeps the dialog open. If min parses but max fails, min has already been
				// overwritten.
				min = Integer.valueOf(text_min);
				max = Integer.valueOf(text_max);

				// An invalid range returns without dismissing, so the user can correct it. The
				// fields still hold the rejected values.
				if(min > max) return;

				if (mListener != null) {
					// The listener receives this dialog along with the values and is called before
					// dismiss.
					mListener.onInput(this, min, max);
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
		void onInput(Dialog dialog, int min, int max);
	}
}
