/*
 * Lets the user choose a destination folder for copying or cutting the documents passed in the
 * intent's DATA_DATA list. Browsing starts at synthetic root entries (personal files -2, team
 * files -1) chosen by feature switches. Each folder tap pushes onto mBackQueue, shows cached rows
 * from SQLite through Load, and then requests the server listing. A server response for the folder
 * still on top of the queue is turned into rows by LoadTask and written back to the cache by
 * SaveTask. The paste button runs a MenuImpl copy or cut into the top folder, broadcasts a
 * directory refresh and finishes.
 */
package com.bradarel.activity.files;

import android.content.Intent;
import android.graphics.drawable.Drawable;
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
import com.bradarel.activity.h.MenuImpl;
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

/**
 * 复制、剪切时的文件浏览活动类
 */
public class DocPasteActivity extends ClouDocActivity implements View.OnClickListener, RecyclerViewAdapter.OnItemListener {
    static final String TAG = DocPasteActivity.class.getName();

    /**
     * Intent extra keys: DATA_DATA holds the parcelable BaseBizExInfo list to paste, and DATA_MODE
     * holds MODE_COPY or MODE_CUT.
     */
    public static final String DATA_DATA = "data_data";
    public static final String DATA_MODE = "data_mode";

    /**
     * Any other mode, including the default 0 when the extra is missing, leaves the title and
     * paste label unset and makes the paste click do nothing.
     */
    public static final int MODE_COPY = 1;
    public static final int MODE_CUT  = 2;

    @ViewInject.id(R.id.layout_back) RelativeLayout layout_back;
    @ViewInject.id(R.id.tv_title)    TextView       tv_title;
    @ViewInject.id(R.id.list)        RecyclerView   mList;
    @ViewInject.id(R.id.tv_empty)    TextView       tv_empty;

    @ViewInject.id(R.id.layout_operate) RelativeLayout layout_operate;
    @ViewInject.id(R.id.tv_paste)    TextView       tv_paste;

    /**
     * Set on the first paste click; from then on loadView keeps the operate bar hidden whatever
     * folder is shown.
     */
    boolean isPasted;

    int mMode;
    /**
     * Set only when a root entry is tapped. loadView, Load and loadServerData all dereference it,
     * and the first level holds only root entries, so a tap sets it before any of them run.
     */
    ConnectInfo mConnect;
    /**
     * Root chosen last, -2 for personal or -1 for team; the refresh broadcast sends type 1 for -2
     * and 2 for anything else.
     */
    long mRootId;

    /**
     * Navigation stack whose last item is the folder on screen and the paste target; its first
     * entry, id 0, stands for the root list.
     */
    LinkedQueue mBackQueue = new LinkedQueue();
    DocBrowserAdapter adapter;
    /**
     * The running cached-list task, kept so that opening another folder can cancel it.
     */
    Load mLoad;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doc_paste);

        ViewInject.inject(this);

        // Defaults to 0 when the extra is missing.
        mMode = getIntent().getIntExtra(DATA_MODE, 0);

        layout_back.setOnClickListener(this);
        tv_paste.setOnClickListener(this);

        tv_empty.setText(R.string.doc_empty);
        tv_empty.setVisibility(View.GONE);

        // The operate bar stays hidden on the root list, because there is no destination folder
        // yet.
        layout_operate.setVisibility(View.GONE);
        if (mMode == MODE_COPY) {
            tv_paste.setText(R.string.browser_doc_title_copy);
        } else if (mMode == MODE_CUT) {
            tv_paste.setText(R.string.browser_doc_title_cut);
        }

        adapter = new DocBrowserAdapter(getApplicationContext());
        adapter.setOnItemListener(this);
        mList.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        mList.addItemDecoration(
                new RecyclerViewDecoration(mList, DimensionUtils.color(getApplicationContext(),
                        R.color.color_ffcccccc), 0.5f));
        mList.setAdapter(adapter);

        // Pushes the id 0 root marker as the first entry of the back queue.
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
        } else if(view.getId() == R.id.tv_paste) {
            // The flag is set before the list is checked, so a missing list still keeps the bar
            // hidden later.
            isPasted = true;
            Intent intent = getIntent();

            ArrayList<BaseBizExInfo> list = intent.getParcelableArrayListExtra(DATA_DATA);
            if (list == null) {
                return;
            }

            // Each item starts its own MenuImpl copy into the folder on top of mBackQueue, flagged
            // as a folder when its type is DOC_TYPE_FOLDER.
            if (mMode == MODE_COPY) {
                for (BaseBizExInfo info : list) {
                    boolean isFolder = (info.getfType() == Constant.Doc.DOC_TYPE_FOLDER);
                    MenuImpl.instance(DocPasteActivity.this)
                    .connect(mConnect)
                    .setOnResultListener(new MenuImpl.OnResultListener() {
                        @Override
                        public void onResult(boolean isSuccess) {
                            if (isSuccess) {
                                // On success the current folder's server listing is reloaded.
                                // Whether or not it succeeded, the bar is hidden, a
                                // REFRESH_DOC_DIR broadcast carrying type, folder id and server
                                // code is sent, and the activity finishes with no exit animation.
                                loadServerData(mBackQueue.last().fId, mBackQueue.last().type);
                            }
                            layout_operate.setVisibility(View.GONE);

                            Intent intent = new Intent("ACTION_BROADCAST_REFRESH_DOC_DIR");
                            // Type 1 when the target lies under the personal root (-2), type 2
                            // otherwise.
                            intent.putExtra("type", mRootId == -2L ? 1 : 2);
                            intent.putExtra("_id", mBackQueue.last().fId);
                            intent.putExtra("_code", mConnect.getCode());
                            sendBroadcast(intent);

                            DocPasteActivity.this.finish();
                            DocPasteActivity.this.overridePendingTransition(0,0);
                        }
                    }).copy(info.getFid(), mBackQueue.last().fId, isFolder);
                }
            } else if (mMode == MODE_CUT) {
                // Same flow as copying, but each item is moved with cut instead of copy.
                for (BaseBizExInfo info : list) {
                    boolean isFolder = (info.getfType() == Constant.Doc.DOC_TYPE_FOLDER);
                    MenuImpl.instance(DocPasteActivity.this)
                    .connect(mConnect)
                    .setOnResultListener(new MenuImpl.OnResultListener() {
                        @Override
                        public void onResult(boolean isSuccess) {
                            if (isSuccess) {
                                loadServerData(mBackQueue.last().fId, mBackQueue.last().type);
                            }
                            layout_operate.setVisibility(View.GONE);

                            Intent intent = new Intent("ACTION_BROADCAST_REFRESH_DOC_DIR");
                            intent.putExtra("type", mRootId == -2L ? 1 : 2);
                            intent.putExtra("_id", mBackQueue.last().fId);
                            intent.putExtra("_code", mConnect.getCode());
                            sendBroadcast(intent);

                            DocPasteActivity.this.finish();
                            DocPasteActivity.this.overridePendingTransition(0,0);
                        }
                    }).cut(info.getFid(), mBackQueue.last().fId, isFolder);
                }
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps up one folder through onBack, and only closes the activity at the root list.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onItemClick(View itemView, int position) {
        DocBrowserAdapter.ItemInfo info = adapter.getItem(position);
        // Taps on files are ignored; only folders can be opened or serve as destinations.
        if (info.isFolder) {
            BaseBizExInfo bizExInfo = info.bizExInfo;
            long fId      = bizExInfo.getFid();
            String code   = bizExInfo.getServerCode();
            String fName  = bizExInfo.getfName();
            int  rights   = bizExInfo.getRights();
            // Root entries switch the connection to the entry's server code and record which root
            // was chosen.
            if (fId == -2L || fId == -1L) {
                mConnect = ServerManager.getConnect(code, getApplicationContext());
                mRootId  = fId;

                LoginAccountInfo account = AuthorizationConfig.account(code,getApplicationContext());
                // For the personal root, a positive account root id replaces -2, so listing and
                // rights use the real folder. For example, with account root id 57 the call
                // becomes load(57, ...), while mRootId stays -2.
                if(fId == -2L && account != null && account.getMyRootId() > 0L) {
                    fId = account.getMyRootId();
                }
            }
            // save=true pushes the folder onto the back queue; loadView then sets the paste button
            // for this folder's rights.
            load(fId, fName, rights, bizExInfo.getfType(), true);
            loadView(fId, rights);
        }
    }

    @Override
    public boolean onItemLongClick(View itemView, int position) {
        // Long presses are consumed with no action.
        return true;
    }

    /**
     * Rebuilds the root list. isRoot is true only from onCreate, so the id 0 marker is pushed
     * once, and onBack's call with false does not add it again.
     */
    private void init(boolean isRoot) {
        if (mMode == MODE_COPY) {
            tv_title.setText(R.string.browser_doc_title_copy);
        } else if (mMode == MODE_CUT) {
            tv_title.setText(R.string.browser_doc_title_cut);
        }
        tv_empty.setVisibility(View.GONE);
        // Hidden again because no destination is chosen on the root list.
        layout_operate.setVisibility(View.GONE);
        ArrayList<BaseBizExInfo> roots = makeRoot();
        ArrayList<DocBrowserAdapter.ItemInfo> list = new ArrayList<>();
        for (BaseBizExInfo bizExInfo : roots) {
            list.add(adapter.make(bizExInfo));
        }
        adapter.add(list);
        if(isRoot) mBackQueue.offer(0L, String.valueOf(tv_title.getText()), Constant.Doc.DOC_TYPE_FOLDER);
    }

    // 获取文件显示列表
    private void load(long fId, String fName, int rights, int type, boolean save) {
        // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so an abandoned load
        // never starts its server request.
        if (mLoad != null) mLoad.cancel(true);

        mLoad = new Load(fId, fName, rights, type, save);
        mLoad.execute();
    }

    private void loadView(long fId, int rights) {
        // After a paste the bar stays hidden and the rights check is skipped.
        if(isPasted){
            layout_operate.setVisibility(View.GONE);
            return;
        } else {
            layout_operate.setVisibility(View.VISIBLE);
        }

        // Paste is enabled with the normal icon and dark text only when UIHelper reports upload
        // rights for this folder on the current server; otherwise it shows a disabled grey icon
        // and is disabled. The two modes differ only in the icon.
        boolean isUpRight = UIHelper.isUploadRights(fId, rights, mConnect.getCode(), getApplicationContext());

        if (mMode == MODE_COPY) {
            if (isUpRight) {
                Drawable icon = DimensionUtils.drawable(getApplicationContext(), R.drawable.icon_paste_copy);
                tv_paste.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
                tv_paste.setTextColor(DimensionUtils.color(getApplicationContext(), R.color.color_ff666666));
                tv_paste.setEnabled(true);
            } else {
                Drawable icon = DimensionUtils.drawable(getApplicationContext(), R.drawable.icon_paste_copy_disabled);
                tv_paste.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
                tv_paste.setTextColor(DimensionUtils.color(getApplicationContext(), R.color.color_ff999999));
                tv_paste.setEnabled(false);
            }
        } else if(mMode == MODE_CUT) {
            if (isUpRight) {
                Drawable icon = DimensionUtils.drawable(getApplicationContext(), R.drawable.icon_paste_cut);
                tv_paste.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
                tv_paste.setTextColor(DimensionUtils.color(getApplicationContext(), R.color.color_ff666666));
                tv_paste.setEnabled(true);
            } else {
                Drawable icon = DimensionUtils.drawable(getApplicationContext(), R.drawable.icon_paste_cut_disabled);
                tv_paste.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
                tv_paste.setTextColor(DimensionUtils.color(getApplicationContext(), R.color.color_ff999999));
                tv_paste.setEnabled(false);
            }
        }
    }

    // 返回上一层:如果是根目录就退出，否则显示上一层
    private void onBack() {
        if (mBackQueue.isFirst()) {
            finish();
        } else {
            // The returned entry is the one to show. The root marker rebuilds the root list; any
            // other entry reloads with save=false so that the queue does not grow again.
            LinkedQueue.Item item = mBackQueue.back();
            if (item.first) {
                init(false);
            } else {
                load(item.fId, item.fName, item.rights, item.type, false);
                loadView(item.fId, item.rights);
            }
        }
    }

    /**
     * Builds the synthetic root entries. A missing or empty paste list yields no roots, leaving
     * the screen empty.
     */
    private ArrayList<BaseBizExInfo> makeRoot() {
        ArrayList<BaseBizExInfo> list = new ArrayList<>();
        Intent intent = getIntent();
        ArrayList<BaseBizExInfo> entityList = intent.getParcelableArrayListExtra(DATA_DATA);
        if (entityList == null || entityList.isEmpty()) { return list; }

        // Only the first item's server id and code are read.
        long   serverId   = entityList.get(0).getServerId();
        String serverCode = entityList.get(0).getServerCode();

        String code = ServerConfig.code(getApplicationContext());
        // The personal root is offered only when personal files are switched on and the items'
        // server code equals the configured server code.
        if (UIHelper.isMineFilesOn(getApplicationContext()) && serverCode.equals(code)) {

            BaseBizExInfo item = new BaseBizExInfo();
            // Fixed id -2 with fixed time, operator and parent 0, marking it as a top-level entry.
            item.setFid(-2L);
            item.setfType(Constant.Doc.DOC_TYPE_FOLDER);
            item.setfName(CustomNames.mine(getApplicationContext()));
            item.setServerId(0);
            item.setServerCode(code);
            item.setLastOperateTime("1990-03-01 00:00:00");
            item.setLastOperatorName("XYZ");
            item.setParentFolderId(0L);
            list.add(item);
        }

        // The team root uses the items' own server id and code and a name built from that server's
        // info.
        if(UIHelper.isTeamFilesOn(getApplicationContext())) {
            ServerInfo serverInfo = ServerManager.getServer(serverCode, getApplicationContext());

            BaseBizExInfo item = new BaseBizExInfo();
            item.setFid(-1L);
            item.setfType(Constant.Doc.DOC_TYPE_FOLDER);
            item.setfName(CustomNames.company(getApplicationContext(), serverInfo));
            item.setServerId(serverId);
            item.setServerCode(serverCode);
            item.setLastOperateTime("1990-03-01 00:00:00");
            item.setLastOperatorName("XYZ");
            item.setParentFolderId(0L);
            list.add(item);
        }

        return list;
    }

    /**
     * Share entry with id -3, placed under the team root (parent -1) and bound to the current
     * connection; loadServerData asks for the share-user list for this id.
     */
    private BaseBizExInfo makeShareItem() {
        BaseBizExInfo item = new BaseBizExInfo();
        item.setFid(-3L);
        item.setfType(Constant.Doc.DOC_TYPE_FOLDER);
        item.setfName(CustomNames.share(getApplicationContext()));
        item.setServerId(mConnect.getServerId());
        item.setServerCode(mConnect.getCode());
        item.setLastOperateTime("1990-03-01 00:00:00");
        item.setLastOperatorName("XYZ");
        item.setParentFolderId(-1L);
        return item;
    }

    private final class Load extends AsyncTask<Void, DocBrowserAdapter.ItemInfo, ArrayList<BaseBizExInfo>> {// <输入参数类型、处理中参数类型、输出参数类型>
        private long    fId;
        private String  fName;
        private int     rights;
        private int     type;
        /**
         * When true, onPreExecute pushes this folder onto the back queue.
         */
        private boolean attach;

        Load(long fId, String fName, int rights, int type, boolean attach) {
            this.fId    = fId;
            this.fName  = fName;
            this.rights = rights;
            this.type   = type;
            this.attach = attach;
        }

        @Override
        protected void onPreExecute() {// 在主线程中执行：设置标题并重置列表
            tv_title.setText(fName);
            // Pushed before loading, so the top of the queue matches the folder being shown, which
            // OnDocListListener checks responses against.
            if (attach) mBackQueue.offer(fId, fName, rights, type);
            // Clears the previous folder's rows before cached ones arrive.
            adapter.reset();
        }

        @Override
        protected ArrayList<BaseBizExInfo> doInBackground(Void... voids) {// 不在主线程中：处理比较耗时的操作
            String    code = mConnect.getCode();

            // Cached children are looked up by server code and folder id.
            ArrayList<BaseBizExInfo> list = SQLiteHelper.instance(getApplicationContext()).getBaseBizExDao().getList(code, fId);

            // Under the team root the share entry is put first, but only when personal files are
            // switched on.
            if (fId == -1L) {
                if (UIHelper.isMineFilesOn(getApplicationContext())) {
                    list.add(0, makeShareItem());
                }
            }
            // Rows are built off the main thread and published one by one, so cached items appear
            // as they are made.
            for (BaseBizExInfo info : list) {
                DocBrowserAdapter.ItemInfo item = adapter.make(info);
                publishProgress(item);
            }
            return list;
        }

        @Override
        protected void onProgressUpdate(DocBrowserAdapter.ItemInfo... values) {// 在主线程中显示线程任务执行的进度
            adapter.add(values[0]);
        }

        @Override
        protected void onPostExecute(ArrayList<BaseBizExInfo> result) {// 在主线程中显示线程任务执行的结果
            tv_empty.setVisibility(View.GONE);
            // After the cache is shown, the same folder id and type are requested from the server.
            loadServerData(fId, type);
        }
    }

    private void loadServerData(long fId, int type) {
        // Type 4 uses the fellow sub-item query. Otherwise id -3 gets the share-user list and any
        // other id the sub-item list. On error the empty text shows only if no rows are shown.
        if (type == 4) {
            String url = URL.url(mConnect, "/services/json/query/getFellowSubItemList", fId);
            StringRequest request = StringRequest.get(url,
                    new OnDocListListener(fId),
                    new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    error.printStackTrace();
                    if (adapter.isEmpty()) {
                        tv_empty.setVisibility(View.VISIBLE);
                    }
                }
            });
            VolleyHelper.instance().auth(request, getApplicationContext());
        } else {// 获取文件服务器数据
            String url = fId == -3L // 分享人列表
                    ? URL.url(mConnect, "/services/json/query/getShareUserList")
                    : URL.url(mConnect, "/services/json/query/getSubItemList3", fId);
            StringRequest request = StringRequest.get(url,
                    new OnDocListListener(fId),
                    new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    error.printStackTrace();
                    if (adapter.isEmpty()) {
                        tv_empty.setVisibility(View.VISIBLE);
                    }
                }
            });
            VolleyHelper.instance().auth(request, getApplicationContext());
        }
    }

    private final class OnDocListListener implements Response.Listener<String> {
        /**
         * The folder this request was made for, compared against the top of the back queue to drop
         * late replies.
         */
        private long fId;

        OnDocListListener(long fId) {
            this.fId = fId;
        }

        @Override
        public void onResponse(String url, String response) {
            Log.i(TAG, "get doc list url > " + url + "\n" + response);

            if (!Converter.check(response)) {// 校验返回的json
                if (adapter.isEmpty()) {
                    tv_empty.setVisibility(View.VISIBLE);
                }
                return;
            }

            BaseBizExList entity = Converter.fromJson(response, BaseBizExList.class);
            if (entity == null) {
                if (adapter.isEmpty()) {
                    tv_empty.setVisibility(View.VISIBLE);
                }
                return;
            } else if (entity.getResult().getResult() != -1) {
                if (adapter.isEmpty()) {
                    tv_empty.setVisibility(View.VISIBLE);
                }
                return;
            } else if (!mBackQueue.isEmpty()) {
                LinkedQueue.Item item = mBackQueue.last();
                if (fId != item.fId) {
                    return;
                }
            }
            // Rights are normalised through makeRights, using this server's old-rights flag.
            boolean old = UIHelper.isOldRights(mConnect.getCode(), getApplicationContext());

            ArrayList<BaseBizExInfo> list = new ArrayList<>();
            for (BaseBizExInfo bizExInfo : entity.getList()) {
                bizExInfo.setRights(UIHelper.makeRights(bizExInfo.getRights(), old));
                bizExInfo.setServerCode(mConnect.getCode());
                bizExInfo.setParentFolderId(fId);// 当前文件所在的文件夹
                list.add(bizExInfo);
            }
            // The same list feeds both tasks: LoadTask turns it into rows and SaveTask writes it
            // to the cache.
            new LoadTask(fId, list).execute();
            new SaveTask(list).execute();
        }
    }

    private final class LoadTask extends AsyncTask<Void, Void, ArrayList<DocBrowserAdapter.ItemInfo>> {
        long    fId;
        ArrayList<BaseBizExInfo> mList;

        LoadTask(long fId, ArrayList<BaseBizExInfo> list) {
            this.fId  = fId;
            this.mList = list;
        }

        @Override
        protected ArrayList<DocBrowserAdapter.ItemInfo> doInBackground(Void... voids) {
            ArrayList<DocBrowserAdapter.ItemInfo> list = new ArrayList<>();
            if (mList != null) {
                for (BaseBizExInfo info : mList) {
                    list.add(adapter.make(info));
                }
            }
            // Mirrors Load: under the team root, with personal files on, the share entry is put
            // first.
            if (fId == -1L) {
                if (UIHelper.isMineFilesOn(getApplicationContext())) {// 个人文件开关
                    list.add(0, adapter.make(makeShareItem()));
                }
            }
            return list;
        }

        @Override
        protected void onPostExecute(ArrayList<DocBrowserAdapter.ItemInfo> list) {
            // The empty text is shown only when the adapter still holds nothing after adding these
            // rows.
            adapter.add(list);
            if (adapter.isEmpty()) {
                tv_empty.setVisibility(View.VISIBLE);
            } else {
                tv_empty.setVisibility(View.GONE);
            }
        }
    }

    private final class SaveTask extends AsyncTask<Void, Void, Void> {
        ArrayList<BaseBizExInfo> mList;

        SaveTask(ArrayList<BaseBizExInfo> list) {
            this.mList = list;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Rows are stamped with the server code and parent folder id, the same keys Load
            // passes to getList.
            SQLiteHelper.instance(getApplicationContext()).getBaseBizExDao().save(mList);
            return null;
        }
    }
}
