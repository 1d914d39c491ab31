/*
 * Holds one push message: type, id, encryption flag, title, body and server code.
 */
package com.bradarel.model;

/**
 * <p>文件描述：推送详细信息。</p>
 */
public class PushNotificationInfo {

    public int pushType;//  推送类型
    public long identity;//    推送消息唯一标识，对应即时消息时为消息id
    public boolean encrypt;// 是否加密
    public String title;//    推送标题
    public String content;//    推送正文
    public String serverCode;//中枢编码，根据中枢编码查不到交由默认中枢处理

    @Override
    public String toString() {
        // Prints all six fields with strings in quotes; content is printed as held, whatever
        // encrypt says.
        return "PushNotificationInfo{" +
                "pushType=" + pushType +
                ", identity=" + identity +
                ", encrypt=" + encrypt +
                ", title='" + title + '\'' +
                ", content='" + content + '\'' +
                ", serverCode='" + serverCode + '\'' +
                '}';
    }
}
