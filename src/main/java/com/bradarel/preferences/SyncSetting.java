/*
 * Keeps sync preferences in their own private preferences file: on/off flags for each sync source,
 * range limits per file type saved as "min-max" text, the local directory to sync, and a JSON list
 * of FilesService.Item records. Unlike the server lists, the item list is stored as plain JSON
 * without an encoding step. add and exist are static synchronized, so within one process the
 * read-modify-write in add cannot interleave with another add or with exist.
 */
package com.bradarel.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import com.bradarel.service.FilesService;
import com.bradarel.webservice.Json;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

/**
 * Sync preferences held in the private "com.bradarel.sync" file: per-source flags, per-type range
 * limits, the local sync directory and a plain JSON list of items.
 */
public class SyncSetting {
    /**
     * Every method uses this file, so clear() removes the flags, limits, directory and item list
     * at once.
     */
    private static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences("com.bradarel.sync", Context.MODE_PRIVATE);
    }

    public static boolean clear(Context context) {
        return getSharedPreferences(context).edit().clear().commit();
    }

    //同步设置
    //微信同步
    public static final String KEY_SYNC_WECHAT = "_sync_wechat";

    //QQ同步
    public static final String KEY_SYNC_QQ = "_sync_qq";

    //钉钉同步
    public static final String KEY_SYNC_DING_TALK = "_sync_ding_talk";

    //本地目录同步
    public static final String KEY_SYNC_DIR = "_sync_dir";

    /**
     * True if at least one of the four source flags is on; a flag that was never set counts as
     * off.
     */
    public static boolean isSettingSync(Context context) {
        SharedPreferences sharedPreferences = getSharedPreferences(context);
        boolean syncDir = sharedPreferences.getBoolean(KEY_SYNC_DIR, false);
        boolean syncWeChat = sharedPreferences.getBoolean(KEY_SYNC_WECHAT, false);
        boolean syncQQ = sharedPreferences.getBoolean(KEY_SYNC_QQ, false);
        boolean syncDingTalk = sharedPreferences.getBoolean(KEY_SYNC_DING_TALK, false);
        return syncDir || syncWeChat || syncQQ || syncDingTalk;
    }

    /**
     * The key is meant to be one of the KEY_SYNC_* flag names, but any key is accepted and stored
     * as a boolean.
     */
    public static boolean setSettingSync(String key, boolean b, Context context) {
        return getSharedPreferences(context).edit().putBoolean(key, b).commit();
    }

    public static boolean isSettingSync(String key, Context context) {
        return getSharedPreferences(context).getBoolean(key, false);
    }

    public static final String KEY_DATA = "data";

    //同步文档
    public static final String KEY_SYNC_DOC = "_doc";
    public static final String KEY_SYNC_DOC_LIMIT = "_doc_limit";
    //同步设计文件
    public static final String KEY_SYNC_DESIGN = "_design";
    public static final String KEY_SYNC_DESIGN_LIMIT = "_design_limit";
    //同步图片
    public static final String KEY_SYNC_IMAGE = "_image";
    public static final String KEY_SYNC_IMAGE_LIMIT = "_image_limit";
    //同步语音
    public static final String KEY_SYNC_VOICE = "_voice";
    public static final String KEY_SYNC_VOICE_LIMIT = "_voice_limit";
    //同步视频
    public static final String KEY_SYNC_VIDEO = "_video";
    public static final String KEY_SYNC_VIDEO_LIMIT = "_video_limit";

    /**
     * Unlike the source flags, a type flag that was never set defaults to true, so a type stays
     * enabled until it is turned off.
     */
    public static boolean isSettingLimit(String key, Context context) {
        return getSharedPreferences(context).getBoolean(key, true);
    }

    /**
     * Saves the range as "min-max"; for example, 10 and 500 give "10-500". min should be
     * non-negative, because the reader splits on every dash.
     */
    public static boolean setSettingSyncLimit(String key, int min, int max, Context context) {
        SharedPreferences sharedPreferences = getSharedPreferences(context);
        String text = min + "-" + max;
        return sharedPreferences.edit().putString(key, text).commit();
    }

    /**
     * After removal, getSettingSyncLimit returns null, meaning no range is stored.
     */
    public static boolean clearSettingSyncLimit(String key, Context context) {
        return getSharedPreferences(context).edit().remove(key).commit();
    }

    /**
     * Parses the "min-max" text back into {min, max}, or returns null when no range is stored.
     * Example: "10-500" gives {10, 500}.
     */
    public static int[] getSettingSyncLimit(String key, Context context) {
        String data = getSharedPreferences(context).getString(key, null);
        if (data == null) {
            return null;
        }

        String[] split = data.split("-");
        int min = Integer.parseInt(split[0]);
        int max = Integer.parseInt(split[1]);
        return new int[]{min, max};
    }

    public static final String KEY_SYNC_DIR_PATH = "_sync_dir_path";

    public static boolean setSettingSyncDir(String path, Context context) {
        return getSharedPreferences(context).edit().putString(KEY_SYNC_DIR_PATH, path).commit();
    }

    /**
     * Returns null when no directory has been saved.
     */
    public static String getSettingSyncDir(Context context) {
        return getSharedPreferences(context).getString(KEY_SYNC_DIR_PATH, null);
    }

    /**
     * Loads the stored list, appends a new item built from data and writes the whole list back.
     * Duplicates are not filtered here; exist() is the read-side check.
     */
    public static synchronized boolean add(String data, Context context) {
        SharedPreferences sharedPreferences = getSharedPreferences(context);
        String json = sharedPreferences.getString(KEY_DATA, null);

        ArrayList<FilesService.Item> list = new ArrayList<>();
        if (Json.check(json)) {
            list = Json.fromJson(json, new TypeToken<ArrayList<FilesService.Item>>() {
            }.getType());
        }

        list.add(new FilesService.Item(data));
        return sharedPreferences.edit().putString(KEY_DATA, Json.toJson(list)).commit();
    }

    /**
     * True only for an item whose path equals data and whose state flag is set. An item with the
     * same path but state false does not count.
     */
    public static synchronized boolean exist(String data, Context context) {
        String json = getSharedPreferences(context).getString(KEY_DATA, null);

        ArrayList<FilesService.Item> list = new ArrayList<>();
        if (Json.check(json)) {
            list = Json.fromJson(json, new TypeToken<ArrayList<FilesService.Item>>() {
            }.getType());
        }

        for (FilesService.Item item : list) {
            if (item.path.equals(data) && item.state) {
                return true;
            }
        }

        return false;
    }
}
