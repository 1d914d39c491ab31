package com.bradarel.core.socket.dispatch;

/**
 * Implementations return whether the response was fully handled.
 */
public interface OnResponseListener {

    /**
     * 响应回调
     *
     * @param response 解密的数据
     * @return 是否处理完成
     */
    boolean onResponse(byte[] response);
}
