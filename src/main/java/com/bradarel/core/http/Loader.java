/*
 * Base for requests that show a cancelable loading dialog only when the work lasts longer than a
 * delay. start() posts mRunnable to the main handler after mTime milliseconds (2000 by default, at
 * once when 0), and end() removes the pending runnable and dismisses any dialog shown. Subclasses
 * set mCall so that cancelling the dialog also cancels the request.
 */
package com.bradarel.core.http;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import com.bradarel.widget.dialog.LoadDialog;

import java.util.ArrayList;

import okhttp3.ResponseBody;

import retrofit2.Call;

public abstract class Loader
{
    private LoadDialog mDialog;
    protected Context mContext;
    protected Handler mHandler;
    private boolean enabled;
    private long mTime;
    private String mText;
    protected Call<ResponseBody> mCall;

    public Loader(Context context)
    {
        this.mContext = context;
        this.mHandler = new Handler(Looper.getMainLooper());
        // On by default, so start() schedules the dialog as the class documentation describes.
        this.enabled = true;
        this.mTime = 2000;
    }

    public Loader text(String text)
    {
        this.mText = text;
        return this;
    }

    public Loader time(long msec)
    {
        this.mTime = msec;
        return this;
    }

    private final Runnable mRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // The dialog is built only for an Activity context; with any other context start()
            // shows nothing.
            if(mContext instanceof Activity)
            {
                mDialog = new LoadDialog(mContext);
                if(mText != null)
                {
                    mDialog.setText(mText);
                }
                mDialog.setCancelable(true);
                mDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        if(mCall != null)
                        {
                            mCall.cancel();
                        }
                    }
                });
                mDialog.show();
            }
        }
    };

    protected void start()
    {
        if(enabled)
        {
            if(mTime == 0)
            {
                mHandler.post(mRunnable);
            }
            else
            {
                mHandler.postDelayed(mRunnable, mTime);
            }
        }
    }

    /**
     * If end() runs before the delay passes, no dialog ever appears; for example, a request that
     * finishes in 500 ms with the default 2000 ms shows none.
     */
    protected void end()
    {
        mHandler.removeCallbacks(mRunnable);
        if(mDialog != null)
        {
            mDialog.dismiss();
        }
    }

    public interface OnListCallback<T>
    {
        void onResult(ArrayList<T> data);
    }

    public interface OnCallback<T>
    {
        void onResult(T data);
    }
}
