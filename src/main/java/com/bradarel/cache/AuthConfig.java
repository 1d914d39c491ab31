/*
 * Keeps login credentials, two login flags, the user number and an account-rights string in the
 * private "AuthConfig" preferences file. Every accessor reopens that file through
 * getSharedPreferences. Every setter writes with a blocking commit and returns whether the write
 * succeeded. AuthManager stores its serialized account list under KEY_AUTH through the account
 * overloads, and clear wipes that list along with everything else.
 */
package com.bradarel.cache;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public class AuthConfig {
    /**
     * 用户帐号凭据
     */
    static final String KEY_AUTH = "auth";
    static final String KEY_LOGIN_ACCOUNT = "login_account";    // 登录帐号
    static final String KEY_LOGIN_PASSWORD = "login_password";  // 登录密码
    static final String KEY_LOGIN_BACKUP = "login_backup";      // 备用登录信息标记
    static final String KEY_LOGIN_AUTO = "login_auto";          // 自动登录标记
    static final String KEY_LOGIN_USER_ID = "login_userId";     // 登录用户编号

    /**
     * Every method in the class shares this one file name, so renaming it would leave previously
     * stored values unreachable.
     */
    public static final SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences("AuthConfig", Context.MODE_PRIVATE);
    }

    /**
     * 清空用户帐号数据
     */
    public static final boolean clear(Context context) {
        SharedPreferences preferences = getSharedPreferences(context);
        // commit blocks until the write finishes and reports the outcome, which is what the method
        // returns.
        boolean success = preferences.edit().clear().commit();
        return success;
    }

    /**
     * 设置登陆信息
     *
     * @param account       用户帐号
     * @param password      用户密码
     * @param backup        备用登录信息标记
     * @param auto          自动登录标记
     * @param context
     */
    public static boolean login(String account, String password, boolean backup, boolean auto, Context context) {
        SharedPreferences preferences = getSharedPreferences(context);

        SharedPreferences.Editor editor = preferences.edit();
        // All four values go into one editor, so a single commit writes them together. The user
        // number and KEY_AUTH are left untouched.
        editor.putString(KEY_LOGIN_ACCOUNT, account);
        editor.putString(KEY_LOGIN_PASSWORD, password);
        editor.putBoolean(KEY_LOGIN_BACKUP, backup);
        editor.putBoolean(KEY_LOGIN_AUTO, auto);
        return editor.commit();
    }

    /**
     * 获取用户登录信息
     *
     * @param context
     * @return 0-账号 1-密码
     */
    public static String[] login(Context context) {
        SharedPreferences preferences = getSharedPreferences(context);

        String account = preferences.getString(KEY_LOGIN_ACCOUNT, "");
        String password = preferences.getString(KEY_LOGIN_PASSWORD, "");

        // Both parts must be non-empty. If either was never stored or was saved empty, the result
        // is a zero-length array rather than a partial pair, so check the length before reading
        // [0] and [1].
        if (!TextUtils.isEmpty(account) && !TextUtils.isEmpty(password)) {
            return new String[]{account, password};
        }
        return new String[]{};
    }

    /**
     * 获取备用登录标记
     *
     * @return
     */
    public static boolean backup(Context context) {
        SharedPreferences preferences = getSharedPreferences(context);
        // Reads false until login has stored a value.
        return preferences.getBoolean(KEY_LOGIN_BACKUP, false);
    }

    /**
     * 获取使用自动登录标记
     *
     * @param context
     * @return
     */
    public static boolean auto(Context context) {
        SharedPreferences preferences = getSharedPreferences(context);
        return preferences.getBoolean(KEY_LOGIN_AUTO, false);
    }

    /**
     * 设置登陆用户编号
     */
    public static boolean userId(int userId, Context context) {
        SharedPreferences preferences = getSharedPreferences(context);
        boolean success = preferences.edit().putInt(KEY_LOGIN_USER_ID, userId).commit();
        return success;
    }

    /**
     * 获取登陆用户编号
     *
     * @param context
     * @return
     */
    public static int userId(Context context) {
        SharedPreferences preferences = getSharedPreferences(context);
        // Returns 0 when no user number was stored, so a stored 0 cannot be told apart from an
        // unset value.
        return preferences.getInt(KEY_LOGIN_USER_ID, 0);
    }

    /**
     * 设置登录口令
     *
     * @param auth
     * @param context
     */
    public static boolean account(String auth, Context context) {
        SharedPreferences preferences = getSharedPreferences(context);
        // Replaces the whole string under KEY_AUTH. Callers adding one entry must merge first, as
        // AuthManager.set does.
        return preferences.edit().putString(KEY_AUTH, auth).commit();
    }

    /**
     * 获取登录口令
     *
     * @param context
     */
    public static String account(Context context) {
        SharedPreferences preferences = getSharedPreferences(context);
        // Empty string when nothing was saved, which AuthManager.get treats as having no accounts.
        return preferences.getString(KEY_AUTH, "");
    }
}
