/*
 * Shows one document notification, fetched by the id passed in the launching Intent, and lets the
 * user open the linked file or folder, sign it, and post or delete discussion messages. onCreate
 * binds the views, reads the extras and calls load. OnDetailListener passes the parsed data to
 * initView, which stores it in mDetail, decides whether the current user created the notification,
 * and fills the header. It then fills the shared layout_notify_items container through loadUsers
 * or loadTalks. sendMessage, complete and deleteMessage each send a request and, on success, send
 * the refresh broadcast and either reload or redraw; most actions do nothing while mDetail is
 * still null.
 */
package com.bradarel.activity.works;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bradarel.Constant;
import com.bradarel.R;
import com.bradarel.activity.AppCompatActivity;
import com.bradarel.app.Preferences;
import com.bradarel.core.http.Json;
import com.bradarel.core.http.api.DocNotifyWebService;
import com.bradarel.core.http.retrofit.Retrofit;
import com.bradarel.core.http.retrofit.StringCallback;
import com.bradarel.model.DocNotifyDetailBizResult;
import com.bradarel.model.ResultToInt;
import com.bradarel.model.ResultToObject;
import com.bradarel.model.biz.notify.DocNotifyDetailInfo;
import com.bradarel.utils.DialogUtils;
import com.bradarel.utils.DimensionUtils;
import com.bradarel.utils.MimeResource;
import com.bradarel.utils.OpenDoc;
import com.bradarel.utils.TimeUtils;
import com.bradarel.widget.ViewPagerIndicator;
import com.bradarel.widget.dialog.MessageDialog;
import com.bradarel.widget.popup.DocNotifyPopupWindow;

import java.util.ArrayList;
import java.util.Date;

/**
 * 文档【通知】详情页面
 */
public class DocNotifyDetailActivity extends AppCompatActivity implements View.OnClickListener, TextWatcher {

    private ImageView iv_icon;
    private TextView tv_name;
    private TextView tv_state;
    private TextView tv_username;
    private TextView tv_date;
    private TextView tv_attach_message;
    private RelativeLayout layout_attach_message;
    private RelativeLayout layout_notify_tag;      //标签
    private TextView tv_notify_tag_users;
    private TextView tv_notify_tag_talk;

    /**
     * Tab indicator under the users and talk tags; setSelected scrolls it to the chosen tab index.
     */
    private ViewPagerIndicator mIndicator;
    /**
     * Single container shared by the handler list and the discussion list; loadUsers and loadTalks
     * each clear it and refill it, so only one list is shown at a time.
     */
    private LinearLayout layout_notify_items;
    private LinearLayout layout_notify_signature;   //签收
    private TextView tv_notify_signature_commit;

    private LinearLayout layout_notify_input;   //输入框
    private EditText txt_message;
    private Button btn_send;

    /**
     * Account code from the DATA_CODE extra, passed on every Retrofit.create, Preferences.Auth and
     * OpenDoc call so each request uses the same account.
     */
    private String mCode;
    /**
     * Notification id from the DATA_NOTIFY_ID extra, defaulting to 0 when absent; load,
     * sendMessage and complete all send this value.
     */
    private long mNotifyId;
    /**
     * Starts from the DATA_LAUNCH extra, but initView overwrites it on every load with whether the
     * current user id equals the creator, so after the first response the extra no longer matters.
     */
    private boolean mLaunch;
    /**
     * Null until the first successful detail response; the click handlers, loadUsers, loadTalks
     * and isSignature check it first and return early while it is null.
     */
    private DocNotifyDetailInfo mDetail;
    /**
     * Non-null only while a popup opened here is considered open; every dismiss path also sets it
     * back to null, so the next menu tap opens a new one.
     */
    private DocNotifyPopupWindow mPopupWindow;

    /**
     * Intent extra keys that onCreate reads; callers put the account code, notification id and
     * launch flag under these names.
     */
    public final static String DATA_CODE = "data_code";
    public final static String DATA_NOTIFY_ID = "data_notifyId";
    public final static String DATA_LAUNCH = "data_launch";

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_doc_notify_detail);

        findViewById(R.id.layout_back).setOnClickListener(this);
        findViewById(R.id.layout_menu).setOnClickListener(this);
        findViewById(R.id.layout_files).setOnClickListener(this);

        iv_icon = (ImageView) findViewById(R.id.iv_icon);
        tv_name = (TextView) findViewById(R.id.tv_name);
        layout_attach_message = (RelativeLayout) findViewById(R.id.layout_attach_message);
        tv_attach_message = (TextView) findViewById(R.id.tv_attach_message);
        tv_state = (TextView) findViewById(R.id.tv_state);
        tv_username = (TextView) findViewById(R.id.tv_username);
        tv_date = (TextView) findViewById(R.id.tv_date);

        layout_notify_tag = (RelativeLayout) findViewById(R.id.layout_notify_tag);
        tv_notify_tag_users = (TextView) findViewById(R.id.tv_notify_tag_users);
        tv_notify_tag_talk = (TextView) findViewById(R.id.tv_notify_tag_talk);
        mIndicator = (ViewPagerIndicator) findViewById(R.id.indicator);

        layout_notify_items = (LinearLayout) findViewById(R.id.layout_notify_items);
        layout_notify_signature = (LinearLayout) findViewById(R.id.layout_notify_signature);
        tv_notify_signature_commit = (TextView) findViewById(R.id.tv_notify_signature_commit);
        findViewById(R.id.tv_notify_signature_talk).setOnClickListener(this);

        layout_notify_input = (LinearLayout) findViewById(R.id.layout_notify_input);
        txt_message = (EditText) findViewById(R.id.txt_message);
        btn_send = (Button) findViewById(R.id.btn_send);

        tv_notify_tag_users.setOnClickListener(this);
        tv_notify_tag_talk.setOnClickListener(this);
        tv_notify_signature_commit.setOnClickListener(this);
        // The activity is its own TextWatcher, so every edit runs afterTextChanged and updates the
        // send button.
        txt_message.addTextChangedListener(this);
        btn_send.setOnClickListener(this);

        // The extras are read after all views are bound, and load only queues a request, so no
        // view is filled until the response arrives.
        Intent intent = getIntent();
        mCode = intent.getStringExtra(DATA_CODE);
        mNotifyId = intent.getLongExtra(DATA_NOTIFY_ID, 0);
        mLaunch = intent.getBooleanExtra(DATA_LAUNCH, false);

        load(mNotifyId);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == R.id.layout_back) {
            finish();
        } else if (id == R.id.layout_menu) {
            // The menu button toggles the popup: a second tap while it is showing dismisses it
            // instead of stacking another window.
            if (mPopupWindow != null && mPopupWindow.isShowing()) {
                mPopupWindow.dismiss();
                mPopupWindow = null;
            } else {
                mPopupWindow = DialogUtils.showDocNotifyWindow(v, DocNotifyDetailActivity.this, new OnOptionMenuListener());
            }
        } else if (id == R.id.layout_files) {
            // A positive file id takes precedence over the folder id; when neither is positive the
            // tap does nothing.
            if (mDetail == null) return;
            if (mDetail.getFileId() > 0) {
                OpenDoc.open(mDetail.getFileId(), mCode, DocNotifyDetailActivity.this);
            } else if (mDetail.getFolderId() > 0) {
                OpenDoc.openFolder(mDetail.getFolderId(), mCode, DocNotifyDetailActivity.this);
            }
        } else if (id == R.id.tv_notify_tag_users) {
            // Picking a tag marks it selected, moves the indicator, and rebuilds the container
            // with that list.
            setSelected(0);
            loadUsers();
        } else if (id == R.id.tv_notify_tag_talk) {
            setSelected(1);
            loadTalks();
        } else if (id == R.id.tv_notify_signature_commit) {
            complete();
        } else if (id == R.id.tv_notify_signature_talk) {
            // Swaps the signature bar for the message input so a pending signer can write a
            // message instead of signing.
            layout_notify_signature.setVisibility(View.GONE);
            layout_notify_input.setVisibility(View.VISIBLE);
        } else if (id == R.id.btn_send) {
            // The send button also acts as a back button. With an empty field in signature mode it
            // hides the input and shows the signature bar again. Otherwise it switches to the talk
            // list and sends. The length check here is untrimmed, so text of only spaces reaches
            // sendMessage, which trims it and sends nothing.
            if (txt_message.length() == 0 && isSignature()) {
                layout_notify_signature.setVisibility(View.VISIBLE);
                layout_notify_input.setVisibility(View.GONE);
            } else {
                tv_notify_tag_users.setSelected(false);
                tv_notify_tag_talk.setSelected(true);
                loadTalks();
                sendMessage();
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Whitespace is trimmed, so a field of spaces counts as empty when choosing the button
        // state.
        int localsize = s.toString().trim().length();

        // In signature mode the button is never disabled. It switches between the send label and
        // style and the back label and style, because an empty tap must still reach onClick to
        // restore the signature bar. Outside that mode it is enabled only for non-blank text.
        if (isSignature()) {
            if (localsize > 0) {
                btn_send.setText(R.string.doc_notify_detail_talk_send);
                btn_send.setBackgroundResource(R.drawable.button_usual_state);
            } else {
                btn_send.setText(R.string.doc_notify_detail_talk_back);
                btn_send.setBackgroundResource(R.drawable.button_enabled_false);
            }
        } else {
            btn_send.setEnabled(localsize > 0);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware menu key toggles the same popup as the menu button, anchored to
        // layout_menu, and returns true so the key is consumed.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (mPopupWindow != null && mPopupWindow.isShowing()) {
                mPopupWindow.dismiss();
                mPopupWindow = null;
            } else {
                mPopupWindow = DialogUtils.showDocNotifyWindow(findViewById(R.id.layout_menu), DocNotifyDetailActivity.this, new OnOptionMenuListener());
            }

            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Handles clicks on popup items. It dismisses the popup first and then acts only when the
     * detail has loaded. The open item behaves like the files row. The open-folder item opens the
     * parent folder, passing 1 for a file and 2 for a folder as the second argument.
     */
    private class OnOptionMenuListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (mPopupWindow != null && mPopupWindow.isShowing()) {
                mPopupWindow.dismiss();
                mPopupWindow = null;
            }

            if (mDetail == null) return;

            final int id = v.getId();
            if (id == R.id.tv_menu_open) {
                if (mDetail.getFileId() > 0) {
                    OpenDoc.open(mDetail.getFileId(), mCode, DocNotifyDetailActivity.this);
                } else if (mDetail.getFolderId() > 0) {
                    OpenDoc.openFolder(mDetail.getFolderId(), mCode, DocNotifyDetailActivity.this);
                }
            } else if (id == R.id.tv_menu_open_folder) {
                if (mDetail.getFileId() > 0) {
                    OpenDoc.openParentFolder(mDetail.getFileId(), 1, mCode, DocNotifyDetailActivity.this);
                } else if (mDetail.getFolderId() > 0) {
                    OpenDoc.openParentFolder(mDetail.getFolderId(), 2, mCode, DocNotifyDetailActivity.this);
                }
            }
        }
    }

    /**
     * 请求详情数据
     */
    private void load(long notifyId) {
        // A new service is built on each call. If it cannot be created the method returns with no
        // message to the user. The request runs asynchronously and OnDetailListener handles the
        // reply. It runs from onCreate and again after a successful send or signature.
        DocNotifyWebService service = Retrofit.create(mCode, DocNotifyWebService.class, getApplicationContext());
        if (service == null) return;
        service.getNotifyDetail(notifyId).enqueue(new OnDetailListener());
    }

    /**
     * 初始化控件
     */
    private void initView(DocNotifyDetailInfo detail) {
        int type;
        String name;    //文档名称
        int handleCount = 0;    //当前文档处理总人数
        int completeCount = 0; //当前文档完成处理人数
        int handleState;
        mDetail = detail;
        // Ownership is recomputed from the loaded data on every load, which decides between the
        // creator layout (tags and handler counts) and the recipient layout.
        mLaunch = Preferences.Auth.getAccessUserId(mCode, getApplicationContext()) == detail.getCreator();

        // A file id wins over a folder id. When neither is positive the type is DOC_TYPE_ERROR,
        // and the icon step below sets no image for it, so the icon keeps its layout image.
        if (detail.getFileId() > 0) {
            type = Constant.Doc.DOC_TYPE_FILE;   //文件
        } else if (detail.getFolderId() > 0) {
            type = Constant.Doc.DOC_TYPE_FOLDER;   //文件夹
        } else {
            type = Constant.Doc.DOC_TYPE_ERROR;   // 失效
        }

        name = detail.getfName();

        // 图标
        if (type == Constant.Doc.DOC_TYPE_FILE) {
            int resource = MimeResource.huge(name);
            iv_icon.setImageResource(resource);
        } else if (type == Constant.Doc.DOC_TYPE_FOLDER) {
            iv_icon.setImageResource(R.drawable.icon_folder_normal_180);
        }

        // 文档名称
        tv_name.setText(name);

        // 附加消息
        if (!TextUtils.isEmpty(detail.getMessage())) {
            tv_attach_message.setText(detail.getMessage());
            layout_attach_message.setVisibility(View.VISIBLE);
        } else {
            layout_attach_message.setVisibility(View.GONE);
        }

        //状态
        handleState = detail.getCurrentHandleState();
        // The creator sees an overall state built from the handler list, counting handlers at
        // state 4. Example: 5 handlers with 3 at state 4 gives the pending label and a tag text
        // built from 3 and 5. A null or empty list gives 0 of 0, which counts as completed.
        if (mLaunch) {
            if (detail.getHandleList() != null) {
                handleCount = detail.getHandleList().size();
                for (DocNotifyDetailInfo.Handle handle : detail.getHandleList()) {
                    if (handle.getHandleState() == 4) {
                        completeCount++;
                    }
                }
            }

            if (completeCount == handleCount) {
                tv_state.setText(R.string.doc_notify_detail_state_completed);
                tv_state.setTextColor(0xFF1ABC9C);
            } else {
                tv_state.setText(R.string.doc_notify_detail_state_pending);
                tv_state.setTextColor(0xFFF33435);
            }

            String tag = getString(R.string.doc_notify_detail_tag_users, completeCount, handleCount);
            tv_notify_tag_users.setText(tag);
        } else {
            // For a recipient the signature check comes first, so a pending signer sees the read
            // label. Otherwise state 1 shows pending and state 4 shows completed; any other state
            // leaves tv_state as it was.
            if (isSignature()) {
                tv_state.setText(R.string.doc_notify_detail_state_read);
                tv_state.setTextColor(0xFFEC8C52);
            } else if (handleState == 1) {
                tv_state.setText(R.string.doc_notify_detail_state_pending);
                tv_state.setTextColor(0xFFF33435);
            } else if (handleState == 4) {
                tv_state.setText(R.string.doc_notify_detail_state_completed);
                tv_state.setTextColor(0xFF1ABC9C);
            }
        }

        tv_username.setText(detail.getCreatorName());
        tv_date.setText(TimeUtils.formatYearDayTime(new Date(detail.getCreateTime())));
        if (mLaunch) {
            layout_notify_tag.setVisibility(View.VISIBLE);

            // On a reload the creator stays on whichever tag was selected. On the first load
            // neither is selected yet, so the users list is shown.
            if (tv_notify_tag_talk.isSelected()) {
                setSelected(1);
                loadTalks();
            } else {
                setSelected(0);
                loadUsers();
            }

            // Clearing the field after each load removes a message that was just sent. It also
            // fires afterTextChanged, so the button state follows the new detail.
            txt_message.setText(null);
            layout_notify_input.setVisibility(View.VISIBLE);
        } else {
            layout_notify_tag.setVisibility(View.GONE);
            // Recipients get no tags and always see the discussion list.
            loadTalks();    //直接请求讨论数据

            // A pending signer starts on the signature bar, with the button preset to the back
            // label and style to match an empty field.
            if (isSignature()) {
                txt_message.setText(null);
                layout_notify_input.setVisibility(View.GONE);
                layout_notify_signature.setVisibility(View.VISIBLE);
                btn_send.setText(R.string.doc_notify_detail_talk_back);
                btn_send.setBackgroundResource(R.drawable.button_enabled_false);
            } else {
                txt_message.setText(null);
                layout_notify_signature.setVisibility(View.GONE);
                layout_notify_input.setVisibility(View.VISIBLE);
                btn_send.setText(R.string.doc_notify_detail_talk_send);
                btn_send.setBackgroundResource(R.drawable.button_usual_state);
            }
        }
    }

    /**
     * Index 0 selects the users tag and 1 the talk tag. Any other value changes neither selection
     * but still scrolls the indicator.
     */
    private void setSelected(int index) {
        if (index == 0) {
            tv_notify_tag_users.setSelected(true);
            tv_notify_tag_talk.setSelected(false);
        } else if (index == 1) {
            tv_notify_tag_users.setSelected(false);
            tv_notify_tag_talk.setSelected(true);
        }

        mIndicator.smoothScrollTo(index);
    }

    private void loadUsers() {
        // The container is cleared before the list check, so a null or empty handler list leaves
        // it empty.
        if (mDetail == null) return;

        String name;
        int state;
        long time;
        LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
        layout_notify_items.removeAllViews();

        ArrayList<DocNotifyDetailInfo.Handle> list = mDetail.getHandleList();
        if (list == null || list.size() <= 0) return;
        for (DocNotifyDetailInfo.Handle handle : list) {
            View view = inflater.inflate(R.layout.layout_doc_notify_list_item_handle, layout_notify_items, false);
            TextView tv_username = (TextView) view.findViewById(R.id.tv_username);
            TextView tv_state = (TextView) view.findViewById(R.id.tv_state);
            TextView tv_time = (TextView) view.findViewById(R.id.tv_time);

            name = handle.getUserName();
            tv_username.setText(name);

            // Only states 1, 2 and 4 set a label and color; any other state keeps the row layout's
            // own text.
            if (handle.getHandleState() == 1) {
                tv_state.setText(R.string.doc_notify_detail_state_unread);
                tv_state.setTextColor(0xFF999999);
            } else if (handle.getHandleState() == 2) {
                tv_state.setText(R.string.doc_notify_detail_state_read);
                tv_state.setTextColor(0xFFEC8C52);
            } else if (handle.getHandleState() == 4) {
                tv_state.setText(R.string.doc_notify_detail_state_completed);
                tv_state.setTextColor(0xFF1ABC9C);
            }

            time = handle.getHandleTime();
            // A handle time of 0 or less sets no time text, so the row keeps its layout default.
            if (time > 0) {
                tv_time.setText(TimeUtils.formatYearDayTime(new Date(time)));
            }

            // Each handler row has a fixed 42dp height, converted to pixels for this device.
            int height = DimensionUtils.dp2px(42, getApplicationContext());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
            layout_notify_items.addView(view, params);
        }
    }

    /**
     * Rebuilds the discussion rows from mDetail's message list. The current user id and time are
     * read once, so every row is checked against the same values.
     */
    private void loadTalks() {
        if (mDetail == null) return;

        int gender;
        String name, message;
        long time;
        boolean deleteNotShown = true;
        final long millis = System.currentTimeMillis();
        final int userId = Preferences.Auth.getAccessUserId(mCode, getApplicationContext());
        LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
        layout_notify_items.removeAllViews();

        ArrayList<DocNotifyDetailInfo.Message> list = mDetail.getMessageList();
        if (list == null || list.size() <= 0) return;
        for (DocNotifyDetailInfo.Message messageInfo : list) {
            View view = inflater.inflate(R.layout.layout_doc_notify_list_item_message, layout_notify_items, false);
            ImageView iv_head = (ImageView) view.findViewById(R.id.iv_head);
            TextView tv_username = (TextView) view.findViewById(R.id.tv_username);
            TextView tv_time = (TextView) view.findViewById(R.id.tv_time);
            ImageView iv_delete = (ImageView) view.findViewById(R.id.iv_delete);
            TextView tv_message = (TextView) view.findViewById(R.id.tv_message);

            gender = messageInfo.getGender();
            // Gender 1 gets the male avatar; any other value, including an unset one, gets the
            // female avatar.
            if (gender == 1) {
                iv_head.setImageResource(R.drawable.icon_doc_notify_g_male);
            } else {
                iv_head.setImageResource(R.drawable.icon_doc_notify_g_female);
            }

            name = messageInfo.getUserName();
            tv_username.setText(name);

            time = messageInfo.getCreateTime();
            tv_time.setText(TimeUtils.formatYearDayTime(new Date(time)));

            message = messageInfo.getMessage();
            tv_message.setText(message);

            // Only the first matching message in list order gets a delete icon, because deleteNotShown is
            // cleared once one is shown. The message must also be the current user's own and be
            // less than 600000 ms (ten minutes) old, measured against one clock reading taken
            // before the loop. For example, a message created at millis - 599999 qualifies and one
            // at millis - 600000 does not.
            if (deleteNotShown &&
                    messageInfo.getUserId() == userId &&
                    millis - messageInfo.getCreateTime() < 600000) {
                // The message is kept in the icon's tag so the click handler reads its id when
                // tapped. A confirmation dialog runs before deleteMessage, and cancelling does
                // nothing.
                iv_delete.setTag(messageInfo);
                iv_delete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (v.getTag() instanceof DocNotifyDetailInfo.Message) {
                            final long messageId = ((DocNotifyDetailInfo.Message) v.getTag()).getMessageId();
                            MessageDialog dialog = new MessageDialog(DocNotifyDetailActivity.this);
                            dialog.setMessage(R.string.doc_notify_detail_delete_message);
                            dialog.OnItemClickListener(new MessageDialog.OnItemClickListener() {
                                @Override
                                public void onPositive() {
                                    deleteMessage(messageId);
                                }

                                @Override
                                public void onNegative() {
                                }
                            });
                            dialog.show();
                        }
                    }
                });

                deleteNotShown = false;
                iv_delete.setVisibility(View.VISIBLE);
            } else {
                iv_delete.setVisibility(View.GONE);
            }

            // 动态高度
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layout_notify_items.addView(view, params);
        }
    }

    /**
     * True only when all three hold: notify type is 2, the current user is a handler, and the
     * current handle state is 2. With no detail loaded it is false. It picks the button mode, the
     * recipient state label and the bottom bar.
     */
    private boolean isSignature() {
        if (mDetail == null) return false;
        boolean signature = mDetail.getNotifyType() == 2;
        boolean handle = mDetail.isHandler();
        boolean state = mDetail.getCurrentHandleState() == 2;

        return signature && handle && state;
    }

    /**
     * 发送文本
     */
    private void sendMessage() {
        // The trimmed text is sent. A blank field returns before any request, with no message to
        // the user.
        String message = txt_message.getText().toString().trim();
        if (message.length() == 0) return;

        DocNotifyWebService service = Retrofit.create(mCode, DocNotifyWebService.class, getApplicationContext());
        if (service == null) return;

        // The text is wrapped by Retrofit.body and the reply is parsed as ResultToInt. Only a
        // result of -1 counts as success; invalid JSON or any other result shows the failure
        // message.
        service.addNotifyMessage(mNotifyId, Retrofit.body(message)).enqueue(new StringCallback() {
            @Override
            protected void onResponse(String json) {
                if (!Json.check(json)) {
                    onFailure();
                    return;
                }

                int result = Json.fromJson(json, ResultToInt.class).getResult();
                if (result != -1) {
                    onFailure();
                    return;
                }

                Toast.makeText(DocNotifyDetailActivity.this, R.string.doc_notify_toast_success, Toast.LENGTH_SHORT).show();
                // After a successful send it broadcasts the refresh action and reloads.
                // OnDetailListener broadcasts again on that reload, and initView clears the input.
                sendBroadcast(new Intent("com.bradarel.broadcast.action.refresh.doc.notify"));
                load(mNotifyId);    //刷新数据
            }

            @Override
            protected void onFailure() {
                Toast.makeText(DocNotifyDetailActivity.this, R.string.doc_notify_toast_fail, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * 删除 文本
     */
    private void deleteMessage(long messageId) {
        DocNotifyWebService service = Retrofit.create(mCode, DocNotifyWebService.class, getApplicationContext());
        if (service == null) return;

        // The reply is parsed as ResultToObject; only -1 counts as success, and anything else
        // shows the delete-failure message.
        service.deleteNotifyMessage(messageId).enqueue(new StringCallback() {
            @Override
            protected void onResponse(String json) {
                if (!Json.check(json)) {
                    onFailure();
                    return;
                }

                int result = Json.fromJson(json, ResultToObject.class).getResult();
                if (result != -1) {
                    onFailure();
                    return;
                }

                Toast.makeText(DocNotifyDetailActivity.this, R.string.toast_delete_success, Toast.LENGTH_SHORT).show();
                sendBroadcast(new Intent("com.bradarel.broadcast.action.refresh.doc.notify"));

                //当前只有一个,直接置空.
                if (layout_notify_items.getChildCount() == 1) {
                    layout_notify_items.removeAllViews();
                    return;
                }

                // Otherwise the first message with the deleted id is removed from the loaded list.
                // The break right after remove stops the for-each loop before it advances over the
                // changed list, which would throw ConcurrentModificationException.
                ArrayList<DocNotifyDetailInfo.Message> list = mDetail.getMessageList();
                for (DocNotifyDetailInfo.Message message : list) {
                    if (message.getMessageId() == messageId) {
                        list.remove(message);
                        break;
                    }
                }

                // The same list, now without the deleted message, is stored back, and the talk
                // rows are rebuilt locally without a new detail request.
                mDetail.setMessageList(list);
                loadTalks();    //刷新讨论列表
            }

            @Override
            protected void onFailure() {
                Toast.makeText(DocNotifyDetailActivity.this, R.string.toast_delete_fail, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * 签收 完成
     */
    private void complete() {
        DocNotifyWebService service = Retrofit.create(mCode, DocNotifyWebService.class, getApplicationContext());
        if (service == null) return;

        // Disabling the commit button stops repeat taps while the request runs. It is
        // re-enabled on failure, so the user can try signing again.
        tv_notify_signature_commit.setEnabled(false);
        // Only a result of -1 counts as success. On success the button stays disabled and the
        // reload rebuilds the views through initView.
        service.approveDocNotify(mNotifyId).enqueue(new StringCallback() {
            @Override
            protected void onResponse(String json) {
                if (!Json.check(json)) {
                    onFailure();
                    return;
                }

                int result = Json.fromJson(json, ResultToObject.class).getResult();
                if (result != -1) {
                    onFailure();
                    return;
                }

                Toast.makeText(DocNotifyDetailActivity.this, R.string.doc_notify_toast_success, Toast.LENGTH_SHORT).show();
                sendBroadcast(new Intent("com.bradarel.broadcast.action.refresh.doc.notify"));
                load(mNotifyId);    //刷新数据
            }

            @Override
            protected void onFailure() {
                tv_notify_signature_commit.setEnabled(true);
                Toast.makeText(DocNotifyDetailActivity.this, R.string.doc_notify_toast_fail, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Parses the detail reply into DocNotifyDetailBizResult. Only result -1 is accepted, and its
     * data is passed to initView; invalid JSON or another result shows the load-failure message
     * and leaves the views as they were.
     */
    private class OnDetailListener extends StringCallback {

        @Override
        public void onResponse(String json) {
            if (!Json.check(json)) {
                onFailure();
                return;
            }

            DocNotifyDetailBizResult result = Json.fromJson(json, DocNotifyDetailBizResult.class);
            if (result.getResult() != -1) {
                onFailure();
                return;
            }

            initView(result.getData());

            // The refresh broadcast follows every successful load, including the reloads after a
            // send or signature, so those paths send it twice.
            sendBroadcast(new Intent("com.bradarel.broadcast.action.refresh.doc.notify"));
        }

        @Override
        protected void onFailure() {
            Toast.makeText(DocNotifyDetailActivity.this, R.string.doc_notify_toast_fail_load, Toast.LENGTH_SHORT).show();
        }
    }
}
