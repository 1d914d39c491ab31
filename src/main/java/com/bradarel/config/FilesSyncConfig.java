/*
 * Keeps a set of synced file paths as boolean keys in the private "Sync" preferences file: put
 * marks a path, isSync tests it, and get copies every stored key into a new ConcurrentHashMap.
 */
package com.bradarel.config;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FilesSyncConfig {
    private static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences("Sync", Context.MODE_PRIVATE);
    }

    public static boolean clear(Context context) {
        return getSharedPreferences(context).edit().clear().commit();
    }

    public static synchronized boolean put(String path, Context context) {
        return getSharedPreferences(context).edit().putBoolean(path, true).commit();
    }

    public static synchronized boolean isSync(String path, Context context) {
        return getSharedPreferences(context).getBoolean(path, false);
    }

    public static ConcurrentHashMap<String, Boolean> get(Context context) {
        ConcurrentHashMap<String, Boolean> paths = new ConcurrentHashMap<>();
        // Each stored key maps to true in the result whatever its stored value; put only writes
        // true, so the copy matches the store.
        Map<String, ?> maps = getSharedPreferences(context).getAll();
        Iterator<String> iterator = maps.keySet().iterator();
        while (iterator.hasNext()) {
            paths.put(iterator.next(), true);
        }
        return paths;
    }
}
