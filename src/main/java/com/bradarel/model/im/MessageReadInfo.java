/*
 * Records which user saw a message, and when.
 */
package com.bradarel.model.im;

public class MessageReadInfo {
    public long userId; //看到消息的用户id
    public long timestamp; //用户看到消息的时间
}
