/*
 * Downloads one file from a web link into the app's web cache with a bottom progress sheet, then
 * opens it. Call set before showing, because onCreate reads the file name and starts the download
 * immediately. The saved file must resolve inside the cache directory, or the dialog shows a toast
 * and closes. When the download finishes, the file's metadata and its edit and upload URLs go to
 * OpenDoc as JSON. Any dismissal cancels the running call.
 */
package com.bradarel.widget;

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
import com.bradarel.log.Cache;
import com.bradarel.retrofit.ProgressCallback;
import com.bradarel.retrofit.Retrofit;
import com.bradarel.service.ObserverService;
import com.bradarel.utils.DimensionUtils;
import com.bradarel.utils.FileUtils;
import com.bradarel.utils.OpenDoc;
import com.bradarel.webservice.Json;
import com.bradarel.webservice.api.FileService;

import java.io.File;
import java.io.IOException;

import okhttp3.ResponseBody;

import retrofit2.Call;

public class WebDownloadDialog extends LanguageDialog implements View.OnClickListener,
        DialogInterface.OnDismissListener {

    private Activity mContext;

    private Call<ResponseBody> mCall;

    private NumberProgressBar mProgressBar;

    private boolean mIsEdit;
    private String mFileName;
    private long mSize;
    private String mDownloadUrl;
    private String mUploadUrl;


    public WebDownloadDialog(Activity context) {
        super(context, R.style.DialogBottomStyle);
        mContext = context;
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        setOnDismissListener(this);
    }

    /**
     * Must run before show(). onCreate uses mFileName as both the title and the saved file's name.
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

        View view = View.inflate(mContext, R.layout.dialog_download, null);
        view.setMinimumWidth(10800);
        view.setMinimumHeight(DimensionUtils.dp2px(158, mContext));

        TextView tv_title = (TextView) view.findViewById(R.id.tv_title);
        TextView tv_cancel = (TextView) view.findViewById(R.id.tv_cancel);
        mProgressBar = (NumberProgressBar) view.findViewById(R.id.progressBar);

        // A null file name, left if set was never called, would fail in download when the File is
        // built.
        tv_title.setText(mFileName);
        tv_cancel.setOnClickListener(this);

        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams p = window.getAttributes();
            p.width = WindowManager.LayoutParams.MATCH_PARENT;
            p.height = WindowManager.LayoutParams.WRAP_CONTENT;
            p.gravity = Gravity.BOTTOM;
            // Applies the full-width, bottom-aligned layout through the dialog's attribute-change
            // hook instead of window.setAttributes.
            onWindowAttributesChanged(p);
        }
        setContentView(view);
        download();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_cancel) {
            dismiss();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Every dismissal path cancels the call: cancel button, failed path check and the dismiss
        // after opening.
        if (mCall != null) mCall.cancel();
    }

    private void download() {
        // A non-null mCall means a download was already started, so a second call is ignored.
        if (mCall != null) return;
        File dir = Cache.web(mContext);
        File save = new File(dir, mFileName);
        // A file name such as "../x" resolves outside the cache directory and is rejected before
        // any request is made.
        if (!isInside(dir, save)) {
            Toast.makeText(mContext, R.string.toast_open_file_error, Toast.LENGTH_SHORT).show();
            dismiss();
            return;
        }
        DownloadCallback callback = new DownloadCallback(save);
        mCall = Retrofit.
                download(mContext, mDownloadUrl, callback).
                create(FileService.class).
                download(mDownloadUrl);
        mCall.enqueue(callback);
    }

    private static boolean isInside(File dir, File file) {
        try {
            String base = dir.getCanonicalPath();
            String path = file.getCanonicalPath();
            // The trailing separator stops a sibling such as "/data/web2/a" from matching base
            // "/data/web". It is added only when missing, so a root path is not doubled.
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return path.startsWith(prefix);
        } catch (IOException e) {
            // A path that cannot be resolved counts as outside.
            return false;
        }
    }

    private void open(File save) {
        ObserverService.Builder builder = new ObserverService.Builder(
                mIsEdit,
                mSize,
                mFileName,
                mDownloadUrl,
                mUploadUrl,
                save.getPath()
        );
        // The JSON gives the opening app the edit flag, size, both URLs and the local path, so
        // edits can be sent back.
        String json = Json.toJson(builder);
        json = OpenDoc.formatWpsData(mContext, json);

        if (FileUtils.isSupportWPS(mFileName)) {
            boolean opened = OpenDoc.openFileForWPS(save, mFileName, json, mContext);
            // A failed handoff only shows a toast. The dialog is still dismissed below.
            if (!opened) {
                Toast.makeText(mContext, R.string.toast_open_file_error, Toast.LENGTH_SHORT).show();
            }
        } else {
            OpenDoc.openFile(save, mFileName, mContext, false, null);
        }
        dismiss();
    }

    private final class DownloadCallback extends ProgressCallback {

        int mScale;

        DownloadCallback(File save) {
            super(save, type.write);
        }

        @Override
        protected void onProgress(long total, long progress) {
            // The size from set is used when positive, otherwise the response's total. For
            // example, mSize 2,000,000 with 500,000 received gives 25.
            int scale = (int) ((double) progress / (mSize > 0 ? mSize : total) * 100);
            if (scale > mScale) {
                mScale = scale;
                mProgressBar.setProgress(scale);
            }
        }

        @Override
        protected void onResponse(String data) {
            open(mFile);
        }

        @Override
        protected void onFailure(int code) {
            // Failure only shows a toast. The dialog stays open until the user taps cancel.
            Toast.makeText(mContext, R.string.toast_open_file_error, Toast.LENGTH_SHORT).show();
        }
    }
}
