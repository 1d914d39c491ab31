/*
 * Stand-in for the outside Volley core this project's Volley fork (src/main/java/com/android/volley)
 * was built on, which cannot be had: a small working replacement with the fork's API.
 */
package com.android.volley;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs added requests on a pool of network threads and delivers their outcome on the main thread.
 */
public class RequestQueue {
    private static final int DEFAULT_THREADS = 4;

    private final BasicNetwork mNetwork;
    private final int mThreads;
    private final ResponseDelivery mDelivery = new MainThreadDelivery();
    private ExecutorService mExecutor;
    private Context mContext;

    public RequestQueue(BasicNetwork network, int threads) {
        mNetwork = network;
        mThreads = threads;
    }

    public RequestQueue(BasicNetwork network) {
        this(network, DEFAULT_THREADS);
    }

    /** The context the queue hands to its requests (cookies, cache folder). */
    public void setContext(Context context) {
        mContext = context == null ? null : context.getApplicationContext();
    }

    public synchronized void start() {
        stop();
        mExecutor = Executors.newFixedThreadPool(mThreads);
    }

    /** Pending requests are dropped. */
    public synchronized void stop() {
        if (mExecutor != null) {
            mExecutor.shutdownNow();
            mExecutor = null;
        }
    }

    public synchronized <T> Request<T> add(final Request<T> request) {
        if (request.getContext() == null) request.setContext(mContext);
        if (mExecutor == null) return request;
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (request.isCanceled()) return;
                try {
                    NetworkResponse networkResponse = mNetwork.performRequest(request, mDelivery);
                    Response<T> response = request.parseNetworkResponse(networkResponse);
                    mDelivery.postResponse(request, response);
                } catch (VolleyError error) {
                    mDelivery.postError(request, error);
                } catch (RuntimeException e) {
                    mDelivery.postError(request, new VolleyError(e));
                }
            }
        });
        return request;
    }

    private static final class MainThreadDelivery implements ResponseDelivery {
        private final Handler mHandler = new Handler(Looper.getMainLooper());

        @Override
        @SuppressWarnings("unchecked")
        public void postResponse(final Request<?> request, final Response<?> response) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (request.isCanceled()) return;
                    ((Request<Object>) request).deliverResponse((Response<Object>) response);
                }
            });
        }

        @Override
        public void postError(final Request<?> request, final VolleyError error) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (request.isCanceled()) return;
                    request.deliverError(error);
                }
            });
        }

        /** No caller of the fork listens for progress, so it is not passed on. */
        @Override
        public void postProgress(Request<?> request, long total, long current) {
        }
    }
}
