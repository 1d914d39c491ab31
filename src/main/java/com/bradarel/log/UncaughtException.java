/*
 * Records crashes: init saves the previous default uncaught-exception handler and installs this
 * one. On a crash it builds a report of app version, Build fields and stack traces, hands it to
 * Logger.dump, calls ClouDoc.exit, and then passes the exception to the saved handler if there was
 * one. init must run before a crash, or no Application is set and the report is skipped.
 */
package com.bradarel.log;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.bradarel.ClouDoc;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

public final class UncaughtException implements Thread.UncaughtExceptionHandler {
    private Application mApplication;

    private Thread.UncaughtExceptionHandler mDefaultHandler;

    private static UncaughtException INSTANCE;

    private UncaughtException() {
        // no-op
    }

    public static UncaughtException instance() {
        if (INSTANCE == null) {
            synchronized (UncaughtException.class) {
                if (INSTANCE == null) {
                    INSTANCE = new UncaughtException();
                }
            }
        }
        return INSTANCE;
    }

    public UncaughtException init(Application application) {
        mApplication = application;
        // Saved before the replacement, so each crash still reaches the handler that was installed
        // earlier.
        mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
        return this;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable e) {
        handleException(e, mApplication);
        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(thread, e);
        }
    }

    private boolean handleException(Throwable e, Application application) {
        // A null exception, or no Application because init was never called, skips the report and
        // the exit call.
        if (e == null || application == null) {
            return false;
        }

        String text = collect(e, application);
        // Logger.dump only queues the write on its background thread; the file may not be written
        // yet when this returns.
        Logger.instance(application).dump(text);

        ClouDoc.exit(application);
        return true;
    }

    private String collect(Throwable e, Application ctx) {
        StringBuilder text = new StringBuilder();
        // A HashMap, so the key=value lines come out in no fixed order.
        Map<String, String> info = collectDeviceInfo(ctx);
        for (Map.Entry<String, String> entry : info.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            text.append(key).append("=").append(value).append("\n");
        }

        text.append("\n");
        StringWriter writer = new StringWriter();
        PrintWriter printer = new PrintWriter(writer);
        e.printStackTrace(printer);
        // Each cause in the chain is then printed again as a trace of its own, after the top-level
        // trace.
        Throwable cause = e.getCause();
        while (cause != null) {
            cause.printStackTrace(printer);
            cause = cause.getCause();
        }
        printer.close();

        return text.append(writer.toString()).toString();
    }

    private Map<String, String> collectDeviceInfo(Application application) {
        Map<String, String> info = new HashMap<>();
        try {
            PackageManager packageManager = application.getApplicationContext().getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(application.getApplicationContext().getPackageName(), PackageManager.GET_ACTIVITIES);
            if (packageInfo != null) {
                String versionName = packageInfo.versionName == null ? "null" : packageInfo.versionName;
                String versionCode = packageInfo.versionCode + "";
                info.put("versionName", versionName);
                info.put("versionCode", versionCode);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Every declared Build field is read by reflection; field.get(null) works for static
        // fields, and any field that throws, such as a non-static one or one whose value is null,
        // is skipped by the catch.
        Field[] fields = Build.class.getDeclaredFields();
        for (Field field : fields) {
            try {
                field.setAccessible(true);
                info.put(field.getName(), field.get(null).toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return info;
    }
}
