package com.bradarel.core.socket.dispatch;

import java.io.InputStream;

/**
 * 推送字节处理
 *
 */
public abstract class PushReceiver {

    /** 唯一Key */
    protected String mKey;
    /** 推送配置 */
    protected PushConfig mConfig;

    /**
     * 推送字节处理
     *
     * @param key    唯一Key
     * @param config 推送配置
     */
    public PushReceiver(String key, PushConfig config) {
        // Key and config are stored as given, with no null check, so subclasses must tolerate
        // whatever the caller passes.
        mKey = key;
        mConfig = config;
    }

    /**
     * 推送字节处理
     *
     * @param in InputStream
     * @return 处理是否成功
     * @throws Exception 异常
     */
    public abstract boolean onReceiver(InputStream in) throws Exception;
}
