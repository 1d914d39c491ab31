/*
 * Shows a header of shortcut buttons into document areas, picked by which of three feature
 * switches are on, above a list of recently visited documents. On creation the list is filled only
 * from the local database, through Init. A swipe refresh asks every configured server's last-visit
 * service directly, and a refresh broadcast rereads the database first and then asks the servers.
 * Each server reply goes through OnLogList, which fixes up the entries and hands one shared list
 * both to LoadTask, which merges it into the adapter, and to SaveTask, which writes it to the
 * database. Row taps open a folder or a file, and the row menu turns numeric menu ids into
 * MenuImpl actions.
 */
package com.bradarel.activity.main.files;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import androidx.annotation.NonNull;
import android.support.v4.widget.SwipeRefreshLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.request.StringRequest;
import com.bradarel.Constant;
import com.bradarel.R;
import com.bradarel.activity.adapter.LogBizSimpleAdapter;
import com.bradarel.activity.base.ClouDocFragment;
import com.bradarel.activity.files.log.MyOperateLogActivity;
import com.bradarel.activity.h.CustomNames;
import com.bradarel.activity.h.MenuImpl;
import com.bradarel.activity.h.UIHelper;
import com.bradarel.activity.main.FilesFragment;
import com.bradarel.config.AuthorizationConfig;
import com.bradarel.config.ServerConfig;
import com.bradarel.config.ServerManager;
import com.bradarel.dao.SQLiteHelper;
import com.bradarel.log.Log;
import com.bradarel.model.LogBiz;
import com.bradarel.model.LoginBiz.LoginAccountInfo;
import com.bradarel.model.biz.LogBizInfo;
import com.bradarel.utils.DialogManager;
import com.bradarel.utils.DimensionUtils;
import com.bradarel.webservice.ConnectInfo;
import com.bradarel.webservice.Converter;
import com.bradarel.webservice.URL;
import com.bradarel.webservice.VolleyHelper;
import com.bradarel.widget.MenuView;
import com.bradarel.widget.RecyclerViewAdapter;
import com.bradarel.widget.RecyclerViewDecoration;
import com.bradarel.widget.ViewInject;

import java.util.ArrayList;

/**
 * Acts as its own listener for header clicks, list row taps and menus, and swipe refresh, so all
 * of these callbacks arrive on this one object.
 */
public class HomeFragment extends ClouDocFragment implements View.OnClickListener, RecyclerViewAdapter.OnItemListener, com.bradarel.activity.adapter.OnMenuListener, SwipeRefreshLayout.OnRefreshListener {

    static final String TAG = HomeFragment.class.getName();

    /**
     * These annotated views are bound by ViewInject.inject in onCreateView, so they stay null
     * until that has run; onActivityCreated relies on onCreateView having come first.
     */
    @ViewInject.id(R.id.layout_main_files_head)
    RelativeLayout layout_main_files_head;

    @ViewInject.id(R.id.layout_main_files_more)
    RelativeLayout layout_main_files_more;

    @ViewInject.id(R.id.layout_refresh)
    SwipeRefreshLayout layout_refresh;

    @ViewInject.id(R.id.list)
    RecyclerView mList;

    /**
     * Created in onActivityCreated and then read and filled by the background tasks and the
     * listeners below, so nothing may use it before the fragment's activity is created.
     */
    LogBizSimpleAdapter adapter;

    /**
     * Taken from whichever header layout was inflated; a layout that leaves out a button leaves
     * that field null, which is why every use of these fields checks for null.
     */
    TextView         tv_main_files_favorite;
    TextView         tv_main_files_interest;
    TextView         tv_main_files_link;
    TextView         tv_main_files_mine;
    TextView         tv_main_files_company;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // head.
        LayoutInflater inflater = LayoutInflater.from(mActivity);
        View view = null;
        // The three switches pick the header layout: judging by the layout names, shared goes with
        // the link button, team with the company button and mine with the mine button.
        boolean shared = UIHelper.isExternalOn(mActivity);
        boolean team   = UIHelper.isTeamFilesOn(mActivity);
        boolean mine   = UIHelper.isMineFilesOn(mActivity);
        if (shared && team && mine) {
            view = inflater.inflate(R.layout.layout_main_files_head_item_normal, layout_main_files_head, false);
        } else {
            // Every combination that is not all-on matches exactly one branch, and the order
            // matters: two-off cases must be tested before one-off cases. For example, shared off,
            // team on, mine off fails branches 1 and 2 and stops at 3, which inflates the layout
            // without link and mine.
            int showHead = 0;
            if (!shared && !team && !mine) {
                showHead = 1;
            } else if (!shared && !team) {
                showHead = 2;
            } else if (!shared && !mine) {
                showHead = 3;
            } else if (!team && !mine) {
                showHead = 4;
            } else if (!shared) {
                showHead = 5;
            } else if (!team) {
                showHead = 6;
            } else if (!mine) {
                showHead = 7;
            }
            switch (showHead) {
                case 1:
                    view = inflater.inflate(R.layout.layout_main_files_head_item_no_link_company_mine, layout_main_files_head, false);
                    break;
                case 2:
                    view = inflater.inflate(R.layout.layout_main_files_head_item_no_link_company, layout_main_files_head, false);
                    break;
                case 3:
                    view = inflater.inflate(R.layout.layout_main_files_head_item_no_link_mine, layout_main_files_head, false);
                    break;
                case 4:
                    view = inflater.inflate(R.layout.layout_main_files_head_item_no_company_mine, layout_main_files_head, false);
                    break;
                case 5:
                    view = inflater.inflate(R.layout.layout_main_files_head_item_no_link, layout_main_files_head, false);
                    break;
                case 6:
                    view = inflater.inflate(R.layout.layout_main_files_head_item_no_company, layout_main_files_head, false);
                    break;
                case 7:
                    view = inflater.inflate(R.layout.layout_main_files_head_item_no_mine, layout_main_files_head, false);
                    break;
            }
        }

        // The header views are inflated with attachToRoot false, so they are only added to the
        // container here, after their labels and listeners are set.
        if (view != null) {
            tv_main_files_favorite = (TextView) view.findViewById(R.id.tv_main_files_favorite);
            tv_main_files_interest = (TextView) view.findViewById(R.id.tv_main_files_interest);
            tv_main_files_link     = (TextView) view.findViewById(R.id.tv_main_files_link);
            tv_main_files_mine     = (TextView) view.findViewById(R.id.tv_main_files_mine);
            tv_main_files_company  = (TextView) view.findViewById(R.id.tv_main_files_company);
            // Button labels come from CustomNames rather than fixed strings, so the wording can
            // differ from one setup to another.
            if (tv_main_files_favorite != null) tv_main_files_favorite.setText(CustomNames.favorite(mActivity));
            if (tv_main_files_interest != null) tv_main_files_interest.setText(CustomNames.interest(mActivity));
            if (tv_main_files_link     != null) tv_main_files_link.setText(CustomNames.link(mActivity));
            if (tv_main_files_mine     != null) tv_main_files_mine.setText(CustomNames.mine(mActivity));
            if (tv_main_files_company  != null) tv_main_files_company.setText(CustomNames.company(mActivity));
            if (tv_main_files_favorite != null) tv_main_files_favorite.setOnClickListener(this);
            if (tv_main_files_interest != null) tv_main_files_interest.setOnClickListener(this);
            if (tv_main_files_link     != null) tv_main_files_link.setOnClickListener(this);
            if (tv_main_files_mine     != null) tv_main_files_mine.setOnClickListener(this);
            if (tv_main_files_company  != null) tv_main_files_company.setOnClickListener(this);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT);
            // Clears whatever the container held before adding the chosen header, so only one
            // header is ever shown.
            layout_main_files_head.removeAllViews();
            layout_main_files_head.addView(view, params);
        }

        // click.
        layout_main_files_more.setOnClickListener(this);

        // swipe.
        layout_refresh.setOnRefreshListener(this);
        layout_refresh.setProgressBackgroundColorSchemeResource(R.color.color_ff393e51);
        layout_refresh.setColorSchemeResources(R.color.color_ff1abc9c);

        // list.
        adapter = new LogBizSimpleAdapter(mActivity);
        adapter.setOnMenuListener(this);
        adapter.setOnItemListener(this);
        mList.setLayoutManager(new LinearLayoutManager(mActivity));                     // 布局管理器.
        // Adds a 0.5 divider in the given grey between rows.
        mList.addItemDecoration(new RecyclerViewDecoration(mList, DimensionUtils.color(mActivity, R.color.color_ffcccccc), 0.5f)); // 分割线.
        mList.setAdapter(adapter);

        // load.
        loadLog(false);

        Log.i(TAG, "onActivityCreated()");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView()");
        View view = inflater.inflate(R.layout.f_files_home, container, false);
        // Making the root clickable and focusable lets it take touches on empty areas, so they do
        // not fall through to views lying behind this fragment.
        view.setClickable(true);
        view.setFocusable(true);
        ViewInject.inject(this, view);
        return view;
    }

    @Override
    public void onClick(View view) {
        // Each header branch looks up the parent FilesFragment first; if FilesFragment.make
        // returns null, the tap does nothing.
        int id = view.getId();
        if (id == R.id.tv_main_files_favorite) {
            FilesFragment filesFragment = FilesFragment.make(getParentFragment());
            if (filesFragment != null) filesFragment.open(new FavoriteFragment());
        } else if (id == R.id.tv_main_files_interest) {
            FilesFragment filesFragment = FilesFragment.make(getParentFragment());
            if (filesFragment != null) filesFragment.open(new InterestFragment());
        } else if (id == R.id.tv_main_files_link) {
            FilesFragment filesFragment = FilesFragment.make(getParentFragment());
            if (filesFragment != null) filesFragment.open(new ShareLinkFragment());
        } else if (id == R.id.tv_main_files_mine) {
            // With no account, or a root id of zero or less, the mine screen opens with no
            // arguments; otherwise it gets the root id as "_id" and "_external" set to 1.
            LoginAccountInfo account = AuthorizationConfig.account(ServerConfig.code(mActivity), mActivity);
            if (account == null || account.getMyRootId() <= 0) {
                FilesFragment filesFragment = FilesFragment.make(getParentFragment());
                if (filesFragment != null) filesFragment.open(new MineDocFragment());
            } else {
                FilesFragment filesFragment = FilesFragment.make(getParentFragment());
                MineDocFragment mineFragment = new MineDocFragment();
                Bundle args = new Bundle();
                args.putLong("_id", account.getMyRootId());
                args.putInt("_external", 1);
                mineFragment.setArguments(args);
                if (filesFragment != null) filesFragment.open(mineFragment);
            }
        } else if (id == R.id.tv_main_files_company) {
            FilesFragment filesFragment = FilesFragment.make(getParentFragment());
            if (filesFragment != null) filesFragment.open(new CompanyDocFragment());
        } else if (id == R.id.layout_main_files_more) {
            Intent intent = new Intent(mActivity, MyOperateLogActivity.class);
            startActivity(intent);
        }
    }

    @Override
    public void onMenu(View view, int position) {
        // A deleted entry only shows a toast and never opens a menu.
        LogBizSimpleAdapter.ItemInfo itemInfo = adapter.getItem(position);
        if (itemInfo.logBizInfo.isDeleted()) {
            Toast.makeText(mActivity, R.string.toast_del_message, Toast.LENGTH_SHORT).show(); return;
        }
        final int     fType             = itemInfo.logBizInfo.getfType();
        final int     rights            = itemInfo.logBizInfo.getRights();
        final int     mInterestType     = itemInfo.logBizInfo.getInterestType();
        final boolean mFavorite         = itemInfo.logBizInfo.isFavorite();
        final boolean mAllowModifySecret= itemInfo.logBizInfo.isModifySecret();
        final String  fileName          = itemInfo.logBizInfo.getfName();
        // Marks the row before showing the menu; OnMenuListener.onDismiss makes the same call with
        // the same position when the menu closes.
        adapter.checked(position);
        // A new OnMenuListener is made for each menu so that it keeps the LogBizInfo of the row
        // the menu was opened on.
        DialogManager.showMenu(fType, rights, mInterestType, mFavorite, mAllowModifySecret, fileName, position, MenuView.Mode.LOG, mActivity, new OnMenuListener(itemInfo.logBizInfo));
    }

    @Override
    public void onItemClick(View view, int position) {
        LogBizSimpleAdapter.ItemInfo itemInfo = adapter.getItem(position);
        if (itemInfo.logBizInfo.isDeleted()) {
            Toast.makeText(mActivity, R.string.toast_del_message, Toast.LENGTH_SHORT).show(); return;
        }
        final int fType = itemInfo.logBizInfo.getfType();
        // Folders open inside the parent FilesFragment with fid passed as both folder ids, and
        // files open through UIHelper with the whole adapter list. Any other type does nothing.
        if (fType == Constant.Doc.DOC_TYPE_FOLDER) {
            // folder.
            int  ownerId = itemInfo.logBizInfo.getOwnerId();
            long fid     = itemInfo.logBizInfo.getFid();
            String serverCode = itemInfo.logBizInfo.getServerCode();
            MenuImpl.instance(mActivity).openFolder(ownerId, fid, fid, fType, false, serverCode, FilesFragment.make(getParentFragment()), 5);
        } else if (fType == Constant.Doc.DOC_TYPE_FILE) {
            // file.
            UIHelper.open(itemInfo.logBizInfo, adapter.list(), mActivity);
        }
    }

    @Override
    public boolean onItemLongClick(View view, int position) {
        // Returning true takes the long press, so nothing else handles it.
        return true;
    }

    @Override
    public void onRefresh() {
        // A swipe goes straight to the servers and does not reread the database first.
        update();
    }

    @Override
    public void onReceive(@NonNull Context context, @NonNull Intent intent, @NonNull String action) {
        // The broadcast calls loadLog with true, so Init rereads the database and then, in
        // onPostExecute, starts the network update.
        if (action.equals("ACTION_BROADCAST_REFRESH_FILES_LOG")) {
            loadLog(true);
        }
    }

    //****************************************** 数据部分 ************************************************//

    /**
     * 加载日志
     */
    private void loadLog(boolean update) {
        // Init runs its database read off the main thread and, depending on the flag, follows it
        // with update().
        new Init(update).execute();                       // 数据库读取
    }

    /**
     * 网络获取
     */
    private void update() {
        // Sends one request per connected server, each with its own OnLogList that remembers that
        // server's code. With no connections nothing is sent.
        for (ConnectInfo connect : ServerManager.getConnect(mActivity)) {
            String url = URL.url(connect, "/services/json/lv/getMyLastVisitFrom", 0, 50);
            StringRequest request = StringRequest.get(url, new OnLogList(connect.getCode()), new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    volleyError.printStackTrace();
                    // On failure the spinner is stopped and the list keeps whatever it already
                    // shows.
                    layout_refresh.setRefreshing(false);
                }
            });
            VolleyHelper.instance().auth(request, mActivity);
        }
    }

    /**
     * 菜单处理
     */
    private final class OnMenuListener implements MenuView.OnMenuListener {

        private LogBizInfo  info;
        private boolean     isFolder;
        private boolean     isFile;
        private ConnectInfo mConnect;

        OnMenuListener(LogBizInfo logBizInfo) {
            this.info = logBizInfo;
            this.isFolder = logBizInfo.getfType() == Constant.Doc.DOC_TYPE_FOLDER;
            this.isFile = logBizInfo.getfType() == Constant.Doc.DOC_TYPE_FILE;
            // The connection is looked up by the entry's own server code, so the favorite and
            // interest calls reach the server the entry came from.
            this.mConnect = ServerManager.getConnect(logBizInfo.getServerCode(), mActivity);
        }

        @Override
        public void onDismiss(int position) {
            // Undoes the mark set by the same call in HomeFragment.onMenu when the menu closes.
            adapter.checked(position);
        }

        @Override
        public void onItemClick(int menuId) {
            // Menu ids with no case here are ignored silently.
            switch (menuId) {
                case 1:
                    // open.
                    if (isFolder) {
                        int ownerId = info.getOwnerId();
                        long fid    = info.getFid();
                        int fType   = info.getfType();
                        String serverCode = info.getServerCode();
                        MenuImpl.instance(mActivity).openFolder(ownerId, fid, fid, fType, false, serverCode, FilesFragment.make(getParentFragment()), 5);
                    } else {
                        long   fid        = info.getFid();
                        String serverCode = info.getServerCode();
                        String fileName   = info.getfName();
                        UIHelper.openDoc(fid, fileName, serverCode, mActivity);
                    }
                    break;
                case 4:
                    // source.
                    MenuImpl.instance(mActivity).openFolder(info.getOwnerId(), info.getParentFolderId(), info.getFid(), info.getfType(), true, info.getServerCode(), FilesFragment.make(getParentFragment()), 5);
                    break;
                case 3:
                    // preview.
                    UIHelper.openPreview(info, adapter.list(), mActivity);
                    break;
                case 9:
                    // send.
                    MenuImpl.instance(mActivity).openForward(info.getfType(), info.getFid(), info.getParentFolderId(), info.getServerCode(), info.getfName());
                    break;
                case 8:
                    // share.
                    MenuImpl.instance(mActivity).share(info.getfType(), info.getFid(), info.getParentFolderId(), info.getFileSize(), info.getfName(), info.getVersion(), info.getServerCode(), info.getRights(), info.isDisableShared());
                    break;
                case 5:
                    // auth manager.
                    MenuImpl.instance(mActivity).openAuthorize(info.getFid(), info.getfType(), info.getOwnerId(), info.getfName(), info.getServerCode());
                    break;
                case 7:
                    // auth apply.
                    MenuImpl.instance(mActivity).openAuthorizeApply(info.getFid(), info.getfType(), info.getRights(), info.getfName(), info.getServerCode());
                    break;
                case 6:
                    // secret.
                    MenuImpl.instance(mActivity).openSecretSetting(info.getFid(), info.getfType(), info.getfName(), info.getServerCode());
                    break;
                case 21:
                    // shortcut.
                    MenuImpl.instance(mActivity).sendShortCut(info.getFid(), info.getParentFolderId(), info.getfType(), info.getOwnerId(), info.getfName(), info.getVersion(), info.getServerCode());
                    break;
                case 17:
                    // copy.
                    MenuImpl.instance(mActivity).openCopy(info);
                    break;
                case 11:
                    // version.
                    if (isFile)  MenuImpl.instance(mActivity).openVersion(info.getFid(), info.getParentFolderId(), info.getRights(), info.getfName(), info.getServerCode());
                    break;
                case 12:
                    // log.
                    MenuImpl.instance(mActivity).openLog(info.getFid(), info.getParentFolderId(), info.getFileSize(), info.getfType(), info.getfName(), info.getServerCode());
                    break;
                case 13:
                    // favorite.
                    MenuImpl.instance(mActivity).connect(mConnect).setOnResultListener(new MenuImpl.OnResultListener() {
                        @Override
                        public void onResult(boolean isOK) {
                            // A successful change reloads from the database and then from the
                            // servers, so the new favorite state shows in the rows.
                            if (isOK)  loadLog(true);
                        }
                    }).favorite(info.getFid(), isFolder);
                    break;
                case 14:
                    // favorite cancel.
                    MenuImpl.instance(mActivity).connect(mConnect).setOnResultListener(new MenuImpl.OnResultListener() {
                        @Override
                        public void onResult(boolean isOK) {
                            if (isOK) loadLog(true);
                        }
                    }).favorite_cancel(info.getFid(), isFolder);
                    break;
                case 15:
                    // interest.
                    MenuImpl.instance(mActivity).connect(mConnect).setOnResultListener(new MenuImpl.OnResultListener() {
                        @Override
                        public void onResult(boolean isOK) {
                            if (isOK) loadLog(true);
                        }
                    }).interest(info.getFid(), isFolder);
                    break;
                case 16:
                    // interest cancel.
                    MenuImpl.instance(mActivity).connect(mConnect).setOnResultListener(new MenuImpl.OnResultListener() {
                        @Override
                        public void onResult(boolean isOK) {
                            if (isOK) loadLog(true);
                        }
                    }).interest_cancel(info.getFid(), isFolder);
                    break;
                case 10:
                    // notify.
                    MenuImpl.instance(mActivity).sendNotify(info.getfType(), info.getFid(), info.getParentFolderId(), info.getServerCode(), info.getfName());
                    break;
            }
        }
    }

    /**
     * 日志列表.
     */
    private final class OnLogList implements com.android.volley.Response.Listener<String> {

        /**
         * The server code of the connection this listener was made for; it is stamped on every
         * entry in the reply.
         */
        String code;

        OnLogList(String code) {
            this.code = code;
        }

        /**
         * Stops the spinner on any reply, even one that is then rejected. With several servers,
         * the first reply to come back stops it.
         */
        public void onResponse(String tag, String json) {
            layout_refresh.setRefreshing(false);
            Log.i(TAG, "get my log list url > " + tag + "\n" + json);
            if (!Converter.check(json)) return;
            LogBiz logBiz = Converter.fromJson(json, LogBiz.class);
            if (logBiz == null) return;
            // Only a result code of -1 lets the reply go on; any other code drops the whole reply
            // without touching the list.
            if (logBiz.getResult().getResult() != -1) return;
            boolean isOldRights = UIHelper.isOldRights(code, mActivity);
            ArrayList<LogBizInfo> list = new ArrayList<>();
            for (LogBizInfo info : logBiz.getList()) {
                // Rights are normalised with this server's isOldRights setting before they reach
                // the adapter or the database, so both hold the same form.
                info.setRights(UIHelper.makeRights(info.getRights(), isOldRights));
                info.setServerCode(code);
                info.setType(1);
                list.add(info);
            }
            // Both tasks get the same list instance and may run at the same time, so neither
            // should change it.
            new LoadTask(code, list).execute();
            new SaveTask(list).execute();
        }
    }

    /**
     * 加载数据：UI.
     */
    private final class LoadTask extends AsyncTask<Void, Void, ArrayList<LogBizSimpleAdapter.ItemInfo>> {

        String                code;
        ArrayList<LogBizInfo> mList;

        LoadTask(String code, ArrayList<LogBizInfo> list) {
            this.code = code;
            this.mList = list;
        }

        @Override
        protected ArrayList<LogBizSimpleAdapter.ItemInfo> doInBackground(Void... voids) {
            ArrayList<LogBizSimpleAdapter.ItemInfo> preList = adapter.make(mList);
            // onHandler gets the server code, the adapter's current items and the new items, and
            // its result is what gets added on the UI thread.
            return adapter.onHandler(code, adapter.get(), preList);
        }

        @Override
        protected void onPostExecute(ArrayList<LogBizSimpleAdapter.ItemInfo> list) {
            // Runs on the main thread, so the adapter is only changed from there.
            adapter.add(list);
        }
    }

    /**
     * 加载数据：数据库.
     */
    private final class Init extends AsyncTask<Void, LogBizSimpleAdapter.ItemInfo, ArrayList<LogBizInfo>> {

        /**
         * When true, the network update starts once the database read is done.
         */
        boolean update;

        Init(boolean update) {
            this.update = update;
        }

        @Override
        protected ArrayList<LogBizInfo> doInBackground(Void... voids) {
            // Reads at most 50 of the user's own entries from the local log table.
            ArrayList<LogBizInfo> list = SQLiteHelper.instance(mActivity).getLogBizDao().getMyListLimit(50); // 我的.
            for (LogBizInfo info : list) {
                // Each item is published on its own, so rows show up one at a time as
                // onProgressUpdate adds them on the main thread.
                publishProgress(adapter.make(info));
            }
            return list;
        }

        @Override
        protected void onProgressUpdate(LogBizSimpleAdapter.ItemInfo... values) {
            // publishProgress is always called with one item, so only values[0] is used.
            adapter.add(values[0]);
        }

        @Override
        protected void onPostExecute(ArrayList<LogBizInfo> list) {
            // Starting update() here, after the database read, means server results always arrive
            // after the cached rows have been added.
            if (update) update();
        }
    }

    /**
     * 加载数据：保存.
     */
    private final class SaveTask extends AsyncTask<Void, Void, Void> {

        ArrayList<LogBizInfo> mList;

        SaveTask(ArrayList<LogBizInfo> list) {
            this.mList = list;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Runs in the background because it is a database write; it returns nothing and has no
            // follow-up on the UI thread.
            SQLiteHelper.instance(mActivity).getLogBizDao().saveMy(mList);
            return null;
        }
    }
}
