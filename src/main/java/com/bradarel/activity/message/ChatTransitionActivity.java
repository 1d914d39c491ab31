/*
 * Marks a conversation as read, then forwards the incoming intent to the chat screen and closes
 * itself at once.
 */
package com.bradarel.activity.message;

import android.content.Intent;
import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;

import com.bradarel.dao.SQLiteHelper;
import com.bradarel.retrofit.Retrofit;
import com.bradarel.retrofit.StringCallback;
import com.bradarel.webservice.api.TalkService;

/**
 * 消息转场，设置已读后打开聊天窗口。
 */
public class ChatTransitionActivity extends AppCompatActivity {

    /**
     * 服务器代码。
     */
    public static final String DATA_CODE = "data_code";
    /**
     * 会话Id。
     */
    public static final String DATA_TALK_ID = "data_talkId";
    /**
     * 对话名称。
     */
    public static final String DATA_TALK_NAME = "data_talkName";
    /**
     * 用户Id。
     */
    public static final String DATA_USER_ID = "data_userId";
    /**
     * 群组标志。
     */
    public static final String DATA_WORKSHOP = "data_workshop";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // A missing talk id is sent as 0.
        reading(intent.getStringExtra(DATA_CODE), intent.getLongExtra(DATA_TALK_ID, 0L));
        // Only the target class changes, so ChatActivity receives all extras the caller put on
        // this intent.
        intent.setClass(this, ChatActivity.class);
        startActivity(intent);
        // Finishing here keeps this screen out of the back stack.
        finish();
    }

    /**
     * 设置消息状态已读。
     * @param code 服务器代码。
     * @param talkId 会话Id。
     */
    private void reading(String code, long talkId) {
        TalkService service = Retrofit.create(code, TalkService.class, getApplicationContext());
        //返回失败。
        if (service == null) return;

        // The server reply is ignored on success and failure alike.
        service.reading(talkId).enqueue(new StringCallback() {
            @Override
            protected void onResponse(String response) {}

            @Override
            protected void onFailure() {}
        });

        // The local read time is stored right after the request is queued, without waiting for the
        // reply; it is skipped when no service could be created.
        SQLiteHelper.instance(getApplicationContext()).getMessageDao().modify(code, talkId, System.currentTimeMillis());
    }
}
