/*
 * Counts retry attempts for a request and rethrows the error once the count passes the allowed
 * maximum. The timeout it reports is fixed when the object is built and does not change between
 * attempts. Instances come only from the three factories, because both constructors are private.
 */
package com.android.volley;

public class RetryPolicyImpl implements RetryPolicy {

    private static final int DEFAULT_TIMEOUT_MS = 5 * 1000;
    private static final int DEFAULT_MAX_RETRIES = 2;
    private static final int FAST_TIMEOUT_MS = 1 * 1000;

    private int mCurrentTimeoutMs;
    private int mCurrentRetryCount;
    private int mMaxNumRetries;

    private RetryPolicyImpl() {
        this(DEFAULT_TIMEOUT_MS, DEFAULT_MAX_RETRIES);
    }

    private RetryPolicyImpl(int initialTimeoutMs, int maxNumRetries) {
        mCurrentTimeoutMs = initialTimeoutMs;
        mMaxNumRetries = maxNumRetries;
    }

    @Override
    public int getCurrentTimeout() {
        return mCurrentTimeoutMs;
    }

    @Override
    public int getCurrentRetryCount() {
        return mCurrentRetryCount;
    }

    @Override
    public void retry(VolleyError error) throws VolleyError {
        mCurrentRetryCount++;
        // With the default maximum of 2, the first and second calls return normally and the third
        // (count 3) throws.
        if (mCurrentRetryCount > mMaxNumRetries) {
            throw error;
        }
    }

    public static RetryPolicyImpl newInstance() {
        return new RetryPolicyImpl();
    }

    public static RetryPolicyImpl newSingleRetryInstance() {
        return new RetryPolicyImpl(DEFAULT_TIMEOUT_MS, 1);
    }

    public static RetryPolicyImpl newFastRetryInstance() {
        return new RetryPolicyImpl(FAST_TIMEOUT_MS, 1);
    }

}
