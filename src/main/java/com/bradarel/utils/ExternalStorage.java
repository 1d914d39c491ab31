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

    /** Free bytes on the shared storage. */
    public static long getSDCardFreeSize() {
        return new android.os.StatFs(getSdCardPath()).getAvailableBytes();
    }

    /**
     * The storage roots by name: "sdCard" the shared storage, "externalSdCard" a removable card
     * when one is mounted.
     */
    public static java.util.Map<String, File> getAllStorageLocations() {
        java.util.Map<String, File> map = new java.util.HashMap<String, File>();
        map.put("sdCard", getExternalStorageDirectory());
        String removable = System.getenv("SECONDARY_STORAGE");
        if (removable != null) {
            File card = new File(removable.split(":")[0]);
            if (card.isDirectory()) {
                map.put("externalSdCard", card);
            }
        }
        return map;
    }
}
