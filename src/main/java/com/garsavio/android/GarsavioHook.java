/*
 * Polls about once a second for the topmost window view and keeps GarsavioAndroidAutomation hooked
 * to that view's activity. Constructing the class starts a background worker, guarded by a static
 * flag under a class lock, that calls HookActivities in an endless loop and logs any exception.
 * HookActivities hooks the activity when nothing is hooked yet. When the topmost activity differs
 * from the hooked one, it unhooks the old activity and hooks the new one. Below API 24 the
 * activity comes from the view's context; from API 24 on it is read reflectively from a private
 * mWindow field.
 */
package com.garsavio.android;

import android.app.Activity;
import android.hooks.AndroidHook;
import android.view.View;
import android.view.Window;

import com.garsavio.android.support.ApiLevel;
import com.garsavio.android.support.Options;
import com.garsavio.util.Log2;
import com.garsavio.util.Timing;
import com.garsavio.util.Workers;

import java.lang.reflect.Field;

public class GarsavioHook {

    private static boolean workerStarted = false;
    private static final int POLL_INTERVAL = 1000;

    public GarsavioHook(){
        // Checking and setting workerStarted under this lock keeps concurrent constructors from
        // starting a second worker.
        synchronized(getClass()) {
            if (!workerStarted){
                CreateWorkerThread();
            }
        }
    }

    private void CreateWorkerThread() {
        workerStarted = true;
        Workers.start( new Runnable() {
            public void run() {
                // The loop never exits; an exception in one pass is logged and polling continues.
                while(true) {
                    try {
                        HookActivities();
                    } catch (Exception e) {
                        Log2.exception(e);
                    }
                }
            }
        });
    }

    final void HookActivities() {
        // Each pass waits POLL_INTERVAL before scanning, including passes that find no views.
        Timing.sleep(POLL_INTERVAL);
        android.view.View[] views = AndroidHook.extractAllViews();

        if (views.length == 0){
            return;
        }

        // the topmost view decides which activity is hooked
        Activity activity = getActivity(views[views.length - 1]);
        if (activity != null){
            // A null root element means nothing is hooked yet; the later comparison is by
            // reference.
            if (GarsavioAndroidAutomation.getRootElement() == null){
                GarsavioAndroidAutomation.Hook(activity);
            }else{
                Activity current = GarsavioAndroidAutomation.getRootElement().getActivity();
                if(activity != current){
                    // The previous activity is unhooked before the new one is hooked.
                    GarsavioAndroidAutomation.UnHook(current);
                    GarsavioAndroidAutomation.Hook(activity);
                }
            }
            // Debug output is produced only for passes that resolved an activity.
            PrintDebugInfo(views);
        }
    }

    private static void LogDebug(String msg){
        if (Options.isDebugEnabled())
        {
            System.out.println("GarsavioHook(Debug): " + msg);
        }
    }

    private void PrintDebugInfo(android.view.View[] views){
        if (Options.isDebugEnabled()){
            long threadId = Thread.currentThread().getId();
            System.out.println("GarsavioHook(Debug): Thread = " + threadId);
            // Views are listed from the topmost down, each with its index.
            for (int i = views.length - 1; i >= 0; i--){
                View view = views[i];
                String activity = view.getContext().getClass().toString();
                System.out.println("    " + i + ") Activity: " + activity + " View: " + view.toString());
            }
        }
    }

    private static Activity getActivity(View view){
        Activity activity = null;
        // From API 24 the view's context is not used; the activity is taken from the window held
        // by the view.
        if (ApiLevel.isAtLeast24()){
            activity = getByReflection(view);
        }else if (view.getContext() instanceof  Activity){
            activity = (Activity)view.getContext();
        }else{
            LogDebug("(API<24) Failed to read activity for " + view.getClass());
        }
        return activity;
    }

    private static Activity getByReflection(View view){
        Activity activity = null;
        try
        {
            // getDeclaredField searches only the view's own class. A missing field, or a window
            // context that is not an Activity, throws, is logged in debug mode and yields null.
            Field field = view.getClass().getDeclaredField("mWindow");
            field.setAccessible(true);
            Window window = (Window)field.get(view);
            activity = (Activity)window.getContext();
        }
        catch (Exception ex){
            LogDebug("(API>=24) Failed to read activity for " + view.getClass());
        }
        return activity;
    }
}
