package com.bradarel.service.core;

import com.bradarel.service.core.comm.file.ResponseInfo;
import com.bradarel.service.core.comm.file.UploadEndInfo;
import com.bradarel.service.core.comm.file.UploadResumeReplyInfo;

import java.io.File;
import java.io.InputStream;

/**
 * Upload dispatcher (Socket).
 */
public class UploadSocketDispatcher extends SocketDispatcher {
    private OnFileListener mListener;
    private File mFile;
    private int mType;
    private long mFileLength;
    private long mSendLength;

    /**
     * @param key       Thread key.
     * @param host      Target service address.
     * @param port      Destination service port.
     * @param buffer    Message buffer.
     * @param type      Upload type; 3 resumes from the length the server already has.
     * @param file      Upload file.
     * @param listener Callback when uploading files.
     */
    UploadSocketDispatcher(String key, String host, int port, byte[] buffer, int type, File file, OnFileListener listener) {
        super(key, host, port, buffer);
        mType = type;
        mFile = file;
        mFileLength = file.length();
        mListener = listener;
    }

    /**
     * Reads the status reply and, for type 3, the resume offset, then streams the rest of the file
     * and reads the final result; always returns false so the dispatcher closes after one pass.
     */
    @Override
    protected boolean onHandler(InputStream in) throws Exception {
        ResponseInfo response = ByteUtils.fromBytes(in, ResponseInfo.class);
        // A nonzero code is reported to the listener and ends the session before any file data is
        // sent.
        if (response.msgCode != 0) {
            if (mListener != null) mListener.onError(key(), response.msgCode, mFile);
            return false;
        }

        // Resumable file transfer.
        if (mType == 3) {
            UploadResumeReplyInfo info = ByteUtils.fromBytes(in, UploadResumeReplyInfo.class);
            // The file is read from the offset the server already holds; for other types it stays
            // 0.
            mSendLength = info.doneLength;
        }

        // notice listener start upload.
        if (mListener != null) {
            mListener.onStart(key(), mFile);
        }

        // Upload from disk to network.
        BufferRandomAccessFile raf = new BufferRandomAccessFile(mFile, "r");
        raf.seek(mSendLength);

        byte[] buffer = new byte[8192];
        int length;
        // Stops early when the dispatcher is cancelled; the length check keeps a file that grew
        // after construction from sending past the measured size.
        while (isRunnable() && (mSendLength < mFileLength) && (length = raf.read(buffer)) != -1) {
            if (length == 8192) {
                write(buffer);
            } else if (length < 8192) {
                // The last short read is copied so that only valid bytes are written, because
                // write sends the whole array.
                byte[] newBuffer = new byte[length];
                System.arraycopy(buffer, 0, newBuffer, 0, length);
                write(newBuffer);
            }

            // Update send length.
            mSendLength = mSendLength + length;
            // notice listener refresh progress.
            if (mListener != null) {
                mListener.onProgress(key(), mSendLength, mFileLength, mFile);
            }
        }
        raf.close();

        // The end reply is read only after every byte is sent; a fileId of -113 is reported as
        // error code -113 rather than as completion.
        if (mSendLength == mFileLength) {
            UploadEndInfo info = ByteUtils.fromBytes(in, UploadEndInfo.class);

            long fileId = info.fileId;
            String version = info.version;
            if (fileId == -113L) {
                if (mListener != null) mListener.onError(key(), -113, mFile);
                return false;
            }
            if (mListener != null) mListener.onComplete(key(), fileId, version, mFile);
        } else if (!isRunnable()) {
            // User interruption.
            if (mListener != null) mListener.onStop(key(), mFile);
            return false;
        }
        return false;
    }

    @Override
    protected int connectTimeout() {
        return 6000;
    }

    @Override
    protected int soTimeout() {
        return 0;
    }
}
