/*
 * Opens a server document that has a local cached copy: each start intent is turned into an
 * OpenDocInfo, the cached file is copied off the main thread into the DocOpen directory, and the
 * copy is launched either in WPS or through the generic file-opening helper. For the generic path
 * a FileObserver watches the copy; for type 100 its first open or read sends a lock request, and
 * later writes, attribute changes or moves bring up an EditedDialog offering to upload the edits.
 * mOpenDoc, mFileObserver and mDialog are the shared state between the intent handler, the watcher
 * thread and the main-thread Handler.
 */
package com.bradarel.service;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.FileObserver;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.request.StringRequest;
import com.bradarel.Application;
import com.bradarel.R;
import com.bradarel.activity.files.DocOpenActivity;
import com.bradarel.activity.h.UIHelper;
import com.bradarel.config.BasicConfig;
import com.bradarel.config.ServerManager;
import com.bradarel.log.Log;
import com.bradarel.model.OpenDocInfo;
import com.bradarel.utils.FileUtils;
import com.bradarel.webservice.Converter;
import com.bradarel.webservice.URL;
import com.bradarel.webservice.VolleyHelper;
import com.bradarel.widget.AppsDialog;
import com.bradarel.widget.EditedDialog;

import java.io.File;

/** 打开文档 */
public class OpenDocService extends Service {

    static final String TAG = OpenDocService.class.getName();
    public static final String ACTION_START = TAG + ".action.start";
    /** 文档已打开的广播 */
    public static final String ACTION_BROADCAST_OPEN = TAG + ".action.broadcast.open";

    /**
     * Intent extra keys read by onStartCommand; missing numeric extras default to 0 and a missing
     * WPS flag to false.
     */
    public final static String DATA_CODE       = "data_code";
    public final static String DATA_FID        = "data_fid";
    public final static String DATA_FOLDER_ID  = "data_folderId";
    public final static String DATA_VERSION    = "data_version";
    public final static String DATA_NAME       = "data_name";
    public final static String DATA_PATH       = "data_path";
    public final static String DATA_TYPE       = "data_type";
    public final static String DATA_RIGHTS     = "data_rights";
    /** 是否用 WPS 打开 */
    public final static String DATA_WPS        = "data_wps";

    /**
     * The currently shown edit dialog, or null when another dialog may be shown.
     */
    private EditedDialog mDialog;
    private OpenDocListener mFileObserver;
    /**
     * The document currently open; it is set only after its working copy exists, so its path is
     * always filled in.
     */
    private OpenDocInfo mOpenDoc;
    /**
     * Created with the service on the main thread, so the dialog and restart runnables run there
     * even when posted from the FileObserver's own thread.
     */
    private Handler mHandler = new Handler();

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Start-only service: binding is not supported.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Log.v(TAG, "onCreate()");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Stops watching and deletes the whole DocOpen directory, so working copies do not outlive
        // the service.
        destroyObserver();
        FileUtils.deleteDIR(FileUtils.DocOpen());

        Log.v(TAG, "onDestroy()");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or action is ignored rather than treated as a request.
        if (intent == null || intent.getAction() == null) return super.onStartCommand(intent, flags, startId);

        final String code = intent.getStringExtra(DATA_CODE);
        final long fileId = intent.getLongExtra(DATA_FID, 0);
        final long folderId = intent.getLongExtra(DATA_FOLDER_ID, 0);
        final String version = intent.getStringExtra(DATA_VERSION);
        final String fileName = intent.getStringExtra(DATA_NAME);
        final int type = intent.getIntExtra(DATA_TYPE, 0);
        final int rights = intent.getIntExtra(DATA_RIGHTS, 0);
        final boolean wps = intent.getBooleanExtra(DATA_WPS, false);

        // A request for the same file id and version reuses the existing working copy and only
        // updates its type; anything else discards the old watcher and dialog and builds a fresh
        // copy.
        if (mOpenDoc != null && mOpenDoc.getFileId() == fileId && mOpenDoc.getVersion().equals(version)) {
            mOpenDoc.setType(type);
            open(mOpenDoc.getPath(), wps);
        }
        else {
            destroyObserver();
            OpenDocInfo doc = new OpenDocInfo(fileId, folderId, version, fileName, code, type, rights);
            // The AsyncTask result sets mOpenDoc only on success; if decryption fails, mOpenDoc
            // stays null after destroyObserver(), and later events return early.
            new Decrypt(doc, wps).execute();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    private void open(String path, boolean wps) {
        final File file = new File(path);
        // The WPS route is taken when the intent or the saved setting asks for it and the file
        // name is one WPS supports.
        if ((wps || BasicConfig.isOpenWPS(getApplicationContext())) && FileUtils.isSupportWPS(mOpenDoc.getName())) {
            // Set before serializing so the JSON passed to WPS carries opened = true; it is reset
            // if WPS cannot be launched.
            mOpenDoc.setOpened(true);
            String params = UIHelper.formatWpsData(1, Converter.toJson(mOpenDoc), getApplicationContext());
            if(UIHelper.openFileForWPS(file, mOpenDoc.getName(), params, this)) {
                // No watcher is started on this route, so the lock for type 100 is sent here
                // instead of on the first OPEN or ACCESS event.
                if (mOpenDoc.getType() == 100) {
                    lock(mOpenDoc.getFileId(), mOpenDoc.getCode());
                }

                Activity activity = Application.ActivityManager.instance().activity();
                if (activity != null && activity instanceof DocOpenActivity) {
                    UIHelper.finish(activity);
                }

                // Returning skips the generic opener; if WPS failed, control falls through to it
                // below.
                return;
            }
            mOpenDoc.setOpened(false);
        }

        // The generic opener needs a foreground activity; with none, nothing is opened and no
        // watcher starts.
        Activity activity = Application.ActivityManager.instance().activity();
        if (activity != null) {
            boolean isActivity = activity instanceof DocOpenActivity;
            AppsDialog.OnPreviewListener listener = UIHelper.isPreviewFiles(mOpenDoc.getName(), getApplicationContext()) ? new OnPreviewListener() : null;

            // The watcher starts only when a handler for the file was actually launched.
            if(UIHelper.openFile(file, mOpenDoc.getName(), activity, isActivity, listener)) {
                mFileObserver = new OpenDocListener();
                mFileObserver.startWatching();
            }
        }
    }

    private void restart() {
        // 2s 后重启监听
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                mFileObserver = new OpenDocListener();
                mFileObserver.startWatching();
                mDialog = null;
            }
        }, 2000);
    }

    private void destroyObserver() {
        if (mFileObserver != null) {
            mFileObserver.stopWatching();
        }
        mFileObserver = null;

        // Dismissing here keeps a dialog from an earlier document from acting on the new one.
        if (mDialog != null) {
            mDialog.dismiss();
        }
        mDialog = null;
    }

    /** 显示修改对话框. */
    private synchronized void show() {
        mHandler.removeCallbacks(mShowDialog);
        mHandler.postDelayed(mShowDialog, 500);
    }

    private final Runnable mShowDialog = new Runnable() {

        @Override
        public void run() {
            if (mOpenDoc == null) return;

            // Skips when a dialog is already on screen, so repeated edits do not stack dialogs.
            if (mDialog != null && mDialog.isShowing()) return;

            final String path = mOpenDoc.getPath();
            // The working copy may have been removed by the editing app; the user is told instead
            // of being offered an upload.
            if (!new File(path).exists()) {
                Toast.makeText(getApplicationContext(), R.string.toast_message_file_not_exist, Toast.LENGTH_SHORT).show();
                return;
            }

            final long fileId = mOpenDoc.getFileId();
            final String name = mOpenDoc.getName();
            final String code = mOpenDoc.getCode();
            EditedDialog dialog = new EditedDialog(OpenDocService.this, fileId, name, code);
            dialog.setOnDialogListener(new OnDialogListener());
            dialog.show();
            mDialog = dialog;
        }
    };

    private void lock(long fileId, String code) {
        // Fire-and-forget GET built from the connection for the document's code; the response is
        // only logged and failures only printed, so opening never waits on or depends on the lock.
        String url = URL.url(ServerManager.getConnect(code, getApplicationContext()), "/services/json/edit/lockFile", fileId, 4);
        StringRequest request = StringRequest.get(url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String requestUrl, String response) {
                        Log.v(TAG, "lock file url > " + requestUrl + "\n" + response);
                    }
                },

                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                    }
                }
        );

        // The request is handed to VolleyHelper's auth method rather than queued directly.
        VolleyHelper.instance().auth(request, getApplicationContext());
    }

    /** 应用预览监听. */
    private final class OnPreviewListener implements AppsDialog.OnPreviewListener {

        @Override
        public void onPreview(View view, File file) {
            if (mOpenDoc == null) return;

            // Opens the in-app preview with the stored document data; the size comes from the
            // working copy on disk.
            UIHelper.openPreview(
                    /* fileId */       mOpenDoc.getFileId(),
                    /* code */         mOpenDoc.getCode(),
                    /* fileName */     mOpenDoc.getName(),
                    /* version */      mOpenDoc.getVersion(),
                    /* size */         file.length(),
                    /* folderId */     mOpenDoc.getFolderId(),
                    /* rights */       mOpenDoc.getRights(),
                    /* activity */     Application.ActivityManager.instance().activity()
            );
        }
    }

    private final class OnDialogListener implements EditedDialog.OnDialogListener {

        @Override
        public void onCommit() {
            // Watching stops before uploading, so the upload's own file access does not raise new
            // events; it is re-armed only through onComplete.
            mFileObserver.stopWatching();
            if (mOpenDoc == null) return;

            // Type 4: IoService uploads the edited copy as a new version of the file.
            IoService.upload(4, mOpenDoc.getFileId(), mOpenDoc.getFolderId(), mOpenDoc.getCode(),
                    mOpenDoc.getVersion(), mOpenDoc.getPath(), getApplicationContext());
        }

        @Override
        public void onCancel() {
            if (mOpenDoc == null) return;
            // Cancelling stops any IoService work for this file and version, then watches again
            // after the delay.
            IoService.stop(mOpenDoc.getFileId(), mOpenDoc.getVersion(), mOpenDoc.getCode(), getApplicationContext());

            restart();
        }

        @Override
        public void onDismiss() {

        }

        @Override
        public void onComplete(boolean isDependent) {
            restart();
        }
    }

    /** 监听打开的文件(系统应用). */
    private final class OpenDocListener extends FileObserver {
        static final int CLOSE_EDIT  = 0x8000;

        /**
         * Needs mOpenDoc to be non-null, because the watched path is read from it when
         * constructed.
         */
        private OpenDocListener() {
            /**
             * ALL_EVENTS:4095; ACCESS:1;   MODIFY:2; ATTRIB:4;   CLOSE_WRITE:8;
             * CLOSE_NOWRITE:16; OPEN:32; MOVED_FROM:64; MOVED_TO:128; CREATE:256;
             * DELETE:512; DELETE_SELF:1024; MOVE_SELF:2048;
             */
            super(mOpenDoc.getPath(), FileObserver.ALL_EVENTS);
        }

        @Override
        public void onEvent(int event, String path) {
            // The whole event value is compared, so an event carrying several flag bits matches no
            // case and falls to the default branch, where it is only logged.
            switch (event) {
                case FileObserver.MOVE_SELF :  // A watched object was moved
                    Log.w(TAG, "文件自移动:" + mOpenDoc.getPath());
                    // Only type 100 documents offer to upload edits; other types just log.
                    if (mOpenDoc.getType() == 100) {
                        show();
                    }
                    break;

                case FileObserver.ATTRIB :  // A metadata has changed
                    Log.w(TAG, "文件属性修改:" + mOpenDoc.getPath());
                    if (mOpenDoc.getType() == 100) {
                        show();
                    }
                    break;

                case FileObserver.MODIFY :  // The file was written to
                    Log.w(TAG, "文件修改:" + mOpenDoc.getPath());
                    if (mOpenDoc.getType() == 100) {
                        show();
                    }
                    break;

                case FileObserver.DELETE_SELF : // The watched object was deleted
                    Log.w(TAG, "文件自删除:" + mOpenDoc.getPath());
                    break;

                case FileObserver.CLOSE_WRITE : // An open file descriptor on the file was closed and it had been opened for write
                    Log.i(TAG, "可编辑文件关闭:" + mOpenDoc.getPath());
                    break;

                case FileObserver.CLOSE_NOWRITE : // An open file descriptor on the file was closed and it had been opened read-only
                    Log.i(TAG, "不可编辑文件关闭:" + mOpenDoc.getPath());
                    break;

                // Only logged; no action is taken when this value arrives.
                case CLOSE_EDIT: {
                    Log.i(TAG, "监听关闭:" + mOpenDoc.getPath());
                    break;
                }

                case FileObserver.OPEN : // A file or directory was opened
                    Log.i(TAG, "打开文件:" + mOpenDoc.getPath());
                    // The first OPEN or ACCESS locks a type 100 document and marks it opened, so
                    // later reads by the editing app do not send the lock again.
                    if (!mOpenDoc.isOpened()) {
                        if (mOpenDoc.getType() == 100) {
                            lock(mOpenDoc.getFileId(), mOpenDoc.getCode());
                        }
                        mOpenDoc.setOpened(true);
                    }
                    break;

                case FileObserver.ACCESS : // The file was read.
                    Log.i(TAG, "访问文件:" + mOpenDoc.getPath());
                    if (!mOpenDoc.isOpened()) {
                        if (mOpenDoc.getType() == 100) {
                            lock(mOpenDoc.getFileId(), mOpenDoc.getCode());
                        }
                        mOpenDoc.setOpened(true);
                    }
                    break;

                case FileObserver.DELETE :  // The file was deleted
                case FileObserver.MOVED_TO :  // An object was moved into the watched area

                case FileObserver.MOVED_FROM :  // An object was moved out of the watched area

                case FileObserver.CREATE :  // A file was created within the watched area
                default:
                    Log.i(TAG, "FileObserver event : " + event + " > " + mOpenDoc.getPath());
                    break;
            }
        }
    }

    /** 解密. */
    private final class Decrypt extends AsyncTask<Void, Void, String> {
        OpenDocInfo mDoc;
        boolean mWps;

        Decrypt(OpenDocInfo doc, boolean wps) { mDoc = doc; mWps = wps; }

        @Override
        protected String doInBackground(Void... params) {
            // The cached copy for this file, version and code; without it the result is null and
            // nothing opens.
            File dest = FileUtils.DocFile(mDoc.getFileId(), mDoc.getVersion(), mDoc.getCode());
            // The working copy is named after the document inside DocOpen, so opening the same
            // name again reuses that slot.
            File copy = new File(FileUtils.DocOpen(), mDoc.getName());

            if (dest.exists()) {
                // An old copy is deleted before copying; if it did not exist, could not be
                // deleted, or the first copy failed, one more plain copy attempt is made before
                // giving up with null.
                if (copy.exists() && copy.delete() && FileUtils.copyFile(dest, copy)) return copy.getPath();
                else if (FileUtils.copyFile(dest, copy)) return copy.getPath();
                else return null;
            }

            return null;
        }

        @Override
        protected void onPostExecute(String path) {
            // Runs on the main thread; a null path leaves the service state unchanged.
            if (path == null) return;
            mDoc.setPath(path);
            // Published only after the path is set, because open and the watcher's constructor
            // both read the path from mOpenDoc.
            mOpenDoc = mDoc;

            open(path, mWps);
        }
    }

}
