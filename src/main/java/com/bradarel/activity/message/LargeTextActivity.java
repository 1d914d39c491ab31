/*
 * Shows a message's text full screen, with face tags turned into display content by
 * TalkUtils.makeFaceTag, and closes on a tap or the back key.
 */
package com.bradarel.activity.message;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.bradarel.R;
import com.bradarel.activity.base.ClouDocActivity;
import com.bradarel.utils.TalkUtils;

/**
 * 大文本。
 */
public class LargeTextActivity extends ClouDocActivity implements View.OnClickListener  {

    public static final String data_content = "data_content";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_text_large);

        String content = getIntent().getStringExtra(data_content);
        TextView tv = (TextView) findViewById(R.id.tv_text_large);
        tv.setText(TalkUtils.makeFaceTag(content, 3, getApplicationContext(), 0));
        tv.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        finish();
        // Zero for both animations closes the screen with no transition.
        this.overridePendingTransition(0, 0);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is handled like a tap so the exit has no animation either; true consumes the key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            this.overridePendingTransition(0, 0);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
