/*
 * Shows contact groups as an expandable, checkable list inside a fragment. The groups are fetched
 * once when the fragment starts, and a group's accounts are fetched each time it is expanded. A
 * tap on a group row flips its expanded state in the adapter, then either starts the account
 * request or removes the rows under that group. A tap on an account row toggles its checked flag.
 * The host reads the selection through getCheckedList and getCheckedContactGroupList, which scan
 * the adapter's current rows, so collapsed (removed) accounts no longer count as selected.
 */
package com.bradarel.activity.browser;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bradarel.R;
import com.bradarel.activity.AppCompatFragment;
import com.bradarel.app.Preferences;
import com.bradarel.core.http.Json;
import com.bradarel.core.http.api.UserWebService;
import com.bradarel.core.http.retrofit.Retrofit;
import com.bradarel.core.http.retrofit.StringCallback;
import com.bradarel.model.ContactGroupsAccountBiz;
import com.bradarel.model.ContactGroupsBiz;
import com.bradarel.model.biz.UserTreeBizInfo;
import com.bradarel.utils.DimensionUtils;
import com.bradarel.widget.RecyclerViewAdapter;

import java.util.ArrayList;
import java.util.HashMap;

public class UsersContactFragment extends AppCompatFragment implements RecyclerViewAdapter.OnItemListener {
    private RecyclerView mRecyclerView;
    private TextView tv_empty;
    private ImageView iv_progress;
    /**
     * Created in onActivityCreated, so both getters below and every network callback need
     * onActivityCreated to have run first.
     */
    private UsersContactGroupAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_browser_user_contact, container, false);
        mRecyclerView = view.findViewById(R.id.list);
        tv_empty = view.findViewById(R.id.tv_empty);
        iv_progress = view.findViewById(R.id.iv_progress);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The adapter is attached before loadContactGroupList runs, because the response callback
        // writes straight into it.
        iv_progress.setVisibility(View.GONE);
        adapter = new UsersContactGroupAdapter(mActivity);
        adapter.setOnItemListener(this);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
        mRecyclerView.setAdapter(adapter);
        loadContactGroupList();
    }

    /**
     * Returns the info of every checked row, groups and accounts alike, in list order.
     */
    public ArrayList<UserTreeBizInfo> getCheckedList() {
        return adapter.getCheckedList();
    }

    public String getCheckedContactGroupList() {
        return adapter.getCheckedContactGroupList();
    }

    private void loadContactGroupList() {
        // If no service can be built, nothing is requested and the list stays as laid out, with no
        // empty or failure state set.
        final UserWebService api = Retrofit.create(Preferences.Connect.code(mActivity), UserWebService.class, mActivity);
        if (api == null) return;

        api.getContactList().enqueue(new StringCallback() {
            @Override
            protected void onResponse(String result) {
                // A malformed or rejected response takes the same path as a network failure, so
                // the empty text is shown.
                if (!Json.check(result)) {onFailure(); return;}

                ContactGroupsBiz biz = Json.fromJson(result, ContactGroupsBiz.class);
                // Only a result of -1 with non-null data is accepted; any other result counts as a
                // failure.
                if (biz.result != -1 || biz.data == null) {onFailure(); return;}

                // The raw groups are stored first so that getCheckedContactGroupList can later map
                // a checked row back to its original group object.
                adapter.setSource(biz.data);
                ArrayList<UsersContactGroupAdapter.Item> items = new ArrayList<>();
                for (ContactGroupsBiz.ContactGroupsInfo info : biz.data) {
                    items.add(adapter.make(info));
                }
                adapter.notifyDataSetChanged(items);
                // A successful response with zero groups also shows the empty text.
                tv_empty.setVisibility(adapter.isEmpty() ? View.VISIBLE : View.GONE);
            }

            @Override
            protected void onFailure() {
                tv_empty.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Fetches the accounts of one group and inserts them as level-1 rows directly below that
     * group's row.
     */
    private void loadContactGroupUserList(final UsersContactGroupAdapter.Item item) {
        final UserWebService api = Retrofit.create(Preferences.Connect.code(mActivity), UserWebService.class, mActivity);
        if (api == null) return;

        api.getContactAccounts(item.info.getSourceId()).enqueue(new StringCallback() {
            @Override
            protected void onResponse(String result) {
                // Bad or rejected responses are dropped silently, leaving the group marked
                // expanded with no children; a second tap collapses it.
                if (!Json.check(result)) return;
                ContactGroupsAccountBiz biz = Json.fromJson(result, ContactGroupsAccountBiz.class);
                if (biz.result != -1 || biz.data == null) return;

                ArrayList<UserTreeBizInfo> items = new ArrayList<>();
                // Any gender value other than 1, including 0 or a missing value, maps to source
                // type 2.
                for (ContactGroupsAccountBiz.ContactGroupsAccountInfo account : biz.data) {
                    // source type 3 = male, 2 = female
                    int sourceType = account.gender == 1 ? 3 : 2;

                    UserTreeBizInfo userInfo = new UserTreeBizInfo();
                    userInfo.setItemId(account.account);
                    userInfo.setItemName(account.accountName);
                    // The parent id is the group's item id (for example "g_c42" for contact 42),
                    // which is what loadChildItems matches when the group is collapsed.
                    userInfo.setParentId(item.id);
                    userInfo.setServerId(0);
                    userInfo.setServerSourceId(account.accountId);
                    userInfo.setSourceId(account.accountId);
                    userInfo.setSourceType(sourceType);
                    items.add(userInfo);
                }

                ArrayList<UsersContactGroupAdapter.Item> adapterItems = new ArrayList<>();
                for (UserTreeBizInfo info : items) {
                    // Accounts become non-group rows at level 1, so they are indented one step and
                    // a tap toggles their checked flag.
                    adapterItems.add(adapter.make(info, false, 1));
                }
                // Each expansion refetches and reinserts, so the rows exist only while the group
                // is open.
                adapter.notifyDataSetChanged(adapterItems, item);
            }

            @Override
            protected void onFailure() {

            }
        });
    }

    @Override
    public void onItemClick(View v, int position) {
        UsersContactGroupAdapter.Item item = adapter.getItem(position);
        // onClick flips the expanded flag first and returns the new state: true means the group
        // just opened and needs its accounts, false means its children must be removed.
        if (item.group) {
            if (adapter.onClick(position)) {
                loadContactGroupUserList(item);
            } else {
                adapter.notifyDataRemoveChanged(item);
            }
        } else {
            adapter.checked(position);
        }
    }

    @Override
    public boolean onItemLongClick(View view, int position) {
        // Returning true consumes the long press so that it does nothing.
        return true;
    }

    @Override
    public void onReceive(Context context, Intent intent, String action) {

    }

    /**
     * Keeps the visible rows as a flat list in which children follow their group. count is kept
     * equal to data.size() after each change in length and is what getCount reports.
     */
    private static class UsersContactGroupAdapter extends RecyclerViewAdapter<UsersContactGroupAdapter.ViewHolder> {
        private final Context mContext;
        private final LayoutInflater inflater;
        private final ArrayList<Item> data;
        /**
         * Maps contactId to the group as received, for the JSON export. It is filled by setSource
         * and never cleared, and a repeated contactId keeps the later entry.
         */
        private final HashMap<Long, ContactGroupsBiz.ContactGroupsInfo> mSource;
        private int count;

        UsersContactGroupAdapter(Context context) {
            mContext = context;
            inflater = LayoutInflater.from(context);
            mSource = new HashMap<>();
            data = new ArrayList<>();
            count = 0;
        }

        /**
         * Replaces all rows, which also drops any expanded children and check states.
         */
        public void notifyDataSetChanged(ArrayList<Item> items) {
            this.data.clear();
            this.data.addAll(items);
            this.count = data.size();
            notifyDataSetChanged();
        }

        public void notifyDataSetChanged(ArrayList<Item> items, Item item) {
            // The anchor is found by both level and id, so a row at another depth that shares the
            // id cannot be chosen.
            int pos = -1;
            for (int i = 0, size = data.size(); i < size;  i++) {
                Item row = data.get(i);
                if (row.level == item.level && row.id.equals(item.id)) {
                    pos = i; break;
                }
            }
            // If the group row is gone, for example the list was reloaded before the response
            // arrived, the fetched accounts are discarded.
            if (pos == -1) return;

            this.data.addAll(pos + 1, items);
            this.count = data.size();
            notifyDataSetChanged();
        }

        public void notifyDataRemoveChanged(Item item) {
            ArrayList<Item> source = new ArrayList<>();
            // Collects every descendant of the group, and removeAll then drops those exact
            // objects, because Item does not override equals.
            loadChildItems(item, data, source);
            this.data.removeAll(source);
            this.count = data.size();
            notifyDataSetChanged();
        }

        public void checked(int position) {
            Item item = getItem(position);
            // Only the flag on the existing row object changes; the list length and count stay the
            // same.
            item.checked = !item.checked;
            data.set(position, item);
            notifyDataSetChanged();
        }

        public boolean onClick(int position) {
            Item item = getItem(position);
            if (item.expanded) {
                item.expanded = false;
                item.icon = R.drawable.icon_group_un_expanded;
                data.set(position, item);
                notifyItemChanged(position);
                return false;
            } else {
                item.expanded = true;
                item.icon = R.drawable.icon_group_expanded;
                data.set(position, item);
                notifyItemChanged(position);
                return true;
            }
        }

        public synchronized void setSource(ArrayList<ContactGroupsBiz.ContactGroupsInfo> source) {
            for (ContactGroupsBiz.ContactGroupsInfo info : source) {
                // Keys are contactId values, matching the source id that make(info) gives to each
                // group row.
                mSource.put(info.contactId, info);
            }
        }

        public synchronized Item make(ContactGroupsBiz.ContactGroupsInfo info) {
            // A prefix is added to the contact id to form the row id, e.g. contact 42 becomes
            // "g_c42"; account rows then use this string as their parent id.
            String itemId = "g_c" + info.contactId;

            UserTreeBizInfo userInfo = new UserTreeBizInfo();
            userInfo.setItemId(itemId);
            userInfo.setItemName(info.contactName);
            // An empty parent id marks a top-level row; loadChildItems never matches it, because
            // group ids always begin with the prefix.
            userInfo.setParentId("");
            userInfo.setServerId(0);
            userInfo.setServerSourceId(info.creatorId);
            userInfo.setSourceId((int) info.contactId);
            // source type 8 = contact group
            userInfo.setSourceType(8);

            // Groups enter at level 0, collapsed and unchecked.
            return make(userInfo, true, 0);
        }

        public synchronized Item make(UserTreeBizInfo info, boolean group, int level) {
            Item item = new Item();
            item.level = level;
            item.id = info.getItemId();
            item.parentId = info.getParentId();
            item.group = group;
            item.expanded = false;
            item.checked = false;
            item.enabled = true;
            // Groups always show the collapsed-group icon; other rows get an avatar chosen from
            // the source type and the account type.
            item.icon = group ? R.drawable.icon_group_un_expanded :
                    getAccountAvatar(info.getSourceType(), info.getAccountType());
            item.itemName = info.getItemName();
            item.info = info;
            // The description is always null here, so onBindView hides it and never attaches the
            // pre-draw listener for these rows.
            item.description = null;
            return item;
        }

        public ArrayList<UserTreeBizInfo> getCheckedList() {
            ArrayList<UserTreeBizInfo> source = new ArrayList<>();
            for (int i = 0, count = data.size(); i < count; i++) {
                Item item = data.get(i);
                if (item.checked) source.add(item.info);
            }
            return source;
        }

        public String getCheckedContactGroupList() {
            ArrayList<ContactGroupsBiz.ContactGroupsInfo> infos = new ArrayList<>();
            for (Item item : data) {
                int sourceType = item.info.getSourceType();
                long sourceId = item.info.getSourceId();
                // Only checked rows with source type 8 (groups) are exported; account rows carry 2
                // or 3 and are skipped. With nothing checked, an empty list is serialized.
                if (item.checked && (sourceType == 8)) {
                    ContactGroupsBiz.ContactGroupsInfo info = mSource.get(sourceId);
                    if (info != null) infos.add(info);
                }
            }

            return Json.toJson(infos);
        }

        private void loadChildItems(Item root, ArrayList<Item> source, ArrayList<Item> target) {
            for (Item item : source) {
                // Walks the flat list and matches on parent id; nested groups are searched
                // recursively, and each one is added after its own children.
                if (item.parentId.equals(root.id)) {
                    if (item.group) {
                        loadChildItems(item, source, target);
                    }
                    target.add(item);
                }
            }
        }

        @Override public Item getItem(int position) {return data.get(position);}
        @Override public int getCount() {return count;}

        @Override
        public ViewHolder onCreateView(ViewGroup parent, int type) {
            View view = inflater.inflate(R.layout.layout_browser_user_item, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindView(final ViewHolder holder, int position) {
            Item item = getItem(position);
            // A zero icon clears the image, so a recycled holder does not keep the previous row's
            // picture.
            if (item.icon != 0) {
                holder.iv_icon.setImageResource(item.icon);
            } else {
                holder.iv_icon.setImageDrawable(null);
            }

            holder.tv_name.setText(item.itemName);
            holder.tv_description.setText(item.description);
            holder.tv_description.setVisibility(item.description != null ? View.VISIBLE : View.GONE);

            holder.iv_selected.setSelected(item.checked);
            // The position is stored on the checkbox at each bind, so a recycled holder's click
            // handler reads the row it now shows.
            holder.iv_selected.setTag(position);
            holder.iv_selected.setOnClickListener(OnCheckBoxListener);
            holder.iv_selected.setVisibility(item.enabled ? View.VISIBLE : View.GONE);

            // Top-level rows get a fixed 5dp content inset and a full-width divider.
            if (item.level == 0) {
                ViewGroup.MarginLayoutParams contentParams = (ViewGroup.MarginLayoutParams)holder.layout_content.getLayoutParams();
                contentParams.setMargins(DimensionUtils.dp2px(5, mContext), 0, 0, 0);
                holder.layout_content.setLayoutParams(contentParams);

                ViewGroup.MarginLayoutParams lineParams = (ViewGroup.MarginLayoutParams)holder.line.getLayoutParams();
                lineParams.setMargins(0, 0, 0, 0);
                holder.line.setLayoutParams(lineParams);
            } else {
                // Deeper rows indent both content and divider by 22dp per level, so a level-1
                // account sits 22dp in.
                final int offsetPixels = DimensionUtils.dp2px(22, mContext) * item.level;
                ViewGroup.MarginLayoutParams contentParams = (ViewGroup.MarginLayoutParams)holder.layout_content.getLayoutParams();
                contentParams.setMargins(offsetPixels, 0, 0, 0);
                holder.layout_content.setLayoutParams(contentParams);

                ViewGroup.MarginLayoutParams lineParams = (ViewGroup.MarginLayoutParams)holder.line.getLayoutParams();
                lineParams.setMargins(offsetPixels, 0, 0, 0);
                holder.line.setLayoutParams(lineParams);
            }

            // The width fix-up is needed only when a description is shown beside the name.
            if (holder.tv_description.getVisibility() == View.VISIBLE) {
                holder.layout_content_name.getViewTreeObserver().addOnPreDrawListener(new OnPreDrawListener(holder));
            }
        }

        // accountType: 3 = male, 2 = female; rights: 1 = manager, 2 = document, 4 = account
        private int getAccountAvatar(int accountType, int rights) {
            // An account type of 3 picks the male set and 2 the female set, with the variant
            // chosen by rights; for example type 3 with rights 4 gives the male account icon. Any
            // other type falls back to the plain female icon.
            if (accountType == 3) {
                return rights == 1 ? R.drawable.icon_male_manager_52 :
                        rights == 2 ? R.drawable.icon_male_document_52 :
                                rights == 4 ? R.drawable.icon_male_account_52 :
                                        R.drawable.icon_male_52;
            } else if (accountType == 2) {
                return rights == 1 ? R.drawable.icon_female_manager_52 :
                        rights == 2 ? R.drawable.icon_female_document_52 :
                                rights == 4 ? R.drawable.icon_female_account_52 :
                                        R.drawable.icon_female_52;
            }
            return R.drawable.icon_female_52;
        }

        public static class Item {
            public String id, parentId, itemName, description;
            public int level, icon;
            public boolean group, checked, enabled;
            /**
             * Package-private, unlike the other flags; it is read and written only by onClick.
             */
            boolean expanded;
            public UserTreeBizInfo info;
        }

        /**
         * 列表复用ViewHolder类
         */
        static class ViewHolder extends RecyclerView.ViewHolder {
            LinearLayout layout_content, layout_content_name;
            ImageView iv_icon;
            TextView tv_name;
            TextView tv_description;
            ImageView iv_selected;
            View line;

            ViewHolder(View view) {
                super(view);
                layout_content = view.findViewById(R.id.layout_content);
                iv_icon = view.findViewById(R.id.iv_head);
                layout_content_name = view.findViewById(R.id.layout_content_name);
                tv_name = view.findViewById(R.id.tv_name);
                tv_description = view.findViewById(R.id.tv_description);
                iv_selected = view.findViewById(R.id.iv_selected);
                line = view.findViewById(R.id.line);
            }
        }

        /**
         * Limits the name's width once the row has been measured, so that the name and the
         * description fit on one line together.
         */
        static class OnPreDrawListener implements ViewTreeObserver.OnPreDrawListener {
            ViewHolder holder;
            OnPreDrawListener(ViewHolder holder) {this.holder = holder;}

            @Override
            public boolean onPreDraw() {
                // The listener removes itself first, so it runs for only one draw pass per bind.
                holder.layout_content_name.getViewTreeObserver().removeOnPreDrawListener(this);
                int containerWidth = holder.layout_content_name.getMeasuredWidth();
                int textViewWidth = holder.tv_name.getMeasuredWidth();

                String text = String.valueOf(holder.tv_description.getText());
                int textWidth = (int) holder.tv_description.getPaint().measureText(text);

                int text_leftMargin = ((LinearLayout.LayoutParams)holder.tv_description.getLayoutParams()).getMarginStart();
                // The gap reserved is one and a half times the description's start margin; a
                // margin of 8px reserves 12px.
                int padding = text_leftMargin + (text_leftMargin / 2);
                if (textViewWidth + textWidth + padding >= containerWidth) {
                    // With a container of 300px, a description of 100px and 12px of padding, the
                    // name is capped at 188px.
                    holder.tv_name.setMaxWidth(containerWidth - textWidth - padding);
                }
                // Returning false cancels this draw pass, so the row is drawn on the next pass
                // with the capped width.
                return false;
            }
        }

        final View.OnClickListener OnCheckBoxListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag is the adapter position stored during binding.
                int i = (int) v.getTag();
                Item item = getItem(i);
                // Disabled rows hide the checkbox and also ignore taps on it.
                if (item.enabled) {
                    checked(i);
                }
            }
        };
    }

}
