/*
 * Launch screen that runs startup in order: storage permission, asynchronous initialization, an
 * optional app-update check, then login. Once Initializer finishes, servers flagged by
 * isCaiTingServer skip the update check; other servers query it first, and any path that doesn't
 * end in the upgrade dialog reaches gotoLoginActivity. That method picks SSO from intent extras,
 * stored auto-login, or the manual login screen. LoginListener then routes a login result to the
 * fingerprint screen, the main screen, or back to login.
 */
package com.bradarel.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.bradarel.R;
import com.bradarel.activity.security.FingerprintActivity;
import com.bradarel.activity.utils.ActivityUtils;
import com.bradarel.app.Logger;
import com.bradarel.app.Preferences;
import com.bradarel.core.http.Initializer;
import com.bradarel.core.http.Json;
import com.bradarel.core.http.KeepAliveLogin;
import com.bradarel.core.http.api.LoginWebService;
import com.bradarel.core.http.retrofit.Retrofit;
import com.bradarel.core.http.retrofit.StringCallback;
import com.bradarel.model.LoginStatus;
import com.bradarel.model.VersionUpdateResult;
import com.bradarel.utils.AppUtils;
import com.bradarel.utils.NotificationUtils;
import com.bradarel.utils.PermissionUtils;
import com.bradarel.utils.SystemStatusBarUtils;
import com.bradarel.widget.dialog.UpgradeDialog;

public class StartActivity extends AppCompatActivity {

    private static final String TAG = StartActivity.class.getName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SystemStatusBarUtils.edges(this, true);
        NotificationUtils.clear(getApplicationContext());
        AppUtils.setLanguage(Preferences.Basic.getLanguage(getApplicationContext()), this);
        if (!isTaskRoot()) { //判断该Activity是不是任务空间的源Activity
            //如果不是，则判断是否是从桌面点击应用图标启动的情况.
            Intent intent = getIntent();
            String action = intent.getAction();
            // Only a launcher-icon relaunch into a task that already has activities is closed
            // here. Other non-root starts still run the full startup flow.
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && action != null && action.equals(Intent.ACTION_MAIN)) {
                finish();
                return;
            }
        }
        setContentView(R.layout.activity_start);
        // When the check returns false, startup continues only through onRequestPermissionsResult.
        if (PermissionUtils.checkStoragePermission(this)) {
            initializer();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first grant result is checked. An empty array, such as from a cancelled
        // request, or any denial closes the screen.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            initializer();
        } else {
            finish();
        }
    }

    private void initializer() {
        Initializer.instance(getApplicationContext()).OnInitializeListener(result -> {
            // The callback can arrive after the activity started closing. This guard keeps it from
            // navigating anyway.
            if (isFinishing()) return;
            if (Preferences.Connect.isCaiTingServer(getApplicationContext())) {
                gotoLoginActivity();
            } else {
                checkAppVersion();
            }
        }).initialize();
    }

    /**
     * 检测应用版本
     */
    private void checkAppVersion() {
        String code = Preferences.Connect.code(getApplicationContext());
        String appVersion = AppUtils.getAppVersion(getApplicationContext());
        // The service is built from the stored connection code. A null service means the
        // initializer config can't be used, so startup stops here.
        LoginWebService service = Retrofit.create(code, LoginWebService.class, getApplicationContext());
        if (service == null) {
            Toast.makeText(getApplicationContext(), "check version fail, because initializer config error.", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        service.checkAndroidUpdate(appVersion).enqueue(new StringCallback() {
            @Override
            protected void onResponse(@NonNull String result) {
                // A body that fails the JSON check is treated as "no update" and login proceeds,
                // so a bad response never blocks startup.
                if (!Json.check(result)) {
                    gotoLoginActivity();
                    return;
                }
                VersionUpdateResult object = Json.fromJson(result, VersionUpdateResult.class);
                if (!object.update) {
                    gotoLoginActivity();
                    return;
                }
                String currentVersion = object.currentVersion;
                String updateContentEn = object.updateContentEn;
                String updateContent = object.updateContent;
                // Only the exact value "en_US" selects the English notes. Any other language
                // setting shows the default content.
                if (Preferences.Basic.getLanguage(getApplicationContext()).equals("en_US")) {
                    // No login call follows on either update branch, so the dialog becomes the
                    // next step.
                    new UpgradeDialog(StartActivity.this, currentVersion, updateContentEn).show();
                } else {
                    new UpgradeDialog(StartActivity.this, currentVersion, updateContent).show();
                }
            }

            @Override
            protected void onFailure() {
                // A 404 switches to checkAndroidUpdateReset, whose body is read as a bare boolean.
                // Every other failure goes straight to login.
                if (getResponseCode() == 404) {
                    service.checkAndroidUpdateReset(appVersion).enqueue(new StringCallback() {
                        @Override
                        protected void onResponse(@NonNull String result) {
                            try {
                                // Boolean.parseBoolean yields true only for "true" in any case.
                                // For example, "yes", "1" or null all give false and lead to
                                // login.
                                boolean tag = Boolean.parseBoolean(result);
                                if (!tag) {
                                    gotoLoginActivity();
                                    return;
                                }
                                // This form of the dialog is given no version or update text.
                                new UpgradeDialog(StartActivity.this).show();
                            } catch (Exception ignored) {
                                gotoLoginActivity();
                            }
                        }

                        @Override
                        protected void onFailure() {
                            gotoLoginActivity();
                        }
                    });
                } else {
                    gotoLoginActivity();
                }
            }
        });
    }

    /**
     * 跳转登录界面.
     */
    private void gotoLoginActivity() {
        Intent intent = getIntent();
        String loginKey = intent.getStringExtra("loginKey");
        String userName = intent.getStringExtra("userName");
        // SSO needs both extras to be non-empty. For example, userName="a" with loginKey="" gives
        // false, so the stored login status is used instead.
        boolean ssoLogin = !TextUtils.isEmpty(userName) && !TextUtils.isEmpty(loginKey);
        // A present token is logged as "***". An absent or empty token is logged as it is.
        String info = "login_account=" + userName + " login_token=" + (TextUtils.isEmpty(loginKey) ? loginKey : "***") + " SSO=" + ssoLogin;
        Logger.d(TAG, info);
        Logger.newInstance().initialize(info);
        if (ssoLogin) {
            // The two-argument listener marks the login as SSO, so a success saves these
            // credentials and a failure closes the app instead of showing the login screen.
            KeepAliveLogin.newInstance(getApplicationContext()).setOnLoginListener(new LoginListener(userName, loginKey))
                    .login(userName, loginKey, KeepAliveLogin.SSOLogin.type_login_key);
            return;
        }
        LoginStatus status = Preferences.Auth.getLoginStatus(getApplicationContext());
        if (isAutoLogin(status)) {
            String account = status.account;
            String password = status.password;
            KeepAliveLogin.newInstance(getApplicationContext()).setOnLoginListener(new LoginListener())
                    .login(account, password);
            return;
        }
        ActivityUtils.startLoginActivity(getApplicationContext());
        finish();
    }

    /**
     * A null status means no auto-login. Otherwise the auto flag decides, and when it is false an
     * enabled fingerprint setting still allows auto-login with the stored account and password.
     */
    private boolean isAutoLogin(LoginStatus status) {
        if (status == null) return false;
        if (status.auto) return true;
        return Preferences.Basic.isFingerprint(getApplicationContext());
    }

    private final class LoginListener implements KeepAliveLogin.OnLoginListener {

        /**
         * These fields are set only by the two-argument constructor. The no-argument form leaves
         * mSSOLogin false and the account and token null.
         */
        boolean mSSOLogin = false;
        String mLoginAccount, mLoginToken;

        LoginListener() {
        }

        LoginListener(String account, String token) {
            mSSOLogin = true;
            mLoginAccount = account;
            mLoginToken = token;
        }

        @Override
        public void onLogin(KeepAliveLogin.Result result) {
            // A result code of -1 takes the success branch. Every other code is handled as a
            // failure.
            if (result.result == -1) {
                if (mSSOLogin) {
                    // The SSO account and key are saved as the login status, which
                    // gotoLoginActivity reads back on later starts.
                    Preferences.Auth.setLoginStatus(new LoginStatus(mLoginAccount, mLoginToken, true), getApplicationContext());
                }
                if (Preferences.Basic.isFingerprint(getApplicationContext())) {
                    Context context = getApplicationContext();
                    Intent intent = new Intent(context, FingerprintActivity.class);
                    intent.putExtra("data_mode", 1);
                    startActivity(intent);
                    finish();
                    // Called right after startActivity and finish, so the switch to the
                    // fingerprint screen has no transition animation.
                    overridePendingTransition(0, 0);
                } else {
                    ActivityUtils.startMainActivity(StartActivity.this);
                }
            } else {
                // An SSO failure shows a toast and closes, with no fallback to manual login. A
                // failed stored-credential login sends the user to the login screen.
                if (mSSOLogin) {
                    Toast.makeText(StartActivity.this, R.string.toast_login_msg_fail, Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    ActivityUtils.startLoginActivity(getApplicationContext());
                    finish();
                }
            }
        }
    }
}
