/*
 * Asks the web view highlighter of an element to bring one of its children into view, given an
 * Integer element id and an Integer child index. It always returns null, so the caller learns of
 * problems only through trace warnings or error responses.
 */
package com.garsavio.communication.methods;

import android.webkit.WebView;

import com.garsavio.interfaces.RpcMethod;
import com.garsavio.android.AndroidAutomation;
import com.garsavio.android.AndroidElement;
import com.garsavio.android.webview.WebViewHelper;
import com.garsavio.android.webview.WebViewHighlighter;
import com.garsavio.android.diagnostics.ElementTrace;
import com.garsavio.communication.ValidateableMethod;

import java.util.ArrayList;

public class EnsureVisibleChildMethod extends ValidateableMethod implements RpcMethod {
	
	private AndroidAutomation automation = null;
	
	public EnsureVisibleChildMethod(AndroidAutomation automation) {
		this.automation = automation;
		Contract(Integer.class, Integer.class);
	}
	
	@Override
	public Object Call(ArrayList _params) {
		super.Validate(_params);
		int elementId = ((Integer) _params.get(0)).intValue();
		int childIndex = ((Integer) _params.get(1)).intValue();
		
		AndroidElement element = automation.getElement(elementId);
		if(childIndex >= 0 || element == null) {
		    ElementTrace.warn(GetName() + ": Could not find element!");
		} else {
		    // The view is cast to WebView, so an element backed by another view type throws here
		    // and the dispatcher answers with an error response.
		    WebViewHighlighter helper = WebViewHelper.getHighlighter((WebView) element.getView());
		    if(helper != null) {
			helper.ensureVisible(childIndex);
		    }
		}
		return null;
	}
}
