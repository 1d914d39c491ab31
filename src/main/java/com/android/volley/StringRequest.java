/*
 * Request that decodes the body to a String using the charset named in the response headers. The
 * factories mirror the other requests: GET sends an empty parameter map, and POST sends the
 * caller's map.
 */
package com.android.volley;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

public class StringRequest extends BaseRequest<String> {

    private StringRequest(int method, String url, Listener<String> listener,
                          ErrorListener errorListener, Map<String, String> params) {
        super(method, url, listener, errorListener, params);
    }

    public static StringRequest get(String url,
                                    Listener<String> listener, ErrorListener errorListener) {
        return new StringRequest(Method.GET, url, listener, errorListener, new HashMap<String, String>());
    }

    public static StringRequest post(String url,
                                     Listener<String> listener, ErrorListener errorListener, Map<String, String> params) {
        return new StringRequest(Method.POST, url, listener, errorListener, params);
    }

    @Override
    protected Response<String> response(NetworkResponse response) {

        String parsed;
        try {
            parsed = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
        } catch (UnsupportedEncodingException e) {
            // If the header names a charset Java does not support, the body is decoded with the
            // platform default charset instead.
            parsed = new String(response.data);
        }
        return Response.success(parsed);
    }

}
