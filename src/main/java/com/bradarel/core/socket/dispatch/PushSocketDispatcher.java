/*
 * Push connection that hands every incoming stream to a PushReceiverImpl and also acts as that
 * receiver's response listener, so acknowledgements are written back through this same dispatcher.
 */
package com.bradarel.core.socket.dispatch;

import java.io.InputStream;

public class PushSocketDispatcher extends SocketDispatcher implements OnResponseListener {
    private final PushReceiver mReceiver;

    public PushSocketDispatcher(String key, String host, int port, byte[] filePush, PushConfig config) {
        super(key, host, port, filePush);
        // Set before the receiver is built, so the config it receives already routes responses
        // here.
        config.mResponseListener = this;
        mReceiver = new PushReceiverImpl(key, config);
    }

    @Override
    protected int connectTimeout() {
        return 6000;
    }

    @Override
    protected int soTimeout() {
        return 0;
    }

    @Override
    public boolean onHandler(InputStream stream) throws Exception {
        return mReceiver.onReceiver(stream);
    }

    @Override
    public boolean onResponse(byte[] bytes) {
        try {
            if (super.isClosed()) return false;
            if (bytes.length == 0) return false;
            return write(bytes);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
