/*
 * Resolves display labels for folders and message sections. Each label comes from per-server
 * custom names in the server Settings, falling back to built-in string resources. Each public
 * lookup fetches a CustomFolder, either for the current server code from Servers.code or for an
 * explicitly given code. It reads the English field when BasicSetting.language returns exactly
 * "en_US" and the other field otherwise. It returns the fallback when the custom block is null or
 * the chosen name is empty. linkName follows the same language and fallback steps but reads the
 * general Setting block instead of CustomFolder.
 */
package com.bradarel.activity.utils;

import android.content.Context;

import com.bradarel.R;
import com.bradarel.model.Settings;
import com.bradarel.preferences.BasicSetting;
import com.bradarel.preferences.Servers;
import com.bradarel.webservice.ServerInfo;

public class CustomNames {

    /**
     * Treats null and zero-length names alike, so an unset custom name and a blank one both fall
     * back to the default; a name made only of spaces is not empty here and is returned as is.
     */
    private static boolean isEmpty(String name) {
        return (name == null) || (name.length() == 0);
    }

    /**
     * Looks up the CustomFolder of the server whose code Servers.code reports for this context;
     * the result may be null, and each caller below checks for that before reading names.
     */
    private static Settings.CustomFolder custom(Context context) {
        String code = Servers.code(context);
        Settings settings = Servers.getSettings(code, context);
        return settings.getCustom_folder();
    }

    /**
     * Same lookup for an explicitly given server code, used when labelling a server that may not
     * be the current one.
     */
    private static Settings.CustomFolder custom(Context context, String code) {
        Settings settings = Servers.getSettings(code, context);
        return settings.getCustom_folder();
    }

    /**
     * Label for the company-wide files folder, read from the mobile team-files fields rather than
     * the plain team-files fields used by the ServerInfo overload.
     */
    public static String company(Context context) {
        String defaultName = context.getString(R.string.files_company);
        Settings.CustomFolder custom = custom(context);

        if (custom == null) {
            return defaultName;
        }

        String lang = BasicSetting.language(context);
        String name;

        // Only the exact string "en_US" selects the English field; any other value, for example
        // "en_GB", reads the non-English field.
        if (lang.equals("en_US")) {
            name = custom.getMobile_team_files_en();
        } else {
            name = custom.getMobile_team_files();
        }

        return isEmpty(name) ? defaultName : name;
    }

    /**
     * Returns null for a null info, and falls back to the server's own name rather than a string
     * resource, both when the server has no custom block and when its chosen name is empty.
     */
    public static String company(Context context, ServerInfo info) {
        if (info == null) {
            return null;
        }

        Settings.CustomFolder custom = custom(context, info.getServerCode());
        if (custom == null) {
            return info.getServerName();
        }

        String lang = BasicSetting.language(context);
        String name;

        if (lang.equals("en_US")) {
            name = custom.getTeam_files_en();
        } else {
            name = custom.getTeam_files();
        }

        return isEmpty(name) ? info.getServerName() : name;
    }

    public static String mine(Context context) {
        String defaultName = context.getString(R.string.files_mine);
        Settings.CustomFolder custom = custom(context);

        if (custom == null) {
            return defaultName;
        }

        String lang = BasicSetting.language(context);
        String name;

        if (lang.equals("en_US")) {
            name = custom.getMy_files_en();
        } else {
            name = custom.getMy_files();
        }

        return isEmpty(name) ? defaultName : name;
    }

    public static String share(Context context) {
        String defaultName = context.getString(R.string.files_share);
        Settings.CustomFolder custom = custom(context);

        if (custom == null) {
            return defaultName;
        }

        String lang = BasicSetting.language(context);
        String name;

        if (lang.equals("en_US")) {
            name = custom.getShare_files_en();
        } else {
            name = custom.getShare_files();
        }

        return isEmpty(name) ? defaultName : name;
    }

    /**
     * Favorite and interest resolve like the other folders; interest reads the followed-files
     * fields despite its different name.
     */
    public static String favorite(Context context) {
        String defaultName = context.getString(R.string.files_favorite);
        Settings.CustomFolder custom = custom(context);

        if (custom == null) {
            return defaultName;
        }

        String lang = BasicSetting.language(context);
        String name;

        if (lang.equals("en_US")) {
            name = custom.getMy_favorite_en();
        } else {
            name = custom.getMy_favorite();
        }

        return isEmpty(name) ? defaultName : name;
    }

    public static String interest(Context context) {
        String defaultName = context.getString(R.string.files_interest);
        Settings.CustomFolder custom = custom(context);

        if (custom == null) {
            return defaultName;
        }

        String lang = BasicSetting.language(context);
        String name;

        if (lang.equals("en_US")) {
            name = custom.getFollowed_files_en();
        } else {
            name = custom.getFollowed_files();
        }

        return isEmpty(name) ? defaultName : name;
    }

    /**
     * Name of the shared-links folder; it shares its default resource with linkName but reads
     * CustomFolder rather than the Setting block.
     */
    public static String link(Context context) {
        String defaultName = context.getString(R.string.files_link);
        Settings.CustomFolder custom = custom(context);

        if (custom == null) {
            return defaultName;
        }

        String lang = BasicSetting.language(context);
        String name;

        if (lang.equals("en_US")) {
            name = custom.getShared_links_en();
        } else {
            name = custom.getShared_links();
        }

        return isEmpty(name) ? defaultName : name;
    }

    /**
     * Reads settings.getSetting() of the current server directly instead of going through
     * custom(), and applies only the empty-name fallback to the same resource that link uses.
     */
    public static String linkName(Context context) {
        String defaultName = context.getString(R.string.files_link);
        String lang = BasicSetting.language(context);
        String code = Servers.code(context);
        Settings settings = Servers.getSettings(code, context);
        Settings.Setting setting = settings.getSetting();

        String name;

        if (lang.equals("en_US")) {
            name = setting.getExternal_link_name_en();
        } else {
            name = setting.getExternal_link_name();
        }

        return isEmpty(name) ? defaultName : name;
    }

    /**
     * Contacts and workshop default to message string resources rather than file ones, but
     * otherwise follow the same custom, language, then default order.
     */
    public static String contacts(Context context) {
        String defaultName = context.getString(R.string.message_colleague);
        Settings.CustomFolder custom = custom(context);

        if (custom == null) {
            return defaultName;
        }

        String lang = BasicSetting.language(context);
        String name;

        if (lang.equals("en_US")) {
            name = custom.getContacts_en();
        } else {
            name = custom.getContacts();
        }

        return isEmpty(name) ? defaultName : name;
    }

    public static String workshop(Context context) {
        String defaultName = context.getString(R.string.message_workshop);
        Settings.CustomFolder custom = custom(context);

        if (custom == null) {
            return defaultName;
        }

        String lang = BasicSetting.language(context);
        String name;

        if (lang.equals("en_US")) {
            name = custom.getWorkshop_en();
        } else {
            name = custom.getWorkshop();
        }

        return isEmpty(name) ? defaultName : name;
    }
}
