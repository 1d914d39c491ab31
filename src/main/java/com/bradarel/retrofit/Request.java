/*
 * Wraps a request body so that each chunk written to the network is counted and reported to a
 * ProgressCallback, while the length and media type come unchanged from the wrapped body.
 */
package com.bradarel.retrofit;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.Buffer;
import okio.BufferedSink;
import okio.Okio;
import okio.Sink;

public final class Request extends RequestBody {

    private RequestBody mBody;
    private ProgressCallback mCallback;

    public Request(RequestBody body, ProgressCallback callback) {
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
    public void writeTo(BufferedSink sink) throws IOException {
        // Flushing before returning pushes the last buffered bytes through the counting sink, so
        // the final report equals the full length.
        BufferedSink bufferedSink = Okio.buffer(new ForwardingSink(sink, mCallback));
        mBody.writeTo(bufferedSink);
        bufferedSink.flush();
    }


    private class ForwardingSink extends okio.ForwardingSink {
        long mLength;
        long mProgress;

        ProgressCallback mCallback;

        ForwardingSink(Sink delegate, ProgressCallback callback) {
            super(delegate);

            try {
                mLength = contentLength();
                mCallback = callback;
            } catch (IOException exception) {
                exception.printStackTrace();
            }
        }

        @Override
        public void write(Buffer source, long byteCount) throws IOException {
            super.write(source, byteCount);
            // The count is cumulative: a 300-byte body written as 100 then 200 bytes reports (300,
            // 100) and then (300, 300).
            mProgress += byteCount;
            mCallback.progress(mLength, mProgress);
        }
    }
}
