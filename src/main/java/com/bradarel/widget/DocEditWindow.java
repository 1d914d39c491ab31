/*
 * Floating confirm dialog for editing a document. It is added straight to the WindowManager as a
 * system alert window, not attached to an activity. The constructor inflates dialog_edit_message,
 * fills the annotated fields through ViewInject, shows the bundle's data_name in the message and
 * hides the progress section. Confirming reveals the progress section, disables the positive
 * button and calls onCommit. isCommit treats that disabled button as committed, and the caller
 * then drives setProgress, complete or error. Cancelling removes the view before calling onCancel.
 * Once dismiss succeeds it nulls the view, so later calls to show and isShow do nothing.
 */
package com.bradarel.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bradarel.R;

/**
 * <p>描述：文档编辑框</p>
 */
public class DocEditWindow implements View.OnClickListener {

    private Context mContext;
    private Bundle mBundle;
    /**
     * Root view of the dialog. It becomes null after a successful dismiss, so an instance cannot
     * be shown again.
     */
    private View mView;

    private WindowManager mWindowManager;
    private OnClickListener mListener;

    /**
     * These fields are filled by ViewInject.inject in the constructor from the ids in their
     * annotations.
     */
    @ViewInject.id(R.id.progressBar)
    private NumberProgressBar progressBar;
    @ViewInject.id(R.id.dialog_message)
    private TextView dialog_message;
    @ViewInject.id(R.id.dialog_negative)
    private TextView dialog_negative;
    @ViewInject.id(R.id.dialog_positive)
    private TextView dialog_positive;
    @ViewInject.id(R.id.dialog_message_progress)
    private TextView dialog_message_progress;
    @ViewInject.id(R.id.dialog_layout_progress)
    private LinearLayout dialog_layout_progress;

    public interface OnClickListener {
        /**
         * <p>取消按钮点击事件</p>
         *
         * @param dlg  对象
         * @param data 编辑文件对象
         */
        void onCancel(DocEditWindow dlg, Bundle data);

        /**
         * <p>确认按钮点击事件</p>
         *
         * @param dlg  对象
         * @param data 编辑文件对象
         */
        void onCommit(DocEditWindow dlg, Bundle data);
    }

    /**
     * <p>初始化(Dialog构造)</p>
     */
    public DocEditWindow(Context context, Bundle data) {
        this.mContext = context;
        this.mBundle = data;
        this.mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        this.mView = View.inflate(mContext, R.layout.dialog_edit_message, null);

        // Injection must run before any of the annotated fields below is touched.
        ViewInject.inject(this, this.mView);

        // The bundle must not be null; data_name is formatted into the doc_edit_message string.
        String name = data.getString("data_name");
        dialog_message.setText(mContext.getResources().getString(R.string.doc_edit_message, name));
        dialog_message_progress.setText(mContext.getString(R.string.doc_edit_message_progress));

        dialog_layout_progress.setVisibility(View.GONE);
        progressBar.setProgress(0);

        dialog_negative.setOnClickListener(this);
        dialog_positive.setOnClickListener(this);

        dialog_negative.setEnabled(true);
        dialog_positive.setEnabled(true);
        // The view starts hidden; isShow depends on it becoming VISIBLE in show.
        mView.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.dialog_negative) {
            // The window is removed before onCancel runs, so the listener sees it already gone.
            dismiss();
            if (mListener != null) mListener.onCancel(this, mBundle);
        } else if (v.getId() == R.id.dialog_positive) {
            dialog_layout_progress.setVisibility(View.VISIBLE);
            // Disabling the button blocks a second commit and is the only place that makes
            // isCommit return true.
            dialog_positive.setEnabled(false);
            if (mListener != null) mListener.onCommit(this, mBundle);
        }
    }

    /**
     * <p>显示窗口</p>
     */
    public void show() {
        // Posting to the main looper lets show be called from any thread while the view is still
        // added on the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    // The isShow check keeps the same view from being added twice.
                    if (mView != null && !isShow()) {

                        WindowManager.LayoutParams params = new WindowManager.LayoutParams();

                        // A TYPE_SYSTEM_ALERT window needs the SYSTEM_ALERT_WINDOW permission;
                        // without it addView throws, and the catch below only prints the error.
                        params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;

                        params.flags = WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM;
                        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
                        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
                        // The TRANSLUCENT format lets transparent parts of the layout show what
                        // lies beneath.
                        params.format = PixelFormat.TRANSLUCENT;
                        params.gravity = Gravity.CENTER;

                        mView.setVisibility(View.VISIBLE);
                        mWindowManager.addView(mView, params);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * <p>关闭窗口</p>
     */
    public void dismiss() {
        try {
            if (mView != null) {
                // If the view was never added, removeViewImmediate throws; the exception is
                // printed and mView is kept, because the assignment below is skipped.
                mWindowManager.removeViewImmediate(mView);
                mView = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * <p>是否显示</p>
     */
    public boolean isShow() {
        return mView != null && mView.getVisibility() == View.VISIBLE;
    }

    /**
     * <p>是否已提交</p>
     */
    public boolean isCommit() {
        // This relies on the positive button being disabled only by a commit click.
        return !dialog_positive.isEnabled();
    }

    /**
     * <p>设置值</p>
     *
     * @param progress 进度
     */
    public void setProgress(int progress) {
        progressBar.setProgress(progress);
    }

    /**
     * <p>完成提交</p>
     */
    public void complete() {
        // complete and error only restyle the status line; closing the window is left to the
        // caller.
        dialog_message_progress.setText(R.string.doc_edit_message_complete);
        dialog_message_progress.setTextColor(Color.GREEN);
    }

    /**
     * <p>提交错误</p>
     */
    public void error() {
        dialog_message_progress.setText(R.string.doc_edit_message_error);
        dialog_message_progress.setTextColor(Color.RED);
    }

    /**
     * <p>设置点击事件</p>
     */
    public void setOnClickListener(OnClickListener listener) {
        this.mListener = listener;
    }
}
