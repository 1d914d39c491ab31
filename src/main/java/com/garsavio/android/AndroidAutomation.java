package com.garsavio.android;

/**
 * The element tree the RPC methods work on.
 */
public interface AndroidAutomation {

	/** The root: the application, whose children are the windows of the hooked activity. */
	AndroidElement getRootElement();

	/** The element with this id, or null. */
	AndroidElement getElement(int id);

	/** The deepest shown element at this screen point, or null. */
	AndroidElement getElementAt(int x, int y);

	/** Rebuilds the tree if the screen changed since it was built. */
	void refresh();

	/** Rebuilds the tree and the web views' state now. */
	void refreshHierarchy();
}
