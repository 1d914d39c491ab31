/*
 * Lists users in a floating-group expandable list built from the stored user tree and the server
 * list, and lets the user open a chat with one or view their log in an overlay. InitTask loads
 * users off the main thread and feeds them, with the server list, to UsersAdapter.handle; the list
 * reads that adapter through a WrapperExpandableListAdapter. A child click, or menu entry 9 of the
 * long-press menu, calls gotoTalk, which reuses a locally stored talk or asks the server for one
 * before starting ChatTransitActivity. Menu entry 10 puts a UserLog fragment into layout_userlog.
 * The userLog field and that container's visibility together mark the overlay as open, and Back
 * closes it before falling back to the home screen.
 */
package com.bradarel.ui.main.message;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bradarel.R;
import com.bradarel.api.WebServiceManager;
import com.bradarel.cache.Logs;
import com.bradarel.db.TalkBizDao;
import com.bradarel.db.UserTreeBizDao;
import com.bradarel.logic.MessageHandler;
import com.bradarel.logic.manage.LoginedUser;
import com.bradarel.logic.manage.StateManager;
import com.bradarel.model.ServerInfo;
import com.bradarel.model.biz.TalkBizInfo;
import com.bradarel.model.biz.UserBizInfo;
import com.bradarel.ui.BaseFragment;
import com.bradarel.ui.adapter.UsersAdapter;
import com.bradarel.ui.chat.ChatTransitActivity;
import com.bradarel.ui.main.MainActivity;
import com.bradarel.utils.DialogUtils;
import com.bradarel.utils.HostUtils;
import com.bradarel.utils.PreferencesUtils;
import com.bradarel.widget.group.FloatingGroupExpandableListView;
import com.bradarel.widget.group.WrapperExpandableListAdapter;
import com.bradarel.widget.menu.OptionsMenu;

import java.util.List;

public class Users extends BaseFragment implements ExpandableListView.OnChildClickListener, AdapterView.OnItemLongClickListener {
    static final String TAG = Users.class.getName();

    FloatingGroupExpandableListView groupListView;
    UsersAdapter adapter;
    TextView tv_empty;
    ProgressBar pb;

    /**
     * Non-null only while a log overlay has been opened from the menu; onBack sets it back to
     * null.
     */
    UserLog userLog;
    FrameLayout layout_userlog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logs.i(TAG, "onCreateView");
        View view = inflater.inflate(R.layout.fragment_users, container, false);
        groupListView = (FloatingGroupExpandableListView) view.findViewById(R.id.list_group);
        tv_empty = (TextView) view.findViewById(R.id.list_empty);
        pb = (ProgressBar) view.findViewById(R.id.bar_loading);
        layout_userlog = (FrameLayout) view.findViewById(R.id.layout_userlog);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Logs.i(TAG, "onActivityCreated");
        adapter = new UsersAdapter(getContext());

        // A null indicator hides the default expand arrow on group rows.
        groupListView.setGroupIndicator(null);
        groupListView.setOnChildClickListener(this);
        groupListView.setOnItemLongClickListener(this);
        // The list only ever sees the wrapper; data changes go through the inner adapter (handle,
        // notifyDataSetChanged).
        groupListView.setAdapter(new WrapperExpandableListAdapter(adapter));

        // Loading starts only after the adapter is attached, so onPostExecute always has one to
        // fill.
        new InitTask().execute();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Logs.i(TAG, "onDestroyView");
    }

    @Override
    public void onReceiver(Activity activity, Intent intent) {
        String action = intent.getAction();
        if (action != null) {
            // Both the server-offline action and the user online/offline broadcast only redraw the
            // existing rows; no data is reloaded.
            if (action.equals(MessageHandler.SERVER_OFFLINE) || action.equals("com.bradarel.service.PushService.BROADCAST_USER_ONLINE_OFFLINE")) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onKeyDown(int keyCode, KeyEvent event, Activity activity, BaseFragment fragment) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBack(activity);
        } else {
            super.onKeyDown(keyCode, event, activity, fragment);
        }
    }

    /**
     * 按回退键
     */
    public void onBack(Activity activity) {
        // The overlay counts as open only if a UserLog exists and its container is visible.
        // Closing detaches the fragment, hides and empties the container, and clears the field, so
        // the next Back goes home.
        if (userLog != null && layout_userlog.getVisibility() == View.VISIBLE) {
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.setCustomAnimations(R.anim.slide_fragment_fadein, R.anim.slide_fragment_bottom_out);
            ft.detach(userLog);
            ft.commit();
            layout_userlog.setVisibility(View.GONE);
            layout_userlog.removeAllViews();
            userLog = null;
        } else {
            ((MainActivity) activity).showHome();
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // getItemAtPosition can return group or user rows; only user rows open the menu. True is
        // returned either way, marking the long press as handled.
        Object object = parent.getItemAtPosition(position);
        if (object instanceof UserBizInfo) {
            final UserBizInfo userBizInfo = (UserBizInfo) object;

            DialogUtils.showUsersMenu(userBizInfo.getUserId(), getMainActivity(), new OptionsMenu.OnItemClickListener() {
                @Override
                public void onClicked(OptionsMenu.MenuInfo info) {
                    // Menu id 9 starts a chat and id 10 opens the log overlay; any other id does
                    // nothing.
                    if (info.id == 9) {
                        gotoTalk(userBizInfo);
                    } else if (info.id == 10) {
                        // 显示用户日志信息
                        userLog = new UserLog();
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("info", userBizInfo);
                        userLog.setArguments(bundle);
                        FragmentTransaction ft = getFragmentManager().beginTransaction();
                        ft.setCustomAnimations(R.anim.slide_fragment_bottom_in, R.anim.slide_fragment_fadeout);
                        // replace puts the new UserLog into layout_userlog in place of any
                        // fragment there; the container is made visible right after the commit is
                        // scheduled.
                        ft.replace(R.id.layout_userlog, userLog);
                        ft.show(userLog);
                        ft.commit();
                        layout_userlog.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
        return true;
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {

        // A null child returns false and leaves the click to the list's default handling.
        UserBizInfo userBizInfo = adapter.getChild(groupPosition, childPosition);
        if (userBizInfo != null) {
            gotoTalk(userBizInfo);
            return true;
        }
        return false;
    }

    /**
     * 进入与该用户的聊天
     */
    void gotoTalk(final UserBizInfo userBizInfo) {
        // The main server id is used only for the local talk lookup below.
        final long serverId = StateManager.getMainId(getContext());
        final int uid = LoginedUser.getId(getContext());
        // 不能和自己聊天
        if (userBizInfo.getUserId() != uid) {
            Context context = getContext();
            final String mainCode = StateManager.getMainCode(getContext());
            final TalkBizDao dao = TalkBizDao.getInstance(uid, mainCode, context);
            // The local lookup matches on both user ids and the server id.
            TalkBizInfo talkBizInfo = dao.getTalkBizByUserId(uid, userBizInfo.getUserId(), serverId);

            if (talkBizInfo != null) {
                // 本地存在，直接进入聊天
                Bundle bundle = new Bundle();
                // ChatTransitActivity gets the talk type 1, the talk id, the main code as
                // serverCode and the other user's name as title; the server path below builds the
                // same set.
                bundle.putInt("talkType", 1);
                bundle.putLong("talkId", talkBizInfo.getTalkId());
                bundle.putString("serverCode", mainCode);
                bundle.putString("talkTitle", userBizInfo.getUserName());

                Intent intent = new Intent(getContext(), ChatTransitActivity.class);
                intent.putExtras(bundle);
                getMainActivity().startActivity(intent);
                getMainActivity().overridePendingTransition(R.anim.slide_fragment_right_in, R.anim.slide_fragment_fadeout);

            } else {
                // 去服务器端获取聊天
                WebServiceManager manager = WebServiceManager.getInstance(getContext());
                manager.getTalkByUserId(userBizInfo.getUserId(), mainCode, new WebServiceManager.WebServiceListener<TalkBizInfo>() {

                    @Override
                    public void onPre() {
                        // The spinner stays visible until onPost hides it, whatever the answer.
                        pb.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onPost(String code, TalkBizInfo result) {
                        pb.setVisibility(View.GONE);
                        // Only a talk with a positive id opens a chat; a null answer or an id of 0
                        // or less shows the failure toast instead.
                        if (result != null && result.getTalkId() > 0) {
                            Bundle bundle = new Bundle();
                            bundle.putInt("talkType", 1);
                            bundle.putLong("talkId", result.getTalkId());
                            bundle.putString("serverCode", mainCode);
                            bundle.putString("talkTitle", userBizInfo.getUserName());

                            Intent intent = new Intent(getContext(), ChatTransitActivity.class);
                            intent.putExtras(bundle);
                            getMainActivity().startActivity(intent);
                            getMainActivity().overridePendingTransition(R.anim.slide_fragment_right_in, R.anim.slide_fragment_fadeout);

                            // 保存到本地数据库
                            dao.saveTalkBiz(result);
                        } else {
                            Toast.makeText(getContext(), R.string.talk_create_talk_fail, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }
    }

    /**
     * 异步加载数据
     */
    final class InitTask extends AsyncTask<Void, Void, List<UserBizInfo>> {

        @Override
        protected List<UserBizInfo> doInBackground(Void... params) {
            // Here the main code is read from PreferencesUtils; gotoTalk reads it from
            // StateManager.
            String mainCode = PreferencesUtils.getMainCode(getContext());
            UserTreeBizDao dao = UserTreeBizDao.getInstance(getContext(), mainCode);
            return dao.getUserList();
        }

        @Override
        protected void onPostExecute(List<UserBizInfo> result) {
            // A null or empty result hides the list and shows the empty label; otherwise the list,
            // visible from the start, is filled.
            if (result == null || result.size() == 0) {
                tv_empty.setVisibility(View.VISIBLE);
                groupListView.setVisibility(View.GONE);
            } else {
                // The server list is read on the UI thread and passed together with the users to
                // the adapter.
                List<ServerInfo> serverInfos = HostUtils.getServerList(getContext());
                adapter.handle(serverInfos, result);
            }
        }
    }
}
