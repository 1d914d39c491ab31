package com.bradarel.activity.im;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bradarel.Constant;
import com.bradarel.R;
import com.bradarel.activity.AppCompatActivity;
import com.bradarel.activity.utils.IMUtils;
import com.bradarel.app.Cache;
import com.bradarel.app.Preferences;
import com.bradarel.core.http.Json;
import com.bradarel.core.http.URL;
import com.bradarel.core.http.api.IMWebService;
import com.bradarel.core.http.retrofit.Retrofit;
import com.bradarel.core.http.retrofit.StringCallback;
import com.bradarel.core.services.service.IMService;
import com.bradarel.model.folder.FileInfo;
import com.bradarel.model.im.GroupInfo;
import com.bradarel.model.im.MessageInfo;
import com.bradarel.model.im.UserInfo;
import com.bradarel.utils.FileUtils;
import com.bradarel.utils.OpenDoc;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The chat screen of one conversation, a user or a group (extras data_name, data_target,
 * data_group). It loads the history from the IM web service, sends through IMService and follows
 * the service's broadcasts (push, ack, fail, recall, pending messages).
 */
public class ChatActivity extends AppCompatActivity implements View.OnClickListener,
        ChatAdapter.OnMessageListener {

    public static final String DATA_NAME = "data_name";
    public static final String DATA_TARGET = "data_target";
    public static final String DATA_GROUP = "data_group";

    private static final int REQUEST_IMAGE = 1;
    private static final int REQUEST_FILE = 2;
    private static final int REQUEST_DOCUMENT = 3;
    private static final int PAGE_SIZE = 20;

    private String mName;
    private long mTarget;
    private boolean mGroup;
    private boolean mResumed;

    private RecyclerView mRecyclerView;
    private EditText txt_content;
    private TextView tv_empty;
    private ChatAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_im_chat);

        Intent intent = getIntent();
        mName = intent.getStringExtra(DATA_NAME);
        mTarget = intent.getLongExtra(DATA_TARGET, 0L);
        mGroup = intent.getBooleanExtra(DATA_GROUP, false);

        TextView tv_title = findViewById(R.id.tv_title);
        tv_title.setText(mName);
        findViewById(R.id.iv_back).setOnClickListener(this);
        View iv_menu = findViewById(R.id.iv_menu);
        iv_menu.setOnClickListener(this);
        iv_menu.setVisibility(mGroup ? View.VISIBLE : View.GONE);
        findViewById(R.id.tv_send).setOnClickListener(this);
        findViewById(R.id.iv_image).setOnClickListener(this);
        findViewById(R.id.iv_file).setOnClickListener(this);
        findViewById(R.id.iv_link).setOnClickListener(this);
        txt_content = findViewById(R.id.txt_content);
        tv_empty = findViewById(R.id.tv_empty);
        tv_empty.setVisibility(View.GONE);

        mAdapter = new ChatAdapter(this);
        mAdapter.setOnMessageListener(this);
        mRecyclerView = findViewById(R.id.list);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.setAdapter(mAdapter);

        initializeUsers();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mResumed = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        mResumed = false;
    }

    /**
     * IMService asks this to skip the notification of a message the open chat shows already.
     */
    public boolean isForeground(String push, long id) {
        return mResumed && (mGroup ? "GROUP" : "USER").equals(push) && id == mTarget;
    }

    @Override
    protected ReceiveInfo onReceiveInfo() {
        return ReceiveInfo.get(new String[]{
                IMService.action_broadcast_push_message,
                IMService.action_broadcast_ack_message,
                IMService.action_broadcast_fail_message,
                IMService.action_broadcast_recall_message,
                IMService.action_broadcast_request_message});
    }

    @Override
    protected void onReceive(Intent intent, String action) {
        String data = intent.getStringExtra(IMService.data_json);
        if (data == null) return;
        if (IMService.action_broadcast_push_message.equals(action)) {
            MessageInfo message = Json.fromJson(data, MessageInfo.class);
            if (isThisChat(message)) {
                mAdapter.push(message);
                markRead(message);
                scrollToLast();
            }
        } else if (IMService.action_broadcast_ack_message.equals(action)) {
            MessageInfo message = Json.fromJson(data, MessageInfo.class);
            if (isThisChat(message)) mAdapter.ack(message);
        } else if (IMService.action_broadcast_fail_message.equals(action)) {
            mAdapter.fail(data);
        } else if (IMService.action_broadcast_recall_message.equals(action)) {
            mAdapter.recall(data);
        } else if (IMService.action_broadcast_request_message.equals(action)) {
            // Messages still waiting in the service for this chat are shown as not sent yet.
            ArrayList<MessageInfo> list = Json.fromJson(data, new TypeToken<ArrayList<MessageInfo>>() {
            }.getType());
            for (MessageInfo message : list) {
                mAdapter.send(message);
            }
            scrollToLast();
        }
    }

    private boolean isThisChat(MessageInfo message) {
        if (message == null || message.data == null) return false;
        if (mGroup) {
            return "GROUP".equals(message.push) && message.to == mTarget;
        }
        if (!"USER".equals(message.push)) return false;
        long owner = mAdapter.getUserId();
        return (message.from == mTarget && message.to == owner)
                || (message.from == owner && message.to == mTarget);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.iv_back) {
            finish();
        } else if (id == R.id.iv_menu) {
            Intent intent = new Intent(this, GroupActivity.class);
            intent.putExtra(GroupActivity.DATA_GROUP_ID, mTarget);
            intent.putExtra(GroupActivity.DATA_GROUP_NAME, mName);
            startActivity(intent);
        } else if (id == R.id.tv_send) {
            sendText();
        } else if (id == R.id.iv_image) {
            pick("image/*", REQUEST_IMAGE);
        } else if (id == R.id.iv_file) {
            pick("*/*", REQUEST_FILE);
        } else if (id == R.id.iv_link) {
            // The documents part's picker (activity.browser.DocBrowserActivity), operate 1 = send.
            Intent intent = new Intent().setClassName(this, "com.bradarel.activity.browser.DocBrowserActivity");
            intent.putExtra("data_operate", 1);
            intent.putExtra("data_code", Preferences.Connect.code(this));
            startActivityForResult(intent, REQUEST_DOCUMENT);
        }
    }

    private void pick(String type, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType(type);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(intent, requestCode);
    }

    private void sendText() {
        String value = txt_content.getText().toString();
        if (value.trim().isEmpty()) {
            Toast.makeText(this, R.string.im_chat_send_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        MessageInfo message = MessageInfo.newTextMessage(value, mGroup, mAdapter.getUserId(), mTarget);
        txt_content.setText(null);
        send(message, null);
    }

    private void send(MessageInfo message, String path) {
        mAdapter.send(message);
        tv_empty.setVisibility(View.GONE);
        scrollToLast();
        if (path == null) {
            IMService.send(this, message);
        } else {
            IMService.send(this, message, path);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK || data == null) return;
        if (requestCode == REQUEST_DOCUMENT) {
            sendDocuments(data.getStringExtra("data_list"));
            return;
        }
        if (data.getData() == null) return;
        Uri uri = data.getData();
        String name = displayName(uri);
        MessageInfo message;
        File file;
        if (requestCode == REQUEST_IMAGE) {
            message = MessageInfo.newImageMessage(name, 0, 0, 0, mGroup, mAdapter.getUserId(), mTarget);
        } else if (requestCode == REQUEST_FILE) {
            message = MessageInfo.newFileMessage(name, 0, mGroup, mAdapter.getUserId(), mTarget);
        } else {
            return;
        }
        // The picked content is copied under the message uuid; IMService renames it to the
        // message id once the server acknowledges it, so the chat shows it without a download.
        file = new File(Cache.getImDownloadFilePath(this, message.id));
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            if (in == null || !FileUtils.transferTo(in, file)) {
                Toast.makeText(this, R.string.im_chat_send_file_fail, Toast.LENGTH_SHORT).show();
                return;
            }
        } catch (Exception e) {
            Toast.makeText(this, R.string.im_chat_send_file_fail, Toast.LENGTH_SHORT).show();
            return;
        }
        if (requestCode == REQUEST_IMAGE) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getPath(), options);
            message = MessageInfo.newImageMessage(name, file.length(), options.outWidth, options.outHeight,
                    mGroup, mAdapter.getUserId(), mTarget);
            File renamed = new File(Cache.getImDownloadFilePath(this, message.id));
            if (!file.renameTo(renamed)) return;
            file = renamed;
        } else {
            MessageInfo.FileData fileData = MessageInfo.newFileData(message.data.data);
            fileData.size = file.length();
            message.data.data = fileData;
        }
        send(message, file.getPath());
    }

    /**
     * Cites documents of the cloud: each picked file or folder goes as a link message.
     */
    private void sendDocuments(String json) {
        if (!Json.check(json)) return;
        ArrayList<FileInfo> list = Json.fromJson(json, new TypeToken<ArrayList<FileInfo>>() {
        }.getType());
        for (FileInfo info : list) {
            boolean folder = info.fType == Constant.Doc.DOC_TYPE_FOLDER;
            MessageInfo message = MessageInfo.newLinkMessage(info.fId, info.serverId, info.parentFolderId,
                    folder, info.fName, info.lastOperatorDate, info.version, String.valueOf(info.fType),
                    mGroup, mAdapter.getUserId(), mTarget);
            send(message, null);
        }
    }

    private String displayName(Uri uri) {
        try (Cursor cursor = getContentResolver().query(uri, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (index >= 0 && !TextUtils.isEmpty(cursor.getString(index))) {
                    return cursor.getString(index);
                }
            }
        } catch (Exception ignored) {
            // no provider columns: fall back to the last path segment
        }
        String segment = uri.getLastPathSegment();
        return segment == null ? "file" : segment;
    }

    /**
     * The adapter needs the people of the chat before it can show messages: the other user, or
     * the members of the group.
     */
    private void initializeUsers() {
        HashMap<String, String> map = IMUtils.getTokenMap(this);
        if (map.isEmpty() || IMUtils.getOwnerUserInfo(this) == null) {
            tv_empty.setVisibility(View.VISIBLE);
            return;
        }
        IMWebService service = Retrofit.get(URL.getImWebUrl(this)).create(IMWebService.class);
        if (mGroup) {
            service.getGroupMembers(map, mTarget).enqueue(new StringCallback() {
                @Override
                protected void onResponse(String response) {
                    if (Json.isNotJson(response)) {
                        onFailure();
                        return;
                    }
                    ArrayList<GroupInfo.Members> members = Json.fromJson(response,
                            new TypeToken<ArrayList<GroupInfo.Members>>() {
                            }.getType());
                    ArrayList<UserInfo> users = new ArrayList<>();
                    for (GroupInfo.Members member : members) {
                        UserInfo user = new UserInfo();
                        user.id = member.id;
                        user.name = member.name;
                        user.gender = member.gender;
                        users.add(user);
                    }
                    initializeMessages(users);
                }

                @Override
                protected void onFailure() {
                    tv_empty.setVisibility(View.VISIBLE);
                }
            });
        } else {
            service.getUserInfo(map, mTarget).enqueue(new StringCallback() {
                @Override
                protected void onResponse(String response) {
                    if (Json.isNotJson(response)) {
                        onFailure();
                        return;
                    }
                    ArrayList<UserInfo> users = new ArrayList<>();
                    users.add(Json.fromJson(response, UserInfo.class));
                    initializeMessages(users);
                }

                @Override
                protected void onFailure() {
                    tv_empty.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    private void initializeMessages(ArrayList<UserInfo> users) {
        mAdapter.initialize(users);
        String token = Preferences.Auth.getImToken(this);
        IMWebService service = Retrofit.get(URL.getImWebUrl(this)).create(IMWebService.class);
        StringCallback callback = new StringCallback() {
            @Override
            protected void onResponse(String response) {
                if (Json.isNotJson(response)) {
                    onFailure();
                    return;
                }
                ArrayList<MessageInfo> list = Json.fromJson(response,
                        new TypeToken<ArrayList<MessageInfo>>() {
                        }.getType());
                mAdapter.setResult(mAdapter.make(list));
                tv_empty.setVisibility(mAdapter.isEmpty() ? View.VISIBLE : View.GONE);
                scrollToLast();
                ArrayList<String> unread = new ArrayList<>();
                for (MessageInfo message : list) {
                    if (message.from != mAdapter.getUserId() && !message.recall) unread.add(message.id);
                }
                Preferences.Basic.removeAndGetImUnreadList(mGroup ? "GROUP" : "USER", mTarget,
                        ChatActivity.this);
                if (!unread.isEmpty()) IMService.unread(ChatActivity.this, unread);
                // Messages the service still holds for this chat come back as a broadcast.
                IMService.request(ChatActivity.this, mGroup, mTarget);
            }

            @Override
            protected void onFailure() {
                tv_empty.setVisibility(mAdapter.isEmpty() ? View.VISIBLE : View.GONE);
            }
        };
        if (mGroup) {
            service.getGroupMessages(token, mTarget, mTarget, "before", PAGE_SIZE, null).enqueue(callback);
        } else {
            service.getUserMessages(token, mTarget, "before", PAGE_SIZE, null).enqueue(callback);
        }
    }

    private void markRead(MessageInfo message) {
        if (message.from == mAdapter.getUserId()) return;
        Preferences.Basic.removeAndGetImUnreadList(mGroup ? "GROUP" : "USER", mTarget, this);
        IMService.unread(this, message.id);
    }

    private void scrollToLast() {
        if (!mAdapter.isEmpty()) mRecyclerView.scrollToPosition(mAdapter.getLastPosition());
    }

    @Override
    public void onClick(View view, int pos) {
        ChatAdapter.Item item = mAdapter.getItem(pos);
        if (item.message == null || item.message.data == null) return;
        MessageInfo message = item.message;
        if ("img".equalsIgnoreCase(message.data.type)) {
            Intent intent = new Intent(this, ImageActivity.class);
            intent.putExtra(ImageActivity.DATA_PATH, String.valueOf(item.content));
            intent.putStringArrayListExtra(ImageActivity.DATA_LIST, mAdapter.getImageList());
            startActivity(intent);
        } else if ("file".equalsIgnoreCase(message.data.type)) {
            onOpenClick(view, pos);
        }
    }

    /**
     * Long press: forward, recall (own messages), and who has read it (own messages).
     */
    @Override
    public void onLongClick(View view, int pos) {
        ChatAdapter.Item item = mAdapter.getItem(pos);
        if (item.message == null) return;
        final MessageInfo message = item.message;
        final boolean own = mAdapter.isOwnMessage(item);
        ArrayList<String> labels = new ArrayList<>();
        labels.add(getString(R.string.im_chat_menu_forward));
        if (own) {
            labels.add(getString(R.string.im_chat_menu_recall));
            labels.add(getString(R.string.im_chat_menu_read));
        }
        new AlertDialog.Builder(this)
                .setItems(labels.toArray(new String[0]), (dialog, which) -> {
                    if (which == 0) forward(message);
                    if (which == 1) recall(message);
                    if (which == 2) showReadList(message);
                })
                .show();
    }

    private void forward(MessageInfo message) {
        Intent intent = new Intent(this, ForwardActivity.class);
        intent.putExtra(ForwardActivity.data_source_id, mTarget);
        intent.putExtra(ForwardActivity.data_source_group, mGroup);
        intent.putExtra(ForwardActivity.data_message, Json.toJson(message));
        startActivity(intent);
    }

    private void recall(MessageInfo message) {
        String token = Preferences.Auth.getImToken(this);
        Retrofit.get(URL.getImWebUrl(this)).create(IMWebService.class)
                .recall(token, message.id).enqueue(new StringCallback() {
                    @Override
                    protected void onResponse(String response) {
                        mAdapter.recall(message.id);
                    }

                    @Override
                    protected void onFailure() {
                        Toast.makeText(ChatActivity.this, R.string.im_chat_recall_fail, Toast.LENGTH_SHORT).show();
                    }
                });
    }

    private void showReadList(MessageInfo message) {
        Intent intent = new Intent(this, MessageReadActivity.class);
        intent.putExtra(MessageReadActivity.DATA_MESSAGE_ID, message.id);
        intent.putExtra(MessageReadActivity.DATA_USER_LIST, Json.toJson(mAdapter.getUserList()));
        startActivity(intent);
    }

    @Override
    public void onOpenClick(View view, int pos) {
        MessageInfo message = mAdapter.getItem(pos).message;
        if (message == null || message.data == null) return;
        if ("link".equalsIgnoreCase(message.data.type)) {
            // A cited document opens as the documents part opens it: a folder with its rows, a
            // file in the preview or the document opener. Its link id is "fileId|serverId".
            MessageInfo.LinkData link = MessageInfo.newLinkData(message.data.data);
            long id = Long.parseLong(link.id.split("\\|")[0]);
            if (link.isFolder) {
                OpenDoc.openFolder(id, Preferences.Connect.code(this), this);
            } else {
                OpenDoc.open(id, Preferences.Connect.code(this), this);
            }
            return;
        }
        Intent intent = new Intent(this, FileActivity.class);
        intent.putExtra(FileActivity.DATA_CODE, mAdapter.getCode());
        intent.putExtra(FileActivity.DATA_FILE_ID, message.data.fileId);
        intent.putExtra(FileActivity.DATA_MESSAGE_ID, message.id);
        intent.putExtra(FileActivity.DATA_FILE_NAME, message.data.value);
        intent.putExtra(FileActivity.DATA_FILE_SIZE, MessageInfo.newFileData(message.data.data).size);
        intent.putExtra(FileActivity.DATA_SOURCE_GROUP, mGroup);
        startActivity(intent);
    }

    @Override
    public void onOpenParentClick(View view, int pos) {
        MessageInfo message = mAdapter.getItem(pos).message;
        if (message == null || message.data == null) return;
        MessageInfo.LinkData link = MessageInfo.newLinkData(message.data.data);
        OpenDoc.openParentFolder(Long.parseLong(link.id.split("\\|")[0]), link.isFolder ? Constant.Doc.DOC_TYPE_FOLDER : Constant.Doc.DOC_TYPE_FILE, Preferences.Connect.code(this), this);
    }
}
