package com.bradarel.service.core;

import com.bradarel.service.core.comm.file.ResponseInfo;
import com.bradarel.service.core.comm.file.UploadEndInfo;
import com.bradarel.service.core.comm.file.UploadResumeReplyInfo;

import java.io.File;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Upload dispatcher (WebSocket).
 */
public class UploadWebSocketDispatcher extends WebSocketDispatcher {
    private OnFileListener mListener;
    private File mFile;
    private int mType;
    private long mFileLength;
    private long mSendLength;
    /**
     * False until the first frame arrives; it separates the reply that starts the upload from the
     * later reply that ends it.
     */
    private AtomicBoolean mState = new AtomicBoolean();

    /**
     * @param key   Thread key.
     * @param url   Target service path.
     * @param buffer   Message buffer.
     * @param type   Upload type; 3 resumes from the length the server already has.
     * @param file   Target path.
     * @param listener Callback when uploading files.
     */
    UploadWebSocketDispatcher(String key, String url, byte[] buffer, int type, File file, OnFileListener listener) {
        super(key, url, buffer);
        mType = type;
        mFile = file;
        mFileLength = file.length();
        mListener = listener;
        mState.set(false);
    }

    /**
     * The first frame starts the upload; later frames are read for the end reply once onWrite has
     * counted every byte as sent.
     */
    @Override
    protected boolean onHandler(InputStream in) throws Exception {
        if (!mState.get()) {
            mState.set(true);
            ResponseInfo response = ByteUtils.fromBytes(in, ResponseInfo.class);
            if (response.msgCode != 0) {
                if (mListener != null) mListener.onError(key(), response.msgCode, mFile);
                return false;
            }

            // Resumable file transfer.
            if (mType == 3) {
                UploadResumeReplyInfo info = ByteUtils.fromBytes(in, UploadResumeReplyInfo.class);
                mSendLength = info.doneLength;
            }

            // notice listener start upload.
            if (mListener != null) {
                mListener.onStart(key(), mFile);
            }

            // Upload from disk to network.
            BufferRandomAccessFile raf = new BufferRandomAccessFile(mFile, "r");
            raf.seek(mSendLength);

            long length = mSendLength;
            byte[] buffer = new byte[8192];
            while (isRunnable() && (length < mFileLength)) {
                int bytes = raf.read(buffer);
                // Adding -1 at end of file is harmless because the loop breaks at once and this
                // total is discarded.
                length += bytes;
                if (bytes == -1) {
                    break;
                }

                if (bytes == 8192) {
                    write(buffer);
                } else if (bytes < 8192) {
                    byte[] newBuffer = new byte[bytes];
                    System.arraycopy(buffer, 0, newBuffer, 0, bytes);
                    write(newBuffer);
                }
            }
            raf.close();

            // Returning true keeps the socket open for the server's end reply; progress is counted
            // in onWrite, not here.
            if (isRunnable() || length == mFileLength) {
                // Only wait for the server to write the file.
                return true;
            }
            // User interruption.
            if (mListener != null) mListener.onStop(key(), mFile);
        } else {
            if (mSendLength == mFileLength) {
                UploadEndInfo info = ByteUtils.fromBytes(in, UploadEndInfo.class);

                long fileId = info.fileId;
                String version = info.version;
                if (fileId == -113L) {
                    if (mListener != null) mListener.onError(key(), -113, mFile);
                    return false;
                }
                if (mListener != null) mListener.onComplete(key(), fileId, version, mFile);
            } else {
                // The end reply is not read until all bytes are counted, so earlier frames are
                // skipped.
                return true;
            }
        }
        return false;
    }

    @Override
    public void onWrite(byte[] params) {
        // Counts bytes only after the upload has started, so the initial buffer and any data sent
        // before it are not treated as file data.
        if (isRunnable() && params != null && mState.get()) {
            long length = mSendLength;
            // Subtract the frame header from the written bytes.
            if (params.length - 6 < 126) {
                // The framed size minus a fixed header size gives the payload size. The choice
                // between a 6-byte and 8-byte header is made from the size of this frame.
                length = length + params.length - 6;
            } else {
                length = length + params.length - 8;
            }
            // Update send length.
            mSendLength = length;
            // notice listener refresh progress.
            if (mListener != null) {
                mListener.onProgress(key(), mSendLength, mFileLength, mFile);
            }
        }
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
