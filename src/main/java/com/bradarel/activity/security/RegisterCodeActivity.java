/*
 * Second step of phone registration: takes the number passed in by RegisterPhoneActivity, requests
 * a verification code for it and collects the reply in four one-character boxes. load() starts a
 * sixty-second DownTimer that locks the resend label, and fires the code request, whose reply
 * GetCodeCallback handles. OnTextChangedListener moves focus between the boxes and, once every box
 * holds one character, joins them and calls register(), which shows a LoadDialog kept in mDialog
 * for RegisterCallback to close. A successful reply opens RegisterResultActivity with the new
 * account details; the back key or button offers a return to RegisterPhoneActivity.
 */
package com.bradarel.activity.security;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.bradarel.R;
import com.bradarel.activity.AppCompatActivity;
import com.bradarel.activity.utils.InputMethod;
import com.bradarel.app.Preferences;
import com.bradarel.core.http.Json;
import com.bradarel.core.http.api.LoginWebService;
import com.bradarel.core.http.retrofit.Retrofit;
import com.bradarel.core.http.retrofit.StringCallback;
import com.bradarel.model.RegisterInfo;
import com.bradarel.model.ResultToInt;
import com.bradarel.utils.DimensionUtils;
import com.bradarel.widget.dialog.LoadDialog;
import com.bradarel.widget.dialog.MessageDialog;
import com.bradarel.widget.dialog.RegisterWaiterDialog;

public class RegisterCodeActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Intent extra key under which RegisterPhoneActivity puts the typed number; onCreate finishes
     * at once if it is absent.
     */
    static final String DATA_PHONE = "data_phone";

    /**
     * Code boxes, one character each; completed() reads them in order 1 to 4 to build the code.
     */
    private EditText txt_code_1;
    private EditText txt_code_2;
    private EditText txt_code_3;
    private EditText txt_code_4;
    private TextView tv_timer;

    /**
     * Sent with both the code request and the verify request, and shown spaced in tv_phone.
     */
    private String mPhone;
    /**
     * Only the latest timer is kept here; onDestroy cancels it.
     */
    private CountDownTimer mTimer;
    /**
     * Set by register() and cleared by RegisterCallback.dismiss().
     */
    private LoadDialog mDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_code);

        findViewById(R.id.iv_back).setOnClickListener(RegisterCodeActivity.this);

        TextView tv_phone = findViewById(R.id.tv_phone);
        txt_code_1 = findViewById(R.id.txt_code_1);
        // Each box starts empty with long-click and text selection turned off, so no long-press
        // selection menu is offered; its watcher carries the box's id so afterTextChanged knows
        // which box fired.
        txt_code_1.setText(null);
        txt_code_1.setLongClickable(false);
        txt_code_1.setTextIsSelectable(false);
        txt_code_1.addTextChangedListener(new OnTextChangedListener(R.id.txt_code_1));

        txt_code_2 = findViewById(R.id.txt_code_2);
        txt_code_2.setText(null);
        txt_code_2.setLongClickable(false);
        txt_code_2.setTextIsSelectable(false);
        txt_code_2.addTextChangedListener(new OnTextChangedListener(R.id.txt_code_2));

        txt_code_3 = findViewById(R.id.txt_code_3);
        txt_code_3.setText(null);
        txt_code_3.setLongClickable(false);
        txt_code_3.setTextIsSelectable(false);
        txt_code_3.addTextChangedListener(new OnTextChangedListener(R.id.txt_code_3));

        txt_code_4 = findViewById(R.id.txt_code_4);
        txt_code_4.setText(null);
        txt_code_4.setLongClickable(false);
        txt_code_4.setTextIsSelectable(false);
        txt_code_4.addTextChangedListener(new OnTextChangedListener(R.id.txt_code_4));

        tv_timer = findViewById(R.id.tv_timer);
        tv_timer.setOnClickListener(this);

        mPhone = getIntent().getStringExtra(DATA_PHONE);

        // Returning here skips formatting and load(), so no request is ever made without a number.
        if (mPhone == null) {
            finish(); return;
        }

        // Eleven-character numbers get two spaces; the second index counts the first space, e.g.
        // "12345678901" becomes "123 45678901" and then "123 4567 8901". Other lengths are shown
        // unchanged.
        StringBuilder phoneStr = new StringBuilder(mPhone);
        if (phoneStr.length() == 11) {
            phoneStr.insert(3, " ");
            phoneStr.insert(8, " ");
        }
        tv_phone.setText(phoneStr);

        // The first code request goes out as soon as the screen opens.
        load();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops further onTick calls from updating tv_timer after the screen is gone.
        if (mTimer != null) {
            mTimer.cancel(); mTimer = null;
        }
    }

    @Override
    public void onClick(View view) {
        int machineId = view.getId();
        if (machineId == R.id.iv_back) {
            onBack();
        } else if (machineId == R.id.tv_timer) {
            // tv_timer only reaches this once DownTimer has counted to 0 and re-enabled it.
            // Clearing the boxes fires their watchers, but empty boxes make them return early;
            // focus then goes back to box 1 before a new timer and request start.
            txt_code_1.setText(null);
            txt_code_2.setText(null);
            txt_code_3.setText(null);
            txt_code_4.setText(null);
            txt_code_1.setFocusable(true);
            txt_code_1.requestFocus();
            load();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the back key, so the screen closes only through the dialog's
        // leave button.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBack(); return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void onBack() {
        // The negative (leave) button reopens RegisterPhoneActivity and finishes this screen so a
        // number can be entered again; the positive (stay) callback is empty and keeps the user
        // here.
        MessageDialog dialog = new MessageDialog(this);
        dialog.setMessage(R.string.register_message_code);
        dialog.setNegative(R.string.register_leave);
        dialog.setNegativeColor(DimensionUtils.color(getApplicationContext(), R.color.color_ff999999));
        dialog.OnItemClickListener(new MessageDialog.OnItemClickListener() {
            @Override
            public void onNegative() {
                startActivity(new Intent(getApplicationContext(), RegisterPhoneActivity.class));
                finish();
            }

            @Override
            public void onPositive() {

            }
        });
        dialog.setPositive(R.string.register_stay);
        dialog.show();
    }

    private void onLimit() {
        // Used when the code request answers with result -111, in place of focusing the boxes.
        RegisterWaiterDialog.create(this);
    }

    private void load() {
        // The timer starts before the request and whether or not a service could be built, so
        // resend stays locked for sixty seconds either way.
        mTimer = new DownTimer(); mTimer.start();
        LoginWebService service = Retrofit.create(Preferences.Connect.code(getApplicationContext()), LoginWebService.class, getApplicationContext());
        if (service != null) {
            service.getTrailUserVerifyCodeByPhone(mPhone, 2).enqueue(new GetCodeCallback(mPhone));
        }
    }

    private void register(String trailCode) {
        // The keyboard is hidden and the load dialog shown before the request; keeping the dialog
        // in mDialog lets RegisterCallback close it on any outcome.
        InputMethod.hide(txt_code_1, this);
        mDialog = new LoadDialog(this);
        mDialog.setText(R.string.register_verify_code);
        mDialog.show();

        LoginWebService service = Retrofit.create(Preferences.Connect.code(getApplicationContext()), LoginWebService.class, getApplicationContext());
        if (service != null) {
            service.getTrailUserByPhone(mPhone, trailCode).enqueue(new RegisterCallback());
        }
    }

    /** Timer */
    private class DownTimer extends CountDownTimer {
        /**
         * Counts down 60,000 ms in 1,000 ms steps; state(60) here shows the full count on the
         * label before the first tick arrives.
         */
        DownTimer() {
            super(60000, 1000); state(60);
        }

        @Override
        public void onTick(long millis) {
            // Integer division truncates, e.g. 59,850 ms left shows 59.
            state(millis / 1000);
        }

        @Override
        public void onFinish() {
            // Reaching the end re-enables the label as a resend button.
            state(0);
        }

        /**
         * A count of 0 enables tv_timer, colours it color_ff1abc9c and shows the resend text so
         * onClick can trigger load(); any other count disables it, greys it and formats the
         * remaining seconds into register_code_timer.
         */
        private void state(long count) {
            if (count == 0) {
                tv_timer.setEnabled(true);
                tv_timer.setTextColor(DimensionUtils.color(getApplicationContext(), R.color.color_ff1abc9c));
                tv_timer.setText(R.string.register_code_resend);
            } else {
                tv_timer.setEnabled(false);
                tv_timer.setTextColor(DimensionUtils.color(getApplicationContext(), R.color.color_ff999999));
                tv_timer.setText(getString(R.string.register_code_timer, count));
            }
        }
    }

    /** Callback */
    private class GetCodeCallback extends StringCallback {
        String phone;

        GetCodeCallback(String phone) {
            this.phone = phone;
        }

        @Override
        protected void onResponse(String result) {
            if (!Json.check(result)) {
                onFailure(); return;
            }
            ResultToInt info = Json.fromJson(result, ResultToInt.class);
            if (info.getResult() == -111) {
                onLimit(); return;
            }
            if (info.getData() != -1) {
                onFailure();
            }
            txt_code_1.setFocusable(true);
            txt_code_1.requestFocus();
            InputMethod.show(txt_code_1, RegisterCodeActivity.this);
        }

        @Override
        protected void onFailure() {
        }
    }

    /**
     * Handles the reply to the verify request sent by register().
     */
    private class RegisterCallback extends StringCallback {
        /**
         * dismiss() runs first on every reply, closing the load dialog and resetting the boxes.
         * Result -3 shows register_code_error; an unreadable reply, any result other than -1, or
         * missing data shows register_fail. Only result -1 with a Register payload continues.
         */
        @Override
        protected void onResponse(String result) {
            dismiss();
            if (!Json.check(result)) {
                Toast.makeText(RegisterCodeActivity.this, R.string.register_fail, Toast.LENGTH_LONG).show(); return;
            }
            RegisterInfo info = Json.fromJson(result, RegisterInfo.class);
            if (info.getResult() == -3) {
                Toast.makeText(RegisterCodeActivity.this, R.string.register_code_error, Toast.LENGTH_LONG).show(); return;
            }
            if (info.getResult() != -1) {
                Toast.makeText(RegisterCodeActivity.this, R.string.register_fail, Toast.LENGTH_LONG).show(); return;
            }
            // DATA_REGISTER_PHONE true makes RegisterResultActivity show tv_sms, and tv_state too
            // when state is 1; finish() afterwards keeps back from returning here.
            RegisterInfo.Register register = info.getData();
            if (register == null) {
                Toast.makeText(RegisterCodeActivity.this, R.string.register_fail, Toast.LENGTH_LONG).show(); return;
            }
            String account = register.getAccount();
            String password = register.getPassword();
            String expireTime = register.getExpireTime();
            int state = register.getState();
            Intent intent = new Intent(getApplicationContext(), RegisterResultActivity.class);
            intent.putExtra(RegisterResultActivity.DATA_ACCOUNT, account);
            intent.putExtra(RegisterResultActivity.DATA_PASSWORD, password);
            intent.putExtra(RegisterResultActivity.DATA_TIME, expireTime);
            intent.putExtra(RegisterResultActivity.DATA_STATE, state);
            intent.putExtra(RegisterResultActivity.DATA_REGISTER_PHONE, true);
            startActivity(intent);
            finish();
        }

        @Override
        protected void onFailure() {
            dismiss();
            Toast.makeText(RegisterCodeActivity.this, R.string.register_fail, Toast.LENGTH_LONG).show();
        }

        /**
         * Clearing the boxes fires each OnTextChangedListener; with every box empty completed() is
         * false and the length checks return early, so no new request or focus jump follows.
         */
        private void dismiss() {
            if (mDialog != null) {
                mDialog.dismiss(); mDialog = null;
            }
            txt_code_1.setText(null);
            txt_code_2.setText(null);
            txt_code_3.setText(null);
            txt_code_4.setText(null);
            txt_code_1.setFocusable(true);
            txt_code_1.requestFocus();
            InputMethod.show(txt_code_1, RegisterCodeActivity.this);
        }
    }

    /**
     * One instance is attached to each box, told apart by the view id given at construction.
     */
    private final class OnTextChangedListener implements TextWatcher {
        int id;

        OnTextChangedListener(int id) {
            this.id = id;
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            if (completed()) return;
            if (id == R.id.txt_code_1) {
                if (txt_code_1.length() == 0) return;
                if (txt_code_2.length() == 0) {
                    txt_code_2.setFocusable(true);
                    txt_code_2.requestFocus();
                } else if (txt_code_3.length() == 0) {
                    txt_code_3.setFocusable(true);
                    txt_code_3.requestFocus();
                } else if (txt_code_4.length() == 0) {
                    txt_code_4.setFocusable(true);
                    txt_code_4.requestFocus();
                }
            } else if (id == R.id.txt_code_2) {
                if (txt_code_2.length() == 0) return;
                if (txt_code_3.length() == 0) {
                    txt_code_3.setFocusable(true);
                    txt_code_3.requestFocus();
                } else if (txt_code_4.length() == 0) {
                    txt_code_4.setFocusable(true);
                    txt_code_4.requestFocus();
                } else if (txt_code_1.length() == 0) {
                    txt_code_1.setFocusable(true);
                    txt_code_1.requestFocus();
                }
            } else if (id == R.id.txt_code_3) {
                if (txt_code_3.length() == 0) return;
                if (txt_code_4.length() == 0) {
                    txt_code_4.setFocusable(true);
                    txt_code_4.requestFocus();
                } else if (txt_code_1.length() == 0) {
                    txt_code_1.setFocusable(true);
                    txt_code_1.requestFocus();
                } else if (txt_code_2.length() == 0) {
                    txt_code_2.setFocusable(true);
                    txt_code_2.requestFocus();
                }
            } else if (id == R.id.txt_code_4) {
                if (txt_code_4.length() == 0) return;
                if (txt_code_1.length() == 0) {
                    txt_code_1.setFocusable(true);
                    txt_code_1.requestFocus();
                } else if (txt_code_2.length() == 0) {
                    txt_code_2.setFocusable(true);
                    txt_code_2.requestFocus();
                } else if (txt_code_3.length() == 0) {
                    txt_code_3.setFocusable(true);
                    txt_code_3.requestFocus();
                }
            }
        }

        /**
         * Each box, trimmed, must hold exactly one character; a lone space trims to zero and two
         * characters fail. With boxes "1", "2", "3", "4" it passes "1234" to register() and
         * returns true, so calling it both checks and submits.
         */
        private boolean completed() {
            String txt1 = String.valueOf(txt_code_1.getText()).trim();
            String txt2 = String.valueOf(txt_code_2.getText()).trim();
            String txt3 = String.valueOf(txt_code_3.getText()).trim();
            String txt4 = String.valueOf(txt_code_4.getText()).trim();

            int len1 = txt1.length();
            int len2 = txt2.length();
            int len3 = txt3.length();
            int len4 = txt4.length();

            if (len1 != 1 || len2 != 1 || len3 != 1 || len4 != 1) {
                return false;
            }
            String trialCode = txt1 + txt2 + txt3 + txt4;
            register(trialCode);
            return true;
        }
    }
}
