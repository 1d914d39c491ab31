/*
 * Offers share, scan, save and cancel actions for a previewed image file in a bottom menu. Share
 * hands the file to ActivityUtils.shareFile. Scan runs ScanTask, which decodes a QR code off the
 * main thread behind a LoadDialog and opens http or https results in a viewer. Save copies the
 * file into the image cache directory unless downloads are disabled, then announces the copy to
 * the media scanner. With a non-null file every action dismisses the menu; with a null file, taps
 * do nothing.
 */
package com.bradarel.widget.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.bradarel.R;
import com.bradarel.activity.utils.ActivityUtils;
import com.bradarel.app.Cache;
import com.bradarel.utils.DialogUtils;
import com.bradarel.utils.FileUtils;
import com.bradarel.utils.SettingsUtils;
import com.google.zxing.android.Decoder;

import java.io.File;

/**
 * 图片选项框.
 *
 */
public class ImageMenuDialog extends ClouDocDialog implements View.OnClickListener {

    /**
     * 当前预览文件.
     */
    private final File mFile;
    /**
     * 当前文件名称.
     */
    private final String mFileName;

    /**
     * The activity is used for sharing, for ScanTask and for toasts and broadcasts that happen
     * after this dialog is dismissed.
     */
    private final Activity mContext;

    public ImageMenuDialog(File file, String fileName, Activity context) {
        super(context, R.style.DialogBottomStyle);
        mFile = file;
        mFileName = fileName;
        mContext = context;

        setCancelable(true);
        setCanceledOnTouchOutside(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        @SuppressLint("InflateParams") final View layout = LayoutInflater.from(getContext()).inflate(R.layout.dialog_image_menu, null, false);
        // A minimum width equal to the screen width stretches the sheet edge to edge.
        layout.setMinimumWidth(getContext().getResources().getDisplayMetrics().widthPixels);
        layout.findViewById(R.id.tv_share).setOnClickListener(this);
        layout.findViewById(R.id.tv_scan).setOnClickListener(this);
        layout.findViewById(R.id.tv_save).setOnClickListener(this);
        layout.findViewById(R.id.tv_cancel).setOnClickListener(this);

        final Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            params.gravity = Gravity.BOTTOM;
            onWindowAttributesChanged(params);
        }
        setContentView(layout);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // With no file, every tap, cancel included, is ignored and the menu stays open.
        if (mFile == null) return;
        if (id == R.id.tv_share) {
            ActivityUtils.shareFile(mContext, mFile, mFileName);
            dismiss();
        } else if (id == R.id.tv_scan) {
            // The task holds the activity rather than this dialog, so its loading dialog and
            // result handling continue after the menu is dismissed.
            new ScanTask(mFile, mContext).execute();
            dismiss();
        } else if (id == R.id.tv_save) {
            // The setting is checked first; when downloads are disabled, a notice dialog is shown
            // instead and nothing is copied.
            if (SettingsUtils.isDisabledDownload(mContext)) {
                DialogUtils.showDisabledDownloadDialog(mContext);
                dismiss();
                return;
            }
            // The copy keeps the original file name inside the image directory.
            File saveFile = new File(Cache.getImageDirectory(), mFileName);
            // The toast and media broadcast happen only when transferTo reports true; otherwise
            // the menu just closes.
            if (FileUtils.transferTo(mFile, saveFile)) {
                Toast.makeText(mContext, R.string.doc_preview_save_success, Toast.LENGTH_SHORT).show();

                // 通知图库
                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                // The saved file is announced with a content URI from FileProvider under the app's
                // provider authority.
                intent.setData(FileProvider.getUriForFile(mContext, "com.bradarel.provider", saveFile));
                mContext.sendBroadcast(intent);
            }
            dismiss();
        }
    }

    /**
     * 识别图片中的二维码, 网址则打开浏览.
     */
    private class ScanTask extends AsyncTask<Void, Void, String> {
        File file;
        LoadDialog dialog;
        Activity activity;

        ScanTask(File file, Activity activity) {
            this.file = file;
            this.activity = activity;
        }

        @Override
        protected void onPreExecute() {
            // A non-cancellable loading dialog covers the screen while decoding runs.
            dialog = new LoadDialog(activity);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setText(R.string.doc_preview_scan_ing);
            dialog.show();
        }

        @Override
        protected String doInBackground(Void... backup) {
            // Runs on a background thread; a null or empty result is treated as no code found.
            return Decoder.decode(file);
        }

        @Override
        protected void onPostExecute(String data) {
            dialog.dismiss();
            if (TextUtils.isEmpty(data)) {
                Toast.makeText(activity, R.string.doc_preview_scan_fail, Toast.LENGTH_SHORT).show();
                return;
            }
            if (!(data.startsWith("http://") || data.startsWith("https://"))) {
                Toast.makeText(activity, R.string.doc_preview_scan_fail, Toast.LENGTH_SHORT).show();
                return;
            }

            Intent intent = new Intent();
            // NEW_TASK lets the viewer activity start in its own task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(data));
            activity.startActivity(intent);
        }
    }
}
