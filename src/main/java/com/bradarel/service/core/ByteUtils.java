package com.bradarel.service.core;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * The middle generation's name for the socket message codec; the work is
 * core.socket.utils.ByteUtils', which reads this generation's comm.Bytes layout too.
 */
public final class ByteUtils {

    private ByteUtils() {
    }

    public static <T> T fromBytes(InputStream in, Class<T> clazz) throws Exception {
        return com.bradarel.core.socket.utils.ByteUtils.fromBytes(in, clazz);
    }

    public static byte[] toBytes(Object object) throws Exception {
        return com.bradarel.core.socket.utils.ByteUtils.toBytes(object);
    }

    public static int checkIntDigit(int value, int size) {
        return com.bradarel.core.socket.utils.ByteUtils.checkIntDigit(value, size);
    }

    public static int checkLongDigit(long value) {
        return com.bradarel.core.socket.utils.ByteUtils.checkLongDigit(value);
    }

    /** The arrays one after the other. */
    public static byte[] merge(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }
}
