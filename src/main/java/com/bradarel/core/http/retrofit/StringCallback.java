/*
 * Adapts a Retrofit ResponseBody callback into two simple hooks that run on the main thread:
 * onResponse(String) for a 200 with a readable body, and onFailure() otherwise. Retrofit delivers
 * the callbacks on its callback executor; the body is read there into a String, and a
 * ResponseRunnable posted to the main-looper Handler then calls the matching hook. The request URL
 * and status code are kept in fields for subclasses to read from inside the hooks.
 */
package com.bradarel.core.http.retrofit;

import android.os.Handler;
import android.os.Looper;

import com.bradarel.app.Logger;

import java.nio.charset.StandardCharsets;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public abstract class StringCallback implements Callback<okhttp3.ResponseBody> {
    private static final String STATUS_SUCCESS = "SUCCESS";
    private static final String STATUS_FAILED = "FAILED";
    /**
     * Bound to the main looper, so the abstract hooks always run on the UI thread, whatever thread
     * Retrofit calls back on.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private String http_url;
    /**
     * Set only in onResponse, so after a transport failure getResponseCode returns the last code
     * received, or 0 if none.
     */
    private int http_code;

    @Override
    public void onResponse(Call<okhttp3.ResponseBody> call
            , Response<okhttp3.ResponseBody> response) {
        try {
            http_url = String.valueOf(call.request().url());
            http_code = response.code();

            Logger.i(StringCallback.class.getName(), String.valueOf(call.request()));
            Logger.i(StringCallback.class.getName(), String.valueOf(response));

            // Only exactly 200 counts as success; other 2xx codes such as 204 go to onFailure().
            if (http_code != Retrofit.HTTP_SUCCESS) {
                mHandler.post(new ResponseRunnable(STATUS_FAILED));
                return;
            }

            okhttp3.ResponseBody body = response.body();
            if (body == null) {
                mHandler.post(new ResponseRunnable(STATUS_FAILED));
                return;
            }

            String result;
            String encoding = response.headers().get("Transfer-Encoding");
            // Chunked bodies are read with body.string(), which decodes with the Content-Type
            // charset. Other bodies are read as bytes and always decoded as UTF-8.
            if ("chunked".equals(encoding)) {
                result = body.string();
            }else {
                result = new String(body.bytes(), StandardCharsets.UTF_8);
            }

            Logger.i(StringCallback.class.getName(), result);
            mHandler.post(new ResponseRunnable(STATUS_SUCCESS, result));
        } catch (Exception e) {
            // Errors while reading or decoding end in the same failure path as transport errors,
            // so subclasses see one onFailure().
            onFailure(call, e);
        }
    }

    @Override
    public void onFailure(Call<okhttp3.ResponseBody> call, Throwable t) {
        // Only the URL is recorded here; http_code keeps whatever value it had before.
        http_url = String.valueOf(call.request().url());

        Logger.e(StringCallback.class.getName(), String.valueOf(call.request()));
        Logger.e(StringCallback.class.getName(), t);

        mHandler.post(new ResponseRunnable(STATUS_FAILED));
    }

    protected String getRequestURL() {
        return http_url;
    }

    protected int getResponseCode() {
        return http_code;
    }

    protected abstract void onResponse(String result);

    protected abstract void onFailure();

    /**
     * Carries a status string and, for success, the body text; run() compares the status with the
     * two constants to pick the hook, and a failure carries a null string.
     */
    private final class ResponseRunnable implements Runnable {
        private final String mString;
        private final String mStatus;

        private ResponseRunnable(String status, String mString) {
            this.mStatus = status;
            this.mString = mString;
        }

        private ResponseRunnable(String status) {
            this.mStatus = status;
            this.mString = null;
        }

        @Override
        public void run() {
            if (STATUS_SUCCESS.equals(mStatus)) onResponse(mString);
            if (STATUS_FAILED.equals(mStatus)) onFailure();
        }
    }
}
