/*
 * Runs a plain TCP connection on its own thread. run calls the inherited initialize, reports the
 * outcome to the connect listener and writes the initial bytes. It then keeps passing the socket's
 * input stream to the subclass's onHandler until the dispatcher stops being runnable or the thread
 * is interrupted. close cancels the loop, drops the socket and its streams, and tells the listener
 * the closing state. Subclasses supply onHandler, connectTimeout and soTimeout.
 */
package com.bradarel.core.socket.dispatch;

import com.bradarel.app.Logger;
import com.bradarel.core.socket.utils.KeyUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

abstract class SocketDispatcher extends Dispatcher {
    private String mHost;
    private int mPort;

    private InputStream mIn;
    private OutputStream mOut;
    private Socket mSocket;
    private byte[] mBytes;

    public SocketDispatcher(String key, String host, int port, byte[] bytes) {
        super(key);
        mHost = host;
        mPort = port;
        mBytes = bytes;
    }

    public String host() {
        return mHost;
    }

    public int port() {
        return mPort;
    }

    @Override
    public boolean write(byte[] bytes) throws Exception {
        // Returns false instead of throwing when there is no open socket; errors from the stream
        // itself still propagate to the caller.
        if (mSocket == null || mSocket.isClosed() || mOut == null) {
            return false;
        }
        mOut.write(bytes);
        mOut.flush();
        return true;
    }

    @Override
    public boolean connect() {
        try {
            final Socket socket = new Socket();
            // Non-positive timeouts leave the socket defaults in place, so reads then block with
            // no time limit.
            if (soTimeout() > 0) {
                socket.setSoTimeout(soTimeout());
            }
            if (connectTimeout() > 0) {
                socket.connect(new InetSocketAddress(mHost, mPort), connectTimeout());
            } else {
                socket.connect(new InetSocketAddress(mHost, mPort));
            }

            // The fields change only after connect succeeds, so a failed attempt returns false and
            // leaves earlier state as it was.
            mSocket = socket;
            mIn = socket.getInputStream();
            mOut = socket.getOutputStream();

            return true;
        } catch (Exception e) {
            Logger.e(SocketDispatcher.class.getName(), e);
        }
        return false;
    }

    @Override
    public void close(final SocketState state) {
        try {
            if (isClosed()) return;

            super.cancel();
            mSocket.close();
            mSocket = null;
            mIn = null;
            mOut = null;
        } catch (Exception e) {
            Logger.e(SocketDispatcher.class.getName(), e);
        }

        // Reached even when teardown threw, but skipped when the dispatcher was already closed,
        // because the early return leaves the method.
        if (mConnectListener != null) mConnectListener.onClosed(key(), state);
    }

    @Override
    public boolean isClosed() {
        // Counts as closed only when there is no live socket and the loop is no longer runnable; a
        // connected socket or a runnable loop both count as open.
        return (mSocket == null || mSocket.isClosed()) && !super.isRunnable();
    }

    @Override
    public void run() {
        Thread.currentThread().setName(KeyUtils.getThreadName(super.key()));

        if (!initialize()) {
            if (mConnectListener != null) {
                mConnectListener.onInitialized(key(), this, SocketState.exception);
            }
            return;
        }

        try {
            if (isClosed()) {
                return;
            }
            if (mConnectListener != null) {
                mConnectListener.onInitialized(key(), this, SocketState.normal);
            }
            
            // mBytes must not be null. An empty array sends nothing, and the result of write is
            // ignored.
            if (mBytes.length > 0) {
                write(mBytes);
            }
            
            while (isRunnable() && !Thread.interrupted()) {
                try {
                    // A false result from onHandler closes with the normal state. An exception
                    // closes with the exception state only while still runnable, so an error that
                    // follows a close already under way does not close a second time.
                    if (!onHandler(mIn)) {
                        close(SocketState.normal);
                    }
                } catch (Exception e) {
                    Logger.e(SocketDispatcher.class.getName(), e);

                    if (isRunnable()) {
                        close(SocketState.exception);
                    }
                }
            }
        } catch (Exception e) {
            Logger.e(SocketDispatcher.class.getName(), e);

            close(SocketState.exception);
        }
    }
}
