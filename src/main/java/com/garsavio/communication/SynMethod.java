package com.garsavio.communication;

import com.garsavio.interfaces.RpcMethod;

import java.util.ArrayList;

/**
 * Returns the given number incremented by one.
 * 
 */
public class SynMethod extends ValidateableMethod implements RpcMethod {

	final static int initialValue = 0;

	/**
	 * Creates a SynMethod instance.
	 */
	public SynMethod() {
		Contract(Integer.class);
	}

	/**
	 * Returns the given number incremented by one.
	 */
	@Override
	public Object Call(ArrayList _params) {
		// Reads index 0 through the constant; no Validate call here, so a missing or non-Integer
		// parameter throws on cast.
		int current = ((Integer) _params.get(initialValue)).intValue();
		return current + 1;
	}
}
