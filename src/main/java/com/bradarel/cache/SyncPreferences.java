/*
 * Records handled sync keys as true flags in the private "Sync" SharedPreferences file. put marks
 * a key, isSync tests one, get snapshots all keys, and clear resets everything. Writes use commit,
 * so they finish before returning and report success.
 */
package com.bradarel.cache;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 任务同步记录管理类。
 */
public class SyncPreferences {

    private static SharedPreferences getSharedPreferences(Context mContext) {
        return mContext.getSharedPreferences("Sync", Context.MODE_PRIVATE);
    }

    public static boolean clear(Context mContext) {
        SharedPreferences preferences = getSharedPreferences(mContext);
        SharedPreferences.Editor editor = preferences.edit();
        // 清空已同步数据记录
        return editor.clear().commit();
    }

    public static boolean put(String key, Context mContext) {
        SharedPreferences preferences = getSharedPreferences(mContext);
        SharedPreferences.Editor editor = preferences.edit();
        return editor.putBoolean(key, true).commit();
    }

    public static boolean isSync(String key, Context mContext) {
        SharedPreferences preferences = getSharedPreferences(mContext);
        // A key that was never put reads as false.
        return preferences.getBoolean(key, false);
    }

    public static ConcurrentHashMap<String, Boolean> get(Context mContext) {
        ConcurrentHashMap<String, Boolean> sync = new ConcurrentHashMap<>();
        SharedPreferences preferences = getSharedPreferences(mContext);
        Set<String> keys = preferences.getAll().keySet();
        // Only keySet is read, so every stored key maps to true whatever value it holds.
        for (String key : keys) {
            sync.put(key, true);
        }
        return sync;
    }
}
