/*
 * Shows a user and group tree as a flat RecyclerView list, where each row's indent comes from its
 * level and children sit directly after their parent. The make and init methods turn
 * UserTreeBizInfo records and online-user lists into Item rows. The add and remove methods then
 * splice a parent's descendants in or out of the shown list. onClick only flips a row's expanded
 * state, and its return value tells the caller whether to load and add children or to remove them.
 * search keeps a collapsed snapshot so children can be served without reloading, and updateOnLine
 * rebuilds the online-group children and refreshes user icons from a fresh online list.
 */
package com.bradarel.activity.adapter;

import android.content.Context;
import android.content.Intent;
import androidx.recyclerview.widget.RecyclerView;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bradarel.R;
import com.bradarel.activity.message.UserDetailActivity;
import com.bradarel.activity.message.UserGroupDetailActivity;
import com.bradarel.model.UserOnLine;
import com.bradarel.model.biz.UserTreeBizInfo;
import com.bradarel.preferences.AuthorizationConfig;
import com.bradarel.utils.DimensionUtils;
import com.bradarel.widget.RecyclerViewAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class UserTreeAdapter extends RecyclerViewAdapter<UserTreeAdapter.ViewHolder> {
    private Context mContext;
    /**
     * When true, every row shows a detail button that opens a user or group detail screen.
     */
    private boolean mDetail;
    private LayoutInflater inflater;
    /**
     * Rows in display order; a parent's descendants always follow it directly, which add and
     * remove rely on.
     */
    private ArrayList<Item> data;
    /**
     * Value reported by getCount; each mutator resets it to data.size() before notifying the view.
     */
    private int count;

    /**
     * Collapsed copy of the last search result; a non-empty snapshot means the adapter is in
     * search mode.
     */
    private ArrayList<Item> mSearch;

    public UserTreeAdapter(Context context, boolean detail) {
        this.mContext = context;
        this.mDetail = detail;
        inflater = LayoutInflater.from(context);
        data = new ArrayList<>();
        count = 0;
        mSearch = new ArrayList<>();
    }

    /**
     * Copies the given rows into the adapter's own list, so later changes to the caller's list do
     * not change what is shown.
     */
    public void set(ArrayList<Item> data) {
        this.data.clear();
        this.data.addAll(data);
        count = this.data.size();
        notifyDataSetChanged();
    }

    /**
     * Shows the rows the same way set does, then stores a copy of each with expanded false and
     * group icons reset to collapsed. search(Item) then serves children from this snapshot without
     * touching the rows on screen.
     */
    public void search(ArrayList<Item> data) {
        this.data.clear();
        this.data.addAll(data);
        count = this.data.size();
        notifyDataSetChanged();

        mSearch.clear();
        for (Item item : data) {
            Item n = new Item();
            n.level = item.level;
            n.id = item.id;
            n.parentId = item.parentId;
            n.expanded = false;
            n.icon = item.group() ? R.drawable.icon_group_un_expanded : item.icon;
            n.type = item.type;
            n.itemName = item.itemName;
            n.description = item.description;
            n.info = item.info;
            mSearch.add(n);
        }
    }

    /**
     * Returns fresh copies of the snapshot rows whose parentId equals the parent's id, so
     * expanding a returned row never changes the snapshot. A parent with a null id gets an empty
     * list.
     */
    public ArrayList<Item> search(Item parent) {
        ArrayList<Item> result = new ArrayList<>();
        String id = parent.id;
        if (id == null) return result;

        for (Item item : mSearch) {
            if (id.equals(item.parentId)) {
                Item n = new Item();
                n.level = item.level;
                n.id = item.id;
                n.parentId = item.parentId;
                n.expanded = item.expanded;
                n.icon = item.icon;
                n.type = item.type;
                n.itemName = item.itemName;
                n.description = item.description;
                n.info = item.info;
                result.add(n);
            }
        }
        return result;
    }

    /**
     * Stays false after clear() or after a search that matched nothing.
     */
    public boolean isSearch() {
        return mSearch.size() > 0;
    }

    /**
     * Ends search mode as well as emptying the list.
     */
    public void clear() {
        mSearch.clear();
        data.clear();
        count = 0;
        notifyDataSetChanged();
    }

    /**
     * Finds the parent by both level and id, and does nothing if it is not shown. All of its
     * current descendants are removed first, so expanding twice does not duplicate rows. src is
     * then inserted right after the parent; for example, with [A, a1, B], expanding A removes a1
     * and puts src at index 1. The index is taken before the removal, which is correct because the
     * descendants lie after the parent.
     */
    public void add(ArrayList<Item> src, Item parent) {
        int index = -1;
        int size = data.size();
        for (int i = 0; i < size; i++) {
            Item item = data.get(i);
            if (item.level == parent.level && item.id.equals(parent.id)) {
                index = i;
                break;
            }
        }
        if (index == -1) return;

        ArrayList<Item> dst = new ArrayList<>();
        sub(parent, data, dst);
        data.removeAll(dst);
        data.addAll(index + 1, src);
        count = data.size();
        notifyDataSetChanged();
    }

    /**
     * Collapses a parent: it drops every nested descendant but keeps the parent row itself.
     */
    public void remove(Item parent) {
        ArrayList<Item> dst = new ArrayList<>();
        sub(parent, data, dst);
        data.removeAll(dst);
        count = data.size();
        notifyDataSetChanged();
    }

    /**
     * Flips the row's expanded flag and group icon, and redraws only that row. It returns true
     * when the row has just expanded, so the caller should load and add its children, and false
     * when it has collapsed, so the caller should remove them.
     */
    public boolean onClick(int position) {
        Item item = getItem(position);

        if (item.expanded) {
            item.expanded = false;
            item.icon = R.drawable.icon_group_un_expanded;
            data.set(position, item);
            notifyItemChanged(position);
            return false;
        }

        item.expanded = true;
        item.icon = R.drawable.icon_group_expanded;
        data.set(position, item);
        notifyItemChanged(position);
        return true;
    }

    /**
     * Turns top-level records into collapsed level-0 group rows through make(info); an empty input
     * gives an empty list.
     */
    public synchronized ArrayList<Item> init(ArrayList<UserTreeBizInfo> src) {
        ArrayList<Item> dst = new ArrayList<>();
        if (src.isEmpty()) return dst;

        for (UserTreeBizInfo info : src) {
            Item n = make(info);
            dst.add(n);
        }
        return dst;
    }

    public ArrayList<Item> data() {
        return data;
    }

    /**
     * Id of the synthetic online-group row, for example group 7 gives "c7_g0".
     */
    private String formatOnlineGroup(long groupId) {
        return "c" + groupId + "_g0";
    }

    /**
     * Id of an online-user row, for example user 42 gives "g0_a42".
     */
    private String formatOnline(int id) {
        return "g0_a" + id;
    }

    /**
     * Collects every descendant of parent into dst, depth first, and recurses only into group
     * rows. A child's own descendants are added before the child. Each row in src needs a non-null
     * parentId, because equals is called on it.
     */
    private void sub(Item parent, ArrayList<Item> src, ArrayList<Item> dst) {
        for (Item n : src) {
            if (n.parentId.equals(parent.id)) {
                if (n.group()) {
                    sub(n, src, dst);
                }
                dst.add(n);
            }
        }
    }

    /**
     * Builds a synthetic child of the group described by info. Its parentId is that group's itemId
     * and its label comes from a string resource. It starts with no description until updateOnLine
     * fills in the count.
     */
    private Item makeOnlineGroup(int level, UserTreeBizInfo info) {
        String id = formatOnlineGroup(info.getSourceId());
        String parentId = info.getItemId();
        Item item = new Item();
        item.level = level;
        item.id = id;
        item.parentId = parentId;
        item.expanded = false;
        item.icon = R.drawable.icon_group_un_expanded;
        item.type = Item.type_group_online;
        item.itemName = mContext.getString(R.string.message_online);
        item.description = null;
        item.info = info;
        return item;
    }

    /**
     * Builds a collapsed level-0 group row. The account count is shown in parentheses, for example
     * 12 gives "(12)". The count is left out when it is 0 or when the source type is 1 or 5.
     */
    public synchronized Item make(UserTreeBizInfo info) {
        Item item = new Item();
        item.level = 0;
        item.id = info.getItemId();
        item.parentId = info.getParentId();
        item.expanded = false;
        item.icon = R.drawable.icon_group_un_expanded;
        item.type = Item.type_group;
        item.itemName = info.getItemName();
        item.info = info;
        if (info.getSourceType() != 1
                && info.getSourceType() != 5) {
            item.description = info.getAccountNum() == 0 ? null : ("(" + info.getAccountNum() + ")");
        } else {
            item.description = null;
        }
        return item;
    }

    /**
     * Source types 2 and 3 become user rows, with the job in parentheses and an icon from makeIcon
     * that is online only when detail is false. Every other type becomes a group row that uses the
     * same count rule as make(info) and an icon that matches expand.
     */
    private synchronized Item make(int level, UserTreeBizInfo info, boolean expand, boolean detail) {
        Item item = new Item();
        item.level = level;
        item.id = info.getItemId();
        item.parentId = info.getParentId();
        item.expanded = expand;
        item.itemName = info.getItemName();
        item.info = info;
        if (info.getSourceType() == 3
                || info.getSourceType() == 2) {
            item.description = TextUtils.isEmpty(info.getJob()) ? null : ("(" + info.getJob() + ")");
            item.icon = makeIcon(info.getSourceType(), info.getAccountType(), !detail);
            item.type = Item.type_user;
        } else {
            if (info.getSourceType() == 1
                    || info.getSourceType() == 5) {
                item.description = null;
            } else {
                item.description = info.getAccountNum() == 0 ? null : ("(" + info.getAccountNum() + ")");
            }
            if (expand) {
                item.icon = R.drawable.icon_group_expanded;
            } else {
                item.icon = R.drawable.icon_group_un_expanded;
            }
            item.type = Item.type_group;
        }
        return item;
    }

    /**
     * Builds the children of parent at parent.level + 1, or at level 0 when spread is set. When
     * showOnlineGroup is set and the parent's record has source type 1, the synthetic online-group
     * row goes first, ahead of the regular children. Each regular child starts collapsed.
     */
    public synchronized ArrayList<Item> make(ArrayList<UserTreeBizInfo> src, Item parent, boolean showOnlineGroup, boolean detail, boolean spread) {
        ArrayList<Item> dst = new ArrayList<>();
        int level = spread ? 0 : (parent.level + 1);

        if (showOnlineGroup) {
            if (parent.info instanceof UserTreeBizInfo) {
                UserTreeBizInfo info = (UserTreeBizInfo) parent.info;
                if (info.getSourceType() == 1) {
                    Item n = makeOnlineGroup(level, info);
                    dst.add(n);
                }
            }
        }
        for (UserTreeBizInfo info : src) {
            Item n = make(level, info, false, detail);
            dst.add(n);
        }
        return dst;
    }

    /**
     * Builds a whole tree from a flat list in a single pass and derives each level from its
     * parent. For example, group G whose parent is unknown gets level 0 and is stored, and a user
     * whose parentId is G then gets level 1. Parents must come before their children in src, or a
     * child falls back to level 0.
     */
    public synchronized ArrayList<Item> make(ArrayList<UserTreeBizInfo> src, boolean expand, boolean detail) {
        ArrayList<Item> dst = new ArrayList<>();
        HashMap<String, Integer> group = new HashMap<>();

        for (UserTreeBizInfo info : src) {
            Integer level = group.get(info.getParentId());
            level = level == null ? 0 : (level + 1);

            int type = info.getSourceType();
            if (type == 1
                    || type == 4
                    || type == 5
                    || type == 6) {
                // Only source types 1, 4, 5 and 6 are stored as possible parents, so the children
                // of other types get level 0.
                group.put(info.getItemId(), level);
            }
            Item n = make(level, info, expand, detail);
            dst.add(n);
        }
        return dst;
    }

    /**
     * Builds the online-user rows under a group row whose info is a UserTreeBizInfo; any other
     * parent gives an empty list.
     */
    public synchronized ArrayList<Item> make(UserOnLine src, Item parent) {
        ArrayList<Item> dst = new ArrayList<>();
        if (!parent.group()) return dst;
        if (!(parent.info instanceof UserTreeBizInfo)) return dst;

        UserTreeBizInfo info = (UserTreeBizInfo) parent.info;
        long groupId = info.getServerId();
        for (UserOnLine.OnLineInfo item : src.getList()) {
            // A group server id of 0 takes the users whose userId equals their serverAccountId;
            // any other id takes the users whose serverId matches it.
            boolean inGroup = (groupId == 0 && item.getUserId() == item.getServerAccountId()) || (groupId == item.getServerId());
            if (inGroup) {
                int level = parent.level + 1;
                String parentId = parent.id;

                Item n = new Item();
                n.level = level;
                n.id = formatOnline(item.getUserId());
                n.parentId = parentId;
                n.expanded = false;
                // The user's gender is passed as makeIcon's source argument, and the icon is
                // always an online one.
                n.icon = makeIcon(item.getGender(), item.getAccountType(), true);
                n.type = Item.type_user;
                n.itemName = item.getUserName();
                n.description = TextUtils.isEmpty(item.getJob()) ? null : ("(" + item.getJob() + ")");
                n.info = item;
                dst.add(n);
            }
        }
        return dst;
    }

    /**
     * Works in three passes over data. The first pass gathers online-group rows, marks old
     * online-user rows for removal and resets tree users to offline icons. The second pass
     * rebuilds each online group's children and its count. The third pass marks tree users online
     * when their id appears in src. It ends with a full refresh.
     */
    public synchronized void updateOnLine(UserOnLine src) {
        HashMap<String, Item> parent = new HashMap<>();
        ArrayList<Item> remove = new ArrayList<>();
        int size = data.size();
        for (int i = 0; i < size; i++) {
            Item item = data.get(i);
            if (item.type == Item.type_group_online) {
                parent.put(item.id, item);
            } else {
                if (item.info instanceof UserOnLine.OnLineInfo) {
                    remove.add(item);
                    continue;
                }
                if (!(item.info instanceof UserTreeBizInfo)) continue;
                UserTreeBizInfo info = (UserTreeBizInfo) item.info;

                int sourceType = info.getSourceType();
                int accountType = info.getAccountType();

                // Only user rows, source types 2 and 3, carry person icons to reset.
                if (sourceType == 2
                        || sourceType == 3) {
                    item.icon = makeIcon(sourceType, accountType, false);
                }
                data.set(i, item);
            }
        }

        // 删除列表中全部在线用户列表节点，再移动
        data.removeAll(remove);

        // 移动在线节点列表
        for (Map.Entry<String, Item> entry : parent.entrySet()) {
            Item item = entry.getValue();

            // Uses the group row's stored record, whose server id decides which online users
            // belong to it.
            ArrayList<Item> dst = make(src, item);

            // Looks the position up again, because the removals and earlier insertions in this
            // loop have shifted rows.
            int index = -1;
            int size2 = data.size();
            for (int j = 0; j < size2; j++) {
                Item n = data.get(j);
                if (item.id.equals(n.id)) {
                    index = j;
                    break;
                }
            }
            if (index == -1) continue;

            // The count is always shown, for example three members give "(3)".
            item.description = "(" + dst.size() + ")";
            data.set(index, item);
            // Children are inserted only under expanded groups; collapsed groups show just the
            // count.
            if (item.expanded) {
                data.addAll(index + 1, dst);
            }
        }

        // Keyed by user id; if an id repeats, the last entry wins.
        SparseArray<UserOnLine.OnLineInfo> map = new SparseArray<>();
        for (UserOnLine.OnLineInfo info : src.getList()) {
            map.put(info.getUserId(), info);
        }
        int totalCount = data.size();
        for (int i = 0; i < totalCount; i++) {
            Item item = data.get(i);
            // Skips group rows and the online-user rows inserted above, whose info is an
            // OnLineInfo.
            if (item.group() || !(item.info instanceof UserTreeBizInfo)) continue;

            UserTreeBizInfo info = (UserTreeBizInfo) item.info;
            // Matches the record's source id against the online user ids.
            int userId = info.getSourceId();
            int sourceType = info.getSourceType();
            int accountType = info.getAccountType();
            UserOnLine.OnLineInfo online = map.get(userId);
            if (online == null) continue;

            item.icon = makeIcon(sourceType, accountType, true);
            data.set(i, item);
        }

        count = data.size();
        notifyDataSetChanged();
    }

    /**
     * Returns the cached count rather than data.size(); every mutator keeps the two equal.
     */
    @Override
    public int getCount() {
        return count;
    }

    @Override
    public Item getItem(int position) {
        // The position must be within data; it is not checked.
        return data.get(position);
    }

    @Override
    public UserTreeAdapter.ViewHolder onCreateView(ViewGroup parent, int viewType) {
        View itemView = inflater.inflate(R.layout.layout_user_item, parent, false);
        return new UserTreeAdapter.ViewHolder(itemView);
    }

    @Override
    public void onBindView(UserTreeAdapter.ViewHolder holder, int position) {
        Item item = getItem(position);

        holder.iv_icon.setImageResource(item.icon);
        holder.tv_name.setText(item.itemName);
        if (item.description != null) {
            holder.tv_count.setText(item.description);
            holder.tv_count.setVisibility(View.VISIBLE);
        } else {
            holder.tv_count.setVisibility(View.GONE);
        }
        if (mDetail) {
            holder.iv_detail.setVisibility(View.VISIBLE);
            // The position stored as a tag is how the shared click listener finds the row.
            holder.iv_detail.setTag(position);
            holder.iv_detail.setOnClickListener(onDetailClickListener);
        } else {
            holder.iv_detail.setVisibility(View.GONE);
        }

        if (item.level == 0) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) holder.layout_content.getLayoutParams();
            params.setMargins(DimensionUtils.dp2px(5f, mContext), 0, 0, 0);
            holder.layout_content.setLayoutParams(params);

            ViewGroup.MarginLayoutParams lineParams = (ViewGroup.MarginLayoutParams) holder.line.getLayoutParams();
            lineParams.setMargins(0, 0, 0, 0);
            holder.line.setLayoutParams(lineParams);
        } else {
            int margin = DimensionUtils.dp2px(22f, mContext) * item.level;
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) holder.layout_content.getLayoutParams();
            params.setMargins(margin, 0, 0, 0);
            holder.layout_content.setLayoutParams(params);

            ViewGroup.MarginLayoutParams lineParams = (ViewGroup.MarginLayoutParams) holder.line.getLayoutParams();
            lineParams.setMargins(margin, 0, 0, 0);
            holder.line.setLayoutParams(lineParams);
        }

        // The listener removes itself after its first run, so each bind that shows a count adds
        // one new listener.
        if (holder.tv_count.getVisibility() == View.VISIBLE) {
            ViewTreeObserver vto = holder.layout_content_name.getViewTreeObserver();
            vto.addOnPreDrawListener(new OnPreDrawListener(holder));
        }
    }

    /**
     * Source values 1 and 3 pick the male set, 0 and 2 the female set, and anything else the male
     * offline icon. Account values 1, 2 and 3 pick variants, while other values give the plain
     * icon of the set. The online flag chooses between the online and offline sets.
     */
    private int makeIcon(int source, int account, boolean online) {
        if (source == 3
                || source == 1) {
            if (online) {
                if (account == 1) {
                    return R.drawable.icon_male_manager_52;
                } else if (account == 2) {
                    return R.drawable.icon_male_document_52;
                } else if (account == 3) {
                    return R.drawable.icon_male_account_52;
                }
                return R.drawable.icon_male_52;
            }
            if (account == 1) {
                return R.drawable.icon_male_offline_manager_52;
            } else if (account == 2) {
                return R.drawable.icon_male_offline_document_52;
            } else if (account == 3) {
                return R.drawable.icon_male_offline_account_52;
            }
            return R.drawable.icon_male_offline_52;
        } else if (source == 2
                || source == 0) {
            if (online) {
                if (account == 1) {
                    return R.drawable.icon_female_manager_52;
                } else if (account == 2) {
                    return R.drawable.icon_female_document_52;
                } else if (account == 3) {
                    return R.drawable.icon_female_account_52;
                }
                return R.drawable.icon_female_52;
            }
            if (account == 1) {
                return R.drawable.icon_female_offline_manager_52;
            } else if (account == 2) {
                return R.drawable.icon_female_offline_document_52;
            } else if (account == 3) {
                return R.drawable.icon_female_offline_account_52;
            }
            return R.drawable.icon_female_offline_52;
        } else {
            return R.drawable.icon_male_offline_52;
        }
    }

    /**
     * Opens the group detail screen for group rows and the user detail screen for user rows,
     * whether the row is backed by a tree record or an online entry. data_send is false when the
     * user is the logged-in user.
     */
    private View.OnClickListener onDetailClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Ignores views whose tag is not an Integer; onBindView sets the tag.
            if (!(v.getTag() instanceof Integer)) return;
            int position = (int) v.getTag();

            Item item = getItem(position);
            if (item.type == Item.type_group_online) {
                if (!(item.info instanceof UserTreeBizInfo)) return;
                UserTreeBizInfo info = (UserTreeBizInfo) item.info;
                String message = item.itemName;
                int groupId = info.getServerId();
                Intent intent = new Intent(mContext, UserGroupDetailActivity.class);

                // An online-group row passes id 0 together with its group's server id.
                intent.putExtra("data_id", 0);
                intent.putExtra("data_name", message);
                intent.putExtra("data_server_id", groupId);

                mContext.startActivity(intent);
            } else if (item.type == Item.type_group) {
                if (!(item.info instanceof UserTreeBizInfo)) return;
                UserTreeBizInfo info = (UserTreeBizInfo) item.info;
                int groupId = info.getSourceId();
                String message = info.getItemName();
                int serverId = info.getServerId();
                Intent intent = new Intent(mContext, UserGroupDetailActivity.class);

                intent.putExtra("data_id", groupId);
                intent.putExtra("data_name", message);
                intent.putExtra("data_server_id", serverId);

                mContext.startActivity(intent);
            } else {
                if (item.info instanceof UserTreeBizInfo) {
                    UserTreeBizInfo info = (UserTreeBizInfo) item.info;
                    String name = info.getItemName();
                    info.getAccount();
                    int userId = info.getSourceId();
                    int serverId = info.getServerId();
                    boolean send = (userId != AuthorizationConfig.userId(mContext));
                    Intent intent = new Intent(mContext, UserDetailActivity.class);

                    intent.putExtra("data_id", userId);
                    intent.putExtra("data_server_id", serverId);
                    intent.putExtra("data_name", name);
                    intent.putExtra("data_send", send);
                    mContext.startActivity(intent);
                } else if (item.info instanceof UserOnLine.OnLineInfo) {
                    UserOnLine.OnLineInfo info = (UserOnLine.OnLineInfo) item.info;
                    String name = info.getUserName();
                    int userId = info.getUserId();
                    int serverId = (int) info.getServerId();
                    boolean send = (userId != AuthorizationConfig.userId(mContext));
                    Intent intent = new Intent(mContext, UserDetailActivity.class);

                    intent.putExtra("data_id", userId);
                    intent.putExtra("data_server_id", serverId);
                    intent.putExtra("data_name", name);
                    intent.putExtra("data_send", send);
                    mContext.startActivity(intent);
                }
            }
        }
    };

    /**
     * One flat tree row. level sets the indent, id and parentId link rows, and info holds either a
     * UserTreeBizInfo or an OnLineInfo.
     */
    public static class Item {
        static final int type_group = 0;
        public static final int type_group_online = 1;
        static final int type_user = 2;

        public int level;
        public String id;
        public String parentId;
        public int icon;
        public String itemName;
        public int type;
        public Object info;

        String description;
        boolean expanded;

        /**
         * Both group kinds count as groups, so online groups can expand and sub walks into them.
         */
        public boolean group() {
            return type == type_group || type == type_group_online;
        }
    }

    /**
     * Caches the row views of layout_user_item; iv_icon is bound to the view with id iv_head.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        LinearLayout layout_content;

        ImageView iv_icon;
        LinearLayout layout_content_name;

        TextView tv_name;
        TextView tv_count;

        View line;

        ImageView iv_detail;

        ViewHolder(View itemView) {
            super(itemView);
            layout_content = (LinearLayout) itemView.findViewById(R.id.layout_content);

            iv_icon = (ImageView) itemView.findViewById(R.id.iv_head);
            layout_content_name = (LinearLayout) itemView.findViewById(R.id.layout_content_name);

            tv_name = (TextView) itemView.findViewById(R.id.tv_name);
            tv_count = (TextView) itemView.findViewById(R.id.tv_count);
            line = itemView.findViewById(R.id.line);

            iv_detail = (ImageView) itemView.findViewById(R.id.iv_detail);
        }
    }

    /**
     * Runs once after measurement and caps the name width so the count text next to it stays
     * visible.
     */
    private class OnPreDrawListener implements ViewTreeObserver.OnPreDrawListener {
        ViewHolder holder;

        OnPreDrawListener(ViewHolder h) {
            holder = h;
        }

        @Override
        public boolean onPreDraw() {
            // Unregisters first, so the listener runs only once for each registration.
            holder.layout_content_name.getViewTreeObserver().removeOnPreDrawListener(this);
            int nameWidth = holder.layout_content_name.getMeasuredWidth();
            int nameChildWidth = holder.tv_name.getMeasuredWidth();
            String description = String.valueOf(holder.tv_count.getText());
            int descriptionWidth = (int) holder.tv_count.getPaint().measureText(description);
            int descriptionRight = ((LinearLayout.LayoutParams) holder.tv_count.getLayoutParams()).getMarginStart();
            // Uses the count's start margin plus half of it as spacing, for example 8px gives
            // 12px.
            descriptionRight += descriptionRight / 2;

            // name and count fit side by side, nothing to shrink
            if (nameChildWidth + descriptionWidth + descriptionRight < nameWidth) {
                return false;
            }

            // The name gets what remains, for example a 300px container with a 40px count and 12px
            // spacing leaves 248px.
            int left = nameWidth - descriptionWidth - descriptionRight;
            holder.tv_name.setMaxWidth(left);
            return false;
        }
    }
}
