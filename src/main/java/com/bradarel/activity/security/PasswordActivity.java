/*
 * Provides a password-change screen for the account named in the launching intent. The intent's
 * mode value decides whether a warning banner appears and what happens after a successful change.
 * Clicking reset checks the three fields locally, then sends old and new passwords through the
 * user web service. The reply code is mapped to field resets and toasts, and the password-rules
 * code starts a second request for the password config so the toast can show the required length.
 * On success, force and illegal modes hand the new password back to the caller as the activity
 * result, while normal mode runs the KeepAliveLogin.Out reset_account action.
 */
package com.bradarel.activity.security;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bradarel.R;
import com.bradarel.activity.AppCompatActivity;
import com.bradarel.activity.utils.InputMethod;
import com.bradarel.app.Preferences;
import com.bradarel.core.http.Json;
import com.bradarel.core.http.KeepAliveLogin;
import com.bradarel.core.http.api.LoginWebService;
import com.bradarel.core.http.api.UserWebService;
import com.bradarel.core.http.retrofit.Retrofit;
import com.bradarel.core.http.retrofit.StringCallback;
import com.bradarel.model.PasswordConfigBizResult;
import com.bradarel.model.ResultToObject;
import com.bradarel.model.param.PasswordParamInfo;

/**
 * Acts as its own click listener, so onClick dispatches on view id for the back arrow, the two
 * visibility toggles and the reset button.
 */
public class PasswordActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Intent extra keys shared with callers: the account comes in, the mode comes in, and
     * data_password goes out on the result intent.
     */
    public static final String data_account = "data_account";
    public static final String data_password = "data_password";
    public static final String data_mode = "data_mode";//登录状态

    /*
     *普通状态
     */
    public static final int mode_normal = 0;

    /*
     *强制修改密码
     */
    public static final int mode_force = 1;

    /*
     *非法密码
     */
    public static final int mode_illegal = 2;

    private EditText txt_password_old;
    private EditText txt_password_1;
    private ImageView iv_password_1;
    private EditText txt_password_2;
    private ImageView iv_password_2;
    /**
     * Read once in onCreate and used twice: to pick the banner text and, in onResult, to choose
     * between returning a result and the reset_account action.
     */
    private int mode;
    private String mAccount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password);
        findViewById(R.id.iv_back).setOnClickListener(this);
        TextView accountText = (TextView) findViewById(R.id.tv_password_account);

        Intent intent = getIntent();
        mAccount = intent.getStringExtra(data_account);
        // A missing extra falls back to mode_normal, which shows no banner and takes the
        // reset_account path after success.
        mode = intent.getIntExtra(data_mode, mode_normal);
        accountText.setText(mAccount);
        // The banner layout is shown only for the force and illegal modes; any other value leaves
        // it as the layout defines it.
        if (mode == mode_force) {
            ((TextView) findViewById(R.id.tv_message)).setText(R.string.login_password_message);
            findViewById(R.id.layout_message).setVisibility(View.VISIBLE);
        }

        if (mode == mode_illegal) {
            ((TextView) findViewById(R.id.tv_message)).setText(R.string.login_password_message_illegal);
            findViewById(R.id.layout_message).setVisibility(View.VISIBLE);
        }
        txt_password_old = (EditText) findViewById(R.id.txt_password_old);
        txt_password_1 = (EditText) findViewById(R.id.txt_password_1);
        iv_password_1 = (ImageView) findViewById(R.id.iv_password_1);
        txt_password_2 = (EditText) findViewById(R.id.txt_password_2);
        iv_password_2 = (ImageView) findViewById(R.id.iv_password_2);
        iv_password_1.setOnClickListener(this);
        iv_password_2.setOnClickListener(this);
        // both new-password fields start hidden
        iv_password_1.setSelected(false);
        iv_password_1.setImageResource(R.drawable.icon_password_gone);
        txt_password_1.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        iv_password_2.setSelected(false);
        iv_password_2.setImageResource(R.drawable.icon_password_gone);
        txt_password_2.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        findViewById(R.id.btn_password_reset).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if(id == R.id.iv_back) {
            finish();
        } else if(id == R.id.iv_password_1) {
            // A selected icon means the text is visible, so this branch hides it again. Changing
            // the input type can move the cursor, so setSelection puts it back at the end of the
            // text.
            if (iv_password_1.isSelected()) {
                iv_password_1.setSelected(false);
                iv_password_1.setImageResource(R.drawable.icon_password_gone);
                txt_password_1.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                txt_password_1.setSelection(txt_password_1.length());
            } else {
                iv_password_1.setSelected(true);
                iv_password_1.setImageResource(R.drawable.icon_password_visible);
                txt_password_1.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                txt_password_1.setSelection(txt_password_1.length());
            }
        } else if(id == R.id.iv_password_2) {
            if (iv_password_2.isSelected()) {
                iv_password_2.setSelected(false);
                iv_password_2.setImageResource(R.drawable.icon_password_gone);
                txt_password_2.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                txt_password_2.setSelection(txt_password_2.length());
            } else {
                iv_password_2.setSelected(true);
                iv_password_2.setImageResource(R.drawable.icon_password_visible);
                txt_password_2.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                txt_password_2.setSelection(txt_password_2.length());
            }
        } else if(id == R.id.btn_password_reset) {
            // All three values are trimmed before any check, so "  abc " and "abc" count as the
            // same password here and when sent.
            InputMethod.hide(txt_password_2, this);
            String oldPassword = txt_password_old.getText().toString().trim();
            String newPassword = txt_password_1.getText().toString().trim();
            String repeatNewPassword = txt_password_2.getText().toString().trim();
            // The checks run in field order, so the first empty field gets focus and its own
            // toast, and nothing later is checked.
            if (TextUtils.isEmpty(oldPassword)) {
                txt_password_old.requestFocus();
                Toast.makeText(this, R.string.toast_login_msg_password_old_empty, Toast.LENGTH_SHORT).show();
                return;
            }

            if (TextUtils.isEmpty(newPassword)) {
                txt_password_1.requestFocus();
                Toast.makeText(this, R.string.toast_login_msg_password_reset_empty, Toast.LENGTH_SHORT).show();
                return;
            }

            if (TextUtils.isEmpty(repeatNewPassword)) {
                txt_password_2.requestFocus();
                Toast.makeText(this, R.string.toast_login_msg_password_reset_2_empty, Toast.LENGTH_SHORT).show();
                return;
            }

            // A mismatch clears only the repeat field and keeps the first new password for
            // retyping.
            if (!newPassword.equals(repeatNewPassword)) {
                txt_password_2.setText(null);
                txt_password_2.requestFocus();
                Toast.makeText(this, R.string.toast_login_msg_password_equal_reset, Toast.LENGTH_SHORT).show();
                return;
            }

            // Example: old "abc1" with new "abc1" passes the match check but stops here, clearing
            // both new fields before any request is made.
            if (newPassword.equals(oldPassword)) {
                txt_password_1.setText(null);
                txt_password_2.setText(null);
                txt_password_2.requestFocus();
                Toast.makeText(this, R.string.toast_login_msg_password_equal_password, Toast.LENGTH_SHORT).show();
                return;
            }

            modify(oldPassword, newPassword);
        }
    }

    /**
     * Builds a PasswordParamInfo from the stored account and the trimmed passwords, then posts it
     * through the UserWebService created for the saved connect code.
     */
    private void modify(String pwOld, final String pwNew) {

        UserWebService service = Retrofit.create(
                Preferences.Connect.code(getApplicationContext()),
                UserWebService.class, getApplicationContext());

        // With no service, the fail toast is shown and no request is made.
        if (service == null) {
            Toast.makeText(this, R.string.toast_modify_fail, Toast.LENGTH_SHORT).show();
            return;
        }

        PasswordParamInfo paramInfo = new PasswordParamInfo();
        paramInfo.setAccount(mAccount);
        paramInfo.setOldPassword(pwOld);
        paramInfo.setNewPassword(pwNew);

        service.modifyPassword(Retrofit.body(paramInfo)).enqueue(new StringCallback() {
            @Override
            protected void onResponse(String response) {
                // A response that fails Json.check is handled the same way as a transport failure.
                if (!Json.check(response)) {
                    onFailure();
                    return;
                }

                ResultToObject resultObj = Json.fromJson(response, ResultToObject.class);

                // wrong old password
                if (resultObj.getResult() == -21) {
                    txt_password_old.setText(null);
                    txt_password_old.requestFocus();
                    Toast.makeText(PasswordActivity.this, R.string.toast_login_msg_password_old_error, Toast.LENGTH_SHORT).show();
                    return;
                }

                // new password equals old password
                if (resultObj.getResult() == -77) {
                    txt_password_1.setText(null);
                    txt_password_2.setText(null);
                    txt_password_2.requestFocus();
                    Toast.makeText(PasswordActivity.this, R.string.toast_login_msg_password_equal_password, Toast.LENGTH_SHORT).show();
                    return;
                }

                // new password equals account
                if (resultObj.getResult() == -78) {
                    txt_password_1.setText(null);
                    txt_password_2.setText(null);
                    txt_password_2.requestFocus();
                    Toast.makeText(PasswordActivity.this, R.string.toast_login_msg_password_equal_account, Toast.LENGTH_SHORT).show();
                    return;
                }

                // new password does not meet the password rules
                if (resultObj.getResult() == -48) {
                    txt_password_1.setText(null);
                    txt_password_2.setText(null);
                    txt_password_2.requestFocus();
                    PasswordActivity.this.illegalToast();
                    return;
                }

                // The specific codes above are checked first, so this branch catches every other
                // code except -1. Only -1 counts as success, and any other code clears all three
                // fields and puts focus back on the old-password field.
                if (resultObj.getResult() != -1) {
                    txt_password_old.setText(null);
                    txt_password_1.setText(null);
                    txt_password_2.setText(null);
                    txt_password_old.requestFocus();
                    Toast.makeText(PasswordActivity.this, R.string.toast_modify_fail, Toast.LENGTH_SHORT).show();
                    return;
                }

                Toast.makeText(PasswordActivity.this, R.string.toast_modify_success, Toast.LENGTH_SHORT).show();
                // The fields are not cleared on success, so onResult can still read the new
                // password from the first field.
                PasswordActivity.this.onResult();
            }

            @Override
            protected void onFailure() {
                Toast.makeText(PasswordActivity.this, R.string.toast_modify_fail, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Fetches the password config only to build the rules toast for code -48.
     */
    private void illegalToast() {
        LoginWebService service = Retrofit.create(
                Preferences.Connect.code(getApplicationContext()),
                LoginWebService.class, getApplicationContext());

        // With no service, no toast is shown at all.
        if (service == null) {
            return;
        }

        service.getModifyPwdConfigInfo().enqueue(new StringCallback() {
            @Override
            protected void onResponse(String response) {
                if (Json.check(response)) {
                    PasswordConfigBizResult result = Json.fromJson(response,
                            PasswordConfigBizResult.class);
                    // A result other than -1 goes through onFailure, which shows the default rules
                    // message without a length.
                    if (result.result != -1) {
                        onFailure();
                        return;
                    }
                    // The config's pwdLength is formatted into the rules string.
                    String message = PasswordActivity.this.getString(R.string.toast_login_msg_password_illegal,
                            result.data.pwdLength);
                    Toast.makeText(PasswordActivity.this, message, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            protected void onFailure() {
                Toast.makeText(PasswordActivity.this,
                        R.string.toast_login_msg_password_illegal_default,
                        Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void onResult() {
        // Both force and illegal modes return the new password to the caller instead of running
        // the reset_account action.
        if (mode == mode_force || mode == mode_illegal) {
            String password = txt_password_1.getText().toString().trim();
            // The launching intent is reused as the result intent, so the caller gets back its
            // original extras plus data_password.
            Intent intent = getIntent();
            intent.putExtra(data_password, password);
            setResult(Activity.RESULT_OK, intent);
            finish();
            return;
        }
        // Normal mode does not call finish here; it runs the KeepAliveLogin.Out action with the
        // reset_account model.
        KeepAliveLogin.Out.newInstance(this).execute(KeepAliveLogin.Out.Model.reset_account);
    }
}
