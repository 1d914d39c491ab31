package com.garsavio.android.services;

import java.util.HashMap;
import java.util.Map;

/**
 * The agent's in-process services: each registered type and the instance that serves it.
 */
public class ServiceRegistry {

	private static final Map<Class, Object> services = new HashMap<Class, Object>();

	/** Makes the type known; it has no instance until one is registered. */
	public static synchronized void registerType(Class type) {
		if (!services.containsKey(type))
			services.put(type, null);
	}

	/** Registers the instance for its type, replacing an earlier one. */
	public static synchronized void registerInstance(Object instance) {
		services.put(instance.getClass(), instance);
	}
}
