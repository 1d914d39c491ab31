/*
 * Shows a picker that loads servers, groups and users, lists groups and users under their server
 * in an expandable list, and returns the chosen targets to the caller as an activity result.
 * LoadDataTask reads the data off the main thread, hands it to UserBrowserAdapter.handle, and only
 * then restores the earlier selection from the intent extras, because that restore searches the
 * adapter's lists. Row clicks and the check buttons all toggle the same two adapter lists,
 * selectServer and selectItem. Pressing OK reads those lists and builds the result. The boolean
 * extra "fromChatCiteUser" switches both loading and returning between a chat mode, with separate
 * server, group and participant lists, and a share mode built on ShareBizInfo entries.
 */
package com.bradarel.ui.browser;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bradarel.R;
import com.bradarel.cache.Logs;
import com.bradarel.db.UserTreeBizDao;
import com.bradarel.logic.manage.LoginedUser;
import com.bradarel.logic.manage.StateManager;
import com.bradarel.model.ServerInfo;
import com.bradarel.model.biz.GroupBizInfo;
import com.bradarel.model.biz.ShareBizInfo;
import com.bradarel.model.biz.TalkBizInfo;
import com.bradarel.model.biz.TalkBizGroupInfo;
import com.bradarel.model.biz.TalkBizParticipantInfo;
import com.bradarel.model.biz.TalkBizServerInfo;
import com.bradarel.model.biz.UserBizInfo;
import com.bradarel.ui.BaseActivity;
import com.bradarel.utils.HostUtils;
import com.bradarel.utils.TalkUtils;
import com.bradarel.widget.group.FloatingGroupExpandableListView;
import com.bradarel.widget.group.WrapperExpandableListAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * 选择服务器、群组和用户
 */
public class UserBrowserActivity extends BaseActivity implements View.OnClickListener, ExpandableListView.OnChildClickListener {

    /**
     * Tag passed to every Logs call in this activity.
     */
    static final String TAG = UserBrowserActivity.class.getName();

    FloatingGroupExpandableListView mListView;
    UserBrowserAdapter adapter;
    ProgressBar bar_loading;
    TextView txt_empty;
    ImageView iv_cancel;
    ImageView iv_ok;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logs.i(TAG, "onCreate()");
        // The layout must be set before the findViewById calls below, or they would all return
        // null.
        setContentView(R.layout.activity_userbrowser);
        iv_cancel = findViewById(R.id.iv_cancel);
        iv_ok = findViewById(R.id.iv_ok);
        mListView = findViewById(R.id.list_group);
        txt_empty = findViewById(R.id.list_empty);
        bar_loading = findViewById(R.id.bar_loading);
        iv_cancel.setOnClickListener(this);
        iv_ok.setOnClickListener(this);
        // The loading bar stays hidden until LoadDataTask.onPreExecute shows it.
        bar_loading.setVisibility(View.GONE);

        // List View
        mListView.setGroupIndicator(null);
        // Tapping a child row toggles its selection through onChildClick, the same way as its
        // check button does.
        mListView.setOnChildClickListener(this);

        // The adapter starts with empty lists, so the list shows nothing until LoadDataTask calls
        // handle.
        adapter = new UserBrowserAdapter(getApplicationContext());
        // The adapter is kept in its own field because all selection state lives on it, and the
        // wrapper is only handed to the list view.
        mListView.setAdapter(new WrapperExpandableListAdapter(adapter));
        // Loading is asynchronous, and earlier selections are restored only in onPostExecute after
        // the data has arrived.
        new LoadDataTask().execute();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the screen without calling setResult, with the same exit animation as the
        // cancel button.
        boolean consumed = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            consumed = true;
            overridePendingTransition(R.anim.slide_fragment_fadein, R.anim.slide_fragment_bottom_out);
        } else {
            consumed = super.onKeyDown(keyCode, event);
        }
        return consumed;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logs.i(TAG, "onDestroy()");
    }

    @Override
    public void onClick(View view) {
        // Cancel finishes without setting a result, so the caller does not get the result code 1
        // that OK sends.
        if (view.getId() == R.id.iv_cancel) {
            finish();
            overridePendingTransition(R.anim.slide_fragment_fadein, R.anim.slide_fragment_bottom_out);
        } else if (view.getId() == R.id.iv_ok) {
            Bundle bundle = new Bundle();
            // This must be the same mode flag LoadDataTask used when restoring the selection, so
            // the returned data matches what was loaded.
            if (getIntent().getBooleanExtra("fromChatCiteUser", false)) {
                // 聊天功能--返回选中的服务器、群组、联系人数据
                ArrayList<TalkBizServerInfo> serverList = new ArrayList<>();
                ArrayList<TalkBizGroupInfo> groupList = new ArrayList<>();
                ArrayList<TalkBizParticipantInfo> participantList = new ArrayList<>();

                // Each selected server is copied into a new TalkBizServerInfo that carries only
                // its id and name.
                for (ServerInfo serverInfo : adapter.selectServer) {
                    TalkBizServerInfo serverInfoNew = new TalkBizServerInfo();
                    serverInfoNew.setServerId(serverInfo.getServerId());
                    serverInfoNew.setServerName(serverInfo.getServerName());
                    serverList.add(serverInfoNew);
                }

                // selectItem mixes GroupBizInfo and UserBizInfo objects, and any other type in it
                // is skipped here.
                for (Object object : adapter.selectItem) {
                    if (object instanceof GroupBizInfo) {
                        GroupBizInfo groupInfo = (GroupBizInfo) object;
                        TalkBizGroupInfo groupInfoNew = new TalkBizGroupInfo();
                        groupInfoNew.setGroupId(groupInfo.getGroupId());
                        groupInfoNew.setGroupName(groupInfo.getGroupName());
                        groupList.add(groupInfoNew);
                    } else if (object instanceof UserBizInfo) {
                        UserBizInfo userInfo = (UserBizInfo) object;
                        TalkBizParticipantInfo participantInfo = new TalkBizParticipantInfo();
                        participantInfo.setUserId(userInfo.getUserId());
                        participantInfo.setUserName(userInfo.getUserName());
                        // Gender 3 maps to sex 1 and gender 2 to sex 0. For any other gender
                        // setSex is not called at all.
                        if (userInfo.getGender() == 3) {
                            participantInfo.setSex(1);
                        } else if (userInfo.getGender() == 2) {
                            participantInfo.setSex(0);
                        }
                        participantList.add(participantInfo);
                    }
                }

                // A list is added only when it has entries, so for an empty category the caller
                // finds no key rather than an empty list.
                if (serverList.size() > 0) {
                    bundle.putParcelableArrayList("servers", serverList);
                }
                if (groupList.size() > 0) {
                    bundle.putParcelableArrayList("groups", groupList);
                }
                if (participantList.size() > 0) {
                    bundle.putParcelableArrayList("participants", participantList);
                }
            } else {
                // 非聊天功能--返回分享数据
                ArrayList<ShareBizInfo> shareBizInfos = getIntent().getParcelableArrayListExtra("shareBizInfos");
                // Maps a prefixed target id to its position in the incoming list. The prefix keeps
                // the id spaces apart, so [server 7, group 7] gives "s_7"→0 and "g_7"→1. Types 2
                // and 3 share "a_". On a duplicate key the later index wins, and entries of any
                // other type get no key, so they are left out of the returned list.
                HashMap<String, Integer> indexMap = new HashMap<>();
                // A missing extra counts as an empty list, which leaves indexMap empty.
                int count = shareBizInfos != null ? shareBizInfos.size() : 0;
                for (int i = 0; i < count; i++) {
                    ShareBizInfo info = shareBizInfos.get(i);
                    switch (info.getTargetType()) {
                        case 1:
                            indexMap.put("s_" + info.getTargetId(), i);
                            break;
                        case 2:
                        case 3:
                            indexMap.put("a_" + info.getTargetId(), i);
                            break;
                        case 4:
                            indexMap.put("g_" + info.getTargetId(), i);
                            break;
                    }
                }

                ArrayList<ShareBizInfo> newInfoList = new ArrayList<>();
                ArrayList<Integer> indexList = new ArrayList<>();
                // A server that is still selected and was already shared keeps its original entry
                // by index. Any other selected server gets a new entry of type 1 with share right
                // 1.
                for (ServerInfo serverInfo : adapter.selectServer) {
                    String key = "s_" + serverInfo.getServerId();
                    if (indexMap.get(key) != null) {
                        indexList.add(indexMap.get(key));
                    } else {
                        ShareBizInfo info = new ShareBizInfo();
                        info.setTargetType(1);
                        info.setTargetId(serverInfo.getServerId());
                        info.setTargetName(serverInfo.getServerName());
                        info.setShareRight(1);
                        newInfoList.add(info);
                    }
                }
                // Groups and users follow the same rule as servers: an existing entry is kept by
                // index, and only unmatched selections create new entries, type 4 for groups.
                for (Object object : adapter.selectItem) {
                    if (object instanceof GroupBizInfo) {
                        GroupBizInfo groupInfo = (GroupBizInfo) object;
                        String key = "g_" + groupInfo.getGroupId();
                        if (indexMap.get(key) != null) {
                            indexList.add(indexMap.get(key));
                        } else {
                            ShareBizInfo info = new ShareBizInfo();
                            info.setTargetType(4);
                            info.setTargetId(groupInfo.getGroupId());
                            info.setTargetName(groupInfo.getGroupName());
                            info.setShareRight(1);
                            newInfoList.add(info);
                        }
                    } else if (object instanceof UserBizInfo) {
                        UserBizInfo userInfo = (UserBizInfo) object;
                        String key = "a_" + userInfo.getUserId();
                        if (indexMap.get(key) != null) {
                            indexList.add(indexMap.get(key));
                        } else {
                            ShareBizInfo info = new ShareBizInfo();
                            // A gender of 2 or 3 is stored directly as the target type; any other
                            // gender is stored as type 2, so the entry is always matched again as a
                            // user by an "a_" key or the restore loop.
                            info.setTargetType(userInfo.getGender() == 3 ? 3 : 2);
                            info.setTargetId(userInfo.getUserId());
                            info.setTargetName(userInfo.getUserName());
                            info.setShareRight(1);
                            newInfoList.add(info);
                        }
                    }
                }

                // 保留已有的分享项（按原顺序），再追加新选中的
                Collections.sort(indexList);
                ArrayList<ShareBizInfo> data = new ArrayList<>();
                for (Integer integer : indexList) {
                    // indexList can only hold positions taken from indexMap, so shareBizInfos is
                    // non-null whenever this loop runs.
                    data.add(shareBizInfos.get(integer));
                }
                data.addAll(newInfoList);
                bundle.putParcelableArrayList("shareBizInfos", data);
            }

            Intent intent = new Intent();
            intent.putExtras(bundle);
            // The result code is the literal 1, not RESULT_OK, so the caller has to compare
            // against 1.
            UserBrowserActivity.this.setResult(1, intent);
            finish();
            overridePendingTransition(R.anim.slide_fragment_fadein, R.anim.slide_fragment_bottom_out);
        }
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        // Looks up the tapped object by group and child position from the adapter's per-server
        // buckets.
        Object object = adapter.getChild(groupPosition, childPosition);
        if (object instanceof UserBizInfo) {
            UserBizInfo info = (UserBizInfo) object;
            // The logged-in user cannot be selected. Returning true consumes the click without
            // toggling, which matches the disabled button in getChildView.
            if (info.getUserId() == LoginedUser.getId(getApplicationContext())) {
                return true;
            }
        }
        // contains and remove compare by equals. Restored selections are the same instances held
        // in itemData, so they match the rows shown.
        if (adapter.selectItem.contains(object)) {
            adapter.selectItem.remove(object);
        } else {
            adapter.selectItem.add(object);
        }
        // Redraws so the check button reflects the new selection.
        adapter.notifyDataSetChanged();
        return true;
    }

    /**
     * 加载数据
     */
    final class LoadDataTask extends AsyncTask<Void, Void, Void> {

        /**
         * The lists start out empty, so onPostExecute still works when doInBackground fails before
         * assigning them.
         */
        List<ServerInfo> serverList = new ArrayList<>();
        List<GroupBizInfo> groupList = new ArrayList<>();
        List<UserBizInfo> userList = new ArrayList<>();
        UserTreeBizDao dao;

        public LoadDataTask() {
            // The DAO is obtained on the main thread when the task is built, keyed by the main
            // code from StateManager.
            dao = UserTreeBizDao.getInstance(getApplicationContext(), StateManager.getMainCode(getApplicationContext()));
        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before loading starts, and onPostExecute hides the bar
            // again.
            bar_loading.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Any exception is only logged. Lists assigned before the failure keep their data, so
            // servers may show even though groups and users stay empty.
            try {
                serverList = HostUtils.getServerList(getApplicationContext());
                groupList = dao.getGroupList();
                userList = dao.getUserList();
            } catch (Exception e) {
                Logs.print(e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            bar_loading.setVisibility(View.GONE);
            // 整理数据
            List<Object> items = new ArrayList<>();
            items.addAll(groupList);
            items.addAll(userList);
            // handle must run before the restore below, because the restore loops search
            // adapter.mGroups and adapter.itemData.
            adapter.handle(serverList, items);

            // 选中的数据
            if (getIntent().getBooleanExtra("fromChatCiteUser", false)) {
                // 聊天功能--初始化服务器、群组、联系人数据
                ArrayList<TalkBizServerInfo> serverInfos = getIntent().getParcelableArrayListExtra("servers");
                ArrayList<TalkBizGroupInfo> groupInfos = getIntent().getParcelableArrayListExtra("groups");
                ArrayList<TalkBizParticipantInfo> participantInfos = getIntent().getParcelableArrayListExtra("participants");

                if (serverInfos != null) {
                    for (TalkBizServerInfo sInfo : serverInfos) {
                        // Adds the first loaded server with a matching id, then breaks, so each
                        // incoming entry selects at most one server.
                        for (ServerInfo data : adapter.mGroups) {
                            if (sInfo.getServerId() == data.getServerId()) {
                                adapter.selectServer.add(data);
                                break;
                            }
                        }
                    }
                }
                if (groupInfos != null) {
                    for (TalkBizGroupInfo gInfo : groupInfos) {
                        // Groups and participants are matched the same way, by scanning the flat
                        // itemData for the first object of the right kind with the same id.
                        for (Object data : adapter.itemData) {
                            if (data instanceof GroupBizInfo) {
                                if (gInfo.getGroupId() == ((GroupBizInfo) data).getGroupId()) {
                                    adapter.selectItem.add(data);
                                    break;
                                }
                            }
                        }
                    }
                }
                if (participantInfos != null) {
                    for (TalkBizParticipantInfo pInfo : participantInfos) {
                        for (Object data : adapter.itemData) {
                            if (data instanceof UserBizInfo) {
                                if (pInfo.getUserId() == ((UserBizInfo) data).getUserId()) {
                                    adapter.selectItem.add(data);
                                    break;
                                }
                            }
                        }
                    }
                }
            } else {
                // 非聊天功能--初始化分享数据
                ArrayList<ShareBizInfo> shareBizInfos = getIntent().getParcelableArrayListExtra("shareBizInfos");
                if (shareBizInfos != null) {
                    for (ShareBizInfo shareBizInfo : shareBizInfos) {
                        // Uses the same type codes as onClick: 1 is a server, 4 a group, and 2 or
                        // 3 a user. Entries of other types select nothing.
                        int type = shareBizInfo.getTargetType();
                        boolean isServer = type == 1;
                        boolean isGroup = type == 4;
                        boolean isUser = type == 3 || type == 2;
                        if (isServer) {
                            // 服务器类型
                            for (ServerInfo data : adapter.mGroups) {
                                if (shareBizInfo.getTargetId() == data.getServerId()) {
                                    adapter.selectServer.add(data);
                                    break;
                                }
                            }
                        } else if (isGroup || isUser) {
                            // The kind check keeps a group id from matching a user with the same
                            // numeric id, and the other way round.
                            for (Object data : adapter.itemData) {
                                if (data instanceof GroupBizInfo && isGroup) {
                                    if (shareBizInfo.getTargetId() == ((GroupBizInfo) data).getGroupId()) {
                                        adapter.selectItem.add(data);
                                        break;
                                    }
                                } else if (data instanceof UserBizInfo && isUser) {
                                    if (shareBizInfo.getTargetId() == ((UserBizInfo) data).getUserId()) {
                                        adapter.selectItem.add(data);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Redraws the list with the restored selection.
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * 用户浏览列表适配器
     */
    public class UserBrowserAdapter extends BaseExpandableListAdapter {

        /**
         * Application context passed in by the activity, used only to get the inflater.
         */
        Context mContext;
        LayoutInflater inflater;

        /**
         * One entry per group row, in the order HostUtils returned the servers.
         */
        List<ServerInfo> mGroups;
        /**
         * Cached size of mGroups, and the value getGroupCount returns.
         */
        int groupsCount;

        /**
         * The flat list of groups and users handed to handle. The selection restore searches it.
         */
        List<Object> itemData;
        /**
         * Buckets of children keyed by server id, not by group position.
         */
        SparseArray<List<Object>> mItems;
        /**
         * Child counts keyed by group position. A server with no children gets no entry here.
         */
        SparseArray<Integer> itemsCount;

        /**
         * Selected ServerInfo objects, toggled by serverCheckListener and read when OK is pressed.
         */
        List<ServerInfo> selectServer;
        /**
         * Selected GroupBizInfo or UserBizInfo objects, toggled by row clicks and by
         * itemCheckListener.
         */
        List<Object> selectItem;

        public UserBrowserAdapter(Context context) {
            mContext = context;
            inflater = LayoutInflater.from(mContext);
            mGroups = new ArrayList<>();
            groupsCount = 0;
            itemData = new ArrayList<>();
            mItems = new SparseArray<>();
            itemsCount = new SparseArray<>();
            selectServer = new ArrayList<>();
            selectItem = new ArrayList<>();
        }

        /**
         * Returns early on null input and keeps the previous data. On success it replaces the
         * servers and the flat list and buckets the items by server id.
         */
        public void handle(List<ServerInfo> groups, List<Object> items) {
            if (groups == null || items == null) {
                return;
            }
            mGroups = groups;
            groupsCount = mGroups.size();
            itemData = items;

            // 按服务器分组
            for (Object object : items) {
                // An object that is neither a group nor a user falls into the bucket for server id
                // 0.
                int index = 0;
                if (object instanceof GroupBizInfo) {
                    GroupBizInfo info = (GroupBizInfo) object;
                    index = info.getServerId();
                } else if (object instanceof UserBizInfo) {
                    UserBizInfo info = (UserBizInfo) object;
                    index = info.getServerId();
                }
                // Appends to the bucket for this server id. For example, [group@3, user@3, user@5]
                // gives {3: [group, user], 5: [user]}.
                List<Object> list = mItems.get(index);
                if (list == null) {
                    List<Object> list1 = new ArrayList<>();
                    list1.add(object);
                    mItems.put(index, list1);
                } else {
                    list.add(object);
                    mItems.put(index, list);
                }
            }

            // Translates server id buckets into counts by group position. Items whose server id
            // matches no loaded server are never shown.
            for (int i = 0; i < groupsCount; i++) {
                ServerInfo serverInfo = mGroups.get(i);
                List<Object> list = mItems.get(serverInfo.getServerId());
                if (list != null) {
                    itemsCount.put(i, list.size());
                }
            }

            notifyDataSetChanged();
        }

        @Override
        public int getGroupCount() {
            return groupsCount;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // Positions without a count default to 0, so a server with no groups or users shows no
            // children.
            return itemsCount.get(groupPosition, 0);
        }

        @Override
        public Object getGroup(int groupPosition) {
            return mGroups.get(groupPosition);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            // Finds the bucket through the server's id, the same key handle used to count it, so
            // childPosition stays within range.
            ServerInfo serverInfo = mGroups.get(groupPosition);
            List<Object> users = mItems.get(serverInfo.getServerId());
            return users != null ? users.get(childPosition) : null;
        }

        @Override
        public long getGroupId(int groupPosition) {
            // Positions serve as ids, which is why hasStableIds returns false.
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            ViewHolder vh;
            if (convertView == null) {
                // Group rows and child rows use different layouts, but both fill the same
                // ViewHolder fields.
                convertView = inflater.inflate(R.layout.layout_chat_userbrowser_item, parent, false);
                vh = new ViewHolder();
                vh.icon = convertView.findViewById(R.id.iv_icon);
                vh.icon_overlay = convertView.findViewById(R.id.iv_overlay_icon);
                vh.name = convertView.findViewById(R.id.tv_name);
                vh.selected = convertView.findViewById(R.id.ibtn_selected);

                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }
            Object object = getGroup(groupPosition);
            if (object instanceof ServerInfo) {
                ServerInfo serverInfo = (ServerInfo) object;
                vh.icon.setImageResource(R.drawable.account_all);
                vh.name.setText(serverInfo.getServerName());

                // 是否可以选择
                if (getIntent().getBooleanExtra("fromChatCiteUser", false)) {
                    vh.selected.setEnabled(true);
                } else {
                    if (getIntent().getLongExtra("serverId", 0) == serverInfo.getServerId()) {
                        vh.selected.setEnabled(false);  // 不可以选择传入的 serverId 对应的服务器
                    } else {
                        vh.selected.setEnabled(true);
                    }
                }

                // 是否选择
                if (selectServer.contains(serverInfo)) {
                    vh.selected.setSelected(true);
                } else {
                    vh.selected.setSelected(false);
                }
                // The tag tells serverCheckListener which server this button belongs to. It is
                // reset on each bind for the same recycling reason.
                vh.selected.setTag(serverInfo);
                vh.selected.setOnClickListener(serverCheckListener);
            }
            return convertView;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            ViewHolder vh;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.layout_chat_userbrowser_item2, parent, false);
                vh = new ViewHolder();
                vh.icon = convertView.findViewById(R.id.iv_icon);
                vh.icon_overlay = convertView.findViewById(R.id.iv_overlay_icon);
                vh.name = convertView.findViewById(R.id.tv_name);
                vh.selected = convertView.findViewById(R.id.ibtn_selected);
                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }
            Object object = getChild(groupPosition, childPosition);
            // With no child object the row is returned without being bound.
            if (object == null) {
                return convertView;
            }
            if (object instanceof GroupBizInfo) {
                GroupBizInfo info = (GroupBizInfo) object;
                vh.icon.setImageResource(R.drawable.account_group);
                vh.name.setText(info.getGroupName());
                vh.selected.setEnabled(true);
            } else if (object instanceof UserBizInfo) {
                UserBizInfo info = (UserBizInfo) object;
                // The user's online state and gender are passed to TalkUtils to choose the header
                // icon.
                int state = StateManager.getOnLineState(info.getUserId(), getApplicationContext());
                TalkUtils.setUserHeader(state, info.getGender(), vh.icon);
                vh.name.setText(info.getUserName());

                // 是否可以选择
                if (info.getUserId() == LoginedUser.getId(getApplicationContext())) {
                    // This matches onChildClick, which also refuses to toggle the logged-in user.
                    vh.selected.setEnabled(false);  // 不可以选择当前登录的用户
                } else {
                    vh.selected.setEnabled(true);
                }
            }
            // 是否选择
            if (selectItem.contains(object)) {
                vh.selected.setSelected(true);
            } else {
                vh.selected.setSelected(false);
            }
            // The bound object becomes the tag so itemCheckListener toggles exactly this group or
            // user.
            vh.selected.setTag(object);
            vh.selected.setOnClickListener(itemCheckListener);
            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Must return true, or the list would not deliver child clicks to onChildClick.
            return true;
        }

        /**
         * 服务器的选择事件
         */
        final View.OnClickListener serverCheckListener = new View.OnClickListener() {
            // Toggles the ServerInfo stored in the button's tag, then redraws every row. Server
            // rows are selected only through this button.
            @Override
            public void onClick(View view) {
                if (view.getTag() != null) {
                    ServerInfo serverInfo = (ServerInfo) view.getTag();
                    if (selectServer.contains(serverInfo)) {
                        UserBrowserAdapter.this.selectServer.remove(serverInfo);
                    } else {
                        UserBrowserAdapter.this.selectServer.add(serverInfo);
                    }
                    UserBrowserAdapter.this.notifyDataSetChanged();
                }
            }
        };

        /**
         * 群组或用户的选择事件
         */
        final View.OnClickListener itemCheckListener = new View.OnClickListener() {
            // Edits the same selectItem list as onChildClick, so the check button and the row
            // click stay in step.
            @Override
            public void onClick(View view) {
                if (view.getTag() != null) {
                    if (UserBrowserAdapter.this.selectItem.contains(view.getTag())) {
                        UserBrowserAdapter.this.selectItem.remove(view.getTag());
                    } else {
                        UserBrowserAdapter.this.selectItem.add(view.getTag());
                    }
                    UserBrowserAdapter.this.notifyDataSetChanged();
                }
            }
        };

        /**
         * Caches the row's views and is stored as the row's tag, so recycled rows skip the
         * findViewById calls.
         */
        class ViewHolder {
            public ImageView icon;
            public ImageView icon_overlay;
            public TextView name;
            public ImageButton selected;
        }

        final class ItemViewHolder {
            ImageView iv_icon;
            TextView tv_name;
        }
    }
}
