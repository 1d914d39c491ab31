/*
 * Request whose result is the raw response body. get sends an empty parameter map and post sends
 * the caller's map. The constructor is private, so instances come only from these two factories.
 */
package com.android.volley;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;

import java.util.HashMap;
import java.util.Map;

public class ByteRequest extends BaseRequest<byte[]> {

    private ByteRequest(int method, String url, Listener<byte[]> listener,
                        ErrorListener errorListener, Map<String, String> params) {
        super(method, url, listener, errorListener, params);
    }

    public static ByteRequest get(String url, Listener<byte[]> listener, ErrorListener errorListener) {
        return new ByteRequest(Method.GET, url, listener, errorListener, new HashMap<String, String>());
    }

    public static ByteRequest post(String url, Listener<byte[]> listener, ErrorListener errorListener, Map<String, String> params) {
        return new ByteRequest(Method.POST, url, listener, errorListener, params);
    }

    @Override
    protected Response<byte[]> response(NetworkResponse response) {
        // No charset or header handling; the listener receives response.data unchanged.
        return Response.success(response.data);
    }
}
