package com.bradarel.utils;

import android.content.Context;

import com.bradarel.app.Preferences;
import com.bradarel.cache.ServerConfig;
import com.bradarel.db.ServerDB;
import com.bradarel.model.ServerInfo;

import java.util.List;

/**
 * The oldest generation's server look-ups: the servers kept in db.ServerDB, the address to reach
 * one by in the connection mode cache.ServerConfig holds, and the URLs built from it.
 */
public final class HostUtils {

    /** Web-socket proxies are reached as "ws://<server code>.<proxy host>:<port>". */
    static final String PROXY_HOST = "proxy-host.example";

    private HostUtils() {
    }

    public static ServerInfo getServerInfo(Context context, String serverCode) {
        return ServerDB.getInstance(context).getServerInfo(serverCode);
    }

    public static ServerInfo getServerInfo(Context context, long serverId) {
        return ServerDB.getInstance(context).getServerInfo(serverId);
    }

    public static List<ServerInfo> getServerList(Context context) {
        return ServerDB.getInstance(context).getList();
    }

    /**
     * The address of the server in the current connection mode: 2 the host name, 3 the remote
     * address, otherwise the local address. Null when the server is null.
     */
    public static String getHost(ServerInfo info, Context context) {
        if (info == null) return null;
        int mode = ServerConfig.mode(context);
        if (mode == 2) return info.getHostname();
        if (mode == 3) return info.getRemoteIp();
        return info.getLocalIp();
    }

    /** "http://host[:webPort]/webContext", to which the web-service paths are appended; null for no server. */
    public static String getWebServiceURL(ServerInfo info, Context context) {
        if (info == null) return null;
        String host = getHost(info, context);
        int port = info.getWebPort();
        String address = port == 80 || port == 0 ? host : host + ":" + port;
        return "http://" + address + "/" + info.getWebContext();
    }

    /**
     * Where the server search by code goes (server list, logo, app name): the control URL the app
     * bundles (res/raw/server controlUrl), ending in "/".
     */
    public static String getControlURL(Context context) {
        String url = Preferences.Connect.getControlUrl(context);
        if (url == null) return "http://service.example/";
        return url.endsWith("/") ? url : url + "/";
    }

    public static String getPoxyURL(String serverCode, int port) {
        return "ws://" + serverCode + "." + PROXY_HOST + ":" + port;
    }
}
