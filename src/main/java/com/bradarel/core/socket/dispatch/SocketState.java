package com.bradarel.core.socket.dispatch;

/**
 * Socket状态.
 */
public enum SocketState {
    /**
     * 正常
     */
    normal,
    /**
     * 异常/断开
     */
    exception
}
