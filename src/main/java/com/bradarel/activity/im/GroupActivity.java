package com.bradarel.activity.im;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bradarel.R;
import com.bradarel.activity.AppCompatActivity;
import com.bradarel.activity.utils.IMUtils;
import com.bradarel.app.Cache;
import com.bradarel.app.Preferences;
import com.bradarel.core.http.Json;
import com.bradarel.core.http.URL;
import com.bradarel.core.http.api.IMWebService;
import com.bradarel.core.http.retrofit.Retrofit;
import com.bradarel.core.http.retrofit.StringCallback;
import com.bradarel.core.services.service.IMService;
import com.bradarel.model.im.GroupInfo;
import com.bradarel.model.im.LatestMessageInfo;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

/**
 * Groups of the signed-in user. Without extras it lists them (a tap opens the group chat) and
 * creates one from colleagues picked in OrganizationActivity. With DATA_GROUP_ID it shows that
 * group's properties: its members (GroupsPropertyUsersFragment), mute and top switches, and
 * removing the chat from the conversation list.
 */
public class GroupActivity extends AppCompatActivity implements View.OnClickListener,
        GroupsPropertyCallback, com.bradarel.widget.RecyclerViewAdapter.OnItemListener {

    public static final String DATA_GROUP_ID = "data_group_id";
    public static final String DATA_GROUP_NAME = "data_group_name";

    private static final int REQUEST_CREATE = 1;

    private long mGroupId;
    private GroupAdapter mAdapter;
    private TextView tv_empty, tv_members;
    private CheckBox cb_mute, cb_top;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mGroupId = getIntent().getLongExtra(DATA_GROUP_ID, 0L);
        if (mGroupId > 0) {
            setContentView(R.layout.activity_im_group_property);
            TextView tv_title = findViewById(R.id.tv_title);
            tv_title.setText(getIntent().getStringExtra(DATA_GROUP_NAME));
            tv_members = findViewById(R.id.tv_members);
            cb_mute = findViewById(R.id.cb_mute);
            cb_top = findViewById(R.id.cb_top);
            for (GroupInfo group : IMUtils.getGroupList(this)) {
                if (group.id == mGroupId) cb_mute.setChecked(group.mute);
            }
            for (LatestMessageInfo latest : IMUtils.getLatestMessageList(this)) {
                if ("GROUP".equals(latest.push) && latest.message != null
                        && latest.message.to == mGroupId) cb_top.setChecked(latest.top);
            }
            cb_mute.setOnClickListener(this);
            cb_top.setOnClickListener(this);
            findViewById(R.id.tv_remove).setOnClickListener(this);
            if (savedInstanceState == null) {
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.layout_content, new GroupsPropertyUsersFragment()).commit();
            }
        } else {
            setContentView(R.layout.activity_im_group);
            findViewById(R.id.tv_send).setOnClickListener(this);
            tv_empty = findViewById(R.id.tv_empty);
            RecyclerView list = findViewById(R.id.list);
            mAdapter = new GroupAdapter(LayoutInflater.from(this));
            mAdapter.setOnItemListener(this);
            list.setLayoutManager(new LinearLayoutManager(this));
            list.setAdapter(mAdapter);
            show(IMUtils.getGroupList(this));
            refresh();
        }
        findViewById(R.id.iv_back).setOnClickListener(this);
    }

    @Override
    public long getGroupId() {
        return mGroupId;
    }

    @Override
    public void onRefreshTab1(int online, int total) {
        tv_members.setText(getString(R.string.im_group_members, online, total));
    }

    @Override
    protected ReceiveInfo onReceiveInfo() {
        return ReceiveInfo.get(new String[]{IMService.action_broadcast_refresh_initialize});
    }

    @Override
    protected void onReceive(Intent intent, String action) {
        if (mAdapter != null) refresh();
    }

    private void show(ArrayList<GroupInfo> groups) {
        mAdapter.groups.clear();
        mAdapter.groups.addAll(groups);
        mAdapter.notifyDataSetChanged();
        tv_empty.setVisibility(groups.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private IMWebService service() {
        return Retrofit.get(URL.getImWebUrl(this)).create(IMWebService.class);
    }

    private void refresh() {
        String token = Preferences.Auth.getImToken(this);
        if (TextUtils.isEmpty(token)) return;
        service().getGroupList(token).enqueue(new StringCallback() {
            @Override
            protected void onResponse(String response) {
                if (Json.isNotJson(response)) return;
                IMUtils.setInitializeResponse(response, Cache.getImGroupFile(GroupActivity.this));
                show(Json.fromJson(response, new TypeToken<ArrayList<GroupInfo>>() {
                }.getType()));
            }

            @Override
            protected void onFailure() {
            }
        });
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        String token = Preferences.Auth.getImToken(this);
        if (id == R.id.iv_back) {
            finish();
        } else if (id == R.id.tv_send) {
            Intent intent = new Intent(this, OrganizationActivity.class);
            intent.putExtra(OrganizationActivity.DATA_GROUP_CREATE, true);
            startActivityForResult(intent, REQUEST_CREATE);
        } else if (id == R.id.cb_mute) {
            boolean mute = cb_mute.isChecked();
            (mute ? service().markGroupMute(token, mGroupId) : service().cancelGroupMute(token, mGroupId))
                    .enqueue(new SwitchCallback(cb_mute));
        } else if (id == R.id.cb_top) {
            boolean top = cb_top.isChecked();
            (top ? service().markTop(token, mGroupId) : service().cancelTop(token, mGroupId))
                    .enqueue(new SwitchCallback(cb_top));
        } else if (id == R.id.tv_remove) {
            service().removeActive(token, mGroupId).enqueue(new StringCallback() {
                @Override
                protected void onResponse(String response) {
                    finish();
                }

                @Override
                protected void onFailure() {
                    Toast.makeText(GroupActivity.this, R.string.im_group_action_fail, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * A switch the server refused flips back.
     */
    private final class SwitchCallback extends StringCallback {
        private final CheckBox box;

        SwitchCallback(CheckBox box) {
            this.box = box;
        }

        @Override
        protected void onResponse(String response) {
        }

        @Override
        protected void onFailure() {
            box.setChecked(!box.isChecked());
            Toast.makeText(GroupActivity.this, R.string.im_group_action_fail, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_CREATE || resultCode != RESULT_OK || data == null) return;
        long[] ids = data.getLongArrayExtra(OrganizationActivity.DATA_USER_ID);
        String[] names = data.getStringArrayExtra(OrganizationActivity.DATA_USER_NAME);
        if (ids == null || names == null || ids.length < 2) return;
        // The new group is named after its first members, as the web client does.
        String name = TextUtils.join("、", java.util.Arrays.copyOf(names, Math.min(names.length, 3)));
        service().addGroup(Preferences.Auth.getImToken(this), name, ids).enqueue(new StringCallback() {
            @Override
            protected void onResponse(String response) {
                if (Json.isNotJson(response)) {
                    onFailure();
                    return;
                }
                refresh();
            }

            @Override
            protected void onFailure() {
                Toast.makeText(GroupActivity.this, R.string.im_group_action_fail, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onItemClick(View view, int position) {
        GroupInfo group = mAdapter.getItem(position);
        Intent intent = new Intent(this, ChatActivity.class);
        intent.putExtra(ChatActivity.DATA_NAME, group.name);
        intent.putExtra(ChatActivity.DATA_TARGET, group.id);
        intent.putExtra(ChatActivity.DATA_GROUP, true);
        startActivity(intent);
    }

    @Override
    public boolean onItemLongClick(View view, int position) {
        return true;
    }

    private static final class GroupAdapter extends com.bradarel.widget.RecyclerViewAdapter<GroupAdapter.ViewHolder> {
        private final LayoutInflater inflater;
        private final ArrayList<GroupInfo> groups = new ArrayList<>();

        GroupAdapter(LayoutInflater inflater) {
            this.inflater = inflater;
        }

        @Override
        public int getCount() {
            return groups.size();
        }

        @Override
        public GroupInfo getItem(int position) {
            return groups.get(position);
        }

        @Override
        public ViewHolder onCreateView(ViewGroup parent, int viewType) {
            return new ViewHolder(inflater.inflate(R.layout.layout_im_online_item, parent, false));
        }

        @Override
        public void onBindView(ViewHolder holder, int position) {
            GroupInfo group = getItem(position);
            holder.iv_icon.setImageResource(R.drawable.icon_im_h_g);
            holder.tv_name.setText(group.name);
        }

        static final class ViewHolder extends RecyclerView.ViewHolder {
            final ImageView iv_icon;
            final TextView tv_name;

            ViewHolder(View view) {
                super(view);
                iv_icon = view.findViewById(R.id.iv_icon);
                tv_name = view.findViewById(R.id.tv_name);
            }
        }
    }
}
