/*
 * A non-cancelable success dialog turns each of its three buttons into one of the ID constants and
 * passes that to an optional listener. Every click closes it afterwards.
 */
package com.bradarel.widget;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.bradarel.R;
import com.bradarel.utils.DimensionUtils;

/**
 * 操作成功Dialog.
 */
public class ForwardSuccessDialog extends LanguageDialog implements View.OnClickListener {

	/**
	 * These are the values onItemClick receives: open, next, or back.
	 */
	public static final int ID_OPEN = 1;
	public static final int ID_NEXT = 2;
	public static final int ID_BACK = 3;
	private OnItemClickListener mListener;

	public ForwardSuccessDialog(Context context) {
		super(context, R.style.DialogStyle);
		setCancelable(false);
		setCanceledOnTouchOutside(false);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		View content = LayoutInflater.from(getContext()).inflate(R.layout.dialog_forward, null);
		// The content has a fixed minimum width of 260dp, converted to pixels for the current
		// screen.
		content.setMinimumWidth(DimensionUtils.dp2px(260, getContext()));

		content.findViewById(R.id.tv_forward_open).setOnClickListener(this);
		content.findViewById(R.id.tv_forward_next).setOnClickListener(this);
		content.findViewById(R.id.tv_forward_back).setOnClickListener(this);

		setContentView(content);
	}

	@Override
	public void onClick(View v) {
		// The three checks are separate ifs, but the view ids differ, so at most one listener call
		// happens per click.
		if (v.getId() == R.id.tv_forward_open) {
			if (mListener != null) {
				mListener.onItemClick(ID_OPEN);
			}
		}

		if (v.getId() == R.id.tv_forward_next) {
			if (mListener != null) {
				mListener.onItemClick(ID_NEXT);
			}
		}

		if (v.getId() == R.id.tv_forward_back) {
			if (mListener != null) {
				mListener.onItemClick(ID_BACK);
			}
		}

		// The dialog closes after the listener runs, and also when no listener is set.
		dismiss();
	}

	/**
	 * The listener is read only at click time, so it can be set before or after show().
	 */
	public void setOnItemClickListener(OnItemClickListener l) {
		mListener = l;
	}

	public interface OnItemClickListener {
		void onItemClick(int state);
	}
}
