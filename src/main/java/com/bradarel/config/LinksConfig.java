package com.bradarel.config;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Maps a path to shortcut info in the "Links" preferences file.
 */
public class LinksConfig {
    private static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences("Links", Context.MODE_PRIVATE);
    }

    public static boolean clear(Context context) {
        return getSharedPreferences(context).edit().clear().commit();
    }

    public static synchronized boolean put(String path, String name, long id, int type, Context context) {
        // Stored as "name_id_type". A name containing "_" splits into more than three parts,
        // shifting the id and type positions on read.
        String info = name + "_" + id + "_" + type;
        return getSharedPreferences(context).edit().putString(path, info).commit();
    }

    public static synchronized String[] get(String path, Context context) {
        String string = getSharedPreferences(context).getString(path, null);
        if (string == null) return new String[]{};
        return string.split("_");
    }
}
