package com.bradarel.utils;

import java.io.InputStream;
import java.net.URLEncoder;

/**
 * The oldest generation's name for the socket message codec; the work is
 * core.socket.utils.ByteUtils', which reads this generation's model.comm.Bytes layout too.
 */
public final class ByteUtils {

    private ByteUtils() {
    }

    /** A message could not be coded. */
    public static class ByteException extends Exception {
        public ByteException(Throwable cause) {
            super(cause);
        }
    }

    public static byte[] toBytes(Object object) throws ByteException {
        try {
            return com.bradarel.core.socket.utils.ByteUtils.toBytes(object);
        } catch (Exception e) {
            throw new ByteException(e);
        }
    }

    /** Reads one message of clazz from the stream; key names the connection for the error. */
    public static <T> T fromBytes(String key, InputStream in, Class<T> clazz) throws ByteException {
        try {
            return com.bradarel.core.socket.utils.ByteUtils.fromBytes(in, clazz);
        } catch (Exception e) {
            throw new ByteException(new Exception(key + ": " + clazz.getSimpleName(), e));
        }
    }

    public static int getIntCheckDigit(int value, int size) {
        return com.bradarel.core.socket.utils.ByteUtils.checkIntDigit(value, size);
    }

    public static int getLongCheckDigit(long value) {
        return com.bradarel.core.socket.utils.ByteUtils.checkLongDigit(value);
    }

    /** A 4-byte big-endian int. */
    public static int bytes2Int(byte[] bytes) {
        int value = 0;
        for (int i = 0; i < 4; i++) {
            value = (value << 8) | (bytes[i] & 0xFF);
        }
        return value;
    }

    public static String byteArrayToHexString(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b & 0xFF));
        }
        return hex.toString();
    }

    public static byte[] hexStringToByteArray(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /** The text URL-encoded as UTF-8 (the text itself if that fails). */
    public static String getEncode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (Exception e) {
            return text;
        }
    }
}
