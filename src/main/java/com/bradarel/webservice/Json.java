/*
 * Static helpers around Gson, each call using a new Gson instance, plus cheap checks on response
 * text: number parsing with a -2 fallback, a shape test for JSON objects or arrays, and detection
 * of known non-data replies.
 */
package com.bradarel.webservice;

import com.google.gson.Gson;

import java.lang.reflect.Type;

@SuppressWarnings("unused")
public class Json {

    /**
     * Returns -2 for null, empty or non-numeric text, e.g. "12a" gives -2.
     */
    public static int toInt(String text) {
        try {
            if (text != null && !text.isEmpty()) {
                return Integer.parseInt(text);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -2;
    }

    public static long toLong(String text) {
        try {
            if (text != null && !text.isEmpty()) {
                return Long.parseLong(text);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -2;
    }

    /**
     * Checks only the outer characters after trimming, e.g. "[]" and "{ }" pass, while exactly
     * "{}" and "abc" fail.
     */
    public static boolean check(String json) {
        if (json == null || json.length() == 0) {
            return false;
        }
        if (json.equals("{}")) {
            return false;
        }
        //noinspection DuplicateExpressions
        boolean isObject = json.trim().startsWith("{") && json.trim().endsWith("}");
        //noinspection DuplicateExpressions
        boolean isArray = json.trim().startsWith("[") && json.trim().endsWith("]");
        return isObject || isArray;
    }

    // {"result":{"result":-69}}<script></script>
    public static boolean invalid(String json) {
        if (json == null) {
            return false;
        }
        return ("{\"result\":{\"result\":-69}}".equals(json))
                || (json.startsWith("<script>") && json.endsWith("</script>"))
                || (json.startsWith("<!doctype html>") && json.endsWith("</html>"));

    }

    public static <T> T fromJson(String json, Class<T> classOfT) {
        return new Gson().fromJson(json, classOfT);
    }

    public static <T> T fromJson(String json, Type typeOfT) {
        return new Gson().fromJson(json, typeOfT);
    }

    public static String toJson(Object object) {
        return new Gson().toJson(object);
    }
}
