/*
 * Bottom sheet that shares one file to a chosen app through `ShareUtils`. Every button, cancel
 * included, closes the sheet. A null file makes the share buttons only close it.
 */
package com.bradarel.widget;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.bradarel.R;
import com.bradarel.utils.ShareUtils;

import java.io.File;

public class ShareCLD extends LanguageDialog implements View.OnClickListener {
    private File mFile;
    /**
     * Kept as an `Activity`, because `ShareUtils.instance` is given this rather than the dialog's
     * context.
     */
    private Activity mContext;

    public ShareCLD(File file, Activity context) {
        super(context, R.style.DialogBottomStyle);
        mFile = file;
        mContext = context;
        setCancelable(true);
        setCanceledOnTouchOutside(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View v = View.inflate(getContext(), R.layout.dialog_share_cld, null);
        // A minimum width of the full screen width makes the sheet span the screen.
        v.setMinimumWidth(getContext().getResources().getDisplayMetrics().widthPixels);

        v.findViewById(R.id.tv_wechat).setOnClickListener(this);
        v.findViewById(R.id.tv_qq).setOnClickListener(this);
        v.findViewById(R.id.tv_ding_talk).setOnClickListener(this);
        v.findViewById(R.id.tv_cancel).setOnClickListener(this);

        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.gravity = Gravity.BOTTOM;
            // Moves the window to the bottom of the screen by passing the changed attributes to
            // the dialog's attribute callback.
            onWindowAttributesChanged(lp);
        }
        setContentView(v);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_wechat) {
            if (mFile != null)
                ShareUtils.instance(mContext).shareFileToWechat(mFile);
        } else if (v.getId() == R.id.tv_qq) {
            if (mFile != null)
                ShareUtils.instance(mContext).shareFileToQQ(mFile);
        } else if (v.getId() == R.id.tv_ding_talk) {
            if (mFile != null)
                ShareUtils.instance(mContext).shareFileToDingTalk(mFile);
        }
        // Runs after every branch, so a click on any button, or on cancel, closes the sheet.
        dismiss();
    }
}
