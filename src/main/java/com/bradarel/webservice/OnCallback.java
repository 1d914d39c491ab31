package com.bradarel.webservice;

/**
 * 通用结果回调。
 *
 * @param <T> 结果类型
 */

public interface OnCallback<T> {

    /**
     * @param data 结果
     */
    void onResult(T data);
}
