package com.garsavio.android;

import android.content.res.Resources;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.TextView;

import com.garsavio.android.drawing.Bounds;
import com.garsavio.android.elementtree.tasks.UIHilightTask;
import com.garsavio.android.elementtree.tasks.UITasks;
import com.garsavio.android.ids.IdCalculators;
import com.garsavio.android.utils.ScreenPoint;
import com.garsavio.util.Task;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Properties;
import java.util.concurrent.Callable;

/**
 * One view of the hooked activity's windows, known to clients by its id. View state is read on
 * the UI thread.
 */
public class AndroidElement {

	private final int id;
	private final View view;
	private final AndroidElement parent;
	private final ArrayList children = new ArrayList();
	protected final Properties properties = new Properties();

	public AndroidElement(int id, View view, AndroidElement parent) {
		this.id = id;
		this.view = view;
		this.parent = parent;
	}

	public int getId() {
		return id;
	}

	/** The child elements (AndroidElement). */
	public ArrayList getChildren() {
		return children;
	}

	public AndroidElement getParent() {
		return parent;
	}

	public View getView() {
		return view;
	}

	/** Reads the element's properties anew from its view. */
	public void updateProperties() {
		Task.call(new Callable<Void>() {
			public Void call() {
				properties.clear();
				collectProperties(properties);
				return null;
			}
		});
	}

	protected void collectProperties(Properties p) {
		Rect r = screenRect();
		p.put("Id", id);
		String type = view.getClass().getSimpleName();
		p.put("Type", type.length() > 0 ? type : view.getClass().getName());
		p.put("Class", view.getClass().getName());
		p.put("Name", resourceName(view));
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			p.put("Text", String.valueOf(text.getText()));
			if (text.getHint() != null)
				p.put("Hint", String.valueOf(text.getHint()));
		}
		p.put("Description", view.getContentDescription() != null ? String.valueOf(view.getContentDescription()) : "");
		p.put("X", r.left);
		p.put("Y", r.top);
		p.put("Width", r.width());
		p.put("Height", r.height());
		p.put("Visible", view.isShown());
		p.put("Enabled", view.isEnabled());
		p.put("Clickable", view.isClickable());
		p.put("Focused", view.isFocused());
		p.put("Selected", view.isSelected());
		if (view instanceof Checkable)
			p.put("Checked", ((Checkable) view).isChecked());
		p.put("ChildCount", children.size());
		IdCalculators.apply(view, p);
	}

	public Properties getProperties() {
		return properties;
	}

	/**
	 * Adds every value the view's public getters (get..., is..., has... without parameters)
	 * give as a number, flag or text, named without the prefix; the plain properties keep their
	 * values.
	 */
	public void loadExtendedProperties() {
		if (view == null)
			return;
		Task.call(new Callable<Void>() {
			public Void call() {
				for (Method method : view.getClass().getMethods()) {
					String name = extendedName(method);
					if (name == null || properties.containsKey(name))
						continue;
					try {
						Object value = method.invoke(view);
						if (value instanceof CharSequence)
							value = value.toString();
						if (value != null)
							properties.put(name, value);
					} catch (Throwable e) {
						// a getter that fails has no value to show
					}
				}
				return null;
			}
		});
	}

	private static String extendedName(Method method) {
		if (method.getParameterTypes().length != 0 || Modifier.isStatic(method.getModifiers()))
			return null;
		Class type = method.getReturnType();
		if (!(type.isPrimitive() && type != void.class) && type != String.class && type != CharSequence.class
				&& !Number.class.isAssignableFrom(type) && type != Boolean.class)
			return null;
		String name = method.getName();
		for (String prefix : new String[] { "get", "is", "has" }) {
			if (name.startsWith(prefix) && name.length() > prefix.length()
					&& Character.isUpperCase(name.charAt(prefix.length())))
				return name.substring(prefix.length());
		}
		return null;
	}

	public byte[] getScreenshot(String format, int quality, boolean sync) {
		return UITasks.captureImage(this, format, quality, sync);
	}

	/** Frames the element on screen for the given time (at least a second). */
	public void highlight(int millis) {
		UIHilightTask.startHilight(this, millis);
	}

	/** Whether the view is shown and some of it is on screen. */
	public boolean isVisible() {
		return Task.call(new Callable<Boolean>() {
			public Boolean call() {
				return view.isShown() && view.getGlobalVisibleRect(new Rect());
			}
		});
	}

	/** The centre of the element on screen. */
	public ScreenPoint getLocation() {
		Rect r = screenRect();
		return new ScreenPoint(r.exactCenterX(), r.exactCenterY());
	}

	/** The element's rectangle on screen, a new copy each call. */
	public Bounds getBounds() {
		Rect r = screenRect();
		return new Bounds(r.left, r.top, r.width(), r.height());
	}

	protected Rect screenRect() {
		return Task.call(new Callable<Rect>() {
			public Rect call() {
				int[] at = new int[2];
				view.getLocationOnScreen(at);
				return new Rect(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight());
			}
		});
	}

	/**
	 * Acts on the view as a user would: click, settext (a), scroll (by a, b), scrolltoindex (a),
	 * setprogress (a), selectitem (a).
	 */
	public void performAction(String action, Object a, Object b) {
		if (view == null)
			throw new IllegalArgumentException("Element " + id + " has no view for action " + action);
		String name = action.toLowerCase();
		if (name.equals("click"))
			UITasks.performClick(view);
		else if (name.equals("settext"))
			UITasks.performSetText(view, a == null ? "" : String.valueOf(a));
		else if (name.equals("scroll"))
			UITasks.performScroll(view, toInt(a), toInt(b));
		else if (name.equals("scrolltoindex"))
			UITasks.performScrollToIndex(view, toInt(a));
		else if (name.equals("setprogress"))
			UITasks.performSetSeekBarProgress(view, Double.valueOf(String.valueOf(a)));
		else if (name.equals("selectitem"))
			UITasks.performSetSelectedItem(view, toInt(a));
		else
			throw new IllegalArgumentException("Unknown action: " + action);
	}

	private static int toInt(Object value) {
		if (value instanceof Number)
			return ((Number) value).intValue();
		return Integer.parseInt(String.valueOf(value).trim());
	}

	static String resourceName(View view) {
		int resId = view.getId();
		if (resId == View.NO_ID || (resId >>> 24) == 0)
			return "";
		try {
			return view.getResources().getResourceEntryName(resId);
		} catch (Resources.NotFoundException e) {
			return "";
		}
	}
}
