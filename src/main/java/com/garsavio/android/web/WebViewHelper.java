package com.garsavio.android.web;

import android.webkit.WebView;

/**
 * The name the Replay methods use for webview.WebViewHelper.
 */
public class WebViewHelper extends com.garsavio.android.webview.WebViewHelper {

	public static WebViewHighlighter getHighlighter(WebView webView) {
		return (WebViewHighlighter) com.garsavio.android.webview.WebViewHelper.getHighlighter(webView);
	}
}
