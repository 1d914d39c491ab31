/*
 * Wraps an OkHttp request body so each chunk written to the network is counted and reported
 * through ProgressCallback.progress, while length and type come unchanged from the wrapped body.
 */
package com.bradarel.core.http.retrofit;

import java.io.IOException;

import okhttp3.MediaType;

import okio.Buffer;
import okio.BufferedSink;
import okio.Okio;
import okio.Sink;

public final class RequestBody extends okhttp3.RequestBody {
    private final okhttp3.RequestBody mBody;
    private final ProgressCallback mCallback;

    public RequestBody(okhttp3.RequestBody delegate, ProgressCallback callback) {
        this.mBody = delegate;
        this.mCallback = callback;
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
    public void writeTo(BufferedSink sink) throws IOException {
        // The extra buffer must be flushed so the last counted bytes reach the real sink before
        // writeTo returns.
        BufferedSink buffer = Okio.buffer(new ForwardingSink(sink, mCallback));
        mBody.writeTo(buffer);
        buffer.flush();
    }

    private static class ForwardingSink extends okio.ForwardingSink {
        ProgressCallback mCallback;
        long mProgress;
        long mLength;

        ForwardingSink(Sink delegate, ProgressCallback manager) {
            super(delegate);
            // The reported total is the callback's file size, not contentLength(), so progress
            // meets it exactly only when the body is just the file bytes.
            mLength = manager.getFile().length();
            mCallback = manager;
        }

        @Override
        public void write(Buffer source, long byteCount) throws IOException {
            super.write(source, byteCount);
            mProgress += byteCount;
            mCallback.progress(mLength, mProgress);
        }
    }
}
