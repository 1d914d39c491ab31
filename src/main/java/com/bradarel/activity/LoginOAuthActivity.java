/*
 * Runs an OAuth login page in a WebView and turns the page's JavaScript callback into a stored
 * session. onCreate loads the URL from the intent, or else the configured OAuth address, adding
 * client type, device serial and encoded device name. The page reports through the dm bridge. A
 * malformed or failed result clears WebView cookies and data, restarts this screen and shows a
 * toast. A success is saved on a worker thread, after which KeepAliveLogin's getAccessTokenList
 * runs on the main looper. When it reports back, the activity either returns RESULT_OK or opens
 * the main screen, depending on the data_result extra.
 */
package com.bradarel.activity;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.bradarel.R;
import com.bradarel.activity.utils.ActivityUtils;
import com.bradarel.app.Logger;
import com.bradarel.app.Preferences;
import com.bradarel.core.http.Json;
import com.bradarel.core.http.KeepAliveLogin;
import com.bradarel.core.http.URL;
import com.bradarel.model.LoginBiz;
import com.bradarel.model.LoginResult;
import com.bradarel.model.LoginStatus;
import com.bradarel.utils.AppUtils;
import com.bradarel.utils.SettingsUtils;
import com.bradarel.utils.TokenUtils;
import com.bradarel.utils.WebViewUtils;

import java.lang.ref.WeakReference;

/**
 * 用来进行OAuth2.0登录的WebView Activity。
 * <p>
 * 此Activity需要配合使用{@link #data_url}键添加额外的Data参数，表示当前使用的OAuth2.0登陆地址的URL。
 * <p>
 * 如果不添加额外的Data参数时，此Activity将使用当前账号默认配置的OAuth2.0登录地址显示。
 */
public class LoginOAuthActivity extends AppCompatActivity implements View.OnClickListener, View.OnLongClickListener {
    /**
     * Created with the looper of the thread constructing the activity, the main thread, so posts
     * from the login worker thread run on the UI thread.
     */
    private final Handler mHandler = new Handler(Looper.myLooper());
    /**
     * Delay in milliseconds before the main screen is opened after login.
     */
    private static final int _time = 500;
    /**
     * 传递要OAuth登录的URL地址，类型{@link String}
     */
    public static final String data_url = "data_url";
    /**
     * 传递登录结果，类型{@link Boolean}
     */
    public static final String data_result = "data_result";

    private ProgressBar mProgress;
    private WebView mWeb;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_login_oauth);
        this.findViewById(R.id.iv_back).setOnClickListener(this);
        this.mProgress = this.findViewById(R.id.progressBar);
        this.mWeb = this.findViewById(R.id.web);
        this.initWebSettings();
        // The intent URL is expected to carry a query string already, so its parameters are joined
        // with '&'. The configured address gets '?' instead. If neither is set, nothing is loaded.
        String url = this.getIntent().getStringExtra(data_url);
        String oauth = SettingsUtils.getOAuthLoginUrl(this.getApplicationContext());
        String serial = AppUtils.getSerialNumber();
        // Only the device name is URL-encoded; the serial is appended as it is.
        String name = URL.encode(AppUtils.getDeviceName());
        if (TokenUtils.isNotEmpty(url)) {
            url = url + "&clientType=2&deviceSerialNumber=" + serial + "&deviceName=" + name;
            this.mWeb.loadUrl(url);
            Logger.i(LoginOAuthActivity.class.getName(), url);
        } else if (TokenUtils.isNotEmpty(oauth)) {
            url = oauth + "?clientType=2&deviceSerialNumber=" + serial + "&deviceName=" + name;
            this.mWeb.loadUrl(url);
            Logger.i(LoginOAuthActivity.class.getName(), url);
        }
    }

    private void initWebSettings() {
        WebSettings webSettings = this.mWeb.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setUseWideViewPort(true);// 这个很关键
        webSettings.setLoadWithOverviewMode(true);// 这个很关键
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        this.mWeb.setInitialScale(100);

        this.mWeb.setLongClickable(true);
        this.mWeb.setScrollbarFadingEnabled(true);
        this.mWeb.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        this.mWeb.setDrawingCacheEnabled(true);

        // The client is a static class holding the activity through a WeakReference, so it does
        // not keep the activity reachable on its own.
        this.mWeb.setWebViewClient(new WebViewClientListener(this));
        this.mWeb.setWebChromeClient(new WebChromeClientListener());
        this.mWeb.setDownloadListener(new WebChromeDownloadListener());
        // Page scripts reach OnJavascriptInterface as window.dm. Android calls its methods on a
        // WebView background thread, not the UI thread.
        this.mWeb.addJavascriptInterface(new OnJavascriptInterface(), "dm");
        // onLongClick returns true, so long presses are consumed and the WebView's own long-press
        // handling does not run.
        this.mWeb.setOnLongClickListener(this);
    }

    /**
     * Registered only on the back icon, so any click here closes the screen.
     */
    @Override public void onClick(View v) {
        this.finish();
    }

    @Override public boolean onLongClick(View v) {
        return true;
    }

    /**
     * Starts a fresh instance and finishes this one. The new intent carries no data_url or
     * data_result extras, so the new page loads the configured OAuth address and ends by opening
     * the main screen.
     */
    private void loginOut() {
        WebViewUtils.removeCookie();
        WebViewUtils.clear(this.getApplicationContext());
        Intent intent = new Intent(this.getApplicationContext(), LoginOAuthActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        this.startActivity(intent);
        LoginOAuthActivity.this.finish();
    }

    private static final class WebViewClientListener extends WebViewClient {
        private final WeakReference<Activity> activity;

        WebViewClientListener(final Activity activity) {
            this.activity = new WeakReference<>(activity);
        }

        @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // http and https links stay in this WebView. Any other scheme goes to the system as
            // ACTION_VIEW, and a failure, such as no app handling it, is only logged. Returning
            // true in both cases keeps the WebView from loading the URL itself.
            if (url.startsWith("http://") || url.startsWith("https://")) {
                view.loadUrl(url);
            } else {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setData(Uri.parse(url));
                    this.activity.get().startActivity(intent);
                } catch (Exception e) {
                    Logger.e(LoginOAuthActivity.class.getName(), e);
                }
            }

            return true;
        }

        @Override public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // 证书校验失败时拒绝加载
            handler.cancel();
        }

        /**
         * After each page load, reads the cookies for that URL and flushes the cookie store. It
         * saves the CAS value from WebViewUtils only when one is found.
         */
        @Override public void onPageFinished(WebView view, String url) {
            CookieManager cookieManager = CookieManager.getInstance();
            String cookie = cookieManager.getCookie(url);
            cookieManager.flush();
            String cas = WebViewUtils.getCasCookie(cookie);
            if (cas != null) {
                Preferences.Auth.setCas(cas, this.activity.get());
            }
        }
        
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        }
    }

    private final class WebChromeClientListener extends WebChromeClient {
        @Override public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            // The bar is hidden once progress reaches 100; nothing here shows it again for later
            // pages.
            if (newProgress == 100) {
                LoginOAuthActivity.this.mProgress.setVisibility(View.GONE);
            } else {
                LoginOAuthActivity.this.mProgress.setProgress(newProgress);
            }
        }
    }

    /**
     * 下载器，用于下载某个文件
     */
    private final class WebChromeDownloadListener implements DownloadListener {
        @Override public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
                                              long contentLength) {
            // The file name is the text after the last '/', query string included; a URL ending in
            // '/' gives an empty name.
            String fileName = url.substring(url.lastIndexOf("/") + 1);
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
            DownloadManager manager = (DownloadManager) LoginOAuthActivity.this.getSystemService(Context.DOWNLOAD_SERVICE);
            manager.enqueue(request);
        }
    }

    private final class OnJavascriptInterface {
        @JavascriptInterface public void finish() {
            LoginOAuthActivity.this.finish();
        }

        @JavascriptInterface public void dmLogin(String data) {
            // Text that is not JSON, a null parse and a result other than -1 all get the same
            // handling: clear and reopen the login page, and show KeepAliveLogin's toast for -2.
            if (Json.isNotJson(data)) {
                LoginOAuthActivity.this.loginOut();
                KeepAliveLogin.showToast(LoginOAuthActivity.this, -2);
                return;
            }
            LoginResult loginResult = Json.fromJson(data, LoginResult.class);
            if (loginResult == null) {
                LoginOAuthActivity.this.loginOut();
                KeepAliveLogin.showToast(LoginOAuthActivity.this, -2);
                return;
            }
            // -1 is the only result treated as a successful login.
            if (loginResult.result != -1) {
                LoginOAuthActivity.this.loginOut();
                KeepAliveLogin.showToast(LoginOAuthActivity.this, -2);
                return;
            }

            // When true, the caller wants a result back instead of a move to the main screen.
            boolean callback = LoginOAuthActivity.this.getIntent().getBooleanExtra(LoginOAuthActivity.data_result, false);
            Runnable runnable = new LoginResultRunnable(loginResult, callback);
            // Saving runs on a new thread, off the JavaScript bridge thread.
            new Thread(runnable).start();
        }
    }

    private final class LoginResultRunnable implements Runnable {
        LoginResult mResult;
        String mCode;
        boolean mCallback;

        LoginResultRunnable(LoginResult result, boolean callback) {
            this.mResult = result;
            this.mCallback = callback;
            // The connection code is read when the runnable is built and stamped on both the
            // stored account and token records.
            this.mCode = Preferences.Connect.code(LoginOAuthActivity.this.getApplicationContext());
        }

        @Override public void run() {
            // The previous access-token user is removed before the new login status, account and
            // token are saved, all from the result's data.
            Preferences.Auth.removeAccessTokenUser(LoginOAuthActivity.this.getApplicationContext());
            Preferences.Auth.setLoginStatus(new LoginStatus(true, true, mResult.data.accountInfo.account, mResult.data.tokenAstInfo.accessToken), LoginOAuthActivity.this.getApplicationContext());

            LoginBiz.LoginAccountInfo accountInfo = mResult.data.accountInfo;
            accountInfo.code = this.mCode;
            LoginBiz.LoginTokenAstInfo tokenAstInfo = mResult.data.tokenAstInfo;
            tokenAstInfo.code = this.mCode;
            Preferences.Auth.setAccessUser(accountInfo, LoginOAuthActivity.this.getApplicationContext());
            Preferences.Auth.setAccessToken(tokenAstInfo, LoginOAuthActivity.this.getApplicationContext());
            KeepAliveLogin.doLoginAfter(LoginOAuthActivity.this.getApplicationContext());
            // getAccessTokenList and its listener start through mHandler, so they run on the main
            // thread; the listener calls onResult.
            LoginOAuthActivity.this.mHandler.post(() -> {
                KeepAliveLogin.newInstance(LoginOAuthActivity.this.getApplicationContext()).setOnLoginListener(result -> onResult()).getAccessTokenList();
            });
        }

        private void onResult() {
            // With the flag set, the caller gets RESULT_OK with data_result true and the screen
            // closes with no transition animation. Otherwise the main screen opens after _time ms.
            if (this.mCallback) {
                Intent intent = new Intent();
                intent.putExtra(LoginOAuthActivity.data_result, true);
                LoginOAuthActivity.this.setResult(Activity.RESULT_OK, intent);
                LoginOAuthActivity.this.finish();
                LoginOAuthActivity.this.overridePendingTransition(0, 0);
            } else {
                LoginOAuthActivity.this.mHandler.postDelayed(() -> ActivityUtils.startMainActivity(LoginOAuthActivity.this), _time);
            }
        }
    }
}
