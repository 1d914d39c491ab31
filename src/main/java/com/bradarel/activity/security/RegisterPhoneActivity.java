/*
 * First step of phone registration: the user types a number and the Next button hands it to
 * RegisterCodeActivity. afterTextChanged keeps the clear icon and Next button in step with whether
 * the field holds text. Next first checks connectivity through NetWorkValidator, offering the
 * wireless settings screen when offline, then validates with AppUtils.isPhone before starting
 * RegisterCodeActivity with the number and finishing. Back, from key or button, asks for
 * confirmation before finishing.
 */
package com.bradarel.activity.security;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.bradarel.R;
import com.bradarel.activity.AppCompatActivity;
import com.bradarel.activity.utils.InputMethod;
import com.bradarel.core.http.NetWorkValidator;
import com.bradarel.utils.AppUtils;
import com.bradarel.utils.DimensionUtils;
import com.bradarel.widget.dialog.MessageDialog;

public class RegisterPhoneActivity extends AppCompatActivity implements View.OnClickListener, TextWatcher {
    private EditText txt_input;
    private ImageView iv_clear;
    private Button btn_next;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_phone);

        findViewById(R.id.iv_back).setOnClickListener(RegisterPhoneActivity.this);
        txt_input = findViewById(R.id.txt_input);
        iv_clear = findViewById(R.id.iv_clear);
        // The field starts empty, with the clear icon hidden and Next disabled, matching what
        // afterTextChanged sets for empty text.
        txt_input.setText(null);
        txt_input.addTextChangedListener(RegisterPhoneActivity.this);
        txt_input.setFocusable(true);
        txt_input.requestFocus();

        iv_clear.setVisibility(View.GONE);
        iv_clear.setOnClickListener(RegisterPhoneActivity.this);

        btn_next = findViewById(R.id.btn_next);
        btn_next.setOnClickListener(RegisterPhoneActivity.this);
        btn_next.setEnabled(false);
    }

    @Override
    public void onClick(View view) {
        int machineId = view.getId();
        if (machineId == R.id.iv_back) {
            onBack();
        } else if (machineId == R.id.iv_clear) {
            // setText(null) also fires afterTextChanged, which hides the icon and disables Next.
            txt_input.setText(null);
            iv_clear.setVisibility(View.GONE);
        } else if (machineId == R.id.btn_next) {
            // Connectivity is checked before the number is read. The dialog's positive button
            // opens the system wireless settings as a new task; its negative callback is empty.
            if (!NetWorkValidator.isConnected(getApplicationContext())) {
                MessageDialog dialog = new MessageDialog(this);
                dialog.setMessage(R.string.dialog_un_network_msg);
                dialog.setPositive(R.string.setting);
                dialog.OnItemClickListener(new MessageDialog.OnItemClickListener() {
                    @Override
                    public void onPositive() {
                        Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        startActivity(intent);
                    }

                    @Override
                    public void onNegative() {

                    }
                });
                dialog.show();
                return;
            }
            // The keyboard is hidden before validation; a number AppUtils.isPhone rejects shows a
            // short toast and keeps this screen open.
            String phone = txt_input.getText().toString();
            InputMethod.hide(txt_input, this);
            if (!AppUtils.isPhone(phone)) {
                Toast.makeText(this, R.string.register_phone_error, Toast.LENGTH_SHORT).show();
                return;
            }
            // DATA_PHONE is package-private, reachable because both activities share a package.
            // This screen finishes; RegisterCodeActivity reopens it if the user leaves from there.
            Intent intent = new Intent(getApplicationContext(), RegisterCodeActivity.class);
            intent.putExtra(RegisterCodeActivity.DATA_PHONE, phone);
            startActivity(intent);
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the back key, so leaving always goes through the confirmation
        // dialog.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBack(); return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Any length above zero enables Next; the number's format is only checked on click.
        if (txt_input.length() > 0) {
            iv_clear.setVisibility(View.VISIBLE);
            btn_next.setEnabled(true);
        } else {
            iv_clear.setVisibility(View.GONE);
            btn_next.setEnabled(false);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    private void onBack() {
        // The negative (leave) button finishes the screen; the positive (stay) callback is empty
        // and keeps the user here.
        MessageDialog dialog = new MessageDialog(this);
        dialog.setMessage(R.string.register_message_leave);
        dialog.setNegative(R.string.register_leave);
        dialog.setNegativeColor(DimensionUtils.color(getApplicationContext(), R.color.color_ff999999));
        dialog.OnItemClickListener(new MessageDialog.OnItemClickListener() {
            @Override
            public void onNegative() {
                finish();
            }

            @Override
            public void onPositive() {

            }
        });
        dialog.setPositive(R.string.register_stay);
        dialog.show();
    }
}
