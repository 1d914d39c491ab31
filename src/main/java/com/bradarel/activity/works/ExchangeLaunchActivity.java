/*
 * Starts an exchange of one file or folder: the user picks a receiving server and receivers, may
 * set a password, and submits. onCreate reads the file id, type and name, then
 * loadExchangeServerList preselects the first server the backend offers. Every server choice,
 * whether automatic or returned from ExchangeServerActivity, triggers loadExchangeAudit, which
 * shows or hides the audit section with its comment box. The receiver picker opens only once a
 * server code exists. applyExchange then sends the server code, receiver ids, optional password
 * and optional comment, and reports each result code with a toast or, on 0xFFFFFFFF, a dialog
 * leading to ExchangeDetailActivity.
 */
package com.bradarel.activity.works;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;

import com.bradarel.Constant;
import com.bradarel.R;
import com.bradarel.activity.AppCompatActivity;
import com.bradarel.activity.browser.UsersBrowserActivity;
import com.bradarel.app.Preferences;
import com.bradarel.core.http.Json;
import com.bradarel.core.http.api.ExchangeWebService;
import com.bradarel.core.http.retrofit.Retrofit;
import com.bradarel.core.http.retrofit.StringCallback;
import com.bradarel.model.ExchangeAuditResult;
import com.bradarel.model.ExchangeCheckUserResult;
import com.bradarel.model.ExchangeServerResult;
import com.bradarel.model.ResultToLong;
import com.bradarel.model.biz.UserTreeBizInfo;
import com.bradarel.model.param.ExchangeApplyParamInfo;
import com.bradarel.model.param.ExchangeAuditParamInfo;
import com.bradarel.utils.MimeResource;
import com.bradarel.widget.dialog.MessageDialog;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Keeps the chosen server code and receivers in fields shared by the click handler, the result
 * handler and the three network calls.
 */
public class ExchangeLaunchActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Extra keys read in onCreate and also forwarded to ExchangeServerActivity.
     */
    public static final String DATA_FILE_ID = "data_fileId";
    public static final String DATA_FILE_TYPE = "data_fileType";
    public static final String DATA_FILE_NAME = "data_fileName";

    /**
     * Request codes that tell onActivityResult which picker returned.
     */
    private static final int request_code_server = 0x1;
    private static final int request_code_user = 0x2;

    private long mFileId;
    private int mFileType;
    private String mFileName;
    /**
     * Stays null until a server is chosen; while it is null the receiver picker stays closed and
     * commit is refused.
     */
    private String mReceiveServerCode;
    /**
     * Maps receiver id to display name: the keys become receiverIds and the values build the
     * receiver label. Picking the same id twice keeps one entry, and the map's iteration order
     * decides the label order.
     */
    private final HashMap<Integer, String> mReceiveUserList = new HashMap<>();

    private TextView tv_exchange_receive_server;
    private TextView tv_exchange_receive_user;
    private SwitchCompat switch_exchange_password;
    private EditText txt_password;
    private LinearLayout layout_exchange_password;
    private LinearLayout layout_exchange_audit;
    private TextView tv_exchange_audit;
    private EditText txt_comment;
    private Button btn_commit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doc_exchange_launch);

        findViewById(R.id.iv_back).setOnClickListener(this);
        ImageView iv_icon = findViewById(R.id.iv_icon);
        TextView tv_name = findViewById(R.id.tv_name);

        findViewById(R.id.layout_receive_server).setOnClickListener(this);
        tv_exchange_receive_server = findViewById(R.id.tv_exchange_receive_server);

        findViewById(R.id.layout_receive_user).setOnClickListener(this);
        tv_exchange_receive_user = findViewById(R.id.tv_exchange_receive_user);

        switch_exchange_password = findViewById(R.id.switch_exchange_password);
        layout_exchange_password = findViewById(R.id.layout_exchange_password);
        txt_password = findViewById(R.id.txt_key);

        layout_exchange_audit = findViewById(R.id.layout_exchange_audit);
        tv_exchange_audit = findViewById(R.id.tv_exchange_audit);
        txt_comment = findViewById(R.id.txt_comment);

        btn_commit = findViewById(R.id.btn_commit);
        btn_commit.setOnClickListener(this);

        Intent intent = getIntent();
        // A missing id yields 0, and a missing type defaults to a plain file.
        mFileId = intent.getLongExtra(DATA_FILE_ID, 0);
        mFileType = intent.getIntExtra(DATA_FILE_TYPE, Constant.Doc.DOC_TYPE_FILE);
        mFileName = intent.getStringExtra(DATA_FILE_NAME);

        // Folders get the large folder icon; files get a large icon chosen from their name.
        int resId = mFileType == Constant.Doc.DOC_TYPE_FOLDER ? R.drawable.icon_folder_normal_180 : MimeResource.huge(mFileName);
        iv_icon.setImageResource(resId);
        tv_name.setText(mFileName);

        // The password and audit sections start hidden; the switch listener and the audit lookup
        // reveal them later.
        switch_exchange_password.setChecked(false);
        switch_exchange_password.setOnCheckedChangeListener(new OnCheckedChangeListener());
        layout_exchange_password.setVisibility(View.GONE);
        layout_exchange_audit.setVisibility(View.GONE);
        // Starts the server lookup, which may preselect a server before the user touches anything.
        loadExchangeServerList();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.iv_back) {
            finish();
        } else if (id == R.id.layout_receive_server) {
            Intent intent = new Intent(getApplicationContext(), ExchangeServerActivity.class);
            intent.putExtra(ExchangeLaunchActivity.DATA_FILE_ID, mFileId);
            intent.putExtra(ExchangeLaunchActivity.DATA_FILE_TYPE, mFileType);
            // The current code is passed as data_select so the server picker can mark it.
            if (mReceiveServerCode != null) {
                intent.putExtra("data_select", mReceiveServerCode);
            }
            startActivityForResult(intent, request_code_server);
        } else if (id == R.id.layout_receive_user) {
            // The picker opens only after a server code has been set, either by auto-selection or
            // by the server picker.
            if (mReceiveServerCode == null) {
                return;
            }
            Intent intent = new Intent(getApplicationContext(), UsersBrowserActivity.class);
            intent.putExtra("data_disabled_tree_group", true);
            startActivityForResult(intent, request_code_user);
        } else if (id == R.id.btn_commit) {
            // Commit needs a non-empty server code and at least one receiver; each missing piece
            // shows its own toast.
            if (mReceiveServerCode == null || mReceiveServerCode.isEmpty()) {
                Toast.makeText(getApplicationContext(), R.string.exchange_message_16, Toast.LENGTH_SHORT).show();
                return;
            }
            if (mReceiveUserList == null || mReceiveUserList.isEmpty()) {
                Toast.makeText(getApplicationContext(), R.string.exchange_message_17, Toast.LENGTH_SHORT).show();
                return;
            }
            // The comment is sent only while the audit section is visible; otherwise null is
            // passed.
            applyExchange(layout_exchange_audit.getVisibility() == View.VISIBLE ? txt_comment.getText().toString() : null);
        }
    }

    private class OnCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Only toggles visibility; the password text is read at commit time, and only if the
            // switch is still on.
            layout_exchange_password.setVisibility(isChecked ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any returned data from the server picker replaces the code and name and reloads the
        // audit state for the new server; resultCode itself is not checked.
        if (requestCode == request_code_server && data != null) {
            String serverCode = data.getStringExtra("data_code");
            String serverName = data.getStringExtra("data_name");
            this.mReceiveServerCode = serverCode;
            tv_exchange_receive_server.setText(serverName);
            loadExchangeAudit();
        } else if (requestCode == request_code_user && data != null) {
            ArrayList<UserTreeBizInfo> list = data.getParcelableArrayListExtra("data_user");
            // An empty or missing selection clears every receiver and the label.
            if (list == null || list.isEmpty()) {
                mReceiveUserList.clear();
                tv_exchange_receive_user.setText(null);
                return;
            }
            // New picks are merged into the existing map, which is cleared only by the empty case
            // above; only entries with source type 2 or 3 are kept.
            for (UserTreeBizInfo item : list) {
                int sourceType = item.getSourceType();
                int sourceId = item.getSourceId();
                String itemName = item.getItemName();
                if (sourceType == (byte) 2 || sourceType == (byte) 3) {
                    mReceiveUserList.put(sourceId, itemName);
                }
            }
            tv_exchange_receive_user.setText(getReceiveUserString());
        }
    }

    /**
     * Joins receiver names with ", ", e.g. names A and B give "A, B"; an empty map gives an empty
     * string.
     */
    private String getReceiveUserString() {
        ArrayList<String> list = new ArrayList<>(mReceiveUserList.values());
        StringBuilder builder = new StringBuilder();
        if (list.isEmpty()) {
            return "";
        }
        for (String name : list) {
            builder.append(name).append(", ");
        }
        // drop the trailing ", "
        builder.deleteCharAt(builder.length() - 1);
        builder.deleteCharAt(builder.length() - 1);
        return builder.toString();
    }

    /**
     * Asks the server about audit needs for the chosen target, and returns silently if no web
     * service can be built for the stored connect code.
     */
    private void loadExchangeAudit() {
        String connectCode = Preferences.Connect.code(getApplicationContext());
        ExchangeWebService exchangeWebService = Retrofit.create(connectCode, ExchangeWebService.class, getApplicationContext());
        if (exchangeWebService == null) {
            return;
        }
        // Exactly one of fileId and folderId carries mFileId, chosen by type, and the other is 0;
        // a type matching neither constant sends both as 0.
        long fileId = mFileType == Constant.Doc.DOC_TYPE_FILE ? mFileId : 0L;
        long folderId = mFileType == Constant.Doc.DOC_TYPE_FOLDER ? mFileId : 0L;
        ExchangeAuditParamInfo info = new ExchangeAuditParamInfo();
        info.fileId = fileId;
        info.folderId = folderId;
        info.targetServerCode = mReceiveServerCode;
        exchangeWebService.getAuditList(Retrofit.body(info)).enqueue(new StringCallback() {
            @Override
            protected void onResponse(String res) {
                if (!Json.check(res)) {
                    onFailure();
                    return;
                }
                ExchangeAuditResult result = Json.fromJson(res, ExchangeAuditResult.class);
                // Result -186 hides the audit section and clears the comment, so no comment is
                // sent.
                if (result.result == -186) {
                    txt_comment.setText(null);
                    layout_exchange_audit.setVisibility(View.GONE);
                } else if (result.result == 0xFFFFFFFF) {
                    if (result.data == null || result.data.isEmpty()) {
                        onFailure();
                        return;
                    }
                    tv_exchange_audit.setText(result.data.get(0).name);
                    txt_comment.setText(null);
                    layout_exchange_audit.setVisibility(View.VISIBLE);
                } else {
                    onFailure();
                }
            }

            // Failures are ignored, leaving the audit section as it was.
            @Override
            protected void onFailure() {
            }
        });
    }

    /**
     * Preselects the first server returned for this file or folder.
     */
    private void loadExchangeServerList() {
        String connectCode = Preferences.Connect.code(getApplicationContext());
        ExchangeWebService exchangeWebService = Retrofit.create(connectCode, ExchangeWebService.class, getApplicationContext());
        if (exchangeWebService == null) {
            return;
        }
        long fileId = mFileType == Constant.Doc.DOC_TYPE_FILE ? mFileId : 0L;
        long folderId = mFileType == Constant.Doc.DOC_TYPE_FOLDER ? mFileId : 0L;
        exchangeWebService.getReceiverServerList(fileId, folderId).enqueue(new StringCallback() {
            @Override
            protected void onResponse(String res) {
                if (!Json.check(res)) {
                    return;
                }
                ExchangeServerResult result = Json.fromJson(res, ExchangeServerResult.class);
                // Any result other than 0xFFFFFFFF, or an empty list, leaves the server unset for
                // the user to pick.
                if (result.result != 0xFFFFFFFF || result.data.size() <= 0) {
                    return;
                }
                ExchangeServerResult.Item item = result.data.get(0);
                // Setting the code here also unlocks the receiver picker, and the audit check
                // follows just as it does after a manual pick.
                mReceiveServerCode = item.serverCode;
                tv_exchange_receive_server.setText(item.serverName);
                loadExchangeAudit();
            }

            @Override
            protected void onFailure() {
            }
        });
    }

    private void applyExchange(String comment) {
        String connectCode = Preferences.Connect.code(getApplicationContext());
        ExchangeWebService exchangeWebService = Retrofit.create(connectCode, ExchangeWebService.class, getApplicationContext());
        if (exchangeWebService == null) {
            return;
        }
        // The password is trimmed, e.g. " ab " becomes "ab"; with the switch off, null is sent
        // even if text was typed.
        String pwd = switch_exchange_password.isChecked() ? txt_password.getText().toString().trim() : null;

        ExchangeApplyParamInfo info = new ExchangeApplyParamInfo();
        info.applyComment = comment;
        info.fileId = mFileType == Constant.Doc.DOC_TYPE_FILE ? mFileId : 0L;
        info.folderId = mFileType == Constant.Doc.DOC_TYPE_FOLDER ? mFileId : 0L;
        info.pwd = pwd;
        // Receiver ids are copied from the map keys into a new list for the request.
        info.receiverIds = new ArrayList<>(mReceiveUserList.keySet());
        info.targetServerCode = mReceiveServerCode;

        exchangeWebService.applyExchangeFile(Retrofit.body(info)).enqueue(new StringCallback() {
            @Override
            protected void onResponse(String res) {
                if (!Json.check(res)) {
                    onFailure();
                    return;
                }
                ResultToLong result = Json.fromJson(res, ResultToLong.class);
                // Each known negative result code maps to its own toast; unknown codes fall
                // through to the generic toast in onFailure.
                if (result.result == -181) {
                    Toast.makeText(getApplicationContext(), R.string.exchange_message_10, Toast.LENGTH_SHORT).show();
                } else if (result.result == -182) {
                    // For -182, resultDesc holds a JSON list of users whose names are joined with
                    // commas, e.g. A and B give "A,B", and then formatted into the message.
                    ArrayList<ExchangeCheckUserResult.Item> users = Json.fromJson(result.resultDesc, new TypeToken<ArrayList<ExchangeCheckUserResult.Item>>() {
                    }.getType());
                    StringBuilder stringBuilder = new StringBuilder();
                    for (ExchangeCheckUserResult.Item item : users) {
                        stringBuilder.append(item.name).append(",");
                    }
                    // This guard keeps an empty user list from deleting a character out of an
                    // empty builder.
                    if (stringBuilder.length() > 0) {
                        stringBuilder.deleteCharAt(stringBuilder.length() - 1);
                    }
                    String message = getString(R.string.exchange_message_9, stringBuilder);
                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                } else if (result.result == -183) {
                    Toast.makeText(getApplicationContext(), R.string.exchange_message_11, Toast.LENGTH_SHORT).show();
                } else if (result.result == -185) {
                    // For -185 the server's resultDesc text is inserted into the message as it
                    // stands.
                    String message = result.resultDesc;
                    message = getString(R.string.exchange_message_8, message);
                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                } else if (result.result == 0xFFFFFFFF) {
                    // result.data is handed to the detail screen as data_id.
                    long id = result.data;
                    MessageDialog dialog = new MessageDialog(ExchangeLaunchActivity.this);
                    dialog.setMessage(R.string.exchange_message_2);
                    dialog.setPositive(R.string.exchange_goto_detail);
                    // The dialog cannot be dismissed by back or by an outside tap, so the user
                    // must choose; both choices finish this activity, and the positive one first
                    // opens the detail screen with data_source_launch set.
                    dialog.setCancelable(false);
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.OnItemClickListener(new MessageDialog.OnItemClickListener() {
                        @Override
                        public void onPositive() {
                            Intent intent = new Intent(getApplicationContext(), ExchangeDetailActivity.class);
                            intent.putExtra("data_id", id);
                            intent.putExtra("data_source_launch", true);
                            startActivity(intent);
                            finish();
                        }

                        @Override
                        public void onNegative() {
                            finish();
                        }
                    });
                    dialog.show();
                } else {
                    onFailure();
                }
            }

            @Override
            protected void onFailure() {
                // One generic toast covers network failures, unparsable replies and unknown result
                // codes.
                Toast.makeText(getApplicationContext(), R.string.exchange_message_1, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
