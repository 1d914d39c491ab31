/*
 * Shows the user's workshop talk groups in a floating-group expandable list, first from the local
 * TalkBizDao cache and then from every server over the web service, and lets the user open,
 * create, rename, quit or delete a group. After the activity is created, InitTask loads the cached
 * list in the background and hands it to the adapter. It then starts UpdateWorkShop, which queries
 * each server, merges the results into the adapter and, when there are any, writes them back
 * through SaveData. Refresh broadcasts rerun UpdateWorkShop. Create, rename, quit and delete each
 * confirm through a dialog, call the web service, and on success change both the DAO and the
 * adapter so cache and list stay in step.
 */
package com.bradarel.ui.main.message;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bradarel.R;
import com.bradarel.api.WebServiceManager;
import com.bradarel.cache.Logs;
import com.bradarel.db.ServerDB;
import com.bradarel.db.TalkBizDao;
import com.bradarel.logic.MessageHandler;
import com.bradarel.logic.manage.LoginedUser;
import com.bradarel.logic.manage.StateManager;
import com.bradarel.model.ServerInfo;
import com.bradarel.model.biz.TalkBizInfo;
import com.bradarel.model.biz.TalkBizParticipantInfo;
import com.bradarel.ui.BaseFragment;
import com.bradarel.ui.adapter.WorkShopAdapter;
import com.bradarel.ui.chat.ChatTransitActivity;
import com.bradarel.ui.main.MainActivity;
import com.bradarel.utils.DialogUtils;
import com.bradarel.utils.HostUtils;
import com.bradarel.utils.PreferencesUtils;
import com.bradarel.widget.InputDialog;
import com.bradarel.widget.group.FloatingGroupExpandableListView;
import com.bradarel.widget.group.WrapperExpandableListAdapter;
import com.bradarel.widget.menu.OptionsMenu;

import java.util.ArrayList;
import java.util.List;

/** 工作组 */
public class Workshop extends BaseFragment implements ExpandableListView.OnChildClickListener,
        AdapterView.OnItemLongClickListener {

    /**
     * Tag used only for this fragment's log messages.
     */
    static final String TAG = Workshop.class.getName();

    /**
     * Created in onActivityCreated and wrapped before being set on the list; every later data
     * change goes through this instance, not the wrapper.
     */
    WorkShopAdapter adapter;
    /**
     * Views looked up in onCreateView; the background tasks toggle the progress bar and empty text
     * from their UI-thread callbacks.
     */
    FloatingGroupExpandableListView groupListView;
    ProgressBar progressBar;
    TextView tv_empty;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logs.i(TAG, "onCreateView");
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        final View view = inflater.inflate(R.layout.fragment_workshop, container, false);
        groupListView = (FloatingGroupExpandableListView) view.findViewById(R.id.list_group);
        progressBar = (ProgressBar) view.findViewById(R.id.bar_loading);
        tv_empty = (TextView) view.findViewById(R.id.list_empty);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Logs.i(TAG, "onActivityCreated");
        adapter = new WorkShopAdapter(getContext());
        // A null indicator hides the default expand arrow on group headers.
        groupListView.setGroupIndicator(null);
        groupListView.setOnChildClickListener(this);
        groupListView.setOnItemLongClickListener(this);
        groupListView.setAdapter(new WrapperExpandableListAdapter(adapter));
        // Loading starts here rather than in onCreateView because the adapter and listeners must
        // exist before InitTask's callback fills the adapter.
        new InitTask().execute();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Logs.i(TAG, "onDestroyView");
    }

    @Override
    public void onReceiver(Activity activity, Intent intent) {
        // Only the talk-group refresh action triggers a reload; the null check skips intents
        // without an action. Passing false lets the progress bar show again if the list is still
        // empty.
        if (intent.getAction() != null && intent.getAction().equals(MessageHandler.TALKGROUP_REFRESH)) {
            new UpdateWorkShop(false).execute();
        }
    }

    @Override
    public void onKeyDown(int keyCode, KeyEvent event, Activity activity, BaseFragment parent) {
        // Back returns to the home screen through MainActivity instead of default handling; every
        // other key goes to the base class.
        if (keyCode == KeyEvent.KEYCODE_BACK) { // 回退键
            ((MainActivity) activity).showHome();
        } else {
            super.onKeyDown(keyCode, event, activity, parent);
        }
    }

    @Override
    public boolean onMenuOpened(Activity activity) {
        // Opening the options menu is used as the entry point for creating a group, and true marks
        // the event handled.
        addTalk(activity);
        return true;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // The item may be a group header rather than a TalkBizInfo, so only talk rows get the
        // menu; true is returned in every case, which consumes the long press on headers too.
        final Object object = parent.getItemAtPosition(position);
        if (object instanceof TalkBizInfo) {
            final TalkBizInfo talkBizInfo = (TalkBizInfo) object;
            DialogUtils.showWorkshopMenu(getMainActivity(), talkBizInfo, new OptionsMenu.OnItemClickListener() {
                @Override
                public void onClicked(OptionsMenu.MenuInfo info) {
                    // Menu id 9 opens the chat, 5 quits, 6 renames and 7 deletes; other ids do
                    // nothing. The server code is looked up from the item's server id because the
                    // web-service calls are addressed by code.
                    if (info.id == 9) {
                        gotoTalk(talkBizInfo);
                    } else if (info.id == 5) {
                        final ServerInfo serverInfo = HostUtils.getServerInfo(getContext(), talkBizInfo.getServerId());
                        exitTalk(talkBizInfo, serverInfo.getServerCode());
                    } else if (info.id == 6) {
                        final ServerInfo serverInfo = HostUtils.getServerInfo(getContext(), talkBizInfo.getServerId());
                        renameTalk(talkBizInfo, serverInfo.getServerCode());
                    } else if (info.id == 7) {
                        final ServerInfo serverInfo = HostUtils.getServerInfo(getContext(), talkBizInfo.getServerId());
                        removeTalk(talkBizInfo, serverInfo.getServerCode());
                    }
                }
            });
        }
        return true;
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        // A null child makes the method return false so the list treats the click as unhandled.
        final TalkBizInfo talkBizInfo = adapter.getChild(groupPosition, childPosition);
        if (talkBizInfo != null) {
            gotoTalk(talkBizInfo);
            return true;
        }
        return false;
    }

    /**
     * Asks for confirmation, then calls quitWorkshop. Only a result of -1 counts as success; any
     * other result leaves the cache and list unchanged with no message.
     */
    void exitTalk(final TalkBizInfo talkBizInfo, final String serverCode) {
        String title = getString(R.string.dialog_operate_title);
        String message = getString(R.string.dialog_operate_exit);
        DialogUtils.showMessageDialog(getMainActivity(), title, message, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final WebServiceManager manager = WebServiceManager.getInstance(getContext());
                manager.quitWorkshop(talkBizInfo.getTalkId(), serverCode, new WebServiceManager.WebServiceListener<Integer>() {
                    @Override
                    public void onPost(String soap, Integer data) {
                        if (data == -1) {
                            Toast.makeText(getContext(), R.string.talkgroup_quit_succeed, Toast.LENGTH_SHORT).show();
                            // The DAO is opened for the logged-in user and the main server code,
                            // while the row itself is matched by talk id plus server id.
                            final TalkBizDao dao = TalkBizDao.getInstance(LoginedUser.getId(getContext()), StateManager.getMainCode(getContext()), getContext());
                            dao.deleteTalkBiz(talkBizInfo.getTalkId(), talkBizInfo.getServerId());
                            adapter.removeItem(talkBizInfo);
                        }
                    }
                });
            }
        });
    }

    /**
     * The dialog starts with the current name, which comes back as hint. Blank or whitespace-only
     * input shows a toast and returns without dismissing, so the user can type again.
     */
    void renameTalk(final TalkBizInfo talkBizInfo, final String serverCode) {
        DialogUtils.showInputDialog(getMainActivity(), talkBizInfo.getTalkName(), new InputDialog.OnResultClickListener() {
            @Override
            public void onResult(final Dialog dilaog, final CharSequence hint, final CharSequence value) {
                if (value == null || value.toString().trim().length() == 0) {
                    Toast.makeText(getContext(), R.string.folder_inputText_null, Toast.LENGTH_SHORT).show();
                    return;
                }

                // An unchanged name skips the request and just closes the dialog, e.g. "Team" kept
                // as "Team". Otherwise the dialog is dismissed right after the request is sent,
                // before its result arrives.
                if (value == null || !value.equals(hint)) {
                    // 修改工作组名称
                    WebServiceManager manager = WebServiceManager.getInstance(getContext());
                    manager.changeWorkshopName(talkBizInfo.getTalkId(), value.toString(), serverCode, new WebServiceManager.WebServiceListener<Integer>() {
                        @Override
                        public void onPost(String soap, Integer data) {
                            if (data == -1) {
                                Toast.makeText(getContext(), R.string.talkgroup_modify_success, Toast.LENGTH_SHORT).show();
                                // On -1 the new name is written to the DAO row, the in-memory
                                // object and the adapter row, so the cache and the visible list
                                // agree.
                                final TalkBizDao dao = TalkBizDao.getInstance(LoginedUser.getId(getContext()), PreferencesUtils.getMainCode(getContext()), getContext());
                                dao.updateTalkName(talkBizInfo.getTalkId(), talkBizInfo.getServerId(), value.toString());
                                talkBizInfo.setTalkName(value.toString());
                                adapter.updateItem(talkBizInfo);
                            }
                        }
                    });
                }
                dilaog.dismiss();
            }
        });
    }

    /**
     * Same confirm-then-call flow as exitTalk, using delWorkshop and the delete prompt; again only
     * -1 removes the item locally.
     */
    void removeTalk(final TalkBizInfo talkBizInfo, final String serverCode) {
        String title = getString(R.string.dialog_operate_title);
        String message = getString(R.string.dialog_operate_del);
        DialogUtils.showMessageDialog(getMainActivity(), title, message, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final WebServiceManager manager = WebServiceManager.getInstance(getContext());
                manager.delWorkshop(talkBizInfo.getTalkId(), serverCode, new WebServiceManager.WebServiceListener<Integer>() {
                    @Override
                    public void onPost(String soap, Integer data) {
                        if (data == -1) {
                            Toast.makeText(getContext(), R.string.folder_delete_succeed, Toast.LENGTH_SHORT).show();
                            final TalkBizDao dao = TalkBizDao.getInstance(LoginedUser.getId(getContext()), StateManager.getMainCode(getContext()), getContext());
                            dao.deleteTalkBiz(talkBizInfo.getTalkId(), talkBizInfo.getServerId());
                            adapter.removeItem(talkBizInfo);
                        }
                    }
                });
            }
        });
    }

    void addTalk(Activity activity) {
        // Without a main server code nothing happens, because the new group is created on that
        // server and cached under that code.
        final String code = StateManager.getMainCode(getContext());
        if (code != null) {
            DialogUtils.showCreateWorkshopMenu(activity, new InputDialog.OnResultClickListener() {
                @Override
                public void onResult(final Dialog dialog, final CharSequence hint, final CharSequence value) {
                    if (value == null || value.toString().trim().length() == 0) {
                        Toast.makeText(getContext(), R.string.folder_inputText_null, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // Input equal to the hint closes the dialog without creating anything; blank
                    // input above keeps the dialog open.
                    if (value == null || !value.equals(hint)) {
                        // 创建工作组
                        WebServiceManager manager = WebServiceManager.getInstance(getContext());
                        manager.addWorkshop(value.toString(), code, new WebServiceManager.WebServiceListener<Integer>() {
                            @Override
                            public void onPost(String soap, Integer data) {
                                // A result of 0 or below means creation failed and nothing is
                                // added. Any other value adds a local item with that value as the
                                // talk id; the success toast and dialog dismissal happen only for
                                // values above 0.
                                if (data <= 0) {
                                    Toast.makeText(getContext(), R.string.talkgroup_add_fail, Toast.LENGTH_SHORT).show();
                                } else {
                                    if (data > 0) {
                                        Toast.makeText(getContext(), R.string.talkgroup_add_success, Toast.LENGTH_SHORT).show();
                                        dialog.dismiss();
                                    }

                                    // 添加到列表
                                    TalkBizInfo talkBizInfo = new TalkBizInfo();
                                    talkBizInfo.setTalkId(data);
                                    talkBizInfo.setOwnerId(LoginedUser.getId(getContext()));
                                    talkBizInfo.setTalkName(value.toString());
                                    talkBizInfo.setServerId(StateManager.getMainId(getContext()));

                                    List<TalkBizParticipantInfo> participantInfos = new ArrayList<>();
                                    TalkBizParticipantInfo pInfo = new TalkBizParticipantInfo();
                                    pInfo.setParentServerId(talkBizInfo.getServerId());
                                    pInfo.setUserId(LoginedUser.getId(getContext()));
                                    pInfo.setSex(LoginedUser.getGender(getContext()));
                                    pInfo.setUserName(LoginedUser.getUserName(getContext()));
                                    participantInfos.add(pInfo);
                                    talkBizInfo.setParticipantList(participantInfos);

                                    // Saved under the same main code that addWorkshop was called
                                    // with.
                                    TalkBizDao talkBizDao = TalkBizDao.getInstance(LoginedUser.getId(getContext()), code, getContext());
                                    talkBizDao.saveTalkBiz(talkBizInfo);
                                    adapter.addItem(talkBizInfo);
                                }
                            }
                        });
                    } else {
                        dialog.dismiss();
                    }
                }
            });
        }
    }

    void gotoTalk(TalkBizInfo talkBizInfo) {
        // The server code comes from ServerDB by the item's server id. ChatTransitActivity
        // receives talkType 2 together with the talk id, that code and the title.
        final String code = ServerDB.getInstance(getContext()).getServerCode(talkBizInfo.getServerId());
        Bundle bundle = new Bundle();
        bundle.putInt("talkType", 2);
        bundle.putLong("talkId", talkBizInfo.getTalkId());
        bundle.putString("serverCode", code);
        bundle.putString("talkTitle", talkBizInfo.getTalkName());
        Intent intent = new Intent(getContext(), ChatTransitActivity.class);
        intent.putExtras(bundle);
        getMainActivity().startActivity(intent);
        // overridePendingTransition must follow startActivity to apply the slide animation to this
        // transition.
        getMainActivity().overridePendingTransition(R.anim.slide_fragment_right_in, R.anim.slide_fragment_fadeout);
    }

    /** 初始化工作组 */
    final class InitTask extends AsyncTask<Void, Void, List<TalkBizInfo>> {
        @Override
        protected List<TalkBizInfo> doInBackground(Void... params) {
            // Reads the cached list for the logged-in user and main server code off the UI thread.
            final TalkBizDao dao = TalkBizDao.getInstance(LoginedUser.getId(getContext()), StateManager.getMainCode(getContext()), getContext());
            return dao.getWorkShopList();
        }

        @Override
        protected void onPostExecute(List<TalkBizInfo> result) {
            // An empty cache leaves the adapter untouched. Either way UpdateWorkShop(false) runs
            // next, so cached rows appear first and server data follows.
            if (result.size() > 0) {
                final List<ServerInfo> serverInfos = HostUtils.getServerList(getContext());
                adapter.handle(serverInfos, result);
            }
            new UpdateWorkShop(false).execute();
        }
    }

    /** 更新工作组列表 */
    final class UpdateWorkShop extends AsyncTask<Void, Void, List<TalkBizInfo>> {
        /**
         * When true, the progress bar is left alone both before and after loading.
         */
        boolean isRefresh;

        public UpdateWorkShop(boolean isRefresh) {
            this.isRefresh = isRefresh;
        }

        @Override
        protected void onPreExecute() {
            // The spinner shows only on a non-refresh load while the adapter has no groups, e.g. a
            // first launch with an empty cache; cached rows otherwise stay visible without it.
            if (!isRefresh && adapter.getGroupCount() == 0) {
                progressBar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected List<TalkBizInfo> doInBackground(Void... params) {
            List<TalkBizInfo> list = new ArrayList<>();
            // Each server is queried in turn with a blocking call on this background thread, so
            // the total wait is the sum over servers.
            final List<ServerInfo> serverList = ServerDB.getInstance(getContext()).getList();
            final WebServiceManager manager = WebServiceManager.getInstance(getContext());
            for (ServerInfo info : serverList) {
                final int uId = StateManager.getVisibleUserId(info.getServerCode(), getContext());
                // Servers where the visible user id is 0 or less are skipped, as are null
                // responses. getTalkBizList tags each returned item with that server's id.
                if (uId > 0) {
                    List<TalkBizInfo> item = manager.getWorkshopList_NoAsync(info.getServerCode());
                    if (item != null) {
                        list.addAll(TalkBizInfo.getTalkBizList(item, info.getServerId()));
                    }
                }
            }
            return list;
        }

        @Override
        protected void onPostExecute(List<TalkBizInfo> result) {
            if (!isRefresh) {
                // Hidden on every non-refresh load, whether or not onPreExecute showed it.
                progressBar.setVisibility(View.GONE);
            }
            // A non-empty result replaces the adapter data and is then cached. An empty result
            // keeps any rows already shown and reveals the empty text only when the adapter has no
            // groups, e.g. three cached groups and no server data leave those groups on screen
            // with no empty text.
            if (result != null && result.size() != 0) {
                final List<ServerInfo> serverInfos = HostUtils.getServerList(getContext());
                adapter.handle(serverInfos, result);
                tv_empty.setVisibility(View.GONE);
                new SaveData(result).execute();
            } else {
                if (adapter.getGroupCount() == 0) {
                    tv_empty.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /** 保存数据 */
    final class SaveData extends AsyncTask<Void, Void, Void> {
        /**
         * The merged server list handed over by UpdateWorkShop, written out on a background
         * thread.
         */
        List<TalkBizInfo> list;

        SaveData(List<TalkBizInfo> list) {
            this.list = list;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The whole list goes through the DAO for the main server code, even though it may
            // hold items from several servers, each carrying its own server id.
            TalkBizDao dao = TalkBizDao.getInstance(LoginedUser.getId(getContext()), StateManager.getMainCode(getContext()), getContext());
            dao.saveTalkBizList(list);
            return null;
        }
    }
}
