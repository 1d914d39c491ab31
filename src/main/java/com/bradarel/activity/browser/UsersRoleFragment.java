/*
 * A fragment that loads roles from a web service and shows them as collapsible group rows.
 * Expanding a role fetches that role's users and inserts them as indented child rows directly
 * below it. Rows can be ticked, and getCheckedList returns the records of the ticked rows. The IME
 * search action filters rows by group name. Emptying the search field restores the group rows
 * after a short delay. The inner adapter keeps a flat display list (data) plus a snapshot (source)
 * taken at the first search, and count mirrors the size of data after every change.
 */
package com.bradarel.activity.browser;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bradarel.R;
import com.bradarel.activity.AppCompatFragment;
import com.bradarel.activity.utils.FolderNameUtils;
import com.bradarel.app.Preferences;
import com.bradarel.core.http.Json;
import com.bradarel.core.http.api.UserWebService;
import com.bradarel.core.http.retrofit.Retrofit;
import com.bradarel.core.http.retrofit.StringCallback;
import com.bradarel.model.Role;
import com.bradarel.model.UserTreeResult;
import com.bradarel.model.biz.RoleBizInfo;
import com.bradarel.model.biz.UserTreeBizInfo;
import com.bradarel.utils.DimensionUtils;
import com.bradarel.widget.RecyclerViewAdapter;

import java.util.ArrayList;

public class UsersRoleFragment extends AppCompatFragment implements View.OnClickListener, RecyclerViewAdapter.OnItemListener {
    /**
     * Milliseconds to wait after the field becomes empty before restoring the list, so quickly
     * retyping can keep the filtered rows.
     */
    private static final long delay = 500L;
    /**
     * Bound to the looper of the thread that constructs the fragment; used only to post and cancel
     * mSearchRunnable.
     */
    private final Handler mHandler = new Handler(Looper.myLooper());
    private EditText txt_search;
    private ImageView iv_search_del;
    private RecyclerView mRecyclerView;
    private UsersRoleAdapter adapter;
    private TextView tv_empty;
    private ImageView iv_progress;

    /**
     * Checks the field again when it runs, so text typed during the delay keeps the filtered rows
     * instead of being reset.
     */
    private final Runnable mSearchRunnable = new Runnable() {
        @Override
        public void run() {
            if (txt_search.length() == 0) {
                adapter.reset();
            }
        }
    };
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only binds views; onActivityCreated attaches listeners and the adapter and relies on
        // these fields being set.
        View view = inflater.inflate(R.layout.layout_browser_user_role, container, false);
        this.txt_search = view.findViewById(R.id.txt_search);
        this.iv_search_del = view.findViewById(R.id.iv_search_del);
        this.mRecyclerView = view.findViewById(R.id.list);
        this.tv_empty = view.findViewById(R.id.tv_empty);
        this.iv_progress = view.findViewById(R.id.iv_progress);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The hint is the search prompt followed by the role folder name from FolderNameUtils.
        String hint = this.getString(R.string.browser_users_role_search) + FolderNameUtils.role(mActivity);
        // Cleared before the listeners are attached, so this change does not trigger
        // afterTextChanged or schedule a reset.
        this.txt_search.setText(null);
        this.txt_search.setHint(hint);
        // Two separate OnTextListener instances are harmless because the class holds no state and
        // reads the fragment's fields.
        this.txt_search.addTextChangedListener(new OnTextListener());
        this.txt_search.setOnEditorActionListener(new OnTextListener());

        // Hidden until afterTextChanged sees at least one character.
        this.iv_search_del.setVisibility(View.GONE);
        this.iv_search_del.setOnClickListener(this);
        this.iv_progress.setVisibility(View.GONE);

        this.adapter = new UsersRoleAdapter(mActivity);
        this.adapter.setOnItemListener(this);
        this.mRecyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
        this.mRecyclerView.setAdapter(adapter);
        // Started after the adapter is attached because the response callback writes into adapter
        // and reads it for tv_empty.
        loadRoleList();
    }

    @Override
    public void onClick(View v) {
        // Emptying the field goes through afterTextChanged, which hides this button and schedules
        // the delayed reset.
        txt_search.setText(null);
    }

    public ArrayList<UserTreeBizInfo> getCheckedList() {
        return adapter.getCheckedList();
    }

    private void loadRoleList() {
        // The service is built from the stored connection code; when it is null the request is
        // skipped and the list and empty view stay as they are.
        UserWebService service = Retrofit.create(Preferences.Connect.code(mActivity), UserWebService.class, mActivity);
        if (service == null) {
            return;
        }

        service.getRoleList().enqueue(new StringCallback() {
            @Override
            protected void onResponse(String response) {
                // Responses failing Json.check are dropped without touching the list or the empty
                // view.
                if (!Json.check(response)) {
                    return;
                }
                Role role = Json.fromJson(response, Role.class);
                // Only a result value of -1 counts as success here; any other value, or a missing
                // result block, leaves the list unchanged.
                if (role.result == null || role.result.result != -1) {
                    return;
                }

                ArrayList<UsersRoleAdapter.Item> list = new ArrayList<>();
                // make(info) returns null for a role whose id is -1, so such roles are left out.
                for (RoleBizInfo info : role.list) {
                    UsersRoleAdapter.Item item = adapter.make(info);
                    if (item != null) {
                        list.add(item);
                    }
                }
                // Replaces every row with the new top-level groups, discarding any previously
                // expanded children.
                UsersRoleFragment.this.adapter.notifyDataSetChanged(list);
                tv_empty.setVisibility(adapter.isEmpty() ? View.VISIBLE : View.GONE);
            }

            @Override
            protected void onFailure() {
                tv_empty.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Uses the role id that make(RoleBizInfo) stored as sourceId, then inserts the returned users
     * directly after the group row.
     */
    private void loadRoleUserList(UsersRoleAdapter.Item group) {
        UserWebService service = Retrofit.create(Preferences.Connect.code(mActivity), UserWebService.class, mActivity);
        if (service == null) {
            return;
        }

        service.getUserTreeByRole(group.info.getSourceId()).enqueue(new StringCallback() {
            @Override
            protected void onResponse(String response) {
                if (!Json.check(response)) {
                    return;
                }
                UserTreeResult data = Json.fromJson(response, UserTreeResult.class);
                // As with the role list, only a result of -1 is accepted.
                if (data.result != -1) {
                    return;
                }
                ArrayList<UserTreeBizInfo> list = new ArrayList<>();
                for (UserTreeResult.Item item : data.data) {
                    list.add(new UserTreeBizInfo(item));
                }
                // Gives each user the group's id as parent id, for example "g_r7", which links the
                // child to its group for search and for removal on collapse.
                int size = list.size();
                for (int i = 0; i < size; i++) {
                    UserTreeBizInfo item = list.get(i);
                    item.setParentId(group.id);
                    list.set(i, item);
                }
                ArrayList<UsersRoleAdapter.Item> items = new ArrayList<>();
                for (UserTreeBizInfo item : list) {
                    // Users become non-group rows at level 1, indented one step in onBindView.
                    items.add(adapter.make(item, false, 1));
                }
                // If the group row is no longer in data when the reply arrives, the adapter finds
                // no match and drops these rows.
                adapter.notifyDataSetChanged(items, group);
            }

            @Override
            protected void onFailure() {
            }
        });
    }

    @Override
    public void onReceive(Context context, Intent intent, String action) {
        // ignore.
    }

    @Override
    public void onItemClick(View view, int position) {
        // A user row toggles its own check, while a group row toggles expansion (its checkbox is
        // handled by OnCheckBoxListener).
        UsersRoleAdapter.Item item = adapter.getItem(position);
        if (!item.group) {
            adapter.checked(position);
            return;
        }
        // onClick flips the expanded flag and returns true only when the group has just been
        // expanded.
        if (adapter.onClick(position)) {
            loadRoleUserList(item);
        } else {
            adapter.notifyDataRemoveChanged(item);
        }
    }

    @Override
    public boolean onItemLongClick(View v, int position) {
        // Consumes long clicks without doing anything.
        return true;
    }

    /**
     * One class serves as both the text watcher and the keyboard action listener for the search
     * field.
     */
    private final class OnTextListener implements TextWatcher, TextView.OnEditorActionListener {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // ignore.
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // ignore.
        }

        @Override
        public void afterTextChanged(Editable s) {
            int length = txt_search.length();
            iv_search_del.setVisibility(length > 0 ? View.VISIBLE : View.GONE);
            // Only emptying the field schedules work; typing does not filter until the search
            // action. Removing the pending callback first makes repeated clears within the delay
            // produce a single reset.
            if (length == 0) {
                mHandler.removeCallbacks(mSearchRunnable);
                mHandler.postDelayed(mSearchRunnable, delay);
            }
        }

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Returning false for other actions leaves them to the default handling.
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                // An empty keyword matches every group, because contains("") is true, so every
                // group and each child that follows its group is kept.
                String keyword = txt_search.getText().toString().trim();
                adapter.search(keyword);
                return true;
            }
            return false;
        }
    }

    /**
     * Renders a two-level tree as a flat list: groups at level 0, with each group's users at level
     * 1 placed directly after it.
     */
    private static class UsersRoleAdapter extends RecyclerViewAdapter<UsersRoleAdapter.ViewHolder> {
        private final Context mContext;
        private final LayoutInflater inflater;

        /**
         * Snapshot of data taken at the first search since the last reset; an empty list means no
         * filter is active.
         */
        private final ArrayList<Item> source;
        /**
         * Rows currently shown, in display order; positions passed to getItem index into this
         * list.
         */
        private final ArrayList<Item> data;
        /**
         * Cached size of data, refreshed after each change to data and returned by getCount.
         */
        private int count;

        UsersRoleAdapter(Context context) {
            this.mContext = context;
            this.inflater = LayoutInflater.from(context);
            this.source = new ArrayList<>();
            this.data = new ArrayList<>();
            this.count = 0;
        }

        public void notifyDataSetChanged(ArrayList<Item> list) {
            this.data.clear();
            this.data.addAll(list);
            this.count = data.size();
            notifyDataSetChanged();
        }

        /**
         * Finds the row with the same level and id and inserts the items after it; for a group at
         * index 2, the children start at index 3 and later rows move down.
         */
        public void notifyDataSetChanged(ArrayList<Item> items, Item group) {
            int size = data.size();
            int index = -1;
            for (int i = 0; i < size; i++) {
                Item item1 = data.get(i);
                if (item1.level == group.level && item1.id.equals(group.id)) {
                    index = i;
                    break;
                }
            }
            if (index == -1) {
                return;
            }

            index = index + 1;
            data.addAll(index, items);
            count = data.size();
            notifyDataSetChanged();
        }

        /**
         * 数据变动通知
         *
         * @param group 分组
         */
        public void notifyDataRemoveChanged(Item group) {
            // The group row itself stays, because loadChildItems collects only rows whose parentId
            // is the group's id.
            ArrayList<Item> items = new ArrayList<>();
            loadChildItems(group, this.data, items);
            data.removeAll(items);
            this.count = data.size();
            notifyDataSetChanged();
        }

        /**
         * Relies on children directly following their group: parentId remembers the last matching
         * group. With groups "Admin" (g_r1) and "Guest" (g_r2) and keyword "Ad", Admin and its
         * users are kept; Guest's users are dropped because their parent g_r2 is not g_r1. The
         * local list shadows the field, and this.source is the snapshot.
         */
        public void search(String keyword) {
            String parentId = null;
            ArrayList<Item> source = new ArrayList<>();
            for (Item item : data) {
                if (item.group) {
                    if (item.itemName.contains(keyword)) {
                        parentId = item.id;
                        source.add(item);
                    }
                } else if (item.parentId.equals(parentId)) {
                    source.add(item);
                }
            }

            // Only the first search since the last reset saves the current rows to source, so
            // searches in a row leave no duplicates there; reset() only keeps the group rows from
            // source, and children reload when a group is expanded again.
            if (this.source.isEmpty()) {
                this.source.addAll(data);
            }
            // The filtered rows replace the displayed ones, so later expand, collapse and check
            // calls work on the filtered positions.
            this.data.clear();
            this.data.addAll(source);
            this.count = data.size();
            notifyDataSetChanged();
        }

        /**
         * Does nothing when no search is active. A group that was expanded keeps expanded set to
         * true, so its next click collapses it and the one after reloads its users.
         */
        public void reset() {
            if (source.isEmpty()) {
                return;
            }
            ArrayList<Item> items = new ArrayList<>();
            for (Item item: source) {
                if (item.group) {
                    items.add(item);
                }
            }
            source.clear();
            data.clear();
            data.addAll(items);
            this.count = data.size();
            notifyDataSetChanged();
        }

        /**
         * The Item is mutable, so data.set stores the same object again; the whole list is then
         * redrawn.
         */
        public void checked(int position) {
            Item item = getItem(position);
            item.checked = !item.checked;
            data.set(position, item);
            notifyDataSetChanged();
        }

        /**
         * 分组单击
         *
         * @param position The position of the item within the adapter's data set.
         * @return true 载入子节点信息, false 从数据集合中清除分组及下级子节点
         */
        public boolean onClick(int position) {
            // Only the clicked row is redrawn here; adding or removing its children is left to the
            // caller.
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
         * A role id of -1 yields null. Otherwise the group id is "g_r" plus the role id (role 7
         * gives "g_r7"), the parent id is empty, and the source type is 6.
         */
        public synchronized Item make(RoleBizInfo info) {
            if (info.getRoleId() == -1) {
                return null;
            }
            String id = "g_r" + info.getRoleId();
            UserTreeBizInfo item = new UserTreeBizInfo();
            item.setItemId(id);
            item.setItemName(info.getRoleName());
            item.setParentId("");
            item.setServerId(0);
            item.setServerSourceId(info.getRoleIndex());
            item.setSourceId(info.getRoleId());
            item.setSourceType(6);
            return make(item, true, 0);
        }

        /**
         * Every new row starts collapsed, unchecked, selectable and without a description; groups
         * get the collapsed icon, and users get an avatar chosen by source and account type.
         */
        public synchronized Item make(UserTreeBizInfo info, boolean group, int level) {
            Item item = new Item();
            item.level = level;
            item.id = info.getItemId();
            item.parentId = info.getParentId();
            item.group = group;
            item.expanded = false;
            item.checked = false;
            item.enabled = true;
            item.icon = group ? R.drawable.icon_group_un_expanded : getAccountAvatar(info.getSourceType(), info.getAccountType());
            item.itemName = info.getItemName();
            item.info = info;
            item.description = null;
            return item;
        }

        /**
         * Ticked group rows are included too, since their checkbox works like a user's, so the
         * result can mix role and user records.
         */
        public ArrayList<UserTreeBizInfo> getCheckedList() {
            ArrayList<UserTreeBizInfo> list = new ArrayList<>();
            int size = data.size();
            for (int i = 0; i < size; i++) {
                Item item = data.get(i);
                if (item.checked) {
                    list.add(item.info);
                }
            }
            return list;
        }

        /**
         * Depth-first: descendants of a nested group are added before that group. Each level
         * rescans the whole source list.
         */
        private void loadChildItems(Item parent, ArrayList<Item> source, ArrayList<Item> items) {
            for (Item item : source) {
                if (item.parentId.equals(parent.id)) {
                    if (item.group) {
                        loadChildItems(item, source, items);
                    }
                    items.add(item);
                }
            }
        }

        @Override
        public Item getItem(int position) {
            return data.get(position);
        }

        @Override
        public int getCount() {
            // Equals data.size() because every change to the size of data updates count.
            return count;
        }

        @Override
        public ViewHolder onCreateView(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.layout_browser_user_item, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindView(ViewHolder holder, int position) {
            Item item = getItem(position);
            // An icon of 0 means no image, which clears any image left from a recycled row.
            if (item.icon != 0) {
                holder.iv_icon.setImageResource(item.icon);
            } else {
                holder.iv_icon.setImageDrawable(null);
            }
            holder.tv_name.setText(item.itemName);
            holder.tv_description.setText(item.description);
            holder.tv_description.setVisibility(item.description != null ? View.VISIBLE : View.GONE);

            holder.iv_selected.setSelected(item.checked);
            // The position is stored as a tag so the shared click listener knows the row; it is
            // set on every bind because holders are recycled.
            holder.iv_selected.setTag(position);
            holder.iv_selected.setOnClickListener(OnCheckBoxListener);
            holder.iv_selected.setVisibility(item.enabled ? View.VISIBLE : View.GONE);
            // Level 0 rows get a fixed 5 dp content margin and a flush divider; deeper rows indent
            // both by 22 dp per level, so level 1 moves one step and level 2 two.
            if (item.level == 0) {
                ViewGroup.MarginLayoutParams contentParams = (ViewGroup.MarginLayoutParams) holder.layout_content.getLayoutParams();
                contentParams.setMargins(DimensionUtils.dp2px(5.0F, mContext), 0, 0, 0);
                holder.layout_content.setLayoutParams(contentParams);

                ViewGroup.MarginLayoutParams lineParams = (ViewGroup.MarginLayoutParams) holder.line.getLayoutParams();
                lineParams.setMargins(0, 0, 0, 0);
                holder.line.setLayoutParams(lineParams);
            } else {
                int offsetPixels = item.level * DimensionUtils.dp2px(22.0F, mContext);
                ViewGroup.MarginLayoutParams contentParams = (ViewGroup.MarginLayoutParams) holder.layout_content.getLayoutParams();
                contentParams.setMargins(offsetPixels, 0, 0, 0);
                holder.layout_content.setLayoutParams(contentParams);

                ViewGroup.MarginLayoutParams lineParams = (ViewGroup.MarginLayoutParams) holder.line.getLayoutParams();
                lineParams.setMargins(offsetPixels, 0, 0, 0);
                holder.line.setLayoutParams(lineParams);
            }

            if (holder.tv_description.getVisibility() == View.VISIBLE) {
                // Width limiting waits for measurement, which happens before the next draw.
                holder.layout_content_name.getViewTreeObserver().addOnPreDrawListener(new OnPreDrawListener(holder));
            }
        }

        /**
         * Limits the name width so the description stays visible on the same line.
         */
        static class OnPreDrawListener implements ViewTreeObserver.OnPreDrawListener {
            ViewHolder holder;

            OnPreDrawListener(ViewHolder holder) {
                this.holder = holder;
            }

            @Override
            public boolean onPreDraw() {
                // Removed first so the adjustment runs once per bind.
                holder.layout_content_name.getViewTreeObserver().removeOnPreDrawListener(this);
                int layoutWidth = holder.layout_content_name.getMeasuredWidth();
                int nameWidth = holder.tv_name.getMeasuredWidth();
                String text = String.valueOf(holder.tv_description.getText());
                int desWidth = (int) holder.tv_description.getPaint().measureText(text);
                int margin = ((LinearLayout.LayoutParams) holder.tv_description.getLayoutParams()).getMarginStart();
                // The space is one and a half margins. With layout 300, name 250, description 60
                // and margin 8, space is 12, and 322 >= 300 caps the name at 228.
                int space = margin + (margin / 2);
                if (nameWidth + desWidth + space >= layoutWidth) {
                    holder.tv_name.setMaxWidth(layoutWidth - desWidth - space);
                }
                // Returning false cancels this draw pass so the row is drawn again with the new
                // maximum width.
                return false;
            }
        }

        /**
         * Checkbox taps toggle group and user rows alike, as long as the row is enabled.
         */
        final View.OnClickListener OnCheckBoxListener = v -> {
            int position = (int) v.getTag();
            Item item = getItem(position);
            if (item.enabled) {
                checked(position);
            }
        };

        /**
         * Source type 3 selects male icons and 2 selects female ones; account types 1, 2 and 4
         * pick the manager, document and account variants. Any other combination falls back to the
         * plain male icon for type 3, otherwise the plain female icon.
         */
        private int getAccountAvatar(int sourceType, int accountType) {
            if (sourceType == 3) {
                if (accountType == 1) {
                    return R.drawable.icon_male_manager_52;
                }
                if (accountType == 2) {
                    return R.drawable.icon_male_document_52;
                }
                if (accountType == 4) {
                    return R.drawable.icon_male_account_52;
                }
                return R.drawable.icon_male_52;
            }
            if (sourceType == 2) {
                if (accountType == 1) {
                    return R.drawable.icon_female_manager_52;
                }
                if (accountType == 2) {
                    return R.drawable.icon_female_document_52;
                }
                if (accountType == 4) {
                    return R.drawable.icon_female_account_52;
                }
            }
            return R.drawable.icon_female_52;
        }

        /**
         * Mutable row state; source and data hold the same Item objects, so changes made in one
         * list are seen in the other.
         */
        public static class Item {
            /**
             * 节点级别.
             */
            public int level;
            /**
             * 节点ID.
             */
            public String id;
            /**
             * 父节点ID.
             */
            public String parentId;
            /**
             * 是否分组.
             */
            public boolean group;
            /**
             * 是否展开.
             */
            boolean expanded;
            /**
             * 是否选中.
             */
            public boolean checked;
            /**
             * 是否允许选择.
             */
            public boolean enabled;
            /**
             * 头像（分组图标、人员图标）.
             */
            public int icon;
            /**
             * 用户名称（单位名称、用户名称）.
             */
            public String itemName;
            /**
             * 用户描述（用户名称）.
             */
            public String description;

            /**
             * The backing record returned by getCheckedList and used for the users request.
             */
            public UserTreeBizInfo info;
        }

        /**
         * Caches the row views; iv_icon is bound to R.id.iv_head.
         */
        static class ViewHolder extends RecyclerView.ViewHolder {
            LinearLayout layout_content_name;
            ImageView iv_icon;
            LinearLayout layout_content;
            TextView tv_name;
            TextView tv_description;
            ImageView iv_selected;
            View line;

            ViewHolder(View itemView) {
                super(itemView);
                this.layout_content = itemView.findViewById(R.id.layout_content);
                this.iv_icon = itemView.findViewById(R.id.iv_head);
                this.layout_content_name = itemView.findViewById(R.id.layout_content_name);
                this.tv_name = itemView.findViewById(R.id.tv_name);
                this.tv_description = itemView.findViewById(R.id.tv_description);
                this.iv_selected = itemView.findViewById(R.id.iv_selected);
                this.line = itemView.findViewById(R.id.line);
            }
        }
    }
}
