/*
 * Performs web actions on a web view element, chosen by a lowercased name from webActions. The
 * actions read page or child HTML, run a script, read or write a child's style, or click a child.
 * Params are id, child index, action, then up to two string arguments; ReplayActionMethod builds
 * this layout with child index -1 when it forwards DOM actions. Any exception during lookup or the
 * action is traced and the call returns null.
 */
package com.garsavio.communication.methods;

import android.util.Base64;
import android.webkit.WebView;

import com.garsavio.rpc.RpcMethod;
import com.garsavio.android.AndroidAutomation;
import com.garsavio.android.AndroidElement;
import com.garsavio.android.web.WebViewHighlighter;
import com.garsavio.android.web.WebViewHelper;
import com.garsavio.android.utils.ElementTrace;
import com.garsavio.communication.ValidateableMethod;

import java.util.ArrayList;
import java.util.HashMap;

public class ReplayInvokeActionChildMethod extends ValidateableMethod implements
		RpcMethod {

	private static final int PARAM_CHILD_INDEX = 1;
	private static final int PARAM_ID = 0;
	private static final int PARAM_ACTION = 2;
	private static final int PARAM_FIRST_ARG = 3;
	private static final int MODE_THREE_ALT = 3;
	private static final int PARAM_SECOND_ARG = 4;
	private AndroidAutomation elements;
	
	enum WebAction{
		GET_HTML,
		GET_INNER_HTML,
		EXECUTE_SCRIPT,
		GET_STYLE,
		SET_STYLE,
		PERFORM_CLICK
	}
	
	/**
	 * Keys must be lowercase because Call lowercases the action before the lookup.
	 */
	@SuppressWarnings({ "serial", "unchecked", "rawtypes", "unused" })
	private HashMap webActions = new HashMap() {{
			put("gethtml", WebAction.GET_HTML);
			put("getinnerhtml", WebAction.GET_INNER_HTML);
			put("executescript", WebAction.EXECUTE_SCRIPT);
			put("getstyle", WebAction.GET_STYLE);
			put("setstyle", WebAction.SET_STYLE);
			put("performclick", WebAction.PERFORM_CLICK);
	}};
	
	/**
	 * Declares no parameter contract, so the casts inside Call's try block are what reject wrong
	 * parameter types.
	 */
	public ReplayInvokeActionChildMethod(AndroidAutomation elements) {
		this.elements = elements;
	}
	
	/**
	 * HTML results are Base64-encoded from bytes in the platform default charset; script and style
	 * results are returned exactly as the highlighter gives them.
	 */
	private Object runWebAction (WebViewHighlighter helper, int childIndex, WebAction action, ArrayList<Object> param) {
		switch (action) {
		case GET_HTML:
			return Base64.encodeToString(helper.getHtml().getBytes(), Base64.DEFAULT);
		case GET_INNER_HTML:
			return Base64.encodeToString(helper.getInnerHtml(childIndex).getBytes(), Base64.DEFAULT);
		case EXECUTE_SCRIPT:
			return helper.executeScript((String) param.get(PARAM_FIRST_ARG));
		case GET_STYLE:
			return helper.getStyle(childIndex, (String) param.get(PARAM_FIRST_ARG));
		case SET_STYLE:
			return helper.setStyle(childIndex, (String) param.get(PARAM_FIRST_ARG), (String) param.get(PARAM_SECOND_ARG));
		// Falls through to the default case, so a click returns null once it has been performed.
		case PERFORM_CLICK:
			helper.performClick(childIndex);
		default:
			return null;
		}
	}
	
	@Override
	public Object Call(ArrayList<Object> param) {
		
		try{
				int childIndex = (Integer) param.get(PARAM_CHILD_INDEX);
				int id = (Integer) param.get(PARAM_ID);
				String action = (String) param.get(PARAM_ACTION);
				
				action = action.toLowerCase();
				
				AndroidElement target = null;
				
				elements.refresh();
				target = elements.getElement(id);
				
				if (childIndex >= 0 || target == null) {
					ElementTrace.traceError(GetName() + ": Could not find element!");
				} else {
					WebViewHighlighter helper = WebViewHelper.getHighlighter((WebView)target.getView());
					// An unknown action or a web view without a highlighter falls through to the
					// final null.
					if (helper != null)
						if (this.webActions.containsKey(action))
							return runWebAction(helper, childIndex, (WebAction) webActions.get(action), param);
						
				}
		} catch (Exception e) {
			// Failures such as a non-WebView target or a missing argument slot end up here, and
			// the call yields null.
			ElementTrace.traceException(e);
		}
		
		return null;
	}

}
