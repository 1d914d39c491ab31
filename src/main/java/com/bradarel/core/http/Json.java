/*
 * Gson wrapper plus lenient helpers that return fallback values instead of throwing, and shape
 * checks used before a reply is parsed.
 */
package com.bradarel.core.http;

import com.google.gson.Gson;

import java.lang.reflect.Type;

public class Json {

    /**
     * Returns -2 for null, empty or unparseable input such as 12a, so a real -2 cannot be told
     * apart from failure.
     */
    public static int toInt(String origin) {
        try {
            if (origin != null && origin.length() != 0) {
                return Integer.parseInt(origin);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -2;
    }

    public static long toLong(String origin) {
        try {
            if (origin != null && origin.length() != 0) {
                return Long.parseLong(origin);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -2;
    }

    /**
     * Anything other than true, ignoring case, gives false.
     */
    public static boolean toBoolean(String origin) {
        try {
            if (origin != null && origin.length() != 0) {
                return Boolean.parseBoolean(origin);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * A shape test, not a parse: the trimmed text must be wrapped in braces or brackets. Only the
     * exact string {} is rejected, so { } passes.
     */
    public static boolean check(String json) {
        if (json == null || json.length() == 0) {
            return false;
        }
        if (json.equals("{}")) {
            return false;
        }
        boolean isObject = json.trim().startsWith("{") && json.trim().endsWith("}");
        boolean isArray = json.trim().startsWith("[") && json.trim().endsWith("]");
        return isObject || isArray;
    }

    public static boolean isNotJson(String json) {
        return !check(json);
    }

    /**
     * null counts as valid here. Otherwise this is true for the exact -69 result bodies, a
     * script-wrapped body, or a lower-case doctype page ending in a closing html tag.
     */
    public static boolean isInvalidResponse(String body) {
        if (body == null) {
            return false;
        }
        if ("{\"result\":{\"result\":-69}}".equals(body) || "{\"result\":-69}".equals(body)) {
            return true;
        }
        if (body.startsWith("<script>") && body.endsWith("</script>")) {
            return true;
        }
        //错误页
        return body.startsWith("<!doctype html>") && body.endsWith("</html>");
    }

    /**
     * Creates a new Gson on each call; parse errors propagate to the caller.
     */
    public static <T> T fromJson(String json, Class<T> clazz) {
        return new Gson().fromJson(json, clazz);
    }

    public static <T> T fromJson(String json, Type type) {
        return new Gson().fromJson(json, type);
    }

    public static String toJson(Object object) {
        return new Gson().toJson(object);
    }
}
