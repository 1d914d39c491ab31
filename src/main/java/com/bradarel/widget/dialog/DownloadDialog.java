/*
 * Downloads a batch of files one at a time behind a bottom progress dialog, then opens, shares or
 * saves them according to the chosen mode. showDialog queues only items with download rights, sums
 * their sizes and shows the dialog. onCreate starts download(), which either reuses a cached copy
 * or starts a streaming request whose callback calls download() again when it finishes or fails.
 * Per-file byte counts drive the progress bar and finished files collect in mFileMap. An empty
 * queue runs the mode's final action and dismisses; Cancel clears the state and aborts pending
 * requests.
 */
package com.bradarel.widget.dialog;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.bradarel.R;
import com.bradarel.activity.utils.ActivityUtils;
import com.bradarel.activity.utils.OpenDocTask;
import com.bradarel.app.Cache;
import com.bradarel.app.Logger;
import com.bradarel.core.http.api.StreamingWebService;
import com.bradarel.core.http.retrofit.ProgressCallback;
import com.bradarel.core.http.retrofit.Retrofit;
import com.bradarel.utils.DimensionUtils;
import com.bradarel.utils.FileUtils;
import com.bradarel.utils.MimeType;
import com.bradarel.utils.OpenDoc;
import com.bradarel.widget.NumberProgressBar;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import okhttp3.ResponseBody;

import retrofit2.Call;

public class DownloadDialog extends ClouDocDialog implements View.OnClickListener {

    /* 下载文件类型:未知 */
    private static final String download_type_none = "none";
    /* 下载文件类型:常规 */
    private static final String download_type_normal = "normal";
    /* 下载文件类型:分享 */
    private static final String download_type_share = "share";
    /* 下载文件类型:保存到本地 */
    private static final String download_type_save = "save";
    /**
     * Host activity; also the context for cache paths, Retrofit services, FileProvider URIs and
     * the intents started at the end.
     */
    private final Activity mContext;
    /* 下载任务队列 */
    private final ConcurrentLinkedQueue<ItemInfo> mQueue = new ConcurrentLinkedQueue<>();
    /* 文件ID与文件信息映射 */
    private final ConcurrentHashMap<Long, ItemInfo> mItemMap = new ConcurrentHashMap<>();
    /* 文件ID与下载文件映射 */
    private final ConcurrentHashMap<Long, File> mFileMap = new ConcurrentHashMap<>();
    /* 文件ID与网络请求映射 */
    private final ConcurrentHashMap<Long, Call<ResponseBody>> mCallMap = new ConcurrentHashMap<>();
    /* 文件ID与下载进度映射 */
    private final ConcurrentHashMap<Long, Long> mProgress = new ConcurrentHashMap<>();
    /* 下载模式:分享/保存/普通 */
    private String mDownloadType;
    /* 下载文件总大小 */
    private long mLength;
    /* 进度控件 */
    private NumberProgressBar mProgressBar;

    /**
     * Private so every dialog is built by showDialog, which fills the queue and mode before show()
     * reaches onCreate; back and outside taps cannot close it, so Cancel is the only exit.
     */
    private DownloadDialog(Activity context) {
        super(context, R.style.DialogBottomStyle);
        this.mContext = context;
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    /**
     * 显示下载对话框：默认方式打开
     */
    public static void showNormalDialog(Activity context, ArrayList<ItemInfo> list) {
        showDialog(context, list, download_type_normal);
    }

    /**
     * 显示下载对话框：分享
     */
    public static void showShareDialog(Activity context, ArrayList<ItemInfo> list) {
        showDialog(context, list, download_type_share);
    }

    /**
     * 显示下载地对话框：保存到本地
     */
    public static void showSaveDialog(Activity context, ArrayList<ItemInfo> list) {
        showDialog(context, list, download_type_save);
    }

    /**
     * 显示下载对话框
     *
     * @param context  界面
     * @param list     文件列表
     * @param type     下载模式：常规/分享/保存
     */
    private static void showDialog(Activity context, ArrayList<ItemInfo> list, String type) {
        // Items without download rights are neither queued nor counted; if none remain, download()
        // finds the queue empty at once, the final action returns with no files, and the dialog
        // closes.
        DownloadDialog dialog = new DownloadDialog(context);
        for (ItemInfo item : list) {
            if (ActivityUtils.isExistDownloadRights(item.mRights)) {
                dialog.mQueue.offer(item);                       /* 加入下载队列 */
                dialog.mItemMap.put(item.mFileId, item);         /* 文件ID与ItemInfo */
                // Example: sizes 300 and 700 give mLength 1000, the denominator in progress(); a
                // duplicate file id is queued and counted twice but kept once in mItemMap.
                dialog.mLength = dialog.mLength + item.mSize;    /* 统计文件总大小 */
            }
        }
        // Must be set before show(), because onCreate reads it for the title and download() for
        // its branch.
        dialog.mDownloadType = type;
        dialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = View.inflate(mContext, R.layout.dialog_download, null);
        view.setMinimumWidth(10800);
        view.setMinimumHeight(DimensionUtils.dp2px(158f, mContext));
        TextView titleView = view.findViewById(R.id.tv_title);
        TextView cancelView = view.findViewById(R.id.tv_cancel);
        mProgressBar = view.findViewById(R.id.progressBar);
        if (mDownloadType.equals(download_type_normal))
            titleView.setText(R.string.menu_open);
        if (mDownloadType.equals(download_type_share))
            titleView.setText(R.string.menu_share);
        if (mDownloadType.equals(download_type_save))
            titleView.setText(R.string.menu_save);
        cancelView.setOnClickListener(this);
        Window dialogWindow = getWindow();
        if (dialogWindow != null) {
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            lp.gravity = Gravity.BOTTOM;
            onWindowAttributesChanged(lp);
        }
        setContentView(view);
        // Starts the chain only after the view exists, since progress() writes to mProgressBar.
        download();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.tv_cancel) {
            // With the queue empty and the mode set to none, a request still finishing will call
            // download(), match no mode and only dismiss, so nothing is opened, shared or saved.
            mQueue.clear();
            mFileMap.clear();
            mItemMap.clear();
            mDownloadType = download_type_none;
            for (Call<ResponseBody> call : mCallMap.values())
                call.cancel();
            dismiss();
        }
    }

    /**
     * Synchronized because it is entered from onCreate and from network callbacks; the lock is
     * reentrant, so the direct recursive calls for cached or skipped items run under it.
     */
    private synchronized void download() {
        // Queue drained: run the mode's final action on whatever ended up in mFileMap, then close.
        if (mQueue.isEmpty()) {
            if (mDownloadType.equals(download_type_normal))
                open();
            if (mDownloadType.equals(download_type_share))
                share();
            if (mDownloadType.equals(download_type_save))
                save();
            dismiss();
            return;
        }
        ItemInfo info = mQueue.poll();
        // If Cancel emptied the queue after the isEmpty check, poll returns null and the dialog
        // just closes.
        if (info == null) {
            dismiss();
            return;
        }
        // The mode values exclude each other, so at most one of the two blocks below runs for an
        // item; these two modes work on the cache file itself.
        if (mDownloadType.equals(download_type_normal) || mDownloadType.equals(download_type_save)) {
            File file = Cache.getDownloadFile(mContext, info.mFileId, info.mVersion, info.mCode);
            // A cache file is reused only when it exists and its length equals the expected size;
            // otherwise it is downloaded again into the same path.
            if (!file.exists() || file.length() != info.mSize) {
                OnDownloadCallback callback = new OnDownloadCallback(file, info.mFileId);
                StreamingWebService service = Retrofit.create(info.mCode, StreamingWebService.class, mContext, callback);
                // No service for this item's code: skip it without recording a file and go on to
                // the next item.
                if (service == null) {
                    download();
                    return;
                }
                Call<ResponseBody> call;
                // A null version selects the request without a version.
                if (info.mVersion == null)
                    call = service.download(info.mFileId);
                else
                    call = service.download(info.mFileId, info.mVersion);
                call.enqueue(callback);
                // The chain now continues from OnDownloadCallback when this request ends.
                mCallMap.put(info.mFileId, call);
            } else {
                // Cache hit: the whole size counts as downloaded at once, e.g. 300 of 1000 gives
                // 30%.
                progress(info.mFileId, info.mSize);
                mFileMap.put(info.mFileId, file);
                download();
            }
        }
        // Sharing uses a copy in the decrypt directory under a name from FileUtils.filename, so
        // the file handed to other apps is that copy, not the cache entry.
        if (mDownloadType.equals(download_type_share)) {
            File directory = Cache.getDecryptDirectory(mContext);
            File result = new File(directory, FileUtils.filename(directory, info.mName));
            File source = Cache.getDownloadFile(mContext, info.mFileId, info.mVersion, info.mCode);
            if (!source.exists() || source.length() != info.mSize) {
                // Not cached: the response is written straight to the share copy and the cache
                // path is left as it was.
                OnDownloadCallback callback = new OnDownloadCallback(result, info.mFileId);
                StreamingWebService service = Retrofit.create(info.mCode, StreamingWebService.class, mContext, callback);
                if (service == null) {
                    download();
                    return;
                }
                Call<ResponseBody> call;
                if (info.mVersion == null)
                    call = service.download(info.mFileId);
                else
                    call = service.download(info.mFileId, info.mVersion);
                call.enqueue(callback);
                mCallMap.put(info.mFileId, call);
            } else {
                progress(info.mFileId, info.mSize);
                // If the copy fails this item is left out of mFileMap and is not shared, but the
                // chain still moves on.
                if (FileUtils.transferTo(source, result)) {
                    mFileMap.put(info.mFileId, result);
                }
                download();
            }
        }
    }

    /**
     * Stores this file's count, then sums all files from scratch. Example: A at 300 and B at 200
     * with mLength 1000 give (500 * 100) / 1000 = 50%.
     */
    private void progress(long fileId, long progress) {
        mProgress.put(fileId, progress);
        long download = 0L;
        for (Long value : mProgress.values()) {
            download = download + value;    /* 已下载文件大小 */
        }
        int percent = (int) ((download * 100d) / mLength);
        mProgressBar.setProgress(percent);
    }

    /**
     * Opens only if something was downloaded and the batch held one item; multi-file batches are
     * downloaded but not opened. OpenDocTask gets the item's code, ids, name and version, not the
     * file path.
     */
    private void open() {
        if (mFileMap.isEmpty()) return;
        ArrayList<ItemInfo> list = new ArrayList<>(mItemMap.values());
        if (list.size() > 1) return;
        ItemInfo info = list.get(0);
        OpenDocTask.newInstance(info.mCode, info.mFileId, info.mFolderId, info.mName, info.mVersion,
                8, mContext).execute();
    }

    /**
     * 分享文件
     */
    private void share() {
        if (mFileMap.isEmpty()) return;
        // One file: a FileProvider content URI with a MIME type from the file name, and read
        // permission granted on the URI to the receiver.
        if (mFileMap.size() == 1) {
            ArrayList<File> list = new ArrayList<>(mFileMap.values());
            File file = list.get(0);
            Uri uri = FileProvider.getUriForFile(mContext, "com.bradarel.provider", file);
            Logger.i("android.intent.action.send.uri " + uri);
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            String type = MimeType.getType(file.getName());
            intent.setType(type);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            mContext.startActivity(Intent.createChooser(intent, ""));
        } else {
            // Several files: URIs from OpenDoc.toUri sent with a wildcard type, since the files
            // can differ in type.
            ArrayList<Uri> list = new ArrayList<>();
            for (File file : mFileMap.values()) {
                Uri uri = OpenDoc.toUri(file, mContext);
                list.add(uri);
                Logger.i("android.intent.action.send.multiple.uri " + uri);
            }
            Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, list);
            intent.setType("*/*");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            mContext.startActivity(Intent.createChooser(intent, ""));
        }
    }

    private void save() {
        if (mFileMap.isEmpty()) return;
        // Copying runs on a worker thread; the toast returns through OnSaveRunnable's handler.
        new Thread(new OnSaveRunnable()).start();
    }

    /**
     * One file to fetch; mFileId is the key in every map of the dialog.
     */
    public static class ItemInfo {
        String mCode;
        long mFileId;    /* 文件ID */
        long mFolderId;  /* 父节点ID */
        String mName;    /* 文件名称 */
        String mVersion; /* 文件版本 */
        long mSize;      /* 文件大小 */
        int mRights;     /* 文件权限 */

        public ItemInfo(String code, long fileId, long folderId, String name, long size, int rights) {
            this.mCode = code;
            this.mFileId = fileId;
            this.mFolderId = folderId;
            this.mName = name;
            this.mVersion = null;
            this.mSize = size;
            this.mRights = rights;
        }

        public ItemInfo(String code, long fileId, long folderId, String name, long size, int rights, String version) {
            this.mCode = code;
            this.mFileId = fileId;
            this.mFolderId = folderId;
            this.mName = name;
            this.mVersion = version;
            this.mSize = size;
            this.mRights = rights;
        }
    }

    private final class OnSaveRunnable implements Runnable {
        /**
         * Bound to the looper of the thread that creates the runnable, the one running save(), so
         * the toast is posted there and not on the worker thread.
         */
        private final Handler mHandler = new Handler(Looper.myLooper());

        @Override
        public void run() {
            File directory = Cache.getSaveFileDirectory();
            // Each downloaded file is copied under a unique name into the save directory and
            // announced to the media scanner; files whose id has no ItemInfo are skipped.
            for (Map.Entry<Long, File> entry : mFileMap.entrySet()) {
                long fileId = entry.getKey();
                File source = entry.getValue();     /* 源文件 */
                ItemInfo item = mItemMap.get(fileId);
                if (item == null) continue;
                File result = new File(directory, FileUtils.filename(directory, item.mName));
                FileUtils.transferTo(source, result);
                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);    /* 刷新相册 */
                Uri uri = FileProvider.getUriForFile(mContext, "com.bradarel.provider", result);
                intent.setData(uri);
                mContext.sendBroadcast(intent);
            }
            mHandler.post(() -> {
                // The toast adds the save directory's path to the success message.
                String path = mContext.getString(R.string.toast_save_success) + ", " + directory.getPath();
                Toast.makeText(mContext.getApplicationContext(), path, Toast.LENGTH_LONG).show();
            });
        }
    }

    /**
     * Ties one request to its file id so progress, completion and failure reach the right map
     * entries; each outcome calls download() again to advance the queue.
     */
    private final class OnDownloadCallback extends ProgressCallback {
        private final long mFileId;

        public OnDownloadCallback(File output, long fileId) {
            super(output, Mode.download);
            this.mFileId = fileId;
        }

        @Override
        protected void onProgress(long progress, long length) {
            // Forwards the second argument as this file's byte count.
            DownloadDialog.this.progress(mFileId, length);
        }

        @Override
        protected void onResponse(String uuid) {
            mCallMap.remove(mFileId);
            // Only a file that exists after the response is recorded; otherwise the final action
            // leaves this item out.
            if (getFile().exists()) {
                mFileMap.put(mFileId, getFile());
            }
            DownloadDialog.this.download();
        }

        @Override
        protected void onFailure(int code) {
            // A failed item gets no mFileMap entry, so the final action skips it; the queue still
            // moves on.
            DownloadDialog.this.download();
        }
    }
}
