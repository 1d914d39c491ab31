/*
 * Turns a Retrofit result into main-thread callbacks for a file transfer. onResponse and onFailure
 * check the HTTP code and body on the delivering thread, then post a Message to mHandler, which
 * calls the abstract onProgress, onResponse(String) or onFailure(int). In download mode the body
 * is streamed into mFile; in upload mode the reply text is handed back. progress() is called by
 * the counting RequestBody and ResponseBody wrappers as bytes move, so subclass callbacks arrive
 * on the main looper in posting order.
 */
package com.bradarel.core.http.retrofit;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.bradarel.app.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeoutException;

import okhttp3.MediaType;
import okhttp3.Request;

import retrofit2.Call;
import retrofit2.Response;

/**
 * 有进度的请求回调。
 * 上传、下载进度，成功与失败均在主线程回调。
 * 响应码不是200时，以该响应码回调onFailure。
 */
public abstract class ProgressCallback implements retrofit2.Callback<okhttp3.ResponseBody> {
    /**
     * 超时
     */
    public final static int CODE_TIMEOUT = -2;
    /**
     * 出错
     */
    public final static int CODE_FAILURE = -1;
    /**
     * 加密异常
     */
    public final static int CODE_ENCRYPT_ERROR = 211;
    /**
     * 待上传、下载的文件
     */
    private final File mFile;
    /**
     * 请求类型（上传、下载）
     */
    private final Mode mMode;
    /**
     * Bundle keys and Message.what codes shared by progress(), failure() and mHandler; both sides
     * must use the same constants or the handler reads only defaults.
     */
    private final static String data_length = "data_length";
    private final static String data_progress = "data_progress";
    private final static String data_status = "data_status";

    private final static int status_progress = 0x01;
    private final static int status_response = 0x02;
    private final static int status_failure = 0x03;
    /**
     * Value the handler reads when a progress Bundle lacks a key.
     */
    private final static long default_none = 0;//0: Infinite/unknown.

    public ProgressCallback(File file, Mode mode) {
        mFile = file;
        mMode = mode;
    }

    /**
     * Reports its outcome by posting a message rather than calling the subclass, so the subclass
     * always sees it on the main thread.
     */
    public void onResponse(Call<okhttp3.ResponseBody> call, Response<okhttp3.ResponseBody> r) {
        Logger.i(ProgressCallback.class.getName(), String.valueOf(call.request()));
        try {
            int code = r.code();
            // Any code other than 200, including other 2xx codes such as 204, is passed through as
            // the failure status.
            if (code != 200) {
                failure(code);
                return;
            }

            okhttp3.ResponseBody body = r.body();

            if (body == null) {
                failure(CODE_FAILURE);
                return;
            }

            if (mMode == Mode.download) {
                // A download that returns text or JSON is taken as an error reply: the text is
                // logged, CODE_FAILURE is reported, and mFile is never opened.
                if (isTextContentType(call.request(), body.contentType())) {
                    Logger.i(ProgressCallback.class.getName(), body.string());
                    failure(CODE_FAILURE);
                    return;
                }
                BufferedInputStream input = new BufferedInputStream(body.byteStream());
                BufferedOutputStream output = new BufferedOutputStream(new FileOutputStream(mFile));
                // Copies in 100 KB chunks; reading byteStream() is what drives progress messages
                // when the body is the counting ResponseBody wrapper.
                byte[] bytes = new byte[102400];
                int length;
                while ((length = input.read(bytes)) != -1) {
                    output.write(bytes, 0, length);
                }
                output.flush();
                input.close();
                output.close();
            } else if (mMode == Mode.upload) {
                // Upload replies are read whole and passed as UTF-8 text in msg.obj.
                byte[] bytes = body.bytes();
                String result = new String(bytes, StandardCharsets.UTF_8);
                Logger.i(com.bradarel.core.http.retrofit.StringCallback.class.getName(), result);
                mHandler.sendMessage(Message.obtain(mHandler, status_response, result));
                return;
            }

            // Reached for download and Mode.none; no object is attached, so the handler's
            // String.valueOf gives onResponse the text "null".
            mHandler.sendMessage(Message.obtain(mHandler, status_response));                          // success
        } catch (Exception ex) {
            // Errors while reading or copying, such as a socket timeout, end up as CODE_TIMEOUT or
            // CODE_FAILURE.
            onFailure(call, ex);                    // 异常交由onFailure处理
        }
    }

    public void onFailure(Call<okhttp3.ResponseBody> call, Throwable t) {
        Logger.e(ProgressCallback.class.getName(), String.valueOf(call.request()));
        Logger.e(ProgressCallback.class.getName(), t);

        // Only these two timeout types map to CODE_TIMEOUT; every other Throwable becomes
        // CODE_FAILURE.
        if (t instanceof TimeoutException || t instanceof SocketTimeoutException) {
            failure(CODE_TIMEOUT);
        } else {
            failure(CODE_FAILURE);
        }
    }

    /**
     * 获取文件
     *
     * @return 待上传、下载的文件
     */
    protected File getFile() {
        return mFile;
    }

    /**
     * 请求成功。上传时回调响应文本
     */
    protected abstract void onResponse(String resultAsString);

    /**
     * 回调通知上传、下载进度
     */
    protected abstract void onProgress(long length, long progress);

    /**
     * 请求失败
     *
     * @param statusCode 错误码或HTTP响应码
     *                   CODE_FAILURE
     *                   CODE_TIMEOUT
     *                   CODE_ENCRYPT_ERROR
     */
    protected abstract void onFailure(int statusCode);

    /**
     * 传输类型。
     */
    public enum Mode {
        /**
         * 占位
         */
        none,
        /**
         * 下载
         */
        download,
        /**
         * 上传
         */
        upload,
    }

    /**
     * 上传、下载进度
     */
    void progress(long length, long progress) {
        // Called from the I/O thread on each chunk; mFile.length() is only logged, while the
        // length argument is what onProgress receives.
        String info = "file length " + mFile.length() + " content length " + length + " progress " + progress;
        Logger.i(ProgressCallback.class.getName(), info);
        Message message = Message.obtain(mHandler, status_progress);
        Bundle data = message.getData();
        data.putLong(data_length, length);
        data.putLong(data_progress, progress);
        message.setData(data);
        mHandler.sendMessage(message);
    }

    /**
     * 请求出错
     */
    private void failure(int status) {
        // The status travels in the Bundle; the handler falls back to CODE_FAILURE if it is
        // missing.
        Message message = Message.obtain(mHandler, status_failure);
        Bundle data = message.getData();
        data.putInt(data_status, status);
        message.setData(data);
        mHandler.sendMessage(message);
    }

    /**
     * 进度回调。task回调需要在主线程执行
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        // Because the Handler is bound to the main looper, these dispatches run there whichever
        // thread posted the message.
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == status_progress) {
                Bundle data = msg.getData();
                long length = data.getLong(data_length, default_none);
                long progress = data.getLong(data_progress, default_none);
                onProgress(length, progress);
            } else if (msg.what == status_response) {
                String result = String.valueOf(msg.obj);
                // 回调文本类型响应数据
                onResponse(result);
            } else if (msg.what == status_failure) {
                int status = msg.getData().getInt(data_status, CODE_FAILURE);
                onFailure(status);
            }
        }
    };

    /**
     * 文本类型。
     * 下载时若返回text类型，视为失败。
     *
     * @param request     请求
     * @param contentType 文件类型
     * @return 是否为文本类型
     */
    private boolean isTextContentType(Request request, MediaType contentType) {
        // Talk-file downloads skip the check, so their body is always written to the file, even
        // JSON.
        if (String.valueOf(request.url()).contains("/im/downloadTalkFile")) {
            return false;
        }
        if (contentType == null) {
            return false;
        } else {
            String type = contentType.toString();
            // Substring matching also accepts parameters, so "application/json; charset=utf-8"
            // counts as text.
            return type.contains("text/html") ||
                    type.contains("text/plain") ||
                    type.contains("text/text") ||
                    type.contains("application/json");
        }
    }
}
