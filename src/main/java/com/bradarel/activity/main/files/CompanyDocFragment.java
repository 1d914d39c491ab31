/*
 * Shows a company document listing inside an enclosing files screen by handing its view, key
 * presses and broadcasts to a DocUI built in onCreate. onActivityCreated reads the launch
 * arguments and passes them to DocUI.init through a Runnable posted 200 ms later. The DocUI calls
 * back through onBack and onSearch, and both route to the enclosing FilesFragment. mUI must exist
 * before onCreateView binds the view, and the fragment lifecycle guarantees this by calling
 * onCreate first.
 */
package com.bradarel.activity.main.files;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bradarel.R;
import com.bradarel.activity.base.ClouDocFragment;
import com.bradarel.activity.h.DocUI;
import com.bradarel.activity.main.FilesFragment;
import com.bradarel.log.Log;

public class CompanyDocFragment extends ClouDocFragment implements DocUI.OnBackListener, DocUI.OnSearchListener {
    static final String TAG = CompanyDocFragment.class.getName();

    /**
     * Set in onCreate; the null checks in onReceive and onKeyDown cover calls that arrive before
     * then.
     */
    DocUI mUI;
    /**
     * Created with the fragment, so it posts to the looper of the thread that constructed it.
     */
    Handler mHandler = new Handler();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUI = DocUI.instance(2, mActivity);

        Log.i(TAG, "onCreate()");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Defaults used when no arguments were set; the numeric and boolean ones match the
        // defaults of the bundle reads below.
        long folderId = 0, fId = 0;
        int type = 1;
        boolean parent = false;
        String code = "";
        int external = 2;

        Bundle bundle = getArguments();

        if(bundle != null){
            folderId = bundle.getLong("_id_folder", 0);
            fId = bundle.getLong("_id", 0);
            type = bundle.getInt("_type", 1);
            parent = bundle.getBoolean("_parent", false);
            // Unlike the other reads this has no default, so a missing key yields null rather than
            // the value set above.
            code = bundle.getString("_code");
            external = bundle.getInt("_external", 2);
        }

        // Defers mUI.init by 200 ms; onCreateView has already bound the root view to mUI before
        // this callback runs.
        mHandler.postDelayed(new Init(folderId, fId, type, parent, code, external), 200);

        Log.i(TAG, "onActivityCreated()");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView()");

        View root = inflater.inflate(R.layout.f_files_doc, container, false);
        // A clickable, focusable root consumes touches itself, so they do not fall through to
        // views beneath this fragment.
        root.setClickable(true);
        root.setFocusable(true);

        // Registers this fragment as both the back listener and the search listener.
        mUI.view(root, this, this);
        return root;
    }

    @Override
    public void onReceive(@NonNull Context context, @NonNull Intent intent, @NonNull String action) {
        if(mUI == null) return;
        mUI.onReceive(intent);
    }

    @Override
    public boolean onKeyDown(int KeyCode, KeyEvent event) {
        if(mUI == null) return false;
        return mUI.onKeyDown(KeyCode);
    }

    @Override
    public void onBack() {
        FilesFragment ui = FilesFragment.make(getParentFragment());
        if(ui != null) ui.back();
    }

    @Override
    public void onSearch(String keyword, long current) {
        SearchDocFragment ui = new SearchDocFragment();
        Bundle bundle = new Bundle();
        // A null or empty keyword leaves _code out, so the search fragment finds the key absent.
        if(!TextUtils.isEmpty(keyword)) bundle.putString("_code", keyword);
        bundle.putLong("_id", current);
        ui.setArguments(bundle);

        FilesFragment main = FilesFragment.make(getParentFragment());
        if(main != null) main.add(ui);
    }

    /**
     * Captures the arguments when the Runnable is posted, so the delayed run passes exactly what
     * onActivityCreated read.
     */
    private class Init implements Runnable {
        long mFolderId, mFId;
        int mType;
        boolean mParent;
        String mCode;
        int mExternal;

        Init(long folderId, long fId, int type, boolean parent, String code, int external) {
            mFolderId = folderId;
            mFId = fId;
            mType = type;
            mParent = parent;
            mCode = code;
            mExternal = external;
        }

        @Override
        public void run() {
            mUI.init(mFolderId, mFId, mType, mParent, mCode, mExternal);
        }
    }
}
