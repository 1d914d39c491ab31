/*
 * Keeps two persisted lists behind static helpers, connection entries and server entries, plus the
 * server settings. Each list is stored as JSON through ServerConfig and parsed back with Converter
 * on every read. There is no in-memory copy, so each lookup re-reads and re-parses the whole list
 * and sees the latest write. Connection writes merge with what is already stored, keyed by code.
 * Lookups by code, id or main flag return the first match, or null when none matches.
 */
package com.bradarel.cache;

import android.content.Context;
import android.text.TextUtils;

import com.bradarel.model.ServerSettings;
import com.bradarel.webservice.ConnectInfo;
import com.bradarel.webservice.Converter;
import com.bradarel.webservice.ServerInfo;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 云服务器地址管理类。
 * 云服务器、当前连接云服务器地址的切换。
 */
public class ServerManager {

    // 切换连接多个服务器地址
    public static boolean setConnect(ArrayList<ConnectInfo> connectList, Context mContext) {
        boolean configServer = false;// 服务器可用状态配置的返回值
        // Null or empty input writes nothing and returns false.
        if (connectList != null && !connectList.isEmpty()) {
            // 1.配置服务器状态信息
            HashMap<String, ConnectInfo> serverConnectMap = connectMap(mContext);
            // The map already holds the stored entries keyed by code, so stored entries missing
            // from the input survive the write.
            for (ConnectInfo connect : connectList) {
                // 已连接可用的服务器添加到配置列表
                if (connect.isConnect()) {
                    // Entries that are not connected are dropped. A connected entry replaces the
                    // stored one with the same code, and among duplicate codes in the input the
                    // last one wins. Example: stored A and B, input A' (connected) and C (not
                    // connected), gives A' and B.
                    serverConnectMap.put(connect.getCode(), connect);
                }
            }
            // The caller's list is cleared and refilled with the merged entries in HashMap
            // iteration order, so the caller sees the saved result through its own list.
            connectList.clear();
            for (ConnectInfo config : serverConnectMap.values()) {
                connectList.add(config);
            }
            // Even when no input entry was connected, the stored entries are still written back
            // unchanged.
            String json = Converter.toJson(connectList);
            configServer = ServerConfig.setConnect(json, mContext);
        }
        return configServer;
    }

    // 切换连接某一个服务器地址
    public static boolean setConnect(ConnectInfo connectInfo, Context mContext) {
        boolean configServer = false;// 服务器可用状态配置的返回值
        // A null or not-connected entry returns false without touching storage; otherwise it goes
        // through the list merge above.
        if (connectInfo != null && connectInfo.isConnect()) {
            ArrayList<ConnectInfo> list = new ArrayList<>();
            list.add(connectInfo);
            configServer = setConnect(list, mContext);
        }
        return configServer;
    }

    // 所有连接地址
    public static ArrayList<ConnectInfo> getConnect(Context mContext) {
        ArrayList<ConnectInfo> connectList = new ArrayList<>();
        String json = ServerConfig.getConnect(mContext);
        // When the stored JSON fails Converter.check, an empty list is returned instead of
        // parsing.
        if (Converter.check(json)) {
            connectList = Converter.getConnectList(json);
        }
        return connectList;
    }

    // 所有连接地址
    private static HashMap<String, ConnectInfo> connectMap(Context mContext) {
        // Duplicate codes in storage collapse to the last one read.
        HashMap<String, ConnectInfo> map = new HashMap<>();
        ArrayList<ConnectInfo> list = getConnect(mContext);
        for (ConnectInfo info : list) {
            map.put(info.getCode(), info);
        }
        return map;
    }

    // 连接地址（服务器编码）
    public static ConnectInfo getConnect(String serverCode, Context mContext) {
        // A null code returns null without reading storage.
        if (serverCode != null) {
            ArrayList<ConnectInfo> list = getConnect(mContext);
            for (ConnectInfo info : list) {
                if (serverCode.equals(info.getCode())) {
                    return info;
                }
            }
        }
        return null;
    }

    // 连接地址（服务器ID）
    public static ConnectInfo getConnect(long serverId, Context mContext) {
        ArrayList<ConnectInfo> list = getConnect(mContext);
        for (ConnectInfo info : list) {
            if (serverId == info.getServerId()) {
                return info;
            }
        }
        return null;
    }

    // 查询主服务器地址配置信息
    public static ConnectInfo main(Context mContext) {
        ArrayList<ConnectInfo> list = getConnect(mContext);
        // The first entry flagged as main wins.
        for (ConnectInfo info : list) {
            if (info.isMain()) {
                return info;
            }
        }
        return null; // 没有主服务器
    }

    // 所有登录过的服务器信息
    public static ArrayList<ServerInfo> getServerForLogin(Context mContext) {
        ArrayList<ServerInfo> accountList = new ArrayList<>();
        ArrayList<ServerInfo> serverList = getServer(mContext);
        for (ServerInfo info : serverList) {
            // A server counts as logged in only when AuthManager holds a positive account id for
            // its code.
            int accountId = AuthManager.getAccountId(info.getServerCode(), mContext);
            if (accountId > 0) {
                accountList.add(info);
            }
        }
        return accountList;
    }

    // 本地所有服务器信息
    public static ArrayList<ServerInfo> getServer(Context mContext) {
        ArrayList<ServerInfo> serverList = new ArrayList<>();
        String json = ServerConfig.getServers(mContext);
        if (Converter.check(json)) {
            serverList = Converter.getServerList(json);
        }
        return serverList;
    }

    // 本地服务器信息（服务器编码）
    public static ServerInfo getServer(String serverCode, Context mContext) {
        // serverCode must be non-null because equals is called on it.
        ArrayList<ServerInfo> list = getServer(mContext);
        for (ServerInfo info : list) {
            if (serverCode.equals(info.getServerCode())) {
                return info;
            }
        }
        return null;
    }

    // 本地服务器信息（服务器id）
    public static ServerInfo getServer(long serverId, Context mContext) {
        ArrayList<ServerInfo> list = getServer(mContext);
        for (ServerInfo info : list) {
            if (serverId == info.getServerId()) {
                return info;
            }
        }
        return null;
    }

    // 保存所有服务器信息
    public static boolean setServer(ArrayList<ServerInfo> serverList, Context mContext) {
        // Success is whatever ServerConfig.setServers reports for the serialised list.
        return ServerConfig.setServers(Converter.toJson(serverList), mContext);
    }

    // 保存单个服务器信息
    public static boolean setServer(ServerInfo serverInfo, Context mContext) {
        // Unlike setConnect, the single entry is not merged with the stored servers; a one-element
        // list goes straight to ServerConfig.setServers.
        ArrayList<ServerInfo> serverList = new ArrayList<>();
        serverList.add(serverInfo);
        return ServerConfig.setServers(Converter.toJson(serverList), mContext);
    }

    /**
     * A null or empty stored settings JSON yields ServerSettings.getInstance(); otherwise the
     * stored JSON is parsed into a ServerSettings.
     */
    public static ServerSettings getServerSettings(Context mContext) {
        String settingsJson = ServerConfig.getSettings(mContext);
        if (TextUtils.isEmpty(settingsJson)) {
            return ServerSettings.getInstance();// 默认设置
        } else {
            return Converter.fromJson(settingsJson, ServerSettings.class);// 本地配置
        }
    }
}
