/*
 * Handles a login QR code scanned on another screen: the scan text arrives in the SCAN_RESULT
 * intent extra, and the part after its last slash is the code sent to three LoginService calls.
 * onCreate first claims the code with occupyQrCode and shows the success panel only when the
 * server answers with result -1; otherwise the failure panel appears. From the success panel the
 * user approves (approveQrCode, then a toast and finish) or rejects (rejectQrCode, then finish).
 * The rescan button reopens CaptureActivity and closes this screen. Each request builds its own
 * service from the current server code and sends nothing when none can be built.
 */
package com.bradarel.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.bradarel.R;
import com.bradarel.activity.base.ClouDocActivity;
import com.bradarel.log.Log;
import com.bradarel.model.JResult;
import com.bradarel.model.QRCodeToken;
import com.bradarel.preferences.Servers;
import com.bradarel.retrofit.Retrofit;
import com.bradarel.retrofit.StringCallback;
import com.bradarel.utils.PermissionUtils;
import com.bradarel.webservice.Json;
import com.bradarel.webservice.api.LoginService;
import com.google.zxing.android.CaptureActivity;

/**
 * 扫码登录。
 */
public class LoginQRActivity extends ClouDocActivity implements View.OnClickListener {
    private static final String TAG = LoginQRActivity.class.getName();
    private RelativeLayout layout_content_fail;
    private RelativeLayout layout_content_success;
    private Button btn_rescan;
    private Button btn_login;
    private Button btn_cancel;
    /**
     * Raw scan text, kept so the login and cancel clicks can derive the same code again.
     */
    private String mResult;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_qr);
        findViewById(R.id.layout_back).setOnClickListener(this);
        layout_content_fail = (RelativeLayout) findViewById(R.id.layout_content_fail);
        layout_content_success = (RelativeLayout) findViewById(R.id.layout_content_success);
        btn_rescan = (Button) findViewById(R.id.btn_rescan);
        btn_login = (Button) findViewById(R.id.btn_login);
        btn_cancel = (Button) findViewById(R.id.btn_cancel);
        // Both panels start hidden and stay so while occupyQrCode is pending, or for good if no
        // service can be built.
        layout_content_fail.setVisibility(View.GONE);
        layout_content_success.setVisibility(View.GONE);
        btn_rescan.setOnClickListener(this);
        btn_login.setOnClickListener(this);
        btn_cancel.setOnClickListener(this);
        Intent intent = getIntent();
        mResult = intent.getStringExtra("SCAN_RESULT");
        // A missing extra, or text with no slash at all, cannot yield a code, so the failure panel
        // is shown and no request is sent.
        if (mResult == null) {
            layout_content_fail.setVisibility(View.VISIBLE);
            layout_content_success.setVisibility(View.GONE);
            return;
        }
        String code = code(mResult);
        if (code == null) {
            layout_content_fail.setVisibility(View.VISIBLE);
            layout_content_success.setVisibility(View.GONE);
            return;
        }
        load(code);
        Log.v(TAG, "onCreate()");
    }

    protected void onDestroy() {
        super.onDestroy();
        Log.v(TAG, "onDestroy()");
    }

    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.layout_back) {
            finish();
        } else if (id == R.id.btn_login) {
            // code(mResult) gives the same value load used. The button is disabled right after the
            // request is queued and is not re-enabled here; on failure the callback shows the
            // failure panel instead.
            login(code(mResult));
            btn_login.setEnabled(false);
        } else if (id == R.id.btn_cancel) {
            reject(code(mResult));
            btn_cancel.setEnabled(false);
        } else if (id == R.id.btn_rescan) {
            // Rescanning needs the camera permission, and nothing happens if the check fails.
            // Otherwise CaptureActivity gets the login title and this class as START_ACTIVITY, and
            // this screen finishes.
            if (PermissionUtils.checkCamera(this)) {
                Intent intent = new Intent(this, CaptureActivity.class);
                intent.putExtra("CAPTURE_ACTIVITY_TITLE", getString(R.string.setting_login_qr));
                intent.putExtra("START_ACTIVITY", LoginQRActivity.class);
                startActivity(intent);
                finish();
            }
        }
    }

    private String code(String qrCode) {
        int beginIndex = qrCode.lastIndexOf("/");
        if (beginIndex != -1) {
            return qrCode.substring(beginIndex + 1);
        }
        return null;
    }

    private void load(String code) {
        LoginService service = Retrofit.create(Servers.code(getApplicationContext()), LoginService.class, getApplicationContext());
        // Without a service nothing is sent and both panels stay hidden.
        if (service == null) return;
        service.occupyQrCode(code).enqueue(new StringCallback() {
            protected void onResponse(String response) {
                // A body that fails Json.check goes to the same onFailure as the callback's own
                // failure path.
                if (!Json.check(response)) {
                    onFailure();
                    return;
                }
                QRCodeToken result = Json.fromJson(response, QRCodeToken.class);
                if (result.result != null && result.result.getResult() == -1) {//-1表示识别成功
                    layout_content_fail.setVisibility(View.GONE);
                    layout_content_success.setVisibility(View.VISIBLE);
                } else {
                    onFailure();
                }
            }

            protected void onFailure() {
                layout_content_fail.setVisibility(View.VISIBLE);
                layout_content_success.setVisibility(View.GONE);
            }
        });
    }

    private void login(String code) {
        LoginService service = Retrofit.create(Servers.code(getApplicationContext()), LoginService.class, getApplicationContext());
        if (service == null) return;
        service.approveQrCode(code).enqueue(new StringCallback() {
            protected void onResponse(String response) {
                if (!Json.check(response)) {
                    onFailure();
                    return;
                }
                JResult result = Json.fromJson(response, JResult.class);
                if (result.getResult() != null && result.getResult().getResult() == -1) {//-1表示扫码成功
                    Toast.makeText(LoginQRActivity.this, R.string.toast_login_msg_success, Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    onFailure();
                }
            }

            protected void onFailure() {
                layout_content_fail.setVisibility(View.VISIBLE);
                layout_content_success.setVisibility(View.GONE);
            }
        });
    }

    private void reject(String code) {
        LoginService service = Retrofit.create(Servers.code(getApplicationContext()), LoginService.class, getApplicationContext());
        if (service == null) return;
        service.rejectQrCode(code).enqueue(new StringCallback() {
            protected void onResponse(String response) {
                if (!Json.check(response)) {
                    onFailure();
                    return;
                }
                JResult result = Json.fromJson(response, JResult.class);
                // Success closes the screen. Failure only re-enables the cancel button and leaves
                // the success panel up, so the user can approve or cancel again.
                if (result.getResult() != null && result.getResult().getResult() == -1) {
                    finish();
                } else {
                    onFailure();
                }
            }

            protected void onFailure() {
                btn_cancel.setEnabled(true);
            }
        });
    }
}
