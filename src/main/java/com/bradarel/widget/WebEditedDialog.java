/*
 * Asks whether to upload an edited local file to a URL, then uploads it as multipart form data
 * with a progress bar. A confirm tap switches to the progress view and starts the upload after a
 * delay. Success or failure recolours the message and dismisses the dialog shortly after. Delayed
 * work runs through one Handler. Dismissal clears that Handler, cancels the call and always
 * notifies the listener, so the listener learns of every ending: declined, completed or failed.
 */
package com.bradarel.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bradarel.R;
import com.bradarel.retrofit.ProgressCallback;
import com.bradarel.retrofit.Request;
import com.bradarel.retrofit.Retrofit;
import com.bradarel.utils.DimensionUtils;
import com.bradarel.webservice.URL;
import com.bradarel.webservice.api.FileService;

import java.io.File;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;

public class WebEditedDialog extends LanguageDialog implements DialogInterface.OnDismissListener,
        View.OnClickListener {

    private Context mContext;
    private String mName;
    private File mFile;
    private String mUrl;

    /**
     * Created on the constructing thread, so delayed upload and dismiss run there. Clearing it in
     * onDismiss drops anything still pending.
     */
    private Handler mHandler = new Handler();
    private OnDialogListener mListener;

    private TextView tv_message, tv_negative;
    private TextView tv_positive;

    private NumberProgressBar mProgressBar;

    private LinearLayout layout_positive;

    private Call<ResponseBody> mCall;

    public WebEditedDialog(Context context, String name, File file, String url) {
        super(context, R.style.DialogStyle);
        mContext = context;
        mName = name;
        mFile = file;
        mUrl = url;
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        setOnDismissListener(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int width = getContext().getResources().getDisplayMetrics().widthPixels
                - DimensionUtils.dp2px(50, getContext());

        // Its own layout: the upload dialog's (EditedDialog's) has other buttons.
        View view = View.inflate(mContext, R.layout.dialog_edit_message_web, null);
        view.setMinimumWidth(width);

        tv_message = (TextView) view.findViewById(R.id.dialog_message);
        mProgressBar = (NumberProgressBar) view.findViewById(R.id.progressBar);

        tv_negative = (TextView) view.findViewById(R.id.dialog_negative);
        tv_positive = (TextView) view.findViewById(R.id.dialog_positive);
        layout_positive = (LinearLayout) view.findViewById(R.id.layout_positive);

        tv_message.setText(mContext.getString(R.string.doc_edit_message));
        tv_message.setVisibility(View.VISIBLE);
        mProgressBar.setVisibility(View.GONE);

        tv_negative.setOnClickListener(this);
        tv_positive.setOnClickListener(this);

        setContentView(view);

        Window window = getWindow();
        if (window != null) {
            // Overlay types let the dialog show outside an activity window. Android O and later
            // need TYPE_APPLICATION_OVERLAY; earlier versions use TYPE_SYSTEM_ALERT. Both need the
            // draw-over-other-apps permission.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                WindowManager.LayoutParams params = window.getAttributes();
                params.width = width;
                params.height = WindowManager.LayoutParams.WRAP_CONTENT;
                params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                window.setAttributes(params);
            } else {
                WindowManager.LayoutParams params = window.getAttributes();
                params.width = width;
                params.height = WindowManager.LayoutParams.WRAP_CONTENT;
                params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
                window.setAttributes(params);
            }
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Dismissing during the delay before upload stops the upload from starting. Removing
        // pending posts also drops a queued dismiss from finish.
        mHandler.removeCallbacksAndMessages(null);
        if (mCall != null) mCall.cancel();
        // Runs on every dismissal, including the automatic one after complete or error.
        if (mListener != null) mListener.onDismiss();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.dialog_negative) {
            dismiss();
        } else if (v.getId() == R.id.dialog_positive) {
            tv_message.setText(R.string.doc_edit_message_progress);
            mProgressBar.setVisibility(View.VISIBLE);
            tv_negative.setBackgroundResource(R.drawable.item_state_gray_bottom);
            // Hiding the positive row prevents a second tap from queuing another upload.
            layout_positive.setVisibility(View.GONE);
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    upload();
                }
            }, 1500);
        }
    }

    private void setProgress(int progress) {
        mProgressBar.setProgress(progress);
    }

    private void complete() {
        tv_message.setText(R.string.doc_edit_message_complete);
        tv_message.setTextColor(DimensionUtils.color(mContext, R.color.color_ff1abc9c));
        finish();
    }

    private void error() {
        tv_message.setText(R.string.doc_edit_message_error);
        tv_message.setTextColor(DimensionUtils.color(mContext, R.color.color_ffff3838));
        finish();
    }

    private void finish() {
        // tv_negative is null only if onCreate never ran, in which case no delayed dismiss is
        // queued.
        if (tv_negative == null) {
            return;
        }
        // The result message stays visible briefly before the dialog closes itself.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                dismiss();
            }
        }, 500);
    }

    private void upload() {
        // The encoded name replaces mName and is used as the multipart file name.
        mName = URL.encode(mName);
        UploadCallback callback = new UploadCallback(mFile);
        RequestBody parse = RequestBody.create(MediaType.parse("multipart/form-data"), mFile);
        // Wrapping the body in Request with the callback is what drives onProgress as the file is
        // read.
        Request requestBody = new Request(parse, callback);
        // The file travels in the form field named "file".
        MultipartBody.Part part = MultipartBody.Part.createFormData("file", mName, requestBody);

        // Kept in mCall so onDismiss can cancel an upload in progress.
        mCall = Retrofit.upload(mContext, mUrl).create(FileService.class).upload(mUrl, part);
        mCall.enqueue(callback);
    }

    private final class UploadCallback extends ProgressCallback {

        int mScale;

        UploadCallback(File save) {
            super(save, type.read);
        }

        @Override
        protected void onProgress(long total, long progress) {
            // Integer percent of bytes sent. For example, 256 of 1,024 gives 25. The bar updates
            // only when the value rises.
            int scale = (int) ((double) progress / total * 100);
            if (scale > mScale) {
                mScale = scale;
                setProgress(scale);
            }
        }

        @Override
        protected void onResponse(String data) {
            complete();
        }

        @Override
        protected void onFailure(int code) {
            error();
        }
    }

    public void setOnDialogListener(OnDialogListener listener) {
        mListener = listener;
    }

    public interface OnDialogListener {
        void onDismiss();
    }
}
