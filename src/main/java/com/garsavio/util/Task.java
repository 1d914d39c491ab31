package com.garsavio.util;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.concurrent.Callable;

/**
 * Work that runs on the UI thread of a view; the runner calls signalDone() when finished so a
 * waiting thread can go on.
 */
public abstract class Task implements Runnable {

	/** How long execute() waits for the UI thread. */
	public static final int TIMEOUT = 5000;

	private boolean done = false;

	public Task() {
	}

	public abstract void run();

	protected void signalDone() {
		synchronized (this) {
			done = true;
			notifyAll();
		}
	}

	/**
	 * Waits until signalDone() or the timeout; returns whether it was signalled and clears the
	 * signal for the next run.
	 */
	public boolean waitFor(int millis) {
		long end = System.currentTimeMillis() + millis;
		synchronized (this) {
			try {
				while (!done) {
					long left = end - System.currentTimeMillis();
					if (left <= 0)
						break;
					wait(left);
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			boolean result = done;
			done = false;
			return result;
		}
	}

	/** Queues the task on the view's UI thread; false when there is no view or it cannot be queued. */
	public static boolean post(View view, Task task) {
		if (view == null)
			return false;
		Handler handler = view.getHandler();
		if (handler == null)
			handler = new Handler(Looper.getMainLooper());
		return handler.post(task);
	}

	/**
	 * Runs the task on the view's UI thread and waits for it (up to TIMEOUT); on the UI thread
	 * itself it runs at once.
	 */
	public static void execute(View view, Task task) {
		Looper looper = view != null && view.getHandler() != null ? view.getHandler().getLooper() : Looper.getMainLooper();
		if (Looper.myLooper() == looper) {
			task.run();
			task.waitFor(0);
		} else if (post(view, task)) {
			task.waitFor(TIMEOUT);
		}
	}

	/**
	 * Runs the callable on the main (UI) thread and returns its result, waiting up to TIMEOUT;
	 * on the main thread it runs at once. Its exceptions are thrown here.
	 */
	public static <T> T call(final Callable<T> callable) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			try {
				return callable.call();
			} catch (RuntimeException e) {
				throw e;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		final Object[] result = new Object[1];
		final Throwable[] failure = new Throwable[1];
		Task task = new Task() {
			@Override
			public void run() {
				try {
					result[0] = callable.call();
				} catch (Throwable e) {
					failure[0] = e;
				} finally {
					signalDone();
				}
			}
		};
		new Handler(Looper.getMainLooper()).post(task);
		if (!task.waitFor(TIMEOUT))
			throw new IllegalStateException("The UI thread did not answer within " + TIMEOUT + " ms");
		if (failure[0] instanceof RuntimeException)
			throw (RuntimeException) failure[0];
		if (failure[0] instanceof Error)
			throw (Error) failure[0];
		if (failure[0] != null)
			throw new RuntimeException(failure[0]);
		return (T) result[0];
	}
}
