/*
 * Hosts the document browser that DocUI draws, reading its start folder, item, type, root flag,
 * server code and open mode from the fragment arguments. onCreate builds the DocUI and
 * onCreateView hands it the inflated view. onActivityCreated then posts an Init runnable that
 * calls DocUI.init 200 ms later. Broadcasts and key presses are forwarded to the DocUI. DocUI
 * reports back and search requests through the two listener methods, and both go to the parent
 * FilesFragment: search pushes a SearchDocFragment.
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

public class MineDocFragment extends ClouDocFragment implements DocUI.OnBackListener, DocUI.OnSearchListener {
    static final String TAG = MineDocFragment.class.getName();
    DocUI mUI;
    /**
     * Used only to post the delayed Init. It runs on the looper of the thread that constructs the
     * fragment.
     */
    Handler mHandler = new Handler();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before onCreateView, which passes the view into it. onReceive and onKeyDown
        // still check for null in case they are called before onCreate.
        mUI = DocUI.instance(1, mActivity);
        Log.i(TAG, "onCreate()");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // These defaults apply when there are no arguments. If the bundle lacks "_code", getString
        // returns null, so downCode can reach DocUI.init as null rather than "".
        boolean isRoot = false;
        String downCode = "";
        long downPId = 0, docId = 0;
        int docType = 1;
        int docOpenType = 1;
        Bundle bundle = getArguments();
        if (bundle != null) {
            downPId = bundle.getLong("_id_folder", 0);
            docId = bundle.getLong("_id", 0);
            docType = bundle.getInt("_type", 1);
            isRoot = bundle.getBoolean("_parent", false);
            downCode = bundle.getString("_code");
            docOpenType = bundle.getInt("_external", 1);
        }
        // DocUI.init is not called directly. Init copies the values now and runs them 200 ms later
        // through mHandler, after the view has been given to mUI.
        mHandler.postDelayed(new Init(downPId, docId, docType, isRoot, downCode, docOpenType), 200);
        Log.i(TAG, "onActivityCreated()");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView()");
        View view = inflater.inflate(R.layout.f_files_doc, container, false);
        // Clickable and focusable so touches do not pass through to views beneath this fragment.
        view.setClickable(true);
        view.setFocusable(true);
        // This fragment is registered as both the back listener and the search listener.
        mUI.view(view, this, this);
        return view;
    }

    @Override
    public void onReceive(@NonNull Context context, @NonNull Intent intent, @NonNull String action) {
        if (mUI == null) {
            return;
        }
        mUI.onReceive(intent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (mUI == null) {
            return false;
        }
        return mUI.onKeyDown(keyCode);
    }

    @Override
    public void onBack() {
        // FilesFragment.make can return null. In that case the back request is dropped silently.
        FilesFragment doc = FilesFragment.make(getParentFragment());
        if (doc != null) {
            doc.back();
        }
    }

    @Override
    public void onSearch(String code, long pId) {
        SearchDocFragment fragment = new SearchDocFragment();
        Bundle bundle = new Bundle();
        // "_code" is put only when non-empty. An empty code therefore arrives as null, and
        // SearchDocFragment.search() returns without querying.
        if (!TextUtils.isEmpty(code)) {
            bundle.putString("_code", code);
        }
        bundle.putLong("_id", pId);
        fragment.setArguments(bundle);
        FilesFragment doc = FilesFragment.make(getParentFragment());
        if (doc != null) {
            doc.add(fragment);
        }
    }

    /**
     * Holds the argument values captured in onActivityCreated so the delayed run passes them
     * unchanged to DocUI.init.
     */
    private class Init implements Runnable {
        long mFolderId;
        long mFId;
        int mType;
        boolean mParent;
        String mCode;
        int mExternal;

        Init(long folderId, long id, int type, boolean parent, String code, int external) {
            mFolderId = folderId;
            mFId = id;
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
