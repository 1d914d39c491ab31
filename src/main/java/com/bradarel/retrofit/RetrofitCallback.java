/*
 * A Retrofit Callback that also receives progress as the total length and the bytes transferred so
 * far.
 */
package com.bradarel.retrofit;

import retrofit2.Callback;

/**
 * Retrofit 请求回调。
 */
public abstract class RetrofitCallback<T> implements Callback<T> {
    public abstract void onProgress(long length, long progress);
}
