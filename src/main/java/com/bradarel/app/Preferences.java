/*
 * Keeps the app's settings, login data, server list and connection records in Android
 * SharedPreferences. The data is split across four nested holders: Sync, Basic, Auth and Connect.
 * Each holder opens its own preferences file, whose name comes from Cache, and every accessor
 * looks that file up again on each call instead of holding a reference. Lists and maps are stored
 * as JSON through Json. Login status, access tokens, account records, the server list, the
 * connection list and server settings also pass through SafetyUtils.encodeRC4String on write, and
 * their readers decode only when the stored text fails Json.check. Many Auth and Connect lookups
 * are keyed by the current server code from Connect.code, so setCode has to run before those
 * lookups return per-server results.
 */
package com.bradarel.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bradarel.Constant;
import com.bradarel.R;
import com.bradarel.core.http.ConnectInfo;
import com.bradarel.core.http.Json;
import com.bradarel.core.http.NetWorkValidator;
import com.bradarel.core.http.ServerInfo;
import com.bradarel.model.ExchangePreLaunchResult;
import com.bradarel.model.LoginBiz;
import com.bradarel.model.LoginStatus;
import com.bradarel.model.OpenFileInfo;
import com.bradarel.model.Settings;
import com.bradarel.model.im.JwtInfo;
import com.bradarel.model.im.PushUnreadInfo;
import com.bradarel.utils.AppUtils;
import com.bradarel.utils.SafetyUtils;
import com.bradarel.utils.SettingsUtils;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Properties;

/**
 * Has no instance state: every member is static, and the nested holders share the key constants
 * and default values declared at this level.
 */
public class Preferences {
    /**
     * Used as the log tag by Connect's resource readers when loading the raw server properties
     * throws.
     */
    private static final String TAG = Preferences.class.getName();
    /**
     * Being null, this default makes a missing string key read back as null, which callers such as
     * getSettingSyncLimit, getLanguage and the JSON readers test for before parsing.
     */
    private static final String default_string = null;
    private static final int default_int = 0;
    /**
     * Zero here is a marker as well as a default: getServer(long) treats it as "the current server
     * by code", and getServerId returns it for the current or mirrored server.
     */
    private static final long default_long = 0;

    /**
     * 服务器存储密钥
     */
    private static final String key_connect_servers = "FA02F9D509F41573";
    /**
     * 已连接服务器存储密钥
     */
    private static final String key_connect_code = "5D5D4C91047B3B50";
    /**
     * 已连接服务器连接地址
     */
    private static final String key_connect_connect = "3C607C7C7165925A";
    /**
     * 服务器配置
     */
    private static final String key_connect_setting = "DFA8EF34CA5131D2";
    /**
     * 无线MAC地址
     */
    private static final String key_connect_wifi_mac = "3A05A0418FF8AD96";
    /**
     * 远程IP地址
     */
    private static final String key_connect_remote_ip = "03CFB453DF12D9C7";
    /**
     * 连接的服务器DNS
     */
    private static final String key_connect_network_dns = "44F2CE0E353D7945";

    /**
     * 第三方授权CAS客户端密钥
     */
    private static final String key_auth_cas = "041084E5F98BB514";
    /**
     * 登录数据
     */
    private static final String key_auth_status = "564AABB19D44FE32";
    /**
     * 登录令牌
     */
    private static final String key_auth_access_token = "74F1539554591264";
    /**
     * 登录用户
     */
    private static final String key_auth_access_user = "E01CD5A596E262E7";
    /**
     * 即时通讯
     */
    private static final String key_auth_im_token = "C54BB351E4542D46";
    /**
     * 推送SocketId
     */
    private static final String key_auth_socket_token = "5A7DB422723D0A83";

    /**
     * 存储字体大小
     */
    private static final String key_basic_font_size = "font_size";
    /**
     * 存储语言
     */
    private static final String key_basic_language = "language";
    /**
     * 通知消息
     */
    private static final String key_basic_im_unread_list = "im_unread_list";
    /**
     * 通知消息开关密钥
     */
    private static final String key_basic_notification_enabled = "notification_enabled";
    /**
     * 监听
     */
    private static final String key_basic_worker = "worker";
    /**
     * 文件列表显示模式
     */
    private static final String key_basic_file_list_view = "file_list_view";
    /**
     * 文件打开编辑模式
     */
    private static final String key_basic_file_open_model = "file_open_model";
    /**
     * 云盘忽略提示
     */
    private static final String key_basic_cld_ignore_remind = "cld_ignore_remind";
    /**
     * 登录提醒
     */
    private static final String key_basic_login_remind = "login_remind";
    /**
     * 指纹登录
     */
    private static final String key_basic_security_fingerprint = "security_fingerprint";
    /**
     * 屏幕方向
     */
    private static final String key_basic_orientation = "screen_orientation";
    /**
     * 文件编辑器文件
     */
    private static final String key_basic_file_edit = "file_edit_List";
    /**
     * 文件兑换
     */
    private static final String key_basic_exchange_list = "exchange_list";
    /**
     * 辅助配置
     */
    private static final String key_basic_assist_config = "assist_config";

    /**
     * 同步设置key
     */
    public static final String key_sync_dir = "sync_dir";
    /**
     * These public names are passed by callers as the type argument of the Sync methods, so each
     * string is itself the preference key inside the sync file.
     */
    public static final String key_sync_wechat = "sync_wechat";
    public static final String key_sync_qq = "sync_qq";
    public static final String key_sync_ding_talk = "sync_ding_talk";
    /**
     * The plain names and their _limit partners are separate keys. A key written through
     * setSettingSyncLimit holds a string, so reading that same key through isSettingSync or
     * isSettingLimit would make SharedPreferences throw a ClassCastException.
     */
    public static final String key_sync_media = "media";
    public static final String key_sync_doc = "doc";
    public static final String key_sync_design = "design";
    /**
     * Holds a JSON array of path strings that setSyncFilePath appends to and getSyncFileList reads
     * back.
     */
    public static final String key_sync_data = "sync_data_list";
    public static final String key_sync_media_limit = "media_limit";
    public static final String key_sync_doc_limit = "doc_limit";
    public static final String key_sync_design_limit = "design_limit";
    public static final String key_sync_image = "image";
    public static final String key_sync_image_limit = "image_limit";
    /**
     * Directory path written by setSettingSyncDir; it reads as null until one is saved.
     */
    public static final String key_sync_dir_path = "sync_dir_path";
    /**
     * Status string for setSyncStatus; writing null through putString removes the key, so
     * getSyncStatus then returns null.
     */
    public static final String key_sync_running = "key_sync_running";

    /**
     * Stores local file sync toggles, per-type limits, the chosen sync directory, the list of
     * synced paths and a running status, all in the file named by Cache.getPreferencesSyncName.
     */
    public static final class Sync {
        /**
         * The file name is resolved through Cache with the context on every call; nothing in Sync
         * keeps the SharedPreferences instance between calls.
         */
        private static SharedPreferences getSharedPreferences(@NonNull Context context) {
            String name = Cache.getPreferencesSyncName(context);
            return context.getSharedPreferences(name, Context.MODE_PRIVATE);
        }

        /**
         * 清除配置信息
         */
        public static void clear(@NonNull Context context) {
            // apply clears the in-memory values at once and writes the file in the background, so
            // reads right after this call already see an empty store.
            SharedPreferences preferences = getSharedPreferences(context);
            preferences.edit().clear().apply();
        }

        /**
         * 本地文件同步是否开启
         */
        public static boolean isSettingSync(@NonNull Context context) {
            SharedPreferences preferences = getSharedPreferences(context);
            // The || chain returns true as soon as any one of these four toggles is set. The other
            // type keys, such as media, doc, design and image, never count toward this answer.
            return preferences.getBoolean(Preferences.key_sync_dir, false) ||
                    preferences.getBoolean(Preferences.key_sync_wechat, false) ||
                    preferences.getBoolean(Preferences.key_sync_qq, false) ||
                    preferences.getBoolean(Preferences.key_sync_ding_talk, false);
        }

        /**
         * Reads a single toggle by the key the caller passes; a key that was never written counts
         * as off.
         */
        public static boolean isSettingSync(@NonNull String type, @NonNull Context context) {
            SharedPreferences preferences = getSharedPreferences(context);
            return preferences.getBoolean(type, false);
        }

        /**
         * Defaults to true, so a limit flag that was never written counts as limited until it is
         * explicitly set to false.
         */
        public static boolean isSettingLimit(@NonNull String type, @NonNull Context context) {
            SharedPreferences preferences = getSharedPreferences(context);
            return preferences.getBoolean(type, true);
        }

        /**
         * Uses commit, unlike most setters here, so the calling thread blocks until the toggle
         * reaches disk; the success flag it returns is discarded.
         */
        public static void setSettingSync(@NonNull String type, boolean sync, @NonNull Context context) {
            SharedPreferences preferences = getSharedPreferences(context);
            preferences.edit().putBoolean(type, sync).commit();
        }

        public static void setSettingSyncDir(@NonNull String path, @NonNull Context context) {
            SharedPreferences preferences = getSharedPreferences(context);
            preferences.edit().putString(key_sync_dir_path, path).apply();
        }

        public static String getSettingSyncDir(@NonNull Context context) {
            SharedPreferences preferences = getSharedPreferences(context);
            return preferences.getString(key_sync_dir_path, default_string);
        }

        public static void setSettingSyncLimit(@NonNull String type, int down, int up, @NonNull Context context) {
            SharedPreferences preferences = getSharedPreferences(context);
            // The pair is packed as "down-up", so down 10 and up 200 are stored as "10-200" under
            // the caller's key.
            String value = down + "-" + up;
            preferences.edit().putString(type, value).apply();
        }

        public static void clearSettingSyncLimit(@NonNull String type, @NonNull Context context) {
            SharedPreferences preferences = getSharedPreferences(context);
            preferences.edit().remove(type).apply();
        }

        /**
         * Returns null when the key was never written or was removed by clearSettingSyncLimit;
         * otherwise it returns a two-element array with down first.
         */
        public static int[] getSettingSyncLimit(@NonNull String type, @NonNull Context context) {
            SharedPreferences preferences = getSharedPreferences(context);
            String value = preferences.getString(type, Preferences.default_string);
            if (value == null) {
                return null;
            }
            // Reverses the packing in setSettingSyncLimit: "10-200" splits into ["10", "200"], and
            // the method returns {10, 200}.
            String[] array = value.split("-");
            return new int[]{
                    Integer.parseInt(array[0]),
                    Integer.parseInt(array[1])
            };
        }

        /**
         * Synchronized on Sync.class so that the read, append and rewrite steps of two calls in
         * this process cannot interleave and lose a path. Duplicates are not filtered, so adding
         * the same path twice stores it twice.
         */
        public static synchronized void setSyncFilePath(@NonNull String path, @NonNull Context context) {
            SharedPreferences preferences = getSharedPreferences(context);
            String value = preferences.getString(key_sync_data, default_string);
            ArrayList<String> pathList = new ArrayList<>();
            Type type = new TypeToken<ArrayList<String>>() {
            }.getType();
            // When nothing is stored, or the stored text fails Json.check, the list starts empty,
            // so the first call writes a one-element array.
            if (Json.check(value)) {
                pathList.addAll(Json.fromJson(value, type));
            }
            pathList.add(path);
            value = Json.toJson(pathList);
            preferences.edit().putString(key_sync_data, value).apply();
        }

        /**
         * Each call parses a new list from the stored JSON, so changes the caller makes to it are
         * not saved unless written back through setSyncFilePath.
         */
        public static synchronized ArrayList<String> getSyncFileList(@NonNull Context context) {
            SharedPreferences preferences = getSharedPreferences(context);
            String content = preferences.getString(key_sync_data, default_string);
            Type type = new TypeToken<ArrayList<String>>() {
            }.getType();
            if (Json.check(content)) {
                return Json.fromJson(content, type);
            }
            return new ArrayList<>();
        }

        /**
         * Synchronized with getSyncStatus on Sync.class; passing null deletes the stored status
         * instead of saving an empty value.
         */
        public static synchronized void setSyncStatus(@Nullable String status, @NonNull Context context) {
            SharedPreferences preferences = getSharedPreferences(context);
            preferences.edit().putString(key_sync_running, status).apply();
        }

        public static synchronized String getSyncStatus(@NonNull Context context) {
            SharedPreferences preferences = getSharedPreferences(context);
            return preferences.getString(key_sync_running, default_string);
        }
    }

    /**
     * Holds UI and behaviour settings in the file named by Cache.getPreferencesSettingName.
     * Language and font size live in a second file from Cache.getPreferencesStyleName, so
     * Basic.clear leaves those two untouched.
     */
    public static final class Basic {
        private static SharedPreferences getSharedPreferences(@NonNull Context context) {
            String name = Cache.getPreferencesSettingName(context);
            return context.getSharedPreferences(name, Context.MODE_PRIVATE);
        }

        private static SharedPreferences getStyleSharedPreferences(@NonNull Context context) {
            String name = Cache.getPreferencesStyleName(context);
            return context.getSharedPreferences(name, Context.MODE_PRIVATE);
        }

        /**
         * 清除配置信息
         */
        public static boolean clear(@NonNull Context context) {
            // Uses commit and returns whether the write succeeded. Only the settings file is
            // wiped; the style file with language and font size is kept.
            SharedPreferences preferences = getSharedPreferences(context);
            return preferences.edit().clear().commit();
        }

        /**
         * 设置是否开启通知消息
         */
        public static void setNotificationEnabled(boolean enabled, @NonNull Context context) {
            SharedPreferences preferences = getSharedPreferences(context);
            preferences.edit().putBoolean(key_basic_notification_enabled, enabled).apply();
        }

        /**
         * Defaults to true, so notifications count as enabled until setNotificationEnabled(false)
         * is called.
         */
        public static boolean isNotificationEnabled(@NonNull Context context) {
            SharedPreferences preferences = getSharedPreferences(context);
            return preferences.getBoolean(key_basic_notification_enabled, true);
        }

        /**
         * 设置监听
         */
        public static void setWorker(@NonNull String key, @NonNull String value, @NonNull Context context) {
            // Rewrites the whole map on each call: a stored {"a":"1"} followed by setWorker("b",
            // "2") saves {"a":"1","b":"2"}, and calling setWorker("a", "3") then replaces the
            // value for "a".
            SharedPreferences preferences = getSharedPreferences(context);
            HashMap<String, String> map = getWorker(context);
            map.put(key, value);
            value = Json.toJson(map);
            preferences.edit().putString(key_basic_worker, value).apply();
        }

        /**
         * 移除监听
         */
        public static void removeWorker(@NonNull String key, @NonNull Context context) {
            // Removing a key that is not present still writes the unchanged map back.
            SharedPreferences preferences = getSharedPreferences(context);
            HashMap<String, String> map = getWorker(context);
            map.remove(key);
            String value = Json.toJson(map);
            preferences.edit().putString(key_basic_worker, value).apply();
        }

        /**
         * 获取监听
         */
        public static HashMap<String, String> getWorker(@NonNull Context context) {
            SharedPreferences preferences = getSharedPreferences(context);
            String value = preferences.getString(key_basic_worker, default_string);
            // A missing value, or one that Json.isNotJson rejects, yields a new empty map, so
            // callers always get a map they can modify.
            if (Json.isNotJson(value)) {
                return new HashMap<>();
            }
            return Json.fromJson(value, new TypeToken<HashMap<String, String>>() {
            }.getType());
        }

        /**
         * 设置文件打开模式
         */
        public static void setFileOpenModel(int model, @NonNull Context context) {
            SharedPreferences preferences = getSharedPreferences(context);
            preferences.edit().putInt(key_basic_file_open_model, model).apply();
        }

        /**
         * 获取文件打开模式
         */
        public static int getFileOpenModel(@NonNull Context context) {
            SharedPreferences preferences = getSharedPreferences(context);
            // While SettingsUtils.isDisabledDownload is true this returns mode 0 whatever was
            // saved. The stored mode is left in place, so it comes back once downloads are allowed
            // again.
            if (SettingsUtils.isDisabledDownload(context)) {
                return 0;
            }
            return preferences.getInt(key_basic_file_open_model, 0);
        }

        /**
         * 设置文件列表显示风格
         */
        public static void setListViewType(int model, @NonNull Context context) {
            SharedPreferences preferences = getSharedPreferences(context);
            preferences.edit().putInt(key_basic_file_list_view, model).apply();
        }

        /**
         * 获取文件列表显示风格（网格、列表）
         */
        public static int getListViewType(@NonNull Context context) {
            SharedPreferences preferences = getSharedPreferences(context);
            // Defaults to 0 when no style has been chosen.
            return preferences.getInt(key_basic_file_list_view, 0);
        }

        /**
         * 设置是否忽略云盘提示信息
         */
        public static void setIgnoreCldRemind(boolean ignore, @NonNull Context context) {
            SharedPreferences preferences = getSharedPreferences(context);
            preferences.edit().putBoolean(key_basic_cld_ignore_remind, ignore).apply();
        }

        public static boolean isIgnoreCldRemind(@NonNull Context context) {
            SharedPreferences preferences = getSharedPreferences(context);
            // Defaults to false, so the cloud reminder is shown until the user asks to ignore it.
            return preferences.getBoolean(key_basic_cld_ignore_remind, false);
        }

        public static void setLoginRemind(boolean remind, @NonNull Context context) {
            SharedPreferences preferences = getSharedPreferences(context);
            preferences.edit().putBoolean(key_basic_login_remind, remind).apply();
        }

        public static boolean isLoginRemind(@NonNull Context context) {
            SharedPreferences preferences = getSharedPreferences(context);
            // Defaults to true, so the login reminder is on until setLoginRemind(false) is stored.
            return preferences.getBoolean(key_basic_login_remind, true);
        }

        public static void setFingerprint(boolean enabled, @NonNull Context context) {
            SharedPreferences preferences = getSharedPreferences(context);
            preferences.edit().putBoolean(key_basic_security_fingerprint, enabled).apply();
        }

        public static boolean isFingerprint(@NonNull Context context) {
            SharedPreferences preferences = getSharedPreferences(context);
            // Defaults to false; fingerprint login stays off until explicitly enabled.
            return preferences.getBoolean(key_basic_security_fingerprint, false);
        }

        /**
         * 设置语言
         *
         * @param language 中文：zh_CN，英文：en_US
         */
        public static void setLanguage(@Nullable String language, @NonNull Context context) {
            // Writes to the style file; passing null removes the key, so the next getLanguage call
            // derives the language from the locale again.
            SharedPreferences preferences = getStyleSharedPreferences(context);
            preferences.edit().putString(key_basic_language, language).apply();
        }

        public static String getLanguage(@NonNull Context context) {
            SharedPreferences preferences = getStyleSharedPreferences(context);
            String language = preferences.getString(key_basic_language, default_string);
            // The first read with nothing stored picks "en_US" when the device's default locale
            // language is "en" and "zh_CN" for every other language, then saves that choice. For
            // example, a device set to French gets "zh_CN". Because the choice is persisted, later
            // locale changes no longer affect the result.
            if (language == null) {
                if ("en".equals(Locale.getDefault().getLanguage())) {
                    setLanguage("en_US", context);
                    language = "en_US";
                } else {
                    setLanguage("zh_CN", context);
                    language = "zh_CN";
                }
            }
            return language;
        }

        /**
         * 设置字体大小
         */
        public static void setFontSize(float value, @NonNull Context context) {
            SharedPreferences preferences = getStyleSharedPreferences(context);
            preferences.edit().putFloat(key_basic_font_size, value).apply();
        }

        public static float getFontSize(@NonNull Context context) {
            // Tablets, as judged by AppUtils.isPad, default to Constant.Font.SIZE[2] and other
            // devices to SIZE[1]; any size saved through setFontSize takes precedence over both.
            float defValue = AppUtils.isPad(context) ? Constant.Font.SIZE[2] : Constant.Font.SIZE[1];
            SharedPreferences preferences = getStyleSharedPreferences(context);
            return preferences.getFloat(key_basic_font_size, defValue);
        }

        public static void setOrientation(@NonNull Context context, int orientation) {
            SharedPreferences preferences = getSharedPreferences(context);
            preferences.edit().putInt(key_basic_orientation, orientation).apply();
        }

        /**
         * Tablets default to SCREEN_ORIENTATION_USER, which follows the user's rotation setting,
         * and phones default to portrait. The value sits in the settings file, so Basic.clear
         * resets it to these defaults.
         */
        public static int getOrientation(@NonNull Context context) {
            SharedPreferences preferences = getSharedPreferences(context);
            if (AppUtils.isPad(context)) {
                return preferences.getInt(key_basic_orientation, ActivityInfo.SCREEN_ORIENTATION_USER);
            }
            return preferences.getInt(key_basic_orientation, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        public static void setAssistConfig(@NonNull String json, @NonNull Context context) {
            SharedPreferences preferences = getSharedPreferences(context);
            // Stores the caller's string exactly as given; nothing here checks that it is JSON.
            preferences.edit().putString(key_basic_assist_config, json).apply();
        }

        @Nullable
        public static String getAssistConfig(@NonNull Context context) {
            SharedPreferences preferences = getSharedPreferences(context);
            return preferences.getString(key_basic_assist_config, default_string);
        }

        /**
         * Keeps at most one entry per (code, fileId) pair. It copies every other entry, then
         * appends the new one at the end. For example, a list [(s1, 5), (s1, 7)] followed by
         * setFileEditing for (s1, 5) becomes [(s1, 7), (s1, 5)] with the new observer and lock
         * ids.
         */
        public static synchronized void setFileEditing(@NonNull String code, long fileId,
                                                       @NonNull String observerId,
                                                       @NonNull String lockId, @NonNull Context context) {
            ArrayList<OpenFileInfo.EditorInfo> list = getFileEditingList(context);
            ArrayList<OpenFileInfo.EditorInfo> editorList = new ArrayList<>();
            for (OpenFileInfo.EditorInfo editor : list) {
                if (editor.code.equals(code) && editor.fileId == fileId) {
                    continue;
                }
                editorList.add(editor);
            }
            OpenFileInfo.EditorInfo editor = new OpenFileInfo.EditorInfo();
            editor.code = code;
            editor.fileId = fileId;
            editor.observerId = observerId;
            editor.lockId = lockId;
            editorList.add(editor);

            String model = Json.toJson(editorList);
            SharedPreferences preferences = getSharedPreferences(context);
            preferences.edit().putString(key_basic_file_edit, model).apply();
        }

        /**
         * Uses the same filter as setFileEditing but appends nothing. When no entry matches, the
         * same list is written back unchanged.
         */
        public static synchronized void removeFileEditing(String code, long fileId, @NonNull Context context) {
            ArrayList<OpenFileInfo.EditorInfo> list = getFileEditingList(context);
            ArrayList<OpenFileInfo.EditorInfo> editorList = new ArrayList<>();
            for (OpenFileInfo.EditorInfo editor : list) {
                if (editor.code.equals(code) && editor.fileId == fileId) {
                    continue;
                }
                editorList.add(editor);
            }
            String model = Json.toJson(editorList);
            SharedPreferences preferences = getSharedPreferences(context);
            preferences.edit().putString(key_basic_file_edit, model).apply();
        }

        /**
         * Returns the first entry with a matching code and fileId, or null when the file is not
         * recorded as being edited.
         */
        public static OpenFileInfo.EditorInfo getFileEditing(String code, long fileId,
                                                             @NonNull Context context) {
            ArrayList<OpenFileInfo.EditorInfo> list = getFileEditingList(context);
            for (OpenFileInfo.EditorInfo editor : list) {
                if (editor.code.equals(code) && editor.fileId == fileId) {
                    return editor;
                }
            }
            return null;
        }

        /**
         * Returns an empty list when nothing is stored or the value fails Json.check, so the loops
         * in the methods above always have a list to walk.
         */
        public static ArrayList<OpenFileInfo.EditorInfo> getFileEditingList(@NonNull Context context) {
            SharedPreferences preferences = getSharedPreferences(context);
            String value = preferences.getString(key_basic_file_edit, default_string);
            if (Json.check(value)) {
                return Json.fromJson(value,
                        new TypeToken<ArrayList<OpenFileInfo.EditorInfo>>() {
                        }.getType());
            }
            return new ArrayList<>();
        }

        /**
         * Replaces the whole stored list with the caller's list; nothing is merged with what was
         * there before.
         */
        public static synchronized void setImUnreadList(@NonNull ArrayList<PushUnreadInfo> unreads, @NonNull Context context) {
            SharedPreferences preferences = getSharedPreferences(context);
            String value = Json.toJson(unreads);
            preferences.edit().putString(key_basic_im_unread_list, value).apply();
        }

        /**
         * Finds the first entry whose pushType equals type and whose id equals id, collects its
         * unread strings, deletes that entry and saves the rest. The loop breaks right after
         * remove, so the for-each never continues over the list it just changed, which would
         * otherwise throw ConcurrentModificationException.
         */
        public static synchronized ArrayList<String> removeAndGetImUnreadList(String type, long id,
                                                                              @NonNull Context context) {
            ArrayList<String> msgList = new ArrayList<>();
            ArrayList<PushUnreadInfo> unreadList = getImUnreadList(context);
            for (PushUnreadInfo unread : unreadList) {
                if (unread.pushType.equals(type) && unread.id == id) {
                    if (unread.unread != null) {
                        msgList.addAll(unread.unread);
                    }
                    unreadList.remove(unread);
                    break;
                }
            }
            // When nothing is left, the key is removed instead of storing "[]", so the next
            // getImUnreadList call takes its missing-value path and returns an empty list.
            if (unreadList.isEmpty()) {
                SharedPreferences preferences = getSharedPreferences(context);
                preferences.edit().remove(key_basic_im_unread_list).apply();
            } else {
                String value = Json.toJson(new ArrayList<>(unreadList));
                SharedPreferences preferences = getSharedPreferences(context);
                preferences.edit().putString(key_basic_im_unread_list, value).apply();
            }
            // When no entry matches, the returned list is empty and the stored list is written
            // back unchanged.
            return msgList;
        }

        public static synchronized ArrayList<PushUnreadInfo> getImUnreadList(@NonNull Context context) {
            SharedPreferences preferences = getSharedPreferences(context);
            String value = preferences.getString(key_basic_im_unread_list, default_string);
            if (Json.check(value)) {
                return Json.fromJson(value, new TypeToken<ArrayList<PushUnreadInfo>>() {
                }.getType());
            }
            return new ArrayList<>();
        }

        /**
         * Keeps one result per code, and the newest one wins. Because the list is rebuilt from
         * HashMap values, the stored order follows hash order, not the order in which results were
         * added.
         */
        public static synchronized void setExchangeList(ExchangePreLaunchResult result, @NonNull Context context) {
            ArrayList<ExchangePreLaunchResult> exchangeList = getExchangeList(context);
            HashMap<String, ExchangePreLaunchResult> exchangeMap = new HashMap<>();
            for (ExchangePreLaunchResult exchange : exchangeList) {
                exchangeMap.put(exchange.code, exchange);
            }
            exchangeMap.put(result.code, result);

            String value = Json.toJson(new ArrayList<>(exchangeMap.values()));
            SharedPreferences preferences = getSharedPreferences(context);
            preferences.edit().putString(key_basic_exchange_list, value).apply();
        }

        /**
         * Returns an empty list when nothing is stored or the text fails Json.check.
         */
        public static synchronized ArrayList<ExchangePreLaunchResult> getExchangeList(@NonNull Context context) {
            SharedPreferences preferences = getSharedPreferences(context);
            String value = preferences.getString(key_basic_exchange_list, default_string);
            if (Json.check(value)) {
                return Json.fromJson(value, new TypeToken<ArrayList<ExchangePreLaunchResult>>() {
                }.getType());
            }
            return new ArrayList<>();
        }
    }

    /**
     * Holds login status, per-server access tokens and account records, the CAS key, the IM token
     * and socket tokens, all in the file named by Cache.getPreferencesAuthorizationName, which
     * needs no context.
     */
    public static final class Auth {
        private static SharedPreferences getSharedPreferences(@NonNull Context context) {
            String name = Cache.getPreferencesAuthorizationName();
            return context.getSharedPreferences(name, Context.MODE_PRIVATE);
        }

        /**
         * 清除登录数据
         */
        public static boolean clear(@NonNull Context context) {
            // Wipes every auth entry at once, including the CAS key, IM token and socket tokens;
            // commit makes the call block and report success.
            SharedPreferences preferences = getSharedPreferences(context);
            return preferences.edit().clear().commit();
        }

        /**
         * Does nothing when no status is stored. For an sso status the whole auth file is cleared.
         * Otherwise only login is set to false and the rest of the status is kept, after which
         * isNotLogged returns true.
         */
        public static void close(@NonNull Context context) {
            LoginStatus status = getLoginStatus(context);
            if (status == null) {
                return;
            }
            if (status.sso) {
                clear(context);
            } else {
                status.login = false;
                setLoginStatus(status, context);
            }
        }

        /**
         * 设置登录数据
         *
         * @param status 状态
         */
        public static void setLoginStatus(LoginStatus status, @NonNull Context context) {
            SharedPreferences preferences = getSharedPreferences(context);
            String content = Json.toJson(status);
            // The status is serialized to JSON first and then passed through
            // SafetyUtils.encodeRC4String, so the stored text is not plain JSON.
            content = SafetyUtils.encodeRC4String(content);
            preferences.edit().putString(key_auth_status, content).apply();
        }

        /**
         * 获取登录
         *
         * @return 信息
         */
        public static LoginStatus getLoginStatus(@NonNull Context context) {
            SharedPreferences preferences = getSharedPreferences(context);
            String content = preferences.getString(key_auth_status, default_string);
            // Text that already passes Json.check is used as is. Anything else goes through
            // decodeRC4String first, so both plain and encoded values can be loaded.
            if (!Json.check(content)) {
                content = SafetyUtils.decodeRC4String(content);
            }
            // Returns null when the text still fails Json.check after decoding.
            if (Json.check(content)) {
                return Json.fromJson(content, LoginStatus.class);
            }
            return null;
        }

        /**
         * 获取登录
         *
         * @param code 服务器
         * @return 信息
         */
        public static LoginStatus getLoginStatus(String code, @NonNull Context context) {
            // Sets password on the newly parsed status to the access token stored for code, or to
            // null when there is none. The stored status is not changed unless the caller saves
            // this object.
            LoginStatus status = getLoginStatus(context);
            if (status == null) {
                return null;
            }
            status.password = getAccessToken(code, context);
            return status;
        }

        /**
         * Returns true both when no status is stored and when the stored status has login set to
         * false.
         */
        public static boolean isNotLogged(@NonNull Context context) {
            LoginStatus status = getLoginStatus(context);
            if (status == null) {
                return true;
            }
            return !status.login;
        }

        /**
         * Deletes the token list and the account list for every server in a single edit.
         */
        public static synchronized void removeAccessTokenUser(@NonNull Context context) {
            SharedPreferences preferences = getSharedPreferences(context);
            preferences.edit().remove(key_auth_access_token)
                    .remove(key_auth_access_user).apply();
        }

        /**
         * 设置登录口令
         *
         * @param accessToken 信息
         */
        public static synchronized void setAccessToken(@NonNull LoginBiz.LoginTokenAstInfo accessToken, @NonNull Context context) {
            // Synchronized on Auth.class together with setAccessUser and removeAccessTokenUser, so
            // the read, merge and rewrite steps do not interleave within this process. A new token
            // replaces any older one with the same code.
            SharedPreferences preferences = getSharedPreferences(context);

            HashMap<String, LoginBiz.LoginTokenAstInfo> map = getAccessTokenMap(context);
            map.put(accessToken.code, accessToken);

            // Stored as a list of values and keyed by code again on read, so the map's keys never
            // appear in the saved JSON.
            String value = Json.toJson(new ArrayList<>(map.values()));
            value = SafetyUtils.encodeRC4String(value);
            preferences.edit().putString(key_auth_access_token, value).apply();

        }

        /**
         * Decodes with the same fallback as getLoginStatus. If the list holds two entries with the
         * same code, the later one wins. Unlike getAccessUserMap, this returns an empty map rather
         * than null when nothing can be read.
         */
        private static HashMap<String, LoginBiz.LoginTokenAstInfo> getAccessTokenMap(@NonNull Context context) {
            SharedPreferences preferences = getSharedPreferences(context);
            String value = preferences.getString(key_auth_access_token, default_string);
            if (!Json.check(value)) {
                value = SafetyUtils.decodeRC4String(value);
            }
            if (Json.check(value)) {
                HashMap<String, LoginBiz.LoginTokenAstInfo> map = new HashMap<>();
                ArrayList<LoginBiz.LoginTokenAstInfo> accessTokenList = Json.fromJson(value,
                        new TypeToken<ArrayList<LoginBiz.LoginTokenAstInfo>>() {
                        }.getType());
                for (LoginBiz.LoginTokenAstInfo accessToken : accessTokenList) {
                    map.put(accessToken.code, accessToken);
                }
                return map;
            }
            return new HashMap<>();
        }

        /**
         * 获取令牌口令页
         *
         * @param code 服务器
         * @return 口令
         */
        public static String getAccessToken(String code, @NonNull Context context) {
            // Looks up the token by the code the caller passes, not by the current server, and
            // returns null when that server has no token.
            HashMap<String, LoginBiz.LoginTokenAstInfo> map = getAccessTokenMap(context);
            LoginBiz.LoginTokenAstInfo info = map.get(code);
            if (info == null) {
                return null;
            }
            return info.accessToken;
        }

        /**
         * 获取令牌Refresh口令页
         *
         * @return 口令
         */
        public static String getRefreshToken(@NonNull Context context) {
            // Uses the current server code from Connect.code, so the answer changes after setCode.
            String code = Connect.code(context);
            HashMap<String, LoginBiz.LoginTokenAstInfo> map = getAccessTokenMap(context);
            LoginBiz.LoginTokenAstInfo info = map.get(code);
            if (info == null) {
                return null;
            }
            return info.refreshToken;
        }

        /**
         * 判断当前口令是否失效的
         */
        public static boolean isInvalidToken(@NonNull Context context) {
            // A missing token for the current server counts as invalid. Otherwise expiresIn is
            // compared directly with System.currentTimeMillis, so it must hold an absolute time in
            // epoch milliseconds, not a duration; for example, an expiresIn of 3600000 is long
            // past and reports invalid.
            String code = Connect.code(context);
            HashMap<String, LoginBiz.LoginTokenAstInfo> map = getAccessTokenMap(context);
            LoginBiz.LoginTokenAstInfo info = map.get(code);
            if (info == null) {
                return true;
            }
            return info.expiresIn < System.currentTimeMillis();
        }

        /**
         * 设置登录用户信息
         *
         * @param accessUser 用户信息
         */
        public static synchronized void setAccessUser(LoginBiz.LoginAccountInfo accessUser, @NonNull Context context) {
            SharedPreferences preferences = getSharedPreferences(context);

            HashMap<String, LoginBiz.LoginAccountInfo> map = getAccessUserMap(context);
            // A null map means no readable account list is stored. In that case a one-entry list
            // holding only this account is written.
            if (map == null) {
                ArrayList<LoginBiz.LoginAccountInfo> userList = new ArrayList<>();
                userList.add(accessUser);
                String value = Json.toJson(userList);
                value = SafetyUtils.encodeRC4String(value);
                preferences.edit().putString(key_auth_access_user, value).apply();
            } else {
                // An existing account with the same code is replaced, and accounts for other
                // servers are kept.
                map.put(accessUser.code, accessUser);
                String value = Json.toJson(new ArrayList<>(map.values()));
                value = SafetyUtils.encodeRC4String(value);
                preferences.edit().putString(key_auth_access_user, value).apply();
            }
        }

        /**
         * Returns null, not an empty map, when nothing can be read; that is why every account
         * getter below checks for null before looking up a code.
         */
        private static HashMap<String, LoginBiz.LoginAccountInfo> getAccessUserMap(@NonNull Context context) {
            SharedPreferences preferences = getSharedPreferences(context);
            String value = preferences.getString(key_auth_access_user, default_string);
            if (!Json.check(value)) {
                value = SafetyUtils.decodeRC4String(value);
            }
            if (Json.check(value)) {
                HashMap<String, LoginBiz.LoginAccountInfo> map = new HashMap<>();
                ArrayList<LoginBiz.LoginAccountInfo> accessTokenList = Json.fromJson(value,
                        new TypeToken<ArrayList<LoginBiz.LoginAccountInfo>>() {
                        }.getType());
                for (LoginBiz.LoginAccountInfo accessToken : accessTokenList) {
                    map.put(accessToken.code, accessToken);
                }
                return map;
            }
            return null;
        }

        /**
         * 根据服务器代码获得用户ID
         *
         * @param code 服务器代码
         * @return 用户ID
         */
        public static int getAccessUserId(String code, @NonNull Context context) {
            // Returns 0 both when no account list exists and when the given server code has no
            // account.
            HashMap<String, LoginBiz.LoginAccountInfo> map = getAccessUserMap(context);
            if (map == null) {
                return 0;
            }
            LoginBiz.LoginAccountInfo info = map.get(code);
            if (info == null) {
                return 0;
            }
            return info.accountID;
        }

        /**
         * 根据服务器代码获取用户名
         *
         * @param code 服务器代码
         * @return 用户名
         */
        public static String getAccessUserName(String code, @NonNull Context context) {
            HashMap<String, LoginBiz.LoginAccountInfo> map = getAccessUserMap(context);
            if (map == null) {
                return null;
            }
            LoginBiz.LoginAccountInfo info = map.get(code);
            if (info == null) {
                return null;
            }
            return info.name;
        }

        /**
         * 根据服务器代码获取服务器用户权限
         *
         * @param code 服务器代码
         * @return 用户权限
         */
        public static int getAccessUserRights(String code, @NonNull Context context) {
            // Defaults to 0 rights when no account is found for the code.
            HashMap<String, LoginBiz.LoginAccountInfo> map = getAccessUserMap(context);
            if (map == null) {
                return 0;
            }
            LoginBiz.LoginAccountInfo info = map.get(code);
            if (info == null) {
                return 0;
            }
            return info.rights;
        }

        /**
         * 根据服务器代码获取服务器用户密级
         *
         * @param code 服务器代码
         * @return 用户密级
         */
        public static int getAccessUserSecretLevel(String code, @NonNull Context context) {
            // Defaults to secret level 0 when no account is found for the code.
            HashMap<String, LoginBiz.LoginAccountInfo> map = getAccessUserMap(context);
            if (map == null) {
                return 0;
            }
            LoginBiz.LoginAccountInfo info = map.get(code);
            if (info == null) {
                return 0;
            }
            return info.secretLevel;
        }

        /**
         * 获取当前服务器代码的用户ID
         *
         * @return 用户ID
         */
        public static int getAccessUserId(@NonNull Context context) {
            // Same lookup as getAccessUserId(code, context), but keyed by the current server code
            // from Connect.code.
            String code = Connect.code(context);
            HashMap<String, LoginBiz.LoginAccountInfo> map = getAccessUserMap(context);
            if (map == null) {
                return 0;
            }
            LoginBiz.LoginAccountInfo info = map.get(code);
            if (info == null) {
                return 0;
            }
            return info.accountID;
        }

        /**
         * 获取用户名
         *
         * @return 用户名
         */
        public static String getAccessUserName(@NonNull Context context) {
            // Returns null when there is no account for the current server code.
            String code = Connect.code(context);
            HashMap<String, LoginBiz.LoginAccountInfo> map = getAccessUserMap(context);
            if (map == null) {
                return null;
            }
            LoginBiz.LoginAccountInfo info = map.get(code);
            if (info == null) {
                return null;
            }
            return info.name;
        }

        /**
         * 获取账号
         *
         * @return 账号
         */
        public static String getAccessAccount(@NonNull Context context) {
            // Returns the account field, which is separate from the display name returned by
            // getAccessUserName; null when not found.
            String code = Connect.code(context);
            HashMap<String, LoginBiz.LoginAccountInfo> map = getAccessUserMap(context);
            if (map == null) {
                return null;
            }
            LoginBiz.LoginAccountInfo info = map.get(code);
            if (info == null) {
                return null;
            }
            return info.account;
        }

        /**
         * 获取用户所属组名
         *
         * @return 用户组
         */
        public static ArrayList<String> getAccessUserGroupList(@NonNull Context context) {
            // A new empty list is returned only when no account is found; otherwise groupNameArray
            // is returned exactly as parsed.
            String code = Connect.code(context);
            HashMap<String, LoginBiz.LoginAccountInfo> map = getAccessUserMap(context);
            if (map == null) {
                return new ArrayList<>();
            }
            LoginBiz.LoginAccountInfo info = map.get(code);
            if (info == null) {
                return new ArrayList<>();
            }
            return info.groupNameArray;
        }

        /**
         * 获取个人空间根目录ID
         *
         * @return 根目录ID
         */
        public static long getMineRootId(@NonNull Context context) {
            // Falls back to -2, unlike the 0 used by the other account getters, when no account is
            // stored for the current server.
            String code = Connect.code(context);
            HashMap<String, LoginBiz.LoginAccountInfo> map = getAccessUserMap(context);
            if (map == null) {
                return -2;
            }
            LoginBiz.LoginAccountInfo info = map.get(code);
            if (info == null) {
                return -2;
            }
            return info.myRootId;
        }

        /**
         * 设置第三方授权CAS客户端密钥
         */
        public static void setCas(@Nullable String rc4, @NonNull Context context) {
            // Stored as given, without encodeRC4String; passing null removes the key.
            SharedPreferences preferences = getSharedPreferences(context);
            preferences.edit().putString(key_auth_cas, rc4).apply();
        }

        /**
         * 获取第三方授权CAS客户端密钥
         */
        @Nullable
        public static String getCas(@NonNull Context context) {
            SharedPreferences preferences = getSharedPreferences(context);
            return preferences.getString(key_auth_cas, default_string);
        }

        /**
         * 移除第三方授权CAS客户端密钥
         */
        public static void removeCas(@NonNull Context context) {
            SharedPreferences preferences = getSharedPreferences(context);
            preferences.edit().remove(key_auth_cas).apply();
        }

        /**
         * Saved as plain JSON with no encoding step, unlike the login and token data.
         */
        public static void setImToken(@NonNull JwtInfo info, @NonNull Context context) {
            SharedPreferences preferences = getSharedPreferences(context);
            String json = Json.toJson(info);
            preferences.edit().putString(key_auth_im_token, json).apply();
        }

        public static String getImToken(@NonNull Context context) {
            SharedPreferences preferences = getSharedPreferences(context);
            String json = preferences.getString(key_auth_im_token, default_string);
            // Returns null when nothing is stored or the text is not JSON.
            if (Json.isNotJson(json)) {
                return null;
            }
            return Json.fromJson(json, JwtInfo.class).token;
        }

        @Nullable
        public static String getImCode(@NonNull Context context) {
            SharedPreferences preferences = getSharedPreferences(context);
            String json = preferences.getString(key_auth_im_token, default_string);
            // Without a stored IM token this falls back to the current server code, so the result
            // can still be non-null.
            if (Json.isNotJson(json)) {
                return Connect.code(context);
            }
            return Json.fromJson(json, JwtInfo.class).code;
        }

        /**
         * Requires a readable JwtInfo whose code and token are both set. The time check subtracts
         * info.time from System.currentTimeMillis, so time must be in epoch milliseconds.
         */
        public static boolean isExistImConfig(@NonNull Context context) {
            SharedPreferences preferences = getSharedPreferences(context);
            String json = preferences.getString(key_auth_im_token, default_string);
            if (Json.isNotJson(json)) {
                return false;
            }
            JwtInfo info = Json.fromJson(json, JwtInfo.class);
            if (info.code == null || info.token == null) {
                return false;
            }
            // 7天内有效
            return System.currentTimeMillis() - info.time < 604800000L;
        }

        /**
         * Builds a new entry for code with socketId set and token emptied, replacing any entry for
         * that code. A later setXinGeToken for the same code therefore drops this socketId.
         */
        public static void setSocketToken(@Nullable String code, @Nullable String socketId, @NonNull Context context) {
            HashMap<String, LoginStatus.SocketToken> map = getSocketTokenMap(context);
            LoginStatus.SocketToken info = new LoginStatus.SocketToken();
            info.code = code;
            info.socketId = socketId;
            info.token = "";
            info.createTime = System.currentTimeMillis();
            map.put(code, info);
            String json = Json.toJson(new ArrayList<>(map.values()));
            SharedPreferences preferences = getSharedPreferences(context);
            preferences.edit().putString(key_auth_socket_token, json).apply();
        }

        /**
         * Mirrors setSocketToken with the fields swapped: token is set and socketId is emptied. A
         * later setSocketToken for the same code drops this token.
         */
        public static void setXinGeToken(@Nullable String code, @Nullable String token, @NonNull Context context) {
            HashMap<String, LoginStatus.SocketToken> map = getSocketTokenMap(context);
            LoginStatus.SocketToken info = new LoginStatus.SocketToken();
            info.code = code;
            info.socketId = "";
            info.token = token;
            info.createTime = System.currentTimeMillis();
            map.put(code, info);
            String json = Json.toJson(new ArrayList<>(map.values()));
            SharedPreferences preferences = getSharedPreferences(context);
            preferences.edit().putString(key_auth_socket_token, json).apply();
        }

        public static void removeSocketToken(@NonNull Context context) {
            SharedPreferences preferences = getSharedPreferences(context);
            preferences.edit().remove(key_auth_socket_token).apply();
        }

        /**
         * The stored JSON list is keyed by code again on read. If two entries share a code, the
         * later one wins; a missing or invalid value gives an empty map.
         */
        public static HashMap<String, LoginStatus.SocketToken> getSocketTokenMap(@NonNull Context context) {
            SharedPreferences preferences = getSharedPreferences(context);
            String json = preferences.getString(key_auth_socket_token, default_string);
            if (Json.check(json)) {
                HashMap<String, LoginStatus.SocketToken> map = new HashMap<>();
                ArrayList<LoginStatus.SocketToken> list = Json.fromJson(json, new TypeToken<ArrayList<LoginStatus.SocketToken>>() {
                }.getType());
                for (LoginStatus.SocketToken info : list) {
                    map.put(info.code, info);
                }
                return map;
            }
            return new HashMap<>();
        }

        /**
         * Returns null when no entry exists for code, and "" when the last write for that code
         * came from setXinGeToken.
         */
        public static String getSocketId(@Nullable String code, @NonNull Context context) {
            HashMap<String, LoginStatus.SocketToken> map = getSocketTokenMap(context);
            LoginStatus.SocketToken info = map.get(code);
            if (info == null) {
                return null;
            }
            return info.socketId;
        }
    }

    /**
     * Stores the server list, current server code, connection records, per-server settings and
     * network details in the file named by Cache.getPreferencesServerName. It also reads static
     * defaults from the raw resource R.raw.server.
     */
    public static final class Connect {
        /**
         * 设置是否连接WebSocket
         */
        private static final String KEY_WEB_SOCKET = "use_websocket";

        /**
         * These KEY_ names are property names inside R.raw.server, not SharedPreferences keys.
         */
        private static final String KEY_SERVER_ID = "serverId";
        private static final String KEY_SERVER_CODE = "code";
        private static final String KEY_SERVER_NAME = "name";
        private static final String KEY_PROXY = "proxyAddress";
        private static final String KEY_HOSTNAME = "hostnameAddress";
        private static final String KEY_LOCAL = "localAddress";
        private static final String KEY_REMOTE = "remoteAddress";
        private static final String KEY_WEB_CONTEXT = "context";
        private static final String KET_USE_SSL = "useSSL";

        /**
         * Property read by getControlUrl and returned only when it holds an http or https address.
         */
        private static final String KEY_CONTROL_URL = "controlUrl";

        private static SharedPreferences getSharedPreferences(@NonNull Context context) {
            String name = Cache.getPreferencesServerName();
            return context.getSharedPreferences(name, Context.MODE_PRIVATE);
        }

        /**
         * 清除配置信息
         */
        public static boolean clear(@NonNull Context context) {
            // Also clears the current server code, after which code returns "" and the
            // current-server lookups in Auth and Connect find nothing.
            SharedPreferences preferences = getSharedPreferences(context);
            return preferences.edit().clear().commit();
        }

        /**
         * 获取静态配置信息
         *
         * @return 服务器信息
         */
        public static ServerInfo getProperties(@NonNull Context context) {
            try {
                // R.raw.server is opened and parsed again on every call. Any exception, for
                // example a serverId that is not a number, is logged and produces null.
                Properties info = new Properties();
                info.load(context.getResources().openRawResource(R.raw.server));

                // A missing serverId becomes 0, the same value as default_long.
                long serverId = Long.parseLong(info.getProperty(KEY_SERVER_ID, "0"));
                String serverCode = info.getProperty(KEY_SERVER_CODE, Preferences.default_string);
                String serverName = info.getProperty(KEY_SERVER_NAME, Preferences.default_string);
                String webContext = info.getProperty(KEY_WEB_CONTEXT, Preferences.default_string);
                String localString = info.getProperty(KEY_LOCAL, Preferences.default_string);
                String hostnameString = info.getProperty(KEY_HOSTNAME, Preferences.default_string);
                String remoteString = info.getProperty(KEY_REMOTE, Preferences.default_string);
                String proxyString = info.getProperty(KEY_PROXY, Preferences.default_string);
                String useSSL = info.getProperty(KET_USE_SSL, "false");

                ServerInfo server = new ServerInfo();
                server.serverId = serverId;
                server.serverCode = serverCode;
                server.serverName = serverName;
                server.webContext = webContext;
                server.localString = localString;
                server.hostnameString = hostnameString;
                server.remoteString = remoteString;
                server.proxyString = proxyString;
                // Boolean.parseBoolean returns true only for "true", ignoring case, so "yes" or
                // "1" count as false.
                server.useSSL = Boolean.parseBoolean(useSSL);
                return server;
            } catch (Exception e) {
                Logger.e(TAG, e);
            }
            return null;
        }

        public static String getServerCode(@NonNull Context context) {
            try {
                // A non-empty stored code wins. Otherwise the property from R.raw.server is
                // returned, which Properties gives as null when it is absent. "NULL" is returned
                // only when an exception is thrown.
                String serverCode = Preferences.Connect.code(context);
                if (serverCode != null && serverCode.length() > 0) {
                    return serverCode;
                }
                Properties info = new Properties();
                info.load(context.getResources().openRawResource(R.raw.server));
                return info.getProperty(KEY_SERVER_CODE);
            } catch (Exception ignored) {
            }
            return "NULL";
        }

        public static String getServerName(String code, @NonNull Context context) {
            try {
                // Prefers the name of the stored server entry for code, then falls back to the raw
                // properties. "NULL" is returned only when an exception occurs.
                ServerInfo server = Preferences.Connect.getServer(code, context);
                if (server != null) {
                    return server.serverName;
                }
                Properties info = new Properties();
                info.load(context.getResources().openRawResource(R.raw.server));
                return info.getProperty(KEY_SERVER_NAME);
            } catch (Exception ignored) {
            }
            return "NULL";
        }

        @Nullable
        public static String getControlUrl(@NonNull Context context) {
            try {
                Properties info = new Properties();
                info.load(context.getResources().openRawResource(R.raw.server));
                String controlUrl = info.getProperty(KEY_CONTROL_URL);
                if (controlUrl == null || controlUrl.trim().isEmpty()) {
                    return null;
                }
                if (controlUrl.equals("disable")) {
                    return null;
                }
                if (controlUrl.startsWith("http://") || controlUrl.startsWith("https://")) {
                    return controlUrl;
                }
            } catch (Exception e) {
                Logger.e(TAG, e);
            }
            return null;
        }

        public static boolean isUseWebSocket(@NonNull Context context) {
            try {
                Properties info = new Properties();
                info.load(context.getResources().openRawResource(R.raw.server));
                // A missing or empty property, or a failure to read the resource, counts as false.
                String use = info.getProperty(KEY_WEB_SOCKET);
                if (use == null || use.isEmpty()) {
                    return false;
                }
                return Boolean.parseBoolean(use);
            } catch (Exception e) {
                Logger.e(TAG, e);
            }
            return false;
        }

        public static boolean setCode(@NonNull String code, @NonNull Context context) {
            SharedPreferences preferences = getSharedPreferences(context);
            // Uses commit, so the code is on disk when this returns; the return value reports
            // success. Every current-server lookup reads this value.
            return preferences.edit().putString(key_connect_code, code).commit();
        }

        public static String code(@NonNull Context context) {
            SharedPreferences preferences = getSharedPreferences(context);
            // Defaults to "" instead of null, so callers such as isCaiTingServer can call equals
            // on the result directly.
            return preferences.getString(key_connect_code, "");
        }

        public static boolean isCaiTingServer(@NonNull Context context) {
            String code = Connect.code(context);
            // Compares the current code against the two literal codes only; any other code,
            // including "", gives false.
            return code.equals("ctgch") || code.equals("gxqczt");
        }

        public static void setServer(@Nullable ArrayList<ServerInfo> servers, @NonNull Context context) {
            // The server list is serialized and encoded like the login status, and it overwrites
            // the whole stored list.
            String content = Json.toJson(servers);
            content = SafetyUtils.encodeRC4String(content);
            SharedPreferences preferences = getSharedPreferences(context);
            preferences.edit().putString(key_connect_servers, content).apply();
        }

        @NonNull
        public static ArrayList<ServerInfo> getServerList(@NonNull Context context) {
            SharedPreferences preferences = getSharedPreferences(context);
            String content = preferences.getString(key_connect_servers, default_string);
            // Uses the same decode fallback as the Auth readers: plain JSON is used directly, and
            // anything else goes through decodeRC4String first.
            if (!Json.check(content)) {
                content = SafetyUtils.decodeRC4String(content);
            }
            if (Json.isNotJson(content)) {
                return new ArrayList<>();
            }
            ArrayList<ServerInfo> serverResultList = new ArrayList<>();
            ArrayList<ServerInfo> serverList = Json.fromJson(content,
                    new TypeToken<ArrayList<ServerInfo>>() {
                    }.getType());
            String code = Preferences.Connect.code(context);
            // Moves entries whose code matches the current server to the front and keeps the rest
            // in order. Stored [A, B, C] with current B becomes [B, A, C]; if two entries share
            // the current code, the later one ends up first.
            for (ServerInfo server : serverList) {
                if (code.equals(server.serverCode)) {
                    serverResultList.add(0, server);
                } else {
                    serverResultList.add(server);
                }
            }
            return serverResultList;
        }

        @Nullable
        public static ServerInfo getServer(String code, @NonNull Context context) {
            // Because getServerList puts the current server first, a code that appears more than
            // once resolves to the copy that was moved forward.
            ArrayList<ServerInfo> serverList = getServerList(context);
            for (ServerInfo server : serverList) {
                if (code.equals(server.serverCode)) {
                    return server;
                }
            }
            return null;
        }

        @Nullable
        public static ServerInfo getServer(long serverId, @NonNull Context context) {
            // A serverId of 0 means "the current server", so the lookup switches to the stored
            // code.
            if (serverId == default_long) {
                return Preferences.Connect.getServer(Preferences.Connect.code(context), context);
            }
            ArrayList<ServerInfo> serverList = getServerList(context);
            for (ServerInfo server : serverList) {
                if (serverId == server.serverId) {
                    return server;
                }
            }
            return null;
        }

        public static void setConnect(ArrayList<ConnectInfo> connects, @NonNull Context context) {
            // A null or empty input returns early, so the stored connection list is never wiped
            // through this method.
            if (connects == null || connects.isEmpty()) {
                return;
            }
            HashMap<String, ConnectInfo> connectMap = new HashMap<>();
            HashMap<String, ConnectInfo> connectResultMap = new HashMap<>();
            HashMap<String, ServerInfo> serverMap = new HashMap<>();
            ArrayList<ServerInfo> serverList = Preferences.Connect.getServerList(context);
            ArrayList<ConnectInfo> connectList = Preferences.Connect.getConnectList(context);
            for (ServerInfo server : serverList) {
                serverMap.put(server.serverCode, server);
            }
            for (ConnectInfo connect : connectList) {
                connectMap.put(connect.code, connect);
            }
            // An incoming record that is connected is always taken. Otherwise the stored record
            // for the same code is kept only if it is connected and its code is still in the
            // server list; failing that, the incoming record is taken. Stored codes absent from
            // connects are dropped. For example, incoming A (offline) with a stored connected A
            // keeps the stored A.
            for (ConnectInfo connect : connects) {
                String code = connect.code;
                if (connect.isConnected()) {
                    connectResultMap.put(code, connect);
                    continue;
                }

                // 未连接时保留已保存且可用的连接
                ConnectInfo value = connectMap.get(code);
                if (value == null) {
                    connectResultMap.put(code, connect);
                } else {
                    if (value.isConnected() && serverMap.containsKey(code)) {
                        connectResultMap.put(value.code, value);
                    } else {
                        connectResultMap.put(code, connect);
                    }
                }
            }
            // The saved order follows HashMap iteration, so it need not match the order of
            // connects.
            String content = Json.toJson(new ArrayList<>(connectResultMap.values()));
            content = SafetyUtils.encodeRC4String(content);

            SharedPreferences preferences = getSharedPreferences(context);
            preferences.edit().putString(key_connect_connect, content).apply();
        }

        @Nullable
        public static ConnectInfo getConnect(String serverCode, @NonNull Context context) {
            if (serverCode == null) {
                return null;
            }
            ArrayList<ConnectInfo> connectList = getConnectList(context);
            for (ConnectInfo info : connectList) {
                if (info.code.equals(serverCode)) {
                    return info;
                }
            }
            ArrayList<ServerInfo> serverList = Preferences.Connect.getServerList(context);
            if (serverList.size() == 1) {
                ServerInfo server = serverList.get(0);
                return new ConnectInfo(server, NetWorkValidator.Mode.mode_ip_internal);
            }
            return null;
        }

        @Nullable
        public static ConnectInfo getConnect(long serverId, @NonNull Context context) {
            ArrayList<ConnectInfo> connectList = getConnectList(context);
            for (ConnectInfo info : connectList) {
                if (serverId == info.serverId) {
                    return info;
                }
            }
            ArrayList<ServerInfo> serverList = Preferences.Connect.getServerList(context);
            if (serverList.size() == 1) {
                return new ConnectInfo(serverList.get(0), NetWorkValidator.Mode.mode_ip_internal);
            }
            return null;
        }

        @Nullable
        public static ConnectInfo connect(@NonNull Context context) {
            // Returns the first stored record whose isMain reports true, or null when none does.
            ArrayList<ConnectInfo> connectList = getConnectList(context);
            for (ConnectInfo connect : connectList) {
                if (connect.isMain(context)) {
                    return connect;
                }
            }
            return null;
        }

        @NonNull
        public static ArrayList<ConnectInfo> getConnectList(@NonNull Context context) {
            ArrayList<ConnectInfo> connectResultList = new ArrayList<>();
            SharedPreferences preferences = getSharedPreferences(context);
            String content = preferences.getString(key_connect_connect, default_string);
            if (!Json.check(content)) {
                content = SafetyUtils.decodeRC4String(content);
            }
            if (Json.isNotJson(content)) {
                return connectResultList;
            }
            ArrayList<ConnectInfo> connectList = Json.fromJson(content,
                    new TypeToken<ArrayList<ConnectInfo>>() {
                    }.getType());
            for (ConnectInfo connect : connectList) {
                // Records without a code or host are dropped here, so the info.code.equals call in
                // getConnect never receives a null code.
                if (connect.code == null || connect.host == null) {
                    continue;
                }
                connectResultList.add(connect);
            }
            return connectResultList;
        }

        /**
         * Returns 0 when mirroring is enabled or when connect belongs to the current server.
         * Otherwise it returns the serverId of the main connection from connect(context), not of
         * the record passed in, or 0 when there is no main connection.
         */
        public static long getServerId(@NonNull Context context, ConnectInfo connect) {
            if (SettingsUtils.isEnableMirror(context)) {
                return default_long;
            }
            String code = Preferences.Connect.code(context);
            if (code.equals(connect.code)) {
                return default_long;
            }
            ConnectInfo value = Preferences.Connect.connect(context);
            if (value == null) {
                return default_long;
            }
            return value.serverId;
        }

        /**
         * Keeps one Settings entry per code, with the new one replacing the old, then encodes the
         * list like the server list before storing it.
         */
        public static void setSettings(Settings setting, @NonNull Context context) {
            SharedPreferences preferences = getSharedPreferences(context);
            ArrayList<Settings> settings = getSettings(context);
            HashMap<String, Settings> settingMap = new HashMap<>();
            for (Settings s : settings) {
                settingMap.put(s.code, s);
            }
            settingMap.put(setting.code, setting);
            String content = Json.toJson(new ArrayList<>(settingMap.values()));
            content = SafetyUtils.encodeRC4String(content);

            preferences.edit().putString(key_connect_setting, content).apply();
        }

        /**
         * 获取服务器设置
         */
        @NonNull
        public static Settings getSettings(String code, @NonNull Context context) {
            ArrayList<Settings> settings = getSettings(context);
            for (Settings setting : settings) {
                if (setting.code.equals(code)) {
                    return setting;
                }
            }
            return Settings.newEmptySettings();
        }

        public static ArrayList<Settings> getSettings(@NonNull Context context) {
            SharedPreferences preferences = getSharedPreferences(context);
            String content = preferences.getString(key_connect_setting, default_string);
            // Uses the same decode fallback as getServerList; an unreadable value gives an empty
            // list.
            if (!Json.check(content)) {
                content = SafetyUtils.decodeRC4String(content);
            }
            if (Json.check(content)) {
                return Json.fromJson(content,
                        new TypeToken<ArrayList<Settings>>() {
                        }.getType());
            }
            return new ArrayList<>();
        }


        /**
         * Stored as plain strings without encoding; passing null removes the key.
         */
        public static void setMac(@Nullable String mac, @NonNull Context context) {
            SharedPreferences preferences = getSharedPreferences(context);
            preferences.edit().putString(key_connect_wifi_mac, mac).apply();
        }

        public static void setRemoteIp(@Nullable String remoteIp, @NonNull Context context) {
            SharedPreferences preferences = getSharedPreferences(context);
            preferences.edit().putString(key_connect_remote_ip, remoteIp).apply();
        }

        public static void setDns(@Nullable String dns, @NonNull Context context) {
            SharedPreferences preferences = getSharedPreferences(context);
            preferences.edit().putString(key_connect_network_dns, dns).apply();
        }

        @Nullable
        public static String getMac(@NonNull Context context) {
            SharedPreferences preferences = getSharedPreferences(context);
            return preferences.getString(key_connect_wifi_mac, default_string);
        }

        @Nullable
        public static String getRemoteIp(@NonNull Context context) {
            SharedPreferences preferences = getSharedPreferences(context);
            return preferences.getString(key_connect_remote_ip, default_string);
        }


        @Nullable
        public static String getDns(@NonNull Context context) {
            SharedPreferences preferences = getSharedPreferences(context);
            return preferences.getString(key_connect_network_dns, default_string);
        }

        /**
         * For a code with no saved settings, the flag comes from Settings.newEmptySettings.
         */
        public static boolean isClientHeartBeat(String code, @NonNull Context context) {
            Settings setting = Preferences.Connect.getSettings(code, context);
            return setting.setting.client_heart_beat;
        }

        public static boolean isSupportImage(String name, @NonNull Context context) {
            // 判断后缀
            if (name == null || name.isEmpty()) {
                return false;
            }
            // The name is lower-cased with the default locale but the suffixes are not, so only
            // lower-case suffixes can match. "Photo.JPG" becomes "photo.jpg" and matches "jpg" or
            // ".jpg". Plain endsWith also lets "png" match "filepng".
            name = name.toLowerCase(Locale.getDefault());
            String code = Preferences.Connect.code(context);
            Settings setting = Preferences.Connect.getSettings(code, context);
            Settings.PreviewFormat format = setting.preview_format;
            if (format.image != null) {
                for (String suffix : format.image) {
                    if (name.endsWith(suffix)) {
                        return true;
                    }
                }
            }
            return false;
        }

        public static boolean isSupportVideo(String name, @NonNull Context context) {
            // 判断后缀
            if (name == null || name.isEmpty()) {
                return false;
            }
            // Same suffix test as isSupportImage, against the video list of the current server's
            // settings.
            name = name.toLowerCase(Locale.getDefault());
            String code = Preferences.Connect.code(context);
            Settings setting = Preferences.Connect.getSettings(code, context);
            Settings.PreviewFormat format = setting.preview_format;
            if (format.video != null) {
                for (String suffix : format.video) {
                    if (name.endsWith(suffix)) {
                        return true;
                    }
                }
            }

            return false;
        }

        /**
         * Tests the lowered name against yqServer, image, download, officeServer and video in turn
         * and returns at the first match. Null lists are skipped, and a name matching none of
         * them, or an empty name, gives false.
         */
        public static boolean isSupportPreviewFormat(String name, @NonNull Context context) {
            // 判断后缀
            if (name == null || name.isEmpty()) {
                return false;
            }
            name = name.toLowerCase(Locale.getDefault());
            String code = Preferences.Connect.code(context);
            Settings setting = Preferences.Connect.getSettings(code, context);
            Settings.PreviewFormat format = setting.preview_format;
            if (format.yqServer != null) {
                for (String suffix : format.yqServer) {
                    if (name.endsWith(suffix)) {
                        return true;
                    }
                }
            }
            if (format.image != null) {
                for (String suffix : format.image) {
                    if (name.endsWith(suffix)) {
                        return true;
                    }
                }
            }
            if (format.download != null) {
                for (String suffix : format.download) {
                    if (name.endsWith(suffix)) {
                        return true;
                    }
                }
            }
            if (format.officeServer != null) {
                for (String suffix : format.officeServer) {
                    if (name.endsWith(suffix)) {
                        return true;
                    }
                }
            }
            if (format.video != null) {
                for (String suffix : format.video) {
                    if (name.endsWith(suffix)) {
                        return true;
                    }
                }
            }

            return false;
        }
    }
}
