/*
 * Converts strings with RSA (using a fixed X.509 public key and PKCS#8 private key), with RC4
 * (using a fixed key), or with a SHA-1/SHA-512 digest, and carries ciphertext and digests as
 * Base64. encodeRSAString output is meant for decodeRSAString, and encodeRC4String output for
 * decodeRC4String. Every method is static and keeps no state, building its keys and Cipher again
 * on each call. None of them throws: null, empty or failing input is returned unchanged after its
 * stack trace is printed.
 */
package com.bradarel.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class SafetyUtils {
    // RSA Private key.
    private static final String RSA_PRIVATE_KEY = "YOUR_RSA_PRIVATE_KEY";
    // RSA Public key.
    private static final String RSA_PUBLIC_KEY = "MIICIjANBgkqhkiG9w0BAQEFAAOCAg8AMIICCgKCAgEAqS6VTSS7jGhZGVuG" +
            "BF/X+rTG22uWBOGm5Iu00xdKo7KkyDPD/K+YX1XLPTkeI0qoH6yoCe/2+Rlk" +
            "W9d2ox1XSpTyDPj2q5IBGPYMSIS8OF0EJnmsTA+m2WueNgoBDUjBnlflvPf5" +
            "7ZvQKO0hY6u285QVj1iqueT5Uix10X5uVeJUHouFyZYIwCtOebZaevZ0be1W" +
            "NAQaIeU0VpzQx0FBQ/4qCTv5hWHxRG4Vd6QFkfLD6SEqwbalgWypYhM2IlNG" +
            "tDfOEw2Dqf/pOGbK0SAYRhLCehXAwOJYDutmfZHEXTxoivL7MDQFrQCYAJ1+" +
            "OagSajljIQsoMSYPxUU7duCPORLBV3Y81OrD0GRMN5k0ZJDawz3RMHK7MXYq" +
            "GfUIrznvvnwYqgS1M/ps+lzJSXIAxl6c4C7716bnwMGIWma6cABGUMCvIokG" +
            "+1vNhhOse+Za55RrYtuj/Id7BSkz/zWU1+q6J3ScroJ+UdqVs/5N8G5Azy+W" +
            "hQTfmHEbEk8PP0jTh8ZQTWYXB1iFxISlvCAhmVfaCtBX4WuMgMBEcLCBkRXJ" +
            "+lE5Z4wHi+xMqiLDIGIMZvjGqn/+4bkx+ciQvNSPEvSKvb7HJVXQMnVNg2oR" +
            "4G7YR+C/DnwvyQEUorJ6U9HIIl4gDTCppJij1MRX/fX7amdshudvRk2DVSPf" +
            "qgGKgAcCAwEAAQ==";

    /**
     * RSA encode: public key.
     *
     * @param input original string.
     * @return encode string.
     */
    public static String encodeRSAString(String input) {
        try {
            if (input != null && !input.isEmpty()) {
                // The constant holds Base64 of a DER X.509 public key and is parsed again on every
                // call.
                byte[] bytes = Base64.decode(RSA_PUBLIC_KEY, Base64.NO_WRAP);
                PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(bytes));
                Cipher cipher = Cipher.getInstance("RSA");
                cipher.init(Cipher.ENCRYPT_MODE, key);
                // The input is encrypted in a single doFinal, so input longer than one RSA block
                // for this key throws and the method falls through to return the input. Plaintext
                // bytes come from the default charset, while decodeRSAString reads the result as
                // UTF-8.
                return Base64.encodeToString(cipher.doFinal(input.getBytes()), Base64.NO_WRAP);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // This line is reached on null, on empty input and on any exception, so callers cannot
        // tell a failure from a successful return.
        return input;
    }

    /**
     * RSA decode: private key.
     *
     * @param input encode string.
     * @return original string.
     */
    public static String decodeRSAString(String input) {
        try {
            if (input != null && !input.isEmpty()) {
                byte[] bytes = Base64.decode(RSA_PRIVATE_KEY, Base64.NO_WRAP);
                PKCS8EncodedKeySpec key = new PKCS8EncodedKeySpec(bytes);
                PrivateKey privateKey = KeyFactory.getInstance("RSA").generatePrivate(key);
                Cipher cipher = Cipher.getInstance("RSA");
                cipher.init(Cipher.DECRYPT_MODE, privateKey);
                // The input must be the Base64 text from encodeRSAString. A wrong key or corrupted
                // text makes doFinal throw, and the input is returned.
                bytes = cipher.doFinal(Base64.decode(input, Base64.NO_WRAP));
                return new String(bytes, StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return input;
    }

    /**
     * RC4 encode.
     *
     * @param input original string.
     * @return encode string.
     */
    public static String encodeRC4String(String input) {
        try {
            if (input != null && !input.isEmpty()) {
                String key = "YOUR_RC4_KEY";
                Cipher cipher = Cipher.getInstance("RC4");
                // A new cipher is initialised on each call, so the keystream restarts every time
                // and the same plaintext always yields the same output.
                cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(), "RC4"));
                byte[] bytes = cipher.doFinal(input.getBytes(StandardCharsets.UTF_8));
                return Base64.encodeToString(bytes, Base64.NO_WRAP).replaceAll("[\r\n]", "");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return input;
    }

    /**
     * RC4 decode.
     *
     * @param input encode string.
     * @return original string.
     */
    public static String decodeRC4String(String input) {
        try {
            if (input != null && input.length() > 0) {
                String key = "YOUR_RC4_KEY";
                Cipher cipher = Cipher.getInstance("RC4");
                // RC4 is a symmetric stream cipher, so encrypt mode also decodes.
                cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(), "RC4"));
                // Base64 is decoded before the keystream is applied, which reverses the order of
                // steps in encodeRC4String.
                byte[] bytes = Base64.decode(input, Base64.NO_WRAP);
                byte[] bytes2 = cipher.doFinal(bytes);
                return new String(bytes2, StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return input;
    }

    /**
     * SHA-1 or SHA-512 encode.
     *
     * @param input original string.
     * @param bit   true for SHA-512, false for SHA-1.
     * @return encode string.
     */
    public static String encodeSHAString(String input, boolean bit) {
        try {
            if (input != null && !input.isEmpty()) {
                // For example, bit=false produces a 20-byte SHA-1 digest and bit=true a 64-byte
                // SHA-512 digest.
                MessageDigest digest = MessageDigest.getInstance(!bit ? "SHA-1" : "SHA-512");
                byte[] bytes = digest.digest(input.getBytes(StandardCharsets.UTF_8));
                StringBuilder result = new StringBuilder(Base64.encodeToString(bytes, Base64.NO_WRAP));
                // The last four Base64 characters are dropped. For SHA-1, 20 bytes encode to 28
                // characters ending in one '=', leaving 24. For SHA-512, 64 bytes encode to 88
                // characters ending in '==', leaving 84.
                result.delete(result.length() - 4, result.length());
                if (bit) {
                    // Only the SHA-512 result gets a CRLF, inserted 8 characters before the end.
                    // For the 84-character result this is at index 76, giving 86 characters in
                    // total.
                    result.insert(result.length() - 8, "\r\n");
                }
                return result.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return input;
    }
}
