/*
 * Stands for: the picture decoder of the app's QR-code scanner module (com.google.zxing.android),
 * which is not in the tree. Plain stand-in: it reads no codes, so a picture holding one is
 * reported as holding none (null).
 */
package com.google.zxing.android;

import java.io.File;

public final class Decoder {

    private Decoder() {
    }

    /** The text of the code in the picture file, or null when none is read. */
    public static String decode(File file) {
        return null;
    }
}
