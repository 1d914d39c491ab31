/*
 * Replays a click on a child inside a web view. After validating the params, it looks up the
 * element by id without refreshing the registry. It then asks that web view's highlighter to click
 * the child with the given index and type, holding the click for the given duration.
 */
package com.garsavio.communication.methods;

import android.hooks.AndroidHook;
import android.webkit.WebView;

import com.garsavio.rpc.RpcMethod;
import com.garsavio.android.AndroidAutomation;
import com.garsavio.android.AndroidElement;
import com.garsavio.android.web.WebViewHighlighter;
import com.garsavio.android.web.WebViewHelper;
import com.garsavio.android.utils.ElementTrace;
import com.garsavio.communication.ValidateableMethod;

import java.util.ArrayList;

public class ReplayClickChildMethod extends ValidateableMethod implements
		RpcMethod {
	
	private static final int PARAM_CHILD_INDEX = 1;
	private static final int PARAM_CHILD_TYPE = 2;
	private static final int PARAM_LONG_PRESS = 3;
	/**
	 * Optional slot; GetParamOrDefault yields 0 when it is absent.
	 */
	private static final int PARAM_DURATION = 4;
	private static final int MODE_ZERO_ALT = 0;
	private static final int PARAM_ID = 0;
	private AndroidAutomation elements;
	
	public ReplayClickChildMethod(AndroidAutomation elements) {
		this.elements = elements;
			Contract(Integer.class, Integer.class, String.class, Boolean.class);
	}

	@Override
	public Object Call(ArrayList<Object> param) {
		super.Validate(param);
		int id = (Integer) param.get(PARAM_ID);
		int childIndex = (Integer) param.get(PARAM_CHILD_INDEX);
		String childType = (String) param.get(PARAM_CHILD_TYPE);
		boolean longPress = (Boolean) param.get(PARAM_LONG_PRESS);
		int duration = (Integer) GetParamOrDefault(param, PARAM_DURATION, 0);
		
		AndroidElement target = null;
		target = elements.getElement(id);
		
		// Only a zero duration is replaced by the system long-press time; a nonzero duration is
		// kept.
		if (longPress && duration == 0)
			duration = AndroidHook.getLongPressTime();
			
		if (childIndex >= 0 || target == null) {
			ElementTrace.traceError(GetName() + ": Could not find element!");
		} else {
			// The element's view is cast to WebView, so a non-web element throws
			// ClassCastException here; a missing highlighter skips the click without any trace.
			WebViewHighlighter helper = WebViewHelper.getHighlighter((WebView)target.getView());
			if (helper != null) helper.clickChild(childIndex, childType, duration);
		}
		
		return null;
	}

}
