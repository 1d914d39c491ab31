/*
 * Builds Retrofit clients that use Gson conversion. download() adds an interceptor that asks for
 * an uncompressed transfer and wraps every response body so that reads report progress to the
 * given callback, and it delivers callbacks on a new single-thread executor. upload() builds a
 * plain client. host() is a separate string helper that trims a URL down to its scheme and host.
 */
package com.bradarel.retrofit;

import android.support.annotation.NonNull;

import java.io.IOException;
import java.util.concurrent.Executors;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetrofitHttp {
    public static String host(final String url) {
        // 解析 Scheme 并移除 Scheme;
        int index = 0;
        if (url.startsWith("http://"))
            index = 7;
        else if (url.startsWith("https://"))
            index = 8;

        int slash = url.indexOf("/", index);
        return slash < 0 ? url + "/" : url.substring(0, slash + 1);
    }

    public static <T> Retrofit download(String baseUrl, RetrofitCallback<T> callback) {
        OkHttpClient.Builder okHttpClientBuilder = new OkHttpClient.Builder();
        okHttpClientBuilder.addInterceptor(new OnDownloadInterceptor<>(callback));

        Retrofit.Builder builder = new Retrofit.Builder();
        builder.baseUrl(baseUrl);
        builder.client(okHttpClientBuilder.build());
        builder.addConverterFactory(GsonConverterFactory.create());
        // Each call makes a new single-thread executor, so callbacks from one client run in order
        // on that executor's thread rather than the main thread.
        builder.callbackExecutor(Executors.newSingleThreadExecutor());
        return builder.build();
    }

    public static Retrofit upload(String baseUrl) {
        OkHttpClient.Builder okHttpClientBuilder = new OkHttpClient.Builder();

        Retrofit.Builder builder = new Retrofit.Builder();
        builder.baseUrl(baseUrl);
        builder.client(okHttpClientBuilder.build());
        builder.addConverterFactory(GsonConverterFactory.create());
        return builder.build();
    }

    private static class OnDownloadInterceptor<T> implements Interceptor {
        private RetrofitCallback<T> mCallback;

        OnDownloadInterceptor(RetrofitCallback<T> callback) {
            mCallback = callback;
        }

        @Override
        @NonNull
        public Response intercept(@NonNull Chain chain) throws IOException {
            // 注意到 Content-Encoding: gzip, 数据在传输过程中会按照 gzip 格式进行压缩. 取消编码.
            Request.Builder builder = chain.request().newBuilder();
            builder.header("Accept-Encoding", "identity");

            // 包装响应体并返回.
            Response response = chain.proceed(builder.build());
            return response.newBuilder().body(new OkHttpResponse<>(response.body(), mCallback)).build();
        }
    }
}
