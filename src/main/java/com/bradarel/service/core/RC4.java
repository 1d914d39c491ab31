package com.bradarel.service.core;

import com.bradarel.utils.SafetyUtils;

/**
 * The middle generation's name for the RC4 text cipher; the work is utils.SafetyUtils'.
 */
public final class RC4 {

    private RC4() {
    }

    public static String encoder(String text) {
        return SafetyUtils.encodeRC4String(text);
    }

    public static String decode(String text) {
        return SafetyUtils.decodeRC4String(text);
    }
}
