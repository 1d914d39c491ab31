/*
 * Lets the user walk cloud document folders and pick one as a destination, then returns its path
 * and folder id to the caller. Browsing starts at a root list built from settings: a personal root
 * with id -2 and one team root with id -1 per login server. Opening a folder pushes it onto
 * mBackQueue and starts a Load task, which shows cached children from the local database and then
 * requests the server listing. OnDocListListener drops replies for folders that are no longer on
 * top of the queue. LoadTask adds the remaining items to the adapter, and SaveTask writes them
 * back to the database.
 */
package com.bradarel.activity.assist;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.request.StringRequest;
import com.bradarel.Constant;
import com.bradarel.R;
import com.bradarel.activity.adapter.DocBrowserAdapter;
import com.bradarel.activity.base.ClouDocActivity;
import com.bradarel.activity.h.CustomNames;
import com.bradarel.activity.h.LinkedQueue;
import com.bradarel.activity.h.UIHelper;
import com.bradarel.config.AuthorizationConfig;
import com.bradarel.config.ServerConfig;
import com.bradarel.config.ServerManager;
import com.bradarel.dao.SQLiteHelper;
import com.bradarel.log.Log;
import com.bradarel.model.BaseBizExList;
import com.bradarel.model.LoginBiz.LoginAccountInfo;
import com.bradarel.model.biz.BaseBizExInfo;
import com.bradarel.utils.DimensionUtils;
import com.bradarel.webservice.ConnectInfo;
import com.bradarel.webservice.Converter;
import com.bradarel.webservice.ServerInfo;
import com.bradarel.webservice.URL;
import com.bradarel.webservice.VolleyHelper;
import com.bradarel.widget.RecyclerViewAdapter;
import com.bradarel.widget.RecyclerViewDecoration;
import com.bradarel.widget.ViewInject;

import java.util.ArrayList;

public class AssistChoiceFolderActivity extends ClouDocActivity implements View.OnClickListener, RecyclerViewAdapter.OnItemListener {
    static final String TAG = AssistChoiceFolderActivity.class.getName();
    /**
     * Extra keys under which onClick returns the chosen folder's path and id, on the launching
     * intent.
     */
    public static final String DATA_PATH = "data_path";
    public static final String DATA_FOLDER_ID = "data_folderId";

    @ViewInject.id(R.id.layout_back)
    RelativeLayout layout_back;
    @ViewInject.id(R.id.tv_title)
    TextView tv_title;
    @ViewInject.id(R.id.tv_empty)
    TextView tv_empty;
    @ViewInject.id(R.id.tv_done)
    TextView tv_done;

    @ViewInject.id(R.id.list)
    RecyclerView mList;

    /**
     * Set to -2 or -1 when a personal or team root is tapped.
     */
    long mRootId;
    /**
     * Connection of the server whose root was last tapped; it stays null until a root is opened,
     * and load, makeShareItem and every request read it.
     */
    ConnectInfo mConnect;
    DocBrowserAdapter adapter;
    /**
     * Navigation stack: the first entry is the root list with id 0, and the last entry is the
     * folder currently shown.
     */
    LinkedQueue mBackQueue = new LinkedQueue();
    /**
     * Most recent cache-loading task, cancelled before a new one starts so an older folder's items
     * stop arriving.
     */
    Load mLoad;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_assist_choice_folder);
        ViewInject.inject(this);

        layout_back.setOnClickListener(this);
        tv_done.setOnClickListener(this);
        tv_empty.setText(R.string.doc_empty);
        tv_empty.setVisibility(View.GONE);
        // The root list is not a selectable target, so Done stays off until load finds upload
        // rights.
        tv_done.setEnabled(false);

        adapter = new DocBrowserAdapter(this);
        adapter.setOnItemListener(this);
        mList.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        mList.addItemDecoration(new RecyclerViewDecoration(mList,
                DimensionUtils.color(getApplicationContext(), R.color.color_ffcccccc), 0.5f));
        mList.setAdapter(adapter);

        // Pushes the root entry onto mBackQueue, so later pushes sit above it.
        init(true);

        Log.v(TAG, "onCreate()");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.v(TAG, "onDestroy()");
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.layout_back) {
            onBack();
        } else if (view.getId() == R.id.tv_done) {
            // Reuses the launching intent as the result, so the caller's own extras come back
            // along with the path and id.
            Intent data = getIntent();
            data.putExtra(DATA_PATH, mBackQueue.toPath());
            // The last queue entry is the folder on screen; for a personal root this is the
            // account's real root id when one was known, otherwise -2.
            data.putExtra(DATA_FOLDER_ID, mBackQueue.last().fId);
            setResult(RESULT_OK, data);
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key walks up the folder stack through onBack instead of closing at once.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onItemLongClick(View view, int position) {
        // Consumes long presses so they trigger nothing here.
        return true;
    }

    @Override
    public void onItemClick(View view, int position) {
        DocBrowserAdapter.ItemInfo item = adapter.getItem(position);

        // Taps on non-folder items are ignored.
        if (item.isFolder) {
            BaseBizExInfo info = item.bizExInfo;
            long fId = info.getFid();
            String serverCode = info.getServerCode();
            String fName = info.getfName();
            int rights = info.getRights();

            // -2: personal root, -1: team root
            if (fId == -2L || fId == -1L) {
                // Switching roots also switches the server every later load and request talks to.
                mConnect = ServerManager.getConnect(serverCode, getApplicationContext());
                mRootId = fId;
                LoginAccountInfo account = AuthorizationConfig.account(serverCode, getApplicationContext());
                // The personal root is opened by the account's real root id when it is positive:
                // with myRootId 57, folder 57 is loaded and pushed instead of -2.
                if (fId == -2L && account != null && account.getMyRootId() > 0) {
                    fId = account.getMyRootId();
                }
            }

            // attach is true, so Load pushes this folder onto the back queue.
            load(fId, fName, rights, info.getfType(), true);
        }
    }

    /**
     * Rebuilds the root list; onBack passes attach false because the root entry is already in the
     * queue.
     */
    private void init(boolean attach) {
        tv_empty.setVisibility(View.GONE);
        tv_done.setEnabled(false);

        ArrayList<DocBrowserAdapter.ItemInfo> files = new ArrayList<>();
        ArrayList<BaseBizExInfo> roots = makeRoot();

        for (BaseBizExInfo item : roots) {
            files.add(adapter.make(item));
        }

        adapter.add(files);

        if (attach) {
            // The root entry uses id 0 and the current title text, which onBack later recognizes
            // through item.first.
            mBackQueue.offer(0, String.valueOf(tv_title.getText()), Constant.Doc.DOC_TYPE_FOLDER);
        }
    }

    private void onBack() {
        // At the first entry, back leaves the activity; otherwise back() pops to the previous
        // entry, which is rebuilt locally if it is the root and reloaded without pushing if not.
        if (mBackQueue.isFirst()) {
            finish();
        } else {
            LinkedQueue.Item item = mBackQueue.back();

            if (item.first) {
                init(false);
            } else {
                load(item.fId, item.fName, item.rights, item.type, false);
            }
        }
    }

    /**
     * Builds the synthetic top-level folders, each shown only when its feature is switched on in
     * settings.
     */
    private ArrayList<BaseBizExInfo> makeRoot() {
        ArrayList<BaseBizExInfo> folders = new ArrayList<>();
        // The personal root belongs to the currently configured server, while team roots take each
        // login server's own code and id.
        String serverCode = ServerConfig.code(getApplicationContext());

        if (UIHelper.isMineFilesOn(getApplicationContext())) {
            BaseBizExInfo folder = new BaseBizExInfo();
            folder.setFid(-2L);
            folder.setfType(Constant.Doc.DOC_TYPE_FOLDER);
            folder.setfName(CustomNames.mine(getApplicationContext()));
            folder.setServerId(0);
            folder.setServerCode(serverCode);
            folder.setLastOperateTime("1990-03-01 00:00:00");
            folder.setLastOperatorName("QRT");
            folder.setParentFolderId(0);
            folders.add(folder);
        }

        if (UIHelper.isTeamFilesOn(getApplicationContext())) {
            String company = CustomNames.company(getApplicationContext());
            ArrayList<ServerInfo> servers = ServerManager.getServerForLogin(getApplicationContext());
            int size = servers.size();

            for (int i = 0; i < size; i++) {
                ServerInfo server = servers.get(i);
                // With a single login server, the team root shows the company name; with several,
                // each shows its server name.
                String fName = size == 1 ? company : server.getServerName();

                BaseBizExInfo folder = new BaseBizExInfo();
                folder.setFid(-1L);
                folder.setfType(Constant.Doc.DOC_TYPE_FOLDER);
                folder.setfName(fName);
                folder.setServerId(server.getServerId());
                folder.setServerCode(server.getServerCode());
                folder.setLastOperateTime("1990-03-01 00:00:00");
                folder.setLastOperatorName("QRT");
                folder.setParentFolderId(0);
                folders.add(folder);
            }
        }

        return folders;
    }

    /**
     * Builds the synthetic share folder (id -3) under the team root of the current connection, so
     * mConnect must already be set.
     */
    private BaseBizExInfo makeShareItem() {
        BaseBizExInfo share = new BaseBizExInfo();
        share.setFid(-3L);
        share.setfType(Constant.Doc.DOC_TYPE_FOLDER);
        share.setfName(CustomNames.share(getApplicationContext()));
        share.setServerId(mConnect.getServerId());
        share.setServerCode(mConnect.getCode());
        share.setLastOperateTime("1990-03-01 00:00:00");
        share.setLastOperatorName("QRT");
        share.setParentFolderId(-1L);
        return share;
    }

    private void load(long fId, String fName, int rights, int type, boolean attach) {
        // Done is enabled only where the current user may upload, judged from the folder id, its
        // rights and the current server.
        if (UIHelper.isUploadRights(fId, rights, mConnect.getCode(), getApplicationContext())) {
            tv_done.setEnabled(true);
        } else {
            tv_done.setEnabled(false);
        }

        if (mLoad != null) {
            // cancel(true) stops an earlier task from publishing more items or reaching
            // onPostExecute and starting its server request.
            mLoad.cancel(true);
        }

        mLoad = new Load(fId, fName, rights, type, attach);
        mLoad.execute();
    }

    private void loadServerData(long fId, int type) {
        // Type 4 folders are listed by getFellowSubItemList; other folders use getSubItemList3, or
        // getShareUserList for the share folder -3.
        if (type == 4) {
            StringRequest request = StringRequest.get(URL.url(mConnect, "/services/json/query/getFellowSubItemList", fId),
                    new OnDocListListener(fId), new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError e) {
                            e.printStackTrace();
                            // A failed request shows the empty label only when the cache supplied
                            // nothing.
                            if (adapter.isEmpty()) {
                                tv_empty.setVisibility(View.VISIBLE);
                            }
                        }
                    });
            VolleyHelper.instance().auth(request, getApplicationContext());
        } else {
            // -3 is the share folder
            StringRequest request = StringRequest.get(fId == -3L ?
                            URL.url(mConnect, "/services/json/query/getShareUserList") : URL.url(mConnect, "/services/json/query/getSubItemList3", fId),
                    new OnDocListListener(fId), new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError e) {
                            e.printStackTrace();
                            if (adapter.isEmpty()) {
                                tv_empty.setVisibility(View.VISIBLE);
                            }
                        }
                    });
            VolleyHelper.instance().auth(request, getApplicationContext());
        }
    }

    /**
     * Shows one folder: it updates the title and queue, streams cached children into the adapter,
     * and then asks the server for fresh ones.
     */
    private final class Load extends AsyncTask<Void, DocBrowserAdapter.ItemInfo, ArrayList<BaseBizExInfo>> {
        private long fId;
        private String fName;
        private int rights;
        private int type;
        private boolean attach;

        Load(long fId, String fName, int rights, int type, boolean attach) {
            this.fId = fId;
            this.fName = fName;
            this.rights = rights;
            this.type = type;
            this.attach = attach;
        }

        @Override
        protected void onPreExecute() {
            tv_title.setText(fName);

            if (attach) {
                // Only forward navigation pushes; back navigation passes attach false because the
                // entry is already on the stack.
                mBackQueue.offer(fId, fName, rights, type);
            }

            // Clears the previous folder's items before cached ones arrive.
            adapter.reset();
        }

        @Override
        protected ArrayList<BaseBizExInfo> doInBackground(Void... params) {
            String serverCode = mConnect.getCode();
            // The cache is queried on the worker thread by server code and parent folder id.
            ArrayList<BaseBizExInfo> items = SQLiteHelper.instance(getApplicationContext()).getBaseBizExDao().getList(serverCode, fId);

            // Under the team root, the share folder is put first when personal files are on;
            // LoadTask applies the same rule to server results.
            if (fId == -1L && UIHelper.isMineFilesOn(getApplicationContext())) {
                items.add(0, makeShareItem());
            }

            for (BaseBizExInfo info : items) {
                // Items are sent to the UI thread one at a time, and publishProgress posts nothing
                // once the task is cancelled.
                publishProgress(adapter.make(info));
            }

            return items;
        }

        @Override
        protected void onProgressUpdate(DocBrowserAdapter.ItemInfo... values) {
            adapter.add(values[0]);
        }

        @Override
        protected void onPostExecute(ArrayList<BaseBizExInfo> items) {
            tv_empty.setVisibility(View.GONE);
            // onPostExecute runs only for tasks that were not cancelled, so only the latest folder
            // is requested from the server.
            loadServerData(fId, type);
        }
    }

    /**
     * Remembers which folder its request was for, so a late reply can be matched against the
     * folder now shown.
     */
    private final class OnDocListListener implements Response.Listener<String> {
        private long fId;

        OnDocListListener(long fId) {
            this.fId = fId;
        }

        @Override
        public void onResponse(String url, String response) {
            Log.i(TAG, "get doc list url > " + url + "\n" + response);

            // A reply is rejected if the format check fails, if it does not parse, or if its
            // result code is not 0xFFFFFFFF (-1 as an int); each rejection shows the empty label
            // only when the adapter holds nothing.
            if (!Converter.check(response)) {
                if (adapter.isEmpty()) {
                    tv_empty.setVisibility(View.VISIBLE);
                }
                return;
            }

            BaseBizExList result = Converter.fromJson(response, BaseBizExList.class);

            if (result == null) {
                if (adapter.isEmpty()) {
                    tv_empty.setVisibility(View.VISIBLE);
                }
                return;
            }

            if (result.getResult().getResult() != 0xFFFFFFFF) {
                if (adapter.isEmpty()) {
                    tv_empty.setVisibility(View.VISIBLE);
                }
                return;
            }

            // ignore responses for a folder that is no longer shown
            if (!mBackQueue.isEmpty()) {
                LinkedQueue.Item item = mBackQueue.last();
                if (fId != item.fId) {
                    return;
                }
            }

            ArrayList<BaseBizExInfo> list = new ArrayList<>();
            for (BaseBizExInfo info : result.getList()) {
                // Server items get the server code and parent id that Load queries the cache by,
                // so the saved rows come back on the next visit.
                info.setServerCode(mConnect.getCode());
                info.setParentFolderId(fId);
                list.add(info);
            }
            // Both tasks receive the same list; LoadTask only reads it and SaveTask persists it.
            new LoadTask(fId, list).execute();
            new SaveTask(list).execute();
        }
    }

    /**
     * Turns server results into adapter items off the UI thread, then adds them on it.
     */
    private final class LoadTask extends AsyncTask<Void, Void, ArrayList<DocBrowserAdapter.ItemInfo>> {
        long fId;
        ArrayList<BaseBizExInfo> mList;

        LoadTask(long fId, ArrayList<BaseBizExInfo> list) {
            this.fId = fId;
            mList = list;
        }

        @Override
        protected ArrayList<DocBrowserAdapter.ItemInfo> doInBackground(Void... params) {
            ArrayList<DocBrowserAdapter.ItemInfo> list = new ArrayList<>();

            // A null list still lets the share folder be added below.
            if (mList != null) {
                for (BaseBizExInfo info : mList) {
                    list.add(adapter.make(info));
                }
            }
            if (fId == -1L && UIHelper.isMineFilesOn(getApplicationContext())) {
                list.add(0, adapter.make(makeShareItem()));
            }
            return list;
        }

        @Override
        protected void onPostExecute(ArrayList<DocBrowserAdapter.ItemInfo> files) {
            adapter.add(files);
            // The empty label reflects the adapter's final contents after cached and server items
            // are both in.
            if (adapter.isEmpty()) {
                tv_empty.setVisibility(View.VISIBLE);
            } else {
                tv_empty.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Persists server results on a worker thread so the next Load can show them from the cache.
     */
    private final class SaveTask extends AsyncTask<Void, Void, Void> {
        ArrayList<BaseBizExInfo> mList;

        SaveTask(ArrayList<BaseBizExInfo> list) {
            mList = list;
        }

        @Override
        protected Void doInBackground(Void... params) {
            SQLiteHelper.instance(getApplicationContext()).getBaseBizExDao().save(mList);
            return null;
        }
    }
}
