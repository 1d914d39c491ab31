/*
 * Final step of registration: shows the account, password and expiry text passed in as extras and
 * lets the user go on to log in. tv_sms appears only when DATA_REGISTER_PHONE is true, and
 * tv_state only when that is true and DATA_STATE is 1. The login button sends an exit broadcast,
 * then opens LoginActivity with the account and password and finishes.
 */
package com.bradarel.activity.security;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.bradarel.R;
import com.bradarel.activity.AppCompatActivity;
import com.bradarel.activity.LoginActivity;

public class RegisterResultActivity extends AppCompatActivity implements View.OnClickListener {
    public static final String DATA_STATE = "data_state";
    public static final String DATA_ACCOUNT = "data_account";
    public static final String DATA_PASSWORD = "data_password";
    public static final String DATA_TIME = "data_time";
    public static final String DATA_REGISTER_PHONE = "data_register_phone";

    private String mAccount;
    private String mPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_result);

        Intent intent = getIntent();
        mAccount = intent.getStringExtra(DATA_ACCOUNT);
        mPassword = intent.getStringExtra(DATA_PASSWORD);
        String validTime = intent.getStringExtra(DATA_TIME);
        // A missing state defaults to 0, so tv_state keeps its layout visibility.
        int state = intent.getIntExtra(DATA_STATE, 0);
        boolean auto = intent.getBooleanExtra(DATA_REGISTER_PHONE, false);

        findViewById(R.id.iv_back).setOnClickListener(this);
        findViewById(R.id.btn_login).setOnClickListener(this);

        if (auto) {
            findViewById(R.id.tv_sms).setVisibility(View.VISIBLE);
            if (state == 1) {
                findViewById(R.id.tv_state).setVisibility(View.VISIBLE);
            }
        }

        TextView tv_account = findViewById(R.id.tv_account);
        tv_account.setText(mAccount);

        TextView tv_password = findViewById(R.id.tv_password);
        tv_password.setText(mPassword);

        TextView tv_expiration = findViewById(R.id.tv_expiration);
        tv_expiration.setText(validTime);
    }

    @Override
    public void onClick(View view) {
        int machineId = view.getId();
        if (machineId == R.id.iv_back) {
            finish();
        } else if (machineId == R.id.btn_login) {
            // The broadcast goes out before LoginActivity starts; the literal keys hold the same
            // values as DATA_ACCOUNT and DATA_PASSWORD, and data_register is set to true.
            sendBroadcast(new Intent("com.bradarel.broadcast.exit"));
            Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
            intent.putExtra("data_account", mAccount);
            intent.putExtra("data_password", mPassword);
            intent.putExtra("data_register", true);
            startActivity(intent);
            finish();
        }
    }
}
