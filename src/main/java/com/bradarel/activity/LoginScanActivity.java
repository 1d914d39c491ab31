/*
 * Confirms a login for a scanned QR code. onCreate takes the SCAN_RESULT extra, extracts a
 * 32-character code from its last path segment and asks the login service to occupy it. The reply
 * chooses between the failure panel and the success panel with login and cancel buttons. Login
 * approves the code and reject cancels it, and each closes the screen when the service confirms.
 * Rescan reopens the scanner when camera permission is granted, telling it through START_ACTIVITY
 * to come back here. mLoginCode keeps the extracted code for the button handlers.
 */
package com.bradarel.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bradarel.R;
import com.bradarel.app.Logger;
import com.bradarel.app.Preferences;
import com.bradarel.core.http.Json;
import com.bradarel.core.http.api.LoginWebService;
import com.bradarel.core.http.retrofit.Retrofit;
import com.bradarel.core.http.retrofit.StringCallback;
import com.bradarel.model.JResult;
import com.bradarel.model.QRCodeToken;
import com.bradarel.utils.PermissionUtils;
import com.google.zxing.android.CaptureActivity;

public class LoginScanActivity extends AppCompatActivity implements View.OnClickListener {
    private RelativeLayout layout_content_fail;
    private TextView tv_message_fail;

    private RelativeLayout layout_content_success;
    private Button btn_rescan;
    private Button btn_login;
    private Button btn_cancel;

    private String mLoginCode;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_login_qr);
        findViewById(R.id.layout_back).setOnClickListener(this);

        layout_content_fail = findViewById(R.id.layout_content_fail);
        tv_message_fail = findViewById(R.id.tv_message_fail);

        layout_content_success = findViewById(R.id.layout_content_success);
        btn_rescan = findViewById(R.id.btn_rescan);
        btn_login = findViewById(R.id.btn_login);
        btn_cancel = findViewById(R.id.btn_cancel);

        // Both panels stay hidden until the scan is checked, so nothing shows while the occupy
        // request is pending.
        this.layout_content_fail.setVisibility(View.GONE);
        this.layout_content_success.setVisibility(View.GONE);

        this.btn_rescan.setOnClickListener(this);
        this.btn_login.setOnClickListener(this);
        this.btn_cancel.setOnClickListener(this);

        Intent intent = this.getIntent();
        String result = intent.getStringExtra("SCAN_RESULT");
        Logger.v(LoginScanActivity.class.getName(), result);
        if (result == null) {
            this.tv_message_fail.setText(R.string.login_qr_code_error);
            this.layout_content_fail.setVisibility(View.VISIBLE);
            this.layout_content_success.setVisibility(View.GONE);
            return;
        }

        // 二维码内容的最后一段路径为32位登录码，可带查询参数
        String code = this.getLoginCode(result);
        // Null when extraction fails.
        this.mLoginCode = code;
        if (code == null) {
            this.tv_message_fail.setText(R.string.login_qr_code_error);
            this.layout_content_fail.setVisibility(View.VISIBLE);
            this.layout_content_success.setVisibility(View.GONE);
            return;
        }

        this.initializeResult(code);
    }

    @Override protected void onDestroy() {
        super.onDestroy();
    }

    @Override public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.layout_back) {
            this.finish();
        } else if (id == R.id.btn_login) {
            // 扫码登录
            this.login(this.mLoginCode);
            // Disabled right after sending, so repeated taps do not send a second approval while
            // one is pending.
            this.btn_login.setEnabled(false);
        } else if (id == R.id.btn_cancel) {
            // 取消登录
            this.reject(this.mLoginCode);
            // Disabled while the reject request runs; reject re-enables it if that request fails.
            this.btn_cancel.setEnabled(false);
        } else if (id == R.id.btn_rescan) {
            // 重新扫描
            if (PermissionUtils.checkCamera(this)) {
                // 重新扫描
                this.btn_rescan.setEnabled(false);
                // The scanner is given this class so it can reopen this screen with the new
                // result; this screen finishes instead of waiting.
                Intent intent = new Intent(this, CaptureActivity.class);
                intent.putExtra("START_ACTIVITY", LoginScanActivity.class);
                this.startActivity(intent);
                this.finish();
            }
        }
    }

    /**
     * Takes the text after the last '/' and cuts it at the last '?' or, failing that, the last
     * '%3F'. It accepts the result only if exactly 32 characters remain. For example, 'a/b/' plus
     * a 32-character code plus '?x=1' yields the code. An empty scan, or one made only of slashes,
     * which split turns into no parts, yields null.
     */
    private String getLoginCode(String result) {
        String[] strings = result.split("/");
        if (strings.length == 0) {
            return null;
        }
        String code = strings[strings.length - 1];
        if (code.isEmpty()) {
            return null;
        }
        // A raw '?' is checked first, so it wins when both forms appear.
        if (code.contains("?")) {
            code = code.substring(0, code.lastIndexOf("?"));
            if (code.length() == 32) {
                return code;
            }
        } else if (code.contains("%3F")) {
            code = code.substring(0, code.lastIndexOf("%3F"));
            if (code.length() == 32) {
                return code;
            }
        } else if (code.length() == 32) {
            return code;
        }
        return null;
    }

    private void initializeResult(String code) {
        // The service is built for the stored connection code. A null service ends here silently,
        // leaving both panels hidden.
        LoginWebService loginWebService = Retrofit.create(Preferences.Connect.code(this.getApplicationContext()),
                LoginWebService.class, this.getApplicationContext());
        if (loginWebService == null) {
            return;
        }
        loginWebService.occupyQrCode(code).enqueue(new StringCallback() {
            @Override protected void onResponse(String response) {
                if (Json.isNotJson(response)) {
                    this.onFailure();
                    return;
                }
                QRCodeToken model = Json.fromJson(response, QRCodeToken.class);
                // A reply with no result object counts as failure.
                if (model.result == null) {
                    this.onFailure();
                    return;
                }
                // -72 shows the expired message, -1 shows the success panel with the action
                // buttons, and any other value shows the generic error.
                if (model.result.getResult() == -72) {
                    LoginScanActivity.this.tv_message_fail.setText(R.string.login_qr_code_expired);
                    LoginScanActivity.this.layout_content_fail.setVisibility(View.VISIBLE);
                    LoginScanActivity.this.layout_content_success.setVisibility(View.GONE);
                } else if (model.result.getResult() == -1) {
                    LoginScanActivity.this.layout_content_fail.setVisibility(View.GONE);
                    LoginScanActivity.this.layout_content_success.setVisibility(View.VISIBLE);
                } else {
                    this.onFailure();
                }
            }

            @Override protected void onFailure() {
                LoginScanActivity.this.tv_message_fail.setText(R.string.login_qr_code_error);
                LoginScanActivity.this.layout_content_fail.setVisibility(View.VISIBLE);
                LoginScanActivity.this.layout_content_success.setVisibility(View.GONE);
            }
        });
    }

    private void login(String code) {
        LoginWebService loginWebService = Retrofit.create(Preferences.Connect.code(this.getApplicationContext()),
                LoginWebService.class, this.getApplicationContext());
        if (loginWebService == null) {
            return;
        }
        loginWebService.approveQrCode(code).enqueue(new StringCallback() {
            @Override protected void onResponse(String response) {
                // Only a nested result of -1 counts as approved; that shows a success toast and
                // closes the screen. Anything else, including a request failure, shows the failure
                // panel with whatever message it last held.
                if (Json.check(response)) {
                    JResult result = Json.fromJson(response, JResult.class);
                    if (result.getResult() != null && result.getResult().getResult() == -1) {
                        Toast.makeText(LoginScanActivity.this, R.string.toast_login_msg_success, Toast.LENGTH_SHORT).show();
                        LoginScanActivity.this.finish();
                        return;
                    }
                }
                this.onFailure();
            }

            @Override protected void onFailure() {
                LoginScanActivity.this.layout_content_fail.setVisibility(View.VISIBLE);
                LoginScanActivity.this.layout_content_success.setVisibility(View.GONE);
            }
        });
    }

    private void reject(String code) {
        LoginWebService loginWebService =
                Retrofit.create(Preferences.Connect.code(this.getApplicationContext()), LoginWebService.class, this.getApplicationContext());
        if (loginWebService == null) {
            return;
        }
        loginWebService.rejectQrCode(code).enqueue(new StringCallback() {
            @Override protected void onResponse(String response) {
                // Only a nested result of -1 closes the screen; any other outcome re-enables
                // cancel and leaves the panels as they are.
                if (Json.check(response)) {
                    JResult result = Json.fromJson(response, JResult.class);
                    if (result.getResult() != null && result.getResult().getResult() == -1) {
                        LoginScanActivity.this.finish();
                        return;
                    }
                }
                this.onFailure();
            }

            @Override protected void onFailure() {
                LoginScanActivity.this.btn_cancel.setEnabled(true);
            }
        });
    }
}
