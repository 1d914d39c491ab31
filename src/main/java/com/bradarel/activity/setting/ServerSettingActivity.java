/*
 * Shows the name of the server saved for the current connect code. Two buttons open the code-based
 * or the address-based server setup screen, and this screen closes on the way. The code button is
 * hidden when Preferences holds no control URL.
 */
package com.bradarel.activity.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bradarel.R;
import com.bradarel.activity.AppCompatActivity;
import com.bradarel.app.Preferences;
import com.bradarel.core.http.ServerInfo;

public class ServerSettingActivity extends AppCompatActivity implements View.OnClickListener {
    RelativeLayout layout_back;
    TextView tv_serverName;
    Button btn_setting_ip;
    Button btn_setting_code;

    ServerInfo mServerInfo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_server);

        layout_back = (RelativeLayout) findViewById(R.id.layout_back);
        tv_serverName = (TextView) findViewById(R.id.tv_serverName);
        btn_setting_code = (Button) findViewById(R.id.btn_setting_code);
        btn_setting_ip = (Button) findViewById(R.id.btn_setting_ip);
        // The button label is a format string filled in with the serverCodeTitle text.
        btn_setting_code.setText(getString(R.string.setting_server_button_code, getString(R.string.serverCodeTitle)));


        layout_back.setOnClickListener(this);
        btn_setting_code.setOnClickListener(this);
        btn_setting_ip.setOnClickListener(this);

        // Looked up by the connect code stored in Preferences.
        mServerInfo = Preferences.Connect.getServer(Preferences.Connect.code(getApplicationContext()), getApplicationContext());
        // With no saved server, the method returns here, so the name and the code button's
        // visibility keep their layout defaults.
        if (mServerInfo == null) {
            return;
        }
        tv_serverName.setText(mServerInfo.serverName);
        btn_setting_code.setVisibility((Preferences.Connect.getControlUrl(getApplicationContext()) == null) ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.layout_back) {
            finish();
        } else if (view.getId() == R.id.btn_setting_code) {
            Intent intent = new Intent(getApplicationContext(), ServerSettingCodeActivity.class);
            startActivity(intent);
            // Finishing right after starting the next screen keeps this one out of the back stack.
            finish();
        } else if (view.getId() == R.id.btn_setting_ip) {
            Intent intent = new Intent(getApplicationContext(), ServerSettingIpActivity.class);
            startActivity(intent);
            finish();
        }
    }
}
