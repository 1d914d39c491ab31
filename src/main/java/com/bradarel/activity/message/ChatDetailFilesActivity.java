/*
 * Shows the files and folders attached to one talk (a workshop) and lets the talk's owner add or
 * remove them. init first fills the list from the talk record cached in SQLite; load then fetches
 * the talk from the server, and loadFilesFolders sends one file- or folder-info request per item.
 * Those requests share an AtomicInteger countdown and one TalkBizInfo, and whichever request
 * finishes last saves the record and calls init again to redraw. Adding, through
 * DocBrowserActivity and onActivityResult, and deleting, through edit mode, both change the
 * adapter's list first and then push the full file and folder id lists with update; only a
 * successful reply copies them into adapter.mTalkBiz and the database.
 */
package com.bradarel.activity.message;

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

import com.bradarel.Constant;
import com.bradarel.R;
import com.bradarel.activity.base.ClouDocActivity;
import com.bradarel.activity.browser.DocBrowserActivity;
import com.bradarel.activity.MenuViewListenerImpl;
import com.bradarel.activity.utils.UIHelper;
import com.bradarel.dao.SQLiteHelper;
import com.bradarel.log.Log;
import com.bradarel.model.BaseBizEx;
import com.bradarel.model.JResult;
import com.bradarel.model.TalkBiz;
import com.bradarel.model.biz.BaseBizExInfo;
import com.bradarel.model.biz.TalkBizFileInfo;
import com.bradarel.model.biz.TalkBizFolderInfo;
import com.bradarel.model.biz.TalkBizInfo;
import com.bradarel.preferences.AuthorizationConfig;
import com.bradarel.preferences.Servers;
import com.bradarel.retrofit.Retrofit;
import com.bradarel.retrofit.StringCallback;
import com.bradarel.utils.DimensionUtils;
import com.bradarel.utils.MimeResource;
import com.bradarel.utils.OpenDoc;
import com.bradarel.utils.TalkUtils;
import com.bradarel.webservice.ConnectInfo;
import com.bradarel.webservice.Json;
import com.bradarel.webservice.api.DocService;
import com.bradarel.webservice.api.TalkService;
import com.bradarel.widget.RecyclerViewAdapter;
import com.bradarel.widget.RecyclerViewDecoration;
import com.bradarel.widget.RefreshLayout;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Acts as its own listener for the toolbar buttons, the refresh layout and list item clicks, so
 * every user action runs through the methods below.
 */
public class ChatDetailFilesActivity extends ClouDocActivity
        implements View.OnClickListener, RefreshLayout.OnRefreshListener, RecyclerViewAdapter.OnItemListener {
    static final String TAG = ChatDetailFilesActivity.class.getName();

    /**
     * Intent extra keys. Callers pass the account code as a String and the talk id as a long; a
     * missing talk id reads as 0.
     */
    static final String DATA_CODE = "code";
    static final String DATA_TALK_ID = "talkId";

    /**
     * Set to true only by init, when the signed-in user's id equals the talk owner's id. It gates
     * long-press edit mode, and init also shows the add button at that point. Nothing sets it back
     * to false.
     */
    boolean mEditRights = false;
    String mCode;     // 用户 code
    long mTalkId;              // talkId

    RecyclerView mList;
    LinearLayout layout_edit_bottom;
    RelativeLayout layout_back;
    RelativeLayout layout_add;
    TextView tv_empty;
    TextView tv_delete;
    RefreshLayout mRefresh;

    /**
     * Besides the rows, the adapter holds mTalkBiz, the talk record that onActivityResult and
     * update read and write.
     */
    ItemAdapter adapter;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_detail_files);

        layout_back = (RelativeLayout) findViewById(R.id.layout_back);
        layout_add = (RelativeLayout) findViewById(R.id.layout_add);
        mRefresh = (RefreshLayout) findViewById(R.id.refresh);
        mList = (RecyclerView) findViewById(R.id.list);
        tv_empty = (TextView) findViewById(R.id.tv_empty);
        layout_edit_bottom = (LinearLayout) findViewById(R.id.layout_edit_bottom);
        tv_delete = (TextView) findViewById(R.id.tv_delete);

        mCode = getIntent().getStringExtra(DATA_CODE);
        mTalkId = getIntent().getLongExtra(DATA_TALK_ID, 0);

        tv_empty.setText(R.string.chat_detail_files_empty);

        layout_back.setOnClickListener(this);
        layout_add.setOnClickListener(this);
        tv_delete.setOnClickListener(this);
        mRefresh.setOnRefreshListener(this);

        // Pull-to-refresh is turned off, so in practice the list loads once from onCreate, even
        // though onRefresh is still registered.
        mRefresh.setEnabled(false);                             // 禁止下拉刷新
        // Hidden by default; init makes it visible only for the owner.
        layout_add.setVisibility(View.GONE);

        adapter = new ItemAdapter(getApplicationContext());
        adapter.setOnItemListener(this);
        mList.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        mList.addItemDecoration(new RecyclerViewDecoration(mList, DimensionUtils.color(getApplicationContext(),
                R.color.color_ffe4e4e4), 0.5f));
        mList.setAdapter(adapter);

        // init draws the cached record at once and sets adapter.mTalkBiz; load then refreshes the
        // list asynchronously from the server.
        init(); load();
        Log.v(TAG, "onCreate()");
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        Log.v(TAG, "onDestroy()");
    }

    @Override public void onClick(View v) {
        if (v.getId() == R.id.layout_back) {
            // 返回
            if (adapter.isEdit) {
                exitEdit();
            } else {
                finish();
            }
        } else if (v.getId() == R.id.layout_add) {
            // 选择文件、文件夹
            if (UIHelper.isWorkshopShareFile(getApplicationContext())) {
                Intent biz = new Intent(getApplicationContext(), DocBrowserActivity.class);
                biz.putExtra("data_operate", 2);
                biz.putExtra("data_code", Servers.code(getApplicationContext()));
                biz.putExtra("data_disable_folder", true);
                biz.putExtra("data_rights_download", true);
                startActivityForResult(biz, 1);
            } else {
                Intent biz = new Intent(getApplicationContext(), DocBrowserActivity.class);
                biz.putExtra("data_operate", 2);
                startActivityForResult(biz, 1);
            }

            // Opening the picker cancels any selection in progress.
            if (adapter.isEdit) {
                exitEdit();
            }
        } else if (v.getId() == R.id.tv_delete) {
            // 删除
            if (adapter.remove()) {
                if (adapter.isEmpty()) {
                    tv_empty.setVisibility(View.VISIBLE);
                } else {
                    tv_empty.setVisibility(View.GONE);
                }

                // Mode 0 selects the delete toasts; update sends whatever rows remain.
                update(0);
            }

            // Runs whether or not anything was removed, so the selection is always cleared.
            exitEdit();
        }
    }

    /**
     * Consumes the hardware back key only while in edit mode; otherwise the default handling
     * finishes the activity.
     */
    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK && adapter.isEdit){
            exitEdit(); return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 1 with a positive result code is handled; the picked entries arrive as
        // a parcelable list under "data".
        if (requestCode == 1 && resultCode > 0) {       // 选择文件、文件夹返回结果
            if (data == null) return;
            ArrayList<BaseBizExInfo> array = data.getParcelableArrayListExtra("data");
            if (array.isEmpty()) return;

            // Works on copies of the current lists, so mTalkBiz's own lists stay unchanged until
            // update succeeds.
            ArrayList<TalkBizFileInfo> fileList = new ArrayList<>();
            if (adapter.mTalkBiz.getFileList() != null) {
                fileList.addAll(adapter.mTalkBiz.getFileList());
            }
            ArrayList<TalkBizFolderInfo> folderList = new ArrayList<>();
            if (adapter.mTalkBiz.getFolderList() != null) {
                folderList.addAll(adapter.mTalkBiz.getFolderList());
            }

            // 查找未添加到工作圈的文件、文件夹
            ArrayList<TalkBizFileInfo> fileSetList = new ArrayList<>();
            ArrayList<TalkBizFolderInfo> folderSetList = new ArrayList<>();
            // An entry counts as a duplicate only if both its id and its server code match. For
            // example, if file 42 from server A is already attached, picking 42 from A again is
            // skipped, but 42 from server B is added. Entries that are neither file nor folder are
            // ignored.
            for (BaseBizExInfo info : array) {
                long fid = info.getFid();
                int type = info.getfType();
                String code = info.getServerCode();
                if (type == Constant.Doc.DOC_TYPE_FILE) {
                    // 查找文件是否存在
                    boolean exit = false;
                    for (TalkBizFileInfo info2 : fileList) {
                        if (info2.getFileId() == fid && info2.getCode().equals(code)) {
                            exit = true; break;
                        }
                    }

                    if (exit) continue;
                    TalkBizFileInfo info2 = new TalkBizFileInfo();
                    info2.setCode(info.getServerCode());
                    // New entries are tagged with this talk's id and with the picked entry's own
                    // server, which onItemClick later uses to choose a connection.
                    info2.setTalkId(mTalkId);
                    info2.setServerId(info.getServerId());
                    info2.setFileId(info.getFid());
                    info2.setParentFolderId(info.getParentFolderId());
                    info2.setFileName(info.getfName());
                    info2.setVersion(info.getVersion());
                    info2.setShared(info.isShareSetting());
                    fileSetList.add(info2);
                } else if (type == Constant.Doc.DOC_TYPE_FOLDER) {
                    // 查找文件夹是否存在
                    boolean exit = false;
                    for (TalkBizFolderInfo info2 : folderList) {
                        if (info2.getFolderId() == fid && info2.getCode().equals(code)) {
                            exit = true; break;
                        }
                    }

                    if (exit) continue;
                    TalkBizFolderInfo info2 = new TalkBizFolderInfo();
                    info2.setCode(info.getServerCode());
                    info2.setTalkId(mTalkId);
                    info2.setServerId(info.getServerId());
                    info2.setFolderId(info.getFid());
                    info2.setParentFolderId(info.getParentFolderId());
                    info2.setFolderName(info.getfName());
                    info2.setShared(info.isShareSetting());
                    folderSetList.add(info2);
                }
            }

            // New items go after the existing ones, and make then lists all files before all
            // folders.
            fileList.addAll(fileSetList);                           // 添加文件列表
            folderList.addAll(folderSetList);                       // 添加文件夹列表
            // The list is redrawn before the server confirms the change.
            ArrayList<ItemAdapter.ItemInfo> make = adapter.make(fileList, folderList);
            adapter.set(make);

            if (adapter.isEmpty()) {
                tv_empty.setVisibility(View.VISIBLE);
            } else {
                tv_empty.setVisibility(View.GONE);
            }

            // Mode 1 selects the add toasts.
            update(1);                  // 设置工作圈信息并更新工作圈
        }
    }

    @Override public void onItemClick(View view, int position) {
        ItemAdapter.ItemInfo itemInfo = adapter.getItem(position);
        // In edit mode a tap only toggles the row's check mark; otherwise it opens the item.
        if (adapter.isEdit) {
            adapter.check(position);
        } else {
            if (itemInfo.info instanceof TalkBizFolderInfo) {
                // 打开文件夹
                TalkBizFolderInfo info = (TalkBizFolderInfo) itemInfo.info;
                ConnectInfo connectInfo;

                // A server id of 0 means the item belongs to this screen's account, so the
                // connection is looked up by mCode. Otherwise it is looked up by the item's own
                // server id. If no connection is found, nothing happens.
                if (info.getServerId() == 0) {
                    connectInfo = Servers.getConnect(mCode, getApplicationContext());
                } else {
                    connectInfo = Servers.getConnect(info.getServerId(), getApplicationContext());
                }

                if (connectInfo == null) return;
                MenuViewListenerImpl.openFolder(info.getFolderId(), 0, info.getFolderName(), connectInfo.code, this);
            } else if (itemInfo.info instanceof TalkBizFileInfo) {
                // 打开文件
                TalkBizFileInfo info = (TalkBizFileInfo) itemInfo.info;
                ConnectInfo connectInfo;

                // Same connection choice as for folders.
                if (info.getServerId() == 0) {
                    connectInfo = Servers.getConnect(mCode, getApplicationContext());
                } else {
                    connectInfo = Servers.getConnect(info.getServerId(), getApplicationContext());
                }

                if (connectInfo == null) return;
                long fileID = info.getFileId();
                String code = connectInfo.code;
                String fileName = info.getFileName();

                // Shared through the workshop the file opens at once; otherwise OpenDoc.open
                // checks the user's own rights (preview or apply) first.
                if (UIHelper.isWorkshopShareFile(this)) {
                    OpenDoc.openDoc(fileID, fileName, code, this);
                } else {
                    OpenDoc.open(fileID, code, this);
                }
            }
        }
    }

    @Override public boolean onItemLongClick(View view, int position) {
        // Long press is always consumed, so it never also fires a click; only the owner enters
        // edit mode.
        if (mEditRights) enterEdit();
        return true;
    }

    @Override public void onRefresh() {
        load();
    }

    /**
     * A full rebind is needed because onBindView shows check marks only while isEdit is true.
     */
    private void enterEdit() {
        adapter.isEdit = true;
        adapter.notifyDataSetChanged();
        layout_edit_bottom.setVisibility(View.VISIBLE);
    }

    /**
     * Clears every check, so the next edit session starts with nothing selected.
     */
    private void exitEdit() {
        adapter.isEdit = false;
        adapter.check(false);
        layout_edit_bottom.setVisibility(View.GONE);
    }

    /**
     * Builds the list from the cached record for the pair (mCode, mTalkId). Without a record, only
     * the empty text is shown and mTalkBiz is left unset. It is called again after every server
     * sync finishes, so it also redraws the synced data.
     */
    private void init() {
        SQLiteHelper instance = SQLiteHelper.instance(getApplicationContext());
        TalkBizInfo info = instance.getTalkBizDao().get(mCode, mTalkId);

        if (info == null) {
            tv_empty.setVisibility(View.VISIBLE); return;
        }

        ArrayList<ItemAdapter.ItemInfo> make = adapter.make(info.getFileList(), info.getFolderList());
        adapter.setTalkBiz(info);
        adapter.set(make);

        if (adapter.isEmpty()) {
            tv_empty.setVisibility(View.VISIBLE);
        } else {
            tv_empty.setVisibility(View.GONE);
        }

        // The owner check compares the user id stored for mCode with the talk's owner id.
        if (AuthorizationConfig.userId(mCode, getApplicationContext()) == info.getOwnerId()) {
            mEditRights = true;
            layout_add.setVisibility(View.VISIBLE);
        }
    }

    /**
     * If no TalkService can be created for mCode, the call is skipped. On the server, a result
     * code of -1 means success, and any other code or unparseable JSON leaves the cached list as
     * it is.
     */
    private void load() {
        TalkService service = Retrofit.create(mCode, TalkService.class, getApplicationContext());
        if (service == null) return;

        service.getTalkByTalkId(mTalkId).enqueue(new StringCallback() {
            @Override protected void onResponse(String s) {
                mRefresh.setRefreshing(false);

                if (!Json.check(s))  return;
                TalkBiz talk = Json.fromJson(s, TalkBiz.class);
                if (talk == null) return;

                // -1：成功
                if (talk.getResult().getResult() != -1) {
                    return;
                }

                TalkBizInfo info = talk.getInfo();
                // Tags the fetched record with mCode, the code that init reads the record back by.
                info.setCode(mCode);
                info.set(AuthorizationConfig.userId(getApplicationContext()));
                loadFilesFolders(info);
            }

            @Override protected void onFailure() {
                mRefresh.setRefreshing(false);
            }
        });
    }

    /**
     * 文件夹操作
     * @param mode  1：添加，否则删除
     */
    private void update(final int mode) {
        TalkService service = Retrofit.create(mCode, TalkService.class, getApplicationContext());
        if (service == null) return;

        String participantIds = TalkUtils.makeWorkshopIdsString(adapter.mTalkBiz.getParticipantList());
        String serverIds = TalkUtils.makeWorkshopIdsString(adapter.mTalkBiz.getServerList());
        String groupIds = TalkUtils.makeWorkshopIdsString(adapter.mTalkBiz.getGroupList());
        String fileIds = TalkUtils.makeWorkshopIdsString(adapter.files());
        String folderIds = TalkUtils.makeWorkshopIdsString(adapter.folders());

        service.setupWorkshop(mTalkId, participantIds, groupIds, serverIds, fileIds, folderIds).enqueue(new StringCallback() {
            @Override protected void onResponse(String s) {
                mRefresh.setRefreshing(false);

                if (!Json.check(s)) {
                    onFailure(); return;
                }

                JResult result = Json.fromJson(s, JResult.class);
                if (result == null || result.getResult() == null) {
                    onFailure(); return;
                }

                // Result -90 shows its own toast and skips the generic failure toast.
                if (result.getResult().getResult() == -90) {
                    Toast.makeText(ChatDetailFilesActivity.this, R.string.toast_secret_message_chat_2, Toast.LENGTH_SHORT).show();
                    return;
                }

                // -1：成功
                if (result.getResult().getResult() != -1) {
                    onFailure();  return;
                }

                if (mode == 1) {
                    Toast.makeText(ChatDetailFilesActivity.this, R.string.toast_add_success, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(ChatDetailFilesActivity.this, R.string.toast_delete_success, Toast.LENGTH_SHORT).show();
                }

                // Only after success are the adapter's lists copied into mTalkBiz and saved, so
                // the cache matches what the server accepted.
                adapter.mTalkBiz.setFileList(adapter.files());
                adapter.mTalkBiz.setFolderList(adapter.folders());
                SQLiteHelper.instance(getApplicationContext()).getTalkBizDao().save(adapter.mTalkBiz);
            }

            // Also used for bad JSON, a missing result and non-success codes; the mode decides
            // whether the add or delete failure text is shown.
            @Override protected void onFailure() {
                mRefresh.setRefreshing(false);

                if (mode == 1) {
                    Toast.makeText(ChatDetailFilesActivity.this, R.string.toast_add_fail, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(ChatDetailFilesActivity.this, R.string.toast_delete_fail, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * 同步本地保存文件名称、文件夹名称
     * @param info  TalkBizInfo
     */
    private void loadFilesFolders(final TalkBizInfo info) {
        ArrayList<TalkBizFileInfo> fileList = info.getFileList();
        ArrayList<TalkBizFolderInfo> folderList = info.getFolderList();
        int fs = 0; int fd = 0;

        if (fileList != null) fs = fileList.size();
        if (folderList != null) fd = folderList.size();
        int size = fs + fd;

        AtomicInteger count = new AtomicInteger();
        count.set(size);

        // One shared record that every callback edits in place; whichever callback finishes last
        // saves it.
        AtomicReference<TalkBizInfo> talkBiz = new AtomicReference<>(info);

        for (int i = 0; i < fs; i++) {
            TalkBizFileInfo item = fileList.get(i);
            DocService docService = Retrofit.create(item.getCode(), DocService.class, getApplicationContext());
            if (docService == null) {
                count.decrementAndGet(); continue;
            }

            // The type tells the callback whether to look for the returned id in the file list or
            // the folder list.
            docService.getFileInfo(item.getFileId()).enqueue(new OnBaseBizCallback(Constant.Doc.DOC_TYPE_FILE, count, talkBiz));
        }

        for (int i = 0; i < fd; i++) {
            TalkBizFolderInfo item = folderList.get(i);
            DocService docService = Retrofit.create(item.getCode(), DocService.class, getApplicationContext());
            if (docService == null) {
                count.decrementAndGet(); continue;
            }

            docService.getFolderInfo(item.getFolderId()).enqueue(new OnBaseBizCallback(Constant.Doc.DOC_TYPE_FOLDER, count, talkBiz));
        }

        // Covers the case where every item was skipped, so no callback will ever reach zero.
        if (size > 0 && count.get() == 0) {
            SQLiteHelper.instance(getApplicationContext()).getTalkBizDao().save(info);
            init();
        }
    }

    /**
     * One callback per pending request. All of them share the countdown and the record created in
     * loadFilesFolders.
     */
    private final class OnBaseBizCallback extends StringCallback {
        int type;

        AtomicInteger mSize;
        AtomicReference<TalkBizInfo> mTalkBiz;

        OnBaseBizCallback(int type, AtomicInteger size, AtomicReference<TalkBizInfo> talk) {
            this.type = type;
            this.mSize = size;
            this.mTalkBiz = talk;
        }

        @Override protected void onResponse(String s) {
            // The count goes down before anything else, so every exit path, including bad or empty
            // JSON, passes through saveIfDone with the count already updated.
            mSize.decrementAndGet();
            if (!Json.check(s)) {
                saveIfDone(); return;
            }

            BaseBizEx ex = Json.fromJson(s, BaseBizEx.class);
            if (ex == null) {
                saveIfDone(); return;
            }

            TalkBizInfo talkBizInfo = mTalkBiz.get();

            if (type == Constant.Doc.DOC_TYPE_FILE) {
                ArrayList<TalkBizFileInfo> files = talkBizInfo.getFileList();

                for (int i = 0; i < files.size(); i++) {
                    TalkBizFileInfo talkFileInfo = files.get(i);
                    // Matches by id only, and break stops at the first match, so only the first
                    // entry with that id gets the fresh name, parent folder, share flag and
                    // version.
                    if (ex.getInfo().getFid() == talkFileInfo.getFileId()) {
                        talkFileInfo.setFileName(ex.getInfo().getfName());
                        talkFileInfo.setParentFolderId(ex.getInfo().getParentFolderId());
                        talkFileInfo.setShared(ex.getInfo().isShareSetting());
                        talkFileInfo.setVersion(ex.getInfo().getVersion());
                        files.set(i, talkFileInfo);
                        talkBizInfo.setFileList(files);
                        mTalkBiz.set(talkBizInfo); break;
                    }
                }
            }

            if (type == Constant.Doc.DOC_TYPE_FOLDER) {
                ArrayList<TalkBizFolderInfo> folders = talkBizInfo.getFolderList();

                for (int i = 0; i < folders.size(); i++) {
                    TalkBizFolderInfo talkFolderInfo = folders.get(i);
                    // Folders are refreshed the same way, but without a version.
                    if (ex.getInfo().getFid() == talkFolderInfo.getFolderId()) {
                        talkFolderInfo.setFolderName(ex.getInfo().getfName());
                        talkFolderInfo.setParentFolderId(ex.getInfo().getParentFolderId());
                        talkFolderInfo.setShared(ex.getInfo().isShareSetting());
                        folders.set(i, talkFolderInfo);
                        talkBizInfo.setFolderList(folders);
                        mTalkBiz.set(talkBizInfo); break;
                    }
                }
            }

            saveIfDone();
        }

        @Override protected void onFailure() {
            mSize.decrementAndGet();
            saveIfDone();
        }

        /**
         * Only the call that sees zero saves and redraws. Requests that failed leave their entries
         * with the values from the server's talk record.
         */
        private void saveIfDone() {
            // 全部请求完成后保存并刷新列表
            if (mSize.get() == 0) {
                SQLiteHelper.instance(getApplicationContext()).getTalkBizDao().save(mTalkBiz.get());
                init();
            }
        }
    }

    /**
     * Holds the rows in data and a cached count that getCount returns. Every method that changes
     * data must also reset count and notify the list.
     */
    public final class ItemAdapter extends RecyclerViewAdapter<ItemAdapter.ViewHolder> {
        Context mContext;
        LayoutInflater inflater;
        ArrayList<ItemInfo> data;
        /**
         * Kept equal to data.size() by set and remove; check(boolean) loops up to this value.
         */
        int count;                              // 列表数量

        boolean isEdit;
        TalkBizInfo mTalkBiz;

        ItemAdapter(Context context) {
            this.mContext = context;
            this.data = new ArrayList<>();
            this.inflater = LayoutInflater.from(context);
        }

        void setTalkBiz(TalkBizInfo biz) {
            mTalkBiz = biz;
        }

        /**
         * Replaces all rows. make builds the rows passed in here.
         */
        public void set(ArrayList<ItemInfo> item) {
            data.clear();
            data.addAll(item);
            count = data.size();
            notifyDataSetChanged();
        }

        /**
         * Removes every checked row and returns whether any row was removed.
         */
        public boolean remove() {
            ArrayList<ItemInfo> temp = new ArrayList<>();
            for (ItemInfo entity : data) if (entity.checked) temp.add(entity);
            if (temp.isEmpty()) return false;

            data.removeAll(temp);
            count = data.size();
            notifyDataSetChanged();
            return true;
        }

        /**
         * Files come first, each with an icon chosen by MimeResource from its file name; folders
         * follow with the fixed folder icon. Null lists add nothing.
         */
        public ArrayList<ItemInfo> make(ArrayList<TalkBizFileInfo> fileList,
                                        ArrayList<TalkBizFolderInfo> folderList) {
            ArrayList<ItemInfo> itemInfos = new ArrayList<>();
            if (fileList != null) {
                for (TalkBizFileInfo file : fileList) {
                    itemInfos.add(new ItemInfo(MimeResource.get(file.getFileName()), file.getFileName(), file));
                }
            }

            if (folderList != null) {
                for (TalkBizFolderInfo folder : folderList) {
                    itemInfos.add(new ItemInfo(R.drawable.icon_type_folder, folder.getFolderName(), folder));
                }
            }

            return itemInfos;
        }

        /**
         * Gets the file records back from the rows in display order, for update's id string and
         * for saving into mTalkBiz.
         */
        public ArrayList<TalkBizFileInfo> files() {
            ArrayList<TalkBizFileInfo> files = new ArrayList<>();
            for (ItemInfo item : data) {
                if (item.info instanceof TalkBizFileInfo) {
                    files.add((TalkBizFileInfo) item.info);
                }
            }

            return files;
        }

        /**
         * Same as files, for folder records.
         */
        ArrayList<TalkBizFolderInfo> folders() {
            ArrayList<TalkBizFolderInfo> folders = new ArrayList<>();
            for (ItemInfo item : data) {
                if (item.info instanceof TalkBizFolderInfo) {
                    folders.add((TalkBizFolderInfo) item.info);
                }
            }

            return folders;
        }

        /**
         * Flips one row's selection and redraws only that row.
         */
        public void check(int position) {
            ItemInfo info = getItem(position);
            info.checked = !info.checked;
            data.set(position, info);
            notifyItemChanged(position);
        }

        /**
         * Sets every row to the same state, then redraws the whole list.
         */
        public void check(boolean checked) {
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

        /**
         * The selected state of the check mark follows item.checked, but the mark is visible only
         * in edit mode.
         */
        @Override
        public void onBindView(final ViewHolder holder, final int position) {
            ItemInfo item = getItem(position);

            holder.icon.setImageResource(item.icon);
            holder.name.setText(item.name);
            holder.iv_selected.setSelected(item.checked);

            if (isEdit) holder.iv_selected.setVisibility(View.VISIBLE);
            else holder.iv_selected.setVisibility(View.GONE);
        }

        final class ViewHolder extends RecyclerView.ViewHolder {
            ImageView icon;
            TextView name;
            ImageView iv_selected;

            ViewHolder(View item) {
                super(item);
                icon = (ImageView) item.findViewById(R.id.iv_icon);
                name = (TextView) item.findViewById(R.id.tv_name);
                iv_selected = (ImageView) item.findViewById(R.id.iv_selected);
            }
        }

        /**
         * info holds the TalkBizFileInfo or TalkBizFolderInfo behind the row; onItemClick, files
         * and folders tell them apart with instanceof.
         */
        public final class ItemInfo {
            public int icon;
            public String name;
            public boolean checked;
            public Object info;

            public ItemInfo(int icon, String name, Object info) {
                this.icon = icon;
                this.name = name;
                this.info = info;
            }
        }
    }
}
