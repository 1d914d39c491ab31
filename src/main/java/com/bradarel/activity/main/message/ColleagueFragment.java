/*
 * Shows the user's colleagues as an expandable tree in a list and opens a one-to-one chat when a
 * person is tapped. Tree nodes come from the server through Retrofit callbacks and are cached in
 * SQLite. The cache fills a group at once while a fresh server copy is fetched. An online-status
 * snapshot, kept in mOnline, is laid over the rows or used to build the children of type-1 groups.
 * A keyword search builds a separate ordered tree from each hit's parent chain. Tapping a person
 * finds or creates the talk, may fetch its first page of messages, and launches
 * ChatTransitionActivity; mDialog is the loading dialog shared by that chain of calls.
 */
package com.bradarel.activity.main.message;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bradarel.R;
import com.bradarel.activity.adapter.UserTreeAdapter;
import com.bradarel.activity.base.ClouDocFragment;
import com.bradarel.activity.message.ChatTransitionActivity;
import com.bradarel.activity.utils.UIHelper;
import com.bradarel.dao.SQLiteHelper;
import com.bradarel.log.Log;
import com.bradarel.model.ColleagueSearchResult;
import com.bradarel.model.TalkBiz;
import com.bradarel.model.TalkMessageBizList;
import com.bradarel.model.UserOnLine;
import com.bradarel.model.UserTree;
import com.bradarel.model.biz.TalkBizInfo;
import com.bradarel.model.biz.TalkMessageBizInfo;
import com.bradarel.model.biz.UserTreeBizInfo;
import com.bradarel.model.param.ColleagueSearchParamInfo;
import com.bradarel.preferences.AuthorizationConfig;
import com.bradarel.preferences.Servers;
import com.bradarel.retrofit.Retrofit;
import com.bradarel.retrofit.StringCallback;
import com.bradarel.utils.TimeUtils;
import com.bradarel.webservice.ConnectInfo;
import com.bradarel.webservice.Json;
import com.bradarel.webservice.ServerInfo;
import com.bradarel.webservice.api.TalkService;
import com.bradarel.webservice.api.UserService;
import com.bradarel.widget.LoadDialog;
import com.bradarel.widget.RecyclerViewAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Acts as its own list listener, search-box watcher, keyboard action handler and click handler.
 * Every network result comes back through an inner StringCallback that updates the adapter
 * directly.
 */
public class ColleagueFragment extends ClouDocFragment implements RecyclerViewAdapter.OnItemListener, View.OnClickListener, TextWatcher, TextView.OnEditorActionListener {
    static final String TAG = ColleagueFragment.class.getName();
    EditText txt_search;
    ImageView iv_search_del;
    TextView tv_empty;
    RecyclerView mList;

    UserTreeAdapter adapter;
    /**
     * Bound to the looper of the thread that builds the fragment. Used only to post and debounce
     * mLoadUserThree.
     */
    Handler mHandler = new Handler();
    /**
     * The last online-list response that passed validation, set by OnLineListener. It is reused
     * when a type-1 group is expanded and when row states are refreshed.
     */
    UserOnLine mOnline;
    /**
     * The single loading dialog shared by loadTalk and loadMessage. Each opener reuses it if it is
     * already showing. The talk and message listeners dismiss it and set it back to null.
     */
    LoadDialog mDialog;
    /**
     * True while search results replace the tree. afterTextChanged reads it to decide whether
     * clearing the box should restore the tree, and mLoadUserThree resets it.
     */
    AtomicBoolean mSearch = new AtomicBoolean();

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The text is cleared before the watcher is attached, so this reset does not reach
        // afterTextChanged.
        txt_search.setText(null);
        txt_search.addTextChangedListener(this);
        txt_search.setOnEditorActionListener(this);

        iv_search_del.setVisibility(View.GONE);
        iv_search_del.setOnClickListener(this);

        adapter = new UserTreeAdapter(mActivity, true);
        adapter.setOnItemListener(this);
        mList.setLayoutManager(new LinearLayoutManager(mActivity));
        mList.setAdapter(adapter);

        // The first load is posted rather than run inline, so it starts after this callback
        // returns. It goes through the same reset as a cleared search: empty text, clear the
        // adapter, fetch the top level.
        mHandler.post(mLoadUserThree);
        mSearch.set(false);

        Log.i(TAG, "onActivityCreated()");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView()");

        View view = inflater.inflate(R.layout.f_message_colleague, container, false);
        txt_search = (EditText) view.findViewById(R.id.txt_search);
        iv_search_del = (ImageView) view.findViewById(R.id.iv_search_del);
        mList = (RecyclerView) view.findViewById(R.id.list);
        tv_empty = (TextView) view.findViewById(R.id.tv_empty);

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.v(TAG, "onDetach()");
    }

    @Override
    public void onResume() {
        super.onResume();

        // A refresh for the whole tree (null item). It does nothing in search mode or when online
        // state is turned off in the UI settings.
        loadUserOnLine(null);
        Log.v(TAG, "onResume()");
    }

    @Override
    public void onReceive(Context context, Intent intent, String action) {
        // One broadcast reloads the whole tree from the top. The other only refreshes online
        // status; any other action is ignored.
        if (action.equals("com.bradarel.broadcast.action.refresh.colleague")) {
            loadUserThree();
        } else if (action.equals("com.bradarel.broadcast.action.refresh.online")) {
            loadUserOnLine(null);
        }
    }

    @Override
    public void onItemClick(View view, int position) {
        // Group rows toggle open or closed. Person rows start a chat with that person.
        UserTreeAdapter.Item item = adapter.getItem(position);

        if (item.group()) {
            // A true result from adapter.onClick leads to filling in the group's children; false
            // removes them from the list.
            if (adapter.onClick(position)) {
                // In search mode the children come from the adapter's local search results, so no
                // database or network work is done.
                if (adapter.isSearch()) {
                    // 加载树
                    ArrayList<UserTreeAdapter.Item> list = adapter.search(item);
                    adapter.add(list, item);
                } else {
                    // Type-1 groups are built from the cached mOnline snapshot. The task then asks
                    // the server for a fresh online list for this item. If mOnline is still null,
                    // nothing is added before that request.
                    if (item.type == 1) {
                        // 下载列表
                        new OnLineTask(mOnline, item, true).execute();
                    } else {
                        // 下载列表，在加载在线状态
                        new LoadUserTreeTask(item, false).execute();
                    }
                }
            } else {
                adapter.remove(item);
            }
        } else {
            // userId stays 0 when the row's info is neither known type, and the check below then
            // skips the chat.
            int userId = 0;
            String userName = null;

            if (item.info instanceof UserTreeBizInfo) {
                UserTreeBizInfo userTreeBiz = (UserTreeBizInfo) item.info;
                userId = userTreeBiz.getSourceId();
                userName = userTreeBiz.getItemName();
            } else if (item.info instanceof UserOnLine.OnLineInfo) {
                UserOnLine.OnLineInfo onLineInfo = (UserOnLine.OnLineInfo) item.info;
                userId = onLineInfo.getUserId();
                userName = onLineInfo.getUserName();
            }

            int loginId = AuthorizationConfig.userId(mActivity);
            // Tapping your own row, or a row with no id, does nothing.
            if (userId != 0 && userId != loginId) {
                TalkBizInfo talkBizInfo = SQLiteHelper
                        .instance(mActivity)
                        .getTalkBizDao()
                        .getByUser(loginId, userId);

                // A local talk with no stored messages first fetches a page of messages. One with
                // messages opens at once. With no local talk, the server is asked for one.
                if (talkBizInfo != null) {
                    String code = talkBizInfo.getCode();
                    long talkId = talkBizInfo.getTalkId();
                    boolean empty = SQLiteHelper
                            .instance(mActivity)
                            .getTalkMessageBizDao()
                            .isEmpty(code, talkId);
                    if (empty) {
                        loadMessage(talkBizInfo.getTalkId(), userName, userId);
                    } else {
                        gotoTalk(talkBizInfo.getTalkId(), userName, userId, mActivity);
                    }
                } else {
                    loadTalk(userId, userName);
                }
            }
        }
    }

    @Override
    public boolean onItemLongClick(View view, int position) {
        // Consumes long presses without doing anything.
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_search_del:
                // Clearing the text triggers afterTextChanged, which hides this icon and, after a
                // search, schedules the tree reload.
                txt_search.setText(null);
                break;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Debounce: the pending reload is removed before a new one is posted 800 ms later.
        // Clearing the box several times in a row therefore causes one reload. Outside search
        // mode, clearing does not reload.
        if (txt_search.length() == 0) {
            iv_search_del.setVisibility(View.GONE);
            if (mSearch.get()) {
                mHandler.removeCallbacks(mLoadUserThree);
                mHandler.postDelayed(mLoadUserThree, 800);
            }
        } else {
            iv_search_del.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        switch (actionId) {
            case EditorInfo.IME_ACTION_SEARCH: {
                // The empty-result message is prepared before the request, with the search word
                // highlighted. The adapter is emptied, so the list stays blank until
                // OnSearchListener fills it or shows that message.
                String word = txt_search.getText().toString().trim();

                tv_empty.setText(makeText(getString(R.string.colleague_empty_search, word), word));
                mSearch.set(true);
                adapter.clear();
                loadUserThree(word);
                // Returning true consumes the search key; other actions fall through to the
                // default handling.
                return true;
            }
        }
        return false;
    }

    /**
     * Static so the static tasks can call it with only a Context. The server code is read again
     * from Servers, not taken from the caller, and the workshop flag is always false here.
     */
    private static void gotoTalk(final long talkId, final String talkName, final int userId, Context context) {
        String code = Servers.code(context);

        Intent intent = new Intent(context, ChatTransitionActivity.class);
        intent.putExtra("data_code", code);
        intent.putExtra("data_talkId", talkId);
        intent.putExtra("data_talkName", talkName);
        intent.putExtra("data_workshop", false);
        intent.putExtra("data_userId", userId);
        context.startActivity(intent);
    }

    /**
     * Rewrites the fetched messages into local form and stores them off the main thread, then
     * opens the chat. The Boolean result is never read, and the chat opens even when the list was
     * null.
     */
    private static final class SaveMessage extends AsyncTask<TalkMessageBizList, Void, Boolean> {
        String mCode;
        long mTalkId;
        String mTalkName;
        int mUserId;
        /**
         * A weak reference, so a running task does not keep the activity alive.
         */
        WeakReference<Context> mContext;

        SaveMessage(String code, long talkId, String talkName, int userId, Context context) {
            this.mCode = code;
            this.mTalkId = talkId;
            this.mTalkName = talkName;
            this.mUserId = userId;
            this.mContext = new WeakReference<>(context);
        }

        @Override
        protected Boolean doInBackground(TalkMessageBizList... params) {
            ArrayList<TalkMessageBizInfo> list = params[0].getList();

            if (list != null) {
                for (int i = 0, size = list.size(); i < size; i++) {
                    TalkMessageBizInfo info = list.get(i);
                    // Each message gets state 1 and the current server code. Its sent time is
                    // parsed once to milliseconds, then kept both as a formatted string and as a
                    // long.
                    info.setMsgState(1);
                    long timeMillis = TimeUtils.parseTime(info.getSentTime());
                    info.setSentTime(TimeUtils.formatYearDayTime(new Date(timeMillis)));
                    info.setSentTimeLong(timeMillis);
                    info.setServerCode(mCode);
                    list.set(i, info);
                }

                // The whole batch goes to the DAO in one call after all entries have been
                // rewritten.
                SQLiteHelper.instance(mContext.get()).getTalkMessageBizDao().save(list);
            }

            return false;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            gotoTalk(mTalkId, mTalkName, mUserId, mContext.get());
        }
    }

    /**
     * Writes one talk record off the main thread. Nothing waits for it and it has no completion
     * step.
     */
    private static final class SaveTalk extends AsyncTask<TalkBizInfo, Void, Void> {
        WeakReference<Context> mContext;

        SaveTalk(Context context) {
            mContext = new WeakReference<>(context);
        }

        @Override
        protected Void doInBackground(TalkBizInfo... params) {
            SQLiteHelper.instance(mContext.get()).getTalkBizDao().save(params[0]);
            return null;
        }
    }

    /**
     * Builds a group's child rows off the main thread. Given no list, it reads cached children
     * from SQLite, shows them, and then asks the server for fresh ones. Given a server list, it
     * only shows it. Either way it ends with an online-state refresh.
     */
    private final class LoadUserTreeTask extends AsyncTask<Void, Void, ArrayList<UserTreeAdapter.Item>> {
        ArrayList<UserTreeBizInfo> mList;
        UserTreeAdapter.Item mItem;
        boolean mFirstLevel;
        boolean mLoad;

        LoadUserTreeTask(ArrayList<UserTreeBizInfo> list, UserTreeAdapter.Item item, boolean firstLevel) {
            this.mList = list;
            this.mItem = item;
            this.mFirstLevel = firstLevel;
            // mLoad is true for a null or empty list. The tap path passes an empty list (true).
            // OnUserTreeListener passes only non-empty lists (false).
            this.mLoad = list == null || list.isEmpty();
        }

        LoadUserTreeTask(UserTreeAdapter.Item item, boolean firstLevel) {
            this(new ArrayList<UserTreeBizInfo>(), item, firstLevel);
        }

        @Override
        protected ArrayList<UserTreeAdapter.Item> doInBackground(Void... params) {
            ArrayList<UserTreeAdapter.Item> list = new ArrayList<>();

            // Only UserTreeBizInfo nodes have children here; any other info yields an empty list.
            if (mItem.info instanceof UserTreeBizInfo) {
                UserTreeBizInfo userTreeBiz = (UserTreeBizInfo) mItem.info;

                int sourceType = userTreeBiz.getSourceType();
                int serverId = userTreeBiz.getServerId();
                String parentId = userTreeBiz.getItemId();

                if (mLoad) {
                    // The cached rows replace the given list, keyed by the parent's item id.
                    mList = SQLiteHelper.instance(mActivity).getUserTreeDao().get(parentId);
                }
                // For source type 1 nodes, the cached record returned by partner(5, serverId) is
                // appended as one more child and reparented under this node.
                if (sourceType == 1) {
                    UserTreeBizInfo partner = SQLiteHelper
                            .instance(mActivity)
                            .getUserTreeDao()
                            .partner(5, serverId);

                    if (partner != null) {
                        partner.setParentId(parentId);
                        mList.add(partner);
                    }
                }
                // Row building depends on two UI settings, online list and online state, and on
                // whether this is the first level.
                list = adapter.make(mList, mItem, UIHelper.isOnlineList(mActivity), UIHelper.isOnlineState(mActivity), mFirstLevel);
            }

            return list;
        }

        @Override
        protected void onPostExecute(ArrayList<UserTreeAdapter.Item> list) {
            // A first-level load replaces every row; a deeper load inserts rows under mItem.
            if (mFirstLevel) {
                adapter.set(list);
            } else {
                adapter.add(list, mItem);
            }
            // Fetches fresh data only after cached rows are shown. This does not loop: the server
            // path builds this task only with a non-empty list, so mLoad is false there, and an
            // empty server list starts no task.
            if (mLoad) {
                loadUserThree(mItem, mFirstLevel);
            }
            // The one-argument OnLineTask has no item and load set to true. It updates existing
            // rows from mOnline and then asks the server for the current online list.
            if (UIHelper.isOnlineState(mActivity)) {
                new OnLineTask(mOnline).execute();     // 初始化在线状态
            }
        }
    }

    /**
     * Applies an online snapshot in one of two ways. With no item it updates the state of the rows
     * already shown. With an item it builds that group's online child rows off the main thread and
     * inserts them. When load is set, it then requests a new snapshot for the same item.
     */
    private final class OnLineTask extends AsyncTask<Void, Void, ArrayList<UserTreeAdapter.Item>> {
        UserOnLine onLine;
        UserTreeAdapter.Item item;
        boolean load;

        OnLineTask(UserOnLine onLine) {
            this.onLine = onLine;
            this.item = null;
            this.load = true;
        }

        OnLineTask(UserOnLine onLine, UserTreeAdapter.Item item, boolean load) {
            this.onLine = onLine;
            this.item = item;
            this.load = load;
        }

        @Override
        protected ArrayList<UserTreeAdapter.Item> doInBackground(Void... params) {
            // Needs both a snapshot and a group, so the one-argument form returns an empty list
            // here.
            if (onLine != null && item != null) {
                return adapter.make(onLine, item);
            }
            return new ArrayList<>();
        }

        @Override
        protected void onPostExecute(ArrayList<UserTreeAdapter.Item> list) {
            // A null snapshot changes no rows, but load can still request one.
            if (onLine != null) {
                if (item == null) {
                    adapter.updateOnLine(onLine);  // 更新状态，不是展开列表，不必加载子项在线状态
                } else {
                    adapter.add(list, item);  // 装载在线状态
                }
            }
            // The response listener creates this task with load set to false, so one server reply
            // does not start another request.
            if (load) {
                loadUserOnLine(item);
            }
        }
    }

    /**
     * Accepts an online-list reply only if it passes Json.check, parses to an object and has
     * result code -1. Any other reply, and any failure, is dropped with no UI change.
     */
    private final class OnLineListener extends StringCallback {
        String code;
        UserTreeAdapter.Item item;

        OnLineListener(String code, UserTreeAdapter.Item item) {
            this.code = code;
            this.item = item;
        }

        @Override
        public void onResponse(String response) {
            if (!Json.check(response)) {
                return;
            }

            UserOnLine onLineResult = Json.fromJson(response, UserOnLine.class);
            if (onLineResult == null) {
                return;
            }

            if (-1 != onLineResult.getResult().getResult()) {
                return;
            }

            // Stored before the task runs, so later type-1 expansions use this newest snapshot.
            mOnline = onLineResult;
            new OnLineTask(onLineResult, item, false).execute();
        }

        @Override
        protected void onFailure() {

        }
    }

    /**
     * Handles a tree reply in one of two ways. With no item it is the top-level server list; with
     * an item it holds that group's children. On success the list is also cached through
     * SaveUserTree.
     */
    private final class OnUserTreeListener extends StringCallback {
        String code;
        UserTreeAdapter.Item item;
        boolean firstLevel;

        OnUserTreeListener(String code, UserTreeAdapter.Item item, boolean firstLevel) {
            this.code = code;
            this.item = item;
            this.firstLevel = firstLevel;
        }

        @Override
        public void onResponse(String response) {
            if (!Json.check(response)) {
                onFailure();
                return;
            }

            UserTree treeResult = Json.fromJson(response, UserTree.class);
            if (treeResult == null) {
                onFailure();
                return;
            }
            if (-1 != treeResult.getResult().getResult()) {
                onFailure();
                return;
            }

            ArrayList<UserTreeBizInfo> list = treeResult.getList();

            if (item == null) {
                // reset fills in missing server ids on the shared list before it is cached, and
                // filter then keeps only the source type 1 entries.
                reset(list, mActivity);
                ArrayList<UserTreeBizInfo> own = filter(list);
                int size = own.size();

                // Several own nodes become the top level. A single one is skipped as a level: its
                // children are loaded at once, first from cache and then from the server. With
                // none, nothing is shown and the empty label stays hidden.
                if (size > 1) {
                    ArrayList<UserTreeAdapter.Item> ownList = adapter.init(own);
                    adapter.set(ownList);
                } else if (size == 1) {
                    UserTreeAdapter.Item ownItem = adapter.make(own.get(0));
                    new LoadUserTreeTask(ownItem, firstLevel).execute();
                }
            } else {
                // Each child is tagged with the tapped item's id as parent, so the cached rows are
                // linked to it.
                int size = list.size();
                for (int i = 0; i < size; i++) {
                    UserTreeBizInfo userTreeBiz = list.get(i);
                    userTreeBiz.setParentId(item.id);
                    list.set(i, userTreeBiz);
                }

                // A non-empty list goes straight to display with mLoad false, so no second fetch
                // follows.
                if (size > 0) {
                    new LoadUserTreeTask(list, item, firstLevel).execute();
                }
            }
            // Runs for every accepted reply, including an empty child list.
            new SaveUserTree(list, item, mActivity).execute();
        }

        @Override
        protected void onFailure() {
            // The empty label appears only when no rows are shown, so cached rows stay visible
            // when a refresh fails.
            if (adapter.isEmpty()) {
                tv_empty.setVisibility(View.VISIBLE);
            }
        }
    }

    private static final class SaveUserTree extends AsyncTask<Void, Void, Void> {
        ArrayList<UserTreeBizInfo> mList;
        UserTreeAdapter.Item mItem;
        WeakReference<Context> mContext;

        SaveUserTree(ArrayList<UserTreeBizInfo> list, UserTreeAdapter.Item item, Context context) {
            this.mList = list;
            this.mItem = item;
            this.mContext = new WeakReference<>(context);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Child lists are saved under the parent's item id; a top-level list is saved as a
            // whole.
            if (mItem != null && mItem.info instanceof UserTreeBizInfo) {
                UserTreeBizInfo userTreeBiz = (UserTreeBizInfo) mItem.info;
                SQLiteHelper.instance(mContext.get()).getUserTreeDao().save(mList, userTreeBiz.getItemId());
            } else {
                SQLiteHelper.instance(mContext.get()).getUserTreeDao().save(mList);
            }
            return null;
        }
    }

    /**
     * Turns search hits into one ordered list in which each node follows its parent. A first pass
     * places every hit's ancestor chain, removing duplicates by item id. A second pass places each
     * hit right after its direct parent.
     */
    private final class OnSearchListener extends StringCallback {
        String code;

        OnSearchListener(String code) {
            this.code = code;
        }

        @Override
        public void onResponse(String response) {
            if (!Json.check(response)) {
                onFailure();
                return;
            }

            ColleagueSearchResult searchResult = Json.fromJson(response, ColleagueSearchResult.class);

            // Only result code -1 is accepted; any other code, or an empty data list, shows the
            // highlighted empty message.
            if (searchResult.getResult() != -1) {
                onFailure();
                return;
            }

            ArrayList<ColleagueSearchResult.Item> dataList = searchResult.getData();

            if (dataList == null || dataList.isEmpty()) {
                onFailure();
            } else {
                // 基于数据构建父子关系
                ArrayList<UserTreeBizInfo> baseTree = new ArrayList<>();
                for (ColleagueSearchResult.Item itemData : dataList) {
                    // Index 0 of the parent list is used as the hit's direct parent and the last
                    // index as the root, which gets an empty parent id. The loop walks from the
                    // root down, so each ancestor's parent is already in place.
                    ArrayList<ColleagueSearchResult.Item> parentList = itemData.getParentList();
                    if (parentList == null) {
                        continue;
                    }
                    int parentSize = parentList.size();

                    //父层实体封装
                    ArrayList<UserTreeBizInfo> entityTree = new ArrayList<>();
                    UserTreeBizInfo entity;
                    for (int i = parentSize - 1; i >= 0; i--) {
                        ColleagueSearchResult.Item indexItemData = parentList.get(i);
                        // For a parent list [D, C, R] of size 3: i=2 gives R with parent "", i=1
                        // gives C with parent R, and i=0 gives D with parent C.
                        String indexParentId = i == parentSize -1 ? "" : parentList.get(i + 1).getItemId();

                        entity = new UserTreeBizInfo();
                        entity.setItemId(indexItemData.getItemId());
                        entity.setItemName(indexItemData.getItemName());
                        entity.setParentId(indexParentId);
                        entity.setServerId(indexItemData.getServerId());
                        entity.setServerSourceId(indexItemData.getServerSourceId());
                        entity.setSourceId(indexItemData.getSourceId());
                        entity.setSourceType(indexItemData.getItemType());
                        entity.setPinyin("");
                        entity.setAccount(indexItemData.getAccount());
                        entity.setAccountNum(0);
                        entity.setMailAddress("");
                        entity.setMailPinyin("");
                        entity.setJob(indexItemData.getJob());
                        entity.setAccountType(indexItemData.getAccountType());
                        entityTree.add(entity);
                    }

                    //父层居中处理
                    for (UserTreeBizInfo entityTemp : entityTree){
                        String entityId = entityTemp.getItemId();
                        String entityParentId = entityTemp.getParentId();
                        // Nodes with a null id or parent id are skipped. The root's parent id is
                        // an empty string, not null, so the root is kept.
                        if (entityId == null || entityParentId == null){
                            continue;
                        }

                        //检查节点是否已经存在
                        boolean hasItem = false;
                        for (int i = 0, size = baseTree.size(); i < size; i++){
                            if (entityId.equals(baseTree.get(i).getItemId())){
                                hasItem = true;
                                break;
                            }
                        }

                        if (!hasItem){
                            int entityParentIndex = -1;
                            //检查节点的父节点是否存在
                            for (int i = 0, size = baseTree.size(); i < size; i++){
                                if (entityParentId.equals(baseTree.get(i).getItemId())){
                                    entityParentIndex = i;
                                    break;
                                }
                            }

                            // A parent missing from baseTree, or a parent in last place, means the
                            // node is appended at the end.
                            if (entityParentIndex != -1 && (entityParentIndex + 1) < baseTree.size()){
                                baseTree.add(entityParentIndex + 1, entityTemp);
                            } else {
                                baseTree.add(entityTemp);
                            }
                        }
                    }
                }

                //基于结果封装
                UserTreeBizInfo entity;
                // Hits are not checked against existing nodes. A hit whose direct parent is not in
                // baseTree is left out of the results entirely.
                for (ColleagueSearchResult.Item itemData : dataList){
                    ArrayList<ColleagueSearchResult.Item> parentList = itemData.getParentList();
                    String parentId = "";
                    if (parentList != null && parentList.size() > 0){
                        parentId = parentList.get(0).getItemId();
                    }

                    entity = new UserTreeBizInfo();
                    entity.setItemId(itemData.getItemId());
                    entity.setItemName(itemData.getItemName());
                    entity.setParentId(parentId);
                    entity.setServerId(itemData.getServerId());
                    entity.setServerSourceId(itemData.getServerSourceId());
                    entity.setSourceId(itemData.getSourceId());
                    entity.setSourceType(itemData.getItemType());
                    entity.setPinyin("");
                    entity.setAccount(itemData.getAccount());
                    entity.setAccountNum(0);
                    entity.setMailAddress("");
                    entity.setMailPinyin("");
                    entity.setJob(itemData.getJob());
                    entity.setAccountType(itemData.getAccountType());

                    //看父节点是否存在列表
                    int parentIndex = -1;
                    for (int i = 0, size = baseTree.size(); i < size; i++){
                        if (parentId.equals(baseTree.get(i).getItemId())){
                            parentIndex = i;
                            break;
                        }
                    }

                    if (parentIndex != -1){
                        if ((parentIndex + 1) < baseTree.size()){
                            baseTree.add(parentIndex + 1, entity);
                        } else {
                            baseTree.add(entity);
                        }
                    }
                }

                // 转化为树材料
                ArrayList<UserTreeAdapter.Item> list = adapter.make(baseTree, true, UIHelper.isOnlineState(mActivity));
                adapter.search(list);
            }
        }

        @Override
        protected void onFailure() {
            tv_empty.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Handles the server's talk lookup for a user. A valid talk is cached and opened, with its
     * messages fetched first when none are stored; any failure closes the dialog and shows a
     * toast.
     */
    private final class OnTalkListener extends StringCallback {
        int userId;
        String userName;
        String mCode;

        OnTalkListener(int userId, String userName, String code) {
            this.userId = userId;
            this.userName = userName;
            this.mCode = code;
        }

        @Override
        public void onResponse(String response) {
            if (!Json.check(response)) {
                onFailure();
                return;
            }

            TalkBiz talkBiz = Json.fromJson(response, TalkBiz.class);
            if (talkBiz == null) {
                onFailure();
                return;
            }

            int result = talkBiz.getResult().getResult();
            if (-1 != result) {
                onFailure();
                return;
            }

            // The talk is stamped with the server code, the tapped person's name and the logged-in
            // user's id, then saved in the background. The check below reads the message table,
            // not the talk table, so it does not wait for that save.
            TalkBizInfo talkBizInfo = talkBiz.getInfo();
            talkBizInfo.setCode(mCode);
            talkBizInfo.setTalkName(userName);     // 内部对话名称
            talkBizInfo.set(AuthorizationConfig.userId(mActivity));
            new SaveTalk(mActivity).execute(talkBizInfo);

            long talkId = talkBizInfo.getTalkId();
            boolean empty = SQLiteHelper
                    .instance(mActivity)
                    .getTalkMessageBizDao()
                    .isEmpty(mCode, talkId);   // 没有聊天内容可以装载消息
            // When messages must be fetched, the dialog is left showing. loadMessage reuses it and
            // OnMessageListener dismisses it.
            if (empty) {
                loadMessage(talkId, userName, userId);
            } else {
                if (mDialog != null && mDialog.isShowing()) {
                    mDialog.dismiss();
                    mDialog = null;
                }
                gotoTalk(talkId, userName, userId, mActivity);
            }
        }

        @Override
        protected void onFailure() {
            // A failure does not navigate; the user stays on the list.
            if (mDialog != null && mDialog.isShowing()) {
                mDialog.dismiss();
                mDialog = null;
            }
            Toast.makeText(mActivity, R.string.toast_load_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reloads the tree from the top level as first-level content.
     */
    private void loadUserThree() {
        loadUserThree(null, true);
    }

    /**
     * Returns silently without a context, adapter, connection or service, and the empty label is
     * left as it was. Otherwise the label is hidden before the request.
     */
    private void loadUserThree(UserTreeAdapter.Item item, boolean firstLevel) {
        if (mActivity == null || adapter == null) return;

        ConnectInfo connect = Servers.connect(mActivity);
        if (connect == null) return;

        UserService service = Retrofit.create(connect.code, UserService.class, mActivity);
        if (service == null) return;

        tv_empty.setVisibility(View.GONE);

        if (item == null) {
            service.getServerList().enqueue(new OnUserTreeListener(connect.code, null, firstLevel));
        } else {
            // The node's source id is compared with the connected server id to detect the server's
            // own node.
            long serverId = connect.serverId;

            if (item.info instanceof UserTreeBizInfo) {
                UserTreeBizInfo userTreeBiz = (UserTreeBizInfo) item.info;
                int sourceType = userTreeBiz.getSourceType();
                int sourceId = userTreeBiz.getSourceId();
                if (sourceType == 1 && serverId == sourceId) {
                    sourceId = 0;  // the connected server's own node is requested with id 0
                }
                service.getUserTree(sourceType, sourceId).enqueue(new OnUserTreeListener(connect.code, item, firstLevel));
            }
        }
    }

    /**
     * Sends a keyword search with showAll false and showType 1. The reply goes to
     * OnSearchListener, which either fills the list or shows the empty message.
     */
    private void loadUserThree(String word) {
        if (mActivity == null || adapter == null) return;

        String code = Servers.code(mActivity);

        UserService service = Retrofit.create(code, UserService.class, mActivity);
        if (service == null) return;

        ColleagueSearchParamInfo searchParamInfo = new ColleagueSearchParamInfo();
        searchParamInfo.keyword = word;
        searchParamInfo.showAll = false;
        searchParamInfo.showType = 1;

        service.searchUserTree(1, Retrofit.body(searchParamInfo)).enqueue(new OnSearchListener(code));
    }

    /**
     * The item is passed through to the listener, so a reply fills that group's online children; a
     * null item refreshes every row. Skipped in search mode and when online state is off.
     */
    private void loadUserOnLine(UserTreeAdapter.Item item) {
        if (mActivity == null || adapter == null) return;
        if (adapter.isSearch()) return;

        if (UIHelper.isOnlineState(mActivity)) {
            String code = Servers.code(mActivity);
            UserService service = Retrofit.create(code, UserService.class, mActivity);
            if (service == null) return;
            service.getOnlineList().enqueue(new OnLineListener(code, item));
        }
    }

    /**
     * Shows the dialog only if one is not already showing, then asks the server for the talk with
     * this user.
     */
    private void loadTalk(int userId, String userName) {
        if (mActivity == null || adapter == null) return;

        String code = Servers.code(mActivity);

        TalkService service = Retrofit.create(code, TalkService.class, mActivity);
        if (service == null) return;

        if (mDialog == null || !mDialog.isShowing()) {
            mDialog = new LoadDialog(mActivity);
            mDialog.show();
        }

        service.getTalkByUser(userId).enqueue(new OnTalkListener(userId, userName, code));
    }

    /**
     * Every outcome ends in opening the chat. A valid reply opens it through SaveMessage once the
     * messages are stored; any other reply or failure opens it directly. The dialog is dismissed
     * first in every case.
     */
    private class OnMessageListener extends StringCallback {
        String mCode;
        long mTalkId;
        String mTalkName;
        int mUserId;

        OnMessageListener(String code, long talkId, String talkName, int userId) {
            this.mCode = code;
            this.mTalkId = talkId;
            this.mTalkName = talkName;
            this.mUserId = userId;
        }

        @Override
        public void onResponse(String response) {
            if (mDialog != null && mDialog.isShowing()) {
                mDialog.dismiss();
                mDialog = null;
            }

            if (!Json.check(response)) {
                gotoTalk(mTalkId, mTalkName, mUserId, mActivity);
                return;
            }

            TalkMessageBizList messageBizList = Json.fromJson(response, TalkMessageBizList.class);

            // Only a parsed list with result code -1 is stored before navigating.
            if (messageBizList != null && -1 == messageBizList.getResult().getResult()) {
                new SaveMessage(mCode, mTalkId, mTalkName, mUserId, mActivity).execute(messageBizList);
            } else {
                gotoTalk(mTalkId, mTalkName, mUserId, mActivity);
            }
        }

        @Override
        protected void onFailure() {
            if (mDialog != null && mDialog.isShowing()) {
                mDialog.dismiss();
                mDialog = null;
            }

            gotoTalk(mTalkId, mTalkName, mUserId, mActivity);
        }
    }

    /**
     * Requests one page of up to 20 messages for the talk, reusing a dialog that is already
     * showing so the loading state runs on from loadTalk.
     */
    private void loadMessage(long talkId, String talkName, int userId) {
        if (mActivity == null || adapter == null) {
            return;
        }

        String code = Servers.code(mActivity);

        TalkService service = Retrofit.create(code, TalkService.class, mActivity);
        if (service == null) {
            return;
        }

        if (mDialog == null || !mDialog.isShowing()) {
            mDialog = new LoadDialog(mActivity);
            mDialog.show();
        }
        service.getMsgListBefore(talkId, "0", 20).enqueue(new OnMessageListener(code, talkId, talkName, userId));
    }

    /**
     * Colours every literal, case-sensitive occurrence of the word with a fixed colour.
     * Pattern.quote stops regex characters in the word from acting as a pattern. Example: "No
     * result for ab" with word "ab" gets one span from 14 to 16. A null or empty word returns the
     * text unchanged.
     */
    private CharSequence makeText(String text, String word) {
        if (word == null || word.isEmpty()) {
            return text;
        }

        SpannableStringBuilder result = new SpannableStringBuilder(text);
        Pattern pattern = Pattern.compile(Pattern.quote(word));
        Matcher matcher = pattern.matcher(text);
        while (matcher.find()) {
            result.setSpan(new ForegroundColorSpan(0xFF1ABC9C), matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return result;
    }

    /**
     * Changes the list in place. Entries of source type 1 or 5 whose server id is 0 get the
     * current server's id as source, server and server-source id, or 0 if the server is not found.
     * An empty list returns before the server lookup.
     */
    public static void reset(ArrayList<UserTreeBizInfo> list, Context context) {
        if (list.isEmpty()) {
            return;
        }

        String code = Servers.code(context);
        ServerInfo server = Servers.getServer(code, context);
        int serverId = server != null ? server.getServerId() : 0;

        for (int i = 0, size = list.size(); i < size; i++) {
            UserTreeBizInfo userTreeBiz = list.get(i);
            if (userTreeBiz.getSourceType() == 1 || userTreeBiz.getSourceType() == 5) {
                if (userTreeBiz.getServerId() == 0) {
                    userTreeBiz.setSourceId(serverId);
                    userTreeBiz.setServerId(serverId);
                    userTreeBiz.setServerSourceId(serverId);
                    list.set(i, userTreeBiz);
                }
            }
        }
    }

    /**
     * Returns a new list of the source type 1 entries in their original order; the input is not
     * changed.
     */
    public static ArrayList<UserTreeBizInfo> filter(ArrayList<UserTreeBizInfo> list) {
        ArrayList<UserTreeBizInfo> ownList = new ArrayList<>();
        for (UserTreeBizInfo item : list) {
            if (item.getSourceType() == 1) {
                ownList.add(item);
            }
        }
        return ownList;
    }

    /**
     * Keys source type 5 entries by server id. A later entry with the same server id replaces an
     * earlier one.
     */
    public static SparseArray<UserTreeBizInfo> getPartnerArray(ArrayList<UserTreeBizInfo> list) {
        SparseArray<UserTreeBizInfo> array = new SparseArray<>();
        for (UserTreeBizInfo item : list) {
            if (item.getSourceType() == 5) {
                array.put(item.getServerId(), item);
            }
        }
        return array;
    }

    /**
     * Returns the screen to tree mode: plain empty message, search flag off, rows cleared, top
     * level fetched again. Both the first load and the debounced search clear run it.
     */
    final private Runnable mLoadUserThree = new Runnable() {
        @Override
        public void run() {
            tv_empty.setText(R.string.colleague_empty);
            mSearch.set(false);
            adapter.clear();
            loadUserThree();
        }
    };
}
