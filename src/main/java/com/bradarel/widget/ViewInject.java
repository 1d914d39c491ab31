/*
 * Fills view fields of an activity or any object by reflection: each field annotated with @id and
 * given a resource id is set to the result of findViewById on the activity or on the supplied
 * view. Only fields declared by the object's own class and its direct superclass are scanned, own
 * fields first.
 */
package com.bradarel.widget;

import android.app.Activity;
import android.view.View;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.util.ArrayList;

public class ViewInject {

    public static void inject(Activity activity) {
        for (Field field : getDeclaredFields(activity)) {
            // The try sits inside the loop, so a failing field is printed and the rest are still
            // injected. The View overload wraps the whole loop instead, so there the first failure
            // stops the remaining fields.
            try {
                if (field.isAnnotationPresent(ViewInject.id.class)) {
                    int id = field.getAnnotation(ViewInject.id.class).value();
                    // -1 is the annotation's default, so an @id given no value is skipped.
                    if (id != -1) {
                        field.setAccessible(true);
                        field.set(activity, activity.findViewById(id));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void inject(Object object, View view) {
        try {
            for (Field field : getDeclaredFields(object)) {
                if (field.isAnnotationPresent(ViewInject.id.class)) {
                    int id = field.getAnnotation(ViewInject.id.class).value();
                    if (id != -1) {
                        field.setAccessible(true);
                        field.set(object, view.findViewById(id));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static ArrayList<Field> getDeclaredFields(Object object) {
        ArrayList<Field> fields = new ArrayList<>();
        Class<?> classType = object.getClass();

        Field[] declaredFields = classType.getDeclaredFields();
        for (Field field : declaredFields) {
            fields.add(field);
        }

        declaredFields = classType.getSuperclass().getDeclaredFields();
        for (Field field : declaredFields) {
            fields.add(field);
        }

        return fields;
    }

    @Target(ElementType.FIELD)
    @Retention(RetentionPolicy.RUNTIME)
    public @interface id {
        int value() default -1;
    }
}
