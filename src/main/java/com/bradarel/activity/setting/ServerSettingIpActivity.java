/*
 * Lets the user enter a server host, port and application path with an https toggle, shows a live
 * URL preview, and tests the connection. onCreate fills the fields from the saved connection found
 * under Preferences.Connect.code, or from hint strings when none is saved. Each edit to the three
 * fields rebuilds the preview through makeURL and enables the connect button only while all three
 * are non-empty. Connecting shows a non-cancelable LoadDialog and passes the values to
 * Initializer.search. The OnInitializeListener callback then dismisses the dialog, toasts the
 * outcome and, on status 0, runs KeepAliveLogin.Out with reset_server.
 */
package com.bradarel.activity.setting;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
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
import com.bradarel.core.http.ConnectInfo;
import com.bradarel.core.http.Initializer;
import com.bradarel.core.http.KeepAliveLogin;
import com.bradarel.widget.dialog.LoadDialog;

public class ServerSettingIpActivity extends AppCompatActivity implements View.OnClickListener {

    TextView tv_result;
    EditText txt_ip;
    EditText txt_port;
    EditText txt_app;
    TextView tv_ssl;
    RelativeLayout layout_back;
    Button btn_setting_connect;
    LoadDialog mDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_server_locale);
        layout_back = findViewById(R.id.layout_back);
        tv_result = findViewById(R.id.tv_result);
        txt_ip = findViewById(R.id.txt_ip);
        txt_port = findViewById(R.id.txt_port);
        txt_app = findViewById(R.id.txt_app);
        tv_ssl = findViewById(R.id.tv_ssl);
        btn_setting_connect = findViewById(R.id.btn_setting_connect);

        txt_ip.requestFocus();
        // Starts disabled, but the watchers are attached before the setText calls below, so those
        // calls run afterTextChanged and re-evaluate this state and the preview straight away.
        btn_setting_connect.setEnabled(false);

        txt_ip.addTextChangedListener(new OnTextWatcher());
        txt_port.addTextChangedListener(new OnTextWatcher());
        txt_app.addTextChangedListener(new OnTextWatcher());

        layout_back.setOnClickListener(this);
        tv_ssl.setOnClickListener(this);
        btn_setting_connect.setOnClickListener(this);

        String key = Preferences.Connect.code(getApplicationContext());
        ConnectInfo info = Preferences.Connect.getConnect(key, getApplicationContext());
        String host = info != null ? info.host : getString(R.string.setting_server_locale_ip_hint);
        // Without a saved connection, the port hint string must parse as an integer, or onCreate
        // throws NumberFormatException.
        int port = info != null ? info.webPort : Integer.parseInt(getString(R.string.setting_server_locale_port_hint));
        String app = info != null ? info.webContext : getString(R.string.setting_server_locale_app_hint);
        // Only a protocol equal to "https" turns the toggle on; any other value leaves it off.
        boolean ssl = info != null && info.protocol.equals("https");
        txt_ip.setText(host);
        txt_ip.setSelection(txt_ip.length());
        txt_port.setText(String.valueOf(port));
        txt_app.setText(app);
        tv_ssl.setSelected(ssl);
        tv_result.setText(makeURL(host, port, app, ssl));
    }

    @Override
    protected ReceiveInfo onReceiveInfo() {
        return ReceiveInfo.get(false);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.layout_back) {
            finish();
        } else if (v.getId() == R.id.tv_ssl) {
            if (tv_ssl.isSelected()) {
                tv_ssl.setSelected(false);
                String text = tv_result.getText().toString();
                text = text.replace("https://", "http://");
                tv_result.setText(text);
            } else {
                tv_ssl.setSelected(true);
                String text = tv_result.getText().toString();
                text = text.replace("http://", "https://");
                tv_result.setText(text);
            }
        } else if (v.getId() == R.id.btn_setting_connect) {
            String host = txt_ip.getText().toString().trim();
            String port = txt_port.getText().toString().trim();
            // An empty port becomes 80 here, while the watcher uses 0; makeURL leaves the number
            // out for both.
            int p = TextUtils.isEmpty(port) ? 80 : Integer.parseInt(port);
            String app = txt_app.getText().toString().trim();
            boolean ssl = tv_ssl.isSelected();

            // Dismisses the dialog from any earlier attempt before creating a new one, so only one
            // is ever showing.
            if (mDialog != null) {
                mDialog.dismiss();
            }

            mDialog = new LoadDialog(this);
            mDialog.setCanceledOnTouchOutside(false);
            mDialog.setCancelable(false);
            mDialog.setText(R.string.dialog_msg_server_connect);
            mDialog.show();

            // The outcome arrives later in OnInitializeListener.onInitialize, which dismisses
            // mDialog.
            Initializer.instance(getApplicationContext())
                    .OnInitializeListener(new OnInitializeListener())
                    .search(host, p, app, ssl);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is routed through finish so that the no-animation exit below also applies to it.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            this.finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void finish() {
        super.finish();
        // Passing 0 for both resources turns off the closing transition.
        overridePendingTransition(0, 0);
    }

    private StringBuilder makeURL(String host, int port, String application, boolean ssl) {
        String p = (port != 0 && port != 80) ? String.valueOf(port) : "";
        String h = TextUtils.isEmpty(host) ? getString(R.string.setting_server_locale_ip_hint) : host;
        String app = TextUtils.isEmpty(application) ? getString(R.string.setting_server_locale_app_hint) : application;
        StringBuilder url = new StringBuilder();
        url.append(ssl ? "https://" : "http://").append(h);
        url.append(":").append(p).append("/").append(app);
        return url;
    }

    private final class OnTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            String host = String.valueOf(txt_ip.getText()).trim();
            String port = String.valueOf(txt_port.getText()).trim();
            // An empty port maps to 0, which makeURL renders with no port number.
            int p = port.length() == 0 ? 0 : Integer.parseInt(port);
            String app = String.valueOf(txt_app.getText()).trim();
            tv_result.setText(makeURL(host, p, app, tv_ssl.isSelected()));
            // True when at least one field is empty, hence the negation when setting the button
            // state.
            boolean enable = (TextUtils.isEmpty(host) || TextUtils.isEmpty(port) || TextUtils.isEmpty(app));
            btn_setting_connect.setEnabled(!enable);
        }
    }

    private final class OnInitializeListener implements Initializer.OnInitializeListener {

        @Override
        public void onInitialize(int status) {
            if (mDialog != null) {
                mDialog.dismiss();
            }

            // Any non-zero status counts as failure and returns before the KeepAliveLogin step.
            if (status != 0) {
                Toast.makeText(ServerSettingIpActivity.this,
                        R.string.toast_setting_server_connect_fail, Toast.LENGTH_SHORT).show();
                return;
            }

            Toast.makeText(ServerSettingIpActivity.this,
                    R.string.toast_setting_server_connect_finish, Toast.LENGTH_SHORT).show();

            // Runs only after a successful connection, using the reset_server model.
            KeepAliveLogin.Out.newInstance(getApplicationContext())
                    .execute(KeepAliveLogin.Out.Model.reset_server);
        }
    }
}
