package com.garsavio.android.webview;

import android.webkit.WebView;

import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * One highlighter per WebView. web.WebViewHelper is this class.
 */
public class WebViewHelper {

	private static final Map<WebView, com.garsavio.android.web.WebViewHighlighter> highlighters =
			new WeakHashMap<WebView, com.garsavio.android.web.WebViewHighlighter>();

	/** Forgets the highlighters of WebViews no longer in a window. */
	public static synchronized void refresh() {
		for (Iterator<WebView> it = highlighters.keySet().iterator(); it.hasNext();)
			if (it.next().getWindowToken() == null)
				it.remove();
	}

	/** The highlighter of the WebView; null for no WebView. */
	public static synchronized WebViewHighlighter getHighlighter(WebView webView) {
		if (webView == null)
			return null;
		com.garsavio.android.web.WebViewHighlighter highlighter = highlighters.get(webView);
		if (highlighter == null) {
			highlighter = new com.garsavio.android.web.WebViewHighlighter(webView);
			highlighters.put(webView, highlighter);
		}
		return highlighter;
	}
}
