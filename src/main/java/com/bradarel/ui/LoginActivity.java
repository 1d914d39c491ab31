/*
 * Runs the login screen, which either signs in automatically with stored credentials behind a
 * loading animation or shows a form for manual entry. onCreate resolves the server code and
 * language, loads server resources, listens for version-check and language broadcasts, then lets
 * initView pick a layout. LoginTask checks the main server in the background: a nonzero result
 * starts the web-service login, whose LoginListener shows progress and handles the result, while
 * zero falls back to offline login when the typed credentials equal the stored ones. Any
 * successful login stores the account through StateManager, starts MainActivity and finishes this
 * activity. RegisterTask fetches a trial account and can copy it into the form. needUpdate, set by
 * the receiver, keeps a successful online login and the manual offline fallback from leaving this
 * screen.
 */
package com.bradarel.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Selection;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bradarel.R;
import com.bradarel.api.Accessor;
import com.bradarel.api.InitServerRes;
import com.bradarel.api.WebServiceManager;
import com.bradarel.cache.Logs;
import com.bradarel.logic.CustomStyleLoader;
import com.bradarel.logic.MessageHandler;
import com.bradarel.logic.manage.LoginedUser;
import com.bradarel.logic.manage.NetworkVerify;
import com.bradarel.logic.manage.StateManager;
import com.bradarel.model.AccountInfo;
import com.bradarel.model.ServerInfo;
import com.bradarel.ui.main.MainActivity;
import com.bradarel.utils.AppUtils;
import com.bradarel.utils.DialogUtils;
import com.bradarel.utils.HostUtils;
import com.bradarel.utils.PreferencesUtils;
import com.bradarel.utils.TimeUtils;
import com.bradarel.widget.LoadDialog;
import com.bradarel.widget.LoginScrollView;
import com.bradarel.widget.MessageDialog;

import org.json.JSONObject;

public class LoginActivity extends BaseActivity implements View.OnClickListener,
		View.OnFocusChangeListener {

	private static final String TAG = LoginActivity.class.getName();
	AnimationDrawable mAnimation;
	RelativeLayout layout_start;
	LinearLayout layout_login;
	Button btn_login;
	EditText eTxt_loginName;
	EditText eTxt_password;
	TextView txt_keepPWD;
	TextView txt_keepAUTO;
	TextView txt_name;
	LinearLayout layout_loginName;
	LinearLayout layout_password;
	LoginScrollView mScrollView;
	Button btn_setting;
	ImageView iv_logo_login;
	ImageView iv_logo_start;
	TextView txt_msg;
	ImageView iv_load;
	String[] loginMsg;
	boolean needUpdate;
	long accountEndTime;
	String serverCode;

	/**
	 * Handles only the two actions registered in onCreate. A version check reports needUpdate only
	 * at its final step, and once set it stays true for this activity. A language change rebuilds
	 * the screen with mode "login", so the form is shown even if the screen started in auto-login
	 * mode.
	 */
	final BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action == null) {
				return;
			}

			if (action.equals(WebServiceManager.ACTION_CHECKVERSION)) {
				int step = intent.getIntExtra("step", 0);
				if (step == WebServiceManager.STEP_END) {
					// If "result" is missing it defaults to false, so no update is assumed.
					needUpdate = intent.getBooleanExtra("result", false);
					if (needUpdate) {
						DialogUtils.showNewVersionDialog(LoginActivity.this);
					}
				}
			} else if (action.equals(MessageHandler.CHANGE_LANGUAGE)) {
				initView("login");// 语言变化时更新界面
			}

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logs.d(TAG, "onCreate");
		StateManager.clearSate(getApplicationContext());
		serverCode = PreferencesUtils.getMainCode(getApplication());
		// On first run no main code is stored yet, so initMainCode seeds one and it is read back
		// before any server lookup uses serverCode.
		if (serverCode == null) {
			PreferencesUtils.initMainCode(getApplicationContext());
			serverCode = PreferencesUtils.getMainCode(getApplication());
		}

		String currentLanguage = PreferencesUtils.getLanguage(getApplication());
		// With no saved choice, the device locale's language is used and saved, so later starts
		// reuse it.
		if (currentLanguage == null) {
			currentLanguage = getResources().getConfiguration().locale
					.getLanguage();
			PreferencesUtils.setLanguage(getApplication(), currentLanguage);
		}
		AppUtils.settingLanguage(currentLanguage, getResources());

		InitServerRes.getResource(this, serverCode, true);
		IntentFilter intent = new IntentFilter();
		intent.addAction(WebServiceManager.ACTION_CHECKVERSION);
		intent.addAction(MessageHandler.CHANGE_LANGUAGE);
		// The flag requests a non-exported receiver. It is unregistered in onDestroy.
		AppUtils.registerReceiver(this, receiver, intent, Context.RECEIVER_NOT_EXPORTED);

		String mode = getIntent().getStringExtra("mode");

		// mode is null when the launching intent has no "mode" extra, which takes the auto-login
		// branch of initView.
		initView(mode);

	}

	/**
	 * Each call resets the content view, so every view reference is looked up again by the init
	 * method it picks. Mode "login" always shows the form. Otherwise the auto-login view runs only
	 * when auto-login is on and credentials are stored; for example, keepAuto true with loginMsg
	 * null still shows the form.
	 */
	void initView(String mode) {
		setContentView(R.layout.activity_login_start);
		layout_start = (RelativeLayout) findViewById(R.id.layout_start);
		layout_login = (LinearLayout) findViewById(R.id.layout_login);
		if (mode != null && mode.equals("login")) {
			loginMsg = PreferencesUtils.getLoginedMsg(getApplication());// 账号密码
			initLoginView();
		} else {
			boolean keepAuto = PreferencesUtils
					.isAutoLogin(getApplication());// 是否自动登陆
			loginMsg = PreferencesUtils.getLoginedMsg(getApplication());// 账号密码
			if (keepAuto && null != loginMsg) {
				initStartView();
			} else {
				initLoginView();
			}
		}
	}

	void initStartView() {

		layout_start.setVisibility(View.VISIBLE);
		layout_login.setVisibility(View.GONE);

		txt_msg = (TextView) findViewById(R.id.txt_msg);
		iv_load = (ImageView) findViewById(R.id.iv_load);
		iv_logo_start = (ImageView) findViewById(R.id.iv_logo_start);
		// The background of iv_load must be an AnimationDrawable, or this cast throws.
		mAnimation = (AnimationDrawable) iv_load.getBackground();
		CustomStyleLoader.loadLogoIcon(iv_logo_start, getApplication()); // Logo
		// Starting the animation waits for the first pre-draw pass, once the view is laid out. The
		// listener then removes itself so start runs only once.
		iv_load.getViewTreeObserver().addOnPreDrawListener(
				new ViewTreeObserver.OnPreDrawListener() {
					@Override
					public boolean onPreDraw() {
						mAnimation.start();
						ViewTreeObserver vto1 = iv_load.getViewTreeObserver();
						vto1.removeOnPreDrawListener(this);
						return true;
					}
				});

		// Uses the stored name at index 0 and password at index 1. isAutoLogin true sends progress
		// to txt_msg and any failure back to the form.
		new LoginTask(loginMsg[0], loginMsg[1], true).execute();

	}

	/**
	 * Also called from LoginListener.onPost after a failed auto-login, where it only switches the
	 * visible layout without calling setContentView again.
	 */
	void initLoginView() {
		layout_login.setVisibility(View.VISIBLE);
		layout_start.setVisibility(View.GONE);

		mScrollView = (LoginScrollView) findViewById(R.id.scroll_login);
		txt_name = (TextView) findViewById(R.id.tv_serverName);
		iv_logo_login = (ImageView) findViewById(R.id.lv_logo_login);
		layout_loginName = (LinearLayout) findViewById(R.id.layout_loginname);
		layout_password = (LinearLayout) findViewById(R.id.layout_password);
		eTxt_loginName = (EditText) findViewById(R.id.eTxt_name);
		eTxt_password = (EditText) findViewById(R.id.eTxt_password);
		txt_keepPWD = (TextView) findViewById(R.id.cb_keepPassWord);
		txt_keepAUTO = (TextView) findViewById(R.id.cb_autoLogin);
		btn_setting = (Button) findViewById(R.id.btn_setting);
		btn_login = (Button) findViewById(R.id.btn_login);

		txt_name.setOnClickListener(this);
		btn_setting.setOnClickListener(this);
		btn_login.setOnClickListener(this);
		txt_keepPWD.setOnClickListener(this);
		txt_keepAUTO.setOnClickListener(this);
		eTxt_loginName.setOnFocusChangeListener(this);
		eTxt_password.setOnFocusChangeListener(this);

		CustomStyleLoader.loadLogoIcon(iv_logo_login, getApplication()); // Logo

		// Stored credentials fill both fields and mark keep-password, and the cursor is placed at
		// the end of the name.
		if (loginMsg != null) {
			eTxt_loginName.setText(loginMsg[0]);
			eTxt_password.setText(loginMsg[1]);
			txt_keepPWD.setSelected(true);
			Selection.setSelection(eTxt_loginName.getEditableText(),
					eTxt_loginName.getEditableText().length());
		}
		if (PreferencesUtils.isAutoLogin(getApplication())) {
			txt_keepAUTO.setSelected(true);
		}

		// Looks up the server by the stored main code and shows its name in the header.
		ServerInfo serverInfo = HostUtils.getServerInfo(getApplication(),
				PreferencesUtils.getMainCode(getApplication()));

		txt_name.setText(serverInfo.getServerName());

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Logs.d(TAG, "onDestroy");
		unregisterReceiver(receiver);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onClick(View v) {
		// The two options are linked: clearing keep-password also clears auto-login, and choosing
		// auto-login also sets keep-password. This way auto-login is never selected without
		// keep-password.
		if (v.getId() == R.id.cb_keepPassWord) {// 保存密码
			if (txt_keepPWD.isSelected()) {
				txt_keepPWD.setSelected(false);
				txt_keepAUTO.setSelected(false);
			} else {
				txt_keepPWD.setSelected(true);
			}
		} else if (v.getId() == R.id.cb_autoLogin) {// 自动登陆
			if (txt_keepAUTO.isSelected()) {
				txt_keepAUTO.setSelected(false);
			} else {
				txt_keepPWD.setSelected(true);
				txt_keepAUTO.setSelected(true);
			}
		} else if (v.getId() == R.id.btn_login) {
			// Only the name is trimmed, so a name of spaces counts as empty while spaces in the
			// password are kept.
			String loginName = eTxt_loginName.getText().toString().trim();
			String loginPwssWord = eTxt_password.getText().toString();

			boolean userNameIsNull = loginName.equals("");
			boolean passwordIsNull = loginPwssWord.equals("");
			// The both-empty case is checked first so it gets its own message instead of the
			// name-only one.
			if (userNameIsNull && passwordIsNull) {
				Toast.makeText(this, R.string.isnull_accounts_passwork,
						Toast.LENGTH_SHORT).show();
				eTxt_loginName.setFocusable(true);
			} else if (userNameIsNull) {
				Toast.makeText(this, R.string.isnull_accounts,
						Toast.LENGTH_SHORT).show();
				eTxt_password.setFocusable(true);
			} else if (passwordIsNull) {
				Toast.makeText(this, R.string.isnull_passwork,
						Toast.LENGTH_SHORT).show();
				eTxt_password.setFocusable(true);
			} else {
				new LoginTask(loginName, loginPwssWord, false).execute();
			}

		} else if (v.getId() == R.id.btn_setting) {// 测试
			// The settings button requests a trial account rather than opening settings.
			new RegisterTask().execute();
		} else if (v.getId() == R.id.tv_serverName) {
		}

	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// Highlights the row of whichever field has focus.
		if (v.getId() == R.id.eTxt_name) {
			if (hasFocus) {
				layout_loginName.setSelected(true);
			} else {
				layout_loginName.setSelected(false);
			}
		} else if (v.getId() == R.id.eTxt_password) {
			if (hasFocus) {
				layout_password.setSelected(true);
			} else {
				layout_password.setSelected(false);
			}
		}

	}

	/**
	 * Holds the credentials for this attempt so that LoginListener and matchesStoredLogin compare
	 * and save the same values.
	 */
	final class LoginTask extends AsyncTask<Void, Void, Integer> {

		String loginName;
		String loginPwssWord;
		boolean isAutoLogin;

		public LoginTask(String loginName, String loginPwssWord,
				boolean isAutoLogin) {
			this.isAutoLogin = isAutoLogin;
			this.loginName = loginName;
			this.loginPwssWord = loginPwssWord;
		}

		@Override
		protected Integer doInBackground(Void... params) {
			ServerInfo info = HostUtils.getServerInfo(getApplication(),
					PreferencesUtils.getMainCode(getApplication()));
			// The result decides the path in onPostExecute, where 0 means the main server could
			// not be reached.
			return NetworkVerify.verifyMainServer(getApplication(), info);

		}

		@Override
		protected void onPostExecute(Integer result) {

			if (result != 0) {

				WebServiceManager manager = WebServiceManager
						.getInstance(getApplication());
				String deviceName = AppUtils.getDeviceName();
				String deviceSerialNumber = AppUtils
						.getSerialNumber(getApplicationContext());
				String code = PreferencesUtils.getMainCode(getApplication());

				manager.login(loginName, loginPwssWord, deviceName,
						deviceSerialNumber, code, new LoginListener());
			} else {// 无网络连接-
				// Offline entry needs the entered name and password to equal the stored ones. An
				// auto-login always passes the stored pair, so it matches whenever loginMsg
				// exists.
				if (matchesStoredLogin()) {// 离线模式登陆
					Intent mainIntent = new Intent(getApplicationContext(),
							MainActivity.class);
					startActivity(mainIntent);
					finish();

					// Rebuilds the account from stored preferences. loginMsg[2] is parsed as the
					// account id and must be a numeric string.
					AccountInfo accountInfo = new AccountInfo();
					accountInfo.setAccount(loginMsg[0]);
					accountInfo.setPassword(loginMsg[1]);
					accountInfo.setAccountID(Integer.valueOf(loginMsg[2]));
					StateManager.setLoginAccount(accountInfo,
							getApplicationContext());
					StateManager.onLineFromLogin(getApplication());

					Toast.makeText(getApplicationContext(),
							R.string.status_login_offline_mode,
							Toast.LENGTH_SHORT).show();
				} else {
					LoginedUser.showMsg(LoginActivity.this, -1);
				}
			}
		}

		/**
		 * Returns false when nothing is stored or either credential is null, and compares with
		 * equals so null fields never throw.
		 */
		private boolean matchesStoredLogin() {
			return loginMsg != null && loginName != null
					&& loginPwssWord != null
					&& loginName.equals(loginMsg[0])
					&& loginPwssWord.equals(loginMsg[1]);
		}

		/**
		 * onPre shows progress before the request: inline text for auto-login, a modal LoadDialog
		 * for manual login. onPost hides the same indicator before reading the result.
		 */
		final class LoginListener extends
				WebServiceManager.WebServiceListener<AccountInfo> {

			LoadDialog dialog;

			@Override
			public void onPre() {
				if (isAutoLogin) {
					if (txt_msg != null) {
						txt_msg.setVisibility(View.VISIBLE);
					}
				} else {
					dialog = new LoadDialog(LoginActivity.this);
					dialog.setMessage(R.string.dialog_loading_2);
					dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
						}
					});
					dialog.show();
				}
			}

			@Override
			public void onPost(String code, AccountInfo info) {
				if (isAutoLogin) {
					if (txt_msg != null)
						txt_msg.setVisibility(View.GONE);
				} else {
					if (dialog != null && dialog.isShowing()) {
						dialog.dismiss();
						dialog = null;
					}
				}

				// An account id of zero or less is an error code from the login, not a real
				// account.
				int aId = info.getAccountID();
				if (aId <= 0) {// 返回错误code
					// A failed auto-login quietly switches to the form, which is prefilled from
					// loginMsg.
					if (isAutoLogin) {
						initLoginView();
					} else {// 手动登录登录错误提示
						// Only code -1 with matching stored credentials and no pending update
						// gives offline entry. Any other case shows the code's message; for
						// example, -1 with a different password shows the error instead.
						if (aId == -1 && matchesStoredLogin() && !needUpdate) {// 服务器无应答或异常(-1)时离线模式登陆
							Intent mainIntent = new Intent(
									getApplicationContext(), MainActivity.class);
							startActivity(mainIntent);
							finish();

							AccountInfo accountInfo = new AccountInfo();
							accountInfo.setAccount(loginMsg[0]);
							accountInfo.setPassword(loginMsg[1]);
							accountInfo.setAccountID(Integer
									.valueOf(loginMsg[2]));
							StateManager.setLoginAccount(accountInfo,
									getApplicationContext());
							StateManager.onLineFromLogin(getApplication());

							Toast.makeText(getApplicationContext(),
									R.string.status_login_offline_mode,
									Toast.LENGTH_SHORT).show();
						} else {
							LoginedUser.showMsg(LoginActivity.this, aId);
						}

					}

				} else if (aId > 0 && !needUpdate) {// 登录成功

					// Saves the password entered for this attempt on the returned account before
					// storing it.
					info.setPassword(loginPwssWord);
					StateManager.setLoginAccount(info,
							getApplicationContext());

					Intent mainIntent = new Intent(getApplicationContext(),
							MainActivity.class);
					startActivity(mainIntent);
					finish();

					StateManager.onLineFromLogin(getApplication());

					// Only a manual login rewrites the saved preferences, including the current
					// auto-login choice. An auto-login keeps what was already saved.
					if (!isAutoLogin) {// 更改登录参数

						PreferencesUtils.setLoginMsg(
								txt_keepAUTO.isSelected(), aId, loginName,
								loginPwssWord, getApplication());
					}

				}
			}
		}
	};

	final class RegisterTask extends AsyncTask<Void, Void, Void> {
		LoadDialog dialog;
		String account;
		String password;
		String endTimeString;

		@Override
		protected void onPreExecute() {
			dialog = new LoadDialog(LoginActivity.this);
			dialog.setMessage(R.string.dialog_loading_3);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling the dialog cancels the task. AsyncTask then calls onCancelled
					// instead of onPostExecute, so no result dialog or failure toast appears.
					RegisterTask.this.cancel(true);
				}
			});
			dialog.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				ServerInfo info = HostUtils.getServerInfo(
						getApplicationContext(), serverCode);
				// The main server is verified first only when the connect mode for serverCode is
				// 0.
				if (StateManager.getConnectMode(serverCode,
						getApplicationContext()) == 0) {
					NetworkVerify.verifyMainServer(getApplicationContext(),
							info);
				}
				String host = HostUtils.getWebServiceURL(info,
						getApplicationContext());
				String url;
				url = host + "/createTrailUser.action?clientType="
						+ 2;
				String result = Accessor.getInstance(getApplicationContext())
						.getContent_String(url);

				// An empty response or one starting with "<script>" ends the task with account
				// still null, so onPostExecute reports failure.
				if (result == null || result.length() == 0
						|| result.startsWith("<script>"))
					return null;

				// Any parse or network exception is caught here. Fields assigned before the
				// failure keep their values; for example, if "endTime" is missing, account and
				// password are still set and the success dialog shows a null end time.
				JSONObject json = new JSONObject(result);
				account = json.getString("account");
				password = json.getString("password");
				endTimeString = json.getString("endTime");
				accountEndTime = TimeUtils.getTime(endTimeString);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
				dialog = null;
			}

			// Success depends only on account and password being set, whatever happened to the end
			// time.
			if (account != null && password != null) {

				// 注册成功
				StringBuilder builder = new StringBuilder();
				builder.append((getString(R.string.login_accout) + account));
				builder.append("\n\n");
				builder.append((getString(R.string.login_password) + password));
				builder.append("\n\n");
				builder.append(getString(R.string.register_msg_endtime)
						+ endTimeString);
				MessageDialog resultDialog = new MessageDialog(
						LoginActivity.this);
				resultDialog.setTitle(R.string.register_msg_title);
				resultDialog.setNegative(R.string.dialog_negative);
				resultDialog.setPositive(R.string.dialog_positive);
				resultDialog.setMessage(builder);
				// Confirming copies the trial credentials into the form fields. These exist
				// because the settings button that starts this task is part of the form.
				resultDialog.setOnPositiveListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						eTxt_loginName.setText(account);
						eTxt_password.setText(password);
					}
				});
				resultDialog.show();

			} else {// 注册失败

				Toast.makeText(getApplicationContext(),
						R.string.register_msg_fail, Toast.LENGTH_SHORT).show();

			}
		}
	};
}
