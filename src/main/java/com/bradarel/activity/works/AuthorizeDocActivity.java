/*
 * Shows and edits the list of users, roles and contact groups that hold share rights on one
 * document, a file or a folder, named by the intent extras. onCreate wires the views and calls
 * loadAuthorize, which asks the newer rights endpoint. If that endpoint answers 404, the code
 * falls back to loadAuthorizeDeprecated, which clears mNewAuthorizeApi; that flag then picks the
 * save path and whether expiration can be edited. Users picked in UsersBrowserActivity and rights
 * changed in RightsBrowserActivity come back through onActivityResult and change only the adapter
 * in memory; nothing reaches the server until the save button is pressed. A long press enters an
 * edit mode for bulk select and delete, which locks adding, refreshing and the inherit switch
 * until it is left.
 */
package com.bradarel.activity.works;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bradarel.Constant;
import com.bradarel.R;
import com.bradarel.activity.AppCompatActivity;
import com.bradarel.activity.adapter.AuthorizeDocAdapter;
import com.bradarel.activity.adapter.UserTreeBrowserAdapter;
import com.bradarel.activity.browser.RightsBrowserActivity;
import com.bradarel.activity.browser.UsersBrowserActivity;
import com.bradarel.app.Logger;
import com.bradarel.core.http.Json;
import com.bradarel.core.http.api.AuthorizationWebService;
import com.bradarel.core.http.retrofit.Retrofit;
import com.bradarel.core.http.retrofit.StringCallback;
import com.bradarel.model.ContactGroupsBiz;
import com.bradarel.model.JResult;
import com.bradarel.model.ResultToInt;
import com.bradarel.model.ShareRightsDataResult;
import com.bradarel.model.ShareRightsList;
import com.bradarel.model.biz.UserTreeBizInfo;
import com.bradarel.model.param.ShareRightsDeprecatedParamInfo;
import com.bradarel.model.param.ShareRightsParamInfo;
import com.bradarel.utils.AnimationUtils;
import com.bradarel.utils.DimensionUtils;
import com.bradarel.utils.MimeResource;
import com.bradarel.widget.RecyclerViewAdapter;
import com.bradarel.widget.RecyclerViewDecoration;
import com.bradarel.widget.RefreshLayout;
import com.bradarel.widget.dialog.AuthorizeMenuDialog;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 文档授权。
 */
public class AuthorizeDocActivity extends AppCompatActivity implements View.OnClickListener,
        RefreshLayout.OnRefreshListener, RecyclerViewAdapter.OnItemListener,
        CompoundButton.OnCheckedChangeListener {

    /**
     * Tag under which the save request bodies are logged.
     */
    static final String TAG = AuthorizeDocActivity.class.getName();

    /**
     * 文件ID。
     */
    public static final String DATA_FID = "data_fId";
    /**
     * 文档类型={@code int}。
     */
    public static final String DATA_TYPE = "data_type";
    /**
     * 文件名称。
     */
    public static final String DATA_NAME = "data_name";
    /**
     * Code。
     */
    public static final String DATA_CODE = "data_code";
    /**
     * 用户ID。
     */
    public static final String DATA_USER_ID = "data_userId";

    /**
     * 请求码：
     * <p>1.添加用户
     */
    private static final int request_code_user = 1;
    /**
     * 请求码：
     * <p>2.修改权限
     */
    private static final int request_code_rights = 2;

    /**
     * 返回。
     */
    ImageView iv_back;
    /**
     * 添加。
     */
    ImageView iv_add;

    /**
     * 保存。
     */
    TextView tv_send;
    /**
     * 文档图标。
     */
    ImageView iv_icon;
    /**
     * 文档名称。
     */
    TextView tv_name;
    /**
     * Row holding the inherit switch; it is made visible only after a successful load from the
     * newer endpoint.
     */
    RelativeLayout layout_rights_inherit;
    /**
     * Its checked state is sent as the inherit flag on save; the change listener is attached only
     * after a load has set the state.
     */
    SwitchCompat switch_rights_inherit;
    /**
     * 用户列表。
     */
    RefreshLayout mRefresh;
    /**
     * Shows the adapter's rows, separated by thin divider lines.
     */
    RecyclerView mList;
    /**
     * 提示。
     */
    TextView tv_empty;

    /**
     * 全选。
     */
    TextView tv_edit_all;
    /**
     * 删除。
     */
    TextView tv_edit_delete;
    /**
     * Bottom bar with select-all and delete; visible only while edit mode is on.
     */
    LinearLayout layout_edit_bottom;

    /**
     * Holds the working list of authorizations that both save paths read, so every add, delete or
     * rights change must go through it to be saved.
     */
    AuthorizeDocAdapter adapter;

    /**
     * 文件ID。
     */
    long mFileId;
    /**
     * 文档类型：2 文件夹，1 文件。
     */
    int mFileType;
    /**
     * 文件名称。
     */
    String mFileName;
    /**
     * Code。
     */
    String mCode;
    /**
     * ID。
     */
    int mUserId;
    /**
     * 是否新授权接口。
     */
    boolean mNewAuthorizeApi = true;

    /**
     * Reads the document's identity from the intent, sets up the views, and starts the first load
     * with the refresh spinner showing.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doc_authorize);
        // 顶部
        iv_back = findViewById(R.id.iv_back);
        iv_add = findViewById(R.id.iv_add);
        tv_send = findViewById(R.id.tv_send);
        // 文档信息。
        iv_icon = findViewById(R.id.iv_icon);
        tv_name = findViewById(R.id.tv_name);
        // 继承权限。
        layout_rights_inherit = findViewById(R.id.layout_rights_inherit);
        switch_rights_inherit = findViewById(R.id.switch_rights_inherit);
        // 成员列表。
        mRefresh = findViewById(R.id.refresh);
        mList = findViewById(R.id.list);
        // 空列表提示。
        tv_empty = findViewById(R.id.tv_empty);
        // 底部-编辑。
        layout_edit_bottom = findViewById(R.id.layout_edit_bottom);
        tv_edit_all = findViewById(R.id.tv_edit_all);
        tv_edit_delete = findViewById(R.id.tv_edit_delete);

        // 获取参数。
        Intent intent = getIntent();
        // Missing extras fall back to 0 or null; a type that is neither folder nor file sets no
        // icon and makes loadAuthorize send no request.
        mCode = intent.getStringExtra(DATA_CODE);
        mFileId = intent.getLongExtra(DATA_FID, 0);
        mFileType = intent.getIntExtra(DATA_TYPE, 0);
        mFileName = intent.getStringExtra(DATA_NAME);
        mUserId = intent.getIntExtra(DATA_USER_ID, 0);

        // 文档信息。
        if (mFileType == Constant.Doc.DOC_TYPE_FOLDER) {
            iv_icon.setImageResource(R.drawable.icon_folder_normal);
        } else if (mFileType == Constant.Doc.DOC_TYPE_FILE) {
            // For files, the icon is chosen from the file name.
            iv_icon.setImageResource(MimeResource.get(mFileName));
        }
        tv_name.setText(mFileName);
        tv_empty.setText(R.string.authorize_empty);

        iv_back.setOnClickListener(this);
        iv_add.setOnClickListener(this);
        tv_send.setOnClickListener(this);
        // The switch stays disabled until OnAuthorizeListener has loaded the real inherit state,
        // so the user cannot flip a value the server has not set yet.
        switch_rights_inherit.setEnabled(false);

        tv_edit_all.setOnClickListener(this);
        tv_edit_delete.setOnClickListener(this);

        mRefresh.setOnRefreshListener(this);
        // The adapter gets mCode, the same value used to build the web service.
        adapter = new AuthorizeDocAdapter(getApplicationContext(), mCode);
        adapter.setOnItemListener(this);
        mList.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        // A 0.5-wide divider in a light grey colour is drawn between rows.
        mList.addItemDecoration(new RecyclerViewDecoration(mList, DimensionUtils.color(getApplicationContext(), R.color.color_ffe4e4e4), 0.5f));
        mList.setAdapter(adapter);

        // The spinner is turned off by the load callbacks, in both their success and failure
        // paths.
        mRefresh.setRefreshing(true);
        loadAuthorize();
    }

    /**
     * Dispatches taps on the toolbar, save and edit-bar buttons.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.iv_back) { // 返回。
            onBack();
        } else if (id == R.id.iv_add) {  // 添加用户。
            // Adding is ignored while in edit mode, so the list cannot grow while rows are being
            // selected.
            if (adapter.isEdited()) {
                return;
            }
            // Each current entry becomes an ItemChecked keyed by type and id, so the user browser
            // can show it as already chosen.
            ArrayList<ShareRightsDataResult.AuthorizeInfo> authorizeBizList = adapter.getNormalAuthorizeBizList();
            ArrayList<UserTreeBrowserAdapter.ItemChecked> checked = new ArrayList<>();
            for (ShareRightsDataResult.AuthorizeInfo info : authorizeBizList) {
                UserTreeBrowserAdapter.ItemChecked itemChecked = new UserTreeBrowserAdapter.ItemChecked();
                itemChecked.sourceType = info.targetType;
                itemChecked.sourceId = info.targetId;
                checked.add(itemChecked);
            }

            Intent intent = new Intent(getApplicationContext(), UsersBrowserActivity.class);
            intent.putExtra("data_enabled_role", true);
            intent.putExtra("data_enabled_contact", true);
            // The checked list is passed only when it has entries; with none, the browser opens
            // with nothing pre-checked.
            if (!checked.isEmpty()) {
                intent.putExtra("data_checked", Json.toJson(checked));
            }
            // The picked users come back in onActivityResult under request_code_user.
            startActivityForResult(intent, request_code_user);
        } else if (id == R.id.tv_send) { // 保存。
            // Saving uses the same API generation that the list was loaded from, because the
            // deprecated load sets the flag to false.
            if (mNewAuthorizeApi) {
                modifyAuthorize();
            } else {
                modifyAuthorizeDeprecated();
            }
        } else if (id == R.id.tv_edit_all) { // 全选。
            // Select-all toggles. If every row is checked, it unchecks all and disables delete;
            // otherwise it checks all. For example, with 3 of 5 rows checked, a tap checks all 5
            // and the delete label shows 5.
            int checkedCount = adapter.getCheckedCount();
            if (checkedCount == adapter.getCount()) {
                adapter.checked(false);
                tv_edit_all.setText(R.string.list_edit_all);
                tv_edit_delete.setText(R.string.list_edit_delete);
                tv_edit_delete.setEnabled(false);
            } else {
                adapter.checked(true);
                tv_edit_all.setText(R.string.list_edit_all_cancel);
                tv_edit_delete.setEnabled(true);
                tv_edit_delete.setText(
                        getString(R.string.list_edit_delete_list, adapter.getCheckedCount()));
            }
        } else if (id == R.id.tv_edit_delete) { // 删除。
            // Whether any checked row is an inherited parent right must be read before
            // removeChecked, since the checked rows are gone afterwards.
            boolean isParentRights = adapter.isCheckedParentRights();
            adapter.removeChecked();

            // Deleting always ends edit mode, which also re-enables refresh, add and the switch.
            changeEditMode(false);

            tv_empty.setVisibility(adapter.isEmpty() ? View.VISIBLE : View.GONE);
            // Removing inherited rows from a non-empty list turns the switch off. When the
            // listener is attached, this runs the close-inherit dialog in onCheckedChanged. If the
            // switch is already off, nothing is fired.
            if (!adapter.isEmpty()) {
                if (isParentRights) {
                    switch_rights_inherit.setChecked(false);
                }
            }
        }
    }

    /**
     * Runs only after a load from the newer endpoint has attached this listener, so it reacts to
     * user toggles and not to the state set while loading.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Turning inheritance on shows a notice and lets the adapter bring the parent rights back
        // into the list.
        if (isChecked) { // 开启继承权限。
            Toast.makeText(this, R.string.authorize_toast_message_1, Toast.LENGTH_LONG).show();

            adapter.openInherit();

            tv_empty.setVisibility(adapter.isEmpty() ? View.VISIBLE : View.GONE);
        } else { // 关闭继承权限。
            // Turning it off asks through a menu dialog. Choice 0 calls closeInherit(true) and
            // choice 1 calls closeInherit(false); any other position changes nothing in the
            // adapter.
            AuthorizeMenuDialog.newInstance(this).listener(new AuthorizeMenuDialog.OnItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    if (position == 0) {
                        adapter.closeInherit(true);
                    }
                    if (position == 1) {
                        adapter.closeInherit(false);
                    }
                    tv_empty.setVisibility(adapter.isEmpty() ? View.VISIBLE : View.GONE);
                }

                // Cancelling puts the switch back on. The listener is detached around setChecked
                // so that restoring the state does not run this handler again.
                @Override
                public void onCancel() {
                    switch_rights_inherit.setOnCheckedChangeListener(null);
                    switch_rights_inherit.setChecked(true);
                    switch_rights_inherit.setOnCheckedChangeListener(AuthorizeDocActivity.this);
                }
            }).show();
        }
    }

    /**
     * The hardware back key goes through onBack, so it leaves edit mode before it can close the
     * screen. Returning true consumes the event.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * In edit mode a tap toggles the row's check; otherwise it opens the rights editor for that
     * row, unless the row is blocked.
     */
    @Override
    public void onItemClick(View view, int position) {
        AuthorizeDocAdapter.ItemInfo item = adapter.getItem(position);

        if (adapter.isEdited()) {
            // The labels are refreshed from the new count. For example, with 2 of 4 rows checked,
            // the bar shows select-all and a delete of 2, enabled.
            adapter.checked(position, !item.checked);

            // 修改选中项信息。
            int checkedCount = adapter.getCheckedCount();
            if (checkedCount == adapter.getCount()) {
                tv_edit_all.setText(R.string.list_edit_all_cancel);
            } else {
                tv_edit_all.setText(R.string.list_edit_all);
            }
            tv_edit_delete.setText(
                    getString(R.string.list_edit_delete_list, checkedCount));
            tv_edit_delete.setEnabled(checkedCount > 0);
        } else {
            // Rows whose disabled value is 1 or 2 cannot be edited; each value shows its own
            // message and stops here.
            if (item.disabled == 1) {
                Toast.makeText(this, R.string.authorize_toast_message_3, Toast.LENGTH_SHORT).show();
                return;
            }
            if (item.disabled == 2) {
                Toast.makeText(this, R.string.authorize_toast_message_4, Toast.LENGTH_SHORT).show();
                return;
            }
            // 创建者添加时提示。
            if (item.itemType == 4) {
                Toast.makeText(this, R.string.authorize_toast_message_2, Toast.LENGTH_LONG).show();
            }

            // The row's current rights, expiration and restriction seed the editor. The position
            // is sent along so the result can be matched back to this row.
            ShareRightsDataResult.AuthorizeInfo info = item.authorizeInfo;
            // 跳转编辑权限。
            Intent intent = new Intent(getApplicationContext(), RightsBrowserActivity.class);
            intent.putExtra("data_code", mCode);
            intent.putExtra("data_fileId", mFileId);
            intent.putExtra("data_fileType", mFileType);
            intent.putExtra("data_fileName", mFileName);

            intent.putExtra("data_rights", info.shareRight);
            intent.putExtra("data_expired", info.expirationTime);
            // Expiration editing is offered only when the list came from the newer endpoint.
            intent.putExtra("data_expired_enabled", mNewAuthorizeApi);
            intent.putExtra("data_restriction", info.restrict);
            intent.putExtra("data_position", position);
            startActivityForResult(intent, request_code_rights);
        }
    }

    /**
     * A long press only enters edit mode and never toggles a row. Returning true stops the tap
     * from also firing.
     */
    @Override
    public boolean onItemLongClick(View view, int position) {
        if (!adapter.isEdited()) {
            changeEditMode(true);
        }
        return true;
    }

    /**
     * Every pull-to-refresh tries the newer endpoint first, even after an earlier fallback.
     */
    @Override
    public void onRefresh() {
        loadAuthorize();
    }

    /**
     * Applies results from the two child screens to the adapter. The result code is not checked,
     * so any returned data is used.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == request_code_user && data != null) {
            // 添加用户回调。
            ArrayList<UserTreeBizInfo> userBizArrayList = data.getParcelableArrayListExtra("data_user");
            // An empty selection leaves the list unchanged.
            if (userBizArrayList.isEmpty()) {
                return;
            }

            // 已选择的联系人组。
            String contact = data.getStringExtra("data_contact");
            Map<Long, ShareRightsDataResult.ContactGroup> contactGroupMap = new HashMap<>();
            if (contact != null) {
                Type type = new TypeToken<ArrayList<ContactGroupsBiz.ContactGroupsInfo>>() {
                }.getType();
                ArrayList<ContactGroupsBiz.ContactGroupsInfo> contactGroupArrayList = Json.fromJson(contact, type);
                for (ContactGroupsBiz.ContactGroupsInfo info : contactGroupArrayList) {
                    ShareRightsDataResult.ContactGroup group = new ShareRightsDataResult.ContactGroup();
                    group.creatorId = info.creatorId;
                    group.creatorName = info.creatorName;
                    group.memberCount = info.memberCount;

                    // 联系人组成员。
                    ArrayList<ShareRightsDataResult.ContactGroupAccount> accountArrayList = new ArrayList<>();
                    if (info.memberDetailList != null) {
                        for (ContactGroupsBiz.ContactMemberInfo itemInfo : info.memberDetailList) {
                            ShareRightsDataResult.ContactGroupAccount account = new ShareRightsDataResult.ContactGroupAccount();
                            account.accountId = 0;
                            account.name = itemInfo.accountName;
                            account.parentGroupNames = itemInfo.parentGroupNames;
                            accountArrayList.add(account);
                        }
                    }
                    group.contactAccountList = accountArrayList;
                    contactGroupMap.put(info.contactId, group);
                }
            }

            // Each picked entry becomes a new authorization with default values. Setting
            // rightsType to 1 puts it in shareList on the next save, and authorizationId is null
            // because the server has not assigned one.
            ArrayList<ShareRightsDataResult.AuthorizeInfo> authorizeBizArrayList = new ArrayList<>();
            for (UserTreeBizInfo userBizInfo : userBizArrayList) {
                ShareRightsDataResult.AuthorizeInfo authorizeBizInfo = new ShareRightsDataResult.AuthorizeInfo();
                authorizeBizInfo.targetType = userBizInfo.getSourceType();
                authorizeBizInfo.targetId = userBizInfo.getSourceId();
                authorizeBizInfo.targetName = userBizInfo.getItemName();
                authorizeBizInfo.account = "";
                authorizeBizInfo.shareRight = 2;
                authorizeBizInfo.restrict = 0;
                authorizeBizInfo.rightsType = 1;
                authorizeBizInfo.expirationTime = 0;
                authorizeBizInfo.authorizationId = null;
                // 联系人组。
                if (userBizInfo.getSourceType() == 8) {
                    authorizeBizInfo.contactInfo = contactGroupMap.get((long) userBizInfo.getSourceId());
                }

                authorizeBizArrayList.add(authorizeBizInfo);
            }
            // New entries are added as a header block; the empty hint is then refreshed.
            adapter.addHeader(authorizeBizArrayList);

            tv_empty.setVisibility(adapter.isEmpty() ? View.VISIBLE : View.GONE);
        } else if (requestCode == request_code_rights && data != null) {
            // A result without a position cannot be matched to a row and is ignored.
            int position = data.getIntExtra("data_position", -1);
            if (position == -1) {
                return;
            }
            ShareRightsDataResult.AuthorizeInfo info = adapter.getItem(position).authorizeInfo;
            // Each missing extra falls back to the row's current value, so only the returned
            // fields change.
            int rights = data.getIntExtra("data_rights", info.shareRight);
            int restriction = data.getIntExtra("data_restriction", info.restrict);
            long expired = data.getLongExtra("data_expired", info.expirationTime);

            adapter.update(position, rights, restriction, expired);
        }
    }

    /**
     * Leaves edit mode if it is on; otherwise closes the screen.
     */
    private void onBack() {
        if (adapter.isEdited()) {
            changeEditMode(false);
            return;
        }
        finish();
    }

    /**
     * Entering edit mode disables refresh, add and the switch so the list cannot change under a
     * selection. Both branches reset the bar to its zero-selection labels with delete disabled.
     * Leaving edit mode enables the switch whether or not a load has ever set it.
     */
    private void changeEditMode(boolean editing) {
        if (editing) {
            adapter.setEdit(true);
            mRefresh.setEnabled(false);
            iv_add.setEnabled(false);
            switch_rights_inherit.setEnabled(false);

            tv_edit_delete.setEnabled(false);
            tv_edit_all.setText(R.string.list_edit_all);
            tv_edit_delete.setText(R.string.list_edit_delete);
            layout_edit_bottom.startAnimation(AnimationUtils.moveToViewBottomLocation());
            layout_edit_bottom.setVisibility(View.VISIBLE);
        } else {
            adapter.setEdit(false);
            mRefresh.setEnabled(true);
            iv_add.setEnabled(true);
            switch_rights_inherit.setEnabled(true);

            tv_edit_delete.setEnabled(false);
            tv_edit_all.setText(R.string.list_edit_all);
            tv_edit_delete.setText(R.string.list_edit_delete);
            layout_edit_bottom.startAnimation(AnimationUtils.moveToViewBottom());
            layout_edit_bottom.setVisibility(View.GONE);
        }
    }

    /**
     * Requests the rights list from the newer endpoint. A folder passes its id as the second
     * argument and 0 as the first, and a file does the opposite. If the service cannot be created,
     * no request is made.
     */
    private void loadAuthorize() {
        AuthorizationWebService service = Retrofit.create(mCode, AuthorizationWebService.class, getApplicationContext());
        if (service == null) {
            return;
        }
        if (mFileType == Constant.Doc.DOC_TYPE_FOLDER) {
            service.getShareRightsList(0, mFileId).enqueue(new OnAuthorizeListener());
        } else if (mFileType == Constant.Doc.DOC_TYPE_FILE) {
            service.getShareRightsList(mFileId, 0).enqueue(new OnAuthorizeListener());
        }
    }

    /**
     * Reached only from the 404 fallback. It clears the API flag before requesting, so later saves
     * use the old endpoints and the rights editor hides expiration.
     */
    private void loadAuthorizeDeprecated() {
        AuthorizationWebService service = Retrofit.create(mCode, AuthorizationWebService.class, getApplicationContext());
        if (service == null) {
            return;
        }
        mNewAuthorizeApi = false;

        if (mFileType == Constant.Doc.DOC_TYPE_FOLDER) {
            service.getFolderShareRightList(mFileId).enqueue(new OnAuthorizeDeprecatedListener());
        } else if (mFileType == Constant.Doc.DOC_TYPE_FILE) {
            service.getFileShareRightsList(mFileId).enqueue(new OnAuthorizeDeprecatedListener());
        }
    }

    /**
     * Builds the newer save request from the adapter. Entries with rightsType 2 send only their
     * authorizationId; entries with rightsType 1 send target, right, restriction and expiration;
     * any other rightsType is left out. The inherit flag comes from the switch.
     */
    private void modifyAuthorize() {
        ShareRightsParamInfo paramInfo = new ShareRightsParamInfo();
        paramInfo.inherit = switch_rights_inherit.isChecked();
        if (mFileType == Constant.Doc.DOC_TYPE_FOLDER) {
            paramInfo.folderId = mFileId;
        } else if (mFileType == Constant.Doc.DOC_TYPE_FILE) {
            paramInfo.fileId = mFileId;
        }
        paramInfo.shareList = new ArrayList<>();
        paramInfo.authorizationIds = new ArrayList<>();
        for (ShareRightsDataResult.AuthorizeInfo info : adapter.getAuthorizeBizList()) {
            if (info.rightsType == 2) {
                paramInfo.authorizationIds.add(info.authorizationId);
            } else if (info.rightsType == 1) {
                ShareRightsParamInfo.Item item = new ShareRightsParamInfo.Item();
                item.targetId = info.targetId;
                item.targetType = info.targetType;
                item.right = info.shareRight;
                item.fileRestrict = info.restrict;
                item.expirationTime = info.expirationTime;
                paramInfo.shareList.add(item);
            }
        }

        // Logs the full request body under TAG before sending.
        Logger.i(TAG, Json.toJson(paramInfo));

        // If the service cannot be created, the built request is dropped without a message.
        AuthorizationWebService service = Retrofit.create(mCode, AuthorizationWebService.class, getApplicationContext());
        if (service == null) {
            return;
        }
        service.setShareRightsList(Retrofit.body(paramInfo)).enqueue(new StringCallback() {
            @Override
            protected void onResponse(String data) {
                // A reply that is not valid JSON is reported as a failed save.
                if (!Json.check(data)) {
                    onFailure();
                    return;
                }
                ResultToInt result = Json.fromJson(data, ResultToInt.class);
                // 文档权限返回成功值为-1
                //  Document rights return success value is -1
                if (result.result == -1) {
                    Toast.makeText(AuthorizeDocActivity.this, R.string.toast_save_success, Toast.LENGTH_SHORT).show();
                } else {
                    onFailure();
                }
            }

            @Override
            protected void onFailure() {
                Toast.makeText(AuthorizeDocActivity.this, R.string.toast_save_fail, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Builds the older save request. All adapter entries are sent with target, right and
     * restriction, but without expiration, rightsType or the inherit flag. Folders and files use
     * separate endpoints.
     */
    private void modifyAuthorizeDeprecated() {
        AuthorizationWebService service = Retrofit.create(mCode, AuthorizationWebService.class, getApplicationContext());
        if (service == null) {
            return;
        }

        if (mFileType == Constant.Doc.DOC_TYPE_FOLDER) {
            ShareRightsDeprecatedParamInfo.Folder authorizeInfo = new ShareRightsDeprecatedParamInfo.Folder();
            authorizeInfo.folderId = mFileId;
            authorizeInfo.shareParamList = new ArrayList<>();
            for (ShareRightsDataResult.AuthorizeInfo info : adapter.getAuthorizeBizList()) {
                ShareRightsDeprecatedParamInfo.ShareParamInfo itemInfo = new ShareRightsDeprecatedParamInfo.ShareParamInfo();
                itemInfo.targetId = info.targetId;
                itemInfo.targetType = info.targetType;
                itemInfo.right = info.shareRight;
                itemInfo.fileRestrict = info.restrict;
                authorizeInfo.shareParamList.add(itemInfo);
            }

            Logger.i(TAG, Json.toJson(authorizeInfo));

            service.setFolderShareRight(Retrofit.body(authorizeInfo)).enqueue(new StringCallback() {
                @Override
                protected void onResponse(String data) {
                    if (!Json.check(data)) {
                        onFailure();
                        return;
                    }
                    JResult jsonResult = Json.fromJson(data, JResult.class);
                    // The result code sits inside a nested object. A missing object counts as a
                    // failure, the same as any code other than -1.
                    if (jsonResult.result != null && jsonResult.result.result == -1) {
                        Toast.makeText(AuthorizeDocActivity.this, R.string.toast_save_success, Toast.LENGTH_SHORT).show();
                    } else {
                        onFailure();
                    }
                }

                @Override
                protected void onFailure() {
                    Toast.makeText(AuthorizeDocActivity.this, R.string.toast_save_fail, Toast.LENGTH_SHORT).show();
                }
            });
        } else if (mFileType == Constant.Doc.DOC_TYPE_FILE) {
            ShareRightsDeprecatedParamInfo.File authorizeInfo = new ShareRightsDeprecatedParamInfo.File();
            authorizeInfo.fileId = mFileId;
            authorizeInfo.shareParamList = new ArrayList<>();
            for (ShareRightsDataResult.AuthorizeInfo info : adapter.getAuthorizeBizList()) {
                ShareRightsDeprecatedParamInfo.ShareParamInfo itemInfo = new ShareRightsDeprecatedParamInfo.ShareParamInfo();
                itemInfo.targetId = info.targetId;
                itemInfo.targetType = info.targetType;
                itemInfo.right = info.shareRight;
                itemInfo.fileRestrict = info.restrict;
                authorizeInfo.shareParamList.add(itemInfo);
            }

            Logger.i(TAG, Json.toJson(authorizeInfo));

            // The file branch mirrors the folder branch; only the id field and the endpoint
            // differ.
            service.setFileShareRight(Retrofit.body(authorizeInfo)).enqueue(new StringCallback() {
                @Override
                protected void onResponse(String data) {
                    if (!Json.check(data)) {
                        onFailure();
                        return;
                    }
                    JResult jsonResult = Json.fromJson(data, JResult.class);
                    if (jsonResult.result != null && jsonResult.result.result == -1) {
                        // 更新成功！
                        Toast.makeText(AuthorizeDocActivity.this, R.string.toast_save_success, Toast.LENGTH_SHORT).show();
                    } else {
                        onFailure();
                    }
                }

                @Override
                protected void onFailure() {
                    Toast.makeText(AuthorizeDocActivity.this, R.string.toast_save_fail, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Handles the newer endpoint's reply. On success it fills the adapter with both own and parent
     * rights and exposes the inherit switch.
     */
    private final class OnAuthorizeListener extends StringCallback {

        @Override
        public void onResponse(String data) {
            // The spinner is stopped first, so it also stops on a malformed reply or an error
            // result.
            mRefresh.setRefreshing(false);
            if (!Json.check(data)) {
                onFailure();
                return;
            }
            ShareRightsDataResult dataResult = Json.fromJson(data, ShareRightsDataResult.class);
            // A result of -1 means success; the data object then carries the inherit flag and both
            // lists.
            if (dataResult.result == -1) {
                boolean inherit = dataResult.data.inherit;
                ArrayList<ShareRightsDataResult.AuthorizeInfo> rightsList = dataResult.data.shareList;// 授权成员
                ArrayList<ShareRightsDataResult.AuthorizeInfo> parentRightsList = dataResult.data.parentShareList;// 父级授权成员

                // 刷新时先移除监听，避免设置状态时触发切换处理。
                switch_rights_inherit.setOnCheckedChangeListener(null);
                switch_rights_inherit.setChecked(inherit);
                switch_rights_inherit.setOnCheckedChangeListener(AuthorizeDocActivity.this);
                // Only this success path enables and shows the inherit row.
                switch_rights_inherit.setEnabled(true);
                layout_rights_inherit.setVisibility(View.VISIBLE);
                adapter.initialize(rightsList, parentRightsList, inherit);
                tv_empty.setVisibility(adapter.isEmpty() ? View.VISIBLE : View.GONE);
            } else {
                onFailure();
            }
        }

        @Override
        protected void onFailure() {
            // A 404 means the server has no newer endpoint, so the list is requested from the old
            // one, which stops the spinner itself. Any other failure keeps whatever the adapter
            // already held.
            int code = getResponseCode();
            if (code == 404) {
                loadAuthorizeDeprecated();
            } else {
                mRefresh.setRefreshing(false);
                tv_empty.setVisibility(adapter.isEmpty() ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * Handles the older endpoint's reply, which has a single list and no inherit flag, so the
     * inherit row stays hidden.
     */
    private final class OnAuthorizeDeprecatedListener extends StringCallback {

        @Override
        public void onResponse(String data) {
            mRefresh.setRefreshing(false);
            if (!Json.check(data)) {
                onFailure();
                return;
            }
            ShareRightsList shareRightsList = Json.fromJson(data, ShareRightsList.class);
            // Success needs the nested result object to be present with code -1; anything else
            // leaves the adapter unchanged.
            if (shareRightsList.result != null && shareRightsList.result.result == -1) {
                adapter.initialize(shareRightsList.list);
                tv_empty.setVisibility(adapter.isEmpty() ? View.VISIBLE : View.GONE);
            } else {
                onFailure();
            }
        }

        @Override
        protected void onFailure() {
            // The spinner is stopped and the empty hint is shown from the adapter's current
            // contents.
            mRefresh.setRefreshing(false);
            tv_empty.setVisibility(adapter.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }
}
