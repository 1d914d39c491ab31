package com.bradarel.service.core;

import com.bradarel.service.core.comm.file.DownloadResumeReplyInfo;
import com.bradarel.service.core.comm.file.ResponseInfo;

import java.io.File;
import java.io.InputStream;

/**
 * Download dispatcher (Socket): after the request the file service answers a ResponseInfo (code
 * 0 = go on) and the whole file length, then sends the bytes from the offset the request named,
 * which are appended to the file.
 */
public class DownloadSocketDispatcher extends SocketDispatcher {
    private final OnFileListener mListener;
    private final File mFile;
    private long mLength;

    /**
     * @param length bytes already in the file, where the download goes on from.
     */
    DownloadSocketDispatcher(String key, String host, int port, byte[] buffer, File file, long length,
                             OnFileListener listener) {
        super(key, host, port, buffer);
        mFile = file;
        mLength = length;
        mListener = listener;
    }

    @Override
    protected boolean onHandler(InputStream in) throws Exception {
        ResponseInfo response = ByteUtils.fromBytes(in, ResponseInfo.class);
        if (response.msgCode != 0) {
            if (mListener != null) mListener.onError(key(), response.msgCode, mFile);
            return false;
        }
        long total = ByteUtils.fromBytes(in, DownloadResumeReplyInfo.class).fileLength;
        if (mListener != null) mListener.onStart(key(), mFile);
        File parent = mFile.getParentFile();
        if (parent != null) parent.mkdirs();
        BufferRandomAccessFile raf = new BufferRandomAccessFile(mFile, "rw");
        raf.seek(mLength);
        byte[] buffer = new byte[8192];
        int count;
        try {
            while (isRunnable() && mLength < total
                    && (count = in.read(buffer, 0, (int) Math.min(buffer.length, total - mLength))) != -1) {
                raf.write(buffer, 0, count);
                mLength += count;
                if (mListener != null) mListener.onProgress(key(), mLength, total, mFile);
            }
        } finally {
            raf.close();
        }
        if (mLength == total) {
            if (mListener != null) mListener.onComplete(key(), total, null, mFile);
        } else if (!isRunnable()) {
            if (mListener != null) mListener.onStop(key(), mFile);
        } else if (mListener != null) {
            mListener.onError(key(), -1, mFile);
        }
        return false;
    }

    @Override
    protected int connectTimeout() {
        return 6000;
    }

    @Override
    protected int soTimeout() {
        return 30000;
    }
}
