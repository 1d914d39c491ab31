/*
 * Lets the user pick one of four file-open modes, numbered 0 to 3, and saves the choice when
 * leaving. onCreate reads the stored mode, and every row tap calls initView with that row's
 * number. initView records the number in mOpenModel and marks only the matching icon as selected.
 * Both the back icon and the hardware back key go through onBack, which writes mOpenModel to
 * Preferences only when it differs from the stored value and then closes the screen.
 */
package com.bradarel.activity.setting;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bradarel.R;
import com.bradarel.activity.AppCompatActivity;
import com.bradarel.app.Preferences;
import com.bradarel.utils.SettingsUtils;

public class OpenModelActivity extends AppCompatActivity implements View.OnClickListener {
    ImageView iv_open_model_preview;
    ImageView iv_open_model_wps;
    ImageView iv_open_model_yozo;
    RelativeLayout layout_open_model_preview;
    RelativeLayout layout_open_model_wps;
    RelativeLayout layout_open_model_yozo;
    ImageView iv_open_model_app;
    RelativeLayout layout_open_model_app;

    /**
     * Pending choice; it starts as the stored mode and is written to Preferences only on the way
     * out through onBack.
     */
    int mOpenModel;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_open_model);

        findViewById(R.id.iv_back).setOnClickListener(this);
        layout_open_model_preview = (RelativeLayout) findViewById(R.id.layout_open_model_preview);
        iv_open_model_preview = (ImageView) findViewById(R.id.iv_open_model_preview);
        layout_open_model_wps = (RelativeLayout) findViewById(R.id.layout_open_model_wps);
        iv_open_model_wps = (ImageView) findViewById(R.id.iv_open_model_wps);
        layout_open_model_yozo = (RelativeLayout) findViewById(R.id.layout_open_model_yozo);
        iv_open_model_yozo = (ImageView) findViewById(R.id.iv_open_model_yozo);
        layout_open_model_app = findViewById(R.id.layout_open_model_app);
        iv_open_model_app = findViewById(R.id.iv_open_model_app);


        layout_open_model_preview.setOnClickListener(this);
        layout_open_model_wps.setOnClickListener(this);
        layout_open_model_yozo.setOnClickListener(this);
        layout_open_model_app.setOnClickListener(this);

        // Shows the saved mode first, so leaving without a tap writes nothing.
        initView(Preferences.Basic.getFileOpenModel(getApplicationContext()));
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.iv_back) {
            onBack();
        } else if (view.getId() == R.id.layout_open_model_preview) {
            // Rows map to modes as preview 0, wps 1, yozo 2 and app 3; these numbers are what gets
            // stored.
            initView(0);
        } else if (view.getId() == R.id.layout_open_model_wps) {
            initView(1);
        } else if (view.getId() == R.id.layout_open_model_yozo) {
            initView(2);
        } else if (view.getId() == R.id.layout_open_model_app) {
            initView(3);
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Intercepted so that the back key also saves the choice instead of only closing the
        // screen.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void onBack() {
        int openModel = Preferences.Basic.getFileOpenModel(getApplicationContext());
        // Writes only on a change, so reselecting the current mode (stored 2, chosen 2) leaves the
        // stored value untouched.
        if (mOpenModel != openModel) {
            Preferences.Basic.setFileOpenModel(mOpenModel, getApplicationContext());
        }
        finish();
    }


    private void initView(int openModel) {
        mOpenModel = openModel;
        // A value outside 0 to 3 is still stored in mOpenModel but leaves every icon's selection
        // as it was.
        if (openModel == 0) {
            iv_open_model_preview.setSelected(true);
            iv_open_model_wps.setSelected(false);
            iv_open_model_yozo.setSelected(false);
            iv_open_model_app.setSelected(false);
        } else if (openModel == 1) {
            iv_open_model_preview.setSelected(false);
            iv_open_model_wps.setSelected(true);
            iv_open_model_yozo.setSelected(false);
            iv_open_model_app.setSelected(false);
        } else if (openModel == 2) {
            iv_open_model_preview.setSelected(false);
            iv_open_model_wps.setSelected(false);
            iv_open_model_yozo.setSelected(true);
            iv_open_model_app.setSelected(false);
        } else if (openModel == 3) {
            iv_open_model_preview.setSelected(false);
            iv_open_model_wps.setSelected(false);
            iv_open_model_yozo.setSelected(false);
            iv_open_model_app.setSelected(true);
        }

        // When SettingsUtils reports downloads disabled, the four icons are set disabled on each
        // call; this does not remove the rows' click listeners.
        if (SettingsUtils.isDisabledDownload(getApplicationContext())) {
            iv_open_model_preview.setEnabled(false);
            iv_open_model_wps.setEnabled(false);
            iv_open_model_yozo.setEnabled(false);
            iv_open_model_app.setEnabled(false);
        }
    }
}
