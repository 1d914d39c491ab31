package com.bradarel.service.core;

import com.bradarel.service.core.comm.file.DownloadResumeReplyInfo;
import com.bradarel.service.core.comm.file.ResponseInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Download dispatcher (WebSocket): the same answers as DownloadSocketDispatcher, arriving as
 * binary messages; the first carries the ResponseInfo and the file length, it and the later ones
 * the bytes, which are appended to the file.
 */
public class DownloadWebSocketDispatcher extends WebSocketDispatcher {
    private final OnFileListener mListener;
    private final File mFile;
    private long mLength;
    private long mTotal = -1;

    DownloadWebSocketDispatcher(String key, String url, byte[] buffer, File file, long length,
                                OnFileListener listener) {
        super(key, url, buffer);
        mFile = file;
        mLength = length;
        mListener = listener;
    }

    @Override
    protected boolean onHandler(InputStream in) throws Exception {
        if (mTotal < 0) {
            ResponseInfo response = ByteUtils.fromBytes(in, ResponseInfo.class);
            if (response.msgCode != 0) {
                if (mListener != null) mListener.onError(key(), response.msgCode, mFile);
                return false;
            }
            mTotal = ByteUtils.fromBytes(in, DownloadResumeReplyInfo.class).fileLength;
            File parent = mFile.getParentFile();
            if (parent != null) parent.mkdirs();
            if (mListener != null) mListener.onStart(key(), mFile);
        }
        append(in);
        if (mLength < mTotal) {
            if (isRunnable()) return true;
            if (mListener != null) mListener.onStop(key(), mFile);
            return false;
        }
        if (mListener != null) mListener.onComplete(key(), mTotal, null, mFile);
        return false;
    }

    private void append(InputStream in) throws IOException {
        BufferRandomAccessFile raf = new BufferRandomAccessFile(mFile, "rw");
        try {
            raf.seek(mLength);
            byte[] buffer = new byte[8192];
            int count;
            while (mLength < mTotal && (count = in.read(buffer, 0, (int) Math.min(buffer.length, mTotal - mLength))) != -1) {
                raf.write(buffer, 0, count);
                mLength += count;
                if (mListener != null) mListener.onProgress(key(), mLength, mTotal, mFile);
            }
        } finally {
            raf.close();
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
