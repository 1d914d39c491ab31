/*
 * Stand-in for the outside Volley core this project's Volley fork (src/main/java/com/android/volley)
 * was built on, which cannot be had: a small working replacement with the fork's API.
 */
package com.android.volley.request;

import com.android.volley.HttpHeaderParser;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;

import java.io.UnsupportedEncodingException;
import java.util.Map;

/**
 * A request whose answer is text, decoded with the charset its headers name.
 */
public class StringRequest extends AuthorizationRequest<String> {

    private StringRequest(String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(url, listener, errorListener);
    }

    private StringRequest(String url, Response.Listener<String> listener, Response.ErrorListener errorListener,
                          Map<String, String> params) {
        super(url, listener, errorListener, params);
    }

    public static StringRequest get(String url, Response.Listener<String> listener,
                                    Response.ErrorListener errorListener) {
        return new StringRequest(url, listener, errorListener);
    }

    public static StringRequest post(String url, Response.Listener<String> listener,
                                     Response.ErrorListener errorListener, Map<String, String> params) {
        return new StringRequest(url, listener, errorListener, params);
    }

    @Override
    protected Response<String> response(NetworkResponse response) {
        String parsed;
        try {
            parsed = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
        } catch (UnsupportedEncodingException e) {
            parsed = new String(response.data);
        }
        return Response.success(parsed);
    }
}
