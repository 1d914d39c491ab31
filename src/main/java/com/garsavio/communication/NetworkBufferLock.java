package com.garsavio.communication;

/**
 * Holds a shared lock object for network buffers.
 * 
 */
public class NetworkBufferLock {
	/**
	 * Shared by all classes in this package that guard network buffers with it.
	 */
	final static Object LOCK = new Object();
}
