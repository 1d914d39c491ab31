/*
 * Receives a Retrofit call's raw response body and passes its outcome to subclass hooks through a
 * Handler bound to the main looper. This means onResponse(String), onFailure(int) and onProgress
 * run on the main thread, whatever thread the Retrofit callback or a progress report comes from.
 * In write mode the body is streamed into mFile; in read mode it is decoded as UTF-8 and delivered
 * as a string. Byte counts reported through progress by the Request and Response wrappers are
 * posted the same way. Failures carry either the HTTP status code or one of the negative CODE_
 * constants.
 */
package com.bradarel.retrofit;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.bradarel.log.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeoutException;

import okhttp3.MediaType;
import okhttp3.ResponseBody;

import retrofit2.Call;

public abstract class ProgressCallback implements retrofit2.Callback<ResponseBody> {

    /**
     * Default for a missing bundle key, so an absent length or progress reads as 0.
     */
    private static final long none = 0;
    /**
     * Message "what" values that the handler switches on; every message posted here uses one of
     * these three.
     */
    private static final int progress = 0x01;
    private static final int response = 0x02;
    private static final int failure = 0x03;

    public static final int CODE_ENCRYPT_ERROR = 211;
    public static final int CODE_FAILURE = -1;
    public static final int CODE_TIMEOUT = -2;


    public enum type {
        none,
        write,
        read
    }


    protected File mFile;

    private type mType;
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == ProgressCallback.progress) {
                Bundle data = msg.getData();
                long length = data.getLong("length", none);
                long progress = data.getLong("progress", none);
                onProgress(length, progress);
            } else if (msg.what == ProgressCallback.response) {
                // A message with no obj, sent after a file download or in none mode, arrives here
                // as the string "null".
                String json = String.valueOf(msg.obj);
                onResponse(json);
            } else if (msg.what == ProgressCallback.failure) {
                // Only failure messages carry an Integer; anything else falls back to -1, the same
                // value as CODE_FAILURE.
                int code = (msg.obj instanceof Integer ? (int) msg.obj : -1);
                onFailure(code);
            }
        }
    };

    public ProgressCallback(File file, type type) {
        mFile = file;
        mType = type;
    }

    @Override
    public void onResponse(Call<ResponseBody> call, retrofit2.Response<ResponseBody> response) {
        Log.i(StringCallback.class.getName(), String.valueOf(call.request()));
        Log.i(StringCallback.class.getName(), String.valueOf(response));

        try {
            int code = response.code();
            // Any status other than exactly 200, including other 2xx codes, is reported with the
            // HTTP code itself, e.g. a 404 reaches onFailure(404).
            if (code != 200) {
                mHandler.sendMessage(Message.obtain(mHandler, ProgressCallback.failure, code));
                return;
            }

            ResponseBody responseBody = response.body();
            if (responseBody == null) {
                mHandler.sendMessage(Message.obtain(mHandler, ProgressCallback.failure, CODE_FAILURE));
                return;
            }

            if (mType == type.write) {
                MediaType mediaType = responseBody.contentType();
                // In write mode a text or JSON body is taken as a server message instead of the
                // file, so it is logged and reported as CODE_FAILURE without opening mFile.
                if (isText(mediaType)) {
                    String string = responseBody.string();
                    Log.i(ProgressCallback.class.getName(), string);
                    mHandler.sendMessage(Message.obtain(mHandler, ProgressCallback.failure, CODE_FAILURE));
                    return;
                }

                InputStream inputStream = new BufferedInputStream(responseBody.byteStream());
                OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(mFile));
                // Copies in 100 KB chunks; read returns -1 only at end of stream, so every chunk
                // up to the last partial one is written.
                byte[] buffer = new byte[102400];

                int len;
                while ((len = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, len);
                }
                outputStream.flush();
                inputStream.close();
                outputStream.close();
            } else if (mType == type.read) {
                if (response.body() != null) {
                    String json = new String(responseBody.bytes(), StandardCharsets.UTF_8);
                    Log.i(StringCallback.class.getName(), json);
                    mHandler.sendMessage(Message.obtain(mHandler, ProgressCallback.response, json));
                    return;
                }
            }
            // Reached after a completed file write and in none mode; this response message carries
            // no payload.
            mHandler.sendMessage(Message.obtain(mHandler, ProgressCallback.response));
        } catch (Exception exception) {
            // Any exception from reading or writing is handled as a call failure, so a
            // SocketTimeoutException while streaming becomes CODE_TIMEOUT.
            onFailure(call, exception);
        }

    }


    @Override
    public void onFailure(Call<ResponseBody> call, Throwable exception) {
        Log.e(StringCallback.class.getName(), String.valueOf(call.request()));
        Log.e(StringCallback.class.getName(), Log.get(exception));
        if (exception instanceof TimeoutException || exception instanceof SocketTimeoutException) {
            mHandler.sendMessage(Message.obtain(mHandler, ProgressCallback.failure, CODE_TIMEOUT));
        } else {
            mHandler.sendMessage(Message.obtain(mHandler, ProgressCallback.failure, CODE_FAILURE));
        }
    }


    /**
     * Called by the upload and download byte counters on whichever thread does the I/O; it only
     * logs and posts, so onProgress later runs on the main thread with the same two numbers.
     */
    public void progress(long length, long progress) {
        String percent = "progress " + length + " - " + progress;
        Log.i(StringCallback.class.getName(), percent);

        Message msg = Message.obtain(mHandler, ProgressCallback.progress);
        Bundle bundle = msg.getData();
        bundle.putLong("length", length);
        bundle.putLong("progress", progress);
        msg.setData(bundle);
        mHandler.sendMessage(msg);
    }


    private boolean isText(MediaType mediaType) {
        if (mediaType == null) return false;
        String string = mediaType.toString();
        // Matches by substring, so types with parameters such as "application/json; charset=utf-8"
        // still count as text; a null type counts as binary.
        return string.contains("text/html")
                || string.contains("text/plain")
                || string.contains("text/text")
                || string.contains("application/json");
    }


    protected abstract void onResponse(String json);


    protected abstract void onFailure(int code);


    protected abstract void onProgress(long length, long progress);
}
