/*
 * Stand-in for the outside Volley core this project's Volley fork (src/main/java/com/android/volley)
 * was built on, which cannot be had: a small working replacement with the fork's API.
 */
package com.android.volley;

public interface RetryPolicy {
    int getCurrentTimeout();

    int getCurrentRetryCount();

    /** Counts one more attempt; throws the error when no attempt is left. */
    void retry(VolleyError error) throws VolleyError;
}
