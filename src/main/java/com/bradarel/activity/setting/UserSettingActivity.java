/*
 * Collects the mail address, mobile number and identity number that the caller marks as missing
 * and sends them to the user web service. onCreate reads a bit mask from the intent to decide
 * which of the three rows are shown and fills the fields from intent extras. The save button stays
 * disabled until afterTextChanged finds every shown field non-empty. save sends the three trimmed
 * values, and the reply either opens the main screen, re-enables saving after a failure, or clears
 * and refocuses each field the server rejected while queuing one toast per problem. The back icon
 * and the back key both go to LoginActivity.
 */
package com.bradarel.activity.setting;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.bradarel.R;
import com.bradarel.activity.AppCompatActivity;
import com.bradarel.activity.LoginActivity;
import com.bradarel.activity.utils.ActivityUtils;
import com.bradarel.activity.utils.InputMethod;
import com.bradarel.app.Preferences;
import com.bradarel.core.http.Json;
import com.bradarel.core.http.api.UserWebService;
import com.bradarel.core.http.retrofit.Retrofit;
import com.bradarel.core.http.retrofit.StringCallback;
import com.bradarel.model.UserSetting;
import com.bradarel.model.param.ModifyUserParamInfo;

import java.util.ArrayList;

public class UserSettingActivity extends AppCompatActivity implements View.OnClickListener, TextWatcher {
	/**
	 * Intent extra keys: data_deficient carries the bit mask of rows to show, and the other three
	 * carry the starting text for the matching fields.
	 */
	public static final String data_deficient = "data_deficient";
	public static final String data_identity = "data_identity";
	public static final String data_mail = "data_mail";
	public static final String data_mobile = "data_mobile";
	
	private RelativeLayout layout_id_cart, layout_mail, layout_mobile;
	private EditText txt_id_cart, txt_mobile, txt_mail;
	private Button btn_save;
	
	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_user);
		findViewById(R.id.iv_back).setOnClickListener(this);
		
		layout_mail   = findViewById(R.id.layout_mail);
		txt_mail      = findViewById(R.id.txt_mail);
		txt_mail.addTextChangedListener(this);
		
		layout_mobile = findViewById(R.id.layout_mobile);
		txt_mobile    = findViewById(R.id.txt_mobile);
		txt_mobile.addTextChangedListener(this);
		// The raw input type asks for a number keypad for this field.
		txt_mobile.setRawInputType(InputType.TYPE_CLASS_NUMBER);
		
		layout_id_cart = findViewById(R.id.layout_id_cart);
		txt_id_cart    = findViewById(R.id.txt_id_cart);
		txt_id_cart.addTextChangedListener(this);
		txt_id_cart.setRawInputType(InputType.TYPE_CLASS_NUMBER);
		
		btn_save = findViewById(R.id.btn_save);
		// Starts disabled until afterTextChanged sees every visible field filled.
		btn_save.setEnabled(false);
		btn_save.setOnClickListener(this);
		
		int deficient = getIntent().getIntExtra(data_deficient, 0);    // 数据不完善
		// Bit 0x02 shows the mail row, 0x04 the mobile row and 0x01 the identity row, so a mask of
		// 6 shows mail and mobile and hides identity. A missing extra defaults to 0, which hides
		// all three.
		layout_mail.setVisibility((deficient & 0x02) == 0x02 ? View.VISIBLE : View.GONE);
		layout_mobile.setVisibility((deficient & 0x04) == 0x04 ? View.VISIBLE : View.GONE);
		layout_id_cart.setVisibility((deficient & 0x01) == 0x01 ? View.VISIBLE : View.GONE);
		
		Intent intent  = getIntent();
		String identity = intent.getStringExtra(data_identity);
		// Each setText here fires afterTextChanged, so the save button is re-checked as every
		// field is filled in.
		txt_id_cart.setText(identity);
		// Focus requests run in the order identity, mobile, mail, so when several shown fields are
		// empty the last request wins: mail first, then mobile, then identity.
		if (layout_id_cart.getVisibility() == View.VISIBLE) {
			if (txt_id_cart.length() == 0) {
				txt_id_cart.requestFocus();
			}
		}
		String mobile = intent.getStringExtra(data_mobile);             // 手机号
		txt_mobile.setText(mobile);
		if (layout_mobile.getVisibility() == View.VISIBLE) {
			if (txt_mobile.length() == 0) {
				txt_mobile.requestFocus();
			}
		}
		String email = intent.getStringExtra(data_mail);                // 邮箱
		txt_mail.setText(email);
		if (layout_mail.getVisibility() == View.VISIBLE) {
			if (txt_mail.length() == 0) {
				txt_mail.requestFocus();
			}
		}
	}
	
	@Override public void onClick(View view) {
		int id = view.getId();
		if (id == R.id.iv_back) {
			onBack();
		} else if (id == R.id.btn_save) {
			// The button is disabled after save returns. If the service cannot be created, save
			// shows its toast and returns, and the button stays off until the user edits a field.
			save(txt_mail.getText().toString().trim(), txt_mobile.getText().toString().trim(), txt_id_cart.getText().toString().trim());
			btn_save.setEnabled(false);
			InputMethod.hide(getWindow().getDecorView(), getApplicationContext());
		}
	}
	
	/**
	 * The back key takes the same route as the back icon, opening LoginActivity rather than only
	 * closing this screen.
	 */
	@Override public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			onBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	
	}
	
	@Override public void onTextChanged(CharSequence s, int start, int before, int count) {
	
	}
	
	/**
	 * An edit in any field re-checks all three. A field counts only when its row is visible, so a
	 * hidden empty field never blocks saving, but a visible field holding only spaces does.
	 */
	@Override public void afterTextChanged(Editable s) {
		String mail = txt_mail.getText().toString().trim();
		String phone = txt_mobile.getText().toString().trim();
		String idCard = txt_id_cart.getText().toString().trim();
		
		boolean isMail = layout_mail.getVisibility() == View.VISIBLE && mail.length() <= 0;
		boolean isPhone = layout_mobile.getVisibility() == View.VISIBLE && phone.length() <= 0;
		boolean isIDCard = layout_id_cart.getVisibility() == View.VISIBLE && idCard.length() <= 0;
		btn_save.setEnabled(!isMail && !isPhone && !isIDCard);
	}
	
	private void onBack() {
		startActivity(new Intent(getApplicationContext(), LoginActivity.class));
		finish();
	}
	
	private void save(String mail, String mobile, String idCard) {
		String code = Preferences.Connect.code(getApplicationContext());
		ModifyUserParamInfo info = new ModifyUserParamInfo(idCard, mail, mobile);
		UserWebService service = Retrofit.create(code, UserWebService.class, getApplicationContext());
		if (service == null) {
			Toast.makeText(this, R.string.toast_modify_fail, Toast.LENGTH_SHORT).show();
			return;
		}
		service.modifyUserInfo(Retrofit.body(info)).enqueue(new StringCallback() {
			@Override protected void onResponse(String body) {
				// A body that fails Json.check is handled the same way as a network failure.
				if (!Json.check(body)) {
					onFailure();
					return;
				}
				UserSetting setting = Json.fromJson(body, UserSetting.class);
				// Result -125 reports rejections field by field. Each rejected field is cleared,
				// focused and given the soft keyboard, and its message is queued; of several
				// rejected fields, the identity field is focused last. Clearing the text fires
				// afterTextChanged, which keeps save disabled until the user types again.
				if (setting.result == -125) {
					ArrayList<String> messages = new ArrayList<>();
					if (setting.data.mailRes == 2) {
						txt_mail.setText(null);
						txt_mail.requestFocus();
						InputMethod.show(txt_mail, getApplicationContext());
						messages.add(getString(R.string.login_user_error_mail));
					} else if (setting.data.mailRes == 1) {
						txt_mail.setText(null);
						txt_mail.requestFocus();
						InputMethod.show(txt_mail, getApplicationContext());
						messages.add(getString(R.string.login_user_error_mail_length));
					}
					if (setting.data.mobileRes == 1) {
						txt_mobile.setText(null);
						txt_mobile.requestFocus();
						InputMethod.show(txt_mobile, getApplicationContext());
						messages.add(getString(R.string.login_user_error_mobile_length));
					}
					if (setting.data.userIdentityRes == 2) {
						txt_id_cart.setText(null);
						txt_id_cart.requestFocus();
						InputMethod.show(txt_id_cart, getApplicationContext());
						messages.add(getString(R.string.login_user_error_id_cart));
					} else if (setting.data.userIdentityRes == 1) {
						txt_id_cart.setText(null);
						txt_id_cart.requestFocus();
						InputMethod.show(txt_id_cart, getApplicationContext());
						messages.add(getString(R.string.login_user_error_id_cart_length));
					}
					// first message now, the rest 2.5s apart
					Handler handler = new Handler();
					// With three messages, the toasts appear 0, 2500 and 5000 ms after the
					// response is handled.
					for (int i = 0, length = messages.size(); i < length; i++) {
						String message = messages.get(i);
						if (i == 0) {
							Toast.makeText(UserSettingActivity.this, message, Toast.LENGTH_SHORT).show();
						} else {
							handler.postDelayed(new OnMessageRunnable(message), i * 2500);
						}
					}
				} else {
					// Result -1 moves on to the main screen; any other result re-enables saving so
					// the user can retry.
					if (setting.result == -1) {
						ActivityUtils.startMainActivity(UserSettingActivity.this);
					} else {
						Toast.makeText(UserSettingActivity.this, R.string.toast_modify_fail, Toast.LENGTH_SHORT).show();
						btn_save.setEnabled(true);
					}
				}
			}
			
			@Override protected void onFailure() {
				Toast.makeText(UserSettingActivity.this, R.string.toast_modify_fail, Toast.LENGTH_SHORT).show();
				btn_save.setEnabled(true);
			}
			
			// Holds one message so that each delayed post shows its own toast.
			final class OnMessageRunnable implements Runnable {
				final String text;
				
				OnMessageRunnable(String text) {
					this.text = text;
				}
				
				@Override public void run() {
					Toast.makeText(UserSettingActivity.this, text, Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
}
