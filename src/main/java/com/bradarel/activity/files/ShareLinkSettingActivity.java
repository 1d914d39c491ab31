/*
 * Creates a new share link for one file or folder, or edits an existing one, and then hands the
 * link text to the system share flow. onCreate reads the item's identity from the launching
 * intent, then loadBasicConfig fetches server settings whose watermark and access-user flags feed
 * initialize, which either sets defaults for a new link or loads the existing link by id. Two
 * ExternalDetailBizInfo objects are the shared state: mSourceExternal is the link as last returned
 * by the server, and mUpdateExternal collects edits from switches, date dialogs and picker
 * results. The share button chooses create, modify or direct sharing by comparing the two, and a
 * successful server reply replaces both objects, stores the new link id and broadcasts a refresh.
 */
package com.bradarel.activity.files;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;

import com.bradarel.Constant;
import com.bradarel.R;
import com.bradarel.activity.AppCompatActivity;
import com.bradarel.activity.browser.RightsShareLinkBrowserActivity;
import com.bradarel.activity.browser.UsersBrowserActivity;
import com.bradarel.activity.browser.WatermarkBrowserActivity;
import com.bradarel.activity.utils.ActivityUtils;
import com.bradarel.activity.utils.FolderNameUtils;
import com.bradarel.app.Logger;
import com.bradarel.app.Preferences;
import com.bradarel.core.http.Json;
import com.bradarel.core.http.URL;
import com.bradarel.core.http.api.ExternalWebService;
import com.bradarel.core.http.retrofit.Retrofit;
import com.bradarel.core.http.retrofit.StringCallback;
import com.bradarel.model.ExternalBasicConfigResult;
import com.bradarel.model.ExternalDetail;
import com.bradarel.model.ExternalEditDetail;
import com.bradarel.model.ResultToString;
import com.bradarel.model.biz.ExternalDetailBizInfo;
import com.bradarel.model.biz.UserTreeBizInfo;
import com.bradarel.model.param.ExternalInfo;
import com.bradarel.utils.DimensionUtils;
import com.bradarel.utils.MimeResource;
import com.bradarel.utils.SettingsUtils;
import com.bradarel.utils.TimeUtils;
import com.bradarel.widget.dialog.CalendarDialog;
import com.bradarel.widget.dialog.PositiveDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Listens to its own clicks and switch changes. Switch listeners are attached only at the end of
 * each initializeView, so the setChecked calls made during setup do not run onCheckedChanged and
 * do not alter mUpdateExternal.
 */
public class ShareLinkSettingActivity extends AppCompatActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    static final String TAG = ShareLinkSettingActivity.class.getName();
    /** 外链设置变更后发出的刷新广播 */
    public static final String ACTION = "com.bradarel.broadcast.action.refresh.link";
    /**
     * Intent extra keys read in onCreate. The DATA_CODE value is kept as mCode and passed to the
     * web-service, preference, settings and URL helpers.
     */
    public static final String DATA_CODE = "data_code";
    public static final String DATA_FILE_ID = "data_fileId";
    public static final String DATA_FILE_TYPE = "data_fileType";
    public static final String DATA_FILE_NAME = "data_fileName";
    public static final String DATA_FILE_RIGHTS = "data_fileRights";
    /**
     * A value above zero makes initialize load an existing link; when the extra is absent it
     * defaults to 0 and the screen starts as a new link.
     */
    public static final String DATA_EXTERNAL_ID = "data_externalId";
    /**
     * Request codes that let onActivityResult tell apart the watermark, access-user and rights
     * pickers.
     */
    private static final int request_code_watermark = 1;
    private static final int request_code_user = 2;
    private static final int request_code_rights = 3;
    RelativeLayout layout_back;
    ImageView iv_upload_visible;
    ImageView iv_upload_number;
    TextView tv_upload_visible;
    TextView tv_upload_number;
    RelativeLayout layout_watermark;
    RelativeLayout layout_access_user;
    RelativeLayout layout_access_rights;
    TextView tv_title;
    TextView tv_access_user;
    TextView tv_access_rights;
    TextView tv_share;
    TextView tv_name;
    TextView tv_time_start;
    TextView tv_time_end;
    TextView tv_watermark;
    EditText txt_password;
    EditText txt_limit_count;
    SwitchCompat switch_password;
    SwitchCompat switch_upload_visible;
    SwitchCompat switch_upload_number;
    RelativeLayout layout_time_start;
    RelativeLayout layout_time_end;
    RelativeLayout layout_password;
    LinearLayout layout_share_link_upload;
    LinearLayout layout_share_link_download;
    SwitchCompat switch_download_encrypt;
    LinearLayout layout_download_encrypt;
    SwitchCompat switch_download_online_access;
    TextView tv_download_decrypt_count_title;
    EditText txt_download_decrypt_count;
    String mCode;
    /**
     * Sent as fileId or folderId in create depending on mFileType, and passed to the watermark
     * picker.
     */
    long mFileId;
    /**
     * Rights the user holds on the item itself; they are only forwarded to the rights picker.
     */
    int mFileRights;
    /**
     * Compared with the file and folder constants in onCreate, onActivityResult, enableSocial and
     * create to choose icon, upload options and request type.
     */
    int mFileType;
    String mFileName;
    /**
     * Id of the link being edited. It stays 0 until a link is loaded or created, and
     * updateExternal replaces it with the id from the server reply so later share taps take the
     * modify or share path.
     */
    long mExternalId;
    /**
     * The link as last returned by the server. It stays null for a new link, which makes the share
     * button call create, and serves as the baseline that isEdited compares against.
     */
    ExternalDetailBizInfo mSourceExternal;
    /**
     * Working object that switches, dialogs and picker results write into; isEdited compares it
     * with mSourceExternal, and create and modify read it to build the request.
     */
    ExternalDetailBizInfo mUpdateExternal;

    /**
     * Binds the views, wires click listeners, reads the intent extras and sets the item icon
     * before any server call; switch listeners are left for initializeView.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_link_setting);
        layout_back = findViewById(R.id.layout_back);
        tv_title = findViewById(R.id.tv_title);
        tv_share = findViewById(R.id.tv_share);
        tv_name = findViewById(R.id.tv_name);
        switch_password = findViewById(R.id.switch_password);
        layout_password = findViewById(R.id.layout_password);
        txt_password = findViewById(R.id.txt_password);
        layout_time_start = findViewById(R.id.layout_time_start);
        tv_time_start = findViewById(R.id.tv_time_start);
        layout_time_end = findViewById(R.id.layout_time_end);
        tv_time_end = findViewById(R.id.tv_time_end);
        txt_limit_count = findViewById(R.id.txt_limit_count);
        layout_watermark = findViewById(R.id.layout_watermark);
        tv_watermark = findViewById(R.id.tv_watermark);
        layout_access_user = findViewById(R.id.layout_access_user);
        tv_access_user = findViewById(R.id.tv_access_user);
        layout_access_rights = findViewById(R.id.layout_access_rights);
        tv_access_rights = findViewById(R.id.tv_access_rights);
        layout_share_link_upload = findViewById(R.id.layout_share_link_upload);
        iv_upload_visible = findViewById(R.id.iv_upload_visible);
        tv_upload_visible = findViewById(R.id.tv_upload_visible);
        switch_upload_visible = findViewById(R.id.switch_upload_visible);
        iv_upload_number = findViewById(R.id.iv_upload_number);
        tv_upload_number = findViewById(R.id.tv_upload_number);
        switch_upload_number = findViewById(R.id.switch_upload_number);
        layout_share_link_download = findViewById(R.id.layout_share_link_download);
        switch_download_encrypt = findViewById(R.id.switch_download_encrypt);
        layout_download_encrypt = findViewById(R.id.layout_download_encrypt);
        switch_download_online_access = findViewById(R.id.switch_download_online_access);
        tv_download_decrypt_count_title = findViewById(R.id.tv_download_decrypt_count_title);
        txt_download_decrypt_count = findViewById(R.id.txt_download_decrypt_count);

        tv_title.setText(FolderNameUtils.linkName(getApplicationContext()));

        layout_back.setOnClickListener(this);
        tv_share.setOnClickListener(this);
        layout_time_start.setOnClickListener(this);
        layout_time_end.setOnClickListener(this);
        layout_watermark.setOnClickListener(this);
        layout_access_user.setOnClickListener(this);
        layout_access_rights.setOnClickListener(this);

        // Missing numeric extras default to 0, so a launch without DATA_EXTERNAL_ID is handled as
        // a new link.
        Intent intent = getIntent();
        mCode = intent.getStringExtra(DATA_CODE);
        mFileId = intent.getLongExtra(DATA_FILE_ID, 0);
        mFileType = intent.getIntExtra(DATA_FILE_TYPE, 0);
        mFileName = intent.getStringExtra(DATA_FILE_NAME);
        mFileRights = intent.getIntExtra(DATA_FILE_RIGHTS, 0);
        mExternalId = intent.getLongExtra(DATA_EXTERNAL_ID, 0);

        tv_name.setText(mFileName);
        // Files get an icon chosen from their name, any other type gets the folder icon. setBounds
        // is needed because setCompoundDrawables draws a drawable with the bounds it already has,
        // and an unbounded drawable would not show.
        if (mFileType == Constant.Doc.DOC_TYPE_FILE) {
            Drawable drawable = DimensionUtils.drawable(getApplicationContext(), MimeResource.get(mFileName));
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            tv_name.setCompoundDrawables(drawable, null, null, null);
        } else {
            Drawable drawable = DimensionUtils.drawable(getApplicationContext(), R.drawable.icon_folder_normal);
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            tv_name.setCompoundDrawables(drawable, null, null, null);
        }

        // A blank working object so that writes made before the server reply have somewhere to go;
        // initializeView for an existing link replaces it.
        mUpdateExternal = new ExternalDetailBizInfo();

        // Start of the asynchronous chain: basic config, then initialize, then for an existing
        // link the link detail request.
        loadBasicConfig();
    }

    /**
     * Dispatches by view id. The date rows open a calendar dialog, the three picker rows start
     * activities whose results arrive in onActivityResult, and the share text decides between
     * create, modify and sharing.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.layout_back) {
            finish();
        } else if (id == R.id.layout_time_start) {
            Calendar calendar = Calendar.getInstance(Locale.getDefault());
            // The dialog opens on the saved start date when one is set, otherwise on the current
            // day.
            if (!TextUtils.isEmpty(mUpdateExternal.startTimeString))
                calendar.setTimeInMillis(TimeUtils.parseTime(mUpdateExternal.startTimeString));
            CalendarDialog dialog = new CalendarDialog(this);
            dialog.setOnDateSetListener((year, monthOfYear, dayOfMonth) -> {
                // The picked date is written as the same formatted string to the label and to
                // mUpdateExternal, so isEdited sees a new date as a string difference.
                String time = TimeUtils.formatCalendar(year, monthOfYear, dayOfMonth);
                tv_time_start.setText(time);
                mUpdateExternal.startTimeString = time;
            });
            dialog.setCalendar(calendar);
            // The current time is passed as the dialog's minimum calendar.
            dialog.setMinCalendar(Calendar.getInstance());
            dialog.show();
        } else if (id == R.id.layout_time_end) {
            Calendar calendar = Calendar.getInstance(Locale.getDefault());
            // With no deadline saved yet the dialog opens three days ahead; opened on the 10th of
            // a month it shows the 13th. A saved deadline overrides this on the next line.
            calendar.add(Calendar.DATE, 3);
            if (!TextUtils.isEmpty(mUpdateExternal.availableDeadlineString))
                calendar.setTimeInMillis(TimeUtils.parseTime(mUpdateExternal.availableDeadlineString));
            CalendarDialog dialog = new CalendarDialog(this);
            dialog.setOnDateSetListener((year, monthOfYear, dayOfMonth) -> {
                String time = TimeUtils.formatCalendar(year, monthOfYear, dayOfMonth);
                tv_time_end.setText(time);
                mUpdateExternal.availableDeadlineString = time;
            });
            dialog.setCalendar(calendar);
            dialog.setMinCalendar(Calendar.getInstance());
            dialog.show();
        } else if (id == R.id.layout_watermark) {
            Intent intent = new Intent(getApplicationContext(), WatermarkBrowserActivity.class);
            // The watermark picker receives the current template id from the working object.
            intent.putExtra("data_code", mCode);
            intent.putExtra("data_fileId", mFileId);
            intent.putExtra("data_watermark_id", mUpdateExternal.watermarkTemplateId);
            startActivityForResult(intent, request_code_watermark);
        } else if (id == R.id.layout_access_user) {
            Intent intent = new Intent(getApplicationContext(), UsersBrowserActivity.class);
            intent.putExtra("data_disabled_tree_root", true);
            intent.putExtra("data_enabled_contact", true);
            startActivityForResult(intent, request_code_user);
        } else if (id == R.id.layout_access_rights) {
            // The rights picker gets the item's own rights, the item type, the link's current
            // rights, and the encrypted-download flag passed as data_disable_modify.
            int rights_files = mFileRights;
            int type = mFileType;
            int rights = mUpdateExternal.rights;
            Intent intent = new Intent(getApplicationContext(), RightsShareLinkBrowserActivity.class);
            intent.putExtra("data_rights_files", rights_files);
            intent.putExtra("data_type", type);
            intent.putExtra("data_rights", rights);
            intent.putExtra("data_disable_modify", mUpdateExternal.encryptDownload);
            startActivityForResult(intent, request_code_rights);
        } else if (id == R.id.tv_share) {
            // No loaded source or no link id means the link does not exist yet, so it is created.
            // Otherwise a changed setting goes through modify, and an unchanged one skips the
            // server and goes straight to sharing.
            if (mSourceExternal == null || mExternalId == 0) {
                create();
            } else {
                if (isEdited()) {
                    modify();
                } else {
                    shareTo();
                }
            }
        }
    }

    /**
     * Each branch needs a non-null data intent; resultCode is not checked, so any returned intent
     * is applied, while a picker that returns no intent leaves mUpdateExternal as it was.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == request_code_watermark && data != null) {
            // An id of 0 or less clears the watermark: the label and stored name become null while
            // the returned id is stored as it is.
            long id = data.getLongExtra("data_watermark_id", 0);
            String name = id > 0 ? data.getStringExtra("data_watermark_name") : null;
            tv_watermark.setText(name);
            mUpdateExternal.watermarkTemplateId = id;
            mUpdateExternal.watermarkTemplateName = name;
        } else if (requestCode == request_code_user && data != null) {
            ArrayList<UserTreeBizInfo> items = data.getParcelableArrayListExtra("data_user");
            // An empty or missing selection sets all three access lists to empty lists rather than
            // null, since the isNotEquals helpers in isEdited call size() on them.
            if (items == null || items.isEmpty()) {
                mUpdateExternal.accessUserList = new ArrayList<>();
                mUpdateExternal.accessGroupList = new ArrayList<>();
                mUpdateExternal.accessContactList = new ArrayList<>();
                tv_access_user.setText(null);
                return;
            }
            // The lists are rebuilt from the picker result alone, so a new selection replaces the
            // earlier one instead of adding to it.
            ArrayList<ExternalDetailBizInfo.Account> accounts = new ArrayList<>();
            ArrayList<ExternalDetailBizInfo.Group> groups = new ArrayList<>();
            ArrayList<ExternalDetailBizInfo.Contact> contacts = new ArrayList<>();
            for (UserTreeBizInfo user : items) {
                // Source types other than 2, 3, 4 and 8 are dropped silently. Account and group
                // ids stay int, while contact ids are widened to long.
                int sourceType = user.getSourceType();
                // 2: male account, 3: female account, 4: group, 8: contact
                if (sourceType == 2) {
                    ExternalDetailBizInfo.Account item = new ExternalDetailBizInfo.Account();
                    item.accountID = user.getSourceId();
                    item.gender = 0;
                    item.name = user.getItemName();
                    accounts.add(item);
                } else if (sourceType == 3) {
                    ExternalDetailBizInfo.Account item = new ExternalDetailBizInfo.Account();
                    item.accountID = user.getSourceId();
                    item.gender = 1;
                    item.name = user.getItemName();
                    accounts.add(item);
                } else if (sourceType == 4) {
                    ExternalDetailBizInfo.Group item = new ExternalDetailBizInfo.Group();
                    item.groupId = user.getSourceId();
                    item.groupName = user.getItemName();
                    groups.add(item);
                } else if (sourceType == 8) {
                    ExternalDetailBizInfo.Contact item = new ExternalDetailBizInfo.Contact();
                    item.contactId = user.getSourceId();
                    item.contactName = user.getItemName();
                    contacts.add(item);
                }
            }
            mUpdateExternal.accessUserList = accounts;
            mUpdateExternal.accessGroupList = groups;
            mUpdateExternal.accessContactList = contacts;
            // The label is rebuilt from the new lists, so it always matches what create or modify
            // would send.
            tv_access_user.setText(toUserGroupString(mUpdateExternal.accessUserList, mUpdateExternal.accessGroupList, mUpdateExternal.accessContactList));
        } else if (requestCode == request_code_rights && data != null) {
            // Falls back to the current rights when the picker sent no value.
            int rights = data.getIntExtra("data_rights", mUpdateExternal.rights);
            mUpdateExternal.rights = rights;
            tv_access_rights.setText(toRightsString(rights));

            // For folders any rights result resets both upload switches to off. The listeners are
            // attached by now, so these setChecked calls run onCheckedChanged and clear bits 2 and
            // 4 of confidential when they were on.
            if (mFileType == Constant.Doc.DOC_TYPE_FOLDER) {
                switch_upload_visible.setChecked(false);
                switch_upload_number.setChecked(false);

                // Upload options are usable only while rights include 16, which toRightsString
                // shows as upload; otherwise they are greyed and disabled.
                if ((rights & 16) == 16) {
                    iv_upload_visible.setImageResource(R.drawable.icon_share_link_visible_big);
                    tv_upload_visible.setTextColor(DimensionUtils.color(getApplicationContext(), R.color.color_ff333333));
                    iv_upload_number.setImageResource(R.drawable.icon_share_link_number_big);
                    tv_upload_number.setTextColor(DimensionUtils.color(getApplicationContext(), R.color.color_ff333333));

                    switch_upload_visible.setEnabled(true);
                    switch_upload_number.setEnabled(true);
                } else {
                    iv_upload_visible.setImageResource(R.drawable.icon_share_link_visible_big_gray);
                    tv_upload_visible.setTextColor(DimensionUtils.color(getApplicationContext(), R.color.color_ff999999));
                    iv_upload_number.setImageResource(R.drawable.icon_share_link_number_big_gray);
                    tv_upload_number.setTextColor(DimensionUtils.color(getApplicationContext(), R.color.color_ff999999));

                    switch_upload_visible.setEnabled(false);
                    switch_upload_number.setEnabled(false);
                }
            }
            // Encrypted download stays on only while rights include 8, shown as read. With rights
            // 4 and the switch on, it is turned off here, and onCheckedChanged then hides its
            // panel and resets online access.
            if (switch_download_encrypt.isChecked() && (rights & 8) != 8) {
                switch_download_encrypt.setChecked(false);
            }
        }
    }

    /**
     * Mirrors each switch into mUpdateExternal: the password and two upload switches toggle single
     * bits of confidential, and the two download switches set the encryption fields.
     */
    @Override
    public void onCheckedChanged(CompoundButton view, boolean isChecked) {
        int id = view.getId();
        if (id == R.id.switch_password) {
            int confidential = mUpdateExternal.confidential;

            // bit 8 of confidential marks a link without password
            if (isChecked) {
                // A bit is added or removed only when its state differs, so repeated calls leave
                // the mask as it is; with confidential 10 (8 plus 2), turning the password switch
                // on gives 2.
                if ((confidential & 8) == 8) {
                    mUpdateExternal.confidential = confidential - 8;
                }
                // Restores the password held in the working object into the field and puts the
                // cursor at its end.
                txt_password.setText(mUpdateExternal.password);
                txt_password.setSelection(txt_password.length());

                layout_password.setVisibility(View.VISIBLE);
            } else {
                if ((confidential & 8) != 8) {
                    mUpdateExternal.confidential = confidential + 8;
                }
                // Turning the switch off only empties the field; mUpdateExternal.password keeps
                // its old value until create or modify copies the field text into it.
                txt_password.setText(null);
                layout_password.setVisibility(View.GONE);
            }
        } else if (id == R.id.switch_upload_visible) {
            int confidential = mUpdateExternal.confidential;

            if (isChecked) {
                // Bit 2 follows the upload-visible switch; e.g. confidential 8 becomes 10 when it
                // is turned on and 8 again when it is turned off.
                if ((confidential & 2) != 2) {
                    mUpdateExternal.confidential = confidential + 2;
                }
            } else {
                if ((confidential & 2) == 2) {
                    mUpdateExternal.confidential = confidential - 2;
                }
            }
        } else if (id == R.id.switch_upload_number) {
            int confidential = mUpdateExternal.confidential;

            if (isChecked) {
                // Bit 4 follows the upload-number switch in the same way; e.g. confidential 2
                // becomes 6 and back.
                if ((confidential & 4) != 4) {
                    mUpdateExternal.confidential = confidential + 4;
                }
            } else {
                if ((confidential & 4) == 4) {
                    mUpdateExternal.confidential = confidential - 4;
                }
            }
        } else if (id == R.id.switch_download_encrypt) {
            // Either direction also turns online access off and disables its count field, so
            // online access always starts from off after the encryption switch changes.
            layout_download_encrypt.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            mUpdateExternal.encryptDownload = isChecked;

            switch_download_online_access.setChecked(false);
            txt_download_decrypt_count.setEnabled(false);

            // Turning encryption on strips bit 64, shown as write, from rights; 76 becomes 12 and
            // the label is refreshed. Turning it off does not put the bit back.
            if (isChecked && (mUpdateExternal.rights & 64) == 64) {
                mUpdateExternal.rights -= 64;
                tv_access_rights.setText(toRightsString(mUpdateExternal.rights));
            }
        } else if (id == R.id.switch_download_online_access) {
            if (isChecked) {
                tv_download_decrypt_count_title.setTextColor(DimensionUtils.color(getApplicationContext(), R.color.color_ff333333));
                txt_download_decrypt_count.setEnabled(true);
                // Enabling online access puts a default count of 10 in both the field and the
                // working object; the field text is what create, modify and isEdited read.
                txt_download_decrypt_count.setText(String.valueOf(10));

                mUpdateExternal.openEncryptionOnline = true;
                mUpdateExternal.openEncryptionNumber = 10;
            } else {
                tv_download_decrypt_count_title.setTextColor(DimensionUtils.color(getApplicationContext(), R.color.color_ff999999));
                txt_download_decrypt_count.setEnabled(false);
                txt_download_decrypt_count.setText(null);

                // Disabling it clears the field and stores 0, which isEdited also reads from the
                // now empty field.
                mUpdateExternal.openEncryptionOnline = false;
                mUpdateExternal.openEncryptionNumber = 0;
            }
        }
    }

    /**
     * Shows the upload block only for folders and the encrypted-download block only when the
     * settings helper allows it for this mCode.
     */
    private void enableSocial() {
        boolean isFolder = (mFileType == Constant.Doc.DOC_TYPE_FOLDER);
        layout_share_link_upload.setVisibility(isFolder ? View.VISIBLE : View.GONE);

        boolean isEnable = SettingsUtils.isEnableEncryptionDownload(mCode, getApplicationContext());
        layout_share_link_download.setVisibility(isEnable ? View.VISIBLE : View.GONE);
    }

    /**
     * Sets up the screen for a new link: password on, every switch otherwise off, upload options
     * greyed and disabled, working rights 4 (preview only), and then attaches the switch
     * listeners.
     */
    private void initializeView(boolean disabled_set_watermark, boolean disabled_set_accessUser) {
        enableSocial();

        // These setChecked calls run before the listeners are attached at the end, so confidential
        // in the working object is not changed by them.
        switch_password.setChecked(true);
        switch_upload_visible.setChecked(false);
        switch_upload_number.setChecked(false);
        switch_download_encrypt.setChecked(false);
        switch_download_online_access.setChecked(false);

        layout_password.setVisibility(View.VISIBLE);

        iv_upload_visible.setImageResource(R.drawable.icon_share_link_visible_big_gray);
        tv_upload_visible.setTextColor(DimensionUtils.color(getApplicationContext(), R.color.color_ff999999));
        iv_upload_number.setImageResource(R.drawable.icon_share_link_number_big_gray);
        tv_upload_number.setTextColor(DimensionUtils.color(getApplicationContext(), R.color.color_ff999999));

        switch_upload_visible.setEnabled(false);
        switch_upload_number.setEnabled(false);

        layout_watermark.setVisibility(disabled_set_watermark ? View.GONE : View.VISIBLE);
        layout_access_user.setVisibility(disabled_set_accessUser ? View.GONE : View.VISIBLE);

        // Only the label shows today's date; mUpdateExternal.startTimeString is not changed here,
        // so create sends whatever the working object holds unless a date is picked.
        tv_time_start.setText(TimeUtils.formatYearDay(new java.util.Date()));

        // Rights 4 pass through toRights in create, so the request carries 6.
        mUpdateExternal.rights = 4;
        tv_access_rights.setText(toRightsString(mUpdateExternal.rights));

        layout_download_encrypt.setVisibility(View.GONE);
        tv_download_decrypt_count_title.setTextColor(DimensionUtils.color(getApplicationContext(), R.color.color_ff999999));
        txt_download_decrypt_count.setEnabled(false);

        switch_password.setOnCheckedChangeListener(this);
        switch_upload_visible.setOnCheckedChangeListener(this);
        switch_upload_number.setOnCheckedChangeListener(this);
        switch_download_encrypt.setOnCheckedChangeListener(this);
        switch_download_online_access.setOnCheckedChangeListener(this);
    }

    /**
     * Fills the screen from a link loaded from the server and builds two ExternalDetailBizInfo
     * objects from it, one kept as the baseline for isEdited and one to edit.
     */
    private void initializeView(ExternalDetailBizInfo external, boolean disabled_setWatermark, boolean disabled_setAccessUsers) {
        mSourceExternal = new ExternalDetailBizInfo(external);
        mUpdateExternal = new ExternalDetailBizInfo(external);

        enableSocial();

        int confidential = external.confidential;
        String password = external.password;
        String createTime = external.createTimeString;
        String startTimeString = external.startTimeString;
        String availableDeadlineString = external.availableDeadlineString;
        int availableNum = external.availableNum;
        String watermark_name = external.watermarkTemplateName;
        ArrayList<ExternalDetailBizInfo.Account> accessUserList = external.accessUserList;
        ArrayList<ExternalDetailBizInfo.Group> accessGroupList = external.accessGroupList;
        ArrayList<ExternalDetailBizInfo.Contact> accessContactList = external.accessContactList;
        int rights = external.rights;

        // Bit 8 of confidential turns the password switch off and hides the field; without it the
        // stored password is shown with the cursor at its end.
        if ((confidential & 8) == 8) {
            switch_password.setChecked(false);
            txt_password.setText(null);
            layout_password.setVisibility(View.GONE);
        } else {
            switch_password.setChecked(true);
            txt_password.setText(password);
            txt_password.setSelection(txt_password.length());

            layout_password.setVisibility(View.VISIBLE);
        }
        txt_password.requestFocus();

        // A blank start time falls back to the creation time for display and leaves the start
        // label disabled; a set start time is shown and the label stays enabled.
        boolean flag_time_start = (startTimeString != null) && (startTimeString.length() > 0);
        long date_time_start = flag_time_start ? TimeUtils.parseTime(startTimeString) : TimeUtils.parseTime(createTime);
        tv_time_start.setText(TimeUtils.formatYearDay(new java.util.Date(date_time_start)));
        tv_time_start.setEnabled(flag_time_start);

        // The deadline label is filled only when the link has a deadline.
        if (!TextUtils.isEmpty(availableDeadlineString)) {
            long date_time_end = TimeUtils.parseTime(availableDeadlineString);
            tv_time_end.setText(TimeUtils.formatYearDay(new java.util.Date(date_time_end)));
        }

        // A limit of 0 or less leaves the field empty, which isEdited, create and modify read back
        // as 0.
        if (availableNum > 0) {
            txt_limit_count.setText(String.valueOf(availableNum));
        }

        tv_watermark.setText(watermark_name);
        layout_watermark.setVisibility(disabled_setWatermark ? View.GONE : View.VISIBLE);

        tv_access_user.setText(toUserGroupString(accessUserList, accessGroupList, accessContactList));
        layout_access_user.setVisibility(disabled_setAccessUsers ? View.GONE : View.VISIBLE);

        tv_access_rights.setText(toRightsString(rights));

        // The upload switches follow bits 2 and 4 of confidential and are set before the listeners
        // are attached, so these calls do not change the mask.
        switch_upload_visible.setChecked((confidential & 2) == 2);
        switch_upload_number.setChecked((confidential & 4) == 4);

        // Same rule as in onActivityResult: upload options are enabled only while rights include
        // 16.
        if ((rights & 16) == 16) {
            iv_upload_visible.setImageResource(R.drawable.icon_share_link_visible_big);
            tv_upload_visible.setTextColor(DimensionUtils.color(getApplicationContext(), R.color.color_ff333333));
            iv_upload_number.setImageResource(R.drawable.icon_share_link_number_big);
            tv_upload_number.setTextColor(DimensionUtils.color(getApplicationContext(), R.color.color_ff333333));

            switch_upload_visible.setEnabled(true);
            switch_upload_number.setEnabled(true);
        } else {
            iv_upload_visible.setImageResource(R.drawable.icon_share_link_visible_big_gray);
            tv_upload_visible.setTextColor(DimensionUtils.color(getApplicationContext(), R.color.color_ff999999));
            iv_upload_number.setImageResource(R.drawable.icon_share_link_number_big_gray);
            tv_upload_number.setTextColor(DimensionUtils.color(getApplicationContext(), R.color.color_ff999999));

            switch_upload_visible.setEnabled(false);
            switch_upload_number.setEnabled(false);
        }

        switch_download_encrypt.setChecked(external.encryptDownload);
        layout_download_encrypt.setVisibility(external.encryptDownload ? View.VISIBLE : View.GONE);

        // The count field shows the stored number only when online access is on; otherwise it is
        // emptied, which reads back as 0.
        switch_download_online_access.setChecked(external.openEncryptionOnline);
        if (external.openEncryptionOnline) {
            tv_download_decrypt_count_title.setTextColor(DimensionUtils.color(getApplicationContext(), R.color.color_ff333333));
            txt_download_decrypt_count.setText(String.valueOf(external.openEncryptionNumber));
            txt_download_decrypt_count.setEnabled(true);
        } else {
            tv_download_decrypt_count_title.setTextColor(DimensionUtils.color(getApplicationContext(), R.color.color_ff999999));
            txt_download_decrypt_count.setText(null);
            txt_download_decrypt_count.setEnabled(false);
        }

        // Listeners are attached only after all states are restored, so the setChecked calls above
        // do not run onCheckedChanged.
        switch_password.setOnCheckedChangeListener(this);
        switch_upload_visible.setOnCheckedChangeListener(this);
        switch_upload_number.setOnCheckedChangeListener(this);
        switch_download_encrypt.setOnCheckedChangeListener(this);
        switch_download_online_access.setOnCheckedChangeListener(this);

        // links created by another user are read-only
        if (external.userId != Preferences.Auth.getAccessUserId(mCode, getApplicationContext())) {
            switch_password.setEnabled(false);
            layout_time_start.setEnabled(false);
            layout_time_end.setEnabled(false);
            txt_limit_count.setEnabled(false);
            layout_watermark.setEnabled(false);
            layout_access_user.setEnabled(false);
            layout_access_rights.setEnabled(false);
            switch_upload_visible.setEnabled(false);
            switch_upload_number.setEnabled(false);
            switch_download_encrypt.setEnabled(false);
            switch_download_online_access.setEnabled(false);
            txt_download_decrypt_count.setEnabled(false);
        }
    }

    /**
     * Builds a comma-joined label of names, contacts first, then groups, then accounts, each loop
     * stopping once five or more names are held, and appends a count text when the total exceeds
     * five.
     */
    private String toUserGroupString(ArrayList<ExternalDetailBizInfo.Account> accessUserList, ArrayList<ExternalDetailBizInfo.Group> accessGroupList, ArrayList<ExternalDetailBizInfo.Contact> accessContactList) {
        ArrayList<String> names = new ArrayList<>();
        // Used as a plain counter. Accounts are counted only when fewer than five names were
        // gathered; with 3 contacts, 1 group and 4 accounts the names are 3, 1 and 1, the total is
        // 8, and the count text is appended with 8.
        AtomicInteger total = new AtomicInteger();
        if (accessContactList != null) {
            total.addAndGet(accessContactList.size());
            for (ExternalDetailBizInfo.Contact contact : accessContactList) {
                names.add(contact.contactName);
                if (names.size() >= 5) break;
            }
        }
        if (accessGroupList != null) {
            total.addAndGet(accessGroupList.size());
            for (ExternalDetailBizInfo.Group group : accessGroupList) {
                names.add(group.groupName);
                if (names.size() >= 5) break;
            }
        }
        if (accessUserList != null && names.size() < 5) {
            total.addAndGet(accessUserList.size());
            for (ExternalDetailBizInfo.Account user : accessUserList) {
                names.add(user.name);
                if (names.size() >= 5) break;
            }
        }

        StringBuilder builder = new StringBuilder();
        for (String name : names) {
            builder.append(",").append(name);
        }
        // Removes the leading comma; with no names the result is an empty string.
        if (builder.length() > 0) builder.deleteCharAt(0);
        if (total.get() > 5) {
            builder.append(getString(R.string.share_link_detail_access_user_content, total.get()));
        }
        return builder.toString();
    }

    /**
     * Maps rights bits 4, 8, 16 and 64 to the preview, read, upload and write names in that order.
     * 28 (4 plus 8 plus 16) gives preview, read, upload; other bits are ignored, so 6 shows only
     * preview.
     */
    private String toRightsString(int rights) {
        ArrayList<String> names = new ArrayList<>();
        if ((rights & 4) == 4) {
            names.add(getString(R.string.rights_preview));
        }
        if ((rights & 8) == 8) {
            names.add(getString(R.string.rights_read));
        }
        if ((rights & 16) == 16) {
            names.add(getString(R.string.rights_upload));
        }
        if ((rights & 64) == 64) {
            names.add(getString(R.string.rights_write));
        }

        StringBuilder builder = new StringBuilder();
        for (String name : names) {
            builder.append(",").append(name);
        }
        if (builder.length() > 0) builder.deleteCharAt(0);
        return builder.toString();
    }

    /**
     * Chooses between loading the existing link and setting up a new one, passing on the two flags
     * that hide the watermark and access-user rows.
     */
    private void initialize(boolean disabled_setWatermark, boolean disabled_setAccessUsers) {
        if (mExternalId > 0) {
            initializeExternal(mExternalId, disabled_setWatermark, disabled_setAccessUsers);
        } else {
            initializeView(disabled_setWatermark, disabled_setAccessUsers);
        }
    }

    /**
     * Fetches the server's basic settings before anything else. When no web service can be built
     * the method returns without calling initialize.
     */
    private void loadBasicConfig() {
        ExternalWebService webService = Retrofit.create(mCode, ExternalWebService.class, getApplicationContext());
        if (webService == null) return;

        webService.getBasicConfig().enqueue(new StringCallback() {
            @Override
            protected void onResponse(String body) {
                // A result code of -1 counts as success in this and every other callback in this
                // class; a body that is not JSON or has another code falls back to
                // initialize(false, false), which shows both the watermark and access-user rows.
                if (Json.isNotJson(body)) {
                    onFailure();
                    return;
                }
                ExternalBasicConfigResult result = Json.fromJson(body, ExternalBasicConfigResult.class);
                if (result.result != -1) {
                    onFailure();
                    return;
                }
                // The server's flags decide whether the watermark and access-user rows are shown.
                ShareLinkSettingActivity.this.initialize(result.data.disabledSetWatermark, result.data.disabledSetAccessUsers);
            }

            @Override
            protected void onFailure() {
                ShareLinkSettingActivity.this.initialize(false, false);
            }
        });
    }

    /**
     * Loads the existing link by id and hands it to initializeView. On failure only a toast is
     * shown; initializeView is not called, so the switch listeners are not attached and
     * mSourceExternal stays null.
     */
    private void initializeExternal(long externalId, boolean disabled_setWatermark, boolean disabled_setAccessUsers) {
        ExternalWebService webService = Retrofit.create(mCode, ExternalWebService.class, getApplicationContext());
        if (webService == null) return;
        webService.getExternalInfo(externalId).enqueue(new StringCallback() {
            @Override
            protected void onResponse(String body) {
                if (!Json.check(body)) {
                    onFailure();
                    return;
                }
                ExternalDetail result = Json.fromJson(body, ExternalDetail.class);
                // The success check uses the result code nested inside the reply, -1 again
                // counting as success.
                if (result == null || result.getResult().getResult() != -1) {
                    onFailure();
                    return;
                }
                ExternalDetailBizInfo external = result.getInfo();
                ShareLinkSettingActivity.this.initializeView(external, disabled_setWatermark, disabled_setAccessUsers);
            }

            @Override
            protected void onFailure() {
                Toast.makeText(ShareLinkSettingActivity.this, R.string.share_link_init_error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Returns true at the first difference found between the working object, plus the raw text of
     * the password, limit and decrypt-count fields, and the server snapshot. A missing snapshot or
     * a working id of 0 counts as edited. Each branch logs its reason.
     */
    private boolean isEdited() {
        String password = txt_password.getText().toString();
        String limit = txt_limit_count.getText().toString();
        String decryptCount = txt_download_decrypt_count.getText().toString();

        // An empty field counts as 0, matching how create and modify read the same fields.
        int availableNum = limit.isEmpty() ? 0 : Integer.parseInt(limit);
        int openEncryptionNumber = decryptCount.isEmpty() ? 0 : Integer.parseInt(decryptCount);

        Logger.d(TAG, "Share Link Edited");
        if ((mSourceExternal == null) || mUpdateExternal.externalId == 0) {

            Logger.w(TAG, "mSourceExternal=" + mSourceExternal +
                    " mUpdateExternal=" + mUpdateExternal);

            return true;
        } else if (mUpdateExternal.confidential != mSourceExternal.confidential) {

            Logger.w(TAG, "mUpdateExternal.confidential=" + mUpdateExternal.confidential +
                    " mSourceExternal.confidential=" + mSourceExternal.confidential);

            return true;
        } else if (!password.equals(mSourceExternal.password)) {

            Logger.w(TAG, "password modified");

            return true;
        } else if (!TextUtils.equals(mUpdateExternal.startTimeString, mSourceExternal.startTimeString)) {

            Logger.w(TAG, "mUpdateExternal.startTimeString=" + mUpdateExternal.startTimeString +
                    " mUpdateExternal.startTimeString=" + mUpdateExternal.startTimeString);

            return true;
        } else if (!TextUtils.equals(mUpdateExternal.availableDeadlineString, mSourceExternal.availableDeadlineString)) {

            Logger.w(TAG, "mUpdateExternal.availableDeadlineString=" + mUpdateExternal.availableDeadlineString +
                    " mUpdateExternal.availableDeadlineString=" + mUpdateExternal.availableDeadlineString);

            return true;
        } else if (availableNum != mSourceExternal.availableNum) {

            Logger.w(TAG, "availableNum=" + availableNum +
                    " mSourceExternal.availableNum=" + mSourceExternal.availableNum);

            return true;
        } else if (mUpdateExternal.watermarkTemplateId != mSourceExternal.watermarkTemplateId) {

            Logger.w(TAG, "mUpdateExternal.watermarkTemplateId=" + mUpdateExternal.watermarkTemplateId +
                    " mSourceExternal.watermarkTemplateId=" + mSourceExternal.watermarkTemplateId);

            return true;
        } else if (isNotEqualsAccount(mUpdateExternal.accessUserList, mSourceExternal.accessUserList)) {

            Logger.w(TAG, "mUpdateExternal.accessUserList=" + Arrays.toString(toAccountArray(mUpdateExternal.accessUserList))
                    + " mSourceExternal.accessUserList=" + Arrays.toString(toAccountArray(mSourceExternal.accessUserList)));

            return true;
        } else if (isNotEqualsGroup(mUpdateExternal.accessGroupList, mSourceExternal.accessGroupList)) {

            Logger.w(TAG, "mUpdateExternal.accessGroupList=" + Arrays.toString(toGroupArray(mUpdateExternal.accessGroupList))
                    + " mSourceExternal.accessUserList=" + Arrays.toString(toGroupArray(mSourceExternal.accessGroupList)));

            return true;
        } else if (isNotEqualsContact(mUpdateExternal.accessContactList, mSourceExternal.accessContactList)) {

            Logger.w(TAG, "mUpdateExternal.accessContactList=" + Arrays.toString(toContactArray(mUpdateExternal.accessContactList))
                    + " mSourceExternal.accessContactList=" + Arrays.toString(toContactArray(mSourceExternal.accessContactList)));

            return true;
        } else if (mUpdateExternal.rights != mSourceExternal.rights) {

            Logger.w(TAG, "mUpdateExternal.rights=" + mUpdateExternal.rights +
                    " mSourceExternal.rights=" + mSourceExternal.rights);

            return true;
        } else if (mUpdateExternal.encryptDownload != mSourceExternal.encryptDownload) {

            Logger.w(TAG, "mUpdateExternal.encryptDownload=" + mUpdateExternal.encryptDownload +
                    " mSourceExternal.encryptDownload=" + mSourceExternal.encryptDownload);

            return true;
        } else if (mUpdateExternal.openEncryptionOnline != mSourceExternal.openEncryptionOnline) {

            Logger.w(TAG, "mUpdateExternal.openEncryptionOnline=" + mUpdateExternal.openEncryptionOnline +
                    " mSourceExternal.openEncryptionOnline=" + mSourceExternal.openEncryptionOnline);

            return true;
        } else if (openEncryptionNumber != mSourceExternal.openEncryptionNumber) {

            Logger.w(TAG, "openEncryptionNumber=" + openEncryptionNumber +
                    " mSourceExternal.openEncryptionNumber=" + mSourceExternal.openEncryptionNumber);

            return true;
        }
        return false;
    }

    /**
     * Reports a difference when the sizes differ or any updated id is missing from the source ids.
     * The map holds the source entries despite its name. Both lists must be non-null. Order is
     * ignored, and with duplicates, updated ids 1, 1 against source ids 1, 2 compare equal.
     */
    private boolean isNotEqualsAccount(ArrayList<ExternalDetailBizInfo.Account> updateAccounts, ArrayList<ExternalDetailBizInfo.Account> srcAccounts) {
        if (srcAccounts.size() != updateAccounts.size()) return true;
        HashMap<Integer, ExternalDetailBizInfo.Account> updateMap = new HashMap<>();
        for (ExternalDetailBizInfo.Account account : srcAccounts) {
            updateMap.put(account.accountID, account);
        }
        for (ExternalDetailBizInfo.Account account : updateAccounts) {
            if (!updateMap.containsKey(account.accountID)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same rule as isNotEqualsAccount, keyed on group ids.
     */
    private boolean isNotEqualsGroup(ArrayList<ExternalDetailBizInfo.Group> updateGroups, ArrayList<ExternalDetailBizInfo.Group> srcGroups) {
        if (srcGroups.size() != updateGroups.size()) return true;
        HashMap<Integer, ExternalDetailBizInfo.Group> updateMap = new HashMap<>();
        for (ExternalDetailBizInfo.Group account : srcGroups) {
            updateMap.put(account.groupId, account);
        }
        for (ExternalDetailBizInfo.Group group : updateGroups) {
            if (!updateMap.containsKey(group.groupId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same rule as isNotEqualsAccount, keyed on long contact ids.
     */
    private boolean isNotEqualsContact(ArrayList<ExternalDetailBizInfo.Contact> updateContacts, ArrayList<ExternalDetailBizInfo.Contact> srcContacts) {
        if (srcContacts.size() != updateContacts.size()) return true;
        HashMap<Long, ExternalDetailBizInfo.Contact> updateMap = new HashMap<>();
        for (ExternalDetailBizInfo.Contact account : srcContacts) {
            updateMap.put(account.contactId, account);
        }
        for (ExternalDetailBizInfo.Contact contact : updateContacts) {
            if (!updateMap.containsKey(contact.contactId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Null or empty input gives an empty array, so create and modify always send non-null id
     * arrays.
     */
    private int[] toAccountArray(ArrayList<ExternalDetailBizInfo.Account> accounts) {
        if (accounts == null || accounts.isEmpty()) {
            return new int[0];
        }
        int[] ids = new int[accounts.size()];
        int i = 0;
        for (ExternalDetailBizInfo.Account account : accounts) {
            ids[i++] = account.accountID;
        }
        return ids;
    }

    /**
     * Same as toAccountArray for group ids.
     */
    private int[] toGroupArray(ArrayList<ExternalDetailBizInfo.Group> groups) {
        if (groups == null || groups.isEmpty()) {
            return new int[0];
        }
        int[] ids = new int[groups.size()];
        int i = 0;
        for (ExternalDetailBizInfo.Group group : groups) {
            ids[i++] = group.groupId;
        }
        return ids;
    }

    /**
     * Same as toAccountArray for contact ids, kept as long.
     */
    private long[] toContactArray(ArrayList<ExternalDetailBizInfo.Contact> contacts) {
        if (contacts == null || contacts.isEmpty()) {
            return new long[0];
        }
        long[] ids = new long[contacts.size()];
        int i = 0;
        for (ExternalDetailBizInfo.Contact contact : contacts) {
            ids[i++] = contact.contactId;
        }
        return ids;
    }

    /**
     * Null or empty input gives an empty map; when two accounts share an id, the later one wins.
     */
    private HashMap<Integer, ExternalDetailBizInfo.Account> toAccountMap(ArrayList<ExternalDetailBizInfo.Account> accounts) {
        HashMap<Integer, ExternalDetailBizInfo.Account> accountMap = new HashMap<>();
        if (accounts == null || accounts.isEmpty()) {
            return accountMap;
        }
        for (ExternalDetailBizInfo.Account account : accounts) {
            accountMap.put(account.accountID, account);
        }
        return accountMap;
    }

    /**
     * Same as toAccountMap, keyed on group ids.
     */
    private HashMap<Integer, ExternalDetailBizInfo.Group> toGroupMap(ArrayList<ExternalDetailBizInfo.Group> groups) {
        HashMap<Integer, ExternalDetailBizInfo.Group> groupMap = new HashMap<>();
        if (groups == null || groups.isEmpty()) {
            return groupMap;
        }
        for (ExternalDetailBizInfo.Group group : groups) {
            groupMap.put(group.groupId, group);
        }
        return groupMap;
    }

    /**
     * Same as toAccountMap, keyed on long contact ids.
     */
    private HashMap<Long, ExternalDetailBizInfo.Contact> toContactMap(ArrayList<ExternalDetailBizInfo.Contact> contacts) {
        HashMap<Long, ExternalDetailBizInfo.Contact> contactMap = new HashMap<>();
        if (contacts == null || contacts.isEmpty()) {
            return contactMap;
        }
        for (ExternalDetailBizInfo.Contact contact : contacts) {
            contactMap.put(contact.contactId, contact);
        }
        return contactMap;
    }

    /**
     * Needs a link id; builds the share text from the file name, the working object's password and
     * the URL built from fileKey, then passes it to the external share helper.
     */
    private void shareTo() {
        if (mUpdateExternal == null || mExternalId == 0) return;
        String fileName = mFileName;
        // The password line is left out when the working object has no password; after a save the
        // working object is rebuilt from the server reply, so the password shared is the one in
        // that reply.
        String passwordString = TextUtils.isEmpty(mUpdateExternal.password) ? null : getString(R.string.share_link_detail_share_to_password) + ":" + mUpdateExternal.password;
        String url = URL.link(mCode, getApplicationContext(), mUpdateExternal.fileKey);
        String content = shareText(fileName, passwordString, url);
        ActivityUtils.shareExternal(getApplicationContext(), content);
    }

    /**
     * Produces four lines: app name with the link name in brackets, the item name, the password
     * line, and the URL. Without a password the third line is empty, e.g. the name line followed
     * by a blank line and then the URL line.
     */
    private String shareText(String fileName, String password, String url) {
        String title = getString(R.string.app_name) + "【" + FolderNameUtils.linkName(getApplicationContext()) + "】";
        String name = getString(R.string.share_link_detail_share_to_name) + ":";
        String url_to = getString(R.string.share_link_detail_share_to_url) + ":";
        StringBuilder builder = new StringBuilder().append(title)
                .append("\n")
                .append(name)
                .append(fileName)
                .append("\n");
        if (password != null) {
            builder.append(password);
        }
        builder.append("\n").append(url_to).append(url);
        return builder.toString();
    }

    /**
     * Copies the field texts into the working object first, so later edits and sharing see the
     * values that were sent, then builds an ExternalInfo carrying fileId or folderId according to
     * the item type.
     */
    private void create() {
        ExternalWebService webService = Retrofit.create(mCode, ExternalWebService.class, getApplicationContext());
        if (webService == null) return;
        String password = txt_password.getText().toString();
        String limit = txt_limit_count.getText().toString();
        String decryptCount = txt_download_decrypt_count.getText().toString();
        // An empty limit or count field sends 0.
        int availableTimes = limit.isEmpty() ? 0 : Integer.parseInt(limit);
        int openEncryptionNumber = decryptCount.isEmpty() ? 0 : Integer.parseInt(decryptCount);

        mUpdateExternal.password = password;
        mUpdateExternal.availableNum = availableTimes;
        mUpdateExternal.openEncryptionNumber = openEncryptionNumber;

        String startTimeString = mUpdateExternal.startTimeString;
        String availableDeadlineString = mUpdateExternal.availableDeadlineString;
        long watermarkTemplateId = mUpdateExternal.watermarkTemplateId;
        int[] accessUserIds = toAccountArray(mUpdateExternal.accessUserList);
        int[] accessGroupIds = toGroupArray(mUpdateExternal.accessGroupList);
        long[] accessContactIds = toContactArray(mUpdateExternal.accessContactList);
        // Rights pass through toRights, so 4 is sent as 6.
        int rights = toRights(mUpdateExternal.rights);
        int confidential = mUpdateExternal.confidential;
        boolean encryptDownload = mUpdateExternal.encryptDownload;
        boolean openEncryptionOnline = mUpdateExternal.openEncryptionOnline;

        // An mFileType matching neither the file nor the folder constant sends no request.
        if (mFileType == Constant.Doc.DOC_TYPE_FILE) {
            ExternalInfo info = new ExternalInfo();
            info.fileId = mFileId;
            info.confidential = confidential;
            info.startTimeString = startTimeString;
            info.availableDeadlineString = availableDeadlineString;
            info.availableTimes = availableTimes;
            info.watermarkTemplateId = watermarkTemplateId;
            info.accessUserIds = accessUserIds;
            info.accessGroupIds = accessGroupIds;
            info.accessContactIds = accessContactIds;
            info.rights = rights;
            info.encryptDownload = encryptDownload;
            info.openEncryptionOnline = openEncryptionOnline;
            info.openEncryptionNumber = openEncryptionNumber;

            // the password is set after logging so it never reaches the log
            Logger.i(TAG, Json.toJson(info));
            info.password = password;

            webService.createExternalFile(Retrofit.body(info))
                    .enqueue(new OnCreateListener());
        } else if (mFileType == Constant.Doc.DOC_TYPE_FOLDER) {
            ExternalInfo info = new ExternalInfo();
            info.folderId = mFileId;
            info.confidential = confidential;
            info.startTimeString = startTimeString;
            info.availableDeadlineString = availableDeadlineString;
            info.availableTimes = availableTimes;
            info.watermarkTemplateId = watermarkTemplateId;
            info.accessUserIds = accessUserIds;
            info.accessGroupIds = accessGroupIds;
            info.accessContactIds = accessContactIds;
            info.rights = rights;
            info.encryptDownload = encryptDownload;
            info.openEncryptionOnline = openEncryptionOnline;
            info.openEncryptionNumber = openEncryptionNumber;

            // the password is set after logging so it never reaches the log
            Logger.i(TAG, Json.toJson(info));
            info.password = password;

            webService.createExternalFolder(Retrofit.body(info))
                    .enqueue(new OnCreateListener());
        }
    }

    /**
     * Same reading of fields and working object as create, but the request targets mExternalId and
     * carries no file or folder id; the reply goes to OnModifyListener.
     */
    private void modify() {
        ExternalWebService webService = Retrofit.create(mCode, ExternalWebService.class, getApplicationContext());
        if (webService == null) return;
        String password = txt_password.getText().toString();
        String limit = txt_limit_count.getText().toString();
        String decryptCount = txt_download_decrypt_count.getText().toString();
        int availableTimes = limit.isEmpty() ? 0 : Integer.parseInt(limit);
        int openEncryptionNumber = decryptCount.isEmpty() ? 0 : Integer.parseInt(decryptCount);

        mUpdateExternal.password = password;
        mUpdateExternal.availableNum = availableTimes;
        mUpdateExternal.openEncryptionNumber = openEncryptionNumber;

        String startTimeString = mUpdateExternal.startTimeString;
        String availableDeadlineString = mUpdateExternal.availableDeadlineString;
        long watermarkTemplateId = mUpdateExternal.watermarkTemplateId;
        int[] accessUserIds = toAccountArray(mUpdateExternal.accessUserList);
        int[] accessGroupIds = toGroupArray(mUpdateExternal.accessGroupList);
        long[] accessContactIds = toContactArray(mUpdateExternal.accessContactList);
        int rights = mUpdateExternal.rights;
        int confidential = mUpdateExternal.confidential;
        boolean encryptDownload = mUpdateExternal.encryptDownload;
        boolean openEncryptionOnline = mUpdateExternal.openEncryptionOnline;

        ExternalInfo info = new ExternalInfo();
        info.externalId = mExternalId;
        info.confidential = confidential;
        info.startTimeString = startTimeString;
        info.availableDeadlineString = availableDeadlineString;
        info.availableTimes = availableTimes;
        info.watermarkTemplateId = watermarkTemplateId;
        info.accessUserIds = accessUserIds;
        info.accessGroupIds = accessGroupIds;
        info.accessContactIds = accessContactIds;
        // toRights is applied here too, so both create and modify send bit 2.
        info.rights = toRights(rights);
        info.encryptDownload = encryptDownload;
        info.openEncryptionOnline = openEncryptionOnline;
        info.openEncryptionNumber = openEncryptionNumber;

        // the password is set after logging so it never reaches the log
        Logger.i(TAG, Json.toJson(info));
        info.password = password;

        webService.modifyExternal(Retrofit.body(info))
                .enqueue(new OnModifyListener());
    }

    /**
     * Asks the server to mail the current link to the given address and shows a success or failure
     * toast; -1 counts as success.
     */
    private void sendMail(String mail) {
        ExternalWebService webService = Retrofit.create(mCode, ExternalWebService.class, getApplicationContext());
        if (webService == null) return;
        webService.sendExternalMail(mExternalId, mail)
                .enqueue(new StringCallback() {
                    @Override
                    protected void onResponse(String body) {
                        if (!Json.check(body)) {
                            onFailure();
                            return;
                        }
                        ResultToString result = Json.fromJson(body, ResultToString.class);
                        if (result.result != -1) {
                            onFailure();
                            return;
                        }
                        Toast.makeText(ShareLinkSettingActivity.this, R.string.mail_sender_send_success, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    protected void onFailure() {
                        Toast.makeText(ShareLinkSettingActivity.this, R.string.mail_sender_send_fail, Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Takes the saved link from the server reply as both baseline and working object and stores
     * its id, so the next share tap goes through isEdited. The broadcast action string is the same
     * as ACTION.
     */
    private void updateExternal(ExternalDetailBizInfo external) {
        mSourceExternal = new ExternalDetailBizInfo(external);
        mUpdateExternal = new ExternalDetailBizInfo(external);
        mExternalId = external.externalId;
        sendBroadcast(new Intent("com.bradarel.broadcast.action.refresh.link"));
    }

    // rights bit 2 is always sent to the server
    private int toRights(int rights) {
        // Adds 2 only when it is absent, so 4 becomes 6 while 6 and 22 pass through unchanged.
        if ((rights & 2) == 2) {
            return rights;
        } else {
            return rights + 2;
        }
    }

    /**
     * Handles the modify reply. Code -166 shows a dialog built from the link name and still adopts
     * the returned link, -1 adopts it and shares, and any other code or a body that fails the
     * check shows a save-failure toast.
     */
    private final class OnModifyListener extends StringCallback {

        @Override
        public void onResponse(String body) {
            if (!Json.check(body)) {
                onFailure();
                return;
            }
            ExternalEditDetail result = Json.fromJson(body, ExternalEditDetail.class);
            if (result == null) {
                onFailure();
                return;
            }
            // In this case shareTo is not called, so the link is shared only on a later tap.
            if (result.getResult() == -166) {
                String linkName = FolderNameUtils.linkName(getApplicationContext());
                String message = getString(R.string.share_link_detail_application, linkName);
                PositiveDialog dialog = new PositiveDialog(ShareLinkSettingActivity.this);
                dialog.setMessage(message);
                dialog.show();

                updateExternal(result.getData());
            } else if (result.getResult() != -1) {
                onFailure();
            } else {
                updateExternal(result.getData());
                shareTo();
            }
        }

        @Override
        protected void onFailure() {
            Toast.makeText(ShareLinkSettingActivity.this, R.string.toast_save_fail, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Handles the create reply the same way as OnModifyListener, with two more codes. Codes -4 and
     * -48 each show their own toast and leave the state unchanged, so mSourceExternal stays null
     * and the next tap creates again.
     */
    private final class OnCreateListener extends StringCallback {

        @Override
        public void onResponse(String body) {
            if (!Json.check(body)) {
                onFailure();
                return;
            }
            ExternalEditDetail result = Json.fromJson(body, ExternalEditDetail.class);
            if (result == null) {
                onFailure();
                return;
            }
            if (result.getResult() == -166) {
                String linkName = FolderNameUtils.linkName(getApplicationContext());
                String message = getString(R.string.share_link_detail_application, linkName);
                PositiveDialog dialog = new PositiveDialog(ShareLinkSettingActivity.this);
                dialog.setMessage(message);
                dialog.show();

                // The returned link is adopted, so a later tap goes through isEdited instead of
                // creating a second link.
                updateExternal(result.getData());
            } else if (result.getResult() == -4) {
                Toast.makeText(getApplicationContext(), R.string.dialog_open_doc_message_2, Toast.LENGTH_SHORT).show();
            } else if (result.getResult() == -48) {
                Toast.makeText(getApplicationContext(), R.string.toast_login_msg_password_illegal_default, Toast.LENGTH_SHORT).show();
            } else if (result.getResult() != -1) {
                onFailure();
            } else {
                updateExternal(result.getData());
                shareTo();
            }
        }

        @Override
        protected void onFailure() {
            // A failed create leaves mSourceExternal and mExternalId unchanged, so the next tap
            // tries create again.
            Toast.makeText(ShareLinkSettingActivity.this, R.string.toast_create_fail, Toast.LENGTH_SHORT).show();
        }
    }
}
