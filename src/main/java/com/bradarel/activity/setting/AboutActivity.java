package com.bradarel.activity.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bradarel.R;
import com.bradarel.activity.AppCompatActivity;
import com.bradarel.utils.AppUtils;
import com.bradarel.utils.DimensionUtils;

/**
 * About the app: its name and version, and a row that opens the administrators' contacts.
 */
public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setGravity(Gravity.CENTER);
        text.setText(getString(R.string.app_name) + "\n" + AppUtils.getAppVersion(getApplicationContext()));
        TextView manager = new TextView(this);
        manager.setGravity(Gravity.CENTER);
        manager.setText(R.string.manager_title);
        manager.setBackgroundResource(R.drawable.item_state_gray_bottom);
        manager.setOnClickListener(v -> startActivity(new Intent(this, ManagerListActivity.class)));
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(text, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        layout.addView(manager, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DimensionUtils.dp2px(48f, this)));
        setContentView(layout);
    }
}
