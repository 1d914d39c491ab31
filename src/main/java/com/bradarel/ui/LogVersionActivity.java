/*
 * Shows the operation log or the version history of one document on a list screen, with two tabs
 * that switch between the two views. Launch extras name the document, its type, its server and
 * which tab opens first. LoadLogTask asks the web service for a page of log entries, sorts them
 * oldest first and puts them in the shared adapter, prepending older pages when the user pulls
 * from the top. LoadVersionTask first shows versions cached in the local DocVersionDao, then
 * replaces them with the server's list and saves that list back to the cache. Both tasks write
 * into the one ListAdater, so a tab switch clears it before loading.
 */
package com.bradarel.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bradarel.Constant;
import com.bradarel.R;
import com.bradarel.api.WebServiceManager;
import com.bradarel.cache.Logs;
import com.bradarel.db.DocVersionDao;
import com.bradarel.logic.manage.LoginedUser;
import com.bradarel.logic.manage.StateManager;
import com.bradarel.model.DocLogInfo;
import com.bradarel.model.DocVersionInfo;
import com.bradarel.model.ServerInfo;
import com.bradarel.utils.HostUtils;
import com.bradarel.utils.TimeUtils;
import com.bradarel.widget.pull.PullToRefreshBase;
import com.bradarel.widget.pull.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/** 日志/版本 */
public class LogVersionActivity extends BaseActivity implements View.OnClickListener, PullToRefreshBase.OnRefreshListener<ListView>, AdapterView.OnItemClickListener {

    static final String TAG = LogVersionActivity.class.getName();

    /**
     * Document id, type and name from the launch intent; an id of 0 (the default when the extra is
     * missing) means no data is requested on create.
     */
    long fId;
    int fType;
    String fName;
    /**
     * True while the version tab is active, false while the log tab is; changeState reads it to
     * set the list mode and tab highlight.
     */
    boolean fromVersion;
    /**
     * Server record id passed to HostUtils.getServerInfo and stamped onto each fetched version;
     * the default is 0 when the extra is absent.
     */
    long serverId;

    /**
     * View id of the tab currently selected, so onClick ignores a tap on the tab that is already
     * showing.
     */
    int currentId;
    TextView tv_fName, tv_log, tv_version, tv_list_empty;
    ProgressBar bar_loading;
    PullToRefreshListView pull_ListView;
    ListView mListView;

    /**
     * Single adapter shared by both tabs; it holds DocLogInfo or DocVersionInfo items and renders
     * each kind with its own row layout.
     */
    ListAdater adater;

    /**
     * Binds views and extras, wires listeners, sets the tab state and then starts whichever load
     * the fromVersion extra asks for.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logs.i(TAG, "onCreate()");
        setContentView(R.layout.activity_logversion);

        tv_fName = (TextView) findViewById(R.id.tv_name);
        tv_log = (TextView) findViewById(R.id.tv_log);
        tv_version = (TextView) findViewById(R.id.tv_version);
        tv_list_empty = (TextView) findViewById(R.id.list_empty);
        bar_loading = (ProgressBar) findViewById(R.id.bar_loading);
        pull_ListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
        // The inner ListView is what holds the adapter and empty view; the pull wrapper only
        // supplies the refresh gestures.
        mListView = pull_ListView.getRefreshableView();

        Intent intent = getIntent();
        fId = intent.getLongExtra("fId", 0);
        fType = intent.getIntExtra("fType", 0);
        fName = intent.getStringExtra("fName");
        fromVersion = intent.getBooleanExtra("fromVersion", false);
        serverId = intent.getLongExtra("serverId", 0);

        // 注册监听事件
        tv_log.setOnClickListener(this);
        tv_version.setOnClickListener(this);
        pull_ListView.setOnRefreshListener(this);

        adater = new ListAdater();
        mListView.setAdapter(adater);
        mListView.setEmptyView(tv_list_empty);
        mListView.setOnItemClickListener(this);

        // 初始化界面
        tv_fName.setText(fName);
        // Must run after the views are bound, since it sets the pull mode and tab selection from
        // fromVersion.
        changeState();

        // 初始化数据
        if (fId != 0) {
            if (fromVersion) {
                new LoadVersionTask(false).execute();
            } else {
                new LoadLogTask(false).execute();
            }
        }

        // 如果不是文件，屏蔽“历史版本”
        if (fType == Constant.Doc.DOC_TYPE_FOLDER) {
            // Folders have no version history, so only the log tab stays usable for them.
            tv_version.setEnabled(false);
        }
    }

    /**
     * Applies fromVersion to the UI: the version tab turns pull refresh off, while the log tab
     * enables pulling from both ends. It also records the active tab id used by onClick.
     */
    void changeState() {
        if (fromVersion) {
            pull_ListView.setMode(PullToRefreshBase.Mode.DISABLED);
            pull_ListView.setLoadingVisibility(false, false);
            tv_log.setSelected(false);
            tv_version.setSelected(true);
            currentId = tv_version.getId();
        } else {
            pull_ListView.setMode(PullToRefreshBase.Mode.BOTH);
            pull_ListView.setLoadingVisibility(true, false);
            tv_log.setSelected(true);
            tv_version.setSelected(false);
            currentId = tv_log.getId();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logs.i(TAG, "onDestroy()");
    }

    /**
     * Back closes the screen with a slide-out animation instead of the default transition.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            overridePendingTransition(R.anim.slide_fragment_fadein, R.anim.slide_fragment_right_out);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Row taps are accepted but do nothing.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    /**
     * A pull from the top loads the next older page of log entries; any other pull just closes its
     * indicator.
     */
    @Override
    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
        // With 0 rows there is no offset to continue from, so the pull only stops its spinner.
        if (refreshView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_START) {
            int count = adater.getCount();
            if (count > 0) {
                // The value passed is count; for 20 loaded rows the next request starts at
                // position 20.
                new LoadLogTask(true).execute(count);
            } else {
                pull_ListView.onRefreshComplete();
            }
        } else {
            // Pull from the end has no loader, so the indicator is released at once.
            pull_ListView.onRefreshComplete();
        }
    }

    /**
     * Switching tabs flips fromVersion, restyles the list, empties the adapter and starts a fresh
     * load for the new tab; taps on the active tab are ignored.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == tv_log.getId() && currentId != tv_log.getId()) {
            fromVersion = false;
            changeState();
            // Clearing first keeps the old tab's rows from showing while the new list is loading.
            adater.clear();
            new LoadLogTask(false).execute();
        } else if (v.getId() == tv_version.getId() && currentId != tv_version.getId()) {
            fromVersion = true;
            changeState();
            adater.clear();
            new LoadVersionTask(false).execute();
        }
    }

    /**
     * Adapter over a mixed list of log and version items; count mirrors data.size() after every
     * change and is what the list sees.
     */
    final class ListAdater extends BaseAdapter  {

        /**
         * Raw item list; entries are DocLogInfo or DocVersionInfo, and the view type is chosen per
         * item from its class.
         */
        List<Object> data = new ArrayList<Object>();
        LayoutInflater inflater = LayoutInflater.from(LogVersionActivity.this.getApplicationContext());
        int count;

        public ListAdater() {
        }

        /**
         * Replaces all rows with the given list and refreshes the list view.
         */
        public void setData(List<?> list) {
            data.clear();
            data.addAll(list);
            count = data.size();
            notifyDataSetChanged();
        }

        /**
         * Inserts the list at index 0, so an older page pulled from the top lands above the rows
         * already shown; with 15 rows shown and 15 added, the old first row moves to index 15.
         */
        public void addData(List<?> list) {
            data.addAll(0, list);
            count = data.size();
            notifyDataSetChanged();
        }

        public void clear() {
            data.clear();
            count = 0;
            notifyDataSetChanged();
        }

        /**
         * Returns the top row only when it is a log entry; a version item or an empty list gives
         * null.
         */
        public DocLogInfo getFirstInfo() {
            if (count != 0) {
                DocLogInfo info2 = null;
                Object object = data.get(0);
                if (object instanceof DocLogInfo) {
                    info2 = (DocLogInfo) object;
                }
                return info2;
            }
            return null;
        }

        @Override
        public int getCount() {
            return count;
        }

        @Override
        public Object getItem(int position) {
            return data.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        /**
         * The view type follows the item kind, so recycled rows of one layout are never bound to
         * items of the other kind; onClick still clears the adapter before loading the other tab.
         */
        @Override
        public int getItemViewType(int position) {
            return getItem(position) instanceof DocVersionInfo ? 1 : 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // Type 1 rows use the version layout, which has no icon or operator views, so those
            // holder fields stay null for them.
            if (getItemViewType(position) == 1) {
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.layout_logversion_item_2, parent, false);
                    holder = new ViewHolder();
                    holder.iv_progress = (ImageView) convertView.findViewById(R.id.iv_progress);
                    holder.tv_version = (TextView) convertView.findViewById(R.id.tv_version);
                    holder.tv_username = (TextView) convertView.findViewById(R.id.tv_username);
                    holder.tv_date = (TextView) convertView.findViewById(R.id.tv_date);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }
            } else {
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.layout_logversion_item, parent, false);
                    holder = new ViewHolder();
                    holder.iv_icon = (ImageView) convertView.findViewById(R.id.iv_icon);
                    holder.iv_progress = (ImageView) convertView.findViewById(R.id.iv_progress);
                    holder.tv_version = (TextView) convertView.findViewById(R.id.tv_version);
                    holder.tv_username = (TextView) convertView.findViewById(R.id.tv_username);
                    holder.tv_date = (TextView) convertView.findViewById(R.id.tv_date);
                    holder.tv_operator = (TextView) convertView.findViewById(R.id.tv_operator);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }
            }

            // Binding goes by the item's class, which matches the layout chosen above through
            // getItemViewType.
            Object object = getItem(position);
            if (object instanceof DocVersionInfo) {
                DocVersionInfo info = (DocVersionInfo) object;
                holder.tv_version.setText("V" + info.getVersion());
                holder.tv_username.setText(info.getUserName());
                holder.tv_date.setText(TimeUtils.getLogDateStr(info.getUpdateDate()));
                if (TimeUtils.isToday(info.getUpdateDate())) {
                    // Entries dated today are drawn in opaque red and older ones in opaque black;
                    // both branches set a color because recycled rows keep the last one.
                    holder.tv_date.setTextColor(0xffff0000);
                } else {
                    holder.tv_date.setTextColor(0xff000000);
                }
            } else if (object instanceof DocLogInfo) {
                DocLogInfo info = (DocLogInfo) object;
                holder.iv_icon.setImageResource(operateToIcon(info.getOperate()));
                // Only files carry a version number in their log rows; for other types the version
                // text is hidden and cleared so a recycled row shows none.
                if (fType == Constant.Doc.DOC_TYPE_FILE) {
                    holder.tv_version.setVisibility(View.VISIBLE);
                    holder.tv_version.setText("V" + info.getFileVersion());
                } else {
                    holder.tv_version.setVisibility(View.GONE);
                    holder.tv_version.setText(null);
                }
                holder.tv_username.setText(info.getUserName());
                holder.tv_date.setText(TimeUtils.getLogDateStr(info.getOperateDate()));
                holder.tv_operator.setText(info.getOperate());
                if (TimeUtils.isToday(info.getOperateDate())) {
                    holder.tv_date.setTextColor(0xffff0000);
                } else {
                    holder.tv_date.setTextColor(0xff000000);
                }
            }
            return convertView;
        }

        /**
         * Matches the operation text against the localized operation names in order and returns
         * that icon; any text that matches none gets the talk icon. The operate value must not be
         * null, since equals is called on it.
         */
        int operateToIcon(String operate) {
            return operate.equals(getResources().getString(R.string.ADD_NAME)) ? R.drawable.log_version_item_ico_add :
                    operate.equals(getResources().getString(R.string.COPY_NAME)) ? R.drawable.log_version_item_ico_copy :
                            operate.equals(getResources().getString(R.string.MOVE_NAME)) ? R.drawable.log_version_item_ico_cut :
                                    operate.equals(getResources().getString(R.string.DELETE_NAME)) ? R.drawable.log_version_item_ico_delete :
                                            operate.equals(getResources().getString(R.string.RENAME_NAME)) ? R.drawable.log_version_item_ico_rename :
                                                    operate.equals(getResources().getString(R.string.RESTORE_NAME)) ? R.drawable.log_version_item_ico_restore :
                                                            operate.equals(getResources().getString(R.string.DOWNLOAD_NAME)) ? R.drawable.log_version_item_ico_download :
                                                                    operate.equals(getResources().getString(R.string.EDIT_NAME)) ? R.drawable.log_version_item_ico_edit :
                                                                            operate.equals(getResources().getString(R.string.SOLVE_CONFLICT_NAME)) ? R.drawable.log_version_item_ico_soluteconflict :
                                                                                    R.drawable.log_version_item_ico_talk;
        }

        /**
         * Caches a row's child views in its tag so recycled rows skip findViewById.
         */
        class ViewHolder {
            ImageView iv_icon, iv_progress;
            TextView tv_version, tv_username, tv_date, tv_operator;
        }
    }

    /** 加载日志数据 */
    final class LoadLogTask extends AsyncTask<Integer, Void, List<DocLogInfo>> {

        /**
         * True when loading an older page from a pull, false for a first load; it decides between
         * the pull indicator and the progress bar, and between prepending and replacing rows.
         */
        boolean isMore;
        /**
         * Row offset sent to the server, taken from the single execute argument; with no argument
         * it is 0, the first page.
         */
        int position;

        /**
         * @param isMore true加载更多 | false初始化
         */
        public LoadLogTask(boolean isMore) {
            this.isMore = isMore;
        }

        @Override
        protected void onPreExecute() {
            // A page load already shows the pull spinner, so the center progress bar only appears
            // on a first load.
            if (!isMore) {
                bar_loading.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected List<DocLogInfo> doInBackground(Integer... params) {
            // Only the offset is computed here; the log rows come from the web service call
            // started in onPostExecute.
            this.position = (params != null && params.length == 1) ? params[0] : 0;
            return null;
        }

        @Override
        protected void onPostExecute(List<DocLogInfo> result) {
            // A non-null result replaces the rows and scrolls to the last one, where the newest
            // entry sits after the ascending sort.
            if (result != null) {
                adater.setData(result);
                mListView.setSelection(adater.getCount() - 1);
            }

            // The server is looked up by serverId; its code is what both log requests send.
            ServerInfo serverInfo = HostUtils.getServerInfo(getApplicationContext(), serverId);
            if (serverInfo != null) {
                WebServiceManager service = WebServiceManager.getInstance(getApplicationContext());
                if (fType == Constant.Doc.DOC_TYPE_FILE) {
                    // Requests 15 file log rows from the offset; for example a pull with 15 rows
                    // shown asks for rows 15 to 29.
                    service.getFileLogListFrom(fId, 0, position, 15, serverInfo.getServerCode(), new WebServiceManager.WebServiceListener<DocLogInfo>()
                    {
                        @Override
                        public void onPost(String action, List<DocLogInfo> list) {
                            // Each load turns off only the indicator it turned on: the pull
                            // spinner for a page, the progress bar for a first load.
                            if (isMore) {
                                pull_ListView.onRefreshComplete();
                            } else {
                                bar_loading.setVisibility(View.GONE);
                            }

                            if (list != null) {
                                // Sorts oldest first by operate date; if either date is null the
                                // pair compares equal and keeps its order, since the sort is
                                // stable.
                                Collections.sort(list, new Comparator<DocLogInfo>() {
                                    @Override
                                    public int compare(DocLogInfo lhs, DocLogInfo rhs) {
                                        int ret = 0;
                                        if (lhs.getOperateDate() != null && rhs.getOperateDate() != null) {
                                            if (lhs.getOperateDate().getTime() < rhs.getOperateDate().getTime()) {
                                                ret = -1;
                                            } else if (lhs.getOperateDate().getTime() > rhs.getOperateDate().getTime()) {
                                                ret = 1;
                                            } else if (lhs.getOperateDate().getTime() == rhs.getOperateDate().getTime()) {
                                                ret = 0;
                                            }
                                        }
                                        return ret;
                                    }
                                });
                                // An older page is prepended, and selecting its last row, index
                                // len - 1, keeps the view at the seam just above the rows already
                                // shown; a first load scrolls to the newest row at the bottom.
                                if (isMore) {
                                    adater.addData(list);
                                    int len = list.size();
                                    if (len > 0) {
                                        mListView.setSelection(len - 1);
                                    }
                                } else {
                                    adater.setData(list);
                                    mListView.setSelection(adater.getCount() - 1);
                                }
                                Logs.e(TAG, "result = " + list.size());
                            }
                        }
                    });
                } else if (fType == Constant.Doc.DOC_TYPE_FOLDER) {
                    // Folders use the folder log request with the same offset and page size of 15;
                    // types other than file and folder request nothing.
                    service.getFolderLogListFrom(fId, 0, position, 15, serverInfo.getServerCode(), new WebServiceManager.WebServiceListener<DocLogInfo>()
                    {
                        @Override
                        public void onPost(String action, List<DocLogInfo> list) {
                            if (isMore) {
                                pull_ListView.onRefreshComplete();
                            } else {
                                bar_loading.setVisibility(View.GONE);
                            }
                            // A null list leaves the rows as they are, after the indicator has
                            // been released.
                            if (list == null) {
                                return;
                            }
                            Collections.sort(list, new Comparator<DocLogInfo>() {
                                @Override
                                public int compare(DocLogInfo lhs, DocLogInfo rhs) {
                                    int ret = 0;
                                    if (lhs.getOperateDate() != null && rhs.getOperateDate() != null) {
                                        if (lhs.getOperateDate().getTime() < rhs.getOperateDate().getTime()) {
                                            ret = -1;
                                        } else if (lhs.getOperateDate().getTime() > rhs.getOperateDate().getTime()) {
                                            ret = 1;
                                        } else if (lhs.getOperateDate().getTime() == rhs.getOperateDate().getTime()) {
                                            ret = 0;
                                        }
                                    }
                                    return ret;
                                }
                            });
                            if (isMore) {
                                adater.addData(list);
                                int len = list.size();
                                if (len > 0) {
                                    mListView.setSelection(len - 1);
                                }
                            } else {
                                adater.setData(list);
                                mListView.setSelection(adater.getCount() - 1);
                            }
                        }
                    });
                }
            } else {
                // With no server record, no request is made and only the pull indicator is
                // released.
                pull_ListView.onRefreshComplete();
            }
        }
    }

    /** 加载历史版本数据 */
    final class LoadVersionTask extends AsyncTask<Long, Void, List<DocVersionInfo>> {

        /**
         * Local cache of version lists, opened for the logged-in user and main code; it supplies
         * rows before the server replies and stores the server's list afterwards.
         */
        DocVersionDao dao;
        boolean isMore;

        /**
         * @param isMore true加载更多 | false初始化
         */
        public LoadVersionTask(boolean isMore) {
            this.isMore = isMore;

            // The cache is keyed by the current user id and main code, so each account keeps its
            // own version lists.
            int uid = LoginedUser.getId(getApplicationContext());
            String mainUrl = StateManager.getMainCode(getApplicationContext());
            dao = new DocVersionDao(getApplicationContext(), uid, mainUrl);
        }

        @Override
        protected void onPreExecute() {
            // Shown on every version load and hidden in the web service callback, or at once when
            // no server is found.
            bar_loading.setVisibility(View.VISIBLE);
        }

        @Override
        protected List<DocVersionInfo> doInBackground(Long... params) {
            // Reads cached versions for this document and server off the UI thread so something
            // shows before the network reply.
            return dao.getVersionList(fId, serverId);
        }

        @Override
        protected void onPostExecute(List<DocVersionInfo> result) {
            // Cached rows are shown first; the server list below replaces them when it comes back.
            if (result != null) {
                adater.setData(result);
            }

            ServerInfo serverInfo = HostUtils.getServerInfo(getApplicationContext(), serverId);
            if (serverInfo != null) {
                WebServiceManager service = WebServiceManager.getInstance(getApplicationContext());
                service.getFileVersionList(fId, serverInfo.getServerCode(), new WebServiceManager.WebServiceListener<DocVersionInfo>()
                {
                    @Override
                    public void onPost(String action, List<DocVersionInfo> list) {
                        bar_loading.setVisibility(View.GONE);
                        if (list != null) {
                            // Each version is tagged with this screen's server id before it is
                            // sorted, shown and saved.
                            for (DocVersionInfo versionInfo : list) {
                                versionInfo.setServerId(serverId);
                            }
                            // Unlike the log lists, versions sort newest first; for updates at
                            // times 200 and 100, the one at 200 comes first. A null date on either
                            // side compares equal.
                            Collections.sort(list, new Comparator<DocVersionInfo>() {
                                @Override
                                public int compare(DocVersionInfo lhs, DocVersionInfo rhs) {
                                    int ret = 0;
                                    if (lhs.getUpdateDate() != null && rhs.getUpdateDate() != null) {
                                        if (lhs.getUpdateDate().getTime() < rhs.getUpdateDate().getTime()) {
                                            ret = 1;
                                        } else if (lhs.getUpdateDate().getTime() > rhs.getUpdateDate().getTime()) {
                                            ret = -1;
                                        } else if (lhs.getUpdateDate().getTime() == rhs.getUpdateDate().getTime()) {
                                            ret = 0;
                                        }
                                    }
                                    return ret;
                                }
                            });
                            // The server list replaces the cached rows entirely and is then
                            // written to the cache for the next visit.
                            adater.setData(list);
                            dao.saveList(list);
                        }
                    }
                });
            } else {
                // Without a server record the cached rows stay and only the progress bar is
                // hidden.
                bar_loading.setVisibility(View.GONE);
            }
        }
    }
}
