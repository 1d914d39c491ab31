/*
 * Turns the raw strings kept by ServerConfig into typed lists and lookups, serializing with
 * Converter. Connection records are merged by server code on every save and parsed afresh on every
 * read, so nothing is cached between calls. Lookups by code or id return the first match or null,
 * except that in mode 1 the connection lookups return the main connection instead. The settings,
 * role and preview-format helpers fall back to defaults or empty lists when nothing is stored.
 */
package com.bradarel.config;

import android.content.Context;
import android.text.TextUtils;

import com.bradarel.model.Role;
import com.bradarel.model.ServerSettings;
import com.bradarel.model.biz.RoleBizInfo;
import com.bradarel.webservice.ConnectInfo;
import com.bradarel.webservice.Converter;
import com.bradarel.webservice.ServerInfo;

import java.util.ArrayList;
import java.util.HashMap;

public class ServerManager {

    /**
     * 保存用户登录连接信息
     */
    public static boolean setConnect(ArrayList<ConnectInfo> connectInfos, Context context) {
        if (connectInfos == null || connectInfos.isEmpty()) {
            return false;
        }
        HashMap<String, ConnectInfo> map = connectMap(context);
        for (ConnectInfo connectInfo : connectInfos) {
            if (connectInfo.isConnect()) {
                map.put(connectInfo.getCode(), connectInfo);
            }
        }
        // The caller's list is cleared and refilled with the merged set in HashMap iteration
        // order, so the list passed in must be modifiable.
        connectInfos.clear();
        for (ConnectInfo connectInfo : map.values()) {
            connectInfos.add(connectInfo);
        }
        return ServerConfig.setConnect(Converter.toJson(connectInfos), context);
    }

    /**
     * 保存用户登录连接信息
     */
    public static boolean setConnect(ConnectInfo connectInfo, Context context) {
        if (connectInfo != null && connectInfo.isConnect()) {
            ArrayList<ConnectInfo> connectInfos = new ArrayList<>();
            connectInfos.add(connectInfo);
            return setConnect(connectInfos, context);
        }
        return false;
    }

    /**
     * 获取全部服务器连接信息
     */
    public static ArrayList<ConnectInfo> getConnect(Context context) {
        ArrayList<ConnectInfo> connectInfos = new ArrayList<>();
        String connectJson = ServerConfig.getConnect(context);
        if (!Converter.check(connectJson)) {
            return connectInfos;
        }
        return Converter.getConnectList(connectJson);
    }

    /**
     * Keyed by code, so if the stored list holds duplicate codes the later entry wins.
     */
    private static HashMap<String, ConnectInfo> connectMap(Context context) {
        HashMap<String, ConnectInfo> map = new HashMap<>();
        for (ConnectInfo connectInfo : getConnect(context)) {
            map.put(connectInfo.getCode(), connectInfo);
        }
        return map;
    }

    /**
     * 根据服务器编号获取用户登录连接信息
     */
    public static ConnectInfo getConnect(String serverCode, Context context) {
        if (serverCode == null) {
            return null;
        }
        int mode = ServerConfig.mode(context);
        if (mode == 1) {
            return main(context);
        }
        for (ConnectInfo connectInfo : getConnect(context)) {
            if (serverCode.equals(connectInfo.getCode())) {
                return connectInfo;
            }
        }
        return null;
    }

    /**
     * 根据服务器id获取用户登录连接信息
     */
    public static ConnectInfo getConnect(long serverId, Context context) {
        int mode = ServerConfig.mode(context);
        if (mode == 1) {
            return main(context);
        }
        for (ConnectInfo connectInfo : getConnect(context)) {
            if (serverId == connectInfo.getServerId()) {
                return connectInfo;
            }
        }
        return null;
    }

    /**
     * 获取主服务器连接信息
     */
    public static ConnectInfo main(Context context) {
        for (ConnectInfo connectInfo : getConnect(context)) {
            if (connectInfo.isMain()) {
                return connectInfo;
            }
        }
        return null;
    }

    /**
     * 获取已登录的服务器信息
     */
    public static ArrayList<ServerInfo> getServerForLogin(Context context) {
        ArrayList<ServerInfo> serverInfos = new ArrayList<>();
        for (ServerInfo serverInfo : getServer(context)) {
            if (AuthorizationConfig.userId(serverInfo.getServerCode(), context) <= 0) {
                continue;
            }
            serverInfos.add(serverInfo);
        }
        return serverInfos;
    }

    /**
     * 获取全部服务器信息
     */
    public static ArrayList<ServerInfo> getServer(Context context) {
        ArrayList<ServerInfo> serverInfos = new ArrayList<>();
        String serverJson = ServerConfig.getServers(context);
        if (!Converter.check(serverJson)) {
            return serverInfos;
        }
        return Converter.getServerList(serverJson);
    }

    /**
     * 根据服务器编号获取服务器信息
     */
    public static ServerInfo getServer(String servercode, Context context) {
        for (ServerInfo serverInfo : getServer(context)) {
            if (servercode.equals(serverInfo.getServerCode())) {
                return serverInfo;
            }
        }
        return null;
    }

    /**
     * 根据服务器id获取服务器信息
     */
    public static ServerInfo getServer(long serverid, Context context) {
        for (ServerInfo serverInfo : getServer(context)) {
            if (serverid == serverInfo.getServerId()) {
                return serverInfo;
            }
        }
        return null;
    }

    /**
     * 保存服务器信息
     */
    public static boolean setServer(ArrayList<ServerInfo> serverInfos, Context context) {
        return ServerConfig.setServers(Converter.toJson(serverInfos), context);
    }

    /**
     * 保存服务器信息
     */
    public static boolean setServer(ServerInfo serverInfo, Context context) {
        ArrayList<ServerInfo> serverList = new ArrayList<>();
        serverList.add(serverInfo);
        return ServerConfig.setServers(Converter.toJson(serverList), context);
    }

    /**
     * Uses the settings of the server whose code ServerConfig currently stores. An empty entry
     * yields ServerSettings.getInstance() instead of being parsed.
     */
    public static ServerSettings getServerSettings(Context context) {
        ServerSettings settings;
        String json = ServerConfig.getSettings(context);
        if (TextUtils.isEmpty(json)) {
            settings = ServerSettings.getInstance();
        } else {
            settings = Converter.fromJson(json, ServerSettings.class);
        }
        return settings;
    }

    public static ServerSettings getServerSettingsByCode(String serverCode, Context context) {
        ServerSettings settings;
        String json = ServerConfig.getSettingsByCode(serverCode, context);
        if (TextUtils.isEmpty(json)) {
            settings = ServerSettings.getInstance();
        } else {
            settings = Converter.fromJson(json, ServerSettings.class);
        }
        return settings;
    }

    /**
     * The stored JSON is a Role wrapper and its list is returned; an empty entry gives a new empty
     * list.
     */
    public static ArrayList<RoleBizInfo> getRoleList(Context context) {
        ArrayList<RoleBizInfo> list;
        String json = ServerConfig.getRoleList(context);
        if (TextUtils.isEmpty(json)) {
            list = new ArrayList<>();
        } else {
            list = Converter.fromJson(json, Role.class).getList();
        }
        return list;
    }

    /**
     * Concatenates the preview format's yqServer, image, download, officeServer and video lists in
     * that order, skipping null lists and keeping duplicates.
     */
    public static ArrayList<String> getPreviewFormatNames(Context context) {
        ArrayList<String> names = new ArrayList<>();
        ServerSettings.PreviewFormat format = getServerSettings(context).getPreview_format();
        ArrayList<String> arrayList = format.getYqServer();
        if (arrayList != null) {
            names.addAll(arrayList);
        }
        arrayList = format.getImage();
        if (arrayList != null) {
            names.addAll(arrayList);
        }
        arrayList = format.getDownload();
        if (arrayList != null) {
            names.addAll(arrayList);
        }
        arrayList = format.getOfficeServer();
        if (arrayList != null) {
            names.addAll(arrayList);
        }
        arrayList = format.getVideo();
        if (arrayList != null) {
            names.addAll(arrayList);
        }
        return names;
    }
}
