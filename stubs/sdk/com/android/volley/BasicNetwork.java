/*
 * Stand-in for the outside Volley core this project's Volley fork (src/main/java/com/android/volley)
 * was built on, which cannot be had: a small working replacement with the fork's API.
 */
package com.android.volley;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Runs a request on its HttpStack: failures to reach the server are retried as its RetryPolicy
 * allows; an answer outside 2xx is a ServerError.
 */
public class BasicNetwork {
    private final HttpStack mStack;

    public BasicNetwork(HttpStack stack) {
        mStack = stack;
    }

    public NetworkResponse performRequest(Request<?> request, ResponseDelivery delivery) throws VolleyError {
        while (true) {
            try {
                HttpResponse response = mStack.performRequest(request, new HashMap<String, String>());
                int status = response.getStatusLine().getStatusCode();
                Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
                for (Header header : response.getAllHeaders()) {
                    if (!headers.containsKey(header.getName())) {
                        headers.put(header.getName(), header.getValue());
                    }
                }
                byte[] data = request.toBytes(response, delivery);
                NetworkResponse networkResponse = new NetworkResponse(status, data, headers);
                if (status < 200 || status > 299) {
                    throw new ServerError(networkResponse);
                }
                return networkResponse;
            } catch (IOException e) {
                request.getRetryPolicy().retry(new VolleyError(e));
            }
        }
    }
}
