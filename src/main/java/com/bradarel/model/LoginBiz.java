/*
 * Holds a sign-in reply in the form the app keeps: a Result, plus the token and account info. The
 * second constructor builds this form from a LoginBizResult: it wraps the int result in a new
 * Result and takes the data as info. Refresh and Account reuse the same token and account types
 * for a token refresh and for an account lookup.
 */
package com.bradarel.model;

import java.util.ArrayList;

/**
 * <p>文件描述：登录返回值类。</p>
 */
public class LoginBiz {

    public Result result;
    public LoginInfo info;
    /** The server code the sign-in is kept for. */
    public String code;

    /**
     * Leaves every field null, ready to be filled in one field at a time.
     */
    public LoginBiz() {
    }

    /**
     * The new Result has only its result field set here. info is the same object as result.data,
     * so a change made through either reference is seen through both.
     */
    public LoginBiz(LoginBizResult result, String code) {
        this.result = new Result();
        this.result.result = result.result;
        this.info = result.data;
        this.code = code;
    }

    public Result getResult() {
        return result;
    }

    public LoginInfo getInfo() {
        return info;
    }

    /**
     * 登录返回值详细信息类。
     */
    public static class LoginInfo {
        public LoginTokenAstInfo tokenAstInfo;
        public LoginAccountInfo accountInfo;

        public LoginTokenAstInfo getTokenAstInfo() {
            return tokenAstInfo;
        }

        public LoginAccountInfo getAccountInfo() {
            return accountInfo;
        }
    }

    /**
     * 登录返回值凭证信息类。
     */
    public static class LoginTokenAstInfo {
        public String code;//服务器标志码
        public String accessToken;//accessToken 用于对系统数据的请求
        public String refreshToken;//refreshToken 用于刷新accessToken
        public long expiresIn;//过期时间,单位:毫秒

        public String getAccessToken() {
            return accessToken;
        }

        public long getExpiresIn() {
            return expiresIn;
        }
    }

    /**
     * 登录信息类。
     */
    public static class LoginAccountInfo implements java.io.Serializable {
        public String code;//服务器标志码
        public String account;//名称
        public String mail;//邮箱
        public String mobile;//手机号
        public String password;//密码
        public int rights;//权限 -1：不可见 0：基本权限 1：完全控制 2：禁止下载 3：禁止上传
        public String name;//同 account 一样
        public int accountID;//用户id
        public String accountUid;//同 id 一样
        public int gender;//性别
        public String userIdentity;//用户身份信息
        public int partner;//伙伴数量
        public long myRootId;//个人根id
        public long limitFileSize;//文件大小限制， -1表示不限制
        public long limitPersonalSpace;//个人空间大小限制，-1表示不限制
        public ArrayList<String> groupNameArray;//分组信息
        public int secretLevel;//密级 浏览、下载。上传密级为当前准入等级

        public int userInfoDeficient;//个人信息是否完整，1：完整；2：不完整

        public String roles; //角色集合

        public long serverId; //服务器id
        public long serverAccountId; //伙伴服账号id
        public LoginAccountInfo() {
        }

        public int getAccountID() {
            return accountID;
        }

        public int getRights() {
            return rights;
        }

        public long getMyRootId() {
            return myRootId;
        }
    }

    /**
     * 刷新access data 实体类。
     */
    public static class Refresh {
        public Result result;
        public LoginTokenAstInfo tokenAstInfo;
    }

    /**
     * 登录账号信息数据。
     */
    public static class Account {
        public Result result;
        public LoginAccountInfo accountInfo;

        public Account() {
        }
    }
}
