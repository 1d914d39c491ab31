/*
 * Starts an online authentication request for the account passed in the intent, then polls the
 * server until it reports an outcome. onCreate reads the account and calls launchAuthentication,
 * whose callback takes the key from result.data and posts an AuthenticationRunnable on mHandler
 * after delayed_time (500 ms). Each run sends that key to the login endpoint, and its
 * OnLoginCallback either posts another run or ends the flow. Result -1 stores the new session and
 * opens the main screen, -138 or a body failing Json.check goes back to LoginActivity, and any
 * other code keeps polling. The open button only launches another installed app by package name.
 */
package com.bradarel.activity.security;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Toast;

import com.bradarel.ClouDoc;
import com.bradarel.R;
import com.bradarel.activity.LoginActivity;
import com.bradarel.activity.base.ClouDocActivity;
import com.bradarel.log.Log;
import com.bradarel.model.LoginBiz;
import com.bradarel.model.LoginBizResult;
import com.bradarel.model.LoginConfig;
import com.bradarel.model.ResultToString;
import com.bradarel.preferences.AuthorizationConfig;
import com.bradarel.preferences.Servers;
import com.bradarel.retrofit.Retrofit;
import com.bradarel.retrofit.StringCallback;
import com.bradarel.webservice.Json;
import com.bradarel.webservice.KeepAliveLogin;
import com.bradarel.webservice.api.LoginService;

/** Entrust 认证. */
public class EntrustActivity extends ClouDocActivity implements View.OnClickListener {
    /** 参数 - 账号. */
    public static final String DATA_ACCOUNT = "data_account";
    /** 常量 - 延时毫秒数. */
    private static final int delayed_time = 500;
    /** 账号. */
    private String mAccount;

    /** 消息分发器. */
    private final Handler mHandler = new Handler();

    /**
     * The account is read before launchAuthentication because that method sends mAccount with the
     * first request; an intent without the extra leaves it null.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_entrust);

        findViewById(R.id.iv_back).setOnClickListener(this);
        findViewById(R.id.btn_open).setOnClickListener(this);

        mAccount = getIntent().getStringExtra(DATA_ACCOUNT);
        launchAuthentication();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.iv_back) {
            finish();
        } else if (id == R.id.btn_open) {
            // Launch errors are caught and only logged. A package that is not installed gives a
            // null launch intent, and the click then does nothing.
            try {
                PackageManager pm = getPackageManager();
                Intent intent = pm.getLaunchIntentForPackage("com.entrust.identityGuard.mobile");
                if (intent == null) return;
                // NEW_TASK starts the other app in its own task instead of on top of this
                // activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } catch (Exception e) {
                Log.e(EntrustActivity.class.getName(), Log.get(e));
            }
        }
    }

    /** 认证失败处理事件. */
    private void onAuthenticationFailure() {
        // Every failure path ends here. It shows the toast, starts LoginActivity in a new task and
        // finishes this screen.
        Toast.makeText(this, R.string.login_entrust_fail, Toast.LENGTH_SHORT).show();
        Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    /** 执行认证，检测是否可以使用 Entrust. */
    private void launchAuthentication() {
        String servercode = Servers.code(getApplicationContext());
        LoginService service = Retrofit.create(servercode, LoginService.class, getApplicationContext());
        // If no service can be built for the current server code, no request is sent and no
        // polling starts.
        if (service == null) return;

        service.launchEntrustOnlineAuthenticate(mAccount, 2).enqueue(new StringCallback() {
            @Override
            protected void onResponse(String body) {
                // Only a body that passes Json.check, has result -1 and carries a non-empty data
                // string yields a key; every other case goes to onFailure.
                if (!Json.check(body)) {
                    onFailure();
                    return;
                }
                ResultToString result = Json.fromJson(body, ResultToString.class);
                if (result.result != -1) {
                    onFailure();
                    return;
                }
                if (result.data == null || result.data.isEmpty()) {
                    onFailure();
                    return;
                }
                // This key is sent by every later poll. Each AuthenticationRunnable and
                // OnLoginCallback passes its own copy forward to the next round.
                String authenticateKey = result.data;
                // 延迟后查询认证结果。
                mHandler.postDelayed(new AuthenticationRunnable(authenticateKey), delayed_time);
            }

            @Override
            protected void onFailure() {
                // Network-level failures go to the same handler as an invalid body.
                onAuthenticationFailure();
            }
        });
    }

    // -- internal class --------------------------------------------------------------------------

    /** 检查认证结果. */
    private class OnLoginCallback extends StringCallback {
        String authenticateKey;

        OnLoginCallback(String authenticateKey) {
            this.authenticateKey = authenticateKey;
        }

        /**
         * Polling repeats with the same key after 500 ms for -140 and for any code not listed. It
         * ends only on -1, -138, a failing body, or when run() finds the activity finishing.
         */
        @Override
        protected void onResponse(String body) {
            if (!Json.check(body)) {
                onFailure();
                return;
            }
            LoginBizResult result = Json.fromJson(body, LoginBizResult.class);
            if (result.result == -140) {
                mHandler.postDelayed(new AuthenticationRunnable(authenticateKey), delayed_time);
            } else if (result.result == -138) {
                onFailure();
            } else if (result.result == -1) {
                String servercode = Servers.code(getApplicationContext());
                int current = result.data.accountInfo.accountID;
                int userid = AuthorizationConfig.userId(getApplicationContext());
                // Local data is cleared only when a different account was stored before. For
                // example, stored userId 12 and accountID 15 clears it, while stored 0 skips the
                // clear.
                if (userid > 0 && current != userid) {
                    ClouDoc.clear(getApplicationContext(), false);
                }
                // The login config, auth record and login flag are all written before ClouDoc.main
                // is called.
                AuthorizationConfig.login(new LoginConfig(true, true,
                        result.data.accountInfo.account, result.data.tokenAstInfo.accessToken), getApplicationContext()
                );
                AuthorizationConfig.setAuth(new LoginBiz(result, servercode), getApplicationContext());
                AuthorizationConfig.isLogin(true, getApplicationContext());
                KeepAliveLogin.setLanguage(servercode, getApplicationContext());
                ClouDoc.main(EntrustActivity.this, true);
            } else {
                mHandler.postDelayed(new AuthenticationRunnable(authenticateKey), delayed_time);
            }
        }

        @Override
        protected void onFailure() {
            EntrustActivity.this.onAuthenticationFailure();
        }
    }

    /** 认证执行对象. */
    private class AuthenticationRunnable implements Runnable {
        String authenticateKey;

        AuthenticationRunnable(String authenticateKey) {
            this.authenticateKey = authenticateKey;
        }

        @Override
        public void run() {
            // Returning here queues no further callback, so the poll loop stops once the activity
            // is finishing or destroyed.
            if (isFinishing() || isDestroyed()) return;
            String servercode = Servers.code(getApplicationContext());
            LoginService service = Retrofit.create(servercode, LoginService.class, getApplicationContext());
            if (service == null) return;
            // The response goes to a new OnLoginCallback that holds the same key, so it can
            // schedule the next round.
            service.loginByEntrustOnlineAuthenticate(Retrofit.body(authenticateKey)).enqueue(new OnLoginCallback(authenticateKey));
        }
    }
}
