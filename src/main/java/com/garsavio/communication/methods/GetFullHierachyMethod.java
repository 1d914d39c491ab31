package com.garsavio.communication.methods;

import com.garsavio.interfaces.RpcMethod;
import com.garsavio.android.AndroidAutomation;
import com.garsavio.android.AndroidElement;
import com.garsavio.android.webview.WebViewHelper;
import com.garsavio.android.diagnostics.ElementTrace;
import com.garsavio.communication.ValidateableMethod;

import java.util.ArrayList;
import java.util.Properties;

/**
 * Gets properties of a full element tree.
 * 
 */
public class GetFullHierachyMethod extends ValidateableMethod implements RpcMethod {

	private AndroidAutomation automation = null;

	/**
	 * Creates a GetFullHierachyMethod instance.
	 * 
	 * @param automation
	 */
	public GetFullHierachyMethod(AndroidAutomation automation) {
		// Has no contract; any parameters are ignored.
		this.automation = automation;
	}

	/**
	 * Collects properties from a single element and adds parent id to holder.
	 * 
	 * @param element
	 * @param parent
	 * @param holder
	 */
	private void collectElement(AndroidElement element, AndroidElement parent, ArrayList holder) {
		element.updateProperties();
		Properties props = element.getProperties();
		ArrayList children = element.getChildren();

		// The root gets -1 as its Parent entry.
		if (parent == null) {
			// Writes into the element's own Properties object, so the Parent entry stays on that
			// object after this call.
			props.put("Parent", -1);
		} else {
			props.put("Parent", parent.getId());
		}

		holder.add(props);

		for (AndroidElement child : (ArrayList<AndroidElement>)children) {
			// Recursion depth equals the tree depth, so a very deep tree can overflow the stack.
			collectElement(child, element, holder);
		}
	}

	/**
	 * Gets properties of a full element tree.
	 */
	@Override
	public Object Call(ArrayList _params) {
		ElementTrace.trace(null, GetName());
		// Refreshes the web views before the tree is walked.
		WebViewHelper.refresh();
		return collectHierarchy();
	}

	/**
	 * Collects full element tree with its properties.
	 */
	public ArrayList collectHierarchy() {
		ArrayList holder = new ArrayList();
		AndroidElement rootElement = automation.getRootElement();
		collectElement(rootElement, null, holder);
		return holder;
	}
}
