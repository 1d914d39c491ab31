package com.bradarel.service.push;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft;
import org.java_websocket.drafts.Draft_10;
import org.java_websocket.drafts.Draft_17;
import org.java_websocket.drafts.Draft_75;
import org.java_websocket.drafts.Draft_76;
import org.java_websocket.handshake.ServerHandshake;

/**
 * WebSocket连接类
 */

public class WebSocketConnecter extends WebSocketClient {
    /**
     * Single listener slot; every callback checks it for null, so events that arrive before
     * setOnEventListener is called are dropped.
     */
    private OnEventListener listener;

    private WebSocketConnecter(URI serverUri) {
        super(serverUri);
    }

    private WebSocketConnecter(URI serverUri, Draft protocolDraft) {
        super(serverUri, protocolDraft);
    }

    /**
     * WebSocket连接工厂，地址无效时返回 null
     */
    public static WebSocketConnecter getInstance(String address, DraftMode draft) {
        WebSocketConnecter client = null;
        try {
            // Every mode passes an explicit draft object.
            switch (draft) {
                case Draft_10:
                    client = new WebSocketConnecter(new URI(address), new Draft_10());
                    break;
                case Draft_17:
                    client = new WebSocketConnecter(new URI(address), new Draft_17());
                    break;
                case Draft_75:
                    client = new WebSocketConnecter(new URI(address), new Draft_75());
                    break;
                case Draft_76:
                    client = new WebSocketConnecter(new URI(address), new Draft_76());
                    break;
            }
        } catch (URISyntaxException exc) {
            exc.printStackTrace();
            client = null;
        }

        return client;
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
        if (listener != null) {
            listener.onClose(code);
        }
    }

    @Override
    public void onError(Exception exc) {
        if (listener != null) {
            listener.onError(exc);
        }
    }

    @Override
    public void onMessage(String message) {
        if (listener != null) {
            listener.onMessage(message);
        }
    }

    @Override
    public void onMessage(ByteBuffer blob) {
        if (listener != null) {
            listener.onMessage(blob);
        }
    }

    @Override
    public void onOpen(ServerHandshake serverHandshake) {
        mOpened.countDown();
        if (listener != null) {
            listener.onOpen();
        }
    }

    /** Every sent frame also goes to onRealityWrite, which transfers count progress from. */
    @Override
    public void send(byte[] bytes) {
        super.send(bytes);
        onRealityWrite(bytes);
    }

    public void onRealityWrite(byte[] buf) {
        if (listener != null) {
            listener.onRealityWrite(buf);
        }
    }

    /* Java-WebSocket 1.3.0 lacks these members of the fork this class was written against. */
    private final java.util.concurrent.CountDownLatch mOpened = new java.util.concurrent.CountDownLatch(1);
    private int mConnectTimeout;

    /** Like the library's, but gives up after the connect timeout when one is set. */
    @Override
    public boolean connectBlocking() throws InterruptedException {
        if (mConnectTimeout <= 0) return super.connectBlocking();
        connect();
        mOpened.await(mConnectTimeout, java.util.concurrent.TimeUnit.MILLISECONDS);
        return isOpen();
    }

    public void setConnectTimeout(int timeout) {
        mConnectTimeout = timeout;
    }

    public boolean isOpen() {
        return getConnection() != null && getConnection().isOpen();
    }

    public boolean isClosed() {
        return getConnection() == null || getConnection().isClosed();
    }

    /**
     * 设置 WebSocket 事件回调监听
     *
     * @param listener the listener.
     */
    public void setOnEventListener(OnEventListener listener) {
        this.listener = listener;
    }

    /**
     * WebSocket 的事件回调监听
     */
    public interface OnEventListener {
        /**
         * On close.
         *
         * @param code the disconnect code.
         */
        void onClose(int code);

        /**
         * On error.
         *
         * @param exc the exc.
         */
        void onError(Exception exc);

        /**
         * On message.
         *
         * @param message the string message.
         */
        void onMessage(String message);

        /**
         * On message.
         *
         * @param blob the binary message.
         */
        void onMessage(ByteBuffer blob);

        /**
         * On open.
         */
        void onOpen();

        /**
         * On reality write.
         *
         * @param buf the buffer.
         */
        void onRealityWrite(byte[] buf);
    }

    /**
     * WebSocket 支持的协议版本
     */
    public enum DraftMode {
        Draft_10, Draft_17, Draft_75, Draft_76
    }

}
