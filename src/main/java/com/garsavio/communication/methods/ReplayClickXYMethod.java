/*
 * Injects a click at raw screen coordinates taken from the two validated integer params, without
 * looking up any element, and records an action trace with a null element.
 */
package com.garsavio.communication.methods;

import android.hooks.AndroidHook;

import com.garsavio.rpc.RpcMethod;
import com.garsavio.android.AndroidAutomation;
import com.garsavio.android.utils.ElementTrace;
import com.garsavio.communication.ValidateableMethod;

import java.util.ArrayList;

public class ReplayClickXYMethod extends ValidateableMethod implements
		RpcMethod {
	
	private AndroidAutomation elements;
	
	public ReplayClickXYMethod(AndroidAutomation elements) {
		this.elements = elements;
			Contract(Integer.class, Integer.class);
	}

	@Override
	public Object Call(ArrayList<Object> param) {
		super.Validate(param);
		Integer x = (Integer) param.get(0);
		Integer y = (Integer) param.get(1);

		AndroidHook.injectClick(x, y);
		ElementTrace.traceAction(null, GetName());
		return null;
	}

}
