/*
 * Stores app settings in the private "Setting" preferences file. These cover language, the message
 * and Wi-Fi-only switches, a download id, folder sort and view marks, one-off flags, and
 * per-source sync switches and size ranges. Each setter writes with a blocking commit and returns
 * its result, and each getter reads with a fixed default. setSettingSync, isSettingSync and the
 * sync-limit methods take the preference key itself as type, such as the public KEY_* constants.
 * Ranges are stored as "min-max" text and parsed back into a two-element int array.
 */
package com.bradarel.cache;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * All members are static; the class holds no state apart from the preference file.
 */
public class BasicConfig {
    /**
     * These package-access keys each have their own setter and getter pair below. The public keys
     * that follow are instead passed in by callers as type.
     */
    static final String KEY_LANGUAGE = "key_language";              // 语言设置
    static final String KEY_SETTING_MESSAGE = "setting_message";    // 消息提醒
    static final String KEY_SETTING_WIFI = "setting_wifi";          // 仅WIFI下同步数据
    static final String KEY_DOWNLOAD_ID = "download_id";            // 下载任务标识
    static final String KEY_FILES_SORT = "files_sort";              // 文件夹显示排序
    static final String KEY_FILES_VIEW = "files_view";              // 文件夹显示类型
    static final String KEY_NEW_SETTING_SYNC = "new_setting_sync";  // 新增设置同步
    static final String KEY_EDIT_REMIND = "key_edit_remind";        // 编辑提醒设置
    static final String KEY_GUIDE_SYNC = "new_guide_sync";          // 新增同步引导


    /**
     * 设置微信同步标记
     */
    public static final String KEY_WECHAT = "key_wechat";
    /**
     * 设置QQ同步标记
     */
    public static final String KEY_QQ = "key_qq";
    /**
     * 设置微信文档同步标记
     */
    public static final String KEY_WECHAT_DOC = "key_wechat_doc";
    /**
     * 设置QQ文档同步标记
     */
    public static final String KEY_QQ_DOC = "key_qq_doc";
    /**
     * 设置微信音频同步标记
     */
    public static final String KEY_WECHAT_VOICE = "key_wechat_voice";
    /**
     * 设置QQ音频同步标记
     */
    public static final String KEY_QQ_VOICE = "key_qq_voice";
    /**
     * 设置微信图片同步标记
     */
    public static final String KEY_WECHAT_IMAGE = "key_wechat_image";
    /**
     * 设置QQ图片同步标记
     */
    public static final String KEY_QQ_IMAGE = "key_qq_image";
    /**
     * 设置微信视频同步标记
     */
    public static final String KEY_WECHAT_VIDEO = "key_wechat_video";
    /**
     * 设置QQ视频同步标记
     */
    public static final String KEY_QQ_VIDEO = "key_qq_video";
    /**
     * 设置微信其他同步标记
     */
    public static final String KEY_WECHAT_DESIGN = "key_wechat_design";
    /**
     * 设置QQ其他同步标记
     */
    public static final String KEY_QQ_DESIGN = "key_qq_design";

    /**
     * 设置微信文档同步范围
     */
    public static final String KEY_WECHAT_DOC_LIMIT = "key_wechat_doc_limit";
    /**
     * 设置QQ文档同步范围
     */
    public static final String KEY_QQ_DOC_LIMIT = "key_qq_doc_limit";
    /**
     * 设置微信音频同步范围
     */
    public static final String KEY_WECHAT_VOICE_LIMIT = "key_wechat_voice_limit";
    /**
     * 设置QQ音频同步范围
     */
    public static final String KEY_QQ_VOICE_LIMIT = "key_qq_voice_limit";
    /**
     * 设置微信图片同步范围
     */
    public static final String KEY_WECHAT_IMAGE_LIMIT = "key_wechat_image_limit";
    /**
     * 设置QQ图片同步范围
     */
    public static final String KEY_QQ_IMAGE_LIMIT = "key_qq_image_limit";
    /**
     * 设置微信视频同步范围
     */
    public static final String KEY_WECHAT_VIDEO_LIMIT = "key_wechat_video_limit";
    /**
     * 设置QQ视频同步范围
     */
    public static final String KEY_QQ_VIDEO_LIMIT = "key_qq_video_limit";
    /**
     * 设置微信其他同步范围
     */
    public static final String KEY_WECHAT_DESIGN_LIMIT = "key_wechat_design_limit";
    /**
     * 设置QQ其他同步范围
     */
    public static final String KEY_QQ_DESIGN_LIMIT = "key_qq_design_limit";

    public static final SharedPreferences getSharedPreferences(Context context) {
        // Every setter and getter here shares this file, including the caller-chosen sync switches
        // and ranges.
        return context.getSharedPreferences("Setting", Context.MODE_PRIVATE);
    }

    /**
     * 清空配置文件
     */
    public static final boolean clear(Context context) {
        SharedPreferences preferences = getSharedPreferences(context);
        // Removes every key. Afterwards each getter returns its own default, for example "zh" from
        // language, true from isSettingMessage and null from getSettingSyncLimit.
        boolean success = preferences.edit().clear().commit();
        return success;
    }

    /**
     * 设置下载任务标识
     *
     * @param downloadId
     */
    public static boolean setDownloadId(long downloadId, Context context) {
        SharedPreferences preferences = getSharedPreferences(context);
        return preferences.edit().putLong(KEY_DOWNLOAD_ID, downloadId).commit();
    }

    /**
     * 获取下载任务标识
     *
     * @return
     */
    public static long getDownloadId(Context context) {
        SharedPreferences preferences = getSharedPreferences(context);
        // 0 when no download id has been recorded.
        return preferences.getLong(KEY_DOWNLOAD_ID, 0);
    }

    /**
     * 设置语言
     *
     * @param language 语言代码
     * @return
     */
    public static boolean setLanguage(String language, Context context) {
        SharedPreferences preferences = getSharedPreferences(context);
        return preferences.edit().putString(KEY_LANGUAGE, language).commit();
    }

    /**
     * 获取语言
     *
     * @return
     */
    public static String language(Context context) {
        SharedPreferences preferences = getSharedPreferences(context);
        // Returns "zh" until setLanguage stores another code.
        return preferences.getString(KEY_LANGUAGE, "zh");
    }

    /**
     * 设置消息提醒
     *
     * @param remine true为接收，false为拒绝接收
     * @return
     */
    public static boolean setSettingMessage(boolean remine, Context context) {
        SharedPreferences preferences = getSharedPreferences(context);
        return preferences.edit().putBoolean(KEY_SETTING_MESSAGE, remine).commit();
    }

    /**
     * 获取消息提醒状态
     *
     * @return 返回true为接收，返回false为拒绝接收
     */
    public static boolean isSettingMessage(Context context) {
        SharedPreferences preferences = getSharedPreferences(context);
        // Unlike the other switches here, message reminders default to true when never set.
        return preferences.getBoolean(KEY_SETTING_MESSAGE, true);
    }

    /**
     * 设置同步仅在WIFI下
     *
     * @param wifi true为仅WIFI下同步数据
     * @return
     */
    public static boolean setSettingWifi(boolean wifi, Context context) {
        SharedPreferences preferences = getSharedPreferences(context);
        return preferences.edit().putBoolean(KEY_SETTING_WIFI, wifi).commit();
    }

    /**
     * 获取是否同步仅在WIFI下
     *
     * @return 返回true为仅WIFI下同步数据
     */
    public static boolean isSettingWifi(Context context) {
        SharedPreferences preferences = getSharedPreferences(context);
        // Reads false when never set.
        return preferences.getBoolean(KEY_SETTING_WIFI, false);
    }

    /**
     * 设置排序方式
     *
     * @param sort 排序方式标记
     * @return
     */
    public static boolean setSort(int sort, Context context) {
        SharedPreferences preferences = getSharedPreferences(context);
        // The mark is stored as given, with no range check. Its default is 1, while the view mark
        // below defaults to 0.
        return preferences.edit().putInt(KEY_FILES_SORT, sort).commit();
    }

    /**
     * 返回排序方式标记
     *
     * @return 排序方式标记
     */
    public static int sort(Context context) {
        SharedPreferences preferences = getSharedPreferences(context);
        return preferences.getInt(KEY_FILES_SORT, 1);
    }

    /**
     * 设置显示方式
     *
     * @param type 显示方式标记
     * @return
     */
    public static boolean setViewType(int type, Context context) {
        SharedPreferences preferences = getSharedPreferences(context);
        return preferences.edit().putInt(KEY_FILES_VIEW, type).commit();
    }

    /**
     * 返回显示方式标记
     *
     * @return 显示方式标记
     */
    public static int viewType(Context context) {
        SharedPreferences preferences = getSharedPreferences(context);
        // 0 when no view mark has been stored.
        return preferences.getInt(KEY_FILES_VIEW, 0);
    }

    /**
     * 设置新增设置同步标记
     *
     * @param run
     * @return
     */
    public static boolean setNewSettingSync(boolean run, Context context) {
        SharedPreferences preferences = getSharedPreferences(context);
        return preferences.edit().putBoolean(KEY_NEW_SETTING_SYNC, run).commit();
    }

    /**
     * 获取新增设置同步标记
     *
     * @return
     */
    public static boolean isNewSettingSync(Context context) {
        SharedPreferences preferences = getSharedPreferences(context);
        // Reads false until setNewSettingSync stores true.
        return preferences.getBoolean(KEY_NEW_SETTING_SYNC, false);
    }

    /**
     * 设置是否需要同步新增同步引导页
     *
     * @param run
     * @return
     */
    public static boolean setGuideSync(boolean run, Context context) {
        SharedPreferences preferences = getSharedPreferences(context);
        return preferences.edit().putBoolean(KEY_GUIDE_SYNC, run).commit();
    }

    /**
     * 是否需要同步新增同步引导页
     *
     * @return
     */
    public static boolean isGuideSync(Context context) {
        SharedPreferences preferences = getSharedPreferences(context);
        // Reads false until setGuideSync stores true.
        return preferences.getBoolean(KEY_GUIDE_SYNC, false);
    }

    /**
     * 设置是否编辑提醒
     *
     * @param remind
     * @return
     */
    public static boolean setEditRemind(boolean remind, Context context) {
        SharedPreferences preferences = getSharedPreferences(context);
        return preferences.edit().putBoolean(KEY_EDIT_REMIND, remind).commit();
    }

    /**
     * 是否需要编辑提醒
     *
     * @return
     */
    public static boolean isEditRemind(Context context) {
        SharedPreferences preferences = getSharedPreferences(context);
        // Reads false until setEditRemind stores true.
        return preferences.getBoolean(KEY_EDIT_REMIND, false);
    }

    /**
     * 是否需要开启同步
     *
     * @return
     */
    public static boolean isSettingSync(Context context) {
        SharedPreferences preferences = getSharedPreferences(context);
        // Only the two top-level switches KEY_WECHAT and KEY_QQ count here. Per-type switches such
        // as KEY_WECHAT_DOC are ignored, so this is true only when at least one of those two is
        // set.
        boolean wechat = preferences.getBoolean(KEY_WECHAT, false);
        boolean qq = preferences.getBoolean(KEY_QQ, false);
        return wechat || qq;
    }

    /**
     * 设置同步标记
     */
    public static boolean setSettingSync(String type, boolean operation, Context context) {
        SharedPreferences preferences = getSharedPreferences(context);
        // type is used directly as the key, so pass only the flag keys here. Passing a *_LIMIT key
        // would store a boolean where getSettingSyncLimit reads a string.
        return preferences.edit().putBoolean(type, operation).commit();
    }

    /**
     * 是否需要开启同步
     *
     * @return
     */
    public static boolean isSettingSync(String type, Context context) {
        SharedPreferences preferences = getSharedPreferences(context);
        // Any key never set reads as false.
        return preferences.getBoolean(type, false);
    }

    /**
     * 设置同步标范围
     *
     * @param type
     * @param min    最小值
     * @param max    最大值
     * @param context
     * @return
     */
    public static boolean setSettingSyncLimit(String type, int min, int max, Context context) {
        SharedPreferences preferences = getSharedPreferences(context);
        // The two numbers are joined with a hyphen; for example, min 10 and max 50 become "10-50".
        // getSettingSyncLimit splits on the same character.
        String operation = min + "-" + max;
        return preferences.edit().putString(type, operation).commit();
    }

    /**
     * 清除同步范围
     *
     * @param type
     * @param context
     * @return
     */
    public static boolean clearSettingSyncLimit(String type, Context context) {
        SharedPreferences preferences = getSharedPreferences(context);
        // Removing the key makes getSettingSyncLimit return null again, which is how "no range" is
        // represented.
        return preferences.edit().remove(type).commit();
    }

    /**
     * 获取同步标范围
     *
     * @param type
     * @param context
     * @return
     */
    public static int[] getSettingSyncLimit(String type, Context context) {
        SharedPreferences preferences = getSharedPreferences(context);
        // A null default separates a never-set or cleared range from a stored one.
        String operation = preferences.getString(type, null);

        int[] limit = null;
        if (operation != null) {
            String[] array = operation.split("-");
            // "10-50" splits into {"10","50"} and becomes {10, 50}; index 0 is the minimum and
            // index 1 the maximum.
            limit = new int[]{Integer.valueOf(array[0]), Integer.valueOf(array[1])};
        }
        // null when no range is stored, so callers must check before indexing.
        return limit;
    }
}
