/*
 * WebSocket dispatcher for push traffic: each incoming binary message goes to a PushReceiverImpl,
 * and replies come back through onResponse, which writes them on the same connection. Connecting
 * gives up after 6000 ms, and a read timeout of 0 means none is set.
 */
package com.bradarel.service.core;

import java.io.InputStream;

/**
 * Push dispatcher (WebSocket).
 */
public class PushWebSocketDispatcher extends WebSocketDispatcher implements OnResponseListener {
    private PushReceiver mReceiver;

    public PushWebSocketDispatcher(String key, String url, byte[] bytes, OnPushListener onPushListener, boolean home) {
        super(key, url, bytes);
        // Passing this as the response listener is what lets the receiver send replies through
        // onResponse.
        this.mReceiver = new PushReceiverImpl(this, onPushListener, key, home);
    }

    @Override
    public boolean onHandler(InputStream in) throws Exception {
        return mReceiver.onReceiver(in);
    }

    @Override
    public boolean onResponse(byte[] params) {
        try {
            if (super.isClosed()) return false;
            // An empty reply is dropped instead of sent as an empty frame.
            if (params.length == 0) return false;
            return write(params);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    protected int connectTimeout() {
        return 6000;
    }

    @Override
    protected int soTimeout() {
        return 0;
    }
}
