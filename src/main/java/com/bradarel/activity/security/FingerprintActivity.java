/*
 * Gates the app behind a fingerprint check, either when it starts or when it is locked. A
 * FingerprintDialog is built and shown as soon as the screen opens, and again on each tap of the
 * fingerprint icon. A successful check opens the main page in MODE_START, or closes this screen
 * without animation in MODE_LOCK_SCREEN. Choosing logout in the dialog opens the login page with
 * the saved account.
 */
package com.bradarel.activity.security;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.bradarel.R;
import com.bradarel.activity.AppCompatActivity;
import com.bradarel.activity.utils.ActivityUtils;
import com.bradarel.app.Preferences;
import com.bradarel.model.LoginStatus;
import com.bradarel.utils.AppUtils;
import com.bradarel.utils.SystemStatusBarUtils;
import com.bradarel.widget.dialog.FingerprintDialog;

public class FingerprintActivity extends AppCompatActivity implements View.OnClickListener {

    public static final int MODE_START = 1;      // APP打开时的指纹识别页面
    public static final int MODE_LOCK_SCREEN = 2;// APP锁屏时的指纹识别页面

    public static final String DATA_MODE = "data_mode"; // 模式

    /**
     * Dialog currently on screen; it is replaced on every fingerprint() call and set to null by
     * the success callback so onDestroy skips it.
     */
    FingerprintDialog mDialog;

    int mMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SystemStatusBarUtils.light(this);
        AppUtils.setLanguage(Preferences.Basic.getLanguage(getApplicationContext()), this);
        setContentView(R.layout.activity_fingerprint);
        findViewById(R.id.iv_fingerprint).setOnClickListener(this);
        // A missing extra gives MODE_START; any value other than 1 or 2 means a successful check
        // leads nowhere.
        mMode = getIntent().getIntExtra(DATA_MODE, MODE_START);
        fingerprint();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mDialog != null) {
            mDialog.dismiss();
        }
    }

    @Override
    protected AppCompatActivity.ReceiveInfo onReceiveInfo() {
        return ReceiveInfo.get(false);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consuming back means the user cannot leave this screen without passing the check or
        // logging out.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_fingerprint) {
            fingerprint();
        }
    }

    private void fingerprint() {
        // Dismissing the old dialog first keeps repeated icon taps from stacking dialogs.
        if (mDialog != null) {
            mDialog.dismiss();
        }
        mDialog = new FingerprintDialog(FingerprintActivity.this);
        mDialog.OnFingerprintListener(new OnFingerprintListener());
        mDialog.OnLoginOutListener(new OnLoginOutListener());
        mDialog.show();
    }

    private class OnFingerprintListener implements FingerprintDialog.OnFingerprintListener {

        @Override
        public void fingerprint(boolean continueSupport) {
            mDialog = null;
            // When continueSupport is false nothing happens, and the user can tap the icon to try
            // again.
            if (continueSupport) {
                if (mMode == MODE_START) {
                    // 跳转到主页面
                    ActivityUtils.startMainActivity(FingerprintActivity.this);
                } else if (mMode == MODE_LOCK_SCREEN) {
                    finish();
                    // 去掉页面跳转动画
                    overridePendingTransition(0, 0);
                }
            }
        }
    }

    private class OnLoginOutListener implements FingerprintDialog.OnLoginOutListener {
        @Override
        public void onLoginOut() {
            LoginStatus status = Preferences.Auth.getLoginStatus(getApplicationContext());
            // Without a stored login status the logout request is ignored and the screen stays
            // open.
            if (status == null) {
                return;
            }
            ActivityUtils.startLoginActivity(getApplicationContext(), status.account);
            finish();
        }
    }
}
