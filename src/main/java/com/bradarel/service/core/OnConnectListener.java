/*
 * Callback for a keyed connection being initialized with its dispatcher or closed.
 */
package com.bradarel.service.core;

public interface OnConnectListener {

    void onInitialized(String key, Dispatcher dispatcher, State state);

    void onClosed(String key, State state);
}
