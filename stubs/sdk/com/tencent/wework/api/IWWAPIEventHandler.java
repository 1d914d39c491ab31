/*
 * Stands for: the WeCom SDK's answer callback (com.tencent.wework.api).
 */
package com.tencent.wework.api;

import com.tencent.wework.api.model.BaseMessage;

public interface IWWAPIEventHandler {
    void handleResp(BaseMessage message);
}
