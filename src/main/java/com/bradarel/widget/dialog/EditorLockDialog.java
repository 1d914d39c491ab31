/*
 * Bottom dialog offering up to five actions on a locked document, each shown only when its
 * constructor flag is set, plus Cancel. Tapping an action passes a fixed code to the optional
 * listener and then dismisses; Cancel only dismisses. The listener is read at tap time, so it can
 * be set any time before the user picks.
 */
package com.bradarel.widget.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bradarel.R;

public class EditorLockDialog extends ClouDocDialog implements View.OnClickListener {
    private final Activity mContext;
    private final String mTitle;
    private final boolean mApply;
    private final boolean mForce;
    private final boolean mUnlock;
    private final boolean mPreview;
    private final boolean mDownload;
    private OnItemClickListener mListener;

    /**
     * Full form: each flag controls the visibility of one option in onCreate.
     */
    public EditorLockDialog(Activity context, String title, boolean apply, boolean force, boolean unlock, boolean preview, boolean download) {
        super(context, R.style.DialogBottomStyle);
        this.mContext = context;
        this.mTitle = title;
        this.mApply = apply;
        this.mForce = force;
        this.mUnlock = unlock;
        this.mPreview = preview;
        this.mDownload = download;
    }

    /**
     * Short form: apply and force follow the arguments, the read option is shown, unlock and
     * preview are hidden.
     */
    public EditorLockDialog(Activity context, String title, boolean apply, boolean force) {
        super(context, R.style.DialogBottomStyle);
        this.mContext = context;
        this.mTitle = title;
        this.mApply = apply;
        this.mForce = force;
        this.mUnlock = false;
        this.mPreview = false;
        this.mDownload = true;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.mListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = View.inflate(mContext, R.layout.dialog_locking, null);
        // Makes the sheet at least as wide as the screen in pixels.
        view.setMinimumWidth(mContext.getResources().getDisplayMetrics().widthPixels);
        TextView titleView = view.findViewById(R.id.tv_title);
        LinearLayout applyView = view.findViewById(R.id.layout_lock_apply);
        LinearLayout forceView = view.findViewById(R.id.layout_lock_force);
        LinearLayout unlockView = view.findViewById(R.id.layout_lock_unlock);
        LinearLayout previewView = view.findViewById(R.id.layout_lock_preview);
        LinearLayout readView = view.findViewById(R.id.layout_lock_read);
        View cancelView = view.findViewById(R.id.tv_cancel);
        titleView.setText(mTitle);
        // GONE removes hidden options from the layout; their click listeners are attached but
        // cannot fire while hidden.
        applyView.setVisibility(this.mApply ? View.VISIBLE : View.GONE);
        forceView.setVisibility(this.mForce ? View.VISIBLE : View.GONE);
        unlockView.setVisibility(this.mUnlock ? View.VISIBLE : View.GONE);
        previewView.setVisibility(this.mPreview ? View.VISIBLE : View.GONE);
        readView.setVisibility(this.mDownload ? View.VISIBLE : View.GONE);
        applyView.setOnClickListener(this);
        forceView.setOnClickListener(this);
        unlockView.setOnClickListener(this);
        previewView.setOnClickListener(this);
        readView.setOnClickListener(this);
        cancelView.setOnClickListener(this);
        Window dialogWindow = getWindow();
        if (dialogWindow != null) {
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            // Only the gravity is changed here; the width comes from the minimum width set above.
            lp.gravity = Gravity.BOTTOM;
            onWindowAttributesChanged(lp);
        }
        setContentView(view);
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        if (viewId == R.id.layout_lock_apply) {
            // Without a listener the tap still closes the dialog.
            if (mListener != null) {
                mListener.onItemClick(view, OnItemClickListener.which_apply);
            }
            dismiss();
            return;
        }
        if (viewId == R.id.layout_lock_force) {
            if (mListener != null) {
                mListener.onItemClick(view, OnItemClickListener.which_force);
            }
            dismiss();
            return;
        }
        if (viewId == R.id.layout_lock_unlock) {
            if (mListener != null) {
                mListener.onItemClick(view, OnItemClickListener.which_unlock);
            }
            dismiss();
            return;
        }
        if (viewId == R.id.layout_lock_preview) {
            if (mListener != null) {
                mListener.onItemClick(view, OnItemClickListener.which_preview);
            }
            dismiss();
            return;
        }
        if (viewId == R.id.layout_lock_read) {
            if (mListener != null) {
                mListener.onItemClick(view, OnItemClickListener.which_read);
            }
            dismiss();
        }
        if (viewId == R.id.tv_cancel) {
            dismiss();
        }
    }

    /**
     * One distinct code per option, so a single callback can tell the choices apart.
     */
    public interface OnItemClickListener {
        /* 申请编辑 */
        int which_apply = 1;
        /* 强制解锁 */
        int which_force = 2;
        /* 解除锁定 */
        int which_unlock = 3;
        /* 预览解锁 */
        int which_preview = 4;
        /* 移动端只读保护 */
        int which_read = 5;

        void onItemClick(View view, int which);
    }
}
