/*
 * Form screen that starts a signing activity on one file. It reads the file, folder and server
 * code from the intent and lets the user set title, comment, order mode, archive folder, watermark
 * and signers. The archive folder, watermark and signer choices come back from picker screens
 * through onActivityResult and are kept in fields until commit() builds the request. A
 * non-cancelable loading dialog stays up while the request runs; success closes the screen and
 * failure shows a toast.
 */
package com.bradarel.activity.works;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bradarel.R;
import com.bradarel.activity.AppCompatActivity;
import com.bradarel.activity.browser.DocBrowserActivity;
import com.bradarel.activity.browser.WatermarkBrowserActivity;
import com.bradarel.core.http.Json;
import com.bradarel.core.http.api.SigningWebService;
import com.bradarel.core.http.retrofit.Retrofit;
import com.bradarel.core.http.retrofit.StringCallback;
import com.bradarel.model.ResultToObject;
import com.bradarel.model.param.SigningLaunchParamInfo;
import com.bradarel.model.param.SigningUserInfo;
import com.bradarel.utils.DimensionUtils;
import com.bradarel.utils.FileUtils;
import com.bradarel.utils.MimeResource;
import com.bradarel.utils.OpenDoc;
import com.bradarel.widget.dialog.LoadDialog;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

public class SigningLaunchActivity
        extends AppCompatActivity
        implements View.OnClickListener {
    /**
     * Intent extra keys callers use to pass the file, its folder and the server code.
     */
    public static final String DATA_CODE = "data_code";
    public static final String DATA_FILE_ID = "data_fileId";
    public static final String DATA_FILE_NAME = "data_fileName";
    public static final String DATA_FOLDER_ID = "data_folderId";
    public static final String DATA_FOLDER_NAME = "data_folderName";

    /**
     * Tells onActivityResult which picker screen returned.
     */
    private static final int request_code_archive_folder = 1;
    private static final int request_code_watermark = 2;
    private static final int request_code_users = 3;

    private String mCode;
    private String mFileName;
    private String mFolderName;
    /**
     * 1 while the asc mode button is selected, 0 while the none mode button is; commit sends it as
     * a boolean.
     */
    private int mOrder;
    private long mFileId;
    private long mFolderId;
    /**
     * 0 means no watermark chosen; the watermark label is hidden in that state.
     */
    private long mWatermarkId;
    /**
     * 0 means no archive folder picked; the label then shows the source folder name.
     */
    private long mArchiveFolderId;
    private String mArchiveFolderName;
    /**
     * Signers returned by SigningUserActivity; null until the first return, and commit is refused
     * while it is null or empty.
     */
    private ArrayList<SigningUserInfo> mUser;

    private EditText txt_title;
    private EditText txt_comment;
    private TextView tv_file;
    private TextView tv_signing_mode_asc;
    private TextView tv_signing_mode_none;
    private RelativeLayout layout_signing_archive_folder;
    private TextView tv_signing_archive_folder;
    private RelativeLayout layout_signing_watermark;
    private TextView tv_signing_watermark;
    private RelativeLayout layout_signing_users;
    private TextView tv_signing_users;

    private LoadDialog mDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doc_signing_launch);

        findViewById(R.id.iv_back).setOnClickListener(this);

        txt_title = findViewById(R.id.txt_title);
        tv_file = findViewById(R.id.tv_file);
        tv_signing_mode_asc = findViewById(R.id.tv_signing_mode_asc);
        tv_signing_mode_none = findViewById(R.id.tv_signing_mode_none);
        layout_signing_archive_folder = findViewById(R.id.layout_signing_archive_folder);
        tv_signing_archive_folder = findViewById(R.id.tv_signing_archive_folder);
        layout_signing_watermark = findViewById(R.id.layout_signing_watermark);
        tv_signing_watermark = findViewById(R.id.tv_signing_watermark);
        layout_signing_users = findViewById(R.id.layout_signing_users);
        tv_signing_users = findViewById(R.id.tv_signing_users);
        txt_comment = findViewById(R.id.txt_comment);
        findViewById(R.id.btn_commit).setOnClickListener(this);

        tv_file.setOnClickListener(this);
        tv_signing_mode_asc.setOnClickListener(this);
        tv_signing_mode_none.setOnClickListener(this);
        layout_signing_archive_folder.setOnClickListener(this);
        layout_signing_watermark.setOnClickListener(this);
        layout_signing_users.setOnClickListener(this);

        Intent intent = getIntent();
        mFileId = intent.getLongExtra(DATA_FILE_ID, 0L);
        mFileName = intent.getStringExtra(DATA_FILE_NAME);
        mFolderId = intent.getLongExtra(DATA_FOLDER_ID, 0L);
        mFolderName = intent.getStringExtra(DATA_FOLDER_NAME);
        mCode = intent.getStringExtra(DATA_CODE);

        // The title starts from the file name run through FileUtils.getFileName, with the cursor
        // placed at its end.
        txt_title.setText(FileUtils.getFileName(mFileName));
        txt_title.setSelection(txt_title.length());
        // These watchers only show a toast at 50 and 300 characters.
        txt_title.addTextChangedListener(new OnTextWatcher(50));
        txt_comment.addTextChangedListener(new OnTextWatcher(300));
        tv_file.setText(mFileName);
        Drawable drawable = DimensionUtils.drawable(getApplicationContext(), MimeResource.get(mFileName));
        tv_file.setCompoundDrawablesRelativeWithIntrinsicBounds(drawable, null, null, null);
        // Defaults: asc mode selected, no archive folder picked and no watermark chosen.
        mOrder = 1;
        tv_signing_mode_asc.setSelected(true);
        tv_signing_mode_none.setSelected(false);
        mArchiveFolderId = 0L;
        // A source folder named Docs is shown as "/Docs".
        mArchiveFolderName = String.format("/%s", mFolderName);
        tv_signing_archive_folder.setText(mArchiveFolderName);
        mWatermarkId = 0L;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.iv_back) {
            finish();
        } else if (id == R.id.tv_file) {
            OpenDoc.openPreview(mFileId, mCode, this);
        } else if (id == R.id.tv_signing_mode_none) {
            mOrder = 0;
            tv_signing_mode_none.setSelected(true);
            tv_signing_mode_asc.setSelected(false);
        } else if (id == R.id.tv_signing_mode_asc) {
            mOrder = 1;
            tv_signing_mode_none.setSelected(false);
            tv_signing_mode_asc.setSelected(true);
        } else if (id == R.id.layout_signing_archive_folder) {
            // Opens the folder browser with operate value 5 and the mine and share sections
            // disabled; the chosen folder comes back under request_code_archive_folder.
            Intent intent = new Intent(getApplicationContext(), DocBrowserActivity.class);
            intent.putExtra("data_code", mCode);
            intent.putExtra("data_operate", 5);
            intent.putExtra("data_disable_mine", true);
            intent.putExtra("data_disable_share", true);
            startActivityForResult(intent, request_code_archive_folder);
        } else if (id == R.id.layout_signing_watermark) {
            Intent intent = new Intent(getApplicationContext(), WatermarkBrowserActivity.class);
            intent.putExtra("data_code", mCode);
            intent.putExtra("data_watermark_id", mWatermarkId);
            intent.putExtra("data_fileId", mFileId);
            startActivityForResult(intent, request_code_watermark);
        } else if (id == R.id.layout_signing_users) {
            Intent intent = new Intent(getApplicationContext(), SigningUserActivity.class);
            intent.putExtra("data_code", mCode);
            intent.putExtra("data_fileId", mFileId);
            // The current order and any signers already chosen go along as JSON, so the picker can
            // start from them.
            intent.putExtra("data_order", mOrder);
            if (mUser != null) {
                intent.putExtra("data_user", Json.toJson(mUser));
            }
            startActivityForResult(intent, request_code_users);
        } else if (id == R.id.btn_commit) {
            // The trimmed title must be non-empty and at least one signer must be chosen before
            // commit() is called.
            String title = txt_title.getText().toString().trim();
            if (title.length() == 0) {
                Toast.makeText(SigningLaunchActivity.this, R.string.signing_message_9, Toast.LENGTH_SHORT).show();
                return;
            }
            if (mUser == null || mUser.isEmpty()) {
                Toast.makeText(SigningLaunchActivity.this, R.string.signing_message_2, Toast.LENGTH_SHORT).show();
                return;
            }
            commit();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result without data leaves every choice unchanged.
        if (data == null) {
            return;
        }
        if (requestCode == request_code_archive_folder) {
            long folderId = data.getLongExtra("data_folderId", 0L);
            String path = data.getStringExtra("data_path");
            // Folder id 0 restores the default. Otherwise the label keeps only the last path
            // segment with its slash: "/a/b/Reports" becomes "/Reports".
            if (folderId == 0L) {
                mArchiveFolderId = 0L;
                mArchiveFolderName = String.format("/%s", mFolderName);
                tv_signing_archive_folder.setText(mArchiveFolderName);
            } else {
                mArchiveFolderId = folderId;
                mArchiveFolderName = path.substring(path.lastIndexOf("/"));
                tv_signing_archive_folder.setText(mArchiveFolderName);
            }
        } else if (requestCode == request_code_watermark) {
            // The watermark id is replaced by each return; 0 hides the label.
            mWatermarkId = data.getLongExtra("data_watermark_id", 0L);
            String text = data.getStringExtra("data_watermark_name");
            if (mWatermarkId == 0L) {
                tv_signing_watermark.setText(null);
                tv_signing_watermark.setVisibility(View.GONE);
            } else {
                tv_signing_watermark.setText(text);
                tv_signing_watermark.setVisibility(View.VISIBLE);
            }
        } else if (requestCode == request_code_users) {
            TypeToken<ArrayList<SigningUserInfo>> type = new TypeToken<ArrayList<SigningUserInfo>>() {
            };
            // The signer list is replaced by the returned JSON. The label joins usernames for
            // entries with a userId above 0 and mail addresses for the rest: an account user and
            // an outside signer give "name, address".
            mUser = Json.fromJson(data.getStringExtra("data_user"), type.getType());
            if (mUser != null && !mUser.isEmpty()) {
                StringBuilder builder = new StringBuilder();
                for (int i = 0; i < mUser.size(); ++i) {
                    SigningUserInfo user = mUser.get(i);
                    if (i > 0) {
                        builder.append(", ");
                    }
                    builder.append(user.userId > 0 ? user.username : user.mail);
                }
                tv_signing_users.setText(builder);
                tv_signing_users.setVisibility(View.VISIBLE);
            } else {
                tv_signing_users.setText(null);
                tv_signing_users.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns without any feedback if the web service cannot be created; otherwise the dialog
     * blocks input until a callback dismisses it.
     */
    private void commit() {
        SigningWebService webService = Retrofit.create(mCode, SigningWebService.class, getApplicationContext());
        if (webService == null) {
            return;
        }

        mDialog = new LoadDialog(this);
        mDialog.setCancelable(false);
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.setText(R.string.signing_launch_load);
        mDialog.show();

        String title = txt_title.getText().toString().trim();
        String comment = txt_comment.getText().toString().trim();

        SigningLaunchParamInfo info = new SigningLaunchParamInfo();
        // Math.max turns any negative folder id into 0.
        info.archiveFolderId = Math.max(mArchiveFolderId, 0L);
        info.comment = comment;
        info.fileId = mFileId;
        info.order = (mOrder == 0 ? false : true);
        info.title = title.isEmpty() ? mFileName : title;
        info.watermarkTemplateId = mWatermarkId;

        ArrayList<SigningLaunchParamInfo.SingerInfo> singerList = new ArrayList<>();
        // Each signer's index is its position in mUser, so the order chosen in the picker is the
        // order sent. Account users are sent by userId; others by mail address and comment. Every
        // signer gets an empty position list.
        for (int i = 0; i < mUser.size(); ++i) {
            SigningUserInfo user = mUser.get(i);
            SigningLaunchParamInfo.SingerInfo singer = new SigningLaunchParamInfo.SingerInfo();
            singer.index = i;
            if (user.userId > 0) {
                singer.userId = user.userId;
            } else {
                SigningLaunchParamInfo.SingerEmailInfo mail = new SigningLaunchParamInfo.SingerEmailInfo();
                mail.address = user.mail;
                mail.comment = user.comment;
                singer.mail = mail;
            }
            singer.positionList = new ArrayList<>();
            singerList.add(singer);
        }
        info.singerList = singerList;

        // Both callbacks dismiss the dialog first. Non-JSON text or a result other than -1 is
        // treated as a failure; otherwise a success toast is shown and the screen closes.
        webService.launchActivity(Retrofit.body(info)).enqueue(new StringCallback() {
            @Override
            protected void onResponse(String json) {
                mDialog.dismiss();
                if (Json.isNotJson(json)) {
                    onFailure();
                    return;
                }
                ResultToObject result = Json.fromJson(json, ResultToObject.class);
                if (result.result != -1) {
                    onFailure();
                    return;
                }
                Toast.makeText(SigningLaunchActivity.this, R.string.signing_launch_success, Toast.LENGTH_SHORT).show();
                finish();
            }

            @Override
            protected void onFailure() {
                mDialog.dismiss();
                Toast.makeText(SigningLaunchActivity.this, R.string.signing_launch_fail, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Shows a toast only when the text length equals max exactly; with max 50, typing the 50th
     * character warns once, a 51st character does not.
     */
    private final class OnTextWatcher implements TextWatcher {
        int max;

        OnTextWatcher(int max) {
            this.max = max;
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (s.length() == max) {
                String text = getString(R.string.signing_input_toast, max);
                Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    }


}
