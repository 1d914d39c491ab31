/*
 * Persists server connection data in a private SharedPreferences file named ServerConfig, and
 * reads built-in defaults from a properties file packaged as a raw resource. The methods that take
 * a resource id load the properties on every call and fall back to fixed defaults when loading
 * fails. The remaining getter and setter pairs store plain strings or an int under fixed keys.
 * They write synchronously with commit() and return its success flag. Settings are keyed per
 * server code, so the code stored by setCode decides which settings entry setSettings and
 * getSettings use.
 */
package com.bradarel.config;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Properties;

public class ServerConfig {
    /**
     * Keys read from the raw properties resource by properties(); they name entries in that file,
     * not preference keys.
     */
    private static final String KEY_HOSTNAME = "hostname";
    private static final String KEY_PROXYURL = "proxyUrl";
    private static final String KEY_WEBCONTEXT = "context";

    private static final String KEY_SERVERNAME = "name";
    private static final String KEY_SERVERCODE = "code";
    private static final String KEY_SERVERID = "serverId";
    private static final String KEY_LOCALIP = "localIp";
    private static final String KEY_REMOTEIP = "remoteIp";

    /**
     * Port keys. When one is absent from the resource, properties() substitutes a default: webPort
     * 80, pushPort 8006, pushPortWs 8016, filePortWs 8013, filePort 8003.
     */
    private static final String KEY_WEB_PORT = "webPort";
    private static final String KEY_PUSH_PORT = "pushPort";
    private static final String KEY_WS_PUSH_PORT = "pushPortWs";
    private static final String KEY_WS_FILE_PORT = "filePortWs";
    private static final String KEY_FILE_PORT = "filePort";

    /**
     * Preference keys with package visibility. KEY_CODE has the same value as KEY_SERVERCODE, and
     * code(Context, int) also reads it from the properties resource.
     */
    static final String KEY_CODE = "code";
    static final String KEY_MODE = "mode";
    static final String KEY_CONTROL_URL = "controlUrl";
    /**
     * A prefix, not a whole key: the settings key is this prefix plus a server code, so code "A1"
     * gives "setting_A1".
     */
    static final String KEY_SETTING_CODE = "setting_";
    static final String KEY_SERVERS = "servers";
    static final String KEY_CONNECT = "connect";
    static final String KEY_ROLE = "role";

    /**
     * Single access point for the ServerConfig file, so clear() wipes every value stored by the
     * methods below; the separate "url" file used by controlUrl is not part of it.
     */
    private static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences("ServerConfig", Context.MODE_PRIVATE);
    }

    /**
     * Removes every key in the ServerConfig file at once, including all per-code settings entries;
     * returns false if the commit fails.
     */
    public static boolean clear(Context context) {
        return getSharedPreferences(context).edit().clear().commit();
    }

    /**
     * Builds a JSON array holding one server object from the properties resource, or returns an
     * empty string if the resource cannot be loaded. serverId and the five ports are inserted
     * without quotes, so their property values must be numeric text. The other fields are quoted
     * strings that default to empty. Example: a resource containing only name=Main yields
     * serverName "Main", serverId 0 and webPort 80.
     */
    public static String properties(Context context, int resId) {
        Properties properties = new Properties();
        try {
            // Any failure here, including a missing resource id, is caught and turns the whole
            // result into an empty string.
            properties.load(context.getResources().openRawResource(resId));
        } catch (Exception e) {
            return "";
        }
        return "[{\"serverName\":"
                + "\"" + properties.getProperty(KEY_SERVERNAME, "") + "\","
                + "\"serverCode\":"
                + "\"" + properties.getProperty(KEY_SERVERCODE, "") + "\","
                + "\"serverId\":"
                + properties.getProperty(KEY_SERVERID, "0") + ","
                + "\"localIp\":"
                + "\"" + properties.getProperty(KEY_LOCALIP, "") + "\","
                + "\"hostname\":"
                + "\"" + properties.getProperty(KEY_HOSTNAME, "") + "\","
                + "\"remoteIp\":"
                + "\"" + properties.getProperty(KEY_REMOTEIP, "") + "\","
                + "\"proxyUrl\":"
                + "\"" + properties.getProperty(KEY_PROXYURL, "") + "\","
                + "\"webContext\":"
                + "\"" + properties.getProperty(KEY_WEBCONTEXT, "") + "\","
                + "\"webPort\":"
                + properties.getProperty(KEY_WEB_PORT, "80") + ","
                + "\"pushPort\":"
                + properties.getProperty(KEY_PUSH_PORT, "8006") + ","
                + "\"filePort\":"
                + properties.getProperty(KEY_FILE_PORT, "8003") + ","
                + "\"pushPortWs\":"
                + properties.getProperty(KEY_WS_PUSH_PORT, "8016") + ","
                + "\"filePortWs\":"
                + properties.getProperty(KEY_WS_FILE_PORT, "8013")
                + "}]";
    }

    /**
     * A load failure and a missing code entry both give an empty string, so callers cannot tell
     * them apart.
     */
    public static String code(Context context, int resId) {
        try {
            Properties properties = new Properties();
            properties.load(context.getResources().openRawResource(resId));
            return properties.getProperty(KEY_CODE, "");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Prefers a value cached in the separate "url" preference file. On the first successful load,
     * the resource value (or the default when the key is absent) is copied into that cache. From
     * then on, later edits to the resource have no effect, and clear() does not reset the cached
     * value.
     */
    public static String controlUrl(Context context, int resId) {
        SharedPreferences preferences = context.getSharedPreferences("url", Context.MODE_PRIVATE);
        String controlUrl = preferences.getString(KEY_CONTROL_URL, null);
        if (controlUrl != null) {
            return controlUrl;
        }
        try {
            Properties properties = new Properties();
            properties.load(context.getResources().openRawResource(resId));
            controlUrl = properties.getProperty(KEY_CONTROL_URL, "http://control.example");
            preferences.edit().putString(KEY_CONTROL_URL, controlUrl).commit();
            return controlUrl;
        } catch (Exception e) {
            // A load failure returns the default without caching it, so the next call tries the
            // resource again.
            return "http://control.example";
        }
    }

    /**
     * Mode defaults to 0; ServerManager treats the value 1 as a switch that routes connection
     * lookups to the main server.
     */
    public static boolean mode(int mode, Context context) {
        return getSharedPreferences(context).edit().putInt(KEY_MODE, mode).commit();
    }

    public static int mode(Context context) {
        return getSharedPreferences(context).getInt(KEY_MODE, 0);
    }

    /**
     * The stored code selects the settings entry that setSettings and getSettings use.
     */
    public static boolean setCode(String code, Context context) {
        return getSharedPreferences(context).edit().putString(KEY_CODE, code).commit();
    }

    public static String code(Context context) {
        return getSharedPreferences(context).getString(KEY_CODE, "");
    }

    public static boolean setServers(String servers, Context context) {
        return getSharedPreferences(context).edit().putString(KEY_SERVERS, servers).commit();
    }

    public static String getServers(Context context) {
        return getSharedPreferences(context).getString(KEY_SERVERS, "");
    }

    public static boolean setConnect(String servers, Context context) {
        return getSharedPreferences(context).edit().putString(KEY_CONNECT, servers).commit();
    }

    public static String getConnect(Context context) {
        return getSharedPreferences(context).getString(KEY_CONNECT, "");
    }

    /**
     * The key is built from the code stored at call time. After setCode changes the code, this
     * writes a different entry, and the old entry stays until clear().
     */
    public static boolean setSettings(String serverSettings, Context context) {
        String key = KEY_SETTING_CODE + code(context);
        return getSharedPreferences(context).edit().putString(key, serverSettings).commit();
    }

    public static String getSettings(Context context) {
        String key = KEY_SETTING_CODE + code(context);
        return getSharedPreferences(context).getString(key, "");
    }

    /**
     * Same storage as setSettings but for an explicit code, so callers can read or write the
     * settings of a server other than the current one.
     */
    public static boolean setSettingsByCode(String serverSettings, String code, Context context) {
        String key = KEY_SETTING_CODE + code;
        return getSharedPreferences(context).edit().putString(key, serverSettings).commit();
    }

    public static String getSettingsByCode(String code, Context context) {
        String key = KEY_SETTING_CODE + code;
        return getSharedPreferences(context).getString(key, "");
    }

    public static boolean setRoleList(String roleList, Context context) {
        return getSharedPreferences(context).edit().putString(KEY_ROLE, roleList).commit();
    }

    public static String getRoleList(Context context) {
        return getSharedPreferences(context).getString(KEY_ROLE, "");
    }
}
