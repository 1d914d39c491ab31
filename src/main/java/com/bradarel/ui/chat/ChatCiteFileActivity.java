/*
 * Shows the files and folders cited by one talk, lets the talk's owner add or remove them, and
 * sends the edited set to the server. onCreate reads the talk id and server code from the intent
 * and starts LoadData. LoadData reads the talk from the local TalkBizDao and falls back to
 * WebServiceManager.getTalkByTalkId when nothing local is listed. CiteAdapter holds the working
 * copy in fileInfos, folderInfos and the combined data list, and every removal path keeps these
 * and its count in step. New picks return from DocBrowserActivity through onActivityResult; the
 * confirm button calls setupWorkshop only when isChange finds the working lists differ from the
 * loaded talk.
 */
package com.bradarel.ui.chat;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bradarel.R;
import com.bradarel.api.WebServiceManager;
import com.bradarel.cache.Logs;
import com.bradarel.db.TalkBizDao;
import com.bradarel.logic.DocHandler;
import com.bradarel.logic.manage.LoginedUser;
import com.bradarel.logic.manage.StateManager;
import com.bradarel.model.ServerInfo;
import com.bradarel.model.biz.TalkBizInfo;
import com.bradarel.model.biz.TalkBizFileInfo;
import com.bradarel.model.biz.TalkBizFolderInfo;
import com.bradarel.ui.BaseActivity;
import com.bradarel.ui.browser.DocBrowserActivity;
import com.bradarel.utils.HostUtils;
import com.bradarel.utils.ImageUtils;
import com.bradarel.utils.PreferencesUtils;
import com.bradarel.utils.TalkUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 引用文件
 *
 */
public class ChatCiteFileActivity extends BaseActivity implements OnClickListener, OnItemClickListener {
    static final String TAG = ChatCiteFileActivity.class.getName();
    /**
     * Talk whose citations are shown; it is 0 when the intent carries no talkId extra.
     */
    long talkId;
    /**
     * Code of the server the talk lives on; it is resolved to a ServerInfo whenever a numeric
     * server id is needed.
     */
    String serverCode;
    TalkBizDao dao;
    /**
     * Last loaded talk record, from the DAO or the server. It is null until a load succeeds, and
     * isChange uses it as the baseline that the adapter's lists are compared against.
     */
    TalkBizInfo talkBizInfo;
    RelativeLayout layout_operate;
    ImageButton ibtn_back;
    ImageButton ibtn_add;
    ImageButton ibtn_remove;
    ImageButton ibtn_ok;
    /**
     * Overlay images shown over the add, remove and confirm buttons while they are disabled for a
     * user who is not the owner.
     */
    ImageView iv_invalid_add;
    ImageView iv_invalid_remove;
    ImageView iv_invalid_ok;
    ListView mListView;
    TextView txt_empty;
    ProgressBar bar_loading;
    CiteAdapter adapter;
    // 列表项删除按钮的可见性，VISIBLE 时为删除模式
    int removeState = View.GONE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logs.i(TAG, "onCreate()");
        setContentView(R.layout.activity_citefile);
        ibtn_back = (ImageButton) findViewById(R.id.ibtn_back);
        ibtn_add = (ImageButton) findViewById(R.id.ibtn_cite_add);
        ibtn_remove = (ImageButton) findViewById(R.id.ibtn_cite_remove);
        ibtn_ok = (ImageButton) findViewById(R.id.ibtn_cite_ok);
        iv_invalid_add = (ImageView) findViewById(R.id.iv_invalid_cite_add);
        iv_invalid_remove = (ImageView) findViewById(R.id.iv_invalid_cite_remove);
        iv_invalid_ok = (ImageView) findViewById(R.id.iv_invalid_cite_ok);
        layout_operate = (RelativeLayout) findViewById(R.id.layout_chat_cite_operate);
        mListView = (ListView) findViewById(R.id.list);
        txt_empty = (TextView) findViewById(R.id.list_empty);
        bar_loading = (ProgressBar) findViewById(R.id.bar_loading);
        // fromChat defaults to false, so callers that omit it get a read-only view with the
        // operate bar hidden.
        boolean isShowEdit=getIntent().getBooleanExtra("fromChat",false);
        if(!isShowEdit)layout_operate.setVisibility(View.GONE);
        talkId = getIntent().getLongExtra("talkId", 0);
        serverCode = getIntent().getStringExtra("serverCode");
        ibtn_back.setOnClickListener(this);
        ibtn_add.setOnClickListener(this);
        ibtn_remove.setOnClickListener(this);
        ibtn_ok.setOnClickListener(this);
        // The buttons stay disabled until the load learns the talk's owner and finds that it is
        // the logged-in user.
        ibtn_add.setEnabled(false);
        ibtn_remove.setEnabled(false);
        ibtn_ok.setEnabled(false);
        adapter = new CiteAdapter();
        mListView.setAdapter(adapter);
        mListView.setOnItemClickListener(this);
        // The DAO is scoped to the logged-in user and the main server code, and it must exist
        // before LoadData uses it in the background.
        dao = TalkBizDao.getInstance(LoginedUser.getId(this), StateManager.getMainCode(this), this);
        new LoadData().execute();
    }

    /**
     * Loads in two stages: doInBackground reads the local copy, and onPostExecute falls back to
     * the web service when no local record exists or the record lists nothing to show.
     */
    final class LoadData extends AsyncTask<Void, Void, Void> {
        ServerInfo serverInfo;

        @Override
        protected void onPreExecute() {
            bar_loading.setVisibility(View.GONE);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // The DAO lookup needs a server id derived from serverCode. If the code cannot be
                // resolved, talkBizInfo stays as it was and onPostExecute goes to the network.
                serverInfo = HostUtils.getServerInfo(getApplicationContext(), serverCode);
                if (serverInfo != null) {
                    talkBizInfo = dao.getTalkBiz(talkId, serverInfo.getServerId());
                }
            } catch (Exception e) {
                // A failure is only logged and leaves talkBizInfo unchanged, so the network path
                // below still runs.
                Logs.print(e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (talkBizInfo != null) {
                adapter.loadData(talkBizInfo.getFileList(), talkBizInfo.getFolderList());
                // Only the talk's owner may edit the citations. For example, owner id 42 with
                // logged-in user 42 enables all three buttons and hides their overlays; any other
                // user gets disabled buttons under visible overlays.
                if (talkBizInfo.getOwnerId() == LoginedUser.getId(getApplicationContext())) {
                    ibtn_add.setEnabled(true);
                    ibtn_remove.setEnabled(true);
                    ibtn_ok.setEnabled(true);

                    iv_invalid_add.setVisibility(View.GONE);
                    iv_invalid_remove.setVisibility(View.GONE);
                    iv_invalid_ok.setVisibility(View.GONE);
                } else {
                    ibtn_add.setEnabled(false);
                    ibtn_remove.setEnabled(false);
                    ibtn_ok.setEnabled(false);

                    iv_invalid_add.setVisibility(View.VISIBLE);
                    iv_invalid_remove.setVisibility(View.VISIBLE);
                    iv_invalid_ok.setVisibility(View.VISIBLE);
                }
                // A local record with at least one file or folder ends loading here. An empty
                // local record still falls through to the server request.
                if (adapter.getCount() > 0) {
                    bar_loading.setVisibility(View.GONE);
                    return;
                }
            }
            WebServiceManager manager = WebServiceManager.getInstance(getApplicationContext());
            manager.getTalkByTalkId(talkId, serverCode, new WebServiceManager.WebServiceListener<TalkBizInfo>() {
                @Override
                public void onPost(String errCode, TalkBizInfo info) {
                    bar_loading.setVisibility(View.GONE);
                    if (info != null) {
                        // A server answer replaces the local record and refreshes the list. It is
                        // also written back through the DAO, so a later open can be served from
                        // the local copy.
                        talkBizInfo = info;
                        adapter.loadData(talkBizInfo.getFileList(), talkBizInfo.getFolderList());
                        dao.saveTalkBiz(talkBizInfo);
                        if (talkBizInfo.getOwnerId() == LoginedUser.getId(getApplicationContext())) {
                            ibtn_add.setEnabled(true);
                            ibtn_remove.setEnabled(true);
                            ibtn_ok.setEnabled(true);

                            iv_invalid_add.setVisibility(View.GONE);
                            iv_invalid_remove.setVisibility(View.GONE);
                            iv_invalid_ok.setVisibility(View.GONE);
                        } else {
                            ibtn_add.setEnabled(false);
                            ibtn_remove.setEnabled(false);
                            ibtn_ok.setEnabled(false);

                            iv_invalid_add.setVisibility(View.VISIBLE);
                            iv_invalid_remove.setVisibility(View.VISIBLE);
                            iv_invalid_ok.setVisibility(View.VISIBLE);
                        }
                    }
                    // The empty label shows both when the server returned nothing and when the
                    // returned talk has no files or folders.
                    if (adapter.getCount() == 0) {
                        txt_empty.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logs.i(TAG, "onDestroy()");
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.ibtn_back) {//返回
            finish();
            overridePendingTransition(R.anim.slide_fragment_fadein, R.anim.slide_fragment_right_out);
        } else if (v.getId() == R.id.ibtn_cite_add) {//添加
            // The browser receives the current picks so it can start from them. Empty lists are
            // not put into the intent at all.
            Intent intent = new Intent(this, DocBrowserActivity.class);
            if (adapter.getFileInfos().size() > 0)
                intent.putParcelableArrayListExtra("files", adapter.getFileInfos());
            if (adapter.getFolderInfos().size() > 0)
                intent.putParcelableArrayListExtra("folders", adapter.getFolderInfos());
            intent.putExtra("fromChatCiteFile", true);
            startActivityForResult(intent, 1);
            overridePendingTransition(R.anim.slide_fragment_bottom_in, R.anim.slide_fragment_fadeout);
        } else if (v.getId() == R.id.ibtn_cite_remove) {//移除
            // With nothing listed there is nothing to delete, so remove mode is never entered on
            // an empty list.
            if (adapter.getCount() == 0)
                return;
            // Toggles remove mode. The redraw applies removeState to each row's delete button in
            // getView.
            removeState = removeState == View.GONE ? View.VISIBLE : View.GONE;
            adapter.notifyDataSetChanged();
        } else if (v.getId() == R.id.ibtn_cite_ok) {//确认
            // Nothing is sent when the working lists match the loaded talk. In both cases remove
            // mode is closed afterwards.
            if (isChange()) {
                ServerInfo serverInfo = HostUtils.getServerInfo(getApplicationContext(), serverCode);
                // When serverCode cannot be resolved, -1 is passed as the server id to the file
                // and folder ID builders.
                long serverId = serverInfo != null ? serverInfo.getServerId() : -1;
                String userIdsStr = null, groupIdsStr = null, serverIdsStr = null;
                // Participants, groups and servers are not edited on this screen. They are resent
                // from the loaded talk so the request carries the whole talk setup next to the new
                // file and folder lists.
                if (talkBizInfo != null) {
                    userIdsStr = TalkUtils.getTalkBiz_UserIdsStr(talkBizInfo.getParticipantList());
                    groupIdsStr = TalkUtils.getTalkBiz_GroupIdsStr(talkBizInfo.getGroupList());
                    serverIdsStr = TalkUtils.getTalkBiz_ServerIdsStr(talkBizInfo.getServerList());
                }
                String fileIdsStr = TalkUtils.getTalkBiz_FileIdsStr(adapter.fileInfos, serverId);
                String folderIdsStr = TalkUtils.getTalkBiz_FolderIdsStr(adapter.folderInfos, serverId);
                // Each ID string falls back to "0" when it is null or empty, so the request never
                // carries a blank argument. For example, a talk with no cited folders sends
                // folderIdsStr as "0".
                userIdsStr = (userIdsStr == null || "".equals(userIdsStr)) ? "0" : userIdsStr;
                groupIdsStr = (groupIdsStr == null || "".equals(groupIdsStr)) ? "0" : groupIdsStr;
                serverIdsStr = (serverIdsStr == null || "".equals(serverIdsStr)) ? "0" : serverIdsStr;
                fileIdsStr = (fileIdsStr == null || "".equals(fileIdsStr)) ? "0" : fileIdsStr;
                folderIdsStr = (folderIdsStr == null || "".equals(folderIdsStr)) ? "0" : folderIdsStr;
                WebServiceManager manager = WebServiceManager.getInstance(getApplicationContext());
                manager.setupWorkshop(talkId, userIdsStr, groupIdsStr, serverIdsStr, fileIdsStr, folderIdsStr, serverCode, new WebServiceManager.WebServiceListener<Integer>() {
                    @Override
                    public void onPost(String errCode, Integer result) {
                        // A result of -1 shows the success message; any other value shows the
                        // failure message.
                        if (result == -1) {
                            Toast.makeText(getApplicationContext(), R.string.talkgroup_modify_success, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getApplicationContext(), R.string.talkgroup_modify_fail, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
            // Remove mode is closed on confirm even when nothing was sent.
            removeState = View.GONE;
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled browser, or a result without data, leaves the current list untouched.
        if (resultCode == RESULT_CANCELED || data == null) return;
        ArrayList<TalkBizFileInfo> files = data.getParcelableArrayListExtra("files");
        ArrayList<TalkBizFolderInfo> folders = data.getParcelableArrayListExtra("folders");
        // Each returned item is stamped with the talk server's id as its parent server. If
        // serverCode cannot be resolved, the items are kept without that stamp.
        ServerInfo serverInfo = HostUtils.getServerInfo(getApplicationContext(), serverCode);
        if (serverInfo != null) {
            if (files != null) {
                for (int i = 0, len = files.size(); i < len; i++) {
                    TalkBizFileInfo temp = files.get(i);
                    temp.setParentServerId(serverInfo.getServerId());
                    files.set(i, temp);
                }
            }
            if (folders != null) {
                for (int i = 0, len = folders.size(); i < len; i++) {
                    TalkBizFolderInfo temp = folders.get(i);
                    temp.setParentServerId(serverInfo.getServerId());
                    folders.set(i, temp);
                }
            }
        }
        // The browser's result replaces the whole working set rather than adding to it. A result
        // that carries only files clears the folders, because loadData clears all lists and a null
        // list adds nothing.
        adapter.loadData(files, folders);
        // The empty label is only hidden here, never shown, so an empty result leaves the label as
        // it was.
        if (adapter.getCount() > 0) {
            txt_empty.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean flag;
        // The back key mirrors the back button and finishes with the same slide-out animation.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            overridePendingTransition(R.anim.slide_fragment_fadein, R.anim.slide_fragment_right_out);
            flag = true;
        } else {
            flag = super.onKeyDown(keyCode, event);
        }
        return flag;
    }

    /**
     * Handles a row's own delete button. The row position comes from the tag set in getView, so it
     * is the position the row had when it was last drawn.
     */
    final View.OnClickListener delteItemOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getTag() instanceof Integer) {
                int position = Integer.valueOf(v.getTag().toString());
                Object obj = adapter.data.get(position);
                // Removing by index from data and decrementing count keeps getCount in step with
                // the rows. The typed list is then pruned by object, so fileInfos and folderInfos
                // keep matching what is shown.
                adapter.data.remove(position);
                adapter.count--;
                // Leaving remove mode when the last item goes means a list filled again later does
                // not start with delete buttons shown.
                if (adapter.count == 0) {
                    removeState = View.GONE;
                }
                adapter.notifyDataSetChanged();
                if (obj instanceof TalkBizFileInfo) {
                    adapter.fileInfos.remove(obj);
                } else if (obj instanceof TalkBizFolderInfo) {
                    adapter.folderInfos.remove(obj);
                }
                if (adapter.getCount() == 0) {
                    txt_empty.setVisibility(View.VISIBLE);
                }
            }
        }
    };

    /**
     * 适配器
     */
    final class CiteAdapter extends BaseAdapter {
        public CiteAdapter() {

        }

        /**
         * Typed lists read by isChange, the confirm request and the browser intent. They must hold
         * the same objects as data so that remove(Object) finds them.
         */
        ArrayList<TalkBizFileInfo> fileInfos = new ArrayList<TalkBizFileInfo>();
        ArrayList<TalkBizFolderInfo> folderInfos = new ArrayList<TalkBizFolderInfo>();
        /**
         * Combined rows in display order, folders first and then files.
         */
        List<Object> data = new ArrayList<Object>();
        /**
         * Row count kept by hand: loadData sets it from data.size(), and each deletion decrements
         * it.
         */
        int count = 0;
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        /**
         * Clears all three lists, then adds folders before files, so folders sit at the top. For
         * example, 2 folders and 3 files give folder rows 0 to 1, file rows 2 to 4 and a count of
         * 5. A null argument adds nothing.
         */
        public void loadData(List<TalkBizFileInfo> files, List<TalkBizFolderInfo> folders) {
            data.clear();
            folderInfos.clear();
            fileInfos.clear();
            if (folders != null) {
                folderInfos.addAll(folders);
                data.addAll(folders);
            }
            if (files != null) {
                fileInfos.addAll(files);
                data.addAll(files);
            }
            count = data.size();
            notifyDataSetChanged();
        }

        /**
         * Returns the adapter's own list, so any change a caller makes changes the adapter.
         */
        public ArrayList<TalkBizFileInfo> getFileInfos() {
            return fileInfos;
        }

        public ArrayList<TalkBizFolderInfo> getFolderInfos() {
            return folderInfos;
        }

        @Override
        public int getCount() {
            return count;
        }

        @Override
        public Object getItem(int position) {
            return data.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions serve as ids, so ids shift after a deletion.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder vh;
            // Rows are recycled. A new row is inflated, and its views are cached in a ViewHolder
            // tag, only when no convertView is given.
            if (convertView == null) {
                vh = new ViewHolder();
                convertView = inflater.inflate(R.layout.layout_chat_citefile_item, parent, false);
                vh.icon = (ImageView) convertView.findViewById(R.id.iv_icon);
                vh.icon_overlay = (ImageView) convertView.findViewById(R.id.iv_overlay_icon);
                vh.fileName = (TextView) convertView.findViewById(R.id.tv_name);
                vh.delete = (ImageButton) convertView.findViewById(R.id.ibtn_remove);
                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }
            Object object = data.get(position);
            if (object instanceof TalkBizFolderInfo) {
                TalkBizFolderInfo folderInfo = (TalkBizFolderInfo) object;
                vh.icon.setImageResource(R.drawable.ico_folder);
                if (folderInfo.isShared()) {//共享
                    vh.icon_overlay.setImageResource(R.drawable.ico_overlay_share);
                } else {
                    // Clearing the overlay is needed because a recycled row may still carry the
                    // previous item's badge.
                    vh.icon_overlay.setImageBitmap(null);
                }
                vh.fileName.setText(folderInfo.getFolderName());
            } else if (object instanceof TalkBizFileInfo) {
                TalkBizFileInfo fileInfo = (TalkBizFileInfo) object;
                vh.icon.setImageResource(ImageUtils.getFileResId_48(getApplication(), fileInfo.getFileName()));
                // The two checks key the server differently: the download check uses the file's
                // server id, and the version check uses the main code from preferences.
                boolean isDownload = DocHandler.isDownloadFinish(fileInfo.getFileId(), fileInfo.getVersion(), fileInfo.getServerId(), getApplication());
                boolean isUpdate = DocHandler.isNewVersion(fileInfo.getFileId(), fileInfo.getVersion(), PreferencesUtils.getMainCode(getApplication()), getApplication());
                // Badges are ranked: downloaded wins over update, which wins over shared. A file
                // that is both downloaded and shared shows only the downloaded badge.
                if (isDownload) {//已下载
                    vh.icon_overlay.setImageResource(R.drawable.ico_overlay_ok);
                } else if (isUpdate) {//更新
                    vh.icon_overlay.setImageResource(R.drawable.ico_overlay_update);
                } else if (fileInfo.isShared()) {// 共享
                    vh.icon_overlay.setImageResource(R.drawable.ico_overlay_share);
                } else {
                    vh.icon_overlay.setImageBitmap(null);
                }
                vh.fileName.setText(fileInfo.getFileName());
            }
            // The position tag and the current removeState are set again on every bind, so a
            // recycled row never keeps a stale position or visibility.
            vh.delete.setTag(position);
            vh.delete.setVisibility(removeState);
            vh.delete.setOnClickListener(delteItemOnClickListener);
            return convertView;
        }

        class ViewHolder {
            public ImageView icon;
            public ImageView icon_overlay;
            public TextView fileName;
            public ImageButton delete;
        }
    }

    /**
     * In remove mode, a tap on a row deletes it in the same way as its delete button. Otherwise
     * the tap opens the file or folder on the server that owns it.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Object data = parent.getItemAtPosition(position);
        if (removeState == View.VISIBLE) {
            adapter.data.remove(position);
            adapter.count--;
            if (adapter.count == 0) {
                removeState = View.GONE;
            }
            adapter.notifyDataSetChanged();
            if (data instanceof TalkBizFileInfo) {
                adapter.fileInfos.remove(data);
            } else if (data instanceof TalkBizFolderInfo) {
                adapter.folderInfos.remove(data);
            }
            if (adapter.getCount() == 0) {
                txt_empty.setVisibility(View.VISIBLE);
            }
        } else {
            if (data instanceof TalkBizFileInfo) {
                TalkBizFileInfo fileInfo = (TalkBizFileInfo) data;
                // The lookup uses the item's own server id rather than serverCode, so a cited item
                // from another server opens there. An item whose server cannot be resolved is
                // ignored.
                ServerInfo serverInfo = HostUtils.getServerInfo(this, fileInfo.getServerId());
                if (serverInfo != null)
                    DocHandler.openFile(fileInfo.getFileId(), serverInfo.getServerCode(), this);
            } else if (data instanceof TalkBizFolderInfo) {
                TalkBizFolderInfo folderInfo = (TalkBizFolderInfo) data;
                ServerInfo serverInfo = HostUtils.getServerInfo(this, folderInfo.getServerId());
                if (serverInfo != null) {
                    // The ServerInfo only serves as an existence check here; openFolder takes the
                    // folder's server id directly.
                    DocHandler.openFolder(folderInfo.getFolderId(), folderInfo.getServerId(), this, true);
                }
            }
        }
    }

    /**
     * Reports whether the working lists differ from talkBizInfo by count or by ids; order does not
     * matter. With no loaded talk, or when the talk lacks a file or folder list while the adapter
     * holds such items, it returns true. For loaded files 5 and 7 against adapter files 7 and 5,
     * the sizes match and each id is found, so the files count as unchanged. An adapter holding
     * only file 5 differs in size and returns true.
     */
    boolean isChange() {
        boolean flag = true;
        if (talkBizInfo != null && (talkBizInfo.getFileList() != null || adapter.getFileInfos().size() <= 0) && (talkBizInfo.getFolderList() != null || adapter.getFolderInfos().size() <= 0)) {
            // A null list on the talk is skipped, because the guard above already ensured that the
            // matching adapter list is empty.
            if (talkBizInfo.getFileList() != null) {
                if (talkBizInfo.getFileList().size() != adapter.getFileInfos().size())
                    return flag;
                // Each adapter id must appear in the loaded list. Together with the equal sizes,
                // this treats the two lists as the same set of ids.
                for (TalkBizFileInfo inFileInfo : adapter.getFileInfos()) {
                    long inFileId = inFileInfo.getFileId();
                    boolean containFlag = false;
                    for (TalkBizFileInfo orFileInfo : talkBizInfo.getFileList()) {
                        if (inFileId == orFileInfo.getFileId()) {
                            containFlag = true;
                            break;
                        }
                    }
                    if (!containFlag)
                        return flag;
                }
            }
            if (talkBizInfo.getFolderList() != null) {
                if (talkBizInfo.getFolderList().size() != adapter.getFolderInfos().size())
                    return flag;
                for (TalkBizFolderInfo inFolderInfo : adapter.getFolderInfos()) {
                    long folderId = inFolderInfo.getFolderId();
                    boolean containFlag = false;
                    for (TalkBizFolderInfo orFolderInfo : talkBizInfo.getFolderList()) {
                        if (folderId == orFolderInfo.getFolderId()) {
                            containFlag = true;
                            break;
                        }
                    }
                    if (!containFlag)
                        return flag;
                }
            }
            // Reached only when every non-null list matched in size and ids. A null list on the
            // talk paired with an empty adapter list also counts as a match.
            flag = false;
        }
        return flag;
    }

}
