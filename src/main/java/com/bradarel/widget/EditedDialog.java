/*
 * Bottom dialog that follows the upload of one edited file. Tapping commit swaps the choice
 * buttons for a progress bar and hands the start of the work to the listener. Broadcasts from the
 * IO service, filtered by code and file id, then move the bar and set the final message. The
 * receiver is registered in onCreate and unregistered in onDismiss, so updates arrive only between
 * those two points. When a listener is set, dismissal ends with its onDismiss.
 */
package com.bradarel.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bradarel.R;
import com.bradarel.log.Log;
import com.bradarel.model.biz.DocTaskInfo;
import com.bradarel.service.IoService;
import com.bradarel.utils.DimensionUtils;
import com.bradarel.webservice.Json;
import com.bradarel.utils.AppUtils;

public class EditedDialog extends LanguageDialog implements DialogInterface.OnDismissListener, View.OnClickListener {
    /**
     * The same context is used for inflating views, resolving colors, and both registering and
     * unregistering the receiver; registration and unregistration must go through the same object.
     */
    private Context mContext;
    private long mFileId;
    private String mCode;
    private String mName;
    private OnDialogListener mListener;

    private TextView tv_message;
    private TextView tv_description;
    private NumberProgressBar mProgressBar;
    private LinearLayout layout_positive;
    private TextView tv_cancel;

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent data) {
            String action = data.getAction();
            // A null action is dropped here, before any extra is read. Actions other than the
            // three below fall through without effect.
            if (action == null) return;
            long fileId = data.getLongExtra("data_fileId", 0);
            String code = data.getStringExtra("data_code");
            // Only broadcasts for this dialog's code and file id are handled. A missing file id
            // defaults to 0, and a missing code fails the equals check.
            if (mCode.equals(code) && mFileId == fileId) {
                String info = data.getStringExtra("data_info");
                if (!Json.check(info)) return;
                DocTaskInfo task = Json.fromJson(info, DocTaskInfo.class);
                // Tasks for which IoService.isUpload is false are ignored, so only upload
                // broadcasts touch the dialog.
                if (!IoService.isUpload(task.type)) return;

                long bytes;
                int progress;
                if (action.equals("com.bradarel.service.io.action.broadcast.progress")) {
                    bytes = data.getLongExtra("data_progress", 0);
                    // This is the truncated percentage of task.size sent so far; for example, 512
                    // of 2048 bytes gives 25.
                    progress = (int) ((double) bytes / (double) task.size * 100);
                    mProgressBar.setProgress(progress);
                } else if (action.equals("com.bradarel.service.io.action.broadcast.complete")) {
                    tv_message.setText(R.string.doc_edit_message_complete);
                    tv_message.setTextColor(DimensionUtils.color(mContext, R.color.color_ff1abc9c));
                    // The result text stays visible for 500ms before the delayed dismiss, while
                    // onComplete is called at once, so onComplete comes before onDismiss.
                    finish();
                    if (null != mListener) mListener.onComplete(true);
                } else if (action.equals("com.bradarel.service.io.action.broadcast.error")) {
                    tv_message.setText(R.string.doc_edit_message_error);
                    tv_message.setTextColor(DimensionUtils.color(mContext, R.color.color_ffff3838));
                    finish();
                    if (null != mListener) mListener.onComplete(false);
                }
            }
        }
    };

    public EditedDialog(Context context, long fileId, String name, String code) {
        super(context, R.style.DialogBottomStyle);
        mContext = context;
        mFileId = fileId;
        mName = name;
        mCode = code;
        // Back and outside touches are ignored. The dialog closes only through its save or cancel
        // button, the end of an upload, or a dismiss from the caller.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        setOnDismissListener(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = View.inflate(mContext, R.layout.dialog_edit_message, null);
        view.setMinimumWidth(mContext.getResources().getDisplayMetrics().widthPixels);

        tv_message = (TextView) view.findViewById(R.id.dialog_message);
        tv_description = (TextView) view.findViewById(R.id.dialog_description);
        mProgressBar = (NumberProgressBar) view.findViewById(R.id.progressBar);
        layout_positive = (LinearLayout) view.findViewById(R.id.layout_positive);
        tv_cancel = (TextView) view.findViewById(R.id.tv_cancel);

        view.findViewById(R.id.tv_commit).setOnClickListener(this);
        view.findViewById(R.id.tv_save).setOnClickListener(this);
        tv_cancel.setOnClickListener(this);

        Window window = getWindow();
        if (null != window) { //设置位置
            // From Android O on, TYPE_APPLICATION_OVERLAY takes the place of TYPE_PHONE for
            // windows shown above other apps, so the type is chosen by SDK level.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                WindowManager.LayoutParams lp = window.getAttributes();
                lp.gravity = Gravity.BOTTOM;
                lp.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;//设置这个弹出框的重要属性
                window.setAttributes(lp);
            } else {
                WindowManager.LayoutParams lp = window.getAttributes();
                lp.gravity = Gravity.BOTTOM;
                lp.type = WindowManager.LayoutParams.TYPE_PHONE;//设置这个弹出框的重要属性
                window.setAttributes(lp);
            }
        }
        setContentView(view);

        // A registration failure is only logged; the dialog still shows but then never receives
        // progress.
        try {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.bradarel.service.io.action.broadcast.progress");
            filter.addAction("com.bradarel.service.io.action.broadcast.complete");
            filter.addAction("com.bradarel.service.io.action.broadcast.error");
            AppUtils.registerReceiver(mContext, mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onDismiss(DialogInterface dialog) {
        try {
            // unregisterReceiver throws if the receiver was never registered, for instance when
            // registration failed in onCreate. The catch keeps dismissal going so the listener
            // still hears onDismiss.
            mContext.unregisterReceiver(mReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (null != mListener) {
            mListener.onDismiss();
        }
    }

    @Override
    public void onClick(View v) {
        // Commit leaves the dialog open in progress mode with only cancel available. Starting the
        // upload is left to the listener's onCommit.
        if (v.getId() == R.id.tv_commit) {
            tv_message.setText(R.string.doc_edit_message_progress);
            tv_description.setVisibility(View.GONE);
            layout_positive.setVisibility(View.GONE);
            mProgressBar.setVisibility(View.VISIBLE);
            tv_cancel.setVisibility(View.VISIBLE);
            Log.i(EditedDialog.class.getName(), "editor dialog commit file " + mName);
            if (null != mListener) mListener.onCommit();
        } else if (v.getId() == R.id.tv_save) {
            dismiss();
        } else if (v.getId() == R.id.tv_cancel) {
            if (null != mListener) mListener.onCancel();
            dismiss();
        }
    }

    private void finish() {
        // new Handler() binds to the looper of the thread that calls finish, here the one running
        // onReceive.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                dismiss();
            }
        }, 500);
    }

    public void setOnDialogListener(OnDialogListener listener) {
        mListener = listener;
    }

    public interface OnDialogListener {
        void onCommit();

        void onCancel();

        void onDismiss();

        void onComplete(boolean success);
    }
}
