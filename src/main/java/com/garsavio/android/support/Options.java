package com.garsavio.android.support;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * The agent's settings, read from system properties:
 * garsavio.debug (true: debug output), garsavio.skipServiceRegistration (true: no in-process
 * service registration), garsavio.bindAddress (the address the channel listens on; all
 * interfaces when unset).
 */
public class Options {

	public static boolean isDebugEnabled() {
		return Boolean.parseBoolean(System.getProperty("garsavio.debug"));
	}

	public static boolean isServiceRegistrationSkipped() {
		return Boolean.parseBoolean(System.getProperty("garsavio.skipServiceRegistration"));
	}

	/** Null means all interfaces. */
	public static InetAddress getBindAddress() throws UnknownHostException {
		String address = System.getProperty("garsavio.bindAddress");
		return address == null || address.length() == 0 ? null : InetAddress.getByName(address);
	}
}
