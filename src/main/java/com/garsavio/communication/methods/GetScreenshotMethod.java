/*
 * Captures an element's screenshot as bytes, given an Integer element id, a String format and an
 * Integer quality.
 */
package com.garsavio.communication.methods;

import com.garsavio.interfaces.RpcMethod;
import com.garsavio.android.AndroidAutomation;
import com.garsavio.android.AndroidElement;
import com.garsavio.android.diagnostics.ElementTrace;
import com.garsavio.communication.ValidateableMethod;

import java.util.ArrayList;

/**
 * Takes a screenshot of the specified element.
 * 
 */
public class GetScreenshotMethod extends ValidateableMethod implements RpcMethod {

	private AndroidAutomation automation = null;

	/**
	 * Creates a GetScreenshotMethod instance.
	 * 
	 * @param automation
	 */
	public GetScreenshotMethod(AndroidAutomation automation) {
		this.automation = automation;
		Contract(Integer.class, String.class, Integer.class);
	}

	/**
	 * Takes a screenshot of the specified element.
	 */
	@Override
	public Object Call(ArrayList _params) {
		// All three arguments are validated up front, even though format and quality are read only
		// once the element is found.
		super.Validate(_params);
		int elementId = ((Integer) _params.get(0)).intValue();

		AndroidElement element = automation.getElement(elementId);

		byte[] result = null;
		// An unknown id returns null instead of image bytes.
		if (element == null) {
			ElementTrace.warn(GetName() + ": Could not find element!");
		} else {

			String format = (String) _params.get(1);

			Integer quality = (Integer) _params.get(2);
			ElementTrace.trace(element, GetName());
			// The last argument to getScreenshot is fixed to true for every call.
			result = element.getScreenshot(format, quality.intValue(), true);
		}
		return result;
	}

}
