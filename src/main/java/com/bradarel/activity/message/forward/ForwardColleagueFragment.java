/*
 * A forward page where the user picks a colleague from a lazily expanded tree of servers and user
 * groups, then forwards the content into a one-to-one talk with that person. Loading starts with
 * the server list from the current server, and which node opens first depends on the content's
 * server code, mCode. Each expansion runs LoadUserTreeTask, which shows cached children from
 * SQLite and then fetches that level over the network; the answer runs the task again with the
 * fresh list. Picking a user reuses a locally saved talk, or asks the server for one, before
 * calling forward.
 */
package com.bradarel.activity.message.forward;

import android.os.AsyncTask;
import android.os.Bundle;
import androidx.recyclerview.widget.LinearLayoutManager;
import android.view.View;

import com.bradarel.activity.adapter.UserTreeAdapter;
import com.bradarel.dao.SQLiteHelper;
import com.bradarel.model.TalkBiz;
import com.bradarel.model.UserTree;
import com.bradarel.model.biz.TalkBizInfo;
import com.bradarel.model.biz.UserTreeBizInfo;
import com.bradarel.preferences.AuthorizationConfig;
import com.bradarel.preferences.Servers;
import com.bradarel.retrofit.Retrofit;
import com.bradarel.retrofit.StringCallback;
import com.bradarel.webservice.Json;
import com.bradarel.webservice.ServerInfo;
import com.bradarel.webservice.api.TalkService;
import com.bradarel.webservice.api.UserService;
import com.bradarel.widget.RecyclerViewAdapter;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

/**
 * 选取联系人树、服务器树.
 */
public class ForwardColleagueFragment extends ForwardFragment implements RecyclerViewAdapter.OnItemListener {

    UserTreeAdapter adapter;
    /**
     * Holds the last group the user opened. Once it is set, the server-list response is ignored,
     * so a late answer cannot reset the tree the user is browsing.
     */
    AtomicReference<UserTreeAdapter.Item> mCurrentItem = new AtomicReference<>();

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter must exist before load(), because every network callback and task writes
        // into it.
        adapter = new UserTreeAdapter(mActivity, false);
        adapter.setOnItemListener(this);
        mList.setLayoutManager(new LinearLayoutManager(mActivity));
        mList.setAdapter(adapter);
        load();
    }

    @Override
    public void onItemClick(View v, int position) {
        UserTreeAdapter.Item item = adapter.getItem(position);
        if (item.group()) {
            boolean result = adapter.onClick(position);
            if (result) {
                mCurrentItem.set(item);
                new LoadUserTreeTask(item, false).execute();
            } else {
                adapter.remove(item);
            }
        } else {
            // The talk is looked up and created on the user's current server, not on mCode, the
            // server that holds the content.
            String code = Servers.code(getContext());
            int sourceId = 0;
            String userName = null;
            if (item.info instanceof UserTreeBizInfo) {
                UserTreeBizInfo leaf = (UserTreeBizInfo) item.info;
                sourceId = leaf.getSourceId();
                userName = leaf.getItemName();
            }
            int userId = AuthorizationConfig.userId(mActivity);
            // Nothing happens when the row carries no user (sourceId 0, which includes rows whose
            // info is not a UserTreeBizInfo) or when the row is the signed-in user.
            if (sourceId == 0 || sourceId == userId) {
                return;
            }
            // 检查会话ID
            TalkBizInfo info = SQLiteHelper.instance(getContext()).getTalkBizDao().getByUser(userId, sourceId);
            if (info != null) { // 存在
                forward(info.getTalkId(), code, userName, false, sourceId);
            } else { // 不存在
                TalkService api = Retrofit.create(code, TalkService.class, mActivity);
                if (api == null) {
                    return;
                }
                api.getTalkByUser(sourceId).enqueue(new OnTalkListener(sourceId, userName, code));
            }
        }
    }

    @Override
    public boolean onItemLongClick(View v, int position) {
        // Returning true consumes long presses without taking any action.
        return true;
    }

    /**
     * Requests the top-level server list. It does nothing when the fragment is detached or when no
     * API can be built for the current server code.
     */
    private void load() {
        if (mActivity == null) {
            return;
        }

        String code = Servers.code(mActivity);
        UserService api = Retrofit.create(code, UserService.class, mActivity);
        if (api == null) {
            return;
        }
        api.getServerList().enqueue(new OnInitListener());
    }

    /**
     * The network half of an expansion: it asks for item's children by source type and source ID,
     * and OnUserTreeListener receives them with the same init flag.
     */
    private void loadUserThree(UserTreeAdapter.Item item, boolean init) {
        if (mActivity == null) {
            return;
        }

        String code = Servers.code(mActivity);
        UserService api = Retrofit.create(code, UserService.class, mActivity);
        if (api == null) {
            return;
        }
        if (!(item.info instanceof UserTreeBizInfo)) {
            return;
        }

        UserTreeBizInfo favorite = (UserTreeBizInfo) item.info;
        api.getUserTree(favorite.getSourceType(), favorite.getSourceId()).enqueue(new OnUserTreeListener(code, item, init));
    }

    /**
     * Chooses the first part of the tree to show from the server entries that OnInitListener
     * passes in.
     */
    private void init(ArrayList<UserTreeBizInfo> infos) {
        // When the content's server is known, only that server's node is opened. A serverId of 0
        // stands for the current server, used when mCode equals the current code or is not found.
        // For example, content on the current server opens the entry whose getServerId() is 0. If
        // no entry matches, nothing is shown.
        if (mCode != null) { // 内容所在的服务器.
            ServerInfo info = Servers.getServer(mCode, mActivity);
            int serverId = info == null || mCode.equals(Servers.code(mActivity)) ? 0 : info.getServerId();
            UserTreeBizInfo target = null;
            for (UserTreeBizInfo item : infos) {
                if (item.getServerId() == serverId) {
                    target = item;
                    break;
                }
            }
            if (target != null) {
                UserTreeAdapter.Item item = adapter.make(target);
                new LoadUserTreeTask(item, true).execute();
            }
            return;
        }
        // With no content server, two or more servers are listed as top-level rows, a single
        // server is opened at once, and an empty list shows nothing.
        int size = infos.size();
        if (size > 1) {
            ArrayList<UserTreeAdapter.Item> list = adapter.init(infos);
            adapter.set(list);
        } else if (size == 1) {
            UserTreeAdapter.Item item = adapter.make(infos.get(0));
            new LoadUserTreeTask(item, true).execute();
        }
    }

    private final class OnInitListener extends StringCallback {

        @Override
        public void onResponse(String body) {
            if (!Json.check(body)) {
                return;
            }

            UserTree result = Json.fromJson(body, UserTree.class);
            if (result == null) {
                return;
            }
            // Only result code -1 is accepted, as in every response handler in this file; other
            // codes and failures are dropped silently.
            if (result.getResult().getResult() != -1) {
                return;
            }
            if (result.getList() == null) {
                return;
            }

            UserTreeAdapter.Item current = mCurrentItem.get();
            if (current != null) {
                return;
            }

            ArrayList<UserTreeBizInfo> infos = new ArrayList<>();
            for (UserTreeBizInfo item : result.getList()) {
                // Only source-type 1 entries reach init.
                if (item.getSourceType() == 1) {
                    infos.add(item);
                }
            }

            init(infos);
        }

        @Override
        protected void onFailure() {

        }

    }

    private final class OnUserTreeListener extends StringCallback {

        String code;
        UserTreeAdapter.Item item;
        boolean init;

        OnUserTreeListener(String code, UserTreeAdapter.Item item, boolean init) {
            this.code = code;
            this.item = item;
            this.init = init;
        }

        @Override
        public void onResponse(String body) {
            if (!Json.check(body)) {
                return;
            }

            UserTree result = Json.fromJson(body, UserTree.class);
            if (result == null) {
                return;
            }
            if (result.getResult().getResult() != -1) {
                return;
            }
            ArrayList<UserTreeBizInfo> list = result.getList();
            if (list == null) {
                return;
            }
            // 下级节点的parentId设为当前item的ID.
            int size = list.size();
            for (int i = 0; i < size; i++) {
                UserTreeBizInfo leaf = list.get(i);
                leaf.setParentId(item.id);
                list.set(i, leaf);
            }
            // An empty answer starts no task, so the rows already shown stay as they are.
            if (size > 0) {
                new LoadUserTreeTask(list, item, init).execute();
            }
        }

        @Override
        protected void onFailure() {

        }

    }

    /**
     * Builds the adapter rows for one expansion off the main thread and inserts them on it. With
     * no list given, load is true: the children come from the SQLite cache by parent item ID, and
     * the network fetch starts after they are shown. With a non-empty list from the network, load
     * is false, which ends the cycle instead of fetching again.
     */
    private final class LoadUserTreeTask extends AsyncTask<Void, Void, ArrayList<UserTreeAdapter.Item>> {

        ArrayList<UserTreeBizInfo> mList;
        UserTreeAdapter.Item mItem;
        boolean init;
        boolean onLine;
        boolean load;

        LoadUserTreeTask(UserTreeAdapter.Item item, boolean init) {
            this(new ArrayList<UserTreeBizInfo>(), item, init);
        }

        LoadUserTreeTask(ArrayList<UserTreeBizInfo> list, UserTreeAdapter.Item item, boolean init) {
            this.mList = list;
            this.mItem = item;
            this.init = init;
            // onLine is always false and is passed to adapter.make as such.
            this.onLine = false;
            this.load = list == null || list.isEmpty();
        }

        @Override
        protected ArrayList<UserTreeAdapter.Item> doInBackground(Void... voids) {
            ArrayList<UserTreeAdapter.Item> items = new ArrayList<>();
            if (mItem.info instanceof UserTreeBizInfo) {
                UserTreeBizInfo parent = (UserTreeBizInfo) mItem.info;
                int sourceType = parent.getSourceType();
                int serverId = parent.getServerId();
                String parentId = parent.getItemId();
                if (load) { // 缓存中查找
                    mList = SQLiteHelper.instance(mActivity).getUserTreeDao().get(parentId);
                }
                // Under a source-type 1 node, an extra partner entry is taken from the cache for
                // that server and reparented to the node's item ID.
                if (sourceType == 1) {
                    UserTreeBizInfo partner = SQLiteHelper.instance(mActivity).getUserTreeDao().partner(5, serverId);
                    if (partner != null) {
                        partner.setParentId(parentId);
                        mList.add(partner);
                    }
                }
                items = adapter.make(mList, mItem, onLine, false, init);
            }
            return items;
        }

        @Override
        protected void onPostExecute(ArrayList<UserTreeAdapter.Item> items) {
            // When init is set, the subtree replaces every row in the adapter; otherwise its rows
            // are added beneath mItem.
            if (init) {
                adapter.set(items);
            } else {
                adapter.add(items, mItem);
            }
            if (load) { // 网络中Load.
                loadUserThree(mItem, init);
            }
        }

    }

    /**
     * Finishes a forward when no local talk existed. The returned talk is stamped with the current
     * server code and the signed-in user, saved so the next pick finds it locally, and then
     * forwarded with the captured code.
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
        public void onResponse(String body) {
            if (!Json.check(body)) {
                return;
            }
            TalkBiz result = Json.fromJson(body, TalkBiz.class);
            if (result == null) {
                return;
            }
            if (result.getResult().getResult() != -1) {
                return;
            }
            String code = Servers.code(getContext());
            TalkBizInfo info = result.getInfo();
            info.setCode(code);
            info.set(AuthorizationConfig.userId(mActivity));
            SQLiteHelper.instance(getContext()).getTalkBizDao().save(info);
            forward(info.getTalkId(), mCode, userName, false, userId);
        }

        @Override
        protected void onFailure() {

        }

    }

}
