/*
 * Builds a short reply of a one-byte type, an eight-byte identity and a two-byte check value. The
 * two-argument constructor computes the check value from the other two fields, while the empty
 * constructor and the setters leave all three to the caller.
 */
package com.bradarel.model.comm;

import com.bradarel.utils.ByteUtils;

public class SendResponseInfo {

    @Bytes(position = 1, size = 1)
    private int responseType;
    @Bytes(position = 2, size = 8)
    private long identity;
    @Bytes(position = 3, size = 2)
    private int checkDigit;

    public SendResponseInfo(int responseType, long identity) throws ByteUtils.ByteException {
        this.responseType = responseType;
        this.identity = identity;
        // Sums the check digit of responseType, taken at one byte to match its size tag, with that
        // of the long identity; a ByteException from either call aborts construction, and later
        // setter calls do not recompute this sum.
        this.checkDigit = ByteUtils.getIntCheckDigit(responseType, 1) + ByteUtils.getLongCheckDigit(identity);
    }

    public SendResponseInfo() {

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
}
