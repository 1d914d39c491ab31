package com.garsavio.util;

/**
 * The agent's log, on the Android log under the tag "Garsavio". log() and warn() can be switched
 * off (ReplayAction util "logging"); errors are always written. Log2 is the same log.
 */
public class Log {

	static final String TAG = "Garsavio";
	private static volatile boolean enabled = true;

	public static void enable() {
		enabled = true;
	}

	public static void disable() {
		enabled = false;
	}

	public static boolean isEnabled() {
		return enabled;
	}

	/**
	 * @param level 1 debug, 2 info, 3 warning, 4 and above error
	 */
	public static void log(String message, int level) {
		if (level >= 4) {
			android.util.Log.e(TAG, message);
		} else if (enabled) {
			if (level <= 1)
				android.util.Log.d(TAG, message);
			else if (level == 2)
				android.util.Log.i(TAG, message);
			else
				android.util.Log.w(TAG, message);
		}
	}

	public static void warn(String message) {
		log(message, 3);
	}

	public static void error(String message) {
		log(message, 4);
	}

	public static void logError(String message, Exception e) {
		android.util.Log.e(TAG, message, e);
	}

	public static void logError(Exception e) {
		android.util.Log.e(TAG, String.valueOf(e.getMessage()), e);
	}

	public static void exception(Exception e) {
		logError(e);
	}

	public static void logException(Exception e) {
		logError(e);
	}
}
