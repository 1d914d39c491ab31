/*
 * Returns the refreshed property sets of an element's direct children, given an Integer element
 * id.
 */
package com.garsavio.communication.methods;

import com.garsavio.interfaces.RpcMethod;
import com.garsavio.android.AndroidAutomation;
import com.garsavio.android.AndroidElement;
import com.garsavio.android.diagnostics.ElementTrace;
import com.garsavio.communication.ValidateableMethod;

import java.util.ArrayList;

/**
 * Gets properties of children.
 * 
 */
public class GetChildsMethod extends ValidateableMethod implements RpcMethod {

	private AndroidAutomation automation = null;

	/**
	 * Creates a GetChildsMethod instance.
	 * 
	 * @param automation
	 */
	public GetChildsMethod(AndroidAutomation automation) {
		this.automation = automation;
		Contract(Integer.class);
	}

	/**
	 * Gets properties of children.
	 */
	@Override
	public Object Call(ArrayList _params) {
		super.Validate(_params);
		int elementId = ((Integer) _params.get(0)).intValue();
		ArrayList result = null;

		AndroidElement element = automation.getElement(elementId);

		if (element == null) {
			ElementTrace.warn(GetName() + ": Could not find element!");
		} else {
			// The parent's properties are refreshed too, although only the children's properties
			// end up in the result.
			element.updateProperties();
			ArrayList childs = element.getChildren();
			// An existing element always gets a list, which is empty when it has no children,
			// while an unknown id returns null. The trace is written only when there is at least
			// one child.
			result = new ArrayList();
			if (!childs.isEmpty()) {
				for (AndroidElement child : (ArrayList<AndroidElement>)childs) {
					child.updateProperties();
					result.add(child.getProperties());
				}
				ElementTrace.trace(element, GetName());
			}
		}
		return result;
	}
}
