/*
 * Reads and writes app settings as single preference values. Each setter commits one key
 * synchronously and returns whether the commit succeeded; each getter supplies a fixed default
 * when the key is absent, so nothing needs seeding before first use. language is the one getter
 * that also writes, saving a locale-based choice on its first call, and fontSize picks its default
 * from the device type.
 */
package com.bradarel.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import com.bradarel.Constant;
import com.bradarel.utils.AppUtils;

import java.util.Locale;

/**
 * User settings live in "com.bradarel.setting"; language and font size live in a separate
 * "com.bradarel.style" file, so clear leaves them untouched.
 */
public class BasicSetting {

    // 设置: 接收消息提醒.
    private final static String KEY_SETTING_MESSAGE = "setting_message";
    // 设置: 仅wifi自动上传.
    private final static String KEY_SETTING_WIFI = "setting_wifi";
    // 设置: 文件打开方式.
    private final static String KEY_SETTING_OPEN_MODEL = "setting_open_model";
    // 设置: 文件显示方式.
    private final static String KEY_FILES_VIEW = "files_view";
    // 设置: 忽略备份文件夹(SDCard的备份文件夹).
    private final static String KEY_CLD_IGNORE = "key_cld_ignore";
    // 设置: 登录提醒.
    private final static String KEY_LOGIN_REMIND = "key_login_remind";
    // 设置: 指纹解锁.
    private final static String KEY_SECURITY_FINGERPRINT = "security_fingerprint";
    // 设置: 指纹解锁安全提醒.
    private final static String KEY_SECURITY_FINGERPRINT_GUIDE = "security_fingerprint_guide";

    //SP 历史存储数据
    private final static String key_timestamp_mine = "clear_timestamp_mine";
    /**
     * Both timestamps are stored as longs in the setting file.
     */
    private final static String key_timestamp_colleague = "clear_timestamp_colleague";

    //Preferences  Style
    private final static String LANGUAGE = "language";
    /**
     * Holds a float; fontSize falls back to a device-dependent default while it is absent.
     */
    private final static String KEY_FONT_SIZE = "font_size";

    private static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences("com.bradarel.setting", Context.MODE_PRIVATE);
    }

    private static SharedPreferences getSharedPreferences_Style(Context context) {
        return context.getSharedPreferences("com.bradarel.style", Context.MODE_PRIVATE);
    }

    public static boolean clear(Context context) {
        // Only the setting file is wiped; afterwards the getters return their defaults again, for
        // example isSettingMessage reads true.
        return getSharedPreferences(context).edit().clear().commit();
    }

    public static boolean setSettingMessage(boolean isPush, Context context) {
        return getSharedPreferences(context).edit().putBoolean(KEY_SETTING_MESSAGE, isPush).commit();
    }

    public static boolean isSettingMessage(Context context) {
        // An absent key reads as true, unlike the wifi flag below, which reads as false.
        return getSharedPreferences(context).getBoolean(KEY_SETTING_MESSAGE, true);
    }

    public static boolean setSettingWifi(boolean isWifi, Context context) {
        return getSharedPreferences(context).edit().putBoolean(KEY_SETTING_WIFI, isWifi).commit();
    }

    public static boolean isSettingWifi(Context context) {
        return getSharedPreferences(context).getBoolean(KEY_SETTING_WIFI, false);
    }

    public static boolean setOpenModel(int model, Context context) {
        return getSharedPreferences(context).edit().putInt(KEY_SETTING_OPEN_MODEL, model).commit();
    }

    public static int openModel(Context context) {
        // An absent key gives 1, while viewType below defaults to 0.
        return getSharedPreferences(context).getInt(KEY_SETTING_OPEN_MODEL, 1);
    }

    public static boolean setViewType(int type, Context context) {
        return getSharedPreferences(context).edit().putInt(KEY_FILES_VIEW, type).commit();
    }

    public static int viewType(Context context) {
        // An absent view type reads as 0.
        return getSharedPreferences(context).getInt(KEY_FILES_VIEW, 0);
    }

    /**
     * Writing overload of dmcd; the reading one below defaults to false.
     */
    public static boolean dmcd(boolean ignore, Context context) {
        return getSharedPreferences(context).edit().putBoolean(KEY_CLD_IGNORE, ignore).commit();
    }

    public static boolean dmcd(Context context) {
        return getSharedPreferences(context).getBoolean(KEY_CLD_IGNORE, false);
    }

    public static boolean setLoginRemind(boolean isPush, Context context) {
        return getSharedPreferences(context).edit().putBoolean(KEY_LOGIN_REMIND, isPush).commit();
    }

    public static boolean isLoginRemind(Context context) {
        // Defaults to true, like the message setting.
        return getSharedPreferences(context).getBoolean(KEY_LOGIN_REMIND, true);
    }

    public static boolean setFingerprint(boolean fingerprint, Context context) {
        return getSharedPreferences(context).edit().putBoolean(KEY_SECURITY_FINGERPRINT, fingerprint).commit();
    }

    public static boolean isFingerprint(Context context) {
        // Fingerprint unlock reads as off until enabled, while its guide flag defaults to true.
        return getSharedPreferences(context).getBoolean(KEY_SECURITY_FINGERPRINT, false);
    }

    public static boolean setFingerprintGuide(boolean guide, Context context) {
        return getSharedPreferences(context).edit().putBoolean(KEY_SECURITY_FINGERPRINT_GUIDE, guide).commit();
    }

    public static boolean isFingerprintGuide(Context context) {
        return getSharedPreferences(context).getBoolean(KEY_SECURITY_FINGERPRINT_GUIDE, true);
    }

    public static boolean setTimestampByMine(long timestamp, Context context) {
        return getSharedPreferences(context).edit().putLong(key_timestamp_mine, timestamp).commit();
    }

    public static long getTimestampByMine(Context context) {
        // 0 doubles as never set, so a stored 0 looks the same as no value.
        return getSharedPreferences(context).getLong(key_timestamp_mine, 0L);
    }

    public static boolean setTimestampByColleague(long timestamp, Context context) {
        return getSharedPreferences(context).edit().putLong(key_timestamp_colleague, timestamp).commit();
    }

    public static long getTimestampByColleague(Context context) {
        return getSharedPreferences(context).getLong(key_timestamp_colleague, 0L);
    }

    public static boolean setLanguage(String language,Context context) {
        // Writes the style file directly; language() calls this only when no value was saved.
        return getSharedPreferences_Style(context).edit().putString(LANGUAGE, language).commit();
    }

    public static String language(Context context) {
        // The first call with nothing saved derives a value and persists it, so later calls keep
        // that value even if the device locale changes.
        String language = getSharedPreferences_Style(context).getString(LANGUAGE, null);
        if( language==null ){
            // Only a default locale whose language is exactly "en" gives en_US; any other, for
            // example "fr" or "zh", gives zh_CN.
            if ("en".equals(Locale.getDefault().getLanguage())){
                language = "en_US";
            }else {
                language = "zh_CN";
            }
            setLanguage(language,context);
        }
        return language;
    }

    public static boolean setFontSize(float size,Context context) {
        return getSharedPreferences_Style(context).edit().putFloat(KEY_FONT_SIZE, size).commit();
    }
    public static float fontSize(Context context) {
        // 默认字号
        float size = Constant.Font.SIZE[AppUtils.isPad(context) ? 2 : 1];
        // size comes from index 2 on a pad and 1 otherwise, so Constant.Font.SIZE needs at least
        // three entries; unlike language, this default is never saved.
        return getSharedPreferences_Style(context).getFloat(KEY_FONT_SIZE, size);
    }
}
