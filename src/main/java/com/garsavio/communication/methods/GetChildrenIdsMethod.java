/*
 * Returns the ids of an element's direct children, in the order getChildren yields them, for a
 * single Integer element id.
 */
package com.garsavio.communication.methods;

import com.garsavio.interfaces.RpcMethod;
import com.garsavio.android.AndroidAutomation;
import com.garsavio.android.AndroidElement;
import com.garsavio.android.diagnostics.ElementTrace;
import com.garsavio.communication.ValidateableMethod;

import java.util.ArrayList;

/**
 * Gets the ID of children elements.
 * 
 */
public class GetChildrenIdsMethod extends ValidateableMethod implements  RpcMethod {

	private AndroidAutomation automation = null;
	
	/**
	 * Creates a GetChildrenIdsMethod instance.
	 * 
	 * @param automation
	 */
	public GetChildrenIdsMethod(AndroidAutomation automation) {
		this.automation = automation;
		Contract(Integer.class);
	}

	/**
	 * Gets the ID of children elements.
	 */
	@Override
	public Object Call(ArrayList _params) {
		// A missing or non-Integer first argument throws here, and the dispatcher turns that into
		// an error response.
		super.Validate(_params);
		int elementId = ((Integer) _params.get(0)).intValue();
		
		AndroidElement element = automation.getElement(elementId);
		ArrayList result = null;
		// An unknown id yields null rather than an empty list, which lets the caller tell a
		// missing element from one without children.
		if (element == null) {
			ElementTrace.warn(GetName() + ": Could not find element!");
		} else {
			result = new ArrayList();
		
			ArrayList children = element.getChildren();
			for (AndroidElement child : (ArrayList<AndroidElement>)children) {
				result.add(child.getId());
			}
			ElementTrace.trace(element, GetName());
		}
		
		return result;
	}
}
