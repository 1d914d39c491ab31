/*
 * Stand-in for the outside Volley core this project's Volley fork (src/main/java/com/android/volley)
 * was built on, which cannot be had: a small working replacement with the fork's API.
 */
package com.android.volley;

/**
 * Hands a request's outcome to its listeners.
 */
public interface ResponseDelivery {

    void postResponse(Request<?> request, Response<?> response);

    void postError(Request<?> request, VolleyError error);

    /** Bytes read so far of a body of total bytes (-1 when the length is unknown). */
    void postProgress(Request<?> request, long total, long current);
}
