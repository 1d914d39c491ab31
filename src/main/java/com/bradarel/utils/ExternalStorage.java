package com.bradarel.utils;

import android.os.Environment;

import java.io.File;

/**
 * The device's shared (external) storage root, where the file browser starts and local backup
 * folders are resolved.
 */
public class ExternalStorage {

    public static File getExternalStorageDirectory() {
        return Environment.getExternalStorageDirectory();
    }

    public static String getSdCardPath() {
        return getExternalStorageDirectory().getPath();
    }
}
