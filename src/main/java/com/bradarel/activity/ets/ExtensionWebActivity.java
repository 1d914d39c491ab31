/*
 * Shows a web page in a WebView, loading the intent's URL directly or, when the redirect flag is
 * set, through a server login URL that carries the stored access token and the target page.
 * onCreate reads the intent extras, sets up the views and WebView settings, and then calls load. A
 * JavaScript bridge lets the page close the screen, open a download or edit dialog, and turn
 * pull-to-refresh on or off. Links on the same host stay in the view and other links go to other
 * apps. File-chooser requests from the page are sent out with startActivityForResult, and
 * onActivityResult answers them through the stored callback.
 */
package com.bradarel.activity.ets;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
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
import com.bradarel.log.Log;
import com.bradarel.preferences.AuthorizationConfig;
import com.bradarel.preferences.Servers;
import com.bradarel.webservice.ConnectInfo;
import com.bradarel.webservice.URL;
import com.bradarel.widget.RefreshLayout;
import com.bradarel.widget.WebDownloadDialog;

public class ExtensionWebActivity extends AppCompatActivity implements View.OnClickListener, RefreshLayout.OnRefreshListener {

    private static final String TAG = ExtensionWebActivity.class.getCanonicalName();

    /**
     * Intent extra keys read in onCreate, where DATA_REDIRECT defaults to false when absent.
     */
    public static final String DATA_CODE = "data_code";
    public static final String DATA_URL = "data_url";
    public static final String DATA_TITLE = "data_title";
    public static final String DATA_REDIRECT = "data_redirect";

    /**
     * Ties the file-chooser request started in onShowFileChooser to the matching branch in
     * onActivityResult.
     */
    static final int REQUEST_CODE = 153;

    /**
     * Callback from the latest onShowFileChooser call, which onActivityResult answers with the
     * chosen URIs or with null.
     */
    private ValueCallback<Uri[]> mCallback;
    private boolean mRedirect;
    private String mCode;
    private String mUrl;
    private WebView mWeb;
    private RefreshLayout mRefresh;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_extension_web);

        findViewById(R.id.layout_back).setOnClickListener(this);


        TextView title = findViewById(R.id.tv_title);

        mRefresh = findViewById(R.id.refresh);
        mWeb = findViewById(R.id.web);

        String pull = getString(R.string.pull_to_refresh_web);
        String pulling = getString(R.string.pull_to_refresh_web_ing);
        String refreshing = getString(R.string.pull_to_refresh_web_complete);

        mRefresh.setOnRefreshListener(this);
        mRefresh.setText(pull, pull, pulling, refreshing);
        // Pull-to-refresh starts disabled and only turns on when the page calls setRefreshEnabled
        // through the bridge.
        mRefresh.setEnabled(false);


        Intent intent = getIntent();

        String name = intent.getStringExtra(DATA_TITLE);

        mRedirect = intent.getBooleanExtra(DATA_REDIRECT, false);
        mCode = intent.getStringExtra(DATA_CODE);
        mUrl = intent.getStringExtra(DATA_URL);

        title.setText(name);

        // Settings, clients and the bridge are installed before load so that the first page
        // already gets link handling and the script interface.
        initWebSettings();

        load();

        Log.v(TAG, "onCreate()");
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.layout_back) {
            finish();
        }
    }

    @Override
    public void onRefresh() {
        mWeb.reload();
    }

    private void load() {
        if (mRedirect) {
            // The server is looked up by mCode, and if the server or its token is missing, the
            // bundled error page is shown instead of a login URL.
            ConnectInfo info = Servers.getConnect(mCode, getApplicationContext());

            if (info == null) {
                mWeb.loadUrl("file:///android_asset/error.html");
                return;
            }

            String token = AuthorizationConfig.accessToken(mCode, getApplicationContext());

            if (token == null) {
                mWeb.loadUrl("file:///android_asset/error.html");
                return;
            }

            // The target page goes in as the redirect parameter after URL.encode, and URL.url then
            // joins this relative login path with the server info.
            String url = "/login.action?access_token=" + token + "&redirect=" + URL.encode(mUrl);
            String redirect = URL.url(info, url);

            mWeb.loadUrl(redirect);
        } else {
            mWeb.loadUrl(mUrl);
        }
    }

    /**
     * Init WebView settings.
     */
    private void initWebSettings() {
        WebSettings webSettings = mWeb.getSettings();

        webSettings.setJavaScriptEnabled(true);//javascript support.
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setSupportMultipleWindows(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webSettings.setSaveFormData(false);

        webSettings.setAppCacheEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setDisplayZoomControls(false);//不显示webview缩放按钮

        // Pages loaded from file URLs cannot reach other files or other origins, while
        // setAllowFileAccess still lets the bundled error page load.
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);

        mWeb.setInitialScale(100);
        mWeb.setLongClickable(false);

        mWeb.setScrollbarFadingEnabled(true);
        mWeb.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

        mWeb.setDrawingCacheEnabled(true);


        mWeb.setWebViewClient(new WebViewClientListener());
        mWeb.setWebChromeClient(new WebChromeClientListener());
        // The bridge object is exposed to page scripts under the global name cloudoc.
        mWeb.addJavascriptInterface(new OnJavascriptInterface(), "cloudoc");
    }

    /**
     * WebView calls these methods on its own background thread, not on the UI thread.
     */
    private final class OnJavascriptInterface {

        @JavascriptInterface
        public void finish() {
            ExtensionWebActivity.this.finish();
        }

        @JavascriptInterface
        public void edit(String downloadUrl, String uploadUrl, String filename, long size) {
            // Posting to the WebView moves the dialog creation onto the UI thread.
            mWeb.post(new DownloadRunnable(downloadUrl, uploadUrl, filename, size));
        }

        @JavascriptInterface
        public void setRefreshEnabled(boolean enabled) {
            ExtensionWebActivity.this.mRefresh.setEnabled(enabled);
        }
    }

    private class DownloadRunnable implements Runnable {

        String mDownloadUrl;
        String mUploadUrl;
        String mFilename;
        long mSize;

        DownloadRunnable(String download, String upload, String name, long size) {
            mDownloadUrl = download;
            mUploadUrl = upload;

            mFilename = name;
            mSize = size;
        }

        public void run() {

            // A null or empty upload URL opens the dialog for download only, and any non-empty
            // upload URL opens it in edit mode.
            boolean isEdit = mUploadUrl != null && mUploadUrl.length() > 0;

            WebDownloadDialog dialog = new WebDownloadDialog(ExtensionWebActivity.this);

            dialog.set(isEdit, mFilename, mSize, mDownloadUrl, mUploadUrl);
            dialog.show();
        }
    }

    private final class WebViewClientListener extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Only the extension's own host loads here, where the script bridge is; other links open outside.
            Uri uri = Uri.parse(url);
            // A link is kept in this WebView only when its host equals the host of mUrl; a link
            // with no host, such as a mailto link, falls to the external branch.
            if (uri.getHost() != null && uri.getHost().equals(Uri.parse(mUrl).getHost())) {
                view.loadUrl(url);
            } else {
                try {
                    // Hands the link to whatever app handles ACTION_VIEW for that URI.
                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                } catch (ActivityNotFoundException e) {
                    // No installed app handles this link, so it is not opened.
                }
            }
            // Returning true tells WebView that the app handled the navigation itself in both
            // branches.
            return true;
        }
    }

    private final class WebChromeClientListener extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);

            // Progress 100 means the page finished loading, which ends the refresh spinner started
            // by a pull.
            if (newProgress == 100) {
                mRefresh.setRefreshing(false);//刷新完成
            }
        }

        @Override
        public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {

            // Returning true below commits the app to answering this callback later in
            // onActivityResult.
            mCallback = filePathCallback;

            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);

            intent.addCategory(Intent.CATEGORY_OPENABLE);
            // Accepts any openable content type.
            intent.setType("*/*");

            startActivityForResult(intent, REQUEST_CODE);

            return true;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == REQUEST_CODE) {

            // A cancelled chooser is answered with null, meaning the page receives no file.
            if (resultCode != RESULT_OK) {
                if (mCallback != null) {
                    mCallback.onReceiveValue(null);
                }
                return;
            }

            if (data == null) {
                return;
            }

            if (mCallback != null) {

                // A single pick arrives as the data string, while a multiple pick arrives as
                // ClipData, which is read only on Jelly Bean and later.
                String uri = data.getDataString();

                if (uri != null) {
                    mCallback.onReceiveValue(new Uri[]{Uri.parse(uri)});
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

                    ClipData clipData = data.getClipData();

                    if (clipData == null) {
                        return;
                    }

                    // One URI is collected per clip item, so a selection of three files yields an
                    // array of three.
                    Uri[] uris = new Uri[clipData.getItemCount()];

                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        uris[i] = clipData.getItemAt(i).getUri();
                    }

                    mCallback.onReceiveValue(uris);
                }
            }
        }
    }
}
