/*
 * Persists login credentials, an external launch key and per-class-code authorization JSON in the
 * private "Authorization" preferences file, and derives account, token, expiry and user id from
 * that JSON. Every write uses commit(), so it runs synchronously and its boolean result reports
 * whether the write reached storage. Readers parse the stored JSON afresh through auth() on each
 * call, and a missing record becomes null, 0 or an empty array rather than an exception.
 * loginBySocket joins the pieces: a stored external key wins, otherwise the saved account is
 * paired with the class code's access token when one exists.
 */
package com.bradarel.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.bradarel.model.LoginBiz.LoginAccountInfo;
import com.bradarel.model.LoginBiz;
import com.bradarel.model.LoginBiz.LoginTokenAstInfo;
import com.bradarel.webservice.Converter;

public class AuthorizationConfig {
    static final String LOGIN_ACCOUNT = "login_account"; //登录账号
    static final String LOGIN_PASSWORD = "login_password"; //登录密码
    static final String LOGIN_BACKUP = "login_backup"; //是否备份
    static final String LOGIN_AUTO = "login_auto"; //是否自动登录
    static final String LOGIN_EXTERNAL_KEY = "login_external_key"; //外部启动密钥

    /**
     * Prefix joined with a class code, so each class code has its own authorization entry, e.g.
     * "auth_code_" + "A1" gives "auth_code_A1".
     */
    static final String KEY_AUTH = "auth_code_"; //classCode-账号授权信息

    private static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences("Authorization", Context.MODE_PRIVATE);
    }

    public static boolean clear(Context context) {
        return getSharedPreferences(context).edit().clear().commit();
    }

    /**
     * 保存登录信息
     *
     * @param account  账号
     * @param password 密码
     */
    public static boolean login(String account, String password, boolean backup, boolean auto, Context context) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putString(LOGIN_ACCOUNT, account);
        editor.putString(LOGIN_PASSWORD, password);
        editor.putBoolean(LOGIN_BACKUP, backup);
        editor.putBoolean(LOGIN_AUTO, auto);
        return editor.commit();
    }

    /**
     * 获取登录信息
     *
     * @return 返回（无记录时为空数组, 0:account, 1:password）
     */
    public static String[] login(Context context) {
        SharedPreferences sp = getSharedPreferences(context);
        String account = sp.getString(LOGIN_ACCOUNT, null);
        String password = sp.getString(LOGIN_PASSWORD, null);
        // Both parts must be present; a half-saved pair is reported the same way as no record at
        // all.
        if ((account == null || password == null)) {
            return new String[]{};
        }
        return new String[]{account, password};
    }

    public static boolean backup(Context context) {
        return getSharedPreferences(context).getBoolean(LOGIN_BACKUP, false);
    }

    public static boolean auto(Context context) {
        return getSharedPreferences(context).getBoolean(LOGIN_AUTO, false);
    }

    /**
     * 外部地址、启动码
     */
    public static boolean loginByKey(String url, String code, Context context) {
        // Joined by a single space, which loginByKey(Context) splits on to recover the url at
        // index 0 and the code at index 1.
        String key = url + " " + code;
        return getSharedPreferences(context).edit().putString(LOGIN_EXTERNAL_KEY, key).commit();
    }

    /**
     * 获取外部启动码。
     *
     * @return 返回（无记录时为空数组，0：url，1：code）
     */
    public static String[] loginByKey(Context context) {
        String key = getSharedPreferences(context).getString(LOGIN_EXTERNAL_KEY, null);
        // A missing or empty key gives an empty array, so callers can test the length instead of
        // checking for null.
        if (key == null || key.length() == 0) return new String[]{};
        return key.split(" ");
    }

    /**
     * Returns the external {url, code} pair when one is stored, otherwise {account, password} with
     * the password swapped for the class code's access token when a token exists; the result is
     * empty if nothing is saved.
     */
    public static String[] loginBySocket(String classCode, Context context) {
        String[] keys = loginByKey(context);
        if (keys.length > 0) return keys;

        String[] strings = login(context);
        String accessToken = accessToken(classCode, context);
        // login(Context) builds a new array on each call, so overwriting index 1 changes only this
        // result; the length check skips the swap when no account is saved.
        if (accessToken != null && strings.length == 2) {
            strings[1] = accessToken;
        }
        return strings;
    }

    public static boolean removeLoginExternal(Context context) {
        return getSharedPreferences(context).edit().remove(LOGIN_EXTERNAL_KEY).commit();
    }

    /**
     * 保存授权信息
     *
     * @param json 授权信息
     */
    public static boolean setAuth(String classCode, String json, Context context) {
        // A null JSON is rejected without touching storage and reported as a failed save.
        if (json == null) return false;

        String key = KEY_AUTH + classCode;
        return getSharedPreferences(context).edit().putString(key, json).commit();
    }

    private static LoginBiz auth(String classCode, Context context) {
        String key = KEY_AUTH + classCode;
        String json = getSharedPreferences(context).getString(key, null);
        // No entry for this class code yields null, which account and token pass on as null.
        if (json == null) return null;
        return Converter.fromJson(json, LoginBiz.class);
    }

    /**
     * Walks from LoginBiz to its info and returns the account part, stopping with null at the
     * first missing level.
     */
    public static LoginAccountInfo account(String classCode, Context context) {
        LoginBiz loginBiz = auth(classCode, context);
        if (loginBiz == null) return null;
        LoginBiz.LoginInfo information = loginBiz.getInfo();
        if (information == null) return null;
        return information.getAccountInfo();
    }

    public static LoginTokenAstInfo token(String classCode, Context context) {
        LoginBiz loginBiz = auth(classCode, context);
        if (loginBiz == null) return null;
        LoginBiz.LoginInfo information = loginBiz.getInfo();
        if (information == null) return null;
        return information.getTokenAstInfo();
    }

    /**
     * 根据classCode获取Token
     */
    public static String accessToken(String classCode, Context context) {
        LoginTokenAstInfo tokenAstInfo = token(classCode, context);
        if (tokenAstInfo == null) return null;
        return tokenAstInfo.getAccessToken();
    }

    /**
     * 根据classCode获取过期时间
     */
    public static long expires(String classCode, Context context) {
        LoginTokenAstInfo tokenAstInfo = token(classCode, context);
        // 0 means no token is recorded; expires(Context) then reports expired because the current
        // time is above 0.
        if (tokenAstInfo == null) return 0L;
        return tokenAstInfo.getExpiresIn();
    }

    /**
     * 授权信息是否仍有效（未过期）
     */
    public static boolean expires(Context context) {
        // Uses the class code from ServerConfig.code and treats the stored expiry as an absolute
        // time in epoch milliseconds: the result is true only while now is strictly below it.
        String classCode = ServerConfig.code(context);
        long expires = expires(classCode, context);
        long time = System.currentTimeMillis();
        return time < expires;
    }

    public static int userId(String classCode, Context context) {
        LoginAccountInfo loginAccountInfo = account(classCode, context);
        // 0 stands for no stored account.
        if (loginAccountInfo == null) return 0;
        return loginAccountInfo.getAccountID();
    }

    public static int userId(Context context) {
        String classCode = ServerConfig.code(context);
        return userId(classCode, context);
    }
}
