/*
 * Replays a tap or press on an element. It waits for input to go idle, refreshes the registry,
 * resolves the element by id and turns its location plus a where string into a screen point. It
 * then injects a touch there, inline for short presses and on a background task for long ones. An
 * EditText target also has its soft keyboard closed afterwards.
 */
package com.garsavio.communication.methods;

import android.hooks.AndroidHook;
import android.widget.EditText;

import com.garsavio.rpc.RpcMethod;
import com.garsavio.android.AndroidAutomation;
import com.garsavio.android.AndroidElement;
import com.garsavio.android.utils.ElementTrace;
import com.garsavio.android.utils.InputUtils;
import com.garsavio.android.utils.ScreenPoint;
import com.garsavio.communication.ValidateableMethod;
import com.garsavio.util.ThreadUtils;

import java.util.ArrayList;

public  class ReplayClickMethod extends ValidateableMethod implements
		RpcMethod {

	private static final int PARAM_WHERE = 1;
	private static final int PARAM_LONG_PRESS = 2;
	private static final int PARAM_DURATION = 3;
	private static final int PARAM_ID = 0;
	private static final int MODE_ZERO_ALT = 0;
	private AndroidAutomation elements;
	private static final int ASYNC_THRESHOLD_MS = 3000;
	
	public ReplayClickMethod(AndroidAutomation elements) {
		this.elements = elements;
		Contract(Integer.class, String.class, Boolean.class);
	}

	/**
	 * Runnable that injects one click at the stored point for the stored duration, used when the
	 * press is too long to run inline.
	 */
	static class TouchAsyncTask implements Runnable {
		final ReplayClickMethod owner;
		ScreenPoint target;
		int durationMs;
		public TouchAsyncTask(ReplayClickMethod ownerArg, ScreenPoint targetArg, int duration) {
			owner = ownerArg;
			target = targetArg;
			durationMs = duration;
		}

		@Override
		public void run() {
			AndroidHook.injectClick(target.x, target.y, durationMs);
		}
	};
	
	/**
	 * Example: a 500 ms tap is injected on the calling thread, while a 3000 ms hold goes to
	 * ThreadUtils.runAsync, so Call can return before the press ends.
	 */
	private void injectTouch(ScreenPoint targetPoint, int durationMs) {
		if (durationMs < ASYNC_THRESHOLD_MS) {
			AndroidHook.injectClick(targetPoint.x, targetPoint.y, durationMs);
		}
		else {
			ThreadUtils.runAsync(new TouchAsyncTask(this, targetPoint, durationMs));
		}
	}

	@Override
	public Object Call(ArrayList<Object> param) {
		super.Validate(param);
		int id = (Integer) param.get(PARAM_ID);
		String where = (String) param.get(PARAM_WHERE);
		boolean longPress = (Boolean) param.get(PARAM_LONG_PRESS);
		int duration = (Integer) GetParamOrDefault(param, PARAM_DURATION, 0);
		// A zero or missing duration picks the system default for the press kind. A nonzero value
		// is used as given, even for a long press.
		if (duration == 0)
			duration = longPress ? AndroidHook.getLongPressTime() : AndroidHook.getPressTime();
		InputUtils.waitForInputIdle();
		AndroidElement target = null;
		elements.refresh();
		target = elements.getElement(id);

		if (target != null) {
			ScreenPoint targetPoint = target.getLocation();
			// The where string is interpreted by ClickLocation relative to the element's reported
			// location.
			targetPoint = (new com.garsavio.android.utils.ClickLocation(targetPoint,
					where)).toScreenPoint();
			
			injectTouch(targetPoint, duration);
			
			// Close keyboard if on an edit field;
			if (target.getView() instanceof EditText)
				AndroidHook.closeSoftKeyboard(target.getView());

			ElementTrace.traceAction(target, GetName());
		} else {
			ElementTrace.traceError(GetName() + ": Could not find element!");
		}

		return null;
	}
}
