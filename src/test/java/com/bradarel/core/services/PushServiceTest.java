package com.bradarel.core.services;

import static com.bradarel.testing.StartFixture.MAIN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.bradarel.app.Preferences;
import com.bradarel.testing.StartFixture;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import stubserver.PushCalls;
import stubserver.StubServer;

/**
 * From the program's start: the push connection, push messages,
 * keep-alive, forced log-out, against the stub server's push endpoint.
 */
@RunWith(RobolectricTestRunner.class)
public class PushServiceTest {
    private static final String ALIVE = "com.bradarel.worker.alive";
    // By name: these classes build only together with the start path.
    private static final String PUSH_SERVICE = "com.bradarel.core.services.service.PushService";
    private static final String LOG_OUT_WORKER = "com.bradarel.core.services.worker.LogOutWorker";

    private StartFixture app;
    private PushCalls.Push push;
    private ServiceController<? extends Service> service;
    private int startId;

    @Before
    public void setUp() {
        // Each test is a fresh process for Android: WorkManager's process-wide instance goes too.
        for (String name : new String[]{"sDefaultInstance", "sDelegatedInstance"}) {
            try {
                java.lang.reflect.Field field = WorkManagerImpl.class.getDeclaredField(name);
                field.setAccessible(true);
                field.set(null, null);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
        // Android creates the manifest's content providers when the process starts, WorkManager's
        // initializer among them; Robolectric makes them on first use.
        RuntimeEnvironment.getApplication().getContentResolver()
                .acquireContentProviderClient("com.bradarel.androidx-startup").close();
        app = StartFixture.start();
        push = PushCalls.of(app.server);
        shadowOf(app.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    @After
    public void tearDown() {
        if (service != null) service.destroy();
        if (app != null) app.close();
    }

    /** Runs the PushService starts the app asked the system for, with the intents it built. */
    @SuppressWarnings("unchecked")
    private boolean runStartedPushService() {
        boolean started = false;
        Intent intent;
        while ((intent = shadowOf(app.app).getNextStartedService()) != null) {
            if (!PUSH_SERVICE.equals(intent.getComponent().getClassName())) continue;
            if (service == null) {
                try {
                    service = Robolectric.buildService((Class<? extends Service>) Class.forName(PUSH_SERVICE), intent).create();
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
            service.withIntent(intent).startCommand(0, ++startId);
            started = true;
        }
        return started;
    }

    private PushCalls.Connection signInAndConnect() {
        app.signInToMain();
        assertTrue("the main screen's keepAlive starts PushService", runStartedPushService());
        app.waitFor(() -> !push.connections(app.user).isEmpty(), "the app's push login");
        return push.connections(app.user).get(0);
    }

    private void advance(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /**
     * Lets the keep-alive tick fall due (a minute on) until the app has logged in again; another
     * minute passes when a tick came before the app noticed the drop.
     */
    private void tickUntilLoggedInAgain(String what) {
        long[] next = {0};
        app.waitFor(() -> {
            if (push.logins.get() >= 2 && !push.connections(app.user).isEmpty()) return true;
            if (System.nanoTime() >= next[0]) {
                advance(61);
                next[0] = System.nanoTime() + 3_000_000_000L;
            }
            return false;
        }, what);
    }

    private List<String> notifications() {
        NotificationManager nm = (NotificationManager) app.app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<String> out = new ArrayList<>();
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            out.add(n.extras.getCharSequence(Notification.EXTRA_TITLE) + " / "
                    + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        return out;
    }

    private boolean notified(String text) {
        for (String n : notifications()) if (n.contains(text)) return true;
        return false;
    }

    private boolean broadcast(String action) {
        for (Intent i : shadowOf(app.app).getBroadcastIntents()) if (action.equals(i.getAction())) return true;
        return false;
    }

    private WorkInfo work(String uniqueName) throws Exception {
        List<WorkInfo> list = WorkManager.getInstance(app.app).getWorkInfosForUniqueWork(uniqueName).get(5, TimeUnit.SECONDS);
        for (WorkInfo info : list) if (info.getState() == WorkInfo.State.ENQUEUED) return info;
        return null;
    }

    private WorkInfo workByTag(String tag) throws Exception {
        List<WorkInfo> list = WorkManager.getInstance(app.app).getWorkInfosByTag(tag).get(5, TimeUnit.SECONDS);
        for (WorkInfo info : list) if (info.getState() == WorkInfo.State.ENQUEUED) return info;
        return null;
    }

    /** What the system does when a scheduled work request is due. */
    private void fire(WorkInfo info) {
        WorkManagerImpl.getInstance(app.app).startWork(info.getId().toString());
    }

    // ------------------------------------------------------------------ the push connection

    @Test
    public void pushConnectionLogsInKeepsTheHeartbeatAndReconnectsAfterADrop() {
        PushCalls.Connection connection = signInAndConnect();
        assertFalse(connection.webSocket);
        String code = Preferences.Connect.code(app.context());
        app.waitFor(() -> connection.socketId.equals(Preferences.Auth.getSocketId(code, app.context())),
                "the socket id of push 18 stored");

        push.beat();
        app.waitFor(() -> connection.echoes.get() == 1, "the server's heartbeat echoed");

        push.drop(app.user);
        app.waitFor(() -> push.connections(app.user).isEmpty(), "the dropped connection gone");
        tickUntilLoggedInAgain("the keep-alive tick logging in again");
    }

    @Test
    public void withTheServersClientHeartbeatSettingTheAppSendsTheHeartbeat() {
        app.server.setting("setting", "client_heart_beat", true);
        PushCalls.Connection connection = signInAndConnect();
        advance(15);
        app.waitFor(() -> connection.clientBeats.get() >= 1, "the app's own heartbeat");
        advance(15);
        app.waitFor(() -> connection.clientBeats.get() >= 2, "the next heartbeat 15 s later");
    }

    // ------------------------------------------------------------------ push messages

    @Test
    public void serverEventsShowTheirNotificationsAndRefreshTheirScreens() {
        signInAndConnect();
        StubServer.User bob = app.server.addUser("bob", "Secret-456", "Bob Li");

        push.mail(app.user, 42, "Bob Li", "Budget 2027");
        push.docNotify(app.user, 7, 1, bob, "plan.docx");
        push.authorizationApply(app.user, "a-1", bob, 1, 77, "contract.pdf", 3);
        push.userSpaceLimit(app.user, 91);
        push.folderChange(app.user, 500, 400, 1);
        push.processPlayer(app.user, 9, "Purchase", bob);

        app.waitFor(() -> notified("Bob Li:Budget 2027"), "the mail notification");
        app.waitFor(() -> notified("Bob Li|read reminder"), "the read-reminder notification");
        app.waitFor(() -> notified("Bob Li|asks for access"), "the access-request notification");
        app.waitFor(() -> notified("91%"), "the space notification");
        app.waitFor(() -> broadcast("com.bradarel.broadcast.action.refresh.doc"), "the folder refresh");
        app.waitFor(() -> broadcast("com.bradarel.broadcast.action.refresh.process"), "the process refresh");
        app.waitFor(() -> push.awaitAck(23, 0) && push.awaitAck(40, 0) && push.awaitAck(35, 0),
                "the app's replies to the acknowledged pushes");
    }

    @Test
    public void aMalformedPacketDropsTheConnectionAndPushesResumeAfterReconnecting() {
        PushCalls.Connection connection = signInAndConnect();
        byte[] frame = PushCalls.frame(23, 5, new byte[0]);
        frame[12] ^= 0x01; // wrong check digit
        push.sendRaw(app.user, frame);
        app.waitFor(() -> !connection.isOpen(), "the app closing the connection");
        assertFalse(notified("Budget"));

        tickUntilLoggedInAgain("the reconnection");
        push.mail(app.user, 43, "Bob Li", "Budget again");
        app.waitFor(() -> notified("Bob Li:Budget again"), "the mail after reconnecting");
    }

    // ------------------------------------------------------------------ keep-alive

    @Test
    public void aliveWorkerKeepsThePushServiceGoing() throws Exception {
        signInAndConnect();
        WorkInfo alive = work(ALIVE);
        assertNotNull("keepAlive schedules the alive worker", alive);

        push.drop(app.user);
        app.waitFor(() -> push.connections(app.user).isEmpty(), "the dropped connection gone");
        fire(alive);
        app.waitFor(() -> {
            runStartedPushService();
            return push.logins.get() == 2;
        }, "the alive worker's keepAlive starting the push connection again");
        app.waitFor(() -> {
            try {
                WorkInfo next = work(ALIVE);
                return next != null && !next.getId().equals(alive.getId());
            } catch (Exception e) {
                return false;
            }
        }, "the next alive run scheduled");
    }

    @Test
    public void aliveWorkerRefreshesAnExpiredToken() throws Exception {
        app.server.tokenLifetimeMillis = 12_000;
        signInAndConnect();
        app.server.tokenLifetimeMillis = 2L * 60 * 60 * 1000;
        String code = Preferences.Connect.code(app.context());
        String old = Preferences.Auth.getAccessToken(code, app.context());
        app.waitFor(() -> Preferences.Auth.isInvalidToken(app.context()), "the token expiring", 20_000);
        push.drop(app.user);

        fire(work(ALIVE));
        app.waitFor(() -> {
            String now = Preferences.Auth.getAccessToken(code, app.context());
            return now != null && !now.equals(old) && app.server.session(now) != null;
        }, "a refreshed token");
        app.waitFor(() -> {
            runStartedPushService();
            return push.logins.get() == 2;
        }, "the push login with the refreshed token");
    }

    @Test
    public void aliveWorkerDoesNothingForASignedOutAccount() throws Exception {
        signInAndConnect();
        Preferences.Auth.close(app.context());
        while (shadowOf(app.app).getNextStartedService() != null) {
            // forget the starts so far
        }
        WorkInfo alive = work(ALIVE);
        fire(alive);
        app.waitFor(() -> {
            try {
                return WorkManager.getInstance(app.app).getWorkInfoById(alive.getId()).get().getState()
                        == WorkInfo.State.FAILED;
            } catch (Exception e) {
                return false;
            }
        }, "the alive worker failing");
        assertFalse(runStartedPushService());
    }

    // ------------------------------------------------------------------ forced log-out

    @Test
    public void theServersLogOutPushEndsTheSessionAndPostsTheNotice() throws Exception {
        signInAndConnect();
        push.forceLogout(app.user);
        app.waitFor(() -> !app.isAt(MAIN), "the main screen closing");
        assertTrue(Preferences.Auth.isNotLogged(app.context()));
        Intent stopped = shadowOf(app.app).getNextStoppedService();
        assertNotNull(stopped);
        assertEquals(PUSH_SERVICE, stopped.getComponent().getClassName());
        service.destroy(); // what the system does on stopService
        service = null;
        app.waitFor(() -> push.connections(app.user).isEmpty(), "the push connection closed");

        WorkInfo logout = workByTag(LOG_OUT_WORKER);
        assertNotNull("the log-out notice is scheduled", logout);
        assertFalse(notified("Signed out"));
        fire(logout);
        app.waitFor(() -> notified("Signed out"), "the signed-out notification");
    }

    @Test
    public void disablingTheAccountOnTheServerLogsTheAppOut() throws Exception {
        signInAndConnect();
        app.user.disabled = true;
        app.waitFor(() -> !app.isAt(MAIN), "the main screen closing");
        assertTrue(Preferences.Auth.isNotLogged(app.context()));
        assertNotNull(workByTag(LOG_OUT_WORKER));
        assertNotEquals(0, push.logins.get());
    }
}
