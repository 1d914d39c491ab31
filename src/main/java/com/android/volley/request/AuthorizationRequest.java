/*
 * Base for requests that carry optional credentials. Callers choose GET, form POST or JSON POST by
 * constructor, then chain the cookie, access token and processor setters; subclasses supply only
 * the body parsing in response(). The parsed result goes through deliverResponse, where an
 * optional processor decides whether the listener sees it. The stored cookie and token are turned
 * into headers each time headers are requested.
 */
package com.android.volley.request;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;

import java.util.HashMap;
import java.util.Map;

public abstract class AuthorizationRequest<T> extends Request<T> {

    protected Response.Listener<T> mListener;
    protected OnRequestProcessor<T> mProcessor;
    /* 参数 */
    protected Map<String, String> mParams;
    /* JSON参数 */
    protected String mJsonParams;
    /* 通行证 */
    protected String mCookie;
    protected String mAccessToken;

    /**
     * Each constructor passes Request its own second argument alongside the method. Only the form
     * POST constructor stores params and only the JSON one stores a JSON body, so the other getter
     * returns null.
     */
    protected AuthorizationRequest(String url,
                                   Response.Listener<T> listener,
                                   Response.ErrorListener errorListener) {
        super(Method.GET, 0, url, errorListener);
        mListener = listener;
    }

    protected AuthorizationRequest(String url,
                                   Response.Listener<T> listener,
                                   Response.ErrorListener errorListener,
                                   Map<String, String> params) {
        super(Method.POST, 1, url, errorListener);
        mListener = listener;
        mParams = params;
    }

    protected AuthorizationRequest(String url,
                                   Response.Listener<T> listener,
                                   Response.ErrorListener errorListener,
                                   String jsonParams) {
        super(Method.POST, 2, url, errorListener);
        mListener = listener;
        mJsonParams = jsonParams;
    }

    /**
     * 设置cookie
     */
    public AuthorizationRequest cookie(String cookie) {
        mCookie = cookie;
        return this;
    }

    /**
     * 设置access token
     */
    public AuthorizationRequest accessToken(String accessToken) {
        mAccessToken = accessToken;
        return this;
    }

    /**
     * 设置处理方式
     */
    public AuthorizationRequest OnProcessor(OnRequestProcessor<T> processor) {
        mProcessor = processor;
        return this;
    }

    /**
     * 解析后的结果
     */
    protected abstract Response<T> response(NetworkResponse response);

    @Override
    protected void deliverResponse(Response<T> response) {
        // When a processor is set, its boolean result gates the listener: false means only the
        // processor handles the result. A null listener is skipped in either branch.
        if (mProcessor != null) {
            if (mProcessor.onProcess(this, response)) {
                if (mListener != null) {
                    mListener.onResponse(getUrl(), response.result);
                }
            }
        } else {
            if (mListener != null) {
                mListener.onResponse(getUrl(), response.result);
            }
        }
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        return response(response);
    }

    @Override
    protected Map<String, String> getHeaders() {
        // A new map is built on every call. With neither cookie nor token set it is empty, and a
        // token t becomes the header value "Bearer t".
        HashMap<String, String> headers = new HashMap<>();
        if (mCookie != null) {
            headers.put("Cookie", mCookie);
        }
        if (mAccessToken != null) {
            headers.put("Authorization", "Bearer " + mAccessToken);
        }
        return headers;
    }

    @Override
    protected Map<String, String> getParams() {
        // Null unless the request was built through the form POST constructor.
        return mParams;
    }

    @Override
    protected String getJsonParams() {
        return mJsonParams;
    }

    /**
     * 请求处理器，用以进一步处理网络请求的结果
     */
    public interface OnRequestProcessor<T> {
        /**
         * 处理
         * 网络请求的结果，当onProcess返回true时，Listener才会执行onResponse回调
         */
        boolean onProcess(Request<T> request, Response<T> response);
    }

}
