/*
 * Offers fingerprint login before the main screen, or lets the user skip it. The security button
 * opens a FingerprintDialog; on success its listener stores the fingerprint setting and calls
 * main. The ignore button calls main directly. main clears the guide flag, opens the main screen
 * and finishes this activity. mDialog holds the one open dialog and is dismissed in onDestroy.
 */
package com.bradarel.activity.security;

import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import android.view.View;

import com.bradarel.ClouDoc;
import com.bradarel.R;
import com.bradarel.log.Log;
import com.bradarel.preferences.BasicSetting;
import com.bradarel.utils.AppUtils;
import com.bradarel.utils.StatusBar;
import com.bradarel.widget.FingerprintDialog;

/** 指纹向导界面. */
public class FingerprintGuideActivity extends AppCompatActivity implements View.OnClickListener {

    /** 调试标记. */
    static final String TAG = FingerprintGuideActivity.class.getName();
    /** 指纹识别对话框. */
    FingerprintDialog mDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBar.light(this);
        AppUtils.setLanguage(BasicSetting.language(getApplicationContext()), this);
        setContentView(R.layout.activity_fingerprint_guide);

        // 设置按钮设置事件。
        findViewById(R.id.btn_security).setOnClickListener(this);
        findViewById(R.id.btn_security_ignore).setOnClickListener(this);

        Log.v(TAG, "onCreate()");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mDialog != null) mDialog.dismiss();
        Log.v(TAG, "onDestroy()");
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_security) {
            // Any dialog still open is dismissed before a new one replaces it, so only one is
            // shown at a time.
            if (mDialog != null) mDialog.dismiss();
            mDialog = new FingerprintDialog(this);
            mDialog.OnFingerprintListener(new OnFingerprintListener());
            mDialog.show();
        } else if (v.getId() == R.id.btn_security_ignore) {
            main();
        }
    }

    /** 显示主界面. */
    private void main() {
        // The guide flag is set false on both paths, whether fingerprint was enabled or skipped.
        BasicSetting.setFingerprintGuide(false, getApplicationContext());
        ClouDoc.main(FingerprintGuideActivity.this, true);
        finish();
    }

    /** 指纹识别回调事件. */
    private class OnFingerprintListener implements FingerprintDialog.OnFingerprintListener {

        @Override
        public void fingerprint(boolean success) {
            // The reference is dropped on every result. On failure nothing else happens, and the
            // guide stays open so the user can try again or skip.
            mDialog = null;
            if (success) {
                BasicSetting.setFingerprint(true, FingerprintGuideActivity.this);
                main();
            }
        }
    }
}
