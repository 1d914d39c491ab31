package com.garsavio.communication;

import java.util.ArrayList;
import java.util.List;

/**
 * Container for parameter contracts.
 * 
 */
public class ParameterContract {

	private ArrayList contracts;

	/**
	 * Creates a ParameterContract instance.
	 */
	public ParameterContract() {
		contracts = new ArrayList<Class>();
	}

	/**
	 * Adds a new contract.
	 * 
	 * @param paramType
	 */
	public void AddContract(Class paramType) {
		contracts.add(paramType);
	}

	/**
	 * Validates the given parameters against all previously added contracts. If
	 * fails throws exception.
	 * 
	 * @param parameters
	 */
	public void Validate(List parameters) {
		try {
			// Extra parameters beyond the contract are allowed; only too few are rejected.
			if (parameters.size() < contracts.size())
				throw (new Exception("Invalid number of Arguments. Expected " + contracts.size() + " but got "
						+ parameters.size()));

			for (int i =0 ; i < contracts.size(); i++) {
				// isInstance is false for null, so a null parameter fails any contract.
				if (!((Class) contracts.get(i)).isInstance(parameters.get(i)))
					throw (new Exception("Invalid type. " + "Expected " + ((Class) contracts.get(i)).getSimpleName()
							+ "but got " + parameters.get(i).getClass().getSimpleName()));
			}

		} catch (Throwable e) {
			// Rethrows the exception unchanged and unchecked, so callers need no throws clause.
			throw sneakyThrow(e);
		}
	}

	/**
	 * Rethrows the given throwable unwrapped, even if it is a checked exception.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The unchecked cast is erased, so the checked exception passes through the compiler
		// unwrapped.
		throw (T) thrown;
	}
}
