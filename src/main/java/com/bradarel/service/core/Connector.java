package com.bradarel.service.core;

import java.io.File;

/**
 * Builds the dispatchers of the server's socket services: the push connection and file
 * transfers, over a plain socket or, through the proxy, over a web socket.
 */
public final class Connector {

    private Connector() {
    }

    public static Dispatcher newPushSocketDispatcher(String key, String host, int port, byte[] bytes,
                                                     OnPushListener listener, boolean heartBeat) {
        return new PushSocketDispatcher(key, host, port, bytes, listener, heartBeat);
    }

    public static Dispatcher newPushWebSocketDispatcher(String key, String url, byte[] bytes,
                                                        OnPushListener listener, boolean heartBeat) {
        return new PushWebSocketDispatcher(key, url, bytes, listener, heartBeat);
    }

    public static Dispatcher newUploadSocketDispatcher(String key, String host, int port, byte[] buffer,
                                                       int type, File file, OnFileListener listener) {
        return new UploadSocketDispatcher(key, host, port, buffer, type, file, listener);
    }

    public static Dispatcher newUploadWebSocketDispatcher(String key, String url, byte[] buffer, int type,
                                                          File file, OnFileListener listener) {
        return new UploadWebSocketDispatcher(key, url, buffer, type, file, listener);
    }

    public static Dispatcher newDownloadSocketDispatcher(String key, String host, int port, byte[] buffer,
                                                         File file, long length, OnFileListener listener) {
        return new DownloadSocketDispatcher(key, host, port, buffer, file, length, listener);
    }

    public static Dispatcher newDownloadWebSocketDispatcher(String key, String url, byte[] buffer, File file,
                                                            long length, OnFileListener listener) {
        return new DownloadWebSocketDispatcher(key, url, buffer, file, length, listener);
    }
}
