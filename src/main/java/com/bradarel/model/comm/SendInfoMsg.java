/*
 * Holds one chat message request as position-tagged fields: message id and type, the talk it
 * belongs to, the sender's id, the send time, the packet's index and count, then the content and
 * the sender's name. A content or user name that spans several packets is described by
 * packageIndex and packageSize, which are both one byte wide. Each string is preceded by an int
 * length field that this class never computes from the string, so callers must fill the length and
 * the string together.
 */
package com.bradarel.model.comm;

import java.io.Serializable;

/**
 * Serializable with a fixed serialVersionUID, so instances can pass through Java serialization,
 * for example as Intent extras.
 */
public class SendInfoMsg implements Serializable {
    private static final long serialVersionUID = 1L;

    /*******************消息请求*******************/
    @Bytes(position = 1, size = 8)
    private long msgId;
    @Bytes(position = 2, size = 4)
    private int msgType;
    @Bytes(position = 3, size = 8)
    private long talkId;
    @Bytes(position = 4, size = 4)
    private int userId;
    @Bytes(position = 5, size = 8)
    private long sentTime;
    /**
     * One-byte index of this packet within the message; with packageSize, also one byte, a message
     * can span at most 255 packets.
     */
    @Bytes(position = 6, size = 1)
    private int packageIndex;
    @Bytes(position = 7, size = 1)    // 最大0xFF
    private int packageSize;
    /**
     * Length of content at position 9; the string has no size tag, so this value must agree with
     * it.
     */
    @Bytes(position = 8, size = 4)
    private int contentLength;
    @Bytes(position = 9)
    private String content;
    /**
     * Length of userName at position 11, the last field, kept in step with it in the same way as
     * contentLength.
     */
    @Bytes(position = 10, size = 4)
    private int userNameLength;
    @Bytes(position = 11)
    private String userName;

    /**
     * Empty constructor so a record can be filled one field at a time through the setters.
     */
    public SendInfoMsg() {
    }

    /**
     * Copies every argument as given, in position order; it does not derive contentLength or
     * userNameLength from the strings, so passing a mismatched length keeps the mismatch.
     */
    public SendInfoMsg(long msgId, int msgType, long talkId, int userId, long sentTime, int packageIndex, int packageSize, int contentLength, String content, int userNameLength, String userName) {
        super();
        this.msgId = msgId;
        this.msgType = msgType;
        this.talkId = talkId;
        this.userId = userId;
        this.sentTime = sentTime;
        this.packageIndex = packageIndex;
        this.packageSize = packageSize;
        this.contentLength = contentLength;
        this.content = content;
        this.userNameLength = userNameLength;
        this.userName = userName;
    }

    public long getMsgId() {
        return msgId;
    }

    public void setMsgId(long msgId) {
        this.msgId = msgId;
    }

    public long getTalkId() {
        return talkId;
    }

    public void setTalkId(long talkId) {
        this.talkId = talkId;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public long getSentTime() {
        return sentTime;
    }

    public void setSentTime(long sentTime) {
        this.sentTime = sentTime;
    }

    public int getPackageIndex() {
        return packageIndex;
    }

    public void setPackageIndex(int packageIndex) {
        this.packageIndex = packageIndex;
    }

    public int getPackageSize() {
        return packageSize;
    }

    public void setPackageSize(int packageSize) {
        this.packageSize = packageSize;
    }

    public int getContentLength() {
        return contentLength;
    }

    public void setContentLength(int contentLength) {
        this.contentLength = contentLength;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int getUserNameLength() {
        return userNameLength;
    }

    public void setUserNameLength(int userNameLength) {
        this.userNameLength = userNameLength;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public int getMsgType() {
        return msgType;
    }

    public void setMsgType(int msgType) {
        this.msgType = msgType;
    }
}
