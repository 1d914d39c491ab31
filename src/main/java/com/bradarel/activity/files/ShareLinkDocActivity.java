/*
 * Shows the share links of one file or folder and lets the user open, create or delete them.
 * onCreate reads the item's id, type, code, name and rights from the launching intent and, when id
 * and code are set, starts a load. loadShareLink asks the web service for the links by folder or
 * file id, OnShareLinkList checks the reply, and LoadTask builds and date-sorts the adapter rows
 * off the main thread. A long press enters an edit mode held by the adapter's edit flag, where
 * taps toggle selection and delete cancels each selected link on the server. Pull to refresh, a
 * refresh broadcast and any failed delete all reload the list.
 */
package com.bradarel.activity.files;

import android.content.Intent;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bradarel.Constant;
import com.bradarel.R;
import com.bradarel.activity.AppCompatActivity;
import com.bradarel.activity.adapter.ShareLinkDocAdapter;
import com.bradarel.activity.utils.FolderNameUtils;
import com.bradarel.app.Logger;
import com.bradarel.core.http.Json;
import com.bradarel.core.http.api.ExternalWebService;
import com.bradarel.core.http.retrofit.Retrofit;
import com.bradarel.core.http.retrofit.StringCallback;
import com.bradarel.model.ExternalDetailList;
import com.bradarel.model.biz.ExternalDetailBizInfo;
import com.bradarel.utils.AnimationUtils;
import com.bradarel.utils.DimensionUtils;
import com.bradarel.utils.TimeUtils;
import com.bradarel.widget.RecyclerViewAdapter;
import com.bradarel.widget.RecyclerViewDecoration;
import com.bradarel.widget.RefreshLayout;
import com.bradarel.widget.dialog.MessageDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ShareLinkDocActivity extends AppCompatActivity implements View.OnClickListener, RefreshLayout.OnRefreshListener, RecyclerViewAdapter.OnItemListener {
    static final String TAG = "com.bradarel.activity.files.ShareLinkDocActivity";
    /**
     * Intent extra keys a caller sets when starting this screen; onCreate reads them with defaults
     * of 0 for numbers and null for strings.
     */
    public static final String DATA_FID = "data_fId";
    public static final String DATA_TYPE = "data_type";
    public static final String DATA_CODE = "data_code";
    public static final String DATA_NAME = "data_name";
    public static final String DATA_RIGHTS = "data_rights";

    /**
     * Values copied from the launching intent in onCreate and passed on to
     * ShareLinkSettingActivity under its own keys such as data_fileId.
     */
    long mId;
    int mType;
    String mCode;
    String mName;
    int mRights;

    /**
     * Holds the rows together with the edit flag and the set of checked rows, which the edit
     * toolbar labels mirror.
     */
    ShareLinkDocAdapter adapter;

    RelativeLayout layout_back;
    TextView tv_title;
    TextView tv_share_link_message;
    TextView tv_add;
    RefreshLayout mRefresh;
    RecyclerView mList;

    private RelativeLayout layout_edit_top;
    private TextView       tv_edit_all;
    private TextView       tv_edit_selected;
    private TextView       tv_edit_cancel;

    private LinearLayout layout_edit_bottom;
    private TextView     tv_delete;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_link_doc);

        layout_back = findViewById(R.id.layout_back);
        tv_title = findViewById(R.id.tv_title);
        tv_share_link_message = findViewById(R.id.tv_share_link_message);
        tv_add = findViewById(R.id.tv_add);
        mRefresh = findViewById(R.id.refresh);
        mList = findViewById(R.id.list);

        layout_edit_top = findViewById(R.id.layout_edit_top);
        tv_edit_all = findViewById(R.id.tv_edit_all);
        tv_edit_selected = findViewById(R.id.tv_edit_selected);
        tv_edit_cancel = findViewById(R.id.tv_edit_cancel);

        layout_edit_bottom = findViewById(R.id.layout_edit_bottom);
        tv_delete = findViewById(R.id.tv_delete);

        tv_title.setText(FolderNameUtils.linkName(getApplicationContext()));

        layout_back.setOnClickListener(this);
        tv_add.setOnClickListener(this);
        tv_add.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); // 下划线
        tv_add.getPaint().setAntiAlias(true);    // 抗锯齿

        mRefresh.setOnRefreshListener(this);

        // Both edit bars start hidden; enterEdit shows them with a slide-in animation and exitEdit
        // hides them again.
        layout_edit_top.setVisibility(View.GONE);
        layout_edit_bottom.setVisibility(View.GONE);
        tv_edit_all.setOnClickListener(this);
        tv_edit_cancel.setOnClickListener(this);
        tv_delete.setOnClickListener(this);

        adapter = new ShareLinkDocAdapter(getApplicationContext());
        adapter.setOnItemListener(this);
        mList.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        mList.addItemDecoration(new RecyclerViewDecoration(mList, DimensionUtils.color(getApplicationContext(), R.color.color_ffe4e4e4), 0.5f));
        mList.setAdapter(adapter);

        mId = getIntent().getLongExtra(DATA_FID, 0);
        mType = getIntent().getIntExtra(DATA_TYPE, 0);
        mCode = getIntent().getStringExtra(DATA_CODE);
        mName = getIntent().getStringExtra(DATA_NAME);
        mRights = getIntent().getIntExtra(DATA_RIGHTS, 0);

        Logger.w("mId=" + mId + " mType=" + mType + " mCode=" + mCode + " mName=" + mName + " mRights=" + mRights);

        // A load runs only with a nonzero id and a non-null code; check is true here, so an empty
        // first result opens the settings screen to create a first link.
        if (mId != 0 && mCode != null) {
            mRefresh.setRefreshing(true);
            loadShareLink(true);
        }
    }

    // Message shown when no link exists
    private String toNoLinkMessage() {
        return getString(R.string.share_link_create_message_1, FolderNameUtils.linkName(getApplicationContext()));
    }

    // Message shown when links exist
    private String toLinkMessage() {
        return getString(R.string.share_link_create_message_2, FolderNameUtils.linkName(getApplicationContext()));
    }

    // Add button text when no link exists
    private String toNoLinkAddText() {
        return getString(R.string.share_link_create, FolderNameUtils.linkName(getApplicationContext()));
    }

    // Add button text when links exist
    private String toLinkAddText() {
        return getString(R.string.share_link_create_re, FolderNameUtils.linkName(getApplicationContext()));
    }

    // Enter edit model
    private void enterEdit() {
        adapter.setEdit(true);
        // Pull to refresh is off while editing; exitEdit turns it back on.
        mRefresh.setEnabled(false);

        // Each entry starts with zero selected and the delete button disabled and grey until at
        // least one row is checked.
        tv_edit_all.setText(R.string.list_edit_all);
        tv_edit_selected.setText(getString(R.string.list_edit_selected, 0));
        tv_edit_selected.setVisibility(View.VISIBLE);
        tv_delete.setEnabled(false);
        tv_delete.setTextColor(DimensionUtils.color(getApplicationContext(), R.color.color_ff999999));

        layout_edit_top.startAnimation(AnimationUtils.moveToViewTopLocation());
        layout_edit_top.setVisibility(View.VISIBLE);

        layout_edit_bottom.startAnimation(AnimationUtils.moveToViewBottomLocation());
        layout_edit_bottom.setVisibility(View.VISIBLE);
    }

    // Exit edit model
    private void exitEdit() {
        adapter.setEdit(false);
        mRefresh.setEnabled(true);

        // The toolbar is reset to the same zero-selected state as in enterEdit before the bars
        // slide away.
        tv_edit_all.setText(R.string.list_edit_all);
        tv_edit_selected.setText(getString(R.string.list_edit_selected, 0));
        tv_edit_selected.setVisibility(View.VISIBLE);
        tv_delete.setEnabled(false);
        tv_delete.setTextColor(DimensionUtils.color(getApplicationContext(), R.color.color_ff999999));

        layout_edit_top.startAnimation(AnimationUtils.moveToViewTop());
        layout_edit_top.setVisibility(View.GONE);

        layout_edit_bottom.startAnimation(AnimationUtils.moveToViewBottom());
        layout_edit_bottom.setVisibility(View.GONE);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While editing, Back only leaves edit mode; returning true consumes the key so the
        // activity stays open.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (adapter.isEdit()) {
                exitEdit();
                return true;
            } else {
                return super.onKeyDown(keyCode, event);
            }
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.layout_back) {
            finish();
        } else if (view.getId() == R.id.tv_add) {
            Intent intent = new Intent(getApplicationContext(), ShareLinkSettingActivity.class);
            // The keys written here are not the DATA_* constants of this class; they are the names
            // the settings screen receives.
            intent.putExtra("data_code", mCode);
            intent.putExtra("data_fileId", mId);
            intent.putExtra("data_fileType", mType);
            intent.putExtra("data_fileName", mName);
            intent.putExtra("data_fileRights", mRights);
            startActivity(intent);
        } else if (view.getId() == R.id.tv_edit_all) {
            // Select-all toggles: with 3 rows and 3 checked it clears every check and shows 0;
            // with 2 of 3 checked it checks all and shows 3 with delete enabled.
            if (adapter.checked().size() == adapter.getItemCount()) {
                adapter.checkedAll(false);
                tv_edit_all.setText(R.string.list_edit_all);
                tv_edit_selected.setText(getString(R.string.list_edit_selected, 0));
                tv_delete.setEnabled(false);
                tv_delete.setTextColor(DimensionUtils.color(getApplicationContext(), R.color.color_ff999999));
            } else {
                adapter.checkedAll(true);
                int count = adapter.checked().size();
                tv_edit_all.setText(R.string.list_edit_all_cancel);
                tv_edit_selected.setText(getString(R.string.list_edit_selected, count));
                tv_delete.setEnabled(true);
                tv_delete.setTextColor(DimensionUtils.color(getApplicationContext(), R.color.color_ffff5858));
            }
        } else if (view.getId() == R.id.tv_edit_cancel) {
            exitEdit();
        } else if (view.getId() == R.id.tv_delete) {
            MessageDialog dialog = new MessageDialog(ShareLinkDocActivity.this);
            dialog.setMessage(R.string.list_edit_delete_message);
            dialog.setPositive(R.string.list_edit_delete);
            dialog.setPositiveColor(DimensionUtils.color(getApplicationContext(), R.color.color_ffff5858));
            dialog.OnItemClickListener(new MessageDialog.OnItemClickListener() {
                @Override
                public void onPositive() {
                    final ArrayList<ExternalDetailBizInfo> checked = adapter.checked();
                    // Rows leave the screen at once, before any server reply. A failed
                    // cancelExternal is told and reloads the list, so its row shows again.
                    adapter.removeChecked();
                    exitEdit();
                    // If the delete emptied the list, the no-link message is shown; the add button
                    // text is not changed here.
                    if (adapter.isEmpty()) {
                        tv_share_link_message.setText(toNoLinkMessage());
                    }


                    for (ExternalDetailBizInfo item : checked) {
                        // A service is created per selected item; when none can be made for mCode,
                        // that item is skipped and no cancel request is sent for it.
                        ExternalWebService service = Retrofit.create(mCode, ExternalWebService.class, getApplicationContext());
                        if (service == null) {
                            continue;
                        }
                        service.cancelExternal(item.externalId).enqueue(new StringCallback() {
                            @Override
                            protected void onResponse(String s) {
                                ExternalDetailList reply = Json.check(s) ? Json.fromJson(s, ExternalDetailList.class) : null;
                                // Only a reply that parses and carries an inner result of -1
                                // counts as success; an unparseable reply, a missing result or any
                                // other code goes to onFailure.
                                if (reply == null || reply.getResult() == null || reply.getResult().getResult() != -1) {
                                    onFailure();
                                }
                            }

                            @Override
                            protected void onFailure() {
                                // The link is still on its server: say so and reload so its row shows again.
                                Toast.makeText(ShareLinkDocActivity.this, R.string.toast_delete_fail, Toast.LENGTH_SHORT).show();
                                // Each failing item starts its own reload, so two failed cancels
                                // cause two list requests.
                                mRefresh.setRefreshing(true);
                                loadShareLink(false);
                            }
                        });
                    }
                }

                @Override
                public void onNegative() {
                }
            });
            dialog.show();
        }
    }

    @Override
    public void onRefresh() {
        // Pull to refresh passes check as false, so an empty result never opens the settings
        // screen.
        loadShareLink(false);
    }

    @Override
    public void onItemClick(View itemView, int position) {
        // In edit mode a tap toggles that row's check, then the select-all label, selected count
        // and delete button are recomputed from the checked count; delete is enabled only when the
        // count is above zero.
        if (adapter.isEdit()) {
            adapter.checked(position);

            int count = adapter.checked().size();
            if (count == adapter.getItemCount()) {
                tv_edit_all.setText(R.string.list_edit_all_cancel);
            } else {
                tv_edit_all.setText(R.string.list_edit_all);
            }
            tv_edit_selected.setText(getString(R.string.list_edit_selected, count));
            tv_delete.setEnabled(count > 0);
            tv_delete.setTextColor(DimensionUtils.color(getApplicationContext(), count > 0 ? R.color.color_ffff5858 : R.color.color_ff999999));

        } else {
            // Outside edit mode the tap opens the settings screen for that link, sending its
            // externalId along with the same item extras as the add button.
            ExternalDetailBizInfo item = adapter.getItem(position).externalDetailBizInfo;

            Intent intent = new Intent(getApplicationContext(), ShareLinkSettingActivity.class);
            intent.putExtra("data_code", mCode);
            intent.putExtra("data_fileId", mId);
            intent.putExtra("data_fileType", mType);
            intent.putExtra("data_fileName", mName);
            intent.putExtra("data_fileRights", mRights);
            intent.putExtra("data_externalId", item.externalId);
            startActivity(intent);
        }
    }

    @Override
    public boolean onItemLongClick(View itemView, int position) {
        // A long press only enters edit mode and never opens a link; returning true marks the
        // event as handled.
        if (!adapter.isEdit()) {
            enterEdit();
        }
        return true;
    }

    @Override
    protected ReceiveInfo onReceiveInfo() {
        // Registers for the refresh-link broadcast; onReceive reloads the list without the check
        // flag when it arrives.
        return ReceiveInfo.get(new String[]{"com.bradarel.broadcast.action.refresh.link"});
    }

    @Override
    protected void onReceive(Intent intent, String action) {
        if (action.equals("com.bradarel.broadcast.action.refresh.link")) {
            loadShareLink(false);
        }
    }

    /**
     * check is handed to OnShareLinkList, where it decides whether an empty result opens the
     * settings screen; a null service returns before any request.
     */
    private void loadShareLink(boolean check) {
        ExternalWebService service = Retrofit.create(mCode, ExternalWebService.class, getApplicationContext());
        if (service == null) {
            return;
        }

        // 2 = folder, 1 = file
        if (mType == Constant.Doc.DOC_TYPE_FOLDER) {
            service.getExternalListByFolderId(mId).enqueue(new OnShareLinkList(mCode, check));
        } else if (mType == Constant.Doc.DOC_TYPE_FILE) {
            service.getExternalListByFileId(mId).enqueue(new OnShareLinkList(mCode, check));
        }
    }

    /**
     * Turns the raw link list into adapter rows and sorts them on a background thread, then hands
     * them to the adapter on the main thread.
     */
    private final class LoadTask extends AsyncTask<Void, Void, ArrayList<ShareLinkDocAdapter.ItemInfo>> {

        String                    code;
        ArrayList<ExternalDetailBizInfo> mList;

        LoadTask(String code, ArrayList<ExternalDetailBizInfo> list) {
            this.code = code;
            mList = list;
        }

        @Override
        protected ArrayList<ShareLinkDocAdapter.ItemInfo> doInBackground(Void... voids) {
            ArrayList<ShareLinkDocAdapter.ItemInfo> fileList = adapter.make(mList);
            // Sorts ascending by creation day, oldest first: with days parsed as 3 and 5 the first
            // compare returns -1 and day 3 comes first; comparing 0 with 5 returns -1, so the row
            // with no usable date comes first.
            Collections.sort(fileList, new Comparator<ShareLinkDocAdapter.ItemInfo>() {
                @Override
                public int compare(ShareLinkDocAdapter.ItemInfo o1, ShareLinkDocAdapter.ItemInfo o2) {
                    long time1 = TimeUtils.parseDay(o1.externalDetailBizInfo.createTimeString);
                    long time2 = TimeUtils.parseDay(o2.externalDetailBizInfo.createTimeString);
                    // A parsed value of 0 is treated as no usable date; such rows sort first and
                    // equal to each other.
                    if (time1 != 0 && time2 != 0) {
                        if (time1 < time2) {
                            return -1;
                        } else if (time1 == time2) {
                            return 0;
                        } else {
                            return 1;
                        }
                    } else {
                        return time1 == time2 ? 0 : (time1 == 0 ? -1 : 1);
                    }
                }
            });

            return fileList;
        }

        @Override
        protected void onPostExecute(ArrayList<ShareLinkDocAdapter.ItemInfo> list) {
            // Runs on the main thread once sorting is done; the message and add text are then
            // chosen from what the adapter holds.
            adapter.add(list);
            if (adapter.isEmpty()) {
                tv_share_link_message.setText(toNoLinkMessage());
                tv_add.setText(toNoLinkAddText());
            } else {
                tv_share_link_message.setText(toLinkMessage());
                tv_add.setText(toLinkAddText());
            }
        }
    }

    /**
     * Handles the list reply for loadShareLink; the check flag is only true for the first load
     * started in onCreate.
     */
    private final class OnShareLinkList extends StringCallback {
        String code;
        boolean check;

        OnShareLinkList(String code, boolean check) {
            this.code = code;
            this.check = check;
        }

        @Override
        public void onResponse(String s) {
            // The refresh spinner stops first, whichever branch the reply takes.
            mRefresh.setRefreshing(false);

            // A body that fails Json.check or parses to null is treated as a failed load.
            if (!Json.check(s)) {
                onFailure();
                return;
            }

            ExternalDetailList proRes = Json.fromJson(s, ExternalDetailList.class);
            if (proRes == null) {
                onFailure();
                return;
            }

            // -1 means success
            if (proRes.getResult().getResult() == -1) {
                ArrayList<ExternalDetailBizInfo> list = proRes.getList();
                if (list == null || list.isEmpty()) {
                    // On the first load with no links, the settings screen opens so the user can
                    // create one; on reloads an empty result only clears the list.
                    if (check) {
                        Intent intent = new Intent(getApplicationContext(), ShareLinkSettingActivity.class);
                        intent.putExtra("data_code", mCode);
                        intent.putExtra("data_fileId", mId);
                        intent.putExtra("data_fileType", mType);
                        intent.putExtra("data_fileName", mName);
                        intent.putExtra("data_fileRights", mRights);
                        startActivity(intent);
                    }

                    adapter.clear();

                    // After clear the adapter holds no rows, so the no-link message and add text
                    // are shown.
                    if (adapter.isEmpty()) {
                        tv_share_link_message.setText(toNoLinkMessage());
                        tv_add.setText(toNoLinkAddText());
                    }
                } else {
                    // The link texts are set now, before LoadTask finishes; onPostExecute sets
                    // them again from the adapter's contents.
                    new LoadTask(code, list).execute();
                    tv_share_link_message.setText(toLinkMessage());
                    tv_add.setText(toLinkAddText());
                }
            } else {
                onFailure();
            }
        }

        @Override
        protected void onFailure() {
            mRefresh.setRefreshing(false);

            // On a failed load any rows already shown are kept; the no-link texts appear only when
            // the list is empty.
            if (adapter.isEmpty()) {
                tv_share_link_message.setText(toNoLinkMessage());
                tv_add.setText(toNoLinkAddText());
            }
        }
    }
}
