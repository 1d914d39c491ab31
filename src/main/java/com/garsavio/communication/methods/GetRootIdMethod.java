package com.garsavio.communication.methods;

import com.garsavio.interfaces.RpcMethod;
import com.garsavio.android.AndroidAutomation;
import com.garsavio.android.AndroidElement;
import com.garsavio.android.diagnostics.ElementTrace;
import com.garsavio.communication.ValidateableMethod;

import java.util.ArrayList;

/**
 * Gets the ID of the root node.
 * 
 */
public class GetRootIdMethod extends ValidateableMethod implements RpcMethod {

	AndroidAutomation automation = null;

	/**
	 * Creates a GetRootIdMethod instance.
	 * 
	 * @param automation
	 */
	public GetRootIdMethod(AndroidAutomation automation) {
		// Has no contract; any parameters are ignored.
		this.automation = automation;
	}

	/**
	 * Gets the ID of the root node.
	 */
	@Override
	public Object Call(ArrayList _params) {
		AndroidElement rootElement = automation.getRootElement();
		ElementTrace.trace(null, GetName());
		// Throws NullPointerException if there is no root element.
		return rootElement.getId();
	}
}
