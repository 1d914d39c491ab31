package com.garsavio.android.support;

import com.garsavio.util.Log2;

import java.util.ArrayList;
import java.util.List;

/**
 * Undoes what hooking an activity set up (added by the hooks), when the agent leaves it.
 */
public class HookCleanup {

	private static final List<Runnable> actions = new ArrayList<Runnable>();

	public static synchronized void add(Runnable action) {
		actions.add(action);
	}

	/** Runs and forgets every cleanup action; one that fails does not stop the others. */
	public static void run() {
		List<Runnable> pending;
		synchronized (HookCleanup.class) {
			pending = new ArrayList<Runnable>(actions);
			actions.clear();
		}
		for (Runnable action : pending) {
			try {
				action.run();
			} catch (Exception e) {
				Log2.exception(e);
			}
		}
	}
}
