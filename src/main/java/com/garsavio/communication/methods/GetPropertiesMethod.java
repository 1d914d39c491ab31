/*
 * Returns the property set of one element, given an Integer id and a Boolean that asks for
 * extended properties.
 */
package com.garsavio.communication.methods;

import com.garsavio.interfaces.RpcMethod;
import com.garsavio.android.AndroidAutomation;
import com.garsavio.android.AndroidElement;
import com.garsavio.android.diagnostics.ElementTrace;
import com.garsavio.communication.ValidateableMethod;

import java.util.ArrayList;
import java.util.Properties;

/**
 * Gets properties of an element.
 * 
 */
public class GetPropertiesMethod extends ValidateableMethod implements RpcMethod {

	private AndroidAutomation automation = null;

	/**
	 * Creates a GetPropertiesMethod.
	 * 
	 * @param automation
	 */
	public GetPropertiesMethod(AndroidAutomation automation) {
		this.automation = automation;
		Contract(Integer.class, Boolean.class);
	}

	/**
	 * Gets properties.
	 */
	@Override
	public Object Call(ArrayList _params) {
		// Both arguments are checked first, so a missing or non-Boolean second argument fails
		// before any element lookup.
		super.Validate(_params);
		int elementId = ((Integer) _params.get(0)).intValue();
		boolean includeDetails = ((Boolean) _params.get(1)).booleanValue();

		Properties result = null;

		AndroidElement element = automation.getElement(elementId);

		if (element == null) {
			ElementTrace.warn(GetName() + ": Could not find element!");
			// An unknown id gives an empty Properties object instead of null, so the caller always
			// receives a map.
			result = new Properties();
		} else {
			element.updateProperties();

			// Extended properties are loaded only when the second argument is true, after the
			// basic refresh and before getProperties is read.
			if (includeDetails)
				element.loadExtendedProperties();

			ElementTrace.trace(element, GetName());
			result = element.getProperties();
		}

		return result;
	}
}
