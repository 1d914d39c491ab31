/*
 * Shows a web page in a WebView with pull-to-refresh, which is opened either straight from the
 * given URL or through a login address built from stored connection info and an access token. The
 * page talks back through a JavaScript bridge that can close the screen, turn pull-to-refresh on
 * or off, and open a download dialog. A file input on the page starts the system content picker,
 * and the picked URIs are returned from onActivityResult through the callback saved when the
 * picker was opened.
 */
package com.bradarel.activity.assist;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.bradarel.R;
import com.bradarel.activity.AppCompatActivity;
import com.bradarel.app.Preferences;
import com.bradarel.core.http.ConnectInfo;
import com.bradarel.core.http.URL;
import com.bradarel.widget.RefreshLayout;
import com.bradarel.widget.dialog.WebDownloadDialog;

public class ExtensionWebActivity extends AppCompatActivity implements View.OnClickListener, RefreshLayout.OnRefreshListener {
    public static final String DATA_TITLE = "data_title";
    public static final String DATA_REDIRECT = "data_redirect";
    public static final String DATA_URL = "data_url";
    public static final String DATA_CODE = "data_code";
    /**
     * Links the picker started in onShowFileChooser to its result in onActivityResult; other
     * request codes are passed to the superclass and otherwise ignored.
     */
    static final int REQUEST_CODE = 153;

    private RefreshLayout mRefresh;
    private WebView mWeb;
    /**
     * Set each time the page opens a file chooser, and read again when the picker result arrives.
     */
    private ValueCallback<Uri[]> mCallback;
    private boolean mRedirect;
    private String mCode;
    private String mUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_extension_web);
        findViewById(R.id.layout_back).setOnClickListener(this);
        TextView tv_title = findViewById(R.id.tv_title);
        mRefresh = findViewById(R.id.refresh);
        mWeb = findViewById(R.id.web);

        String prompt = getString(R.string.pull_to_refresh_web);
        String release = getString(R.string.pull_to_refresh_web_ing);
        String complete = getString(R.string.pull_to_refresh_web_complete);
        mRefresh.setOnRefreshListener(this);
        mRefresh.setText(prompt, prompt, release, complete);
        // Pull-to-refresh stays off until the page turns it on through the bridge's
        // setRefreshEnabled.
        mRefresh.setEnabled(false);

        Intent intent = getIntent();
        String title = intent.getStringExtra(DATA_TITLE);
        // Defaults to false when the extra is missing, so the URL is then loaded exactly as given.
        mRedirect = intent.getBooleanExtra(DATA_REDIRECT, false);
        mCode = intent.getStringExtra(DATA_CODE);
        mUrl = intent.getStringExtra(DATA_URL);

        tv_title.setText(title);
        initWebSettings();
        initialize();
    }

    @Override
    protected ReceiveInfo onReceiveInfo() {
        return ReceiveInfo.get(false);
    }

    @Override
    public void onClick(View view) {
        // Only the back layout registers this listener, so any click here closes the screen.
        finish();
    }

    @Override
    public void onRefresh() {
        // The spinner this starts is stopped in onProgressChanged once progress reaches 100.
        mWeb.reload();
    }

    private void initialize() {
        // In redirect mode the connection info and token are looked up by mCode, and the target
        // URL goes in as the redirect parameter of the login address.
        if (mRedirect) {
            ConnectInfo connectInfo = Preferences.Connect.getConnect(mCode, getApplicationContext());
            if (connectInfo == null) {
                // If either the connection info or the token is missing, the bundled error page is
                // shown and no login address is built.
                mWeb.loadUrl("file:///android_asset/error.html");
                return;
            }
            String token = Preferences.Auth.getAccessToken(mCode, getApplicationContext());
            if (token == null) {
                mWeb.loadUrl("file:///android_asset/error.html");
                return;
            }

            // With token abc, this gives "/login.action?access_token=abc&redirect=" followed by
            // mUrl after URL.encode, which URL.url then joins with the connection info.
            String suffix = "/login.action?access_token=" + token + "&redirect=" + URL.encode(mUrl);
            String url = URL.url(connectInfo, suffix);
            mWeb.loadUrl(url);
        } else {
            mWeb.loadUrl(mUrl);
        }
    }

    private void initWebSettings() {
        WebSettings ws = mWeb.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setLoadsImagesAutomatically(true);
        ws.setUseWideViewPort(true);
        ws.setLoadWithOverviewMode(true);
        ws.setAllowFileAccess(true);
        ws.setSupportMultipleWindows(true);
        ws.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        ws.setSaveFormData(false);
        ws.setAppCacheEnabled(true);
        ws.setCacheMode(WebSettings.LOAD_DEFAULT);
        ws.setDomStorageEnabled(true);
        ws.setDatabaseEnabled(true);
        ws.setDisplayZoomControls(false);
        // Pages loaded from file URLs are kept from reading other files or content from other
        // origins.
        ws.setAllowFileAccessFromFileURLs(false);
        ws.setAllowUniversalAccessFromFileURLs(false);
        mWeb.setInitialScale(100);
        mWeb.setLongClickable(false);
        mWeb.setScrollbarFadingEnabled(true);
        mWeb.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        mWeb.setDrawingCacheEnabled(true);
        mWeb.setWebViewClient(new WebViewClientListener());
        mWeb.setWebChromeClient(new WebChromeClientListener());
        // Page scripts reach the bridge under the name "cloudoc".
        mWeb.addJavascriptInterface(new OnJavascriptInterface(), "cloudoc");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent result) {
        super.onActivityResult(requestCode, resultCode, result);
        if (requestCode == REQUEST_CODE) {
            if (resultCode != RESULT_OK) {
                if (mCallback != null) {
                    // Passing null tells the WebView the pick was cancelled, so the page's file
                    // input can be used again.
                    mCallback.onReceiveValue(null);
                }
                return;
            }
            if (result == null) return;
            if (mCallback != null) {
                String dataString = result.getDataString();
                // 单选。
                if (dataString != null) {
                    mCallback.onReceiveValue(new Uri[]{Uri.parse(dataString)});
                } else {
                    // 多选。
                    ClipData clipData = result.getClipData();
                    if (clipData == null) return;
                    // The array has one slot per clip item, and each item's URI is copied in
                    // order.
                    Uri[] uris = new Uri[clipData.getItemCount()];
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        ClipData.Item item = clipData.getItemAt(i);
                        uris[i] = item.getUri();
                    }
                    mCallback.onReceiveValue(uris);
                }
            }
        }
    }

    private final class WebChromeClientListener extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            // Earlier progress values leave the refresh indicator running.
            if (newProgress == 100) {
                mRefresh.setRefreshing(false);
            }
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            mCallback = filePathCallback;
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");
            startActivityForResult(intent, REQUEST_CODE);
            // Returning true tells the WebView that this code took over the chooser and will
            // report through the saved callback.
            return true;
        }
    }

    private final class WebViewClientListener extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Only the extension's own host loads here, where the script bridge is; other links open outside.
            Uri uri = Uri.parse(url);
            // A link with no host, such as a mailto link, never matches and is handed to another
            // app. With mUrl on example.org, a link to example.org/b loads here.
            if (uri.getHost() != null && uri.getHost().equals(Uri.parse(mUrl).getHost())) {
                view.loadUrl(url);
            } else {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                } catch (ActivityNotFoundException e) {
                    // No installed app handles this link, so it is not opened.
                }
            }
            // True in both branches, so the WebView never loads a link by itself: same-host links
            // are loaded explicitly above.
            return true;
        }
    }

    private final class OnJavascriptInterface {
        /**
         * Lets the page close this screen.
         */
        @JavascriptInterface
        public void finish() {
            ExtensionWebActivity.this.finish();
        }

        @JavascriptInterface
        public void edit(String downloadUrl, String uploadUrl, String filename, long size) {
            // Bridge methods run on a WebView background thread, so posting to the view moves the
            // dialog work onto the UI thread.
            mWeb.post(new DownloadRunnable(downloadUrl, uploadUrl, filename, size));
        }

        @JavascriptInterface
        public void setRefreshEnabled(boolean enabled) {
            // Switches pull-to-refresh on or off from the page.
            mRefresh.setEnabled(enabled);
        }
    }

    /**
     * Carries one edit request from the bridge so that the dialog can be built later on the UI
     * thread.
     */
    private class DownloadRunnable implements Runnable {
        String mDownloadUrl;
        String mUploadUrl;
        String mFilename;
        long mSize;

        DownloadRunnable(String downloadUrl, String uploadUrl, String filename, long size) {
            mDownloadUrl = downloadUrl;
            mUploadUrl = uploadUrl;
            mFilename = filename;
            mSize = size;
        }

        @Override
        public void run() {
            // Overwrite is true only for a non-empty upload URL. A null or empty one gives false.
            final boolean overwrite = mUploadUrl != null && mUploadUrl.length() > 0;
            WebDownloadDialog dialog = new WebDownloadDialog(ExtensionWebActivity.this);
            // The dialog receives the overwrite flag, the file name and size, and both URLs as the
            // page sent them.
            dialog.set(overwrite, mFilename, mSize, mDownloadUrl, mUploadUrl);
            dialog.show();
        }
    }
}
