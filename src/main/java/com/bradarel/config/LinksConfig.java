/*
 * Maps a path to a shortcut record of name, id and type, stored as one string in the private
 * "Links" preferences file; get splits it back into three strings.
 */
package com.bradarel.config;

import android.content.Context;
import android.content.SharedPreferences;

public class LinksConfig {
    private static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences("Links", Context.MODE_PRIVATE);
    }

    public static boolean clear(Context context) {
        return getSharedPreferences(context).edit().clear().commit();
    }

    public static synchronized boolean put(String path, String name, long id, int type, Context context) {
        // Stored as "name_id_type". The id and type are read from the last two "_",
        // so the name itself may contain "_".
        String info = name + "_" + id + "_" + type;
        return getSharedPreferences(context).edit().putString(path, info).commit();
    }

    public static synchronized String[] get(String path, Context context) {
        String string = getSharedPreferences(context).getString(path, null);
        if (string == null) return new String[]{};
        // For "a_b_12_3" the last "_" is at index 6 and the one before it at 3, giving {"a_b",
        // "12", "3"}. With fewer than two "_" the plain split returns one or two elements, and a
        // path with no record returns an empty array.
        int typeSep = string.lastIndexOf('_');
        int idSep = string.lastIndexOf('_', typeSep - 1);
        if (idSep < 0) return string.split("_");
        return new String[]{string.substring(0, idSep), string.substring(idSep + 1, typeSep), string.substring(typeSep + 1)};
    }
}
