package com.garsavio.android.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.garsavio.util.Task;

import java.util.concurrent.Callable;

public class InputUtils {

	/** Waits until the UI thread has handled the input queued before this call. */
	public static void waitForInputIdle() {
		Task.call(new Callable<Void>() {
			public Void call() {
				return null;
			}
		});
	}

	/** Hides the soft keyboard of the activity's window. */
	public static void closeKeyboard(final Activity activity) {
		Task.call(new Callable<Void>() {
			public Void call() {
				View decor = activity.getWindow().peekDecorView();
				InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm != null && decor != null)
					imm.hideSoftInputFromWindow(decor.getWindowToken(), 0);
				return null;
			}
		});
	}
}
