package com.garsavio.android.diagnostics;

import com.garsavio.android.AndroidElement;
import com.garsavio.util.Log;

/**
 * Traces which element each RPC method worked on, and the agent's warnings and failures, to the
 * agent's log. utils.ElementTrace and support.ElementTrace are this class.
 */
public class ElementTrace {

	public static void trace(AndroidElement element, String method) {
		Log.log(method + (element != null ? ": element " + element.getId() : ""), 1);
	}

	public static void traceAction(AndroidElement element, String method) {
		Log.log(method + (element != null ? " on element " + element.getId() : ""), 2);
	}

	public static void warn(String message) {
		Log.warn(message);
	}

	public static void traceError(String message) {
		Log.error(message);
	}

	public static void traceException(Exception e) {
		Log.logError(e);
	}

	public static void trace(String message, Exception e) {
		Log.logError(message, e);
	}

	public static void trace(Exception e) {
		Log.logError(e);
	}
}
