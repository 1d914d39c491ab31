/*
 * Copies a stored document file to a file named after its display name in the DocOpen directory on
 * a background task, then hands the result to an optional listener on the main thread. The
 * listener is read only in onPostExecute, so it must be set before the task ends; a null file
 * means no copy was made.
 */
package com.bradarel.activity.h;

import android.os.AsyncTask;

import com.bradarel.utils.FileUtils;

import java.io.File;

public class DecryptHelper {
    private long mFileId;
    private String mName;
    private String mVersion;
    private String mCode;
    private OnDecryptListener mListener;

    private DecryptHelper(long fileId, String name, String version, String code) {
        this.mFileId = fileId;
        this.mName = name;
        this.mVersion = version;
        this.mCode = code;
    }

    public static DecryptHelper newInstance(long fileId, String name, String version, String code) {
        return new DecryptHelper(fileId, name, version, code);
    }

    public DecryptHelper setOnDecryptListener(OnDecryptListener listener) {
        this.mListener = listener;
        return this;
    }

    public void decrypt() {
        new Decrypt().execute();
    }

    private final class Decrypt extends AsyncTask<Void, Void, File> {
        @Override
        protected File doInBackground(Void... param) {
            File src = FileUtils.DocFile(mFileId, mVersion, mCode);
            File dst = new File(FileUtils.DocOpen(), mName);
            if (src.exists()) {
                // An existing target is deleted before copying; if the delete or that copy fails,
                // the copy is tried once more.
                if (dst.exists() && dst.delete() && FileUtils.copyFile(src, dst)) {
                    return dst;
                } else if (FileUtils.copyFile(src, dst)) {
                    return dst;
                }
            }
            // Reached when the source is absent or neither copy succeeded; the listener is still
            // called, with null.
            return null;
        }

        @Override
        protected void onPostExecute(File file) {
            if (mListener != null) {
                mListener.onDecrypt(file, mName);
            }
        }
    }

    public interface OnDecryptListener {
        void onDecrypt(File file, String name);
    }

}
