/*
 * Runs one plain TCP connection on its own thread. run() initializes, reports the outcome to the
 * connect listener, sends the initial buffer, then keeps calling the subclass's onHandler on the
 * socket input. It ends with a normal close when onHandler returns false, or an exception close
 * when it throws. connect() sets the socket and its two streams, write() uses them, and close()
 * clears them.
 */
package com.bradarel.service.core;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Socket Dispatcher.
 */
abstract class SocketDispatcher extends Dispatcher {
    private Socket mSocket;
    private OutputStream mOut;
    private InputStream mIn;

    private String mHost;
    private int mPort;
    private byte[] mBytes;

    /**
     * @param key    Thread key.
     * @param host   Target service address.
     * @param port   Destination service port.
     * @param buffer Message buffer.
     */
    public SocketDispatcher(String key, String host, int port, byte[] buffer) {
        super(key);
        mHost = host;
        mPort = port;
        mBytes = buffer;
    }

    public String host() {
        return mHost;
    }

    public int port() {
        return mPort;
    }

    @Override
    public boolean write(byte[] bytes) throws Exception {
        // Returns false instead of throwing when there is no socket or it is already closed.
        if (mSocket == null || mSocket.isClosed()) return false;
        if (mOut != null) {
            mOut.write(bytes);
            mOut.flush();
            return true;
        }
        return false;
    }

    @Override
    public boolean connect() {
        try {
            Socket socket = new Socket();

            // A zero or negative timeout from a subclass means the setting is skipped. The read
            // timeout is set before connecting, so it covers every read.
            if (soTimeout() > 0) {
                socket.setSoTimeout(soTimeout());
            }
            if (connectTimeout() > 0) {
                socket.connect(new InetSocketAddress(mHost, mPort), connectTimeout());
            } else {
                socket.connect(new InetSocketAddress(mHost, mPort));
            }

            // The fields are set only after the connect succeeds, so a failed attempt leaves them
            // as they were.
            mSocket = socket;

            mIn = socket.getInputStream();
            mOut = socket.getOutputStream();

            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public void close(State state) {
        // This guards against a repeated close, using isClosed, which needs both a missing or
        // closed socket and a dispatcher that is no longer runnable.
        if (isClosed()) return;

        try {
            super.cancel();

            mSocket.close();
            mSocket = null;
            mIn = null;
            mOut = null;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The listener is told of the close even when closing the socket threw.
        if (mConnectListener != null) {
            mConnectListener.onClosed(key(), state);
        }
    }

    @Override
    public boolean isClosed() {
        // A new dispatcher has no socket yet, but it still counts as open while it is runnable.
        return (mSocket == null || mSocket.isClosed()) && !super.isRunnable();
    }

    @Override
    public void run() {
        Thread.currentThread().setName(KeyUtils.getThreadName(super.key()));

        // An init failure is reported with exception state, and close is not called.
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

            // Continuously read the response.
            while (isRunnable() && !Thread.interrupted()) {
                try {
                    // True means keep reading; false ends the session with a normal close.
                    if (onHandler(mIn)) {
                        continue;
                    }
                    close(State.normal);
                } catch (Exception e) {
                    e.printStackTrace();
                    // An error raised once the dispatcher is no longer runnable is only printed,
                    // so it does not cause a second close.
                    if (isRunnable()) {
                        close(State.exception);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // This also covers a failure while sending the initial buffer.
            close(State.exception);
        }
    }
}
