package com.garsavio.android.utils;

import android.view.View;

import com.garsavio.util.Task;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.concurrent.Callable;

/**
 * Reads and writes members of a view or activity and calls its methods by name, on the UI thread.
 * A member is a field (of the class or a superclass, any visibility) or else its getter/setter:
 * "text" means a field "text" or getText()/setText(...). Numbers, flags and text are converted
 * to the parameter's type.
 */
public class ReflectionUtils {

	public static Object getMember(final Object target, final String name) {
		return Task.call(new Callable<Object>() {
			public Object call() throws Exception {
				return read(target, name);
			}
		});
	}

	/** Sets the member and returns the value it has afterwards. */
	public static Object setMember(final Object target, final String name, final Object value) {
		return Task.call(new Callable<Object>() {
			public Object call() throws Exception {
				Field field = findField(target.getClass(), name);
				if (field != null && !Modifier.isFinal(field.getModifiers()) && convertible(value, field.getType())) {
					field.set(target, convert(value, field.getType()));
					return field.get(target);
				}
				Method setter = findMethod(target.getClass(), "set" + capitalize(name), new Object[] { value });
				if (setter == null)
					throw new IllegalArgumentException("No member " + name + " of " + target.getClass().getName()
							+ " takes " + describe(value));
				invoke(setter, target, new Object[] { value });
				return readable(target, name) ? read(target, name) : null;
			}
		});
	}

	/**
	 * Calls the named method on the target, or on the view when the target has none that takes
	 * the arguments; returns its result (null for void).
	 */
	public static Object invokeMethod(final Object target, final View view, final String name, Object[] args) {
		final Object[] given = args != null ? args : new Object[0];
		return Task.call(new Callable<Object>() {
			public Object call() throws Exception {
				Method method = findMethod(target.getClass(), name, given);
				Object receiver = target;
				if (method == null && view != null && view != target) {
					method = findMethod(view.getClass(), name, given);
					receiver = view;
				}
				if (method == null)
					throw new IllegalArgumentException("No method " + name + " of " + target.getClass().getName()
							+ " takes " + given.length + " such arguments");
				return invoke(method, receiver, given);
			}
		});
	}

	private static Object read(Object target, String name) throws Exception {
		Field field = findField(target.getClass(), name);
		if (field != null)
			return field.get(target);
		String cap = capitalize(name);
		for (String getter : new String[] { "get" + cap, "is" + cap, name }) {
			Method method = findMethod(target.getClass(), getter, new Object[0]);
			if (method != null)
				return invoke(method, target, new Object[0]);
		}
		throw new IllegalArgumentException("No member " + name + " of " + target.getClass().getName());
	}

	private static boolean readable(Object target, String name) {
		String cap = capitalize(name);
		return findField(target.getClass(), name) != null || findMethod(target.getClass(), "get" + cap, new Object[0]) != null
				|| findMethod(target.getClass(), "is" + cap, new Object[0]) != null;
	}

	private static Object invoke(Method method, Object receiver, Object[] args) throws Exception {
		Class[] types = method.getParameterTypes();
		Object[] converted = new Object[args.length];
		for (int i = 0; i < args.length; i++)
			converted[i] = convert(args[i], types[i]);
		try {
			return method.invoke(receiver, converted);
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			if (cause instanceof Exception)
				throw (Exception) cause;
			throw e;
		}
	}

	private static Field findField(Class type, String name) {
		for (Class c = type; c != null; c = c.getSuperclass()) {
			try {
				Field field = c.getDeclaredField(name);
				field.setAccessible(true);
				return field;
			} catch (NoSuchFieldException e) {
				// look in the superclass
			} catch (RuntimeException e) {
				return null;
			}
		}
		return null;
	}

	private static Method findMethod(Class type, String name, Object[] args) {
		for (Class c = type; c != null; c = c.getSuperclass()) {
			for (Method method : c.getDeclaredMethods()) {
				if (!method.getName().equals(name) || method.getParameterTypes().length != args.length)
					continue;
				boolean fits = true;
				for (int i = 0; i < args.length && fits; i++)
					fits = convertible(args[i], method.getParameterTypes()[i]);
				if (fits) {
					try {
						method.setAccessible(true);
					} catch (RuntimeException e) {
						continue;
					}
					return method;
				}
			}
		}
		return null;
	}

	private static final Class[][] BOXES = { { int.class, Integer.class }, { long.class, Long.class },
			{ float.class, Float.class }, { double.class, Double.class }, { short.class, Short.class },
			{ byte.class, Byte.class }, { boolean.class, Boolean.class }, { char.class, Character.class } };

	private static Class boxed(Class type) {
		for (Class[] pair : BOXES)
			if (pair[0] == type)
				return pair[1];
		return type;
	}

	private static boolean convertible(Object value, Class type) {
		if (value == null)
			return !type.isPrimitive();
		Class box = boxed(type);
		if (box.isInstance(value))
			return true;
		if (value instanceof Number && Number.class.isAssignableFrom(box))
			return true;
		if (value instanceof String && (box == Character.class))
			return ((String) value).length() == 1;
		return false;
	}

	private static Object convert(Object value, Class type) {
		Class box = boxed(type);
		if (value == null || box.isInstance(value))
			return value;
		if (value instanceof Number) {
			Number n = (Number) value;
			if (box == Integer.class) return n.intValue();
			if (box == Long.class) return n.longValue();
			if (box == Float.class) return n.floatValue();
			if (box == Double.class) return n.doubleValue();
			if (box == Short.class) return n.shortValue();
			if (box == Byte.class) return n.byteValue();
		}
		if (value instanceof String && box == Character.class)
			return ((String) value).charAt(0);
		return value;
	}

	private static String capitalize(String name) {
		return name.isEmpty() ? name : Character.toUpperCase(name.charAt(0)) + name.substring(1);
	}

	private static String describe(Object value) {
		return value == null ? "null" : value.getClass().getSimpleName();
	}
}
