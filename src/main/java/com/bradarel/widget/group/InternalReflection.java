/*
 * Reads, writes and calls members declared directly on the given class by reflection, lifting
 * access checks first. Any failure, such as a missing name or a wrong type, is logged as a warning
 * with its stack trace and swallowed, so getFieldValue and invokeMethod then return null.
 */
package com.bradarel.widget.group;

import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

@SuppressWarnings("UnusedDeclaration")
public class InternalReflection {
    private static final String TAG = InternalReflection.class.getName();

    public static Object getFieldValue(Class<?> clazz, String name, Object object) {
        try {
            // getDeclaredField only finds fields declared on clazz itself, not inherited ones, so
            // pass the declaring class. Pass null as object for a static field.
            Field field = clazz.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(object);
        } catch (Exception e) {
            Log.w(TAG, Log.getStackTraceString(e));
            return null;
        }
    }

    public static void setFieldValue(Class<?> clazz, String name, Object object, Object value) {
        try {
            Field field = clazz.getDeclaredField(name);
            field.setAccessible(true);
            field.set(object, value);
        } catch (Exception e) {
            Log.w(TAG, Log.getStackTraceString(e));
        }
    }

    public static Object invokeMethod(Class<?> clazz, String methodName, Class<?>[] parameterTypes, Object obj, Object... args) {
        try {
            // parameterTypes must match the declared signature exactly, or the lookup fails and
            // null comes back.
            Method method = clazz.getDeclaredMethod(methodName, parameterTypes);
            method.setAccessible(true);
            return method.invoke(obj, args);
        } catch (Exception e) {
            Log.w(TAG, Log.getStackTraceString(e));
            return null;
        }
    }
}
