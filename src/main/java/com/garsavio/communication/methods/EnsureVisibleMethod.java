package com.garsavio.communication.methods;

import com.garsavio.interfaces.RpcMethod;
import com.garsavio.android.AndroidAutomation;
import com.garsavio.android.AndroidElement;
import com.garsavio.android.diagnostics.ElementTrace;
import com.garsavio.communication.ValidateableMethod;

import java.util.ArrayList;

/**
 * Ensures if element is in visible area.
 * 
 */
public class EnsureVisibleMethod extends ValidateableMethod implements RpcMethod {

	private AndroidAutomation automation = null;

	/**
	 * Creates a EnsureVisibleMethod instance.
	 * 
	 * @param automation
	 */
	public EnsureVisibleMethod(AndroidAutomation automation) {
		this.automation = automation;
		Contract(Integer.class);
	}

	/**
	 * Ensures if element is in visible area.
	 */
	@Override
	public Object Call(ArrayList _params) {
		// Rejects calls with fewer than one parameter or a non-Integer id.
		super.Validate(_params);
		int elementId = ((Integer) _params.get(0)).intValue();

		// Refreshes the hierarchy first so the id refers to the current screen state.
		automation.refreshHierarchy();

		AndroidElement element = automation.getElement(elementId);

		ElementTrace.trace(element, GetName());
		// An unknown id yields false, not an error.
		return element != null ? element.isVisible() == true : false;
	}
}
