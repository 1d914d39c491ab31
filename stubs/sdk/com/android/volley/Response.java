/*
 * Stand-in for the outside Volley core this project's Volley fork (src/main/java/com/android/volley)
 * was built on, which cannot be had: a small working replacement with the fork's API.
 */
package com.android.volley;

/**
 * The parsed result of a request, with the Set-Cookie value when the request keeps it.
 */
public class Response<T> {

    public interface Listener<T> {
        void onResponse(String url, T response);
    }

    public interface ErrorListener {
        void onErrorResponse(VolleyError error);
    }

    public final T result;
    public final String cookie;

    private Response(T result, String cookie) {
        this.result = result;
        this.cookie = cookie;
    }

    public static <T> Response<T> success(T result) {
        return new Response<>(result, null);
    }

    public static <T> Response<T> success(T result, String cookie) {
        return new Response<>(result, cookie);
    }
}
