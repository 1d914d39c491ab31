/*
 * Holds the four header fields of a pushed message, each tagged by @Bytes with its place and fixed
 * width: a one-byte type, an eight-byte identity, then a two-byte length and a two-byte check
 * field, 13 bytes by the declared sizes. Nothing here computes pushLength or checkDigit; the
 * constructor and setters store whatever they are given.
 */
package com.bradarel.core.socket.dispatch.comm;

/**
 * 推送包头.
 */
public class PushHeaderInfo {
    /**
     * 服务器消息类型.
     */
    @Bytes(position = 1, size = 1)
    private int pushType;

    /**
     * 身份认证号.
     */
    @Bytes(position = 2, size = 8)
    private long identity;

    /**
     * 包总长度.
     */
    @Bytes(position = 3, size = 2)
    private int pushLength;

    /**
     * 校验位之和.
     */
    @Bytes(position = 4, size = 2)
    private int checkDigit;

    public PushHeaderInfo() {
    }

    /**
     * Copies all four values without checks, so a pushType above 255 or a pushLength above 65535
     * is kept even though its declared width is smaller.
     */
    public PushHeaderInfo(int pushType, long identity, int pushLength, int checkDigit) {
        this.pushType = pushType;
        this.identity = identity;
        this.pushLength = pushLength;
        this.checkDigit = checkDigit;
    }

    public int getPushType() {
        return pushType;
    }

    public void setPushType(int pushType) {
        this.pushType = pushType;
    }

    public long getIdentity() {
        return identity;
    }

    public void setIdentity(long identity) {
        this.identity = identity;
    }

    public int getPushLength() {
        return pushLength;
    }

    public void setPushLength(int pushLength) {
        this.pushLength = pushLength;
    }

    public int getCheckDigit() {
        return checkDigit;
    }

    public void setCheckDigit(int checkDigit) {
        this.checkDigit = checkDigit;
    }

    @Override
    public String toString() {
        // Joins the fields as name:value pairs separated by two spaces.
        StringBuilder sb = new StringBuilder();
        sb.append("pushType:" + pushType + "  ");
        sb.append("identity:" + identity + "  ");
        sb.append("pushLength:" + pushLength + "  ");
        sb.append("checkDigit:" + checkDigit);
        return String.valueOf(sb);
    }
}
