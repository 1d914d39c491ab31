/*
 * Shows one pending authorization request and lets the user approve or reject it. onCreate fills
 * the request fields from a parcelled AuthorizationBizInfo or, when that extra is absent, from
 * separate extras. It then shows the icon, name, requesting user and a rights label, and without
 * the parcel it fetches the user's comments from the server. Rights and deadline can be changed
 * through RightsBrowserActivity, whose result updates the mRights and mDeadline that
 * approveAuthorize sends. Each request builds its web service from the cluster code mCode. A -1
 * reply code lets loadAuthorize show comments and lets approve or reject finish and broadcast the
 * refresh action that AuthorizeListActivity listens for.
 */
package com.bradarel.activity.works;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.bradarel.Constant;
import com.bradarel.R;
import com.bradarel.activity.AppCompatActivity;
import com.bradarel.activity.browser.RightsBrowserActivity;
import com.bradarel.activity.utils.ActivityUtils;
import com.bradarel.core.http.Json;
import com.bradarel.core.http.api.AuthorizationWebService;
import com.bradarel.core.http.retrofit.Retrofit;
import com.bradarel.core.http.retrofit.StringCallback;
import com.bradarel.model.Authorization;
import com.bradarel.model.JResult;
import com.bradarel.model.biz.AuthorizationBizInfo;
import com.bradarel.model.param.ApproveAuthorizationParamInfo;
import com.bradarel.model.param.RejectAuthorizationParamInfo;
import com.bradarel.utils.MimeResource;
import com.bradarel.utils.OpenDoc;
import com.bradarel.utils.TimeUtils;

import java.util.Date;

public class AuthorizeNotificationActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Extra keys for starting this screen. DATA_INFO carries a whole AuthorizationBizInfo and
     * takes precedence; the other keys are read one by one only when it is absent. No key supplies
     * a deadline.
     */
    public static final String DATA_INFO = "data_info";
    public static final String DATA_AUTHORIZATION_ID = "data_authorizationId";
    public static final String DATA_TYPE = "data_type";
    public static final String DATA_FID = "data_fId";
    public static final String DATA_NAME = "data_name";
    public static final String DATA_RIGHTS = "data_rights";
    public static final String DATA_CODE = "data_code";
    public static final String DATA_USER_ID = "data_userId";
    public static final String DATA_USER = "data_user";

    /**
     * 授权ID
     */
    String mAuthorizationId;

    /**
     * 文档类型
     */
    int mType;

    /**
     * 文档ID
     */
    long mFId;

    /**
     * 文档名称
     */
    String mName;

    /**
     * 权限
     */
    int mRights;

    /**
     * 权限到期时间
     */
    long mDeadline;

    /**
     * 文档所在集群编码
     */
    String mCode;

    /**
     * 用户ID
     */
    int mUserId;

    /**
     * 用户
     */
    String mUser;

    RelativeLayout layout_back;
    LinearLayout layout_authorize_file;
    ImageView iv_icon;
    TextView tv_name;
    TextView tv_authorize_user;
    RelativeLayout layout_authorize_notification_rights;
    TextView tv_authorize_rights;
    RelativeLayout layout_authorize_notification_date;
    TextView tv_authorize_date;
    TextView tv_authorize_comment;
    EditText txt_remark;
    TextView tv_authorize_ignore;
    TextView tv_authorize_reject;
    TextView tv_authorize_pass;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doc_authorize_notification);

        layout_back = findViewById(R.id.layout_back);
        layout_authorize_file = findViewById(R.id.layout_authorize_file);
        iv_icon = findViewById(R.id.iv_icon);
        tv_name = findViewById(R.id.tv_name);
        tv_authorize_user = findViewById(R.id.tv_authorize_user);
        layout_authorize_notification_rights = findViewById(R.id.layout_authorize_notification_rights);
        tv_authorize_rights = findViewById(R.id.tv_authorize_rights);
        layout_authorize_notification_date = findViewById(R.id.layout_authorize_notification_date);
        tv_authorize_date = findViewById(R.id.tv_authorize_date);
        tv_authorize_comment = findViewById(R.id.tv_authorize_comment);
        txt_remark = findViewById(R.id.txt_remark);
        tv_authorize_ignore = findViewById(R.id.tv_authorize_ignore);
        tv_authorize_reject = findViewById(R.id.tv_authorize_reject);
        tv_authorize_pass = findViewById(R.id.tv_authorize_pass);

        layout_back.setOnClickListener(this);
        layout_authorize_file.setOnClickListener(this);
        layout_authorize_notification_rights.setOnClickListener(this);
        layout_authorize_notification_date.setOnClickListener(this);
        tv_authorize_ignore.setOnClickListener(this);
        tv_authorize_reject.setOnClickListener(this);
        tv_authorize_pass.setOnClickListener(this);

        Intent intent = getIntent();
        // When the parcel is present, every field comes from it and the separate extras are
        // ignored. Neither path sets mDeadline, so it stays 0 until RightsBrowserActivity returns
        // one.
        AuthorizationBizInfo info = intent.getParcelableExtra(DATA_INFO);
        if (info != null) {
            mAuthorizationId = info.getAuthorizationId();
            mType = info.getfType();
            mFId = info.getFid();
            mName = info.getfName();
            mRights = info.getRights();
            mCode = info.getServerCode();
            mUser = info.getUserName();
            mUserId = info.getUserId();
        } else {
            mAuthorizationId = intent.getStringExtra(DATA_AUTHORIZATION_ID);
            // Absent extras fall back to type 0x03, ID 0, rights 0 and user ID 0; missing strings
            // come back as null.
            mType = intent.getIntExtra(DATA_TYPE, 0x03);
            mFId = intent.getLongExtra(DATA_FID, 0L);
            mName = intent.getStringExtra(DATA_NAME);
            mRights = intent.getIntExtra(DATA_RIGHTS, 0);
            mCode = intent.getStringExtra(DATA_CODE);
            mUser = intent.getStringExtra(DATA_USER);
            mUserId = intent.getIntExtra(DATA_USER_ID, 0);
        }

        // 2 = folder, 1 = file
        if (mType == Constant.Doc.DOC_TYPE_FOLDER) {
            iv_icon.setImageResource(R.drawable.icon_folder_normal_180);
        } else if (mType == Constant.Doc.DOC_TYPE_FILE) {
            // The file icon is chosen from the name by MimeResource.huge. A type matching neither
            // constant leaves the icon unset here.
            iv_icon.setImageResource(MimeResource.huge(mName));
        }
        tv_name.setText(mName);
        tv_authorize_user.setText(mUser);
        // Value 1 is checked first, then the preview, download, write and share group rights in
        // that order, the last three looked up for cluster mCode. The first match sets the label,
        // and any other value shows the single-rights text. onActivityResult repeats this chain,
        // so both must change together.
        if (mRights == 1) {
            tv_authorize_rights.setText(R.string.rights_gone);
        } else if (mRights == ActivityUtils.getPreviewGroupRights()) {
            tv_authorize_rights.setText(R.string.rights_preview);
        } else if (mRights == ActivityUtils.getDownloadGroupRights(mCode, getApplicationContext())) {
            tv_authorize_rights.setText(R.string.rights_read);
        } else if (mRights == ActivityUtils.getWriteGroupRights(mCode, getApplicationContext())) {
            tv_authorize_rights.setText(R.string.rights_write);
        } else if (mRights == ActivityUtils.getShareGroupRights(mCode, getApplicationContext())) {
            tv_authorize_rights.setText(R.string.rights_full);
        } else {
            tv_authorize_rights.setText(R.string.rights_single);
        }
        // The date row starts empty because no deadline is known until the rights editor returns
        // one.
        tv_authorize_date.setText(null);
        // Comments come straight from the parcel when it is present. Otherwise loadAuthorize
        // fetches them asynchronously and fills the field only on a -1 reply.
        if (info != null) {
            tv_authorize_comment.setText(info.getUserComments());
        } else {
            loadAuthorize();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.layout_back) {
            finish();
        } else if (id == R.id.layout_authorize_file) {
            // Opens the document with its ID and cluster code through the OpenDoc call for its
            // type; any other type value does nothing.
            if (mType == Constant.Doc.DOC_TYPE_FOLDER) {
                OpenDoc.openFolder(mFId, mCode, this);
            } else if (mType == Constant.Doc.DOC_TYPE_FILE) {
                OpenDoc.open(mFId, mCode, this);
            }
        } else if (id == R.id.layout_authorize_notification_rights || id == R.id.layout_authorize_notification_date) {
            // Both rows open the same editor with request code 1, which onActivityResult checks.
            // The editor receives the current rights and deadline, where the deadline is 0 until
            // one has been chosen.
            Intent intent = new Intent(getApplicationContext(), RightsBrowserActivity.class);
            intent.putExtra("data_code", mCode);
            intent.putExtra("data_fileId", mFId);
            intent.putExtra("data_fileType", mType);
            intent.putExtra("data_fileName", mName);
            intent.putExtra("data_rights", mRights);
            intent.putExtra("data_expired", mDeadline);
            startActivityForResult(intent, 1);
        } else if (id == R.id.tv_authorize_ignore) {
            // Leaves without any server call.
            finish();
        } else if (id == R.id.tv_authorize_reject) {
            rejectAuthorize();
            // Reject disables both buttons and approve disables only the pass button. Only
            // onFailure re-enables both; a server reply of any code leaves them as they are.
            tv_authorize_reject.setEnabled(false);
            tv_authorize_pass.setEnabled(false);
        } else if (id == R.id.tv_authorize_pass) {
            approveAuthorize();
            tv_authorize_pass.setEnabled(false);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request 1 with result data is handled. Missing rights keep the current value, but a
        // missing deadline becomes 0, which clears the date text.
        if (requestCode == 1 && data != null) {
            mRights = data.getIntExtra("data_rights", mRights);
            mDeadline = data.getLongExtra("data_expired", 0L);

            if (mRights == 1) {
                tv_authorize_rights.setText(R.string.rights_gone);
            } else if (mRights == ActivityUtils.getPreviewGroupRights()) {
                tv_authorize_rights.setText(R.string.rights_preview);
            } else if (mRights == ActivityUtils.getDownloadGroupRights(mCode, getApplicationContext())) {
                tv_authorize_rights.setText(R.string.rights_read);
            } else if (mRights == ActivityUtils.getWriteGroupRights(mCode, getApplicationContext())) {
                tv_authorize_rights.setText(R.string.rights_write);
            } else if (mRights == ActivityUtils.getShareGroupRights(mCode, getApplicationContext())) {
                tv_authorize_rights.setText(R.string.rights_full);
            } else {
                tv_authorize_rights.setText(R.string.rights_single);
            }
            // A positive deadline is formatted by TimeUtils.formatYearDay; 0 or less gives an
            // empty string.
            String expired = mDeadline > 0 ? TimeUtils.formatYearDay(new Date(mDeadline)) : "";
            tv_authorize_date.setText(expired);
        }
    }

    private void loadAuthorize() {
        AuthorizationWebService service = Retrofit.create(mCode, AuthorizationWebService.class, getApplicationContext());
        // No request is made when no service can be built for mCode. Failures are ignored, so the
        // comment text is left untouched.
        if (service == null) {
            return;
        }
        service.getAuthorizationInfo(mAuthorizationId).enqueue(new StringCallback() {
            @Override
            protected void onResponse(String json) {
                if (!Json.check(json)) return;
                Authorization data = Json.fromJson(json, Authorization.class);
                // Replies that fail Json.check are dropped, and only result -1 goes on to read the
                // info; a null info changes nothing.
                if (data.getResult().getResult() != -1) return;
                AuthorizationBizInfo info = data.getInfo();
                if (info != null) {
                    tv_authorize_comment.setText(info.getUserComments());
                }
            }

            @Override
            protected void onFailure() {
            }
        });
    }

    private void rejectAuthorize() {
        AuthorizationWebService service = Retrofit.create(mCode, AuthorizationWebService.class, getApplicationContext());
        if (service == null) {
            return;
        }
        String comments = txt_remark.getText().toString(); // 评论

        // The reject body carries only the authorization ID and the remark from txt_remark, which
        // may be empty.
        RejectAuthorizationParamInfo info = new RejectAuthorizationParamInfo();
        info.setAuthorizationId(mAuthorizationId);
        info.setComments(comments);

        service.rejectAuthorization(Retrofit.body(info)).enqueue(new StringCallback() {
            @Override
            protected void onResponse(String json) {
                if (!Json.check(json)) return;
                JResult data = Json.fromJson(json, JResult.class);
                int result = data.getResult().getResult();
                // -67 and every other code except -1 only show a toast and keep the screen open.
                // -1 shows the done message, finishes, and broadcasts the refresh so the list
                // screen reloads its first page with its current type code.
                if (result == -67) {
                    Toast.makeText(AuthorizeNotificationActivity.this, R.string.authorize_notification_message_3, Toast.LENGTH_SHORT).show();
                } else if (result == -1) {
                    Toast.makeText(AuthorizeNotificationActivity.this, R.string.authorize_notification_message_2, Toast.LENGTH_SHORT).show();
                    finish();
                    sendBroadcast(new Intent("com.bradarel.broadcast.action.refresh.authorize"));
                } else {
                    Toast.makeText(AuthorizeNotificationActivity.this, R.string.authorize_notification_message_1, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            protected void onFailure() {
                Toast.makeText(AuthorizeNotificationActivity.this, R.string.authorize_notification_message_1, Toast.LENGTH_SHORT).show();
                tv_authorize_reject.setEnabled(true);
                tv_authorize_pass.setEnabled(true);
            }
        });
    }

    private void approveAuthorize() {
        AuthorizationWebService service = Retrofit.create(mCode, AuthorizationWebService.class, getApplicationContext());
        if (service == null) {
            return;
        }
        String comments = txt_remark.getText().toString(); // 评论

        // Approve also sends mRights, which the rights editor may have changed, and mDeadline,
        // which is 0 unless the editor returned a deadline.
        ApproveAuthorizationParamInfo info = new ApproveAuthorizationParamInfo();
        info.setAuthorizationId(mAuthorizationId);
        info.setRights(mRights);
        info.setDeadline(mDeadline);
        info.setComments(comments);

        service.approveAuthorization(Retrofit.body(info)).enqueue(new StringCallback() {
            @Override
            protected void onResponse(String json) {
                if (!Json.check(json)) return;
                JResult data = Json.fromJson(json, JResult.class);
                int result = data.getResult().getResult();
                // Reply codes are handled the same way as in rejectAuthorize.
                if (result == -67) {
                    Toast.makeText(AuthorizeNotificationActivity.this, R.string.authorize_notification_message_3, Toast.LENGTH_SHORT).show();
                } else if (result == -1) {
                    Toast.makeText(AuthorizeNotificationActivity.this, R.string.authorize_notification_message_2, Toast.LENGTH_SHORT).show();
                    finish();
                    sendBroadcast(new Intent("com.bradarel.broadcast.action.refresh.authorize"));
                } else {
                    Toast.makeText(AuthorizeNotificationActivity.this, R.string.authorize_notification_message_1, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            protected void onFailure() {
                // A failed call shows the generic message and re-enables both buttons, so the user
                // can tap again.
                Toast.makeText(AuthorizeNotificationActivity.this, R.string.authorize_notification_message_1, Toast.LENGTH_SHORT).show();
                tv_authorize_reject.setEnabled(true);
                tv_authorize_pass.setEnabled(true);
            }
        });
    }
}
