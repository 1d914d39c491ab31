/*
 * Replays a drag between two elements. Both ids are resolved through the registry without a
 * refresh, and a drag is injected from the start element's location to the target element's
 * location. If either id is missing, nothing is injected and an error is traced.
 */
package com.garsavio.communication.methods;

import android.hooks.AndroidHook;

import com.garsavio.rpc.RpcMethod;
import com.garsavio.android.AndroidAutomation;
import com.garsavio.android.AndroidElement;
import com.garsavio.android.utils.ElementTrace;
import com.garsavio.android.utils.ScreenPoint;
import com.garsavio.communication.ValidateableMethod;

import java.util.ArrayList;

public class ReplayDragMethod extends ValidateableMethod implements
		RpcMethod {
	
	private AndroidAutomation elements;
	
	public ReplayDragMethod(AndroidAutomation elements) {
		this.elements = elements;

			Contract(Integer.class, Integer.class);
	}

	@Override
	public Object Call(ArrayList<Object> param) {
		super.Validate(param);
		int idStart = (Integer) param.get(0);
		int idTarget = (Integer) param.get(1);
		AndroidElement startElement = null;
		startElement = elements.getElement(idStart);
		AndroidElement targetElement = null;
		targetElement = elements.getElement(idTarget);
		if (startElement != null && targetElement != null) {
			ScreenPoint start = startElement.getLocation();
			ScreenPoint end = targetElement.getLocation();
			// Uses each element's raw location; unlike clicks, no where adjustment is applied.
			AndroidHook.injectDrag(start.getX(), start.getY(),
					end.getX(), end.getY(), 10);
			// Only the start element is named in the trace.
			ElementTrace.traceAction(startElement, GetName());
		} else {
			ElementTrace.traceError(GetName() + ": Could not find element!");
		}
		return null;
	}

}
