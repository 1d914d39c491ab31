package com.bradarel.activity.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.bradarel.R;
import com.bradarel.activity.base.ClouDocActivity;
import com.bradarel.activity.setting.f.TaskF;
import com.bradarel.activity.setting.f.TaskRun;
import com.bradarel.service.IoService;
import com.bradarel.utils.DialogManager;
import com.bradarel.widget.TaskWindow;

import java.util.ArrayList;

/**
 * The older transfer list: hosts the running-transfers tab (f.TaskRun), hands it the IoService
 * broadcasts and the items of the task menu (start all, stop all, delete all). The intent's extras
 * ("data_start") become the tab's arguments.
 */
public class IoActivity extends ClouDocActivity implements View.OnClickListener {
    private RelativeLayout layout_menu;
    private TaskWindow mPopupWindow;
    private TaskF mFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_io);
        findViewById(R.id.layout_back).setOnClickListener(this);
        layout_menu = findViewById(R.id.layout_menu);
        layout_menu.setOnClickListener(this);

        mFragment = new TaskRun();
        mFragment.setArguments(getIntent().getExtras());
        getSupportFragmentManager().beginTransaction().replace(R.id.layout_content, mFragment).commit();
    }

    @Override
    protected ArrayList<String> onFilters() {
        ArrayList<String> actions = new ArrayList<>();
        actions.add(IoService.ACTION_BROADCAST_START);
        actions.add(IoService.ACTION_BROADCAST_STOP);
        actions.add(IoService.ACTION_BROADCAST_PROGRESS);
        actions.add(IoService.ACTION_BROADCAST_COMPLETE);
        actions.add(IoService.ACTION_BROADCAST_ERROR);
        return actions;
    }

    @Override
    protected void onReceive(Intent intent, String action) {
        mFragment.onReceive(this, intent, action);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.layout_back) {
            finish();
        } else if (v.getId() == R.id.layout_menu) {
            if (mPopupWindow != null && mPopupWindow.isShowing()) {
                mPopupWindow.dismiss();
                mPopupWindow = null;
            } else {
                mPopupWindow = DialogManager.showTaskWindow(layout_menu, this, mMenuClickListener);
            }
        }
    }

    /** The tab turns the menu off while its rows are being picked for deletion. */
    public void onMenuEnabled(boolean enabled) {
        layout_menu.setEnabled(enabled);
    }

    private final View.OnClickListener mMenuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mPopupWindow != null && mPopupWindow.isShowing()) {
                mPopupWindow.dismiss();
                mPopupWindow = null;
            }
            mFragment.onMenuItemClick(v.getId());
        }
    };
}
