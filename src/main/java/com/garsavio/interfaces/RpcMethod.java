package com.garsavio.interfaces;

import java.util.ArrayList;

/**
 * A method a remote client can call through the MessageDispatcher; registered under GetName().
 */
public interface RpcMethod {

	/**
	 * Runs the method with the decoded parameters and returns the result to send back.
	 */
	Object Call(ArrayList<Object> params);

	/**
	 * One-way methods run but send no response.
	 */
	boolean IsOneWay();

	String GetName();
}
