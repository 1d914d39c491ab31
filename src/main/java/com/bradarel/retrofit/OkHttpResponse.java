/*
 * Wraps an OkHttp response body so that reading it reports download progress to a
 * RetrofitCallback. source() builds one buffered source over a forwarding source on first use and
 * returns that same one on every later call, so all reads share a single byte count. Length and
 * content type pass straight through from the wrapped body.
 */
package com.bradarel.retrofit;

import android.support.annotation.NonNull;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;
import okio.Okio;
import okio.Source;

/**
 * @see okhttp3.ResponseBody
 */
public final class OkHttpResponse<T> extends ResponseBody {
    private ResponseBody mBody;
    private RetrofitCallback<T> mCallback;
    private BufferedSource mBufferedSource;

    OkHttpResponse(ResponseBody body, RetrofitCallback<T> callback) {
        mBody = body;
        mCallback = callback;
    }

    @NonNull
    @Override
    public BufferedSource source() {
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
        RetrofitCallback<T> mCallback;

        ForwardingSource(Source source, RetrofitCallback<T> callback) {
            super(source);
            mCallback = callback;
        }

        @Override
        public long read(@NonNull Buffer sink, long byteCount) throws IOException {
            long bytesRead = super.read(sink, byteCount);
            // -1 marks the length as not yet fetched, so it is looked up on the first read. When
            // the stream ends, super.read returns -1 and the count stays as it is, and onProgress
            // fires once more with the final totals, such as (5000, 5000).
            if (mLength == -1) {
                mLength = contentLength();
            }

            if (bytesRead != -1) {
                mProgress += bytesRead;
            }

            mCallback.onProgress(mLength, mProgress);
            return bytesRead;
        }
    }
}
