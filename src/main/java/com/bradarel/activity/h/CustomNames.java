/*
 * Resolves the display names of the file sections from the server's custom folder settings. Each
 * getter reads the current server's settings, picks the English field when LanguageConfig reports
 * "en" and the other field otherwise, and falls back to a string resource when there is no custom
 * folder or the chosen name is null or empty. The overload of company that takes a ServerInfo
 * looks up that server's settings by its code and falls back to the server name instead.
 */
package com.bradarel.activity.h;

import android.content.Context;

import com.bradarel.R;
import com.bradarel.config.LanguageConfig;
import com.bradarel.config.ServerManager;
import com.bradarel.model.ServerSettings;
import com.bradarel.webservice.ServerInfo;

public class CustomNames {
    /**
     * Treats null and "" alike, so a blank custom name never replaces the default.
     */
    private static boolean isEmpty(String name) {
        return name == null || name.length() == 0;
    }

    /**
     * Settings of the current server; all the single-argument getters read these.
     */
    private static ServerSettings.CustomFolder custom(Context context) {
        return ServerManager.getServerSettings(context).getCustom_folder();
    }

    /**
     * Settings of the server with the given code, used to name another server's team folder.
     */
    private static ServerSettings.CustomFolder custom(Context context, String code) {
        return ServerManager.getServerSettingsByCode(code, context).getCustom_folder();
    }

    public static String company(Context context) {
        String _default = context.getString(R.string.files_company);
        ServerSettings.CustomFolder custom = custom(context);
        if (custom == null) {
            return _default;
        } else {
            String name;
            // Only the exact code "en" selects the English field. Example: language "en" with an
            // empty mobile_team_files_en returns the files_company string; any other language
            // reads mobile_team_files.
            if (LanguageConfig.language(context).equals("en")) {
                name = custom.getMobile_team_files_en();
            } else {
                name = custom.getMobile_team_files();
            }
            if (isEmpty(name)) {
                name = _default;
            }
            return name;
        }
    }

    /**
     * Returns null for a null server; otherwise the server's own name is the fallback both when it
     * has no custom folder and when the chosen name is empty.
     */
    public static String company(Context context, ServerInfo server) {
        if (server == null) return null;
        ServerSettings.CustomFolder custom = custom(context, server.getServerCode());
        if (custom == null) {
            return server.getServerName();
        }
        String name;
        if (LanguageConfig.language(context).equals("en")) {
            // Reads the team_files fields, not the mobile_team_files fields used by
            // company(Context).
            name = custom.getTeam_files_en();
        } else {
            name = custom.getTeam_files();
        }
        if (isEmpty(name)) {
            name = server.getServerName();
        }
        return name;
    }

    public static String mine(Context context) {
        // Same lookup as company(Context), over the my_files fields.
        String _default = context.getString(R.string.files_mine);
        ServerSettings.CustomFolder custom = custom(context);
        if (custom == null) {
            return _default;
        } else {
            String name;
            if (LanguageConfig.language(context).equals("en")) {
                name = custom.getMy_files_en();
            } else {
                name = custom.getMy_files();
            }
            if (isEmpty(name)) {
                name = _default;
            }
            return name;
        }
    }

    public static String share(Context context) {
        // Same lookup, over the share_files fields.
        String _default = context.getString(R.string.files_share);
        ServerSettings.CustomFolder custom = custom(context);
        if (custom == null) {
            return _default;
        } else {
            String name;
            if (LanguageConfig.language(context).equals("en")) {
                name = custom.getShare_files_en();
            } else {
                name = custom.getShare_files();
            }
            if (isEmpty(name)) {
                name = _default;
            }
            return name;
        }
    }

    public static String favorite(Context context) {
        // Same lookup, over the my_favorite fields.
        String _default = context.getString(R.string.files_favorite);
        ServerSettings.CustomFolder custom = custom(context);
        if (custom == null) {
            return _default;
        } else {
            String name;
            if (LanguageConfig.language(context).equals("en")) {
                name = custom.getMy_favorite_en();
            } else {
                name = custom.getMy_favorite();
            }
            if (isEmpty(name)) {
                name = _default;
            }
            return name;
        }
    }

    public static String interest(Context context) {
        // Same lookup, over the followed_files fields.
        String _default = context.getString(R.string.files_interest);
        ServerSettings.CustomFolder custom = custom(context);
        if (custom == null) {
            return _default;
        } else {
            String name;
            if (LanguageConfig.language(context).equals("en")) {
                name = custom.getFollowed_files_en();
            } else {
                name = custom.getFollowed_files();
            }
            if (isEmpty(name)) {
                name = _default;
            }
            return name;
        }
    }

    public static String link(Context context) {
        // Same lookup, over the shared_links fields.
        String _default = context.getString(R.string.files_link);
        ServerSettings.CustomFolder custom = custom(context);
        if (custom == null) {
            return _default;
        } else {
            String name;
            if (LanguageConfig.language(context).equals("en")) {
                name = custom.getShared_links_en();
            } else {
                name = custom.getShared_links();
            }
            if (isEmpty(name)) {
                name = _default;
            }
            return name;
        }
    }

    public static String linkName(Context context) {
        // Reads the general setting block rather than the custom folder, with one field for every
        // language; an empty name gives the custom_name_link string.
        String _default = context.getString(R.string.custom_name_link);
        ServerSettings settings = ServerManager.getServerSettings(context);
        String name = settings.getSetting().getExternal_link_name();
        if (isEmpty(name)) {
            name = _default;
        }
        return name;
    }
}
