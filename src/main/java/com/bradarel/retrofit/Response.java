/*
 * Wraps a response body so that bytes pulled from it are counted and reported to a
 * ProgressCallback as they are read, with the length and media type taken from the wrapped body.
 */
package com.bradarel.retrofit;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;
import okio.Okio;
import okio.Source;

public final class Response extends ResponseBody {

    private ResponseBody mBody;
    private BufferedSource mBufferedSource;
    private ProgressCallback mCallback;

    Response(ResponseBody body, ProgressCallback callback) {
        mBody = body;
        mCallback = callback;
    }

    @Override
    public BufferedSource source() {
        // Built once and reused, so all readers share one counter and a second source() call does
        // not restart progress.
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

        ForwardingSource(Source delegate, ProgressCallback callback) {
            super(delegate);
            mCallback = callback;
        }

        @Override
        public long read(Buffer sink, long byteCount) throws IOException {
            long bytesRead = super.read(sink, byteCount);

            // Looked up on the first read; if the wrapped body reports -1 for an unknown length,
            // the value stays -1 and is looked up again on each read.
            if (mLength == -1) mLength = contentLength();

            // At end of stream read returns -1, which adds nothing, so the last report repeats the
            // final total.
            mProgress += bytesRead != -1 ? bytesRead : 0;

            mCallback.progress(mLength, mProgress);
            return bytesRead;
        }
    }
}
