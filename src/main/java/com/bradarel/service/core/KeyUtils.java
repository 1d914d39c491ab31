/*
 * Builds underscore-joined string keys from an identity, a MAC address and a nick name, splits
 * them apart again, and derives a thread name from a key.
 */
package com.bradarel.service.core;

public class KeyUtils {

    public static String toKey(long identity, String mac_address, String nick_name) {
        return identity + "_" + mac_address + "_" + nick_name;
    }

    public static String toKey(long identity, String mac_address) {
        return identity + "_" + mac_address;
    }

    public static String[] fromKey(String key) {
        return key.split("_");
    }

    /**
     * Keeps only the third underscore part of the old key, so key "3_m_nick" with identity 9 and
     * mac "n" gives "9_n_nick".
     */
    public static String replace(long identity, String mac, String key) {
        String[] parts = fromKey(key);
        return identity + "_" + mac + "_" + parts[2];
    }

    public static String getThreadName(String key) {
        return "com_bradarel_thread_" + key;
    }

    public static String toKey(String mac) {
        return mac;
    }
}
