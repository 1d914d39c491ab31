/*
 * Shows a user's profile fetched from a server and lets the viewer dial the user or open a
 * one-to-one chat. onCreate reads account id, server id, name and send flag from the intent, hides
 * the phone, mail and position rows per the current server's settings, and calls load, whose reply
 * fills the views through init. Send reuses a locally stored talk for the logged-in user and this
 * account, or asks the server through loadTalk. Its OnTalkListener saves the returned talk in the
 * background with SaveTalk and opens it via gotoTalk, which routes through ChatTransitionActivity.
 * mDialog is shared by loadTalk and the listener.
 */
package com.bradarel.activity.message;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bradarel.R;
import com.bradarel.activity.base.ClouDocActivity;
import com.bradarel.dao.SQLiteHelper;
import com.bradarel.log.Log;
import com.bradarel.model.Settings;
import com.bradarel.model.TalkBiz;
import com.bradarel.model.UserTreeDetail;
import com.bradarel.model.biz.TalkBizInfo;
import com.bradarel.model.biz.UserTreeDetailBizInfo;
import com.bradarel.preferences.AuthorizationConfig;
import com.bradarel.preferences.Servers;
import com.bradarel.retrofit.Retrofit;
import com.bradarel.retrofit.StringCallback;
import com.bradarel.utils.PermissionUtils;
import com.bradarel.webservice.ConnectInfo;
import com.bradarel.webservice.Json;
import com.bradarel.webservice.api.TalkService;
import com.bradarel.webservice.api.UserService;
import com.bradarel.widget.LoadDialog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class UserDetailActivity extends ClouDocActivity implements View.OnClickListener {

    private static final String TAG = UserDetailActivity.class.getName();

    public static final String DATA_ID = "data_id";
    public static final String DATA_SERVER_ID = "data_server_id";
    public static final String DATA_NAME = "data_name";
    public static final String DATA_SEND = "data_send";

    private ImageView iv_icon;
    private TextView tv_name, tv_phone, tv_mail, tv_department;
    private TextView tv_position, tv_job, tv_duty;

    private int mAccountId;
    private int mServerId;
    private String mUserName;
    private boolean mSend;

    private LoadDialog mDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_detail);

        findViewById(R.id.iv_back).setOnClickListener(this);
        iv_icon = (ImageView) findViewById(R.id.iv_icon);
        tv_name = (TextView) findViewById(R.id.tv_name);
        tv_phone = (TextView) findViewById(R.id.tv_phone);
        findViewById(R.id.iv_phone).setOnClickListener(this);
        tv_mail = (TextView) findViewById(R.id.tv_mail);
        tv_department = (TextView) findViewById(R.id.tv_department);
        tv_position = (TextView) findViewById(R.id.tv_position);
        tv_job = (TextView) findViewById(R.id.tv_job);
        tv_duty = (TextView) findViewById(R.id.tv_duty);

        findViewById(R.id.tv_send).setOnClickListener(this);

        Intent intent = getIntent();
        mAccountId = intent.getIntExtra(DATA_ID, 0);
        mServerId = intent.getIntExtra(DATA_SERVER_ID, 0);
        mUserName = intent.getStringExtra(DATA_NAME);
        mSend = intent.getBooleanExtra(DATA_SEND, false);

        // The send row appears only for a positive account id when the caller asked for sending.
        findViewById(R.id.layout_send).setVisibility(mAccountId > 0 && mSend ? View.VISIBLE : View.GONE);
        tv_name.setText(mUserName);
        //显示隐藏条目。
        String code = Servers.code(getApplicationContext());
        // Settings come from the current server; a null setting hides all three optional rows.
        Settings.Setting setting = Servers.getSettings(code, getApplicationContext()).getSetting();

        if (setting != null && setting.isShow_phone()) {
            findViewById(R.id.layout_phone).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.layout_phone).setVisibility(View.GONE);
        }

        if (setting != null && setting.isShow_person_email()) {
            findViewById(R.id.layout_mail).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.layout_mail).setVisibility(View.GONE);
        }

        if (setting != null && setting.isShow_role()) {
            findViewById(R.id.layout_position).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.layout_position).setVisibility(View.GONE);
        }

        // load returns early when either id is 0, leaving only the passed name shown.
        load(mAccountId, mServerId);
        Log.v(TAG, "onCreate()");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.v(TAG, "onDestroy()");
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.iv_back) {
            finish();
        } else if (id == R.id.iv_phone) {
            // Dialing happens only after the permission check passes; otherwise this click does
            // nothing further.
            if (PermissionUtils.checkPhonePermission(this)) {
                // The number is read from the view, so it stays empty until load has filled it.
                String phone = tv_phone.getText().toString();
                //手机号码不为空。
                if (!TextUtils.isEmpty(phone)) {
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setData(Uri.parse("tel:" + phone));
                    startActivity(intent);
                }
            }
        } else if (id == R.id.tv_send) {
            Context context = getApplicationContext();
            int userId = AuthorizationConfig.userId(context);
            // Keyed by logged-in user and target account; null means no talk is stored locally
            // yet.
            TalkBizInfo tbi = SQLiteHelper.instance(context).getTalkBizDao().getByUser(userId, mAccountId);
            if (tbi == null) {
                loadTalk(mAccountId, mUserName);
            } else {
                gotoTalk(tbi.getTalkId(), mUserName, mAccountId);
            }
        }
    }

    /**
     * Gender 1 selects the male icon; any other value selects the female icon.
     */
    private void init(UserTreeDetailBizInfo ui) {
        //设置人物性别图标。
        if (ui.getGender() == 1) {
            iv_icon.setImageResource(R.drawable.icon_user_detail_male);
        } else {
            iv_icon.setImageResource(R.drawable.icon_user_detail_female);
        }
        //用户名称。
        String name = ui.getUserName();
        tv_name.setText(name);
        //手机号码。
        String phone = ui.getMobilePhone();
        tv_phone.setText(phone);
        //邮箱地址。
        String mail = ui.getMailAddress();
        tv_mail.setText(mail);
        //组织部门。
        ArrayList<String> strings = ui.getGroupNames();
        String departments = "";
        // Joins names with commas, e.g. ["Sales", "East"] becomes "Sales,East"; a null list leaves
        // the text unchanged.
        if (strings != null) {
            for(int i=0, size=strings.size(); i<size; i++) {
                if (i == 0) departments = strings.get(i);
                else departments += ("," + strings.get(i));
            }
            tv_department.setText(departments);
        }
        //职务。
        strings = ui.getPositions();
        String positions = "";
        if (strings != null) {
            for(int i=0, size=strings.size(); i<size; i++) {
                if (i == 0) positions = strings.get(i);
                else positions += ("," + strings.get(i));
            }
            tv_position.setText(positions);
        }
        //岗位。
        String job = ui.getJob();
        tv_job.setText(job);
        //角色。
        String duty = ui.getDuty();
        tv_duty.setText(duty);
    }

    private void load(int accountId, int serverId) {
        //用户Id或服务器Id为空。
        if (accountId == 0 || serverId == 0) return;

        // Resolved from the server id in the intent, whereas loadTalk and gotoTalk use the current
        // server.
        ConnectInfo connect = Servers.getConnect(serverId, getApplicationContext());
        //未查询到服务器。
        if (connect == null) return;

        UserService service = Retrofit.create(connect.code, UserService.class, getApplicationContext());
        //返回失败。
        if (service == null) return;

        service.getUserInfo(accountId).enqueue(new StringCallback() {
            @Override
            protected void onResponse(String response) {
                if (!Json.check(response)) return;

                UserTreeDetail detail = Json.fromJson(response, UserTreeDetail.class);
                //未加载成功。
                if (detail.getResult() != -1) return;

                UserTreeDetailBizInfo ui = detail.getData();
                if (ui == null) return;
                init(ui);
            }

            @Override
            protected void onFailure() {}
        });
    }

    private void loadTalk(final int userId, final String userName) {
        // The current server is used, and its code travels with the listener.
        final ConnectInfo info = Servers.connect(getApplicationContext());
        //未查询到服务器。
        if (info == null) return;

        TalkService service = Retrofit.create(info.code, TalkService.class, getApplicationContext());
        //返回失败。
        if (service == null) return;

        // A new dialog is shown only if none is showing, so repeated taps do not stack dialogs.
        if (mDialog == null || !mDialog.isShowing()) {
            mDialog = new LoadDialog(this);
            mDialog.show();
        }

        // The listener keeps the user id, name and server code so the saved talk and the chat
        // screen get them.
        service.getTalkByUser(userId).enqueue(new OnTalkListener(userId, userName, info.code));
    }

    /**
     * 前往对话窗口。
     * @param talkId 会话Id。
     * @param talkName 对话名称。
     * @param userId 用户Id。
     */
    private void gotoTalk(long talkId, String talkName, int userId) {
        // The code comes from the current server, so a talk loaded from another server would be
        // opened with this one.
        String code = Servers.code(getApplicationContext());
        Intent intent = new Intent(getApplicationContext(), ChatTransitionActivity.class);
        intent.putExtra(ChatTransitionActivity.DATA_CODE, code);
        intent.putExtra(ChatTransitionActivity.DATA_TALK_ID, talkId);
        intent.putExtra(ChatTransitionActivity.DATA_TALK_NAME, talkName);
        // false marks a one-to-one conversation.
        intent.putExtra(ChatTransitionActivity.DATA_WORKSHOP, false);
        intent.putExtra(ChatTransitionActivity.DATA_USER_ID, userId);
        startActivity(intent);
    }

    /**
     * 保存一对一会话。
     */
    private static final class SaveTalk extends AsyncTask<TalkBizInfo, Void, Void> {
        /**
         * A weak reference, so the pending task does not keep a context alive.
         */
        WeakReference<Context> mContext;

        SaveTalk(Context context) {
            mContext = new WeakReference<>(context);
        }

        @Override
        protected Void doInBackground(TalkBizInfo... talkBizs) {
            // Saves only the first argument.
            SQLiteHelper.instance(mContext.get()).getTalkBizDao().save(talkBizs[0]);
            return null;
        }
    }

    private final class OnTalkListener extends StringCallback {
        String code, userName;
        int userId;

        OnTalkListener(int userId, String userName, String code) {
            this.userId = userId;
            this.userName = userName;
            this.code = code;
        }

        @Override
        protected void onResponse(String response) {
            // The dialog is closed before any check, so success and failure both clear it.
            if (mDialog != null && mDialog.isShowing()) {
                mDialog.dismiss();
                mDialog = null;
            }

            if (!Json.check(response)) {
                // Invalid JSON goes through onFailure to show the error toast.
                onFailure();
                return;
            }

            TalkBiz talkBiz = Json.fromJson(response, TalkBiz.class);
            // A null parse or a result other than -1 counts as failure.
            if (talkBiz == null || talkBiz.getResult().getResult() != -1) {
                onFailure();
                return;
            }

            TalkBizInfo tbi = talkBiz.getInfo();
            tbi.setCode(code);
            tbi.setTalkName(userName);
            // Stamps the server code, the displayed name and the logged-in user id on the talk
            // before saving it in the background.
            tbi.set(AuthorizationConfig.userId(getApplicationContext()));
            (new SaveTalk(getApplicationContext())).execute(tbi);
            // The chat opens without waiting for the save to finish.
            gotoTalk(tbi.getTalkId(), userName, userId);
        }

        @Override
        protected void onFailure() {
            if (mDialog != null && mDialog.isShowing()) {
                mDialog.dismiss();
                mDialog = null;
            }
            // Uses the activity as context, not the application.
            Toast.makeText(UserDetailActivity.this, R.string.toast_load_error,
                    Toast.LENGTH_SHORT).show();
        }
    }
}
