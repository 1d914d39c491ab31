/*
 * Shows the details of one authorization request, with its file or folder, applicant, approver,
 * rights, deadline and both comments. onCreate reads either a whole AuthorizationBizInfo parcel or
 * a bare request id plus server code from the Intent. With the parcel, initView fills the screen
 * at once. Otherwise loadAuthorize fetches the record from the server and hands it to initView.
 * mCode picks the server for the web service, for the rights-group lookups and for the current
 * user id.
 */
package com.bradarel.activity.works;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bradarel.Constant;
import com.bradarel.R;
import com.bradarel.activity.AppCompatActivity;
import com.bradarel.activity.utils.ActivityUtils;
import com.bradarel.app.Preferences;
import com.bradarel.core.http.Json;
import com.bradarel.core.http.api.AuthorizationWebService;
import com.bradarel.core.http.retrofit.Retrofit;
import com.bradarel.core.http.retrofit.StringCallback;
import com.bradarel.model.Authorization;
import com.bradarel.model.biz.AuthorizationBizInfo;
import com.bradarel.utils.MimeResource;
import com.bradarel.utils.TimeUtils;

import java.util.Date;

/**
 * 授权申请详情
 */
public class AuthorizeDetailActivity extends AppCompatActivity implements View.OnClickListener
{
    /** 数据, 授权信息对象*/
    public static final String DATA_INFO            = "data_info";
    /** 数据, 授权唯一编号*/
    public static final String DATA_AUTHORIZATION_ID = "data_authorizationId";
    /** 数据, 服务器编号*/
    public static final String DATA_CODE            = "data_code";

    /**
     * View references bound in onCreate. initView only writes to them and never rebinds them.
     */
    RelativeLayout layout_back;
    LinearLayout layout_authorize_file;
    ImageView iv_icon;
    TextView tv_name;
    ImageView iv_status;

    TextView tv_authorize_user;
    TextView tv_authorize_grant;
    TextView tv_authorize_rights;
    LinearLayout layout_authorize_detail_deadline;
    TextView tv_authorize_deadline;
    TextView tv_authorize_comment_apply;
    LinearLayout layout_authorize_comment_grant;
    TextView tv_authorize_comment_grant;

    /**
     * Hidden at creation. onClick reacts only to layout_back, so this button has no effect.
     */
    Button btn_cancel;

    /** 审核授权唯一编号*/
    String mAuthorizationId;
    /** 服务器编号*/
    String mCode;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doc_authorize_detail);

        layout_back = findViewById(R.id.layout_back);
        layout_authorize_file = findViewById(R.id.layout_authorize_file);
        iv_icon = findViewById(R.id.iv_icon);
        tv_name = findViewById(R.id.tv_name);
        iv_status = findViewById(R.id.iv_status);

        tv_authorize_user = findViewById(R.id.tv_authorize_user);
        tv_authorize_grant = findViewById(R.id.tv_authorize_grant);
        tv_authorize_rights = findViewById(R.id.tv_authorize_rights);
        layout_authorize_detail_deadline = findViewById(R.id.layout_authorize_detail_deadline);
        tv_authorize_deadline = findViewById(R.id.tv_authorize_deadline);
        tv_authorize_comment_apply = findViewById(R.id.tv_authorize_comment_apply);
        layout_authorize_comment_grant = findViewById(R.id.layout_authorize_comment_grant);
        tv_authorize_comment_grant = findViewById(R.id.tv_authorize_comment_grant);

        btn_cancel = findViewById(R.id.btn_cancel);

        layout_back.setOnClickListener(this);
        // The file row is disabled, so on this screen it is display only and gives no navigation.
        layout_authorize_file.setEnabled(false);
        btn_cancel.setOnClickListener(this);


        btn_cancel.setVisibility(View.GONE);


        // A parcelled info object takes priority. The id and code extras are only read when no
        // parcel is present.
        Intent intent = getIntent();
        AuthorizationBizInfo info = intent.getParcelableExtra(DATA_INFO);
        if(info != null)
        {
            mAuthorizationId = info.getAuthorizationId();
            mCode = info.getServerCode();
        }
        else
        {
            mAuthorizationId = intent.getStringExtra(DATA_AUTHORIZATION_ID);
            mCode = intent.getStringExtra(DATA_CODE);
        }

        // Both paths end in initView. Without a parcel, nothing is shown until the network
        // response arrives.
        if(info != null)
        {
            // 创建视图
            initView(info);
        }
        else
        {
            // 加载授权信息
            loadAuthorize();
        }
    }

    @Override
    public void onClick(View v)
    {
        if(v.getId() == R.id.layout_back)
        {
            finish();
        }
    }

    /**
     * 创建视图
     *
     * @param info 授权信息对象
     */
    private void initView(AuthorizationBizInfo info)
    {
        int state = info.getAuthorizationState(); //授权状态: 0(待审核), 1(审核通过), 2(审核拒绝)
        int fType = info.getfType(); // 文件类型: 1(文件), 2(目录)
        String fName = info.getfName(); // 文件, 目录名称
        String uName = info.getUserName(); // 申请人
        String aName = info.getAuditors(); // 批准人
        int rights = info.getRights(); // 授权权限
        long deadline = info.getDeadline(); // 截止时间
        String uComments = info.getUserComments(); // 申请授权备注
        String hComments = info.getHandleComments(); // 授权结果备注
        int uId = info.getUserId(); // 申请人编号

        // A state outside 0 to 2 leaves the row background and status icon at their layout
        // defaults.
        if (state == 0)
        {
            layout_authorize_file.setBackgroundResource(R.drawable.item_authorize_state_wait);
            iv_status.setImageResource(R.drawable.icon_authorize_state_wait);
        }
        else if (state == 1)
        {
            layout_authorize_file.setBackgroundResource(R.drawable.item_authorize_state_pass);
            iv_status.setImageResource(R.drawable.icon_authorize_state_pass);
        }
        else if (state == 2)
        {
            layout_authorize_file.setBackgroundResource(R.drawable.item_authorize_state_reject);
            iv_status.setImageResource(R.drawable.icon_authorize_state_reject);
        }

        // Any other type value leaves iv_icon at its layout default. Files get an icon chosen from
        // the name's extension by MimeResource.
        if (fType == Constant.Doc.DOC_TYPE_FOLDER)
        {
            iv_icon.setImageResource(R.drawable.icon_folder_normal);
        }
        else if (fType == Constant.Doc.DOC_TYPE_FILE)
        {
            iv_icon.setImageResource(MimeResource.get(fName));
        }

        tv_name.setText(fName);
        tv_authorize_user.setText(uName);
        tv_authorize_grant.setText(aName);

        // The first match wins, checked from no access up to full share. Any value that equals
        // none of the group masks is shown as rights_single, a custom combination. The last three
        // masks depend on the server code.
        if(rights == 1)
        {
            tv_authorize_rights.setText(R.string.rights_gone);
        }
        else if(rights == ActivityUtils.getPreviewGroupRights())
        {
            tv_authorize_rights.setText(R.string.rights_preview);
        }
        else if(rights == ActivityUtils.getDownloadGroupRights(mCode, getApplicationContext()))
        {
            tv_authorize_rights.setText(R.string.rights_read);
        }
        else if(rights == ActivityUtils.getWriteGroupRights(mCode, getApplicationContext()))
        {
            tv_authorize_rights.setText(R.string.rights_write);
        }
        else if(rights == ActivityUtils.getShareGroupRights(mCode, getApplicationContext()))
        {
            tv_authorize_rights.setText(R.string.rights_full);
        }
        else
        {
            tv_authorize_rights.setText(R.string.rights_single);
        }

        // Hidden first so that only an approved request with a positive deadline shows it. A
        // deadline of 0, for example, keeps the row hidden.
        layout_authorize_detail_deadline.setVisibility(View.GONE);
        if (state == 1 && deadline > 0)
        {
            tv_authorize_deadline.setText(TimeUtils.formatYearDay(new Date(deadline)));
            layout_authorize_detail_deadline.setVisibility(View.VISIBLE);
        }
        tv_authorize_comment_apply.setText(uComments);

        // Compares the applicant with the logged-in user stored for this server code.
        boolean isSelf = uId == Preferences.Auth.getAccessUserId(mCode, getApplicationContext());
        // Handled requests, approved or rejected, show the approver's comment. A pending request
        // from the current user hides that section. A pending request from someone else leaves it
        // as the layout defines.
        if (state == 1 || state == 2)
        {
            tv_authorize_comment_grant.setText(hComments);
            layout_authorize_comment_grant.setVisibility(View.VISIBLE);
        }
        else if (state == 0 && isSelf)
        {
            layout_authorize_comment_grant.setVisibility(View.GONE);
        }
    }


    /**
     * 加载授权信息
     */
    private void loadAuthorize()
    {
        // If no service can be built for mCode, the method returns quietly and the screen stays
        // unfilled.
        AuthorizationWebService service = Retrofit.create(mCode, AuthorizationWebService.class, getApplicationContext());
        if(service == null) return;

        service.getAuthorizationInfo(mAuthorizationId).enqueue(new StringCallback()
        {
            @Override
            protected void onResponse(String body)
            {
                // Unparsable bodies and any result code other than -1 are dropped silently. The
                // failure callback is also empty, so errors leave the screen blank.
                if(!Json.check(body)) return;
                Authorization object = Json.fromJson(body, Authorization.class);
                if(object.getResult().getResult() != -1) return;
                AuthorizationBizInfo info = object.getInfo();
                initView(info);
            }

            @Override
            protected void onFailure() {}
        });
    }
}
