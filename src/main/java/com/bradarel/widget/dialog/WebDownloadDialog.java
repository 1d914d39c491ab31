/*
 * Shows a bottom dialog that downloads one file from a web URL into the web cache directory, shows
 * its percent progress, and then hands the file to WPS along with the download and upload URLs.
 * The caller must call set before the dialog is shown, because onCreate reads the file name for
 * the title and starts the download there. The single Retrofit call is kept in mCall, so
 * dismissing the dialog, by the cancel button or after opening, cancels any download still in
 * flight.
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
import android.widget.Toast;

import com.bradarel.R;
import com.bradarel.app.Cache;
import com.bradarel.core.http.Json;
import com.bradarel.core.http.api.StreamingWebService;
import com.bradarel.core.http.retrofit.ProgressCallback;
import com.bradarel.core.http.retrofit.Retrofit;
import com.bradarel.utils.DimensionUtils;
import com.bradarel.utils.FileUtils;
import com.bradarel.utils.OpenDoc;
import com.bradarel.widget.NumberProgressBar;

import java.io.File;
import java.io.IOException;

import okhttp3.ResponseBody;

import retrofit2.Call;

/**
 * H5下载
 */
public class WebDownloadDialog extends ClouDocDialog implements View.OnClickListener, DialogInterface.OnDismissListener {
    private final Activity mContext;
    private String mDownloadUrl;
    private String mUploadUrl;
    private boolean mIsEdit;
    private String mFileName;
    /**
     * Expected file size in bytes; when positive it replaces the size reported by the download for
     * progress.
     */
    private long mSize;

    private NumberProgressBar mProgressBar;
    /**
     * Set once the request is queued; non-null means a download has started, and it is the handle
     * onDismiss cancels.
     */
    private Call<ResponseBody> mCall;

    public WebDownloadDialog(Activity context) {
        super(context, R.style.DialogBottomStyle);
        this.mContext = context;
        // Back and outside touches do not close the dialog, so the user leaves through the cancel
        // button, which still runs onDismiss.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        setOnDismissListener(this);
    }

    /**
     * Must be called before the first show, since onCreate reads these values when it builds the
     * view and starts the download.
     */
    public void set(boolean isEdit, String fileName, long size, String downloadUrl, String uploadUrl) {
        mIsEdit = isEdit;
        mFileName = fileName;
        mSize = size;
        mDownloadUrl = downloadUrl;
        mUploadUrl = uploadUrl;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int viewWidth = WindowManager.LayoutParams.MATCH_PARENT;
        int viewHeight = DimensionUtils.dp2px(158.0F, mContext);

        View view = View.inflate(mContext, R.layout.dialog_download, null);
        view.setMinimumWidth(10800);
        view.setMinimumHeight(viewHeight);

        TextView title = view.findViewById(R.id.tv_title);
        TextView cancel = view.findViewById(R.id.tv_cancel);

        mProgressBar = view.findViewById(R.id.progressBar);
        title.setText(mFileName);
        cancel.setOnClickListener(this);

        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = viewWidth;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            lp.gravity = Gravity.BOTTOM;
            onWindowAttributesChanged(lp);
        }
        setContentView(view);
        download();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.tv_cancel) {
            dismiss();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        Call<ResponseBody> call = mCall;
        if (call != null) {
            call.cancel();
        }
    }

    private void download() {
        // Keeps a second request from being queued for the same dialog.
        if (mCall != null) {
            return;
        }

        File directory = Cache.getWebDirectory(mContext);
        File file = new File(directory, mFileName);
        // Rejects names that resolve outside the cache directory, such as ones with a ../ part,
        // and closes the dialog before any request is made.
        if (!isInDirectory(directory, file)) {
            Toast.makeText(mContext, R.string.toast_open_file_error, Toast.LENGTH_SHORT).show();
            dismiss();
            return;
        }
        DownloadCallback callback = new DownloadCallback(file);

        Call<ResponseBody> call = Retrofit.getDownloadRetrofitUri(mDownloadUrl, callback)
                .create(StreamingWebService.class).download(mDownloadUrl);
        mCall = call;
        call.enqueue(callback);
    }

    private static boolean isInDirectory(File directory, File file) {
        try {
            String base = directory.getCanonicalPath();
            String path = file.getCanonicalPath();
            // Canonical paths resolve .. and links; the added trailing separator means that with
            // base /c/web, /c/web/a.doc passes while /c/web2/a.doc and /c/web itself fail. An
            // IOException counts as outside.
            return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    private void open(File file) {
        // Builds a JSON object holding both URLs, which formatWpsData turns into the extra data
        // passed to WPS.
        String payload = "{\"downUrl\":" + Json.toJson(mDownloadUrl) + ",\"upUrl\":" + Json.toJson(mUploadUrl) + "}";
        String data = OpenDoc.formatWpsData(mContext, payload);
        boolean isSupportOpen = FileUtils.isSupportWPS(mFileName);
        // Short-circuits so unsupported file types never reach openFileForWPS; either way the
        // dialog closes, with a toast when opening fails.
        boolean result = isSupportOpen && OpenDoc.openFileForWPS(file, mFileName, data, mContext);
        if (result) {
            dismiss();
        } else {
            Toast.makeText(mContext, R.string.toast_open_file_error, Toast.LENGTH_SHORT).show();
            dismiss();
        }
    }

    private final class DownloadCallback extends ProgressCallback {
        /**
         * Highest percent shown so far, so the bar only moves forward.
         */
        int mScale;

        DownloadCallback(File output) {
            super(output, Mode.download);
        }

        @Override
        protected void onProgress(long size, long progress) {
            size = mSize > 0 ? mSize : size;
            // Example: mSize 2000 and progress 500 give 25; if the next callback also computes 25,
            // the bar is left unchanged.
            int scale = (int) (((double) progress / (double) size) * 100);
            if (scale > mScale) {
                mScale = scale;
                mProgressBar.setProgress(scale);
            }
        }

        @Override
        protected void onResponse(String output) {
            // Opens the downloaded file once the response completes; the output string is not
            // used.
            open(getFile());
        }

        @Override
        protected void onFailure(int code) {
            Toast.makeText(mContext, R.string.toast_open_file_error, Toast.LENGTH_SHORT).show();
        }
    }
}
