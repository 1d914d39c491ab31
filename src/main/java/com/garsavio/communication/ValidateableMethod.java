package com.garsavio.communication;

import java.util.ArrayList;
import java.util.List;

/**
 * Base class for methods that checks parameters against a contract.
 * 
 */
public abstract class ValidateableMethod {
	private ParameterContract parameterContract;
	private String methodName;

	/**
	 * Creates a ValidateableMethod instance.
	 */
	public ValidateableMethod() {
		parameterContract = new ParameterContract();
		// Strips every "Method" in the class name, e.g. PingMethod gives "Ping"; this is the name
		// used for dispatch.
		methodName = this.getClass().getSimpleName().replace("Method", "");
	}

	/**
	 * Fills the contract with given parameter types.
	 * 
	 * @param params
	 */
	protected void Contract(Class... params) {
		// Replaces any earlier contract instead of adding to it.
		parameterContract = new ParameterContract();
		for (Class param : params) {
			parameterContract.AddContract(param);
		}
	}

	/**
	 * Returns name of this method.
	 * 
	 * @return name
	 */
	public String GetName() {
		return methodName;
	}

	/**
	 * Gets parameter or default value.
	 * 
	 * @param parameters
	 * @param index
	 * @param defaultValue
	 */
	protected Object GetParamOrDefault(ArrayList parameters, int index, Object defaultValue) {
		// Falls back to the default when the index is past the end, e.g. size 1 with index 1.
		return parameters.size() > index ? parameters.get(index) : defaultValue;
	}

	/**
	 * Returns if method is one way calls.
	 * 
	 * @return false
	 */
	public boolean IsOneWay() {
		// Two-way by default; subclasses override to suppress the response.
		return false;
	}

	/**
	 * Validates parameters.
	 * 
	 * @param parameter
	 */
	protected void Validate(List parameter) {
		parameterContract.Validate(parameter);
	}
}
