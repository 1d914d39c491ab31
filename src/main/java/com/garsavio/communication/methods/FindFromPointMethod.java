package com.garsavio.communication.methods;

import com.garsavio.interfaces.RpcMethod;
import com.garsavio.android.AndroidAutomation;
import com.garsavio.android.AndroidElement;
import com.garsavio.communication.ValidateableMethod;

import java.util.ArrayList;

/**
 * Find element at specific coordinates.
 * 
 */
public class FindFromPointMethod extends ValidateableMethod implements RpcMethod {

	AndroidAutomation automation;

	/**
	 * Creates a FindFromPointMethod instance.
	 * 
	 * @param automation
	 */
	public FindFromPointMethod(AndroidAutomation automation) {
		this.automation = automation;
		// Expects x then y as integers.
		Contract(Integer.class, Integer.class);
	}

	/**
	 * Gets the properties of the found element at the specific coordinate.
	 */
	@Override
	public Object Call(ArrayList _params) {
		super.Validate(_params);
		int x = ((Integer) _params.get(0)).intValue();
		int y = ((Integer) _params.get(1)).intValue();
		AndroidElement element = automation.getElementAt(x, y);
		// Returns null when no element is at the point.
		return element != null ? element.getProperties() : null;
	}

}
