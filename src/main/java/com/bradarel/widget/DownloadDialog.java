/*
 * Shows a non-cancelable progress dialog at the bottom of the screen that downloads one file
 * through IoService. set() must be called before show(), because onCreate reads the stored fields
 * to start the download and to name the target path. A broadcast receiver registered in onCreate
 * listens for progress and completion broadcasts and acts only on those whose code and file id
 * match this dialog. It moves the bar or closes the dialog. The cancel button stops the transfer
 * and closes the dialog, and every dismissal unregisters the receiver.
 */
package com.bradarel.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import androidx.annotation.NonNull;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.bradarel.R;
import com.bradarel.service.IoService;
import com.bradarel.utils.DimensionUtils;
import com.bradarel.utils.FileUtils;
import com.bradarel.utils.AppUtils;

public class DownloadDialog extends ClouDocDialog implements View.OnClickListener, DialogInterface.OnDismissListener {
    private Activity mContext;
    private NumberProgressBar mProgressBar;

    private String mCode;
    private String mTitle;
    private long mFileId;
    private long mFolderId;
    private String mName;
    private String mVersion;
    private long mSize;
    private int mRights;

    /**
     * Other downloads send the same actions, so each broadcast is checked against mCode and
     * mFileId before it updates this dialog.
     */
    private BroadcastReceiver mDownloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, @NonNull Intent intent) {
            String action = intent.getAction();
            if (action == null) return;
            boolean equals = false;
            if (action.equals(IoService.ACTION_BROADCAST_PROGRESS)) {
                String code = intent.getStringExtra("data_code");
                long fileId = intent.getLongExtra("data_fileId", 0);

                equals = code.equals(mCode) && fileId == mFileId;

                if (equals) {
                    long progress = intent.getLongExtra("data_progress", 0);
                    // Progress is bytes received over mSize, scaled to a percentage; 512 of 2048
                    // gives 0.25 * 100 = 25.
                    mProgressBar.setProgress((int) (((double) progress / (double) mSize) * 100));
                }
            } else if (action.equals(IoService.ACTION_BROADCAST_COMPLETE)) {
                String code = intent.getStringExtra("data_code");
                long fileId = intent.getLongExtra("data_fileId", 0);

                equals = code.equals(mCode) && fileId == mFileId;
                // The receiver itself is released in onDismiss, which this dismissal triggers.
                if (equals) dismiss();
            }
        }
    };

    public DownloadDialog(@NonNull Activity context) {
        super(context, R.style.DialogBottomStyle);
        mContext = context;
        // With back and outside taps disabled, the dialog closes only through the cancel button or
        // a completion broadcast.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        // The dialog is its own dismiss listener so that unregistering the receiver always follows
        // dismissal.
        setOnDismissListener(this);
    }

    /**
     * Set data info.
     *
     * @param title      the hint title used to display.
     * @param code       code.
     * @param fileId     file id.
     * @param folderId   parent folder id.
     * @param name       file name.
     * @param version    file version.
     * @param size       file size.
     * @param rights     file rights.
     */
    public void set(String title, String code, long fileId, long folderId, String name, String version, long size, int rights) {
        // Values are only stored here; nothing is started until onCreate.
        mTitle = title;
        mCode = code;
        mFileId = fileId;
        mFolderId = folderId;
        mName = name;
        mVersion = version;
        mSize = size;
        mRights = rights;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        @SuppressLint("InflateParams") View v = View.inflate(mContext, R.layout.dialog_download, null);

        int maxWidth = 3600;
        v.setMinimumWidth(maxWidth * 3);
        v.setMinimumHeight(DimensionUtils.dp2px(158, mContext));

        TextView tv_title = (TextView) v.findViewById(R.id.tv_title);
        TextView tv_cancel = (TextView) v.findViewById(R.id.tv_cancel);
        mProgressBar = (NumberProgressBar) v.findViewById(R.id.progressBar);

        tv_title.setText(mTitle);
        tv_cancel.setOnClickListener(this);

        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            // Full width and bottom gravity place the dialog as a bottom sheet in
            // DialogBottomStyle.
            lp.gravity = Gravity.BOTTOM;
            onWindowAttributesChanged(lp);
        }

        setContentView(v);

        // The download starts each time onCreate runs, writing to the path FileUtils.DocFile
        // derives from the file id, version and code.
        IoService.download(2, mFileId, mFolderId, mSize, mName, mVersion, mCode, 0, null, mContext,
                FileUtils.DocFile(mFileId, mVersion, mCode).getPath());

        IntentFilter filter = new IntentFilter();
        filter.addAction(IoService.ACTION_BROADCAST_PROGRESS);
        filter.addAction(IoService.ACTION_BROADCAST_COMPLETE);
        // The receiver is registered on the activity as not exported, so only broadcasts from this
        // app reach it.
        AppUtils.registerReceiver(mContext, mDownloadReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_cancel) {
            // The service is told to stop before the dialog closes, so the receiver stops getting
            // updates for this file.
            IoService.stop(mFileId, mVersion, mCode, mContext);
            dismiss();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // This pairs with the registration in onCreate.
        mContext.unregisterReceiver(mDownloadReceiver);
    }
}
