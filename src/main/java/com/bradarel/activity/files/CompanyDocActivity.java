/*
 * Hosts a team-document browser whose behaviour lives in a DocUI helper. onCreate creates the
 * helper, inflates the layout, binds it, and passes the intent's folder and file extras to init
 * before setting the view. Refresh broadcasts, IO service progress broadcasts and sync-scan
 * broadcasts are forwarded to the helper, as are key presses. The helper's back callback closes
 * the activity.
 */
package com.bradarel.activity.files;

import android.content.Intent;
import android.os.Bundle;
import androidx.annotation.NonNull;
import android.view.KeyEvent;
import android.view.View;

import com.bradarel.R;
import com.bradarel.activity.base.ClouDocActivity;
import com.bradarel.activity.h.DocUI;
import com.bradarel.log.Log;

import java.util.ArrayList;

/**
 * 团队文档的文件浏览活动类
 */
public class CompanyDocActivity extends ClouDocActivity implements DocUI.OnBackListener {
    static final String TAG = CompanyDocActivity.class.getName();

    DocUI mUI;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUI = DocUI.instance(2, this);

        View view = View.inflate(this, R.layout.f_files_doc, null);
        mUI.view(view, this, null);

        Intent intent = getIntent();
        // Absent extras fall back to folder id 0, file id 0, type 1, not root and external 2; the
        // code is null if it is missing.
        long id     = intent.getLongExtra("_id_folder", 0);
        long fId    = intent.getLongExtra("_id", 0);
        int  fType  = intent.getIntExtra("_type", 1);
        boolean fRoot = intent.getBooleanExtra("_parent", false);
        String  code  = intent.getStringExtra("_code");
        int external = intent.getIntExtra("_external", 2);
        mUI.init(id, fId, fType, fRoot, code, external);

        setContentView(view);

        Log.v(TAG, "onCreate()");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.v(TAG, "onDestroy()");
    }

    @Override
    protected ArrayList<String> makeReceiverActions() {
        ArrayList<String> actions = new ArrayList<>();
        actions.add("ACTION_BROADCAST_REFRESH_DOC");
        actions.add("ACTION_BROADCAST_REFRESH_DOC_DIR");
        actions.add("com.bradarel.service.io.action.broadcast.prepare");
        actions.add("com.bradarel.service.io.action.broadcast.progress");
        actions.add("com.bradarel.service.io.action.broadcast.complete");
        actions.add("com.bradarel.service.io.action.broadcast.error");
        actions.add("com.bradarel.service.SyncService.ScanBroadcast");
        return actions;
    }

    @Override
    public void onReceive(@NonNull Intent intent, @NonNull String action) {
        // With no helper the broadcast is dropped; the action string is not passed on, only the
        // intent.
        if (mUI == null) {
            return;
        }
        mUI.onReceive(intent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Without a helper the key is reported as unhandled; otherwise the helper decides from the
        // key code alone, since the event is not passed.
        if (mUI == null) {
            return false;
        }
        return mUI.onKeyDown(keyCode);
    }

    @Override
    public void onBack() {
        finish();
    }
}
