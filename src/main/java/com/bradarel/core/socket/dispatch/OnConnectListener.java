package com.bradarel.core.socket.dispatch;

/**
 * 连接回调
 *
 */
public interface OnConnectListener {

    /**
     * 连接回调
     *
     * @param key    唯一Key
     * @param state  状态
     */
    void onInitialized(String key, Dispatcher dispatcher, SocketState state);

    /**
     * 关闭回调
     *
     * @param key   唯一Key
     * @param state 状态
     */
    void onClosed(String key, SocketState state);
}
