package com.garsavio.util;

/**
 * Runs execute() once, on its own daemon thread, after the delay given in milliseconds.
 */
public abstract class DelayedTask {

	private final int delay;

	public DelayedTask(int delay) {
		this.delay = delay;
	}

	public abstract void execute();

	public void Start() {
		ThreadUtils.runAsync(new Runnable() {
			public void run() {
				Timing.sleep(delay);
				execute();
			}
		});
	}
}
