/*
 * Lets the user browse an organization tree of groups and people, search it, and tick enabled
 * people, whose selection getCheckedList returns. The root list is first fetched from the newer
 * API, and a 404 on that or on a child fetch reloads the tree through the deprecated server-list
 * API. mUserTreeNewApi is set only when the root comes from the newer API, so later group
 * expansions stay with the API family that loaded the root. Expanding a group fetches its
 * children, converts them on a worker thread and posts the adapter update back through mHandler. A
 * search starts only on the keyboard's search action and rebuilds each hit's ancestor chain into a
 * flat, parent-ordered list; emptying the box reloads the tree after a one-second delay.
 */
package com.bradarel.activity.browser;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bradarel.R;
import com.bradarel.activity.AppCompatFragment;
import com.bradarel.activity.adapter.UserTreeBrowserAdapter;
import com.bradarel.app.Logger;
import com.bradarel.app.Preferences;
import com.bradarel.core.http.ConnectInfo;
import com.bradarel.core.http.Json;
import com.bradarel.core.http.api.UserWebService;
import com.bradarel.core.http.retrofit.Retrofit;
import com.bradarel.core.http.retrofit.StringCallback;
import com.bradarel.model.ColleagueSearchResult;
import com.bradarel.model.UserTree;
import com.bradarel.model.UserTreeResult;
import com.bradarel.model.UserTreeSearchResult;
import com.bradarel.model.biz.UserTreeBizInfo;
import com.bradarel.model.param.ColleagueSearchParamInfo;
import com.bradarel.model.param.UserTreeParamInfo;
import com.bradarel.model.param.UserTreeSearchParamInfo;
import com.bradarel.utils.SettingsUtils;
import com.bradarel.widget.RecyclerViewAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 选择组织人员
 */
public class UsersTreeFragment extends AppCompatFragment implements View.OnClickListener, RecyclerViewAdapter.OnItemListener {
    /**
     * Milliseconds to wait after the search box becomes empty before the full tree is reloaded;
     * typing more characters never starts a search by itself.
     */
    private static final long delay = 1000L; // 搜索延迟时间(毫秒)
    /**
     * Bound to the looper of the thread that constructs the fragment; MakeUserTreeTask posts
     * adapter updates through it from worker threads, and it also runs the delayed reload.
     */
    private final Handler mHandler = new Handler(Looper.myLooper());
    private final Runnable mSearchRunnable = new Runnable() {
        @Override
        public void run() {
            // Checked again when the delay expires, so a box that was emptied and then typed into
            // again within the delay does not reload the tree.
            if (txt_search.length() == 0) {
                loadUserThree();
            }
        }
    };
    /**
     * Set to true only when the root list arrives through the newer API; group expansion then uses
     * getSubItemList, otherwise the deprecated getUserTree request.
     */
    private boolean mUserTreeNewApi;
    /**
     * Read from the fragment arguments and handed to the adapter when rows are built; both stay
     * false when no arguments are given.
     */
    private boolean mDisabledRoot, mDisabledGroup;
    private EditText txt_search;
    private ImageView iv_search_del, iv_progress;
    private TextView tv_empty;
    private RecyclerView mRecyclerView;
    private UserTreeBrowserAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_browser_user_tree, container, false);
        txt_search = view.findViewById(R.id.txt_search);
        iv_search_del = view.findViewById(R.id.iv_search_del);
        mRecyclerView = view.findViewById(R.id.list);
        tv_empty = view.findViewById(R.id.tv_empty);
        iv_progress = view.findViewById(R.id.iv_progress);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            mDisabledRoot = args.getBoolean("data_disabled_tree_root", false);
            mDisabledGroup = args.getBoolean("data_disabled_tree_group", false);
        }
        // The text is cleared before the listeners are attached, so this reset does not schedule
        // the delayed reload.
        txt_search.setText(null);
        // Two separate listener instances are used; OnTextListener holds no state, so splitting
        // the roles changes nothing.
        txt_search.addTextChangedListener(new OnTextListener());
        txt_search.setOnEditorActionListener(new OnTextListener());
        iv_search_del.setVisibility(View.GONE);
        iv_search_del.setOnClickListener(this);
        iv_progress.setVisibility(View.GONE);
        // The adapter starts empty and is filled by the callbacks of the request started below.
        adapter = new UserTreeBrowserAdapter(mActivity, new ArrayList<>());
        adapter.setOnItemListener(this);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
        mRecyclerView.setAdapter(adapter);
        // The first load always tries the newer API; its 404 handler switches to the deprecated
        // one.
        loadUserThree();
    }

    /**
     * Returns what the adapter reports as ticked; adapter is only created in onActivityCreated, so
     * this must not be called before then.
     */
    public ArrayList<UserTreeBizInfo> getCheckedList() {
        return adapter.getCheckedList();
    }

    @Override
    public void onClick(View v) {
        // Setting the text to null also fires afterTextChanged, which hides this button and
        // schedules the delayed reload in addition to the immediate one below.
        txt_search.setText(null);
        loadUserThree();
    }

    @Override
    public void onItemClick(View view, int position) {
        UserTreeBrowserAdapter.Item item = adapter.getItem(position);
        // Groups expand or collapse; people are only toggled, and only when enabled.
        if (item.group) {
            // A true result from the adapter leads to loading the group's children; a false one
            // passes the item to notifyDataRemoveChanged instead.
            if (adapter.onClick(position)) {
                // While search results are shown, the children come from the adapter's own search
                // data, with no network request.
                if (adapter.isSearch()) {
                    ArrayList<UserTreeBrowserAdapter.Item> list = adapter.searchChildList(item);
                    adapter.notifyDataSetChanged(list, item);
                } else {
                    // Uses the same API family that delivered the root list.
                    if (mUserTreeNewApi) {
                        loadUserThree(item);
                    } else {
                        loadDeprecatedUserThree(item);
                    }
                }
            } else {
                adapter.notifyDataRemoveChanged(item);
            }
        } else {
            if (item.enabled) {
                adapter.checked(position);
            }
        }
    }

    @Override
    public boolean onItemLongClick(View view, int position) {
        // Returning true consumes the long press without any other action.
        return true;
    }

    @Override
    public void onReceive(Context context, Intent intent, String action) {

    }

    /**
     * Loads the top level of the tree with the newer API; the adapter is cleared only once a
     * service exists, so a null service leaves the current list in place.
     */
    private void loadUserThree() {
        // When the organization tree setting is off, no request is made and only the
        // colleague_message_search text is shown.
        if (!SettingsUtils.isShowOrganizationTree(mActivity)) {
            tv_empty.setText(R.string.colleague_message_search);
            tv_empty.setVisibility(View.VISIBLE);
            return;
        }
        String code = Preferences.Connect.code(mActivity);
        UserWebService service = Retrofit.create(code, UserWebService.class, mActivity);
        if (service == null) return;
        adapter.clear();
        service.getColleagueRootItemList().enqueue(new OnUserTreeCallback());
    }

    /**
     * Requests the direct children of the given group; the callback keeps the item so the results
     * are attached under it.
     */
    private void loadUserThree(UserTreeBrowserAdapter.Item item) {
        String code = Preferences.Connect.code(mActivity);
        UserWebService service = Retrofit.create(code, UserWebService.class, mActivity);
        if (service == null) return;
        UserTreeParamInfo info = new UserTreeParamInfo();
        // The group's id is sent as the item to expand, with showAll fixed to false.
        info.itemIdStr = item.id;
        info.showAll = false;
        Logger.i(UsersTreeFragment.class.getName(), Json.toJson(info));
        service.getSubItemList(Retrofit.body(info)).enqueue(new OnUserTreeCallback(item));
    }

    /**
     * Runs a search with the newer API; the adapter is cleared and the progress animation runs
     * while the prepared empty text stays hidden.
     */
    private void loadUserThree(String searchKey) {
        String code = Preferences.Connect.code(mActivity);
        UserWebService service = Retrofit.create(code, UserWebService.class, mActivity);
        if (service == null) return;
        adapter.clear();
        // The colleague_empty_search string is formatted with the keyword, then each occurrence of
        // the keyword in the result is coloured.
        tv_empty.setText(getSearchEmptyText(getString(R.string.colleague_empty_search, searchKey), searchKey));
        tv_empty.setVisibility(View.GONE);
        iv_progress.setVisibility(View.VISIBLE);
        // The animation starts only when the background is an AnimationDrawable; any other
        // background is just shown as is.
        if (iv_progress.getBackground() instanceof AnimationDrawable) {
            ((AnimationDrawable) iv_progress.getBackground()).start();
        }
        UserTreeSearchParamInfo info = new UserTreeSearchParamInfo();
        info.searchKey = searchKey;
        info.showAll = false;
        info.searchType = 1;
        info.showType = 5;
        Logger.i(UsersTreeFragment.class.getName(), Json.toJson(info));
        // The request carries the fixed searchType 1 and showType 5; the callback keeps the
        // keyword so a 404 can repeat the search through the deprecated API.
        service.searchItemList(Retrofit.body(info)).enqueue(new OnSearchCallback(searchKey));
    }

    /**
     * Fallback root load reached from a 404 of the newer API; it repeats the setting check and
     * clears the adapter before asking for the server list.
     */
    private void loadDeprecatedUserThree() {
        if (!SettingsUtils.isShowOrganizationTree(mActivity)) {
            tv_empty.setText(R.string.colleague_message_search);
            tv_empty.setVisibility(View.VISIBLE);
            return;
        }
        String code = Preferences.Connect.code(mActivity);
        UserWebService service = Retrofit.create(code, UserWebService.class, mActivity);
        if (service == null) return;
        adapter.clear();
        service.getServerList().enqueue(new OnUserTreeDeprecatedCallback());
    }

    /**
     * Deprecated child load, keyed by the item's source type and source id rather than its item
     * id; it stops silently when there is no service or no stored connection for the current code.
     */
    private void loadDeprecatedUserThree(UserTreeBrowserAdapter.Item item) {
        String code = Preferences.Connect.code(mActivity);
        UserWebService service = Retrofit.create(code, UserWebService.class, mActivity);
        if (service == null) return;
        ConnectInfo connect = Preferences.Connect.getConnect(code, mActivity);
        if (connect == null) return;
        long serverId = connect.serverId;
        int sourceType = item.info.getSourceType();
        int sourceId = item.info.getSourceId();
        // For source type 1 whose source id equals the connected server's id, 0 is sent as the
        // source id instead.
        if (sourceType == 1 && serverId == sourceId) sourceId = 0;
        service.getUserTree(sourceType, sourceId).enqueue(new OnUserTreeDeprecatedCallback(item));
    }

    /**
     * Deprecated search; an empty keyword returns at once without clearing the list or touching
     * the progress view.
     */
    private void loadDeprecatedUserThree(String keyword) {
        if (keyword.isEmpty()) return;
        String code = Preferences.Connect.code(mActivity);
        UserWebService service = Retrofit.create(code, UserWebService.class, mActivity);
        if (service == null) return;
        adapter.clear();
        tv_empty.setText(getSearchEmptyText(getString(R.string.colleague_empty_search, keyword), keyword));
        tv_empty.setVisibility(View.GONE);
        iv_progress.setVisibility(View.VISIBLE);
        if (iv_progress.getBackground() instanceof AnimationDrawable) {
            ((AnimationDrawable) iv_progress.getBackground()).start();
        }
        ColleagueSearchParamInfo info = new ColleagueSearchParamInfo();
        info.keyword = keyword;
        info.showAll = false;
        info.showType = 1;
        // The deprecated callback keeps no keyword because nothing falls back from it.
        service.searchUserTree(1, Retrofit.body(info)).enqueue(new OnSearchDeprecatedCallback());
    }

    /**
     * Handles both the deprecated root list (item null) and a group's children (item set); the
     * item decides which path the response takes.
     */
    private final class OnUserTreeDeprecatedCallback extends StringCallback {
        private final UserTreeBrowserAdapter.Item item;

        OnUserTreeDeprecatedCallback() {
            this.item = null;
        }

        OnUserTreeDeprecatedCallback(UserTreeBrowserAdapter.Item item) {
            this.item = item;
        }

        @Override
        public void onResponse(String response) {
            // A failed check, a null parse or a result code other than -1 all take the failure
            // path; -1 is the only code treated as success.
            if (!Json.check(response)) {
                onFailure();
                return;
            }
            UserTree result = Json.fromJson(response, UserTree.class);
            if (result == null) {
                onFailure();
            } else {
                if (result.result.result != -1) {
                    onFailure();
                    return;
                }
                ArrayList<UserTreeBizInfo> list = result.list;
                if (item == null) {
                    // Root entries get their server ids reset before the adapter builds rows from
                    // them.
                    UserTreeBizInfo.resetServerId(list, mActivity);
                    initialize(list);
                } else {
                    // Each child is tagged with the expanded group's id as its parent before rows
                    // are built.
                    for (int i = 0, size = list.size(); i < size; i++) {
                        UserTreeBizInfo info = list.get(i);
                        info.setParentId(item.id);
                        list.set(i, info);
                    }
                    // Row building runs on a new thread; MakeUserTreeTask posts the result back
                    // through mHandler.
                    new Thread(new MakeUserTreeTask(list, item)).start();
                }
            }
        }

        @Override
        protected void onFailure() {
            // Only a failed root load with nothing on screen shows the empty view; a failed child
            // load changes nothing.
            if (item == null) {
                if (adapter.isEmpty()) {
                    tv_empty.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Builds the root rows with both disabled flags; an empty list shows the
     * colleague_message_search text instead of the colleague_empty text used after expansions.
     */
    private void initialize(ArrayList<UserTreeBizInfo> list) {
        if (list.size() > 0) {
            ArrayList<UserTreeBrowserAdapter.Item> items = adapter.initialize(list, mDisabledRoot, mDisabledGroup);
            adapter.notifyDataSetChanged(items);
            tv_empty.setVisibility(View.GONE);
        } else {
            tv_empty.setText(R.string.colleague_message_search);
            tv_empty.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Newer-API counterpart of the deprecated tree callback; server ids are reset for children as
     * well as for the root, and a 404 falls back to the deprecated API.
     */
    private final class OnUserTreeCallback extends StringCallback {
        private final UserTreeBrowserAdapter.Item item;

        OnUserTreeCallback() {
            this.item = null;
        }

        OnUserTreeCallback(UserTreeBrowserAdapter.Item item) {
            this.item = item;
        }

        @Override
        protected void onResponse(String response) {
            if (!Json.check(response)) {
                onFailure();
                return;
            }
            UserTreeResult result = Json.fromJson(response, UserTreeResult.class);
            // Any code other than -1 is a failure.
            if (result.result != -1) {
                onFailure();
                return;
            }
            ArrayList<UserTreeBizInfo> list = new ArrayList<>();
            // Each entry is wrapped in a UserTreeBizInfo, so both API families feed the adapter
            // the same type.
            for (UserTreeResult.Item info : result.data) {
                list.add(new UserTreeBizInfo(info));
            }
            UserTreeBizInfo.resetServerId(list, mActivity);
            if (item == null) {
                // Only a successful root load marks the newer API for later expansions.
                mUserTreeNewApi = true;
                initialize(list);
            } else {
                // Children are tagged with the expanded group's id as parent, after the server-id
                // reset above.
                for (int i = 0, size = list.size(); i < size; i++) {
                    UserTreeBizInfo info = list.get(i);
                    info.setParentId(this.item.id);
                    list.set(i, info);
                }
                new Thread(new MakeUserTreeTask(list, item)).start();
            }
        }

        @Override
        protected void onFailure() {
            // A 404 from either the root or a child request reloads the whole tree through the
            // deprecated server list, which clears the adapter first; other failures only matter
            // for the root.
            if (getResponseCode() == 404) {
                loadDeprecatedUserThree();
            } else {
                if (item == null) {
                    if (adapter.isEmpty()) {
                        tv_empty.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    /**
     * Runs on a worker thread: adapter.make converts the raw entries into rows under mItem, and
     * only the adapter notification and empty-view update are posted to mHandler.
     */
    private final class MakeUserTreeTask implements Runnable {
        private final ArrayList<UserTreeBizInfo> mList;
        private final UserTreeBrowserAdapter.Item mItem;

        MakeUserTreeTask(ArrayList<UserTreeBizInfo> mList, UserTreeBrowserAdapter.Item mItem) {
            this.mList = mList;
            this.mItem = mItem;
        }

        @Override
        public void run() {
            final ArrayList<UserTreeBrowserAdapter.Item> list = adapter.make(mList, mItem, mDisabledGroup);
            mHandler.post(() -> {
                adapter.notifyDataSetChanged(list, mItem);
                // After an expansion the empty view uses the colleague_empty text and is shown
                // only when the adapter ends up with no rows.
                tv_empty.setText(R.string.colleague_empty);
                tv_empty.setVisibility(adapter.isEmpty() ? View.VISIBLE : View.GONE);
            });
        }
    }

    /**
     * Builds a flat list from deprecated search hits, placing each hit under its ancestor chain;
     * it has no 404 fallback.
     */
    private final class OnSearchDeprecatedCallback extends StringCallback {
        @Override
        public void onResponse(String response) {
            if (!Json.check(response)) {
                onFailure();
                return;
            }
            ColleagueSearchResult result = Json.fromJson(response, ColleagueSearchResult.class);
            if (result.getResult() != -1) {
                onFailure();
                return;
            }
            ArrayList<ColleagueSearchResult.Item> data = result.getData();
            // A successful response with no hits is handled like a failure, which hides the
            // progress and shows the prepared empty text if no rows remain.
            if (data != null && !data.isEmpty()) {
                iv_progress.setVisibility(View.GONE);
                ArrayList<UserTreeBizInfo> list = new ArrayList<>();
                // Ancestors shared by several hits are added once, tracked by item id.
                HashMap<String, UserTreeBizInfo> maps = new HashMap<>();
                for (ColleagueSearchResult.Item item : data) {
                    ArrayList<ColleagueSearchResult.Item> parentList = item.getParentList();
                    if (parentList != null) {
                        // parentList runs from the nearest ancestor at index 0 to the top one at
                        // the last index, so it is walked backwards to add each ancestor after its
                        // own parent. For [dept, company]: company is added with an empty parent
                        // id, then dept with company's id, placed right after the index
                        // getParentIndex returns for company.
                        for (int j = parentList.size() - 1; j >= 0; j--) {
                            ColleagueSearchResult.Item parent = parentList.get(j);
                            String itemId = parent.getItemId();
                            String parentId;
                            // True only for the last, topmost entry, which gets an empty parent
                            // id.
                            boolean first = j == parentList.size() - 1;
                            if (first) {
                                parentId = "";
                            } else {
                                parentId = parentList.get(j + 1).getItemId();
                            }
                            if (!maps.containsKey(itemId)) {
                                UserTreeBizInfo info = new UserTreeBizInfo();
                                info.setItemId(itemId);
                                info.setItemName(parent.getItemName());
                                info.setParentId(parentId);
                                info.setServerId(parent.getServerId());
                                info.setServerSourceId(parent.getServerSourceId());
                                info.setSourceId(parent.getSourceId());
                                info.setSourceType(parent.getItemType());
                                info.setPinyin("");
                                info.setAccount(parent.getAccount());
                                info.setAccountNum(0);
                                info.setMailAddress("");
                                info.setMailPinyin("");
                                info.setJob(parent.getJob());
                                info.setAccountType(parent.getAccountType());
                                // When getParentIndex finds the parent, the entry goes directly
                                // after it, so a later sibling lands ahead of earlier ones;
                                // otherwise it is appended.
                                int indexOf = UserTreeBizInfo.getParentIndex(list, info.getParentId());
                                if (indexOf != -1) {
                                    list.add(indexOf + 1, info);
                                } else {
                                    list.add(info);
                                }
                                maps.put(itemId, info);
                            }
                        }
                    }
                    // The hit itself hangs under its nearest ancestor, or at top level with an
                    // empty parent id when it has none; hits are not checked against the map.
                    String parentId;
                    if (item.getParentList() != null && item.getParentList().size() > 0) {
                        parentId = item.getParentList().get(0).getItemId();
                    } else {
                        parentId = "";
                    }
                    UserTreeBizInfo info = new UserTreeBizInfo();
                    info.setItemId(item.getItemId());
                    info.setItemName(item.getItemName());
                    info.setParentId(parentId);
                    info.setServerId(item.getServerId());
                    info.setServerSourceId(item.getServerSourceId());
                    info.setSourceId(item.getSourceId());
                    info.setSourceType(item.getItemType());
                    info.setPinyin("");
                    info.setAccount(item.getAccount());
                    info.setAccountNum(0);
                    info.setMailAddress("");
                    info.setMailPinyin("");
                    info.setJob(item.getJob());
                    info.setAccountType(item.getAccountType());
                    int indexOf = UserTreeBizInfo.getParentIndex(list, info.getParentId());
                    if (indexOf != -1) {
                        list.add(indexOf + 1, info);
                    } else {
                        list.add(info);
                    }
                }
                // Rows are built on the calling thread here, not on a worker thread as for
                // expansions.
                ArrayList<UserTreeBrowserAdapter.Item> items = adapter.make(list, mDisabledGroup);
                adapter.notifyDataSearchChanged(items);
                tv_empty.setVisibility(adapter.isEmpty() ? View.VISIBLE : View.GONE);
            } else {
                onFailure();
            }
        }

        @Override
        protected void onFailure() {
            // Hides the progress and shows the prepared empty text only if no rows remain.
            iv_progress.setVisibility(View.GONE);
            tv_empty.setVisibility(adapter.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Newer-API search callback; it keeps the keyword so a 404 can rerun the same search with the
     * deprecated API.
     */
    private final class OnSearchCallback extends StringCallback {
        private final String keyword;

        OnSearchCallback(String keyword) {
            this.keyword = keyword;
        }

        @Override
        protected void onResponse(String response) {
            if (!Json.check(response)) {
                onFailure();
                return;
            }
            UserTreeSearchResult result = Json.fromJson(response, UserTreeSearchResult.class);
            if (result.result != -1) {
                onFailure();
                return;
            }
            // A successful response with no hits goes to onFailure like an error.
            if (result.data != null && !result.data.isEmpty()) {
                iv_progress.setVisibility(View.GONE);
                ArrayList<UserTreeBizInfo> list = new ArrayList<>();
                HashMap<String, UserTreeBizInfo> map = new HashMap<>();
                for (UserTreeSearchResult.Item item : result.data) {
                    if (item.parentList != null) {
                        // Same ancestor walk as the deprecated search: the last entry is the top
                        // ancestor with an empty parent id, and each earlier entry's parent is the
                        // entry after it.
                        for (int i = item.parentList.size() - 1; i >= 0; i--) {
                            UserTreeSearchResult.Parent parent = item.parentList.get(i);
                            final String itemId = parent.itemIdStr;
                            final String parentId;
                            boolean last = i == (item.parentList.size() - 1);
                            if (last) {
                                parentId = "";
                            } else {
                                parentId = item.parentList.get(i + 1).itemIdStr;
                            }
                            if (!map.containsKey(itemId)) {
                                UserTreeBizInfo info = new UserTreeBizInfo();
                                info.setItemId(itemId);
                                info.setItemName(parent.itemName);
                                info.setParentId(parentId);
                                // Numeric fields are cast to int for the setters; the numeric
                                // itemId becomes the source id, while itemIdStr is the id used for
                                // tree links.
                                info.setServerId((int) parent.serverId);
                                info.setServerSourceId((int) parent.serverSourceId);
                                info.setSourceId((int) parent.itemId);
                                info.setSourceType(parent.itemType);
                                info.setPinyin("");
                                info.setAccount("");
                                info.setAccountNum(parent.accountNum);
                                info.setMailAddress(parent.mailAddress);
                                info.setMailPinyin("");
                                info.setJob(parent.job);
                                info.setAccountType(parent.spareType);
                                int indexOf = UserTreeBizInfo.getParentIndex(list, info.getParentId());
                                if (indexOf != -1) {
                                    list.add(indexOf + 1, info);
                                } else {
                                    list.add(info);
                                }
                                map.put(itemId, info);
                                Logger.d(UsersTreeFragment.class.getName(), Json.toJson(info));
                            }
                        }
                    }
                    final String parentId;
                    if (item.parentList != null && item.parentList.size() > 0) {
                        parentId = item.parentList.get(0).itemIdStr;
                    } else {
                        parentId = "";
                    }
                    UserTreeBizInfo info = new UserTreeBizInfo();
                    info.setItemId(item.itemIdStr);
                    info.setItemName(item.itemName);
                    info.setParentId(parentId);
                    info.setServerId((int) item.serverId);
                    info.setServerSourceId((int) item.serverSourceId);
                    info.setSourceId((int) item.itemId);
                    info.setSourceType(item.itemType);
                    info.setPinyin("");
                    info.setAccount("");
                    info.setAccountNum(item.accountNum);
                    info.setMailAddress(item.mailAddress);
                    info.setMailPinyin("");
                    info.setJob(item.job);
                    info.setAccountType(item.spareType);
                    int indexOf = UserTreeBizInfo.getParentIndex(list, info.getParentId());
                    if (indexOf != -1) {
                        list.add(indexOf + 1, info);
                    } else {
                        list.add(info);
                    }
                }
                ArrayList<UserTreeBrowserAdapter.Item> items = adapter.make(list, mDisabledGroup);
                adapter.notifyDataSearchChanged(items);
                tv_empty.setVisibility(adapter.isEmpty() ? View.VISIBLE : View.GONE);
            } else {
                onFailure();
            }
        }

        @Override
        protected void onFailure() {
            // On 404 the deprecated search is started with the same keyword and the progress view
            // is left as it is; other failures hide it and show the empty text if no rows remain.
            if (getResponseCode() == 404) {
                loadDeprecatedUserThree(keyword);
            } else {
                iv_progress.setVisibility(View.GONE);
                tv_empty.setVisibility(adapter.isEmpty() ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * Watches the search box: emptying it schedules the tree reload, and only the keyboard search
     * action starts a search.
     */
    private final class OnTextListener implements TextWatcher, TextView.OnEditorActionListener {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            int length = txt_search.length();
            // The clear button is shown only while there is text.
            iv_search_del.setVisibility(length > 0 ? View.VISIBLE : View.GONE);
            if (length == 0) {
                // Removing first keeps a single pending reload, so clearing again within the delay
                // restarts the one-second wait instead of stacking reloads.
                mHandler.removeCallbacks(mSearchRunnable);
                mHandler.postDelayed(mSearchRunnable, delay);
            }
        }

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Other editor actions return false so their default handling still happens.
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                // The key is trimmed; an empty key is still sent to the newer search API.
                String searchKey = txt_search.getText().toString().trim();
                loadUserThree(searchKey);
                return true;
            }
            return false;
        }
    }

    /**
     * Returns the text with every literal occurrence of the keyword coloured; a null or empty
     * keyword returns the text unchanged.
     */
    private CharSequence getSearchEmptyText(String text, String keyword) {
        if (keyword == null || keyword.isEmpty()) return text;
        SpannableStringBuilder style = new SpannableStringBuilder(text);
        // Opaque ARGB colour; the leading FF byte is full alpha.
        int color = 0xFF1ABC9C;
        // the keyword is highlighted as literal text, not as a regular expression
        Pattern p = Pattern.compile(Pattern.quote(keyword));
        Matcher m = p.matcher(text);
        while (m.find()) {
            // A new span per match, because setting the same span object again would move it
            // rather than add a second range. For text "ab x ab" and keyword "ab", ranges 0–2 and
            // 5–7 each get a span; EXCLUSIVE_EXCLUSIVE keeps text inserted at a range's edges out
            // of the colour.
            style.setSpan(new ForegroundColorSpan(color), m.start(), m.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return style;
    }
}
