/*
 * Logs in to, or refreshes tokens on, every server that Servers.getConnect returns, and reports a
 * single result to a listener once each server has answered. The constructor loads the stored
 * credentials and fills mQueue, keyed by server code. login() and refresh() each send one
 * asynchronous request per queued server. Every callback ends in onResult, which removes that code
 * from mQueue and stores a Result in mResult. When mQueue is empty, onResult hands the main
 * server's Result to the listener. Queue entries are never added back, so an instance serves one
 * round. The static execute does a blocking refresh for one server, and showToast turns a result
 * code into a toast or a dialog.
 */
package com.bradarel.webservice;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import com.bradarel.ClouDoc;
import com.bradarel.R;
import com.bradarel.activity.MonitorActivity;
import com.bradarel.log.Cache;
import com.bradarel.log.Log;
import com.bradarel.model.LoginBiz;
import com.bradarel.model.LoginBizRefresh;
import com.bradarel.model.LoginConfig;
import com.bradarel.preferences.AuthorizationConfig;
import com.bradarel.preferences.BasicSetting;
import com.bradarel.preferences.Servers;
import com.bradarel.retrofit.Retrofit;
import com.bradarel.retrofit.StringCallback;
import com.bradarel.utils.AppUtils;
import com.bradarel.webservice.api.LoginService;
import com.bradarel.webservice.api.UserService;
import com.bradarel.widget.MessageDialog;

import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

/**
 * 云文档 保持会话登录
 */
public class KeepAliveLogin {

    private Context mContext;

    private String mAccount; // 登录账号
    private String mPassword; // 登录密码
    private boolean mLoginByKey; // 密钥登录模式

    /**
     * Holds the servers still waiting for an answer, keyed by server code. If Servers.getConnect
     * returns two entries with the same code, the later one overwrites the earlier, so only one
     * request is sent for that code.
     */
    private ConcurrentHashMap<String, ConnectInfo> mQueue = new ConcurrentHashMap<>();
    /**
     * Keeps the answer from every server, but only the entry for Servers.code is ever passed to
     * the listener.
     */
    private ConcurrentHashMap<String, Result> mResult = new ConcurrentHashMap<>();

    private OnLoginListener mListener;


    /**
     * When there is no stored login config, account and password stay null, and a later login()
     * without arguments reports -10001.
     */
    private KeepAliveLogin(Context context) {
        mContext = context;

        LoginConfig config = AuthorizationConfig.login(context);
        if (config != null) {
            mAccount = config.account;
            mPassword = config.password;
            mLoginByKey = config.external;
        }

        // 需要连接的服务器
        for (ConnectInfo info : Servers.getConnect(context)) {
            mQueue.put(info.code, info);
        }
    }

    /**
     * Each call builds a new instance with a full queue; the method does not return a shared
     * object.
     */
    public static KeepAliveLogin instance(Context mContext) {
        return new KeepAliveLogin(mContext);
    }

    public KeepAliveLogin setOnLoginListener(OnLoginListener listener) {
        this.mListener = listener;
        return this;
    }

    /**
     * 对所有服务器存储的登录配置进行自动登录
     */
    public void login() {
        // The early failures call the listener directly with the main server's code. They leave
        // mQueue untouched, so no request is sent and onResult is never reached.
        if (mAccount == null || mPassword == null) { // 登录配置不能为空
            if (mListener != null) {
                String code = Servers.code(mContext);
                Result result = new Result(code, -10001, 0); // 登录配置不能为空
                mListener.onLogin(result); // 回调登录结果
            }
            return;
        }

        if (!NetWorkValidator.isConnected(mContext)) {
            if (mListener != null) {
                String code = Servers.code(mContext);
                Result result = new Result(code, -10002, 0); // 网络无连接
                mListener.onLogin(result); // 回调登录结果
            }
            return;
        }

        // 以下三个参数 自动登录所有服务器保持一致
        String account = mAccount;
        String password = mPassword;
        // The device name and serial number are read once and sent unchanged to every server.
        String deviceName = AppUtils.getDeviceName();
        String deviceNumber = AppUtils.getSerialNumber();
        // ConcurrentHashMap iteration is weakly consistent, so the removal that onResult makes
        // inside this loop does not throw. If no queued server has a client, the last of these
        // removals empties the queue and the listener receives the main server's -10003.
        for (ConnectInfo info : mQueue.values()) { // 循环自动登录所有服务器
            LoginService loginService = Retrofit.login(info, LoginService.class, mContext);
            // A server without a client is reported as a failed request and leaves the queue.
            if (loginService == null) {
                onResult(info.code, -10003, 0); // 网络请求失败
                continue;
            }
            String code = info.code;
            long serverID = Servers.getServerId(mContext, info);

            // Both modes share the same callback. In key mode the external key travels in the
            // password argument.
            if (mLoginByKey) { // 密钥登录
                Call<ResponseBody> request = loginService.loginByKey(serverID, account,
                        password, deviceName, deviceNumber);
                request.enqueue(new OnLoginGetTokenResponse(code));
            } else {
                Call<ResponseBody> request = loginService.login(serverID, account,
                        password, deviceName, deviceNumber);
                request.enqueue(new OnLoginGetTokenResponse(code));
            }
        }
    }

    /**
     * 传递登录的账号和密码，登录所有服务器并保存登录认证信息
     *
     * @param account  登录账号
     * @param password 登录密码
     */
    public void login(String account, String password) {
        // The given credentials replace the stored config for this instance only, and password
        // mode is forced.
        mAccount = account;
        mPassword = password;
        mLoginByKey = false;

        login();
    }

    public void loginByKey(String account, String externalKey) {
        mAccount = account;
        mPassword = externalKey;
        mLoginByKey = true;

        // The stored authorization is removed through AuthorizationConfig before any key-login
        // request is sent.
        AuthorizationConfig.remove(mContext);

        login();
    }

    /**
     * 刷新所有服务器的 access_token
     * {@link #onResult} 回调刷新结果
     */
    public void refresh() {
        // Unlike login(), this sends requests without checking credentials or connectivity. A
        // server with no client is skipped without calling onResult, so it stays in mQueue and the
        // queue cannot become empty for this instance.
        for (ConnectInfo info : mQueue.values()) {
            LoginService loginService = Retrofit.login(info, LoginService.class, mContext);
            if (loginService == null) continue;
            Call<ResponseBody> request =
                    loginService.refreshToken(AuthorizationConfig.refreshToken(info.code, mContext));
            request.enqueue(new OnRefreshTokenResponse(info.code));
        }
    }

    /**
     * 刷新指定服务器的 access_token
     * 完成刷新或刷新失败之前，不会释放对象锁
     *
     * @param code 服务器编码
     * @return {@code null} 刷新失败的情况：
     * <ul>
     *     <li>刷新令牌为空</li>
     *     <li>服务器地址未获取到</li>
     *     <li>刷新结果非成功操作</li>
     * </ul>
     */
    public synchronized static String execute(String code, Context context) {
        // Because the method is static synchronized, it locks on the class, so refreshes for all
        // servers run one at a time. The network call blocks, so callers must be off the Android
        // main thread. The client comes from Retrofit.get on the server URL rather than from
        // Retrofit.login. Any exception is logged and ends in null.
        try {
            String refreshToken = AuthorizationConfig.refreshToken(code, context);
            if (refreshToken == null) {
                return null;
            }

            String url = URL.url(Servers.getConnect(code, context));
            if (url.isEmpty()) {
                return null;
            }

            LoginService service = Retrofit.get(url).create(LoginService.class);
            Call<ResponseBody> request = service.refreshToken(refreshToken);
            Response<ResponseBody> response = request.execute();
            ResponseBody body = response.body();
            // Retrofit gives a null body for an unsuccessful HTTP response, and that case falls
            // through to null.
            if (body != null) {
                String text = new String(body.bytes(), StandardCharsets.UTF_8);
                if (Json.check(text)) {
                    LoginBizRefresh data = Json.fromJson(text, LoginBizRefresh.class);
                    // -1 is the success code. Any other result returns null and leaves the stored
                    // tokens unchanged.
                    if (data.result.getResult() != -1) {
                        return null;
                    }
                    // The new refresh token and the expiry are saved along with the access token,
                    // so the next call reads the updated refresh token.
                    AuthorizationConfig.setAccessToken(code, data.tokenAstInfo.accessToken,
                            data.tokenAstInfo.refreshToken, data.tokenAstInfo.expiresIn, context);
                    return data.tokenAstInfo.accessToken;
                }
            }
        } catch (Exception e) {
            Log.e(KeepAliveLogin.class.getName(), Log.get(e));
        }
        return null;
    }

    /**
     * Reports through the two-argument onResult, so its Results carry no deficient flag and no
     * data.
     */
    private final class OnRefreshTokenResponse extends StringCallback {

        String code;

        OnRefreshTokenResponse(String code) {
            this.code = code;
        }

        @Override
        protected void onResponse(String text) {
            // A body that fails the JSON check is reported as -10003, the same code as a transport
            // failure.
            if (!Json.check(text)) {
                onFailure();
                return;
            }

            LoginBizRefresh data = Json.fromJson(text, LoginBizRefresh.class);
            int result = data.result.getResult();
            // A server error code is passed through unchanged as the result for this code.
            if (result != -1) {
                onResult(code, result);
                return;
            }
            String accessToken = data.tokenAstInfo.accessToken;
            String refreshToken = data.tokenAstInfo.refreshToken;
            long expires = data.tokenAstInfo.expiresIn;
            // The tokens are saved before onResult, so a listener that fires for the last server
            // already sees them stored.
            AuthorizationConfig.setAccessToken(code, accessToken, refreshToken, expires, mContext);
            onResult(code, -1);
        }

        @Override
        protected void onFailure() {
            onResult(code, -10003); // 网络请求失败
        }
    }

    /**
     * Handles one server's login answer: it saves the authorization, sets the language, and
     * reports identity details on success.
     */
    private final class OnLoginGetTokenResponse extends StringCallback {

        String code;

        OnLoginGetTokenResponse(String code) {
            this.code = code;
        }

        @Override
        protected void onResponse(String text) {
            if (!Json.check(text)) {
                onFailure();
                return;
            }

            LoginBiz data = Json.fromJson(text, LoginBiz.class);
            // A missing data object or result object is treated like a network failure (-10003).
            if (data == null || data.result == null) {
                onFailure();
                return;
            }
            int result = data.result.getResult();
            if (result != -1) {
                onResult(code, result, 0);
                return;
            }
            // The code is set on data before setAuth, so the saved authorization is linked to this
            // server.
            data.code = code; // 缺少 code 字段，自行添加

            // 用户信息字段缺失标识
            int deficient = data.info.accountInfo.userInfoDeficient;
            String userIdentity = data.info.accountInfo.userIdentity;
            String email = data.info.accountInfo.mail;
            String mobile = data.info.accountInfo.mobile;

            // Only the main server's answer can clear local data and mark the app as logged in.
            // Other servers only get their authorization saved.
            if (code.equals(Servers.code(mContext))) { // 登录主服务器
                // 登录用户与上次不同时清理本地数据
                int accountID = data.info.accountInfo.accountID;
                int oldAccountID = AuthorizationConfig.userId(mContext);
                // The check needs a positive stored id. For example, stored 0 and new 7 clears
                // nothing, while stored 5 and new 7 calls ClouDoc.clear before the new
                // authorization is saved.
                if (oldAccountID > 0 && accountID != oldAccountID) {
                    ClouDoc.clear(mContext, false);
                }

                // 保存登录认证信息
                AuthorizationConfig.setAuth(data, mContext);
                // 保存登录状态
                AuthorizationConfig.isLogin(true, mContext);

            } else { // 登录非主服务器，只保存登录后的认证信息
                AuthorizationConfig.setAuth(data, mContext);
            }

            // 设置当前登录用户的语言版本
            KeepAliveLogin.setLanguage(code, mContext);

            // On success the data array holds identity, email and mobile in that order, after the
            // deficient flag.
            onResult(code, result, deficient, userIdentity, email, mobile);
        }

        @Override
        protected void onFailure() {
            onResult(code, -10003, 0); // 网络请求失败
        }
    }

    /**
     * Guards the same monitor as the two-argument onResult, so login and refresh callbacks never
     * update the maps at the same time. The listener fires only when the last queued server
     * answers. It also needs a Result for the main code; if the main code was never queued, the
     * listener is not called.
     */
    private void onResult(String code, int result, int deficient, String... data) {
        synchronized (this) {
            Log.v(KeepAliveLogin.class.getName(), "onResult code " + code + " result " + result);

            mQueue.remove(code); // 登录队列删除登录完成的服务器编码
            // A second answer for the same code overwrites the earlier Result.
            mResult.put(code, new Result(code, result, deficient, data)); // 缓存登录完成的服务器编码对应的返回值

            Log.v(KeepAliveLogin.class.getName(), "onResult mQueue Size " + mQueue.size());

            if (mQueue.isEmpty()) { // 所有服务器都已登录完成
                String mainCode = Servers.code(mContext);
                Result mainResult = mResult.get(mainCode);

                Log.v(KeepAliveLogin.class.getName(), "onResult mainCode " + mainCode + " Result " + mainResult);

                if (mainResult != null && mListener != null) {
                    mListener.onLogin(mainResult); // 回调登录结果
                }
            }
        }
    }

    /**
     * Refresh variant: the same queue and result bookkeeping, with no logging and no user fields.
     */
    private synchronized void onResult(String code, int result) {
        mQueue.remove(code);

        mResult.put(code, new Result(code, result));
        if (mQueue.isEmpty()) {
            String mainCode = Servers.code(mContext);
            Result mainResult = mResult.get(mainCode);
            // 回调主服务器的刷新结果
            if (mainResult != null && mListener != null) {
                mListener.onLogin(mainResult);
            }
        }
    }

    /**
     * 设置当前登录用户的语言版本
     *
     * @param code    服务器编码
     * @param context 上下文
     */
    public static void setLanguage(String code, Context context) {
        // Fire-and-forget: the response body and any failure are ignored. Nothing is sent when no
        // client exists for the code.
        UserService instance = Retrofit.create(code, UserService.class, context);
        if (instance == null) return;
        Call<ResponseBody> response = instance.language(BasicSetting.language(context));
        response.enqueue(new StringCallback() {
            @Override
            protected void onResponse(String text) {
            }

            @Override
            protected void onFailure() {

            }
        });
    }

    /**
     * Codes -48, -49, -2 and any code not listed share the generic failure message. -50 also
     * starts a device erase. -10002 and -10003 show a dialog instead of a toast and return before
     * toast.show().
     */
    public static void showToast(android.app.Activity activity, int result) {
        Toast toast;
        if (result == -1) {
            toast = Toast.makeText(activity, R.string.toast_login_msg_success, Toast.LENGTH_SHORT);
        } else if (result == -21) {
            toast = Toast.makeText(activity, R.string.toast_login_msg_fail_error, Toast.LENGTH_SHORT);
        } else if (result == -47) {
            toast = Toast.makeText(activity, R.string.toast_login_msg_lock, Toast.LENGTH_SHORT);
        } else if (result == -66) {
            toast = Toast.makeText(activity, R.string.toast_login_msg_fail_limit, Toast.LENGTH_SHORT);
        } else if (result == -114) {
            toast = Toast.makeText(activity, R.string.toast_login_msg_fail_account_expired, Toast.LENGTH_SHORT);
        } else if (result == -46) {
            toast = Toast.makeText(activity, R.string.toast_login_msg_fail_server_expired, Toast.LENGTH_SHORT);
        } else if (result == -48) {
            toast = Toast.makeText(activity, R.string.toast_login_msg_fail, Toast.LENGTH_SHORT);
        } else if (result == -49) {
            toast = Toast.makeText(activity, R.string.toast_login_msg_fail, Toast.LENGTH_SHORT);
        } else if (result == -2) {
            toast = Toast.makeText(activity, R.string.toast_login_msg_fail, Toast.LENGTH_SHORT);
        } else if (result == -50) {
            // The erase runs in the background while the toast is shown at once.
            new EraseDevice(activity).execute(); // 异步完成设备信息及缓存信息清理
            toast = Toast.makeText(activity, R.string.toast_login_msg_fail_erase_device, Toast.LENGTH_SHORT);
        } else if (result == -10002 || result == -10003) {
            // 网络无连接或请求失败，提示用户查看网络监控或重新登录
            MessageDialog dialog = new MessageDialog(activity);
            dialog.setMessage(R.string.dialog_login_fail_msg);
            dialog.setNegative(R.string.dialog_login_fail_monitor);
            dialog.setPositive(R.string.dialog_login_fail_login);
            // The positive button does nothing here. The negative button opens MonitorActivity.
            dialog.OnItemClickListener(new OnItemClickListener(activity));
            dialog.show();
            return;
        } else {
            toast = Toast.makeText(activity, R.string.toast_login_msg_fail, Toast.LENGTH_SHORT);
        }
        toast.show();
    }

    /**
     * 登录失败对话框点击监听器
     */
    private static final class OnItemClickListener implements MessageDialog.OnItemClickListener {

        /**
         * A strong reference that lasts as long as the dialog keeps this listener.
         */
        android.app.Activity activity;

        OnItemClickListener(android.app.Activity activity) {
            this.activity = activity;
        }

        @Override
        public void onPositive() {
        }

        @Override
        public void onNegative() {
            Intent intent = new Intent(activity, MonitorActivity.class);
            activity.startActivity(intent);
        }
    }

    /**
     * 清理本地缓存，并通知服务器设备已清理
     */
    private static final class EraseDevice extends AsyncTask<Void, Void, Void> {

        /**
         * Each use calls get() again, so the task does not keep the context alive.
         */
        WeakReference<Context> context;

        EraseDevice(Context context) {
            this.context = new WeakReference<>(context);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            com.bradarel.log.Cache.clear(context.get());
            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            // Runs on the main thread after the cache is cleared. It then tells the main server
            // that this device, identified by its serial number, has been cleaned, and ignores the
            // reply.
            String code = Servers.code(context.get());
            String device = AppUtils.getSerialNumber();
            LoginService loginService = Retrofit.create(code, LoginService.class, context.get());
            if (loginService == null) return;
            Call<ResponseBody> response = loginService.cleanDeviceDone(device);
            response.enqueue(new StringCallback() {
                @Override
                protected void onResponse(String text) {
                }

                @Override
                protected void onFailure() {
                }
            });
        }
    }

    /**
     * Receives either the main server's Result after all servers have answered, or a Result built
     * directly for an early failure.
     */
    public interface OnLoginListener {
        /**
         * 保持会话登录回调
         *
         * @param result 登录返回值
         */
        void onLogin(Result result);
    }

    /**
     * 保持会话自动登录返回值
     */
    public static class Result {

        public String code;
        /**
         * -1 means success. Other values are either server codes or the local -10001, -10002 and
         * -10003.
         */
        public int result;
        public int deficient; // 用户信息字段缺失
        /**
         * Stays null when no strings are given: the two-argument constructor, or the empty varargs
         * of a failed login.
         */
        public String[] data; // 身份标识、邮箱、手机

        private Result(String code, int result) {
            this.code = code;
            this.result = result;
        }

        private Result(String code, int result, int deficient, String... data) {
            this.code = code;
            this.result = result;
            this.deficient = deficient;
            if (data != null && data.length > 0) {
                // The varargs array is copied into a new array, so later writes to the caller's
                // array do not reach this Result.
                System.arraycopy(data, 0, this.data = new String[data.length], 0, data.length);
            }
        }
    }
}
