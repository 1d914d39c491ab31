/*
 * Lets the user choose between Chinese and English, marking the choice through the selected state
 * of two icons and holding it in mLanguage until leaving. On leaving, a choice that differs from
 * the stored language triggers a confirmation dialog. Confirming sends the language to every saved
 * connection's user service and then restarts the application with it.
 */
package com.bradarel.activity.setting;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bradarel.R;
import com.bradarel.activity.AppCompatActivity;
import com.bradarel.activity.utils.ActivityUtils;
import com.bradarel.app.Preferences;
import com.bradarel.core.http.ConnectInfo;
import com.bradarel.core.http.api.UserWebService;
import com.bradarel.core.http.retrofit.Retrofit;
import com.bradarel.core.http.retrofit.StringCallback;
import com.bradarel.widget.dialog.MessageDialog;

public class LanguageActivity extends AppCompatActivity implements View.OnClickListener {

    RelativeLayout layout_language_zh;
    RelativeLayout layout_language_en;
    ImageView iv_language_zh;
    ImageView iv_language_en;
    /**
     * Pending language code: either the stored value or one of zh_CN and en_US chosen on this
     * screen.
     */
    String mLanguage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_language);

        findViewById(R.id.iv_back).setOnClickListener(this);
        layout_language_zh = findViewById(R.id.layout_language_zh);
        iv_language_zh = findViewById(R.id.iv_language_zh);
        layout_language_en = findViewById(R.id.layout_language_en);
        iv_language_en = findViewById(R.id.iv_language_en);
        layout_language_zh.setOnClickListener(this);
        layout_language_en.setOnClickListener(this);
        String language = Preferences.Basic.getLanguage(getApplicationContext());
        init(language);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.iv_back) {
            onBack();
        } else if (id == R.id.layout_language_zh) {
            init("zh_CN");
        } else if (id == R.id.layout_language_en) {
            init("en_US");
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The back key is consumed here so the language check runs instead of the default
            // finish.
            onBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void onBack() {
        String language = Preferences.Basic.getLanguage(getApplicationContext());
        // Declining keeps the screen open; an unchanged choice just closes it.
        if (!mLanguage.equals(language)) {
            MessageDialog dialog = new MessageDialog(this);
            dialog.setMessage(R.string.setting_config_msg);
            dialog.OnItemClickListener(new MessageDialog.OnItemClickListener() {
                @Override
                public void onPositive() {
                    // The server updates are started first, and the restart call follows
                    // immediately without waiting for their callbacks.
                    setLanguage();
                    ActivityUtils.restartApplicationFromLanguage(mLanguage, getApplicationContext());
                }

                @Override
                public void onNegative() {
                }
            });
            dialog.show();
        } else {
            finish();
        }
    }

    private void init(String language) {
        mLanguage = language;
        // A code other than these two still becomes mLanguage but leaves both icons unchanged.
        if (language.equals("zh_CN")) {
            iv_language_zh.setSelected(true);
            iv_language_en.setSelected(false);
        } else if (language.equals("en_US")) {
            iv_language_zh.setSelected(false);
            iv_language_en.setSelected(true);
        }
    }

    private void setLanguage() {
        // A connection whose code yields no service is skipped; the empty callbacks ignore the
        // responses and failures of the rest.
        for (ConnectInfo connect : Preferences.Connect.getConnectList(getApplicationContext())) {
            UserWebService service = Retrofit.create(connect.code, UserWebService.class, getApplicationContext());
            if (service == null) {
                continue;
            }
            service.language(mLanguage).enqueue(new StringCallback() {
                @Override
                protected void onFailure() {
                }

                @Override
                protected void onResponse(String data) {

                }
            });
        }
    }
}
