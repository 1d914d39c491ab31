package com.garsavio.android.elementtree;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Rect;
import android.hooks.AndroidHook;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.garsavio.android.AndroidElement;
import com.garsavio.android.TreeMonitor;
import com.garsavio.util.Task;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;

/**
 * The elements of the hooked activity's windows. A view keeps its id across rebuilds for as long
 * as it lives; the root (the application) has id 1.
 */
public class ElementTree {

	public static final int ROOT_ID = 1;

	private final WeakHashMap<View, Integer> viewIds = new WeakHashMap<View, Integer>();
	private int nextId = ROOT_ID + 1;
	private volatile RootElement root;
	private volatile Map<Integer, AndroidElement> elements = new HashMap<Integer, AndroidElement>();
	private volatile boolean stale = false;
	private volatile TreeMonitor monitor;

	public RootElement getRoot() {
		return root;
	}

	public void setMonitor(TreeMonitor monitor) {
		this.monitor = monitor;
	}

	/** Makes the activity the root and builds its tree. */
	public void setActivity(Activity activity) {
		synchronized (this) {
			root = new RootElement(ROOT_ID, activity, this);
			// stays stale until a build gets through
			stale = true;
		}
		rebuild();
	}

	/** The screen changed: the next refreshIfStale() rebuilds. */
	public void invalidate() {
		stale = true;
	}

	public void refreshIfStale() {
		if (stale)
			rebuild();
	}

	/** Builds the tree anew from the activity's windows (on the UI thread). */
	public void rebuild() {
		final RootElement current = root;
		if (current == null)
			return;
		Task.call(new Callable<Void>() {
			public Void call() {
				// a newer activity came meanwhile: its own build follows
				if (root != current)
					return null;
				RootElement fresh = new RootElement(ROOT_ID, current.getActivity(), ElementTree.this);
				Map<Integer, AndroidElement> found = new HashMap<Integer, AndroidElement>();
				found.put(ROOT_ID, fresh);
				List<View> windows = windowsOf(current.getActivity());
				for (View window : windows)
					fresh.getChildren().add(build(window, fresh, found));
				fresh.updateProperties();
				synchronized (ElementTree.this) {
					if (root != current)
						return null;
					elements = found;
					root = fresh;
					stale = false;
				}
				TreeMonitor watching = monitor;
				if (watching != null)
					watching.onTreeBuilt(windows);
				return null;
			}
		});
	}

	private AndroidElement build(View view, AndroidElement parent, Map<Integer, AndroidElement> found) {
		Integer id = viewIds.get(view);
		if (id == null) {
			id = nextId++;
			viewIds.put(view, id);
		}
		AndroidElement element = new AndroidElement(id, view, parent);
		found.put(id, element);
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
				element.getChildren().add(build(group.getChildAt(i), element, found));
		}
		element.updateProperties();
		return element;
	}

	public AndroidElement getElement(int id) {
		return elements.get(id);
	}

	public AndroidElement findElement(View view) {
		Integer id = viewIds.get(view);
		return id != null ? elements.get(id) : null;
	}

	/** The deepest shown element at the screen point, topmost window first; null if none. */
	public AndroidElement getElementAt(final int x, final int y) {
		final RootElement current = root;
		if (current == null)
			return null;
		return Task.call(new Callable<AndroidElement>() {
			public AndroidElement call() {
				ArrayList windows = current.getChildren();
				for (int i = windows.size() - 1; i >= 0; i--) {
					AndroidElement hit = hit((AndroidElement) windows.get(i), x, y);
					if (hit != null)
						return hit;
				}
				return null;
			}
		});
	}

	private static AndroidElement hit(AndroidElement element, int x, int y) {
		View view = element.getView();
		if (!view.isShown())
			return null;
		int[] at = new int[2];
		view.getLocationOnScreen(at);
		if (!new Rect(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight()).contains(x, y))
			return null;
		ArrayList children = element.getChildren();
		for (int i = children.size() - 1; i >= 0; i--) {
			AndroidElement child = hit((AndroidElement) children.get(i), x, y);
			if (child != null)
				return child;
		}
		return element;
	}

	/** The window root views that belong to the activity, bottom first. */
	static List<View> windowsOf(Activity activity) {
		List<View> windows = new ArrayList<View>();
		View[] all = AndroidHook.extractAllViews();
		if (all != null) {
			for (View view : all)
				if (view != null && ownerOf(view) == activity)
					windows.add(view);
		}
		View decor = activity.getWindow() != null ? activity.getWindow().peekDecorView() : null;
		if (windows.isEmpty() && decor != null)
			windows.add(decor);
		return windows;
	}

	/** The activity a window root view belongs to, through its window or its context; or null. */
	static Activity ownerOf(View view) {
		if (view == null)
			return null;
		Context context = view.getContext();
		try {
			Field field = view.getClass().getDeclaredField("mWindow");
			field.setAccessible(true);
			Window window = (Window) field.get(view);
			if (window != null)
				context = window.getContext();
		} catch (Exception e) {
			// not a decor view: its own context tells
		}
		while (context instanceof ContextWrapper) {
			if (context instanceof Activity)
				return (Activity) context;
			context = ((ContextWrapper) context).getBaseContext();
		}
		return null;
	}
}
