/*
 * Lets the user enter a server code and look it up, showing a blocking progress dialog until
 * Initializer reports back. The field is prefilled from the server saved for the current connect
 * code. Searching is possible only when Preferences has a control URL, because only then are the
 * text watcher and the search click listener attached. The watcher enables the button whenever the
 * trimmed text is non-empty. A successful result runs KeepAliveLogin.Out with the reset_server
 * model.
 */
package com.bradarel.activity.setting;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bradarel.R;
import com.bradarel.activity.AppCompatActivity;
import com.bradarel.app.Preferences;
import com.bradarel.core.http.Initializer;
import com.bradarel.core.http.KeepAliveLogin;
import com.bradarel.core.http.ServerInfo;
import com.bradarel.widget.dialog.LoadDialog;

public class ServerSettingCodeActivity extends AppCompatActivity implements View.OnClickListener, TextWatcher {
    RelativeLayout layout_back;
    TextView tv_title;
    TextView tv_result;
    EditText txt_code;
    Button btn_setting_search;

    ServerInfo mServer;
    LoadDialog mDialog;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_server_search);

        layout_back = (RelativeLayout) findViewById(R.id.layout_back);
        tv_title = (TextView) findViewById(R.id.tv_title);
        tv_result = (TextView) findViewById(R.id.tv_result);
        txt_code = (EditText) findViewById(R.id.txt_code);
        btn_setting_search = (Button) findViewById(R.id.btn_setting_search);
        tv_title.setText(getString(R.string.setting_server_button_code, getString(R.string.serverCodeTitle)));

        mServer = Preferences.Connect.getServer(Preferences.Connect.code(getApplicationContext()), getApplicationContext());
        if (mServer != null) {
            txt_code.setText(mServer.serverCode);
            tv_result.setText(mServer.serverName);
        }
        // Stays disabled until the watcher sees an edit, so even a prefilled code needs a change
        // before searching.
        btn_setting_search.setEnabled(false);
        txt_code.requestFocus();
        layout_back.setOnClickListener(this);
        // Without a control URL, the button stays disabled and has no click listener, leaving only
        // the back row active.
        if (Preferences.Connect.getControlUrl(getApplicationContext()) != null) {
            txt_code.addTextChangedListener(this);
            btn_setting_search.setOnClickListener(this);
        }
    }

    @Override
    protected ReceiveInfo onReceiveInfo() {
        return ReceiveInfo.get(false);
    }

    @Override
    public void afterTextChanged(Editable editable) {
        String code = String.valueOf(txt_code.getText()).trim();
        // Whitespace-only input, such as three spaces, trims to length 0 and keeps the button
        // disabled.
        btn_setting_search.setEnabled(code.length() > 0);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.layout_back) {
            finish();
        } else if (view.getId() == R.id.btn_setting_search) {
            String code = String.valueOf(txt_code.getText());
            search(code);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void finish() {
        super.finish();
        // Passing 0 for both animations removes the closing transition. finish is overridden so
        // that every close path, including the back key, gets this behaviour.
        overridePendingTransition(0, 0);
    }

    void search(String code) {
        // Any earlier dialog is dismissed before a new one replaces the reference, so a repeated
        // search leaves only one dialog on screen.
        if (mDialog != null) {
            mDialog.dismiss();
        }
        mDialog = new LoadDialog(this);
        mDialog.setCanceledOnTouchOutside(false);
        // The user cannot cancel the dialog, so it stays until onInitialize dismisses it.
        mDialog.setCancelable(false);
        mDialog.setText(R.string.dialog_msg_server_connect);
        mDialog.show();
        Initializer.instance(getApplicationContext()).OnInitializeListener(new OnInitializeListener()).search(code);
    }

    private final class OnInitializeListener implements Initializer.OnInitializeListener {

        @Override
        public void onInitialize(int result) {
            if (mDialog != null) {
                mDialog.dismiss();
            }
            // Result 0 is the only success value; every other code shows the failure toast.
            if (result != 0) {
                Toast.makeText(ServerSettingCodeActivity.this, R.string.toast_setting_server_connect_fail, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(ServerSettingCodeActivity.this, R.string.toast_setting_server_connect_finish, Toast.LENGTH_SHORT).show();
                KeepAliveLogin.Out.newInstance(getApplicationContext()).execute(KeepAliveLogin.Out.Model.reset_server);
            }
        }
    }
}
