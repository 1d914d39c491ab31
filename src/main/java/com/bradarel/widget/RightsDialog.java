/*
 * Shows a dialog of four permission choices, marks the current one with an icon, and reports a tap
 * as a numeric code plus a label before closing. setRights must be called before the dialog is
 * first shown, because onCreate reads rights once to mark the starting choice. The codes are 1
 * read, 2 write, 4 gone and 8 all; any other value marks nothing.
 */
package com.bradarel.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.bradarel.R;

public class RightsDialog extends Dialog implements android.view.View.OnClickListener {
	OnResultClickListener    mListener;
	int                      rights;
	View                     icon_gone, icon_read, icon_write, icon_all;
	
	public RightsDialog(Context context) {
		super(context, R.style.CustomDialogStyle);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The minimum width depends on screen width: up to 480 px gives a fixed 460, 720 gives 648
		// (90%), 1080 gives 864 (80%) and 1440 gives 1008 (70%). Each compound assignment
		// truncates the product back to int.
		int w = getContext().getResources().getDisplayMetrics().widthPixels;
		if (w <= 480) {
			w = 460;
		} else if (w > 480 && w <= 720) {
			w *= 0.9;
		} else if (w > 720 && w <= 1080) {
			w *= 0.8;
		} else {
			w *= 0.7;
		}
		LayoutInflater inflater = LayoutInflater.from(getContext());
		View view = inflater.inflate(R.layout.layout_dialog_rights_browser, null);
		view.setMinimumWidth(w);
		View v_gone = view.findViewById(R.id.layout_rights_gone);
		View v_read = view.findViewById(R.id.layout_rights_read);
		View v_write = view.findViewById(R.id.layout_rights_write);
		View v_all = view.findViewById(R.id.layout_rights_all);
		icon_gone = v_gone.findViewById(R.id.iv_icon_rights_gone);
		icon_read = v_read.findViewById(R.id.iv_icon_rights_read);
		icon_write = v_write.findViewById(R.id.iv_icon_rights_write);
		icon_all = v_all.findViewById(R.id.iv_icon_rights_all);
		v_gone.setOnClickListener(this);
		v_read.setOnClickListener(this);
		v_write.setOnClickListener(this);
		v_all.setOnClickListener(this);
		switch (rights) {
		case 1:
			icon_read.setVisibility(View.VISIBLE);
			break;
		case 2:
			icon_write.setVisibility(View.VISIBLE);
			break;
		case 4:
			icon_gone.setVisibility(View.VISIBLE);
			break;
		case 8:
			icon_all.setVisibility(View.VISIBLE);
			break;
		}
		setContentView(view);
	}
	
	@Override
	public void onClick(View v) {
		// Each choice shows only its own icon, passes its code and label string to the listener,
		// and then dismisses the dialog, so the listener runs while it is still showing.
		switch (v.getId()) {
		case R.id.layout_rights_gone:
			icon_gone.setVisibility(View.VISIBLE);
			icon_read.setVisibility(View.GONE);
			icon_write.setVisibility(View.GONE);
			icon_all.setVisibility(View.GONE);
			if (mListener != null) {
				mListener.onResult(this, 4,
						getContext().getString(R.string.share_gone));
			}
			if (this.isShowing()) {
				this.dismiss();
			}
			break;
		case R.id.layout_rights_read:
			icon_gone.setVisibility(View.GONE);
			icon_read.setVisibility(View.VISIBLE);
			icon_write.setVisibility(View.GONE);
			icon_all.setVisibility(View.GONE);
			if (mListener != null) {
				mListener.onResult(this, 1,
						getContext().getString(R.string.share_read));
			}
			if (this.isShowing()) {
				this.dismiss();
			}
			break;
		case R.id.layout_rights_write:
			icon_gone.setVisibility(View.GONE);
			icon_read.setVisibility(View.GONE);
			icon_write.setVisibility(View.VISIBLE);
			icon_all.setVisibility(View.GONE);
			if (mListener != null) {
				mListener.onResult(this, 2,
						getContext().getString(R.string.share_write));
			}
			if (this.isShowing()) {
				this.dismiss();
			}
			break;
		case R.id.layout_rights_all:
			icon_gone.setVisibility(View.GONE);
			icon_read.setVisibility(View.GONE);
			icon_write.setVisibility(View.GONE);
			icon_all.setVisibility(View.VISIBLE);
			if (mListener != null) {
				mListener.onResult(this, 8, 
						getContext().getString(R.string.share_full));
			}
			if (this.isShowing()) {
				this.dismiss();
			}
			break;
		}
	}

	/** 设置当前权限.  */
	public void setRights(int rights) {
		this.rights = rights;
	}
	
	public interface OnResultClickListener {
		/**
		 * rights is one of the codes 1, 2, 4 or 8, and n is the label string for that choice.
		 */
		public void onResult(Dialog dialog, int rights, CharSequence n);
	}
	
	public void setOnResultClickListener(OnResultClickListener listener) {
		this.mListener = listener;
	}
}
