/*
 * Keeps server connection settings in the private "ServerConfig" preferences file as unparsed
 * strings plus an int mode. It can also build a JSON object for one server from a properties
 * resource bundled with the app. properties reads that raw resource, fills any missing key with a
 * default and joins the values into JSON text. The setters and getters only store and return
 * strings, never parsing them.
 */
package com.bradarel.cache;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Properties;

public class ServerConfig {
    /**
     * Preference keys inside the "ServerConfig" file.
     */
    static final String KEY_SETTING = "setting";                // 设置项目
    static final String KEY_MODE = "mode";                      // 服务器登录模式
    static final String KEY_CODE = "code";                      // 记录服务器代码
    static final String KEY_SERVERS = "servers";                // 服务器列表标记
    static final String KEY_CONNECT = "connect";                // 服务器连接标记

    /**
     * Keys looked up in the properties resource, not in the preference file. KEY_SERVERCODE and
     * the preference key KEY_CODE are both "code" but are read from different sources.
     */
    private static final String KEY_SERVERNAME = "name";                // 服务器名称
    private static final String KEY_SERVERCODE = "code";                // 服务器代码
    private static final String KEY_SERVERID = "serverId";              // 服务器ID
    private static final String KEY_LOCALIP = "localIp";                // 服务器内网地址
    private static final String KEY_HOSTNAME = "hostname";              // 服务器主机名
    private static final String KEY_REMOTEIP = "remoteIp";              // 服务器外网地址
    private static final String KEY_WEBCONTEXT = "context";             // 服务器WEB访问上下文
    private static final String KEY_WEB_PORT = "webPort";               // 服务器WEB接口端口号
    private static final String KEY_PUSH_PORT = "pushPort";             // 服务器通知接口端口号
    private static final String KEY_FILE_PORT = "filePort";             // 服务器文件接口端口号
    private static final String KEY_WS_PUSH_PORT = "pushPortWs";        // 服务器通知接口WebSocket端口号
    private static final String KEY_WS_FILE_PORT = "filePortWs";        // 服务器文件接口WebSocket端口号

    public static final SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences("ServerConfig", Context.MODE_PRIVATE);
    }

    /**
     * 清空配置文件
     */
    public static final boolean clear(Context context) {
        SharedPreferences preferences = getSharedPreferences(context);
        boolean success = preferences.edit().clear().commit();
        return success;
    }

    public static String properties(Context context, int resourceId) {
        Properties properties = new Properties();
        String json = "";
        try {
            // Any failure to open or read the resource returns an empty string instead of JSON, so
            // callers should check for "" before parsing.
            properties.load(context.getResources().openRawResource(resourceId));
        } catch (Exception e) {
            return json;
        }
        String serverName = properties.getProperty(KEY_SERVERNAME, "");
        String serverCode = properties.getProperty(KEY_SERVERCODE, "");
        // serverId and the port values go into the JSON without quotes, so they must be numeric
        // text. The defaults apply when a key is absent from the resource.
        String serverId = properties.getProperty(KEY_SERVERID, "0");
        String localIp = properties.getProperty(KEY_LOCALIP, "");
        String hostname = properties.getProperty(KEY_HOSTNAME, "");
        String remoteIp = properties.getProperty(KEY_REMOTEIP, "");
        String webContext = properties.getProperty(KEY_WEBCONTEXT, "");
        String webPort = properties.getProperty(KEY_WEB_PORT, "80");
        String pushPort = properties.getProperty(KEY_PUSH_PORT, "8006");
        String filePort = properties.getProperty(KEY_FILE_PORT, "8003");
        String pushPortWs = properties.getProperty(KEY_WS_PUSH_PORT, "8016");
        String filePortWs = properties.getProperty(KEY_WS_FILE_PORT, "8013");

        // With name "A", webPort 8080 and the other keys absent, the result starts
        // {"serverName":"A","serverCode":"","serverId":0 and contains "webPort":8080.
        json += "{";
        json += "\"" + "serverName" + "\":" + "\"" + serverName + "\"" + ",";
        json += "\"" + "serverCode" + "\":" + "\"" + serverCode + "\"" + ",";
        json += "\"" + "serverId" + "\":" + serverId + ",";
        json += "\"" + "localIp" + "\":" + "\"" + localIp + "\"" + ",";
        json += "\"" + "hostname" + "\":" + "\"" + hostname + "\"" + ",";
        json += "\"" + "remoteIp" + "\":" + "\"" + remoteIp + "\"" + ",";
        json += "\"" + "webContext" + "\":" + "\"" + webContext + "\"" + ",";
        json += "\"" + "webPort" + "\":" + webPort + ",";
        json += "\"" + "pushPort" + "\":" + pushPort + ",";
        json += "\"" + "filePort" + "\":" + filePort + ",";
        json += "\"" + "pushPortWs" + "\":" + pushPortWs + ",";
        // The last pair has no trailing comma, so the closing brace produces a well-formed object.
        json += "\"" + "filePortWs" + "\":" + filePortWs;
        json += "}";
        return json;
    }

    public static boolean mode(int mode, Context context) {
        SharedPreferences preferences = getSharedPreferences(context);
        return preferences.edit().putInt(KEY_MODE, mode).commit();
    }

    public static int mode(Context context) {
        SharedPreferences preferences = getSharedPreferences(context);
        // 0 when no mode was stored.
        return preferences.getInt(KEY_MODE, 0);
    }

    public static boolean setCode(String code, Context context) {
        SharedPreferences preferences = getSharedPreferences(context);
        return preferences.edit().putString(KEY_CODE, code).commit();
    }

    public static String getCode(Context context) {
        SharedPreferences preferences = getSharedPreferences(context);
        // Empty string when no code was saved.
        return preferences.getString(KEY_CODE, "");
    }

    /**
     * 保存可通过的服务器列表
     *
     * @param json 为服务器列表
     */
    public static boolean setServers(String json, Context context) {
        SharedPreferences preferences = getSharedPreferences(context);
        // Stored as given; nothing here checks that json is valid.
        return preferences.edit().putString(KEY_SERVERS, json).commit();
    }

    /**
     * 获取可通过服务器列表
     *
     * @param context
     * @return
     */
    public static String getServers(Context context) {
        SharedPreferences preferences = getSharedPreferences(context);
        // Empty string when no list was saved; parsing is left to the caller.
        return preferences.getString(KEY_SERVERS, "");
    }

    public static boolean setConnect(String json, Context context) {
        SharedPreferences preferences = getSharedPreferences(context);
        // Kept under its own key, so the connect entry can change without rewriting the server
        // list.
        return preferences.edit().putString(KEY_CONNECT, json).commit();
    }

    public static String getConnect(Context context) {
        SharedPreferences preferences = getSharedPreferences(context);
        // Empty string when no connect entry was saved.
        return preferences.getString(KEY_CONNECT, "");
    }

    /**
     * 保存服务器设置
     */
    public static boolean setSettings(String json, Context context) {
        SharedPreferences preferences = getSharedPreferences(context);
        return preferences.edit().putString(KEY_SETTING, json).commit();
    }

    /**
     * 获取服务器设置
     */
    public static String getSettings(Context context) {
        SharedPreferences preferences = getSharedPreferences(context);
        // Empty string when no settings were saved; parsing is left to the caller.
        return preferences.getString(KEY_SETTING, "");
    }
}
