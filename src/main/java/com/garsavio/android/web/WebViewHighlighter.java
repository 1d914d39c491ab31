package com.garsavio.android.web;

import android.webkit.WebView;

/**
 * The name the Replay methods use for webview.WebViewHighlighter.
 */
public class WebViewHighlighter extends com.garsavio.android.webview.WebViewHighlighter {

	public WebViewHighlighter(WebView webView) {
		super(webView);
	}
}
