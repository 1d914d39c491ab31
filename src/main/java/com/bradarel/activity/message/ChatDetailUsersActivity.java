/*
 * Shows the members of one talk (servers, groups and single participants) as a list, lets the
 * talk's owner add members through UsersBrowserActivity and remove checked rows, and sends each
 * change to the server. onCreate reads the account code and talk id from the intent. It then runs
 * init(), which fills the adapter from the locally stored TalkBizInfo, and load(), which fetches
 * the talk from TalkService, saves it and runs init() again. The adapter holds both the visible
 * rows and the TalkBizInfo they came from. update() builds id strings from the rows and, on
 * success, writes the row lists back into that TalkBizInfo and saves it.
 */
package com.bradarel.activity.message;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bradarel.R;
import com.bradarel.activity.base.ClouDocActivity;
import com.bradarel.activity.browser.UsersBrowserActivity;
import com.bradarel.dao.SQLiteHelper;
import com.bradarel.log.Log;
import com.bradarel.model.JResult;
import com.bradarel.model.TalkBiz;
import com.bradarel.model.biz.TalkBizGroupInfo;
import com.bradarel.model.biz.TalkBizInfo;
import com.bradarel.model.biz.TalkBizParticipantInfo;
import com.bradarel.model.biz.TalkBizServerInfo;
import com.bradarel.model.biz.UserTreeBizInfo;
import com.bradarel.preferences.AuthorizationConfig;
import com.bradarel.retrofit.Retrofit;
import com.bradarel.retrofit.StringCallback;
import com.bradarel.utils.DimensionUtils;
import com.bradarel.utils.TalkUtils;
import com.bradarel.webservice.Json;
import com.bradarel.webservice.api.TalkService;
import com.bradarel.widget.RecyclerViewAdapter;
import com.bradarel.widget.RecyclerViewDecoration;
import com.bradarel.widget.RefreshLayout;

import java.util.ArrayList;

public class ChatDetailUsersActivity extends ClouDocActivity implements View.OnClickListener,
        RefreshLayout.OnRefreshListener,
        RecyclerViewAdapter.OnItemListener {
    /**
     * Intent extra keys read in onCreate; a missing talk id falls back to 0.
     */
    static final String TAG = ChatDetailUsersActivity.class.getName();
    static final String DATA_TALK_ID = "talkId";
    static final String DATA_CODE = "code";

    RelativeLayout layout_back;
    RelativeLayout layout_add;
    RefreshLayout mRefresh;
    RecyclerView mList;
    TextView tv_empty;
    LinearLayout layout_edit_bottom;
    TextView tv_delete;

    String mCode;
    long mTalkId;
    /**
     * Becomes true in init() only when the signed-in user id for mCode equals the talk owner id;
     * it gates entering edit mode from a long press.
     */
    boolean mEditRights = false;

    ItemAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_detail_users);
        layout_back = findViewById(R.id.layout_back);
        layout_add = findViewById(R.id.layout_add);
        mRefresh = findViewById(R.id.refresh);
        mList = findViewById(R.id.list);
        tv_empty = findViewById(R.id.tv_empty);
        layout_edit_bottom = findViewById(R.id.layout_edit_bottom);
        tv_delete = findViewById(R.id.tv_delete);

        mCode = getIntent().getStringExtra(ChatDetailUsersActivity.DATA_CODE);
        mTalkId = getIntent().getLongExtra(ChatDetailUsersActivity.DATA_TALK_ID, 0);

        tv_empty.setText(R.string.chat_detail_users_empty);

        layout_back.setOnClickListener(this);
        layout_add.setOnClickListener(this);
        tv_delete.setOnClickListener(this);

        mRefresh.setOnRefreshListener(this);
        // The pull gesture is off, so load() only runs from onCreate or an explicit onRefresh;
        // both network callbacks still clear the spinner.
        mRefresh.setEnabled(false);

        // Hidden until init() confirms that the current user owns the talk.
        layout_add.setVisibility(View.GONE);

        adapter = new ItemAdapter(getApplicationContext());
        adapter.setOnItemListener(this);

        mList.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        mList.addItemDecoration(new RecyclerViewDecoration(mList,
                DimensionUtils.color(getApplicationContext(), R.color.color_ffe4e4e4), 0.5f));
        mList.setAdapter(adapter);

        // init() first shows whatever the database already holds, then load() replaces it once the
        // server answers.
        init();
        load();
        Log.v(TAG, "onCreate()");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.v(TAG, "onDestroy()");
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.layout_back) {
            // While rows are checkable, back leaves edit mode instead of closing the screen.
            if (adapter.isEdit) {
                exitEdit();
            } else {
                finish();
            }
        } else if (v.getId() == R.id.layout_add) {
            // Request code 1 is the one onActivityResult matches; any open edit mode is dropped,
            // and its check marks are cleared.
            startActivityForResult(new Intent(getApplicationContext(), UsersBrowserActivity.class), 1);
            if (adapter.isEdit) {
                exitEdit();
            }
        } else if (v.getId() == R.id.tv_delete) {
            // remove() returns false when nothing is checked, so the server is only called after
            // rows really went away; edit mode ends in both cases.
            if (adapter.remove()) {
                update();
            }
            exitEdit();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Mirrors the on-screen back button: the hardware back key is consumed only to leave edit
        // mode.
        if (keyCode == KeyEvent.KEYCODE_BACK && adapter.isEdit) {
            exitEdit();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes, cancelled results and empty selections change nothing.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            if (data == null) {
                return;
            }
            ArrayList<UserTreeBizInfo> datas =
                    data.getParcelableArrayListExtra("data_user");
            if (datas == null || datas.isEmpty()) {
                return;
            }
            // Work starts from copies of the lists held in mTalkBiz, not from the adapter rows, so
            // the stored lists are not changed until update() succeeds.
            ArrayList<TalkBizServerInfo> server = new ArrayList<>();
            if (adapter.mTalkBiz.getServerList() != null) {
                server.addAll(adapter.mTalkBiz.getServerList());
            }
            ArrayList<TalkBizGroupInfo> group = new ArrayList<>();
            if (adapter.mTalkBiz.getGroupList() != null) {
                group.addAll(adapter.mTalkBiz.getGroupList());
            }
            ArrayList<TalkBizParticipantInfo> participant = new ArrayList<>();
            if (adapter.mTalkBiz.getParticipantList() != null) {
                participant.addAll(adapter.mTalkBiz.getParticipantList());
            }
            ArrayList<TalkBizServerInfo> addedServers = new ArrayList<>();
            ArrayList<TalkBizGroupInfo> addedGroups = new ArrayList<>();
            ArrayList<TalkBizParticipantInfo> addedParticipants = new ArrayList<>();
            // Each picked entry is skipped if its id is already in the matching list copied above.
            // For example, with servers 5 and 7 present, picking server 7 and group 9 adds only
            // group 9. The check does not look at items added earlier in this loop.
            for (UserTreeBizInfo user : datas) {
                int sourceType = user.getSourceType();
                int sourceId = user.getSourceId();
                // source types: 1 server, 4 group, 3 male user, 2 female user
                if (sourceType == 1) {
                    boolean exists = false;
                    for (TalkBizServerInfo i : server) {
                        if (i.getServerId() == sourceId) {
                            exists = true;
                            break;
                        }
                    }
                    if (exists) {
                        continue;
                    }
                    TalkBizServerInfo item = new TalkBizServerInfo();
                    item.setCode(mCode);
                    item.setTalkId(mTalkId);
                    item.setServerId(user.getSourceId());
                    item.setServerName(user.getItemName());
                    addedServers.add(item);
                } else if (sourceType == 4) {
                    boolean exists = false;
                    for (TalkBizGroupInfo i : group) {
                        if (i.getGroupId() == sourceId) {
                            exists = true;
                            break;
                        }
                    }
                    if (exists) {
                        continue;
                    }
                    TalkBizGroupInfo item = new TalkBizGroupInfo();
                    item.setCode(mCode);
                    item.setTalkId(mTalkId);
                    item.setGroupId(user.getSourceId());
                    item.setGroupName(user.getItemName());
                    addedGroups.add(item);
                } else if (sourceType == 3
                        || sourceType == 2) {
                    boolean exists = false;
                    for (TalkBizParticipantInfo i : participant) {
                        if (i.getUserId() == sourceId) {
                            exists = true;
                            break;
                        }
                    }
                    if (exists) {
                        continue;
                    }
                    TalkBizParticipantInfo item = new TalkBizParticipantInfo();
                    item.setCode(mCode);
                    item.setTalkId(mTalkId);
                    item.setUserId(user.getSourceId());
                    item.setUserName(user.getItemName());
                    // makeIcon later reads this value: 1 gives the male icons, anything else the
                    // female ones.
                    if (sourceType == 3) {
                        item.setSex(1);
                    } else {
                        item.setSex(0);
                    }
                    addedParticipants.add(item);
                }
            }
            // New entries go after the existing ones, so the current order is kept.
            server.addAll(addedServers);
            group.addAll(addedGroups);
            participant.addAll(addedParticipants);
            int ownerId = 0;
            if (adapter.mTalkBiz != null) {
                ownerId = adapter.mTalkBiz.getOwnerId();
            }
            // The rows are rebuilt from the merged lists and then the whole member set is sent to
            // the server.
            adapter.set(adapter.make(ownerId, server, group, participant));
            update();
        }
    }

    @Override
    public void onItemClick(View view, int position) {
        // Outside edit mode a tap does nothing.
        if (adapter.isEdit) {
            adapter.check(position);
        }
    }

    @Override
    public boolean onItemLongClick(View view, int position) {
        ItemAdapter.ItemInfo item = adapter.getItem(position);
        // The owner's row never starts edit mode. The long press is consumed either way, so no
        // click follows it.
        if (item.creator) {
            return true;
        }
        if (mEditRights) {
            enterEdit();
        }
        return true;
    }

    @Override
    public void onRefresh() {
        load();
    }

    private void enterEdit() {
        // A full refresh is needed because onBindView reads isEdit to show or hide every row's
        // check mark.
        adapter.isEdit = true;
        adapter.notifyDataSetChanged();
        layout_edit_bottom.setVisibility(View.VISIBLE);
    }

    private void exitEdit() {
        adapter.isEdit = false;
        // Clears all check marks so a later edit session starts empty.
        adapter.check(false);
        layout_edit_bottom.setVisibility(View.GONE);
    }

    private void init() {
        // The cached talk is looked up by account code and talk id. When none exists, only the
        // empty text is shown and the adapter keeps its rows.
        TalkBizInfo info = SQLiteHelper.instance(getApplicationContext())
                .getTalkBizDao().get(mCode, mTalkId);
        if (info == null) {
            tv_empty.setVisibility(View.VISIBLE);
            return;
        }
        ArrayList<ItemAdapter.ItemInfo> data = adapter.make(info.getOwnerId(),
                info.getServerList(),
                info.getGroupList(),
                info.getParticipantList());
        adapter.setTalkBiz(info);
        adapter.set(data);
        if (adapter.isEmpty()) {
            tv_empty.setVisibility(View.VISIBLE);
        } else {
            tv_empty.setVisibility(View.GONE);
        }

        // Owner rights are granted here, on every init() call, including the one after a server
        // reload.
        if (AuthorizationConfig.userId(mCode, getApplicationContext()) == info.getOwnerId()) {
            mEditRights = true;
            layout_add.setVisibility(View.VISIBLE);
        }
    }

    private void load() {
        TalkService talkService = Retrofit.create(mCode,
                TalkService.class, getApplicationContext());
        // Without a service for this code nothing is requested, and the spinner is left as it is.
        if (talkService == null) {
            return;
        }
        talkService.getTalkByTalkId(mTalkId).enqueue(new StringCallback() {
            @Override
            protected void onResponse(String body) {
                mRefresh.setRefreshing(false);
                if (!Json.check(body)) {
                    return;
                }
                TalkBiz talkBiz = Json.fromJson(body, TalkBiz.class);
                if (talkBiz == null) {
                    return;
                }
                // Only a nested result value of -1 is accepted; any other value drops the response
                // without a message.
                if (talkBiz.getResult().getResult() != -1) {
                    return;
                }
                TalkBizInfo info = talkBiz.getInfo();
                info.setCode(mCode);
                info.set(AuthorizationConfig.userId(getApplicationContext()));
                // The fresh copy is saved first, and init() then reads it back from the database,
                // so the screen always shows the stored version.
                SQLiteHelper.instance(getApplicationContext()).getTalkBizDao().save(info);
                init();
            }

            @Override
            protected void onFailure() {
                mRefresh.setRefreshing(false);
            }
        });
    }

    private void update() {
        TalkService talkService = Retrofit.create(mCode,
                TalkService.class, getApplicationContext());
        if (talkService == null) {
            return;
        }

        // Users, servers and groups come from the current rows. Files and folders come unchanged
        // from mTalkBiz, because this screen does not edit them.
        String userIds = TalkUtils.makeWorkshopIdsString(adapter.participantList());
        String serverIds = TalkUtils.makeWorkshopIdsString(adapter.serverList());
        String groupIds = TalkUtils.makeWorkshopIdsString(adapter.groupList());
        String fileIds = TalkUtils.makeWorkshopIdsString(adapter.mTalkBiz.getFileList());
        String folderIds = TalkUtils.makeWorkshopIdsString(adapter.mTalkBiz.getFolderList());
        // The service takes the ids in its own order: users, groups, servers, files, folders.
        talkService.setupWorkshop(mTalkId, userIds, groupIds, serverIds,
                fileIds, folderIds).enqueue(new StringCallback() {
            @Override
            protected void onResponse(String body) {
                mRefresh.setRefreshing(false);
                if (!Json.check(body)) {
                    // Every parse or result failure goes through onFailure so the user sees the
                    // failure toast.
                    onFailure();
                    return;
                }
                JResult result = Json.fromJson(body, JResult.class);
                if (result == null || result.getResult() == null) {
                    onFailure();
                    return;
                }
                int res = result.getResult().getResult();
                if (res != -1) {
                    onFailure();
                    return;
                }

                Toast.makeText(ChatDetailUsersActivity.this, R.string.toast_modify_success, Toast.LENGTH_SHORT).show();

                // Only after the server accepts the change are the row lists written into mTalkBiz
                // and saved. onActivityResult starts from these lists next time.
                adapter.mTalkBiz.setServerList(adapter.serverList());
                adapter.mTalkBiz.setGroupList(adapter.groupList());
                adapter.mTalkBiz.setParticipantList(adapter.participantList());
                SQLiteHelper.instance(getApplicationContext()).getTalkBizDao().save(adapter.mTalkBiz);
            }

            @Override
            protected void onFailure() {
                mRefresh.setRefreshing(false);
                Toast.makeText(ChatDetailUsersActivity.this, R.string.toast_modify_fail, Toast.LENGTH_SHORT).show();

            }
        });
    }

    /**
     * Keeps the displayed rows in data and their size in count. getCount and check(boolean) read
     * count, so count must be updated whenever data changes. isEdit drives the check marks in
     * onBindView, and mTalkBiz is the talk the rows were built from.
     */
    public final class ItemAdapter extends RecyclerViewAdapter<ItemAdapter.ViewHolder> {
        Context mContext;
        LayoutInflater inflater;
        ArrayList<ItemInfo> data;
        int count;
        boolean isEdit;
        TalkBizInfo mTalkBiz;

        public ItemAdapter(Context context) {
            mContext = context;
            data = new ArrayList<>();
            inflater = LayoutInflater.from(context);
        }

        /**
         * The rows are copied into the adapter's own list; the caller's list is not kept.
         */
        public void set(ArrayList<ItemInfo> data) {
            this.data.clear();
            this.data.addAll(data);
            count = data.size();
            notifyDataSetChanged();
        }

        /**
         * Checked rows are collected first and removed afterwards, because removing from an
         * ArrayList during its for-each loop would throw ConcurrentModificationException.
         */
        public boolean remove() {
            ArrayList<ItemInfo> removed = new ArrayList<>();
            for (ItemInfo data : data) {
                if (data.checked) {
                    removed.add(data);
                }
            }
            if (removed.isEmpty()) {
                return false;
            }
            data.removeAll(removed);
            count = data.size();
            notifyDataSetChanged();
            return true;
        }

        public void setTalkBiz(TalkBizInfo info) {
            this.mTalkBiz = info;
        }

        /**
         * Builds rows in a fixed order: servers, then groups, then participants. Null lists are
         * skipped. A participant whose user id equals ownerId is the creator: with ownerId 12,
         * user 12 gets the creator suffix string appended to its name and creator set to true.
         */
        public ArrayList<ItemInfo> make(int ownerId,
                                        ArrayList<TalkBizServerInfo> server,
                                        ArrayList<TalkBizGroupInfo> group,
                                        ArrayList<TalkBizParticipantInfo> participant) {
            ArrayList<ItemInfo> item = new ArrayList<>();
            if (server != null) {
                for (TalkBizServerInfo s : server) {
                    // Servers and groups share the same group icon.
                    item.add(new ItemInfo(R.drawable.icon_group_52, s.getServerName(), s, false));
                }
            }
            if (group != null) {
                for (TalkBizGroupInfo s : group) {
                    item.add(new ItemInfo(R.drawable.icon_group_52, s.getGroupName(), s, false));
                }
            }
            if (participant != null) {
                for (TalkBizParticipantInfo p : participant) {
                    boolean creator = p.getUserId() == ownerId;
                    String name = creator ?
                            p.getUserName() + getString(R.string.chat_detail_users_create) : p.getUserName();
                    item.add(new ItemInfo(makeIcon(p.getSex(), p.getAccountType()), name, p, creator));
                }
            }

            return item;
        }

        /**
         * Picks the participant objects back out of the rows in display order, by the runtime type
         * of ItemInfo.info; serverList and groupList work the same way.
         */
        public ArrayList<TalkBizParticipantInfo> participantList() {
            ArrayList<TalkBizParticipantInfo> item = new ArrayList<>();
            for (ItemInfo data : data) {
                if (data.info instanceof TalkBizParticipantInfo) {
                    item.add((TalkBizParticipantInfo) data.info);
                }
            }
            return item;
        }

        public ArrayList<TalkBizServerInfo> serverList() {
            ArrayList<TalkBizServerInfo> item = new ArrayList<>();
            for (ItemInfo data : data) {
                if (data.info instanceof TalkBizServerInfo) {
                    item.add((TalkBizServerInfo) data.info);
                }
            }
            return item;
        }

        public ArrayList<TalkBizGroupInfo> groupList() {
            ArrayList<TalkBizGroupInfo> item = new ArrayList<>();
            for (ItemInfo data : data) {
                if (data.info instanceof TalkBizGroupInfo) {
                    item.add((TalkBizGroupInfo) data.info);
                }
            }
            return item;
        }

        /**
         * Flips one row's check mark and rebinds only that row.
         */
        public void check(int position) {
            ItemInfo info = getItem(position);
            info.checked = !info.checked;
            data.set(position, info);
            notifyItemChanged(position);
        }

        public void check(boolean checked) {
            // Loops up to count, which relies on count matching data.size().
            for (int i = 0; i < count; i++) {
                ItemInfo info = getItem(i);
                info.checked = checked;
                data.set(i, info);
            }
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return count;
        }

        @Override
        public ItemInfo getItem(int position) {
            return data.get(position);
        }

        @Override
        public ViewHolder onCreateView(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.layout_chat_detail_item, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindView(ViewHolder holder, int position) {
            ItemInfo item = getItem(position);
            holder.icon.setImageResource(item.icon);
            holder.name.setText(item.name);
            holder.iv_selected.setSelected(item.checked);
            // The check mark shows only in edit mode and never on the creator's row.
            if (isEdit && !item.creator) {
                holder.iv_selected.setVisibility(View.VISIBLE);
            } else {
                holder.iv_selected.setVisibility(View.GONE);
            }
        }

        /**
         * sex 1 selects the male set and any other value the female set. Account types 1, 2 and 3
         * pick a specific icon, and any other value gives the plain one.
         */
        private int makeIcon(int sex, int accountType) {
            int id;
            if (sex == 1) { // male
                if (accountType == 1) {
                    id = R.drawable.icon_male_manager_52;
                } else if (accountType == 2) {
                    id = R.drawable.icon_male_document_52;
                } else if (accountType == 3) {
                    id = R.drawable.icon_male_account_52;
                } else {
                    id = R.drawable.icon_male_52;
                }
            } else {
                if (accountType == 1) {
                    id = R.drawable.icon_female_manager_52;
                } else if (accountType == 2) {
                    id = R.drawable.icon_female_document_52;
                } else if (accountType == 3) {
                    id = R.drawable.icon_female_account_52;
                } else {
                    id = R.drawable.icon_female_52;
                }
            }
            return id;
        }

        final class ViewHolder extends RecyclerView.ViewHolder {
            ImageView icon;
            TextView name;
            ImageView iv_selected;

            public ViewHolder(View itemView) {
                super(itemView);
                icon = itemView.findViewById(R.id.iv_icon);
                name = itemView.findViewById(R.id.tv_name);
                iv_selected = itemView.findViewById(R.id.iv_selected);
            }
        }

        /**
         * info holds the TalkBizServerInfo, TalkBizGroupInfo or TalkBizParticipantInfo the row was
         * made from. Its type decides which list the row goes back into. checked starts false.
         */
        public final class ItemInfo {
            public int icon;
            public String name;
            public Object info;
            public boolean creator;
            public boolean checked;

            public ItemInfo(int icon, String name, Object info, boolean creator) {
                this.icon = icon;
                this.name = name;
                this.info = info;
                this.creator = creator;
            }
        }
    }
}
