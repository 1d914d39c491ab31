/*
 * Implements the login screen. It checks the account, the password and an optional image or SMS
 * captcha, then passes them to KeepAliveLogin, whose listener callback decides what opens next:
 * the main screen, user settings, a password screen or the entrust screen. Up to six third-party
 * buttons are built from settings. Each one either opens a web OAuth page in LoginOAuthActivity or
 * calls an installed app's SDK, and any authorization code it gets back, by SDK callback or by
 * broadcast, goes through authorized-code login. The captcha loaders and login share
 * mCaptchaToken, and the backup and auto toggles are saved when a login succeeds. When OAuth
 * auto-login is configured, onCreate forwards straight to LoginOAuthActivity.
 */
package com.bradarel.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.dingtalk.share.ddsharemodule.DDShareApiFactory;
import com.android.dingtalk.share.ddsharemodule.IDDShareApi;
import com.bradarel.ClouDoc;
import com.bradarel.R;
import com.bradarel.activity.security.LoginEntrustActivity;
import com.bradarel.activity.security.PasswordActivity;
import com.bradarel.activity.security.RegisterPhoneActivity;
import com.bradarel.activity.security.RegisterResultActivity;
import com.bradarel.activity.setting.ServerSettingActivity;
import com.bradarel.activity.setting.UserSettingActivity;
import com.bradarel.activity.utils.ActivityUtils;
import com.bradarel.activity.utils.InputMethod;
import com.bradarel.app.Logger;
import com.bradarel.app.Preferences;
import com.bradarel.core.http.Json;
import com.bradarel.core.http.KeepAliveLogin;
import com.bradarel.core.http.api.LoginWebService;
import com.bradarel.core.http.retrofit.Retrofit;
import com.bradarel.core.http.retrofit.StringCallback;
import com.bradarel.model.CaptchaBiz;
import com.bradarel.model.LoginStatus;
import com.bradarel.model.RegisterBiz;
import com.bradarel.model.Settings;
import com.bradarel.model.param.CaptchaSmsParamInfo;
import com.bradarel.utils.AppUtils;
import com.bradarel.utils.BitmapUtils;
import com.bradarel.utils.DimensionUtils;
import com.bradarel.utils.NotificationUtils;
import com.bradarel.utils.SettingsUtils;
import com.bradarel.utils.TimeUtils;
import com.bradarel.utils.TokenUtils;
import com.bradarel.widget.dialog.LoadDialog;
import com.bradarel.widget.dialog.PositiveDialog;
import com.ss.android.larksso.CallBackData;
import com.ss.android.larksso.IGetDataCallback;
import com.ss.android.larksso.LarkSSO;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.wework.api.IWWAPI;
import com.tencent.wework.api.WWAPIFactory;
import com.tencent.wework.api.model.WWAuthMessage;

import java.util.ArrayList;
import java.util.Date;

/**
 * The activity is its own click listener and password editor-action listener, so every listener
 * set in onCreate dispatches back into onClick or onEditorAction. The superclass in this package
 * supplies the onReceiveInfo and onReceive broadcast hooks overridden below.
 */
public class LoginActivity extends AppCompatActivity implements View.OnClickListener, TextView.OnEditorActionListener {
    /** 日志TAG */
    private static final String TAG = LoginActivity.class.getName();

    /**
     * Read once in onCreate. The image captcha takes precedence: when it is on, only its layout is
     * shown and login uses the image path even if SMS captcha is also enabled.
     */
    private boolean mEnableCaptcha;
    /**
     * Token from the most recent successful image or SMS captcha load. Both loaders overwrite it
     * and login passes it with the typed code. It stays null until a load succeeds.
     */
    private String mCaptchaToken;
    /**
     * Only has an effect when mEnableCaptcha is false; every check of it below is paired with that
     * condition or comes after it in an else branch.
     */
    private boolean mEnableSmsCaptcha;

    /** 账号编辑框 */
    private EditText txt_account;
    /** 密码编辑框 */
    private EditText txt_password;
    /** 密码显示按钮 */
    private ImageView iv_password_eye;
    /** 密码保存开关 */
    private TextView tv_backup;
    /** 自动登录开关 */
    private TextView tv_auto;
    /** 验证码编辑框 */
    private EditText txt_captcha;
    /** 验证码图片 */
    private ImageView iv_captcha_image;
    /** 短信验证码编辑框 */
    private EditText txt_captcha_sms;
    /** 短信验证码刷新按钮 */
    private TextView tv_captcha_sms_refresh;

    /**
     * Launch extras read in onCreate. When either credential extra is present, the fields are
     * filled from the intent instead of from the saved login status.
     */
    public static final String DATA_ACCOUNT = "data_account";
    public static final String DATA_PASSWORD = "data_password";
    /**
     * When true, the backup toggle is preselected and login runs at once with the account and
     * password from the intent.
     */
    public static final String DATA_REGISTER = "data_register";

    /**
     * When this launch extra is true, a successful login finishes this screen with RESULT_OK
     * instead of opening the main screen.
     */
    public static final String data_result = "data_result";

    /** 短信验证码倒计时 */
    private static final long millisInFuture = 60 * 1000L;
    /** 短信验证码间隔时间 */
    private static final long millisInInterval = 1000L;

    /**
     * Lock on the SMS button: it runs 60 s in 1 s ticks. Each tick disables the button and shows
     * the seconds left, and onFinish restores the label, colour and enabled state.
     * loadCaptcha(String) starts it.
     */
    private final CountDownTimer mSmsTimer = new CountDownTimer(millisInFuture, millisInInterval) {
        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division truncates, so 59400 ms left shows as 59 seconds.
            int seconds = (int) (millisUntilFinished / 1000);
            tv_captcha_sms_refresh.setText(getString(R.string.login_captcha_sms_timer, seconds));
            tv_captcha_sms_refresh.setTextColor(DimensionUtils.color(getApplicationContext(), R.color.color_ff999999));
            // Disabled again on every tick so a click cannot send a second SMS request during the
            // countdown.
            tv_captcha_sms_refresh.setEnabled(false);
        }

        @Override
        public void onFinish() {
            tv_captcha_sms_refresh.setText(R.string.login_captcha_sms);
            tv_captcha_sms_refresh.setTextColor(DimensionUtils.color(getApplicationContext(), R.color.color_ff1abc9c));
            tv_captcha_sms_refresh.setEnabled(true);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Checked before setContentView, so no view fields are set up on this path. Finishing with
        // a zero transition keeps this screen from showing.
        if (isOAuthAutoLogin()) {
            Intent intent = new Intent(getApplicationContext(), LoginOAuthActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
            overridePendingTransition(0, 0);
            return;
        }
        setContentView(R.layout.activity_login);
        // 初始化控件
        txt_account = findViewById(R.id.eTxt_account);
        txt_password = findViewById(R.id.eTxt_password);
        iv_password_eye = findViewById(R.id.iv_password_eye);
        tv_backup = findViewById(R.id.tv_backup);
        tv_auto = findViewById(R.id.tv_auto);
        // Kept local because only its visibility changes after setup.
        RelativeLayout layout_captcha = findViewById(R.id.layout_login_captcha);
        txt_captcha = findViewById(R.id.eTxt_captcha);
        iv_captcha_image = findViewById(R.id.iv_captcha_image);
        findViewById(R.id.iv_captcha_refresh).setOnClickListener(this);
        RelativeLayout layout_captcha_sms = findViewById(R.id.layout_login_captcha_sms);
        txt_captcha_sms = findViewById(R.id.eTxt_captcha_sms);
        tv_captcha_sms_refresh = findViewById(R.id.tv_captcha_sms_refresh);
        Button btn_login = findViewById(R.id.btn_login);
        Button btn_reg = findViewById(R.id.btn_reg);
        TextView tv_setting = findViewById(R.id.tv_setting);
        // 第三方登录
        LinearLayout layout_third_part = findViewById(R.id.layout_login_third_part);
        ImageView iv_third_part_1 = findViewById(R.id.iv_login_third_part_1);
        ImageView iv_third_part_2 = findViewById(R.id.iv_login_third_part_2);
        ImageView iv_third_part_3 = findViewById(R.id.iv_login_third_part_3);
        ImageView iv_third_part_4 = findViewById(R.id.iv_login_third_part_4);
        ImageView iv_third_part_5 = findViewById(R.id.iv_login_third_part_5);
        ImageView iv_third_part_6 = findViewById(R.id.iv_login_third_part_6);
        // The third-party area is hidden as a whole when the configured list is empty.
        ArrayList<Settings.AuthorizedLogin> authorizedLoginList = SettingsUtils.getOAuthAuthorizedLoginList(getApplicationContext());
        layout_third_part.setVisibility(authorizedLoginList.isEmpty() ? View.GONE : View.VISIBLE);
        // Slots 1 to 6 map to list indexes 0 to 5. With a list of 2, slots 3 to 6 are set to GONE,
        // and entries past the sixth never get a button.
        initOAuthView(1, iv_third_part_1, authorizedLoginList);
        initOAuthView(2, iv_third_part_2, authorizedLoginList);
        initOAuthView(3, iv_third_part_3, authorizedLoginList);
        initOAuthView(4, iv_third_part_4, authorizedLoginList);
        initOAuthView(5, iv_third_part_5, authorizedLoginList);
        initOAuthView(6, iv_third_part_6, authorizedLoginList);

        // 设置监听器
        txt_password.setOnEditorActionListener(this);
        iv_password_eye.setOnClickListener(this);
        tv_backup.setOnClickListener(this);
        tv_auto.setOnClickListener(this);
        // Underlines the SMS refresh text so it reads as a link.
        tv_captcha_sms_refresh.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        tv_captcha_sms_refresh.getPaint().setAntiAlias(true);
        tv_captcha_sms_refresh.setOnClickListener(this);
        btn_login.setOnClickListener(this);
        btn_reg.setOnClickListener(this);
        tv_setting.setOnClickListener(this);

        // 设置默认值
        Intent intent = getIntent();
        // 1.账号和密码
        String account = intent.getStringExtra(DATA_ACCOUNT);
        String password = intent.getStringExtra(DATA_PASSWORD);
        // 2。注册成功
        boolean register = intent.getBooleanExtra(DATA_REGISTER, false);
        mEnableCaptcha = SettingsUtils.isEnableCaptchaLogin(getApplicationContext());
        mEnableSmsCaptcha = SettingsUtils.isEnableSmsCaptchaLogin(getApplicationContext());

        // With no credentials in the intent, saved values are restored only when the stored status
        // has backup set; otherwise the fields stay empty and backup is unticked.
        if (account == null && password == null) {
            LoginStatus status = Preferences.Auth.getLoginStatus(getApplicationContext());
            if (status != null && status.backup) {
                txt_account.setText(status.account);
                txt_password.setText(status.password);
                txt_password.requestFocus();
                tv_backup.setSelected(true);
            } else {
                tv_backup.setSelected(false);
            }
        } else {
            // Intent values override anything saved. The backup toggle follows the register flag,
            // so a plain prefill leaves it unticked.
            txt_account.setText(account);
            txt_password.setText(password);
            txt_password.requestFocus();
            tv_backup.setSelected(register);
            if (register) {
                // Runs with the intent's credentials right away, using the captcha flags already
                // read above.
                login();
            }
        }

        // The register button is offered only when the settings mark a free server.
        btn_reg.setVisibility(SettingsUtils.isFreeServer(getApplicationContext()) ? View.VISIBLE : View.GONE);
        boolean persistentPassword = SettingsUtils.isEnablePersistentPassword(getApplicationContext());
        boolean autoLogin = SettingsUtils.isEnableAutoLogin(getApplicationContext());
        tv_backup.setVisibility(persistentPassword ? View.VISIBLE : View.INVISIBLE);
        // The auto-login toggle shows only when password saving and auto login are both allowed
        // and neither captcha is on. INVISIBLE rather than GONE keeps its layout space.
        tv_auto.setVisibility(persistentPassword && autoLogin && !mEnableCaptcha && !mEnableSmsCaptcha ? View.VISIBLE : View.INVISIBLE);
        layout_captcha.setVisibility(mEnableCaptcha ? View.VISIBLE : View.GONE);
        // Same precedence as login: the SMS row shows only when the image captcha is off.
        layout_captcha_sms.setVisibility(!mEnableCaptcha && mEnableSmsCaptcha ? View.VISIBLE : View.GONE);
        tv_setting.setVisibility(View.VISIBLE);
        // The unselected eye, the hidden icon and the password input type start in step; onClick
        // flips all three together.
        iv_password_eye.setSelected(false);
        iv_password_eye.setImageResource(R.drawable.icon_password_gone);
        txt_password.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);

        // Requests the first captcha image asynchronously; the token and picture arrive later in
        // the callback.
        if (mEnableCaptcha) {
            loadCaptcha();
        }

        // Each SDK handle is created only when its id is configured. Otherwise the field stays
        // null, and the third-party click handlers below use these fields.
        String wechatAppId = SettingsUtils.getWechatAppId(getApplicationContext());
        if (TokenUtils.isNotEmpty(wechatAppId)) {
            mWechatApi = WXAPIFactory.createWXAPI(this, wechatAppId, true);
            mWechatApi.registerApp(wechatAppId);
        }

        // 注册企业微信应用
        String wechatWorkAppId = SettingsUtils.getWechatWorkSchema(getApplicationContext());
        if (TokenUtils.isNotEmpty(wechatWorkAppId)) {
            mWechatWorkApi = WWAPIFactory.createWWAPI(this);
            mWechatWorkApi.registerApp(wechatWorkAppId);
        }

        // 注册钉钉应用
        String dingTalkAppId = SettingsUtils.getDingTalkAppId(getApplicationContext());
        if (TokenUtils.isNotEmpty(dingTalkAppId)) {
            mDingTalkApi = DDShareApiFactory.createDDShareApi(this, dingTalkAppId, false);
            mDingTalkApi.registerApp(dingTalkAppId);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every intent that reaches the screen (on resume, as a new intent or as an activity
        // result) is handed to LarkSSO so it can pick up an SSO response.
        LarkSSO.inst().parseIntent(this, getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        LarkSSO.inst().parseIntent(this, intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LarkSSO.inst().parseIntent(this, data);

        // Request codes 80 and 48 are the ones onResult passes to startActivityForResult through
        // Math.abs(-80) and Math.abs(-48). On RESULT_OK the old password is cleared so the user
        // types the new one.
        if (requestCode == Math.abs(-80) || requestCode == Math.abs(-48)) {
            if (resultCode == Activity.RESULT_OK) {
                txt_password.setText(null);
                txt_password.requestFocus();
            }
        }
    }

    @Override
    public void onClick(View v) {
        // One handler for all views, dispatched by view id.
        int id = v.getId();
        if (id == R.id.iv_password_eye) {
            if (iv_password_eye.isSelected()) {
                iv_password_eye.setSelected(false);
                iv_password_eye.setImageResource(R.drawable.icon_password_gone);
                txt_password.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                // Puts the cursor back at the end of the text after the input type changes.
                txt_password.setSelection(txt_password.length());
            } else {
                iv_password_eye.setSelected(true);
                iv_password_eye.setImageResource(R.drawable.icon_password_visible);
                txt_password.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                txt_password.setSelection(txt_password.length());
            }
        } else if (id == R.id.iv_captcha_refresh) {
            loadCaptcha();
        } else if (id == R.id.tv_captcha_sms_refresh) {
            // The SMS request body carries only this account name, so it must be filled before a
            // code can be requested.
            String account = txt_account.getText().toString().trim();
            // 非空验证
            if (TokenUtils.isEmpty(account)) {
                Toast.makeText(this, R.string.toast_login_account_null, Toast.LENGTH_SHORT).show();
                txt_account.setFocusable(true); // 如果用户名为空，则获得焦点
                txt_account.requestFocus();
                return;
            }
            loadCaptcha(account);
        } else if (id == R.id.tv_backup) {
            // Unticking backup also unticks auto, and ticking auto also ticks backup, so these
            // clicks never leave auto selected without backup.
            if (tv_backup.isSelected()) {
                tv_backup.setSelected(false);
                tv_auto.setSelected(false);
            } else {
                tv_backup.setSelected(true);
            }
        } else if (id == R.id.tv_auto) {
            if (tv_auto.isSelected()) {
                tv_auto.setSelected(false);
            } else {
                tv_backup.setSelected(true);
                tv_auto.setSelected(true);
            }
        } else if (id == R.id.btn_login) {
            login();
        } else if (id == R.id.btn_reg) {
            // With the trial-phone setting the user goes to phone registration; otherwise the
            // server creates a trial account through register.
            if (SettingsUtils.isTrailPhone(getApplicationContext())) {
                startActivity(new Intent(getApplicationContext(), RegisterPhoneActivity.class));
            } else {
                register();
            }
        } else if (id == R.id.tv_setting) {
            startActivity(new Intent(getApplicationContext(), ServerSettingActivity.class));
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only Done is consumed. Returning false for other actions leaves them to the default
        // handling.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            InputMethod.hide(txt_password, this);
            login();
            return true;
        }
        return false;
    }

    @Override
    protected ReceiveInfo onReceiveInfo() {
        // Subscribes to the authorize-login broadcast; onReceive matches on the same filter
        // string.
        return ReceiveInfo.get(new String[]{"com.bradarel.broadcast.authorize.login"});
    }

    @Override
    protected void onReceive(Intent intent, String filter) {
        if ("com.bradarel.broadcast.authorize.login".equals(filter)) {
            String type = intent.getStringExtra("data_type");
            String code = intent.getStringExtra("data_code");
            // Both the type and the code must be present. The new listener shows its loading
            // dialog as soon as it is built, before the login request starts.
            if (!TokenUtils.isEmpty(type) && !TokenUtils.isEmpty(code)) {
                KeepAliveLogin.newInstance(getApplicationContext()).setOnLoginListener(new OnAuthorizedLoginListener(code))
                        .login(type, code, KeepAliveLogin.SSOLogin.type_authorized_code);
            }
        }
    }

    /**
     * id is 1-based, and slots past the list size are hidden. The entry's type is used in a string
     * switch, and a switch on a null String throws NullPointerException.
     */
    private void initOAuthView(int id, ImageView view, ArrayList<Settings.AuthorizedLogin> authorizedLoginArray) {
        if (id > authorizedLoginArray.size()) {
            view.setVisibility(View.GONE);
            return;
        }
        Settings.AuthorizedLogin authorizedLogin = authorizedLoginArray.get(id - 1);

        String type = authorizedLogin.type;
        String defaultAddress = authorizedLogin.default_address;
        String callbackInterface = authorizedLogin.url;
        boolean useWeb = authorizedLogin.use_web;

        switch (type) {
        case "qq":
            view.setImageResource(R.drawable.icon_login_qq);
            break;
        case "wechat":
            view.setImageResource(R.drawable.icon_login_wechat);
            break;
        case "dingtalk":
            view.setImageResource(R.drawable.icon_login_ding);
            break;
        case "feishu":
            view.setImageResource(R.drawable.icon_login_fei_shu);
            break;
        case "wechat_work":
            view.setImageResource(R.drawable.icon_login_wechat_work);
            break;
        // Unknown types get the generic web icon. What a click does is still decided by use_web
        // and the type in OnThirdPartClickListener.
        default:
            view.setImageResource(R.drawable.icon_login_web);
        }
        // default_address becomes the base URI and url the path, which getOAuthUrl joins when
        // use_web is set.
        view.setOnClickListener(new OnThirdPartClickListener(type, defaultAddress, callbackInterface, useWeb));
        view.setVisibility(View.VISIBLE);
    }

    /**
     * True only when OAuth login is enabled and its URL is non-empty; onCreate checks this before
     * anything else.
     */
    private boolean isOAuthAutoLogin() {
        boolean enableOAuthLogin = SettingsUtils.isOAuthLogin(getApplicationContext());
        String oAuthLoginUrl = SettingsUtils.getOAuthLoginUrl(getApplicationContext());
        return enableOAuthLogin && TokenUtils.isNotEmpty(oAuthLoginUrl);
    }

    /**
     * 微信Api.
     */
    private IWXAPI mWechatApi;

    /**
     * 企业版微信Api.
     */
    private IWWAPI mWechatWorkApi;

    /**
     * 钉钉Api.
     */
    private IDDShareApi mDingTalkApi;

    /**
     * 加载验证码.
     */
    private void loadCaptcha() {
        // The service is built for the stored connect code. When create returns null, nothing is
        // requested and the current image stays.
        LoginWebService service = Retrofit.create(Preferences.Connect.code(getApplicationContext()), LoginWebService.class,
                getApplicationContext());
        if (service == null) {
            return;
        }
        service.getCaptcha(150, 60).enqueue(new StringCallback() {
            @Override
            protected void onResponse(String response) {
                // Responses that fail Json.check, or whose result is anything but -1, are ignored,
                // leaving the previous image and token in place.
                if (!Json.check(response)) {
                    return;
                }
                CaptchaBiz biz = Json.fromJson(response, CaptchaBiz.class);
                if (biz.result != -1) {
                    return;
                }
                // The returned image is decoded by BitmapUtils, and its token is kept for the next
                // login.
                iv_captcha_image.setImageBitmap(BitmapUtils.toBitmap(biz.data.codeImage));
                mCaptchaToken = biz.data.codeToken;
            }

            @Override
            protected void onFailure() {
            }
        });
    }

    /**
     * 加载短信验证码.
     */
    private void loadCaptcha(String account) {
        LoginWebService service = Retrofit.create(Preferences.Connect.code(getApplicationContext()), LoginWebService.class,
                getApplicationContext());
        if (service == null) {
            return;
        }
        // The button is locked and the 60 s timer starts before the request is sent, so the lock
        // holds even when the request fails.
        tv_captcha_sms_refresh.setEnabled(false);
        mSmsTimer.start();

        CaptchaSmsParamInfo info = new CaptchaSmsParamInfo();
        info.userName = account;

        service.getSmsCaptcha(Retrofit.body(info)).enqueue(new StringCallback() {
            @Override
            protected void onResponse(String response) {
                if (!Json.check(response)) {
                    return;
                }
                CaptchaBiz biz = Json.fromJson(response, CaptchaBiz.class);
                // Result -3 shows a dialog. Any other result except -1 is dropped silently.
                if (biz.result == -3) {
                    PositiveDialog dialog = new PositiveDialog(LoginActivity.this);
                    dialog.setMessage(R.string.toast_login_captcha_sms_unknown);
                    dialog.show();
                    return;
                }
                if (biz.result != -1) {
                    return;
                }
                // Replaces any token from an image captcha. The toast shows the phone value sent
                // back by the server.
                mCaptchaToken = biz.data.codeToken;
                String content = getString(R.string.toast_login_captcha_sms_success, biz.data.phone);
                Toast.makeText(getApplicationContext(), content, Toast.LENGTH_LONG).show();
            }

            @Override
            protected void onFailure() {
            }
        });
    }

    /**
     * 注册试用用户.
     */
    private void register() {
        LoginWebService service = Retrofit.create(Preferences.Connect.code(getApplicationContext()), LoginWebService.class,
                getApplicationContext());
        if (service == null) {
            return;
        }
        service.createTrailUser(2).enqueue(new StringCallback() {
            @Override
            protected void onResponse(String response) {
                // Any unparsable response, missing result or result other than -1 goes to
                // onFailure, which shows the registration-failed toast.
                if (!Json.check(response)) {
                    onFailure();
                    return;
                } else {
                    RegisterBiz biz = Json.fromJson(response, RegisterBiz.class);
                    if (biz.getResult() == null || biz.getResult().getResult() != -1) {
                        onFailure();
                        return;
                    }

                    RegisterBiz.Register info = biz.getInfo();
                    String account = info.getAccount(); // 账号
                    String password = info.getPassword(); // 密码
                    // Days left are (end − now) divided by 86 400 000 ms per day, rounded. An end
                    // 7.4 days ahead gives 639 360 000 / 86 400 000 = 7.4, shown as 7; 7.5 days
                    // would show as 8. A past end gives a negative number.
                    String expiredDays = String.valueOf(Math.round(((double) info.getEndTime() - System.currentTimeMillis()) / 86400000L));
                    String expiredDate = TimeUtils.formatYearDay(new Date(info.getEndTime()));
                    String surplusTime = getString(R.string.register_expiration_day, expiredDays, expiredDate);

                    // The result screen gets the generated credentials and the expiry text; this
                    // screen is not finished.
                    Intent intent = new Intent(getApplicationContext(), RegisterResultActivity.class);
                    intent.putExtra("data_account", account);
                    intent.putExtra("data_password", password);
                    intent.putExtra("data_time", surplusTime);
                    startActivity(intent);
                }
            }

            @Override
            protected void onFailure() {
                Toast.makeText(LoginActivity.this, R.string.register_fail, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * 登录.
     */
    private void login() {
        // The account and captcha fields are trimmed but the password is not, so leading or
        // trailing spaces count as part of it.
        String account = txt_account.getText().toString().trim();
        String password = txt_password.getText().toString();
        String captcha = txt_captcha.getText().toString().trim();
        String captchaSms = txt_captcha_sms.getText().toString().trim();

        // Checks run in order, and the first empty field gets a toast and focus, then the method
        // returns without sending anything.
        if (TokenUtils.isEmpty(account)) {
            Toast.makeText(this, R.string.toast_login_account_null, Toast.LENGTH_SHORT).show();
            txt_account.setFocusable(true);
            txt_account.requestFocus();
            return;
        }
        if (TokenUtils.isEmpty(password)) {
            Toast.makeText(this, R.string.toast_login_password_null, Toast.LENGTH_SHORT).show();
            txt_password.setFocusable(true);
            txt_password.requestFocus();
            return;
        }
        if (mEnableCaptcha && TokenUtils.isEmpty(captcha)) {
            Toast.makeText(this, R.string.toast_login_captcha_null, Toast.LENGTH_SHORT).show();
            txt_captcha.setFocusable(true);
            txt_captcha.requestFocus();
            return;
        }
        // Mirrors the visibility rule in onCreate: the SMS code is required only when the image
        // captcha is off.
        if (!mEnableCaptcha && mEnableSmsCaptcha && TokenUtils.isEmpty(captchaSms)) {
            Toast.makeText(this, R.string.toast_login_captcha_sms_null, Toast.LENGTH_SHORT).show();
            txt_captcha_sms.setFocusable(true);
            txt_captcha_sms.requestFocus();
            return;
        }
        // 取消通知
        NotificationUtils.cancel(getApplicationContext(), 10001);
        // The login overload follows the same captcha precedence. mCaptchaToken may be null if no
        // captcha has loaded yet.
        if (mEnableCaptcha) {
            KeepAliveLogin.newInstance(getApplicationContext()).setOnLoginListener(new OnLoginListener(account, password))
                    .login(account, password, mCaptchaToken, captcha, KeepAliveLogin.Captcha.image);
        } else if (mEnableSmsCaptcha) {
            KeepAliveLogin.newInstance(getApplicationContext()).setOnLoginListener(new OnLoginListener(account, password))
                    .login(account, password, mCaptchaToken, captchaSms, KeepAliveLogin.Captcha.sms);
        } else {
            KeepAliveLogin.newInstance(getApplicationContext()).setOnLoginListener(new OnLoginListener(account, password))
                    .login(account, password);
        }
    }

    /**
     * 普通登录回调.
     */
    private final class OnLoginListener implements KeepAliveLogin.OnLoginListener {
        /**
         * Handles the result of an account and password login. The credentials are captured at
         * submit time, so onResult saves and forwards exactly what was sent, not what the fields
         * hold later.
         */
        private final String account;

        private final String password;

        private final LoadDialog mDialog;

        OnLoginListener(String account, String password) {
            this.account = account;
            this.password = password;
            // The loading dialog is shown as soon as the listener is constructed, which happens
            // before login is called, and onLogin dismisses it.
            mDialog = new LoadDialog(LoginActivity.this);
            mDialog.setText(R.string.dialog_msg_login_ing);
            mDialog.show();
        }

        @Override
        public void onLogin(KeepAliveLogin.Result result) {
            mDialog.dismiss();
            onResult(result, account, password);
        }

        private void onResult(KeepAliveLogin.Result result, String account, String password) {
            // 登录成功
            if (result.result == -1) {
                // Saves the current backup and auto toggles along with the credentials before
                // deciding where to go next.
                Preferences.Auth.setLoginStatus(
                        new LoginStatus(tv_backup.isSelected(), tv_auto.isSelected(), account, password),
                        getApplicationContext());
                ClouDoc.signIn(getApplicationContext(), account, password, tv_backup.isSelected(), tv_auto.isSelected());
                Intent intent = getIntent();
                // In return-result mode the caller gets RESULT_OK and this screen closes with no
                // animation.
                if (intent.getBooleanExtra(data_result, false)) {
                    Toast.makeText(LoginActivity.this, R.string.toast_login_msg_success, Toast.LENGTH_SHORT).show();
                    Intent data = new Intent();
                    data.putExtra(LoginActivity.data_result, true);
                    setResult(Activity.RESULT_OK);
                    finish();
                    overridePendingTransition(0, 0);
                    return;
                }
                // A non-zero deficient value disables the fields and opens UserSettingActivity
                // with it and any non-null identity, mail or mobile, then finishes. Otherwise the
                // main activity is started and this screen is not finished here.
                if (result.deficient != 0) {
                    txt_account.setEnabled(false);
                    txt_password.setEnabled(false);
                    String identity = result.identity;
                    String mail = result.mail;
                    String mobile = result.mobile;
                    Intent settings = new Intent(getApplicationContext(), UserSettingActivity.class);
                    settings.putExtra("data_deficient", result.deficient);
                    if (identity != null) {
                        settings.putExtra("data_identity", identity);
                    }
                    if (mail != null) {
                        settings.putExtra("data_mail", mail);
                    }
                    if (mobile != null) {
                        settings.putExtra("data_mobile", mobile);
                    }
                    startActivity(settings);
                    finish();
                } else {
                    ActivityUtils.startMainActivity(LoginActivity.this);
                }
                return;
            }
            // Result -139 hands the credentials to LoginEntrustActivity and closes this screen.
            if (result.result == -139) {
                Intent intent = new Intent(getApplicationContext(), LoginEntrustActivity.class);
                intent.putExtra("data_account", account);
                intent.putExtra("data_password", password);
                startActivity(intent);
                finish();
                return;
            }
            // Results -80 and -48 open PasswordActivity in mode 1 or 2 for a result, with request
            // code 80 or 48. This screen stays open, and onActivityResult clears the password on
            // success.
            if (result.result == -80) {
                Intent intent = new Intent(getApplicationContext(), PasswordActivity.class);
                intent.putExtra("data_account", account);
                intent.putExtra("data_mode", 1);
                startActivityForResult(intent, Math.abs(-80));
                return;
            }
            if (result.result == -48) {
                Intent intent = new Intent(getApplicationContext(), PasswordActivity.class);
                intent.putExtra("data_account", account);
                intent.putExtra("data_mode", 2);
                startActivityForResult(intent, Math.abs(-48));
                return;
            }
            // Every other result shows KeepAliveLogin's toast for the code. Result -50 also clears
            // the fields and both toggles.
            KeepAliveLogin.showToast(LoginActivity.this, result.result);
            // 清空账户、密码和选项
            if (result.result == -50) {
                txt_account.setText(null);
                txt_password.setText(null);
                tv_backup.setSelected(false);
                tv_auto.setSelected(false);
            }
            // 重置验证码
            if (mEnableCaptcha) {
                // A new captcha image is requested after every failed attempt that reaches this
                // point.
                loadCaptcha();
            }
        }
    }

    /**
     * 授权码登录回调.
     */
    private final class OnAuthorizedLoginListener implements KeepAliveLogin.OnLoginListener {
        /**
         * Handles the result of a login by authorization code. It shows its own loading dialog
         * from construction until onLogin.
         */
        private final LoadDialog mDialog;

        private final String mAuthorizedCode;

        OnAuthorizedLoginListener(String code) {
            mAuthorizedCode = code;
            mDialog = new LoadDialog(LoginActivity.this);
            mDialog.setText(R.string.dialog_msg_login_ing);
            mDialog.show();
        }

        @Override
        public void onLogin(KeepAliveLogin.Result result) {
            mDialog.dismiss();
            if (result.result == -1) {
                // Backup and auto are always saved as false, with the account from the result and
                // the authorization code in the password slot. Unlike OnLoginListener, there is no
                // signIn call and no deficient, -139, -80 or -48 branch.
                Preferences.Auth.setLoginStatus(new LoginStatus(false, false, result.account, mAuthorizedCode),
                        getApplicationContext());
                Intent intent = getIntent();
                if (intent.getBooleanExtra(data_result, false)) {
                    Toast.makeText(LoginActivity.this, R.string.toast_login_msg_success, Toast.LENGTH_SHORT).show();
                    Intent data = new Intent();
                    data.putExtra(LoginActivity.data_result, true);
                    setResult(Activity.RESULT_OK);
                    finish();
                    overridePendingTransition(0, 0);
                    return;
                }
                ActivityUtils.startMainActivity(LoginActivity.this);
                return;
            }
            KeepAliveLogin.showToast(LoginActivity.this, result.result);
        }
    }

    /**
     * 第三方登录点击事件.
     */
    private final class OnThirdPartClickListener implements View.OnClickListener {
        /**
         * One listener per third-party button. mWeb chooses between the web page and the native
         * SDK for mOAuthType.
         */
        private final boolean mWeb;

        private final String mOAuthType, mBaseUri, mPathUri;

        OnThirdPartClickListener(String oAuthType, String baseUri, String pathUri, boolean useWeb) {
            mOAuthType = oAuthType;
            mBaseUri = baseUri;
            mPathUri = pathUri;
            mWeb = useWeb;
        }

        @Override
        public void onClick(View v) {
            // Web mode opens LoginOAuthActivity with the URL built by getOAuthUrl and finishes
            // this screen.
            if (mWeb) {
                String oAuthUrl = getOAuthUrl();
                Intent intent = new Intent(getApplicationContext(), LoginOAuthActivity.class);
                intent.putExtra("data_url", oAuthUrl);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            } else {
                if ("wechat_work".equals(mOAuthType)) {
                    // Every native branch first checks, by package name, that the app is
                    // installed, and shows a type-specific toast when it is not.
                    if (AppUtils.isInstalled(getApplicationContext(), "com.tencent.wework")) {
                        String sch = SettingsUtils.getWechatWorkSchema(getApplicationContext());
                        String appId = SettingsUtils.getWechatWorkAppId(getApplicationContext());
                        String agentId = SettingsUtils.getWechatWorkAgentId(getApplicationContext());
                        WWAuthMessage.Req req = new WWAuthMessage.Req();
                        req.sch = sch;
                        req.appId = appId;
                        req.agentId = agentId;
                        // Each native request uses the package name as its state.
                        req.state = getPackageName();
                        mWechatWorkApi.sendMessage(req, message -> {
                            // 授权响应只记录错误码，授权码不写入日志
                            Logger.e(TAG, message instanceof WWAuthMessage.Resp
                                    ? "errCode=" + ((WWAuthMessage.Resp) message).errCode : Json.toJson(message));
                            // Only a Resp with errCode 0 continues; its code goes into
                            // authorized-code login with type "wechat_work". Other responses are
                            // only logged.
                            if (message instanceof WWAuthMessage.Resp) {
                                WWAuthMessage.Resp response = (WWAuthMessage.Resp) message;
                                if (response.errCode == 0) {
                                    String code = response.code;
                                    KeepAliveLogin.newInstance(getApplicationContext()).setOnLoginListener(new OnAuthorizedLoginListener(code))
                                            .login("wechat_work", code, KeepAliveLogin.SSOLogin.type_authorized_code);
                                }
                            }
                        });
                    } else {
                        Toast.makeText(getApplicationContext(), R.string.login_sdk_message_uninstall_wechat_work, Toast.LENGTH_SHORT).show();
                    }
                } else if ("wechat".equals(mOAuthType)) {
                    if (AppUtils.isInstalled(getApplicationContext(), "com.tencent.mm")) {
                        SendAuth.Req req = new SendAuth.Req();
                        req.scope = "snsapi_userinfo";
                        req.state = getPackageName();
                        // Only the request is sent here; this listener registers no callback and
                        // does nothing further with the result.
                        mWechatApi.sendReq(req);
                    } else {
                        Toast.makeText(getApplicationContext(), R.string.login_sdk_message_uninstall_wechat, Toast.LENGTH_SHORT).show();
                    }
                } else if ("dingtalk".equals(mOAuthType)) {
                    if (AppUtils.isInstalled(getApplicationContext(), "com.alibaba.android.rimet")) {
                        com.android.dingtalk.share.ddsharemodule.message.SendAuth.Req req = new com.android.dingtalk.share.ddsharemodule.message.SendAuth.Req();
                        req.scope = "sns_login";
                        req.state = getPackageName();
                        // When the request needs a newer API level than the installed app
                        // supports, the same toast as for a missing app is shown.
                        if (req.getSupportVersion() > mDingTalkApi.getDDSupportAPI()) {
                            Toast.makeText(getApplicationContext(), R.string.login_sdk_message_uninstall_ding_talk, Toast.LENGTH_SHORT).show();
                        } else {
                            mDingTalkApi.sendReq(req);
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), R.string.login_sdk_message_uninstall_ding_talk, Toast.LENGTH_SHORT).show();
                    }
                } else if ("feishu".equals(mOAuthType)) {
                    if (AppUtils.isInstalled(getApplicationContext(), "com.ss.android.lark")) {
                        String appId = SettingsUtils.getFeiShuAppId(getApplicationContext());
                        // The device id is the serial number from AppUtils, and the scopes are
                        // fixed to the two read-only contact scopes below.
                        String deviceId = AppUtils.getSerialNumber();
                        ArrayList<String> scopeList = new ArrayList<>();
                        scopeList.add("contact:user.employee_id:readonly");
                        scopeList.add("contact:user.id:readonly");
                        LarkSSO.Builder builder = new LarkSSO.Builder()
                                .setAppId(appId)
                                .setServer("Feishu")
                                .setChallengeMode(true)
                                .setDeviceId(deviceId)
                                .setScopeList(scopeList)
                                .setContext(LoginActivity.this);
                        // On success the returned code goes into authorized-code login with type
                        // "feishu"; on error a generic failure toast is shown.
                        LarkSSO.inst().startSSOVerify(builder, new IGetDataCallback() {
                            @Override
                            public void onSuccess(CallBackData callBackData) {
                                String code = callBackData.code;
                                KeepAliveLogin.newInstance(getApplicationContext()).setOnLoginListener(new OnAuthorizedLoginListener(code))
                                        .login("feishu", code, KeepAliveLogin.SSOLogin.type_authorized_code);
                            }

                            @Override
                            public void onError(CallBackData callBackData) {
                                Toast.makeText(getApplicationContext(), R.string.login_sdk_message_failed, Toast.LENGTH_SHORT).show();
                            }
                        });
                    } else {
                        Toast.makeText(getApplicationContext(), R.string.login_sdk_message_uninstall_fei_shu, Toast.LENGTH_SHORT).show();
                    }
                } else if ("qq".equals(mOAuthType)) {
                    if (AppUtils.isInstalled(getApplicationContext(), "com.tencent.mobileqq")) {
                        // When the app is installed, this branch only logs; no login is attempted.
                        Logger.d(TAG, "the current version not support qq authorize");
                    } else {
                        Toast.makeText(getApplicationContext(), R.string.login_sdk_message_uninstall_qq, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }

        /**
         * Joins the base and the path with a single slash, dropping one trailing slash from the
         * base and adding one when the path lacks a leading slash, then appends the type as a
         * query. For example, base "a/", path "b" and type "c" give "a/b?oauthType=c".
         */
        private String getOAuthUrl() {
            final String oAuthTypeKey = "oauthType=";
            StringBuilder url = new StringBuilder(mBaseUri);
            if (mBaseUri.endsWith("/")) {
                url.deleteCharAt(mBaseUri.length() - 1);
            }
            if (mPathUri.startsWith("/")) {
                url.append(mPathUri);
            } else {
                url.append("/").append(mPathUri);
            }
            url.append("?").append(oAuthTypeKey).append(mOAuthType);
            return url.toString();
        }
    }
}
