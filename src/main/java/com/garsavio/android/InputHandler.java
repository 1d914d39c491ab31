package com.garsavio.android;

import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.garsavio.android.elementtree.ElementTree;
import com.garsavio.util.Log2;

/**
 * Records the user's input: each key and touch is written to the agent's log with the element it
 * went to. The motion events it gets are its own copies and are recycled here.
 */
public class InputHandler implements InputDispatcher {

	private final ElementTree tree;

	public InputHandler(ElementTree tree) {
		this.tree = tree;
	}

	@Override
	public void dispatch(KeyEvent event) {
		Log2.log("Key " + KeyEvent.keyCodeToString(event.getKeyCode())
				+ (event.getAction() == KeyEvent.ACTION_DOWN ? " down" : " up"), 1);
	}

	@Override
	public void dispatch(MotionEvent event, View view) {
		try {
			AndroidElement element = view != null ? tree.findElement(view) : null;
			Log2.log("Touch " + MotionEvent.actionToString(event.getActionMasked()) + " at "
					+ (int) event.getRawX() + "," + (int) event.getRawY()
					+ (element != null ? " on element " + element.getId() : ""), 1);
		} finally {
			event.recycle();
		}
	}
}
