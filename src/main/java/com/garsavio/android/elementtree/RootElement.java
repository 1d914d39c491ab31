package com.garsavio.android.elementtree;

import android.app.Activity;
import android.view.View;
import android.widget.Toast;

import com.garsavio.android.AndroidElement;
import com.garsavio.util.Task;

import java.util.concurrent.Callable;

/**
 * The root of the element tree: the application with the hooked activity.
 */
public class RootElement extends ApplicationElement {

	private final ElementTree tree;

	public RootElement(int id, Activity activity, ElementTree tree) {
		super(id, activity);
		this.tree = tree;
	}

	/** The hooked activity. */
	public Activity getActivity() {
		return activity;
	}

	/** The activity the topmost of the tree's windows belongs to; the hooked one if none. */
	public Activity getCurrentActivity() {
		for (int i = getChildren().size() - 1; i >= 0; i--) {
			View view = ((AndroidElement) getChildren().get(i)).getView();
			Activity owner = ElementTree.ownerOf(view);
			if (owner != null)
				return owner;
		}
		return activity;
	}

	/** Shows the text to the user for a while (a toast). */
	public void showMessage(final String message) {
		Task.call(new Callable<Void>() {
			public Void call() {
				Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
				return null;
			}
		});
	}

	/** The element of the activity's own window (its decor view); null if not shown. */
	public AndroidElement getRootViewElement() {
		View decor = activity.getWindow() != null ? activity.getWindow().peekDecorView() : null;
		return decor != null ? tree.findElement(decor) : null;
	}
}
