package com.bradarel.activity.works;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bradarel.Constant;
import com.bradarel.R;
import com.bradarel.activity.AppCompatActivity;
import com.bradarel.core.http.Json;
import com.bradarel.core.http.api.AuthorizationWebService;
import com.bradarel.core.http.retrofit.Retrofit;
import com.bradarel.core.http.retrofit.StringCallback;
import com.bradarel.model.Result;

import java.util.ArrayList;

/**
 * Picks the auditors of an access request (AuthorizeDocApplyActivity): the users who may grant
 * rights on the file (data_type 1) or folder (2), from getGrantUserList. The ids passed in come
 * back checked; the chosen ids and names go back as data_userId and data_name.
 */
public class AuthorizeDocApplyGrantUserActivity extends AppCompatActivity implements View.OnClickListener {

    /** getGrantUserList's body. */
    static final class Param {
        long fileId;
        long folderId;
    }

    /** getGrantUserList's reply. */
    static final class GrantUserList {
        Result result;
        ArrayList<GrantUser> list;
    }

    static final class GrantUser {
        int userId;
        String userName;
    }

    private ListView mList;
    private TextView tv_empty;
    private final ArrayList<GrantUser> mUsers = new ArrayList<>();
    private ArrayList<Integer> mChecked;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_authorize_grant_user);
        findViewById(R.id.layout_back).setOnClickListener(this);
        findViewById(R.id.btn_commit).setOnClickListener(this);
        tv_empty = findViewById(R.id.tv_empty);
        mList = findViewById(R.id.list);
        mList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        Intent intent = getIntent();
        mChecked = intent.getIntegerArrayListExtra("data_userId");
        long fId = intent.getLongExtra("data_fId", 0L);
        Param param = new Param();
        if (intent.getIntExtra("data_type", 0) == Constant.Doc.DOC_TYPE_FOLDER) {
            param.folderId = fId;
        } else {
            param.fileId = fId;
        }
        AuthorizationWebService service = Retrofit.create(intent.getStringExtra("data_code"), AuthorizationWebService.class, getApplicationContext());
        if (service == null) {
            return;
        }
        service.grantUserList(Retrofit.body(param)).enqueue(new StringCallback() {
            @Override
            protected void onResponse(String json) {
                GrantUserList data = Json.check(json) ? Json.fromJson(json, GrantUserList.class) : null;
                if (data == null || data.result == null || data.result.getResult() != -1 || data.list == null) {
                    onFailure();
                    return;
                }
                show(data.list);
            }

            @Override
            protected void onFailure() {
                tv_empty.setVisibility(View.VISIBLE);
            }
        });
    }

    private void show(ArrayList<GrantUser> users) {
        mUsers.clear();
        mUsers.addAll(users);
        ArrayList<String> names = new ArrayList<>();
        for (GrantUser user : users) {
            names.add(user.userName);
        }
        mList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, names));
        for (int i = 0; i < users.size(); i++) {
            mList.setItemChecked(i, mChecked != null && mChecked.contains(users.get(i).userId));
        }
        tv_empty.setVisibility(users.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.layout_back) {
            finish();
        } else if (v.getId() == R.id.btn_commit) {
            ArrayList<Integer> ids = new ArrayList<>();
            ArrayList<String> names = new ArrayList<>();
            for (int i = 0; i < mUsers.size(); i++) {
                if (mList.isItemChecked(i)) {
                    ids.add(mUsers.get(i).userId);
                    names.add(mUsers.get(i).userName);
                }
            }
            if (ids.isEmpty()) {
                Toast.makeText(this, R.string.authorize_apply_toast_auditor, Toast.LENGTH_SHORT).show();
                return;
            }
            Intent data = new Intent();
            data.putIntegerArrayListExtra("data_userId", ids);
            data.putStringArrayListExtra("data_name", names);
            setResult(RESULT_OK, data);
            finish();
        }
    }
}
