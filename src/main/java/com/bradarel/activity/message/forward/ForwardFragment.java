/*
 * Base for the forward pages. It keeps the host activity and list view, reads the forwarded
 * content from the fragment arguments, and sends that content to a chosen talk. Subclasses find
 * the target talk and call forward, which picks a TalkService call by message type and attaches a
 * callback. Each callback checks the server's result code, then shows either a failure toast or a
 * dialog offering to open the talk, stay, or close the screen. Arguments are read in
 * onActivityCreated, so forward relies on that having run first.
 */
package com.bradarel.activity.message.forward;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.bradarel.R;
import com.bradarel.activity.base.ClouDocFragment;
import com.bradarel.activity.message.ChatTransitionActivity;
import com.bradarel.model.TalkMessageSend;
import com.bradarel.retrofit.Retrofit;
import com.bradarel.retrofit.StringCallback;
import com.bradarel.utils.TalkUtils;
import com.bradarel.webservice.Json;
import com.bradarel.webservice.api.TalkService;
import com.bradarel.widget.ForwardSuccessDialog;

/**
 * 转发 Fragment.
 */
public class ForwardFragment extends ClouDocFragment {

    /**
     * Set in onAttach; showSuccess checks it for null before use.
     */
    protected Activity mActivity;
    protected RecyclerView mList;

    /* 参数 */
    protected String mCode; // 内容所在的服务器
    private String mContent; // 参数: 文件夹引用; 文件引用; 消息内容; 文本信息.
    /**
     * The forward branches treat 1 as text, 2 as a file reference, 3 as a folder reference and 4
     * as a talk file.
     */
    private int mType;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.mActivity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.f_forward, container, false);
        mList = view.findViewById(R.id.list);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            // Keys missing from the Bundle give a null code, empty content and type 1. With no
            // Bundle at all, mType stays 0 and forward sends nothing.
            mCode = bundle.getString(ChatForwardActivity.DATA_CODE, null);
            mContent = bundle.getString(ChatForwardActivity.DATA_CONTENT, "");
            mType = bundle.getInt(ChatForwardActivity.DATA_TYPE, 1);
        }
    }

    /**
     * 转发内容到指定会话.
     */
    protected void forward(long talkId, String code, String talkName, boolean workshop, int userId) {
        // The API is built for the talk's server code, and nothing is sent when none can be built.
        TalkService api = Retrofit.create(code, TalkService.class, mActivity);
        if (api == null) {
            return;
        }
        if (mType == 1) {
            api.addTalkMsg(talkId, mContent).enqueue(new OnSendTextListener(talkId, code, talkName, workshop, userId));
        } else if (mType == 3) {
            // The reference types split mContent with TalkUtils.toArray, parse its first three
            // parts as longs and pass the fourth as text. The content therefore needs at least
            // four parts, with the first three numeric.
            String[] array = TalkUtils.toArray(mContent);
            api.addCiteFolder(talkId, Long.valueOf(array[0]), Long.valueOf(array[1]), Long.valueOf(array[2]), array[3]).
                    enqueue(new OnSendDocListener(talkId, code, talkName, workshop, userId));
        } else if (mType == 2) {
            String[] array = TalkUtils.toArray(mContent);
            api.addCiteFile(talkId, Long.valueOf(array[0]), Long.valueOf(array[1]), Long.valueOf(array[2]), array[3]).
                    enqueue(new OnSendDocListener(talkId, code, talkName, workshop, userId));
        } else if (mType == 4) {
            // Type 4 uses only the second part; the first is the server ID that
            // ChatForwardActivity reads.
            String[] array = TalkUtils.toArray(mContent);
            api.forwardTalkFile(talkId, Long.valueOf(array[1])).
                    enqueue(new OnSendLocalFileListener(talkId, code, talkName, workshop, userId));
        }
    }

    /**
     * The dialog has three choices. Choice 1 opens the talk in ChatTransitionActivity with its
     * code, ID, name, workshop flag and user ID, then closes this screen. Choice 2 keeps the
     * screen open, and choice 3 just closes it. overridePendingTransition(0, 0) turns off the
     * close animation.
     */
    private void showSuccess(long talkId, String code, String talkName, boolean workshop, int userId) {
        if (mActivity == null) {
            return;
        }
        ForwardSuccessDialog dialog = new ForwardSuccessDialog(mActivity);
        dialog.setOnItemClickListener(new ForwardSuccessDialog.OnItemClickListener() {
            @Override
            public void onItemClick(int which) {
                if (which == 1) {
                    Intent intent = new Intent(getContext(), ChatTransitionActivity.class);
                    // These extra keys are literal strings, not the DATA_ constants of
                    // ChatForwardActivity.
                    intent.putExtra("data_code", code);
                    intent.putExtra("data_talkId", talkId);
                    intent.putExtra("data_talkName", talkName);
                    intent.putExtra("data_workshop", workshop);
                    intent.putExtra("data_userId", userId);
                    startActivity(intent);
                    mActivity.finish();
                    mActivity.overridePendingTransition(0, 0);
                } else if (which == 2) {
                    // do nothing
                } else if (which == 3) {
                    mActivity.finish();
                    mActivity.overridePendingTransition(0, 0);
                }
            }
        });
        dialog.show();
    }

    /**
     * Takes no action for any received intent.
     */
    @Override
    public void onReceive(Context context, Intent intent, String action) {

    }

    /**
     * Callback for text forwards: the body is parsed as a TalkMessageSend. An unreadable body, a
     * null parse or a result other than -1 goes to onFailure.
     */
    private final class OnSendTextListener extends StringCallback {

        /**
         * The talk details are kept so that showSuccess can open this same talk.
         */
        long mTalkId;
        String mCode;
        String mTalkName;
        boolean mIsWorkshop;
        int mUserId;

        OnSendTextListener(long talkId, String code, String talkName, boolean workshop, int userId) {
            this.mTalkId = talkId;
            this.mCode = code;
            this.mTalkName = talkName;
            this.mIsWorkshop = workshop;
            this.mUserId = userId;
        }

        @Override
        public void onResponse(String body) {
            if (!Json.check(body)) {
                onFailure();
                return;
            }
            TalkMessageSend result = Json.fromJson(body, TalkMessageSend.class);
            if (result == null || result.getResult().getResult() != -1) {
                onFailure();
                return;
            }
            showSuccess(mTalkId, mCode, mTalkName, mIsWorkshop, mUserId);
        }

        @Override
        protected void onFailure() {
            Toast.makeText(mActivity, R.string.chat_forward_fail, Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Reference forwards answer with a bare number. -1 is success, -90 shows its own toast instead
     * of the general failure toast, and any other value goes to onFailure.
     */
    private final class OnSendDocListener extends StringCallback {

        long mTalkId;
        String mCode;
        String mTalkName;
        boolean mIsWorkshop;
        int mUserId;

        OnSendDocListener(long talkId, String code, String talkName, boolean workshop, int userId) {
            this.mTalkId = talkId;
            this.mCode = code;
            this.mTalkName = talkName;
            this.mIsWorkshop = workshop;
            this.mUserId = userId;
        }

        @Override
        public void onResponse(String body) {
            long result = Json.toLong(body);
            if (result == -90) {
                Toast.makeText(mActivity, R.string.toast_secret_message_chat_1, Toast.LENGTH_SHORT).show();
                return;
            }
            if (result != -1) {
                onFailure();
                return;
            }
            showSuccess(mTalkId, mCode, mTalkName, mIsWorkshop, mUserId);
        }

        @Override
        protected void onFailure() {
            Toast.makeText(mActivity, R.string.chat_forward_fail, Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Works like OnSendDocListener but with no -90 case: every value other than -1 ends in the
     * failure toast.
     */
    private final class OnSendLocalFileListener extends StringCallback {

        long mTalkId;
        String mCode;
        String mTalkName;
        boolean mIsWorkshop;
        int mUserId;

        OnSendLocalFileListener(long talkId, String code, String talkName, boolean workshop, int userId) {
            this.mTalkId = talkId;
            this.mCode = code;
            this.mTalkName = talkName;
            this.mIsWorkshop = workshop;
            this.mUserId = userId;
        }

        @Override
        public void onResponse(String body) {
            long result = Json.toLong(body);
            if (result != -1) {
                onFailure();
                return;
            }
            showSuccess(mTalkId, mCode, mTalkName, mIsWorkshop, mUserId);
        }

        @Override
        protected void onFailure() {
            Toast.makeText(mActivity, R.string.chat_forward_fail, Toast.LENGTH_SHORT).show();
        }

    }

}
