/*
 * Shows a web-based signing page for one file inside a WebView, driven by the code, file id and
 * activity id passed in the Intent. onCreate configures the WebView first, then create builds the
 * page URL from the server connection and access token and loads it. The page can close the screen
 * through the JavaScript bridge, and onDestroy then tells the server to leave signing edit for the
 * same file and activity. The three ids are stored in fields so that create and destroy work on
 * the same values.
 */
package com.bradarel.activity.works;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.bradarel.R;
import com.bradarel.activity.AppCompatActivity;
import com.bradarel.log.Log;
import com.bradarel.model.param.SigningExitParamInfo;
import com.bradarel.preferences.AuthorizationConfig;
import com.bradarel.preferences.Servers;
import com.bradarel.retrofit.Retrofit;
import com.bradarel.retrofit.StringCallback;
import com.bradarel.webservice.ConnectInfo;
import com.bradarel.webservice.URL;
import com.bradarel.webservice.api.SigningService;

public class SigningSignActivity extends AppCompatActivity implements View.OnLongClickListener {

	static final String TAG = SigningSignActivity.class.getName();

	/**
	 * Intent extra keys; missing id extras fall back to 0 in onCreate.
	 */
	public static final String DATA_CODE = "data_code";
	public static final String DATA_FILE_ID = "data_fileId";
	public static final String DATA_ACTIVITY_ID = "data_activityId";

	private String mCode;
	private long mFileId;
	private long mActivityId;
	private ProgressBar mProgress;
	private WebView mWeb;

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.activity_sign_pdf);
		mProgress = findViewById(R.id.progressBar);
		mWeb = findViewById(R.id.web);
		// Must run before create so the clients and the "dm" bridge are attached before the first
		// loadUrl; a JavaScript interface added later only becomes visible to the page after a
		// reload.
		initWebSettings();
		Intent intent = getIntent();
		mCode = intent.getStringExtra(DATA_CODE);
		mFileId = intent.getLongExtra(DATA_FILE_ID, 0L);
		mActivityId = intent.getLongExtra(DATA_ACTIVITY_ID, 0L);
		create(mCode, mFileId, mActivityId);
		Log.v(TAG, "onCreate()");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Uses the ids read in onCreate, so the exit request is sent even when create returned
		// early without loading anything.
		destroy(mCode, mFileId, mActivityId);
		Log.v(TAG, "onDestroy()");
	}

	/**
	 * 初始化WebView配置
	 */
	private void initWebSettings() {
		// 设置支持javascript脚本
		final WebSettings settings = mWeb.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setLoadsImagesAutomatically(true);
		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(true);
		settings.setAllowFileAccess(true);
		settings.setSupportMultipleWindows(true);
		settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
		settings.setSaveFormData(false);
		settings.setSupportZoom(true);
		settings.setBuiltInZoomControls(true);  //比例缩放
		settings.setDisplayZoomControls(false);
		settings.setCacheMode(WebSettings.LOAD_DEFAULT);
		settings.setDomStorageEnabled(true);
		settings.setDatabaseEnabled(true);
		settings.setAllowFileAccessFromFileURLs(false);
		settings.setAllowUniversalAccessFromFileURLs(false);
		// 设置pdf默认百分比
		mWeb.setInitialScale(100);
		mWeb.setLongClickable(true);
		mWeb.setScrollbarFadingEnabled(true);
		mWeb.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		mWeb.setDrawingCacheEnabled(true);
		mWeb.setWebViewClient(new WebViewClientListener());
		mWeb.setWebChromeClient(new WebChromeClientListener());
		// The page reaches OnJavascriptInterface under the global name "dm", for example
		// dm.onBack().
		mWeb.addJavascriptInterface(new OnJavascriptInterface(), "dm");
		mWeb.setOnLongClickListener(this);
	}

	/**
	 * 激活编辑
	 *
	 * @param code       code
	 * @param fileId     fileId
	 * @param activityId activityId
	 */
	private void create(String code, long fileId, long activityId) {
		final ConnectInfo connect = Servers.getConnect(code, getApplicationContext());
		// With no connection for this code nothing is loaded; the page stays blank and the
		// progress bar keeps showing.
		if (connect == null) {
			return;
		}
		final String token = AuthorizationConfig.accessToken(code, getApplicationContext());
		// The access token goes into the page URL as a query parameter. The page itself reads
		// fileId, activityId and accessToken from the fragment route.
		// The server's "8080" is replaced with "80" (in its address only, not in the ids or token).
		String url = URL.url(connect).replace("8080", "80") + "mobile/sign/index.html#/sign/mobile?fileId=" + fileId + "&activityId=" + activityId + "&accessToken=" + token;
		mWeb.loadUrl(url);
		Log.i(TAG, "create() fileId=" + fileId + ", activityId=" + activityId);
	}

	/**
	 * 退出编辑
	 *
	 * @param code       code
	 * @param fileId     fileId
	 * @param activityId activityId
	 */
	private void destroy(String code, long fileId, long activityId) {
		final SigningService service = Retrofit.create(code, SigningService.class, getApplicationContext());
		// With no service for this code, no exit request is made.
		if (service == null) {
			return;
		}
		SigningExitParamInfo param = new SigningExitParamInfo();
		param.activityId = activityId;
		// The exit call takes an array of file ids; this screen only ever sends its single file.
		param.fileIdArray = new long[]{fileId};
		// Both callbacks are empty, so the result is neither reported nor retried; the activity is
		// already being destroyed.
		service.exitSigningEdit(Retrofit.body(param)).enqueue(new StringCallback() {
			@Override
			protected void onResponse(String response) {
			}

			@Override
			protected void onFailure() {
			}
		});
	}

	/**
	 * WebView 客户端监听器
	 */
	private static final class WebViewClientListener extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// URLUtil.isNetworkUrl accepts only http and https, which are loaded in this same
			// WebView. Because the method returns true for every URL, other schemes are dropped
			// instead of being handed to another app.
			if (URLUtil.isNetworkUrl(url)) {
				view.loadUrl(url);
			}
			return true;
		}

		@Override
		public void onReceivedError(WebView view, WebResourceRequest request,
									WebResourceError error) {

		}
	}

	/**
	 * WebView chrome 客户端监听器
	 */
	private final class WebChromeClientListener extends WebChromeClient {

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);
			// The bar is hidden once loading reaches 100; nothing in this class makes it visible
			// again for later navigations.
			if (newProgress == 100) {
				mProgress.setVisibility(View.GONE);
			} else {
				mProgress.setProgress(newProgress);
			}
		}
	}

	/**
	 * JS向Java传值
	 */
	private final class OnJavascriptInterface {

		OnJavascriptInterface() {
		}

		/**
		 * 返回到上一级
		 */
		@JavascriptInterface
		@SuppressWarnings("unused")
		public void onBack() {
			// Finishing leads to onDestroy, which sends the exit-edit request.
			finish();
		}
	}

	@Override
	public boolean onLongClick(View view) {
		// Consuming the long click stops the WebView's default long-press handling, such as text
		// selection.
		return true;
	}
}
