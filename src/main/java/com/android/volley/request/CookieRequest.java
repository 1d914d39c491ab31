/*
 * Form POST that delivers the response body as text and then, if the listener accepts it, the raw
 * Set-Cookie header value of that response. The body is decoded with the charset named in the
 * response headers, and the body parameters default to an empty map.
 */
package com.android.volley.request;

import com.android.volley.HttpHeaderParser;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

public class CookieRequest extends Request<String> {

    private Listener mListener;

    private Map<String, String> mParams;

    private CookieRequest(String url,
                          Listener listener,
                          Response.ErrorListener errorListener,
                          Map<String, String> params) {
        super(Method.POST, 1, url, errorListener);
        mListener = listener;
        mParams = params;
    }

    public static CookieRequest post(String url,
                                     Listener listener,
                                     Response.ErrorListener errorListener,
                                     Map<String, String> params) {
        return new CookieRequest(url, listener, errorListener, params);
    }

    @Override
    protected void deliverResponse(Response<String> response) {
        if (mListener == null) return;
        String url = getUrl();
        // onCookie runs only when onResponse returns true. It receives the header value as read,
        // which may be null when the server set no cookie.
        if (mListener.onResponse(url, response.result)) {
            mListener.onCookie(url, response.cookie);
        }
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        String parsed;
        try {
            parsed = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            return Response.success(parsed, response.headers.get("Set-Cookie"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            parsed = new String(response.data);
            return Response.success(parsed);
        }
    }

    @Override
    protected Map<String, String> getParams() {
        // Null params become an empty map, so a request built with none still posts an empty form.
        if (mParams == null) {
            return new HashMap<String, String>();
        }
        return mParams;
    }

    public interface Listener {
        boolean onResponse(String url, String response);

        void onCookie(String url, String cookie);
    }

}
