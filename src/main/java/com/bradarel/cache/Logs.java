package com.bradarel.cache;

import android.content.Context;

import com.bradarel.app.Logger;
import com.bradarel.log.Log;

/**
 * The oldest generation's log facade: the middle generation's log.Log (v/d/i/w/e are app.Logger's,
 * write puts a text into the local debug log), plus print, which logs a throwable, and write of a
 * throwable.
 */
public final class Logs extends Log {

    private Logs() {
    }

    public static void print(Throwable cause) {
        Logger.e(cause);
    }

    public static void write(Throwable cause, Context context) {
        write(Logger.toString(cause), context);
    }
}
