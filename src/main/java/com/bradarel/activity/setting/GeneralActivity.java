/*
 * Shows the general settings screen: the current language, screen orientation and battery
 * optimization status, with rows that open the language, font size and orientation screens or the
 * system battery settings. The battery label is refreshed by PowerRunnable through a Handler on
 * the main looper, once right after creation and again a second after every resume.
 */
package com.bradarel.activity.setting;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bradarel.R;
import com.bradarel.activity.AppCompatActivity;
import com.bradarel.app.Logger;
import com.bradarel.app.Preferences;
import com.bradarel.utils.AppUtils;
import com.bradarel.utils.PermissionUtils;

public class GeneralActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Bound to the looper of the thread creating the activity, the main thread, so posted
     * runnables may update views.
     */
    private final Handler mHandler = new Handler(Looper.myLooper());
    private TextView tv_power;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_general);

        findViewById(R.id.iv_back).setOnClickListener(this);
        findViewById(R.id.layout_language).setOnClickListener(this);
        TextView tv_language = findViewById(R.id.tv_language);
        findViewById(R.id.layout_font_size).setOnClickListener(this);

        RelativeLayout layout_orientation = findViewById(R.id.layout_orientation);
        TextView tv_orientation = findViewById(R.id.tv_orientation);
        layout_orientation.setOnClickListener(this);

        findViewById(R.id.layout_power).setOnClickListener(this);
        tv_power = findViewById(R.id.tv_power);

        String language = Preferences.Basic.getLanguage(getApplicationContext());
        // Only zh_CN and en_US get a label; any other stored value leaves the text from the
        // layout.
        if (language.equals("zh_CN")) {
            tv_language.setText(R.string.language_zh);
        } else if (language.equals("en_US")) {
            tv_language.setText(R.string.language_en);
        }

        int orientation = Preferences.Basic.getOrientation(getApplicationContext());
        // Likewise, only portrait, landscape and user orientation modes get a label.
        if (orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            tv_orientation.setText(R.string.orientation_portrait);
        } else if (orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            tv_orientation.setText(R.string.orientation_landscape);
        } else if (orientation == ActivityInfo.SCREEN_ORIENTATION_USER) {
            tv_orientation.setText(R.string.orientation_user);
        }
        // The orientation row is offered only on devices that AppUtils reports as tablets.
        layout_orientation.setVisibility(AppUtils.isPad(getApplicationContext()) ? View.VISIBLE : View.GONE);
        mHandler.post(new PowerRunnable());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Because onResume also follows onCreate, the label is read twice on first start. The
        // delayed read also picks up changes made in the system battery screen after the user
        // returns.
        mHandler.postDelayed(new PowerRunnable(), 1000);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.iv_back) {
            finish();
        } else if (id == R.id.layout_language) {
            startActivity(new Intent(getApplicationContext(), LanguageActivity.class));
        } else if (id == R.id.layout_font_size) {
            startActivity(new Intent(getApplicationContext(), FontSizeActivity.class));
        } else if (id == R.id.layout_orientation) {
            startActivity(new Intent(getApplicationContext(), OrientationActivity.class));
        } else if (id == R.id.layout_power) {
            // The battery optimization settings actions need API 23, so older versions ignore the
            // tap.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                return;
            }
            // When the app is not yet exempt, the package URI is attached so the system asks about
            // this app directly; when it already is exempt, the request goes without data.
            boolean close = !PermissionUtils.checkPowerPermission(getApplicationContext());
            try {
                Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (close) {
                    intent.setData(AppUtils.getPackageUri(getApplicationContext()));
                }
                startActivity(intent);
            } catch (Exception exception) {
                // If starting the request screen throws, the warning is logged and the general
                // battery optimization list is opened instead; the toast below shows in both
                // paths.
                Logger.w(GeneralActivity.class.getName(), Logger.toString(exception));
                Intent intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
            Toast.makeText(getApplicationContext(), R.string.toast_power, Toast.LENGTH_LONG).show();
        }
    }

    private final class PowerRunnable implements Runnable {

        @Override
        public void run() {
            boolean allow = PermissionUtils.checkPowerPermission(getApplicationContext());
            tv_power.setText(allow ? R.string.power_allow : R.string.power_close);
        }
    }
}
