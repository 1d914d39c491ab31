/*
 * Lets the user pick a workshop as a forward target, grouped under the login servers. onRefresh
 * builds one collapsed group row per server, with the current server first. If there are several
 * servers the groups are shown; otherwise the first server's workshops are listed flat. Each load
 * first shows workshops cached in the local database, then requests the server's list through
 * TalkService. OnWorkShopCallback stamps the results with the server code and user id. It then
 * either replaces the flat list or, through update, rebuilds the children of the matching group.
 */
package com.bradarel.activity.message.forward;

import android.content.Context;
import android.os.Bundle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bradarel.R;
import com.bradarel.dao.SQLiteHelper;
import com.bradarel.model.WorkShopBiz;
import com.bradarel.model.biz.TalkBizInfo;
import com.bradarel.preferences.AuthorizationConfig;
import com.bradarel.preferences.Servers;
import com.bradarel.retrofit.Retrofit;
import com.bradarel.retrofit.StringCallback;
import com.bradarel.utils.DimensionUtils;
import com.bradarel.webservice.Json;
import com.bradarel.webservice.ServerInfo;
import com.bradarel.webservice.api.TalkService;
import com.bradarel.widget.RecyclerViewAdapter;

import java.util.ArrayList;

public class ForwardWorkShopFragment extends ForwardFragment
        implements RecyclerViewAdapter.OnItemListener {
    WorkShopAdapter adapter;

    /**
     * The adapter is created before onRefresh, because both loadWorkshop overloads return early
     * while it is null.
     */
    @Override public void onActivityCreated(Bundle icicle) {
        super.onActivityCreated(icicle);
        adapter = new WorkShopAdapter(mActivity);
        adapter.setOnItemListener(this);
        mList.setLayoutManager(new LinearLayoutManager(mActivity));
        mList.setAdapter(adapter);
        onRefresh();
    }

    /**
     * For a group row, expanded flips the state first: a newly opened group loads its workshops
     * beneath it, and a closed one has its child rows dropped. A child row forwards only when it
     * carries a TalkBizInfo, flagged as a workshop and addressed to its owner id.
     */
    @Override public void onItemClick(View view, int position) {
        WorkShopAdapter.Item item = adapter.getItem(position);

        if (item.group) {
            if (adapter.expanded(position)) {
                loadWorkshop(item);
            } else {
                adapter.remove(item);
            }
        } else {
            if (item.info instanceof TalkBizInfo) {
                TalkBizInfo talk = (TalkBizInfo) item.info;
                forward(talk.getTalkId(), talk.getCode(), talk.getTalkName(), true, talk.getOwnerId());
            }
        }
    }

    private void onRefresh() {
        ArrayList<ServerInfo> sources = Servers.loginServer(mActivity);
        ArrayList<ServerInfo> servers = new ArrayList<>();
        String code = Servers.code(mActivity);

        // Moves the current server to the front while the others keep their order: servers X, Y, Z
        // with current code Y become Y, X, Z.
        for (ServerInfo server : sources) {
            if (code.equals(server.getServerCode())) {
                servers.add(0, server);
            } else {
                servers.add(server);
            }
        }

        ArrayList<WorkShopAdapter.Item> groups = new ArrayList<>();

        for (ServerInfo server : servers) {
            WorkShopAdapter.Item group = new WorkShopAdapter.Item();
            group.level = 0;
            group.id = server.getServerCode();
            // The group's parentId differs from its own id, so remove, which matches parentId
            // against a group's id, never takes the group row itself.
            group.parentId = "0" + "_c" + server.getServerCode();
            group.group = true;
            group.expanded = false;
            group.icon = R.drawable.icon_group_un_expanded;
            group.itemName = server.getServerName();
            group.info = server;
            groups.add(group);
        }

        // Several servers show as collapsed groups. Otherwise the first group's code loads its
        // workshops as a flat, top-level list with no group row.
        if (groups.size() > 1) {
            adapter.set(groups);
        } else {
            loadWorkshop(groups.get(0).id);
        }
    }

    /**
     * Flat mode: cached workshops replace the whole list at once, then the server's list is
     * requested. If no TalkService is created for the code, only the cached rows show.
     */
    private void loadWorkshop(String code) {
        if (mActivity == null || adapter == null) {
            return;
        }
        SQLiteHelper sqLite = SQLiteHelper.instance(mActivity);
        ArrayList<TalkBizInfo> list = sqLite.getTalkBizDao().workshop(code);
        ArrayList<WorkShopAdapter.Item> items = adapter.make(null, list);
        adapter.set(items);
        TalkService service = Retrofit.create(code, TalkService.class, mActivity);

        if (service == null) {
            return;
        }
        service.getWorkshopList().enqueue(new OnWorkShopCallback(code));
    }

    /**
     * Tree mode: cached workshops are inserted right after the group row as its children. The
     * callback built with this group later refreshes them through update.
     */
    private void loadWorkshop(WorkShopAdapter.Item item) {
        if (mActivity == null || adapter == null) {
            return;
        }
        String code = item.id;
        SQLiteHelper sqLite = SQLiteHelper.instance(mActivity);
        ArrayList<TalkBizInfo> list = sqLite.getTalkBizDao().workshop(code);
        ArrayList<WorkShopAdapter.Item> items = adapter.make(item, list);
        adapter.add(item, items);
        TalkService service = Retrofit.create(code, TalkService.class, mActivity);

        if (service == null) {
            return;
        }
        service.getWorkshopList().enqueue(new OnWorkShopCallback(item));
    }

    @Override public boolean onItemLongClick(View view, int position) {
        return true;
    }

    /**
     * Holds the tree as one flat list in which each group row is followed by its children, whose
     * parentId equals the group's id. count must be reset after every change, because getCount
     * reads it instead of data.
     */
    static class WorkShopAdapter extends RecyclerViewAdapter<WorkShopAdapter.ViewHolder> {
        private Context mContext;
        private LayoutInflater inflater;
        private ArrayList<Item> data;
        private int count;

        WorkShopAdapter(Context context) {
            this.mContext = context;
            this.inflater = LayoutInflater.from(this.mContext);
            this.data = new ArrayList<>();
            this.count = 0;
        }

        public void set(ArrayList<Item> items) {
            data.clear();
            data.addAll(items);
            count = data.size();
            notifyDataSetChanged();
        }

        /**
         * Inserts the rows directly after the first row whose id matches the group's. If that
         * group is no longer listed, nothing is added.
         */
        public void add(Item group, ArrayList<Item> items) {
            int index = -1;

            for (int i = 0; i < count; i++) {
                if (data.get(i).id.equals(group.id)) {
                    index = i; break;
                }
            }

            if (index == -1) {
                return;
            }
            data.addAll(index + 1, items);
            count = data.size();
            notifyDataSetChanged();
        }

        /**
         * Drops every row whose parentId equals the group's id. Item does not override equals, so
         * removeAll removes exactly these objects.
         */
        public void remove(Item group) {
            ArrayList<Item> items = new ArrayList<>();

            for (int loop = 0; loop < this.count; ++loop) {
                Item child = this.data.get(loop);

                if (child.parentId.equals(group.id)) {
                    items.add(child);
                }
            }
            data.removeAll(items);
            items.clear();
            count = data.size();
            notifyDataSetChanged();
        }

        /**
         * True when any group row exists, which is what separates tree mode (several servers) from
         * flat mode.
         */
        private boolean group() {
            for (Item item : data) {
                if (item.group) {
                    return true;
                }
            }
            return false;
        }

        /**
         * In tree mode only an expanded group is refreshed: its old children after it are removed
         * and the new ones inserted right after it. A collapsed or missing group ignores the
         * response. In flat mode the whole list is replaced.
         */
        public synchronized void update(String code, ArrayList<TalkBizInfo> list) {
            if (group()) {
                int id = index(code);

                if (id == -1) {
                    return;
                }
                Item group = this.data.get(id);

                if (group.expanded) {
                    ArrayList<Item> items = new ArrayList<>();

                    for (int loop = id + 1; loop < this.count; ++loop) {
                        Item child = this.data.get(loop);

                        if (code.equals(child.parentId)) {
                            items.add(child);
                        }
                    }
                    this.data.removeAll(items);
                    items.clear();
                    this.data.addAll(id + 1, this.make(group, list));
                    this.count = this.data.size();
                    this.notifyDataSetChanged();
                }
            } else {
                this.data.clear();
                this.data.addAll(this.make(null, list));
                this.count = this.data.size();
                this.notifyDataSetChanged();
            }
        }

        /**
         * Children sit one level below their group, so a level-0 group yields level-1 children,
         * indented under it. The list must be non-null.
         */
        public ArrayList<Item> make(Item group, ArrayList<TalkBizInfo> list) {
            ArrayList<Item> items = new ArrayList<>();

            for (TalkBizInfo talk : list) {
                Item child = new Item();
                child.level = group != null ? group.level + 1 : 0;
                child.id = String.valueOf(talk.getTalkId());
                // The talk's code is set to the server code by the callback, so a child's parentId
                // matches the group id that add, remove and update look for.
                child.parentId = talk.getCode();
                child.group = false;
                child.expanded = false;
                child.icon = R.drawable.icon_group_52;
                child.itemName = talk.getTalkName();
                child.info = talk;
                items.add(child);
            }
            return items;
        }

        public int index(String code) {
            for (int loop = 0; loop < this.count; ++loop) {
                Item item = this.data.get(loop);

                if (item.group && item.id.equals(code)) {
                    return loop;
                }
            }
            return -1;
        }

        /**
         * Toggles the group at position and returns its new state. Closing removes the children
         * and redraws the whole list, since rows shifted. Opening redraws only the group row,
         * because loadWorkshop adds the children afterwards.
         */
        boolean expanded(int position) {
            Item item = this.getItem(position);

            if (item.expanded) {
                item.expanded = false;
                item.icon = R.drawable.icon_group_un_expanded;
                remove(item);
                data.set(position, item);
                count = data.size();
                notifyDataSetChanged();
            } else {
                item.expanded = true;
                item.icon = R.drawable.icon_group_expanded;
                data.set(position, item);
                count = data.size();
                notifyItemChanged(position);
            }
            return item.expanded;
        }

        @Override public int getCount() {
            return count;
        }

        @Override public Item getItem(int position) {
            return data.get(position);
        }

        @Override public ViewHolder onCreateView(ViewGroup viewGroup, int viewType) {
            View view = inflater.inflate(R.layout.layout_forward_workshop_item, viewGroup, false);
            return new ViewHolder(view);
        }

        @Override public void onBindView(ViewHolder viewHolder, int i) {
            Item item = this.getItem(i);
            viewHolder.iv_icon.setImageResource(item.icon);
            viewHolder.tv_name.setText(item.itemName);

            // Top-level rows get a 5dp content margin and an unindented divider. Deeper rows
            // indent both by 22dp per level, so a level-1 child shifts 22dp. Both layout params
            // are cast to LinearLayout.LayoutParams, so these views must sit in a LinearLayout.
            if (item.level == 0) {
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)viewHolder.layout_content.getLayoutParams();
                layoutParams.setMargins(DimensionUtils.dp2px(5.0F, mContext), 0, 0, 0);
                viewHolder.layout_content.setLayoutParams(layoutParams);
                LinearLayout.LayoutParams layoutParams1 = (LinearLayout.LayoutParams)viewHolder.line.getLayoutParams();
                layoutParams1.setMargins(0, 0, 0, 0);
                viewHolder.line.setLayoutParams(layoutParams1);
            } else {
                int margin = DimensionUtils.dp2px(22.0F, mContext) * item.level;
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)viewHolder.layout_content.getLayoutParams();
                layoutParams.setMargins(margin, 0, 0, 0);
                viewHolder.layout_content.setLayoutParams(layoutParams);
                LinearLayout.LayoutParams layoutParams1 = (LinearLayout.LayoutParams)viewHolder.line.getLayoutParams();
                layoutParams1.setMargins(margin, 0, 0, 0);
                viewHolder.line.setLayoutParams(layoutParams1);
            }
        }

        /**
         * info holds the ServerInfo for a group row and the TalkBizInfo for a workshop row, which
         * onItemClick checks before forwarding.
         */
        public static class Item {
            int level;
            String id;
            String parentId;
            boolean group;
            boolean expanded;
            int icon;
            String itemName;
            Object info;
        }

        final class ViewHolder extends RecyclerView.ViewHolder {
            public ImageView iv_icon;
            public TextView tv_name;
            RelativeLayout layout_content;
            View line;

            ViewHolder(View v) {
                super(v);
                this.layout_content = v.findViewById(R.id.layout_content);
                this.iv_icon = v.findViewById(R.id.iv_head);
                this.tv_name = v.findViewById(R.id.tv_name);
                this.line = v.findViewById(R.id.line);
            }
        }
    }

    /**
     * mParent is set only when loading under a group, and it selects update over replacing the
     * whole list.
     */
    final class OnWorkShopCallback extends StringCallback {
        String code;
        WorkShopAdapter.Item mParent;

        OnWorkShopCallback(String code) {
            this.code = code;
            this.mParent = null;
        }

        OnWorkShopCallback(WorkShopAdapter.Item item) {
            this.code = item.id;
            this.mParent = item;
        }

        @Override public void onResponse(String data) {
            if (!Json.check(data)) {
                onFailure(); return;
            }
            WorkShopBiz biz = Json.fromJson(data, WorkShopBiz.class);

            // The response is used only when the parsed object and its result are present and the
            // nested result value is -1.
            if (biz == null ||
                biz.getResult() == null ||
                biz.getResult().getResult() != -1) {
                onFailure();
                return;
            }
            ArrayList<TalkBizInfo> list = biz.getList();

            if (list == null) {
                onFailure(); return;
            }

            // An empty list changes nothing, so the cached rows stay in place.
            if (list.size() > 0) {
                for (int loop = 0; loop < list.size(); loop++) {
                    TalkBizInfo talk = list.get(loop);
                    talk.setCode(code);
                    talk.set(AuthorizationConfig.userId(mActivity));
                    list.set(loop, talk);
                }

                if (mParent != null) {
                    adapter.update(code, list);
                } else {
                    ArrayList<WorkShopAdapter.Item> items = adapter.make(null, list);
                    adapter.set(items);
                }
            }
        }

        /**
         * Does nothing, so a failed or rejected response leaves the rows already shown from the
         * local database.
         */
        @Override protected void onFailure() {
        }
    }
}
