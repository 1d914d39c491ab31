/*
 * Opens a document in an external app chosen by a stored preference, starting from either a local
 * file or a server file. A server file is first copied from its cached download into the decrypt
 * directory on a background thread, and the result is posted back to the calling thread's looper.
 * If the rights allow editing, the server is asked to lock the file, and EditLockCallback then
 * calls open either with the lock or read-only. A launch under a granted lock stores an editing
 * record with queued worker ids. Cancelling the app chooser, or choosing preview, releases the
 * lock instead.
 */
package com.bradarel.activity.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.bradarel.app.Cache;
import com.bradarel.app.Logger;
import com.bradarel.app.Preferences;
import com.bradarel.core.http.Json;
import com.bradarel.core.http.api.EditWebService;
import com.bradarel.core.http.retrofit.Retrofit;
import com.bradarel.core.http.retrofit.StringCallback;
import com.bradarel.core.services.ServicesManager;
import com.bradarel.model.FileLockBiz;
import com.bradarel.model.OpenFileInfo;
import com.bradarel.model.folder.SimpleFileInfo;
import com.bradarel.utils.AppUtils;
import com.bradarel.utils.FileUtils;
import com.bradarel.utils.Generator;
import com.bradarel.utils.OpenDoc;
import com.bradarel.widget.dialog.ApplicationDialog;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.UUID;

public class OpenDocTask {
    /**
     * Held weakly so a pending background copy or network callback does not keep the activity
     * alive; every use goes through get().
     */
    private final WeakReference<Activity> mContext;
    /**
     * Set only by the local-file constructor, and execute uses it to pick the direct path over the
     * background copy.
     */
    private final File mFile;
    private final long fileId;
    private final long folderId;
    private final String version;
    private final int rights;
    private final String code;
    private final String filename;

    private OpenDocTask(String code, long fileId, long folderId, String filename, String version, int rights, Activity context) {
        this.code = code;
        this.fileId = fileId;
        this.folderId = folderId;
        this.filename = filename;
        this.version = version;
        this.rights = rights;
        this.mFile = null;
        this.mContext = new WeakReference<>(context);
    }

    /**
     * Local-file form: the server fields stay null or zero, and open is only ever called with
     * locked false on this path.
     */
    private OpenDocTask(String filename, File file, Activity context) {
        this.code = null;
        this.fileId = 0;
        this.folderId = 0;
        this.filename = filename;
        this.version = null;
        this.rights = 0;
        this.mFile = file;
        this.mContext = new WeakReference<>(context);
    }

    public static OpenDocTask newInstance(String code, long fileId, long folderId, String filename, String version, int rights, Activity context) {
        return new OpenDocTask(code, fileId, folderId, filename, version, rights, context);
    }

    public static OpenDocTask newInstance(String filename, File file, Activity context) {
        return new OpenDocTask(filename, file, context);
    }

    /**
     * A local file is opened at once on the calling thread, read-only. Otherwise the copy runs on
     * a new thread, and execute must be called on a thread with a Looper, because results are
     * posted back to it.
     */
    public void execute() {
        if (mFile != null) {
            OpenFileInfo info = new OpenFileInfo(code, fileId, folderId, filename, version, rights);
            info.lastTime = mFile.lastModified();
            info.length = mFile.length();
            info.filepath = mFile.getPath();
            open(info, mFile, false);
            return;
        }
        Thread thread = new Thread(new OnRunnable(new Handler(Looper.myLooper())));
        thread.start();
    }

    /**
     * Formats the JSON of info as extra data for the editor, then tries the editor picked by the
     * stored open model. If that app is missing, the filename is not supported or the launch
     * fails, control falls through to the app chooser. When locked is true, each successful launch
     * stores an editing record holding the unlock worker id.
     */
    private synchronized void open(OpenFileInfo info, File file, boolean locked) {
        String data = OpenDoc.formatWpsData(mContext.get().getApplicationContext(), Json.toJson(info));
        int model = Preferences.Basic.getFileOpenModel(mContext.get().getApplicationContext());

        // open mode 1: WPS Office
        if (model == 1) {
            boolean wps1 = AppUtils.isInstalled(mContext.get().getApplicationContext(), "cn.wps.moffice_eng");
            boolean wps2 = AppUtils.isInstalled(mContext.get().getApplicationContext(), "com.kingsoft.moffice_pro");
            boolean matches = FileUtils.isSupportWPS(info.filename);
            // openFileForWPS comes last in the condition, so it is only attempted when one of the
            // two packages is installed and the filename matches.
            if ((wps1 || wps2) && matches && OpenDoc.openFileForWPS(file, info.filename, data, mContext.get())) {
                if (locked) {
                    // No observer worker is queued on this branch; the edit id is a random UUID
                    // instead of a worker id.
                    String editId = UUID.randomUUID().toString();
                    String workerId = ServicesManager.newInstance(mContext.get().getApplicationContext())
                            .enqueueUnLockWorker(info);
                    Preferences.Basic.setFileEditing(info.code, info.fileId, editId, workerId,
                            mContext.get().getApplicationContext());
                }
                return;
            }
        }

        // open mode 2: Yozo Office
        if (model == 2) {
            boolean yozo = AppUtils.isInstalled(mContext.get().getApplicationContext(), "com.yozo.office");
            // Mode 2 reuses the same filename support check as mode 1.
            boolean matches = FileUtils.isSupportWPS(info.filename);
            if (yozo && matches && OpenDoc.openFileForPackageName(file, info.filename, "com.yozo.office",
                    "com.yozo.DispatchActivity", data, mContext.get())) {
                if (locked) {
                    // Here both an observer worker and an unlock worker are queued, and their ids
                    // are stored together.
                    String editId = ServicesManager.newInstance(mContext.get().getApplicationContext())
                            .enqueueObserverWorker(info);
                    String workerId = ServicesManager.newInstance(mContext.get().getApplicationContext())
                            .enqueueUnLockWorker(info);
                    Preferences.Basic.setFileEditing(info.code, info.fileId, editId, workerId,
                            mContext.get().getApplicationContext());
                }
                return;
            }
        }

        // Reached for any model other than 1 or 2, and also when the preferred editor could not be
        // used.
        OpenDoc.openFileForApplication(file, info.filename, data, mContext.get(), new ApplicationDialog.OnItemClickListener() {
            @Override
            public void onClick(View v, String packageName, String name) {
                if (locked) {
                    boolean wps = false;

                    // For example, picking one of the two packages that mode 1 checks gives a UUID
                    // edit id, as in mode 1, while any other package gets an observer worker id.
                    if (packageName.equals("cn.wps.moffice_eng") || packageName.equals("com.kingsoft.moffice_pro")) {
                        wps = true;
                    }

                    String editId = wps ? UUID.randomUUID().toString() : ServicesManager.newInstance(mContext.get().getApplicationContext())
                            .enqueueObserverWorker(info);
                    String workerId = ServicesManager.newInstance(mContext.get().getApplicationContext())
                            .enqueueUnLockWorker(info);
                    Preferences.Basic.setFileEditing(info.code, info.fileId, editId, workerId,
                            mContext.get().getApplicationContext());
                }
            }

            @Override
            public void onPreview(View v) {
                // The preview screen shows the server's copy, so no editor holds the file either:
                // the lock is released as on cancel.
                if (locked) {
                    unlock(info.code, info.fileId, mContext.get());
                }
                // The id, name, version, code and rights come from the task's own fields; only the
                // length comes from info.
                OpenDoc.openPreview(SimpleFileInfo.newInstance(fileId, info.length, filename, version, code, rights, false), mContext.get());
            }

            @Override
            public void onCancel() {
                // No app was picked, so the lock taken before opening is handed back to the
                // server.
                if (locked) {
                    unlock(info.code, info.fileId, mContext.get());
                }
            }
        });
    }

    /**
     * The stored socket id is sent with the lock request when one exists; EditLockCallback then
     * calls open with or without the lock.
     */
    private synchronized void lock(OpenFileInfo info, File file) {
        EditWebService view = Retrofit.create(info.code, EditWebService.class, mContext.get().getApplicationContext());
        if (view == null) {
            return;
        }
        String snsId = Preferences.Auth.getSocketId(info.code, mContext.get().getApplicationContext());
        if (snsId != null && !snsId.isEmpty()) {
            view.lockFile(info.fileId, 4, snsId).enqueue(new EditLockCallback(info, file));
        } else {
            view.lockFile(info.fileId, 4).enqueue(new EditLockCallback(info, file));
        }
    }

    /**
     * Fire-and-forget lock request with the same socket-id choice as the private lock; both
     * responses are ignored.
     */
    public static void lock(String code, long fileId, Context context) {
        EditWebService view = Retrofit.create(code, EditWebService.class, context);
        if (view == null) {
            return;
        }
        String snsId = Preferences.Auth.getSocketId(code, context);
        if (snsId != null && !snsId.isEmpty()) {
            view.lockFile(fileId, 4, snsId).enqueue(new StringCallback() {
                @Override
                protected void onResponse(String body) {

                }

                @Override
                protected void onFailure() {

                }
            });
        } else {
            view.lockFile(fileId, 4).enqueue(new StringCallback() {
                @Override
                protected void onResponse(String body) {

                }

                @Override
                protected void onFailure() {

                }
            });
        }
    }

    /**
     * Fire-and-forget release; the outcome is ignored, so callers get no confirmation.
     */
    public static void unlock(String code, long fileId, Context context) {
        EditWebService view = Retrofit.create(code, EditWebService.class, context);
        if (view == null) {
            return;
        }
        view.unlockFile(fileId, 4).enqueue(new StringCallback() {
            @Override
            protected void onResponse(String body) {

            }

            @Override
            protected void onFailure() {

            }
        });
    }

    /**
     * Turns the lock response into a call to open: locked when the server grants the lock,
     * read-only in every other case.
     */
    private class EditLockCallback extends StringCallback {
        private final OpenFileInfo info;
        private final File file;

        EditLockCallback(OpenFileInfo info, File file) {
            this.info = info;
            this.file = file;
        }

        @Override
        protected void onResponse(String body) {
            // A body that is not JSON, or that has no result, is treated exactly like a failed
            // request.
            if (Json.isNotJson(body)) {
                onFailure();
                return;
            }
            FileLockBiz biz = Json.fromJson(body, FileLockBiz.class);
            if (biz.result == null) {
                onFailure();
                return;
            }
            // Only a result of -1 opens with the lock; any other value goes to onFailure.
            if (biz.result.result == -1) {
                open(info, file, true);
                return;
            }
            onFailure();
        }

        @Override
        protected void onFailure() {
            // lock failed: open without edit rights
            info.rights = 8;
            // Opening with locked false means no editing record or workers are created for this
            // file.
            open(info, file, false);
        }
    }

    /**
     * Runs on the background thread: copies the file, fills in its details, then hands control
     * back to the looper thread.
     */
    private final class OnRunnable implements Runnable {
        private final Handler handler;

        private OnRunnable(Handler handler) {
            this.handler = handler;
        }

        @Override
        public void run() {
            final OpenFileInfo info = new OpenFileInfo(code, fileId, folderId, filename, version, rights);
            // A synchronous copy, which is why it runs on this worker thread and not in execute.
            File file = Decoder.initialize(info.fileId, info.version, info.code, info.filename,
                    mContext.get().getApplicationContext()).execute();
            // A failed or empty copy leaves no file behind, so nothing is opened and only the log
            // below records it.
            if (file.exists()) {
                info.sha1 = Generator.sha1(file);
                info.lastTime = file.lastModified();
                // The name, size, time and path now describe the decrypted copy, not the cached
                // download.
                info.filename = file.getName();
                info.length = file.length();
                info.filepath = file.getPath();
                // Locking and opening are posted to the looper thread because they start network
                // calls and launch activities there.
                handler.post(() -> {
                    if (ActivityUtils.isExistEditRights(info.rights)) {
                        lock(info, file);
                    } else {
                        open(info, file, false);
                    }
                });
            } else {
                Logger.e("open doc decode file fail " + file.getPath());
            }
        }
    }

    /**
     * Copies a file into the decrypt directory, either synchronously with execute or on a new
     * thread with enqueue.
     */
    public static final class Decoder {
        private final long mFileId;
        private final String mVersion;
        private final String mCode;
        private final File mFile;
        private final String mName;
        private final WeakReference<Context> mContext;
        /**
         * Only enqueue sets this; execute never reads it.
         */
        private OnDecoderListener mListener;

        private Decoder(long fileId, String version, String code, String filename, Context context) {
            this.mFileId = fileId;
            this.mVersion = version;
            this.mCode = code;
            this.mFile = null;
            this.mName = filename;
            this.mContext = new WeakReference<>(context);
        }

        private Decoder(File file, String filename, Context context) {
            this.mFileId = 0;
            this.mVersion = null;
            this.mCode = null;
            this.mFile = file;
            this.mName = filename;
            this.mContext = new WeakReference<>(context);
        }

        public static synchronized Decoder initialize(long fileId, String version, String code, String filename, Context context) {
            return new Decoder(fileId, version, code, filename, context);
        }

        public static synchronized Decoder initialize(File file, String filename, Context context) {
            return new Decoder(file, filename, context);
        }

        /**
         * Synchronous copy, so it must not run on the main thread. A failed or empty copy leaves
         * no target behind, so callers check target.exists() themselves.
         */
        public File execute() {
            File source = getInputFile();
            File target = getOutputFile();
            // With a zero-length source, transferTo is never called because of the short-circuit,
            // and the target is deleted just as for a failed copy.
            if (source.length() == 0 || !FileUtils.transferTo(source, target)) {
                target.delete();
            }
            return target;
        }

        public void enqueue(OnDecoderListener listener) {
            this.mListener = listener;
            // Like execute in the outer class, enqueue needs a Looper on the calling thread, since
            // onDone is posted to it.
            Thread thread = new Thread(new DecodeRunnable(new Handler(Looper.myLooper())));
            thread.start();
        }

        private File getInputFile() {
            // A server file resolves to its cached download for the id, version and code; a local
            // file is used as given.
            return mFile == null ? Cache.getDownloadFile(mContext.get(), mFileId, mVersion, mCode) : mFile;
        }

        private File getOutputFile() {
            File decode = Cache.getDecryptDirectory(mContext.get());
            // The output name is worked out by FileUtils.filename from mName within the decrypt
            // directory.
            String filename = FileUtils.filename(decode, mName);
            return new File(decode, filename);
        }

        private final class DecodeRunnable implements Runnable {
            private final Handler handler;

            private DecodeRunnable(Handler handler) {
                this.handler = handler;
            }

            @Override
            public void run() {
                File input = getInputFile();
                File output = getOutputFile();
                // An empty input is reported as failure without copying; unlike execute, the
                // output is not deleted here.
                if (input.length() == 0) {
                    handler.post(() -> {
                        if (mListener != null) {
                            mListener.onDone(false, output);
                        }
                    });
                    return;
                }
                boolean success = FileUtils.transferTo(input, output);
                handler.post(() -> {
                    if (mListener != null) {
                        mListener.onDone(success, output);
                    }
                });
            }
        }

        /**
         * onDone runs on the looper thread that called enqueue, with the output file whether or
         * not the copy succeeded.
         */
        public interface OnDecoderListener {
            void onDone(boolean success, File output);
        }
    }
}
