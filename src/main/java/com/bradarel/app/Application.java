/*
 * Android Application subclass that, on create, publishes itself in a static field and builds a
 * Builder, which tracks resumed activities, installs an uncaught-exception handler that chains to
 * the previous one, and configures the CrashReport SDK; onTerminate undoes the handler and the
 * callbacks. The Builder owns the list of resumed activities. Only its lifecycle callbacks fill
 * that list, and getTopActivity reads it. The lower half keeps older session state per server code
 * (connect mode, push state, user id, cookies, online flags) by delegating to PreferencesUtils.
 * The on-screen talk id and a foreground flag live only in memory on this instance.
 */
package com.bradarel.app;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.bradarel.R;
import com.bradarel.core.http.KeepAliveLogin;
import com.bradarel.utils.AppUtils;
import com.tencent.bugly.crashreport.CrashReport;

import java.util.LinkedList;
import java.util.Map;

public class Application extends android.app.Application {
    /**
     * Assigned in onCreate and read by onTerminate and the static getTopActivity, so
     * getTopActivity must not reach an instance of this class before onCreate has run, or the
     * dereference fails on null.
     */
    private Builder builder;
    /** The running application, for the older code that reaches it statically. */
    protected static Application current;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before the Builder is built, so the static instance is already non-null while crash
        // reporting is being initialised.
        current = this;
        builder = Builder.builder(this);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        // Restores the previous default handler, unregisters the lifecycle callbacks and empties
        // the activity list, in that order.
        builder.destroy();
    }

    /**
     * Yields the most recently resumed activity that has not yet been paused, or null when the
     * given application is some other Application type or no activity is currently resumed.
     */
    public static Activity getTopActivity(android.app.Application application) {
        if (application instanceof Application) {
            return ((Application) application).builder.getTopActivity();
        }
        return null;
    }

    /**
     * All registration happens in the constructor, so every Builder created adds another set of
     * lifecycle callbacks and another handler layered on whatever default handler was installed
     * before it.
     */
    static final class Builder {
        private static final String TAG = Application.class.getName();
        private static final String CRASH_REPORT_APP_ID = "YOUR_BUGLY_APP_ID";

        /**
         * Resumed activities in order of resume: onActivityResumed appends and onActivityPaused
         * removes, so the last element is the newest activity still in the resumed state.
         */
        private final LinkedList<Activity> mActivityList = new LinkedList<>();
        private final ActivityCallbacks mActivityCallbacks;
        private final ExceptionHandler mExceptionHandler;
        private final android.app.Application mApplication;

        Builder(android.app.Application application) {
            this.mApplication = application;
            this.mActivityCallbacks = new ActivityCallbacks();
            // The handler's constructor replaces the thread default handler at once and keeps the
            // old one, both for chaining and for destroy.
            this.mExceptionHandler = new ExceptionHandler();
            // Activity 生命周期监听
            this.mApplication.registerActivityLifecycleCallbacks(mActivityCallbacks);
            // 初始化崩溃日志管理
            this.initializeCrashReport(application);
        }

        static Builder builder(android.app.Application application) {
            return new Builder(application);
        }

        void destroy() {
            mExceptionHandler.removeDefaultUncaughtExceptionHandler();
            mApplication.unregisterActivityLifecycleCallbacks(mActivityCallbacks);
            mActivityList.clear();
        }

        void initializeCrashReport(Context context) {
            String serverCode = Preferences.Connect.getServerCode(context);                         //服务器标识码
            String serverName = Preferences.Connect.getServerName(serverCode, context);             //服务器名称
            String accessUserName = Preferences.Auth.getAccessUserName(context);                    //用户名称
            String processes = AppUtils.getProcessName();                                           //进程名称
            String serialNumber = AppUtils.getSerialNumber();                                       //设备序列号
            String deviceName = AppUtils.getDeviceName();                                           //设备名称
            String packageName = context.getString(R.string.app_name);                              //应用名称
            // A null process name counts as the main process, so uploading stays enabled when the
            // name cannot be read.
            boolean isMainProcess = processes == null || processes.equals(context.getPackageName());   //是否是主进程

            /*设置用户识别码*/
            CrashReport.setUserId(context, serialNumber);
            // The serial number serves as both user id and device id, the device name as model and
            // the app name as channel; ANR traces and the main-thread stack are recorded.
            CrashReport.UserStrategy strategy = new CrashReport.UserStrategy(context);
            strategy.setDeviceID(serialNumber);
            strategy.setDeviceModel(deviceName);
            strategy.setAppChannel(packageName);
            strategy.setEnableCatchAnrTrace(true);
            strategy.setEnableRecordAnrMainStack(true);
            /*只在主进程上报*/
            strategy.setUploadProcess(isMainProcess);
            /*初始化SDK*/
            CrashReport.initCrashReport(context, CRASH_REPORT_APP_ID, true, strategy);
            /*设置自定义数据*/
            CrashReport.putUserData(context, "ID", serverCode);
            // Only the server code goes out unmasked; the server name and account name pass
            // through getSecurityString first.
            CrashReport.putUserData(context, "Name", getSecurityString(serverName));
            CrashReport.putUserData(context, "Account", getSecurityString(accessUserName));
        }

        /**
         * Masks the middle of a string: null or empty gives "NULL", one character is returned as
         * is, two keep the first ("ab" → "a*"), three and four keep first and last ("abc" → "a*c",
         * "abcd" → "a**d"), and from five up exactly three middle characters become "***".
         */
        String getSecurityString(String raw) {
            if (raw == null || raw.isEmpty()) {
                return "NULL";
            }

            int length = raw.length();

            if (length == 1) {
                return raw;
            }

            if (length == 2) {
                return raw.substring(0, 1) + "*";
            }

            if (length == 3) {
                return raw.substring(0, 1) + "*" + raw.substring(2);
            }

            if (length == 4) {
                return raw.substring(0, 1) + "**" + raw.substring(3);
            }

            // ceil((length - 3) / 2) centres the three stars and leans them right on even lengths:
            // length 5 gives 1, so "abcde" → "a***e"; length 6 gives ceil(1.5) = 2, so "abcdef" →
            // "ab***f"; length 10 gives 4, keeping four leading and three trailing characters.
            int offset = (int) Math.ceil((length - 3) / 2D);

            return raw.substring(0, offset) + "***" + raw.substring(offset + 3);
        }

        Activity getTopActivity() {
            if (mActivityList.isEmpty()) {
                return null;
            }
            return mActivityList.getLast();
        }

        final class ExceptionHandler implements Thread.UncaughtExceptionHandler {
            private final Thread.UncaughtExceptionHandler mDefaultHandler;

            public ExceptionHandler() {
                // Captured before replacing it, so this handler can hand exceptions on and destroy
                // can put the same handler back.
                this.mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
                Thread.setDefaultUncaughtExceptionHandler(this);
            }

            /*restore the previous default uncaught exception handler.*/
            public void removeDefaultUncaughtExceptionHandler() {
                Thread.setDefaultUncaughtExceptionHandler(this.mDefaultHandler);
            }

            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                handleException(throwable);
                if (mDefaultHandler != null) {
                    mDefaultHandler.uncaughtException(thread, throwable);
                }
            }

            private void handleException(Throwable ex) {
                if (ex == null) {
                    return;
                }

                // The dump of device info plus stack trace is written before the KeepAliveLogin
                // call, so the log is kept even if that call itself throws.
                String info = getExceptionLog(ex);
                Logger.newInstance().dump(info);

                // Runs KeepAliveLogin.Out for this application with the close_application model
                // while the process is going down.
                KeepAliveLogin.Out.newInstance(mApplication).execute(KeepAliveLogin.Out.Model.close_application);
            }

            private String getExceptionLog(Throwable ex) {
                StringBuilder msg = new StringBuilder();
                // Each device-info entry becomes one "key=value" line, then a blank line separates
                // them from the throwable text produced by Logger.toString.
                for (Map.Entry<String, String> entry : AppUtils.getDeviceInfo(mApplication).entrySet()) {
                    String key = entry.getKey();
                    String value = entry.getValue();
                    msg.append(key).append("=").append(value).append("\n");
                }
                msg.append("\n");
                msg.append(Logger.toString(ex));
                return msg.toString();
            }
        }

        /**
         * Only resume and pause change the activity list; every other callback just logs a warning
         * under TAG.
         */
        final class ActivityCallbacks implements android.app.Application.ActivityLifecycleCallbacks {

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                Logger.w(TAG, "onActivityCreated");
            }

            @Override
            public void onActivityStarted(Activity activity) {
                Logger.w(TAG, "onActivityStarted");
            }

            @Override
            public void onActivityResumed(Activity activity) {
                // offer appends at the tail, making this activity the one getTopActivity returns.
                mActivityList.offer(activity);
                Logger.w(TAG, "onActivityResumed");
            }

            @Override
            public void onActivityPaused(Activity activity) {
                // remove drops the first matching instance; a paused activity that was never
                // listed leaves the list unchanged.
                mActivityList.remove(activity);
                Logger.w(TAG, "onActivityPaused");
            }

            @Override
            public void onActivityStopped(Activity activity) {
                Logger.w(TAG, "onActivityStopped");
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                Logger.w(TAG, "onActivitySaveInstanceState");
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                Logger.w(TAG, "onActivityDestroyed");
            }
        }
    }

    // ---- Session state of the oldest generation (logic.manage.StateManager reaches it here; it is
    // kept in utils.PreferencesUtils' state store, where logic.manage.LoginedUser reads it) ----

    private long talkId;
    /**
     * Written only by onResume and onPause below; clearSate leaves it as it is.
     */
    private boolean foreground;

    /** Connect mode of a server: 0 offline, above 0 reached (the mode of reaching it). */
    public void setConnectMode(String code, int mode) {
        com.bradarel.utils.PreferencesUtils.setConnectMode(code, mode, this);
    }

    public int getConnectMode(String code) {
        // A null code or a code with no stored entry reads as 0, i.e. offline.
        Integer mode = code == null ? null : com.bradarel.utils.PreferencesUtils.getConnectMode(this).get(code);
        return mode == null ? 0 : mode;
    }

    /** Whether the push connection of a server is up. */
    public void setServerState(String code, Boolean state) {
        com.bradarel.utils.PreferencesUtils.setServerState(code, state, this);
    }

    public boolean getServerState(String code) {
        // A null code, a missing entry or a stored null all read as false.
        Boolean state = code == null ? null : com.bradarel.utils.PreferencesUtils.getServerState(this).get(code);
        return state != null && state;
    }

    /** The signed-in user's id on a server, 0 when not signed in there. */
    public void setVisibleUserId(String code, int id) {
        com.bradarel.utils.PreferencesUtils.setVisibleUserId(code, id, this);
    }

    public int getVisibleUserId(String code) {
        // A null code or a server with no stored id reads as 0.
        Integer id = code == null ? null : com.bradarel.utils.PreferencesUtils.getVisibleUserId(this).get(code);
        return id == null ? 0 : id;
    }

    /** The session cookies of a server's REST calls. */
    public void setCookieStore(String code, org.apache.http.client.CookieStore store) {
        com.bradarel.utils.PreferencesUtils.setCookieStore(code, store, this);
    }

    public org.apache.http.client.CookieStore getCookieStore(String code) {
        // Null for a null code or when no cookie store was saved for that server.
        return code == null ? null : com.bradarel.utils.PreferencesUtils.getCookieList(this).get(code);
    }

    public void setLoginAccount(com.bradarel.model.AccountInfo info) {
        com.bradarel.utils.PreferencesUtils.setLoginAccount(info, this);
    }

    /** Online state of a colleague: 0 offline, 1 online. */
    public void setOnLineState(int userId, int state) {
        com.bradarel.utils.PreferencesUtils.setOnLineState(userId, state, this);
    }

    /** Takes a server's online list: everyone on it is online, everyone else offline. */
    public void setOnLineState(java.util.List<com.bradarel.model.biz.OnlineBizInfo> infos) {
        // Resets the stored states through PreferencesUtils with an empty string before marking
        // each listed user as 1, so users absent from the list read back as 0 from getOnLineState.
        com.bradarel.utils.PreferencesUtils.setOnLineState("", this);
        for (com.bradarel.model.biz.OnlineBizInfo info : infos) {
            setOnLineState(info.getUserId(), 1);
        }
    }

    public int getOnLineState(int userId) {
        // Users with no stored state default to 0.
        return com.bradarel.utils.PreferencesUtils.getOnLineState(this).get(userId, 0);
    }

    /** The talk on screen (0 none), so its messages raise no reminder. */
    public void setTalkId(long talkId) {
        // Held only in this field, so it resets to 0 when the process restarts or clearSate runs.
        this.talkId = talkId;
    }

    public long getTalkId() {
        return talkId;
    }

    /** Codes of the servers whose push connection is down. */
    public java.util.List<String> getOfflineServer() {
        java.util.List<String> codes = new java.util.ArrayList<>();
        // A code is listed only when its stored state is false; servers that never had a state
        // stored do not appear.
        for (Map.Entry<String, Boolean> e : com.bradarel.utils.PreferencesUtils.getServerState(this).entrySet()) {
            if (!e.getValue()) {
                codes.add(e.getKey());
            }
        }
        return codes;
    }

    /** Forgets the whole session (sign-out). */
    public void clearSate() {
        // Besides the stored session, the in-memory talk id is reset; the foreground flag is not
        // touched.
        com.bradarel.utils.PreferencesUtils.clearSate(this);
        talkId = 0;
    }

    /** The oldest generation's main screen came to the front (onResume) or left it (onPause). */
    public void onResume() {
        foreground = true;
    }

    public void onPause() {
        foreground = false;
    }
}
