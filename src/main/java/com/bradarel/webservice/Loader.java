/*
 * Base for request wrappers that show a loading dialog only while a request is still running after
 * a delay. A subclass calls start() when its request begins. start() posts mRunnable to a
 * main-looper handler after mTime milliseconds, 2000 by default. The subclass calls end() when the
 * request finishes, which drops a pending post and dismisses a dialog already shown. Cancelling
 * the dialog cancels mCall, which the subclass must set for that to work.
 */
package com.bradarel.webservice;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import com.bradarel.widget.LoadDialog;

import okhttp3.ResponseBody;

import retrofit2.Call;

/**
 * 请求加载器
 */
public abstract class Loader {

    protected Context mContext;
    private boolean enabled; // 是否显示加载对话框
    private LoadDialog mDialog; // 对话框
    protected Handler mHandler;
    /**
     * Stays null unless a subclass assigns it. The cancel listener checks for null before using
     * it.
     */
    protected Call<ResponseBody> mCall; // 用于取消
    private String mText; // 对话框提示
    private long mTime; // 延迟毫秒

    public Loader(Context context) {
        mContext = context;
        mHandler = new Handler(Looper.getMainLooper());
        enabled = true; // 默认显示对话框
        mTime = 2 * 1000; // 默认延迟2S
    }

    public Loader text(String text) {
        mText = text;
        return this;
    }

    public Loader time(long time) {
        mTime = time;
        return this;
    }

    protected void start() {
        // enabled is set to true in the constructor, so start() goes on to schedule the dialog.
        if (!enabled) {
            return;
        }
        // With time(0) the dialog appears on the next main-loop pass. With the default 2000, a
        // request that ends within two seconds never shows a dialog.
        if (mTime == 0) {
            mHandler.post(mRunnable);
        } else {
            mHandler.postDelayed(mRunnable, mTime);
        }
    }

    protected void end() {
        // Removing the pending post first keeps a dialog from appearing after the request has
        // already ended. Calling end() without start() does no harm.
        mHandler.removeCallbacks(mRunnable);
        if (mDialog != null) {
            mDialog.dismiss();
        }
    }

    private final Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            // A context that is not an Activity gets no dialog, so mCall cannot be cancelled from
            // the UI.
            if (mContext instanceof Activity) {
                mDialog = new LoadDialog(mContext);
                if (mText != null) {
                    mDialog.setText(mText);
                }
                mDialog.setCancelable(true);
                mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (mCall != null) {
                            mCall.cancel();
                        }
                    }
                });
                mDialog.show();
            }
        }
    };
}
