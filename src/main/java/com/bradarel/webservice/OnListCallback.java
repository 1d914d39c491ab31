package com.bradarel.webservice;

import java.util.ArrayList;

/**
 * 数组类型回调，其他类型参考 {@link OnCallback}.
 *
 * @param <T> 元素类型
 */

public interface OnListCallback<T> {

    /**
     * @param data 结果列表
     */
    void onResult(ArrayList<T> data);
}
