package com.garsavio.util;

public class Workers {

	/** Starts a background worker on a daemon thread, so it never keeps the process alive. */
	public static Thread start(Runnable worker) {
		Thread thread = new Thread(worker, "garsavio-worker");
		thread.setDaemon(true);
		thread.start();
		return thread;
	}
}
