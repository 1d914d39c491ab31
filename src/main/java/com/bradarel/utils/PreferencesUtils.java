/*
 * Persists app settings and cached runtime state in Android SharedPreferences, spread over three
 * stores. A fixed "AppConfig" store holds the main server code and the shortcut flag. A second
 * store is named after the main server code, so login data, app name, connect mode, language and
 * view mode are kept apart per server. A shared "state" store holds cached maps flattened to
 * strings of "key#value" entries joined by commas. Each state setter loads the current map through
 * its getter, puts one entry and rewrites the whole string, so every getter and setter pair must
 * keep the same format. Every write uses commit(), which is synchronous and returns whether it
 * succeeded.
 */
package com.bradarel.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.SparseArray;

import com.bradarel.cache.Logs;
import com.bradarel.model.AccountInfo;
import com.bradarel.model.PersistentCookieStore;
import com.bradarel.model.SerializableCookie;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;

public class PreferencesUtils {
    /**
     * Splits a key from its value inside one entry. Most getters keep an entry only when splitting
     * on this yields exactly two parts, so a key or value containing "#" is dropped on read.
     */
    static final String KEY_SEPARATOR_SINGLE = "#";
    /**
     * Splits one entry from the next. Except for the login account string, a value containing a
     * comma is broken into separate entries when read back.
     */
    static final String KEY_SEPARATOR_MULTIPLE = ",";

    /**
     * Keys 30-39 live in the per-server store returned by getSharedPreferences, so they follow
     * whichever main server code is current.
     */
    static final String KEY_LOGIN_AUTOLOGIN = "autoLogin";
    static final String KEY_LOGIN_USERID = "uId";
    static final String KEY_LOGIN_LOGINNAME = "loginName";
    static final String KEY_LOGIN_LOGINPASSWORD = "loginPassword";

    static final String KEY_APPNAME = "appName";
    static final String KEY_SETTING_CONNECTMODE = "settingConnectMode";
    static final String KEY_SERVERCODE = "serverCode";
    static final String KEY_LANGUAGE = "language";
    static final String KEY_VIEWMODE = "viewMode";

    /**
     * Stored in the fixed "AppConfig" store, so it does not depend on the server code.
     */
    static final String KEY_SHORTCUT = "shortCut";
    /**
     * Keys 42-48 live in the shared "state" store. Each value is one flattened string, or a
     * comma-joined list in the case of the clipboard.
     */
    static final String KEY_STATE_CONNECTMODE = "connectmode";
    static final String KEY_STATE_SERVERSTATE = "serverstate";
    static final String KEY_STATE_VISIBLEUSERID = "visibleuserid";
    static final String KEY_STATE_COOKIESTORE = "cookiestore";
    static final String KEY_STATE_LOGINACCOUNT = "loginaccount";
    static final String KEY_STATE_ONLINESTATE = "onlinestate";
    static final String KEY_STATE_CLIPBOARD = "clipboard";

    /** 初始化 首位服务器编码. */
    public static final boolean initMainCode(Context context) {
        // Copies the "code" property from the bundled server.properties into AppConfig,
        // overwriting any code saved by updateMainCode. It returns the commit result, or false if
        // loading throws IOException. If the property is absent, putString(null) behaves like
        // removing the key.
        boolean result = false;
        Properties properties;
        try {
            properties = new Properties();
            properties.load(VersionUtils.class.getResourceAsStream("/res/raw/server.properties"));
            String name = "AppConfig";
            SharedPreferences sp = context.getSharedPreferences(name, Context.MODE_PRIVATE);
            result = sp.edit().putString(KEY_SERVERCODE, properties.getProperty("code")).commit();
        } catch (IOException e) {
            Logs.print(e);
        }
        return result;
    }

    /** 更新 首位服务器编码. */
    public static final boolean updateMainCode(Context context, String code) {
        String name = "AppConfig";
        SharedPreferences sp = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        return sp.edit().putString(KEY_SERVERCODE, code).commit();
    }

    /** 获取 首位服务器编码. <br>若错误则返回空字符串. */
    public static final String getMainCode(Context context) {
        // The saved code wins. Otherwise the bundled "code" property is used, or "" if the
        // property is missing or the read fails. The fallback is never written back, so the
        // resource is read again on each call until initMainCode or updateMainCode stores a value.
        String result = null;
        if (null == result) {
            String name = "AppConfig";
            SharedPreferences sp = context.getSharedPreferences(name, Context.MODE_PRIVATE);
            result = sp.getString(KEY_SERVERCODE, null);
            if (null != result) {
                return result;
            }
        }
        if (null == result) {
            Properties properties = new Properties();
            try {
                properties.load(HostUtils.class.getResourceAsStream("/res/raw/server.properties"));
                result = properties.getProperty("code", "");
            } catch (IOException e) {
                Logs.print(e);
                result = "";
            }
        }
        return result;
    }

    /** 设置是否已经添加了快捷方式.
     * @return 设置是否成功. */
    public static final boolean setShortCut(Context context, boolean flag) {
        String name = "AppConfig";
        SharedPreferences sp = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        return sp.edit().putBoolean(KEY_SHORTCUT, flag).commit();
    }

    /** 是否已经添加了快捷方式.
     * @return true:是 false:否*/
    public static final boolean hasShortCut(Context context) {
        String name = "AppConfig";
        return context.getSharedPreferences(name, Context.MODE_PRIVATE).getBoolean(KEY_SHORTCUT, false);
    }

    /** 获取用于登录用户的SharedPreferences. */
    static final SharedPreferences getSharedPreferences(Context context) {
        // The store name is derived from the current main code, so calling updateMainCode switches
        // every per-server getter to another store. For example, code "A1" gives
        // "A1_CloudocConfig", and an empty code gives "_CloudocConfig".
        String name = getMainCode(context) + "_" + "CloudocConfig";
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /** 获取ClouDoc首页应用名称.
     * @return 应用显示的名字. 若没有则返回null. */
    public static final String getAppName(Context context) {
        SharedPreferences sp = getSharedPreferences(context);
        return sp.getString(KEY_APPNAME, null);
    }

    /** 设置ClouDoc首页应用名称.
     * @param name 应用显示的名称.
     * @return 是否设置成功. */
    public static final boolean setAppName(Context context, String name) {
        SharedPreferences sp = getSharedPreferences(context);
        return sp.edit().putString(KEY_APPNAME, name).commit();
    }

    /** 获取上次登录的用户信息.
     * @return 0:登录名 1:登录的密码 2:用户编号  */
    public static final String[] getLoginedMsg(Context context) {
        // Returns null unless name and password are both present and the id is positive (the
        // default 0 also counts as missing). The id comes back as text, for example {"user1",
        // "pw", "12"}.
        SharedPreferences sp = getSharedPreferences(context);
        String loginName = sp.getString(KEY_LOGIN_LOGINNAME, null);
        String loginPassword = sp.getString(KEY_LOGIN_LOGINPASSWORD, null);
        int uId = sp.getInt(KEY_LOGIN_USERID, 0);
        if (null == loginName || null == loginPassword || 0 >= uId) {
            return null;
        }
        return new String[]{loginName, loginPassword, String.valueOf(uId)};
    }

    /** 是否设置了自动登录.
     * @return true:自动登录 */
    public static final boolean isAutoLogin(Context context) {
        return getSharedPreferences(context).getBoolean(KEY_LOGIN_AUTOLOGIN, false);
    }

    /** 设置登录的用户信息.
     * @param isAuto 是否自动登录
     * @param uId 用户标识
     * @param loginName 用户登录名
     * @param loginPassword 用户登录的密码
     * @param context
     * @return 是否设置成功.
     */
    public static final boolean setLoginMsg(boolean isAuto, int uId, String loginName, String loginPassword, Context context) {
        SharedPreferences sp = getSharedPreferences(context);
        // All four values go through one editor, so a single commit writes them together.
        return sp.edit().putInt(KEY_LOGIN_USERID, uId)
                .putBoolean(KEY_LOGIN_AUTOLOGIN, isAuto)
                .putString(KEY_LOGIN_LOGINNAME, loginName)
                .putString(KEY_LOGIN_LOGINPASSWORD, loginPassword)
                .commit();
    }

    /** 清除登录记录.
     * @param context
     * @return 是否清除成功.
     */
    public static final boolean clearLoginedMsg(Context context) {
        SharedPreferences sp = getSharedPreferences(context);
        // Only the four login keys are removed. The app name, connect mode, language and view mode
        // in the same store stay as they are.
        return sp.edit().remove(KEY_LOGIN_AUTOLOGIN)
                .remove(KEY_LOGIN_USERID)
                .remove(KEY_LOGIN_LOGINNAME)
                .remove(KEY_LOGIN_LOGINPASSWORD)
                .commit();
    }

    /** 设置连接模式.
     * @param mode 连接模式代码.
     * @return 设置是否成功. */
    public static final boolean setSettingConnectMode(Context context, int mode) {
        SharedPreferences sp = getSharedPreferences(context);
        return sp.edit().putInt(KEY_SETTING_CONNECTMODE, mode).commit();
    }

    /** 获取连接模式.
     * @return 连接模式代码, 默认1. */
    public static final int getSettingConnectMode(Context context) {
        // Returns 1 when no mode has been saved for the current server.
        return getSharedPreferences(context).getInt(KEY_SETTING_CONNECTMODE, 1);
    }

    /** 设置语言.
     * @param language 语言编码
     * @return 设置是否成功. */
    public static final boolean setLanguage(Context context, String language) {
        SharedPreferences sp = getSharedPreferences(context);
        return sp.edit().putString(KEY_LANGUAGE, language).commit();
    }

    /** 获取语言.
     * @return 语言编码, 默认"zh". */
    public static final String getLanguage(Context context) {
        return getSharedPreferences(context).getString(KEY_LANGUAGE, "zh");
    }

    /** 设置外观.
     * @return 设置是否成功. */
    public static final boolean setViewMode(int viewMode, Context context) {
        SharedPreferences sp = getSharedPreferences(context);
        return sp.edit().putInt(KEY_VIEWMODE, viewMode).commit();
    }

    /** 获取外观.
     * @return 外观代码, 默认0. */
    public static final int getViewMode(Context context) {
        return getSharedPreferences(context).getInt(KEY_VIEWMODE, 0);
    }

    /** 获取用于缓存数据的SharedPreferences. */
    static final SharedPreferences getStateSharedPreferences(Context context) {
        // Unlike getSharedPreferences, this store is not prefixed by the main code. Per-server
        // data inside it is told apart by the server code at the start of each entry.
        String name = "state";
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /** 设置某个服务器编码对应的连接模式.
     * @param code 服务器编码.
     * @param mode 连接模式代码.
     * @param context */
    public static void setConnectMode(String code, int mode, Context context) {
        // Read-modify-write: the whole map is parsed, one code is replaced or added, and the whole
        // string is rewritten. ConcurrentHashMap iteration order is unspecified. For example,
        // stored "S1#1" plus setConnectMode("S2", 2) yields either "S1#1,S2#2" or "S2#2,S1#1".
        SharedPreferences sp = getStateSharedPreferences(context);
        ConcurrentHashMap<String, Integer> list = getConnectMode(context);
        list.put(code, mode);
        StringBuilder sb = new StringBuilder();
        for (ConcurrentHashMap.Entry<String, Integer> item : list.entrySet()) {
            sb.append(item.getKey() + KEY_SEPARATOR_SINGLE + item.getValue());
            sb.append(KEY_SEPARATOR_MULTIPLE);
        }
        // Removes the trailing comma left by the loop. The check guards against an empty builder,
        // although the put above always leaves at least one entry.
        if (0 < sb.length()) {
            sb.deleteCharAt(sb.length() - 1);
        }
        sp.edit().putString(KEY_STATE_CONNECTMODE, sb.toString()).commit();
    }

    /** 设置服务器的连接状态.
     * @param code 服务器编码.
     * @param state 服务器连接状态.
     * @param context */
    public static void setServerState(String code, Boolean state, Context context) {
        // Same pattern as setConnectMode. The Boolean is written as "true" or "false" by string
        // concatenation. A null code or state makes ConcurrentHashMap.put throw
        // NullPointerException.
        SharedPreferences sp = getStateSharedPreferences(context);
        ConcurrentHashMap<String, Boolean> list = getServerState(context);
        list.put(code, state);
        StringBuilder sb = new StringBuilder();
        for (ConcurrentHashMap.Entry<String, Boolean> item : list.entrySet()) {
            sb.append(item.getKey() + KEY_SEPARATOR_SINGLE + item.getValue());
            sb.append(KEY_SEPARATOR_MULTIPLE);
        }
        if (0 < sb.length()) {
            sb.deleteCharAt(sb.length() - 1);
        }
        sp.edit().putString(KEY_STATE_SERVERSTATE, sb.toString()).commit();
    }

    /** 设置用户登录过的服务器.
     * @param code 服务器Code.
     * @param userId 用户标识.
     * @param context */
    public static void setVisibleUserId(String code, int userId, Context context) {
        // Same read-modify-write as setConnectMode, mapping a server code to a user id.
        SharedPreferences sp = getStateSharedPreferences(context);
        ConcurrentHashMap<String, Integer> list = getVisibleUserId(context);
        list.put(code, userId);
        StringBuilder sb = new StringBuilder();
        for (ConcurrentHashMap.Entry<String, Integer> item : list.entrySet()) {
            sb.append(item.getKey() + KEY_SEPARATOR_SINGLE + item.getValue());
            sb.append(KEY_SEPARATOR_MULTIPLE);
        }
        if (0 < sb.length()) {
            sb.deleteCharAt(sb.length() - 1);
        }
        sp.edit().putString(KEY_STATE_VISIBLEUSERID, sb.toString()).commit();
    }

    /** 设置Cookie.
     * @param serverCode 服务器编码.
     * @param cookieStore
     * @param context */
    public static void setCookieStore(String serverCode, CookieStore cookieStore, Context context) {
        // A null store is ignored, so whatever cookies are already saved stay unchanged.
        if (null == cookieStore) {
            return;
        }
        SharedPreferences sp = getStateSharedPreferences(context);
        // Loads and deserializes every server's saved cookies, replaces this server's store, then
        // serializes all of them again.
        ConcurrentHashMap<String, CookieStore> list = getCookieList(context);
        list.put(serverCode, cookieStore);
        StringBuilder sb = new StringBuilder();
        for (ConcurrentHashMap.Entry<String, CookieStore> item : list.entrySet()) {
            // A store whose cookie list is null is skipped entirely, so that server's entry
            // disappears from the rewritten string.
            List<Cookie> cookies = item.getValue().getCookies();
            if (null == cookies) {
                continue;
            }
            StringBuilder cookieSb = new StringBuilder();
            int size = cookies.size();
            for (int i = 0; i < size; i++) {
                Cookie cookie = cookies.get(i);
                // Each cookie gets its own buffer and is wrapped in SerializableCookie. A failure
                // is only printed, and whatever bytes bao already holds are still hex-encoded
                // below.
                ByteArrayOutputStream bao = new ByteArrayOutputStream();
                try {
                    ObjectOutputStream oos = new ObjectOutputStream(bao);
                    oos.writeObject(new SerializableCookie(cookie));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // These branches only decide whether ";" follows a cookie: every cookie except the
                // last gets one, so three cookies give "h1;h2;h3". An empty list leaves cookieSb
                // empty, and the resulting "code#" entry is dropped by getCookieList because the
                // split yields one part.
                if (1 == size) {
                    // 仅1个
                    cookieSb.append(ByteUtils.byteArrayToHexString(bao.toByteArray()));
                } else if (1 < size) {
                    if (i == (size - 1)) {
                        // 最后1个
                        cookieSb.append(ByteUtils.byteArrayToHexString(bao.toByteArray()));
                    } else {
                        cookieSb.append(ByteUtils.byteArrayToHexString(bao.toByteArray()) + ";");
                    }
                }
            }
            sb.append(item.getKey() + KEY_SEPARATOR_SINGLE + cookieSb);
            sb.append(KEY_SEPARATOR_MULTIPLE);
        }
        if (0 < sb.length()) {
            sb.deleteCharAt(sb.length() - 1);
        }
        sp.edit().putString(KEY_STATE_COOKIESTORE, sb.toString()).commit();
    }

    /** 保存登录的用户帐号.
     * @param accountInfo */
    public static void setLoginAccount(AccountInfo accountInfo, Context context) {
        // Nothing is written for a null account or a non-positive id, so the previously saved
        // account remains.
        if (null == accountInfo || 0 >= accountInfo.getAccountID()) {
            return;
        }
        SharedPreferences sp = getStateSharedPreferences(context);
        StringBuilder sb = new StringBuilder();
        // Fields are written in a fixed order as name#value joined by commas. A null getter result
        // appears as the text "null", which getLoginAccount skips when reading. For example:
        // "accountID#5,account#u1,name#null,...".
        sb.append("accountID").append(KEY_SEPARATOR_SINGLE).append(accountInfo.getAccountID()).append(",");
        sb.append("account").append(KEY_SEPARATOR_SINGLE).append(accountInfo.getAccount()).append(",");
        sb.append("name").append(KEY_SEPARATOR_SINGLE).append(accountInfo.getName()).append(",");
        sb.append("password").append(KEY_SEPARATOR_SINGLE).append(accountInfo.getPassword()).append(",");
        sb.append("gender").append(KEY_SEPARATOR_SINGLE).append(accountInfo.getGender()).append(",");
        sb.append("rights").append(KEY_SEPARATOR_SINGLE).append(accountInfo.getRights()).append(",");
        sb.append("visibility").append(KEY_SEPARATOR_SINGLE).append(accountInfo.getVisibility());
        sp.edit().putString(KEY_STATE_LOGINACCOUNT, sb.toString()).commit();
    }

    /** 设置用户的在线状态.
     * @param uid 用户标识.
     * @param state 用户在线状态
     * @param context */
    public static void setOnLineState(int uid, int state, Context context) {
        // SparseArray keeps its keys sorted, so the output is ordered by uid. For example, putting
        // (7, 1) into {3: 0} writes "3#0,7#1".
        SharedPreferences sp = getStateSharedPreferences(context);
        SparseArray<Integer> list = getOnLineState(context);
        list.put(uid, state);
        StringBuilder sb = new StringBuilder();
        int size = list.size();
        for (int i = 0; i < size; i++) {
            sb.append(list.keyAt(i) + KEY_SEPARATOR_SINGLE + list.valueAt(i));
            sb.append(KEY_SEPARATOR_MULTIPLE);
        }
        if (0 < sb.length()) {
            sb.deleteCharAt(sb.length() - 1);
        }
        sp.edit().putString(KEY_STATE_ONLINESTATE, sb.toString()).commit();
    }

    /** 设置用户的在线状态.
     * @param onlineStr 用户在线状态的字符串 */
    public static void setOnLineState(String onlineStr, Context context) {
        // Writes the string as given, without parsing it. getOnLineState later reads both parts
        // with Integer.valueOf, so it must follow the "uid#state,uid#state" form or that read
        // throws NumberFormatException.
        SharedPreferences sp = getStateSharedPreferences(context);
        sp.edit().putString(KEY_STATE_ONLINESTATE, onlineStr).commit();
    }

    /** 获取登录的用户帐号.
     * @return 未保存时返回null.
     * @param context  */
    public static AccountInfo getLoginAccount(Context context) {
        AccountInfo accountInfo = null;
        // The empty default means nothing was saved, and the method then returns null.
        String value = getStateSharedPreferences(context).getString(KEY_STATE_LOGINACCOUNT, "");
        if (0 < value.length()) {
            // Splits only on commas that are followed by a known field name and "#", so commas
            // inside values survive. For example, "name#A,B,gender#1" becomes "name#A,B" and
            // "gender#1".
            String[] array = value.split(KEY_SEPARATOR_MULTIPLE + "(?=(accountID|account|name|password|gender|rights|visibility)" + KEY_SEPARATOR_SINGLE + ")");
            if (null != array) {
                accountInfo = new AccountInfo();
                for (String content : array) {
                    // The limit of 2 keeps any further "#" inside the value.
                    String[] sub = content.split(KEY_SEPARATOR_SINGLE, 2);
                    if (null == sub || 2 != sub.length) {
                        continue;
                    }
                    String text = sub[1];
                    // 空值与"null"不写入
                    if (text.equals("") || text.equals("null")) {
                        continue;
                    }
                    if (sub[0].equals("accountID")) {
                        // The numeric fields use Integer.valueOf, which throws
                        // NumberFormatException on non-numeric text, and that exception propagates
                        // out of this method.
                        accountInfo.setAccountID(Integer.valueOf(text));
                    } else if (sub[0].equals("account")) {
                        accountInfo.setAccount(text);
                    } else if (sub[0].equals("name")) {
                        accountInfo.setName(text);
                    } else if (sub[0].equals("password")) {
                        accountInfo.setPassword(text);
                    } else if (sub[0].equals("gender")) {
                        accountInfo.setGender(Integer.valueOf(text));
                    } else if (sub[0].equals("rights")) {
                        accountInfo.setRights(Integer.valueOf(text));
                    } else if (sub[0].equals("visibility")) {
                        accountInfo.setVisibility(Integer.valueOf(text));
                    }
                }
            }
        }
        return accountInfo;
    }

    /** 获取连接模式.
     * @return 服务器编码-连接模式代码.
     * @param context  */
    public static ConcurrentHashMap<String, Integer> getConnectMode(Context context) {
        // Parses the format written by setConnectMode. Entries without exactly two parts, such as
        // "S1#", are ignored. A non-numeric mode throws NumberFormatException.
        ConcurrentHashMap<String, Integer> list = new ConcurrentHashMap<String, Integer>();
        String value = getStateSharedPreferences(context).getString(KEY_STATE_CONNECTMODE, "");
        if (0 < value.length()) {
            String[] array = value.split(KEY_SEPARATOR_MULTIPLE);
            if (null != array) {
                for (String content : array) {
                    String[] sub = content.split(KEY_SEPARATOR_SINGLE);
                    if (null != sub && 2 == sub.length) {
                        list.put(sub[0], Integer.valueOf(sub[1]));
                    }
                }
            }
        }
        return list;
    }

    /** 获取某服务器的当前连接状态.
     * @param context  */
    public static ConcurrentHashMap<String, Boolean> getServerState(Context context) {
        // Boolean.valueOf yields true only for "true", ignoring case; any other text becomes
        // false.
        ConcurrentHashMap<String, Boolean> list = new ConcurrentHashMap<String, Boolean>();
        String value = getStateSharedPreferences(context).getString(KEY_STATE_SERVERSTATE, "");
        if (0 < value.length()) {
            String[] array = value.split(KEY_SEPARATOR_MULTIPLE);
            if (null != array) {
                for (String content : array) {
                    String[] sub = content.split(KEY_SEPARATOR_SINGLE);
                    if (null != sub && 2 == sub.length) {
                        list.put(sub[0], Boolean.valueOf(sub[1]));
                    }
                }
            }
        }
        return list;
    }

    /** 获取用户登录过的服务器.
     * @param context  */
    public static ConcurrentHashMap<String, Integer> getVisibleUserId(Context context) {
        // Same parsing as getConnectMode, mapping a server code to a user id.
        ConcurrentHashMap<String, Integer> list = new ConcurrentHashMap<String, Integer>();
        String value = getStateSharedPreferences(context).getString(KEY_STATE_VISIBLEUSERID, "");
        if (0 < value.length()) {
            String[] array = value.split(KEY_SEPARATOR_MULTIPLE);
            if (null != array) {
                for (String content : array) {
                    String[] sub = content.split(KEY_SEPARATOR_SINGLE);
                    if (null != sub && 2 == sub.length) {
                        list.put(sub[0], Integer.valueOf(sub[1]));
                    }
                }
            }
        }
        return list;
    }

    /** 获取Cookie.
     * @param context  */
    public static ConcurrentHashMap<String, CookieStore> getCookieList(Context context) {
        // Inverse of setCookieStore: entries are split on commas, then code and hex payload on
        // "#", then the payload into cookies on ";".
        ConcurrentHashMap<String, CookieStore> list = new ConcurrentHashMap<String, CookieStore>();
        SharedPreferences sp = getStateSharedPreferences(context);
        String value = sp.getString(KEY_STATE_COOKIESTORE, "");
        if (0 == value.length()) {
            return list;
        }
        String[] array = value.split(KEY_SEPARATOR_MULTIPLE);
        if (null == array) {
            return list;
        }
        for (String content : array) {
            // An entry without exactly one "#", including an empty cookie list written as "code#",
            // is skipped.
            String[] sub = content.split(KEY_SEPARATOR_SINGLE);
            if (null == sub || 2 != sub.length) {
                continue;
            }
            String code = sub[0];
            String cookieStr = sub[1];
            String[] cookieArr = cookieStr.split(";");
            if (null == cookieArr) {
                continue;
            }
            // A new store is built for each server code, and each hex chunk becomes one cookie in
            // it.
            PersistentCookieStore cookieStore = new PersistentCookieStore();
            for (String item : cookieArr) {
                // A chunk that fails to decode or deserialize is printed and skipped, and the
                // others still load. The store is added to the map even if no cookie survived.
                try {
                    byte[] bytes = ByteUtils.hexStringToByteArray(item);
                    ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
                    ObjectInputStream ois = new ObjectInputStream(bis);
                    Object obj = ois.readObject();
                    if (obj instanceof SerializableCookie) {
                        Cookie cookie = (((SerializableCookie) obj).getCookie());
                        cookieStore.addCookie(cookie);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            list.put(code, cookieStore);
        }
        return list;
    }

    /** 获取用户在线状态.
     * @return 用户标识-在线状态.
     * @param context  */
    public static SparseArray<Integer> getOnLineState(Context context) {
        // Parses the format written by setOnLineState. Both parts must be integers, or
        // Integer.valueOf throws NumberFormatException.
        SparseArray<Integer> stetaList = new SparseArray<Integer>();
        String value = getStateSharedPreferences(context).getString(KEY_STATE_ONLINESTATE, "");
        if (0 < value.length()) {
            String[] array = value.split(KEY_SEPARATOR_MULTIPLE);
            if (null != array) {
                for (String content : array) {
                    String[] sub = content.split(KEY_SEPARATOR_SINGLE);
                    if (null != sub && 2 == sub.length) {
                        stetaList.put(Integer.valueOf(sub[0]), Integer.valueOf(sub[1]));
                    }
                }
            }
        }
        return stetaList;
    }

    /** 获取以下状态值.
     * <li>连接模式
     * <li>服务器状态
     * <li>用户标识
     * <li>Cookie
     * <li>用户帐号信息
     * <li>用户在线状态
     * @param context  */
    public static String getSateString(Context context) {
        // Joins the six raw state strings with newlines, using "" for any that are unset. The
        // clipboard is not included.
        SharedPreferences sp = getStateSharedPreferences(context);
        StringBuilder sb = new StringBuilder();
        sb.append(sp.getString(KEY_STATE_CONNECTMODE, "") + '\n');
        sb.append(sp.getString(KEY_STATE_SERVERSTATE, "") + '\n');
        sb.append(sp.getString(KEY_STATE_VISIBLEUSERID, "") + '\n');
        sb.append(sp.getString(KEY_STATE_COOKIESTORE, "") + '\n');
        sb.append(sp.getString(KEY_STATE_LOGINACCOUNT, "") + '\n');
        sb.append(sp.getString(KEY_STATE_ONLINESTATE, ""));
        return sb.toString();
    }

    /** 清除缓存的以下状态值.
     * <li>连接模式
     * <li>服务器状态
     * <li>用户标识
     * <li>Cookie
     * <li>用户帐号信息
     * <li>用户在线状态
     * <li>粘贴板
     * @param context  */
    public static void clearSate(Context context) {
        // All removals share one editor and one commit. The AppConfig and per-server stores are
        // not touched.
        SharedPreferences sp = getStateSharedPreferences(context);
        SharedPreferences.Editor edit = sp.edit();
        edit.remove(KEY_STATE_CONNECTMODE);
        edit.remove(KEY_STATE_SERVERSTATE);
        edit.remove(KEY_STATE_VISIBLEUSERID);
        edit.remove(KEY_STATE_COOKIESTORE);
        edit.remove(KEY_STATE_LOGINACCOUNT);
        edit.remove(KEY_STATE_ONLINESTATE);
        edit.remove(KEY_STATE_CLIPBOARD);
        edit.commit();
    }

    /** 设置粘贴板的路径信息.
     * @param text 文件路径 */
    public static void setClipboard(Context context, String text) {
        // Appends to the existing comma-joined list rather than replacing it. For example, "a"
        // then "b" stores "a,b". A path containing a comma therefore comes back from getClipboard
        // as two entries.
        SharedPreferences sp = getStateSharedPreferences(context);
        SharedPreferences.Editor edit = sp.edit();
        String source = sp.getString(KEY_STATE_CLIPBOARD, null);
        edit.putString(KEY_STATE_CLIPBOARD, null != source ? source + "," + text : text).commit();
    }

    /** 获取粘贴板的路径信息. */
    public static List<String> getClipboard(Context context) {
        // Returns an empty list when nothing is saved. String.split drops trailing empty strings,
        // so a stored "a," yields only ["a"].
        List<String> list = new ArrayList<String>();
        SharedPreferences sp = getStateSharedPreferences(context);
        String data = sp.getString(KEY_STATE_CLIPBOARD, null);
        if (null != data) {
            String[] array = data.split(KEY_SEPARATOR_MULTIPLE);
            for (String text : array) {
                list.add(text);
            }
        }
        return list;
    }

    /** 清除粘贴板的路径信息. */
    public static void clearClipboard(Context context) {
        SharedPreferences sp = getStateSharedPreferences(context);
        SharedPreferences.Editor edit = sp.edit();
        edit.remove(KEY_STATE_CLIPBOARD).commit();
    }

}
