package com.garsavio.android.webview;

import android.hooks.AndroidHook;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.garsavio.util.Task;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Works on the page of one WebView through JavaScript. A child is an element of the page,
 * numbered below zero: -1 is the document element, -n the n-th element in document order
 * (document.querySelectorAll('*')). web.WebViewHighlighter is this class.
 */
public class WebViewHighlighter {

	/** How long a script may take. */
	static final int SCRIPT_TIMEOUT = 5000;

	protected final WebView webView;

	protected WebViewHighlighter(WebView webView) {
		this.webView = webView;
	}

	/** The script expression for a child. */
	private static String element(int child) {
		return "document.querySelectorAll('*')[" + (-child - 1) + "]";
	}

	/** Frames the child in red for the time given, then restores its outline. */
	public void highlight(int child, int millis) {
		run("(function(e){if(!e)return;var o=e.style.outline;e.style.outline='3px solid red';"
				+ "setTimeout(function(){e.style.outline=o;}," + Math.max(millis, 0) + ");})(" + element(child) + ")");
	}

	/** Scrolls the page so the child is in view. */
	public void ensureVisible(int child) {
		run("(function(e){if(e)e.scrollIntoView();})(" + element(child) + ")");
	}

	/**
	 * Taps the middle of the child as a user would, pressing for the given time (0: a tap). A
	 * child whose tag is not the given type (when one is given) is not tapped.
	 */
	public void clickChild(int child, String type, int millis) {
		String answer = executeScript("(function(e){if(!e)return null;e.scrollIntoView();var r=e.getBoundingClientRect();"
				+ "return JSON.stringify([e.tagName,r.left+r.width/2,r.top+r.height/2]);})(" + element(child) + ")");
		if (answer == null || answer.equals("null"))
			throw new IllegalArgumentException("No page element " + child);
		try {
			JSONArray found = new JSONArray(answer);
			if (type != null && type.length() > 0 && !found.getString(0).equalsIgnoreCase(type))
				throw new IllegalArgumentException("Page element " + child + " is a " + found.getString(0) + ", not " + type);
			final float scale = Task.call(new Callable<Float>() {
				public Float call() {
					return webView.getResources().getDisplayMetrics().density;
				}
			});
			int[] at = Task.call(new Callable<int[]>() {
				public int[] call() {
					int[] at = new int[2];
					webView.getLocationOnScreen(at);
					return at;
				}
			});
			float x = at[0] + (float) found.getDouble(1) * scale;
			float y = at[1] + (float) found.getDouble(2) * scale;
			if (millis > 0)
				AndroidHook.injectClick(x, y, millis);
			else
				AndroidHook.injectClick(x, y);
		} catch (JSONException e) {
			throw new IllegalStateException("Unexpected answer from the page: " + answer);
		}
	}

	/** Clicks the child through the page (element.click()). */
	public void performClick(int child) {
		run("(function(e){if(e)e.click();})(" + element(child) + ")");
	}

	public String getHtml() {
		return executeScript("document.documentElement.outerHTML");
	}

	public String getInnerHtml(int child) {
		return executeScript("(function(e){return e?e.innerHTML:null;})(" + element(child) + ")");
	}

	public String getStyle(int child, String name) {
		return executeScript("(function(e){return e?String(getComputedStyle(e)[" + JSONObject.quote(name) + "]):null;})("
				+ element(child) + ")");
	}

	/** Sets one style property of the child and returns its new value. */
	public String setStyle(int child, String name, String value) {
		return executeScript("(function(e){if(!e)return null;e.style[" + JSONObject.quote(name) + "]=" + JSONObject.quote(value)
				+ ";return String(e.style[" + JSONObject.quote(name) + "]);})(" + element(child) + ")");
	}

	/**
	 * Runs the script in the page and returns its value as text (null for none); waits up to
	 * SCRIPT_TIMEOUT.
	 */
	public String executeScript(final String script) {
		final CountDownLatch done = new CountDownLatch(1);
		final String[] result = new String[1];
		Task.call(new Callable<Void>() {
			public Void call() {
				webView.evaluateJavascript(script, new ValueCallback<String>() {
					public void onReceiveValue(String value) {
						result[0] = value;
						done.countDown();
					}
				});
				return null;
			}
		});
		try {
			if (!done.await(SCRIPT_TIMEOUT, TimeUnit.MILLISECONDS))
				throw new IllegalStateException("The page did not answer within " + SCRIPT_TIMEOUT + " ms");
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return null;
		}
		return decode(result[0]);
	}

	private void run(String script) {
		executeScript(script);
	}

	/** The page answers in JSON: a string comes back quoted. */
	private static String decode(String json) {
		if (json == null || json.equals("null"))
			return null;
		try {
			Object value = new JSONTokener(json).nextValue();
			return value == JSONObject.NULL ? null : String.valueOf(value);
		} catch (JSONException e) {
			return json;
		}
	}
}
