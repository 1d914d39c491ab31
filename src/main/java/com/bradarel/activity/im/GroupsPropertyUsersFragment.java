/*
 * Shows the members of a chat group as a list, loaded from the IM web service for the group id
 * that the host activity's callback supplies. When the member response arrives, the online members
 * are counted against the locally known online ids and reported back through onRefreshTab1.
 * Meanwhile the adapter builds and sorts the rows on a worker thread and posts them back to the
 * thread that created it. Rows are ordered admins first, then online members, then offline ones,
 * and each block is sorted by name with a Chinese-locale collator. Tapping another member's row
 * asks the server whether chat is allowed and, if so, opens a one-to-one chat and finishes the
 * activity.
 */
package com.bradarel.activity.im;

import android.content.Context;
import android.content.Intent;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bradarel.R;
import com.bradarel.activity.AppCompatFragment;
import com.bradarel.activity.utils.IMUtils;
import com.bradarel.core.http.Json;
import com.bradarel.core.http.URL;
import com.bradarel.core.http.api.IMWebService;
import com.bradarel.core.http.retrofit.Retrofit;
import com.bradarel.core.http.retrofit.StringCallback;
import com.bradarel.model.im.GroupInfo;
import com.bradarel.model.im.UserInfo;
import com.bradarel.utils.DimensionUtils;
import com.bradarel.widget.RecyclerViewAdapter;
import com.bradarel.widget.RecyclerViewDecoration;
import com.bradarel.widget.RefreshLayout;
import com.google.gson.reflect.TypeToken;

import java.lang.ref.WeakReference;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

public class GroupsPropertyUsersFragment extends AppCompatFragment implements RecyclerViewAdapter.OnItemListener {
    private RefreshLayout mRefreshLayout;
    private RecyclerView mRecyclerView;

    private GroupUsersAdapter mAdapter;
    /**
     * Set only when the host activity implements GroupsPropertyCallback. The member callback uses
     * it without a null check, which holds only because no request is sent unless it was set.
     */
    private GroupsPropertyCallback mCallback;
    
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_list, container, false);
        mRefreshLayout = view.findViewById(R.id.refresh);
        mRecyclerView = view.findViewById(R.id.list);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        mRecyclerView.addItemDecoration(new RecyclerViewDecoration(mRecyclerView, DimensionUtils.color(mActivity, R.color.color_ffe4e4e4), 0.5f));
        // Pull-to-refresh is switched off, so the member list is fetched once, when the activity
        // is created.
        mRefreshLayout.setEnabled(false);

        mAdapter = new GroupUsersAdapter(mActivity);
        mAdapter.setOnItemListener(this);
        mRecyclerView.setAdapter(mAdapter);

        // Without this callback there is no group id, so no request is sent and the list stays
        // empty.
        if (mActivity instanceof GroupsPropertyCallback) {
            mCallback = (GroupsPropertyCallback) mActivity;
            initialize(mCallback.getGroupId());
        }
    }

    @Override
    public void onItemClick(View view, int position) {
        GroupUsersAdapter.Item item = mAdapter.getItem(position);
        long userId = item.member.id;
        String username = item.mName;
        // mUserId is the signed-in user's id (0 when none is stored), copied into every row, so a
        // tap on the user's own row does nothing.
        if (userId == item.mUserId) {
            return;
        }
        initializeMemberStatus(userId, username);
    }

    @Override
    public boolean onItemLongClick(View view, int position) {
        // Returning true consumes long presses without any other effect.
        return true;
    }

    /**
     * The token map is sent with the request. The reply is handled by OnGroupMembersCallback,
     * which feeds both the adapter and the tab counts.
     */
    private void initialize(long groupId) {
        HashMap<String, String> token = IMUtils.getTokenMap(mActivity);
        Retrofit.get(URL.getImWebUrl(mActivity)).create(IMWebService.class)
                .getGroupMembers(token, groupId).enqueue(new OnGroupMembersCallback());
    }

    /**
     * The username is not used in the request; it rides along in the callback so it can be passed
     * to the chat screen as data_name.
     */
    private void initializeMemberStatus(long userId, String username) {
        HashMap<String, String> token = IMUtils.getTokenMap(mActivity);
        Retrofit.get(URL.getImWebUrl(mActivity)).create(IMWebService.class)
                .getGroupMemberStatus(token, userId).enqueue(new OnGroupMembersStatusCallback(userId, username));
    }

    private final class OnGroupMembersCallback extends StringCallback {

        @Override
        protected void onResponse(String json) {
            // Non-JSON bodies go to onFailure, which is empty, so the list and the tab counts keep
            // their previous values.
            if (Json.isNotJson(json)) {
                onFailure();
                return;
            }

            ArrayList<GroupInfo.Members> member = Json.fromJson(json, new TypeToken<ArrayList<GroupInfo.Members>>() {}.getType());
            ArrayList<Long> onLine = IMUtils.getOnLineList(mActivity);
            UserInfo user = IMUtils.getOwnerUserInfo(mActivity);

            // An empty group reports 0 online of 0 and returns before touching the adapter, so
            // rows from any earlier result are not replaced.
            if (member.isEmpty()) {
                mCallback.onRefreshTab1(0, 0);
                return;
            }

            // 计算上线人数。
            AtomicInteger count = new AtomicInteger();
            // For example, with 5 members of whom ids 2 and 4 appear in the online list, the tab
            // gets onRefreshTab1(2, 5).
            for (GroupInfo.Members item : member) {
                if (onLine.contains(item.id)) {
                    count.incrementAndGet();
                }
            }
            // Row building is asynchronous, so the tab counts are reported before the list
            // actually shows the rows.
            mAdapter.makeFromBackground(member, onLine, user != null ? user.id : 0);
            mCallback.onRefreshTab1(count.get(), member.size());
        }

        @Override
        protected void onFailure() {
        }
    }

    /**
     * Carries the tapped member's id and name so that the chat screen can be opened when the
     * status reply arrives.
     */
    private final class OnGroupMembersStatusCallback extends StringCallback {
        private final String talkName;
        private final long userId;

        OnGroupMembersStatusCallback(long userId, String username) {
            this.userId = userId;
            talkName = username;
        }

        @Override
        protected void onResponse(String json) {
            if (Json.isNotJson(json)) {
                onFailure();
                return;
            }
            GroupInfo.Status status = Json.fromJson(json, GroupInfo.Status.class);
            // Navigation happens only when the server allows chat; otherwise the tap has no
            // visible effect. data_group false marks a one-to-one chat, and finishing the activity
            // keeps this screen off the back stack.
            if (status.chat) {
                Intent intent = new Intent(mActivity, ChatActivity.class);
                intent.putExtra("data_name", talkName);
                intent.putExtra("data_target", userId);
                intent.putExtra("data_group", false);
                startActivity(intent);
                mActivity.finish();
            }
        }

        @Override
        protected void onFailure() {
        }
    }

    @Override
    public void onReceive(Context context, Intent intent, String action) {

    }

    /**
     * Keeps its own list plus a separate count, and also serves as the receiver of finished avatar
     * downloads through onAvatarResult.
     */
    private static class GroupUsersAdapter extends ImBaseAdapter<GroupUsersAdapter.ViewHolder> {
        private final LayoutInflater inflater;
        private final ColorMatrix mGrayMatrix;
        /**
         * The context is held weakly so the adapter does not keep the activity alive. Avatar
         * loading and downloads read it through get().
         */
        WeakReference<Context> mContext;
        ArrayList<Item> data;
        /**
         * Bound to the looper of the constructing thread (the main thread here, since the adapter
         * is built in onActivityCreated). It delivers rows built by Make.
         */
        Handler mHandler = new Handler(Looper.myLooper());
        /**
         * Mirrors data.size() only after setResult. getCount and getItemPosition rely on it, so
         * the list shows nothing until the first result is posted.
         */
        int count;

        private GroupUsersAdapter(Context context) {
            mContext = new WeakReference<>(context);
            this.inflater = LayoutInflater.from(context);
            this.data = new ArrayList<>();
            count = 0;

            // 创建灰阶矩阵对象
            mGrayMatrix = new ColorMatrix();
            // The grayscale matrix is built once and reused in a new filter for every offline row.
            mGrayMatrix.setSaturation(0);
        }

        /**
         * Each call starts a new thread. If two calls overlap, their results may post in either
         * order, and the last one posted is what stays.
         */
        public void makeFromBackground(ArrayList<GroupInfo.Members> group, ArrayList<Long> onLine, long userId) {
            new Thread(new Make(group, onLine, userId)).start();
        }

        private ArrayList<Item> make(ArrayList<GroupInfo.Members> group, ArrayList<Long> onLine, long userId) {
            ArrayList<Item> data = new ArrayList<>();

            for (GroupInfo.Members item : group) {
                Item userItem = new Item();
                // Gender 1 picks one placeholder and any other value picks the other. The
                // placeholder's intrinsic size also sets the size of the rounded avatar.
                int drawable = item.gender == 1 ? R.drawable.icon_im_h_m_72 : R.drawable.icon_im_h_f_72;
                // This reads and decodes the cached avatar file, which is why make runs on the
                // worker thread.
                userItem.mAvatar = createAvatarBitmap(mContext.get(), item.id, drawable, false);
                userItem.mName = item.name != null ? item.name : "";
                userItem.mFounder = "ADMIN".equals(item.role);
                userItem.online = onLine.contains(item.id);
                userItem.mUserId = userId;
                userItem.member = item;
                data.add(userItem);
            }
            return data;
        }

        /**
         * Runs on the handler's thread. It swaps the contents and updates count together before
         * notifying, so bound positions always index valid rows.
         */
        private void setResult(ArrayList<Item> data) {
            this.data.clear();
            this.data.addAll(data);
            count = this.data.size();
            notifyDataSetChanged();
        }

        @Override
        public Item getItem(int position) {
            return data.get(position);
        }

        @Override
        public int getCount() {
            return count;
        }

        @NonNull
        @Override
        public ViewHolder onCreateView(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.layout_im_chat_group_item, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindView(ViewHolder holder, int position) {
            Item item = getItem(position);

            // Only NORMAL shows the decoded bitmap. UNKNOWN and EXPIRED show the placeholder and
            // start a download. DEFAULT shows the placeholder without downloading again.
            if (isNormalAvatar(item.mAvatar.mStatus)) {
                holder.iv_icon.setImageBitmap(item.mAvatar.mBitmap);
            } else {
                // Clearing the bitmap first matters because holders are recycled and could still
                // show another member's photo.
                holder.iv_icon.setImageBitmap(null);
                holder.iv_icon.setImageResource(item.mAvatar.mDefault);
                if (isInvalidAvatar(item.mAvatar.mStatus)) {
                    requestAvatar(mContext.get(), false, item.member.id);
                }
            }

            if (item.online) {
                // The filter has to be cleared explicitly, because a recycled holder may still
                // carry the gray filter from an offline row.
                holder.iv_icon.setColorFilter(null);
            } else {
                // 根据矩阵改变ImageView颜色。
                holder.iv_icon.setColorFilter(new ColorMatrixColorFilter(mGrayMatrix));
            }
            holder.iv_founder.setVisibility(item.mFounder ? View.VISIBLE : View.GONE);
            holder.tv_name.setText(item.mName);
        }

        /**
         * Called after an avatar download. It rebuilds that row's avatar from the refreshed file,
         * keeping the row's placeholder, and redraws only that position.
         */
        private synchronized void update(long userId) {
            int position = getItemPosition(userId);
            if (position == -1) {
                return;
            }
            Item item = getItem(position);
            item.mAvatar = createAvatarBitmap(mContext.get(), userId, item.mAvatar.mDefault, false);
            data.set(position, item);
            notifyItemChanged(position);
        }

        private int getItemPosition(long userId) {
            // Scans only the first count entries and returns the first row whose member id
            // matches, or -1 when no row matches.
            for (int i = 0; i < count; i++) {
                Item item = data.get(i);
                if (item.member.id == userId)
                    return i;
            }
            return -1;
        }

        @Override
        protected void onAvatarResult(boolean group, long id) {
            update(id);
        }

        /**
         * One list row: the display name (never null), the signed-in user's id, the admin flag,
         * the avatar, the raw member and the online flag.
         */
        public final static class Item {
            public String mName;
            public long mUserId;
            public boolean mFounder;
            public AvatarBitmap mAvatar;
            public GroupInfo.Members member;
            public boolean online;
        }

        private final class Make implements Runnable {
            private final ArrayList<GroupInfo.Members> mMembers;
            private final ArrayList<Long> mOnLine;
            private final long mUserId;

            private Make(ArrayList<GroupInfo.Members> mMembers, ArrayList<Long> mOnLine, long mUserId) {
                this.mMembers = mMembers;
                this.mOnLine = mOnLine;
                this.mUserId = mUserId;
            }

            @Override
            public void run() {
                // A null member list ends the task without posting, so the adapter keeps its
                // current rows.
                if (mMembers == null) {
                    return;
                }
                ArrayList<GroupInfo.Members> admin = new ArrayList<>();
                ArrayList<GroupInfo.Members> online = new ArrayList<>();
                ArrayList<GroupInfo.Members> member = new ArrayList<>();

                for (GroupInfo.Members item : mMembers) {
                    // 过滤成员为群主。
                    if ("ADMIN".equals(item.role)) {
                        admin.add(item);
                    } else {
                        if (mOnLine.contains(item.id)) {
                            online.add(item);
                        } else {
                            member.add(item);
                        }
                    }
                }
                ArrayList<Item> adminItems = make(admin, mOnLine, mUserId);
                ArrayList<Item> onlineItems = make(online, mOnLine, mUserId);
                ArrayList<Item> memberItems = make(member, mOnLine, mUserId);

                // Each block is sorted on its own, so the admin/online/offline block order is kept
                // whatever the names are.
                Collections.sort(adminItems, new StringComparator());    // 按照中文排序。
                Collections.sort(onlineItems, new StringComparator());    // 按照中文排序。
                Collections.sort(memberItems, new StringComparator());    // 按照中文排序。

                // For example, admins [Wei], online [Zhao, An] and offline [Li] end up as Wei, An,
                // Zhao, Li.
                ArrayList<Item> data = new ArrayList<>();
                data.addAll(adminItems);
                data.addAll(onlineItems);
                data.addAll(memberItems);

                // Adapter state is changed only on the handler's thread, never on this worker
                // thread.
                mHandler.post(() -> setResult(data));
            }
        }

        private static final class ViewHolder extends RecyclerView.ViewHolder {
            private final ImageView iv_icon;
            private final TextView tv_name;
            private final ImageView iv_founder;

            ViewHolder(View view) {
                super(view);
                iv_icon = view.findViewById(R.id.iv_icon);
                iv_founder = view.findViewById(R.id.iv_founder);
                tv_name = view.findViewById(R.id.tv_name);
            }
        }

        private static final class StringComparator implements Comparator<Item> {
            /**
             * Collator.compare needs non-null names; make replaces a missing name with an empty
             * string to guarantee this.
             */
            private final Collator mCollator = Collator.getInstance(Locale.CHINA);

            @Override
            public int compare(Item o1, Item o2) {
                return mCollator.compare(o1.mName, o2.mName);
            }
        }
    }
}
