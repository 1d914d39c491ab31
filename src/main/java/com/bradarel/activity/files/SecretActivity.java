package com.bradarel.activity.files;

import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.bradarel.Constant;
import com.bradarel.R;
import com.bradarel.activity.AppCompatActivity;
import com.bradarel.core.http.Json;
import com.bradarel.core.http.api.SecretWebService;
import com.bradarel.core.http.retrofit.Retrofit;
import com.bradarel.core.http.retrofit.StringCallback;
import com.bradarel.model.biz.SecretBizInfo;
import com.bradarel.model.param.SecretSettingParamInfo;

/**
 * Sets the secret (classification) level of a file or folder (data_fid, data_type 1 file /
 * 2 folder, data_name, data_code): lists the levels the account may give, marks the current one,
 * and saves the chosen one.
 */
public class SecretActivity extends AppCompatActivity implements View.OnClickListener {

    private static final class SecretReply {
        int result;
        SecretBizInfo data;
    }

    private RadioGroup radio_levels;
    private TextView tv_commit;
    private String mCode;
    private long mFid;
    private int mType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_secret);
        mCode = getIntent().getStringExtra("data_code");
        mFid = getIntent().getLongExtra("data_fid", 0);
        mType = getIntent().getIntExtra("data_type", Constant.Doc.DOC_TYPE_FILE);
        findViewById(R.id.iv_back).setOnClickListener(this);
        ((TextView) findViewById(R.id.tv_title)).setText(getIntent().getStringExtra("data_name"));
        radio_levels = findViewById(R.id.radio_levels);
        tv_commit = findViewById(R.id.tv_commit);
        tv_commit.setOnClickListener(this);
        tv_commit.setEnabled(false);
        load();
    }

    private void load() {
        SecretWebService service = Retrofit.create(mCode, SecretWebService.class, getApplicationContext());
        if (service == null) return;
        service.getFileAccountSecret(mFid).enqueue(new StringCallback() {
            @Override
            protected void onResponse(String s) {
                SecretReply reply = Json.check(s) ? Json.fromJson(s, SecretReply.class) : null;
                if (reply == null || reply.result != -1 || reply.data == null || reply.data.getOperateSecret() == null) {
                    onFailure();
                    return;
                }
                SecretBizInfo.SecretInfo current = reply.data.getFileSecretInfo();
                for (SecretBizInfo.SecretInfo info : reply.data.getOperateSecret()) {
                    RadioButton button = new RadioButton(SecretActivity.this);
                    button.setId(View.generateViewId());
                    button.setText(info.getSecretName());
                    button.setTag(info.getLevel());
                    radio_levels.addView(button);
                    if (current != null && current.getLevel() == info.getLevel()) button.setChecked(true);
                }
                tv_commit.setEnabled(true);
            }

            @Override
            protected void onFailure() {
                Toast.makeText(getApplicationContext(), R.string.toast_open_error_exception, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void save() {
        View checked = radio_levels.findViewById(radio_levels.getCheckedRadioButtonId());
        SecretWebService service = Retrofit.create(mCode, SecretWebService.class, getApplicationContext());
        if (checked == null || service == null) return;
        SecretSettingParamInfo param = new SecretSettingParamInfo();
        param.secretLevel = (Integer) checked.getTag();
        param.fileIdArray = mType == Constant.Doc.DOC_TYPE_FILE ? new long[]{mFid} : new long[0];
        param.folderIdArray = mType == Constant.Doc.DOC_TYPE_FILE ? new long[0] : new long[]{mFid};
        service.setFileSecretInfo(Retrofit.body(param)).enqueue(new StringCallback() {
            @Override
            protected void onResponse(String s) {
                SecretReply reply = Json.check(s) ? Json.fromJson(s, SecretReply.class) : null;
                if (reply == null || reply.result != -1) {
                    onFailure();
                    return;
                }
                Toast.makeText(getApplicationContext(), R.string.toast_modify_success, Toast.LENGTH_SHORT).show();
                finish();
            }

            @Override
            protected void onFailure() {
                Toast.makeText(getApplicationContext(), R.string.toast_modify_fail, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_back) finish();
        else if (v.getId() == R.id.tv_commit) save();
    }
}
