/*
 * Holds a reply to a pushed message: a one-byte type, an eight-byte identity and a two-byte check
 * field, in that @Bytes order. The two-argument constructor derives checkDigit from the other two
 * fields, while the setters store values without recomputing it.
 */
package com.bradarel.core.socket.dispatch.comm;

import com.bradarel.core.socket.utils.ByteUtils;

/**
 * 推送应答.
 */
public class PushResponseInfo {
    /**
     * 应答类型.
     */
    @Bytes(position = 1, size = 1)
    private int responseType;

    /**
     * 身份认证号.
     */
    @Bytes(position = 2, size = 8)
    private long identity;

    /**
     * 校验位之和(除自己之外所有位取和).
     */
    @Bytes(position = 3, size = 2)
    private int checkDigit;

    public PushResponseInfo() {
    }

    public PushResponseInfo(int responseType, long identity) throws Exception {
        this.responseType = responseType;
        this.identity = identity;
        // checkDigit is the sum of what ByteUtils returns for responseType at its one-byte width
        // and for identity. After setResponseType or setIdentity it keeps its old value unless
        // setCheckDigit is called as well.
        this.checkDigit = ByteUtils.checkIntDigit(responseType, 1) + ByteUtils.checkLongDigit(identity);
    }

    public int getResponseType() {
        return responseType;
    }

    public void setResponseType(int responseType) {
        this.responseType = responseType;
    }

    public long getIdentity() {
        return identity;
    }

    public void setIdentity(long identity) {
        this.identity = identity;
    }

    public int getCheckDigit() {
        return checkDigit;
    }

    public void setCheckDigit(int checkDigit) {
        this.checkDigit = checkDigit;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("responseType:" + responseType + "  ");
        sb.append("identity:" + identity + "  ");
        sb.append("checkDigit:" + checkDigit);
        return String.valueOf(sb);
    }
}
