/*
 * Wraps an OkHttp request body so that writing it reports upload progress to a RetrofitCallback.
 * writeTo routes the wrapped body's bytes through an inner forwarding sink, which adds each
 * chunk's size to a running total and calls onProgress with the total length and the bytes sent so
 * far. It then flushes the buffer so the last chunk reaches the real sink.
 */
package com.bradarel.retrofit;

import android.support.annotation.NonNull;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.Buffer;
import okio.BufferedSink;
import okio.Okio;
import okio.Sink;

/**
 * @see okhttp3.RequestBody
 */
public final class OkHttpRequest<T> extends RequestBody {
    private RequestBody mBody;
    private RetrofitCallback<T> mCallback;

    public OkHttpRequest(RequestBody body, RetrofitCallback<T> callback) {
        mBody = body;
        mCallback = callback;
    }

    @Override
    public long contentLength() throws IOException {
        return mBody.contentLength();
    }

    @Override
    public MediaType contentType() {
        return mBody.contentType();
    }

    @Override
    public void writeTo(@NonNull BufferedSink sink) throws IOException {
        BufferedSink bufferedSink = Okio.buffer(new ForwardingSink(sink, mCallback));
        mBody.writeTo(bufferedSink);
        bufferedSink.flush();
    }

    private class ForwardingSink extends okio.ForwardingSink {
        long mLength;
        long mProgress;
        RetrofitCallback<T> mCallback;

        ForwardingSink(Sink sink, RetrofitCallback<T> callback) {
            super(sink);

            try {
                // Calls the enclosing request's contentLength, which is the wrapped body's length,
                // once for each writeTo; each write then reports, for example, (20000, 8192) and
                // then (20000, 20000).
                mLength = contentLength();
                mCallback = callback;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void write(@NonNull Buffer source, long byteCount) throws IOException {
            super.write(source, byteCount);
            mProgress += byteCount;
            mCallback.onProgress(mLength, mProgress);
        }
    }
}
