package com.bradarel.activity.main;

import android.content.Context;
import android.content.Intent;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bradarel.R;
import com.bradarel.activity.AppCompatFragment;
import com.bradarel.activity.im.ChatActivity;
import com.bradarel.activity.im.GroupActivity;
import com.bradarel.activity.im.ImBaseAdapter;
import com.bradarel.activity.im.OnLineActivity;
import com.bradarel.activity.im.OrganizationActivity;
import com.bradarel.activity.utils.IMUtils;
import com.bradarel.app.Cache;
import com.bradarel.app.Logger;
import com.bradarel.app.Preferences;
import com.bradarel.core.http.Json;
import com.bradarel.core.http.URL;
import com.bradarel.core.http.api.IMWebService;
import com.bradarel.core.http.retrofit.Retrofit;
import com.bradarel.core.http.retrofit.StringCallback;
import com.bradarel.core.services.service.IMService;
import com.bradarel.model.ResultToString;
import com.bradarel.model.im.GroupInfo;
import com.bradarel.model.im.JwtInfo;
import com.bradarel.model.im.LatestMessageInfo;
import com.bradarel.model.im.MessageInfo;
import com.bradarel.model.im.MultipleServiceInfo;
import com.bradarel.model.im.PushUnreadInfo;
import com.bradarel.model.im.UserInfo;
import com.bradarel.utils.NotificationUtils;
import com.bradarel.utils.TimeUtils;
import com.bradarel.widget.RecyclerViewAdapter;
import com.google.gson.reflect.TypeToken;

import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

public class ImFragment extends AppCompatFragment implements View.OnClickListener,
        RecyclerViewAdapter.OnItemListener {

    private RecyclerView mRecyclerView;
    private MessageAdapter mAdapter;
    private TextView tv_empty;
    private ImageView iv_progress;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mAdapter = new MessageAdapter(mActivity);
        mAdapter.setOnItemListener(this);

        mRecyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
        mRecyclerView.setAdapter(mAdapter);

        iv_progress.setVisibility(View.VISIBLE);
        // The spinner animates only when its background is an AnimationDrawable.
        if (iv_progress.getBackground() instanceof AnimationDrawable) {
            AnimationDrawable anim = (AnimationDrawable) iv_progress.getBackground();
            anim.start();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.f_im, container, false);
        view.findViewById(R.id.layout_im_online).setOnClickListener(this);
        view.findViewById(R.id.layout_im_contact).setOnClickListener(this);
        view.findViewById(R.id.layout_im_group).setOnClickListener(this);

        mRecyclerView = view.findViewById(R.id.list);
        tv_empty = view.findViewById(R.id.tv_empty);
        tv_empty.setVisibility(View.GONE);
        iv_progress = view.findViewById(R.id.iv_progress);
        iv_progress.setVisibility(View.GONE);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the whole load chain, and any config and token request it
        // needs, repeats each time the tab comes back.
        initializeConfig();
    }

    @Override
    public void onClick(View view) {
        final int id = view.getId();

        if (id == R.id.layout_im_online) {
            startActivity(new Intent(mActivity, OnLineActivity.class));
        }

        if (id == R.id.layout_im_contact) {
            startActivity(new Intent(mActivity, OrganizationActivity.class));
        }

        if (id == R.id.layout_im_group) {
            startActivity(new Intent(mActivity, GroupActivity.class));
        }
    }

    @Override
    public void onReceive(Context context, Intent intent, String action) {
        if (action.equals("im_service_action_broadcast_push_message")) {
            final String data_json = intent.getStringExtra("data_json");
            final MessageInfo info = Json.fromJson(data_json, MessageInfo.class);
            mAdapter.update(info);
        }

        if (action.equals("im_service_action_broadcast_recall_message")) {
            final String msg_id = intent.getStringExtra("data_json");
            mAdapter.recall(msg_id);
        }

        // The service asks for a full reload, which reuses the stored token and skips the config
        // step.
        if (action.equals("im_service_action_broadcast_refresh_initialize")) {
            initializeCore();
        }
    }

    @Override
    public void onItemClick(View view, int position) {
        final MessageAdapter.Item item = mAdapter.getItem(position);
        final Intent intent = new Intent(mActivity, ChatActivity.class);
        intent.putExtra("data_name", item.mName);
        intent.putExtra("data_target", item.id);
        intent.putExtra("data_group", item.group);
        startActivity(intent);

        // Clears the posted notification for this conversation when it is opened.
        NotificationUtils.clear(mActivity, 2, item.id);
    }

    @Override
    public boolean onItemLongClick(View view, int position) {
        return true;
    }

    private void initializeConfig() {
        // With a stored IM config the server-config and token steps are skipped and the chain
        // starts at the user-info request.
        if (Preferences.Auth.isExistImConfig(mActivity)) {
            initializeCore();
            return;
        }

        Retrofit.get(URL.getImWebUrl(mActivity)).create(IMWebService.class)
                .getServerConfig().enqueue(new StringCallback() {
                    @Override
                    protected void onResponse(String response) {
                        if (Json.isNotJson(response)) {
                            onFailure();
                            return;
                        }
                        final MultipleServiceInfo info =
                                Json.fromJson(response, MultipleServiceInfo.class);
                        initializeToken(info.code);
                    }

                    @Override
                    protected void onFailure() {
                        iv_progress.setVisibility(View.GONE);
                        tv_empty.setVisibility(mAdapter.isEmpty() ? View.VISIBLE : View.GONE);
                    }
                });
    }

    private void initializeToken(String code) {
        final IMWebService service = Retrofit.create(code, IMWebService.class, mActivity);
        // A null service means no client could be built for this code, so the chain stops with the
        // usual failure state.
        if (service == null) {
            iv_progress.setVisibility(View.GONE);
            tv_empty.setVisibility(mAdapter.isEmpty() ? View.VISIBLE : View.GONE);
            return;
        }

        service.getUserJwt().enqueue(new StringCallback() {
            @Override
            protected void onResponse(String response) {
                if (Json.isNotJson(response)) {
                    onFailure();
                    return;
                }

                // the service reports success with a result of -1
                final ResultToString result = Json.fromJson(response, ResultToString.class);
                // Any other result value is treated as a failure and no token is stored.
                if (result.result != -1) {
                    onFailure();
                    return;
                }

                final JwtInfo info = new JwtInfo();
                info.code = code;
                info.token = result.data;
                // The fetch time is stored with the token.
                info.time = System.currentTimeMillis();

                Preferences.Auth.setImToken(info, mActivity);
                initializeCore();
            }

            @Override
            protected void onFailure() {
                iv_progress.setVisibility(View.GONE);
                tv_empty.setVisibility(mAdapter.isEmpty() ? View.VISIBLE : View.GONE);
            }
        });
    }

    private void initializeCore() {
        final HashMap<String, String> map = IMUtils.getTokenMap(mActivity);
        // Without a token map no request is made; the spinner stops and the empty label shows only
        // when nothing is listed yet.
        if (map.isEmpty()) {
            Logger.e(ImFragment.class.getName(), "initialize im token is empty.");

            iv_progress.setVisibility(View.GONE);
            tv_empty.setVisibility(mAdapter.isEmpty() ? View.VISIBLE : View.GONE);
            return;
        }

        Retrofit.get(URL.getImWebUrl(mActivity)).create(IMWebService.class)
                .getUserInfo(map).enqueue(new StringCallback() {
                    @Override
                    protected void onResponse(String response) {
                        // The raw response is cached before validation, so even a non-JSON reply
                        // overwrites the cached file.
                        IMUtils.setInitializeResponse(response, Cache.getImOwnerUserFile(mActivity));
                        if (Json.isNotJson(response)) {
                            onFailure();
                            return;
                        }
                        final UserInfo info = Json.fromJson(response, UserInfo.class);
                        initializeGroup(info.id);
                    }

                    @Override
                    protected void onFailure() {
                        iv_progress.setVisibility(View.GONE);
                        tv_empty.setVisibility(mAdapter.isEmpty() ? View.VISIBLE : View.GONE);
                    }
                });
    }

    private void initializeGroup(long user_id) {
        final String token = Preferences.Auth.getImToken(mActivity);
        Retrofit.get(URL.getImWebUrl(mActivity)).create(IMWebService.class)
                .getGroupList(token).enqueue(new OnGroupCallback(user_id));
    }

    private void initializeLatest(long user_id, ArrayList<GroupInfo> groups) {
        final String token = Preferences.Auth.getImToken(mActivity);
        Retrofit.get(URL.getImWebUrl(mActivity)).create(IMWebService.class)
                .getLatestList(token).enqueue(new OnLatestCallback(user_id, groups));
    }

    private void initializeOnLine() {
        final HashMap<String, String> map = IMUtils.getTokenMap(mActivity);
        Retrofit.get(URL.getImWebUrl(mActivity)).create(IMWebService.class)
                .getOnLineList(map).enqueue(new StringCallback() {
                    @Override
                    protected void onResponse(String response) {
                        IMUtils.setInitializeResponse(response, Cache.getImOnLineFile(mActivity));
                        if (Json.isNotJson(response)) {
                            onFailure();
                            return;
                        }
                        final Type type = new TypeToken<ArrayList<Long>>() {
                        }.getType();
                        final ArrayList<Long> list = (ArrayList<Long>) Json.fromJson(response, type);
                        mAdapter.update(list);
                    }

                    @Override
                    protected void onFailure() {
                    }
                });
    }

    private final class OnGroupCallback extends StringCallback {

        private final long user_id;

        OnGroupCallback(long user_id) {
            this.user_id = user_id;
        }

        @Override
        protected void onResponse(String response) {
            // A failed group fetch still continues to the latest list with no groups, so group
            // rows then show an empty name.
            IMUtils.setInitializeResponse(response, Cache.getImGroupFile(mActivity));
            if (Json.isNotJson(response)) {
                onFailure();
                return;
            }

            final Type type = new TypeToken<ArrayList<GroupInfo>>() {
            }.getType();
            final ArrayList<GroupInfo> list = (ArrayList<GroupInfo>) Json.fromJson(response, type);
            initializeLatest(user_id, list);
        }

        @Override
        protected void onFailure() {
            // Groups are optional: the chain carries on with an empty list rather than stopping.
            initializeLatest(user_id, new ArrayList<>());
        }
    }

    private final class OnLatestCallback extends StringCallback {

        private final long user_id;
        private final ArrayList<GroupInfo> groups;

        OnLatestCallback(long user_id, ArrayList<GroupInfo> groups) {
            this.user_id = user_id;
            this.groups = groups;
        }

        @Override
        protected void onResponse(String response) {
            IMUtils.setInitializeResponse(response, Cache.getImLatestFile(mActivity));
            if (Json.isNotJson(response)) {
                onFailure();
                return;
            }
            iv_progress.setVisibility(View.GONE);
            final Type type = new TypeToken<ArrayList<LatestMessageInfo>>() {
            }.getType();
            final ArrayList<LatestMessageInfo> list =
                    (ArrayList<LatestMessageInfo>) Json.fromJson(response, type);
            // The empty label is decided here from the new list; the new items arrive
            // later from the background build.
            tv_empty.setVisibility(list.isEmpty() ? View.VISIBLE : View.GONE);
            mAdapter.makeFromBackground(user_id, list, groups);
            mAdapter.mHandler.postDelayed(() -> initializeOnLine(), 1080);
            // Only after the list is built does the IM service get started, so pushes and recalls
            // arriving via onReceive find items to update; the online list is fetched about a
            // second later, once the background build has had time to post its result.
            IMService.start(mActivity);
        }

        @Override
        protected void onFailure() {
            iv_progress.setVisibility(View.GONE);
            tv_empty.setVisibility(mAdapter.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }

    private static final class MessageAdapter extends ImBaseAdapter<MessageAdapter.ViewHolder> {

        WeakReference<Context> mContext;
        LayoutInflater inflater;
        ColorMatrix mMatrix;
        ArrayList<Item> mItems;
        ConcurrentHashMap<Long, UserInfo> mUserMap;
        ArrayList<Long> mOnLineList;
        long mUserId;
        int mCount;

        /**
         * Bound to the looper of the thread that creates the adapter (the main thread in
         * onActivityCreated); Make and the delayed online refresh rely on it to get back onto that
         * thread.
         */
        Handler mHandler = new Handler(Looper.myLooper());

        private MessageAdapter(Context context) {
            mContext = new WeakReference<>(context);
            inflater = LayoutInflater.from(context);
            mMatrix = new ColorMatrix();
            // Zero saturation renders the avatars of offline users in greyscale.
            mMatrix.setSaturation(0);
            mItems = new ArrayList<>();
            mUserMap = new ConcurrentHashMap<>();
            mOnLineList = new ArrayList<>();
            mCount = 0;
        }

        public void makeFromBackground(long user_id, ArrayList<LatestMessageInfo> messages,
                                       ArrayList<GroupInfo> groups) {
            mUserId = user_id;
            new Thread(new Make(messages, groups)).start();
        }

        private Context getContext() {
            return mContext.get();
        }

        private ArrayList<Item> make(ArrayList<LatestMessageInfo> messages,
                                     ArrayList<GroupInfo> groups) {
            // An empty message list gives an empty result, so setResult clears the rows.
            if (messages.isEmpty()) {
                return new ArrayList<>();
            }

            final HashMap<Long, GroupInfo> group_map = new HashMap<>();
            for (GroupInfo info : groups) {
                group_map.put(info.id, info);
            }

            final ArrayList<Item> items = new ArrayList<>();
            final ArrayList<PushUnreadInfo> unreadList = IMUtils.getUnReadList(getContext());
            for (LatestMessageInfo info : messages) {
                Item item = new Item();
                // An entry whose push is neither GROUP nor USER still gets a row, with id 0 and no
                // name or avatar.
                if ("GROUP".equals(info.push)) {
                    long group_id = info.message.to;

                    String group_name = "";
                    GroupInfo group = group_map.get(group_id);
                    if (group != null) {
                        group_name = group.name;
                    }

                    item.id = group_id;
                    item.group = true;
                    item.mAvatar = createAvatarBitmap(getContext(), group_id, R.drawable.icon_im_h_g, true);
                    item.mName = group_name;
                    item.online = true;
                    item.unread = calculate(unreadList, "GROUP", item.id);
                }

                if ("USER".equals(info.push)) {
                    // The other party of a direct chat is "from" unless the current user sent it,
                    // in which case it is "to"; mUserId must be set before make runs, which
                    // makeFromBackground ensures.
                    long user_id = info.message.from != mUserId ?
                            info.message.from : info.message.to;

                    int gender = 0;
                    String user_name = "";
                    // Names come from the cache only; unknown users show blank until requestUser
                    // fills the cache through onUserResult.
                    UserInfo user = mUserMap.get(user_id);
                    if (user != null) {
                        gender = user.gender;
                        user_name = user.name;
                    }

                    // Gender 1 selects the male default avatar; any other value, including an
                    // unknown user, selects the female one.
                    int avatar_resource = gender == 1 ?
                            R.drawable.icon_im_h_m : R.drawable.icon_im_h_f;

                    item.id = user_id;
                    item.group = false;
                    item.mAvatar = createAvatarBitmap(getContext(), user_id, avatar_resource, false);
                    item.mName = user_name;
                    item.online = mOnLineList.contains(user_id);
                    item.unread = calculate(unreadList, "USER", item.id);
                }

                item.mTime = TimeUtils.formatDay(info.message.timestamp, getContext());
                item.timestamp = info.message.timestamp;
                item.mContent = getContent(info.message.data.type, info.message.data.value,
                        info.message.recall);
                item.message = info.message;
                item.top = info.top;
                items.add(item);
            }
            return items;
        }

        private ArrayList<Item> sort(ArrayList<Item> original) {
            ArrayList<Item> top = new ArrayList<>();
            ArrayList<Item> items = new ArrayList<>();
            for (Item item : original) {
                if (item.top) {
                    top.add(item);
                } else {
                    items.add(item);
                }
            }

            // Pinned items come first, then the rest; each group is ordered newest first by
            // message timestamp.
            Collections.sort(top, (a, b) -> Long.compare(b.timestamp, a.timestamp));
            Collections.sort(items, (a, b) -> Long.compare(b.timestamp, a.timestamp));

            ArrayList<Item> result_items = new ArrayList<>();
            result_items.addAll(top);
            result_items.addAll(items);
            return result_items;
        }

        private int calculate(ArrayList<PushUnreadInfo> unreadList, String type, long id) {
            int count = 0;
            for (PushUnreadInfo element : unreadList) {
                if (element.pushType.equals(type) && element.id == id) {
                    if (element.unread != null) {
                        count = element.unread.size();
                    }
                }
            }
            // Only the last matching unread entry counts, and the badge is capped at 99; for
            // example 150 unread message ids show as 99.
            return Math.min(count, 99);
        }

        private CharSequence getContent(String type, String value, boolean recall) {
            String file = getContext().getString(R.string.im_message_type_file);
            String image = getContext().getString(R.string.im_message_type_image);
            String notify = getContext().getString(R.string.im_message_type_notify);
            String share = getContext().getString(R.string.im_message_type_share);
            String recallStr = getContext().getString(R.string.im_message_type_recall);

            // A recalled message always shows the recall label, whatever its type.
            if (recall) {
                return recallStr;
            }

            if ("file".equalsIgnoreCase(type)) {
                return file + value;
            }
            if ("link".equalsIgnoreCase(type)) {
                return file + value;
            }
            if ("notify".equalsIgnoreCase(type)) {
                return notify + value;
            }
            if ("share".equalsIgnoreCase(type)) {
                return share + value;
            }
            if ("img".equalsIgnoreCase(type)) {
                return image;
            }

            // Plain text has HTML tags transformed and then passed through IMUtils.replace for
            // display.
            return IMUtils.replace(IMUtils.transformHtmlTag(value), getContext());
        }

        private void setResult(ArrayList<Item> items) {
            mItems.clear();
            mItems.addAll(items);
            mCount = mItems.size();
            this.notifyDataSetChanged();
        }

        private int getItemPosition(String msg_id) {
            // Searches only the first mCount rows, which setResult keeps equal to mItems.size().
            for (int i = 0; i < mCount; i++) {
                if (msg_id.equals(mItems.get(i).message.id)) {
                    return i;
                }
            }
            return -1;
        }

        private int getItemPosition(boolean group, long id) {
            for (int i = 0; i < mCount; i++) {
                final Item item = mItems.get(i);
                if (group == item.group && id == item.id) {
                    return i;
                }
            }
            return -1;
        }

        public void update(MessageInfo info) {
            boolean group = "GROUP".equals(info.push);
            // For a group message the conversation key is the group in "to"; for a direct message
            // it is whichever side is not the current user, so both sent and received messages
            // land on the same row.
            long id = group || info.from == mUserId ? info.to : info.from;
            ArrayList<PushUnreadInfo> pushList = IMUtils.getUnReadList(getContext());
            for (int i = 0; i < mCount; i++) {
                Item item = mItems.get(i);
                if (item.group == group && item.id == id) {
                    item.mTime = TimeUtils.formatDay(info.timestamp, getContext());
                    item.timestamp = info.timestamp;
                    item.mContent = getContent(info.data.type, info.data.value, info.recall);
                    item.unread = calculate(pushList, info.push, id);
                    item.message = info;

                    mItems.set(i, item);
                    // Re-sorting after the change moves the updated conversation to the top of its
                    // section (pinned or normal) since its timestamp is now newest; only an
                    // existing row is updated, so a message for an unlisted conversation adds no
                    // row.
                    mItems = sort(mItems);
                    this.notifyDataSetChanged();
                    break;
                }
            }
            // After every push the tab badge is refreshed with the total unread count, even if no
            // row matched.
            if (getContext() instanceof OnTabPushListener) {
                ((OnTabPushListener) getContext()).onMessage(getMessageUnReadCount());
            }
        }

        public synchronized void update(UserInfo info) {
            int position = getItemPosition(false, info.id);
            if (position == -1) {
                return;
            }

            int avatar_resource = info.gender == 1 ?
                    R.drawable.icon_im_h_m : R.drawable.icon_im_h_f;
            String name = info.name;

            Item item = getItem(position);
            item.mAvatar = createAvatarBitmap(getContext(), info.id, avatar_resource, false);
            item.mName = name;
            mItems.set(position, item);
            mUserMap.put(info.id, info);
            this.notifyItemChanged(position);
        }

        public synchronized void update(ArrayList<Long> array) {
            this.mOnLineList.clear();
            this.mOnLineList.addAll(array);
            if (this.mOnLineList.isEmpty()) {
                return;
            }

            for (int i = 0; i < mCount; i++) {
                final Item item = getItem(i);
                // Only marks users online; users missing from the new list keep their previous
                // online flag. An empty list returns before any row is changed.
                if (!item.group && array.contains(item.id)) {
                    item.online = true;
                    mItems.set(i, item);
                }
            }
            this.notifyDataSetChanged();
        }

        public synchronized void update(boolean group, long id) {
            int position = getItemPosition(group, id);
            if (position == -1) {
                return;
            }

            final Item item = mItems.get(position);
            item.mAvatar = createAvatarBitmap(getContext(), id, item.mAvatar.mDefault, group);
            // Groups always display as online; users depend on the last fetched online list.
            item.online = group || mOnLineList.contains(id);
            mItems.set(position, item);
            this.notifyItemChanged(position);
        }

        public void recall(String msg_id) {
            int position = getItemPosition(msg_id);
            if (position == -1) {
                return;
            }

            Item item = getItem(position);
            item.mContent = getContext().getString(R.string.im_message_type_recall);
            // Recalling a message lowers the badge by one without checking it is above zero, so a
            // recall on a row with 0 unread makes the count -1, which onBindView hides because it
            // only shows values above 0.
            item.unread = item.unread - 1;
            mItems.set(position, item);
            this.notifyItemChanged(position);
        }

        public int getMessageUnReadCount() {
            int count = 0;
            for (Item item : mItems) {
                count = count + item.unread;
            }
            return count;
        }

        @Override
        protected void onUserResult(UserInfo info) {
            this.update(info);
        }

        @Override
        protected void onAvatarResult(boolean group, long id) {
            this.update(group, id);
        }

        @Override
        public Item getItem(int position) {
            return this.mItems.get(position);
        }

        @Override
        public int getCount() {
            return mCount;
        }

        @Override
        public ViewHolder onCreateView(ViewGroup parent, int viewType) {
            return new ViewHolder(inflater.inflate(R.layout.
                    layout_im_message_item, parent, false));
        }

        @Override
        public void onBindView(ViewHolder holder, int position) {
            Item item = this.getItem(position);
            // Avatars not yet loaded show the default drawable; only an invalid status triggers a
            // new request, so a request in progress is not repeated on every bind.
            if (isNormalAvatar(item.mAvatar.mStatus)) {
                holder.iv_icon.setImageBitmap(item.mAvatar.mBitmap);
            } else {
                holder.iv_icon.setImageBitmap(null);
                holder.iv_icon.setImageResource(item.mAvatar.mDefault);

                if (isInvalidAvatar(item.mAvatar.mStatus)) {
                    requestAvatar(this.getContext(), item.group, item.id);
                }
            }

            if (item.online) {
                holder.iv_icon.setColorFilter(null);
            } else {
                holder.iv_icon.setColorFilter(new ColorMatrixColorFilter(mMatrix));
            }

            // The text is set even when the badge is hidden, so a recycled view never shows a
            // stale count.
            holder.tv_unread.setText(String.valueOf(item.unread));
            holder.tv_unread.setVisibility(item.unread > 0 ? View.VISIBLE : View.GONE);
            holder.tv_name.setText(item.mName);
            holder.tv_time.setText(item.mTime);
            holder.tv_content.setText(item.mContent);
            // The pinned state is shown through the selected state of the row view.
            holder.itemView.setSelected(item.top);
        }

        final class Make implements Runnable {

            private final ArrayList<LatestMessageInfo> messages;
            private final ArrayList<GroupInfo> groups;

            private Make(ArrayList<LatestMessageInfo> messages, ArrayList<GroupInfo> groups) {
                this.messages = messages;
                this.groups = groups;
            }

            @Override
            public void run() {
                // Runs off the main thread: the list is built and sorted here, and only the
                // finished array is handed to the main-thread handler, so mItems and mCount are
                // never touched by this thread.
                ArrayList<Item> array = sort(make(messages, groups));
                // setResult and requestUser must run on the looper the adapter was created on,
                // because notifyDataSetChanged and the user requests touch views and shared maps.
                mHandler.post(() -> {
                    setResult(array);
                    for (Item item : array) {
                        if (!item.group && !mUserMap.containsKey(item.id)) {
                            requestUser(getContext(), item.id);
                        }
                    }
                    if (getContext() instanceof OnTabPushListener) {
                        ((OnTabPushListener) getContext()).onMessage(getMessageUnReadCount());
                    }
                });
            }
        }

        static final class Item {
            public long id, timestamp;
            public int unread;
            public String mTime, mName;
            public CharSequence mContent;
            public ImBaseAdapter.AvatarBitmap mAvatar;
            public boolean group, online, top;
            public MessageInfo message;
        }

        static final class ViewHolder extends RecyclerView.ViewHolder {

            private final ImageView iv_icon;
            private final TextView tv_unread, tv_name, tv_time, tv_content;

            public ViewHolder(View view) {
                super(view);
                iv_icon = view.findViewById(R.id.iv_icon);
                tv_unread = view.findViewById(R.id.tv_unread);
                tv_name = view.findViewById(R.id.tv_name);
                tv_time = view.findViewById(R.id.tv_time);
                tv_content = view.findViewById(R.id.tv_content);
            }
        }
    }
}
