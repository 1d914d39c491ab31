package com.garsavio.android;

import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

/**
 * Receives the input the app's views see.
 */
public interface InputDispatcher {

	void dispatch(KeyEvent event);

	/**
	 * @param view the view that received the event, or null
	 */
	void dispatch(MotionEvent event, View view);
}
