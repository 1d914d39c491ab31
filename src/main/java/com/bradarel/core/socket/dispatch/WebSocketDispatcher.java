/*
 * Runs a WebSocket connection for a dispatcher. connect builds a WebSocketClient for the URI,
 * registers this object as its event listener and blocks until the link opens or times out. run
 * reports the initialization outcome, sends the initial bytes and then parks on a latch, since
 * frames arrive through the client's callbacks in onMessage, which feeds each one to the
 * subclass's onHandler. close releases that latch, cancels, closes the client and notifies the
 * connect listener, and the client's onClose and onError both route into close.
 */
package com.bradarel.core.socket.dispatch;

import com.bradarel.app.Logger;
import com.bradarel.core.http.retrofit.Retrofit;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;

import javax.net.ssl.SSLSocketFactory;

abstract class WebSocketDispatcher extends Dispatcher implements WebSocketClient.OnEventListener {
    /**
     * A count of one, released by close so that run can return. A CountDownLatch cannot be reset,
     * so once it is released any later await returns at once.
     */
    private final CountDownLatch mLatch;
    private final String mUri;
    private WebSocketClient mWebSocket;
    private final byte[] mBytes;

    WebSocketDispatcher(String key, String uri, byte[] bytes) {
        super(key);

        mUri = uri;
        mBytes = bytes;
        mLatch = new CountDownLatch(1);
    }

    public String uri() {
        return mUri;
    }

    @Override
    public boolean write(byte[] bytes) {
        if (mWebSocket == null || mWebSocket.isClosed()) {
            return false;
        }
        mWebSocket.send(bytes);
        return true;
    }

    @Override
    public void run() {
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

            if (mBytes.length > 0) {
                write(mBytes);
            }

            // Blocks this thread until close counts the latch down; meanwhile all incoming data is
            // handled in onMessage.
            mLatch.await();
        } catch (Exception e) {
            Logger.e(WebSocketDispatcher.class.getName(), e);
        }
    }

    @Override
    protected boolean connect() {
        try {
            final WebSocketClient webSocket = WebSocketClient.getInstance(mUri);
            webSocket.setOnEventListener(this);

            // For wss URIs a socket from the shared SSL factory is passed in.
            // WebSocketClient.setSocket only checks whether it is an SSLSocket and, if so,
            // switches the client to TLS with the default SSLContext.
            if (mUri.startsWith("wss")) {
                final SSLSocketFactory factory = Retrofit.buildSSLSocketFactory();
                if (factory != null) {
                    webSocket.setSocket(factory.createSocket());
                }
            }
            if (soTimeout() > 0) {
                webSocket.setSoTimeout(soTimeout());
            }
            if (connectTimeout() > 0) {
                webSocket.setConnectTimeout(connectTimeout());
            }

            // With a connect timeout set, connectBlocking waits up to that long for open, close or
            // error, then reports whether the link is open. mWebSocket is kept only on success.
            if (webSocket.connectBlocking()) {
                mWebSocket = webSocket;
                return true;
            }
        } catch (Exception e) {
            Logger.e(WebSocketDispatcher.class.getName(), e);
        }
        return false;
    }

    @Override
    public void close(final SocketState state) {
        try {
            if (isClosed()) return;

            // Releasing the latch first lets run return even if closing the client below throws.
            mLatch.countDown();

            super.cancel();
            if (mWebSocket != null) {
                mWebSocket.close();
                mWebSocket = null;
            }
        } catch (Exception e) {
            Logger.e(WebSocketDispatcher.class.getName(), e);
        }

        if (mConnectListener != null) mConnectListener.onClosed(key(), state);
    }

    @Override
    public boolean isClosed() {
        // Closed only when there is no open client and the dispatcher is no longer runnable.
        return (mWebSocket == null || mWebSocket.isClosed()) && !super.isRunnable();
    }

    /**
     * Opening is already awaited inside connectBlocking, so nothing more is needed here.
     */
    @Override
    public void onOpen(WebSocketClient client) {

    }

    @Override
    public void onClose(WebSocketClient client, int code) {
        // Code 1000 is a normal close and closes the dispatcher with the normal state unless it
        // was already closed deliberately. Any other code closes the dispatcher with the
        // exception state.
        if (code != 1000) {
            close(SocketState.exception);
        } else if (super.isRunnable()) {
            close(SocketState.normal);
        }
    }

    /**
     * Text frames are ignored; only binary frames reach onHandler.
     */
    @Override
    public void onMessage(final String message) {

    }

    @Override
    public void onMessage(WebSocketClient client, ByteBuffer buffer) {
        if (buffer == null) {
            return;
        }

        // array() yields the whole backing array, whatever the buffer's position and limit.
        final byte[] received = buffer.array();
        if (received == null || received.length == 0) {
            return;
        }

        try {
            // Each frame is wrapped in its own stream, so onHandler sees one frame per call. A
            // false result closes normally, and an exception closes with the exception state only
            // while still runnable.
            if (!onHandler(new ByteArrayInputStream(received))) {
                close(SocketState.normal);
            }
        } catch (Exception e) {
            Logger.e(WebSocketDispatcher.class.getName(), e);

            if (super.isRunnable()) {
                close(SocketState.exception);
            }
        }
    }

    @Override
    public void onError(WebSocketClient client, Exception e) {
        Logger.e(WebSocketDispatcher.class.getName(), e);
        // Any client error closes with the exception state; close returns early if the dispatcher
        // is already closed.
        close(SocketState.exception);
    }

    @Override
    public void onWrite(byte[] bytes) {

    }
}
