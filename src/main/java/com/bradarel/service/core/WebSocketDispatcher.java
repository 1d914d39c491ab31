/*
 * WebSocket version of the dispatcher. connect() builds a client with the default draft, registers
 * this object as its event listener, and blocks until the connection opens or the timeout ends.
 * run() reports initialization, sends the initial buffer, then waits on mLatch until close()
 * releases it. Incoming binary messages arrive on the client's own callback thread and go to
 * onHandler. Close and error events from the library are mapped to close() with a state.
 */
package com.bradarel.service.core;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;

/**
 * WebSocket Dispatcher.
 */
abstract class WebSocketDispatcher extends Dispatcher implements WebSocketClient.OnEventListener {
    private WebSocketClient mWebSocket;
    private String mUri;
    private byte[] mBytes;
    private CountDownLatch mLatch;

    /**
     * @param key    Thread key.
     * @param uri    Target service path.
     * @param buffer Message buffer.
     */
    WebSocketDispatcher(String key, String uri, byte[] buffer) {
        super(key);
        mUri = uri;
        mBytes = buffer;
        // Count of one: the single countDown in close() releases the waiting run().
        mLatch = new CountDownLatch(1);
    }

    public String uri() {
        return mUri;
    }

    @Override
    public boolean write(byte[] bytes) {
        // Returns false instead of sending when there is no client or its connection is closed.
        if (mWebSocket == null || mWebSocket.isClosed()) return false;
        mWebSocket.send(bytes);
        return true;
    }

    @Override
    public void run() {
        if (!initialize()) {
            if (mConnectListener != null) {
                mConnectListener.onInitialized(key(), this, State.exception);
            }
            return;
        }

        try {
            // Check if the scheduler has been closed already.
            if (isClosed()) return;

            if (mConnectListener != null) {
                mConnectListener.onInitialized(key(), this, State.normal);
            }

            // Send the first buffer.
            if (mBytes.length > 0) {
                write(mBytes);
            }

            // Block until the dispatcher is closed.
            mLatch.await();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected boolean connect() {
        try {
            WebSocketClient client = WebSocketClient.getInstance(mUri);
            client.setOnEventListener(this);

            // setSoTimeout on this client does nothing, so this setting has no effect.
            if (soTimeout() > 0) {
                client.setSoTimeout(soTimeout());
            }
            // With a timeout set, connectBlocking stops waiting after that many milliseconds;
            // subclasses give 6000.
            if (connectTimeout() > 0) {
                client.setConnectTimeout(connectTimeout());
            }

            if (client.connectBlocking()) {
                mWebSocket = client;
                return true;
            }
            // The listener is detached before closing the failed client, so its close or error
            // callbacks do not close this dispatcher.
            client.setOnEventListener(null);
            client.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public void close(State state) {
        if (isClosed()) return;

        try {
            // The latch is released first, so run() returns even if the later steps throw.
            mLatch.countDown();

            super.cancel();

            if (mWebSocket != null) {
                mWebSocket.close();
                mWebSocket = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (mConnectListener != null) {
            mConnectListener.onClosed(key(), state);
        }
    }

    @Override
    public boolean isClosed() {
        // Same rule as the socket version: closed only when the client is missing or closed and
        // the dispatcher is no longer runnable.
        return (mWebSocket == null || mWebSocket.isClosed()) && !super.isRunnable();
    }

    @Override
    public void onOpen(WebSocketClient webSocket) {
    }

    @Override
    public void onMessage(WebSocketClient webSocket, ByteBuffer bytes) {
        if (bytes == null) return;

        byte[] object = bytes.array();
        // Empty messages are ignored without calling onHandler.
        if (object == null || object.length == 0) return;

        try {
            // A fresh stream over the message bytes lets each message be parsed from its start.
            // True keeps the session open, as the upload dispatcher does while it waits for the
            // end reply.
            if (onHandler(new ByteArrayInputStream(object))) return;
            close(State.normal);
        } catch (Exception e) {
            e.printStackTrace();
            // A handler exception only closes the session while it is still runnable.
            if (super.isRunnable()) {
                close(State.exception);
            }
        }
    }

    @Override
    public void onMessage(String message) {
    }

    @Override
    public void onWrite(byte[] params) {
    }

    /**
     * Abnormal closes are reported as exceptions; a code-1000 close ends the session as a normal
     * close.
     */
    @Override
    public void onClose(WebSocketClient webSocket, int code) {
        // 1000 is a normal closure.
        if (code != 1000) {
            // For example, code 1006 closes with exception state, and 1000 closes with normal
            // state.
            close(State.exception);
        } else {
            close(State.normal);
        }
    }

    @Override
    public void onError(WebSocketClient webSocket, Exception e) {
        e.printStackTrace();
        // Every library error closes the session with exception state.
        close(State.exception);
    }
}
