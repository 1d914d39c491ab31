/*
 * Runs one conversation screen. It reads the server code, conversation id, title, workshop flag
 * and other user's id from the intent, shows up to 20 messages from the local database, then
 * fetches the newest page from the server and merges in locally saved unsent messages by send
 * time. Outgoing text, images, videos, local files and cited cloud files get a non-positive random
 * id and state 3, are shown and stored locally, and are then confirmed (state 4) or marked failed
 * (state -1) by Retrofit callbacks, with file bodies uploaded through MsgService, whose broadcasts
 * report progress, completion and errors back here. create() sets the fields every other path
 * uses, and onNewIntent calls it again to switch conversations after saving the current draft.
 */
package com.bradarel.activity.message;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bradarel.Constant;
import com.bradarel.R;
import com.bradarel.activity.adapter.ChatAdapter;
import com.bradarel.activity.base.ClouDocActivity;
import com.bradarel.activity.browser.DocBrowserActivity;
import com.bradarel.activity.browser.FilesBrowserActivity;
import com.bradarel.activity.browser.ImageBrowserActivity;
import com.bradarel.activity.files.PreviewDocActivity;
import com.bradarel.activity.files.VideoActivity;
import com.bradarel.activity.message.forward.ChatForwardActivity;
import com.bradarel.activity.utils.CustomNames;
import com.bradarel.activity.utils.InputMethod;
import com.bradarel.activity.MenuViewListenerImpl;
import com.bradarel.activity.utils.UIHelper;
import com.bradarel.dao.SQLiteHelper;
import com.bradarel.dao.TalkMessageBizDao;
import com.bradarel.log.Cache;
import com.bradarel.log.Log;
import com.bradarel.model.LoginBiz;
import com.bradarel.model.ResultToInt;
import com.bradarel.model.TalkBizParticipantList;
import com.bradarel.model.TalkMessageBizList;
import com.bradarel.model.TalkMessageBizReadList;
import com.bradarel.model.TalkMessageSend;
import com.bradarel.model.biz.BaseBizExInfo;
import com.bradarel.model.biz.TalkMessageBizInfo;
import com.bradarel.model.biz.TalkMessageBizReadInfo;
import com.bradarel.preferences.AuthorizationConfig;
import com.bradarel.preferences.Servers;
import com.bradarel.retrofit.Retrofit;
import com.bradarel.retrofit.StringCallback;
import com.bradarel.service.MsgService;
import com.bradarel.utils.DialogManager;
import com.bradarel.utils.DimensionUtils;
import com.bradarel.utils.FileUtils;
import com.bradarel.utils.OpenDoc;
import com.bradarel.utils.PermissionUtils;
import com.bradarel.utils.TalkUtils;
import com.bradarel.utils.TimeUtils;
import com.bradarel.webservice.ConnectInfo;
import com.bradarel.webservice.Json;
import com.bradarel.webservice.ServerInfo;
import com.bradarel.webservice.api.TalkService;
import com.bradarel.widget.ChatDetailWindow;
import com.bradarel.widget.ChatMessageDialog;
import com.bradarel.widget.ChatReadDialog;
import com.bradarel.widget.ClouDocEditText;
import com.bradarel.widget.FaceRecyclerView;
import com.bradarel.widget.InputDialog;
import com.bradarel.widget.MessageDialog;
import com.bradarel.widget.NoSnapItemAnimator;
import com.bradarel.widget.RefreshLayout;
import com.bradarel.widget.StorageImageView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.UUID;

public class ChatActivity extends ClouDocActivity implements View.OnClickListener,
        RefreshLayout.OnRefreshListener, FaceRecyclerView.OnItemClickListener, ChatAdapter.OnClickListener {
    static final String TAG = "com.bradarel.activity.message.ChatActivity";
    /**
     * Request codes passed to startActivityForResult in onClick and matched in onActivityResult;
     * the image, doc and file pickers are accepted on any positive result code, the camera only on
     * RESULT_OK.
     */
    static final int REQUEST_IMAGE = 1;
    static final int REQUEST_CAMERA = 2;
    static final int REQUEST_DOC = 3;
    static final int REQUEST_FILE = 4;

    private RelativeLayout layout_back;// 返回
    private TextView tv_title;// 标题
    private ImageView iv_menu;// 主菜单
    private RefreshLayout mRefresh;// 刷新
    private RecyclerView mRecyclerView;// 消息列表
    private ImageView iv_face;// 表情
    private ClouDocEditText txt_input;// 输入
    private ImageView iv_tool;// 增加
    private TextView tv_send;// 发送
    private LinearLayout layout_chat_tool;// 工具
    private TextView tv_image;// 图片
    private TextView tv_camera;// 拍照
    private TextView tv_doc;// 文档
    private TextView tv_file;// 文件
    private FaceRecyclerView faceView;// 表情
    /**
     * Used to build every TalkService and to filter incoming broadcasts through mCode.equals, so
     * create() must have set it before any broadcast is handled.
     */
    private String mCode;// 服务代码
    private TalkMessageBizDao mDao; // 数据库
    /**
     * Key for drafts, cached upload paths, database rows and broadcast filtering; it is 0 when the
     * intent carries no data_talkId extra.
     */
    private long mTalkId;// 讨论组
    private String mTalkName;// 讨论组名称
    private boolean isWorkShop;// 是工作坊
    /**
     * In workshop mode this is compared with the signed-in user id to decide owner rights in the
     * popup menu; otherwise it is the user whose detail page the menu button opens.
     */
    private int mUserId;// 对方用户
    /**
     * Kept between launching the camera and onActivityResult, because the captured image is
     * written to this file rather than returned in the result intent.
     */
    private File mCameraFile;// 拍照文件
    private ChatAdapter mAdapter;// 消息适配器
    private LinearLayoutManager mLayoutManager;// 消息布局管理
    /**
     * Holds the open workshop popup so a second tap on the menu button dismisses it and clears the
     * reference instead of opening another one.
     */
    private ChatDetailWindow mPopupWindow;// 讨论组菜单

    /**
     * 输入框焦点监听
     */
    final View.OnFocusChangeListener inputFocusChange = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // When the text field gains focus, the emoji and tool panels are hidden so the soft
            // keyboard does not appear together with either panel.
            if (hasFocus && v.getId() == R.id.txt_input) {
                layout_chat_tool.setVisibility(View.GONE);
                faceView.setVisibility(View.GONE);
            }
        }
    };

    /**
     * 输入框正在输入监听
     */
    final TextWatcher inputWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Reads the whole field rather than the changed range: an empty field shows the tool
            // button, and any text replaces it with the send button, so only one of the two is
            // ever visible.
            Editable editable = txt_input.getText();
            if (editable == null || editable.length() == 0) {
                iv_tool.setVisibility(View.VISIBLE);
                tv_send.setVisibility(View.GONE);
            } else {
                iv_tool.setVisibility(View.GONE);
                tv_send.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {
        }
    };

    final ClouDocEditText.OnContextMenuListener mEditTextContextMenuListener = new ClouDocEditText.OnContextMenuListener() {
        @Override
        public boolean onPaste() {
            // Pastes the clipboard text items: the first replaces the current selection and each
            // further item is appended on a new line. A null editable, clipboard service or clip
            // returns false; otherwise true, even when no item carries text.
            Editable editable = txt_input.getText();
            if (editable == null) {
                return false;
            }
            // Without focus the range covers the whole text, so a paste into "hello" replaces all
            // five characters; with focus only the selected range is replaced.
            int max = editable.length();
            int min = 0;
            if (txt_input.isFocused()) {
                int selStart = txt_input.getSelectionStart();
                int selEnd = txt_input.getSelectionEnd();
                // Taking min and max handles a selection dragged backwards (start after end), and
                // clamping at 0 covers a selection index of -1; e.g. start 4 and end 2 in "hello"
                // give min 2 and max 4.
                min = Math.max(0, Math.min(selStart, selEnd));
                max = Math.max(0, Math.max(selStart, selEnd));
            }
            ClipboardManager manager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            if (manager == null) {
                return false;
            }
            ClipData clipData = manager.getPrimaryClip();
            if (clipData == null) {
                return false;
            }

            CharSequence paste = null;
            int editCursor = 0;
            for (int i = 0; i < clipData.getItemCount(); i++) {
                ClipData.Item item = clipData.getItemAt(i);

                CharSequence text = item.getText();
                if (text == null) {
                    continue;
                }
                if (paste == null) {
                    // The cursor is first placed at the end of the target range, then the range is
                    // replaced with the text turned into tags by TalkUtils.makeTag, e.g. min 2,
                    // max 4 on "hello" keeps "he" and "o" around the pasted tag.
                    Selection.setSelection(editable, max);
                    editable.replace(min, max, TalkUtils.makeTag(text, getApplicationContext()));
                    editCursor = min + text.length();
                    paste = text;
                } else {
                    // Later items go after the current selection end, separated from the previous
                    // item by a newline, and editCursor moves past each one.
                    editable.insert(txt_input.getSelectionEnd(), "\n");
                    editable.insert(txt_input.getSelectionEnd(), TalkUtils.makeTag(text, getApplicationContext()));
                    editCursor = txt_input.getSelectionEnd() + text.length();
                }
            }
            // Setting the edited text back on the field and then moving the cursor to editCursor
            // leaves the cursor after the last pasted item; if no item had text the cursor goes to
            // position 0.
            txt_input.setText(editable);
            txt_input.setSelection(editCursor);
            return true;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        layout_back = findViewById(R.id.layout_back);
        tv_title = findViewById(R.id.tv_title);
        iv_menu = findViewById(R.id.iv_menu);
        mRefresh = findViewById(R.id.refresh);
        mRecyclerView = findViewById(R.id.list);
        txt_input = findViewById(R.id.txt_input);
        iv_face = findViewById(R.id.iv_face);
        iv_tool = findViewById(R.id.iv_tool);
        tv_send = findViewById(R.id.tv_send);
        layout_chat_tool = findViewById(R.id.layout_chat_tool);
        tv_image = findViewById(R.id.tv_image);
        tv_camera = findViewById(R.id.tv_camera);
        tv_doc = findViewById(R.id.tv_doc);
        tv_file = findViewById(R.id.tv_file);
        faceView = findViewById(R.id.faceView);

        // The DAO is fetched before create(), because create() starts InitTask, which reads the
        // database on a worker thread.
        SQLiteHelper instance = SQLiteHelper.instance(getApplicationContext());
        mDao = instance.getTalkMessageBizDao();
        create(getIntent());
        Log.v(TAG, "onCreate()");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // 缓存草稿
        Editable editable = txt_input.getText();
        if (editable != null && editable.length() > 0) {
            String text = String.valueOf(editable);
            Cache.draft(getApplicationContext(), mTalkId, text);
        } else {
            Cache.removeDraft(getApplicationContext(), mTalkId);
        }
        create(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // 缓存草稿
        Editable editable = txt_input.getText();
        if (editable != null && editable.length() > 0) {
            String text = String.valueOf(editable);
            Cache.draft(getApplicationContext(), mTalkId, text);
        } else {
            Cache.removeDraft(getApplicationContext(), mTalkId);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 清理Glide缓存
        Glide.get(this).clearMemory();
        Log.v(TAG, "onDestroy()");
    }

    private void create(Intent data) {
        // Missing extras fall back to 0 for the ids and false for the workshop flag; the code and
        // title come back as null when absent.
        mCode = data.getStringExtra("data_code");
        mTalkId = data.getLongExtra("data_talkId", 0);
        mTalkName = data.getStringExtra("data_talkName");
        isWorkShop = data.getBooleanExtra("data_workshop", false);
        mUserId = data.getIntExtra("data_userId", 0);
        // 返回
        layout_back.setOnClickListener(this);
        // 主菜单
        iv_menu.setOnClickListener(this);
        // 刷新
        mRefresh.setOnRefreshListener(this);
        // Pull-to-refresh is re-enabled on every create(), because OnBeForeListener turns it off
        // once the server returns an empty page.
        mRefresh.setEnabled(true);
        // 文本输入
        txt_input.setOnClickListener(this);
        // 文本输入焦点改变
        txt_input.setOnFocusChangeListener(inputFocusChange);
        // 文本输入改变
        txt_input.addTextChangedListener(inputWatcher);
        // 文本输入右键菜单
        txt_input.setOnContextMenuListener(mEditTextContextMenuListener);
        // 表情
        iv_face.setOnClickListener(this);
        // 增加
        iv_tool.setOnClickListener(this);
        // 发送
        tv_send.setOnClickListener(this);
        // 图片
        tv_image.setOnClickListener(this);
        // 拍照
        tv_camera.setOnClickListener(this);
        // 文档
        tv_doc.setOnClickListener(this);
        // 文件
        tv_file.setOnClickListener(this);
        // 表情
        faceView.setOnItemClickListener(this);
        // 刷新图标
        mRefresh.view(RefreshLayout.RefreshView.view.image);
        // 讨论组名称
        tv_title.setText(mTalkName);
        // 右菜单
        if (isWorkShop) {
            // Workshop conversations get the menu icon that opens the popup window; other
            // conversations get the icon that opens the other user's detail page.
            iv_menu.setImageResource(R.drawable.icon_title_menu);
        } else {
            iv_menu.setImageResource(R.drawable.icon_chat_menu);
        }
        // Panels and buttons are reset to their empty-input state, which matters when onNewIntent
        // reuses this screen for another conversation.
        layout_chat_tool.setVisibility(View.GONE);
        faceView.setVisibility(View.GONE);
        iv_tool.setVisibility(View.VISIBLE);
        tv_send.setVisibility(View.GONE);
        // 草稿
        String draft = Cache.draft(getApplicationContext(), mTalkId);
        if (draft != null) {
            // A stored draft is converted back through TalkUtils.makeTag so emoji tags display
            // again, and the cursor goes to the end of the restored text.
            txt_input.setText(TalkUtils.makeTag(draft, getApplicationContext()));
            txt_input.setSelection(txt_input.length());
        } else {
            txt_input.setText(null);
        }
        // 消息列表
        mAdapter = new ChatAdapter(this, mCode, mTalkId, isWorkShop);
        mAdapter.setOnClickListener(this);
        mLayoutManager = new LinearLayoutManager(getApplicationContext());
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setItemAnimator(new NoSnapItemAnimator());
        // 延迟获取焦点
        txt_input.postDelayed(new Runnable() {
            @Override
            public void run() {
                txt_input.setFocusable(true);
                txt_input.setFocusableInTouchMode(true);
                txt_input.requestFocus();
            }
        }, 200);
        // Loading starts only after the adapter and layout manager exist, because init()'s tasks
        // fill them on completion.
        init();
    }

    /**
     * 讨论组id
     */
    public long talkId() {
        // Public accessor for the current conversation id; the value changes whenever create()
        // runs for a new intent.
        return mTalkId;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.layout_back) {
            // Back mirrors onKeyDown: an open emoji or tool panel is closed first, and the screen
            // finishes only when neither is visible.
            if (layout_chat_tool.getVisibility() == View.VISIBLE
                    || faceView.getVisibility() == View.VISIBLE) {
                layout_chat_tool.setVisibility(View.GONE);
                faceView.setVisibility(View.GONE);
            } else {
                finish();
            }
        } else if (id == R.id.iv_menu) {
            if (isWorkShop) {
                if (mPopupWindow != null && mPopupWindow.isShowing()) {
                    mPopupWindow.dismiss();
                    mPopupWindow = null;
                } else {
                    // The popup gets owner rights only when the stored user id equals the
                    // signed-in user's id from AuthorizationConfig.
                    boolean isOwner = mUserId == AuthorizationConfig.userId(getApplicationContext());
                    mPopupWindow = DialogManager.showChatDetailWindow(iv_menu, ChatActivity.this, isOwner, new ChatDetailWindow.OnItemClickListener() {
                        @Override
                        public void onItemClick(ChatDetailWindow.Type type) {
                            if (type == ChatDetailWindow.Type.files) {
                                Intent intent = new Intent(getApplicationContext(), ChatDetailFilesActivity.class);
                                intent.putExtra("code", mCode);
                                intent.putExtra("talkId", mTalkId);
                                startActivity(intent);
                            } else if (type == ChatDetailWindow.Type.users) {
                                Intent intent = new Intent(getApplicationContext(), ChatDetailUsersActivity.class);
                                intent.putExtra("code", mCode);
                                intent.putExtra("talkId", mTalkId);
                                startActivity(intent);
                            } else if (type == ChatDetailWindow.Type.rename) {
                                InputDialog dialog = new InputDialog(ChatActivity.this);
                                // The rename dialog limits input to 20 characters and shows the
                                // current title as the hint; the new name is sent to the server.
                                dialog.title(getString(R.string.workshop_create, CustomNames.workshop(getApplicationContext())));
                                dialog.maxLength(20);
                                dialog.hint(mTalkName);
                                dialog.onInputListener(new InputDialog.OnInputListener() {
                                    @Override
                                    public void onInput(Dialog dialog, CharSequence hint, CharSequence text) {
                                        TalkService service = Retrofit.create(mCode, TalkService.class, getApplicationContext());
                                        if (service == null) {
                                            return;
                                        }
                                        final String name = String.valueOf(text);
                                        service.changeWorkshopName(mTalkId, name).enqueue(new StringCallback() {
                                            @Override
                                            protected void onResponse(String response) {
                                                // Throughout this file a result of -1 means the
                                                // server accepted the request; the title is updated
                                                // and a workshop refresh broadcast sent only then.
                                                if (Json.toInt(response) == -1) {
                                                    // 刷新名称
                                                    tv_title.setText(name);
                                                    sendBroadcast(new Intent("com.bradarel.broadcast.action.refresh.workshop"));
                                                }
                                            }

                                            @Override
                                            protected void onFailure() {
                                            }
                                        });
                                        // The dialog closes as soon as the request is queued; a
                                        // failed rename leaves the title unchanged and shows
                                        // nothing.
                                        dialog.dismiss();
                                    }
                                });
                                dialog.show();
                            } else if (type == ChatDetailWindow.Type.delete) {
                                MessageDialog dialog = new MessageDialog(ChatActivity.this);
                                dialog.setMessage(R.string.chat_detail_delete_message);
                                dialog.OnItemClickListener(new MessageDialog.OnItemClickListener() {
                                    @Override
                                    public void onPositive() {
                                        TalkService service = Retrofit.create(mCode, TalkService.class, getApplicationContext());
                                        if (service == null) {
                                            return;
                                        }
                                        service.delWorkshop(mTalkId).enqueue(new StringCallback() {
                                            @Override
                                            protected void onResponse(String response) {
                                                // Only on a -1 result does the screen close and
                                                // broadcast the workshop refresh; a rejected or
                                                // failed delete leaves the screen open with no
                                                // message.
                                                if (Json.toInt(response) == -1) {
                                                    // 关闭当前界面
                                                    finish();
                                                    // 发送刷新消息
                                                    sendBroadcast(new Intent("com.bradarel.broadcast.action.refresh.workshop"));
                                                }
                                            }

                                            @Override
                                            protected void onFailure() {
                                            }
                                        });
                                    }

                                    @Override
                                    public void onNegative() {
                                    }
                                });
                                dialog.show();
                            }
                        }
                    });
                }
            } else {
                // Outside workshops the menu opens the other user's detail page; without server
                // info for mCode the tap does nothing.
                ServerInfo info = Servers.getServer(mCode, getApplicationContext());
                if (info == null) {
                    return;
                }
                Intent intent = new Intent(getApplicationContext(), UserDetailActivity.class);
                intent.putExtra("data_id", mUserId);
                intent.putExtra("data_server_id", info.getServerId());
                intent.putExtra("data_name", mTalkName);
                intent.putExtra("data_send", false);
                startActivity(intent);
            }
        } else if (id == R.id.txt_input) {
            faceView.setVisibility(View.GONE);
            layout_chat_tool.setVisibility(View.GONE);
            // The scroll to the last message is delayed 200 ms so it runs after the soft keyboard
            // has resized the list.
            mRecyclerView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mLayoutManager.scrollToPosition(mAdapter.lastPosition());
                }
            }, 200);
        } else if (id == R.id.iv_face) {
            // The emoji button toggles its panel; opening it closes the tool panel, scrolls to the
            // newest message and hides the keyboard so only one input surface shows.
            if (faceView.getVisibility() == View.VISIBLE) {
                faceView.setVisibility(View.GONE);
                layout_chat_tool.setVisibility(View.GONE);
            } else {
                faceView.setVisibility(View.VISIBLE);
                layout_chat_tool.setVisibility(View.GONE);
                mLayoutManager.scrollToPosition(mAdapter.lastPosition());
                // 隐藏键盘
                InputMethod.hide(txt_input, this);
            }
        } else if (id == R.id.iv_tool) {
            // The tool button works the same way for the tool panel: opening it hides the emoji
            // panel and the keyboard and scrolls to the newest message.
            if (layout_chat_tool.getVisibility() == View.VISIBLE) {
                layout_chat_tool.setVisibility(View.GONE);
                faceView.setVisibility(View.GONE);
            } else {
                layout_chat_tool.setVisibility(View.VISIBLE);
                faceView.setVisibility(View.GONE);
                mLayoutManager.scrollToPosition(mAdapter.lastPosition());
                // 隐藏键盘
                InputMethod.hide(txt_input, this);
            }
        } else if (id == R.id.tv_image) {
            // The image picker is opened with operate mode 2 and this conversation's id as its
            // folder; the tool panel is hidden 200 ms later, after the picker has started.
            Intent intent = new Intent(getApplicationContext(), ImageBrowserActivity.class);
            intent.putExtra("data_code", mCode);
            intent.putExtra("data_folderId", mTalkId);
            intent.putExtra("data_operate", 2);
            startActivityForResult(intent, REQUEST_IMAGE);
            mRecyclerView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    layout_chat_tool.setVisibility(View.GONE);
                }
            }, 200);
        } else if (id == R.id.tv_camera) {
            // The camera starts only when the permission check passes; the output file comes from
            // Cache.camera and is passed to the camera app as a content Uri through the
            // com.bradarel.provider FileProvider.
            if (PermissionUtils.checkCamera(this)) {
                mCameraFile = Cache.camera(getApplicationContext());
                Uri imageUri = FileProvider.getUriForFile(getApplicationContext(), "com.bradarel.provider", mCameraFile);
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                startActivityForResult(intent, REQUEST_CAMERA);
                mRecyclerView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        layout_chat_tool.setVisibility(View.GONE);
                    }
                }, 200);
            }
        } else if (id == R.id.tv_doc) {
            // The cloud document picker is opened with operate mode 1; its chosen entries come
            // back as REQUEST_DOC results.
            Intent intent = new Intent(this, DocBrowserActivity.class);
            intent.putExtra("data_operate", 1);
            startActivityForResult(intent, REQUEST_DOC);
            mRecyclerView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    layout_chat_tool.setVisibility(View.GONE);
                }
            }, 200);
        } else if (id == R.id.tv_file) {
            // The local file picker uses the same extras as the image picker; each chosen path is
            // sent as a file message on return.
            Intent intent = new Intent(getApplicationContext(), FilesBrowserActivity.class);
            intent.putExtra("data_code", mCode);
            intent.putExtra("data_folderId", mTalkId);
            intent.putExtra("data_operate", 2);
            startActivityForResult(intent, REQUEST_FILE);
            mRecyclerView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    layout_chat_tool.setVisibility(View.GONE);
                }
            }, 200);
        } else if (id == R.id.tv_send) {
            // The pending message is shown and stored right after the request is queued, carrying
            // the temporary id that OnSendTextListener later swaps for the server id; clearing the
            // field also removes the draft so onPause does not restore sent text.
            if (txt_input.length() == 0) {
                return;
            }
            TalkService service = Retrofit.create(mCode, TalkService.class, getApplicationContext());
            if (service == null) {
                return;
            }
            String content = String.valueOf(txt_input.getText());
            final TalkMessageBizInfo message = createMessage(content, 1);
            service.addTalkMsg(mTalkId, content).enqueue(new OnSendTextListener(message.getMsgId()));
            send(message);
            txt_input.setText(null);
            txt_input.requestFocus();
            iv_tool.setVisibility(View.VISIBLE);
            tv_send.setVisibility(View.GONE);
            Cache.removeDraft(getApplicationContext(), mTalkId);
        }
    }

    @Override
    protected ArrayList<String> onFilters() {
        // Each action listed here is handled by onReceive; refresh.message.talk and
        // refresh.message.read are filtered by both server code and conversation id, the
        // MsgService actions by conversation id only.
        ArrayList<String> list = new ArrayList<>();
        list.add("com.bradarel.broadcast.action.refresh.message.talk");
        list.add("com.bradarel.broadcast.action.refresh.message.read");
        list.add("com.bradarel.service.msg.action.broadcast.progress");
        list.add("com.bradarel.service.msg.action.broadcast.error");
        list.add("com.bradarel.service.msg.action.broadcast.complete");
        return list;
    }

    @Override
    protected void onReceive(Intent intent, String action) {
        if (action.equals("com.bradarel.broadcast.action.refresh.message.talk")) {
            TalkMessageBizInfo info = intent.getParcelableExtra("data_msg");
            if (info == null) {
                return;
            }
            // A new message is appended only when both server code and conversation id match, so
            // messages for other conversations arriving while this screen is open are ignored.
            if (mCode.equals(info.getServerCode()) && mTalkId == info.getTalkId()) {
                mAdapter.push(info);
                mLayoutManager.scrollToPosition(mAdapter.lastPosition());
            }
        } else if (action.equals("com.bradarel.broadcast.action.refresh.message.read")) {
            String code = intent.getStringExtra("data_code");
            long talkId = intent.getLongExtra("data_talkId", 0);
            long userId = intent.getLongExtra("data_userId", 0);
            String userName = intent.getStringExtra("data_userName");
            long readTime = intent.getLongExtra("data_time", 0);
            // 刷新已读状态
            if (mCode.equals(code) && mTalkId == talkId) {
                // A read-receipt object is built from the broadcast and passed to the adapter; the
                // long user id is cast to int to fit the model.
                TalkMessageBizReadInfo info = new TalkMessageBizReadInfo();
                info.setTalkId(talkId);
                info.setUserId((int) userId);
                info.setUserName(userName);
                info.setReadTime(readTime);
                mAdapter.setReadSate(info);
            }
        }

        if (action.equals("com.bradarel.service.msg.action.broadcast.progress")) {
            long talkId = intent.getLongExtra("data_talkId", 0);
            long msgId = intent.getLongExtra("data_msgId", 0);
            long fileId = intent.getLongExtra("data_fileId", 0);
            long position = intent.getLongExtra("data_progress", 0);
            long length = intent.getLongExtra("data_length", 0);
            // Progress is forwarded to the adapter for the message and file so its transfer
            // indicator can update; broadcasts for other conversations are dropped.
            if (mTalkId == talkId) {
                mAdapter.progress(msgId, fileId, position, length);
            }
        }

        if (action.equals("com.bradarel.service.msg.action.broadcast.complete")) {
            long talkId = intent.getLongExtra("data_talkId", 0);
            if (mTalkId != talkId) {
                return;
            }
            long msgId = intent.getLongExtra("data_msgId", 0);
            long fileId = intent.getLongExtra("data_fileId", 0);
            // The adapter is told the transfer for this message and file finished before any
            // follow-up work for the message type.
            mAdapter.complete(msgId, fileId);

            int msgType = intent.getIntExtra("data_type", 0);
            String content = intent.getStringExtra("data_content");
            // For type 6, image content is posted as a chat message under the same msgId so
            // OnSendTextListener can swap that id; the locally stored pending row and the cached
            // source path are removed for every type 6 completion.
            if (msgType == 6) {
                if (TalkUtils.isImage(content)) {
                    TalkService service = Retrofit.create(mCode, TalkService.class, getApplicationContext());
                    if (service != null) {
                        service.addTalkMsg(mTalkId, content).enqueue(new OnSendTextListener(msgId));
                    }
                }
                mDao.deleteByMsgId(mTalkId, msgId);
                Cache.removePath(getApplicationContext(), mTalkId, msgId);
            }

            // 解密文件并打开
            if (msgType == 5) {
                // For type 5 with sub-type 4, the downloaded cache file for this file id is copied
                // out by DecryptFile under the name taken from the content and then opened.
                int msgSubType = intent.getIntExtra("data_msgType", 0);
                if (msgSubType == 4) {
                    File file = Cache.msg(getApplicationContext(), mTalkId, fileId);
                    String filename = TalkUtils.getFileName(content);
                    new DecryptFile(file, filename, this).execute();
                }
            }
        }

        if (action.equals("com.bradarel.service.msg.action.broadcast.error")) {
            long talkId = intent.getLongExtra("data_talkId", 0);
            if (mTalkId != talkId) {
                return;
            }
            int type = intent.getIntExtra("data_type", 0);
            long msgId = intent.getLongExtra("data_msgId", 0);
            // A type 6 error marks the message failed (-1) in both the adapter and the database,
            // so onState offers a resend for it.
            if (type == 6) {
                mAdapter.update(msgId, msgId, -1);
                mDao.modifyState(talkId, msgId, -1);
            }
        }
    }

    @Override
    public void onRefresh() {
        // Older history is requested before the oldest loaded message's send time; an empty list
        // gives 0, which BeforeTask and the server request treat as "newest".
        TalkMessageBizInfo info = mAdapter.First();
        long sentTime = (info != null) ? info.getSentTimeLong() : 0;
        new BeforeTask(sentTime).execute();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The hardware back key closes an open panel and consumes the event; only with both
            // panels hidden does the default behaviour run.
            if (layout_chat_tool.getVisibility() == View.VISIBLE
                    || faceView.getVisibility() == View.VISIBLE) {
                layout_chat_tool.setVisibility(View.GONE);
                faceView.setVisibility(View.GONE);
                return true;
            }
            return super.onKeyDown(keyCode, event);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onItemClick(FaceRecyclerView.Item item) {
        Editable editable = txt_input.getText();
        // The delete key removes one emoji as a unit if the ImageSpan ending at the cursor holds a
        // face code, otherwise it removes the single character before the cursor.
        if (item.resId == R.drawable.f_del) {
            String text = editable.toString();
            // Nothing happens on an empty field or with the cursor at position 0, since there is
            // nothing before the cursor to delete.
            if (text.length() == 0 || txt_input.getSelectionStart() == 0) {
                return;
            }

            // 单个删除全部存在的表情
            SpannableStringBuilder spannable = new SpannableStringBuilder(editable);
            ImageSpan[] spans = spannable.getSpans(0, spannable.length(), ImageSpan.class);

            int faceStart = 0;
            int faceEnd = 0;

            // Only the first span whose end equals the cursor position is used; spans elsewhere in
            // the text do not affect what is deleted.
            for (ImageSpan span : spans) {
                int start = spannable.getSpanStart(span);
                int end = spannable.getSpanEnd(span);
                if (end == txt_input.getSelectionStart()) {
                    faceStart = start;
                    faceEnd = end;
                    break;
                }
            }

            if (TalkUtils.isFace(text.substring(faceStart, faceEnd))) {
                editable.delete(faceStart, faceEnd);
            } else {
                editable.delete(txt_input.getSelectionStart() - 1, txt_input.getSelectionStart());
            }
        } else {
            // The face code is inserted at the cursor, which then sits after it, so the ImageSpan
            // covers cursor minus code length up to the cursor; e.g. cursor 3 and a 4-character
            // code give a span from 3 to 7 and the cursor is put back at 7.
            editable.insert(txt_input.getSelectionStart(), item.value);
            SpannableStringBuilder spannable = new SpannableStringBuilder(editable);
            Drawable drawable = DimensionUtils.drawable(getApplicationContext(), item.resId);
            // The drawable needs bounds before an ImageSpan can draw it; its intrinsic size is
            // used, aligned to the text bottom.
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            ImageSpan imageSpan = new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM);
            int selectedEnd = txt_input.getSelectionStart();
            spannable.setSpan(imageSpan, txt_input.getSelectionStart() - item.value.length(), selectedEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);// 将选择的表情图片显示在当前光标所在位置
            txt_input.setText(spannable);// 在聊天文本输入框中显示添加了表情图片的字符串
            txt_input.setSelection(selectedEnd);// 移动光标到当前选择的表情后
            txt_input.setCursorVisible(true);// 使光标显示为可见状态
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 选择图片
        if (requestCode == REQUEST_IMAGE && resultCode > 0) {
            // The picker returns two parallel lists, paths and video flags; if either is empty or
            // their sizes differ nothing is sent, because each path is paired with the flag at the
            // same index.
            ArrayList<String> pathList = data.getStringArrayListExtra("data");
            ArrayList<Integer> typeList = data.getIntegerArrayListExtra("isVideoList");
            if (pathList == null || pathList.isEmpty() || typeList == null || typeList.isEmpty()) {
                return;
            }
            int size = pathList.size();
            if (size != typeList.size()) {
                return;
            }
            for (int i = 0; i < size; i++) {
                String path = pathList.get(i);
                int type = typeList.get(i);
                if (type == 1) { // 视频
                    // Videos become type 4 file messages; the message appears only after addFile
                    // returns a file id in onSendFileListener, and the path is cached under the
                    // temporary id so ResendListener can upload it again.
                    final TalkMessageBizInfo message = createMessage(path, 4);
                    File file = new File(path);
                    TalkService service = Retrofit.create(mCode, TalkService.class, getApplicationContext());
                    if (service != null) {
                        service.addFile(mTalkId, file.getName(), file.length()).enqueue(new onSendFileListener(message, file));
                    }
                    // 待上传视频缓存
                    Cache.path(getApplicationContext(), mTalkId, message.getMsgId(), path);
                } else { // 图片
                    // Images become type 1 messages; addImage reserves a server file id and
                    // onSendImageListener then shows the message and starts the upload.
                    final TalkMessageBizInfo message = createMessage(path, 1);
                    File file = new File(path);
                    TalkService service = Retrofit.create(mCode, TalkService.class, getApplicationContext());
                    if (service != null) {
                        service.addImage(mTalkId, file.getName(), file.length()).enqueue(new onSendImageListener(message, file));
                    }
                    // 待上传图片缓存
                    Cache.path(getApplicationContext(), mTalkId, message.getMsgId(), path);
                }
            }
            return;
        }

        // 拍照图片
        if (requestCode == REQUEST_CAMERA && resultCode == Activity.RESULT_OK) {
            // The camera image is read from mCameraFile; if the field is null, for example after
            // the activity was recreated, the result is ignored.
            if (mCameraFile != null) {
                final TalkMessageBizInfo message = createMessage(mCameraFile.getPath(), 1);
                TalkService service = Retrofit.create(mCode, TalkService.class, getApplicationContext());
                if (service != null) {
                    service.addImage(mTalkId, mCameraFile.getName(), mCameraFile.length()).enqueue(new onSendImageListener(message, mCameraFile));
                }
                // 待上传图片缓存
                Cache.path(getApplicationContext(), mTalkId, message.getMsgId(), mCameraFile.getPath());
            }
        }

        // 选择云文件
        if (requestCode == REQUEST_DOC && resultCode > 0) {
            // Each chosen cloud entry becomes a placeholder message shown at once, unlike local
            // uploads; entries whose server is not known locally are skipped, and entry types
            // other than folder or file are ignored.
            ArrayList<BaseBizExInfo> list = data.getParcelableArrayListExtra("data");
            if (list.isEmpty()) {
                return;
            }
            for (BaseBizExInfo info : list) {
                ServerInfo serverInfo = Servers.getServer(info.getServerCode(), getApplicationContext());
                if (serverInfo == null) {
                    continue;
                }
                long sId = serverInfo.getServerId();
                long fId = info.getFid();
                long fFolderId = info.getParentFolderId();
                String fName = info.getfName();
                String content = TalkUtils.makeFile(sId, fId, fFolderId, fName);
                if (info.getfType() == Constant.Doc.DOC_TYPE_FOLDER) {
                    // 插入文件夹占位消息
                    TalkMessageBizInfo message = createMessage(content, 3);
                    send(message);
                    TalkService service = Retrofit.create(mCode, TalkService.class, getApplicationContext());
                    if (service != null) {
                        service.addCiteFolder(mTalkId, sId, fId, fFolderId, fName).enqueue(new OnSendDocListener(message.getMsgId()));
                    }
                } else if (info.getfType() == Constant.Doc.DOC_TYPE_FILE) {
                    // 插入引用文件占位消息
                    TalkMessageBizInfo message = createMessage(content, 2);
                    send(message);
                    TalkService service = Retrofit.create(mCode, TalkService.class, getApplicationContext());
                    if (service != null) {
                        service.addCiteFile(mTalkId, sId, fId, fFolderId, fName).enqueue(new OnSendDocListener(message.getMsgId()));
                    }
                }
            }
        }

        // 选择手机文件
        if (requestCode == REQUEST_FILE && resultCode > 0) {
            ArrayList<String> pathList = data.getStringArrayListExtra("data");
            if (pathList.isEmpty()) {
                return;
            }
            // Every local file is sent as type 4; without a TalkService no request is queued and
            // no path is cached for any file.
            TalkService service = Retrofit.create(mCode, TalkService.class, getApplicationContext());
            if (service == null) {
                return;
            }
            for (String path : pathList) {
                final TalkMessageBizInfo message = createMessage(path, 4);
                File file = new File(path);
                service.addFile(mTalkId, file.getName(), file.length()).enqueue(new onSendFileListener(message, file));
                // 待上传缓存
                Cache.path(getApplicationContext(), mTalkId, message.getMsgId(), path);
            }
        }
    }

    @Override
    public void onState(View view, int position) {
        // A failed message (state -1) opens a resend dialog; any other state opens the
        // read-receipt dialog with the adapter's read data and this message's send time.
        ChatAdapter.ItemInfo item = mAdapter.getItem(position);
        final long sentTime = item.info.getSentTimeLong();
        boolean sendFail = (item.info.getMsgState() == -1);
        if (sendFail) {
            MessageDialog dialog = new MessageDialog(ChatActivity.this);
            dialog.setMessage(R.string.chat_re_send_message);
            dialog.setPositive(R.string.chat_re_send);
            dialog.setPositiveColor(DimensionUtils.color(getApplicationContext(), R.color.color_ff1abc9c));
            dialog.OnItemClickListener(new ResendListener(position, item.info));
            dialog.show();
        } else {
            ChatReadDialog dialog = new ChatReadDialog(ChatActivity.this, mAdapter.mRead(), sentTime);
            dialog.show();
        }
    }

    @Override
    public void onTextDoubleClick(View view, int position) {
        // The message text is opened full-screen in LargeTextActivity with no transition
        // animation.
        String text = mAdapter.getItem(position).info.getContent();
        Intent intent = new Intent(getApplicationContext(), LargeTextActivity.class);
        intent.putExtra("data_content", text);
        startActivity(intent);
        overridePendingTransition(0, 0); // 无动画
    }

    @Override
    public void onLongClick(View view, int position) {
        final ChatAdapter.ItemInfo item = mAdapter.getItem(position);
        final int type = item.info.getMsgType();
        final String content = item.info.getContent();
        // Copy is offered only for plain text (type 1 without an image tag); save is offered only
        // when the share setting allows it and the message is a cited or uploaded file (type 2 or
        // 4).
        boolean copy = (type == 1) && !TalkUtils.existImageTag(content);
        boolean save = UIHelper.isTalkShareFile(getApplicationContext()) && (type == 2 || type == 4);
        ChatMessageDialog dialog = new ChatMessageDialog(this, copy, save, false);
        dialog.setOnClickListener(new ChatMessageDialog.OnClickListener() {
            @Override
            public void onClick(int index) {
                // Dialog indexes map to actions: 1 copy text, 2 forward, 3 save the file to cloud
                // storage, 4 preview the document.
                if (index == 1) {
                    ClipboardManager manager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                    manager.setText(content);
                } else if (index == 2) {
                    Intent intent = new Intent(getApplicationContext(), ChatForwardActivity.class);
                    intent.putExtra("data_code", mCode);
                    intent.putExtra("data_fromId", mTalkId);
                    intent.putExtra("data_content", content);
                    intent.putExtra("data_type", type);
                    startActivity(intent);
                } else if (index == 3) {
                    // This service is built from the current server code returned by Servers.code
                    // rather than mCode; a content without a file id shows the failure toast
                    // before any request.
                    TalkService service = Retrofit.create(Servers.code(getApplicationContext()), TalkService.class, getApplicationContext());
                    if (service == null) {
                        return;
                    }
                    long fileId = TalkUtils.getFileId(content);
                    if (fileId == 0) {
                        Toast.makeText(ChatActivity.this, R.string.toast_message_file_save_fail, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Uploaded files (type 4) are saved with model 4 and cited files with model 2.
                    int model = (type == 4) ? 4 : 2;
                    service.dumpTalkFile(mTalkId, model, fileId).enqueue(new StringCallback() {
                        @Override
                        protected void onResponse(String response) {
                            if (!Json.check(response)) {
                                onFailure();
                                return;
                            }
                            ResultToInt result = Json.fromJson(response, ResultToInt.class);
                            // A -113 result gets its own encryption toast, -1 means success, and
                            // any other result or network failure shows the generic failure toast.
                            if (result.getResult() == -113) {
                                Toast.makeText(ChatActivity.this, R.string.toast_message_file_save_fail_encrypt, Toast.LENGTH_SHORT).show();
                            } else if (result.getResult() != -1) {
                                onFailure();
                            } else {
                                Toast.makeText(ChatActivity.this, R.string.toast_message_file_save_success, Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        protected void onFailure() {
                            Toast.makeText(ChatActivity.this, R.string.toast_message_file_save_fail, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                if (index == 4) {
                    long fileId = TalkUtils.getFileId(content);
                    String name = TalkUtils.getFileName(content);
                    Intent intent = new Intent(getApplicationContext(), PreviewDocActivity.class);
                    intent.putExtra("data_fileId", fileId);
                    intent.putExtra("data_fileName", name);
                    intent.putExtra("data_code", mCode);
                    intent.putExtra("data_version", "");
                    intent.putExtra("data_rights", 0x10E);
                    intent.putExtra("data_size", 0);
                    intent.putExtra("data_talkId", mTalkId);
                    startActivity(intent);
                }
            }
        });
        dialog.show();
    }

    @Override
    public void onImageClick(StorageImageView view) {
        Intent intent = new Intent(this, ChatImagesActivity.class);
        // The tapped image's value is passed as the path so ChatImagesActivity can open at that
        // image within this conversation.
        intent.putExtra("data_path", String.valueOf(view.value()));
        intent.putExtra("data_talkId", mTalkId);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_image_in, 0); // 上滑向上进入
    }

    @Override
    public void onFileClick(View view, int position) {
        ChatAdapter.ItemInfo item = mAdapter.getItem(position);
        int type = item.info.getMsgType();
        // Type 4 content splits into server id, file id and name; videos stream in VideoActivity
        // without a local copy, while other files must exist in the message cache first.
        if (type == 4) {
            String[] array = TalkUtils.toArray(item.info.getContent());
            long serverId = Long.parseLong(array[0]);
            long fileId = Long.parseLong(array[1]);
            String fileName = array[2];
            ConnectInfo info = Servers.getConnect(serverId, getApplicationContext());
            if (info == null) {
                return;
            }
            if (FileUtils.isVideoFile(fileName)) {
                Intent intent = new Intent(getApplicationContext(), VideoActivity.class);
                intent.putExtra("data_fileId", fileId);
                intent.putExtra("data_name", fileName);
                intent.putExtra("data_code", info.code);
                intent.putExtra("data_source", 2);
                startActivity(intent);
                overridePendingTransition(0, 0); // 无动画
            } else {
                File file = Cache.msg(getApplicationContext(), mTalkId, fileId);
                // Cached images open in ChatImageActivity; other cached files are copied out by
                // DecryptFile and opened with a matching app.
                if (file.exists()) {
                    if (FileUtils.isImageFile(fileName)) {
                        Intent intent = new Intent(getApplicationContext(), ChatImageActivity.class);
                        intent.putExtra("data_path", file.getPath());
                        intent.putExtra("data_name", fileName);
                        startActivity(intent);
                    } else {
                        new DecryptFile(file, fileName, this).execute();
                    }
                } else {
                    // The view is disabled to block repeat taps while MsgService downloads the
                    // file; completion arrives through onReceive.
                    view.setEnabled(false);
                    MsgService.download(getApplicationContext(), item.info);
                }
            }
        } else if (type == 2) {
            // Cited cloud files (type 2) take the name from the last element; the share setting
            // decides between OpenDoc.openDoc and OpenDoc.open.
            String[] array = TalkUtils.toArray(item.info.getContent());
            long serverId = Long.valueOf(array[0]);
            long fileId = Long.valueOf(array[1]);
            String fileName = array[array.length - 1];
            ConnectInfo info = Servers.getConnect(serverId, getApplicationContext());
            if (info == null) {
                return;
            }
            String code = info.code;
            if (UIHelper.isWorkshopShareFile(getApplicationContext())) {
                OpenDoc.openDoc(fileId, fileName, code, this);
            } else {
                OpenDoc.open(fileId, code, this);
            }
        } else if (type == 3) {
            // Cited folders (type 3) open their folder id from element 1 with parent 0 and the
            // last element as the title.
            String[] array = TalkUtils.toArray(item.info.getContent());
            long serverId = Long.valueOf(array[0]);
            long folderId = Long.valueOf(array[1]);
            String folderName = array[array.length - 1];
            ConnectInfo info = Servers.getConnect(serverId, getApplicationContext());
            if (info == null) {
                return;
            }
            MenuViewListenerImpl.openFolder(folderId, 0, folderName, info.code, this);
        }
    }

    @Override
    public void onFolderClick(View view, int position) {
        ChatAdapter.ItemInfo item = mAdapter.getItem(position);
        int type = item.info.getMsgType();
        if (type == 2) {
            // For cited files the content elements are server id, id, parent folder id and name,
            // as ResendListener reads them; element 2 is passed as the folder to open and element
            // 1 as the second argument.
            String[] array = TalkUtils.toArray(item.info.getContent());
            long serverId = Long.valueOf(array[0]);
            long folderId = Long.valueOf(array[1]);
            long fileId = Long.valueOf(array[2]);
            ConnectInfo info = Servers.getConnect(serverId, getApplicationContext());
            if (info == null) {
                return;
            }
            MenuViewListenerImpl.openFolder(fileId, folderId, null, info.code, this);
        } else if (type == 3) {
            // For cited folders element 2 is opened as the folder and element 1 passed as the
            // second argument, on the server matching element 0.
            String[] array = TalkUtils.toArray(item.info.getContent());
            long serverId = Long.valueOf(array[0]);
            long parentId = Long.valueOf(array[1]); // 父文件夹
            long folderId = Long.valueOf(array[2]);
            ConnectInfo info = Servers.getConnect(serverId, getApplicationContext());
            if (info == null) {
                return;
            }
            MenuViewListenerImpl.openFolder(folderId, parentId, null, info.code, this);
        }
    }

    /***
     * 初始化消息列表
     */
    private void init() {
        // 工作坊权限
        final boolean workshop = (Servers.getSettings(Servers.code(getApplicationContext()), getApplicationContext()).getFeature().getTalk() == 1);
        if (!workshop) {
            iv_menu.setEnabled(false);
            txt_input.setEnabled(false);
            iv_tool.setEnabled(false);
            tv_send.setEnabled(false);
        }
        // InitTask runs on the thread pool, while BeforeTask and LoadTask use execute(), which
        // runs them one at a time on the serial executor.
        new InitTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * 加载参与人员
     */
    private void loadReader() {
        // Two independent requests fill the adapter with participants and their read times; they
        // run only after the first page request finishes, and failures are ignored.
        TalkService service = Retrofit.create(mCode, TalkService.class, getApplicationContext());
        if (service == null) {
            return;
        }
        service.getTalkParticipantList(mTalkId).enqueue(new StringCallback() {
            @Override
            protected void onResponse(String response) {
                if (!Json.check(response)) {
                    return;
                }
                TalkBizParticipantList list = Json.fromJson(response, TalkBizParticipantList.class);
                if (list == null) {
                    return;
                }
                // The participant list is applied only when the server's result code is -1; any
                // other code leaves the adapter unchanged.
                if (list.getResult().getResult() != -1) {
                    return;
                }
                mAdapter.setParticipant(list.getList());
            }

            @Override
            protected void onFailure() {

            }
        });
        service.getReadTimeList(mTalkId).enqueue(new StringCallback() {
            @Override
            protected void onResponse(String response) {
                if (!Json.check(response)) {
                    return;
                }
                TalkMessageBizReadList list = Json.fromJson(response, TalkMessageBizReadList.class);
                if (list == null) {
                    return;
                }
                // Read times follow the same rule and feed the read-receipt dialog opened from
                // onState.
                if (list.getResult().getResult() != -1) {
                    return;
                }
                mAdapter.setReadState(list.getList());
            }

            @Override
            protected void onFailure() {

            }
        });
    }

    /**
     * 发送的消息
     */
    private TalkMessageBizInfo createMessage(String content, int type) {
        // Builds an unsent message for the current conversation; with no stored account the user
        // id is 0 and the name empty.
        LoginBiz.LoginAccountInfo accountInfo = AuthorizationConfig.account(mCode, getApplicationContext());

        TalkMessageBizInfo message = new TalkMessageBizInfo();
        message.setServerCode(mCode);
        // -Math.abs of the hash is never positive (even Integer.MIN_VALUE stays negative), so
        // temporary ids stay apart from positive server ids until a callback swaps them.
        message.setMsgId(-Math.abs(UUID.randomUUID().hashCode()));// 小于0随机id
        message.setTalkId(mTalkId);
        message.setUserId((accountInfo != null) ? accountInfo.accountID : 0);
        message.setUserName((accountInfo != null) ? accountInfo.name : "");
        message.setSentTime(TimeUtils.formatYearDayTime(new Date()));
        message.setSentTimeLong(System.currentTimeMillis());
        message.setContent(content);
        message.setMsgType(type);
        // State 3 marks a message not yet confirmed: insert re-registers such stored rows with the
        // adapter, and callbacks later set 4 on success or -1 on failure.
        message.setMsgState(3);
        return message;
    }

    /**
     * 发送
     */
    private void send(TalkMessageBizInfo message) {
        // The message is shown, scrolled to and stored locally; the stored row is deleted when the
        // server confirms it or set to -1 when sending fails.
        mAdapter.send(message, true);
        mLayoutManager.scrollToPosition(mAdapter.lastPosition());
        mDao.save(message);
    }

    /**
     * 插入预发送
     */
    private ArrayList<TalkMessageBizInfo> insert(ArrayList<TalkMessageBizInfo> list, boolean initial) {
        // Merges locally stored pending messages into a page and re-sorts it by send time; with
        // fewer than two items both bounds stay 0.
        final int size = list.size();
        long mMin = 0;
        long mMax = 0;
        if (size > 1) {
            mMin = list.get(0).getSentTimeLong();
            // For later pages the bounds are the first and last send times, e.g. 100 and 900; the
            // initial load passes the first time and 0 as the upper bound.
            mMax = !initial ? list.get(size - 1).getSentTimeLong() : 0;
        }
        ArrayList<TalkMessageBizInfo> preSend = mDao.getMsgPreSend(mCode, mTalkId, mMin, mMax);
        if (!preSend.isEmpty()) {
            for (TalkMessageBizInfo info : preSend) {
                // Pending rows still in state 3 are also handed to the adapter as sends, so later
                // callbacks and progress broadcasts can find them.
                if (info.getMsgState() == 3) {
                    mAdapter.send(info, false);
                }
            }
            list.addAll(preSend);
            // The comparator returns -1, 0 or 1 by comparison rather than subtraction, so large
            // millisecond values cannot overflow; Collections.sort is stable, so equal times keep
            // their order.
            Collections.sort(list, new Comparator<TalkMessageBizInfo>() {
                @Override
                public int compare(TalkMessageBizInfo o1, TalkMessageBizInfo o2) {
                    if (o1.getSentTimeLong() < o2.getSentTimeLong()) {
                        return -1;
                    } else if (o1.getSentTimeLong() == o2.getSentTimeLong()) {
                        return 0;
                    } else {
                        return 1;
                    }
                }
            });
        }
        return list;
    }

    /**
     * 重发监听
     */
    private final class ResendListener implements MessageDialog.OnItemClickListener {
        /**
         * The list position is captured when the dialog opens and used to remove the failed item
         * before it is sent again.
         */
        int position;
        TalkMessageBizInfo message;

        ResendListener(int position, TalkMessageBizInfo message) {
            this.position = position;
            this.message = message;
        }

        @Override
        public void onPositive() {
            // Every resend keeps the original msgId, gets a fresh send time and state 3, and is
            // shown again at the end of the list through send().
            long msgId = message.getMsgId();
            int msgType = message.getMsgType();
            String content = message.getContent();

            if (msgType == 1) {
                // 上传图片
                if (TalkUtils.isImage(content)) {
                    // Image resends need the source path cached under this msgId; if that file no
                    // longer exists a toast appears and the failed message stays in place.
                    String path = Cache.path(getApplicationContext(), mTalkId, msgId);
                    File file = new File(path);
                    if (!file.exists()) {
                        Toast.makeText(ChatActivity.this, R.string.toast_message_file_not_exist, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    mAdapter.remove(position);
                    message.setSentTime(TimeUtils.formatYearDayTime(new Date()));
                    message.setSentTimeLong(System.currentTimeMillis());
                    message.setMsgState(3);
                    send(message);

                    long fileId = TalkUtils.getImageID(content);
                    // The image upload goes straight to MsgService with the file id parsed from
                    // the content, because a server file id was already reserved on the first
                    // send.
                    MsgService.upload(getApplicationContext(), message, fileId, path);
                } else {
                    mAdapter.remove(position);
                    message.setSentTime(TimeUtils.formatYearDayTime(new Date()));
                    message.setSentTimeLong(System.currentTimeMillis());
                    message.setMsgState(3);
                    send(message);

                    TalkService service = Retrofit.create(mCode, TalkService.class, getApplicationContext());
                    if (service != null) {
                        // Plain text is posted again with the same content, and OnSendTextListener
                        // swaps the id on success.
                        service.addTalkMsg(mTalkId, content).enqueue(new OnSendTextListener(msgId));
                    }
                }
            } else if (msgType == 2) {
                mAdapter.remove(position);
                message.setSentTime(TimeUtils.formatYearDayTime(new Date()));
                message.setSentTimeLong(System.currentTimeMillis());
                message.setMsgState(3);
                send(message);
                // Cited file content splits into server id, id, parent folder id and name;
                // malformed content makes Long.valueOf throw.
                String[] array = TalkUtils.toArray(content);
                long sId = Long.valueOf(array[0]);
                long fId = Long.valueOf(array[1]);
                long fFolderId = Long.valueOf(array[2]);
                String fName = array[3];

                TalkService service = Retrofit.create(mCode, TalkService.class, getApplicationContext());
                if (service != null) {
                    service.addCiteFile(mTalkId, sId, fId, fFolderId, fName).enqueue(new OnSendDocListener(msgId));
                }
            } else if (msgType == 3) {
                mAdapter.remove(position);
                message.setSentTime(TimeUtils.formatYearDayTime(new Date()));
                message.setSentTimeLong(System.currentTimeMillis());
                message.setMsgState(3);
                send(message);
                // Cited folders are parsed the same way and posted again through addCiteFolder.
                String[] array = TalkUtils.toArray(content);
                long sId = Long.valueOf(array[0]);
                long fId = Long.valueOf(array[1]);
                long fFolderId = Long.valueOf(array[2]);
                String fName = array[3];

                TalkService service = Retrofit.create(mCode, TalkService.class, getApplicationContext());
                if (service != null) {
                    service.addCiteFolder(mTalkId, sId, fId, fFolderId, fName).enqueue(new OnSendDocListener(msgId));
                }
            } else if (msgType == 4) {
                // Local file resends also need the cached source path and show the same toast when
                // it is gone.
                String path = Cache.path(getApplicationContext(), mTalkId, msgId);
                File file = new File(path);
                if (!file.exists()) {
                    Toast.makeText(ChatActivity.this, R.string.toast_message_file_not_exist, Toast.LENGTH_SHORT).show();
                    return;
                }
                mAdapter.remove(position);
                message.setSentTime(TimeUtils.formatYearDayTime(new Date()));
                message.setSentTimeLong(System.currentTimeMillis());
                message.setMsgState(3);
                send(message);

                long fileId = TalkUtils.getFileId(content);
                MsgService.upload(getApplicationContext(), message, fileId, path);
            }
        }

        @Override
        public void onNegative() {
        }
    }

    /**
     * 发送云文件消息监听
     */
    private final class OnSendDocListener extends StringCallback {
        /**
         * Temporary id of the placeholder shown for a cited file or folder; it is not swapped
         * after success.
         */
        long msgId;

        OnSendDocListener(long msgId) {
            this.msgId = msgId;
        }

        @Override
        public void onResponse(String response) {
            long result = Json.toLong(response);
            // On -1 the placeholder becomes state 4 and its local row is deleted; any other result
            // marks it failed, with toasts for -90 and -4.
            if (result == -1) {
                mAdapter.update(msgId, msgId, 4);
                mDao.deleteByMsgId(mTalkId, msgId);
            } else {
                mAdapter.update(msgId, msgId, -1);
                mDao.modifyState(mTalkId, msgId, -1);
                if (result == -90) {
                    Toast.makeText(ChatActivity.this, R.string.toast_secret_message_chat_1, Toast.LENGTH_SHORT).show();
                } else if (result == -4) {
                    Toast.makeText(ChatActivity.this, R.string.chat_send_doc_fail, Toast.LENGTH_SHORT).show();
                }
            }
        }

        @Override
        protected void onFailure() {
            // A network failure marks the message failed in both the adapter and the database so
            // it can be resent.
            mAdapter.update(msgId, msgId, -1);
            mDao.modifyState(mTalkId, msgId, -1);
        }
    }

    /**
     * 发送文本消息监听
     */
    private final class OnSendTextListener extends StringCallback {
        long msgId;

        OnSendTextListener(long msgId) {
            this.msgId = msgId;
        }

        @Override
        public void onResponse(String response) {
            // An unparsable body, a null result or a non -1 code are all handled as a network
            // failure, leaving the message failed.
            if (!Json.check(response)) {
                onFailure();
                return;
            }
            TalkMessageSend send = Json.fromJson(response, TalkMessageSend.class);
            if (send == null || send.getResult().getResult() != -1) {
                onFailure();
                return;
            }
            // On success the adapter replaces the temporary id with the server message id and sets
            // state 4; the local row is deleted under the temporary id.
            mAdapter.update(msgId, send.getMsgId(), 4);
            mDao.deleteByMsgId(mTalkId, msgId);
        }

        @Override
        protected void onFailure() {
            mAdapter.update(msgId, msgId, -1);
            mDao.modifyState(mTalkId, msgId, -1);
        }
    }

    /**
     * 发送文件消息监听
     */
    private final class onSendFileListener extends StringCallback {
        /**
         * The message is not shown until the server has reserved a file id for it.
         */
        TalkMessageBizInfo message;
        File file;

        onSendFileListener(TalkMessageBizInfo message, File file) {
            this.message = message;
            this.file = file;
        }

        @Override
        public void onResponse(String response) {
            // A file id of 0 stops here, so the message is never shown; a network failure also
            // does nothing.
            long fileId = Json.toLong(response);
            if (fileId == 0) {
                return;
            }
            ConnectInfo info = Servers.getConnect(message.getServerCode(), getApplicationContext());
            if (info != null) {
                // The content becomes a file reference (server id, file id, parent 0, name) if the
                // server connection is known; otherwise the local path stays as content.
                message.setContent(TalkUtils.makeFile(info.serverId, fileId, 0, file.getName()));
            }
            send(message);
            // The upload runs in MsgService, whose broadcasts then drive progress and completion
            // in onReceive.
            MsgService.upload(getApplicationContext(), message, fileId, file.getPath());
        }

        @Override
        protected void onFailure() {

        }
    }

    /**
     * 发送图片消息监听
     */
    private final class onSendImageListener extends StringCallback {
        TalkMessageBizInfo message;
        File file;

        onSendImageListener(TalkMessageBizInfo message, File file) {
            this.message = message;
            this.file = file;
        }

        @Override
        public void onResponse(String response) {
            long fileId = Json.toLong(response);
            if (fileId == 0) {
                return;
            }
            ConnectInfo info = Servers.getConnect(message.getServerCode(), getApplicationContext());
            if (info != null) {
                // Same flow as for files, but the content is built with TalkUtils.makeImage from
                // server id, file id and name.
                message.setContent(TalkUtils.makeImage(info.serverId, fileId, file.getName()));
            }
            send(message);
            MsgService.upload(getApplicationContext(), message, fileId, file.getPath());
        }

        @Override
        protected void onFailure() {

        }
    }

    /**
     * 解密文件任务
     */
    private static final class DecryptFile extends AsyncTask<Void, Void, String> {
        /**
         * Static, holding the activity only through a WeakReference, so a long copy does not keep
         * a closed screen in memory.
         */
        private File file;
        private String filename;
        private WeakReference<Activity> mActivity;

        DecryptFile(File file, String name, Activity activity) {
            this.file = file;
            this.filename = name;
            this.mActivity = new WeakReference<>(activity);
        }

        @Override
        protected String doInBackground(Void... params) {
            // A null or missing source returns null and onPostExecute then opens nothing.
            if (file == null || !file.exists()) {
                return null;
            }
            File folder = Cache.decrypt(mActivity.get());
            // The target name inside the decrypt folder comes from FileUtils.filename, and the
            // copied file's path is returned only when copyFile succeeds.
            File decrypt = new File(folder, FileUtils.filename(folder, filename));
            if (FileUtils.copyFile(file, decrypt)) {
                return decrypt.getPath();
            } else {
                return null;
            }
        }

        @Override
        protected void onPostExecute(String path) {
            if (path != null) {
                OpenDoc.openFile(new File(path), filename, mActivity.get());
            }
        }
    }

    /**
     * 刷新
     */
    private final class BeforeTask extends AsyncTask<Void, Void, ArrayList<ChatAdapter.ItemInfo>> {
        /**
         * Send time of the oldest loaded message, or 0 when the list was empty.
         */
        long mTime;

        BeforeTask(long time) {
            this.mTime = time;
        }

        @Override
        protected ArrayList<ChatAdapter.ItemInfo> doInBackground(Void... params) {
            // Local history is used only when a full page of 20 rows exists and all are in state
            // 1; e.g. 13 rows, or one pending row among 20, fall back to the server.
            ArrayList<TalkMessageBizInfo> infoList = mDao.getMsgListBefore(mCode, mTalkId, mTime, 20);

            ArrayList<ChatAdapter.ItemInfo> itemList = new ArrayList<>();
            if (infoList.size() != 20) { // 小于一页去服务器获取
                return itemList;
            }

            boolean complete = true; // 消息全部接收完毕后才刷新
            for (TalkMessageBizInfo info : infoList) {
                if (info.getMsgState() != 1) {
                    complete = false;
                    break;
                }
            }
            if (!complete) {
                return itemList;
            }

            // A full local page is merged with pending messages inside its time range before being
            // turned into adapter items.
            ArrayList<TalkMessageBizInfo> array = insert(infoList, false);
            for (TalkMessageBizInfo info : array) {
                itemList.add(mAdapter.make(info));
            }
            return itemList;
        }

        @Override
        protected void onPostExecute(ArrayList<ChatAdapter.ItemInfo> itemList) {
            if (itemList.isEmpty()) {
                // An empty result means the server is asked for 20 messages before mTime, sent as
                // "0" when there is no oldest message.
                String time = (mTime == 0) ? "0" : TimeUtils.formatYearDayTimeByT(new Date(mTime));
                TalkService service = Retrofit.create(mCode, TalkService.class, getApplicationContext());
                if (service != null) {
                    service.getMsgListBefore(mTalkId, time, 20).enqueue(new OnBeForeListener(false));
                }
            } else {
                // Local results end the refresh spinner here; server results end it in
                // OnBeForeListener.onResult.
                mRefresh.setRefreshing(false);
                mAdapter.addToHeader(itemList);
            }
        }
    }

    /**
     * 加载
     */
    private final class LoadTask extends AsyncTask<Void, Void, ArrayList<ChatAdapter.ItemInfo>> {
        /**
         * True for the first page, which replaces the list; false for older pages, which are
         * prepended.
         */
        boolean init;
        ArrayList<TalkMessageBizInfo> list;

        LoadTask(boolean init, ArrayList<TalkMessageBizInfo> list) {
            this.init = init;
            this.list = list;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected ArrayList<ChatAdapter.ItemInfo> doInBackground(Void... params) {
            ArrayList<TalkMessageBizInfo> messageList = new ArrayList<>();

            // Each server message is normalised: state 1, send time re-parsed and reformatted with
            // its long value, and the server code filled in.
            final int size = list.size();
            for (int i = 0; i < size; i++) {
                TalkMessageBizInfo info = list.get(i);
                info.setMsgState(1);


                long time = TimeUtils.parseTime(info.getSentTime());
                info.setSentTime(TimeUtils.formatYearDayTime(new Date(time)));
                info.setSentTimeLong(time);
                info.setServerCode(mCode);

                messageList.add(info);
                list.set(i, info);
            }

            // Pending local messages in the page's time range are merged in before adapter items
            // are built on the worker thread.
            ArrayList<TalkMessageBizInfo> insert = insert(messageList, init);

            ArrayList<ChatAdapter.ItemInfo> itemList = new ArrayList<>();
            for (TalkMessageBizInfo item : insert) {
                itemList.add(mAdapter.make(item));
            }
            return itemList;
        }

        @Override
        protected void onPostExecute(ArrayList<ChatAdapter.ItemInfo> itemList) {
            // Older pages are prepended and scrolled to the top; the first page replaces the list
            // and scrolls to the newest message.
            if (!init) {
                mAdapter.addToHeader(itemList);
                mLayoutManager.scrollToPosition(0);
            } else {
                mAdapter.set(itemList);
                mLayoutManager.scrollToPosition(mAdapter.lastPosition());
            }

            // 数据库保存服务器消息
            mDao.save(list);

            // 保存最后一条消息
            final int size = list.size();
            // After the first load the newest server message is handed to MsgService.save.
            if (init && size > 0) {
                TalkMessageBizInfo last = list.get(size - 1);
                MsgService.save(getApplicationContext(), last);
            }
        }
    }

    /**
     * 初始化
     */
    private final class InitTask extends AsyncTask<Void, Void, ArrayList<ChatAdapter.ItemInfo>> {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected ArrayList<ChatAdapter.ItemInfo> doInBackground(Void... params) {
            // The newest 20 local rows (time 0) are shown first so the screen fills before the
            // network answers.
            ArrayList<TalkMessageBizInfo> infoList = mDao.getMsgListBefore(mCode, mTalkId, 0, 20);
            ArrayList<TalkMessageBizInfo> array = insert(infoList, true);
            ArrayList<ChatAdapter.ItemInfo> itemList = new ArrayList<>();
            for (TalkMessageBizInfo item : array) {
                itemList.add(mAdapter.make(item));
            }
            return itemList;
        }

        @Override
        protected void onPostExecute(ArrayList<ChatAdapter.ItemInfo> itemList) {
            mAdapter.set(itemList);
            mLayoutManager.scrollToPosition(mAdapter.lastPosition());
            TalkService service = Retrofit.create(mCode, TalkService.class, getApplicationContext());
            if (service != null) {
                // The newest server page is always requested after the local page is shown, and
                // LoadTask then replaces the list with it.
                service.getMsgListBefore(mTalkId, "0", 20).enqueue(new OnBeForeListener(true));
            }
        }
    }

    /**
     * 初始化和刷新消息
     */
    private final class OnBeForeListener extends StringCallback {
        /**
         * True for the request made by InitTask, false for pull-to-refresh requests made by
         * BeforeTask.
         */
        boolean init; // 首次初始化，刷新

        OnBeForeListener(boolean init) {
            this.init = init;
        }

        @Override
        public void onResponse(String response) {
            // onResult runs first on every response and failure, so the spinner stops and
            // participants load even when the page cannot be read.
            onResult();
            if (!Json.check(response)) {
                return;
            }
            TalkMessageBizList list = Json.fromJson(response, TalkMessageBizList.class);
            if (list == null) {
                return;
            }
            if (list.getResult().getResult() != -1) {
                return;
            }

            // An empty page means no older messages exist, so pull-to-refresh is disabled until
            // create() runs again.
            if (list.getList().isEmpty()) {
                mRefresh.setEnabled(false);
            }
            new LoadTask(init, list.getList()).execute();
        }

        @Override
        protected void onFailure() {
            onResult();
        }

        /**
         * Participant and read-time loading is triggered only by the first-page response, not by
         * later refreshes.
         */
        void onResult() {
            mRefresh.setRefreshing(false);
            if (init) {
                loadReader();
            }
        }
    }
}
