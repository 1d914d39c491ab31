/*
 * Static helpers that turn server response strings into numbers, Gson-mapped objects and typed
 * lists. The number parsers return -2 instead of throwing, and check tests only the outer
 * brackets. Each Gson method builds a fresh Gson per call.
 */
package com.bradarel.webservice;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class Converter {
    /**
     * Any parse failure, null included, yields -2. So "7" gives 7, "abc" gives -2, and a real "-2"
     * cannot be told apart from a failure.
     */
    public static int toResult(String data) {
        try {
            return Integer.valueOf(data);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -2;
    }

    /**
     * Same -2 fallback as toResult, which also covers values such as "3000000000" that are too
     * large for an int.
     */
    public static long toLong(String data) {
        try {
            return Long.valueOf(data);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -2;
    }

    /**
     * 检测返回数据状态
     *
     * @param data 待检测数据
     * @return true：数据没问题
     */
    public static boolean check(String data) {
        // Only the first and last characters are checked. "{}" is false, "[]" and {"a":1} are
        // true, and text with leading or trailing spaces is false.
        if (data == null || data.length() == 0) return false;
        if (data.equals("{}")) return false;
        if (data.startsWith("{") && data.endsWith("}")) return true;
        if (data.startsWith("[") && data.endsWith("]")) return true;
        return false;
    }

    public static <T> T fromJson(String data, Class<T> classOfT) {
        Gson gson = new Gson();
        return gson.fromJson(data, classOfT);
    }

    public static String toJson(Object src) {
        Gson gson = new Gson();
        return gson.toJson(src);
    }

    public static ArrayList<ServerInfo> getServerList(String json) {
        Gson gson = new Gson();
        // The TypeToken subclass keeps the ArrayList element type, which a plain Class argument
        // would lose to erasure.
        Type type = new TypeToken<ArrayList<ServerInfo>>() {}.getType();
        return gson.fromJson(json, type);
    }

    public static ArrayList<com.bradarel.model.Account> getAccountList(String json) {
        Gson gson = new Gson();
        Type type = new TypeToken<ArrayList<com.bradarel.model.Account>>() {}.getType();
        return gson.fromJson(json, type);
    }

    public static ArrayList<ConnectInfo> getConnectList(String json) {
        Gson gson = new Gson();
        Type type = new TypeToken<ArrayList<ConnectInfo>>() {}.getType();
        return gson.fromJson(json, type);
    }
}
