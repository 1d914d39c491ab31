/*
 * Maintains a map of Account records keyed by code. It serializes them as JSON into AuthConfig's
 * KEY_AUTH string and parses that string back on every read. set reads the whole map, replaces the
 * entry for the account's code and writes the full list back. rights and getAccountId look up one
 * code and fall back to 0. Nothing is cached in memory, so every call reparses the stored text.
 */
package com.bradarel.cache;

import android.content.Context;
import android.text.TextUtils;

import com.bradarel.model.Account;
import com.bradarel.webservice.Converter;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 帐号权力信息管理
 */
public class AuthManager {

    /**
     * 增加帐号权力
     *
     * @param info
     * @param context
     * @return
     */
    public synchronized static boolean set(Account info, Context context) {
        // Read-modify-write under the class lock. An existing entry with the same code is
        // replaced, not duplicated.
        HashMap<String, Account> map = AuthManager.get(context);
        map.put(info.getCode(), info);

        ArrayList<Account> list = new ArrayList<Account>();
        for (Account account : map.values()) {
            list.add(account);
        }
        String auth = Converter.toJson(list);        // 帐号信息转换为Json字串
        return AuthConfig.account(auth, context);
    }

    /**
     * 获取账号权限信息
     *
     * @param context
     */
    public synchronized static HashMap<String, Account> get(Context context) {
        HashMap<String, Account> map = new HashMap<String, Account>();
        String auth = AuthConfig.account(context);
        // An empty stored string yields an empty map without calling the parser.
        if (!TextUtils.isEmpty(auth)) {
            ArrayList<Account> list = Converter.getAccountList(auth);
            for (Account info : list) {
                // A later entry with the same code overwrites an earlier one, so the map holds one
                // Account per code.
                map.put(info.getCode(), info);
            }
        }
        return map;
    }

    /**
     * 获取账号标识
     *
     * @param code
     * @param context
     * @return
     */
    public static int getAccountId(String code, Context context) {
        HashMap<String, Account> map = get(context);
        Account account = map.get(code);
        // Stays 0 when the code is unknown or the account has no AccountInfo.
        int accountId = 0;
        if (account != null) {
            Account.AccountInfo info = account.getAccountInfo();
            if (info != null) {
                accountId = info.getAccountID();
            }
        }
        return accountId;
    }

    /**
     * 设置登陆用户标识
     *
     * @param userId
     * @param context
     * @return
     */
    public static boolean userId(int userId, Context context) {
        return AuthConfig.userId(userId, context);
    }

    public static int userId(Context context) {
        return AuthConfig.userId(context);
    }

    /**
     * 获取账号权力
     *
     * @param code
     * @param context
     * @return
     */
    public static int rights(String code, Context context) {
        HashMap<String, Account> map = get(context);
        Account account = map.get(code);

        // 0 covers both a missing code and missing AccountInfo, so callers cannot tell either case
        // from stored rights of 0.
        if (account == null) {
            return 0;
        } else {
            Account.AccountInfo accountInfo = account.getAccountInfo();
            if (accountInfo == null) {
                return 0;
            }
            return accountInfo.getRights();
        }
    }

}
