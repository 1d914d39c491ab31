/*
 * Composes and sends an email through the server's email web service, either as a new message or
 * as a reply that quotes earlier text. onCreate binds the views and WebView settings, then init
 * reads the intent extras, prefills the recipient and reply subject, shows the quoted text and
 * fetches the user's mailboxes, selecting the first. Attachments picked in the document browser
 * become rows in layout_attach_items whose view tags hold each FileInfo, so that layout is the
 * only record of attachments read at send time. Sending joins the body HTML, quoted text and
 * comma-separated attachment ids into one request; success closes the screen and failure
 * re-enables the send button.
 */
package com.bradarel.activity.works;

import okhttp3.ResponseBody;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bradarel.R;
import com.bradarel.activity.AppCompatActivity;
import com.bradarel.activity.browser.DocBrowserActivity;
import com.bradarel.activity.utils.ActivityUtils;
import com.bradarel.app.Preferences;
import com.bradarel.core.http.Json;
import com.bradarel.core.http.api.EmailWebService;
import com.bradarel.core.http.retrofit.Retrofit;
import com.bradarel.core.http.retrofit.StringCallback;
import com.bradarel.model.EmailAddressBizList;
import com.bradarel.model.EmailSendResult;
import com.bradarel.model.biz.EmailAddressBizInfo;
import com.bradarel.model.folder.FileInfo;
import com.bradarel.utils.DialogUtils;
import com.bradarel.utils.DimensionUtils;
import com.bradarel.utils.FileUtils;
import com.bradarel.utils.MimeResource;
import com.bradarel.utils.OpenDoc;
import com.bradarel.utils.SettingsUtils;
import com.bradarel.widget.dialog.ClouDocDialog;
import com.bradarel.widget.dialog.LoadDialog;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;

import retrofit2.Call;

/**
 * 邮件发送页面
 */
public class EmailSenderActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Intent extra keys read in init; when DATA_REPLY is absent the screen opens in reply mode,
     * because init defaults it to true.
     */
    public static final String DATA_TO = "data_to";
    public static final String DATA_REPLY = "data_reply";
    public static final String DATA_REPLY_TITLE = "data_reply_title";
    public static final String DATA_REPLY_TEXT = "data_reply_text";

    /**
     * Request codes given to startActivityForResult and matched again in onActivityResult.
     */
    private static final int REQUEST_CODE_TO = 1;
    private static final int REQUEST_CODE_ATTACH = 2;

    /**
     * Copied from the intent in init; mReplyText is both rendered in the WebView and appended
     * unchanged to the sent body.
     */
    private boolean mReply;
    private String mTo;
    private String mReplyTitle;
    private String mReplyText;
    private EditText txt_mail_to;
    private ImageView iv_send_mail;
    private TextView txt_mail_from;
    private EditText txt_mail_subject;
    private EditText txt_mail_text;
    private LinearLayout layout_attach_items;
    /**
     * Mailboxes from loadEmailBox; stays null until that request returns a valid list.
     */
    private ArrayList<EmailAddressBizInfo> mEmailAddressList;
    /**
     * Current sender mailbox, set only through onSelectedEmailAddress; while it is null, taps on
     * send and on the sender picker are ignored.
     */
    private EmailAddressBizInfo mEmailAddress;
    private LinearLayout layout_reply;
    private WebView mWebView;
    private ImageView iv_mail_attach;
    private ImageView iv_mail_from;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mail_sender);
        findViewById(R.id.layout_back).setOnClickListener(this);
        iv_send_mail = findViewById(R.id.iv_send_mail);
        iv_send_mail.setOnClickListener(this);
        txt_mail_from = findViewById(R.id.txt_mail_from);
        txt_mail_from.setOnClickListener(this);
        iv_mail_from = findViewById(R.id.iv_mail_from);
        iv_mail_from.setOnClickListener(this);
        txt_mail_to = findViewById(R.id.txt_mail_to);
        findViewById(R.id.iv_mail_to).setOnClickListener(this);
        txt_mail_subject = findViewById(R.id.txt_mail_subject);
        iv_mail_attach = findViewById(R.id.iv_mail_attach);
        iv_mail_attach.setOnClickListener(this);
        layout_attach_items = findViewById(R.id.layout_attach_items);
        txt_mail_text = findViewById(R.id.txt_mail_text);
        txt_mail_text.setOnClickListener(this);
        layout_reply = findViewById(R.id.layout_reply);
        // Hidden until init finds reply mode and has loaded the quoted text.
        layout_reply.setVisibility(View.GONE);
        mWebView = findViewById(R.id.web);
        initWebSettings(mWebView);
        // Runs after every view is bound, because init writes into the recipient, subject and body
        // fields and the WebView.
        init();
    }

    @Override
    public void onClick(View v) {
        final int resId = v.getId();
        if (resId == R.id.layout_back) {
            onBack();
        } else if (resId == R.id.iv_send_mail) {
            // No mailbox has loaded yet, so there is no box id to send from.
            if (mEmailAddress == null) {
                return;
            }

            // Blocks repeat taps while the request runs; only the failure callback turns it back
            // on, since success closes the screen.
            iv_send_mail.setEnabled(false);
            String subject = txt_mail_subject.getText().toString().trim();
            String content = "";
            if (txt_mail_text.length() > 0) {
                // Converting the editable text keeps the styling spans the user typed as HTML
                // markup.
                content = Html.toHtml(txt_mail_text.getText());
            }

            if (mReply) {
                // In reply mode a header line and the raw quoted text follow the user's body,
                // separated by three line breaks.
                content = content + "<br/><br/><br/><span style='margin-left:30px; font-size:18px'>"
                        + getString(R.string.mail_sender_reply_title) + "<span/><br/><br/>" + mReplyText;
            }

            long boxId = mEmailAddress.getBoxId();
            // The recipient is whatever the editable To field holds, so edits to that field
            // change who receives the mail.
            String to = txt_mail_to.getText().toString().trim();
            ArrayList<FileInfo> list = getAttachFileInfoList();
            int size = list.size();
            // Ids are joined with commas in row order, e.g. attachments with fId 7 and 12 give
            // "7,12"; with no rows the value stays empty.
            String attachmentId = "";
            if (size > 0) {
                for (int i = 0; i < size; i++) {
                    if (i == 0) {
                        attachmentId = String.valueOf(list.get(i).fId);
                    } else {
                        attachmentId = attachmentId + "," + list.get(i).fId;
                    }
                }
            }

            sendMail(boxId, to, subject, content, attachmentId);
        } else if (resId == R.id.txt_mail_from || resId == R.id.iv_mail_from) {
            // With one mailbox or none there is nothing to switch to, so the picker opens only for
            // two or more and needs a current selection.
            if (mEmailAddressList == null
                    || mEmailAddress == null
                    || mEmailAddressList.size() <= 1) {
                return;
            }
            // The current box id is passed so the dialog can mark the selected row.
            AddressDialog dialog = new AddressDialog(this, mEmailAddressList, mEmailAddress.getBoxId());
            dialog.OnItemClickListener(new AddressDialog.OnItemClickListener() {
                @Override
                public void onItemClick(View view, EmailAddressBizInfo o) {
                    onSelectedEmailAddress(o);
                }
            });
            // Dismiss fires both after a row is picked and after a cancel or outside touch, so the
            // arrow is always restored to pointing down.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    iv_mail_from.setImageResource(R.drawable.icon_mail_arrow_down);
                }
            });
            dialog.show();
            // Arrow points up while the dialog is open.
            iv_mail_from.setImageResource(R.drawable.icon_mail_arrow_up);
        } else if (resId == R.id.iv_mail_to) {
            // The recipient icon does nothing; recipients are typed into the field.
            return;
        } else if (resId == R.id.iv_mail_attach) {
            // When settings disable downloads, attaching is refused and an explanatory dialog is
            // shown instead of the browser.
            if (SettingsUtils.isDisabledDownload(getApplicationContext())) {
                DialogUtils.showDisabledDownloadDialog(this);
                return;
            }
            // The browser returns the chosen files as JSON under data_list, which the attach
            // branch of onActivityResult reads.
            Intent intent = new Intent(getApplicationContext(), DocBrowserActivity.class);
            intent.putExtra("data_operate", 2);
            intent.putExtra("data_code", Preferences.Connect.code(getApplicationContext()));
            intent.putExtra("data_disable_folder", true);
            startActivityForResult(intent, REQUEST_CODE_ATTACH);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_TO && resultCode == Activity.RESULT_OK) {
            ArrayList<String> list = data.getStringArrayListExtra("data_contact");
            if (list != null && !list.isEmpty()) {
                // Each contact is prefixed with a comma, e.g. existing "a@x" with contacts b@y and
                // c@z gives ",b@y,c@z", then "a@x,b@y,c@z" after the insert.
                StringBuilder text = new StringBuilder();
                for (String to : list) {
                    text.append(",");
                    text.append(to);
                }

                String value = txt_mail_to.getText().toString().trim();
                if (value.length() > 0) {
                    text.insert(0, value);
                } else {
                    // With an empty field the leading comma is dropped instead, giving "b@y,c@z".
                    text.deleteCharAt(0);
                }
                txt_mail_to.setText(text);
                // Cursor moves to the end so further typing appends after the added addresses.
                txt_mail_to.setSelection(txt_mail_to.length());
            }
        } else if (requestCode == REQUEST_CODE_ATTACH && data != null) {
            String json = data.getStringExtra("data_list");
            if (Json.isNotJson(json)) {
                return;
            }
            // The TypeToken keeps the generic element type so Gson builds FileInfo objects rather
            // than plain maps.
            Type type = new TypeToken<ArrayList<FileInfo>>() {
            }.getType();
            ArrayList<FileInfo> list = (ArrayList<FileInfo>) Json.fromJson(json, type);

            ArrayList<FileInfo> attachList = getAttachFileInfoList();
            // Ids of the rows already shown; a returned file with one of these ids is skipped, so
            // reselecting a file adds no second row.
            HashMap<Long, FileInfo> idList = new HashMap<>();
            for (FileInfo info : attachList) {
                idList.put(info.fId, info);
            }

            for (FileInfo info : list) {
                if (idList.containsKey(info.fId)) {
                    continue;
                }
                addAttach(info);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware back key takes the same path as the back button and consumes the event.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBack();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    private void onBack() {
        finish();
    }

    private void init() {
        Intent intent = getIntent();
        mReply = intent.getBooleanExtra(DATA_REPLY, true);
        mTo = intent.getStringExtra(DATA_TO);
        mReplyTitle = intent.getStringExtra(DATA_REPLY_TITLE);
        mReplyText = intent.getStringExtra(DATA_REPLY_TEXT);
        txt_mail_to.setText(mTo);

        if (mReply) {
            // Reply mode prefixes the original title, renders the quoted text read-only and starts
            // with an empty body.
            String subject = getString(R.string.mail_subject_reply) + mReplyTitle;
            txt_mail_subject.setText(subject);
            String html = ActivityUtils.toHtml(mReplyText);
            // Loaded with no base URL as UTF-8 HTML, so the quoted content has no origin to
            // resolve relative links against.
            mWebView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
            layout_reply.setVisibility(View.VISIBLE);
            txt_mail_text.setText(null);
        }

        // Runs last and completes asynchronously; until it does, sending is ignored.
        loadEmailBox();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initWebSettings(WebView webView) {
        WebSettings setting = webView.getSettings();
        // Safe browsing can only be switched off on API 26 and later, where the setter exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            setting.setSafeBrowsingEnabled(false);
        }
        setting.setJavaScriptEnabled(false);//设置支持JS
        setting.setJavaScriptCanOpenWindowsAutomatically(false);
        setting.setLoadsImagesAutomatically(true);
        setting.setUseWideViewPort(true);//设置是否使用画面广域模式
        setting.setLoadWithOverviewMode(true);//是否使用概览模式加载页面
        setting.setAllowFileAccess(false);//是否允许访问文件
        setting.setSupportMultipleWindows(true);
        setting.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);//自适应屏幕
        setting.setSaveFormData(false);//是否保存表单数据
        setting.setAppCacheEnabled(true);
        setting.setCacheMode(WebSettings.LOAD_DEFAULT);
        setting.setDomStorageEnabled(true);
        setting.setDatabaseEnabled(true);
        setting.setDisplayZoomControls(false);
        setting.setSupportZoom(false);
        setting.setBuiltInZoomControls(false);
        setting.setAllowFileAccessFromFileURLs(false);
        setting.setAllowUniversalAccessFromFileURLs(false);

        // Starts at 100 percent scale; zoom is disabled above, so the user cannot change it.
        webView.setInitialScale(100);
        webView.setScrollbarFadingEnabled(true);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.setDrawingCacheEnabled(true);
    }

    /**
     * Rebuilds the attachment list from the row tags each call, in display order, which is also
     * the order of the ids sent.
     */
    private ArrayList<FileInfo> getAttachFileInfoList() {
        ArrayList<FileInfo> list = new ArrayList<>();
        int childCount = layout_attach_items.getChildCount();
        if (childCount == 0) {
            return list;
        }
        for (int i = 0; i < childCount; i++) {
            View view = layout_attach_items.getChildAt(i);
            FileInfo item = (FileInfo) view.getTag();
            list.add(item);
        }
        return list;
    }

    private void addAttach(FileInfo item) {
        // Inflated against the container without attaching, so the row gets its layout params
        // before addView below.
        View inflate = LayoutInflater.from(getApplicationContext()).inflate(R.layout.layout_mail_attach_item_sender, layout_attach_items, false);
        ImageView icon = inflate.findViewById(R.id.iv_icon_attach);
        TextView name = inflate.findViewById(R.id.tv_attach_name);
        TextView size = inflate.findViewById(R.id.tv_attach_size);
        ImageView delete = inflate.findViewById(R.id.iv_attach_delete);
        // Icon chosen from the file name's type.
        int resId = MimeResource.get(item.fName);
        icon.setImageResource(resId);
        name.setText(item.fName);
        size.setText(FileUtils.formatSize(item.fileSize));
        // The delete icon carries its own item; removal searches rows by fId rather than by
        // position, since positions shift after earlier removals.
        delete.setTag(item);
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FileInfo item = (FileInfo) v.getTag();
                int childCount = layout_attach_items.getChildCount();
                for (int i = 0; i < childCount; i++) {
                    View view = layout_attach_items.getChildAt(i);
                    FileInfo rowItem = (FileInfo) view.getTag();
                    if (rowItem.fId == item.fId) {
                        layout_attach_items.removeViewAt(i);
                        break;
                    }
                }
            }
        });
        // This tag is what getAttachFileInfoList and the delete search read; tapping the row opens
        // the document.
        inflate.setTag(item);
        inflate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FileInfo info = (FileInfo) v.getTag();
                OpenDoc.open(info.fId, info.serveCode, EmailSenderActivity.this);
            }
        });
        // Rows are 45 sp tall, converted to pixels for the layout params.
        int height = DimensionUtils.sp2px(45, getApplicationContext());
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        layout_attach_items.addView(inflate, layoutParams);
    }

    /**
     * Only place mEmailAddress is assigned, keeping the sender field text in step with it.
     */
    private void onSelectedEmailAddress(EmailAddressBizInfo o) {
        mEmailAddress = o;
        txt_mail_from.setText(mEmailAddress.getEmailAddress());
    }

    /**
     * Fetches the mailbox list; if no service can be built, nothing is loaded and the screen
     * cannot send.
     */
    private void loadEmailBox() {
        String code = Preferences.Connect.code(getApplicationContext());
        EmailWebService service = Retrofit.create(code, EmailWebService.class, getApplicationContext());
        if (service == null) return;

        Call<ResponseBody> call = service.getEmailBoxAddressList();
        call.enqueue(new StringCallback() {
            @Override
            protected void onResponse(String r) {
                // Unparseable replies, a missing result, or a nested result other than -1 are
                // ignored silently, as is a network failure.
                if (!Json.check(r)) {
                    return;
                }
                EmailAddressBizList result = Json.fromJson(r, EmailAddressBizList.class);
                if (result.getResult() == null || result.getResult().getResult() != -1) {
                    return;
                }

                // The first mailbox becomes the sender; the dropdown arrow appears only when there
                // are two or more to choose from.
                mEmailAddressList = result.getList();
                int size = result.getList().size();
                if (size > 0) {
                    onSelectedEmailAddress(result.getList().get(0));
                    if (size > 1) {
                        txt_mail_from.setOnClickListener(EmailSenderActivity.this);
                        iv_mail_from.setVisibility(View.VISIBLE);
                        iv_mail_from.setImageResource(R.drawable.icon_mail_arrow_down);
                    }
                }
            }

            @Override
            protected void onFailure() {

            }
        });
    }

    /**
     * Parameters arrive as boxId, to, subject, but the service call takes subject before to, so
     * the order must be kept when editing either.
     */
    private void sendMail(long boxId, final String to, final String subject, final String content, String attach) {
        String code = Preferences.Connect.code(getApplicationContext());
        EmailWebService service = Retrofit.create(code, EmailWebService.class, getApplicationContext());
        if (service == null) return;

        // The loading dialog is shown before enqueueing and dismissed in both callbacks.
        final LoadDialog dialog = new LoadDialog(this);
        dialog.setText(R.string.mail_sender_send);
        dialog.show();
        Call<ResponseBody> call = service.sendEmail(boxId, subject, to, content, attach);
        call.enqueue(new StringCallback() {
            @Override
            protected void onResponse(String r) {
                dialog.dismiss();
                if (!Json.check(r)) {
                    // Invalid replies reuse onFailure so the dialog, button and failure toast are
                    // handled in one place.
                    onFailure();
                    return;
                }
                EmailSendResult result = Json.fromJson(r, EmailSendResult.class);
                if (result.getResult() == null || result.getResult().getResult() != -1) {
                    onFailure();
                    return;
                }
                Toast.makeText(EmailSenderActivity.this, R.string.mail_sender_send_success, Toast.LENGTH_SHORT).show();
                // On success the screen closes, so the send button is never re-enabled here.
                finish();
            }

            @Override
            protected void onFailure() {
                dialog.dismiss();
                iv_send_mail.setEnabled(true);
                Toast.makeText(EmailSenderActivity.this, R.string.mail_sender_send_fail, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Bottom dialog listing the mailboxes; tapping a row reports it to the listener and dismisses.
     */
    public static class AddressDialog extends ClouDocDialog implements View.OnClickListener {
        /**
         * Box id of the current sender, used only to mark its row.
         */
        private long boxId;
        private LayoutInflater inflater;
        private ArrayList<EmailAddressBizInfo> list;
        private OnItemClickListener mListener;

        interface OnItemClickListener {
            void onItemClick(View view, EmailAddressBizInfo o);
        }

        public AddressDialog(Context context, ArrayList<EmailAddressBizInfo> list, long boxId) {
            super(context, R.style.DialogBottomStyle);
            this.list = list;
            this.boxId = boxId;
            inflater = LayoutInflater.from(context);
            setCancelable(true);
            setCanceledOnTouchOutside(true);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            View inflate = inflater.inflate(R.layout.dialog_mail_address, null, false);
            inflate.setMinimumWidth(10800); // 设置宽度
            LinearLayout layout_address_items = inflate.findViewById(R.id.layout_address_items);
            // Clears whatever children the layout file declares before adding one row per mailbox.
            layout_address_items.removeAllViews();

            int size = list.size();
            for (int i = 0; i < size; i++) {
                EmailAddressBizInfo o = list.get(i);
                View child = inflater.inflate(R.layout.layout_mail_address_item, layout_address_items, false);
                child.setTag(o);
                child.setOnClickListener(this);

                TextView name = child.findViewById(R.id.tv_name);
                name.setText(o.getEmailAddress());

                // Only the row whose box id matches the current sender shows the check mark.
                if (boxId == o.getBoxId()) {
                    child.findViewById(R.id.iv_selected).setVisibility(View.VISIBLE);
                }

                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT
                        , LinearLayout.LayoutParams.WRAP_CONTENT);
                layout_address_items.addView(child, layoutParams);
            }

            // Stretches the window to full width and pins it to the bottom of the screen.
            Window window = getWindow();
            if (window != null) {
                WindowManager.LayoutParams lp = window.getAttributes();
                lp.width = LinearLayout.LayoutParams.MATCH_PARENT; // 宽度
                lp.height = LinearLayout.LayoutParams.WRAP_CONTENT; // 高度
                lp.gravity = Gravity.BOTTOM;
                onWindowAttributesChanged(lp);
            }

            setContentView(inflate);
        }

        @SuppressWarnings("ConstantConditions")
        @Override
        public void onClick(View v) {
            // Only address rows carry an EmailAddressBizInfo tag, so other clicks are ignored.
            if (v.getTag() instanceof EmailAddressBizInfo) {
                EmailAddressBizInfo item = (EmailAddressBizInfo) v.getTag();
                if (mListener != null) {
                    mListener.onItemClick(v, item);
                }
                dismiss();
            }
        }

        /**
         * Registers the pick listener; if none is set, a pick just dismisses the dialog.
         */
        public void OnItemClickListener(OnItemClickListener listener) {
            mListener = listener;
        }
    }
}
