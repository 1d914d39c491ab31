/*
 * Common base for requests that carry form parameters, optionally attach or store a cookie, and
 * pass the parsed result to the listener together with the request URL. Subclasses implement
 * response() to turn the network response into a typed result. parseNetworkResponse first saves
 * Set-Cookie when saving is on, then delegates to it. By default the stored cookie is sent but no
 * new one is saved; cookieStore changes both flags.
 */
package com.android.volley;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;

import java.util.HashMap;
import java.util.Map;

public abstract class BaseRequest<T> extends Request<T> {

    /**
     * Listener interface for the response callback.
     */
    protected Listener<T> mListener;

    /**
     * Request post param.
     */
    protected Map<String, String> mParams;

    /**
     * Cookie
     */
    protected boolean mSaveCookie;
    /**
     * When true, getHeaders sends the cookie stored for this URL; true by default.
     */
    protected boolean mUseCookie;

    protected BaseRequest(int method, String url, Listener<T> listener,
                          ErrorListener errorListener, Map<String, String> params) {
        super(method, url, errorListener);
        mListener = listener;
        mParams = params;
        this.mSaveCookie = false;
        this.mUseCookie = true;
    }

    @Override
    protected void deliverResponse(T response) {
        if (mListener != null) {
            mListener.onResponse(getUrl(), response);
        }
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        if(mSaveCookie) {
            // The headers map holds one value per name, so only one Set-Cookie value is saved. It
            // is null when the server sends none, and it is stored under this request's URL.
            String cookie = response.headers.get("Set-Cookie");
            Volley.setCookie(getUrl(), cookie, getContext());
        }
        return response(response);
    }

    @Override
    protected Map<String, String> getHeaders() {
        // Builds a fresh map holding only the Cookie header, or nothing at all, instead of the
        // headers super.getHeaders would return.
        if(mUseCookie) {
            String cookie = getCookie(getUrl());
            Map<String, String> header = new HashMap<String, String>();
            if(cookie != null) {
                header.put("Cookie", cookie);
            }
            return header;
        }
        return super.getHeaders();
    }

    @Override
    protected Map<String, String> getParams() {
        return mParams;
    }

    protected abstract Response<T> response(NetworkResponse response);

    protected String getCookie(String originalUrl) {
        String[] cookie = Volley.getCookie(originalUrl, getContext());
        // An empty array means no stored cookie; otherwise the element at index 1 is taken as the
        // cookie value.
        return cookie.length == 0 ? null : cookie[1];
    }

    /**
     * Chainable. Set the flags before the request runs, because they are read while building
     * headers and parsing the response.
     */
    public BaseRequest<T> cookieStore(boolean saveCookie, boolean useCookie) {
        mSaveCookie = saveCookie;
        mUseCookie = useCookie;
        return this;
    }
}
