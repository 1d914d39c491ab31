/*
 * Bottom sheet with two actions and a cancel row. These report to the listener as onItemClick with
 * id 0 for the transform row or id 1 for the remove row, or as onCancel, and then dismiss. It is
 * built through newInstance and configured with the chainable listener(). The activity is held
 * weakly and read again when the dialog's content is created.
 */
package com.bradarel.widget.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.bradarel.R;

import java.lang.ref.WeakReference;

public class AuthorizeMenuDialog extends ClouDocDialog implements View.OnClickListener, DialogInterface.OnCancelListener {
    private final WeakReference<Activity> mActivity;
    private OnItemClickListener mListener;

    private AuthorizeMenuDialog(Activity activity) {
        super(activity, R.style.DialogBottomStyle);
        mActivity = new WeakReference<>(activity);
        setCanceledOnTouchOutside(false);
        // Back presses and outside touches do not close it, so the sheet closes only through one
        // of its rows or a cancel or dismiss made in code.
        setCancelable(false);
        setOnCancelListener(this);
    }

    public static AuthorizeMenuDialog newInstance(Activity activity) {
        return new AuthorizeMenuDialog(activity);
    }

    public AuthorizeMenuDialog listener(OnItemClickListener listener) {
        this.mListener = listener;
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View contentView = View.inflate(mActivity.get(), R.layout.dialog_authorize, null);
        contentView.setMinimumWidth(mActivity.get().getResources().getDisplayMetrics().widthPixels);
        TextView tv_transform = (TextView) contentView.findViewById(R.id.tv_authorize_list_transform);
        TextView tv_remove = (TextView) contentView.findViewById(R.id.tv_authorize_list_remove);
        tv_transform.setOnClickListener(this);
        tv_remove.setOnClickListener(this);
        contentView.findViewById(R.id.tv_cancel).setOnClickListener(this);

        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.gravity = Gravity.BOTTOM;
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(lp);
        }
        setContentView(contentView);
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.tv_authorize_list_transform) {
            if (mListener != null) mListener.onItemClick(v, 0);
            dismiss();
        } else if (id == R.id.tv_authorize_list_remove) {
            if (mListener != null) mListener.onItemClick(v, 1);
            dismiss();
        } else if (id == R.id.tv_cancel) {
            if (mListener != null)
                mListener.onCancel();
            // Dismissing rather than cancelling here keeps onCancel(DialogInterface) from running,
            // so the listener's onCancel is called only once.
            dismiss();
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Reached only through an explicit cancel() call, since the user cannot cancel this dialog
        // directly.
        if (mListener != null) mListener.onCancel();
    }

    public interface OnItemClickListener {
        void onCancel();

        void onItemClick(View view, int id);
    }
}
