/*
 * Returns the display names of the app's modules, such as team files, my files, shared files,
 * favorites, links, contacts and roles. Each method reads the server settings for the current
 * connection code and takes the English field when the stored language equals
 * Locale.US.toString(), otherwise the other field. It falls back to a built-in string resource
 * when the settings block is null or the chosen name is null or empty. Most methods read the
 * custom_folder block; linkName and role read the setting block instead. The two-argument company
 * works on a given server and falls back to that server's name.
 */
package com.bradarel.activity.utils;

import android.content.Context;

import com.bradarel.R;
import com.bradarel.app.Preferences;
import com.bradarel.core.http.ServerInfo;
import com.bradarel.model.Settings;

import java.util.Locale;

public class FolderNameUtils {

    /**
     * Treats both null and "" as missing, so either one falls back to the default.
     */
    private static boolean isEmpty(String value) {
        return (value == null || value.length() == 0);
    }

    /**
     * Custom folder names for the server code stored for the current connection.
     */
    private static Settings.CustomFolder custom(Context context) {
        return Preferences.Connect.getSettings(
                Preferences.Connect.code(context),
                context
        ).custom_folder;
    }

    /**
     * Custom folder names for an explicit server code, used when the caller names a server other
     * than the current one.
     */
    private static Settings.CustomFolder custom(Context context, String code) {
        return Preferences.Connect.getSettings(code, context).custom_folder;
    }

    /**
     * 团队所有文件
     *
     * @param context 上下文
     */
    public static String company(Context context) {
        String def = context.getString(R.string.main_module_company);
        Settings.CustomFolder custom = custom(context);
        if (custom == null)
            return def;
        String name;
        String lauage = Preferences.Basic.getLanguage(context);
        // Only an exact match picks the English field: "en_US" reads mobile_team_files_en, while
        // "en", "en_GB" or "zh_CN" read mobile_team_files.
        if (lauage.equals(Locale.US.toString())) {
            name = custom.mobile_team_files_en;
        } else {
            name = custom.mobile_team_files;
        }
        return isEmpty(name) ? def : name;
    }

    /**
     * 团队所有文件
     *
     * @param context    上下文
     * @param serverInfo 服务器信息
     */
    public static String company(Context context, ServerInfo serverInfo) {
        // Without server info there is no code to look up, so the result is null rather than a
        // default string.
        if (serverInfo == null)
            return null;
        // Reads team_files/team_files_en, not the mobile_ fields used by the one-argument company.
        Settings.CustomFolder custom = custom(context, serverInfo.serverCode);
        if (custom == null) {
            return serverInfo.serverName;
        }
        String name;
        String lauage = Preferences.Basic.getLanguage(context);
        if (lauage.equals(Locale.US.toString())) {
            name = custom.team_files_en;
        } else {
            name = custom.team_files;
        }
        // An empty custom name falls back to the server's own name instead of a string resource.
        return isEmpty(name) ? serverInfo.serverName : name;
    }

    /**
     * 我的所有文件
     *
     * @param context 上下文
     */
    public static String mine(Context context) {
        // The default comes from main_module_mine; the custom fields are my_files and my_files_en.
        String def = context.getString(R.string.main_module_mine);
        Settings.CustomFolder custom = custom(context);
        if (custom == null)
            return def;

        String name;
        String lauage = Preferences.Basic.getLanguage(context);
        if (lauage.equals(Locale.US.toString())) {
            name = custom.my_files_en;
        } else {
            name = custom.my_files;
        }
        return isEmpty(name) ? def : name;
    }

    /**
     * 与其他团队共享文件
     *
     * @param context 上下文
     */
    public static String share(Context context) {
        // The fields are share_files and share_files_en, with the main_module_share resource as
        // the default.
        String def = context.getString(R.string.main_module_share);
        Settings.CustomFolder custom = custom(context);
        if (custom == null)
            return def;
        String name;
        String lauage = Preferences.Basic.getLanguage(context);
        if (lauage.equals(Locale.US.toString())) {
            name = custom.share_files_en;
        } else {
            name = custom.share_files;
        }
        return isEmpty(name) ? def : name;
    }

    /**
     * 收藏
     *
     * @param context 上下文
     */
    public static String favorite(Context context) {
        // The fields are my_favorite and my_favorite_en, defaulting to main_module_favorite.
        String def = context.getString(R.string.main_module_favorite);
        Settings.CustomFolder custom = custom(context);
        if (custom == null)
            return def;

        String name;
        String lauage = Preferences.Basic.getLanguage(context);
        if (lauage.equals(Locale.US.toString())) {
            name = custom.my_favorite_en;
        } else {
            name = custom.my_favorite;
        }
        return isEmpty(name) ? def : name;
    }

    /**
     * 关注
     *
     * @param context 上下文
     */
    public static String interest(Context context) {
        // The fields are followed_files and followed_files_en, defaulting to main_module_interest.
        String def = context.getString(R.string.main_module_interest);
        Settings.CustomFolder custom = custom(context);
        if (custom == null)
            return def;

        String name;
        String lauage = Preferences.Basic.getLanguage(context);
        if (lauage.equals(Locale.US.toString())) {
            name = custom.followed_files_en;
        } else {
            name = custom.followed_files;
        }
        return isEmpty(name) ? def : name;
    }

    /**
     * 对外链接
     *
     * @param context 上下文
     */
    public static String link(Context context) {
        // Reads shared_links from custom_folder, whereas linkName reads external_link_name from
        // the setting block; both share the same default string.
        String def = context.getString(R.string.main_module_link);
        Settings.CustomFolder custom = custom(context);
        if (custom == null)
            return def;

        String name;
        String lauage = Preferences.Basic.getLanguage(context);
        if (lauage.equals(Locale.US.toString())) {
            name = custom.shared_links_en;
        } else {
            name = custom.shared_links;
        }
        return isEmpty(name) ? def : name;
    }

    /**
     * Unlike link(), this reads the setting block; if it is missing, the built-in string is returned.
     */
    public static String linkName(Context context) {
        String def = context.getString(R.string.main_module_link);
        String lauage = Preferences.Basic.getLanguage(context);
        Settings.Setting setting = Preferences.Connect.getSettings(
                Preferences.Connect.code(context),
                context
        ).setting;
        if (setting == null)
            return def;

        String name;
        if (lauage.equals(Locale.US.toString())) {
            // external_link_name_en is used only for the exact Locale.US language string.
            name = setting.external_link_name_en;
        } else {
            name = setting.external_link_name;
        }
        return isEmpty(name) ? def : name;
    }

    /**
     * 联系人
     *
     * @param context 上下文
     */
    public static String contacts(Context context) {
        // The default text comes from the message_colleague resource, not from a main_module
        // string.
        String def = context.getString(R.string.message_colleague);
        Settings.CustomFolder custom = custom(context);
        if (custom == null)
            return def;

        String name;
        String lauage = Preferences.Basic.getLanguage(context);
        if (lauage.equals(Locale.US.toString())) {
            name = custom.contacts_en;
        } else {
            name = custom.contacts;
        }
        return isEmpty(name) ? def : name;
    }

    /**
     * 共享空间
     *
     * @param context 上下文
     */
    public static String workshop(Context context) {
        // The fields are workshop and workshop_en, defaulting to the message_workshop resource.
        String def = context.getString(R.string.message_workshop);
        Settings.CustomFolder custom = custom(context);
        if (custom == null)
            return def;

        String name;
        String lauage = Preferences.Basic.getLanguage(context);
        if (lauage.equals(Locale.US.toString())) {
            name = custom.workshop_en;
        } else {
            name = custom.workshop;
        }
        return isEmpty(name) ? def : name;
    }

    /**
     * 角色
     *
     * @param context 上下文
     */
    public static String role(Context context) {
        String def = context.getString(R.string.browser_users_role);
        // Like linkName, this reads the setting block rather than custom_folder, here taking
        // role_name or role_name_en.
        Settings.Setting setting = Preferences.Connect.getSettings(
                Preferences.Connect.code(context),
                context
        ).setting;
        if (setting == null)
            return def;

        String name;
        String lauage = Preferences.Basic.getLanguage(context);
        if (lauage.equals(Locale.US.toString())) {
            name = setting.role_name_en;
        } else {
            name = setting.role_name;
        }
        return isEmpty(name) ? def : name;
    }

    /**
     * 收发文
     *
     * @param context 上下文
     */
    public static String exchange(Context context) {
        // The fields are exchange_files and exchange_files_en, defaulting to main_module_exchange.
        String def = context.getString(R.string.main_module_exchange);
        Settings.CustomFolder custom = custom(context);
        if (custom == null)
            return def;

        String name;
        String lauage = Preferences.Basic.getLanguage(context);
        if (lauage.equals(Locale.US.toString())) {
            name = custom.exchange_files_en;
        } else {
            name = custom.exchange_files;
        }
        return isEmpty(name) ? def : name;
    }
}
