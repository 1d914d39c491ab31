/*
 * Base for reading one push message from a stream, holding the key, the push listener, the
 * response sink for acknowledgements and a heartbeat flag.
 */
package com.bradarel.service.core;

import java.io.InputStream;

public abstract class PushReceiver {

    protected OnPushListener mListener;
    protected OnResponseListener mResponse;
    protected String mKey;
    protected boolean client_heart_beat;

    public PushReceiver(OnResponseListener response, OnPushListener listener, String key, boolean client_heart_beat) {
        this.mResponse = response;
        this.mListener = listener;
        this.mKey = key;
        this.client_heart_beat = client_heart_beat;
    }

    /**
     * Reads one message from the stream and returns whether it was handled.
     */
    public abstract boolean onReceiver(InputStream input) throws Exception;
}
