package com.bradarel.core.socket.dispatch;

/**
 * 推送配置
 *
 */
public class PushConfig {

    /** 推送回调接口 */
    public OnPushListener mPushListener;
    /** 响应回调接口 */
    public OnResponseListener mResponseListener;
    /** 是否发送服务器心跳数据包 */
    public boolean client_heart_beat;
}
