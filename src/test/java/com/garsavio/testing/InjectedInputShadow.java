package com.garsavio.testing;

import android.os.Handler;
import android.os.Looper;
import android.view.InputEvent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUiAutomation;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The system's input dispatcher for tests: an event injected through Instrumentation (as
 * android.hooks.AndroidHook does) goes to the app's windows on the main thread, which the test
 * thread runs while it waits for the agent. Robolectric on its own drops injected events.
 */
@Implements(className = "android.hardware.input.InputManagerGlobal", isInAndroidSdk = false)
public class InjectedInputShadow {

	@Implementation
	protected boolean injectInputEvent(InputEvent event, int mode, int targetUid) {
		return deliver(event);
	}

	@Implementation
	protected boolean injectInputEvent(InputEvent event, int mode) {
		return deliver(event);
	}

	private static boolean deliver(final InputEvent event) {
		if (Looper.myLooper() == Looper.getMainLooper())
			return ShadowUiAutomation.injectInputEvent(event);
		final boolean[] handled = new boolean[1];
		final CountDownLatch done = new CountDownLatch(1);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				try {
					handled[0] = ShadowUiAutomation.injectInputEvent(event);
				} finally {
					done.countDown();
				}
			}
		});
		try {
			return done.await(5, TimeUnit.SECONDS) && handled[0];
		} catch (InterruptedException e) {
			return false;
		}
	}
}
