/*
 * Stand-in for the outside Volley core this project's Volley fork (src/main/java/com/android/volley)
 * was built on, which cannot be had: a small working replacement with the fork's API.
 */
package com.android.volley;

/**
 * A request failed: no answer (the cause says why) or an answer the request refuses.
 */
public class VolleyError extends Exception {
    public final NetworkResponse networkResponse;

    public VolleyError() {
        networkResponse = null;
    }

    public VolleyError(String message) {
        super(message);
        networkResponse = null;
    }

    public VolleyError(Throwable cause) {
        super(cause);
        networkResponse = null;
    }

    public VolleyError(NetworkResponse response) {
        super("HTTP " + response.statusCode);
        networkResponse = response;
    }
}
