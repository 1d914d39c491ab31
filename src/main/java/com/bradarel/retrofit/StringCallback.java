/*
 * Adapts Retrofit's ResponseBody callback into two abstract hooks that always run on the main
 * thread. onResponse(String) gets the body decoded as UTF-8 only when the status is 200 and a body
 * is present. A different status, a missing body, a read error or a transport failure all lead to
 * onFailure(). Both paths first record the request URL in url.
 */
package com.bradarel.retrofit;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.bradarel.log.Log;

import java.nio.charset.StandardCharsets;

import okhttp3.ResponseBody;

import retrofit2.Call;

public abstract class StringCallback implements retrofit2.Callback<ResponseBody> {
    /**
     * Message codes that tell the main-thread handler which hook to call.
     */
    private static final int RESPONSE = 0x01;
    private static final int FAILURE = 0x02;

    // 最近一次请求的Url.
    protected String url;

    protected abstract void onResponse(String string);

    protected abstract void onFailure();

    /**
     * Bound to the main looper, so the subclass hooks run on the UI thread, whatever thread
     * Retrofit delivered the result on.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == RESPONSE) {
                String string = String.valueOf(msg.obj);
                onResponse(string);
            } else if (msg.what == FAILURE) {
                onFailure();
            }
        }
    };

    @Override
    public void onResponse(Call<ResponseBody> call, retrofit2.Response<ResponseBody> response) {
        try {
            url = String.valueOf(call.request().url());
            Log.i(StringCallback.class.getName(), String.valueOf(call.request()));
            Log.i(StringCallback.class.getName(), String.valueOf(response));
            // Any status other than 200 counts as a failure, including other 2xx codes such as
            // 204.
            if (response.code() != 200) {
                Message message = Message.obtain(mHandler, FAILURE);
                mHandler.sendMessage(message);
                return;
            }

            ResponseBody body = response.body();
            if (body == null) {
                Message message = Message.obtain(mHandler, FAILURE);
                mHandler.sendMessage(message);
                return;
            }

            // bytes() reads the whole body into memory; an exception here goes to onFailure(call,
            // e), which posts FAILURE.
            String string = new String(body.bytes(), StandardCharsets.UTF_8);
            Log.i(StringCallback.class.getName(), string);
            Message message = Message.obtain(mHandler, RESPONSE);
            message.obj = string;
            mHandler.sendMessage(message);
        } catch (Exception e) {
            onFailure(call, e);
        }
    }

    @Override
    public void onFailure(Call<ResponseBody> call, Throwable t) {
        // url is set before posting, so the hook sees the URL of the request that failed.
        url = String.valueOf(call.request().url());
        Log.e(StringCallback.class.getName(), String.valueOf(call.request()));
        Log.e(StringCallback.class.getName(), Log.get(t));
        Message message = Message.obtain(mHandler, FAILURE);
        mHandler.sendMessage(message);
    }
}
