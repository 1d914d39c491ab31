/*
 * Computes an MD5 digest of a string, or of a whole file, and prints it as an unsigned base-36
 * number. Both overloads read the digest bytes as a signed BigInteger, take its absolute value and
 * print it in base 36. The string overload hashes the bytes in the platform default charset. The
 * file overload streams the file through a DigestInputStream.
 */
package com.bradarel.utils;

import java.io.File;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.security.DigestInputStream;
import java.security.MessageDigest;

public class Md5Generator {
    private static final String HASH_ALGORITHM = "MD5";
    /**
     * Ten digits plus 26 letters, so toString uses 0-9 and a-z.
     */
    private static final int RADIX = 10 + 26;

    /**
     * @function 生成字符串的MD5校验值
     *
     * @param inputString
     * 输入字符串
     * @return MD5校验值
     */
    public static String generate(String inputString) {
        try {
            MessageDigest digest = MessageDigest.getInstance(HASH_ALGORITHM);
            digest.update(inputString.getBytes());
            // The bytes are read as two's complement, so a first byte of 0x80 or higher gives a
            // negative number, which abs() flips. Leading zero bytes are not kept, so the text
            // length varies.
            BigInteger messageDigest = new BigInteger(digest.digest());
            messageDigest = messageDigest.abs();
            return messageDigest.toString(RADIX);
        } catch (Exception e) {
            e.printStackTrace();
            // On any failure the input string itself is returned in place of a digest.
            return inputString;
        }
    }

    /**    
     * @function 生成文件的MD5校验值    
     *     
     * @param file    
     *            获取文件
     */
    public static String generate(File file) {
        try {
            MessageDigest digest = MessageDigest.getInstance(HASH_ALGORITHM);
            FileInputStream input = new FileInputStream(file);
            DigestInputStream dinput = new DigestInputStream(input, digest);
            // Each read through dinput also feeds the digest. The loop below only drains the
            // stream until read returns -1.
            byte[] buffer = new byte[1024 * 256];
            while (dinput.read(buffer) > 0) ;
            digest = dinput.getMessageDigest();

            input.close();
            dinput.close();

            BigInteger messageDigest = new BigInteger(digest.digest());
            messageDigest = messageDigest.abs();
            return messageDigest.toString(RADIX);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // If reading fails, no checksum is available.
        return null;
    }
}
