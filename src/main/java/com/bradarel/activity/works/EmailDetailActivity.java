/*
 * Shows one mail fetched from an email web service. onCreate reads the service code and mail id
 * from the launching Intent, then load requests the detail, and a successful reply goes through
 * init, which stores it in mDetail, fills the header views, lists attachments and renders the body
 * in a WebView set up by initWebSettings. Reply and delete act only once mDetail is set: reply
 * passes sender, title and quoted HTML to EmailSenderActivity, and delete asks for confirmation,
 * calls the service, then broadcasts the removed id. The selected state of tv_detail is the shared
 * flag for expanded header details, and it decides whether attach lists every attachment or only
 * the first.
 */
package com.bradarel.activity.works;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bradarel.R;
import com.bradarel.activity.AppCompatActivity;
import com.bradarel.activity.utils.ActivityUtils;
import com.bradarel.core.http.Json;
import com.bradarel.core.http.api.EmailWebService;
import com.bradarel.core.http.retrofit.Retrofit;
import com.bradarel.core.http.retrofit.StringCallback;
import com.bradarel.model.EmailDetailBiz;
import com.bradarel.model.JResult;
import com.bradarel.model.biz.BaseBizExInfo;
import com.bradarel.model.biz.EmailDetailBizInfo;
import com.bradarel.utils.DimensionUtils;
import com.bradarel.utils.MimeResource;
import com.bradarel.utils.OpenDoc;
import com.bradarel.utils.TimeUtils;
import com.bradarel.widget.dialog.MessageDialog;

import java.util.ArrayList;
import java.util.Date;

/**
 * 邮件详情页。
 */
public class EmailDetailActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * 服务代码。
     */
    private String mCode;

    /**
     * 邮件ID。
     */
    private long mMailId;

    /**
     * 邮件详情。
     */
    private EmailDetailBizInfo mDetail;

    // 语义：邮件ID参数。
    public static final String DATA_ID = "data_mailId";

    // 语义：服务代码参数。
    public static final String DATA_CODE = "data_code";

    // 语义：收起时显示的附件数量。
    private static final int ATTACH = 0X01;

    // 语义：主题。
    private TextView tv_subject;

    // 语义：发送者。
    private TextView tv_from_alias_label, tv_from_alias;

    // 语义：邮件内容详情。
    private TextView tv_detail, tv_from_address, tv_to_alias, tv_to_address, tv_date;

    // 语义：附件项。
    private LinearLayout layout_attach_items;

    // 语义：邮件详情。
    private LinearLayout layout_content_detail;

    // 语义：邮件正文显示。
    private WebView web;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mail_detail);
        findViewById(R.id.layout_back).setOnClickListener(this);
        findViewById(R.id.mail_menu_reply).setOnClickListener(this);
        findViewById(R.id.mail_menu_delete).setOnClickListener(this);
        tv_subject = findViewById(R.id.tv_subject);
        tv_from_alias_label = findViewById(R.id.tv_from_alias_label);
        tv_from_alias = findViewById(R.id.tv_from_alias);
        tv_detail = findViewById(R.id.tv_detail);
        layout_content_detail = findViewById(R.id.layout_content_detail);
        tv_from_address = findViewById(R.id.tv_from_address);
        tv_to_alias = findViewById(R.id.tv_to_alias);
        tv_to_address = findViewById(R.id.tv_to_address);
        tv_date = findViewById(R.id.tv_date);
        layout_attach_items = findViewById(R.id.layout_attach_items);
        web = findViewById(R.id.web);
        // The page starts collapsed: tv_detail unselected with the show label, and the sender
        // label and detail block hidden, matching the collapsed branch of onDetailShowHide.
        tv_detail.setText(R.string.mail_detail_content_show);
        tv_detail.setSelected(false);
        tv_detail.setOnClickListener(this);
        tv_from_alias_label.setVisibility(View.GONE);
        layout_content_detail.setVisibility(View.GONE);
        Intent intent = getIntent();
        mCode = intent.getStringExtra(DATA_CODE);
        mMailId = intent.getLongExtra(DATA_ID, 0);
        // A missing DATA_ID extra yields the default 0, so an Intent without an id closes the page
        // before any request is made.
        if (mMailId == 0) {
            finish();
            return;
        }
        load();
    }

    @Override
    public void onClick(View v) {
        // 返回。
        if (v.getId() == R.id.layout_back) {
            finish();
        }
        // 回复。
        else if (v.getId() == R.id.mail_menu_reply) {
            // mDetail stays null until init runs, so before a successful load, or after a failed
            // one, reply does nothing.
            if (mDetail != null) {
                String address = mDetail.getSenderAddress();
                String title = mDetail.getMailTitle();
                String quote = "";
                // The HTML body is preferred; a plain text body is wrapped by makeHtml; if both
                // are empty the quote stays an empty string.
                if (!TextUtils.isEmpty(mDetail.getMailContentHtml())) {
                    quote = mDetail.getMailContentHtml();
                } else if (!TextUtils.isEmpty(mDetail.getMailContentText())) {
                    quote = ActivityUtils.makeHtml(mDetail.getMailContentText());
                }
                Intent intent = new Intent(getApplicationContext(), EmailSenderActivity.class);
                intent.putExtra("data_to", address);
                intent.putExtra("data_reply_title", title);
                intent.putExtra("data_reply_text", quote);
                intent.putExtra("data_reply", true);
                startActivity(intent);
            }
        }
        // 删除。
        else if (v.getId() == R.id.mail_menu_delete) {
            // Confirmation is offered only after the detail has loaded; the negative choice runs
            // no code, so delete is reached only through onPositive.
            if (mDetail != null) {
                MessageDialog dialog = new MessageDialog(this);
                dialog.setMessage(R.string.mail_detail_delete_message);
                dialog.setPositive(R.string.list_edit_delete);
                dialog.setPositiveColor(DimensionUtils.color(getApplicationContext(), R.color.color_ffff5858));
                dialog.OnItemClickListener(new MessageDialog.OnItemClickListener() {
                    @Override
                    public void onPositive() {
                        delete();
                    }

                    @Override
                    public void onNegative() {
                    }
                });
                dialog.show();
            }
        }
        // 邮件详情。
        else if (v.getId() == R.id.tv_detail) {
            onDetailShowHide();
        }
    }

    /**
     * Runs from init each time a detail arrives, right before the body is loaded, so the settings
     * and both clients are in place before the first load.
     */
    private void initWebSettings(WebView webView) {
        WebSettings webSettings = webView.getSettings();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            webSettings.setSafeBrowsingEnabled(false);
        }
        //邮件正文不执行JavaScript脚本。
        webSettings.setJavaScriptEnabled(false);
        //允许JavaScript可以打开窗口。
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        //自动加载图片。
        webSettings.setLoadsImagesAutomatically(true);
        //支持viewport。
        webSettings.setUseWideViewPort(true);
        //页面是否应该以浏览器的正常方式进行布局。
        webSettings.setLoadWithOverviewMode(true);
        //是否可以访问文件。
        webSettings.setAllowFileAccess(false);
        //设置是否支持多窗口。
        webSettings.setSupportMultipleWindows(true);
        //设置布局算法。
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        //设置在文本字段中保存用户输入的表单数据。
        webSettings.setSaveFormData(false);
        //缓存。
        webSettings.setAppCacheEnabled(true);
        //设置缓存模式。
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        //此设置是否启用DOM的存储API。如果网页需要使用HTML5 storage，此项必须设置为true，否则无效。
        webSettings.setDomStorageEnabled(true);
        //启用数据库存储API。
        webSettings.setDatabaseEnabled(true);
        //不显示缩放控件。
        webSettings.setDisplayZoomControls(false);
        //设置WebView能支持缩放。
        webSettings.setSupportZoom(true);
        //设置应使用其内置的缩放机制。
        webSettings.setBuiltInZoomControls(true);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        // Sets the initial scale to 100 percent.
        webView.setInitialScale(100);
        //设置滚动条。
        webView.setScrollbarFadingEnabled(true);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        //启用绘制缓存。
        webView.setDrawingCacheEnabled(true);
        // Both clients are this activity's inner listeners, so links and new-window requests are
        // routed to external apps rather than loaded in place.
        webView.setWebViewClient(new WebViewClientListener());
        webView.setWebChromeClient(new WebChromeClientListener());
    }

    /**
     * When Retrofit.create gives no service the method returns with no toast and the page stays
     * empty. A reply that fails Json.check, or whose result code is not -1, is passed to
     * onFailure, which shows the load error toast.
     */
    private void load() {
        EmailWebService service = Retrofit.create(mCode, EmailWebService.class, getApplicationContext());
        if (service == null) return;
        service.getMailDetail(mMailId).enqueue(new StringCallback() {
            @Override
            protected void onResponse(String result) {
                if (!(Json.check(result))) {
                    onFailure();
                    return;
                }
                EmailDetailBiz entity = Json.fromJson(result, EmailDetailBiz.class);
                // A result code of -1 counts as success here: a reply carrying -1 fills the page,
                // while 0 or a missing result object goes to onFailure.
                if (entity.getResult() != null && entity.getResult().getResult() == -1) {
                    init(entity.getInfo());
                } else {
                    onFailure();
                }
            }

            @Override
            protected void onFailure() {
                Toast.makeText(EmailDetailActivity.this, R.string.toast_load_error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Same service lookup and result check as load, with -1 meaning the server deleted the mail
     * and any other outcome showing the delete failure toast.
     */
    private void delete() {
        EmailWebService service = Retrofit.create(mCode, EmailWebService.class, getApplicationContext());
        if (service == null) return;
        service.delEmail(mMailId).enqueue(new StringCallback() {
            @Override
            protected void onResponse(String result) {
                if (!(Json.check(result))) {
                    onFailure();
                    return;
                }
                JResult entity = Json.fromJson(result, JResult.class);
                if (entity.getResult() != null && entity.getResult().getResult() == -1) {
                    // The page is finished first, then a broadcast carries the deleted id as a
                    // long under the key mailId for any registered receiver.
                    finish();
                    Intent intent = new Intent("com.bradarel.broadcast.action.delete.mail");
                    intent.putExtra("mailId", mMailId);
                    sendBroadcast(intent);
                } else {
                    onFailure();
                }
            }

            @Override
            protected void onFailure() {
                Toast.makeText(EmailDetailActivity.this, R.string.toast_delete_fail, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Must set mDetail before calling attach, since attach returns at once while mDetail is null.
     */
    private void init(EmailDetailBizInfo entity) {
        mDetail = entity;
        tv_subject.setText(entity.getMailTitle());
        // The sender's name is shown when present; an empty name falls back to the sender address.
        String fromName = TextUtils.isEmpty(entity.getSenderName()) ? entity.getSenderAddress() : entity.getSenderName();
        tv_from_alias.setText(fromName);
        tv_from_address.setText(entity.getSenderAddress());
        String to = entity.getEmailAddress();
        // The alias is the text before the first @; when @ sits at position 0 or is absent (index
        // -1) the whole value is shown as the alias.
        int index = to.indexOf("@");
        if (index > 0) {
            tv_to_alias.setText(to.substring(0, index));
        } else {
            tv_to_alias.setText(to);
        }
        tv_to_address.setText(to);
        // getSentTime is passed to Date(long), so it is read as milliseconds since the epoch.
        tv_date.setText(TimeUtils.formatYearDayTime(new Date(entity.getSentTime()), getApplicationContext()));
        // Lists attachments collapsed to match the collapsed header set in onCreate.
        attach(false);
        initWebSettings(web);
        // html stays null when both bodies are empty, and then nothing is loaded into the WebView.
        String html = null;
        if (!TextUtils.isEmpty(entity.getMailContentHtml())) {
            html = ActivityUtils.toHtml(entity.getMailContentHtml());
        } else if (!TextUtils.isEmpty(entity.getMailContentText())) {
            html = ActivityUtils.toHtml(ActivityUtils.makeHtml(entity.getMailContentText()));
        }
        if (html != null) {
            // Loads the converted body as UTF-8 text/html with no base URL and no history URL.
            web.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
        }
    }

    /**
     * Rebuilds the attachment rows from scratch on each call; removeAllViews keeps toggling from
     * adding duplicate rows. A null or empty list returns after clearing, leaving the container's
     * visibility unchanged.
     */
    private void attach(boolean all) {
        if (mDetail == null) return;
        layout_attach_items.removeAllViews();
        ArrayList<BaseBizExInfo> list = mDetail.getAttachmentList();
        if (list == null) {
            return;
        }
        int size = list.size();
        if (size == 0) {
            return;
        }
        LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
        // 收起时只显示第一个附件。
        for (int index = 0; index < size && (all || index != ATTACH); index++) {
            BaseBizExInfo info = list.get(index);
            View attach = inflater.inflate(R.layout.layout_mail_attach_item, layout_attach_items, false);
            attach.setOnClickListener(new AttachItemClickListener(index, size, info));
            ((ImageView) attach.findViewById(R.id.iv_icon_attach)).setImageResource(MimeResource.get(info.getfName()));
            ((TextView) attach.findViewById(R.id.tv_attach_name)).setText(info.getfName());
            TextView count = attach.findViewById(R.id.tv_attach_count);
            // The count label shows only on row 0 of a collapsed list holding more than one
            // attachment; with 3 attachments collapsed, row 0 shows the count 3, and it is hidden
            // on every row once expanded.
            if (all || size <= 1 || index != 0) {
                count.setVisibility(View.GONE);
            } else {
                count.setText(getString(R.string.mail_detail_attach_number, size));
                count.setVisibility(View.VISIBLE);
            }
            // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
            layout_attach_items.addView(attach, params);
        }
        layout_attach_items.setVisibility(View.VISIBLE);
    }

    /**
     * Toggles between collapsed and expanded: the selected state of tv_detail, its label, the
     * sender label, the detail block and the attachment list all switch together.
     */
    private void onDetailShowHide() {
        if (tv_detail.isSelected()) {
            tv_detail.setSelected(false);
            tv_detail.setText(R.string.mail_detail_content_show);
            tv_from_alias_label.setVisibility(View.GONE);
            layout_content_detail.setVisibility(View.GONE);
            attach(false);
        } else {
            tv_detail.setSelected(true);
            tv_detail.setText(R.string.mail_detail_content_hide);
            tv_from_alias_label.setVisibility(View.VISIBLE);
            layout_content_detail.setVisibility(View.VISIBLE);
            attach(true);
        }
    }

    /**
     * Every navigation is handed to an ACTION_VIEW Intent and true is returned, so the WebView
     * never loads a link itself; when no app can handle it the link is dropped.
     */
    private final class WebViewClientListener extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // No installed app handles this link, so it is not opened.
            }
            return true;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // This overload launches only on Lollipop or newer, but it returns true on every
            // version, so older versions drop the link.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Intent intent = new Intent(Intent.ACTION_VIEW, request.getUrl());
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // No installed app handles this link, so it is not opened.
                }
            }
            return true;
        }
    }

    /**
     * A new-window request gets a fresh WebView carrying the same link-diverting client, so its
     * first navigation also goes to an external app; the new view is never added to the layout.
     */
    private final class WebChromeClientListener extends WebChromeClient {
        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            WebView newWebView = new WebView(getApplicationContext());
            newWebView.setWebViewClient(new WebViewClientListener());
            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            transport.setWebView(newWebView);
            resultMsg.sendToTarget();
            return true;
        }
    }

    /**
     * Captures the row position and the total attachment count when the row is built, so each
     * click sees the values from the last attach call.
     */
    private class AttachItemClickListener implements View.OnClickListener {
        int position, size;
        BaseBizExInfo info;

        AttachItemClickListener(int position, int size, BaseBizExInfo info) {
            this.position = position;
            this.size = size;
            this.info = info;
        }

        @Override
        public void onClick(View v) {
            // Row 0 of a collapsed list with several attachments expands the details instead of
            // opening a file; with 3 attachments, a first tap expands and a later tap on any row
            // opens it. A single attachment opens directly.
            if (position == 0 && size > 1 && !(tv_detail.isSelected())) {
                onDetailShowHide();
            } else {
                // Opens the attachment by its file id, using the same service code as the mail
                // requests.
                OpenDoc.open(info.getFid(), mCode, EmailDetailActivity.this);
            }
        }
    }
}
