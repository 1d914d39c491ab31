/*
 * Shows the account security settings screen: a fingerprint switch when AppUtils.isFingerprint
 * allows it, a change-password row when SettingsUtils allows it, and a row that opens
 * ClearActivity. Toggling the switch opens a fingerprint dialog, and the dialog's result decides
 * whether the new value is stored in preferences or the switch is flipped back. The password row
 * reads the saved login status and hands its account to the password screen.
 */
package com.bradarel.activity.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.SwitchCompat;

import com.bradarel.R;
import com.bradarel.activity.AppCompatActivity;
import com.bradarel.activity.security.PasswordActivity;
import com.bradarel.app.Preferences;
import com.bradarel.model.LoginStatus;
import com.bradarel.utils.AppUtils;
import com.bradarel.utils.SettingsUtils;
import com.bradarel.widget.dialog.FingerprintDialog;

public class AccountSecurityActivity extends AppCompatActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    RelativeLayout layout_security_fingerprint;
    RelativeLayout layout_password;
    RelativeLayout layout_clear;
    SwitchCompat switch_security_fingerprint;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_security);

        findViewById(R.id.iv_back).setOnClickListener(this);
        layout_security_fingerprint = findViewById(R.id.layout_security_fingerprint);
        switch_security_fingerprint = findViewById(R.id.switch_security_fingerprint);
        layout_password = findViewById(R.id.layout_password);
        layout_clear = findViewById(R.id.layout_clear);
        // When the device check fails, the row is hidden and no listener is attached.
        if (AppUtils.isFingerprint(getApplicationContext())) {
            // The stored preference is applied before the listener is attached below, so restoring
            // the state does not open the fingerprint dialog.
            if (Preferences.Basic.isFingerprint(getApplicationContext())) {
                switch_security_fingerprint.setChecked(true);
            } else {
                switch_security_fingerprint.setChecked(false);
            }
            switch_security_fingerprint.setOnCheckedChangeListener(this);
            layout_security_fingerprint.setVisibility(View.VISIBLE);
        } else {
            layout_security_fingerprint.setVisibility(View.GONE);
        }
        layout_password.setOnClickListener(this);
        layout_clear.setOnClickListener(this);
        if (SettingsUtils.isEnableModifyPassword(getApplicationContext())) {
            layout_password.setVisibility(View.VISIBLE);
        } else {
            layout_password.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.iv_back) {
            finish();
        } else if (id == R.id.layout_password) {
            // Without a saved login status the tap does nothing; otherwise its account is passed
            // under the extra key data_account.
            LoginStatus loginStatus = Preferences.Auth.getLoginStatus(getApplicationContext());
            if (loginStatus != null) {
                Intent intent = new Intent(getApplicationContext(), PasswordActivity.class);
                intent.putExtra("data_account", loginStatus.account);
                startActivity(intent);
            }
        } else if (id == R.id.layout_clear) {
            startActivity(new Intent(getApplicationContext(), ClearActivity.class));
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        int id = buttonView.getId();
        if (id == R.id.switch_security_fingerprint) {
            FingerprintDialog dialog = new FingerprintDialog(this);
            dialog.OnFingerprintListener(new OnFingerprintListener(isChecked));
            dialog.show();
        }
    }

    /**
     * Keeps the switch value the user chose, since the dialog callback only reports success or
     * failure.
     */
    private class OnFingerprintListener implements FingerprintDialog.OnFingerprintListener {

        boolean isChecked;

        OnFingerprintListener(boolean isChecked) {
            this.isChecked = isChecked;
        }

        @Override
        public void fingerprint(boolean ok) {
            // The listener is detached while the switch is reset, so setChecked does not call
            // onCheckedChanged and open another dialog.
            switch_security_fingerprint.setOnCheckedChangeListener(null);
            if (ok) {
                Preferences.Basic.setFingerprint(isChecked, getApplicationContext());
            } else {
                // On failure the switch returns to its prior value: turning it on and failing sets
                // it back to off and leaves the preference unchanged.
                switch_security_fingerprint.setChecked(!isChecked);
            }
            switch_security_fingerprint.setOnCheckedChangeListener(AccountSecurityActivity.this);
        }
    }
}
