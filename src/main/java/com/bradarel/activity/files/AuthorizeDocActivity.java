/*
 * Shows and edits who a folder or file is shared with, for the document id, type, user id and
 * server code passed in the starting intent. loadAuthorize fetches the share list with a Volley
 * GET, OnAuthorizeListener checks the reply, and Task turns its entries into adapter rows. Adding
 * users (request code 1), deleting marked rows in edit mode, or changing one entry's rights
 * (request code 2) all change the adapter first and then call modify, which sends the whole list
 * back to the server. A failed save reloads from the server, while a failed load keeps whatever
 * rows are shown.
 */
package com.bradarel.activity.files;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.StringRequest;
import com.android.volley.VolleyError;
import com.bradarel.Constant;
import com.bradarel.R;
import com.bradarel.activity.adapter.AuthorizeDocAdapter;
import com.bradarel.activity.base.SwipeBackActivity;
import com.bradarel.activity.browser.RightsBrowserActivity;
import com.bradarel.activity.browser.UsersBrowserActivity;
import com.bradarel.cache.ServerManager;
import com.bradarel.log.Log;
import com.bradarel.model.AuthorizeBiz;
import com.bradarel.model.biz.AuthorizeBizInfo;
import com.bradarel.model.biz.UserTreeBizInfo;
import com.bradarel.webservice.ConnectInfo;
import com.bradarel.webservice.Converter;
import com.bradarel.webservice.URL;
import com.bradarel.webservice.VolleyHelper;
import com.bradarel.widget.PullToRefreshView;
import com.bradarel.widget.RecyclerViewAdapter;
import com.bradarel.widget.RecyclerViewDecoration;
import com.bradarel.widget.ViewInject;

import java.util.ArrayList;

/**
 * 文档权限
 */

public class AuthorizeDocActivity extends SwipeBackActivity implements View.OnClickListener,
        PullToRefreshView.OnRefreshListener, RecyclerViewAdapter.OnItemListener {
    /**
     * Intent extra keys read in onCreate; a missing id, type or user id falls back to 0 and a
     * missing code to null.
     */
    public static final String DATA_FID = "data_fId";
    public static final String DATA_TYPE = "data_type";
    public static final String DATA_USER_ID = "data_userId";
    public static final String DATA_CODE = "data_code";
    static final String TAG = AuthorizeDocActivity.class.getName();

    @ViewInject.id(R.id.layout_back)
    RelativeLayout layout_back;

    @ViewInject.id(R.id.layout_add)
    RelativeLayout layout_add;

    @ViewInject.id(R.id.refresh)
    PullToRefreshView mRefresh;

    @ViewInject.id(R.id.list)
    RecyclerView mList;

    @ViewInject.id(R.id.tv_empty)
    TextView tv_empty;

    @ViewInject.id(R.id.iv_add)
    ImageView iv_add;

    /**
     * 文档ID
     */
    long mFId;

    /**
     * 文档类型
     */
    int mType;

    /**
     * 用户ID
     */
    int mUserId;

    /**
     * 服务器编码
     */
    String mCode;

    AuthorizeDocAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doc_authorize);
        ViewInject.inject(this);
        mFId = getIntent().getLongExtra(DATA_FID, 0);
        mType = getIntent().getIntExtra(DATA_TYPE, 0);
        mUserId = getIntent().getIntExtra(DATA_USER_ID, 0);
        mCode = getIntent().getStringExtra(DATA_CODE);
        tv_empty.setText(R.string.authorize_empty);

        layout_back.setOnClickListener(this);
        layout_add.setOnClickListener(this);
        mRefresh.setOnRefreshListener(this);
        adapter = new AuthorizeDocAdapter(getApplicationContext());
        adapter.setOnItemListener(this);
        mList.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        mList.addItemDecoration(new RecyclerViewDecoration(mList,
                getResources().getColor(R.color.color_ffcccccc), 0.5f));
        mList.setAdapter(adapter);

        // The spinner is started by hand for the first load; OnAuthorizeListener and OnError turn
        // it off again.
        mRefresh.setRefreshing(true);
        loadAuthorize();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.layout_back) {
            // In edit mode the back button leaves edit mode instead of closing: pull-to-refresh is
            // enabled again and the add icon turns back from 45 to 0 degrees.
            if (adapter.isEdit()) {
                adapter.setEdit(false);
                mRefresh.setEnabled(true);
                ViewCompat.setRotation(iv_add, 0);
            } else {
                finish();
            }
        } else if (v.getId() == R.id.layout_add) {
            // In edit mode the rotated add icon acts as delete: marked rows are removed, edit mode
            // ends, and the server is updated only if removeChecked reports that something was
            // removed.
            if (adapter.isEdit()) {
                boolean remove = adapter.removeChecked();
                adapter.setEdit(false);
                mRefresh.setEnabled(true);
                ViewCompat.setRotation(iv_add, 0);
                if (remove) modify();
                if (adapter.isEmpty()) {
                    tv_empty.setVisibility(View.VISIBLE);
                }
            } else {
                // Request code 1 marks the user picker, whose result onActivityResult turns into
                // new share entries.
                Intent intent = new Intent(getApplicationContext(), UsersBrowserActivity.class);
                intent.putExtra("data_userId", mUserId);
                startActivityForResult(intent, 1);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Same exit from edit mode as the back button, and the key is consumed so the activity
        // stays open.
        if (keyCode == KeyEvent.KEYCODE_BACK && adapter.isEdit()) {
            adapter.setEdit(false);
            mRefresh.setEnabled(true);
            ViewCompat.setRotation(iv_add, 0);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onItemClick(View view, int position) {
        AuthorizeDocAdapter.ItemInfo item = adapter.getItem(position);
        // Taps mark rows in edit mode; otherwise they open the rights editor with request code 2,
        // passing the position so the result can be matched back to this row. Only folders also
        // pass a restriction value.
        if (adapter.isEdit()) {
            adapter.checked(position);
        } else {
            Intent intent = new Intent(getApplicationContext(), RightsBrowserActivity.class);
            if (mType == Constant.Doc.DOC_TYPE_FOLDER) {
                intent.putExtra("data_type", Constant.Doc.DOC_TYPE_FOLDER);
                intent.putExtra("data_restriction", item.authorizeBizInfo.getRestrict());
            } else {
                intent.putExtra("data_type", Constant.Doc.DOC_TYPE_FILE);
            }
            intent.putExtra("data_rights", item.authorizeBizInfo.getShareRight());
            intent.putExtra("data_position", position);
            startActivityForResult(intent, 2);
        }
    }

    @Override
    public boolean onItemLongClick(View view, int position) {
        // Long-press enters edit mode and turns off pull-to-refresh so a reload cannot replace the
        // list while rows are being marked; returning true consumes the press.
        if (!adapter.isEdit()) {
            adapter.setEdit(true);
            mRefresh.setEnabled(false);
            ViewCompat.setRotation(iv_add, 45);
        }
        return true;
    }

    @Override
    public void onRefresh() {
        loadAuthorize();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Picked users become new entries, skipping any already listed with the same source id and
        // type; each new entry starts with share right 1 and restriction 0, and the whole list is
        // then sent with modify.
        if (requestCode == 1 && resultCode > 0) {
            ArrayList<UserTreeBizInfo> list = data.getParcelableArrayListExtra("data_user");
            if (list.isEmpty()) {
                return;
            }

            ArrayList<AuthorizeDocAdapter.ItemInfo> items = new ArrayList<>();
            for (UserTreeBizInfo userTree : list) {
                if (adapter.contains(userTree.getSourceId(), userTree.getSourceType())) {
                    continue;
                }
                AuthorizeBizInfo authorizeBizInfo = new AuthorizeBizInfo();
                authorizeBizInfo.setTargetType(userTree.getSourceType());
                authorizeBizInfo.setTargetId(userTree.getSourceId());
                authorizeBizInfo.setTargetName(userTree.getItemName());
                authorizeBizInfo.setShareRight(1);
                authorizeBizInfo.setRestrict(0);
                items.add(adapter.make(authorizeBizInfo));
            }

            adapter.add(items);

            if (!(adapter.isEmpty())) {
                tv_empty.setVisibility(View.GONE);
            }

            modify();
        } else if (requestCode == 2 && resultCode > 0) {
            // -1 means no position came back; missing rights or restriction extras default to the
            // entry's current values, so those stay unchanged.
            int position = data.getIntExtra("data_position", -1);
            if (position != -1) {
                AuthorizeBizInfo info = adapter.getItem(position).authorizeBizInfo;
                int rights = data.getIntExtra("data_rights", info.getShareRight());
                int restriction = data.getIntExtra("data_restriction", info.getRestrict());
                info.setShareRight(rights);
                info.setRestrict(restriction);
                adapter.update(info, position);
                modify();
            }
        }
    }

    /**
     * 加载权限信息
     */
    private void loadAuthorize() {
        ConnectInfo connectInfo = ServerManager.getConnect(mCode, getApplicationContext());
        if (mType == Constant.Doc.DOC_TYPE_FOLDER) {
            // Folders and files use different list endpoints, both keyed by the document id.
            String url = URL.url(connectInfo, "/services/json/share/getFolderShareList2", mFId);
            StringRequest request = StringRequest.get(url, new OnAuthorizeListener(), new OnError());
            VolleyHelper.get(getApplicationContext()).add(request);
        } else if (mType == Constant.Doc.DOC_TYPE_FILE) {
            String url = URL.url(connectInfo, "/services/json/share/getFileShareList2", mFId);
            StringRequest request = StringRequest.get(url, new OnAuthorizeListener(), new OnError());
            VolleyHelper.get(getApplicationContext()).add(request);
        }
    }

    /**
     * 修改权限
     */
    private void modify() {
        // Joins every entry into three parallel |-separated strings. For example, a type 1 target
        // with id 5, rights 1, restriction 0, followed by a type 4 target with id 9, rights 3,
        // restriction 2, gives target "c5|g9", rights "1|3" and restrict "0|2"; types 2 and 3 both
        // get the prefix "a".
        StringBuilder rights = new StringBuilder();
        StringBuilder target = new StringBuilder();
        StringBuilder restrict = new StringBuilder();

        ArrayList<AuthorizeBizInfo> list = adapter.getAuthorizeBizList();
        for (AuthorizeBizInfo info : list) {
            rights.append(info.getShareRight()).append("|");
            restrict.append(info.getRestrict()).append("|");

            switch (info.getTargetType()) {
                case 1:
                    target.append("c").append(info.getTargetId()).append("|");
                    break;
                case 2:
                case 3:
                    target.append("a").append(info.getTargetId()).append("|");
                    break;
                case 4:
                    target.append("g").append(info.getTargetId()).append("|");
                    break;
            }
        }

        // A trailing | is cut from each string; an empty list leaves a builder blank, and a single
        // | is sent in its place.
        int rightsLength = rights.length();
        if (rightsLength > 0) {
            rights.deleteCharAt(rightsLength - 1);
        } else {
            rights.append("|");
        }

        int targetLength = target.length();
        if (targetLength > 0) {
            target.deleteCharAt(targetLength - 1);
        } else {
            target.append("|");
        }

        int restrictLength = restrict.length();
        if (restrictLength > 0) {
            restrict.deleteCharAt(restrictLength - 1);
        } else {
            restrict.append("|");
        }

        ConnectInfo connectInfo = ServerManager.getConnect(mCode, getApplicationContext());
        if (mType == Constant.Doc.DOC_TYPE_FOLDER) {
            String url = URL.url(connectInfo, "/services/rest/operate/setFolderShare2", mFId, target, rights, restrict);
            // A failed save tells the user and reloads the list from the server.
            StringRequest request = StringRequest.get(url, new OnModifyListener(), new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    onModifyFailed(volleyError);
                }
            });
            VolleyHelper.get(getApplicationContext()).add(request);
        } else if (mType == Constant.Doc.DOC_TYPE_FILE) {
            // File shares send only target and rights; the restriction string goes to the folder
            // endpoint alone.
            String url = URL.url(connectInfo, "/services/rest/operate/setFileShare2", mFId, target, rights);
            StringRequest request = StringRequest.get(url, new OnModifyListener(), new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    onModifyFailed(volleyError);
                }
            });
            VolleyHelper.get(getApplicationContext()).add(request);
        }
    }

    private void onModifyFailed(VolleyError volleyError) {
        volleyError.printStackTrace();
        Toast.makeText(getApplicationContext(), R.string.toast_save_fail, Toast.LENGTH_SHORT).show();
        // The spinner is restarted here because loadAuthorize leaves it to the response listeners
        // to stop it.
        mRefresh.setRefreshing(true);
        loadAuthorize();
    }

    /**
     * 加载权限异步任务
     */
    private final class Task extends AsyncTask<ArrayList<AuthorizeBizInfo>, Void, ArrayList<AuthorizeDocAdapter.ItemInfo>> {
        /**
         * Builds the rows off the UI thread from the first argument list; onPostExecute then
         * replaces the adapter's contents and shows or hides the empty text on the UI thread.
         */
        @Override
        protected ArrayList<AuthorizeDocAdapter.ItemInfo> doInBackground(ArrayList<AuthorizeBizInfo>[] params) {
            ArrayList<AuthorizeDocAdapter.ItemInfo> list = new ArrayList<>();
            for (AuthorizeBizInfo info : params[0]) {
                list.add(adapter.make(info));
            }
            return list;
        }

        @Override
        protected void onPostExecute(ArrayList<AuthorizeDocAdapter.ItemInfo> list) {
            adapter.set(list);
            if (adapter.isEmpty()) {
                tv_empty.setVisibility(View.VISIBLE);
            } else {
                tv_empty.setVisibility(View.GONE);
            }
        }
    }

    private final class OnAuthorizeListener implements Response.Listener<String> {
        @Override
        public void onResponse(String url, String json) {
            // The spinner stops before any check, so it ends on good and bad replies alike.
            mRefresh.setRefreshing(false);
            Log.i(TAG, "get authorize  url > " + url + "\n" + json);
            if (!Converter.check(json)) {
                tv_empty.setVisibility(View.VISIBLE);
            } else {
                AuthorizeBiz authorizeBiz = Converter.fromJson(json, AuthorizeBiz.class);
                // A result code of -1 is treated as success; any other code, a null body or a
                // failed check shows the empty text without clearing rows already listed.
                if (authorizeBiz != null && authorizeBiz.getResult() != null && authorizeBiz.getResult().getResult() == -1) {
                    new Task().execute(authorizeBiz.getList());
                } else {
                    tv_empty.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    private final class OnModifyListener implements Response.Listener<String> {
        @Override
        public void onResponse(String url, String json) {
            // The reply is only logged; the local list was already changed before the request went
            // out.
            Log.i(TAG, "get modify authorize url > " + url + "  json:" + json);
        }
    }

    private final class OnError implements Response.ErrorListener {
        @Override
        public void onErrorResponse(VolleyError volleyError) {
            volleyError.printStackTrace();
            mRefresh.setRefreshing(false);
            // The empty text appears only when nothing is listed, so rows from an earlier load
            // stay visible after a failed reload.
            if (adapter.isEmpty()) tv_empty.setVisibility(View.VISIBLE);
        }
    }
}
