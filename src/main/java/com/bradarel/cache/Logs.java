package com.bradarel.cache;

import android.content.Context;

import com.bradarel.app.Logger;

/**
 * The oldest generation's log facade. Its v/d/i/w/e are app.Logger's; print logs a throwable and
 * write puts a text or a throwable into the local debug log (log.Logger).
 */
public final class Logs {

    private Logs() {
    }

    public static void v(String tag, String text) {
        Logger.v(tag, text);
    }

    public static void d(String tag, String text) {
        Logger.d(tag, text);
    }

    public static void i(String tag, String text) {
        Logger.i(tag, text);
    }

    public static void w(String tag, String text) {
        Logger.w(tag, text);
    }

    public static void e(String tag, String text) {
        Logger.e(tag, text);
    }

    public static void print(Throwable cause) {
        Logger.e(cause);
    }

    public static void write(String text, Context context) {
        com.bradarel.log.Logger.instance(context).debug(text);
    }

    public static void write(Throwable cause, Context context) {
        write(Logger.toString(cause), context);
    }
}
