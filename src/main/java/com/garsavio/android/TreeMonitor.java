package com.garsavio.android;

import android.view.View;
import android.view.ViewTreeObserver;

import com.garsavio.android.classextentions.RxOnKeyListener;
import com.garsavio.android.classextentions.RxOnTouchListener;
import com.garsavio.android.elementtree.ElementTree;
import com.garsavio.android.support.HookCleanup;

import java.util.ArrayList;
import java.util.List;

/**
 * Watches the windows of the tree: after each layout pass the tree is marked stale, so the next
 * call rebuilds it, and every view gets the input-recording listeners.
 */
public class TreeMonitor {

	private ElementTree tree;
	private final List<View> watchedRoots = new ArrayList<View>();
	private final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
		@Override
		public void onGlobalLayout() {
			ElementTree watched = tree;
			if (watched != null) {
				watched.invalidate();
				synchronized (watchedRoots) {
					for (View root : watchedRoots)
						applyRecorders(root);
				}
			}
		}
	};

	public TreeMonitor() {
	}

	/** Stops watching: the layout listeners come off the windows. */
	public void reset() {
		ElementTree old = tree;
		tree = null;
		if (old != null)
			old.setMonitor(null);
		detach();
	}

	public void watch(ElementTree tree) {
		this.tree = tree;
		tree.setMonitor(this);
	}

	/** Called by the tree (on the UI thread) after it was built from these window roots. */
	public void onTreeBuilt(List<View> roots) {
		boolean first;
		synchronized (watchedRoots) {
			first = watchedRoots.isEmpty();
			for (View root : roots) {
				applyRecorders(root);
				if (!watchedRoots.contains(root)) {
					root.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
					watchedRoots.add(root);
				}
			}
			first = first && !watchedRoots.isEmpty();
		}
		// unhooking takes the listeners off again
		if (first) {
			HookCleanup.add(new Runnable() {
				public void run() {
					detach();
				}
			});
		}
	}

	private void detach() {
		synchronized (watchedRoots) {
			for (final View root : watchedRoots) {
				root.post(new Runnable() {
					public void run() {
						root.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
					}
				});
			}
			watchedRoots.clear();
		}
	}

	private static void applyRecorders(View view) {
		RxOnTouchListener.Apply(view);
		RxOnKeyListener.Apply(view);
		if (view instanceof android.view.ViewGroup) {
			android.view.ViewGroup group = (android.view.ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
				applyRecorders(group.getChildAt(i));
		}
	}
}
