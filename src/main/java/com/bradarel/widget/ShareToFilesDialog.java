/*
 * Shares one or more remote documents. Items already stored locally are decrypted and shared at
 * once; the rest are downloaded through IoService, and the progress and completion broadcasts from
 * those downloads drive a progress bar and the same decrypt step. Each decrypted file is added to
 * mFiles and its Item removed from mItems. When mItems becomes empty, a single-file ACTION_SEND or
 * a multi-file ACTION_SEND_MULTIPLE chooser opens and the dialog dismisses itself. The private
 * constructor means instances come from the static create methods, which add every item before
 * show(), because onCreate reads mItems. The receiver is registered only when downloads start, and
 * onDismiss unregisters it only in that case.
 */
package com.bradarel.widget;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import androidx.core.content.FileProvider;
import androidx.collection.LongSparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.bradarel.R;
import com.bradarel.activity.utils.DecryptDoc;
import com.bradarel.log.Log;
import com.bradarel.model.biz.DocTaskInfo;
import com.bradarel.service.IoService;
import com.bradarel.utils.DimensionUtils;
import com.bradarel.utils.MimeType;
import com.bradarel.utils.OpenDoc;
import com.bradarel.webservice.Json;
import com.bradarel.utils.AppUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class ShareToFilesDialog extends LanguageDialog implements View.OnClickListener, DialogInterface.OnDismissListener {
    private String mTitle;
    private Activity mContext;
    /**
     * Items still waiting to be decrypted; remove() takes each one out when its file is ready.
     */
    private ArrayList<Item> mItems = new ArrayList<>();
    /**
     * Decrypted files, in the order their callbacks arrive.
     */
    private ArrayList<File> mFiles = new ArrayList<>();
    /**
     * Latest byte count per file id; progress() sums these values to get the bar's numerator.
     */
    private LongSparseArray<Long> mProgress;
    /**
     * Set true right after registration, so that onDismiss unregisters only a receiver that was
     * actually registered.
     */
    private AtomicBoolean mReceiver;
    private NumberProgressBar mProgressBar;
    /**
     * Sum of item sizes, used as the denominator for the percentage.
     */
    private long mLength;
    private BroadcastReceiver mDownload = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                return;
            }

            if (action.equals("com.bradarel.service.io.action.broadcast.progress")) {
                String code = intent.getStringExtra("data_code");
                long fileId = intent.getLongExtra("data_fileId", 0);

                // Broadcasts whose file id and code match no pending item are ignored.
                if (contains(fileId, code)) {
                    long progress = intent.getLongExtra("data_progress", 0);
                    mProgress.put(fileId, progress);
                    // Example: items of 400 and 600 bytes give mLength 1000; with 300 and 200
                    // bytes received, progress() is 500 and the bar shows 50. With mLength 0 and
                    // no progress, the quotient is NaN, which casts to 0.
                    int percent = (int) ((double) progress() / (double) mLength * (double) 100);
                    mProgressBar.setProgress(percent);
                }
            } else if (action.equals("com.bradarel.service.io.action.broadcast.complete")) {
                String code = intent.getStringExtra("data_code");
                long fileId = intent.getLongExtra("data_fileId", 0);

                if (contains(fileId, code)) {
                    String task = intent.getStringExtra("data_info");
                    // Only a payload that Json.check accepts is parsed into a DocTaskInfo.
                    if (Json.check(task)) {
                        DocTaskInfo info = Json.fromJson(task, DocTaskInfo.class);
                        // open mode 2: share after download
                        if (info.open == 2) {
                            // Downloaded files take the same decrypt-then-share path as files
                            // found locally.
                            shareFile(fileId, info.fileName, info.version, code, mContext);
                        }
                    }
                }
            }
        }
    };

    private void shareFile(long fileId, String name, String version, String code, Context context) {
        // The listener carries the file id and code, so the matching Item can be removed once
        // decryption finishes.
        DecryptDoc.create(fileId, name, version, code, context).decrypt(new OnDecryptListener(fileId, code));
    }

    private class OnDecryptListener implements DecryptDoc.OnDecryptListener {
        long fileId;
        String code;

        OnDecryptListener(long fileId, String code) {
            this.fileId = fileId;
            this.code = code;
        }

        @Override
        public void onDecrypt(File file, String fileName) {
            // The file is recorded before the Item is removed, so the final share includes it.
            mFiles.add(file);
            remove(fileId, code);
            // Only the callback that empties mItems launches the share; earlier callbacks only
            // collect files.
            if (isEmpty()) {
                if (mFiles.size() == 1) {
                    Uri uri = FileProvider.getUriForFile(mContext, "com.bradarel.provider", file);
                    Log.i(ShareToFilesDialog.class.getName(), "android.intent.action.send.uri " + uri);
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.putExtra(Intent.EXTRA_STREAM, uri);
                    intent.setType(MimeType.getType(fileName));
                    // setFlags replaces any existing flags. Read permission lets the chosen app
                    // open the content URI.
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(Intent.createChooser(intent, ""));
                } else {
                    ArrayList<Uri> uris = new ArrayList<>();
                    for (File item : mFiles) {
                        Uri uri = OpenDoc.toUri(item, mContext);
                        uris.add(uri);
                        Log.i(ShareToFilesDialog.class.getName(), "android.intent.action.send.multiple.uri " + uri);
                    }
                    Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                    intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                    intent.setType("*/*");
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(Intent.createChooser(intent, ""));
                }
                // Dismissing also triggers onDismiss, which releases the receiver.
                dismiss();
            }
        }
    }

    /**
     * One document to share. mFileId and mCode identify it in broadcasts and in the local-file
     * check, mSize adds to the total, and the remaining fields are passed to download and decrypt.
     */
    public static class Item {
        String mCode;
        long mFileId;
        long mFolderId;
        String mVersion;
        long mSize;
        String mName;
        int mRights;

        public Item(String code, long fileId, long folderId, String name, String version, long size, int rights) {
            this.mCode = code;
            this.mFileId = fileId;
            this.mFolderId = folderId;
            this.mName = name;
            this.mVersion = version;
            this.mSize = size;
            this.mRights = rights;
        }
    }

    private ShareToFilesDialog(Activity context) {
        super(context, R.style.DialogBottomStyle);
        this.mContext = context;
        this.mProgress = new LongSparseArray<>();
        this.mReceiver = new AtomicBoolean();

        this.mReceiver.set(false);
        // Back and outside touches are ignored; the cancel button stops downloads before closing.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        setOnDismissListener(this);
    }

    public void setTitle(String title) {
        this.mTitle = title;
    }

    // Multithreading safety
    public synchronized void add(Item item) {
        // The size is added to the shared total, so items must be added before progress arrives
        // for the percentage to be right.
        mItems.add(item);
        mLength += item.mSize;
        // All recorded progress is cleared on every add, so percentages restart against the new
        // total.
        mProgress.clear();
    }

    // Multithreading safety
    private synchronized void remove(long fileId, String code) {
        // An item matches when its file id is equal and the code ends with the item's code. Only
        // the first match is removed; breaking right after the removal keeps the for-each iterator
        // from advancing over the changed list.
        for (Item item : mItems) {
            if (fileId == item.mFileId && code.endsWith(item.mCode)) {
                mItems.remove(item);
                break;
            }
        }
    }

    // Multithreading safety
    private synchronized boolean contains(long fileId, String code) {
        // Uses the same id and code-suffix match as remove().
        boolean contain = false;
        for (Item item : mItems) {
            if (fileId == item.mFileId && code.endsWith(item.mCode)) {
                contain = true;
                break;
            }
        }
        return contain;
    }

    private boolean isEmpty() {
        return mItems.isEmpty();
    }

    /**
     * Sums the latest per-file byte counts; the result is 0 when nothing has been reported.
     */
    private long progress() {
        long size = 0;
        for (int i = 0, length = mProgress.size(); i < length; i++) {
            size += mProgress.valueAt(i);
        }
        return size;
    }

    public static void create(Activity context, Item item) {
        ShareToFilesDialog dialog = new ShareToFilesDialog(context);
        // The item is added before show(), because onCreate reads mItems when the dialog first
        // shows.
        dialog.add(item);
        dialog.show();
    }

    public static void create(Activity context, ArrayList<Item> items) {
        ShareToFilesDialog dialog = new ShareToFilesDialog(context);

        for (Item item : items) {
            dialog.add(item);
        }
        dialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View view = View.inflate(mContext, R.layout.dialog_download, null);
        view.setMinimumWidth(10800);
        // The minimum height is 158 dp, converted to pixels for this device.
        view.setMinimumHeight(DimensionUtils.dp2px(158, mContext));
        TextView title = view.findViewById(R.id.tv_title);
        TextView cancel = view.findViewById(R.id.tv_cancel);
        mProgressBar = view.findViewById(R.id.progressBar);

        // Without a title set before show(), the share menu label is used.
        if (mTitle != null) {
            title.setText(mTitle);
        } else {
            title.setText(R.string.menu_share);
        }

        cancel.setOnClickListener(this);

        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams attr = window.getAttributes();
            attr.width = WindowManager.LayoutParams.MATCH_PARENT;
            attr.height = WindowManager.LayoutParams.WRAP_CONTENT;
            attr.gravity = Gravity.BOTTOM;
            onWindowAttributesChanged(attr);
        }
        setContentView(view);

        // Items are split into those already stored locally and those that still need a download.
        ArrayList<Item> exist = new ArrayList<>();
        ArrayList<Item> empty = new ArrayList<>();
        for (Item item : mItems) {
            boolean isExist = OpenDoc.isExistFile(
                    item.mFileId, item.mSize, item.mVersion, item.mCode, mContext);
            if (isExist) {
                exist.add(item);
            } else {
                empty.add(item);
            }
        }

        for (Item item : exist) {
            shareFile(item.mFileId, item.mName, item.mVersion, item.mCode, mContext);
        }

        // When nothing needs a download, the dialog closes at once; no receiver was registered, so
        // onDismiss skips unregistering.
        if (empty.isEmpty()) {
            dismiss();
            return;
        }

        // new task.
        for (Item item : empty) {
            // The argument 2 matches the info.open == 2 check in the receiver, so each completed
            // download goes on to be shared.
            IoService.download(1, item.mFileId, item.mFolderId, item.mSize,
                    item.mName, item.mVersion, item.mCode, 2, null, mContext);
        }

        IntentFilter intent = new IntentFilter();
        intent.addAction("com.bradarel.service.io.action.broadcast.progress");
        intent.addAction("com.bradarel.service.io.action.broadcast.complete");
        // Not exported, so broadcasts from other apps are not delivered here.
        AppUtils.registerReceiver(mContext, mDownload, intent, Context.RECEIVER_NOT_EXPORTED);
        // The flag is set only after registration succeeds in returning.
        mReceiver.set(true);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_cancel) {
            // Only items still pending are stopped; decrypted items have already been removed from
            // mItems.
            for (Item item : mItems) {
                IoService.stop(item.mFileId, item.mVersion, item.mCode, mContext);
            }
            dismiss();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Guards against unregistering a receiver that was never registered.
        if (mReceiver.get()) {
            mContext.unregisterReceiver(mDownload);
        }
    }
}
