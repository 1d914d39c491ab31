/*
 * Opens a web signing page for one file in a WebView and releases the document lock when the
 * screen is destroyed. onCreate reads the code, file id, activity id and signer flag from Intent
 * extras, configures the WebView, and builds the page URL from the connection, access token and
 * language stored for that code. The page can close the screen through onBack on the JavaScript
 * object "dm". onDestroy then sends an unlock request for the same file and activity ids. Load
 * progress feeds a progress bar that hides at 100.
 */
package com.bradarel.activity.works;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;

import com.bradarel.R;
import com.bradarel.activity.AppCompatActivity;
import com.bradarel.app.Logger;
import com.bradarel.app.Preferences;
import com.bradarel.core.http.ConnectInfo;
import com.bradarel.core.http.URL;
import com.bradarel.core.http.api.SigningWebService;
import com.bradarel.core.http.retrofit.Retrofit;
import com.bradarel.core.http.retrofit.StringCallback;
import com.bradarel.model.param.SigningUnlockParamInfo;

public class SigningSignPdfActivity extends AppCompatActivity implements View.OnLongClickListener {

    /**
     * Extra keys for callers. A missing code arrives as null, missing ids as 0 and a missing
     * signer flag as false.
     */
    public final static String DATA_CODE = "data_code";
    public final static String DATA_FILE_ID = "data_fileId";
    public final static String DATA_ACTIVITY_ID = "data_activityId";
    public final static String DATA_SIGNER = "data_signer";

    private WebView mWebView;
    private ProgressBar mProgressBar;


    /**
     * These are kept as fields so onDestroy unlocks exactly the document that was opened.
     */
    private String mCode;
    private long mFileId;
    private long mActivityId;
    private boolean mSigner;



    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doc_signing_pdf);
        mProgressBar = findViewById(R.id.progressBar);
        mWebView = findViewById(R.id.webView);

        initWebSettings();

        Intent intent = getIntent();
        mCode = intent.getStringExtra(DATA_CODE);
        mFileId = intent.getLongExtra(DATA_FILE_ID, 0);
        mActivityId = intent.getLongExtra(DATA_ACTIVITY_ID, 0);
        mSigner = intent.getBooleanExtra(DATA_SIGNER, false);
        initializeView(mCode, mFileId, mActivityId, mSigner);
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The unlock request is asynchronous and its result is ignored, so the screen does not
        // wait for it.
        unlock(mCode, mFileId, mActivityId);
    }


    @SuppressLint("JavascriptInterface")
    private void initWebSettings() {
        WebSettings settings = mWebView.getSettings();
        // JavaScript is required for the page itself and for the "dm" bridge registered below.
        settings.setJavaScriptEnabled(true);
        settings.setLoadsImagesAutomatically(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setAllowFileAccess(true);
        settings.setSupportMultipleWindows(true);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
        settings.setSaveFormData(false);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        // Pages loaded from file URLs may not read other files or reach other origins.
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        mWebView.setInitialScale(100);
        mWebView.setLongClickable(true);
        mWebView.setScrollbarFadingEnabled(true);
        mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        mWebView.setDrawingCacheEnabled(true);
        mWebView.setWebViewClient(new WebViewClientListener());
        mWebView.setWebChromeClient(new WebChromeClientListener());
        // The page calls this as dm.onBack() to close the screen.
        mWebView.addJavascriptInterface(new OnJavascriptInterface(), "dm");
        // Together with onLongClick returning true, this consumes long presses so the WebView's
        // default long-press handling does not run.
        mWebView.setOnLongClickListener(this);
    }


    /**
     * 初始化签章界面
     */
    private void initializeView(String code, long fileId, long activityId, boolean signer) {
        // The code selects which stored connection and token are used, and the unlock request uses
        // the same code.
        ConnectInfo connectInfo = Preferences.Connect.getConnect(code, getApplicationContext());
        String token = Preferences.Auth.getAccessToken(code, getApplicationContext());
        String language = Preferences.Basic.getLanguage(getApplicationContext());
        // With fileId 42, activityId 7 and signer true, the URL ends in
        // "#/sign/mobile?fileId=42&activityId=7&accessToken=…&signer=true&language=…". Everything
        // after # is a URL fragment, so the page's script reads it and it is not sent in the HTTP
        // request.
        String url = URL.url(connectInfo) + "mobile/sign/index.html#/sign/mobile?" +
                "fileId=" + fileId +
                "&activityId=" + activityId +
                "&accessToken=" + token +
                "&signer=" + signer +
                "&language=" + language;

        mWebView.loadUrl(url);
        // the access token stays out of the log
        Logger.i(TAG, URL.url(connectInfo) + "mobile/sign/index.html#/sign/mobile?" +
                "fileId=" + fileId +
                "&activityId=" + activityId +
                "&signer=" + signer +
                "&language=" + language);
    }


    /**
     * 解锁文档
     */
    private void unlock(String code, long fileId, long activityId) {
        // When no service can be built for the code, the unlock is skipped.
        SigningWebService service = Retrofit.create(code, SigningWebService.class, getApplicationContext());
        if (service == null) {
            return;
        }

        SigningUnlockParamInfo requestInfo = new SigningUnlockParamInfo();
        requestInfo.activityId = activityId;
        requestInfo.fileId = fileId;

        // Both callbacks are empty, so an unlock failure is neither shown nor retried.
        service.unlockSigning(Retrofit.body(requestInfo)).enqueue(new StringCallback() {
            @Override
            protected void onResponse(String response) {

            }
            @Override
            protected void onFailure() {

            }
        });
    }


    @Override
    public boolean onLongClick(View v) {
        // Returning true marks the long press as handled.
        return true;
    }


    private static final class WebViewClientListener extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Every navigation stays inside this WebView instead of going to another app.
            // Returning true tells the WebView the host has handled it.
            view.loadUrl(url);
            return true;
        }
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        }
    }




    private final class OnJavascriptInterface {
        /**
         * 返回
         */
        @SuppressWarnings("unused")
        @JavascriptInterface
        public void onBack() {
            // Closing the screen leads to onDestroy, which sends the unlock.
            finish();
        }
    }

    private final class WebChromeClientListener extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            // Once hidden, the bar stays gone for later loads, because nothing here makes it
            // visible again.
            if (newProgress == 100) {
                mProgressBar.setVisibility(View.GONE);
            } else {
                mProgressBar.setProgress(newProgress);
            }
        }
    }


    static final String TAG = SigningSignPdfActivity.class.getName();
}
