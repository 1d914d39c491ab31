/*
 * Socket dispatcher for push connections that hands each incoming read to a PushReceiverImpl. The
 * acknowledgement bytes that receiver produces come back through onResponse, which writes them to
 * this same socket.
 */
package com.bradarel.service.core;

import java.io.InputStream;

public class PushSocketDispatcher extends SocketDispatcher implements OnResponseListener {

    private PushReceiver mReceiver;

    public PushSocketDispatcher(String key, String host, int port, byte[] confusion, OnPushListener listener, boolean client_heart_beat) {
        super(key, host, port, confusion);
        // Passing this as the response listener is what routes the receiver's acknowledgements
        // onto this connection.
        mReceiver = new PushReceiverImpl(this, listener, key, client_heart_beat);
    }

    @Override
    public boolean onHandler(InputStream input) throws Exception {
        return mReceiver.onReceiver(input);
    }

    @Override
    public boolean onResponse(byte[] bytes) {
        try {
            // Nothing is written once the socket is closed or when the buffer is empty, and both
            // cases report failure.
            if (super.isClosed() || (bytes.length == 0)) {
                return false;
            }
            return write(bytes);
        } catch (Exception exception) {
            exception.printStackTrace();
            return false;
        }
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
