package com.garsavio.android.services;

/**
 * The automation as a service of the process, registered in the ServiceRegistry.
 */
public class AutomationService {

	private static final AutomationService instance = new AutomationService();

	public static AutomationService getInstance() {
		return instance;
	}
}
