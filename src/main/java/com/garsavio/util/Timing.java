package com.garsavio.util;

public class Timing {

	/** Delay before a scheduled shutdown, long enough for the last response to go out. */
	public static final int DEFAULT_DELAY = 1000;

	public static void sleep(int millis) {
		ThreadUtils.sleep(millis);
	}
}
