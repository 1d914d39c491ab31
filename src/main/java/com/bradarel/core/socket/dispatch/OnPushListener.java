package com.bradarel.core.socket.dispatch;

import android.os.Parcelable;

/**
 * 推送回调
 *
 */
public interface OnPushListener {

    /**
     * 推送回调
     *
     * @param key    唯一Key
     * @param action 服务器推送公约
     * @param data   序列化对象
     */
    void onPush(String key, final int action, Parcelable data);

    /**
     * 同步时间回调
     *
     * @param key  唯一Key
     * @param time 同步的时间
     */
    void onPushTime(String key, long time);
}
