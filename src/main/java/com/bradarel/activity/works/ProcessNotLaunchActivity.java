package com.bradarel.activity.works;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.bradarel.R;
import com.bradarel.activity.AppCompatActivity;
import com.bradarel.app.Preferences;
import com.bradarel.core.http.Json;
import com.bradarel.core.http.api.ProcessWebService;
import com.bradarel.core.http.retrofit.Retrofit;
import com.bradarel.core.http.retrofit.StringCallback;
import com.bradarel.model.ResultToLong;

import okhttp3.ResponseBody;
import retrofit2.Call;

/**
 * A process not launched yet: made on the current server from the template picked in
 * ProcessTemplateActivity (with the file it was opened for, when there is one), then handed to
 * ProcessDetailActivity in state 0, where its first handlers are chosen and it is started.
 */
public class ProcessNotLaunchActivity extends AppCompatActivity implements View.OnClickListener {
    public static final String DATA_FROM = "data_from";
    public static final String DATA_TEMPLATE_ID = "data_templateId";
    public static final String DATA_FILE_ID = "data_fileId";

    private TextView tv_message;
    private String mCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_process_not_launch);
        tv_message = findViewById(R.id.tv_message);
        findViewById(R.id.layout_back).setOnClickListener(this);
        Intent intent = getIntent();
        long templateId = intent.getLongExtra(DATA_TEMPLATE_ID, 0L);
        long fileId = intent.getLongExtra(DATA_FILE_ID, 0L);
        mCode = Preferences.Connect.code(getApplicationContext());
        ProcessWebService service = Retrofit.create(mCode, ProcessWebService.class, getApplicationContext());
        if (service == null || templateId <= 0) {
            tv_message.setText(R.string.process_not_launch_failure);
            return;
        }
        Call<ResponseBody> call = fileId > 0 ? service.launchProcessByTemplateId(templateId, fileId)
                : service.createProcessByTemplateId(templateId);
        call.enqueue(new StringCallback() {
            @Override
            protected void onResponse(String string) {
                ResultToLong result = Json.check(string) ? Json.fromJson(string, ResultToLong.class) : null;
                if (result == null || result.getResult() != -1) {
                    tv_message.setText(R.string.process_not_launch_failure);
                    return;
                }
                Intent detail = new Intent(getApplicationContext(), ProcessDetailActivity.class);
                detail.putExtra(ProcessDetailActivity.DATA_ID, result.getData());
                detail.putExtra(ProcessDetailActivity.DATA_CODE, mCode);
                detail.putExtra(ProcessDetailActivity.DATA_STATE, 0);
                startActivity(detail);
                finish();
            }

            @Override
            protected void onFailure() {
                tv_message.setText(R.string.process_not_launch_failure);
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.layout_back) {
            finish();
        }
    }
}
