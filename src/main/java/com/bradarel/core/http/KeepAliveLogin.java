/*
 * Logs the user in to the current server and then fetches access tokens from every other
 * configured server, reporting one Result to an OnLoginListener. Each login overload stores its
 * arguments in fields and calls login(), which checks input, network and connection before it
 * enqueues one Retrofit call; the callback saves the token and account into Preferences.Auth.
 * After a successful login or any token refresh, resetQueueList fills mQueue with the other
 * servers, and the GetAccessTokenResponse that finds the queue empty after removing its entry
 * delivers the Result. Out clears or closes the stored auth state on a background thread and
 * finishes the screens on the main thread, and showToast turns result codes into messages.
 */
package com.bradarel.core.http;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.widget.Toast;

import com.bradarel.R;
import com.bradarel.activity.MonitorActivity;
import com.bradarel.activity.utils.ActivityUtils;
import com.bradarel.app.Cache;
import com.bradarel.app.Preferences;
import com.bradarel.core.http.api.LoginWebService;
import com.bradarel.core.http.api.UserWebService;
import com.bradarel.core.http.retrofit.Retrofit;
import com.bradarel.core.http.retrofit.StringCallback;
import com.bradarel.core.services.ServicesManager;
import com.bradarel.model.LoginBiz;
import com.bradarel.model.LoginResult;
import com.bradarel.model.ResultToString;
import com.bradarel.model.param.CaptchaHeaderParamInfo;
import com.bradarel.model.param.LoginAuthorizedCodeParamInfo;
import com.bradarel.utils.AppUtils;
import com.bradarel.utils.NotificationUtils;
import com.bradarel.utils.SettingsUtils;
import com.bradarel.utils.WebViewUtils;
import com.bradarel.widget.dialog.MessageDialog;

import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.ResponseBody;

import retrofit2.Call;

public class KeepAliveLogin
{
    private final Context mContext;
    /**
     * Server codes still waiting for an access-token reply, keyed by ConnectInfo.code and shared
     * by every callback of this instance; resetQueueList only adds entries, and each
     * GetAccessTokenResponse removes its own.
     */
    private final ConcurrentHashMap<String, ConnectInfo> mQueue = new ConcurrentHashMap<>();

    private KeepAliveLogin(Context context)
    {
        this.mContext = context;
    }

    public static KeepAliveLogin newInstance(Context context)
    {
        return new KeepAliveLogin(context);
    }

    /**
     * Last credentials passed to a login overload; on the SSO path they carry the authorized type
     * and authorized code, and login() reads them, so an overload must set them first.
     */
    private String mAccount;
    private String mPassword;
    /**
     * Set only by the five-argument overload; the other overloads leave these untouched, so a
     * captcha type from an earlier call still selects a captcha request.
     */
    private Captcha mCaptcha;
    private String mCaptchaToken;
    private String mCaptchaText;
    private SSOLogin mSSOLogin;
    private OnLoginListener mListener;

    public KeepAliveLogin setOnLoginListener(OnLoginListener listener)
    {
        this.mListener = listener;
        return this;
    }

    /**
     * Runs its checks in order and stops at the first failure, reporting the current server code
     * with the three-argument Result (login=true) and making no request; for example, a null
     * password reports -10001 and an offline device reports -10002.
     */
    public void login()
    {
        if(mAccount==null || mPassword==null)
        {
            if(mListener != null)
            {
                String code = Preferences.Connect.code(mContext);
                Result result = new Result(code, -10001, 0);

                mListener.onLogin(result);
            }
            return;
        }

        if(!NetWorkValidator.isConnected(mContext))
        {
            if(mListener != null)
            {
                String code = Preferences.Connect.code(mContext);
                Result result = new Result(code, -10002, 0);

                mListener.onLogin(result);
            }
            return;
        }

        ConnectInfo connectInfo = Preferences.Connect.connect(mContext);
        // A connection with mode 0 counts as no connection and gets -10003, the same code as a
        // Retrofit service that could not be built.
        if(connectInfo==null || connectInfo.mode==0)
        {
            if(mListener != null)
            {
                String code = Preferences.Connect.code(mContext);
                Result result = new Result(code, -10003, 0);

                mListener.onLogin(result);
            }
            return;
        }

        LoginWebService webService = Retrofit.getLoginRetrofit(connectInfo, LoginWebService.class, mContext);
        if(webService == null)
        {
            if(mListener != null)
            {
                String code = Preferences.Connect.code(mContext);
                Result result = new Result(code, -10003, 0);

                mListener.onLogin(result);
            }
            return;
        }

        // Login

        // Login parameter
        String account = mAccount;
        String password = mPassword;
        // Extend the parameters
        String device = AppUtils.getDeviceName();
        String serialNumber = AppUtils.getSerialNumber();

        Call<ResponseBody> call;
        // mSSOLogin is checked before mCaptcha, so an SSO type overrides any captcha type still
        // stored from an earlier call.
        if(mSSOLogin == SSOLogin.type_authorized_code)
        {
            // SSO login type

            LoginAuthorizedCodeParamInfo param = new LoginAuthorizedCodeParamInfo();
            param.clientType = 2;
            param.authorizedType = mAccount;
            param.authorizedCode = mPassword;
            param.deviceName = device;
            param.deviceSerialNumber = serialNumber;
            // This path sends a request body built by Retrofit.body, and its callback reports the
            // account name rather than profile fields.
            call = webService.loginInAuthorizedCode(Retrofit.body(param));
            call.enqueue(new OnAuthorizedLoginTokenResponse());
            return;
        }
        else if(mSSOLogin == SSOLogin.type_login_key)
        {
            // SSO login type

            call = webService.loginInKey(0L, account, password, device, serialNumber);
            call.enqueue(new OnLoginTokenResponse());
            return;
        }
        else
        {
            // getCaptchaHeader returns null unless token, text and type are all set, but the
            // captcha endpoint is still chosen whenever mCaptcha is set.
            if(mCaptcha == Captcha.image)
            {
                // CAS login type (image)
                call = webService.loginCaptcha(0L, account, password, device, serialNumber, getCaptchaHeader());
            }
            else if(mCaptcha == Captcha.sms)
            {
                // CAS login type (sms)
                call = webService.loginCaptchaSms(0L, account, password, device, serialNumber, getCaptchaHeader());
            }
            else
            {
                // CAS login type
                call = webService.login(0L, account, password, device, serialNumber);
            }

            call.enqueue(new OnLoginTokenResponse());
        }
    }

    public void login(String account, String password)
    {
        this.mAccount = account;
        this.mPassword = password;
        // Clearing the SSO type keeps an earlier SSO call from routing this account and password
        // to the SSO endpoints.
        this.mSSOLogin = null;
        login();
    }

    public void login(String account, String password, String token, String text, Captcha captcha)
    {
        this.mAccount = account;
        this.mPassword = password;
        this.mCaptchaToken = token;
        this.mCaptchaText = text;
        this.mCaptcha = captcha;
        this.mSSOLogin = null;
        login();
    }

    public void login(String authorizedType, String authorizedCode, SSOLogin ssoLogin)
    {
        // The SSO type and code reuse the account and password fields, so login() needs no
        // separate null checks for them.
        this.mAccount = authorizedType;
        this.mPassword = authorizedCode;
        this.mSSOLogin = ssoLogin;
        login();
    }

    public void refresh()
    {
        // Returns without calling the listener when there is no connection, no service or no
        // stored refresh token; only an enqueued request leads to a Result.
        ConnectInfo connectInfo = Preferences.Connect.connect(mContext);
        if(connectInfo == null)
        {
            return;
        }

        LoginWebService webService = Retrofit.getLoginRetrofit(connectInfo, LoginWebService.class, mContext);
        if(webService == null)
        {
            return;
        }

        String refreshToken = Preferences.Auth.getRefreshToken(mContext);
        if(refreshToken != null)
        {
            Call<ResponseBody> call = webService.refreshToken(refreshToken);
            call.enqueue(new OnRefreshTokenResponse(connectInfo.code));
        }
    }

    /**
     * Fetch the access tokens of the other servers
     */
    public void getAccessTokenList()
    {
        // The starting Result is -1 built with the three-argument constructor (login=true); when
        // no other server is configured, the listener gets it at once.
        resetQueueList();

        String code = Preferences.Connect.code(mContext);
        Result result = new Result(code, -1, 0);
        if(mQueue.isEmpty())
        {
            if(mListener != null)
            {
                mListener.onLogin(result);
            }
            return;
        }

        getAccessTokenList(result);
    }

    /**
     * Fill the queue with every server except the current one
     */
    private synchronized void resetQueueList()
    {
        // The current server is skipped because the login and refresh callbacks already store its
        // token themselves.
        String code = Preferences.Connect.code(mContext);

        ArrayList<ConnectInfo> list = Preferences.Connect.getConnectList(mContext);
        for(ConnectInfo old : list)
        {
            if(old.code.equals(code))
            {
                continue;
            }
            mQueue.put(old.code, old);
        }
    }

    /**
     * Captcha header, Base64 encoded json
     */
    private synchronized String getCaptchaHeader()
    {
        // The header carries the token, the typed text and mAccount as userName; the JSON is
        // encoded as UTF-8 and then as Base64 with NO_WRAP, so the value has no line breaks.
        if(mCaptchaToken == null || mCaptchaText == null || mCaptcha == null)
        {
            return null;
        }

        CaptchaHeaderParamInfo paramInfo = new CaptchaHeaderParamInfo();
        paramInfo.codeToken = mCaptchaToken;
        paramInfo.codeText = mCaptchaText;
        paramInfo.userName = mAccount;

        String json = Json.toJson(paramInfo);
        return Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /**
     * Request the access token of every queued server
     * @param result result
     */
    private synchronized void getAccessTokenList(Result result)
    {
        String code = Preferences.Connect.code(mContext);
        // Tokens for the other servers are requested through the current server's service, one
        // call per queued entry, each identified by serverId and tagged with that entry's code;
        // when the service can't be built, the listener gets the Result at once and the queue
        // keeps its entries.
        UserWebService webService = Retrofit.create(code, UserWebService.class, mContext);
        if(webService == null)
        {
            if(mListener != null)
            {
                mListener.onLogin(result);
            }
            return;
        }

        // Iterates over a snapshot of the values, so entries that callbacks remove during the loop
        // don't change which requests go out.
        ArrayList<ConnectInfo> list = new ArrayList<>(mQueue.values());
        for(ConnectInfo info : list)
        {
            Call<ResponseBody> call = webService.getUserAccessToken(info.serverId);
            call.enqueue(new GetAccessTokenResponse(info.code, result));
        }
    }

    /**
     * Request the user info of a server
     */
    private synchronized void getAccessUser(String code)
    {
        // Nothing is reported if the service can't be built or the reply fails; the stored user
        // for that server stays as it was.
        UserWebService webService = Retrofit.create(code, UserWebService.class, mContext);
        if(webService == null)
        {
            return;
        }

        Call<ResponseBody> call = webService.getUserInfo();
        call.enqueue(new GetAccessUserResponse(code));
    }

    /**
     * After login, send the language to every server
     */
    public static void doLoginAfter(final Context context)
    {
        // Sends the stored language to every configured server, the current one included; replies
        // and failures are ignored.
        ArrayList<ConnectInfo> list = Preferences.Connect.getConnectList(context);
        if(list.isEmpty())
        {
            return;
        }

        String language = Preferences.Basic.getLanguage(context);
        for(ConnectInfo info :list)
        {
            UserWebService ws = Retrofit.create(info.code, UserWebService.class, context);
            if(ws != null)
            {
                Call<ResponseBody> call = ws.language(language);
                call.enqueue(new StringCallback()
                {
                    @Override
                    protected void onResponse(String json)
                    {
                    }

                    @Override
                    protected void onFailure()
                    {
                    }
                });
            }
        }
    }

    /**
     * 登录反馈
     */
    public interface OnLoginListener
    {
        /**
         * 登录结果
         * @param result 结论
         */
        void onLogin(Result result);
    }

    /**
     * Selects the captcha endpoint in login(); a null value means a plain login.
     */
    public enum Captcha
    {
        // Image
        image,

        // Short message
        sms,
    }

    /**
     * Selects an SSO endpoint in login(); null means an account and password login.
     */
    public enum SSOLogin
    {
        // Login key
        type_login_key,

        // Authorized code
        type_authorized_code
    }

    private final class OnRefreshTokenResponse extends StringCallback
    {
        /**
         * Server code taken when refresh() ran, so the new token is stored under the server the
         * request was sent to.
         */
        private final String code;

        OnRefreshTokenResponse(String code)
        {
            this.code = code;
        }

        @Override
        protected void onResponse(String json)
        {
            if(Json.isNotJson(json))
            {
                onFailure();
                return;
            }

            LoginBiz.Refresh refresh = Json.fromJson(json, LoginBiz.Refresh.class);
            int resultCode = refresh.result.getResult();
            // On -1 the new token is tagged with the server code and stored before the other
            // servers are queried.
            if(resultCode == -1)
            {
                refresh.tokenAstInfo.code = code;
                Preferences.Auth.setAccessToken(refresh.tokenAstInfo, mContext);

                // on result
                onResult(code, -1);
                return;
            }

            // on result
            onResult(code, resultCode);
        }

        @Override
        protected void onFailure()
        {
            // on result
            onResult(code, -10003);
        }

        /**
         * A failed refresh also goes on to fetch the other servers' tokens; the two-argument
         * Result has login=false, so GetAccessTokenResponse won't call doLoginAfter.
         */
        private void onResult(String code, int result)
        {
            // Reset the queue
            resetQueueList();
            if(mQueue.isEmpty())
            {
                if(mListener != null)
                {
                    mListener.onLogin(new Result(code, result));
                }
                return;
            }

            // Fetch the access tokens of the other servers
            getAccessTokenList(new Result(code, result));
        }
    }

    private final class OnAuthorizedLoginTokenResponse extends StringCallback
    {
        // server code
        private final String code;

        OnAuthorizedLoginTokenResponse()
        {
            // Taken when the callback is built, which is when login() enqueues the call, so a
            // server switch before the reply doesn't change the tag.
            this.code = Preferences.Connect.code(mContext);
        }

        @Override
        protected void onResponse(String json)
        {
            if(Json.isNotJson(json))
            {
                onFailure();
                return;
            }

            LoginResult result = Json.fromJson(json, LoginResult.class);
            if(result==null)
            {
                onFailure();
                return;
            }

            // Any result other than -1 goes to the listener through the two-argument Result
            // (login=false), and nothing is stored.
            if(result.result != -1)
            {
                if(mListener != null)
                {
                    mListener.onLogin(new Result(code, result.result));
                }
                return;
            }

            // Both records are tagged with the server code so Preferences.Auth stores them under
            // this server.
            result.data.accountInfo.code = code;
            result.data.tokenAstInfo.code = code;

            // Remove local cache in case of account mixing
            Preferences.Auth.removeAccessTokenUser(mContext);
            // distinguish data
            Preferences.Auth.setAccessToken(result.data.tokenAstInfo, mContext);
            Preferences.Auth.setAccessUser(result.data.accountInfo, mContext);

            // Reset the queue
            resetQueueList();
            // When no other server is configured, the listener gets the Result with login=true and
            // the account name, and doLoginAfter runs first.
            if(mQueue.isEmpty())
            {
                // login after
                doLoginAfter(mContext);

                if(mListener != null)
                {
                    mListener.onLogin(new Result(code, -1, result.data.accountInfo.account));
                }
                return;
            }

            // Fetch the access tokens of the other servers
            getAccessTokenList(new Result(code, -1, result.data.accountInfo.account));
        }

        @Override
        protected void onFailure()
        {
            if(mListener != null)
            {
                // A non-JSON or unparsable reply also ends here through the explicit calls above.
                mListener.onLogin(new Result(code, -10003));
            }
        }
    }

    /**
     * Login response
     */
    private final class OnLoginTokenResponse extends StringCallback
    {
        /**
         * Server code taken when login() enqueued the call; in onResponse the local variable code
         * holds the result code instead.
         */
        private final String code;

        OnLoginTokenResponse()
        {
            // server code
            this.code = Preferences.Connect.code(mContext);
        }

        @Override
        protected void onResponse(String json)
        {
            if(Json.isNotJson(json))
            {
                onFailure();
                return;
            }

            LoginBiz loginBiz = Json.fromJson(json, LoginBiz.class);
            if(loginBiz==null || loginBiz.result==null)
            {
                onFailure();
                return;
            }

            int code = loginBiz.result.getResult();
            // A failed login reports the server's result code through the three-argument Result
            // with deficient 0 and stores nothing.
            if(code != -1)
            {
                if(mListener != null)
                {
                    mListener.onLogin(new Result(this.code, code, 0));
                }
                return;
            }

            loginBiz.info.accountInfo.code = this.code;
            loginBiz.info.tokenAstInfo.code = this.code;

            // The profile fields are copied into the Result so the caller gets them along with the
            // success code, whether it is delivered here or after the other servers reply.
            int deficient = loginBiz.info.accountInfo.userInfoDeficient;
            String identity = loginBiz.info.accountInfo.userIdentity;
            String mail = loginBiz.info.accountInfo.mail;
            String mobile = loginBiz.info.accountInfo.mobile;

            // Remove local cache in case of account mixing
            Preferences.Auth.removeAccessTokenUser(mContext);

            // distinguish data
            Preferences.Auth.setAccessToken(loginBiz.info.tokenAstInfo, mContext);
            Preferences.Auth.setAccessUser(loginBiz.info.accountInfo, mContext);

            // Reset the queue
            resetQueueList();
            if(mQueue.isEmpty())
            {
                // login after
                KeepAliveLogin.doLoginAfter(mContext);

                if(mListener != null)
                {
                    mListener.onLogin(new Result(this.code, code, deficient, identity, mail, mobile));
                }
                return;
            }

            // Fetch the access tokens of the other servers
            getAccessTokenList(new Result(this.code, code, deficient, identity, mail, mobile));
        }

        @Override
        protected void onFailure()
        {
            if(mListener != null)
            {
                // The three-argument Result sets login=true, and showToast shows the retry/monitor
                // dialog for -10003.
                mListener.onLogin(new Result(code, -10003, 0));
            }
        }
    }

    /**
     * Access token of another server
     */
    private final class GetAccessTokenResponse extends StringCallback
    {
        private final String code;
        /**
         * The same Result object is shared by every callback of one round and is passed unchanged
         * to the listener.
         */
        private final Result result;

        GetAccessTokenResponse(String code, Result result)
        {
            this.code = code;
            this.result = result;
        }

        @Override
        protected void onResponse(String json)
        {
            // The queue entry is removed first, so a non-JSON reply or an error result still
            // counts as finished for this server.
            onResult();
            if(Json.isNotJson(json))
            {
                return;
            }

            ResultToString info = Json.fromJson(json, ResultToString.class);
            if(info.result != -1)
            {
                return;
            }

            // Save access token
            LoginBiz.LoginTokenAstInfo astInfo = new LoginBiz.LoginTokenAstInfo();
            astInfo.code = code;
            astInfo.accessToken = info.data;
            // Only the access token and server code are filled in, and the stored user is then
            // refreshed through getAccessUser.
            Preferences.Auth.setAccessToken(astInfo, mContext);

            // Update user
            getAccessUser(code);
        }

        @Override
        protected void onFailure()
        {
            onResult();
        }

        private void onResult()
        {
            // Removing this server's code and then checking for an empty queue decides whether
            // this reply is the last one; for example, with two other servers, the second reply to
            // arrive finds the queue empty and delivers the Result.
            mQueue.remove(code);
            if(mQueue.isEmpty())
            {
                if(result.login)
                {
                    // login after
                    KeepAliveLogin.doLoginAfter(mContext);
                }

                if(mListener != null)
                {
                    mListener.onLogin(result);
                }
            }
        }
    }

    /**
     * 更新用户信息
     */
    private final class GetAccessUserResponse extends StringCallback
    {
        private final String code;

        GetAccessUserResponse(String code)
        {
            this.code = code;
        }

        @Override
        protected void onResponse(String json)
        {
            if(Json.isNotJson(json))
            {
                return;
            }
            LoginBiz.Account account = Json.fromJson(json, LoginBiz.Account.class);
            // Only a reply whose result is -1 replaces the stored user, and it is tagged with this
            // server's code first.
            if(account.result!=null && account.result.result == -1)
            {
                account.accountInfo.code = code;
                Preferences.Auth.setAccessUser(account.accountInfo, mContext);
            }
        }

        @Override
        protected void onFailure()
        {
        }
    }

    /**
     * Every constructor except the two-argument one sets login=true, and that flag decides whether
     * doLoginAfter runs once all tokens arrive; the two-argument form is used by refresh and by
     * the SSO failure paths.
     */
    public static class Result
    {
        public String account;
        public String code;
        public int result;

        public boolean login;

        public int deficient;

        public String identity;
        public String mail;
        public String mobile;

        private Result(String code, int result)
        {
            this.code = code;
            this.result = result;
            this.login = false;
        }

        private Result(String code, int result, int deficient)
        {
            this.code = code;
            this.result = result;
            this.deficient = deficient;
            this.login = true;
        }

        private Result(String code, int result, int deficient, String identity, String mail, String mobile)
        {
            this.code = code;
            this.result = result;
            this.deficient = deficient;
            this.identity = identity;
            this.mail = mail;
            this.mobile = mobile;
            this.login = true;
        }

        private Result(String code, int result, String account)
        {
            this.code = code;
            this.result = result;
            this.account = account;
            this.login = true;
        }
    }

    public static final class Out
    {
        /**
         * A single-thread executor runs submitted tasks one at a time in the order they were
         * submitted; the context is held weakly and read when each task is built.
         */
        private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
        WeakReference<Context> mContext;

        private Out(Context context)
        {
            this.mContext = new WeakReference<>(context);
        }

        public static Out newInstance(Context context)
        {
            return new Out(context);
        }

        public synchronized void execute(Model model)
        {
            // The task's screen work is posted to the main thread, so any thread may call this
            // (the crash handler does, from the thread that failed).
            mExecutor.execute(new Task(model, new Handler(Looper.getMainLooper()), mContext.get()));
        }

        public synchronized void clear()
        {
            // clear and close both also remove notifications; they differ only in which
            // Preferences.Auth call they make.
            Preferences.Auth.clear(mContext.get());
            NotificationUtils.clear(mContext.get());
        }

        public synchronized void close()
        {
            Preferences.Auth.close(mContext.get());
            NotificationUtils.clear(mContext.get());
        }

        public enum Model
        {
            // Close application
            close_application,

            // Close application and enqueue the logout worker
            close_application_force_notify,

            // Reset current account
            reset_account,

            // Reset current server
            reset_server
        }

        private static final class Task implements Runnable
        {
            /**
             * The preference work runs on the executor thread, and everything that touches
             * services, broadcasts or activities is posted to the main-thread handler.
             */
            Model mModel;
            Handler mHandler;
            WeakReference<Context> mContext;

            Task(Model model, Handler handler, Context context)
            {
                this.mModel = model;
                this.mHandler = handler;
                this.mContext = new WeakReference<>(context);
            }

            @Override
            public void run()
            {
                if(mModel == Model.close_application || mModel == Model.close_application_force_notify)
                {
                    // Auth state is closed before the UI work is posted, so the services stop and
                    // the screens finish after the stored state has changed.
                    Out.newInstance(mContext.get()).close();

                    mHandler.post(() ->
                    {
                        // Shut down all background services
                        ServicesManager.newInstance(mContext.get()).stop();
                        if(mModel == Model.close_application_force_notify)
                        {
                            // The server code is read on the main thread just before the logout
                            // worker is enqueued.
                            String code = Preferences.Connect.code(mContext.get());
                            ServicesManager.newInstance(mContext.get()).enqueueLogOutWorker(code, 5);
                        }

                        // The exit broadcast is sent in both branches.
                        mContext.get().sendBroadcast(new Intent("com.bradarel.broadcast.exit"));
                        if(mContext.get() instanceof Activity)
                        {
                            ((Activity) mContext.get()).finish();
                        }
                    });
                }
                else if(mModel == Model.reset_server || mModel==Model.reset_account)
                {
                    Out.newInstance(mContext.get()).clear();

                    mHandler.post(() -> {
                        // For OAuth logins the stored CAS data, the WebView cookies and the
                        // WebView data are removed as well.
                        if(SettingsUtils.isOAuthLogin(mContext.get()))
                        {
                            Preferences.Auth.removeCas(mContext.get());

                            // remove http cookie
                            WebViewUtils.removeCookie();
                            WebViewUtils.clear(mContext.get());
                        }

                        mContext.get().sendBroadcast(new Intent("com.bradarel.broadcast.exit"));

                        // Shut down all background services
                        ServicesManager.newInstance(mContext.get()).stop();

                        // Login again
                        ActivityUtils.startLoginActivity(mContext.get());
                        if(mContext.get() instanceof Activity)
                        {
                            ((Activity) mContext.get()).finish();
                        }
                    });
                }
            }
        }
    }

    /**
     * Erase device task
     */
    private static final class EraseDeviceTask implements Runnable
    {
        /**
         * Runs on its own thread, started by showToast for -50: it deletes the cache directory and
         * then reports the device serial number to the current server; the reply is ignored.
         */
        WeakReference<Context> context;

        EraseDeviceTask(Context context)
        {
            this.context = new WeakReference<>(context);
        }

        @Override
        public void run()
        {
            // Delete the local cache
            Cache.delete(Cache.getStorageDirectory());

            String code = Preferences.Connect.code(context.get());
            String serialNumber = AppUtils.getSerialNumber();
            LoginWebService webService = Retrofit.create(code, LoginWebService.class, context.get());
            if(webService != null)
            {
                Call<ResponseBody> call = webService.cleanDeviceDone(serialNumber);
                call.enqueue(new StringCallback()
                {
                    @Override
                    protected void onResponse(String json)
                    {
                    }

                    @Override
                    protected void onFailure()
                    {
                    }
                });
            }
        }
    }

    /**
     * Handles the login-failure dialog: positive does nothing here, and negative opens
     * MonitorActivity.
     */
    private static final class OnItemClickListener implements MessageDialog.OnItemClickListener
    {
        Activity activity;

        OnItemClickListener(Activity activity)
        {
            this.activity = activity;
        }

        @Override
        public void onPositive()
        {
        }

        @Override
        public void onNegative()
        {
            Intent intent = new Intent(activity, MonitorActivity.class);
            activity.startActivity(intent);
        }
    }

    /**
     * Login message
     *
     * @param activity activity
     * @param result result code
     */
    public static void showToast(Activity activity, int result)
    {
        // Builds a Toast or a dialog, so call it on the main thread; -49, -2 and any unlisted code
        // share the generic failure text, -50 also starts the device erase, and -10002 or -10003
        // show a dialog instead of a toast.
        if(result == -1)
        {
            Toast.makeText(activity, R.string.toast_login_msg_success, Toast.LENGTH_SHORT).show();
        }
        else if(result == -21)
        {
            Toast.makeText(activity, R.string.toast_login_msg_fail_error, Toast.LENGTH_SHORT).show();
        }
        else if(result == -115)
        {
            Toast.makeText(activity, R.string.toast_login_msg_fail_code, Toast.LENGTH_SHORT).show();
        }
        else if(result == -47)
        {
            Toast.makeText(activity, R.string.toast_login_msg_lock, Toast.LENGTH_SHORT).show();
        }
        else if(result == -66)
        {
            Toast.makeText(activity, R.string.toast_login_msg_fail_limit, Toast.LENGTH_SHORT).show();
        }
        else if(result == -114)
        {
            Toast.makeText(activity, R.string.toast_login_msg_fail_account_expired, Toast.LENGTH_SHORT).show();
        }
        else if(result == -46)
        {
            Toast.makeText(activity, R.string.toast_login_msg_fail_server_expired, Toast.LENGTH_SHORT).show();
        }
        else if(result == -238)
        {
            Toast.makeText(activity, R.string.toast_login_msg_fail_server_expired_manager, Toast.LENGTH_SHORT).show();
        }
        else if(result == -48)
        {
            Toast.makeText(activity, R.string.toast_login_msg_password_illegal_default, Toast.LENGTH_SHORT).show();
        }
        else if(result == -141)
        {
            Toast.makeText(activity, R.string.toast_login_msg_disabled, Toast.LENGTH_SHORT).show();
        }
        else if(result == -49)
        {
            Toast.makeText(activity, R.string.toast_login_msg_fail, Toast.LENGTH_SHORT).show();
        }
        else if(result == -2)
        {
            Toast.makeText(activity, R.string.toast_login_msg_fail, Toast.LENGTH_SHORT).show();
        }
        else if(result == -50)
        {
            new Thread(new EraseDeviceTask(activity)).start();

            Toast.makeText(activity, R.string.toast_login_msg_fail_erase_device, Toast.LENGTH_SHORT).show();
        }
        else if(result==-10002 || result==-10003)
        {
            MessageDialog dialog = new MessageDialog(activity);
            dialog.setMessage(R.string.dialog_login_fail_msg);
            dialog.setNegative(R.string.monitor_title);
            dialog.setPositive(R.string.dialog_login_fail_login);
            dialog.OnItemClickListener(new OnItemClickListener(activity));
            dialog.show();
        }
        else
        {
            Toast.makeText(activity, R.string.toast_login_msg_fail, Toast.LENGTH_SHORT).show();
        }
    }
}
