/*
 * Stores one login config and a list of per-server auth records, each keyed by its code, in a
 * single private preferences file. setAuth merges a record into that list and auth finds one by
 * code; account, token and the getters built on them read parts of its info, returning null, false
 * or 0 when anything along the way is missing. setAccessToken only updates a record that already
 * exists, so setAuth has to run for a code first. The overloads with no code take it from
 * Servers.code.
 */
package com.bradarel.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import com.bradarel.model.LoginBiz;
import com.bradarel.model.LoginBiz.LoginAccountInfo;
import com.bradarel.model.LoginBiz.LoginTokenAstInfo;
import com.bradarel.model.LoginConfig;
import com.bradarel.service.core.RC4;
import com.bradarel.webservice.Json;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Login state kept in the private "com.bradarel.auth" preferences; the config and auth entries
 * are stored as RC4-encoded JSON, while the CAS value and login flag are stored unencoded.
 */
public class AuthorizationConfig {

    private final static String KEY_AUTH = "auth";
    private final static String KEY_CONFIG = "config";

    public final static String KEY_CAS = "mi_cas";
    public final static String KEY_IS_LOGIN = "state";

    /**
     * Each call reopens the same file and every read and write goes through it, so clear also
     * drops the CAS value and the login flag.
     */
    private static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences("com.bradarel.auth", Context.MODE_PRIVATE);
    }

    public static boolean clear(Context context) {
        return getSharedPreferences(context).edit().clear().commit();
    }

    /**
     * 登录配置.
     */
    public static boolean login(LoginConfig login, Context context) {
        SharedPreferences preferences = getSharedPreferences(context);
        // The config is serialized to JSON and then RC4-encoded; login(Context) reverses both
        // steps, so the two methods must stay in step.
        String temp = Json.toJson(login); //JSON

        String encryptData = RC4.encoder(temp);
        return preferences.edit().putString(KEY_CONFIG, encryptData).commit();
    }

    /**
     * 清除登录配置.
     */
    public static boolean remove(Context context) {
        // Removal happens only for a stored config whose external flag is set; otherwise, or with
        // no config at all, nothing is touched and false is returned.
        LoginConfig loginConfig = login(context);

        if (loginConfig == null) {
            return false;
        }

        if (loginConfig.external) {
            // Config, auth list and login flag are removed together, but the CAS value stays.
            return getSharedPreferences(context).edit().remove(KEY_CONFIG).remove(KEY_AUTH).remove(KEY_IS_LOGIN).commit();
        }
        return false;
    }

    /**
     * 登录配置.
     */
    public static LoginConfig login(Context context) {
        SharedPreferences preferences = getSharedPreferences(context);
        String encryptData = preferences.getString(KEY_CONFIG, null);

        String jsonData = RC4.decode(encryptData);
        // If the decoded text fails Json.check, null is returned instead of a config.
        if (Json.check(jsonData)) {
            return Json.fromJson(jsonData, LoginConfig.class);
        }
        return null;
    }

    /**
     * 登录配置(Socket).
     */
    public static LoginConfig loginBySocket(String code, Context context) {
        LoginConfig loginConfig = login(context);
        if (null == loginConfig) {
            return null;
        }
        // The password field of the freshly read config is replaced by the stored access token,
        // which may be null; the change is not written back.
        loginConfig.password = accessToken(code, context);
        return loginConfig;
    }

    /**
     * 设置授权.
     */
    public static boolean setAuth(LoginBiz entity, Context context) {
        SharedPreferences preferences = getSharedPreferences(context);
        String encryptData = preferences.getString(KEY_AUTH, null);

        // Records are keyed by code, so a new entity replaces any stored one with the same code.
        // Example: stored A and B plus a new B gives A and the new B, still two entries.
        HashMap<String, LoginBiz> map = new HashMap<>();
        String decryptData = RC4.decode(encryptData);

        if (Json.check(decryptData)) {
            ArrayList<LoginBiz> entities = Json.fromJson(decryptData, new TypeToken<ArrayList<LoginBiz>>() {
            }.getType());
            for (LoginBiz loginBIZParamInfo : entities) {
                map.put(loginBIZParamInfo.code, loginBIZParamInfo);
            }
        }
        map.put(entity.code, entity);

        // Order follows HashMap iteration, so the saved list order may differ from the one read.
        ArrayList<LoginBiz> resultList = new ArrayList<>(map.values());

        String jsonData = Json.toJson(resultList);
        String encryptResult = RC4.encoder(jsonData);
        return preferences.edit().putString(KEY_AUTH, encryptResult).commit();
    }

    /**
     * 设置令牌.
     */
    public static boolean setAccessToken(String code, String accessToken, String refreshToken, long expiresIn, Context context) {
        //1.获取数据
        LoginBiz entity = auth(code, context);
        if (entity == null) {
            return false;
        }
        //2.保存数据
        LoginTokenAstInfo tokenAstInfo = new LoginTokenAstInfo();
        tokenAstInfo.accessToken = accessToken;
        tokenAstInfo.refreshToken = refreshToken;
        tokenAstInfo.expiresIn = expiresIn;

        // The previous token info is replaced whole; entity.info is dereferenced here, so the
        // stored record must carry info.
        entity.info.tokenAstInfo = tokenAstInfo;
        // The commit result of setAuth is not passed on; true only means a record for the code was
        // found.
        setAuth(entity, context);
        return true;
    }

    /**
     * 授权.
     */
    private static LoginBiz auth(String code, Context context) {
        SharedPreferences preferences = getSharedPreferences(context);
        String encryptData = preferences.getString(KEY_AUTH, null);
        String temp = RC4.decode(encryptData);

        //1.验证数据是否存在.
        ArrayList<LoginBiz> authData = Json.fromJson(temp, new TypeToken<ArrayList<LoginBiz>>() {
        }.getType());
        // A null or empty parsed list means no record, giving null.
        if (authData == null || authData.isEmpty()) {
            return null;
        }

        //2.根据服务 查找对应的数据.
        for (LoginBiz entity : authData) {
            // The first record whose code equals the argument wins, and each stored code must be
            // non-null for equals; setAuth keeps codes unique, so there is at most one match when
            // the list was written through it.
            if (entity.code.equals(code)) {
                return entity;
            }
        }
        return null;
    }

    /**
     * 设置CAS凭据.
     */
    public static boolean setCAS(String value, Context context) {
        // The CAS value is stored as given, without the RC4 encoding used for the config and auth
        // entries.
        return getSharedPreferences(context).edit().putString(KEY_CAS, value).commit();
    }

    /**
     * 获取CAS凭据.
     */
    public static String getCAS(Context context) {
        return getSharedPreferences(context).getString(KEY_CAS, null);
    }

    /**
     * 清除CAS凭据.
     */
    public static boolean removeCAS(Context context) {
        return getSharedPreferences(context).edit().remove(KEY_CAS).commit();
    }

    /**
     * 设置免登录状态.
     */
    public static boolean isLogin(boolean islogin, Context context) {
        // Writing overload; the reading one below defaults to false when no flag was saved.
        return getSharedPreferences(context).edit().putBoolean(KEY_IS_LOGIN, islogin).commit();
    }

    /**
     * 获取免登录状态.
     */
    public static boolean isLogin(Context context) {
        return getSharedPreferences(context).getBoolean(KEY_IS_LOGIN, false);
    }

    /**
     * 账号.
     */
    public static LoginAccountInfo account(String code, Context context) {
        LoginBiz login = auth(code, context);

        if (login == null) {
            return null;
        }

        // A record can exist without info, which also yields null.
        if (login.info == null) {
            return null;
        }

        return login.info.accountInfo;
    }

    /**
     * Token.
     */
    public static LoginTokenAstInfo token(String code, Context context) {
        LoginBiz login = auth(code, context);

        if (login == null) {
            return null;
        }

        if (login.info == null) {
            return null;
        }

        return login.info.tokenAstInfo;
    }

    /**
     * AccessToken.
     */
    public static String accessToken(String code, Context context) {
        //1.获取数据
        LoginTokenAstInfo tokenInfo = token(code, context);

        if (tokenInfo == null) {
            return null;
        }
        return tokenInfo.accessToken;
    }

    /**
     * RefreshToken.
     */
    public static String refreshToken(String code, Context context) {
        //1.获取数据
        LoginTokenAstInfo tokenInfo = token(code, context);

        if (tokenInfo == null) {
            return null;
        }
        return tokenInfo.refreshToken;
    }

    /**
     * 有效期.
     */
    public static boolean valid(String code, Context context) {
        //1.获取数据
        LoginTokenAstInfo tokenInfo = token(code, context);

        if (tokenInfo == null) {
            return false;
        }

        // expiresIn is compared with the current epoch time in milliseconds, so it must hold an
        // absolute expiry instant, not a duration. Example: a value 1000 ms ahead of now is valid;
        // a value exactly equal to now is not.
        if (tokenInfo.expiresIn > System.currentTimeMillis()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 有效期.
     */
    public static boolean valid(Context context) {
        // Uses the current server's code from Servers.code.
        String code = Servers.code(context);

        return valid(code, context);
    }

    /**
     * 用户ID.
     */
    public static int userId(String code, Context context) {
        LoginAccountInfo accountInfo = account(code, context);

        if (accountInfo == null) {
            // 0 stands for no account, so callers cannot tell it apart from a stored id of 0.
            return 0;
        }
        return accountInfo.accountID;
    }

    /**
     * 用户ID.
     */
    public static int userId(Context context) {
        String code = Servers.code(context);
        return userId(code, context);
    }

    /**
     * 根目录ID.
     */
    public static long myRootId(Context context) {
        // Always resolves the current server's code; there is no overload taking one.
        String code = Servers.code(context);
        LoginAccountInfo accountInfo = account(code, context);

        if (accountInfo == null) {
            return 0;
        }
        return accountInfo.myRootId;
    }

    /**
     * 密级.
     */
    public static int getSecretLevel(String code, Context context) {
        LoginAccountInfo accountInfo = account(code, context);

        if (accountInfo == null) {
            // A missing account gives level 0, the same fallback as the other numeric getters.
            return 0;
        }
        return accountInfo.secretLevel;
    }
}
