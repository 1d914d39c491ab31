/*
 * Shuts the automation down through a static call on GarsavioAndroidAutomation. The call takes no
 * arguments and does not use the automation instance passed to the constructor.
 */
package com.garsavio.communication.methods;

import com.garsavio.interfaces.RpcMethod;
import com.garsavio.android.AndroidAutomation;
import com.garsavio.android.GarsavioAndroidAutomation;
import com.garsavio.communication.ValidateableMethod;
import com.garsavio.util.Log;

import java.util.ArrayList;

public class CloseAppMethod  extends ValidateableMethod implements RpcMethod {
	
	AndroidAutomation automation = null;
	
	public CloseAppMethod(AndroidAutomation automation) {
		this.automation = automation;
	}

	@Override
	public Object Call(ArrayList _params) {
		try {
			GarsavioAndroidAutomation.shutdown();
		} catch (Exception e) {
			// A failed shutdown is only logged, so the caller still gets a normal response
			// carrying null instead of an error.
			Log.logError(e);
		}
		return null;
	}

}
