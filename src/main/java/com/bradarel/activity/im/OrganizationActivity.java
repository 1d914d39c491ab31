/*
 * Shows the organization tree from the IM web service as a flat, indented list. Depending on a
 * launch flag, it either opens a chat with a tapped user or lets the caller pick users and returns
 * their ids and names. onCreate builds both adapters and calls initialize(), which requests the
 * root nodes; OrganizationCallback fills UserTreeAdapter. Tapping a group row either fetches its
 * children (or takes them from the cached search tree) or removes its descendants. A keyboard
 * search request runs searchUserTree, whose callback flattens the nested result. The mSearch flag
 * decides both where children come from and what Back does.
 */
package com.bradarel.activity.im;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bradarel.R;
import com.bradarel.activity.AppCompatActivity;
import com.bradarel.activity.utils.IMUtils;
import com.bradarel.core.http.Json;
import com.bradarel.core.http.URL;
import com.bradarel.core.http.api.IMWebService;
import com.bradarel.core.http.retrofit.Retrofit;
import com.bradarel.core.http.retrofit.StringCallback;
import com.bradarel.model.im.OrganizationInfo;
import com.bradarel.model.im.UserInfo;
import com.bradarel.utils.DimensionUtils;
import com.bradarel.widget.RecyclerViewAdapter;
import com.google.gson.reflect.TypeToken;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Listens for clicks on the back, send and search views, and for taps on tree rows. The
 * checked-user strip and the tree keep separate checked lists, and onItemClick updates both
 * together.
 */
public class OrganizationActivity extends AppCompatActivity implements View.OnClickListener, RecyclerViewAdapter.OnItemListener {
    /**
     * Result-intent key for a long[] of picked user ids, parallel to the DATA_USER_NAME array.
     */
    public static final String DATA_USER_ID = "data_user_id";
    /**
     * Launch flag; when true the send button and checked strip are shown and tree rows become
     * checkable.
     */
    public static final String DATA_GROUP_CREATE = "data_group_create";
    public static final String DATA_USER_NAME = "data_user_name";
    private UserTreeAdapter mAdapter;
    private CheckedUserAdapter mCheckedAdapter;
    private LinearLayoutManager mCheckedLinearLayoutManager;
    private TextView tv_send;
    private EditText txt_search;
    private ImageView iv_search_del;
    private TextView tv_empty;
    private ImageView iv_progress;
    /**
     * True while the tree shows search results. searchUserTree sets it and initialize clears it;
     * it makes Back restore the full tree and makes expansion read from the cached search tree.
     */
    private boolean mSearch;
    /**
     * Id of the signed-in user, or 0 when no owner info is available; that row cannot be unchecked
     * in selection mode.
     */
    private long mOwnerUserId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_im_organization);
        findViewById(R.id.iv_back).setOnClickListener(this);
        tv_send = findViewById(R.id.tv_send);
        // Stays disabled until more than one user is checked; the owner already counts as one.
        tv_send.setEnabled(false);
        tv_send.setOnClickListener(this);
        txt_search = findViewById(R.id.txt_search);
        txt_search.setText(null);
        // The cursor stays hidden until the field is tapped, which onClick handles.
        txt_search.setCursorVisible(false);
        txt_search.setOnClickListener(this);
        // Two separate listener instances are created; the watcher only toggles the delete icon,
        // and the editor-action side runs the search.
        txt_search.addTextChangedListener(new OnTextChangedListener());
        txt_search.setOnEditorActionListener(new OnTextChangedListener());
        iv_search_del = findViewById(R.id.iv_search_del);
        iv_search_del.setVisibility(View.GONE);
        iv_search_del.setOnClickListener(this);
        RecyclerView checkedView = findViewById(R.id.list_group_users);
        RecyclerView treeView = findViewById(R.id.list);
        tv_empty = findViewById(R.id.tv_empty);
        tv_empty.setVisibility(View.GONE);
        iv_progress = findViewById(R.id.iv_progress);
        iv_progress.setVisibility(View.GONE);
        Intent intent = getIntent();
        boolean createGroup = intent.getBooleanExtra(DATA_GROUP_CREATE, false);
        tv_send.setVisibility(createGroup ? View.VISIBLE : View.GONE);
        checkedView.setVisibility(createGroup ? View.VISIBLE : View.GONE);
        final UserInfo userInfo = IMUtils.getOwnerUserInfo(getApplicationContext());
        // When no owner info exists, mOwnerUserId stays 0, so no real row is locked or
        // preselected.
        if (null != userInfo) mOwnerUserId = userInfo.id;

        // Passing the owner id seeds the tree adapter's checked list, so the owner's checkbox is
        // drawn selected from the start.
        mAdapter = new UserTreeAdapter(getApplicationContext(), createGroup, mOwnerUserId);
        mAdapter.setOnItemListener(this);
        treeView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        treeView.setAdapter(mAdapter);
        mCheckedAdapter = new CheckedUserAdapter(getApplicationContext());
        // The layout manager is kept so onItemClick can scroll to the newest chip.
        checkedView.setLayoutManager(mCheckedLinearLayoutManager = new LinearLayoutManager(getApplicationContext(), RecyclerView.HORIZONTAL, false));
        checkedView.setAdapter(mCheckedAdapter);
        // Clears the tree and starts the root request; rows appear only once the callback runs.
        initialize();
        if (null != userInfo) {
            // The owner is added first, so it sits at index 0 of both returned arrays. Type 3
            // gender gives the male default avatar. The count is then 1, which still leaves send
            // disabled.
            mCheckedAdapter.setDataChanged(userInfo.id, userInfo.name, userInfo.gender);
            String text = getString(R.string.im_contact_commit, mCheckedAdapter.getCount());
            tv_send.setText(text);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (R.id.iv_back == id) {
            onBack();
        } else if (R.id.tv_send == id) {
            // Both arrays follow the strip's insertion order, so index i in each refers to the
            // same user.
            long[] ids = mCheckedAdapter.getUserIdArray();
            String[] names = mCheckedAdapter.getUserNameArray();
            // Guards against returning an empty selection.
            if (ids.length == 0 || names.length == 0) return;
            Intent intent = new Intent();
            intent.putExtra(DATA_USER_ID, ids);
            intent.putExtra(DATA_USER_NAME, names);
            // The result must be set before finish() so the caller receives it.
            setResult(RESULT_OK, intent);
            finish();
        } else if (R.id.txt_search == id) {
            txt_search.setCursorVisible(true);
        }
        // This check is separate from the chain above. Clearing the text fires afterTextChanged,
        // which hides this icon, but it does not reload the tree.
        if (R.id.iv_search_del == id) {
            txt_search.setText(null);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Back is consumed and routed through onBack, so in search mode it returns to the full
            // tree instead of closing.
            case KeyEvent.KEYCODE_BACK:
                onBack();
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onItemClick(View v, int position) {
        UserTreeAdapter.Item item = mAdapter.getItem(position);
        // onClick flips the group's expanded state and returns the new state: true fetches
        // children, false removes every row below it.
        if (item.group) {
            if (mAdapter.onClick(position)) {
                loadUserTree(item);
            } else {
                mAdapter.remove(item);
            }
        } else if (mAdapter.isEditModel()) {
            // The owner's row is locked so the owner is always part of the selection.
            if (item.id == mOwnerUserId) return;
            // onChecked toggles the id in the tree's list; the strip is then changed to match.
            // item.type is passed as the gender argument, so type 3 users get the male default
            // avatar.
            if (mAdapter.onChecked(position)) {
                mCheckedAdapter.setDataChanged(item.id, item.name, item.type);
            } else {
                mCheckedAdapter.removeDataChanged(item.id);
            }
            final int count = mCheckedAdapter.getCount();
            final String text = getString(R.string.im_contact_commit, count);
            tv_send.setText(text);
            // For example, owner plus one picked user gives 2 and enables send; unchecking that
            // user returns to 1 and disables it.
            tv_send.setEnabled(count > 1);
            mCheckedLinearLayoutManager.scrollToPosition(count - 1);
        } else {
            // Outside selection mode, a user tap opens the chat and finishes this screen, so
            // leaving the chat does not come back here.
            long id = item.id;
            String name = item.name.toString();
            Intent intent = new Intent(getApplicationContext(), ChatActivity.class);
            intent.putExtra("data_name", name);
            intent.putExtra("data_target", id);
            intent.putExtra("data_group", false);
            startActivity(intent);
            finish();
        }
    }

    @Override
    public boolean onItemLongClick(View v, int position) {
        // Long presses are consumed with no action.
        return true;
    }

    private void onBack() {
        if (mSearch) {
            initialize();
        } else {
            finish();
        }
    }

    /**
     * Leaves search mode and empties the tree before asking for root nodes again. With no token
     * map it returns early, leaving the tree empty and the empty message unchanged. It passes 0
     * and 0L in the slots that loadUserTree fills with a node's type and id.
     */
    private synchronized void initialize() {
        mSearch = false;
        mAdapter.clear();
        HashMap<String, String> map = IMUtils.getTokenMap(getApplicationContext());
        if (map.isEmpty()) {
            return;
        }
        Retrofit.get(URL.getImWebUrl(getApplicationContext()))
                .create(IMWebService.class)
                .getOrganizationList(map, 0, 0L).enqueue(new OrganizationCallback());
    }

    /**
     * In search mode with a cached result, children come from the flattened search tree with no
     * request. Otherwise the node's type and id go to the server, and the callback keeps the item
     * so the rows are inserted right after it.
     */
    private synchronized void loadUserTree(UserTreeAdapter.Item item) {
        if (mSearch && mAdapter.mSearchResult.size() > 0) {
            ArrayList<UserTreeAdapter.Item> list = mAdapter.getSearchChildList(item);
            mAdapter.addResult(item, list);
            return;
        }
        HashMap<String, String> map = IMUtils.getTokenMap(getApplicationContext());
        if (map.isEmpty()) {
            return;
        }
        Retrofit.get(URL.getImWebUrl(getApplicationContext()))
                .create(IMWebService.class)
                .getOrganizationList(map, item.type, item.id).enqueue(new OrganizationCallback(item));
    }

    /**
     * An empty keyword changes nothing. The caller trims its text, so input of only spaces also
     * ends here without clearing the tree.
     */
    private synchronized void searchUserTree(String keyword) {
        if (keyword.length() == 0) return;
        mSearch = true;
        mAdapter.clear();
        // The spinner is hidden again in OrganizationSearchCallback, on both success and failure.
        iv_progress.setVisibility(View.VISIBLE);
        if (iv_progress.getBackground() instanceof AnimationDrawable) {
            ((AnimationDrawable) iv_progress.getBackground()).start();
        }
        HashMap<String, String> map = IMUtils.getTokenMap(getApplicationContext());
        if (map.isEmpty()) {
            return;
        }
        Retrofit.get(URL.getImWebUrl(getApplicationContext()))
                .create(IMWebService.class)
                .searchOrganizationList(map, keyword).enqueue(new OrganizationSearchCallback());
    }

    /**
     * Holds picked users in the order they were added, for the horizontal strip and the result
     * arrays.
     */
    private static class CheckedUserAdapter extends ImBaseAdapter<CheckedUserAdapter.ViewHolder> {
        private final WeakReference<Context> mContext;
        private final LayoutInflater inflater;
        private final ArrayList<CheckedUserItem> mCheckedList;

        public CheckedUserAdapter(Context context) {
            mContext = new WeakReference<>(context);
            inflater = LayoutInflater.from(context);
            mCheckedList = new ArrayList<>();
        }

        /**
         * Appends without checking for duplicates; onItemClick only calls it right after onChecked
         * has added the id.
         */
        public synchronized void setDataChanged(long userId, CharSequence name, int gender) {
            // 3 selects the male default avatar
            int defRes = 3 == gender ? R.drawable.icon_im_h_m : R.drawable.icon_im_h_f;
            CheckedUserItem item = new CheckedUserItem();
            item.mAvatar = createAvatarBitmap(mContext.get(), userId, defRes, false);
            item.id = userId;
            item.name = name;
            mCheckedList.add(item);
            notifyDataSetChanged();
        }

        /**
         * Removes the first entry with this id; an unknown id leaves the list unchanged but still
         * refreshes the view.
         */
        public synchronized void removeDataChanged(long userId) {
            CheckedUserItem item = null;
            for (CheckedUserItem checked : mCheckedList) {
                if (checked.id == userId) {
                    item = checked;
                    break;
                }
            }
            if (null != item) {
                mCheckedList.remove(item);
            }
            notifyDataSetChanged();
        }

        @Override
        public CheckedUserItem getItem(int position) {
            return mCheckedList.get(position);
        }

        @Override
        public int getCount() {
            return mCheckedList.size();
        }

        public long[] getUserIdArray() {
            final int length = getCount();
            long[] ids = new long[length];
            for (int i = 0; i < length; i++) {
                ids[i] = getItem(i).id;
            }
            return ids;
        }

        public String[] getUserNameArray() {
            final int length = getCount();
            String[] names = new String[length];
            for (int i = 0; i < length; i++) {
                // Each stored name must be a String, not another CharSequence, or this cast throws
                // ClassCastException.
                names[i] = (String) getItem(i).name;
            }
            return names;
        }

        @Override
        public ViewHolder onCreateView(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.layout_im_contact_item_checked, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindView(ViewHolder holder, int position) {
            CheckedUserItem item = getItem(position);
            // Anything other than a normal status shows the default drawable. The bitmap is
            // cleared first so a recycled view does not keep an old picture, and a fresh avatar
            // request starts only for an invalid status.
            if (isNormalAvatar(item.mAvatar.mStatus)) {
                holder.iv_icon.setImageBitmap(item.mAvatar.mBitmap);
            } else {
                holder.iv_icon.setImageBitmap(null);
                holder.iv_icon.setImageResource(item.mAvatar.mDefault);
                if (isInvalidAvatar(item.mAvatar.mStatus)) {
                    requestAvatar(mContext.get(), false, item.id);
                }
            }
            holder.tv_name.setText(item.name);
        }

        public static class CheckedUserItem {
            public AvatarBitmap mAvatar;
            public long id;
            public CharSequence name;
        }

        public static class ViewHolder extends RecyclerView.ViewHolder {
            private final ImageView iv_icon;
            private final TextView tv_name;

            ViewHolder(View itemView) {
                super(itemView);
                iv_icon = itemView.findViewById(R.id.iv_icon);
                tv_name = itemView.findViewById(R.id.tv_name);
            }
        }
    }

    /**
     * Holds the tree as one flat list where each node's children follow it directly. Rows are
     * linked by parentId, and level sets the indent.
     */
    private static class UserTreeAdapter extends ImBaseAdapter<UserTreeAdapter.ViewHolder> {
        private final ArrayList<Item> mItems;
        /**
         * Flattened copy of the whole last search tree, used to expand nodes without a request;
         * emptied by initialize.
         */
        private final ArrayList<Item> mSearchResult;
        /**
         * Ids of online users, read when the root list loads.
         */
        private final ArrayList<Long> mOnLineList;
        /**
         * Checked user ids, seeded with the owner id; drives each row's checkbox state.
         */
        private final ArrayList<Long> mCheckedList;
        private final boolean mEditModel;
        private final WeakReference<Context> mContext;
        private final LayoutInflater inflater;
        /**
         * Mirrors mItems.size() after every change and is what getCount reports.
         */
        private int count;

        public UserTreeAdapter(Context context, boolean editModel, long userId) {
            mContext = new WeakReference<>(context);
            mEditModel = editModel;
            inflater = LayoutInflater.from(context);
            mItems = new ArrayList<>();
            mSearchResult = new ArrayList<>();
            mOnLineList = new ArrayList<>();
            mCheckedList = new ArrayList<>();
            mCheckedList.add(userId);
            count = 0;
        }

        public synchronized void setResult(ArrayList<Item> list) {
            mItems.clear();
            mItems.addAll(list);
            count = mItems.size();
            notifyDataSetChanged();
        }

        /**
         * Finds the parent by both level and id, then inserts the children right after it. For
         * example, rows [A, B] with A expanded to [a1, a2] become [A, a1, a2, B]. If the parent
         * row is gone, for example because the list was reset before the response arrived, nothing
         * is inserted.
         */
        public synchronized void addResult(Item parent, ArrayList<Item> list) {
            int index = -1;
            for (int i = 0; i < count; i++) {
                Item item = getItem(i);
                if (item.level == parent.level && item.id == parent.id) {
                    index = i;
                    break;
                }
            }
            if (-1 == index) {
                return;
            }
            mItems.addAll(index + 1, list);
            count = mItems.size();
            notifyDataSetChanged();
        }

        /**
         * Collects all descendants, not just direct children, and removes them; the parent row
         * stays. Item does not override equals, so removal matches these exact instances.
         */
        public synchronized void remove(Item item) {
            ArrayList<Item> list = new ArrayList<>();
            loadSubList(item, mItems, list);
            if (list.isEmpty()) {
                return;
            }
            mItems.removeAll(list);
            count = mItems.size();
            notifyDataSetChanged();
        }

        public synchronized void clear() {
            mItems.clear();
            count = 0;
            notifyDataSetChanged();
        }

        public synchronized boolean isEditModel() {
            return mEditModel;
        }

        /**
         * Flips the expanded flag and swaps the group icon between expanded and collapsed, then
         * returns the new state.
         */
        public synchronized boolean onClick(int position) {
            Item item = getItem(position);
            if (item.expanded) {
                item.expanded = false;
                item.mAvatar.mDefault = R.drawable.icon_group_un_expanded;
                mItems.set(position, item);
                notifyItemChanged(position);
                return false;
            } else {
                item.expanded = true;
                item.mAvatar.mDefault = R.drawable.icon_group_expanded;
                mItems.set(position, item);
                notifyItemChanged(position);
                return true;
            }
        }

        public synchronized boolean onChecked(int position) {
            Item item = getItem(position);
            // The long id is boxed to a Long here and in remove, so remove(Object) removes by
            // value rather than by index.
            if (mCheckedList.contains(item.id)) {
                mCheckedList.remove(item.id);
                notifyItemChanged(position);
                return false;
            } else {
                mCheckedList.add(item.id);
                notifyItemChanged(position);
                return true;
            }
        }

        /**
         * Root nodes are built collapsed, with parentId -1. Clearing mSearchResult makes later
         * expansions go to the server.
         */
        public synchronized void initialize(ArrayList<OrganizationInfo> list, ArrayList<Long> onLineList) {
            ArrayList<Item> items = new ArrayList<>();
            for (OrganizationInfo info : list) {
                items.add(make(0, -1, info, false));
            }
            setResult(items);
            mOnLineList.clear();
            mOnLineList.addAll(onLineList);
            mSearchResult.clear();
        }

        /**
         * Flattens the nested result depth-first with every node marked expanded, so the whole
         * match tree shows at once. The same list is kept for later re-expansion.
         */
        public synchronized void setSearchResult(ArrayList<OrganizationInfo> list) {
            final ArrayList<Item> items = new ArrayList<>();
            for (OrganizationInfo info : list) {
                make(items, 0, -1, info);
            }
            mSearchResult.clear();
            mSearchResult.addAll(items);
            setResult(items);
        }

        /**
         * Returns direct children only, matched by parentId, as new collapsed Items. Only type 4
         * copies get their icon reset to collapsed; the others keep the icon from the cached tree.
         */
        public synchronized ArrayList<Item> getSearchChildList(Item parent) {
            final ArrayList<Item> items = new ArrayList<>();
            for (Item item : mSearchResult) {
                if (parent.id == item.parentId) {
                    Item copy = new Item();
                    copy.level = item.level;
                    copy.id = item.id;
                    copy.parentId = item.parentId;
                    copy.type = item.type;
                    copy.expanded = false;
                    copy.group = item.group;
                    copy.mAvatar = item.mAvatar;
                    copy.name = item.name;
                    copy.online = item.online;
                    if (item.type == 4) {
                        copy.mAvatar.mDefault = R.drawable.icon_group_un_expanded;
                    }
                    items.add(copy);
                }
            }
            return items;
        }

        /**
         * Matches on parentId alone and recurses into group children. Each child is added after
         * its own descendants, which is enough because the caller only uses the result for
         * removal.
         */
        private synchronized void loadSubList(Item parent, ArrayList<Item> list, ArrayList<Item> result) {
            for (Item item : list) {
                if (item.parentId == parent.id) {
                    if (item.group) {
                        loadSubList(item, list, result);
                    }
                    result.add(item);
                }
            }
        }

        /**
         * Pre-order walk: the node comes first, then each child one level deeper. Children take
         * node.id as parentId, so under a type 5 node they point to the fixed id.
         */
        private synchronized void make(ArrayList<Item> list, int level, long parentId, OrganizationInfo info) {
            Item node = make(level, parentId, info, true);
            list.add(node);
            if (null != info.children) {
                for (OrganizationInfo sub : info.children) {
                    make(list, level + 1, node.id, sub);
                }
            }
        }

        /**
         * Group rows get a local avatar with no bitmap and status DEFAULT, and are always marked
         * online. User avatars are keyed by info.id, not by the possibly remapped item id.
         */
        private synchronized Item make(int level, long parentId, OrganizationInfo info, boolean expanded) {
            Item item = new Item();
            // types 1 and 5 sit at the top level; type 5 uses a fixed id
            item.level = 1 == info.type || 5 == info.type ? 0 : level;
            item.id = 5 == info.type ? 100001L : info.id;
            item.parentId = parentId;
            item.type = info.type;
            item.expanded = expanded;
            item.name = info.name;
            // types 3 and 2 are users, everything else is a group node
            if (3 == info.type || 2 == info.type) {
                int defRes = 3 == info.type ? R.drawable.icon_im_h_m : R.drawable.icon_im_h_f;
                item.mAvatar = createAvatarBitmap(mContext.get(), info.id, defRes, false);
                item.online = mOnLineList.contains(info.id);
                item.group = false;
            } else {
                AvatarBitmap avatar = new AvatarBitmap();
                avatar.mDefault = expanded ? R.drawable.icon_group_expanded : R.drawable.icon_group_un_expanded;
                avatar.mBitmap = null;
                avatar.mStatus = "DEFAULT";
                item.mAvatar = avatar;
                item.online = true;
                item.group = true;
            }
            return item;
        }

        /**
         * Rebuilds the avatar of the first non-group row with this id, keeping its default
         * drawable; later rows with the same id are not refreshed.
         */
        private synchronized void update(long id) {
            for (int i = 0; i < count; i++) {
                Item item = getItem(i);
                if (item.group || item.id != id) {
                    continue;
                }
                item.mAvatar = createAvatarBitmap(mContext.get(), id, item.mAvatar.mDefault, false);
                mItems.set(i, item);
                notifyItemChanged(i);
                break;
            }
        }

        /**
         * Refreshes the matching row whatever the result flag says.
         */
        @Override
        protected void onAvatarResult(boolean result, long id) {
            update(id);
        }

        @Override
        public int getCount() {
            return count;
        }

        @Override
        public Item getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public ViewHolder onCreateView(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.layout_im_contact_item, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindView(ViewHolder holder, int position) {
            Item item = getItem(position);
            // Group rows always draw their expanded or collapsed drawable and never request an
            // avatar.
            if (item.group) {
                holder.iv_icon.setImageResource(item.mAvatar.mDefault);
            } else if (isNormalAvatar(item.mAvatar.mStatus)) {
                holder.iv_icon.setImageBitmap(item.mAvatar.mBitmap);
            } else {
                holder.iv_icon.setImageBitmap(null);
                holder.iv_icon.setImageResource(item.mAvatar.mDefault);
                if (isInvalidAvatar(item.mAvatar.mStatus)) {
                    requestAvatar(mContext.get(), false, item.id);
                }
            }
            holder.tv_name.setText(item.name);
            // Checkboxes appear only for user rows in selection mode, and their state comes from
            // mCheckedList.
            holder.iv_check_box.setVisibility(isEditModel() && !item.group ? View.VISIBLE : View.GONE);
            holder.iv_check_box.setSelected(mCheckedList.contains(item.id));
            // Margins are reset to 0 explicitly, because a recycled holder may still carry a
            // deeper row's indent.
            if (item.level == 0) {
                // first level border
                ViewGroup.MarginLayoutParams layout_content = (ViewGroup.MarginLayoutParams) holder.layout_content.getLayoutParams();
                layout_content.setMargins(0, 0, 0, 0);
                holder.layout_content.setLayoutParams(layout_content);
                ViewGroup.MarginLayoutParams decoration = (ViewGroup.MarginLayoutParams) holder.decoration.getLayoutParams();
                decoration.setMargins(0, 0, 0, 0);
                holder.decoration.setLayoutParams(decoration);
            } else {
                // adjust the border
                int margin = DimensionUtils.sp2px(20, mContext.get()) * (item.level);
                ViewGroup.MarginLayoutParams layout_content = (ViewGroup.MarginLayoutParams) holder.layout_content.getLayoutParams();
                layout_content.setMargins(margin, 0, 0, 0);
                holder.layout_content.setLayoutParams(layout_content);
                ViewGroup.MarginLayoutParams decoration = (ViewGroup.MarginLayoutParams) holder.decoration.getLayoutParams();
                decoration.setMargins(margin, 0, 0, 0);
                holder.decoration.setLayoutParams(decoration);
            }
        }

        public static class Item {
            public AvatarBitmap mAvatar;
            public long id;
            public CharSequence name;
            public int level;
            public int type;
            public boolean expanded;
            public boolean enabled;
            public boolean online;
            public boolean group;
            public long parentId;
        }

        public static class ViewHolder extends RecyclerView.ViewHolder {
            private final LinearLayout layout_content;
            private final ImageView iv_icon;
            private final TextView tv_name;
            private final ImageView iv_check_box;
            private final View decoration;

            ViewHolder(View itemView) {
                super(itemView);
                layout_content = itemView.findViewById(R.id.layout_content);
                iv_icon = itemView.findViewById(R.id.iv_icon);
                tv_name = itemView.findViewById(R.id.tv_name);
                iv_check_box = itemView.findViewById(R.id.iv_check_box);
                decoration = itemView.findViewById(R.id.decoration);
            }
        }
    }

    /**
     * A null mParent means a root load that replaces the tree; otherwise the response holds the
     * children to insert under mParent. It is an inner class so it can reach the activity's views
     * and adapter.
     */
    private class OrganizationCallback extends StringCallback {
        final UserTreeAdapter.Item mParent;

        OrganizationCallback() {
            mParent = null;
        }

        OrganizationCallback(UserTreeAdapter.Item parent) {
            mParent = parent;
        }

        @Override
        protected void onResponse(String response) {
            // Any non-JSON body is handled as a failure.
            if (Json.isNotJson(response)) {
                onFailure();
                return;
            }
            TypeToken<?> type = new TypeToken<ArrayList<OrganizationInfo>>() {
            };
            ArrayList<OrganizationInfo> dataList = (ArrayList<OrganizationInfo>) Json.fromJson(response, type.getType());
            // An empty root list shows the empty message. An empty child list just inserts
            // nothing, and the parent stays marked expanded.
            if (dataList.isEmpty() && null == mParent) {
                onFailure();
                return;
            }
            if (null == mParent) {
                // The online list is read only here, at root load, and stored in the adapter.
                ArrayList<Long> onLineList = IMUtils.getOnLineList(getApplicationContext());
                tv_empty.setVisibility(View.GONE);
                mAdapter.initialize(dataList, onLineList);
            } else {
                // Child rows sit one level below the parent and link back to its id.
                final int level = mParent.level + 1;
                final long parentId = mParent.id;
                ArrayList<UserTreeAdapter.Item> items = new ArrayList<>();
                for (OrganizationInfo info : dataList) {
                    items.add(mAdapter.make(level, parentId, info, false));
                }
                mAdapter.addResult(mParent, items);
            }
        }

        @Override
        protected void onFailure() {
            // A failed child load is silent; only a root failure shows the empty message.
            if (null == mParent) {
                tv_empty.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Hides the spinner first, whatever the outcome.
     */
    private class OrganizationSearchCallback extends StringCallback {

        @Override
        protected void onResponse(String response) {
            iv_progress.setVisibility(View.GONE);
            if (Json.isNotJson(response)) {
                onFailure();
                return;
            }
            TypeToken<?> type = new TypeToken<ArrayList<OrganizationInfo>>() {
            };
            ArrayList<OrganizationInfo> dataList = (ArrayList<OrganizationInfo>) Json.fromJson(response, type.getType());
            // With no matches the tree stays cleared and mSearch stays true, so Back still reloads
            // the full tree.
            if (dataList.isEmpty()) {
                onFailure();
                return;
            }
            tv_empty.setVisibility(View.GONE);
            mAdapter.setSearchResult(dataList);
        }

        @Override
        protected void onFailure() {
            iv_progress.setVisibility(View.GONE);
            tv_empty.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Toggles the delete icon as the text changes and runs the search or reload when the
     * keyboard's search action is pressed.
     */
    private class OnTextChangedListener implements TextWatcher, TextView.OnEditorActionListener {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // The delete icon shows only while the field holds text.
            final int length = txt_search.length();
            iv_search_del.setVisibility(length == 0 ? View.GONE : View.VISIBLE);
        }

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Only the search action is handled. An empty field leaves search mode and reloads the
            // root tree; otherwise the trimmed text becomes the keyword.
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                if (txt_search.length() == 0) {
                    initialize();
                } else {
                    String text = txt_search.getText().toString().trim();
                    searchUserTree(text);
                }
                // The action is consumed so nothing else handles the search key.
                return true;
            }
            return false;
        }
    }
}
