package com.garsavio.util;

/**
 * Background threads and sleeping for the agent; ThreadUtil is the same class.
 */
public class ThreadUtils {

	/** Runs the task on a new daemon thread. */
	public static Thread runAsync(Runnable task) {
		Thread thread = new Thread(task, "garsavio-async");
		thread.setDaemon(true);
		thread.start();
		return thread;
	}

	/** Sleeps; an interrupt ends the sleep early and is kept on the thread. */
	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
