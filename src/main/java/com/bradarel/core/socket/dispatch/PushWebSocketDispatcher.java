/*
 * Connects to a WebSocket URI and hands each received frame to a PushReceiverImpl. The receiver
 * sends its replies back out through this dispatcher's write, by way of onResponse.
 */
package com.bradarel.core.socket.dispatch;

import java.io.InputStream;

public class PushWebSocketDispatcher extends WebSocketDispatcher implements OnResponseListener {
    private final PushReceiver mReceiver;

    public PushWebSocketDispatcher(String key, String uri, byte[] bytes, PushConfig config) {
        super(key, uri, bytes);

        // Setting the listener on the config routes the receiver's replies to onResponse.
        config.mResponseListener = this;
        mReceiver = new PushReceiverImpl(key, config);
    }

    @Override
    public boolean onHandler(InputStream in) throws Exception {
        return mReceiver.onReceiver(in);
    }

    @Override
    public boolean onResponse(byte[] bytes) {
        try {
            // An empty reply, or one arriving after close, is dropped and reported as false.
            if (isClosed() || bytes.length == 0) {
                return false;
            }
            return write(bytes);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    protected int connectTimeout() {
        // 6000 ms reaches WebSocketClient.setConnectTimeout, so connectBlocking waits at most six
        // seconds.
        return 6000;
    }

    @Override
    protected int soTimeout() {
        return 0;
    }
}
