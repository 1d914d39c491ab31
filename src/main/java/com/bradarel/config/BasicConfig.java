/*
 * Reads and writes user settings in the private "Setting" preferences file: menu toggles, file
 * list sort and view type, fingerprint switches, and per-app sync switches with optional "min-max"
 * limits. Each setter commits synchronously and returns whether the write succeeded, while each
 * getter supplies its own default when the key has never been written, so defaults differ per
 * setting: true for message notification, open-to-app, CLD and login reminders and the fingerprint
 * guide, false for most others. The WPS default is worked out at read time from installed apps.
 * The public extension keys are the arguments callers give to the key-based methods, which accept
 * any key in the same file.
 */
package com.bradarel.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.bradarel.utils.AppUtils;

public class BasicConfig {
    /*****************************菜单设置************************************/
    private static final String KEY_GUIDE_SYNC = "new_guide_sync"; //启动向导同步开启
    private static final String KEY_NEW_SETTING_SYNC = "new_setting_sync"; //新增版本设置同步
    private static final String KEY_CLD_REMIND = "key_cld_remind"; //CLD提醒
    private static final String KEY_LOGIN_REMIND = "key_login_remind"; //登录提醒
    private static final String KEY_FILES_SORT = "files_sort"; //文件排序
    private static final String KEY_FILES_VIEW = "files_view"; //文件列表展示类型
    /**
     * Public, unlike the other menu keys, and read by setLinksSync and isLinksSync with a default
     * of false.
     */
    public static final String KEY_FILES_LINKS = "key_files_links"; //显示快捷方式
    private static final String KEY_SETTING_MESSAGE = "setting_message"; //新消息通知
    private static final String KEY_SETTING_WIFI = "setting_wifi"; //仅Wifi限制
    private static final String KEY_SETTING_OPEN_TO_APP = "setting_open_to_app"; //打开附件
    private static final String KEY_SETTING_OPEN_WPS = "setting_open_wps"; //使用WPS打开
    private static final String KEY_SECURITY_FINGERPRINT = "security_fingerprint"; //指纹解锁
    private static final String KEY_SECURITY_FINGERPRINT_GUIDE = "security_fingerprint_guide"; //指纹解锁引导
    /*****************************拓展设置************************************/

    public static final String KEY_WECHAT = "key_wechat";
    /**
     * Per-type WeChat sync switches; like the QQ and DingTalk groups below, they are written and
     * read through setSettingSync and isSettingSync(String, Context), which default to false.
     */
    public static final String KEY_WECHAT_DOC = "key_wechat_doc";
    public static final String KEY_WECHAT_DESIGN = "key_wechat_design";
    public static final String KEY_WECHAT_IMAGE = "key_wechat_image";
    public static final String KEY_WECHAT_VOICE = "key_wechat_voice";
    public static final String KEY_WECHAT_VIDEO = "key_wechat_video";
    /**
     * The _LIMIT keys hold a "min-max" string written by setSettingSyncLimit and read back as a
     * two-element int array by getSettingSyncLimit.
     */
    public static final String KEY_WECHAT_DOC_LIMIT = "key_wechat_doc_limit";
    public static final String KEY_WECHAT_DESIGN_LIMIT = "key_wechat_design_limit";
    public static final String KEY_WECHAT_IMAGE_LIMIT = "key_wechat_image_limit";
    public static final String KEY_WECHAT_VOICE_LIMIT = "key_wechat_voice_limit";
    public static final String KEY_WECHAT_VIDEO_LIMIT = "key_wechat_video_limit";

    /**
     * Master switch for QQ sync, one of the three flags that isSettingSync(Context) ORs together.
     */
    public static final String KEY_QQ = "key_qq";
    public static final String KEY_QQ_DOC = "key_qq_doc";
    public static final String KEY_QQ_DESIGN = "key_qq_design";
    public static final String KEY_QQ_IMAGE = "key_qq_image";
    public static final String KEY_QQ_VOICE = "key_qq_voice";
    public static final String KEY_QQ_VIDEO = "key_qq_video";
    public static final String KEY_QQ_DOC_LIMIT = "key_qq_doc_limit";
    public static final String KEY_QQ_DESIGN_LIMIT = "key_qq_design_limit";
    public static final String KEY_QQ_IMAGE_LIMIT = "key_qq_image_limit";
    public static final String KEY_QQ_VOICE_LIMIT = "key_qq_voice_limit";
    public static final String KEY_QQ_VIDEO_LIMIT = "key_qq_video_limit";

    /**
     * Master switch for DingTalk sync, the third flag checked by isSettingSync(Context).
     */
    public static final String KEY_DING_TALK = "key_ding_talk";
    public static final String KEY_DING_TALK_DOC = "key_ding_talk_doc";
    public static final String KEY_DING_TALK_DESIGN = "key_ding_talk_design";
    public static final String KEY_DING_TALK_IMAGE = "key_ding_talk_image";
    public static final String KEY_DING_TALK_VOICE = "key_ding_talk_voice";
    public static final String KEY_DING_TALK_VIDEO = "key_ding_talk_video";
    public static final String KEY_DING_TALK_DOC_LIMIT = "key_ding_talk_doc_limit";
    public static final String KEY_DING_TALK_DESIGN_LIMIT = "key_ding_talk_design_limit";
    public static final String KEY_DING_TALK_IMAGE_LIMIT = "key_ding_talk_image_limit";
    public static final String KEY_DING_TALK_VOICE_LIMIT = "key_ding_talk_voice_limit";
    public static final String KEY_DING_TALK_VIDEO_LIMIT = "key_ding_talk_video_limit";

    private static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences("Setting", Context.MODE_PRIVATE);
    }

    /**
     * Wipes every key in the Setting file, including sync switches and limits, so each getter
     * falls back to its default.
     */
    public static boolean clear(Context context) {
        return getSharedPreferences(context).edit().clear().commit();
    }

    public static boolean setSettingMessage(boolean is, Context context) {
        return getSharedPreferences(context).edit().putBoolean(KEY_SETTING_MESSAGE, is).commit();
    }

    public static boolean isSettingMessage(Context context) {
        // Defaults to true: notifications stay on until explicitly switched off.
        return getSharedPreferences(context).getBoolean(KEY_SETTING_MESSAGE, true);
    }

    public static boolean setSettingWifi(boolean is, Context context) {
        return getSharedPreferences(context).edit().putBoolean(KEY_SETTING_WIFI, is).commit();
    }

    public static boolean isSettingWifi(Context context) {
        // Defaults to false, so there is no Wi-Fi-only limit until it is set.
        return getSharedPreferences(context).getBoolean(KEY_SETTING_WIFI, false);
    }

    public static boolean setOpenToApp(boolean is, Context context) {
        return getSharedPreferences(context).edit().putBoolean(KEY_SETTING_OPEN_TO_APP, is).commit();
    }

    public static boolean isOpenToApp(Context context) {
        return getSharedPreferences(context).getBoolean(KEY_SETTING_OPEN_TO_APP, true);
    }

    public static boolean setOpenWPS(boolean is, Context context) {
        return getSharedPreferences(context).edit().putBoolean(KEY_SETTING_OPEN_WPS, is).commit();
    }

    /**
     * With no stored choice the default is true if either of the two WPS packages is installed; a
     * stored value overrides the installed state. Both package checks still run on every call,
     * even when a value is stored.
     */
    public static boolean isOpenWPS(Context context) {
        SharedPreferences sp = getSharedPreferences(context);
        boolean international = AppUtils.isInstalled(context, "cn.wps.moffice_eng");
        boolean domestic = AppUtils.isInstalled(context, "com.kingsoft.moffice_pro");
        return sp.getBoolean(KEY_SETTING_OPEN_WPS, international || domestic);
    }

    public static boolean setSort(int type, Context context) {
        return getSharedPreferences(context).edit().putInt(KEY_FILES_SORT, type).commit();
    }

    public static int sort(Context context) {
        // 0 is the sort type returned before any sort is saved; the meaning of each int is not
        // defined in this class.
        return getSharedPreferences(context).getInt(KEY_FILES_SORT, 0);
    }

    public static boolean setViewType(int type, Context context) {
        return getSharedPreferences(context).edit().putInt(KEY_FILES_VIEW, type).commit();
    }

    public static int viewType(Context context) {
        return getSharedPreferences(context).getInt(KEY_FILES_VIEW, 0);
    }

    /**
     * 新增版本设置同步
     */
    public static boolean setNewSettingSync(boolean is, Context context) {
        return getSharedPreferences(context).edit().putBoolean(KEY_NEW_SETTING_SYNC, is).commit();
    }

    public static boolean isNewSettingSync(Context context) {
        // Defaults to false until setNewSettingSync stores a value.
        return getSharedPreferences(context).getBoolean(KEY_NEW_SETTING_SYNC, false);
    }

    public static boolean setGuideSync(boolean is, Context context) {
        return getSharedPreferences(context).edit().putBoolean(KEY_GUIDE_SYNC, is).commit();
    }

    public static boolean isGuideSync(Context context) {
        return getSharedPreferences(context).getBoolean(KEY_GUIDE_SYNC, false);
    }

    public static boolean setCLDRemind(boolean is, Context context) {
        return getSharedPreferences(context).edit().putBoolean(KEY_CLD_REMIND, is).commit();
    }

    public static boolean isCLDRemind(Context context) {
        // Defaults to true, so the CLD reminder is on until it is turned off.
        return getSharedPreferences(context).getBoolean(KEY_CLD_REMIND, true);
    }

    public static boolean setLoginRemind(boolean is, Context context) {
        return getSharedPreferences(context).edit().putBoolean(KEY_LOGIN_REMIND, is).commit();
    }

    public static boolean isLoginRemind(Context context) {
        return getSharedPreferences(context).getBoolean(KEY_LOGIN_REMIND, true);
    }

    public static boolean setFingerprint(boolean is, Context context) {
        return getSharedPreferences(context).edit().putBoolean(KEY_SECURITY_FINGERPRINT, is).commit();
    }

    public static boolean isFingerprint(Context context) {
        return getSharedPreferences(context).getBoolean(KEY_SECURITY_FINGERPRINT, false);
    }

    public static boolean setFingerprintGuide(boolean is, Context context) {
        return getSharedPreferences(context).edit().putBoolean(KEY_SECURITY_FINGERPRINT_GUIDE, is).commit();
    }

    public static boolean isFingerprintGuide(Context context) {
        return getSharedPreferences(context).getBoolean(KEY_SECURITY_FINGERPRINT_GUIDE, true);
    }

    /**
     * True when at least one of the WeChat, QQ or DingTalk master switches is on; all three
     * default to false, so a fresh install reports no sync.
     */
    public static boolean isSettingSync(Context context) {
        SharedPreferences sp = getSharedPreferences(context);
        boolean wechat = sp.getBoolean(KEY_WECHAT, false);
        boolean qq = sp.getBoolean(KEY_QQ, false);
        boolean dingTalk = sp.getBoolean(KEY_DING_TALK, false);
        return wechat || qq || dingTalk;
    }

    /**
     * Generic setter that stores the flag under whatever key is given, for use with the public
     * extension keys.
     */
    public static boolean setSettingSync(String key, boolean is, Context context) {
        return getSharedPreferences(context).edit().putBoolean(key, is).commit();
    }

    public static boolean isSettingSync(String key, Context context) {
        return getSharedPreferences(context).getBoolean(key, false);
    }

    public static boolean setSettingSyncLimit(String key, int min, int max, Context context) {
        SharedPreferences sp = getSharedPreferences(context);
        // Min and max are joined by a hyphen, e.g. min 5 and max 20 are stored as "5-20".
        String limit = min + "-" + max;
        return sp.edit().putString(key, limit).commit();
    }

    public static boolean clearSettingSyncLimit(String key, Context context) {
        // Removing the key makes getSettingSyncLimit return null again.
        return getSharedPreferences(context).edit().remove(key).commit();
    }

    public static int[] getSettingSyncLimit(String key, Context context) {
        String limit = getSharedPreferences(context).getString(key, null);
        if (limit == null) return null;
        // Splitting "5-20" on the hyphen gives {"5", "20"}, which is parsed to {5, 20}.
        String[] limits = limit.split("-");
        return new int[]{Integer.valueOf(limits[0]), Integer.valueOf(limits[1])};
    }

    public static boolean setLinksSync(boolean is, Context context) {
        return getSharedPreferences(context).edit().putBoolean(KEY_FILES_LINKS, is).commit();
    }

    public static boolean isLinksSync(Context context) {
        return getSharedPreferences(context).getBoolean(KEY_FILES_LINKS, false);
    }
}
