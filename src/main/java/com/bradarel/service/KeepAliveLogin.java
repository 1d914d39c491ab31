/*
 * Signs the saved or given account in to every configured server connection and stores each
 * server's login response. The constructor loads credentials, trying the key-based login first and
 * then the password login, and fills a queue of connections keyed by server code, remembering the
 * main one. login() then posts one request per queued server. Each reply or error removes its code
 * from the queue and reports to OnLoginListener, which gets onStart first, one onLogin per server,
 * and onEnd once the queue empties. Only a successful main-server login compares the account with
 * the saved user id and broadcasts _ACTION_REFRESH.
 */
package com.bradarel.service;

import android.content.Context;
import android.content.Intent;

import com.android.volley.Response;
import com.android.volley.RetryPolicyImpl;
import com.android.volley.VolleyError;
import com.android.volley.request.StringRequest;
import com.bradarel.ClouDoc;
import com.bradarel.config.AuthorizationConfig;
import com.bradarel.config.LanguageConfig;
import com.bradarel.config.ServerManager;
import com.bradarel.log.Log;
import com.bradarel.model.LoginBiz;
import com.bradarel.utils.AppUtils;
import com.bradarel.webservice.ConnectInfo;
import com.bradarel.webservice.Converter;
import com.bradarel.webservice.URL;
import com.bradarel.webservice.VolleyHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 选中、后台服务器保持登录
 *
 */
public class KeepAliveLogin {
    /**
     * Broadcast action sent after the main server's login response has been stored.
     */
    public static final String _ACTION_REFRESH = "com.bradarel.service.keep.alive.login.action";
    private final static String TAG = KeepAliveLogin.class.getName();
    private Context mContext;
    private ConnectInfo mConnect;
    private String mAccount;
    private String mPassword;
    /**
     * Servers still awaiting a login reply, keyed by server code. Entries are removed as replies
     * arrive, so a second login() on the same object only sends to servers that are still waiting.
     */
    private ConcurrentHashMap<String, ConnectInfo> mQueue;
    private OnLoginListener mListener;
    /**
     * Chooses both the login URL and whether the secret is sent as loginKey or password.
     */
    private boolean isLoginByKey;

    private KeepAliveLogin(Context context) {
        this.mContext = context;
        mQueue = new ConcurrentHashMap<>();
        // A two-element result means a stored account and key. Any other length falls back to the
        // stored password login. If that result is not two elements either, account and password
        // stay null and login() reports failure.
        String[] login = AuthorizationConfig.loginByKey(mContext);
        if (login.length == 2) {
            mAccount = login[0];
            mPassword = login[1];
            isLoginByKey = true;
        } else {
            login = AuthorizationConfig.login(mContext);
            if (login.length == 2) {
                mAccount = login[0];
                mPassword = login[1];
            }
            isLoginByKey = false;
        }

        for (ConnectInfo info : ServerManager.getConnect(mContext)) {
            // If several connections report isMain, the last one wins. If none does, mConnect
            // stays null and login() fails at once.
            if (info.isMain()) mConnect = info;
            mQueue.put(info.getCode(), info);
        }
    }

    /**
     * Returns a new object on every call, so each caller gets its own queue and listener.
     */
    public static KeepAliveLogin instance(Context context) {
        return new KeepAliveLogin(context);
    }

    /**
     * 设置登录返回监听
     *
     * @param listener 登录监听
     * @return this
     */
    public KeepAliveLogin setOnLoginListener(OnLoginListener listener) {
        this.mListener = listener;
        return this;
    }

    /**
     * 登录各个选中的服务器获取Token
     */
    public void login() {
        // Each of the three early exits below reports -4095, the failure code used throughout, and
        // calls onEnd without sending any request. With no main connection, the code passed is
        // empty.
        if (mListener != null) mListener.onStart();
        if (mConnect == null) {
            if (mListener != null) {
                mListener.onLogin("", -4095);
                mListener.onEnd();
            }
            return;
        }
        if (mAccount == null || mPassword == null) {
            if (mListener != null) {
                mListener.onLogin(mConnect.getCode(), -4095);
                mListener.onEnd();
            }
            return;
        }
        if (!NetWorkValidator.isConnected(mContext)) {  // 网络连接异常
            if (mListener != null) {
                mListener.onLogin(mConnect.getCode(), -4095);
                mListener.onEnd();
            }
            return;
        }
        for (ConnectInfo info : mQueue.values()) {
            final String code = info.getCode();
            // Example: if the main connection's server id is 12, each secondary connection sends
            // serverId 12, while the main one sends 0.
            final long serverId = info.isMain() ? 0L : mConnect.getServerId();  // 默认主服务器
            HashMap<String, String> params = makeParams(serverId);
            String url;
            if (isLoginByKey) {
                url = URL.url(info, "/services/json/login/login3ByLoginKeyForAndroid");
            } else {
                url = URL.url(info, "/services/json/login/login3ForAndroid");
            }
            // Each request gets listeners bound to its own server code, so every reply can be
            // matched back to its queue entry.
            Response.Listener<String> listener = new OnLoginGetTokenResponse(code);
            Response.ErrorListener errorListener = new OnLoginError(code);
            // the older requests' form, which keeps the session cookie the server sets for them
            com.android.volley.StringRequest request = com.android.volley.StringRequest.post(url, listener, errorListener, params);
            request.cookieStore(true, false);
            request.setRetryPolicy(RetryPolicyImpl.newSingleRetryInstance());
            VolleyHelper.get(mContext).add(request);
        }
    }

    /**
     * 登录各个选中的服务器获取Token
     *
     * @param account  登录账号
     * @param password 登录密码
     */
    public void login(String account, String password) {
        // isLoginByKey is left as the constructor set it, so these credentials can still be sent
        // to the key endpoint.
        this.mAccount = account;
        this.mPassword = password;
        login();
    }

    /**
     * 使用登录秘钥登录各个选中的服务器获取Token
     *
     * @param account     登录账号
     * @param secret_key 登录密钥
     */
    public void loginByKey(String account, String secret_key) {
        this.mAccount = account;
        this.mPassword = secret_key;
        // Switches to the key endpoint and the loginKey field for this call and any later call on
        // the object.
        this.isLoginByKey = true;
        login();
    }

    /**
     * 构建登录参数
     *
     * @param serverId 服务器id
     * @return 登录参数
     */
    private HashMap<String, String> makeParams(long serverId) {
        // Builds the form fields sent to every server, which differ only by serverId, and logs
        // them with the secret masked.
        String name = AppUtils.getDeviceName();
        String sn = AppUtils.getSerialNumber(mContext);
        HashMap<String, String> params = new HashMap<>();
        params.put("serverId", String.valueOf(serverId));
        params.put("userName", mAccount);
        // The field name follows isLoginByKey, matching the endpoint chosen in login().
        params.put(isLoginByKey ? "loginKey" : "password", mPassword);
        params.put("deviceName", name);
        params.put("deviceSerialNumber", sn);
        for (Map.Entry<String, String> entry : params.entrySet()) {
            String key = entry.getKey();
            // 密码和登录密钥不写入日志
            boolean secret = "password".equals(key) || "loginKey".equals(key);
            Log.w(TAG, key + ":" + (secret ? "******" : entry.getValue()));
        }
        return params;
    }

    /**
     * 通知调用登录接口的地方，纪录登录状态
     *
     * @param code   server code
     * @param result 登录结果
     */
    private void onListener(String code, int result) {
        // Removing the code first means the last reply to arrive sees an empty queue and triggers
        // onEnd exactly once. With no listener, the queue still shrinks but nothing is reported.
        mQueue.remove(code);
        if (mListener != null) {
            mListener.onLogin(code, result);
            if (mQueue.isEmpty()) {
                mListener.onEnd();
            }
        }
    }

    /**
     * 设置用户本地化语言
     *
     * @param code server code
     */
    private void setLanguage(String code) {
        ConnectInfo connect = ServerManager.getConnect(code, mContext);
        if (connect == null) return;
        String language = LanguageConfig.language(mContext);
        // Any app language other than "en" is sent as zh_CN.
        String lag = language.equals("en") ? "en_US" : "zh_CN";
        // The reply is only logged and any failure only printed, so a language error never changes
        // the login result.
        StringRequest request = StringRequest.get(URL.url(connect, "/services/json/user/setLanguage", lag),
            new Response.Listener<String>() {
                @Override
                public void onResponse(String url, String response) {
                    Log.i(TAG, "set user language url > " + url + "\n" + response);
                }
            }, new OnError());
        VolleyHelper.instance().auth(request, mContext);
    }

    /**
     * 登录获取Token 异常处理
     *
     */
    private final class OnLoginError implements Response.ErrorListener {
        String code;

        private OnLoginError(String code) {
            this.code = code;
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            error.printStackTrace();
            // A transport error counts as a failed login for that server and still moves the queue
            // toward onEnd.
            onListener(code, -4095);
        }
    }

    /**
     * 登录获取Token 结果
     *
     */
    private final class OnLoginGetTokenResponse implements Response.Listener<String> {
        String code;

        private OnLoginGetTokenResponse(String code) {
            this.code = code;
        }

        @Override
        public void onResponse(String url, String json) {
            Log.i(TAG, "post getAccessToken url > " + url + "\n" + json);
            // JSON that fails the check, or a missing parsed result, is reported as -4095. A
            // server result other than -1 is passed through as is, because -1 is the success
            // value.
            if (!Converter.check(json)) {
                onListener(code, -4095);
                return;
            }
            LoginBiz biz = Converter.fromJson(json, LoginBiz.class);
            if (biz == null || biz.getResult() == null) {
                onListener(code, -4095);
                return;
            }
            int result = biz.getResult().getResult();
            if (result != -1) {
                onListener(code, result);
                return;
            }
            setLanguage(code);
            // Only the main server checks the account and broadcasts. Secondary servers just store
            // their response.
            if (code.equals(mConnect.getCode())) {
                int accountId = biz.getInfo().getAccountInfo().getAccountID();
                final int saveId = AuthorizationConfig.userId(mContext);
                // A saveId above zero means a user was saved before. A different account id clears
                // local data before setAuth stores the new response. For example, saved 5 and new
                // 8 clears, while saved 0 never does.
                if (saveId > 0 && accountId != saveId) {
                    // 与上次登录账户不一致
                    ClouDoc.clear(mContext, false);
                }
                AuthorizationConfig.setAuth(code, json, mContext);
                // The broadcast goes out only after the auth is stored.
                mContext.sendBroadcast(new Intent(_ACTION_REFRESH));
            } else {
                AuthorizationConfig.setAuth(code, json, mContext);
            }
            // Here result is -1, which the listener receives as success.
            onListener(code, result);
        }
    }

    /**
     * 登录过程中的状态监听
     *
     */
    public interface OnLoginListener {
        /**
         * onStart always comes first. onEnd follows the last onLogin, or comes directly after an
         * early failure.
         */
        void onStart();

        void onEnd();

        void onLogin(String code, int result);
    }

    /**
     * Error listener for the language request; it only prints the error.
     */
    private final class OnError implements Response.ErrorListener {
        @Override
        public void onErrorResponse(VolleyError error) {
            error.printStackTrace();
        }
    }
}
