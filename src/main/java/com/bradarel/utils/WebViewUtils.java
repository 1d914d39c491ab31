/*
 * Manages WebView cookies and storage. It clears cookies through CookieManager, deletes the cache
 * and WebView directories, cuts a CAS cookie value out of a cookie string, and reads WebView's
 * on-disk Cookies SQLite database directly. flushCookie ties these together: queryCookie first
 * takes a value saved in preferences, otherwise the row with the given name from the database, and
 * the result is written back into CookieManager for a URL. The database is opened and closed on
 * each query.
 */
package com.bradarel.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;

import com.bradarel.app.Cache;
import com.bradarel.app.Logger;
import com.bradarel.app.Preferences;

import java.io.File;

public class WebViewUtils {

    /**
     * Cookie name that getCasCookie searches for in a cookie string.
     */
    public static final String cookies_mi = "_aegis_cas";
    public static final String cookies_git = "gitee-session-n";
    /**
     * getDir prefixes the name with app_, so this is the app_webview directory. getCookiesFile
     * looks for Default/Cookies inside it, and clear deletes it.
     */
    private final static String NAME = "webview";
    private final static String TABLE = "cookies";

    /**
     * 删除当前所有的 Cookie
     */
    public static void removeCookie() {
        CookieManager cookie = CookieManager.getInstance();
        // Removal runs asynchronously, and the empty callback ignores whether anything was
        // removed. flush asks CookieManager to write its store to disk.
        cookie.removeAllCookies(new ValueCallback<Boolean>() {
            @Override
            public void onReceiveValue(Boolean aBoolean) {
            }
        });
        cookie.flush();
    }

    /**
     * 清除 Cache 目录
     */
    public static void clear(Context context) {
        Cache.delete(context.getCacheDir());
        // Deleting the WebView directory also removes the Cookies database, so afterwards
        // queryCookie finds only a value saved in preferences.
        Cache.delete(context.getDir(NAME, Context.MODE_PRIVATE));
    }

    /**
     * cas portal cookie
     */
    public static String getCasCookie(String string) {
        String cookie = null;
        if (string != null && string.contains(cookies_mi)) {
            // Skips the name and one more character (the '='); the value runs up to the next ';'
            // or the end of the string.
            int at = string.indexOf(cookies_mi) + cookies_mi.length() + 1;
            int end = string.indexOf(';', at);
            // Example: "a=1; _aegis_cas=XYZ; b=2" yields "XYZ", and a string that ends with the
            // cookie yields everything after the '='.
            cookie = end < 0 ? string.substring(at) : string.substring(at, end);
        }
        return cookie;
    }

    private static File getCookiesFile(Context context) {
        File dir = context.getDir(NAME, Context.MODE_PRIVATE);
        File webview = new File(dir, "Default");
        return new File(webview, "Cookies");
    }

    /**
     * cas portal cookie，读取 WebView 的 Cookies 数据库
     */
    public static String queryCookie(Context context, String name) {
        String cookie = Preferences.Auth.getCas(context);
        // A CAS value saved in preferences takes precedence over the database, whatever name is
        // asked for.
        if (cookie != null) return cookie;
        File file = getCookiesFile(context);
        // Checked first so that openOrCreateDatabase does not create an empty file where none
        // existed.
        if (!file.exists()) return null;
        try {
            String sql = "SELECT * FROM " + TABLE + " WHERE name = ?";
            String[] params = new String[]{name};
            SQLiteDatabase database = SQLiteDatabase.openOrCreateDatabase(file, null);
            Cursor cursor = database.rawQuery(sql, params);
            if (cursor.moveToNext()) {
                // Column 3 of SELECT * lies between name (2) and path (4) as loadCookies reads
                // them. Only the first row with that name is used, whatever its host.
                cookie = cursor.getString(3);
            }
            cursor.close();
            database.close();
            return cookie;
        } catch (Exception e) {
            Logger.e("cas.corp.example", e);
            return null;
        }
    }

    /**
     * Only logs each row's creation time, host, path and name. Values are not logged and nothing
     * is changed.
     */
    public static void loadCookies(Context context) {
        File file = getCookiesFile(context);
        if (!file.exists()) return;
        try {
            String sql = "SELECT * FROM " + TABLE;
            String[] params = new String[]{};
            SQLiteDatabase database = SQLiteDatabase.openOrCreateDatabase(file, null);
            Cursor cursor = database.rawQuery(sql, params);
            while (cursor.moveToNext()) {
                long creation_utc = cursor.getLong(0);
                String host_key = cursor.getString(1);
                String name = cursor.getString(2);
                String path = cursor.getString(4);
                Logger.i("cas.corp.example", "[creation_utc=" + creation_utc + ", host_key=" + host_key + ", path=" + path + "]");
                Logger.i("cas.corp.example", name);
            }
            cursor.close();
            database.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void flushCookie(Context context, String name, String url) {
        String value = queryCookie(context, name);
        // Nothing is written when no value is found.
        if (value == null) return;
        String cookie = name + "=" + value;
        CookieManager manager = CookieManager.getInstance();
        // Cookies are enabled before setCookie, and flush writes the new cookie to persistent
        // storage.
        manager.setAcceptCookie(true);
        manager.setCookie(url, cookie);
        manager.flush();
    }
}
