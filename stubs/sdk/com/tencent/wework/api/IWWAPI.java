/*
 * Stands for: the WeCom SDK (com.tencent.wework.api), shipped by the vendor as a download only.
 */
package com.tencent.wework.api;

import com.tencent.wework.api.model.BaseMessage;

public interface IWWAPI {
    boolean registerApp(String schema);

    boolean sendMessage(BaseMessage message, IWWAPIEventHandler handler);
}
