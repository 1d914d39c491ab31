/*
 * Shows a server-side preview of one remote file, either as a web page in the WebView or as a PDF
 * in the PDF view. onCreate reads the file identity from the launching Intent and checks the
 * network and the stored connection for mCode; only then does initialize set up the WebView and
 * ask the preview service for a preview link. GetPreviewUrlCallback either opens an already cached
 * PDF or starts a conversion status query. GetPreviewStatusCallback repeats that query through
 * mHandler while the server is still converting, then loads the result. Errors go to
 * onErrorDialog, whose only button closes the screen, and onDestroy drops queued status queries.
 */
package com.bradarel.activity.files;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bradarel.R;
import com.bradarel.activity.AppCompatActivity;
import com.bradarel.app.Cache;
import com.bradarel.app.Logger;
import com.bradarel.app.Preferences;
import com.bradarel.core.http.Json;
import com.bradarel.core.http.NetWorkValidator;
import com.bradarel.core.http.URL;
import com.bradarel.core.http.api.PreviewWebService;
import com.bradarel.core.http.api.StreamingWebService;
import com.bradarel.core.http.retrofit.ProgressCallback;
import com.bradarel.core.http.retrofit.Retrofit;
import com.bradarel.core.http.retrofit.StringCallback;
import com.bradarel.model.PreviewResult;
import com.bradarel.model.PreviewStatusListResult;
import com.bradarel.utils.OpenDoc;
import com.bradarel.utils.SettingsUtils;
import com.bradarel.utils.SystemStatusBarUtils;
import com.bradarel.widget.dialog.PositiveDialog;
import com.github.barteksc.pdfviewer.PDFView;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * 文件预览。
 */
public class PreviewDocActivity extends AppCompatActivity
        implements View.OnClickListener, View.OnLongClickListener {
    static final String TAG = PreviewDocActivity.class.getName();
    /**
     * Intent extra keys read once in onCreate; a missing long extra becomes 0 and a missing
     * boolean becomes false.
     */
    public static final String DATA_CODE = "data_code";
    public static final String DATA_FILE_ID = "data_fileId";
    public static final String DATA_FILE_NAME = "data_fileName";
    public static final String DATA_VERSION = "data_version";
    public static final String DATA_SIZE = "data_size";
    public static final String DATA_DOWNLOAD = "data_download";
    /** 讨论组ID,关联附件预览。 */
    public static final String DATA_TALK_ID = "data_talkId";
    /**
     * Edit flag that is only passed on to OpenDoc.openDoc when the open menu is tapped.
     */
    public static final String DATA_EDIT = "data_edit";
    /**
     * Waiting one second between status queries makes a file that converts for about five seconds
     * cost about five extra requests.
     */
    private static final long delay = 1000L; // 预览状态查询延迟时长,毫秒。
    /**
     * Bound to the looper of the thread that creates the activity; it only carries the delayed
     * status retries, which onDestroy clears with removeCallbacksAndMessages(null).
     */
    private final Handler mHandler = new Handler(Looper.myLooper());
    private String mCode;
    private long mFileId;
    private String mName;
    private String mVersion;
    /**
     * Whether the open-in-app menu is offered; it is still hidden for discussion-group previews.
     */
    private boolean mDownload;
    /**
     * A value above 0 marks a discussion-group attachment, which switches the link request to
     * getTalkPreviewDocURI and hides both menu buttons.
     */
    private long mTalkId;
    private boolean mEdit;
    private LinearLayout layout_title;
    private LinearLayout layout_preview_loading;
    private ImageView iv_progress;
    private TextView tv_progress;
    private LinearLayout layout_preview_web;
    private View webProgress;
    private WebView webView;
    private PDFView pdfView;
    RotateAnimation mRefreshAnimation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview_doc);
        // FLAG_SECURE keeps the preview out of screenshots and non-secure displays, and it is
        // added before any document content is shown.
        if (SettingsUtils.isPreviewSecurity(getApplicationContext())) {
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
        this.findViewById(R.id.layout_back).setOnClickListener(this);
        this.layout_title = (LinearLayout) this.findViewById(R.id.layout_title);
        TextView tv_title = (TextView) this.findViewById(R.id.tv_title);
        this.layout_preview_loading = (LinearLayout) this.findViewById(R.id.layout_preview_loading);
        this.iv_progress = (ImageView) this.findViewById(R.id.iv_progress);
        this.tv_progress = (TextView) this.findViewById(R.id.tv_progress);
        this.layout_preview_web = (LinearLayout) this.findViewById(R.id.layout_preview_web);
        this.webProgress = this.findViewById(R.id.webProgress);
        this.webView = (WebView) this.findViewById(R.id.webView);
        this.pdfView = (PDFView) this.findViewById(R.id.pdfView);
        ImageView iv_menu_open = (ImageView) this.findViewById(R.id.iv_menu_open); // 打开
        ImageView iv_menu_full = (ImageView) this.findViewById(R.id.iv_menu_full); // 全屏
        iv_menu_open.setOnClickListener(this);
        iv_menu_full.setOnClickListener(this);
        // The loading area, the web area and the PDF view all start hidden; each later step shows
        // exactly one of them.
        this.layout_preview_loading.setVisibility(View.GONE);
        this.layout_preview_web.setVisibility(View.GONE);
        this.pdfView.setVisibility(View.GONE);
        Intent intent = this.getIntent();
        this.mCode = intent.getStringExtra(DATA_CODE);
        this.mFileId = intent.getLongExtra(DATA_FILE_ID, 0);
        this.mName = intent.getStringExtra(DATA_FILE_NAME);
        this.mVersion = intent.getStringExtra(DATA_VERSION);
        this.mDownload = intent.getBooleanExtra(DATA_DOWNLOAD, false);
        this.mTalkId = intent.getLongExtra(DATA_TALK_ID, 0L);
        this.mEdit = intent.getBooleanExtra(DATA_EDIT, false);
        // 加载动画。
        this.mRefreshAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        // Spinner for the loading area: one full turn around its centre every 680 ms at constant
        // speed, repeating until the view is hidden. It is started in initializePreviewURL.
        this.mRefreshAnimation.setFillAfter(true);
        this.mRefreshAnimation.setDuration(680);
        this.mRefreshAnimation.setRepeatCount(Animation.INFINITE); // 重复
        this.mRefreshAnimation.setInterpolator(new LinearInterpolator());
        tv_title.setText(this.mName);
        iv_menu_open.setVisibility(mDownload ? View.VISIBLE : View.GONE);
        // Overrides the visibility set just above, so discussion-group previews get no open button
        // even when mDownload is true.
        if (mTalkId > 0L) {
            iv_menu_open.setVisibility(View.GONE);
            iv_menu_full.setVisibility(View.GONE);
        }
        // With no network or no stored connection for mCode nothing is requested; code 0 has no
        // specific message, so the generic preview error is shown and the screen closes.
        if (!NetWorkValidator.isConnected(getApplicationContext())) {
            this.onErrorDialog(0);
        } else if (Preferences.Connect.getConnect(mCode, getApplicationContext()) == null) {
            this.onErrorDialog(0);
        } else {
            this.initialize();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Status queries still waiting to run stop with the screen.
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.layout_back) {
            finish();
        } else if (id == R.id.iv_menu_full) {
            layout_title.setVisibility(View.GONE);
            SystemStatusBarUtils.screen(PreviewDocActivity.this, true);
        } else if (id == R.id.iv_menu_open) {
            OpenDoc.openDoc(mFileId, mName, mCode, mEdit, false, this);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // While the window carries FLAG_FULLSCREEN, back restores the title bar and leaves
            // full screen, and returning true stops the press from also closing the activity.
            if ((this.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN)
                    == WindowManager.LayoutParams.FLAG_FULLSCREEN) {
                layout_title.setVisibility(View.VISIBLE);
                SystemStatusBarUtils.screen(PreviewDocActivity.this, false);
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 设置WebView属性。
     */
    private void initializeWebSettings() {
        // JavaScript is needed by the web-rendered previews loaded in openExcelFile.
        this.webView.getSettings().setJavaScriptEnabled(true); // 是否支持JavaScript
        this.webView.getSettings().setLoadsImagesAutomatically(true); // 是否自动加载图片。
        this.webView.getSettings().setUseWideViewPort(true); // 支持viewport。
        this.webView.getSettings().setLoadWithOverviewMode(true); // 使用Webview推荐可以达到自适应屏幕。
        this.webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
        this.webView.getSettings().setDisplayZoomControls(false); // 隐藏缩放按钮。
        this.webView.getSettings().setBuiltInZoomControls(true); // 启用内置缩放。
        this.webView.getSettings().setSupportZoom(true); // 设置是否支持缩放。
        // File access is turned off, so pages loaded here cannot read local files.
        this.webView.getSettings().setAllowFileAccess(false); // 不允许访问本地文件。
        this.webView.getSettings().setAllowFileAccessFromFileURLs(false); // 不允许文件中的JS访问其他文件。
        this.webView.getSettings().setAllowUniversalAccessFromFileURLs(false); // 不允许文件中的JS访问任意来源。
        // An HTTPS preview page may not pull any resource over plain HTTP.
        this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        this.webView.setInitialScale(100);
        this.webView.setLongClickable(true);
        this.webView.setScrollbarFadingEnabled(true);
        this.webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY); // 设置滚动条的样式。
        this.webView.setDrawingCacheEnabled(true); // 设置是否使用绘图缓存。
        this.webView.setWebViewClient(new WebViewClientListener());
        this.webView.setWebChromeClient(new WebChromeClientListener(this.webProgress));
        // Long presses on the WebView go to onLongClick, which consumes them.
        this.webView.setOnLongClickListener(this);
    }

    /**
     * Keeps navigation inside this WebView and rejects pages whose certificate fails.
     */
    private static final class WebViewClientListener extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            webView.loadUrl(url);
            return true;
        }

        @Override
        public void onReceivedSslError(WebView webView, SslErrorHandler handler, SslError error) {
            // Cancelling means a page with any certificate error is never shown.
            handler.cancel();
        }

        @SuppressLint("NewApi")
        @Override
        public void onReceivedError(WebView webView, WebResourceRequest request, WebResourceError error) {
        }
    }

    /**
     * Draws web load progress as a bar whose width is a share of the screen width, measured once
     * when the client is built.
     */
    private static final class WebChromeClientListener extends WebChromeClient {
        private final View webProgress;  // 加载进度条
        private final int widthPixels;

        WebChromeClientListener(View webProgress) {
            this.webProgress = webProgress;
            this.widthPixels = webProgress.getContext().getResources().getDisplayMetrics().widthPixels;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            if (newProgress == 100) {
                webProgress.setVisibility(View.GONE);
            } else {
                ViewGroup.LayoutParams layoutParams = webProgress.getLayoutParams();
                // For example, progress 40 on a 1080-pixel-wide screen gives 0.4 × 1080 = 432
                // pixels; at 100 the bar is hidden instead of stretched.
                layoutParams.width = (int) (newProgress / 100d * widthPixels);
                webProgress.setLayoutParams(layoutParams);
                webProgress.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Initialize data.
     */
    private void initialize() {
        // Settings and clients must be in place before any page loads, and the only page load
        // comes later in this chain.
        this.initializeWebSettings();
        this.initializePreviewURL();
    }

    /**
     * Load preview file url.
     */
    private void initializePreviewURL() {
        final PreviewWebService previewService = Retrofit.create(mCode, PreviewWebService.class,
                getApplicationContext());
        // Without a service for mCode no request can be sent, so the generic error closes the
        // screen.
        if (previewService == null) {
            onErrorDialog(0);
            return;
        }
        this.iv_progress.startAnimation(mRefreshAnimation);
        this.tv_progress.setText(R.string.dialog_msg_preview_1);
        this.layout_preview_loading.setVisibility(View.VISIBLE);
        // Discussion-group attachments use their own endpoint, but both replies are handled by the
        // same callback.
        if (mTalkId > 0) { // 关联预览。
            previewService.getTalkPreviewDocURI(mFileId).enqueue(new GetPreviewUrlCallback());
        } else {
            previewService.getPreviewDocURI(mFileId).enqueue(new GetPreviewUrlCallback());
        }
    }

    /**
     * Find preview file status.
     */
    private void initializePreviewStatus(final String type, final String url, String previewKey) {
        // Builds the status URL from the preview link and posts a one-element JSON array holding
        // previewKey. The reply is therefore read at index 0, and the callback keeps type, url and
        // key so that it can run this query again.
        String downloadUrl = URL.getPreviewStatusUrl(mCode, URL.getPreviewContext(getApplicationContext(), mCode,
                url), getApplicationContext());
        String[] jsons = {previewKey};
        PreviewWebService previewService = Retrofit.getUrlRetrofit(downloadUrl, getApplicationContext()).create(
                PreviewWebService.class);
        previewService.getConvertStatusList(downloadUrl, Retrofit.body(jsons)).enqueue(
                new GetPreviewStatusCallback(type, url, previewKey));
    }

    /**
     * 预览状态查询回调。
     */
    private class GetPreviewStatusCallback extends StringCallback {
        private final String type;
        private final String previewUrl;
        private final String previewKey;

        GetPreviewStatusCallback(String type, String previewUrl, String previewKey) {
            this.type = type;
            this.previewUrl = previewUrl;
            this.previewKey = previewKey;
        }

        @Override
        protected void onResponse(String responseText) {
            // A reply that comes after the screen has gone is dropped, so polling ends with it.
            if (isDestroyed()) {
                return;
            }
            if (Json.isNotJson(responseText)) {
                onFailure();
                return;
            }
            PreviewStatusListResult result = Json.fromJson(responseText, PreviewStatusListResult.class);
            // In this protocol -1 means success. Any other top-level code is shown as it is, and
            // an empty or missing item list is treated like a failed request (-2).
            if (result.result != -1) {
                onErrorDialog(result.result);
            } else if (result.data == null || result.data.isEmpty()) {
                onErrorDialog(-2);
            } else {
                PreviewStatusListResult.Data statusItem = result.data.get(0);
                // Item code -1 means the conversion is ready, and -200 means it is still running,
                // so a new query is posted after delay. Any other code closes the screen with its
                // message. Each reply posts at most one retry, so only one query is ever pending,
                // and replies that arrive after onDestroy are ignored.
                if (statusItem.result == -1) {
                    // The "page" type is shown online in the WebView; every other ready type is
                    // downloaded and opened as a PDF.
                    if (this.type.equals("page")) { // excel
                        openExcelFile(this.previewUrl);
                    } else {
                        // 下载高清预览文档。
                        String downloadUrl = this.previewUrl + "&quality=true";
                        // Caching by file id, version and code is the same lookup
                        // GetPreviewUrlCallback does first, so this version is downloaded once and
                        // later opens skip both the status query and the download.
                        File downloadFile = Cache.getPreviewFile(getApplicationContext(), mFileId, mVersion, mCode);
                        OnDownloadCallback downloadCallback = new OnDownloadCallback(downloadFile);
                        Retrofit.getDownloadRetrofitUri(downloadUrl, downloadCallback).create(
                                StreamingWebService.class).download(downloadUrl).enqueue(downloadCallback);
                        // Replaces the "converting" text that an earlier -200 reply may have set.
                        tv_progress.setText(R.string.dialog_msg_preview_1);
                    }
                } else if (statusItem.result == -200) {
                    // 转换中,稍后再次查询。
                    mHandler.postDelayed(() -> initializePreviewStatus(this.type, this.previewUrl, this.previewKey), delay);
                    tv_progress.setText(R.string.dialog_msg_preview_200);
                } else {
                    onErrorDialog(statusItem.result);
                }
            }
        }

        @Override
        protected void onFailure() {
            // A failed query after the activity is destroyed is ignored, so no dialog is shown on
            // a dead screen.
            if (isDestroyed()) {
                return;
            }
            onErrorDialog(-2);
        }
    }

    /**
     * 预览文件下载回调。
     */
    private class OnDownloadCallback extends ProgressCallback {

        OnDownloadCallback(File file) {
            super(file, Mode.download);
        }

        @Override
        public void onProgress(final long currentBytes, final long totalBytes) {
        }

        @Override
        public void onResponse(String response) {
            openPdfFile(getFile());
        }

        @Override
        public void onFailure(int code) {
            onErrorDialog(0);
        }
    }

    /**
     * 请求预览文档链接回调。
     */
    private class GetPreviewUrlCallback extends StringCallback {
        @Override
        protected void onResponse(String responseText) {
            if (Json.isNotJson(responseText)) {
                onFailure();
            } else {
                PreviewResult result = Json.fromJson(responseText, PreviewResult.class);
                // Server code -45 is shown with the -206 message; every other non-success code is
                // shown as a failed request (-2).
                if (result.result == -45) {
                    onErrorDialog(-206);
                } else if (result.result != -1) {
                    onFailure();
                } else {
                    String previewUrl = URL.getPreviewUrl(getApplicationContext(), mCode, result.data.url, result.data.uri);
                    Logger.d(TAG, previewUrl);
                    // Only the "pdf" type checks the cache. A cached file opens at once with no
                    // status query; other types, or a PDF with no cache file yet, go through
                    // initializePreviewStatus.
                    if ("pdf".equals(result.data.type)) {
                        File previewFile = Cache.getPreviewFile(getApplicationContext(), mFileId, mVersion, mCode);
                        if (previewFile.exists()) {
                            openPdfFile(previewFile);
                            return;
                        }
                    }
                    initializePreviewStatus(result.data.type, previewUrl, result.data.previewKey);
                }
            }
        }

        @Override
        protected void onFailure() {
            onErrorDialog(-2);
        }
    }

    /**
     * 在线预览excel文档。
     *
     * @param url 链接。
     */
    private void openExcelFile(String url) {
        // The Touch header is always sent, and Cookie only when a session cookie exists. Both
        // headers go only with this first request, not with later link loads.
        String cookie = Retrofit.mi_cas(getApplicationContext());
        Map<String, String> header = new HashMap<>();
        header.put("Touch", "true");
        if (cookie != null) {
            header.put("Cookie", cookie);
        }
        webView.loadUrl(url, header);
        layout_preview_loading.setVisibility(View.GONE);
        layout_preview_web.setVisibility(View.VISIBLE);
    }

    /**
     * 预览PDF文档。
     *
     * @param file pdf文件。
     */
    private void openPdfFile(File file) {
        // Pages scroll vertically with 5 units between them, and load errors are logged and then
        // shown as the generic error. The loading area is hidden as soon as loading starts, not
        // when rendering finishes.
        pdfView.fromFile(file).swipeHorizontal(false).spacing(5)
                .onError(t -> {
                    Logger.e(TAG, t);
                    onErrorDialog(0);
                })
                .load();
        layout_preview_loading.setVisibility(View.GONE);
        pdfView.setVisibility(View.VISIBLE);
    }

    /**
     * 显示错误弹窗,然后关闭Activity。
     *
     * @param code 错误码。
     */
    private void onErrorDialog(int code) {
        String text;
        // Each known code maps to its own message. Any other value, such as 0 or a server code not
        // listed, gets the generic error text; for example, -45 arrives here already mapped to
        // -206.
        if (code == -2)
            text = getString(R.string.dialog_msg_preview_2);
        else if (code == -3)
            text = getString(R.string.dialog_msg_preview_3);
        else if (code == -4)
            text = getString(R.string.dialog_msg_preview_4);
        else if (code == -200)
            text = getString(R.string.dialog_msg_preview_200);
        else if (code == -201)
            text = getString(R.string.dialog_msg_preview_201);
        else if (code == -202)
            text = getString(R.string.dialog_msg_preview_202);
        else if (code == -204)
            text = getString(R.string.dialog_msg_preview_204);
        else if (code == -205)
            text = getString(R.string.dialog_msg_preview_205);
        else if (code == -206)
            text = getString(R.string.dialog_msg_preview_206);
        else
            text = getString(R.string.dialog_msg_preview_error);
        PositiveDialog dialog = new PositiveDialog(this);
        // With back and outside touches ignored, the positive button is the only way out, and it
        // always finishes the activity.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setMessage(text);
        dialog.setOnPositiveListener((v) -> PreviewDocActivity.this.finish());
        dialog.show();
    }

    @Override
    public boolean onLongClick(View v) {
        // Returning true consumes the press, so the WebView's own long-press handling does not
        // run.
        return true;
    }
}
