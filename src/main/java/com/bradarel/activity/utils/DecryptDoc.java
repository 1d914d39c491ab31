/*
 * Produces a readable copy of a downloaded document off the main thread and hands it to a
 * listener. create captures the file id, display name, version and server code. Each decrypt call
 * starts a new AsyncTask that copies the cached download into the decrypt cache directory under
 * the display name. onPostExecute then passes the resulting file and that name to the listener.
 */
package com.bradarel.activity.utils;

import android.content.Context;
import android.os.AsyncTask;

import com.bradarel.log.Cache;
import com.bradarel.utils.FileUtils;

import java.io.File;
import java.lang.ref.WeakReference;

public class DecryptDoc {
    private long mFileId;
    private String mName;
    private String mVersion;
    private String mCode;
    private Context mContext;

    private DecryptDoc(long fileId, String name, String version, String code, Context context) {
        this.mFileId = fileId;
        this.mName = name;
        this.mVersion = version;
        this.mCode = code;
        this.mContext = context;
    }

    public static DecryptDoc create(long fileId, String name, String version,
                                    String code, Context context) {
        return new DecryptDoc(fileId, name, version, code, context);
    }

    public void decrypt(OnDecryptListener listener) {
        new Decrypt(mFileId, mName, mVersion, mCode, mContext, listener).execute();
    }

    public interface OnDecryptListener {
        /**
         * called on the main thread
         *
         * @param file decrypt file
         * @param name source name
         */
        void onDecrypt(File file, String name);
    }

    private static final class Decrypt extends AsyncTask<Void, Void, File> {
        long id;
        String name;
        String version;
        String code;
        /**
         * Held weakly so that a task still running does not keep the context reachable on its own.
         */
        WeakReference<Context> context;
        OnDecryptListener listener;

        Decrypt(long id, String name, String version, String code, Context context,
                OnDecryptListener listener) {
            this.id = id;
            this.name = name;
            this.version = version;
            this.code = code;
            this.context = new WeakReference<>(context);
            this.listener = listener;
        }

        /**
         * Finds the cached download for this id, version and code and copies it into the decrypt
         * directory under name. An existing target is deleted before the first copy; if that path
         * does not return, a plain copy is tried. When the source does not exist or neither copy
         * succeeds, the source file itself is returned, so the listener still receives a file.
         */
        @Override
        protected File doInBackground(Void... voids) {
            File source = Cache.download(context.get(), id, version, code);
            File target = new File(Cache.decrypt(context.get()), name);
            if (source.exists()) {
                if (target.exists() && target.delete() && FileUtils.copyFile(source, target)) {
                    return target;
                }
                if (FileUtils.copyFile(source, target)) {
                    return target;
                }
            }
            return source;
        }

        @Override
        protected void onPostExecute(File file) {
            // The listener is optional; without one the copy is still made, but nothing is
            // notified.
            if (listener != null) {
                listener.onDecrypt(file, name);
            }
        }
    }
}
