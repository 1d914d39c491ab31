/*
 * Lets the user send a notification about one file or folder to chosen recipients. onCreate reads
 * the server code, document type, id and name from the intent and puts the file or folder id into
 * a request object. The picker result (request code 1) replaces the recipient fields of that
 * object, the switch sets its notify type, and commit adds the trimmed message and posts it. A
 * result code of -1 closes the screen. Both the back button and the back key ask for confirmation
 * while the message box has text.
 */
package com.bradarel.activity.works;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;

import com.bradarel.Constant;
import com.bradarel.R;
import com.bradarel.activity.AppCompatActivity;
import com.bradarel.activity.browser.UsersBrowserActivity;
import com.bradarel.core.http.Json;
import com.bradarel.core.http.api.DocNotifyWebService;
import com.bradarel.core.http.retrofit.Retrofit;
import com.bradarel.core.http.retrofit.StringCallback;
import com.bradarel.model.ResultToInt;
import com.bradarel.model.biz.UserTreeBizInfo;
import com.bradarel.model.param.DocNotifyParamOfAddInfo;
import com.bradarel.utils.MimeResource;
import com.bradarel.widget.dialog.MessageDialog;

import java.util.ArrayList;

public class DocNotifyActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Intent extra keys: server code, document type, file or folder id, and display name.
     */
    public static final String DATA_CODE = "data_code";
    public static final String DATA_TYPE = "data_type";
    public static final String DATA_FID = "data_fid";
    public static final String DATA_NAME = "data_name";
    private RelativeLayout layout_back;
    private ImageView iv_icon;
    private TextView tv_name;
    private RelativeLayout layout_files;
    private ImageView iv_doc_notify_user;
    private TextView tv_doc_notify_user;
    private SwitchCompat switch_doc_notify_signature;
    private EditText txt_input;
    private Button btn_commit;

    /**
     * From DATA_TYPE, defaulting to the file type; it decides whether the id becomes a folder id
     * or a file id.
     */
    private int mType;
    private long mFId;
    private String mName;

    /**
     * One request object filled in steps: the target id in onCreate, recipients in
     * onActivityResult, the notify type from the switch, and the message on commit.
     */
    private DocNotifyParamOfAddInfo mParam = new DocNotifyParamOfAddInfo();
    /**
     * Server code that picks which server's web service receives the request.
     */
    private String mCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doc_notify);
        layout_back = (RelativeLayout) findViewById(R.id.layout_back);
        layout_files = (RelativeLayout) findViewById(R.id.layout_files);
        iv_icon = (ImageView) findViewById(R.id.iv_icon);
        tv_name = (TextView) findViewById(R.id.tv_name);
        iv_doc_notify_user = (ImageView) findViewById(R.id.iv_doc_notify_user);
        tv_doc_notify_user = (TextView) findViewById(R.id.tv_doc_notify_user);
        switch_doc_notify_signature = (SwitchCompat) findViewById(R.id.switch_doc_notify_signature);
        txt_input = (EditText) findViewById(R.id.txt_input);
        btn_commit = (Button) findViewById(R.id.btn_commit);

        layout_back.setOnClickListener(this);
        layout_files.setOnClickListener(this);
        iv_doc_notify_user.setOnClickListener(this);
        switch_doc_notify_signature.setOnCheckedChangeListener(new OnCheckedChangeListener());
        btn_commit.setOnClickListener(this);

        Intent intent = getIntent();
        mCode = intent.getStringExtra(DATA_CODE);
        mType = intent.getIntExtra(DATA_TYPE, Constant.Doc.DOC_TYPE_FILE);
        // Defaults to 0 when the extra is missing.
        mFId = intent.getLongExtra(DATA_FID, 0);
        mName = intent.getStringExtra(DATA_NAME);
        tv_name.setText(mName);
        // Only the folder type gets the folder icon and a folder id. Any other type is handled as
        // a file, with an icon chosen from its name.
        if (mType == Constant.Doc.DOC_TYPE_FOLDER) {
            iv_icon.setImageResource(R.drawable.icon_folder_normal_180);
            mParam.setFolderId(mFId);
        } else {
            iv_icon.setImageResource(MimeResource.huge(mName));
            mParam.setFileId(mFId);
        }
    }

    @Override
    public void onClick(View v) {
        int vid = v.getId();
        if (vid == R.id.layout_back) {
            onBack();
        } else if (vid == R.id.layout_files) {

        } else if (vid == R.id.iv_doc_notify_user) {
            // Request code 1 is the one onActivityResult checks for.
            startActivityForResult(new Intent(getApplicationContext(), UsersBrowserActivity.class), 1);
        } else if (vid == R.id.btn_commit) {
            // At least one of the four id lists must be set. A selection of only type 5 items sets
            // just the partner id, so it is rejected here as well.
            if (mParam.getServerIdArray() == null
                    && mParam.getGroupIdArray() == null
                    && mParam.getUserIdArray() == null
                    && mParam.getRoleIdArray() == null) {
                Toast.makeText(this, R.string.doc_notify_toast_empty_user, Toast.LENGTH_SHORT).show();
                return;
            }
            DocNotifyWebService webService = Retrofit.create(mCode, DocNotifyWebService.class,
                    getApplicationContext());
            // Without a web service for this server code, the tap does nothing.
            if (webService == null) {
                return;
            }
            // The trimmed message may be empty; it is sent as is.
            String input = txt_input.getText().toString().trim();
            mParam.setMessage(input);
            webService.addDocNotify(Retrofit.body(mParam)).enqueue(new StringCallback() {
                @Override
                protected void onResponse(String result) {
                    // An invalid reply takes the same path as a network failure and shows the
                    // failure toast.
                    if (!Json.check(result)) {
                        onFailure();
                        return;
                    }
                    ResultToInt rti = Json.fromJson(result, ResultToInt.class);
                    // Result -90 shows its own toast and keeps the screen open. Only -1 counts as
                    // success and closes it; any other code shows the failure toast.
                    if (rti.getResult() == -90) {
                        Toast.makeText(DocNotifyActivity.this, R.string.toast_secret_message_notify, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (rti.getResult() != -1) {
                        onFailure();
                        return;
                    }

                    Toast.makeText(DocNotifyActivity.this, R.string.doc_notify_toast_success, Toast.LENGTH_SHORT).show();
                    DocNotifyActivity.this.finish();
                }

                @Override
                protected void onFailure() {
                    Toast.makeText(DocNotifyActivity.this, R.string.doc_notify_toast_fail, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key goes through the same confirmation as the back button, and returning true
        // stops the default close.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every return from the picker replaces all earlier recipients. If it comes back with no
        // data or an empty list, the recipients stay cleared and the label is blanked.
        if (requestCode == 1) {
            mParam.setPartnerId(0L);
            mParam.setServerIdArray(null);
            mParam.setGroupIdArray(null);
            mParam.setUserIdArray(null);
            mParam.setRoleIdArray(null);

            ArrayList<UserTreeBizInfo> list = new ArrayList<>();
            if (data != null) {
                // The extra may be absent, which leaves list null; the check below handles that.
                list = data.getParcelableArrayListExtra("data_user");
            }
            if (list == null || list.isEmpty()) {
                tv_doc_notify_user.setText(null);
                return;
            }
            // The label shows the first item's name and adds "..." if more were picked. Example:
            // items named X and Y show as "X...".
            String users = list.get(0).getItemName();
            if (list.size() > 1) {
                users += "...";
            }
            tv_doc_notify_user.setText(users);

            // sort the selected items into the id lists by source type
            for (UserTreeBizInfo info : list) {
                int type = info.getSourceType();
                long id = info.getSourceId();
                // Type 1 goes to server ids, 4 to group ids, 2 and 3 to user ids, and 6 to role
                // ids. Type 5 sets the partner id to -1 without keeping its id, and any other type
                // is ignored.
                if (type == 1) {
                    ArrayList<Long> serverId = mParam.getServerIdArray();
                    // The lists were reset to null above, so the first item of each kind creates
                    // its list.
                    if (serverId == null) {
                        serverId = new ArrayList<>();
                    }
                    serverId.add(id);
                    mParam.setServerIdArray(serverId);
                } else if (type == 4) {
                    ArrayList<Long> groupId = mParam.getGroupIdArray();
                    if (groupId == null) {
                        groupId = new ArrayList<>();
                    }
                    groupId.add(id);
                    mParam.setGroupIdArray(groupId);
                } else if (type == 2 || type == 3) {
                    ArrayList<Long> userId = mParam.getUserIdArray();
                    if (userId == null) {
                        userId = new ArrayList<>();
                    }
                    userId.add(id);
                    mParam.setUserIdArray(userId);
                } else if (type == 5) {
                    mParam.setPartnerId(-1L);
                } else if (type == 6) {
                    ArrayList<Long> roleId = mParam.getRoleIdArray();
                    if (roleId == null) {
                        roleId = new ArrayList<>();
                    }
                    roleId.add(id);
                    mParam.setRoleIdArray(roleId);
                }
            }
        }
    }

    /**
     * Checked sets notify type 2 and unchecked sets 1. Until the switch is toggled, the request
     * keeps its initial notify type.
     */
    private class OnCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                mParam.setNotifyType(2);
            } else {
                mParam.setNotifyType(1);
            }
        }
    }

    /**
     * If the message box has text, a dialog asks before leaving: positive clears the text and
     * closes, negative keeps the screen. An empty box closes at once.
     */
    private void onBack() {
        if (txt_input.length() > 0) {
            MessageDialog dialog = new MessageDialog(this);
            dialog.setMessage(R.string.doc_notify_dialog_message);
            dialog.setPositive(R.string.doc_notify_dialog_positive);
            dialog.OnItemClickListener(new MessageDialog.OnItemClickListener() {
                @Override
                public void onPositive() {
                    txt_input.setText(null);
                    DocNotifyActivity.this.finish();
                }

                @Override
                public void onNegative() {

                }
            });
            dialog.show();
        } else {
            finish();
        }
    }
}
