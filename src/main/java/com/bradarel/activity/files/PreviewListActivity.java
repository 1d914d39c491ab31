/*
 * Shows a list of files one at a time as web previews, with back, previous, next and download
 * buttons. onCreate sets up the WebView. initialize reads the file list and the starting id from
 * the intent. initializeUri then sets the buttons for the chosen entry and asks the server for
 * that file's preview address. GetPreviewUrlCallback hands the address to initializeStatus, and
 * GetPreviewStatusCallback polls the conversion status every second until the server reports
 * ready, when initializePreview loads the page with extra headers. mIndex is the shared state:
 * prev and next change it after a short debounce, and every callback compares its own file with
 * the entry at mIndex so replies for a file no longer on screen are dropped.
 */
package com.bradarel.activity.files;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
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
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bradarel.R;
import com.bradarel.activity.AppCompatActivity;
import com.bradarel.app.Logger;
import com.bradarel.app.Preferences;
import com.bradarel.core.http.Json;
import com.bradarel.core.http.URL;
import com.bradarel.core.http.api.PreviewWebService;
import com.bradarel.core.http.retrofit.Retrofit;
import com.bradarel.core.http.retrofit.StringCallback;
import com.bradarel.model.PreviewResult;
import com.bradarel.model.ResultToObject;
import com.bradarel.model.folder.SimpleFileInfo;
import com.bradarel.utils.OpenDoc;
import com.bradarel.utils.SettingsUtils;
import com.bradarel.utils.SystemStatusBarUtils;
import com.bradarel.utils.TokenUtils;
import com.bradarel.widget.dialog.PositiveDialog;
import com.google.gson.reflect.TypeToken;

import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import okhttp3.ResponseBody;
import retrofit2.Call;

/**
 * 预览(列表).
 */
public class PreviewListActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Intent extra key holding the file list as a JSON array string, which initialize parses into
     * SimpleFileInfo entries.
     */
    public static final String DATA_LIST = "data_list";
    /**
     * Intent extra key holding the id, a long, of the file shown first. A missing extra reads as
     * 0, which initialize treats as an error.
     */
    public static final String DATA_CURRENT_ID = "data_current_id";

    /**
     * Delay in milliseconds between conversion status queries while the server still answers -200.
     */
    private static final long delay_status = 1000;
    /**
     * Delay in milliseconds before a prev or next tap takes effect. A new tap within this time
     * removes the pending one, so three quick taps on next move forward only one file.
     */
    private static final long delay_page = 500;

    /**
     * Position in mPreviewList of the file on screen. initialize and initializeUri set it; the
     * buttons read it, and the reply callbacks read it to spot stale replies.
     */
    private int mIndex;

    /**
     * Bound to the looper of the thread that builds the activity, so the page-switch and polling
     * runnables run on that thread, where the views are touched.
     */
    private final Handler mHandler = new Handler(Looper.myLooper());
    /**
     * 预览列表.
     */
    private final ArrayList<SimpleFileInfo> mPreviewList = new ArrayList<>();

    /***********************************************************************************************
     * 切换上一个预览.
     **********************************************************************************************/
    private final Runnable mPrevRunnable = new Runnable() {
        @Override
        public void run() {
            if (mIndex == 0) {
                return;
            }

            // Steps back one entry and reloads everything for it; mIndex itself is updated inside
            // initializeUri.
            int index = mIndex - 1;
            initializeUri(index);
        }
    };

    /***********************************************************************************************
     * 切换下一个预览.
     **********************************************************************************************/
    private final Runnable mNextRunnable = new Runnable() {
        @Override
        public void run() {
            // At the last entry, for example index 4 of a five-item list, no step forward is
            // taken.
            if (mIndex == (mPreviewList.size() - 1)) {
                return;
            }

            int index = mIndex + 1;
            initializeUri(index);
        }
    };

    /***********************************************************************************************
     * 标题.
     **********************************************************************************************/
    private TextView tv_title;
    /**
     * initializeUri greys these buttons with a zero-saturation filter and disables them whenever
     * their action does not apply to the current entry.
     */
    private ImageView iv_menu_prev;
    private ImageView iv_menu_next;
    private ImageView iv_menu_download;
    /**
     * Holds the WebView. initializePreview makes it visible once a preview address is ready.
     */
    private LinearLayout layout_preview_web;
    /**
     * Thin bar whose width WebChromeClientListener scales to the page's load progress.
     */
    private View mWebProgress;
    private WebView mWebView;

    private LinearLayout layout_preview_loading; // 预览状态
    /**
     * Spinner and message of the loading panel. showErrorResult hides the spinner and reuses the
     * text for errors.
     */
    private ImageView iv_progress;
    private TextView tv_progress;

    /**
     * Container that receives the full-screen custom view a page asks for, such as a video.
     */
    private FrameLayout frame_fullscreen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the preview security setting is on, FLAG_SECURE keeps the window out of screenshots
        // and off non-secure displays.
        if (SettingsUtils.isPreviewSecurity(getApplicationContext())) { // 预览安全
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }

        setContentView(R.layout.activity_preview_list);

        tv_title = findViewById(R.id.tv_title);
        iv_menu_prev = findViewById(R.id.iv_menu_prev);
        iv_menu_next = findViewById(R.id.iv_menu_next);
        iv_menu_download = findViewById(R.id.iv_menu_download);
        layout_preview_web = findViewById(R.id.layout_preview_web);
        mWebProgress = findViewById(R.id.webProgress);
        mWebView = findViewById(R.id.webView);

        layout_preview_loading = findViewById(R.id.layout_preview_loading);
        iv_progress = findViewById(R.id.iv_progress);
        tv_progress = findViewById(R.id.tv_progress);

        frame_fullscreen = findViewById(R.id.frame_fullscreen);

        findViewById(R.id.iv_back).setOnClickListener(this);
        iv_menu_prev.setOnClickListener(this);
        iv_menu_next.setOnClickListener(this);
        iv_menu_download.setOnClickListener(this);

        // Settings are applied after the views are found, because initializeSettings uses
        // mWebView, mWebProgress and frame_fullscreen. They come before initialize, which may
        // start loading the first preview.
        initializeSettings();

        initialize();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Status queries and page switches still waiting to run stop with the screen.
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();

        if (id == R.id.iv_back) {
            finish();
        } else if (id == R.id.iv_menu_prev) {
            // Cancels a pending prev step before queueing a new one, so two taps within delay_page
            // move back only one file.
            mHandler.removeCallbacks(mPrevRunnable);
            mHandler.postDelayed(mPrevRunnable, delay_page);
        } else if (id == R.id.iv_menu_next) {
            mHandler.removeCallbacks(mNextRunnable);
            mHandler.postDelayed(mNextRunnable, delay_page);
        } else if (id == R.id.iv_menu_download) {
            // Passes the current entry to OpenDoc. initializeUri disables this button when the
            // entry's download flag is false.
            SimpleFileInfo fileInfo = mPreviewList.get(mIndex);
            OpenDoc.openDoc(fileInfo.id, fileInfo.name, fileInfo.code, fileInfo.edit, false, this);
        }

    }

    /***********************************************************************************************
     * 显示错误对话框.
     **********************************************************************************************/
    private void showErrorDialog() {
        // The dialog cannot be dismissed by the back key or by a touch outside it. Its positive
        // button, which closes the screen, is the only way out.
        final PositiveDialog dialog = new PositiveDialog(this);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setMessage(R.string.dialog_msg_preview_error);
        dialog.setOnPositiveListener(listener -> finish());
        dialog.show();
    }

    /***********************************************************************************************
     * 显示预览错误信息.
     **********************************************************************************************/
    private void showErrorResult(int resId) {
        // Hides the spinner but keeps the loading panel, which then serves as an error panel
        // showing the text of resId.
        iv_progress.setVisibility(View.GONE);
        tv_progress.setText(resId);
        tv_progress.setVisibility(View.VISIBLE);
        layout_preview_loading.setVisibility(View.VISIBLE);
    }

    /***********************************************************************************************
     * 显示预览错误信息.
     **********************************************************************************************/
    private void showErrorResult(int resId, String reason) {
        // With no reason this falls back to the plain message. Otherwise the reason is added after
        // a comma, giving the message text, then ", ", then the server's resultDesc.
        if (TokenUtils.isEmpty(reason)) {
            showErrorResult(resId);
            return;
        }

        String desc = getString(resId) + ", " + reason;
        iv_progress.setVisibility(View.GONE);
        tv_progress.setText(desc);
        tv_progress.setVisibility(View.VISIBLE);
        layout_preview_loading.setVisibility(View.VISIBLE);
    }

    /***********************************************************************************************
     * 获取进度条的旋转动画.
     **********************************************************************************************/
    private RotateAnimation getRotateAnimation() {
        // Turns a full circle around the view's own centre. An infinite repeat and linear pacing
        // give an even, endless spin of one turn every 680 ms.
        RotateAnimation rotateAnimation =
                new RotateAnimation(0F, 360F, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
        rotateAnimation.setFillAfter(true);
        rotateAnimation.setDuration(680L);
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        rotateAnimation.setInterpolator(new LinearInterpolator());
        return rotateAnimation;
    }

    /***********************************************************************************************
     * 初始化配置.
     **********************************************************************************************/
    private void initialize() {
        Intent intent = getIntent();
        String datalist = intent.getStringExtra(DATA_LIST);
        long currentid = intent.getLongExtra(DATA_CURRENT_ID, 0L);

        if (Json.check(datalist)) {
            // The TypeToken keeps the generic element type, so Gson builds SimpleFileInfo objects
            // rather than plain maps.
            Type type = new TypeToken<ArrayList<SimpleFileInfo>>() {
            }.getType();
            ArrayList<SimpleFileInfo> fileList = Json.fromJson(datalist, type);
            // An empty parsed list shows the error dialog and returns. Input that is not JSON leaves
            // the list empty and does reach the dialog below.
            if (fileList.isEmpty()) {
                showErrorDialog();
                return;
            }

            mPreviewList.addAll(fileList);
        }

        // A zero id never matches an entry, so it counts as missing.
        if (mPreviewList.isEmpty() || currentid == 0) {
            showErrorDialog();
            return;
        }

        // -1 marks "not found". The loop stops at the first entry whose id equals currentid, so if
        // ids repeat, the earliest entry wins.
        mIndex = -1;
        for (int index = 0, count = mPreviewList.size(); index < count; index++) {
            if (mPreviewList.get(index).id == currentid) {
                mIndex = index;
                break;
            }
        }

        // The requested file is not in the list, so there is no starting page.
        if (mIndex == -1) {
            showErrorDialog();
            return;
        }

        initializeUri(mIndex);
    }

    /***********************************************************************************************
     * 检查当前预览是否改变.
     **********************************************************************************************/
    private synchronized boolean isNotCurrentIndex(SimpleFileInfo previewFile) {
        // Compares ids rather than positions. A reply for the file at index 2 is dropped once the
        // user has moved to index 3, even though the old request was still in flight.
        return mPreviewList.get(mIndex).id != previewFile.id;
    }

    /***********************************************************************************************
     * 初始化预览URL地址.
     **********************************************************************************************/
    private synchronized void initializeUri(int index) {
        // Blanks the WebView first, so the previous file's page does not stay on screen while the
        // new one is fetched or when fetching fails.
        mWebView.loadUrl("file:///android_asset/empty-preview.html");

        // Zero saturation turns the icon grey. Prev is disabled on the first entry and next on the
        // last, so a one-item list disables both.
        if (index == 0) {
            ColorMatrix matrix = new ColorMatrix();
            matrix.setSaturation(0);
            iv_menu_prev.setColorFilter(new ColorMatrixColorFilter(matrix));
            iv_menu_prev.setEnabled(false);
        } else {
            iv_menu_prev.setColorFilter(null);
            iv_menu_prev.setEnabled(true);
        }

        if (index == (mPreviewList.size() - 1)) {
            ColorMatrix matrix = new ColorMatrix();
            matrix.setSaturation(0);
            iv_menu_next.setColorFilter(new ColorMatrixColorFilter(matrix));
            iv_menu_next.setEnabled(false);
        } else {
            iv_menu_next.setColorFilter(null);
            iv_menu_next.setEnabled(true);
        }

        // mIndex changes here, before any request is sent, so replies for the previous file
        // already fail isNotCurrentIndex.
        mIndex = index;

        final SimpleFileInfo fileInfo = mPreviewList.get(index);
        tv_title.setText(fileInfo.name);

        if (!fileInfo.download) {
            ColorMatrix matrix = new ColorMatrix();
            matrix.setSaturation(0);
            iv_menu_download.setColorFilter(new ColorMatrixColorFilter(matrix));
            iv_menu_download.setEnabled(false);
        } else {
            iv_menu_download.setColorFilter(null);
            iv_menu_download.setEnabled(true);
        }

        // The download button state is updated before this check, so a non-previewable file
        // still gets the state its own download flag asks for.
        if (!fileInfo.preview) { // 禁止预览此文件
            showErrorResult(R.string.dialog_msg_preview_4);
            return;
        }

        // The service is bound to the file's code. A null result ends with the error dialog, which
        // closes the screen, rather than an inline message.
        PreviewWebService previewService =
                Retrofit.create(fileInfo.code, PreviewWebService.class, getApplicationContext());
        if (null == previewService) {
            showErrorDialog();
            return;
        }

        // Shows the spinning loading panel with the fetching message until a callback replaces it.
        iv_progress.startAnimation(getRotateAnimation());
        iv_progress.setVisibility(View.VISIBLE);
        tv_progress.setText(R.string.dialog_msg_preview_1);
        tv_progress.setVisibility(View.VISIBLE);
        layout_preview_loading.setVisibility(View.VISIBLE);

        // The reply arrives in GetPreviewUrlCallback, which carries this entry so it can check
        // that the entry is still current.
        Call<ResponseBody> call = previewService.getPreviewDocURI(fileInfo.id);
        call.enqueue(new GetPreviewUrlCallback(fileInfo)); // 获取预览URL
    }

    /**
     * Handles the reply carrying the preview address. Stale replies are ignored and -45 shows its
     * own message. -1 goes on to the status query, and any other code or a non-JSON body counts as
     * a failure.
     */
    private class GetPreviewUrlCallback extends StringCallback {
        private final SimpleFileInfo info;

        GetPreviewUrlCallback(SimpleFileInfo info) {
            this.info = info;
        }

        @Override
        protected void onResponse(String result) {
            if (isNotCurrentIndex(info)) {
                return;
            }

            if (Json.isNotJson(result)) { // 失败
                onFailure();
                return;
            }

            PreviewResult previewResult = Json.fromJson(result, PreviewResult.class);
            if (previewResult.result == -45) {
                showErrorResult(R.string.dialog_msg_preview_206);
                return;
            } else if (previewResult.result != -1) {
                onFailure();
                return;
            }

            // 构造预览URL
            String previewUrl = URL.getPreviewUrl(getApplicationContext(),
                    info.code, previewResult.data.url, previewResult.data.uri);
            Logger.d(previewUrl);

            // Starts the first status query with the built address and the key the server returned
            // for this conversion.
            initializeStatus(info, previewUrl, previewResult.data.previewKey);
        }

        @Override
        protected void onFailure() {
            if (isNotCurrentIndex(info)) {
                return;
            }

            showErrorResult(R.string.dialog_msg_preview_2);
        }

    }

    /***********************************************************************************************
     * 初始化预览状态, {@link #initializePreview(String)} 加载预览内容.
     **********************************************************************************************/
    private void initializeStatus(SimpleFileInfo info, String previewUrl, String previewKey) {
        // A query posted by a reply that came after the screen had gone is not sent.
        if (isDestroyed()) {
            return;
        }
        // The status address is built from the context part of the preview address plus
        // previewKey. A Retrofit instance for that absolute address is created on every query.
        String context = URL.getPreviewContext(getApplicationContext(), info.code, previewUrl);
        String statusUrl = URL.getPreviewStatusUrl(info.code, context, previewKey, getApplicationContext());

        PreviewWebService service = Retrofit.getUrlRetrofit(statusUrl, getApplicationContext())
                .create(PreviewWebService.class);

        // GetPreviewStatusCallback keeps the file, the preview address and the key so it can post
        // the next query without recomputing them.
        Call<ResponseBody> call = service.getConvertStatus(statusUrl);
        call.enqueue(new GetPreviewStatusCallback(info, previewUrl, previewKey));
    }

    /**
     * Maps status codes to outcomes. -201, -202, -204, -205 and -206 show their own messages with
     * the server's description. -200 schedules another query, -1 loads the page, and any other
     * code shows the generic error.
     */
    private class GetPreviewStatusCallback extends StringCallback {
        private final SimpleFileInfo info;
        private final String previewUrl;
        private final String previewKey;

        GetPreviewStatusCallback(SimpleFileInfo info, String previewUrl, String previewKey) {
            this.info = info;
            this.previewUrl = previewUrl;
            this.previewKey = previewKey;
        }

        @Override
        protected void onResponse(String result) {
            if (isNotCurrentIndex(info)) {
                return;
            }

            if (Json.isNotJson(result)) {
                onFailure();
                return;
            }

            ResultToObject resultToObject = Json.fromJson(result, ResultToObject.class);
            if (resultToObject.result == -201) {
                showErrorResult(R.string.dialog_msg_preview_201, resultToObject.resultDesc);
            } else if (resultToObject.result == -202) {
                showErrorResult(R.string.dialog_msg_preview_202, resultToObject.resultDesc);
            } else if (resultToObject.result == -204) {
                showErrorResult(R.string.dialog_msg_preview_204, resultToObject.resultDesc);
            } else if (resultToObject.result == -205) {
                showErrorResult(R.string.dialog_msg_preview_205, resultToObject.resultDesc);
            } else if (resultToObject.result == -206) {
                showErrorResult(R.string.dialog_msg_preview_206, resultToObject.resultDesc);
            } else if (resultToObject.result == -200) { // 等待
                tv_progress.setText(R.string.dialog_msg_preview_200);
                // Polls again after delay_status (1000 ms) for as long as the server keeps
                // answering -200. No retry limit exists here, so polling stops only when the code
                // changes, a request fails, the user switches file or the screen goes.
                mHandler.postDelayed(() -> initializeStatus(info, previewUrl, previewKey), delay_status);
            } else if (resultToObject.result == -1) {
                // Conversion is finished, so the preview address from the first request is loaded
                // as it was.
                initializePreview(previewUrl);
            } else {
                showErrorResult(R.string.dialog_msg_preview_error, resultToObject.resultDesc);
            }
        }

        @Override
        protected void onFailure() {
            if (isNotCurrentIndex(info)) {
                return;
            }

            showErrorResult(R.string.dialog_msg_preview_2);
        }

    }

    /***********************************************************************************************
     * 初始化预览内容.
     **********************************************************************************************/
    private void initializePreview(String previewUrl) {
        // A non-null session value from Retrofit goes out as the Cookie header of the page
        // request. Without it, only the Touch header is sent.
        String mi_cas = Retrofit.mi_cas(getApplicationContext());

        Map<String, String> headerMap = new HashMap<>(); // 添加请求头
        headerMap.put("Touch", "true");
        if (null != mi_cas) {
            headerMap.put("Cookie", mi_cas);
        }
        // These headers apply to this request only. Pages opened later through
        // shouldOverrideUrlLoading are loaded with the plain loadUrl call.
        mWebView.loadUrl(previewUrl, headerMap);

        // Swaps the loading panel for the web layout as soon as the load starts, before the page
        // finishes; the progress bar covers the rest.
        layout_preview_loading.setVisibility(View.GONE);
        layout_preview_web.setVisibility(View.VISIBLE);
    }

    /***********************************************************************************************
     * 初始化设置.
     **********************************************************************************************/
    private void initializeSettings() {
        // JavaScript is on for the preview page. Pages from file URLs may not read other files or
        // any origin, and HTTP content inside HTTPS pages is blocked.
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setLoadsImagesAutomatically(true);
        // Wide viewport and overview mode fit the page's width to the screen. Zoom works by
        // gesture, with the on-screen buttons hidden.
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
        mWebView.getSettings().setDisplayZoomControls(false); // 是否显示缩放控件
        mWebView.getSettings().setBuiltInZoomControls(true); // 是否支持缩放
        mWebView.getSettings().setSupportZoom(true); // 设置是否支持缩放
        mWebView.getSettings().setAllowFileAccessFromFileURLs(false); // 不允许从文件URL访问本地文件资源
        mWebView.getSettings().setAllowUniversalAccessFromFileURLs(false); // 不允许从文件URL访问所有的内容
        mWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        // Starts the page at 100 percent scale instead of letting the WebView choose one.
        mWebView.setInitialScale(100);
        mWebView.setLongClickable(true);
        mWebView.setScrollbarFadingEnabled(true);
        mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        mWebView.setDrawingCacheEnabled(true);

        // The chrome client gets the progress bar, the full-screen container and the activity,
        // which it holds weakly.
        mWebView.setWebViewClient(new WebViewClientListener());
        mWebView.setWebChromeClient(new WebChromeClientListener(mWebProgress, frame_fullscreen, this));
        mWebView.setOnLongClickListener(new WebLongClickListener());
    }

    /***********************************************************************************************
     * 网页加载客户端.
     **********************************************************************************************/
    private static final class WebViewClientListener extends WebViewClient {

        /**
         * Every link the page follows stays in this WebView instead of going to another app.
         * Returning true tells the WebView the navigation has been handled.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) { // 网页内部跳转
            view.loadUrl(url); // 使用当前WebView处理跳转
            return true;//true表示此事件在此处被处理，不需要再广播
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Cancelling stops loading a page whose certificate check failed, rather than going
            // on.
            handler.cancel(); // 拒绝无效的SSL证书
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request,
                                    WebResourceError error) {
        }

    }

    /***********************************************************************************************
     * 网页加载监听器.
     **********************************************************************************************/
    private static final class WebChromeClientListener extends WebChromeClient {
        private final View web_progress;
        private final FrameLayout web_full;

        /**
         * Held weakly so this client does not keep the activity alive on its own.
         */
        private final WeakReference<AppCompatActivity> mActivity;

        /**
         * Screen width in pixels, read once in the constructor, used as the progress bar's full
         * width.
         */
        private final int widthPixels; // 设备宽度

        WebChromeClientListener(View progress, FrameLayout full, AppCompatActivity activity) {
            web_progress = progress;
            web_full = full;
            mActivity = new WeakReference<>(activity);

            widthPixels = progress.getContext()
                    .getResources().getDisplayMetrics().widthPixels;
        }

        /***********************************************************************************************
         * 更新加载进度视图.
         * <p>
         * @param progress 浏览器加载的进度值
         **********************************************************************************************/
        @Override
        public void onProgressChanged(WebView view, int progress) {
            super.onProgressChanged(view, progress); // 0-100
            if (progress == 100) {
                web_progress.setVisibility(View.GONE);
            } else {
                ViewGroup.LayoutParams params = web_progress.getLayoutParams();
                // Scales the bar to the share of the page loaded. For example, progress 40 on a
                // 1080-pixel-wide screen gives 432 pixels.
                params.width = (int) ((progress / 100.0) * widthPixels);
                web_progress.setLayoutParams(params);
                web_progress.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            super.onShowCustomView(view, callback);
            // Clears any earlier custom view so only one is shown, shows the container full
            // screen, and lets the user rotate freely.
            web_full.removeAllViews();
            web_full.addView(view);
            web_full.setVisibility(View.VISIBLE);
            SystemStatusBarUtils.screen(mActivity.get(), true);
            mActivity.get().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        }

        @Override
        public void onHideCustomView() {
            super.onHideCustomView();
            // Restores the normal bars and the orientation chosen in the app's basic preferences.
            web_full.removeAllViews();
            web_full.setVisibility(View.GONE);
            SystemStatusBarUtils.screen(mActivity.get(), false);
            mActivity.get().setRequestedOrientation(Preferences.Basic.getOrientation(mActivity.get()));
        }

    }

    /***********************************************************************************************
     * 长按事件监听.
     **********************************************************************************************/
    private static final class WebLongClickListener implements View.OnLongClickListener {

        @Override
        public boolean onLongClick(View v) {
            // Returning true consumes the long press, so the WebView's default long-press
            // handling, such as text selection, does not start.
            Logger.w("web view long click");
            return true;
        }

    }

}
