/*
 * Verifies a six-digit mobile token code as a login step for the account and password passed in
 * the intent. Each digit goes in its own box, and a per-box TextWatcher moves focus to the next
 * empty box, wrapping around to the first. When all six boxes hold one character, their digits are
 * joined and posted to LoginWebService together with the account. If the response carries result
 * -1, the login status, user and token are stored, keep-alive login is started and the main page
 * opens. Any other outcome clears the boxes and shows a failure toast. A button launches an
 * external token app when it is installed.
 */
package com.bradarel.activity.security;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.bradarel.R;
import com.bradarel.activity.AppCompatActivity;
import com.bradarel.activity.utils.ActivityUtils;
import com.bradarel.activity.utils.InputMethod;
import com.bradarel.app.Preferences;
import com.bradarel.core.http.Json;
import com.bradarel.core.http.KeepAliveLogin;
import com.bradarel.core.http.api.LoginWebService;
import com.bradarel.core.http.retrofit.Retrofit;
import com.bradarel.core.http.retrofit.StringCallback;
import com.bradarel.model.LoginBiz;
import com.bradarel.model.LoginResult;
import com.bradarel.model.LoginStatus;
import com.bradarel.model.param.OnLineTokenParamInfo;
import com.bradarel.utils.AppUtils;
import com.bradarel.widget.dialog.LoadDialog;

public class LoginEntrustActivity extends AppCompatActivity implements View.OnClickListener {

    public static final String DATA_ACCOUNT = "data_account";
    public static final String DATA_PASSWORD = "data_password";

    /**
     * Package of the external token app; it drives both the button's visibility and the launch
     * intent.
     */
    private final static String PACKAGE_NAME_ENTRUST = "com.entrust.identityGuard.mobile";

    /**
     * The six boxes are joined in this order to form the code, and focus moves through them in
     * this order, wrapping from box 6 back to box 1.
     */
    private EditText txt_code_1;
    private EditText txt_code_2;
    private EditText txt_code_3;
    private EditText txt_code_4;
    private EditText txt_code_5;
    private EditText txt_code_6;
    private LoadDialog mDialog;

    /**
     * Filled from intent extras, so both are null if the caller omits them; the account goes into
     * the request, and both values go into the saved LoginStatus.
     */
    private String mAccount;
    private String mPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_entrust);
        findViewById(R.id.iv_back).setOnClickListener(this);
        txt_code_1 = (EditText) findViewById(R.id.txt_code_1);
        // The box starts empty, and disabling long-click and selection keeps the copy/paste menu
        // from opening on it.
        txt_code_1.setText(null);
        txt_code_1.setLongClickable(false);
        txt_code_1.setTextIsSelectable(false);
        // Each watcher is given its own box id so it knows where focus should move next.
        txt_code_1.addTextChangedListener(new OnTextChangedListener(R.id.txt_code_1));
        txt_code_2 = (EditText) findViewById(R.id.txt_code_2);
        txt_code_2.setText(null);
        txt_code_2.setLongClickable(false);
        txt_code_2.setTextIsSelectable(false);
        txt_code_2.addTextChangedListener(new OnTextChangedListener(R.id.txt_code_2));
        txt_code_3 = (EditText) findViewById(R.id.txt_code_3);
        txt_code_3.setText(null);
        txt_code_3.setLongClickable(false);
        txt_code_3.setTextIsSelectable(false);
        txt_code_3.addTextChangedListener(new OnTextChangedListener(R.id.txt_code_3));
        txt_code_4 = (EditText) findViewById(R.id.txt_code_4);
        txt_code_4.setText(null);
        txt_code_4.setLongClickable(false);
        txt_code_4.setTextIsSelectable(false);
        txt_code_4.addTextChangedListener(new OnTextChangedListener(R.id.txt_code_4));
        txt_code_5 = (EditText) findViewById(R.id.txt_code_5);
        txt_code_5.setText(null);
        txt_code_5.setLongClickable(false);
        txt_code_5.setTextIsSelectable(false);
        txt_code_5.addTextChangedListener(new OnTextChangedListener(R.id.txt_code_5));
        txt_code_6 = (EditText) findViewById(R.id.txt_code_6);
        txt_code_6.setText(null);
        txt_code_6.setLongClickable(false);
        txt_code_6.setTextIsSelectable(false);
        txt_code_6.addTextChangedListener(new OnTextChangedListener(R.id.txt_code_6));
        Button btn_open = (Button) findViewById(R.id.btn_open);
        btn_open.setOnClickListener(this);
        // The button is hidden unless the token app is installed on the device.
        btn_open.setVisibility(AppUtils.isInstalled(getApplicationContext(),
                PACKAGE_NAME_ENTRUST) ? View.VISIBLE : View.GONE);
        mAccount = getIntent().getStringExtra(DATA_ACCOUNT);
        mPassword = getIntent().getStringExtra(DATA_PASSWORD);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.iv_back) {
            finish();
        } else if (id == R.id.btn_open) {
            // getLaunchIntentForPackage returns null when the package has no launchable activity,
            // and then the tap does nothing; any exception is printed and swallowed.
            try {
                Intent resolveIntent = getPackageManager()
                        .getLaunchIntentForPackage(PACKAGE_NAME_ENTRUST);
                if (resolveIntent != null) {
                    // The external app is started in a new task, separate from this screen's task.
                    resolveIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(resolveIntent);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Hides the keyboard, shows a loading dialog and sends the code; the reply is handled by
     * OnAuthenticationCallback, which also clears the dialog and boxes.
     */
    private void loadAuthentication(String code) {
        InputMethod.hide(txt_code_1, this);
        mDialog = new LoadDialog(this);
        mDialog.setText(R.string.register_verify_code);
        mDialog.show();
        LoginWebService service = Retrofit.create(Preferences.Connect.code(getApplicationContext()),
                LoginWebService.class, getApplicationContext());
        // If no service can be created, the dialog is closed and a toast shown, but the entered
        // digits stay in the boxes.
        if (service == null) {
            mDialog.dismiss();
            Toast.makeText(this, R.string.login_entrust_fail, Toast.LENGTH_LONG).show();
            return;
        }
        OnLineTokenParamInfo param = new OnLineTokenParamInfo();
        param.account = mAccount;           // 登录账号
        param.clientType = 2;               // 登录设备类型(移动端登录=2)
        param.token = code;                 // 手机令牌
        service.getOnLineTokenAuthenticate(Retrofit.body(param)).enqueue(new OnAuthenticationCallback());
    }

    private class OnTextChangedListener implements TextWatcher {
        /**
         * Resource id of the box this watcher belongs to.
         */
        int id;

        OnTextChangedListener(int id) {
            this.id = id;
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // isCompleted() has a side effect: once all six boxes are full it starts the request.
            // Focus only moves while the code is incomplete.
            if (!isCompleted()) {
                // In every branch, if the watched box is now empty (a digit was deleted), focus
                // stays put. Otherwise the boxes after it are scanned in order, wrapping round,
                // and focus goes to the first empty one. Example: typing into box 4 while box 5 is
                // filled and box 6 is empty moves focus to box 6.
                if (id == R.id.txt_code_1) {
                        if (txt_code_1.length() == 0) {
                            return;
                        }
                        if (txt_code_2.length() == 0) {
                            // setFocusable(true) comes before requestFocus() so the target box can
                            // take focus.
                            txt_code_2.setFocusable(true);
                            txt_code_2.requestFocus();
                            return;
                        }
                        if (txt_code_3.length() == 0) {
                            txt_code_3.setFocusable(true);
                            txt_code_3.requestFocus();
                            return;
                        }
                        if (txt_code_4.length() == 0) {
                            txt_code_4.setFocusable(true);
                            txt_code_4.requestFocus();
                            return;
                        }
                        if (txt_code_5.length() == 0) {
                            txt_code_5.setFocusable(true);
                            txt_code_5.requestFocus();
                            return;
                        }
                        if (txt_code_6.length() == 0) {
                            txt_code_6.setFocusable(true);
                            txt_code_6.requestFocus();
                            return;
                        }

                } else if (id == R.id.txt_code_2) {
                        // These checks use untrimmed lengths, so a box holding only a space counts
                        // as filled here but fails the trimmed check in isCompleted().
                        if (txt_code_2.length() == 0) {
                            return;
                        }
                        if (txt_code_3.length() == 0) {
                            txt_code_3.setFocusable(true);
                            txt_code_3.requestFocus();
                            return;
                        }
                        if (txt_code_4.length() == 0) {
                            txt_code_4.setFocusable(true);
                            txt_code_4.requestFocus();
                            return;
                        }
                        if (txt_code_5.length() == 0) {
                            txt_code_5.setFocusable(true);
                            txt_code_5.requestFocus();
                            return;
                        }
                        if (txt_code_6.length() == 0) {
                            txt_code_6.setFocusable(true);
                            txt_code_6.requestFocus();
                            return;
                        }
                        if (txt_code_1.length() == 0) {
                            txt_code_1.setFocusable(true);
                            txt_code_1.requestFocus();
                            return;
                        }

                } else if (id == R.id.txt_code_3) {
                        if (txt_code_3.length() == 0) {
                            return;
                        }
                        if (txt_code_4.length() == 0) {
                            txt_code_4.setFocusable(true);
                            txt_code_4.requestFocus();
                            return;
                        }
                        if (txt_code_5.length() == 0) {
                            txt_code_5.setFocusable(true);
                            txt_code_5.requestFocus();
                            return;
                        }
                        if (txt_code_6.length() == 0) {
                            txt_code_6.setFocusable(true);
                            txt_code_6.requestFocus();
                            return;
                        }
                        if (txt_code_1.length() == 0) {
                            txt_code_1.setFocusable(true);
                            txt_code_1.requestFocus();
                            return;
                        }
                        if (txt_code_2.length() == 0) {
                            txt_code_2.setFocusable(true);
                            txt_code_2.requestFocus();
                            return;
                        }

                } else if (id == R.id.txt_code_4) {
                        if (txt_code_4.length() == 0) {
                            return;
                        }
                        if (txt_code_5.length() == 0) {
                            txt_code_5.setFocusable(true);
                            txt_code_5.requestFocus();
                            return;
                        }
                        if (txt_code_6.length() == 0) {
                            txt_code_6.setFocusable(true);
                            txt_code_6.requestFocus();
                            return;
                        }
                        if (txt_code_1.length() == 0) {
                            txt_code_1.setFocusable(true);
                            txt_code_1.requestFocus();
                            return;
                        }
                        if (txt_code_2.length() == 0) {
                            txt_code_2.setFocusable(true);
                            txt_code_2.requestFocus();
                            return;
                        }
                        if (txt_code_3.length() == 0) {
                            txt_code_3.setFocusable(true);
                            txt_code_3.requestFocus();
                            return;
                        }

                } else if (id == R.id.txt_code_5) {
                        if (txt_code_5.length() == 0) {
                            return;
                        }
                        if (txt_code_6.length() == 0) {
                            txt_code_6.setFocusable(true);
                            txt_code_6.requestFocus();
                            return;
                        }
                        if (txt_code_1.length() == 0) {
                            txt_code_1.setFocusable(true);
                            txt_code_1.requestFocus();
                            return;
                        }
                        if (txt_code_2.length() == 0) {
                            txt_code_2.setFocusable(true);
                            txt_code_2.requestFocus();
                            return;
                        }
                        if (txt_code_3.length() == 0) {
                            txt_code_3.setFocusable(true);
                            txt_code_3.requestFocus();
                            return;
                        }
                        if (txt_code_4.length() == 0) {
                            txt_code_4.setFocusable(true);
                            txt_code_4.requestFocus();
                            return;
                        }

                } else if (id == R.id.txt_code_6) {
                        if (txt_code_6.length() == 0) {
                            return;
                        }
                        if (txt_code_1.length() == 0) {
                            txt_code_1.setFocusable(true);
                            txt_code_1.requestFocus();
                            return;
                        }
                        if (txt_code_2.length() == 0) {
                            txt_code_2.setFocusable(true);
                            txt_code_2.requestFocus();
                            return;
                        }
                        if (txt_code_3.length() == 0) {
                            txt_code_3.setFocusable(true);
                            txt_code_3.requestFocus();
                            return;
                        }
                        if (txt_code_4.length() == 0) {
                            txt_code_4.setFocusable(true);
                            txt_code_4.requestFocus();
                            return;
                        }
                        if (txt_code_5.length() == 0) {
                            txt_code_5.setFocusable(true);
                            txt_code_5.requestFocus();
                            return;
                        }
                }
            }
        }

        private boolean isCompleted() {

            // Each box's text is trimmed, so surrounding whitespace does not count toward its
            // length.
            String code1 = txt_code_1.getText().toString().trim();
            String code2 = txt_code_2.getText().toString().trim();
            String code3 = txt_code_3.getText().toString().trim();
            String code4 = txt_code_4.getText().toString().trim();
            String code5 = txt_code_5.getText().toString().trim();
            String code6 = txt_code_6.getText().toString().trim();

            int length1 = code1.length();
            int length2 = code2.length();
            int length3 = code3.length();
            int length4 = code4.length();
            int length5 = code5.length();
            int length6 = code6.length();

            // Every box must hold exactly one character after trimming, so an empty box or a box
            // with two characters blocks submission. Example: boxes "1" to "6" give the code
            // "123456".
            int max = 1;
            if (length1 == max &&
                    length2 == max &&
                    length3 == max &&
                    length4 == max &&
                    length5 == max &&
                    length6 == max) {
                // 验证码
                String code = code1 + code2 + code3 + code4 + code5 + code6;
                loadAuthentication(code);
                return true;
            }

            return false;
        }
    }

    /**
     * 验证手机令牌
     */
    private class OnAuthenticationCallback extends StringCallback {

        @Override
        protected void onResponse(String string) {
            // An invalid response is handled like a failed verification.
            if (!Json.check(string)) {
                onFailure();
                return;
            }
            // The dialog is closed and the boxes are cleared before the result is read. Clearing
            // the boxes fires the watchers, but with the boxes empty isCompleted() is false and
            // each watcher returns at once, so no new request starts.
            dismiss();

            LoginResult result = Json.fromJson(string, LoginResult.class);
            // Only a result of -1 counts as success here; any other value goes to onFailure(),
            // which calls dismiss() again, this time only clearing the boxes.
            if (result.result != -1) {
                onFailure();
                return;
            }

            // The current connection code is stamped onto both the account info and the token info
            // before they are saved.
            String code = Preferences.Connect.code(getApplicationContext());
            LoginBiz.LoginAccountInfo userInfo = result.data.accountInfo;
            userInfo.code = code;
            LoginBiz.LoginTokenAstInfo tokenInfo = result.data.tokenAstInfo;
            tokenInfo.code = code;
            // 删除旧账户信息
            Preferences.Auth.removeAccessTokenUser(getApplicationContext());
            // 是否已经选择 "记住密码"
            boolean isRememberPassword = false;
            // 是否已经选择 "自动登录"
            boolean isAutoLogin = false;
            // Remember-password and auto-login are both stored as off for a login done through
            // this screen.
            Preferences.Auth.setLoginStatus(new LoginStatus(isRememberPassword, isAutoLogin,
                    mAccount, mPassword), getApplicationContext());
            // 保存登录用户信息
            Preferences.Auth.setAccessUser(userInfo, getApplicationContext());
            // 保存票据信息
            Preferences.Auth.setAccessToken(tokenInfo, getApplicationContext());
            // 执行保持登录
            KeepAliveLogin.doLoginAfter(getApplicationContext());
            // 跳转到 "主页面"
            ActivityUtils.startMainActivity(LoginEntrustActivity.this);
        }

        @Override
        protected void onFailure() {
            // Also resets the boxes, so the user can type a new code right away.
            dismiss();
            Toast.makeText(LoginEntrustActivity.this, R.string.login_entrust_fail, Toast.LENGTH_SHORT).show();
        }

        /**
         * Safe to call twice: the dialog is dismissed only while still held, but the boxes are
         * always emptied and focus goes back to box 1.
         */
        private void dismiss() {
            if (mDialog != null) {
                mDialog.dismiss();
                mDialog = null;
            }
            txt_code_1.setText(null);
            txt_code_2.setText(null);
            txt_code_3.setText(null);
            txt_code_4.setText(null);
            txt_code_5.setText(null);
            txt_code_6.setText(null);
            txt_code_1.setFocusable(true);
            txt_code_1.requestFocus();
            // The keyboard is shown again on box 1, after being hidden when the code was sent.
            InputMethod.show(txt_code_1, LoginEntrustActivity.this);
        }
    }
}
