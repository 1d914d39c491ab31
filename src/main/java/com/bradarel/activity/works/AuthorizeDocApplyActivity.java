/*
 * Lets the user ask for rights on a file or folder. It shows the item's current rights, lets the
 * user pick auditors and the requested rights on other screens, then submits the request. Auditor
 * ids and names and mGrantRights are filled by onActivityResult from the pickers' results. apply()
 * reads them when the commit button is pressed. Submitting is refused until at least one auditor
 * has been chosen.
 */
package com.bradarel.activity.works;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bradarel.Constant;
import com.bradarel.R;
import com.bradarel.activity.AppCompatActivity;
import com.bradarel.activity.browser.RightsBrowserActivity;
import com.bradarel.activity.utils.ActivityUtils;
import com.bradarel.core.http.Json;
import com.bradarel.core.http.api.AuthorizationWebService;
import com.bradarel.core.http.retrofit.Retrofit;
import com.bradarel.core.http.retrofit.StringCallback;
import com.bradarel.model.AuthorizationResult;
import com.bradarel.model.param.ApplyAuthorizationParamInfo;
import com.bradarel.utils.MimeResource;

import java.util.ArrayList;

/**
 * 申请文档授权
 */
public class AuthorizeDocApplyActivity extends AppCompatActivity implements View.OnClickListener
{
    /** 数据, 文档, 目录编号*/
    public static final String DATA_FID = "data_fId";
    /** 数据, 文档, 目录类型*/
    public static final String DATA_TYPE = "data_type";
    /** 数据, 文档, 目录当前权限*/
    public static final String DATA_RIGHTS = "data_rights";
    /** 数据, 文档, 目录名称*/
    public static final String DATA_NAME = "data_name";
    /** 数据, 服务器编号*/
    public static final String DATA_CODE = "data_code";

    /**
     * View references bound once in onCreate and shared by onClick, onActivityResult and apply.
     */
    RelativeLayout layout_back;
    ImageView iv_icon;
    TextView tv_name;
    RelativeLayout layout_authorize_apply_current;
    TextView tv_rights_current;
    RelativeLayout layout_authorize_apply_grant;
    TextView tv_rights_grant;
    RelativeLayout layout_authorize_apply_rights;
    TextView tv_rights_apply;
    EditText txt_remark;
    Button btn_commit;

    /** 操作, 返回码, 选择审核人*/
    private static final int ACTION_RESULT_AUDITOR = 1;

    /** 操作, 返回码, 选择权限*/
    private static final int ACTION_RESULT_RIGHTS = 2;

    /** 文档、目录编号*/
    long mFId;

    /** 文档、目录类型*/
    int mType;

    /** 文档、目录当前权限*/
    int mRights;

    /** 授权请求的权限*/
    int mGrantRights;

    /** 文档名称, 目录名称*/
    String mName;

    /** 服务器编号*/
    String mCode;

    /** 审核人编号*/
    ArrayList<Integer> mGrantIdList = new ArrayList<>();

    /** 审核人名称*/
    ArrayList<String> mGrantNameList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doc_authorize_apply);

        layout_back = findViewById(R.id.layout_back);
        iv_icon = findViewById(R.id.iv_icon);
        tv_name = findViewById(R.id.tv_name);
        layout_authorize_apply_current = findViewById(R.id.layout_authorize_apply_current);
        tv_rights_current = findViewById(R.id.tv_rights_current);
        layout_authorize_apply_grant = findViewById(R.id.layout_authorize_apply_grant);
        tv_rights_grant = findViewById(R.id.tv_rights_grant);
        layout_authorize_apply_rights = findViewById(R.id.layout_authorize_apply_rights);
        tv_rights_apply = findViewById(R.id.tv_rights_apply);
        txt_remark = findViewById(R.id.txt_remark);
        btn_commit = findViewById(R.id.btn_commit);

        layout_back.setOnClickListener(this);
        layout_authorize_apply_current.setOnClickListener(this);
        layout_authorize_apply_grant.setOnClickListener(this);
        layout_authorize_apply_rights.setOnClickListener(this);
        btn_commit.setOnClickListener(this);

        // Missing extras give 0 for the id, type and rights, and null for the code and name.
        mFId = getIntent().getLongExtra(DATA_FID, 0);
        mType = getIntent().getIntExtra(DATA_TYPE, 0);
        mRights = getIntent().getIntExtra(DATA_RIGHTS, 0);
        mCode = getIntent().getStringExtra(DATA_CODE);
        mName = getIntent().getStringExtra(DATA_NAME);


        // Default requested rights, sent unchanged if the user never opens the rights picker. The
        // label set below is separate and is only updated after a pick.
        mGrantRights = 510;

        // A type matching neither constant leaves iv_icon at its layout default.
        if (mType == Constant.Doc.DOC_TYPE_FOLDER)
        {
            iv_icon.setImageResource(R.drawable.icon_folder_normal_180);
        }
        else if (mType == Constant.Doc.DOC_TYPE_FILE)
        {
            iv_icon.setImageResource(MimeResource.huge(mName));
        }
        tv_name.setText(mName);

        // Same mask-to-label order as the requested-rights label in onActivityResult. The first
        // equal mask wins, and anything else is labelled rights_single.
        if(mRights == 1)
        {
            tv_rights_current.setText(R.string.rights_gone);
        }
        else if(mRights == ActivityUtils.getPreviewGroupRights())
        {
            tv_rights_current.setText(R.string.rights_preview);
        }
        else if(mRights == ActivityUtils.getDownloadGroupRights(mCode, getApplicationContext()))
        {
            tv_rights_current.setText(R.string.rights_read);
        }
        else if(mRights == ActivityUtils.getWriteGroupRights(mCode, getApplicationContext()))
        {
            tv_rights_current.setText(R.string.rights_write);
        }
        else if(mRights == ActivityUtils.getShareGroupRights(mCode, getApplicationContext()))
        {
            tv_rights_current.setText(R.string.rights_full);
        }
        else
        {
            tv_rights_current.setText(R.string.rights_single);
        }

        tv_rights_apply.setText(R.string.rights_write);
    }

    @Override
    public void onClick(View v)
    {
        if(v.getId() == R.id.layout_back)
        {
            finish();
        }
        else if(v.getId() == R.id.layout_authorize_apply_current)
        {
            // Shows the current rights for viewing. It passes data_enabled false and starts
            // without a request code, so no result comes back here.
            Intent intent = new Intent(getApplicationContext(), RightsBrowserActivity.class);

            intent.putExtra("data_code", mCode);
            intent.putExtra("data_rights", mRights);
            intent.putExtra("data_fileId", mFId);
            intent.putExtra("data_fileType", mType);
            intent.putExtra("data_fileName", mName);
            intent.putExtra("data_expired_enabled", false);

            intent.putExtra("data_enabled", false);

            startActivity(intent);
        }
        else if(v.getId() == R.id.layout_authorize_apply_grant)
        {
            // The auditor ids already chosen are passed along so the picker can show them. The
            // chosen ids and names return under data_userId and data_name.
            Intent intent = new Intent(getApplicationContext(), AuthorizeDocApplyGrantUserActivity.class);
            intent.putExtra("data_fId", mFId);
            intent.putExtra("data_type", mType);
            intent.putIntegerArrayListExtra("data_userId", mGrantIdList);
            intent.putExtra("data_code", mCode);
            startActivityForResult(intent, ACTION_RESULT_AUDITOR);
        }
        else if(v.getId() == R.id.layout_authorize_apply_rights)
        {
            // The current mGrantRights is passed in and the screen is started for a result. The
            // choice returns under data_rights.
            Intent intent = new Intent(getApplicationContext(), RightsBrowserActivity.class);

            intent.putExtra("data_code", mCode);
            intent.putExtra("data_rights", mGrantRights);
            intent.putExtra("data_fileId", mFId);
            intent.putExtra("data_fileType", mType);
            intent.putExtra("data_fileName", mName);
            intent.putExtra("data_expired_enabled", false);

            startActivityForResult(intent, ACTION_RESULT_RIGHTS);
        }
        else if(v.getId() == R.id.btn_commit)
        {
            // An empty auditor list only shows a toast. apply() runs only when at least one
            // auditor id is present.
            if(mGrantIdList.isEmpty())
            {
                Toast.makeText(this, R.string.authorize_apply_toast_auditor, Toast.LENGTH_SHORT).show();
            }
            else
            {
                apply();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // resultCode is not checked, so any returned Intent with a matching request code is used.
        // A null Intent, as after a plain back press, changes nothing.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == ACTION_RESULT_AUDITOR && data != null)
        {
            // 审核人
            ArrayList<Integer> users = data.getIntegerArrayListExtra("data_userId");
            // Each list is replaced only when its extra is present, and the two are replaced
            // independently of each other.
            if (users != null)
            {
                mGrantIdList.clear();
                mGrantIdList.addAll(users);
            }
            ArrayList<String> names = data.getStringArrayListExtra("data_name");
            if (names != null)
            {
                mGrantNameList.clear();
                mGrantNameList.addAll(names);
            }

            // 显示审核人
            int size = mGrantNameList.size();
            String name = null;
            if (size == 0)
            {
                name = null;
            }
            else if (size == 1)
            {
                name = mGrantNameList.get(0);
            }
            else
            {
                name = mGrantNameList.get(0);
                name += "...";
            }
            tv_rights_grant.setText(name);

        }
        else if(requestCode == ACTION_RESULT_RIGHTS && data != null)
        {
            // If the extra is missing, the previous value is kept.
            mGrantRights = data.getIntExtra("data_rights", mGrantRights);
            if(mGrantRights == 1)
            {
                tv_rights_apply.setText(R.string.rights_gone);
            }
            else if(mGrantRights == ActivityUtils.getPreviewGroupRights())
            {
                tv_rights_apply.setText(R.string.rights_preview);
            }
            else if(mGrantRights == ActivityUtils.getDownloadGroupRights(mCode, getApplicationContext()))
            {
                tv_rights_apply.setText(R.string.rights_read);
            }
            else if(mGrantRights == ActivityUtils.getWriteGroupRights(mCode, getApplicationContext()))
            {
                tv_rights_apply.setText(R.string.rights_write);
            }
            else if(mGrantRights == ActivityUtils.getShareGroupRights(mCode, getApplicationContext()))
            {
                tv_rights_apply.setText(R.string.rights_full);
            }
            else
            {
                tv_rights_apply.setText(R.string.rights_single);
            }
        }
    }


    /**
     * 申请授权
     */
    private void apply()
    {
        AuthorizationWebService service = Retrofit.create(mCode, AuthorizationWebService.class,
                getApplicationContext());
        if(service == null) return;

        // Unboxes the auditor ids into the int[] that the request parameter takes.
        int count = mGrantIdList.size();
        int[] ids = new int[count];

        for (int i = 0; i < count; i++)
        {
            ids[i] = mGrantIdList.get(i);
        }

        String content = txt_remark.getText().toString();
        ApplyAuthorizationParamInfo param = new ApplyAuthorizationParamInfo();
        // The id goes into the file or folder slot according to mType. A type matching neither
        // sets no id.
        if(mType == Constant.Doc.DOC_TYPE_FILE)
        {
            param.setFileId(mFId);
        }
        else if(mType == Constant.Doc.DOC_TYPE_FOLDER)
        {
            param.setFolderId(mFId);
        }
        param.setRights(mGrantRights);
        param.setAuditorArray(ids);
        param.setComments(content);



        // Sends the request through the service built for mCode.
        service.applyAuthorization(Retrofit.body(param)).enqueue(new StringCallback()
        {
            @Override
            protected void onResponse(String body)
            {
                // An unparsable body and any result code other than -1 both end in the failure
                // toast.
                if(!Json.check(body))
                {
                    onFailure(); return;
                }

                AuthorizationResult result = Json.fromJson(body, AuthorizationResult.class);
                if(result.getResult().getResult() != -1)
                {
                    onFailure(); return;
                }

                // Success needs a non-null authorization id. Only then does the screen show the
                // success toast and close. Otherwise it stays open with no message.
                if(result.getAuthorizationId() != null)
                {
                    Toast.makeText(AuthorizeDocApplyActivity.this, R.string.authorize_apply_toast_success, Toast.LENGTH_SHORT).show();
                    finish();
                }
            }

            @Override
            protected void onFailure()
            {
                // Shared by network failure and the rejected-response checks above. The screen
                // stays open so the user can retry.
                Toast.makeText(AuthorizeDocApplyActivity.this, R.string.authorize_apply_toast_fail, Toast.LENGTH_SHORT).show();
            }

        });
    }
}
