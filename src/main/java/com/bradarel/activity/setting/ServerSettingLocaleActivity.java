/*
 * Lets the user enter a server host, port and application path, shows a preview URL, and connects
 * through Initializer. onCreate fills the fields from the stored ConnectInfo for the current
 * server code, or from string-resource hints when there is none, then builds the first preview
 * with makeURL. Each text change rebuilds the preview and enables the connect button only when all
 * three fields are non-empty. The SSL toggle swaps the scheme in the shown text. Connect shows a
 * non-cancelable LoadDialog and calls Initializer.set; the listener dismisses the dialog and, on
 * result 0, calls ClouDoc.login.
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
import com.bradarel.webservice.ConnectInfo;
import com.bradarel.webservice.Initializer;
import com.bradarel.widget.LoadDialog;

public class ServerSettingLocaleActivity extends ClouDocActivity implements OnClickListener {

	/** 调试标记. */
	static final String TAG = ServerSettingLocaleActivity.class.getName();
	RelativeLayout layout_back;
	TextView tv_result;
	EditText txt_ip, txt_port, txt_app;
	TextView tv_ssl;
	Button btn_setting_connect;
	LoadDialog mDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_server_locale);

		layout_back = (RelativeLayout) findViewById(R.id.layout_back);
		tv_result = (TextView) findViewById(R.id.tv_result);
		txt_ip = (EditText) findViewById(R.id.txt_ip);
		txt_port = (EditText) findViewById(R.id.txt_port);
		txt_app = (EditText) findViewById(R.id.txt_app);
		tv_ssl = (TextView) findViewById(R.id.tv_ssl);
		btn_setting_connect = (Button) findViewById(R.id.btn_setting_connect);

		txt_ip.requestFocus();
		// The watchers are attached before the setText calls below, so prefilling the fields runs
		// afterTextChanged and sets the button state from the prefilled values.
		btn_setting_connect.setEnabled(false);
		txt_ip.addTextChangedListener(new OnTextWatcher());
		txt_port.addTextChangedListener(new OnTextWatcher());
		txt_app.addTextChangedListener(new OnTextWatcher());
		layout_back.setOnClickListener(this);
		tv_ssl.setOnClickListener(this);
		btn_setting_connect.setOnClickListener(this);

		ConnectInfo connect = Servers.getConnect(Servers.code(getApplicationContext()), getApplicationContext());
		String host = connect != null ? connect.host : getString(R.string.setting_server_locale_ip_hint);
		// With no stored connection the port hint string is parsed with Integer.parseInt, so that
		// resource must hold digits.
		int port = connect != null ? connect.webPort : Integer.parseInt(getString(R.string.setting_server_locale_port_hint));
		String app = connect != null ? connect.webContext : getString(R.string.setting_server_locale_app_hint);
		// SSL starts on only when the stored protocol is exactly "https"; with no connection it
		// starts off.
		boolean ssl = connect != null && connect.protocol.equals("https");

		txt_ip.setText(host);
		txt_ip.setSelection(txt_ip.length());
		txt_port.setText(String.valueOf(port));
		txt_app.setText(app);
		tv_ssl.setSelected(ssl);
		tv_result.setText(makeURL(host, port, app, ssl));

		Log.v(TAG, "onCreate()");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.v(TAG, "onDestroy()");
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.layout_back) {
			finish();
		} else if (v.getId() == R.id.tv_ssl) {
			if (tv_ssl.isSelected()) {
				tv_ssl.setSelected(false);
				String url = tv_result.getText().toString();
				url = url.replace("https://", "http://");
				tv_result.setText(url);
			} else {
				tv_ssl.setSelected(true);
				String url = tv_result.getText().toString();
				url = url.replace("http://", "https://");
				tv_result.setText(url);
			}
		} else if (v.getId() == R.id.btn_setting_connect) {
			String host = txt_ip.getText().toString().trim();
			String p = txt_port.getText().toString().trim();
			// An empty port connects on 80, while the preview maps empty to 0. makeURL leaves out
			// both 0 and 80, so the two agree on screen.
			int port = TextUtils.isEmpty(p) ? 80 : Integer.parseInt(p);
			String context = txt_app.getText().toString().trim();
			boolean ssl = tv_ssl.isSelected();
			// The dialog cannot be cancelled by touch or back, so it stays until
			// OnInitializeListener dismisses it.
			if (mDialog != null) mDialog.dismiss();
			mDialog = new LoadDialog(this);
			mDialog.setCanceledOnTouchOutside(false);
			mDialog.setCancelable(false);
			mDialog.setText(R.string.dialog_msg_server_connect);
			mDialog.show();
			// The listener is registered before set is called, so the result reaches onInitialize.
			Initializer.instance(getApplicationContext()).OnInitializeListener(new OnInitializeListener()).set(host, port, context, ssl);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back goes through the overridden finish, so it also gets the no-animation transition.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(0, 0);
	}

    /** 生成 URL。
     * @param host host
     * @param port port
     * @param context 应用名称
     * @param ssl 是否启用 SSL
     * @return URL */
	private StringBuilder makeURL(String host, int port, String context, boolean ssl) {
		String ip = TextUtils.isEmpty(host) ? getString(R.string.setting_server_locale_ip_hint) : host;
		String p = port == 0 || port == 80 ? "" : String.valueOf(port);
		String app = TextUtils.isEmpty(context) ? getString(R.string.setting_server_locale_app_hint) : context;
	    return new StringBuilder().append(ssl ? "https://" : "http://")
				.append(ip)
				.append(":")
				.append(p)
				.append("/")
				.append(app);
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
			String ip = String.valueOf(txt_ip.getText()).trim();
            String p = String.valueOf(txt_port.getText()).trim();
			// An empty port becomes 0 here so that makeURL leaves it out.
			int port = p.isEmpty() ? 0 : Integer.parseInt(p);
			String app = String.valueOf(txt_app.getText()).trim();
			tv_result.setText(makeURL(ip, port, app, tv_ssl.isSelected()));
			// The button is enabled only when ip, port text and app are all non-empty after
			// trimming.
			boolean text = TextUtils.isEmpty(ip) || TextUtils.isEmpty(p) || TextUtils.isEmpty(app);
			btn_setting_connect.setEnabled(!text);
		}
	}

	private final class OnInitializeListener implements Initializer.OnInitializeListener {

		@Override
		public void onInitialize(int result) {
			if (mDialog != null) mDialog.dismiss();
			// The dialog is dismissed on both outcomes. Any non-zero result shows the failure
			// toast, and only 0 goes on to ClouDoc.login.
			if (result != 0) {
				Toast.makeText(ServerSettingLocaleActivity.this, R.string.toast_setting_server_connect_fail, Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(ServerSettingLocaleActivity.this, R.string.toast_setting_server_connect_finish, Toast.LENGTH_SHORT).show();
				ClouDoc.login(getApplicationContext());
			}
		}
	}
}
