/*
 * Lets the user choose a screen orientation, stored as 1 for portrait, 0 for landscape and 2 for
 * user, and applies it by restarting the app. init records the choice in mOrientation and selects
 * the matching icon. The back icon and the back key both lead to onBack. When the choice differs
 * from the stored one, onBack asks for confirmation and, on approval, hands mOrientation to
 * ActivityUtils for a restart; otherwise it simply closes the screen.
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
import com.bradarel.widget.dialog.MessageDialog;

public class OrientationActivity extends AppCompatActivity implements View.OnClickListener {
    ImageView iv_orientation_portrait;
    ImageView iv_orientation_landscape;
    ImageView iv_orientation_user;
    RelativeLayout layout_orientation_portrait;
    RelativeLayout layout_orientation_landscape;
    RelativeLayout layout_orientation_user;
    /**
     * Pending choice, compared against the stored orientation in onBack.
     */
    int mOrientation;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_orientation);

        findViewById(R.id.iv_back).setOnClickListener(this);
        layout_orientation_portrait = (RelativeLayout) findViewById(R.id.layout_orientation_portrait);
        iv_orientation_portrait = (ImageView) findViewById(R.id.iv_orientation_portrait);
        layout_orientation_landscape = (RelativeLayout) findViewById(R.id.layout_orientation_landscape);
        iv_orientation_landscape = (ImageView) findViewById(R.id.iv_orientation_landscape);
        layout_orientation_user = (RelativeLayout) findViewById(R.id.layout_orientation_user);
        iv_orientation_user = (ImageView) findViewById(R.id.iv_orientation_user);

        layout_orientation_portrait.setOnClickListener(this);
        layout_orientation_landscape.setOnClickListener(this);
        layout_orientation_user.setOnClickListener(this);

        // Starting from the stored value means a screen left untouched closes without the dialog.
        init(Preferences.Basic.getOrientation(getApplicationContext()));
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.iv_back) {
            onBack();
        } else if (view.getId() == R.id.layout_orientation_portrait) {
            // The portrait row sets 1 and the landscape row sets 0, so the numbers do not follow
            // row order.
            init(1);
        } else if (view.getId() == R.id.layout_orientation_landscape) {
            init(0);
        } else if (view.getId() == R.id.layout_orientation_user) {
            init(2);
        }
    }

    /**
     * The back key takes the same path as the back icon, so the confirmation dialog appears here
     * too.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void onBack() {
        int orientation = Preferences.Basic.getOrientation(getApplicationContext());
        // With stored 0 and chosen 2, the dialog appears; choosing 0 again closes the screen
        // directly.
        if (mOrientation != orientation) {
            MessageDialog dialog = new MessageDialog(this);
            dialog.setMessage(R.string.setting_config_msg);
            dialog.OnItemClickListener(new MessageDialog.OnItemClickListener() {
                @Override
                public void onPositive() {
                    // The new value is passed straight to ActivityUtils rather than written to
                    // Preferences in this class.
                    ActivityUtils.restartApplicationFromOrientation(mOrientation, getApplicationContext());
                }

                // Declining leaves the activity open with the choice still pending.
                @Override
                public void onNegative() {
                }
            });
            dialog.show();
        } else {
            finish();
        }
    }

    private void init(int orientation) {
        mOrientation = orientation;
        // Values other than 0, 1 or 2 set mOrientation but change no icon.
        if (orientation == 1) {
            iv_orientation_portrait.setSelected(true);
            iv_orientation_landscape.setSelected(false);
            iv_orientation_user.setSelected(false);
        } else if (orientation == 0) {
            iv_orientation_portrait.setSelected(false);
            iv_orientation_landscape.setSelected(true);
            iv_orientation_user.setSelected(false);
        } else if (orientation == 2) {
            iv_orientation_portrait.setSelected(false);
            iv_orientation_landscape.setSelected(false);
            iv_orientation_user.setSelected(true);
        }
    }
}
