/*
 * Wraps an OkHttp response body so bytes read through source() are counted and reported to
 * ProgressCallback.progress as a running total; length and type come from the wrapped body.
 */
package com.bradarel.core.http.retrofit;

import java.io.IOException;

import okhttp3.MediaType;

import okio.Buffer;
import okio.BufferedSource;
import okio.Okio;
import okio.Source;

public final class ResponseBody extends okhttp3.ResponseBody {
    private BufferedSource mBufferedSource;
    private final okhttp3.ResponseBody mBody;
    private final ProgressCallback mCallback;

    ResponseBody(okhttp3.ResponseBody responseBody, ProgressCallback callback) {
        mBody = responseBody;
        mCallback = callback;
    }

    @Override
    public BufferedSource source() {
        // Built once and reused, so byteStream(), string() and repeated source() calls share one
        // counting stream and one running total.
        if (mBufferedSource == null) {
            mBufferedSource = Okio.buffer(new ForwardingSource(mBody.source(), mCallback));
        }
        return mBufferedSource;
    }

    @Override
    public long contentLength() {
        return mBody.contentLength();
    }

    @Override
    public MediaType contentType() {
        return mBody.contentType();
    }

    private class ForwardingSource extends okio.ForwardingSource {
        long mLength = -1;
        long mProgress;
        ProgressCallback mCallback;

        ForwardingSource(Source source, ProgressCallback callback) {
            super(source);
            mCallback = callback;
        }

        @Override
        public long read(Buffer sink, long byteCount) throws IOException {
            long bytesRead = super.read(sink, byteCount);
            // The length is fetched on the first read; OkHttp gives -1 when it is unknown, and
            // that -1 is what onProgress then receives.
            if (mLength == -1) {
                mLength = contentLength();
            }
            // 读取结束时返回-1，不计入进度
            mProgress += bytesRead != -1 ? bytesRead : 0;
            // Reported on every read, including the final one returning -1, so the last report
            // equals the bytes actually read.
            mCallback.progress(mLength, mProgress);
            return bytesRead;
        }
    }
}
