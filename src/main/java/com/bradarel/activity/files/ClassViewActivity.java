/*
 * Shows the files of one folder split into five category tabs: documents, images, audio/video,
 * design files and everything else. Each tab is a fragment that is created the first time it is
 * selected. The intent supplies the folder id and the item list, which is cut down to plain files
 * in mList. show hides the current tab's fragment and shows or adds the chosen one, found again by
 * the tag from toTag. load fetches the folder again from the server. On success it replaces mList,
 * and onResult pushes each created fragment its own filtered slice through
 * ClouDocFragment.onReceive; on failure each fragment gets an intent with no data.
 */
package com.bradarel.activity.files;

import android.content.Intent;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bradarel.Constant;
import com.bradarel.R;
import com.bradarel.activity.base.ClouDocActivity;
import com.bradarel.activity.base.ClouDocFragment;
import com.bradarel.activity.files.classview.ClassViewFragment;
import com.bradarel.activity.files.classview.ClassViewImageFragment;
import com.bradarel.log.Log;
import com.bradarel.model.BaseBizExList;
import com.bradarel.model.biz.BaseBizExInfo;
import com.bradarel.preferences.Servers;
import com.bradarel.retrofit.Retrofit;
import com.bradarel.retrofit.StringCallback;
import com.bradarel.utils.FileUtils;
import com.bradarel.webservice.Json;
import com.bradarel.webservice.api.DocService;

import java.util.ArrayList;

public class ClassViewActivity extends ClouDocActivity implements View.OnClickListener {

    static final String TAG = ClassViewActivity.class.getCanonicalName();

    public static final String _ID = "_id"; // Folder id.
    public static final String _DATA = "_data";
    /**
     * Used both as the action of the intent given to fragments and as the action name passed to
     * onReceive.
     */
    public static final String _ACTION = "_action";

    RelativeLayout layout_main_top;
    RelativeLayout layout_back;
    LinearLayout layout_main_bottom;

    TextView tv_doc;
    TextView tv_pic;
    TextView tv_video;
    TextView tv_design;
    TextView tv_other;

    /**
     * Folder id from the intent, 0 when missing; handed to every tab fragment in its arguments.
     */
    long mFid;
    /**
     * View id of the selected tab. It starts at 0, which matches no tab, so the first show call
     * always runs and toTag(0) gives "TAG", a tag with no fragment.
     */
    int mId;
    /**
     * Tab view id to the fragment created for it; only tabs opened at least once have an entry,
     * and only those get back-key and reload updates.
     */
    SparseArray<Fragment> mTags = new SparseArray<>();
    /**
     * Current file-only list; the starting point for tab filters and replaced after each
     * successful load.
     */
    ArrayList<BaseBizExInfo> mList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_class_view);

        layout_main_top = findViewById(R.id.layout_main_top);
        layout_back = findViewById(R.id.layout_back);
        layout_main_bottom = findViewById(R.id.layout_main_bottom);

        tv_doc = findViewById(R.id.tv_doc);
        tv_pic = findViewById(R.id.tv_pic);
        tv_video = findViewById(R.id.tv_video);
        tv_design = findViewById(R.id.tv_design);
        tv_other = findViewById(R.id.tv_other);

        layout_back.setOnClickListener(this);

        tv_doc.setOnClickListener(this);
        tv_pic.setOnClickListener(this);
        tv_video.setOnClickListener(this);
        tv_design.setOnClickListener(this);
        tv_other.setOnClickListener(this);

        mFid = getIntent().getLongExtra(_ID, 0);
        ArrayList<BaseBizExInfo> data = getIntent().getParcelableArrayListExtra(_DATA);

        if (data != null) {
            for (BaseBizExInfo info : data) {
                // Keep files only.
                if (info.getfType() == Constant.Doc.DOC_TYPE_FILE) {
                    mList.add(info);
                }
            }
        }

        // The documents tab is selected when the screen opens.
        show(R.id.tv_doc, list(R.id.tv_doc, mList));

        Log.v(TAG, "onCreate()");
    }

    @Override
    public void onClick(View v) {

        int id = v.getId();

        if (id == R.id.layout_back) {

            finish();

        } else if (id == R.id.tv_doc) {

            show(R.id.tv_doc, list(R.id.tv_doc, mList));

        } else if (id == R.id.tv_pic) {

            show(R.id.tv_pic, list(R.id.tv_pic, mList));

        } else if (id == R.id.tv_video) {

            show(R.id.tv_video, list(R.id.tv_video, mList));

        } else if (id == R.id.tv_design) {

            show(R.id.tv_design, list(R.id.tv_design, mList));

        } else if (id == R.id.tv_other) {

            show(R.id.tv_other, list(R.id.tv_other, mList));
        }
    }

    /**
     * Returns a new list and leaves data unchanged; matching is by file name through FileUtils.
     * The audio/video tab takes a file that is audio or video, and the other tab takes only files
     * that none of the five checks accept. For example, a file that passes none of the checks
     * shows up under other only.
     */
    private ArrayList<BaseBizExInfo> list(int type, ArrayList<BaseBizExInfo> data) {

        ArrayList<BaseBizExInfo> list = new ArrayList<>();

        if (type == R.id.tv_doc) {

            for (BaseBizExInfo info : data) {
                if (FileUtils.isDocFile(info.getfName())) {
                    list.add(info);
                }
            }

        } else if (type == R.id.tv_pic) {

            for (BaseBizExInfo info : data) {
                if (FileUtils.isImageFile(info.getfName())) {
                    list.add(info);
                }
            }

        } else if (type == R.id.tv_video) {

            for (BaseBizExInfo info : data) {
                if (FileUtils.isAudioFile(info.getfName())) {
                    list.add(info);
                } else if (FileUtils.isVideoFile(info.getfName())) {
                    list.add(info);
                }
            }

        } else if (type == R.id.tv_design) {

            for (BaseBizExInfo info : data) {
                if (FileUtils.isDesignFile(info.getfName())) {
                    list.add(info);
                }
            }

        } else if (type == R.id.tv_other) {

            for (BaseBizExInfo info : data) {

                if (FileUtils.isDocFile(info.getfName()))
                    continue;

                if (FileUtils.isImageFile(info.getfName()))
                    continue;

                if (FileUtils.isAudioFile(info.getfName()))
                    continue;

                if (FileUtils.isVideoFile(info.getfName()))
                    continue;

                if (FileUtils.isDesignFile(info.getfName()))
                    continue;

                list.add(info);
            }
        }

        return list;
    }


    /**
     * The filtered data is used only when the tab's fragment is first created; an existing
     * fragment is just shown again, and newer data reaches it through onResult.
     */
    private void show(int type, ArrayList<BaseBizExInfo> data) {

        if (type == mId) // 已选中.
            return;

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        // The outgoing fragment is found by tag in the FragmentManager, so hiding it does not
        // depend on mTags.
        String id = toTag(mId);
        Fragment current = fragmentManager.findFragmentByTag(id);

        if (current != null) {
            transaction.hide(current);
        }

        String tag = toTag(type);
        Fragment fragment = fragmentManager.findFragmentByTag(tag);

        if (fragment != null) {
            transaction.show(fragment);
        }

        if (type == R.id.tv_doc) {

            tv_doc.setSelected(true);
            tv_pic.setSelected(false);
            tv_video.setSelected(false);
            tv_design.setSelected(false);
            tv_other.setSelected(false);
        } else if (type == R.id.tv_pic) {

            tv_doc.setSelected(false);
            tv_pic.setSelected(true);
            tv_video.setSelected(false);
            tv_design.setSelected(false);
            tv_other.setSelected(false);
        } else if (type == R.id.tv_video) {

            tv_doc.setSelected(false);
            tv_pic.setSelected(false);
            tv_video.setSelected(true);
            tv_design.setSelected(false);
            tv_other.setSelected(false);
        } else if (type == R.id.tv_design) {

            tv_doc.setSelected(false);
            tv_pic.setSelected(false);
            tv_video.setSelected(false);
            tv_design.setSelected(true);
            tv_other.setSelected(false);
        } else if (type == R.id.tv_other) {

            tv_doc.setSelected(false);
            tv_pic.setSelected(false);
            tv_video.setSelected(false);
            tv_design.setSelected(false);
            tv_other.setSelected(true);
        }

        // Images get ClassViewImageFragment; every other tab uses ClassViewFragment with the same
        // arguments.
        if (type == R.id.tv_pic) {

            if (fragment == null) {

                Bundle bundle = new Bundle();

                bundle.putLong(_ID, mFid);
                bundle.putParcelableArrayList(_DATA, data);

                fragment = new ClassViewImageFragment();
                fragment.setArguments(bundle);

                transaction.add(R.id.fragment_container, fragment, tag);
                mTags.put(type, fragment);
            }

        } else {

            if (fragment == null) {

                Bundle bundle = new Bundle();

                bundle.putLong(_ID, mFid);
                bundle.putParcelableArrayList(_DATA, data);

                fragment = new ClassViewFragment();
                fragment.setArguments(bundle);

                transaction.add(R.id.fragment_container, fragment, tag);
                mTags.put(type, fragment);
            }
        }

        transaction.show(fragment);
        // Commits even after the activity state has been saved; such a switch may then be lost on
        // restore.
        transaction.commitAllowingStateLoss();

        // Updated only after the commit, so the next call hides this fragment.
        mId = type;
    }

    /**
     * Flips the top and bottom bars one by one; load skips fetching while either is hidden.
     */
    public void toggleView() {

        if (layout_main_top.getVisibility() == View.VISIBLE) {
            layout_main_top.setVisibility(View.GONE);
        } else {
            layout_main_top.setVisibility(View.VISIBLE);
        }

        if (layout_main_bottom.getVisibility() == View.VISIBLE) {
            layout_main_bottom.setVisibility(View.GONE);
        } else {
            layout_main_bottom.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Back is offered to the current tab's fragment first, and the activity handles it only if the
     * fragment does not.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {

            Fragment fragment = mTags.get(mId);

            if (fragment instanceof ClouDocFragment) {

                boolean onKeyDown = ((ClouDocFragment) fragment).onKeyDown(keyCode, event);

                return onKeyDown || super.onKeyDown(keyCode, event);
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Fragments are matched to their slice by their mTags key. When data is null the intent has no
     * _DATA extra, which is how a failed load reaches the fragments.
     */
    private void onResult(ArrayList<BaseBizExInfo> data) {

        int size = mTags.size();

        for (int i = 0; i < size; i++) {

            int key = mTags.keyAt(i);
            Fragment value = mTags.valueAt(i);

            if (value instanceof ClouDocFragment) {

                ClouDocFragment fragment = (ClouDocFragment) value;
                Intent intent = new Intent(_ACTION);

                if (data != null) {

                    if (key == R.id.tv_doc) {
                        intent.putParcelableArrayListExtra(_DATA, list(R.id.tv_doc, data));
                    } else if (key == R.id.tv_pic) {
                        intent.putParcelableArrayListExtra(_DATA, list(R.id.tv_pic, data));
                    } else if (key == R.id.tv_video) {
                        intent.putParcelableArrayListExtra(_DATA, list(R.id.tv_video, data));
                    } else if (key == R.id.tv_design) {
                        intent.putParcelableArrayListExtra(_DATA, list(R.id.tv_design, data));
                    } else if (key == R.id.tv_other) {
                        intent.putParcelableArrayListExtra(_DATA, list(R.id.tv_other, data));
                    }
                }

                fragment.onReceive(getApplicationContext(), intent, _ACTION);
            }
        }
    }

    /**
     * Does nothing while either bar is hidden or when no service can be built for the current
     * server code; the reply is handled by OnDocListListener.
     */
    public void load(long folderId) {

        if (layout_main_top.getVisibility() == View.GONE)
            return;

        if (layout_main_bottom.getVisibility() == View.GONE)
            return;

        String serverCode = Servers.code(getApplicationContext());
        DocService service = Retrofit.create(serverCode, DocService.class, getApplicationContext());

        if (service == null)
            return;

        service.getSubItemList(folderId).enqueue(new OnDocListListener(folderId, serverCode));
    }

    private final class OnDocListListener extends StringCallback {

        /**
         * Holds the requested folder id, not a callback; each returned item is stamped with it as
         * parent folder.
         */
        long mCallback;
        String mCode;

        OnDocListListener(long id, String code) {

            mCallback = id;
            mCode = code;
        }

        @Override
        public void onResponse(String response) {

            // A reply that fails Json.check goes down the same failure path as a bad result code.
            if (!Json.check(response)) {
                onFailure();
                return;
            }

            BaseBizExList result = Json.fromJson(response, BaseBizExList.class);

            // A result code of -1 is the success case here; only items of file type are kept and
            // tagged with the folder id and server code.
            if (result != null && result.getResult().getResult() == -1) {

                ArrayList<BaseBizExInfo> list = new ArrayList<>();

                for (BaseBizExInfo info : result.getList()) {

                    if (info.getfType() == Constant.Doc.DOC_TYPE_FILE) {
                        info.setParentFolderId(mCallback);
                        info.setServerCode(mCode);

                        list.add(info);
                    }
                }

                // Replaced in place so tabs created after this reload start from the new list.
                mList.clear();
                mList.addAll(list);

                onResult(mList);

            } else {

                onFailure();
            }
        }

        @Override
        protected void onFailure() {

            onResult(null);
        }
    }

    /**
     * Gives each tab a fixed fragment tag, so show can find fragments again with
     * findFragmentByTag; any other id gives "TAG".
     */
    private String toTag(int id) {

        if (id == R.id.tv_doc) {
            return "DOC";
        }
        if (id == R.id.tv_pic) {
            return "PIC";
        }
        if (id == R.id.tv_video) {
            return "VIDEO";
        }
        if (id == R.id.tv_design) {
            return "DESIGN";
        }
        if (id == R.id.tv_other) {
            return "OTHER";
        }

        return "TAG";
    }
}
