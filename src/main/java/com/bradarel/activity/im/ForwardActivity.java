/*
 * Lets the user pick chats to forward one message to. The message arrives as JSON in the intent.
 * On start the nested adapter builds a list of recent conversations on a worker thread and posts
 * it back to the main thread. The keyboard search action swaps that list for organization members
 * returned by the IM web service, plus stored groups whose names contain the query. A plain tap
 * forwards to that row at once, a long press enters a checkbox mode capped at max rows, and every
 * forward ends with IMService.forward and finish().
 */
package com.bradarel.activity.im;

import android.content.Context;
import android.content.Intent;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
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
import com.bradarel.activity.AppCompatActivity;
import com.bradarel.activity.utils.IMUtils;
import com.bradarel.core.http.Json;
import com.bradarel.core.http.URL;
import com.bradarel.core.http.api.IMWebService;
import com.bradarel.core.http.retrofit.Retrofit;
import com.bradarel.core.http.retrofit.StringCallback;
import com.bradarel.core.services.service.IMService;
import com.bradarel.model.im.GroupInfo;
import com.bradarel.model.im.LatestMessageInfo;
import com.bradarel.model.im.MessageInfo;
import com.bradarel.model.im.OrganizationInfo;
import com.bradarel.model.im.UserInfo;
import com.bradarel.utils.DimensionUtils;
import com.bradarel.widget.RecyclerViewAdapter;
import com.bradarel.widget.RecyclerViewDecoration;
import com.google.gson.reflect.TypeToken;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class ForwardActivity extends AppCompatActivity implements View.OnClickListener, RecyclerViewAdapter.OnItemListener {
    /**
     * Intent extra keys: the id of the conversation the message came from, whether that
     * conversation is a group, and the message as JSON.
     */
    public static final String data_source_id = "data_source_id";
    public static final String data_source_group = "data_source_group";
    public static final String data_message = "data_message";
    /**
     * Upper bound on checked rows in select mode; it also fills the second number of the send
     * button label.
     */
    private static final int max = 50;

    private TextView tv_send;
    private MessageInfo message;
    private EditText txt_search;
    private ImageView iv_search_del;
    private TextView tv_empty;
    private ImageView iv_progress;

    private ForwardAdapter mAdapter;
    /**
     * True while the list shows search results instead of recent chats; onBack uses it to go back
     * to the recent list before closing.
     */
    private boolean mSearch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_im_forward);
        findViewById(R.id.iv_back).setOnClickListener(this);
        tv_send = findViewById(R.id.tv_send);
        tv_send.setOnClickListener(this);

        txt_search = findViewById(R.id.txt_search);
        // The field is cleared before the listeners are attached, so this change reaches neither
        // of them.
        txt_search.setText(null);
        txt_search.addTextChangedListener(new OnTextChangedListener());
        txt_search.setOnEditorActionListener(new OnTextChangedListener());
        iv_search_del = findViewById(R.id.iv_search_del);
        iv_search_del.setVisibility(View.GONE);
        iv_search_del.setOnClickListener(this);

        RecyclerView list = findViewById(R.id.list);
        tv_empty = findViewById(R.id.tv_empty);
        tv_empty.setVisibility(View.GONE);
        iv_progress = findViewById(R.id.iv_progress);
        iv_progress.setVisibility(View.GONE);

        // The adapter keeps this context only through a weak reference; its Handler is bound to
        // the looper of this thread, the main one.
        mAdapter = new ForwardAdapter(getApplicationContext());
        mAdapter.setOnItemListener(this);
        list.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        list.addItemDecoration(new RecyclerViewDecoration(list, DimensionUtils.color(getApplicationContext(), R.color.color_ffcccccc), 0.5f));
        list.setAdapter(mAdapter);

        Intent intent = getIntent();
        boolean sourceIsGroup = intent.getBooleanExtra(data_source_group, false);
        // If the extras are absent, the source defaults to a user with id 0, and only a user row
        // with id 0 would then be hidden.
        long targetId = intent.getLongExtra(data_source_id, 0);
        String string = intent.getStringExtra(data_message);
        // message is assigned only when Json.check accepts the extra; both forward paths read its
        // fields later.
        if (Json.check(string)) {
            message = Json.fromJson(string, MessageInfo.class);
        }

        ArrayList<GroupInfo> groupList = IMUtils.getGroupList(getApplicationContext());
        ArrayList<Long> onLineList = IMUtils.getOnLineList(getApplicationContext());
        UserInfo self = IMUtils.getOwnerUserInfo(getApplicationContext());
        // The adapter needs these before initialize() runs, because make() reads the group list,
        // the online list, the owner id and the source ids. Without an owner record, 0 is used as
        // the owner id.
        mAdapter.initialize(sourceIsGroup, targetId, groupList, onLineList, self != null ? self.id : 0);

        initialize();
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.iv_back) {
            onBack();
        } else if (viewId == R.id.iv_search_del) {
            txt_search.setText(null);
        } else if (viewId == R.id.tv_send) {
            doForward();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onItemClick(View itemView, int position) {
        ArrayList<MessageInfo> array;
        // In select mode a tap toggles the row. Unchecking always works, but checking is refused
        // once max rows are checked. For example, with 50 checked a 51st tap returns before the
        // label is refreshed.
        if (mAdapter.mEditMode) {
            Boolean checked = mAdapter.getItem(position).checked;
            if (checked) {
                mAdapter.checked(position, false);
            } else {
                if (mAdapter.getCheckedItems().size() >= max) {
                    return;
                }
                mAdapter.checked(position, true);
            }
            tv_send.setText(getString(R.string.browser_send_selected, mAdapter.getCheckedItems().size(), max));
        } else {
            // Outside select mode the incoming message object itself is retargeted and sent. It
            // gets one fresh "uuid-" id, written to both id and data.uuid so they match, and push
            // is set to GROUP or USER from the tapped row.
            String uuid = "uuid-" + UUID.randomUUID();
            ForwardAdapter.Item item = mAdapter.getItem(position);
            message.id = uuid;
            message.to = item.id;
            message.push = item.group ? "GROUP" : "USER";
            message.data.uuid = uuid;
            array = new ArrayList<>();
            array.add(message);
            IMService.forward(getApplicationContext(), array);
            finish();
        }
    }

    @Override
    public boolean onItemLongClick(View itemView, int position) {
        if (mAdapter.mEditMode) {
            return true;
        }
        tv_send.setText(getString(R.string.browser_send_selected, 0, max));
        tv_send.setVisibility(View.VISIBLE);
        mAdapter.setEditMode(true);
        return true;
    }

    /**
     * Sends nothing when no row is checked. Otherwise each checked row gets a new MessageInfo
     * copying sender, timestamp and the payload fields from the original, with recall false and
     * its own uuid in both id and data.uuid. The original message object is left unchanged on this
     * path.
     */
    private void doForward() {
        ArrayList<MessageInfo> array = new ArrayList<>();
        ArrayList<ForwardAdapter.Item> checkedItems = mAdapter.getCheckedItems();
        if (checkedItems.isEmpty()) {
            return;
        }

        for (ForwardAdapter.Item item : checkedItems) {
            String uuid = "uuid-" + UUID.randomUUID();
            MessageInfo message = new MessageInfo();
            message.id = uuid;
            message.push = item.group ? "GROUP" : "USER";
            message.from = this.message.from;
            message.to = item.id;
            message.recall = false;
            message.timestamp = this.message.timestamp;

            MessageInfo.Data data = new MessageInfo.Data();
            data.type = this.message.data.type;
            data.uuid = uuid;
            data.value = this.message.data.value;
            data.data = this.message.data.data;
            data.fileId = this.message.data.fileId;
            message.data = data;

            array.add(message);
        }
        // send to service
        IMService.forward(getApplicationContext(), array);
        // finish
        finish();
    }

    /**
     * Back unwinds one level at a time: select mode first (hiding the send button), then search
     * results (reloading recent chats), and only then the activity.
     */
    private void onBack() {
        if (mAdapter.mEditMode) {
            tv_send.setVisibility(View.GONE);
            mAdapter.setEditMode(false);
        } else if (mSearch) {
            initialize();
        } else {
            finish();
        }
    }

    /**
     * Restores the recent-chat list. The adapter is cleared first so old search rows vanish while
     * the worker builds the new list. An empty store shows the empty-chat text and starts no
     * thread.
     */
    private synchronized void initialize() {
        mSearch = false;
        mAdapter.clear();
        ArrayList<LatestMessageInfo> array = IMUtils.getLatestMessageList(getApplicationContext());
        if (array.isEmpty()) {
            tv_empty.setText(R.string.im_chat_empty);
            tv_empty.setVisibility(View.VISIBLE);
        } else {
            mAdapter.makeFromBackground(array);
        }
    }

    /**
     * The caller trims the text, so a blank or whitespace-only query returns here without touching
     * the list. The progress animation runs only if the view's background is an AnimationDrawable.
     * Without token headers no request is sent; the callback gets the keyword so local groups are
     * filtered by the same text.
     */
    private synchronized void search(String text) {
        if (text.isEmpty()) {
            return;
        }
        mSearch = true;
        mAdapter.clear();
        iv_progress.setVisibility(View.VISIBLE);
        Drawable background = iv_progress.getBackground();
        if (background instanceof AnimationDrawable) {
            ((AnimationDrawable) background).start();
        }
        // header map
        HashMap<String, String> headerMap = IMUtils.getTokenMap(getApplicationContext());
        if (headerMap.isEmpty()) {
            return;
        }
        // im search
        Retrofit.get(URL.getImWebUrl(getApplicationContext())).create(IMWebService.class)
                .searchOrganizationList(headerMap, text).enqueue(new OrganizationSearchCallback(text));
    }

    private class OnTextChangedListener implements TextWatcher, TextView.OnEditorActionListener {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // The delete icon shows only while the field holds text; tapping it clears the field,
            // and this handler then hides it again.
            int length = txt_search.length();
            iv_search_del.setVisibility(length == 0 ? View.GONE : View.VISIBLE);
        }

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Only the keyboard search action is handled. An empty field reloads recent chats
            // instead of searching. Other actions return false and keep their default handling.
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                if (txt_search.length() == 0) {
                    initialize();
                } else {
                    String txt = txt_search.getText().toString().trim();
                    search(txt);
                }
                return true;
            }
            return false;
        }
    }

    /**
     * Adapter for forward targets. data holds the rows, and count mirrors data.size(); setResult
     * and clear() keep them in step, and getCount reports count. Worker threads build row lists,
     * and setResult applies them on mHandler's thread, so the list seen by the RecyclerView
     * changes only there.
     */
    private static class ForwardAdapter extends ImBaseAdapter<ForwardAdapter.ViewHolder> {
        Handler mHandler = new Handler(Looper.myLooper());
        WeakReference<Context> mContext;
        LayoutInflater inflater;
        /**
         * A zero-saturation matrix; onBindView uses it to grey out avatars of offline users.
         */
        private ColorMatrix mGrayMatrix;

        ArrayList<GroupInfo> mGroupList;
        ArrayList<Long> mOnLineList;
        ArrayList<Item> data;

        /**
         * User info by id, filled by update(UserInfo). make() reads it, so users already fetched
         * get their name and gender icon as soon as the list is rebuilt. Rows for other users
         * start with an empty name.
         */
        ConcurrentHashMap<Long, UserInfo> mUserMap;

        /**
         * Row count as last set by setResult or clear(); loops here run to it rather than to
         * data.size().
         */
        int count;

        long mSourceTargetId;
        long mUserId;

        boolean mSourceIsGroup;
        boolean mEditMode;

        private static final class ViewHolder extends RecyclerView.ViewHolder {
            ImageView iv_icon;
            TextView tv_name;
            ImageView iv_selected;

            ViewHolder(View itemView) {
                super(itemView);
                iv_icon = itemView.findViewById(R.id.iv_icon);
                tv_name = itemView.findViewById(R.id.tv_name);
                iv_selected = itemView.findViewById(R.id.iv_selected);
            }
        }

        private ForwardAdapter(Context context) {
            mContext = new WeakReference<>(context);
            inflater = LayoutInflater.from(context);
            mGrayMatrix = new ColorMatrix();
            mGrayMatrix.setSaturation(0.0f);

            data = new ArrayList<>();
            mGroupList = new ArrayList<>();
            mOnLineList = new ArrayList<>();
            mUserMap = new ConcurrentHashMap<>();
            count = 0;
        }

        /**
         * Every row is unchecked both when entering and when leaving select mode; the full refresh
         * then shows or hides each row's check marker.
         */
        public void setEditMode(boolean editMode) {
            mEditMode = editMode;
            for (int i = 0; i < count; i++) {
                Item item = data.get(i);
                item.checked = false;
                data.set(i, item);
            }
            notifyDataSetChanged();
        }

        /**
         * pos must be a valid index into data; only that row is redrawn.
         */
        public void checked(int pos, boolean checked) {
            Item item = data.get(pos);
            item.checked = checked;
            data.set(pos, item);
            notifyItemChanged(pos);
        }

        /**
         * Scans the whole list on every call and returns checked rows in list order; doForward
         * sends them in that order.
         */
        public ArrayList<Item> getCheckedItems() {
            ArrayList<Item> array = new ArrayList<>();
            for (Item item : data) {
                if (item.checked) {
                    array.add(item);
                }
            }
            return array;
        }

        /**
         * Lists are appended, not replaced, so this is meant to run once, before the first build.
         */
        public void initialize(boolean sourceIsGroup, long targetId, ArrayList<GroupInfo> groupList, ArrayList<Long> onLineList, long userId) {
            mSourceIsGroup = sourceIsGroup;
            mSourceTargetId = targetId;
            mGroupList.addAll(groupList);
            mOnLineList.addAll(onLineList);
            mUserId = userId;
        }

        /**
         * Each call starts its own thread. When several builds overlap, results apply in the order
         * their posts arrive, so the last to finish is what stays shown.
         */
        public void makeFromBackground(ArrayList<LatestMessageInfo> array) {
            Make make = new Make(array);
            Thread thread = new Thread(make);
            thread.start();
        }

        public void makeFromBackground(ArrayList<GroupInfo> groups, ArrayList<UserInfo> users) {
            Make make = new Make(groups, users);
            Thread thread = new Thread(make);
            thread.start();
        }

        /**
         * Turns latest-message entries into rows, skipping the source conversation. For a group
         * chat the target is message.to. For a direct chat it is whichever of from and to is not
         * the owner: with owner 7, both 7→12 and 12→7 give a row for 12.
         */
        private ArrayList<Item> make(ArrayList<LatestMessageInfo> array) {
            if (array == null || array.isEmpty()) {
                return new ArrayList<>();
            }

            HashMap<Long, GroupInfo> groupMap = new HashMap<>();
            ArrayList<Item> items = new ArrayList<>();

            // Group lookup by id for each message; if two groups share an id, the later one wins.
            for (GroupInfo g : mGroupList) { // make
                groupMap.put(g.id, g);
            }

            for (LatestMessageInfo lmi : array) {
                Item item;
                if ("GROUP".equals(lmi.push)) { // group
                    long targetId = lmi.message.to;

                    if (isDisabled(true, targetId)) {
                        continue;
                    }

                    GroupInfo group = groupMap.get(targetId);
                    String name = group != null ? group.name : "";

                    item = new Item();
                    item.mAvatar = createAvatarBitmap(mContext.get(), targetId, R.drawable.icon_im_h_g_72, true);
                    item.mName = name;
                    item.id = targetId;
                    item.group = true;
                    // Group rows always count as online, so their avatars are never greyed.
                    item.online = true;
                    item.checked = false;
                    item.top = lmi.top;
                    item.timestamp = lmi.message.timestamp;
                    items.add(item);
                } else { // user
                    long targetId = lmi.message.from != mUserId ? lmi.message.from : lmi.message.to;

                    if (isDisabled(false, targetId)) {
                        continue;
                    }

                    UserInfo user = mUserMap.get(targetId);
                    int gender = user != null ? user.gender : 0;
                    // Gender 1 picks one default icon. Any other value, including the 0 used for
                    // an uncached user, picks the other.
                    int defaultId = gender == 1 ? R.drawable.icon_im_h_m_72 : R.drawable.icon_im_h_f_72;
                    String name = user != null ? user.name : "";

                    item = new Item();
                    item.mAvatar = createAvatarBitmap(mContext.get(), targetId, defaultId, false);
                    item.mName = name;
                    item.id = targetId;
                    item.group = false;
                    item.online = mOnLineList.contains(targetId);
                    item.checked = false;
                    item.top = lmi.top;
                    item.timestamp = lmi.message.timestamp;
                    items.add(item);
                }
            }
            return items;
        }

        /**
         * Builds search rows: every matching group first, then users, skipping the source
         * conversation. Rows get top false and timestamp 0, and this path never sorts, so the
         * service's user order is kept.
         */
        private ArrayList<Item> makeFromSearch(ArrayList<GroupInfo> groups, ArrayList<UserInfo> array) {
            // An empty user list still lists the matching groups. Only when both are empty are no
            // items made.
            if (array == null || (array.isEmpty() && groups.isEmpty())) {
                return new ArrayList<>();
            }
            ArrayList<Item> items = new ArrayList<>();
            // group
            for (GroupInfo g : groups) {
                if (isDisabled(true, g.id)) {
                    continue;
                }
                Item item = new Item();
                item.mAvatar = createAvatarBitmap(mContext.get(), g.id, R.drawable.icon_im_h_g_72, true);
                item.mName = g.name;
                item.id = g.id;
                item.group = true;
                item.online = true;
                item.checked = false;
                item.top = false;
                item.timestamp = 0L;
                items.add(item);
            }
            // user
            for (UserInfo u : array) {
                if (isDisabled(false, u.id)) {
                    continue;
                }
                int defaultId = u.gender == 1 ? R.drawable.icon_im_h_m_72 : R.drawable.icon_im_h_f_72;
                Item item = new Item();
                item.mAvatar = createAvatarBitmap(mContext.get(), u.id, defaultId, false);
                item.mName = u.name;
                item.id = u.id;
                item.group = false;
                item.online = mOnLineList.contains(u.id);
                item.checked = false;
                item.top = false;
                item.timestamp = 0L;
                items.add(item);
            }
            return items;
        }

        /**
         * Runs on mHandler's thread; the contents and count are replaced together and every row is
         * redrawn.
         */
        private void setResult(ArrayList<Item> array) {
            data.clear();
            data.addAll(array);
            count = data.size();
            notifyDataSetChanged();
        }

        public void clear() {
            data.clear();
            count = 0;
            notifyDataSetChanged();
        }

        /**
         * Reached through onUserResult when a requested user arrives. Only a user row with that id
         * is changed. If the list was cleared or rebuilt without it, the method returns before
         * caching, so the info is dropped.
         */
        public synchronized void update(UserInfo info) {
            int pos = getItemPosition(false, info.id);
            if (pos == -1) {
                return;
            }

            int gender = info.gender;
            String name = info.name;
            int defaultId = gender == 1 ? R.drawable.icon_im_h_m_72 : R.drawable.icon_im_h_f_72;
            Item item = getItem(pos);
            item.mAvatar = createAvatarBitmap(mContext.get(), info.id, defaultId, false);
            item.mName = name;
            data.set(pos, item);
            mUserMap.put(info.id, info);
            notifyItemChanged(pos);
        }

        /**
         * Rebuilds the avatar after a fetch, keeping the row's own default drawable as the
         * fallback.
         */
        public synchronized void update(boolean group, long id) {
            int pos = getItemPosition(group, id);
            if (pos == -1) {
                return;
            }
            Item item = data.get(pos);
            item.mAvatar = createAvatarBitmap(mContext.get(), id, item.mAvatar.mDefault, group);
            data.set(pos, item);
            notifyItemChanged(pos);
        }

        /**
         * Case-sensitive substring match on stored group names. An empty query matches every
         * group, since contains("") is true.
         */
        public ArrayList<GroupInfo> getGroupList(String query) {
            ArrayList<GroupInfo> groups = new ArrayList<>();
            for (GroupInfo g : mGroupList) {
                if (g.name.contains(query)) {
                    groups.add(g);
                }
            }
            return groups;
        }

        /**
         * Both the kind and the id must match the source, so a user and a group that share an id
         * stay distinct.
         */
        private boolean isDisabled(boolean group, long targetId) {
            return mSourceIsGroup == group && mSourceTargetId == targetId;
        }

        /**
         * Pinned rows first, each part newest first. For example, pinned t=5, unpinned t=9 and
         * pinned t=8 become pinned 8, pinned 5, unpinned 9. Collections.sort is stable, so equal
         * timestamps keep their input order.
         */
        private ArrayList<Item> sort(ArrayList<Item> array) {
            ArrayList<Item> topList = new ArrayList<>();
            ArrayList<Item> otherList = new ArrayList<>();

            for (Item item : array) {
                if (item.top) {
                    topList.add(item);
                } else {
                    otherList.add(item);
                }
            }

            Collections.sort(topList, (item1, item2) -> Long.compare(item2.timestamp, item1.timestamp));
            Collections.sort(otherList, (item1, item2) -> Long.compare(item2.timestamp, item1.timestamp));

            ArrayList<Item> result = new ArrayList<>();
            result.addAll(topList);
            result.addAll(otherList);
            return result;
        }

        /**
         * Linear scan of the first count rows; returns -1 when no row has that kind and id.
         */
        private int getItemPosition(boolean group, long id) {
            for (int i = 0; i < count; i++) {
                Item item = data.get(i);
                if (group == item.group && id == item.id) {
                    return i;
                }
            }
            return -1;
        }

        @Override
        protected void onUserResult(UserInfo userInfo) {
            update(userInfo);
        }

        @Override
        protected void onAvatarResult(boolean group, long targetId) {
            update(group, targetId);
        }

        @Override
        public Item getItem(int pos) {
            return data.get(pos);
        }

        @Override
        public int getCount() {
            return count;
        }

        @Override
        public ViewHolder onCreateView(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.layout_im_forward_item, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindView(ViewHolder holder, int pos) {
            Item item = getItem(pos);

            // Without a ready bitmap, the row shows its default drawable. A fetch is started only
            // when the status counts as invalid, and the result returns through onAvatarResult.
            if (isNormalAvatar(item.mAvatar.mStatus)) {
                holder.iv_icon.setImageBitmap(item.mAvatar.mBitmap);
            } else {
                holder.iv_icon.setImageBitmap(null);
                holder.iv_icon.setImageResource(item.mAvatar.mDefault);
                if (isInvalidAvatar(item.mAvatar.mStatus)) {
                    requestAvatar(mContext.get(), item.group, item.id);
                }
            }

            if (item.online) {
                holder.iv_icon.setColorFilter(null);
            } else {
                // A new filter is made on each bind from the shared gray matrix.
                ColorMatrixColorFilter colorFilter = new ColorMatrixColorFilter(mGrayMatrix);
                holder.iv_icon.setColorFilter(colorFilter);
            }

            holder.tv_name.setText(item.mName);
            holder.iv_selected.setSelected(item.checked);
            // The check marker shows only in select mode; its selected state carries the checked
            // flag.
            holder.iv_selected.setVisibility(mEditMode ? View.VISIBLE : View.GONE);
        }

        public static final class Item {
            public AvatarBitmap mAvatar;
            public String mName;
            public long id;
            public boolean group;
            public boolean online;
            public boolean checked;
            public boolean top;
            public long timestamp;
        }

        /**
         * Row-building job for the worker thread. mInitialize chooses between the recent-chat
         * build, which sorts its rows, and the search build, which does not; the unused input
         * lists are left empty.
         */
        private final class Make implements Runnable {
            private final boolean mInitialize;
            private final ArrayList<LatestMessageInfo> messages;
            private final ArrayList<GroupInfo> groups;
            private final ArrayList<UserInfo> users;

            private Make(ArrayList<LatestMessageInfo> messages) {
                this.messages = messages;
                this.groups = new ArrayList<>();
                this.users = new ArrayList<>();
                this.mInitialize = true;
            }

            private Make(ArrayList<GroupInfo> groups, ArrayList<UserInfo> users) {
                this.groups = groups;
                this.users = users;
                this.messages = new ArrayList<>();
                this.mInitialize = false;
            }

            @Override
            public void run() {
                if (mInitialize) {
                    ArrayList<Item> items = sort(make(messages));
                    // The sorted rows are posted to the main thread before the user requests
                    // start. Each direct-chat row then asks for user info, so names and icons fill
                    // in later through update(UserInfo).
                    mHandler.post(() -> setResult(items));
                    for (Item item : items) {
                        if (item.group) {
                            continue;
                        }
                        requestUser(mContext.get(), item.id);
                    }
                } else {
                    ArrayList<Item> array = makeFromSearch(groups, users);
                    mHandler.post(() -> setResult(array));
                }
            }
        }
    }

    /**
     * Handles the organization search reply. The keyword is kept so stored groups can be filtered
     * with the same text on both success and failure.
     */
    private class OrganizationSearchCallback extends StringCallback {
        private final String keyword;

        OrganizationSearchCallback(String keyword) {
            this.keyword = keyword;
        }

        @Override
        protected void onResponse(String string) {
            // The progress view is hidden on every outcome, before the reply is parsed.
            iv_progress.setVisibility(View.GONE);
            if (Json.isNotJson(string)) {
                onFailure();
                return;
            }

            ArrayList<OrganizationInfo> temp = Json.fromJson(string, new TypeToken<ArrayList<OrganizationInfo>>() {
            }.getType());
            // The organization results are reduced to users. With no users, the reply is handled
            // like a failure, which still lists matching groups.
            ArrayList<UserInfo> userList = IMUtils.getUserList(temp);
            if (userList.isEmpty()) {
                onFailure();
                return;
            }
            ArrayList<GroupInfo> groupList = mAdapter.getGroupList(keyword);
            mAdapter.makeFromBackground(groupList, userList);
        }

        @Override
        protected void onFailure() {
            iv_progress.setVisibility(View.GONE);
            // Failure falls back to matching stored groups only; with none, the empty-contacts
            // text is shown and no build starts.
            ArrayList<GroupInfo> groupList = mAdapter.getGroupList(keyword);
            if (groupList.isEmpty()) {
                tv_empty.setText(R.string.im_contact_empty);
                tv_empty.setVisibility(View.VISIBLE);
                return;
            }
            mAdapter.makeFromBackground(groupList, new ArrayList<>());
        }
    }
}
