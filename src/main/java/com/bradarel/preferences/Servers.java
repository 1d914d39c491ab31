/*
 * Keeps the app's server state in one private preferences file and also reads the bundled raw
 * server properties. The server list, the connect address list and the per-server settings are
 * each stored as one JSON array string passed through RC4.encoder. Each is read back through
 * RC4.decode and Json.check, and a missing or unreadable value becomes an empty result. The
 * current server code stored under "code" ties the parts together: it puts that server first in
 * the server list, it is the server meant by id 0, and it selects which settings the file-type
 * checks use. Every write uses commit, so each setter returns whether the write succeeded.
 */
package com.bradarel.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import com.bradarel.R;
import com.bradarel.model.Settings;
import com.bradarel.service.core.RC4;
import com.bradarel.webservice.ConnectInfo;
import com.bradarel.webservice.Json;
import com.bradarel.webservice.NetWorkValidator;
import com.bradarel.webservice.ServerInfo;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Properties;

/**
 * Static accessors over the private "com.bradarel.server" preferences file: server list, connect
 * addresses, per-server settings and the current server code. Lists are stored as JSON passed
 * through RC4.encoder, so readers must pass them through RC4.decode.
 */
public class Servers {

    /**
     * Every accessor in this class goes through this single file, so clear() wipes the code, the
     * lists, the settings and mac_ip_dns together.
     */
    private static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences("com.bradarel.server", Context.MODE_PRIVATE);
    }

    /**
     * Removes every key in the server file synchronously and returns commit's success flag.
     */
    public static boolean clear(Context context) {
        return getSharedPreferences(context).edit().clear().commit();
    }

    /**
     * Property names inside the raw server resource, read by properties() and controlUrl().
     */
    private static final String KEY_SERVER_ID 		= "serverId";
    private static final String KEY_SERVER_CODE 		= "code";
    private static final String KEY_SERVER_NAME 		= "name";
    private static final String KEY_WEB_CONTEXT		= "context";
    private static final String KEY_LOCAL            = "localAddress";
    private static final String KEY_HOSTNAME	        = "hostnameAddress";
    private static final String KEY_REMOTE           = "remoteAddress";
    private static final String KEY_PROXY	        = "proxyAddress";
    private static final String KET_USE_SSL	        = "useSSL";
    private static final String KEY_CONTROL_URL      = "controlUrl";

    /**
     * Builds a one-element JSON array that describes the bundled server from R.raw.server, or
     * returns an empty string if the resource cannot be loaded.
     */
    public static String properties(Context context) {
        Properties properties = new Properties();
        try {
            properties.load(context.getResources().openRawResource(R.raw.server));
        } catch (Exception e) {
            return "";
        }

        // Missing properties fall back to defaults: serverId 0, an empty code, name and context,
        // useSSL false, and ports 80, 8006, 8016, 8003 and 8013.
        String serverId   = properties.getProperty("serverId", "0");
        String code       = properties.getProperty("code", "");
        String name       = properties.getProperty("name", "");
        String webContext = properties.getProperty("context", "");

        // A non-empty full address property is used as is; only an empty one makes the code
        // assemble a host|webPort|filePort|pushPort string.
        String localAddress    = properties.getProperty(KEY_LOCAL, "");
        String hostnameAddress = properties.getProperty(KEY_HOSTNAME, "");
        String remoteAddress   = properties.getProperty(KEY_REMOTE, "");
        String proxyAddress    = properties.getProperty(KEY_PROXY, "");
        String useSSL          = properties.getProperty(KET_USE_SSL, "false");
        String webPort         = properties.getProperty("webPort", "80");
        String pushPort        = properties.getProperty("pushPort", "8006");
        String pushPortWs      = properties.getProperty("pushPortWs", "8016");
        String filePort        = properties.getProperty("filePort", "8003");
        String filePortWs      = properties.getProperty("filePortWs", "8013");

        // These plain host values are used only when the matching full address property is empty.
        String localIp = properties.getProperty("localIp", "");
        String hostname = properties.getProperty("hostname", "");
        String remoteIp = properties.getProperty("remoteIp", "");

        String link = "[{" +
                "\"serverId\":" + serverId +
                ",\"serverCode\":\"" + code +
                "\",\"serverName\":\"" + name +
                "\",\"webContext\":\"" + webContext +
                "\",\"localString\":\"" + ((localAddress == null || localAddress.isEmpty()) ? (localIp + "|" + webPort + "|" + filePort + "|" + pushPort) : localAddress) +
                "\",\"hostnameString\":\"" + ((hostnameAddress == null || hostnameAddress.isEmpty()) ? (hostname + "|" + webPort + "|" + filePort + "|" + pushPort) : hostnameAddress) +
                "\",\"remoteString\":\"" + ((remoteAddress == null || remoteAddress.isEmpty()) ? (remoteIp + "|" + webPort + "|" + filePort + "|" + pushPort) : remoteAddress) +
                "\",\"proxyString\":\"" + ((proxyAddress == null || proxyAddress.isEmpty()) ? ("proxy-host.example" + "|" + webPort + "|" + filePortWs + "|" + pushPortWs) : proxyAddress) +
                "\",\"useSSL\":" + useSSL + "}]";
        return link;
    }

    /**
     * Reads only the code property from whichever raw resource id is given; any load failure
     * yields an empty string instead of an exception.
     */
    public static String code(Context context, int id) {
        try {
            Properties properties = new Properties();
            properties.load(context.getResources().openRawResource(id));
            return properties.getProperty("code", "");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Returns the controlUrl property. A missing property, the literal value disable, and a load
     * failure all map to null.
     */
    public static String controlUrl(Context context) {
        try {
            Properties properties = new Properties();
            properties.load(context.getResources().openRawResource(R.raw.server));
            String controlUrl = properties.getProperty(KEY_CONTROL_URL, null);
            if (controlUrl == null) return null;
            if (controlUrl.equals("disable")) return null;
            return controlUrl;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 服务器code
     */
    private static final String KEY_CODE = "code";

    /**
     * 保存服务器code
     *
     * @param code 服务器code
     * @return 保存成功
     */
    public static boolean setCode(String code, Context context) {
        // This code is what getServer(Context) moves to the front, what getServer(0, ...) resolves
        // to, and what the file-type checks use to pick settings.
        return getSharedPreferences(context).edit().putString(KEY_CODE, code).commit();
    }

    /**
     * 获取服务器code
     *
     * @return 数据
     */
    public static String code(Context context) {
        // Returns an empty string when no code is stored, so callers can call equals on the result
        // without a null check.
        return getSharedPreferences(context).getString(KEY_CODE, "");
    }

    /**
     * 服务器列表
     */
    private static final String KEY_SERVERS = "list";

    /**
     * 保存服务器列表
     *
     * @param serverList 服务器列表
     * @return 保存成功
     */
    public static boolean setServer(ArrayList<ServerInfo> serverList, Context context) {
        // Replaces the whole stored list; unlike setConnect, nothing is merged with the previous
        // value.
        String json = Json.toJson(serverList);
        String encoder = RC4.encoder(json);
        return getSharedPreferences(context).edit().putString(KEY_SERVERS, encoder).commit();
    }

    /**
     * 获取服务器列表
     *
     * @return 数据
     */
    public static ArrayList<ServerInfo> getServer(Context context) {
        // A missing key yields null before decoding. The decoded text is parsed only if Json.check
        // accepts it; otherwise an empty list is returned.
        String decode = RC4.decode(getSharedPreferences(context).getString(KEY_SERVERS, null));
        if (!Json.check(decode)) {
            return new ArrayList<>();
        }
        ArrayList<ServerInfo> list = Json.fromJson(decode, new TypeToken<ArrayList<ServerInfo>>() {
        }.getType());
        // Rebuilds the list so that the server matching the current code comes first while the
        // others keep their stored order. Example: stored [A,B,C] with code B gives [B,A,C]. If
        // several entries match, the last one ends up first.
        ArrayList<ServerInfo> serverList = new ArrayList<>();
        String code = code(context);
        for (ServerInfo serverInfo : list) {
            if (code.equals(serverInfo.getServerCode())) {
                serverList.add(0, serverInfo);
                continue;
            }
            serverList.add(serverInfo);
        }
        return serverList;
    }

    /**
     * 获取服务器信息
     *
     * @param serverCode code
     * @param context context
     * @return 服务器
     */
    public static ServerInfo getServer(String serverCode, Context context) {
        // Linear search over the reordered list; returns null when no server has this code.
        // serverCode must be non-null because equals is called on it.
        for (ServerInfo serverInfo : getServer(context)) {
            if (serverCode.equals(serverInfo.getServerCode())) {
                return serverInfo;
            }
        }
        return null;
    }

    /**
     * 获取服务器
     *
     * @param serverId serverId
     * @param context context
     * @return 服务器
     */
    public static ServerInfo getServer(long serverId, Context context) {
        // Id 0 means the current server, which is resolved through the stored code rather than by
        // id.
        if (serverId == 0) {
            return getServer(code(context), context);
        }
        for (ServerInfo serverInfo : getServer(context)) {
            if (serverId == serverInfo.getServerId()) {
                return serverInfo;
            }
        }

        return null;
    }

    /**
     * 获取登录服务器
     *
     * @param context context
     * @return 服务器
     */
    public static ArrayList<ServerInfo> loginServer(Context context) {
        // Keeps only servers for which AuthorizationConfig reports a positive user id, in the
        // current-server-first order from getServer.
        ArrayList<ServerInfo> server =  getServer(context);
        ArrayList<ServerInfo> serverList = new ArrayList<>();
        for (ServerInfo serverInfo : server) {
            if (AuthorizationConfig.userId(serverInfo.getServerCode(), context) > 0) {
                serverList.add(serverInfo);
            }
        }
        return serverList;
    }

    /**
     * 服务器地址
     */
    private static final String KEY_CONNECT = "connect";

    /**
     * 保存服务器地址列表
     *
     * @param connectInfoList 服务器地址列表
     * @return 保存成功
     */
    public static boolean setConnect(ArrayList<ConnectInfo> connectInfoList, Context context) {
        // A null or empty input returns false without touching storage, so this method cannot be
        // used to empty the stored list.
        if (connectInfoList == null || connectInfoList.isEmpty()) return false;

        // Merges by code: stored entries are loaded first, then incoming entries with the same
        // code replace them. Example: stored {A1,B1} plus [B2,C2] saves {A1,B2,C2}. The saved
        // order comes from HashMap.values(), not from insertion order.
        HashMap<String, ConnectInfo> hashMap = new HashMap<>();
        for (ConnectInfo connectInfo : getConnect(context)) {
            hashMap.put(connectInfo.code, connectInfo);
        }
        for (ConnectInfo connectInfo : connectInfoList) {
            hashMap.put(connectInfo.code, connectInfo);
        }
        String json = Json.toJson(new ArrayList<>(hashMap.values()));
        String encoder = RC4.encoder(json);
        return getSharedPreferences(context).edit().putString(KEY_CONNECT, encoder).commit();
    }

    /**
     * 获取服务器地址列表
     *
     * @return 数据
     */
    public static ArrayList<ConnectInfo> getConnect(Context context) {
        // Entries with a null code or host are dropped, so every returned entry has both.
        // getConnect(String, Context) relies on this when it calls code.equals.
        ArrayList<ConnectInfo> connectList = new ArrayList<>();
        String decode = RC4.decode(getSharedPreferences(context).getString(KEY_CONNECT, null));
        if (!Json.check(decode)) {
            return connectList;
        }
        ArrayList<ConnectInfo> list = Json.fromJson(decode, new TypeToken<ArrayList<ConnectInfo>>() {
        }.getType());
        for (ConnectInfo connectInfo : list) {
            if (connectInfo.code != null && connectInfo.host != null) {
                connectList.add(connectInfo);
            }
        }
        return connectList;
    }

    /**
     * 使用服务器code，获取服务器地址
     * <p>
     * 如果只有一个服务器将返回该服务器
     *
     * @param code    服务器code
     * @param context context
     * @return 数据
     */
    public static ConnectInfo getConnect(String code, Context context) {
        // Matches by code first. If nothing matches and exactly one server is stored, it builds an
        // address for that server in the internal IP mode instead of returning null.
        if (code == null) return null;

        ArrayList<ConnectInfo> connectList = getConnect(context);
        for (ConnectInfo connectInfo : connectList) {
            if (connectInfo.code.equals(code)) {
                return connectInfo;
            }
        }

        ArrayList<ServerInfo> list = getServer(context);
        if (list.size() == 1) {
            return new ConnectInfo(list.get(0), NetWorkValidator.Mode.mode_ip_internal);
        }
        return null;
    }

    /**
     * 使用服务器id，获取服务器地址
     * <p>
     * 如果只有一个服务器将返回该服务器
     *
     * @param serverId serverId
     * @param context  context
     * @return 数据
     */
    public static ConnectInfo getConnect(long serverId, Context context) {
        // Same single-server fallback as the code lookup, but it matches on serverId. Unlike
        // getServer(long, Context), it gives id 0 no special meaning.
        ArrayList<ConnectInfo> connectList = getConnect(context);
        for (ConnectInfo connectInfo : connectList) {
            if (serverId == connectInfo.serverId) {
                return connectInfo;
            }
        }

        ArrayList<ServerInfo> list = getServer(context);
        if (list.size() == 1) {
            return new ConnectInfo(list.get(0), NetWorkValidator.Mode.mode_ip_internal);
        }
        return null;
    }

    /**
     * 获取当前网络可用的服务器
     *
     * @param context context
     * @return 数据
     */
    public static ConnectInfo connect(Context context) {
        // Returns the first stored address whose main(context) check passes, or null if none
        // passes. The order is the one setConnect saved from its HashMap.
        for (ConnectInfo connectInfo : getConnect(context)) {
            if (connectInfo.main(context)) {
                return connectInfo;
            }
        }

        return null;
    }

    /**
     * 获取服务器id，使用服务器地址
     *
     * @param context     context
     * @param connectInfo 服务器地址
     * @return 数据
     */
    public static long getServerId(Context context, ConnectInfo connectInfo) {
        // Returns 0 when the address belongs to the current server, the same meaning 0 has in
        // getServer(long, Context). Otherwise the id comes from connect(context), the first
        // address passing main, not from connectInfo itself. It is also 0 when no address passes.
        if (code(context).equals(connectInfo.code)) {
            return 0L;
        }
        ConnectInfo connect = connect(context);
        if (connect == null) {
            return 0L;
        }
        return connect.serverId;
    }

    /**
     * 服务器全局设置
     */
    private static final String KEY_SETTING = "settings";

    /**
     * 保存全局设置
     *
     * @param setting Settings
     * @return 保存成功
     */
    public static boolean setSettings(Settings setting, Context context) {
        // Read-modify-write on one preferences instance: stored settings are keyed by code, the
        // given entry replaces any entry with the same code, and the whole list is encoded and
        // written back.
        SharedPreferences sharedPreferences = getSharedPreferences(context);

        String decode = RC4.decode(sharedPreferences.getString(KEY_SETTING, null));
        HashMap<String, Settings> hashMap = new HashMap<>();
        if (Json.check(decode)) {
            ArrayList<Settings> list = Json.fromJson(decode, new TypeToken<ArrayList<Settings>>() {
            }.getType());
            for (Settings settings : list) {
                hashMap.put(settings.code, settings);
            }
        }

        hashMap.put(setting.code, setting);
        String json = Json.toJson(new ArrayList<>(hashMap.values()));
        String encoder = RC4.encoder(json);
        return sharedPreferences.edit().putString(KEY_SETTING, encoder).commit();
    }

    /**
     * 获取服务器全局设置
     *
     * @param code    服务器code
     * @param context context
     * @return Setting
     * @see Settings
     */
    public static Settings getSettings(String code, Context context) {
        // Returns the first stored entry whose code equals the argument; each stored entry needs a
        // non-null code for this comparison.
        String encode = getSharedPreferences(context).getString(KEY_SETTING, null);
        String decode = RC4.decode(encode);
        if (Json.check(decode)) {
            ArrayList<Settings> list = Json.fromJson(decode, new TypeToken<ArrayList<Settings>>() {
            }.getType());
            for (Settings settings : list) {
                if (settings.code.equals(code)) {
                    return settings;
                }
            }
        }

        // Falls back to Settings.newEmptySettings() rather than null, so callers can chain calls on the
        // result.
        return Settings.newEmptySettings();
    }

    /**
     * 保存mac_ip_dns
     *
     * @param data mac_ip_dns
     * @return 保存成功
     */
    public static boolean mac_ip_dns(String data, Context context) {
        // Stores the string as given; the reader below accepts only exactly three space-separated
        // parts.
        return getSharedPreferences(context).edit().putString(KEY_MAC_IP_DNS, data).commit();
    }

    private static final String KEY_MAC_IP_DNS = "mac_ip_dns";

    /**
     * 获取mac_ip_dns
     *
     * @return 数据
     */
    public static String[] mac_ip_dns(Context context) {
        // Returns an empty array for a missing, blank or wrongly shaped value. Example: "m i d"
        // gives three parts, but "m i  d" with a double space splits into four and is rejected.
        String mac_ip_dns = getSharedPreferences(context).getString(KEY_MAC_IP_DNS, null);
        if (mac_ip_dns == null || mac_ip_dns.trim().isEmpty()) {
            return new String[]{};
        }

        String[] split = mac_ip_dns.split(" ");
        if (split.length != 3) {
            return new String[]{};
        }

        return split;
    }

    /**
     * Depends on getSettings never returning null. The flag comes from the settings of the given
     * code, not necessarily the current server.
     */
    public static boolean client_heart_beat(String code, Context context) {
        Settings settings = getSettings(code, context);
        return settings.setting.client_heart_beat;
    }

    /**
     * Suffix match of the lower-cased name against the current server's officeServer list, so
     * entries must be lower case. For example, ".docx" or "docx" both match report.DOCX.
     * preview_format must be non-null.
     */
    public static boolean office(String fileName, Context context) {
        if (fileName == null || fileName.isEmpty()) {
            return false;
        }
        fileName = fileName.toLowerCase(Locale.getDefault());

        Settings settings = getSettings(code(context), context);
        Settings.PreviewFormat previewFormat = settings.preview_format;

        ArrayList<String> officeServer = previewFormat.officeServer;
        if (officeServer != null) {
            for (String office : officeServer) {
                if (fileName.endsWith(office)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Same suffix check as office(), but against the image list of the current server's settings.
     */
    public static boolean image(String fileName, Context context) {
        if (fileName == null || fileName.isEmpty()) {
            return false;
        }
        fileName = fileName.toLowerCase(Locale.getDefault());

        Settings settings = getSettings(code(context), context);
        Settings.PreviewFormat previewFormat = settings.preview_format;

        ArrayList<String> image = previewFormat.image;
        if (image != null) {
            for (String img : image) {
                if (fileName.endsWith(img)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Same suffix check, against the video list of the current server's settings.
     */
    public static boolean video(String fileName, Context context) {
        if (fileName == null || fileName.isEmpty()) {
            return false;
        }
        fileName = fileName.toLowerCase(Locale.getDefault());

        Settings settings = getSettings(code(context), context);
        Settings.PreviewFormat previewFormat = settings.preview_format;

        ArrayList<String> video = previewFormat.video;

        if (video != null) {
            for (String vdo : video) {
                if (fileName.endsWith(vdo)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * True if the lower-cased name ends with any entry of the yqServer, image, download,
     * officeServer or video lists, checked in that order. A null list is skipped rather than
     * treated as a failure.
     */
    public static boolean support(String fileName, Context context) {
        if (fileName == null || fileName.isEmpty()) {
            return false;
        }
        fileName = fileName.toLowerCase(Locale.getDefault());

        Settings settings = getSettings(code(context), context);
        Settings.PreviewFormat previewFormat = settings.preview_format;

        ArrayList<String> yqServer = previewFormat.yqServer;
        if (yqServer != null) {
            for (String img : yqServer) {
                if (fileName.endsWith(img)) {
                    return true;
                }
            }
        }

        ArrayList<String> image = previewFormat.image;
        if (image != null) {
            for (String img : image) {
                if (fileName.endsWith(img)) {
                    return true;
                }
            }
        }

        ArrayList<String> download = previewFormat.download;
        if (download != null) {
            for (String dnd : download) {
                if (fileName.endsWith(dnd)) {
                    return true;
                }
            }
        }

        ArrayList<String> officeServer = previewFormat.officeServer;
        if (officeServer != null) {
            for (String office : officeServer) {
                if (fileName.endsWith(office)) {
                    return true;
                }
            }
        }

        ArrayList<String> video = previewFormat.video;
        if (video != null) {
            for (String vdo : video) {
                if (fileName.endsWith(vdo)) {
                    return true;
                }
            }
        }

        return false;
    }
}
