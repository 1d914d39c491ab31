package com.bradarel.service.core;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.java_websocket.drafts.Draft;
import org.java_websocket.drafts.Draft_10;
import org.java_websocket.drafts.Draft_17;
import org.java_websocket.drafts.Draft_75;
import org.java_websocket.drafts.Draft_76;
import org.java_websocket.framing.Framedata;
import org.java_websocket.handshake.ServerHandshake;

/**
 * WebSocket Client.
 */
public class WebSocketClient extends org.java_websocket.client.WebSocketClient {
    private OnEventListener listener;

    private WebSocketClient(URI uri) {
        super(uri);
    }

    private WebSocketClient(URI uri, Draft draft) {
        super(uri, draft);
    }

    /**
     * Draft_17 is the default.
     */
    public static WebSocketClient getInstance(String request) {
        return getInstance(request, DraftMode.Draft_17);
    }

    /**
     * Returns null when the request is not a valid URI; callers must check before use.
     */
    public static WebSocketClient getInstance(String request, DraftMode mode) {
        try {
            switch (mode) {
                case Draft_10:
                    return new WebSocketClient(new URI(request), new Draft_10());
                case Draft_17:
                    return new WebSocketClient(new URI(request), new Draft_17());
                case Draft_75:
                    return new WebSocketClient(new URI(request), new Draft_75());
                case Draft_76:
                    return new WebSocketClient(new URI(request), new Draft_76());
            }
            // Reached only for a mode no case handles; it uses the library's default draft.
            return new WebSocketClient(new URI(request));
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The close code is forwarded, but the reason and the remote flag are dropped.
     */
    @Override
    public void onClose(int code, String reason, boolean remote) {
        mOpened.countDown();
        if (listener != null) {
            listener.onClose(this, code);
        }
    }

    @Override
    public void onError(Exception e) {
        mOpened.countDown();
        if (listener != null) {
            listener.onError(this, e);
        }
    }

    @Override
    public void onMessage(String message) {
        if (listener != null) {
            listener.onMessage(message);
        }
    }

    @Override
    public void onMessage(ByteBuffer bytes) {
        if (listener != null) {
            listener.onMessage(this, bytes);
        }
    }

    @Override
    public void onOpen(ServerHandshake shake) {
        mOpened.countDown();
        if (listener != null) {
            listener.onOpen(this);
        }
    }

    /**
     * Hook for bytes as they are written: each frame as it goes on the wire, header and mask
     * included (upload dispatchers take the header off to count file progress). The connection's
     * draft frames them, as it is the one that masks as a client. The hook runs before the frames
     * are queued, so no reply to them can reach the listener first.
     */
    @Override
    public void send(byte[] bytes) {
        Draft draft = getConnection().getDraft();
        for (Framedata frame : draft.createFrames(ByteBuffer.wrap(bytes), true)) {
            ByteBuffer framed = draft.createBinaryFrame(frame);
            byte[] written = new byte[framed.remaining()];
            framed.get(written);
            onWrite(written);
        }
        super.send(bytes);
    }

    public void onWrite(byte[] params) {
        if (listener != null) {
            listener.onWrite(params);
        }
    }

    /** @param listener Event interface. */
    public void setOnEventListener(OnEventListener listener) {
        this.listener = listener;
    }

    /* Java-WebSocket 1.3.0 lacks these members of the fork this class was written against. */
    private final CountDownLatch mOpened = new CountDownLatch(1);
    private int mConnectTimeout;

    /** Like the library's, but gives up after the connect timeout when one is set. */
    @Override
    public boolean connectBlocking() throws InterruptedException {
        if (mConnectTimeout <= 0) return super.connectBlocking();
        connect();
        mOpened.await(mConnectTimeout, TimeUnit.MILLISECONDS);
        return getConnection().isOpen();
    }

    public void setConnectTimeout(int timeout) {
        mConnectTimeout = timeout;
    }

    /** This version reads through a non-blocking channel, which has no read timeout to set. */
    public void setSoTimeout(int timeout) {
    }

    public boolean isClosed() {
        return getConnection().isClosed();
    }

    /** Draft mode. */
    public enum DraftMode {
        Draft_10, Draft_17, Draft_75, Draft_76
    }

    public interface OnEventListener {
        void onOpen(WebSocketClient webSocket);

        void onMessage(WebSocketClient webSocket, ByteBuffer bytes);

        void onMessage(String message);

        void onWrite(byte[] params);

        void onClose(WebSocketClient webSocket, int code);

        void onError(WebSocketClient webSocket, Exception e);
    }
}
