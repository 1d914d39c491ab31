package com.bradarel.activity.setting;

import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import com.bradarel.R;
import com.bradarel.activity.AppCompatActivity;
import com.bradarel.utils.AppUtils;

/**
 * About the app: its name and version.
 */
public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setGravity(Gravity.CENTER);
        text.setText(getString(R.string.app_name) + "\n" + AppUtils.getAppVersion(getApplicationContext()));
        setContentView(text);
    }
}
