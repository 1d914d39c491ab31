/*
 * Runs a document-signing web page inside a WebView. It takes a record id, a server code and a
 * file name from the launching Intent, then asks that server's process service for the signing
 * addresses. On a successful reply it builds the page URL with the download and upload addresses
 * and the file name as encoded query parameters, then loads it. The page talks back through a
 * JavaScript bridge named "cloudoc" that can close this screen or vibrate the phone. A progress
 * bar tracks loading until it reaches 100.
 */
package com.bradarel.activity.works;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.bradarel.R;
import com.bradarel.activity.AppCompatActivity;
import com.bradarel.app.Logger;
import com.bradarel.core.http.Json;
import com.bradarel.core.http.URL;
import com.bradarel.core.http.api.ProcessWebService;
import com.bradarel.core.http.retrofit.Retrofit;
import com.bradarel.core.http.retrofit.StringCallback;
import com.bradarel.model.ProcessSignPDF;
import com.bradarel.utils.PermissionUtils;

/**
 * 签章页面
 */
public class ProcessSignPdfActivity extends AppCompatActivity implements View.OnLongClickListener {
    static final String TAG = ProcessSignPdfActivity.class.getName();
    /**
     * Intent keys: DATA_CODE is passed to Retrofit.create as the server code, and DATA_NAME
     * becomes the name query parameter.
     */
    public static final String DATA_ID = "data_id";
    public static final String DATA_CODE = "data_code";
    public static final String DATA_NAME = "data_name";

    private ProgressBar mProgress;
    private WebView mWeb;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_pdf);
        mProgress = findViewById(R.id.progressBar);
        mWeb = findViewById(R.id.web);
        this.initWebSettings();

        Intent data = getIntent();
        // A missing id defaults to 0, which makes load return without any request.
        long data_id = data.getLongExtra(DATA_ID, 0);
        String data_code = data.getStringExtra(DATA_CODE);
        String data_name = data.getStringExtra(DATA_NAME);

        // Settings and clients are installed first, so the bridge and progress handling are in
        // place before any page loads.
        this.load(data_id, data_code, data_name);
    }

    /**
     * 初始化WebView
     */
    private void initWebSettings() {
        WebSettings settings = mWeb.getSettings();
        // JavaScript must stay on for the page to call the "cloudoc" bridge methods; file access
        // stays off.
        settings.setJavaScriptEnabled(true);
        settings.setLoadsImagesAutomatically(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setAllowFileAccess(false);
        settings.setSupportMultipleWindows(true);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
        settings.setSaveFormData(false);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        // Starts the page at 100 percent; wide viewport and overview mode then fit the content to
        // the screen width.
        mWeb.setInitialScale(100);
        mWeb.setLongClickable(true);
        mWeb.setScrollbarFadingEnabled(true);
        mWeb.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        mWeb.setDrawingCacheEnabled(true);
        mWeb.setWebViewClient(new WebViewClientListener());
        mWeb.setWebChromeClient(new WebChromeClientListener());
        // The name "cloudoc" is what page scripts use to reach finish() and vibrate(); renaming it
        // breaks those calls.
        mWeb.addJavascriptInterface(new OnJavascriptInterface(), "cloudoc");
        mWeb.setOnLongClickListener(this);
    }

    /**
     * 查询签章地址
     *
     * @param dataId 签章记录ID
     * @param api    服务器编码
     * @param name   签章文件名称
     */
    private void load(long dataId, String api, String name) {
        // With no id or no server code, nothing is requested and no error toast is shown, so the
        // WebView stays blank.
        if (dataId == 0 || api == null) {
            return;
        }
        // A null service also ends silently, without the failure toast.
        ProcessWebService server = Retrofit.create(api, ProcessWebService.class, getApplicationContext());
        if (server == null) {
            return;
        }
        server.getSignUrl(dataId).enqueue(new StringCallback() {
            @Override
            protected void onResponse(String body) {
                // Malformed JSON goes through the same toast path as a network failure.
                if (!Json.check(body)) {
                    onFailure();
                    return;
                }
                ProcessSignPDF sign = Json.fromJson(body, ProcessSignPDF.class);
                // In this reply format a result of -1 means success; any other value shows the
                // failure toast.
                if (sign.getResult() != -1) {
                    onFailure();
                    return;
                }
                ProcessSignPDF.Address address = sign.getData();
                String url = address.getUrl();
                String downloadUrl = address.getGetFileAddress();
                String uploadUrl = address.getPutFileAddress();

                // The name comes from load's parameter, captured by the callback, not from the
                // server reply.
                ProcessSignPdfActivity.this.init(url, downloadUrl, uploadUrl, name);
            }

            @Override
            protected void onFailure() {
                // Only a toast appears; the activity stays open on an empty page.
                Toast.makeText(ProcessSignPdfActivity.this, R.string.process_detail_sign_fail, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * 初始化加载签章服务网站
     *
     * @param url         服务网址
     * @param downloadUrl 下载地址
     * @param uploadUrl   上传地址
     * @param name        文件名称
     */
    private void init(String url, String downloadUrl, String uploadUrl, String name) {
        // Each value is URL-encoded separately and appended after url followed by "?", with
        // client=android as the last parameter, so url is used as given and extra parameters are
        // joined with "&".
        String target = url + "?downloadUrl=" + URL.encode(downloadUrl) + "&uploadUrl=" + URL.encode(uploadUrl) + "&name=" + URL.encode(name) + "&client=android";
        mWeb.loadUrl(target);
        // The permission step runs once the page starts loading; vibrate() below still does
        // nothing unless VIBRATE is granted.
        PermissionUtils.checkVibratePermission(this);
        Logger.i(TAG, target);
    }

    @Override
    public boolean onLongClick(View v) {
        // Returning true consumes the long press, so the WebView's default long-press handling
        // does not run.
        return true;
    }

    private final class WebChromeClientListener extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);

            // At 100 the bar is hidden, and nothing here makes it visible again, so later
            // navigations show no progress.
            if (newProgress == 100) {
                mProgress.setVisibility(View.GONE);
            } else {
                mProgress.setProgress(newProgress);
            }
        }
    }

    private final class WebViewClientListener extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Every navigation is loaded inside this WebView instead of being handed to another
            // app.
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {

        }
    }

    private final class OnJavascriptInterface {
        /**
         * 关闭
         */
        @JavascriptInterface
        public void finish() {
            ProcessSignPdfActivity.this.finish();
        }

        /**
         * 震动手机
         */
        @JavascriptInterface
        public void vibrate() {
            int permission = ActivityCompat.checkSelfPermission(ProcessSignPdfActivity.this, Manifest.permission.VIBRATE);
            if (permission == PackageManager.PERMISSION_GRANTED) {
                Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                // Vibrates for 1000 ms, that is one second.
                vibrator.vibrate(1000);
            }
        }
    }
}
