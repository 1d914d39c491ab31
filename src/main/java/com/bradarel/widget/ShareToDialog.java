/*
 * Shows a bottom sheet of actions for one file: send it through one of four ShareUtils share
 * calls, decode it in the background and open the result when it is an http or https link, or copy
 * it into Cache.dcim() and ask the media scanner to index the copy. The constructor stores the
 * file, its name, the host activity and whether the layout_share_to section is shown. onCreate
 * builds the sheet, and onClick runs the chosen action and then closes the dialog. ScanTask shows
 * a non-cancelable LoadDialog while decoding and reports failure with a toast.
 */
package com.bradarel.widget;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import androidx.core.content.FileProvider;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.bradarel.R;
import com.bradarel.log.Cache;
import com.bradarel.utils.FileUtils;
import com.bradarel.utils.ShareUtils;
import com.google.zxing.android.Decoder;

import java.io.File;

public class ShareToDialog extends LanguageDialog implements View.OnClickListener {
    /**
     * When false, the layout_share_to section is hidden, but onCreate still attaches click
     * listeners to every button.
     */
    private boolean mShareTo;
    private Activity mContext;
    /**
     * The saved copy takes this name, and the two share calls that take a File also receive it.
     */
    private String mFileName;
    private File mFile;

    public ShareToDialog(File file, String name, Activity context, boolean shareTo) {
        super(context, R.style.DialogBottomStyle);
        this.mFile = file;
        this.mFileName = name;
        this.mContext = context;
        this.mShareTo = shareTo;

        // Back and outside touches close the sheet without running any action.
        setCancelable(true);
        setCanceledOnTouchOutside(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The view is inflated with no parent, so its root layout params are dropped; the minimum
        // width set below makes the sheet span the full screen width.
        View content = LayoutInflater.from(getContext()).inflate(R.layout.dialog_share_to, null, false);
        content.setMinimumWidth(getContext().getResources().getDisplayMetrics().widthPixels);

        View share = content.findViewById(R.id.layout_share_to);
        share.setVisibility(mShareTo ? View.VISIBLE : View.GONE);

        content.findViewById(R.id.tv_wechat).setOnClickListener(this);
        content.findViewById(R.id.tv_wechat_moments).setOnClickListener(this);
        content.findViewById(R.id.tv_qq).setOnClickListener(this);
        content.findViewById(R.id.tv_ding_talk).setOnClickListener(this);
        content.findViewById(R.id.tv_scan).setOnClickListener(this);
        content.findViewById(R.id.tv_save).setOnClickListener(this);
        content.findViewById(R.id.tv_cancel).setOnClickListener(this);

        // The window can be null before the dialog is attached, so gravity is set only when one
        // exists.
        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams attr = window.getAttributes();
            attr.gravity = Gravity.BOTTOM;
            onWindowAttributesChanged(attr);
        }

        setContentView(content);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_wechat) {
            // Each share action does nothing without a file, but the dialog is still dismissed at
            // the end of onClick.
            if (mFile != null) {
                ShareUtils.instance(mContext).shareToWechat(mFile.getPath());
            }
        } else if (v.getId() == R.id.tv_wechat_moments) {
            if (mFile != null) {
                ShareUtils.instance(mContext).shareToMoments(mFile.getPath());
            }
        } else if (v.getId() == R.id.tv_qq) {
            if (mFile != null) {
                ShareUtils.instance(mContext).shareToQQ(mFile, mFileName);
            }
        } else if (v.getId() == R.id.tv_ding_talk) {
            if (mFile != null) {
                ShareUtils.instance(mContext).shareToDingTalk(mFile, mFileName);
            }
        } else if (v.getId() == R.id.tv_scan) {
            if (mFile != null) {
                // The task holds the activity, not this dialog, so decoding and its result
                // handling go on after the dismiss below.
                new ScanTask(mFile, mContext).execute();
            }
        } else if (v.getId() == R.id.tv_save) {
            // The destination is mFileName inside Cache.dcim(); the source is mFile.
            File file = new File(Cache.dcim(), mFileName);
            boolean result = FileUtils.copyFile(mFile, file);
            // A failed copy shows nothing; the sheet simply closes.
            if (result) {
                Toast.makeText(mContext, R.string.doc_preview_save_success, Toast.LENGTH_SHORT).show();

                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                // The scan request carries a content URI from the com.bradarel.provider authority.
                intent.setData(FileProvider.getUriForFile(mContext, "com.bradarel.provider", file));
                mContext.sendBroadcast(intent);
            }
        } else if (v.getId() == R.id.tv_cancel) {
            // DO NOTHING;
        }
        // Every branch, including cancel and the no-file cases, ends here.
        dismiss();
    }

    /**
     * Decodes the file off the main thread and opens the result only when it is a web link.
     */
    private class ScanTask extends AsyncTask<Void, Void, String> {
        LoadDialog dialog;
        File file;
        Activity activity;

        ScanTask(File file, Activity activity) {
            this.file = file;
            this.activity = activity;
        }

        @Override
        protected void onPreExecute() {
            // The loading dialog can't be dismissed by the user, so it stays up until
            // onPostExecute.
            dialog = new LoadDialog(activity);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setText(R.string.doc_preview_scan_ing);
            dialog.show();
        }

        @Override
        protected String doInBackground(Void... params) {
            return Decoder.decode(file);
        }

        @Override
        protected void onPostExecute(String result) {
            // The loading dialog is closed before any toast or navigation.
            dialog.dismiss();
            if (TextUtils.isEmpty(result)) {
                Toast.makeText(activity, R.string.doc_preview_scan_fail, Toast.LENGTH_SHORT).show();
            } else {
                if (result.startsWith("http://") || result.startsWith("https://")) {
                    Intent intent = new Intent();
                    // NEW_TASK lets the link open in a task of its own.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(result));
                    activity.startActivity(intent);
                } else {
                    Toast.makeText(activity, R.string.doc_preview_scan_fail, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
}
