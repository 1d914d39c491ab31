package com.bradarel.log;

import android.content.Context;

import com.bradarel.app.Logger;

/**
 * The middle generation's log facade. Its v/d/i/w/e/format are app.Logger's; get gives the
 * stack trace as text and write puts a text into the local debug log (log.Logger).
 */
public class Log {

    /** Whether callers also write what they log into the local log files. */
    public static final boolean DEBUG_WRITE = Logger.DEBUG;

    protected Log() {
    }

    public static String format(String message, String text) {
        return Logger.format(message, text);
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

    public static String get(Throwable cause) {
        return Logger.toString(cause);
    }

    public static void write(String text, Context context) {
        com.bradarel.log.Logger.instance(context).debug(text);
    }
}
