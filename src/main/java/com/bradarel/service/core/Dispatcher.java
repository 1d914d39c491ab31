package com.bradarel.service.core;

import java.io.InputStream;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A connection to one of the server's socket services, run on its own thread: the middle
 * generation's form of core.socket.dispatch.Dispatcher (same retry and cancel rules, with this
 * package's State and OnConnectListener).
 */
public abstract class Dispatcher implements Runnable {
    /** Connect attempts after the first. */
    private static final int RETRIES = 3;
    private final String mKey;
    private final AtomicInteger mRetry = new AtomicInteger();
    private final AtomicBoolean mRunnable = new AtomicBoolean(true);
    protected OnConnectListener mConnectListener;

    Dispatcher(String key) {
        this.mKey = key;
    }

    public String key() {
        return mKey;
    }

    public void close() {
        close(State.normal);
    }

    public Dispatcher listener(OnConnectListener listener) {
        mConnectListener = listener;
        return this;
    }

    /** Connects, retrying at once up to RETRIES times over the dispatcher's whole life. */
    protected boolean initialize() {
        final int retry = mRetry.getAndIncrement();
        if (connect()) {
            return true;
        }
        return retry < RETRIES && initialize();
    }

    protected void cancel() {
        mRunnable.set(false);
    }

    protected boolean isRunnable() {
        return mRunnable.get();
    }

    protected abstract boolean connect();

    public abstract boolean isClosed();

    protected abstract void close(State state);

    /** Milliseconds; 0 for none. */
    protected abstract int connectTimeout();

    /** Milliseconds; 0 for none. */
    protected abstract int soTimeout();

    public abstract boolean write(byte[] bytes) throws Exception;

    /** Handles what the server sent; false ends the connection. */
    protected abstract boolean onHandler(InputStream in) throws Exception;
}
