package com.garsavio.communication.methods;

import com.garsavio.interfaces.RpcMethod;
import com.garsavio.android.AndroidAutomation;
import com.garsavio.communication.ValidateableMethod;

import java.util.ArrayList;

/**
 * One-way method that does nothing.
 * 
 */
public class PingMethod extends ValidateableMethod implements RpcMethod {

	/**
	 * Creates a PingMethod instance.
	 * 
	 * @param automation
	 */
	public PingMethod(AndroidAutomation automation) {

	}
	
	/**
	 * Ignores its parameters; there is no contract.
	 */
	@Override
	public Object Call(ArrayList _params) {
		return null;
	}
	
	/**
	 * Marks this method as one-way, so the dispatcher sends no response to it.
	 */
	@Override
	public boolean IsOneWay() {
		return true;
	}

}
