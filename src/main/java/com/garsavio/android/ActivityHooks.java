package com.garsavio.android;

import android.app.Activity;

import com.garsavio.android.elementtree.ElementTree;
import com.garsavio.android.webview.WebViewHelper;

/**
 * Keeps the element tree of the hooked activity and answers the RPC methods from it.
 */
public class ActivityHooks implements AndroidAutomation {

	private final ElementTree tree = new ElementTree();

	public ActivityHooks() {
	}

	public ElementTree getElementTree() {
		return tree;
	}

	/** Points the tree at the activity and builds it. */
	public void hook(Activity activity) {
		tree.setActivity(activity);
	}

	@Override
	public AndroidElement getRootElement() {
		tree.refreshIfStale();
		return tree.getRoot();
	}

	@Override
	public AndroidElement getElement(int id) {
		tree.refreshIfStale();
		return tree.getElement(id);
	}

	@Override
	public AndroidElement getElementAt(int x, int y) {
		tree.refreshIfStale();
		return tree.getElementAt(x, y);
	}

	@Override
	public void refresh() {
		tree.refreshIfStale();
	}

	@Override
	public void refreshHierarchy() {
		WebViewHelper.refresh();
		tree.rebuild();
	}
}
