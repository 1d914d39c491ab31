/*
 * Hosts a document list screen whose work is done by one DocUI instance. onCreate builds it, binds
 * the inflated layout, feeds it the folder id, item id, type, search flag, server code and source
 * kind from the intent, then shows the view. Broadcasts and key presses are forwarded to that same
 * instance, and DocUI asks the activity to close through onBack.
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
import com.bradarel.activity.h.Params;
import com.bradarel.log.Log;

import java.util.ArrayList;

public class MineDocActivity extends ClouDocActivity implements DocUI.OnBackListener {
    static final String TAG = MineDocActivity.class.getName();
    DocUI mUI;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The view is bound to mUI before init is called, and only after both is it set as the
        // content view.
        mUI = DocUI.instance(1, this);
        View view = View.inflate(this, R.layout.f_files_doc, null);
        mUI.view(view, this, null);

        Intent intent = getIntent();
        long _idFolder = intent.getLongExtra(Params._ID_FOLDER, 0);
        long _id = intent.getLongExtra(Params._ID, 0);
        // Defaults when the caller sends nothing: type 1, search false, and source kind
        // EXTERNAL_MINE.
        int type = intent.getIntExtra(Params._TYPE, 1);
        boolean search = intent.getBooleanExtra(Params._PARENT, false);
        String _code = intent.getStringExtra(Params._CODE);
        int _external = intent.getIntExtra(Params._EXTERNAL, Params.EXTERNAL_MINE);

        mUI.init(_idFolder, _id, type, search, _code, _external);

        setContentView(view);
        Log.i(TAG, "onCreate()");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "onDestroy()");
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
        // The action string is not used; DocUI reads what it needs from the intent itself.
        if (mUI == null) return;
        mUI.onReceive(intent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // super.onKeyDown is never called, so every key, back included, is handled by DocUI alone.
        if (mUI == null) return false;
        return mUI.onKeyDown(keyCode);
    }

    @Override
    public void onBack() {
        finish();
    }
}
