/*
 * A foreground service that opens a local copy of a cloud document in another app or in a chooser,
 * tracks edits to it, and drives the server-side lock, upload and unlock. An ACTION_START intent
 * carries a Builder as JSON. If that Builder names a new file or version, OnDecryptTask copies the
 * cached download into the decrypt folder on a background thread, then calls open() on the main
 * thread. open() picks a launch path by BasicSetting.openModel, locks editable files and starts an
 * OnFileObserver. File events and forwarded save actions pass through modify(), which debounces on
 * the main-looper handler into a dialog. The dialog's callbacks then upload, unlock or resume
 * watching. mOpen, the dialogs and mFileObserver are shared, replaceable state that these paths
 * overwrite.
 */
package com.bradarel.service;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.FileObserver;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;

import com.bradarel.activity.files.DocOpenActivity;
import com.bradarel.log.Cache;
import com.bradarel.log.Log;
import com.bradarel.model.FileLockBiz;
import com.bradarel.preferences.BasicSetting;
import com.bradarel.retrofit.Retrofit;
import com.bradarel.retrofit.StringCallback;
import com.bradarel.utils.AppUtils;
import com.bradarel.utils.FileUtils;
import com.bradarel.utils.OpenDoc;
import com.bradarel.webservice.Json;
import com.bradarel.webservice.api.EditService;
import com.bradarel.widget.AppsDialog;
import com.bradarel.widget.EditedDialog;
import com.bradarel.widget.WebEditedDialog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ObserverService extends Service {

    static final String TAG = ObserverService.class.getName();

    /**
     * Debounce delay in ms: repeated modify() or save calls within 500 ms collapse into one dialog
     * run.
     */
    private static final int INTERVAL = 500;

    /**
     * 开始监听
     */
    public static final String ACTION_START = "com.bradarel.service.open.files.start";
    /**
     * 结束监听
     */
    public static final String ACTION_STOP = "com.bradarel.service.open.files.stop";

    /**
     * For ACTION_START this holds a Builder's JSON; for the forwarded save and close actions it
     * holds an encoded payload that decodeWpsData unpacks.
     */
    public static final String DATA_JSON = "data_json";

    /**
     * The document currently handled. It is set by open() and by wps_save, and read by every
     * runnable.
     */
    private Builder mOpen;
    /**
     * Main-looper handler, so dialogs built in runnables are created on the UI thread even when
     * modify() is called from the FileObserver thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    private OnFileObserver mFileObserver;
    private EditedDialog mEditedDialog;
    private WebEditedDialog mWebEditedDialog;

    /**
     * Shows the commit dialog for cloud-mode files only while Cache still records a lock for the
     * file, which only a successful lock() response sets. It does nothing while that dialog is
     * already showing.
     */
    private final Runnable mEditedRunnable = new Runnable() {
        @Override
        public void run() {
            if (mOpen == null) return;
            if (!Cache.isLock(getApplicationContext(), mOpen.fileId)) {
                return;
            }
            if (mEditedDialog != null && mEditedDialog.isShowing())
                return;
            if (mOpen.mode == Builder.mode_cloudoc) {
                mEditedDialog = new EditedDialog(getApplicationContext(),
                        mOpen.fileId, mOpen.filename, mOpen.code);
                mEditedDialog.setOnDialogListener(new OnEditedDialogListener(mOpen));
                mEditedDialog.show();
            }
        }
    };

    /**
     * Shows the upload dialog for web-mode files, using the local path and uploadUrl. It is
     * skipped while the cloud edit dialog is showing.
     */
    private final Runnable mEditWebRunnable = new Runnable() {
        @Override
        public void run() {
            if (mOpen == null) return;
            if (mEditedDialog != null && mEditedDialog.isShowing())
                return;
            if (mOpen.mode == Builder.mode_web) {
                mWebEditedDialog = new WebEditedDialog(getApplicationContext(),
                        mOpen.filename, new File(mOpen.path), mOpen.uploadUrl);
                mWebEditedDialog.setOnDialogListener(new OnWebEditDialogListener());
                mWebEditedDialog.show();
            }
        }
    };

    /**
     * Runs 1500 ms after a cancelled commit. It drops the dialog and resumes watching. For
     * openModel 1 it returns without watching, as the openModel 1 branch of open() starts no
     * observer.
     */
    private final Runnable mRestart = new Runnable() {
        @Override
        public void run() {
            if (mOpen == null) return;
            if (mOpen.mode != Builder.mode_cloudoc) return;

            if (mEditedDialog != null) {
                mEditedDialog.dismiss();
            }

            mEditedDialog = null;
            int openModel = BasicSetting.openModel(getApplicationContext());
            if (openModel == 1) {
                return;
            }
            // A fresh observer on the same path replaces the field.
            mFileObserver = new OnFileObserver(mOpen);
            mFileObserver.startWatching();
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Promoted at creation because every static start helper uses startForegroundService on O
        // and later, which requires startForeground soon after.
        ForegroundService.startForeground(this);
        ForegroundService.start(this);
        Log.i(TAG, "onCreate()");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ForegroundService.stopForeground(this);
        Log.i(TAG, "onDestroy()");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent here (for example a sticky restart) is handled like a missing action.
        String action = intent == null ? null : intent.getAction();
        // Nothing to do without an action, so the service ends itself.
        if (action == null) {
            stopSelf();
            return super.onStartCommand(intent, flags, startId);
        }
        Log.i(TAG, action);

        if (action.equals(ACTION_START)) {
            String dataJson = intent.getStringExtra(DATA_JSON);
            // Invalid JSON is ignored and the service keeps running with its current state.
            if (!Json.check(dataJson)) {
                return super.onStartCommand(intent, flags, startId);
            }
            Builder open = Json.fromJson(dataJson, Builder.class);
            // The previous watcher is stopped before switching documents; open() starts a new one
            // where its launch path needs it.
            if (mFileObserver != null) {
                mFileObserver.stopWatching();
            }
            // A new file, a new version or no current document means copying the download again.
            // The same fileId and version reuse the existing decrypted path and skip the copy.
            // mOpen.version must be non-null here.
            if (mOpen == null || mOpen.fileId != open.fileId
                    || !mOpen.version.equals(open.version)) {
                OnDecryptTask task = new OnDecryptTask(this, open);
                task.execute();
            } else {
                open.path = mOpen.path;
                open(open);
            }
            return super.onStartCommand(intent, flags, startId);
        }

        if (action.equals(ACTION_STOP)) {
            if (mFileObserver != null) {
                mFileObserver.stopWatching();
            }
            // The decrypt folder is cleared on a separate thread; stopSelf does not wait for it.
            new Thread(new delete()).start();
            stopSelf();
            return super.onStartCommand(intent, flags, startId);
        }

        // These actions reach the service as intents built by start(action, json, context), with
        // the encoded payload under DATA_JSON.
        if (action.equals("cn.wps.moffice.broadcast.AfterSaved")
                || action.equals("cn.wps.moffice.file.save")) {
            String json = intent.getStringExtra(DATA_JSON);
            wps_save(json);
            return super.onStartCommand(intent, flags, startId);
        }

        if (action.equals("cn.wps.moffice.broadcast.AfterClosed")
                || action.equals("cn.wps.moffice.file.close")) {
            String json = intent.getStringExtra(DATA_JSON);
            wps_close(json);
            return super.onStartCommand(intent, flags, startId);
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Only cloud-mode Builders are handled. It tries the openModel 1 branch, then the openModel 2
     * branch, and finally the chooser. A branch that fails to launch falls through to the next
     * one.
     */
    private void open(Builder open) {
        mOpen = open;
        if (mOpen.mode == Builder.mode_cloudoc) {
            File file = new File(mOpen.path);
            int openModel = BasicSetting.openModel(getApplicationContext());
            if (openModel == 1) {
                boolean isWPSv10 = AppUtils.isInstalled(getApplicationContext(), "cn.wps.moffice_eng");
                boolean isWPSv11 = AppUtils.isInstalled(getApplicationContext(), "com.kingsoft.moffice_pro");
                boolean supportWPS = FileUtils.isSupportWPS(open.filename);
                Activity activity = OpenDoc.activity(getApplication());
                // Needs one of the two listed packages installed, an extension FileUtils accepts,
                // and a current activity from OpenDoc.activity.
                if ((isWPSv10 || isWPSv11) && supportWPS && activity != null) {
                    // The Builder JSON goes into the launch extra. wps_save and wps_close later
                    // parse a Builder from element 1 of the decoded payload.
                    String extra = OpenDoc.formatWpsData(getApplicationContext(), Json.toJson(open));
                    if (OpenDoc.openFileForWPS(file, open.filename, extra, getApplicationContext())) {
                        // No file observer is started on this path; edits are reported through the
                        // save action handled by wps_save.
                        if (open.edit) lock(open.fileId, open.code);
                        // The opener activity is closed once the other app has taken the file.
                        if (activity instanceof DocOpenActivity) {
                            OpenDoc.finish(activity);
                        }
                        return;
                    }
                }
            }
            // Unlike the openModel 1 branch, this path also watches the file after locking.
            if (openModel == 2) {
                boolean isInstalled = AppUtils.isInstalled(getApplicationContext(), "com.yozo.office");
                boolean supportWPS = FileUtils.isSupportWPS(open.filename);
                Activity activity = OpenDoc.activity(getApplication());
                if (isInstalled && supportWPS && activity != null) {
                    if (OpenDoc.openFileForPackageName(file, open.filename,
                            "com.yozo.office", "com.yozo.DispatchActivity", null, activity)) {
                        if (open.edit) lock(open.fileId, open.code);
                        mFileObserver = new OnFileObserver(open);
                        mFileObserver.startWatching();
                        if (activity instanceof DocOpenActivity) {
                            OpenDoc.finish(activity);
                        }
                        return;
                    }
                }
            }
            // Reached for any other openModel, or when a branch above returned without launching.
            // The lock is not taken here; OnItemClickListener.click takes it once an app is
            // picked.
            Activity activity = OpenDoc.activity(getApplication());
            if (activity != null) {
                boolean isDoc = activity instanceof DocOpenActivity;
                OnItemClickListener listener = null;
                // The preview entry is offered only for files OpenDoc can preview; otherwise the
                // listener stays null.
                if (OpenDoc.isPreviewFiles(open.filename, getApplicationContext())) {
                    listener = new OnItemClickListener(open, activity);
                }
                // Watching starts only if openFile reports success.
                if (OpenDoc.openFile(file, open.filename, activity, isDoc, listener)) {
                    mFileObserver = new OnFileObserver(open);
                    mFileObserver.startWatching();
                }
            }
        }
    }

    /**
     * Replaces mOpen with the Builder carried in the payload. In cloud mode it debounces into the
     * commit dialog; in web mode it debounces into the upload dialog. Both happen only when edit
     * is set.
     */
    private void wps_save(String json) {
        try {
            String[] loaders = OpenDoc.decodeWpsData(json);
            // Only an empty array returns here. A one-element array throws at loaders[1], and the
            // catch below logs it.
            if (loaders.length == 0) return;
            mOpen = Json.fromJson(loaders[1], Builder.class);
            if (mOpen.mode == Builder.mode_cloudoc) {
                if (mOpen.edit) modify();
            } else if (mOpen.mode == Builder.mode_web) {
                if (mOpen.edit) {
                    mHandler.removeCallbacks(mEditWebRunnable);
                    mHandler.postDelayed(mEditWebRunnable, INTERVAL);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, Log.get(e));
        }
    }

    /**
     * Deletes the decrypted copy only when it lies inside the decrypt folder, releases the lock
     * for editable files, then ends the service.
     */
    private void wps_close(String json) {
        try {
            String[] loaders = OpenDoc.decodeWpsData(json);
            if (loaders.length == 0) return;
            Builder builder = Json.fromJson(loaders[1], Builder.class);
            if (builder.mode == Builder.mode_cloudoc) {
                File file = new File(builder.path);
                if (isInDecryptFolder(file)) {
                    file.delete();
                }
            }
            if (builder.edit) {
                unlock(builder.fileId, builder.code);
            }
            stopSelf();
        } catch (Exception e) {
            Log.e(TAG, Log.get(e));
        }
    }

    private boolean isInDecryptFolder(File file) {
        try {
            // A separator is appended before the prefix test, so a base of /x/decrypt matches
            // /x/decrypt/a.doc but not /x/decrypt2/a.doc. Canonical paths resolve ".." and links
            // before the comparison.
            String base = new File(Cache.decrypt(getApplicationContext()), "").getCanonicalPath();
            String target = file.getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            Log.e(TAG, Log.get(e));
            return false;
        }
    }

    /**
     * Synchronized because it is called from both the FileObserver thread and the main thread. For
     * events at 0, 200 and 400 ms, each call removes the pending post, so the runnable runs once,
     * at 900 ms.
     */
    private synchronized void modify() {
        mHandler.removeCallbacks(mEditedRunnable);
        mHandler.postDelayed(mEditedRunnable, INTERVAL);
    }

    /**
     * Asynchronous. Cache records the lock only when the response parses and result.result is -1,
     * and it is keyed by info.fileId from the response. If Retrofit.create returns null, nothing
     * is sent or recorded.
     */
    private void lock(long fileId, String code) {
        EditService service = Retrofit.create(code, EditService.class, getApplicationContext());
        if (service != null) {
            service.lockFile(fileId, 4).enqueue(new StringCallback() {
                @Override
                protected void onResponse(String result) {
                    if (Json.check(result)) {
                        FileLockBiz fileLocked = Json.fromJson(result, FileLockBiz.class);
                        if (fileLocked.result != null && fileLocked.result.result == -1) {
                            Cache.lock(getApplicationContext(), fileLocked.info.fileId);
                        }
                    }
                }

                @Override
                protected void onFailure() {

                }
            });
        }
    }

    private void unlock(long fileId, String code) {
        EditService service = Retrofit.create(code, EditService.class, getApplicationContext());
        if (service != null) {
            // The local lock is cleared before the request, whatever the server answers. With a
            // null service it stays recorded.
            Cache.removeLock(getApplicationContext(), fileId);
            service.unlockFile(fileId, 4).enqueue(new StringCallback() {
                @Override
                protected void onResponse(String result) {

                }

                @Override
                protected void onFailure() {

                }
            });
        }
    }

    private void killProcess() {
        try {
            Process process = Runtime.getRuntime().exec("su");
            OutputStream outputStream = process.getOutputStream();
            String cmd = "am force-stop cn.wps.moffice_eng \n";
            outputStream.write(cmd.getBytes());
            outputStream.flush();
            outputStream.close();
            InputStream inputStream = process.getInputStream();
            byte[] bs = new byte[1024];
            int len = inputStream.read(bs);
            String result = new String(bs, 0, len);
            Log.w(TAG, "kill wps process to " + result);
            process.destroy();
        } catch (Exception e) {
            Log.e(TAG, Log.get(e));
        }
    }

    /**
     * Builds a cloud-mode Builder in which edit is passed as type, so edit == 2 yields an editable
     * Builder and any other value yields a read-only one.
     */
    public static void start(String code, long fileId, long folderId, String version,
                             String filename, int edit, int rights, Context context) {
        Builder open = new Builder(code, fileId, folderId, version, filename, edit, rights);
        String json = Json.toJson(open);
        Intent intent = new Intent(context, ObserverService.class);
        intent.setAction(ACTION_START);
        intent.putExtra(DATA_JSON, json);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    /**
     * Sends any action with a raw payload; this is how the save and close actions reach
     * onStartCommand.
     */
    public static void start(String action, String json, Context context) {
        Intent intent = new Intent(context, ObserverService.class);
        intent.setAction(action);
        intent.putExtra(DATA_JSON, json);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    /**
     * Stopping also goes through startForegroundService, so a newly created instance still calls
     * startForeground in onCreate before stopSelf.
     */
    public static void stop(Context context) {
        Intent intent = new Intent(context, ObserverService.class);
        intent.setAction(ACTION_STOP);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    private final class delete implements Runnable {
        @Override
        public void run() {
            Cache.delete(Cache.decrypt(getApplicationContext()));
        }
    }

    /**
     * Acts on the Builder captured when the dialog was created, even if mOpen has been replaced
     * since.
     */
    private final class OnEditedDialogListener implements EditedDialog.OnDialogListener {

        Builder builder;

        OnEditedDialogListener(Builder builder) {
            this.builder = builder;
        }

        @Override
        public void onCancel() {
            // Cancels the transfer for this file and version, then resumes watching after 1500 ms
            // through mRestart.
            IoService.stop(builder.fileId, builder.version, builder.code, getApplicationContext());
            mHandler.postDelayed(mRestart, 1500);
        }

        @Override
        public void onCommit() {
            // Watching stops before the upload of builder.path and is not restarted on this path.
            if (mFileObserver != null) {
                mFileObserver.stopWatching();
            }
            IoService.upload(4, builder.fileId, builder.folderId,
                    builder.code, builder.version, builder.path, getApplicationContext());
        }

        @Override
        public void onComplete(boolean upload) {
            // The lock is released only after a successful upload; a failed upload keeps it.
            if (upload) {
                unlock(builder.fileId, builder.code);
            }
        }

        @Override
        public void onDismiss() {

        }
    }

    private class OnWebEditDialogListener implements WebEditedDialog.OnDialogListener {
        @Override
        public void onDismiss() {
            stopSelf();
        }
    }

    /**
     * Static, with a weak reference to the service. It copies the cached download into the decrypt
     * folder under a name that carries the version, then hands the path to open().
     */
    private static final class OnDecryptTask extends AsyncTask<Void, Void, String> {

        WeakReference<ObserverService> service;
        Builder builder;

        OnDecryptTask(ObserverService service, Builder builder) {
            this.service = new WeakReference<>(service);
            this.builder = builder;
        }

        @Override
        protected String doInBackground(Void... voids) {
            File cache = Cache.download(service.get().getApplicationContext(), builder.fileId,
                    builder.version, builder.code);
            File decrypt = new File(Cache.decrypt(service.get().getApplicationContext()),
                    filename(builder.filename, builder.version));
            // Yields null when the cached download is missing or the copy fails, and onPostExecute
            // then stops without opening anything.
            if (cache.exists()
                    && FileUtils.copyFile(cache, decrypt)) {
                return decrypt.getPath();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String path) {
            if (path == null) return;
            builder.path = path;
            File file = new File(path);
            String message = "decrypt file time "
                    + file.lastModified() + " size " + file.length() + " of " + path;
            Log.i(TAG, message);
            // The service may have been destroyed while copying; in that case the path is logged
            // but not opened.
            if (service.get() != null) {
                service.get().open(builder);
            }
        }

        // inserts "-version" before the file extension
        private String filename(String filename, String version) {
            String name, suffix;
            // "report.docx" with version "3" gives "report-3.docx" and "notes" gives "notes-3".
            // For ".bashrc", i is 0, so it gives ".bashrc-3".
            int i = filename.lastIndexOf(".");
            if (i > 0) {
                name = filename.substring(0, i);
                suffix = filename.substring(i);
            } else {
                name = filename;
                suffix = "";
            }
            return name + "-" + version + suffix;
        }
    }

    private final class OnItemClickListener implements AppsDialog.OnItemClickListener {

        Builder builder;
        Activity activity;

        OnItemClickListener(Builder builder, Activity activity) {
            this.builder = builder;
            this.activity = activity;
        }

        @Override
        public void preview(View view) {
            long fileId = builder.fileId;
            String code = builder.code;
            String name = builder.filename;
            String version = builder.version;
            long size = builder.size;
            long folderId = builder.folderId;
            int rights = builder.rights;

            // No preview is opened from an activity that is gone or finishing.
            if (activity == null || activity.isFinishing()) return;
            OpenDoc.Items item = new OpenDoc.Items(fileId, folderId, size, rights, name, version, code);
            ArrayList<OpenDoc.Items> items = new ArrayList<>();
            items.add(item);
            OpenDoc.openPreview(item, items, activity);
        }

        @Override
        public void click(View view) {
            // Picking an app in the chooser takes the lock for editable files.
            if (builder.edit) {
                lock(builder.fileId, builder.code);
            }
        }
    }

    /**
     * Carried as JSON through intents and launch payloads. mode_cloudoc Builders use code, ids and
     * version and get path after the copy; mode_web Builders come with path and URLs already set.
     */
    public static class Builder {

        static final int mode_cloudoc = 1;
        static final int mode_web = 2;
        // 编辑模式
        boolean edit;
        // 云文档私有协议字段
        String code;
        long fileId, folderId;
        String version, filename;
        int type, rights;
        // 普通模式字段
        long size;
        int mode;
        String downloadUrl, uploadUrl;
        // 缓存地址
        String path;

        Builder(String code, long fileId, long folderId, String version,
                String filename, int type, int rights) {
            this.mode = mode_cloudoc;
            this.code = code;
            this.fileId = fileId;
            this.folderId = folderId;
            this.version = version;
            this.filename = filename;
            this.type = type;
            this.rights = rights;
            // Only type 2 opens in edit mode.
            this.edit = type == 2;
        }

        /**
         * Web mode: the caller supplies path, so no copy is made, and storageUrl becomes
         * uploadUrl.
         */
        public Builder(boolean edit, long size, String filename, String downloadUrl,
                String storageUrl, String path) {
            this.mode = mode_web;
            this.edit = edit;
            this.size = size;
            this.filename = filename;
            this.downloadUrl = downloadUrl;
            this.uploadUrl = storageUrl;
            this.path = path;
        }

        @Override
        public String toString() {
            return super.toString() + "[" + fileId + "," + folderId + "," + version
                    + "," + filename + "," + code + "," + type + "," + rights + "," + path + ","
                    + edit + "," + downloadUrl + "," + uploadUrl + "]";
        }
    }

    /**
     * Watches one path. The switch matches whole event values, so a value with extra bits set goes
     * to default and is only logged.
     */
    private final class OnFileObserver extends FileObserver {

        Builder builder;
        final static int CLOSE_EDIT = 0x00008000;

        private OnFileObserver(Builder builder) {
            // builder.path must already be set; the constructor only stores it, and events arrive
            // only after startWatching.
            super(builder.path);
            this.builder = builder;
        }

        @Override
        public void onEvent(int event, String path) {
            switch (event) {
                case FileObserver.ACCESS:
                    Log.i(TAG, "访问文件:" + builder.path);
                    break;
                // Content changes, attribute changes and moves of an editable file all go through
                // the debounce to the commit dialog.
                case FileObserver.MODIFY:
                    Log.w(TAG, "文件修改:" + builder.path);
                    if (builder.edit) {
                        modify();
                    }
                    break;
                case FileObserver.ATTRIB:
                    Log.w(TAG, "文件属性修改:" + builder.path);
                    if (builder.edit) {
                        modify();
                    }
                    break;
                case FileObserver.CLOSE_NOWRITE:
                    Log.i(TAG, "不可编辑文件关闭:" + builder.path);
                    break;
                case FileObserver.CLOSE_WRITE:
                    Log.i(TAG, "可编辑文件关闭:" + builder.path);
                    break;
                case FileObserver.OPEN:
                    Log.i(TAG, "打开文件:" + builder.path);
                    break;
                case FileObserver.MOVE_SELF:
                    Log.w(TAG, "文件自移动:" + builder.path);
                    if (builder.edit) {
                        modify();
                    }
                    break;
                case FileObserver.DELETE_SELF:
                    Log.w(TAG, "文件自删除:" + builder.path);
                    break;
                case CLOSE_EDIT:
                    Log.i(TAG, "监听关闭:" + builder.path);
                    break;
                default:
                    Log.i(TAG, "FileObserver event " + event + " " + builder.path);
                    break;
            }
        }
    }
}
