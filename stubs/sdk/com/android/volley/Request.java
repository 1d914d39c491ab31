/*
 * Stand-in for the outside Volley core this project's Volley fork (src/main/java/com/android/volley)
 * was built on, which cannot be had: a small working replacement with the fork's API.
 */
package com.android.volley;

import android.content.Context;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * One HTTP request: method, body kind (0 none, 1 form parameters, 2 JSON text), URL, headers and
 * the parsing of its answer. The queue calls parseNetworkResponse on a network thread and
 * deliverResponse or the error listener on the main thread.
 */
public abstract class Request<T> {

    public interface Method {
        int GET = 0;
        int POST = 1;
    }

    private final int mMethod;
    private final int mBodyType;
    private final String mUrl;
    private final Response.ErrorListener mErrorListener;
    private RetryPolicy mRetryPolicy = RetryPolicyImpl.newInstance();
    private volatile boolean mCanceled;
    private Context mContext;

    /** A GET has no body; a POST sends its form parameters. */
    protected Request(int method, String url, Response.ErrorListener errorListener) {
        this(method, method == Method.POST ? 1 : 0, url, errorListener);
    }

    protected Request(int method, int bodyType, String url, Response.ErrorListener errorListener) {
        mMethod = method;
        mBodyType = bodyType;
        mUrl = url;
        mErrorListener = errorListener;
    }

    public int getMethod() {
        return mMethod;
    }

    public String getUrl() {
        return mUrl;
    }

    /** The context of the queue the request was added to, or null. */
    public Context getContext() {
        return mContext;
    }

    void setContext(Context context) {
        mContext = context;
    }

    protected Map<String, String> getHeaders() {
        return new HashMap<>();
    }

    protected Map<String, String> getParams() {
        return null;
    }

    protected String getJsonParams() {
        return null;
    }

    String getBodyContentType() {
        return mBodyType == 2 ? "application/json; charset=UTF-8"
                : "application/x-www-form-urlencoded; charset=UTF-8";
    }

    /** The body to send, or null for none. */
    byte[] getBody() throws UnsupportedEncodingException {
        if (mBodyType == 2) {
            String json = getJsonParams();
            return json == null ? null : json.getBytes("UTF-8");
        }
        if (mBodyType == 1) {
            Map<String, String> params = getParams();
            StringBuilder form = new StringBuilder();
            if (params != null) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    if (form.length() > 0) form.append('&');
                    form.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=');
                    String value = entry.getValue();
                    form.append(value == null ? "" : URLEncoder.encode(value, "UTF-8"));
                }
            }
            return form.toString().getBytes("UTF-8");
        }
        return null;
    }

    protected abstract Response<T> parseNetworkResponse(NetworkResponse response);

    /** Delivers the parsed result; requests that want the whole Response override the other form. */
    protected void deliverResponse(T response) {
    }

    protected void deliverResponse(Response<T> response) {
        deliverResponse(response.result);
    }

    void deliverError(VolleyError error) {
        if (mErrorListener != null) {
            mErrorListener.onErrorResponse(error);
        }
    }

    /** Reads the answer's body into memory; requests that stream it elsewhere override this. */
    protected byte[] toBytes(HttpResponse response, ResponseDelivery delivery) throws IOException, ServerError {
        HttpEntity entity = response.getEntity();
        if (entity == null) {
            return new byte[0];
        }
        InputStream in = entity.getContent();
        if (in == null) {
            return new byte[0];
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    /** After cancel nothing more is delivered to the listeners. */
    public void cancel() {
        mCanceled = true;
    }

    public boolean isCanceled() {
        return mCanceled;
    }

    public Request<?> setRetryPolicy(RetryPolicy retryPolicy) {
        mRetryPolicy = retryPolicy;
        return this;
    }

    public RetryPolicy getRetryPolicy() {
        return mRetryPolicy;
    }

    public int getTimeoutMs() {
        return mRetryPolicy.getCurrentTimeout();
    }
}
