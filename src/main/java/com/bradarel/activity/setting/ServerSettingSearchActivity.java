/*
 * Looks up a server by code through Initializer and, on success, goes on to login. onCreate shows
 * the code and name of the stored ServerInfo for the current server code. The text watcher and
 * search button are wired only when Servers.controlUrl is non-null; without it the button stays
 * disabled with no click handler. Each text change enables the button exactly when the trimmed
 * code is non-empty. A click shows a non-cancelable LoadDialog and calls Initializer.search, and
 * the listener dismisses it and reports failure or calls ClouDoc.login.
 */
package com.bradarel.activity.setting;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bradarel.ClouDoc;
import com.bradarel.R;
import com.bradarel.activity.base.ClouDocActivity;
import com.bradarel.log.Log;
import com.bradarel.preferences.Servers;
import com.bradarel.webservice.Initializer;
import com.bradarel.webservice.ServerInfo;
import com.bradarel.widget.LoadDialog;

public class ServerSettingSearchActivity extends ClouDocActivity implements OnClickListener, TextWatcher {

    /** 调试标记. */
    static final String TAG = ServerSettingSearchActivity.class.getName();
    RelativeLayout layout_back;
    TextView tv_title, tv_result;
    EditText txt_code;
    Button btn_setting_search;
    LoadDialog mDialog;
    ServerInfo mServer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_server_search);

        layout_back = (RelativeLayout) findViewById(R.id.layout_back);
        tv_title = (TextView) findViewById(R.id.tv_title);
        tv_result = (TextView) findViewById(R.id.tv_result);
        txt_code = (EditText) findViewById(R.id.txt_code);
        btn_setting_search = (Button) findViewById(R.id.btn_setting_search);
        // The title is formatted from setting_server_button_code, with the serverCodeTitle string
        // as its argument.
        tv_title.setText(getString(R.string.setting_server_button_code, getString(R.string.serverCodeTitle)));
        mServer = Servers.getServer(Servers.code(getApplicationContext()), getApplicationContext());
        if (mServer != null) {
            // This setText runs before the watcher is added, so a stored code does not enable the
            // button; it stays disabled until the user edits the field.
            txt_code.setText(mServer.getServerCode());
            tv_result.setText(mServer.getServerName());
        }
        btn_setting_search.setEnabled(false);
        txt_code.requestFocus();
        layout_back.setOnClickListener(this);
        // Without a control URL neither listener is attached, so a search cannot be started from
        // this screen.
        if (Servers.controlUrl(getApplicationContext()) != null) {
            txt_code.addTextChangedListener(this);
            btn_setting_search.setOnClickListener(this);
        }

        Log.v(TAG, "onCreate()");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.v(TAG, "onDestroy()");
    }

    @Override
    public void onClick(View v) {
        // Back arrow and back key both go through the overridden finish.
        if (v.getId() == R.id.layout_back) {
            finish();
        } else if (v.getId() == R.id.btn_setting_search) {
            // 搜索
            search(String.valueOf(txt_code.getText()));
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
        // Zero animations remove the exit transition on every path that closes this screen.
        overridePendingTransition(0, 0);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Whitespace-only input counts as empty and keeps the button disabled.
        String code = String.valueOf(txt_code.getText()).trim();
        if (TextUtils.isEmpty(code)) {
            btn_setting_search.setEnabled(false);
        } else {
            btn_setting_search.setEnabled(true);
        }
    }

    /** 搜索服务器. */
    void search(String code) {
        // Any open dialog is replaced by one that neither touch nor back can cancel. A fresh
        // listener is registered before the search starts, so only OnInitializeListener closes the
        // dialog.
        if (mDialog != null) mDialog.dismiss();
        mDialog = new LoadDialog(this);
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.setCancelable(false);
        mDialog.setText(R.string.dialog_msg_server_connect);
        mDialog.show();
        Initializer.instance(getApplicationContext()).OnInitializeListener(new OnInitializeListener()).search(code);
    }

    /** 检索服务器完成回调方法. */
    private final class OnInitializeListener implements Initializer.OnInitializeListener {

        @Override
        public void onInitialize(int result) {
            // The dialog is dismissed before either outcome. Every non-zero result shows the same
            // failure toast, and only 0 leads to ClouDoc.login.
            if (mDialog != null) mDialog.dismiss();
            if (result != 0) {
                // 连接失败
                Toast.makeText(ServerSettingSearchActivity.this, R.string.toast_setting_server_connect_fail, Toast.LENGTH_SHORT).show();
            } else {
                // 连接成功
                Toast.makeText(ServerSettingSearchActivity.this, R.string.toast_setting_server_connect_finish, Toast.LENGTH_SHORT).show();
                ClouDoc.login(getApplicationContext());
            }
        }
    }
}
