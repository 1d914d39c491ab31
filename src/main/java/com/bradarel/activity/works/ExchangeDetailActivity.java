/*
 * Shows one exchange application loaded by its id, and lets the current user delete it or pass or
 * reject its current audit node. onCreate binds every view, blanks or hides the data-driven parts,
 * reads the id and launch flag from the Intent, then calls initialize. initialize requests the
 * detail and hands the parsed result to initializeView, which fills the screen and stores the
 * result in mResult; the click handlers, getNextNodeAuditName and changeExchangeStatus later read
 * that field. A refresh broadcast reruns the load, and each accepted load rebroadcasts the raw
 * response body. Delete and status changes post to the service and close the screen once the
 * response is accepted.
 */
package com.bradarel.activity.works;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bradarel.Constant;
import com.bradarel.R;
import com.bradarel.activity.AppCompatActivity;
import com.bradarel.activity.MenuViewListenerImpl;
import com.bradarel.app.Preferences;
import com.bradarel.core.http.Json;
import com.bradarel.core.http.api.ExchangeWebService;
import com.bradarel.core.http.retrofit.Retrofit;
import com.bradarel.core.http.retrofit.StringCallback;
import com.bradarel.model.ExchangeDetailResult;
import com.bradarel.model.ResultToObject;
import com.bradarel.model.param.ExchangeNodeParamInfo;
import com.bradarel.utils.DimensionUtils;
import com.bradarel.utils.MimeResource;
import com.bradarel.utils.OpenDoc;
import com.bradarel.utils.TimeUtils;
import com.bradarel.widget.dialog.MessageDialog;

import java.util.List;

/**
 * The activity is its own click listener, so one onClick handles back, delete, the three "view
 * all" rows and both audit buttons; the per-file rows and menu icons use OnFileClickListener
 * instead.
 */
public class ExchangeDetailActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Intent extra key for a boolean read in onCreate; when it is true, initializeView shows the
     * connection password row. A missing extra reads as false, which keeps the row hidden.
     */
    public final static String DATA_SOURCE_LAUNCH = "data_source_launch";
    /**
     * Intent extra key for the exchange id as a long; a missing extra reads as 0, which onCreate
     * treats as no id and finishes the activity.
     */
    public final static String DATA_EXCHANGE_ID = "data_id";
    /**
     * Operation tags given to OnFileClickListener; its onClick compares them with equals to choose
     * between opening the document and opening the secret-level menu.
     */
    private final static String operate_open = "open";
    private final static String operate_secret = "secret";

    private TextView tv_delete;                                         // 删除
    private TextView tv_exchange_sender;                                // 申请人
    private TextView tv_exchange_time;                                  // 申请时间
    private TextView tv_exchange_status;                                // 申请状态
    private TextView tv_exchange_files;                                 // 文件标题

    private LinearLayout layout_exchange_files_all;                     // 查看全部文件
    private LinearLayout layout_exchange_files_1;                       // 文件 1
    private LinearLayout layout_exchange_files_2;                       // 文件 2
    private LinearLayout layout_exchange_files_3;                       // 文件 3
    private ImageView iv_exchange_files_1_icon;                         // 文件 1 图标
    private TextView tv_exchange_files_1_filename;                      // 文件 1 文件名称
    private TextView tv_exchange_files_1_secret;                        // 文件 1 文件密级
    private ImageView iv_exchange_files_1_menu;                         // 文件 1 文件菜单
    private ImageView iv_exchange_files_2_icon;                         // 文件 2 图标
    private TextView tv_exchange_files_2_filename;                      // 文件 2 文件名称
    private TextView tv_exchange_files_2_secret;                        // 文件 2 文件密级
    private ImageView iv_exchange_files_2_menu;                         // 文件 2 文件菜单
    private ImageView iv_exchange_files_3_icon;                         // 文件 3 图标
    private TextView tv_exchange_files_3_filename;                      // 文件 3 文件名称
    private TextView tv_exchange_files_3_secret;                        // 文件 3 文件密级
    private ImageView iv_exchange_files_3_menu;                         // 文件 3 文件菜单

    private TextView tv_exchange_receive_server;                        // 接收系统
    private TextView tv_exchange_receive_user;                          // 接收用户
    private LinearLayout layout_exchange_receive_user_all;              // 查看全部接收用户
    private LinearLayout layout_exchange_receive_user_1;                // 接收用户 1
    private TextView tv_exchange_receive_user_1_username;               // 接收用户 1 名称
    private TextView tv_exchange_receive_user_1_dept;                   // 接收用户 1 密级和部门
    private LinearLayout layout_exchange_receive_user_2;                // 接收用户 2
    private TextView tv_exchange_receive_user_2_username;               // 接收用户 2 名称
    private TextView tv_exchange_receive_user_2_dept;                   // 接收用户 2 密级和部门
    private LinearLayout layout_exchange_receive_user_3;                // 接收用户 3
    private TextView tv_exchange_receive_user_3_username;               // 接收用户 3 名称
    private TextView tv_exchange_receive_user_3_dept;                   // 接收用户 3 密级和部门

    private LinearLayout layout_exchange_password;                      // 连接口令
    private TextView tv_exchange_password;                              // 连接口令内容
    private TextView tv_exchange_comment;                               // 申请理由

    private LinearLayout layout_exchange_node_all;                      // 查看全部节点
    private TextView tv_exchange_node;                                  // 当前节点
    private LinearLayout layout_exchange_audit;                         // 审核
    private EditText txt_comment;                                       // 审核意见
    private TextView tv_exchange_reject;                                // 审核拒绝
    private TextView tv_exchange_pass;                                  // 审核通过

    /**
     * Set once in onCreate from the Intent and nonzero whenever the screen stays open; initialize
     * and deleteExchange both send it to the service.
     */
    private long mExchangeId;                                           // 交换ID
    /**
     * Null until the first accepted detail response, then replaced on every reload; the "view all"
     * branches check it for null, and changeExchangeStatus takes the current nodeId from it.
     */
    private ExchangeDetailResult mResult;                               // 详情
    /**
     * Only decides whether the password row is visible in initializeView.
     */
    private boolean mSourceLaunch;                                      // 数据来源

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doc_exchange_detail);
        this.findViewById(R.id.iv_back).setOnClickListener(this);
        this.tv_delete = findViewById(R.id.tv_delete);

        this.tv_exchange_sender = findViewById(R.id.tv_exchange_sender);
        this.tv_exchange_time = findViewById(R.id.tv_exchange_time);
        this.tv_exchange_status = findViewById(R.id.tv_exchange_status);
        this.tv_exchange_files = findViewById(R.id.tv_exchange_files);

        this.layout_exchange_files_all = findViewById(R.id.layout_exchange_files_all);
        this.layout_exchange_files_1 = findViewById(R.id.layout_exchange_files_1);
        this.iv_exchange_files_1_icon = findViewById(R.id.iv_exchange_files_1_icon);
        this.tv_exchange_files_1_filename = findViewById(R.id.tv_exchange_files_1_filename);
        this.tv_exchange_files_1_secret = findViewById(R.id.tv_exchange_files_1_secret);
        this.iv_exchange_files_1_menu = findViewById(R.id.iv_exchange_files_1_menu);
        this.layout_exchange_files_2 = findViewById(R.id.layout_exchange_files_2);
        this.iv_exchange_files_2_icon = findViewById(R.id.iv_exchange_files_2_icon);
        this.tv_exchange_files_2_filename = findViewById(R.id.tv_exchange_files_2_filename);
        this.tv_exchange_files_2_secret = findViewById(R.id.tv_exchange_files_2_secret);
        this.iv_exchange_files_2_menu = findViewById(R.id.iv_exchange_files_2_menu);
        this.layout_exchange_files_3 = findViewById(R.id.layout_exchange_files_3);
        this.iv_exchange_files_3_icon = findViewById(R.id.iv_exchange_files_3_icon);
        this.tv_exchange_files_3_filename = findViewById(R.id.tv_exchange_files_3_filename);
        this.tv_exchange_files_3_secret = findViewById(R.id.tv_exchange_files_3_secret);
        this.iv_exchange_files_3_menu = findViewById(R.id.iv_exchange_files_3_menu);

        this.tv_exchange_receive_server = findViewById(R.id.tv_exchange_receive_server);
        this.tv_exchange_receive_user = findViewById(R.id.tv_exchange_receive_user);
        this.layout_exchange_receive_user_all = findViewById(R.id.layout_exchange_receive_user_all);
        this.layout_exchange_receive_user_1 = findViewById(R.id.layout_exchange_receive_user_1);
        this.tv_exchange_receive_user_1_username = findViewById(R.id.tv_exchange_receive_user_1_username);
        this.tv_exchange_receive_user_1_dept = findViewById(R.id.tv_exchange_receive_user_1_dept);
        this.layout_exchange_receive_user_2 = findViewById(R.id.layout_exchange_receive_user_2);
        this.tv_exchange_receive_user_2_username = findViewById(R.id.tv_exchange_receive_user_2_username);
        this.tv_exchange_receive_user_2_dept = findViewById(R.id.tv_exchange_receive_user_2_dept);
        this.layout_exchange_receive_user_3 = findViewById(R.id.layout_exchange_receive_user_3);
        this.tv_exchange_receive_user_3_username = findViewById(R.id.tv_exchange_receive_user_3_username);
        this.tv_exchange_receive_user_3_dept = findViewById(R.id.tv_exchange_receive_user_3_dept);

        this.layout_exchange_password = findViewById(R.id.layout_exchange_password);
        this.tv_exchange_password = findViewById(R.id.tv_exchange_password);
        this.tv_exchange_comment = findViewById(R.id.tv_exchange_comment);

        this.layout_exchange_node_all = findViewById(R.id.layout_exchange_node_all);
        this.tv_exchange_node = findViewById(R.id.tv_exchange_node);
        this.layout_exchange_audit = findViewById(R.id.layout_exchange_audit);
        this.txt_comment = findViewById(R.id.txt_comment);
        this.tv_exchange_reject = findViewById(R.id.tv_exchange_reject);
        this.tv_exchange_pass = findViewById(R.id.tv_exchange_pass);

        // Delete starts hidden; initializeView shows it only after checking the signed-in user
        // against the loaded record.
        this.tv_delete.setVisibility(View.GONE);
        this.tv_delete.setOnClickListener(this);

        // Text fields start empty and are filled by initializeView once the detail arrives.
        this.tv_exchange_sender.setText(null);
        this.tv_exchange_time.setText(null);
        this.tv_exchange_status.setText(null);

        // All three file slots and their menu icons start hidden; initializeView reveals as many
        // slots as the list has, up to three, and the "view all" row only when there are more than
        // three.
        this.layout_exchange_files_all.setVisibility(View.GONE);
        this.layout_exchange_files_all.setOnClickListener(this);
        this.layout_exchange_files_1.setVisibility(View.GONE);
        this.iv_exchange_files_1_menu.setVisibility(View.GONE);
        this.layout_exchange_files_2.setVisibility(View.GONE);
        this.iv_exchange_files_2_menu.setVisibility(View.GONE);
        this.layout_exchange_files_3.setVisibility(View.GONE);
        this.iv_exchange_files_3_menu.setVisibility(View.GONE);

        this.tv_exchange_receive_server.setText(null);

        this.layout_exchange_receive_user_all.setVisibility(View.GONE);
        this.layout_exchange_receive_user_all.setOnClickListener(this);
        this.layout_exchange_receive_user_1.setVisibility(View.GONE);
        this.layout_exchange_receive_user_2.setVisibility(View.GONE);
        this.layout_exchange_receive_user_3.setVisibility(View.GONE);

        this.layout_exchange_password.setVisibility(View.GONE);
        this.tv_exchange_password.setText(null);
        this.tv_exchange_comment.setText(null);

        // The node row gets a listener but no visibility change, unlike the file and receiver
        // "view all" rows; its click does nothing until mResult holds an audit list.
        this.layout_exchange_node_all.setOnClickListener(this);
        this.tv_exchange_node.setText(null);
        // The audit panel starts hidden and is shown only for the assigned auditor while the
        // application is pending.
        this.layout_exchange_audit.setVisibility(View.GONE);
        this.tv_exchange_reject.setOnClickListener(this);
        this.tv_exchange_pass.setOnClickListener(this);

        Intent intent = this.getIntent();
        this.mSourceLaunch = intent.getBooleanExtra(DATA_SOURCE_LAUNCH, false);
        this.mExchangeId = intent.getLongExtra(DATA_EXCHANGE_ID, 0L);
        // A zero id, which is also the default when the extra is absent, ends the screen before
        // any network request is made.
        if (this.mExchangeId == 0L) {
            this.finish();
            return;
        }
        // Starts the asynchronous load; the view fields above must already be bound because the
        // response callback writes to them.
        this.initialize();
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id; per-file clicks never reach here because those rows carry their
        // own OnFileClickListener.
        int id = v.getId();
        if (id == R.id.iv_back) {
            this.finish();
        } else if (id == R.id.tv_delete) {
            // Delete asks for confirmation first; only onPositive calls deleteExchange, and
            // cancelling does nothing.
            MessageDialog dialog = new MessageDialog(this);
            dialog.setMessage(R.string.exchange_message_3);
            dialog.setPositive(R.string.exchange_detail_delete);
            dialog.OnItemClickListener(new MessageDialog.OnItemClickListener() {
                @Override
                public void onPositive() {
                    ExchangeDetailActivity.this.deleteExchange();
                }

                @Override
                public void onNegative() {

                }
            });
            dialog.show();
        } else if (id == R.id.layout_exchange_files_all) {
            // The three "view all" branches share one pattern: skip while no detail has loaded or
            // the list is null, otherwise serialize the list to JSON and pass it under the
            // "data_list" extra to the matching list screen.
            if (this.mResult != null) {
                if (this.mResult.data.docList != null) {
                    String data = Json.toJson(this.mResult.data.docList);
                    Intent intent = new Intent(this.getApplicationContext(), ExchangeFilesActivity.class);
                    intent.putExtra("data_list", data);
                    this.startActivity(intent);
                }
            }
        } else if (id == R.id.layout_exchange_receive_user_all) {
            if (this.mResult != null) {
                if (this.mResult.data.receiverDetailList != null) {
                    String data = Json.toJson(this.mResult.data.receiverDetailList);
                    Intent intent = new Intent(this.getApplicationContext(), ExchangeUsersActivity.class);
                    intent.putExtra("data_list", data);
                    this.startActivity(intent);
                }
            }
        } else if (id == R.id.layout_exchange_node_all) {
            if (this.mResult != null) {
                if (this.mResult.data.auditDetailList != null) {
                    String data = Json.toJson(this.mResult.data.auditDetailList);
                    Intent intent = new Intent(this.getApplicationContext(), ExchangeNodesActivity.class);
                    intent.putExtra("data_list", data);
                    this.startActivity(intent);
                }
            }
        } else if (id == R.id.tv_exchange_reject) {
            // Reject sends status 2 at once with no confirmation dialog, using whatever text is in
            // the comment box.
            this.changeExchangeStatus(2);
        } else if (id == R.id.tv_exchange_pass) {
            // Pass confirms first; the message names the next audit node when getNextNodeAuditName
            // finds one, and uses a generic message when it returns null, for example when the
            // current node has no successor by order.
            String name = this.getNextNodeAuditName();
            String message = name != null ? this.getString(R.string.exchange_message_4, name) : this.getString(R.string.exchange_message_5);
            MessageDialog dialog = new MessageDialog(this);
            dialog.setMessage(message);
            dialog.setPositive(R.string.exchange_detail_node_pass);
            dialog.OnItemClickListener(new MessageDialog.OnItemClickListener() {
                @Override
                public void onPositive() {
                    // Status 1 is the pass value listed in changeExchangeStatus's doc comment.
                    ExchangeDetailActivity.this.changeExchangeStatus(1);
                }

                @Override
                public void onNegative() {

                }
            });
            dialog.show();
        }
    }

    @Override
    protected ReceiveInfo onReceiveInfo() {
        // Registers for a single broadcast action; onReceive compares against the same string, so
        // the two must change together.
        return ReceiveInfo.get(new String[]{"com.bradarel.broadcast.action.refresh.doc"});
    }

    @Override
    protected void onReceive(Intent intent, String action) {
        // A refresh broadcast reloads the detail from the server, and initializeView then
        // overwrites the shown fields and mResult.
        if (action.equals("com.bradarel.broadcast.action.refresh.doc")) {
            this.initialize();
        }
    }

    /**
     * Builds the service from the connection code stored in Preferences; a null service skips the
     * load silently and leaves the blank starting views.
     */
    private void initialize() {
        final Context context = this.getApplicationContext();
        String code = Preferences.Connect.code(context);
        final ExchangeWebService service = Retrofit.create(code, ExchangeWebService.class, context);
        if (service == null) return;

        service.getApplyExchangeDetail(mExchangeId).enqueue(new StringCallback() {
            @Override
            protected void onResponse(String bodyString) {
                // Bodies that are not JSON are dropped without feedback, and so are parsed results
                // whose result field is anything but -1.
                if (Json.isNotJson(bodyString)) return;
                ExchangeDetailResult result = Json.fromJson(bodyString, ExchangeDetailResult.class);
                if (result.result != -1) return;
                // The view is filled first, then the same unparsed body is rebroadcast in the
                // "response" extra.
                initializeView(result);

                Intent intent = new Intent("com.bradarel.broadcast.action.refresh.exchange");
                // setPackage limits delivery of this broadcast to receivers inside this app's own
                // package.
                intent.setPackage(ExchangeDetailActivity.this.getPackageName());
                intent.putExtra("response", bodyString);
                ExchangeDetailActivity.this.sendBroadcast(intent);      // 发送交换广播
            }

            @Override
            protected void onFailure() {

            }
        });
    }

    /**
     * Stores the result first so later clicks and node lookups use the newest data, then fills
     * each section in turn; only status code 0 sets pending, and pending later gates both the
     * delete and the audit controls.
     */
    private void initializeView(ExchangeDetailResult result) {
        mResult = result;

        // 申请人
        String sender = this.getString(R.string.exchange_detail_username, result.data.applyUserName);
        this.tv_exchange_sender.setText(sender);

        // 申请时间
        String createTime = TimeUtils.formatYearDayTime(result.data.createTime);
        this.tv_exchange_time.setText(createTime);

        // 申请状态
        boolean pending = false;
        // Codes 0 to 3 each get a status string and a color; any other value leaves the previous
        // text and color in place and pending stays false.
        switch (result.data.applyStatus) {
            case 0:
                pending = true;
                this.tv_exchange_status.setText(R.string.exchange_list_status_pending);
                this.tv_exchange_status.setTextColor(DimensionUtils.color(this.getApplicationContext(), R.color.color_ffec8c52));
                break;
            case 1:
                this.tv_exchange_status.setText(R.string.exchange_list_status_pass);
                this.tv_exchange_status.setTextColor(DimensionUtils.color(this.getApplicationContext(), R.color.color_ff52ccb4));
                break;
            case 2:
                this.tv_exchange_status.setText(R.string.exchange_list_status_reject);
                this.tv_exchange_status.setTextColor(DimensionUtils.color(this.getApplicationContext(), R.color.color_ffff5858));
                break;
            case 3:
                this.tv_exchange_status.setText(R.string.exchange_list_status_no_approval);
                this.tv_exchange_status.setTextColor(DimensionUtils.color(this.getApplicationContext(), R.color.color_ff52ccb4));
                break;
        }

        // 交换文件
        List<ExchangeDetailResult.Doc> docList = result.data.docList;
        if (docList != null) {
            int size = docList.size();
            // The heading shows the full count while at most three slots are filled; for example,
            // a list of 5 gives the files label followed by "(5)", and the "view all" row appears
            // because 5 > 3.
            this.tv_exchange_files.setText(this.getString(R.string.exchange_files) + "(" + size + ")");
            this.layout_exchange_files_all.setVisibility(size > 3 ? View.VISIBLE : View.GONE);

            ExchangeDetailResult.Doc doc;
            int icon;
            // Each slot uses the folder icon when fType equals the folder constant, otherwise an
            // icon looked up from the file name through MimeResource; the menu icon, which opens
            // the secret menu, is shown only when modifySecret is true.
            if (size >= 1) {
                doc = docList.get(0);
                icon = doc.fType == Constant.Doc.DOC_TYPE_FOLDER ? R.drawable.icon_folder_normal : MimeResource.get(doc.fName);
                this.iv_exchange_files_1_icon.setImageResource(icon);
                this.tv_exchange_files_1_filename.setText(doc.fName);
                this.tv_exchange_files_1_secret.setText(doc.secretName);
                this.iv_exchange_files_1_menu.setOnClickListener(new OnFileClickListener(operate_secret, doc));
                this.iv_exchange_files_1_menu.setVisibility(doc.modifySecret ? View.VISIBLE : View.GONE);
                // The whole row opens the document while the menu icon has its own listener, so
                // the two clicks run different operations on the same Doc.
                this.layout_exchange_files_1.setOnClickListener(new OnFileClickListener(operate_open, doc));
                this.layout_exchange_files_1.setVisibility(View.VISIBLE);
            }
            // Same steps as slot 1 for the second and third entries; the size checks stack, so a
            // list of 2 fills slots 1 and 2 and leaves slot 3 hidden.
            if (size >= 2) {
                doc = docList.get(1);
                icon = doc.fType == Constant.Doc.DOC_TYPE_FOLDER ? R.drawable.icon_folder_normal : MimeResource.get(doc.fName);
                this.iv_exchange_files_2_icon.setImageResource(icon);
                this.tv_exchange_files_2_filename.setText(doc.fName);
                this.tv_exchange_files_2_secret.setText(doc.secretName);
                this.iv_exchange_files_2_menu.setOnClickListener(new OnFileClickListener(operate_secret, doc));
                this.iv_exchange_files_2_menu.setVisibility(doc.modifySecret ? View.VISIBLE : View.GONE);
                this.layout_exchange_files_2.setOnClickListener(new OnFileClickListener(operate_open, doc));
                this.layout_exchange_files_2.setVisibility(View.VISIBLE);
            }
            if (size >= 3) {
                doc = docList.get(2);
                icon = doc.fType == Constant.Doc.DOC_TYPE_FOLDER ? R.drawable.icon_folder_normal : MimeResource.get(doc.fName);
                this.iv_exchange_files_3_icon.setImageResource(icon);
                this.tv_exchange_files_3_filename.setText(doc.fName);
                this.tv_exchange_files_3_secret.setText(doc.secretName);
                this.iv_exchange_files_3_menu.setOnClickListener(new OnFileClickListener(operate_secret, doc));
                this.iv_exchange_files_3_menu.setVisibility(doc.modifySecret ? View.VISIBLE : View.GONE);
                this.layout_exchange_files_3.setOnClickListener(new OnFileClickListener(operate_open, doc));
                this.layout_exchange_files_3.setVisibility(View.VISIBLE);
            }
        }

        // 接收用户
        List<ExchangeDetailResult.Receiver> receiverList = result.data.receiverDetailList;
        if (receiverList != null) {
            int size = receiverList.size();
            // Uses the same count heading and three-slot scheme as the files; each receiver line
            // joins its secret name and group name with " | ", for example "A | B".
            this.tv_exchange_receive_user.setText(this.getString(R.string.exchange_receive_user) + "(" + size + ")");
            this.layout_exchange_receive_user_all.setVisibility(size > 3 ? View.VISIBLE : View.GONE);

            ExchangeDetailResult.Receiver receiver;
            String content;
            if (size >= 1) {
                receiver = receiverList.get(0);
                this.tv_exchange_receive_user_1_username.setText(receiver.name);
                content = receiver.secretName + " | " + receiver.groupName;
                this.tv_exchange_receive_user_1_dept.setText(content);
                this.layout_exchange_receive_user_1.setVisibility(View.VISIBLE);
            }
            if (size >= 2) {
                receiver = receiverList.get(1);
                this.tv_exchange_receive_user_2_username.setText(receiver.name);
                content = receiver.secretName + " | " + receiver.groupName;
                this.tv_exchange_receive_user_2_dept.setText(content);
                this.layout_exchange_receive_user_2.setVisibility(View.VISIBLE);
            }
            if (size >= 3) {
                receiver = receiverList.get(2);
                this.tv_exchange_receive_user_3_username.setText(receiver.name);
                content = receiver.secretName + " | " + receiver.groupName;
                this.tv_exchange_receive_user_3_dept.setText(content);
                this.layout_exchange_receive_user_3.setVisibility(View.VISIBLE);
            }
        }

        // 接收系统
        this.tv_exchange_receive_server.setText(null);

        // 连接口令
        String pwd = TextUtils.isEmpty(result.data.exchangePwd) ? getString(R.string.exchange_empty) : result.data.exchangePwd;
        this.tv_exchange_password.setText(pwd);
        this.layout_exchange_password.setVisibility(mSourceLaunch ? View.VISIBLE : View.GONE);

        // 申请理由
        String comment = TextUtils.isEmpty(result.data.applyComment) ? getString(R.string.exchange_empty) : result.data.applyComment;
        this.tv_exchange_comment.setText(comment);

        // 当前节点
        ExchangeDetailResult.Audit audit = getCurrentNode(result);
        if (audit != null) this.tv_exchange_node.setText(audit.name);

        // 用户处理
        int accessUserId = Preferences.Auth.getAccessUserId(this.getApplicationContext());
        boolean canDelete = pending && accessUserId == result.data.applyUserId;
        this.tv_delete.setVisibility(canDelete ? View.VISIBLE : View.GONE);
        boolean canAudit = pending && accessUserId == result.data.auditUserId;
        this.layout_exchange_audit.setVisibility(canAudit ? View.VISIBLE : View.GONE);
    }

    /**
     * 获取当前节点
     *
     * @param result 详情
     * @return 当前节点
     */
    private ExchangeDetailResult.Audit getCurrentNode(ExchangeDetailResult result) {
        // Linear scan that returns the first audit entry whose nodeId equals the record's nodeId,
        // or null when the list is null, empty or has no match. Both the shown node name and
        // getNextNodeAuditName depend on it.
        if (result.data.auditDetailList != null && !result.data.auditDetailList.isEmpty()) {
            for (ExchangeDetailResult.Audit data : result.data.auditDetailList) {
                if (data.nodeId == result.data.nodeId) return data;
            }
        }
        return null;
    }

    /**
     * Finds the node after the current one by order, meaning the entry whose nodeOrder is one
     * greater; for example, current nodeOrder 2 looks for 3. The loop below can rely on a non-null
     * list because getCurrentNode returns non-null only from a non-null list.
     */
    private String getNextNodeAuditName() {
        if (this.mResult == null) return null;
        ExchangeDetailResult.Audit audit = getCurrentNode(this.mResult);
        if (audit == null) return null;
        int order = audit.nodeOrder + 1;
        for (ExchangeDetailResult.Audit data : this.mResult.data.auditDetailList) {
            if (data.nodeOrder == order) return data.name;
        }
        return null;
    }

    /**
     * 删除申请
     */
    private void deleteExchange() {
        // Sends the id wrapped in a one-element array to cancelApply; an accepted response shows a
        // success toast and closes the screen.
        final Context context = this.getApplicationContext();
        String code = Preferences.Connect.code(context);
        final ExchangeWebService service = Retrofit.create(code, ExchangeWebService.class, context);
        if (service == null) return;

        service.cancelApply(Retrofit.body(new long[]{mExchangeId})).enqueue(new StringCallback() {
            @Override
            protected void onResponse(String bodyString) {
                // A failed JSON check and a result other than -1 both go to onFailure, so the user
                // sees the same failure toast as for a network error.
                if (!Json.check(bodyString)) {
                    this.onFailure();
                    return;
                }
                ResultToObject result = Json.fromJson(bodyString, ResultToObject.class);
                if (result.result != -1) {
                    this.onFailure();
                    return;
                }

                Toast.makeText(ExchangeDetailActivity.this.getApplicationContext(), R.string.toast_delete_success, Toast.LENGTH_SHORT).show();
                // Finishing instead of reloading means the screen beneath this one is what the
                // user sees next.
                ExchangeDetailActivity.this.finish();
            }

            @Override
            protected void onFailure() {
                Toast.makeText(ExchangeDetailActivity.this.getApplicationContext(), R.string.toast_delete_fail, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * 修改申请节点审核状态
     * 1.通过
     * 2.拒绝
     *
     * @param status 节点状态
     */
    private void changeExchangeStatus(int status) {
        // Builds the node payload from the current nodeId in mResult, the requested status and the
        // raw comment text, which may be empty.
        final Context context = this.getApplicationContext();
        String code = Preferences.Connect.code(context);
        final ExchangeWebService service = Retrofit.create(code, ExchangeWebService.class, context);
        if (service == null) return;
        // The comment is read when the request is sent, so text typed while the pass dialog was
        // open is included.
        String comment = this.txt_comment.getText().toString();

        ExchangeNodeParamInfo info = new ExchangeNodeParamInfo();
        info.nodeId = mResult.data.nodeId;
        info.status = status;
        info.nodeComment = comment;
        service.setApplyNodeStatus(Retrofit.body(info)).enqueue(new StringCallback() {
            @Override
            protected void onResponse(String bodyString) {
                // Same acceptance rule as deleteExchange: the JSON check must pass and result must
                // be -1 before the success toast and finish.
                if (!Json.check(bodyString)) {
                    this.onFailure();
                    return;
                }
                ResultToObject result = Json.fromJson(bodyString, ResultToObject.class);
                if (result.result != -1) {
                    this.onFailure();
                    return;
                }

                Toast.makeText(ExchangeDetailActivity.this.getApplicationContext(), R.string.exchange_message_6, Toast.LENGTH_SHORT).show();
                ExchangeDetailActivity.this.finish();
            }

            @Override
            protected void onFailure() {
                // Shown for network failure and for any rejected response; the screen stays open
                // and the audit buttons remain usable.
                Toast.makeText(ExchangeDetailActivity.this.getApplicationContext(), R.string.exchange_message_7, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * 点击事件
     */
    private final class OnFileClickListener implements View.OnClickListener {
        /**
         * Fixed at construction; each visible file slot gets two instances, one per operation,
         * both holding the Doc taken from the list when the slot was filled.
         */
        private final String mOperate;
        private final ExchangeDetailResult.Doc mDoc;

        OnFileClickListener(String operate, ExchangeDetailResult.Doc doc) {
            this.mOperate = operate;
            this.mDoc = doc;
        }

        @Override
        public void onClick(View v) {
            // Open passes the file id and the connection code to OpenDoc; the secret branch passes
            // the id, parent folder, type and name to openSecret. An operation string that matches
            // neither tag does nothing.
            if (this.mOperate.equals(operate_open)) {
                String code = Preferences.Connect.code(ExchangeDetailActivity.this.getApplicationContext());
                OpenDoc.open(this.mDoc.fid, code, ExchangeDetailActivity.this);
            } else if (this.mOperate.equals(operate_secret)) {
                // The fields are read from the held Doc at click time and handed to a new
                // MenuViewListenerImpl made for this activity.
                long fid = this.mDoc.fid;
                long parentFolderId = this.mDoc.parentFolderId;
                int fType = this.mDoc.fType;
                String fName = this.mDoc.fName;
                String code = Preferences.Connect.code(ExchangeDetailActivity.this.getApplicationContext());
                MenuViewListenerImpl.newInstance(ExchangeDetailActivity.this).openSecret(fid, parentFolderId, fType, fName, code);
            }
        }
    }
}
