/*
 * Static entry point of an in-app UI automation agent. Class loading runs initialize, which
 * bootstraps the agent and creates a TreeMonitor and an InputHandler that share the element tree
 * of the ActivityHooks. Hook tracks an activity, points the monitor at that tree and hooks the
 * activity. It then runs setRunning on a daemon thread. Under activityLock, and only while port is
 * 0, setRunning asks IntentServiceProxy for a port, opens a CommunicationChannel on it and reports
 * status. UnHook runs cleanup, reports pause and resets the monitor. Key and motion events go to
 * inputHandler, and shutdown kills the process after a delay.
 */
package com.garsavio.android;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.garsavio.android.elementtree.RootElement;
import com.garsavio.android.services.AutomationService;
import com.garsavio.android.services.ServiceRegistry;
import com.garsavio.android.support.ElementTrace;
import com.garsavio.android.support.HookCleanup;
import com.garsavio.android.support.Options;
import com.garsavio.communication.CommunicationChannel;
import com.garsavio.proxy.IntentServiceProxy;
import com.garsavio.transport.Channel;
import com.garsavio.util.DelayedTask;
import com.garsavio.util.Log2;
import com.garsavio.util.Timing;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.List;

public class GarsavioAndroidAutomation {

    /**
     * A port of 0 means no channel has been opened yet; setRunning uses it as its guard, and the
     * info message prints it.
     */
    static int port = 0;

    public static boolean enabled = false;
    /**
     * Assigned in the static block right after initialize, and used to serialise setRunning calls.
     */
    static final Object activityLock;

    private static TreeMonitor monitor;
    private static ActivityHooks activityHooks;

    private static InputHandler inputHandler;
    private static Channel channel;
    /**
     * Static field initialisers run in source order before the static block, so tracker and
     * motionLock exist before initialize.
     */
    private static ActivityTracker tracker = new ActivityTracker();

    private static final Object motionLock = new Object();


    static {
        initialize();
        activityLock = new Object();
    }

    public static RootElement getRootElement(){
        RootElement element = null;
        try
        {
            // Any exception, such as the hooks having no tree yet, is swallowed and yields null,
            // which GarsavioHook reads as nothing being hooked.
            element = activityHooks.getElementTree().getRoot();
        }
        catch (Exception ex) {}
        return element;
    }

    static void resetMonitor(){
        // The monitor is reset and then bound to the same tree the input handler uses.
        monitor.reset();
        monitor.watch(activityHooks.getElementTree());
    }



    /**
     * Initializes Garsavio Automation.
     */
    public static void initialize(){
        com.garsavio.android.setup.Bootstrap.init();

        monitor = new TreeMonitor();
        activityHooks = new ActivityHooks();
        inputHandler = new InputHandler(activityHooks.getElementTree());
    }


    public static void startDisplayInfoTask(){
        try {
            // AsyncTask.execute must be invoked on the UI thread; any failure to start is only
            // logged.
            new AsyncDisplayInfoTask().execute();
        } catch (Exception ex) {
            Log2.exception(ex);
        }
    }

    public static InetAddress getLocalAddress(){
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // The method returns the first non-loopback address of the first interface that has
            // one, in enumeration order, which may be IPv6. It returns null when none exists or a
            // SocketException occurs.
            while( interfaces.hasMoreElements() ) {
                NetworkInterface current = interfaces.nextElement();
                Enumeration<InetAddress> addresses = current.getInetAddresses();
                    while(addresses.hasMoreElements()) {
                    InetAddress current_addr = addresses.nextElement();
                    if( current_addr.isLoopbackAddress() ) continue;
                    return current_addr;
                }
            }
        }catch(SocketException ex){
            ElementTrace.trace("Failed to obtain IP adress.", ex);
        }

        return null;
    }


    /**
     * Shuts down Garsavio Automation and schedules killing the process.
     */
    public static void shutdown(){
        // The tracker is cleared first; the process is then killed on a DelayedTask after
        // Timing.DEFAULT_DELAY.
        tracker.clear();
        scheduleProcessKill();
    }

    private static void scheduleProcessKill(){
        new DelayedTask( Timing.DEFAULT_DELAY) {
            @Override
            public void execute() {
                try {
                    android.os.Process.killProcess(android.os.Process.myPid());
                }catch(Exception ex){
                    Log2.exception(ex);
                }
            }
        }.Start();
    }

    private static void registerServices(){
        // Registration runs on every setRunning call unless Options says to skip it.
        if(!Options.isServiceRegistrationSkipped()) {
            ServiceRegistry.registerType(AutomationService.class);
            ServiceRegistry.registerInstance(AutomationService.getInstance());
        }
    }

    public static void Hook(Activity activity){

        try{
            // Order matters: track first, rebind the monitor to the tree, then hook the activity.
            tracker.track(activity);
            resetMonitor();
            activityHooks.hook(activity);

            AsyncPrepareCommunicationChannelTask task = new AsyncPrepareCommunicationChannelTask(activity);
            // Channel preparation runs off the calling thread; as a daemon, the thread does not
            // keep the process alive.
            Thread thread = new Thread(task);
            thread.setDaemon(true);
            thread.start();
        }catch(Exception ex){
            Log2.exception(ex);
        }
    }

    public static class IPResult{
        public String hostName;
        public String hostAddress;
    }

    public static class AsyncDisplayInfoTask extends AsyncTask<Void, Void, IPResult> {

        @Override
        protected IPResult doInBackground(Void... voids) {
            try {
                IPResult result = new IPResult();
                InetAddress address = GarsavioAndroidAutomation.getLocalAddress();
                // If no address is found, this dereference throws and null is returned.
                // onPostExecute then fails on result and only logs it.
                result.hostAddress = address.getHostAddress();
                result.hostName = address.getHostName();
                return result;
            } catch (Exception ex) {
                Log2.exception(ex);
                return null;
            }
        }

        @Override
        protected void onPostExecute(IPResult result) {
            try {
                // port is still 0 here if the channel has not been started yet.
                String info = "GARSAVIO: \n Instrumentation deamon is running.\n \n"+
                        "WLAN - " + result.hostAddress +":"+ port + "\n"+
                        "USB  - localhost:"+ port + "\n" +
                        "HOSTNAME: " + result.hostName;

                GarsavioAndroidAutomation.getRootElement().showMessage(info);
            } catch(Exception ex){
                Log2.exception(ex);
            }
            // super.onPostExecute is called whether or not the message could be shown.
            super.onPostExecute(result);
        }
    }

    public static class AsyncPrepareCommunicationChannelTask implements Runnable {
        Activity activity;

        public AsyncPrepareCommunicationChannelTask(Activity activity){
            this.activity = activity;
        }

        @Override
        public void run() {
            GarsavioAndroidAutomation.setRunning(activity);
        }
    }

    public static void Key(KeyEvent e){
        try{
            // Key events are dropped silently while no input handler exists.
            if(inputHandler != null)
                inputHandler.dispatch(e);
        } catch(Exception ex){
            Log2.exception(ex);
        }
    }

    public static void UnHook(Activity activity) {
        HookCleanup.run();
        try {
            IntentServiceProxy service = new IntentServiceProxy(activity);
            String packageName = getActivityPackageName(activity);
            Log2.log("Setting status for activity " + activity.getClass().getSimpleName() + " to pause",2);
            service.ReportStatus(packageName, "pause");
        }catch(Exception ex){
            ElementTrace.trace(ex);
        }
        finally{
            GarsavioAndroidAutomation.resetMonitor();
        }
    }

    private static void reportStatus(Activity activity, String status){
        try {
            IntentServiceProxy service = new IntentServiceProxy(activity);
            String packageName = getActivityPackageName(activity);
            service.ReportStatus(packageName, status);
        }catch(Exception ex){
            ElementTrace.trace(ex);
        }
    }

    public static List getTrackedElements(){
        return tracker.list();
    }

    public static void dispatchMotion(MotionEvent e){
        dispatchMotion(e, null);
    }

    public static void dispatchMotion(MotionEvent e, View v){
        try {
            if (inputHandler != null) {
                // the handler gets its own copy of the event
                synchronized (motionLock){
                    // MotionEvent.obtain makes the copy, and motionLock serialises this path with
                    // dispatchQueuedMotion.
                    inputHandler.dispatch(MotionEvent.obtain(e), v);
                }
            }
        } catch (Exception ex) {
            Log2.exception(ex);
        }
    }


    /**
     * Dispatches an event that is already a copy (from a queue), so no further copy is made.
     */
    public static void dispatchQueuedMotion(MotionEvent e){
        try {
            if (inputHandler != null) {
                synchronized (motionLock){
                    inputHandler.dispatch(e, null);
                }
            }
        } catch (Exception ex) {
            Log2.exception(ex);
        }
    }

    public static void setRunning(Activity activity){
        synchronized(activityLock){
            try{
                registerServices();
                boolean result = true;
                // the channel is opened only while no port has been assigned yet
                if(port == 0) result = GarsavioAndroidAutomation.startChannel(activity);
                // result also stays true when a port was already assigned, so each later hook
                // reports running without reopening the channel.
                if(result) {
                    Log2.log("Setting status for activity " + activity.getClass().getSimpleName() + " to running",2);
                    GarsavioAndroidAutomation.reportStatus(activity, "running");
                }

            }catch (Exception ex) {
                Log2.exception(ex);
            }
        }
    }

    private static boolean startChannel(Activity activity) {
        boolean result = false;
        try {
            IntentServiceProxy service = new IntentServiceProxy(activity);
            String packageName = getActivityPackageName(activity);
            // The service returns -1 when it cannot provide a port. In that case result stays
            // false, and setRunning reports nothing.
            int remotePort = service.RequestPort(packageName);
            if(remotePort == -1){
                Log2.error("Failed to aquire port from service. No automation possible.");
            }else{
                // Only the first successful request sets port and opens the channel. Later
                // successful calls still report started.
                if(channel == null) {
                    port = remotePort;
                    if (channel != null)
                        channel.StopAsync();
                    channel = new CommunicationChannel(port);
                    channel.StartAsync();
                }
                // started is reported here, before setRunning goes on to report running.
                GarsavioAndroidAutomation.reportStatus(activity, "started");
                result = true;
            }
        } catch (Exception ex){
            ElementTrace.trace(ex);
        }
        return result;
    }

    private static  String getActivityPackageName(Activity activity){
        return activity.getPackageName();
    }

    public static InputDispatcher getInputHandler(){
        return inputHandler;
    }

    public static AndroidAutomation getActivityHooks(){
        return  activityHooks;
    }

    public static TreeMonitor getMonitor(){
        return monitor;
    }
}
