/*
 * Highlights one element for a given duration, taking an Integer element id and an Integer
 * duration, and always returns null. Its dispatch name is "hilight", because GetName drops
 * "Method" and registration lowercases it.
 */
package com.garsavio.communication.methods;

import com.garsavio.interfaces.RpcMethod;
import com.garsavio.android.AndroidAutomation;
import com.garsavio.android.AndroidElement;
import com.garsavio.android.diagnostics.ElementTrace;
import com.garsavio.communication.ValidateableMethod;

import java.util.ArrayList;

/**
 * Highlights an element.
 * 
 */
public class HilightMethod extends ValidateableMethod implements RpcMethod {

	private AndroidAutomation automation = null;

	/**
	 * Creates a HilightMethod instance.
	 * 
	 * @param automation
	 */
	public HilightMethod(AndroidAutomation automation) {
		this.automation = automation;
		Contract(Integer.class, Integer.class);
	}

	/**
	 * Highlights an element.
	 */
	@Override
	public Object Call(ArrayList _params) {
		super.Validate(_params);
		int elementId = ((Integer) _params.get(0)).intValue();
		int duration = ((Integer) _params.get(1)).intValue();

		AndroidElement element = automation.getElement(elementId);

		// The element is traced only after the highlight call, while a missing element is logged
		// as a warning. The caller gets the same null answer either way.
		if (element != null) {
			element.highlight(duration);
			ElementTrace.trace(element, GetName());
		} else {
			ElementTrace.warn(GetName() + ": Could not find element!");
		}
		return null;
	}
}
