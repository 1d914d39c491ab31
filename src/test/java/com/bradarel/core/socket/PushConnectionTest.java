package com.bradarel.core.socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcelable;

import com.bradarel.core.socket.dispatch.Dispatcher;
import com.bradarel.core.socket.dispatch.OnConnectListener;
import com.bradarel.core.socket.dispatch.OnPushListener;
import com.bradarel.core.socket.dispatch.PushConfig;
import com.bradarel.core.socket.dispatch.PushSocketDispatcher;
import com.bradarel.core.socket.dispatch.PushWebSocketDispatcher;
import com.bradarel.core.socket.dispatch.SocketState;
import com.bradarel.core.socket.dispatch.comm.LoginInfo;
import com.bradarel.core.socket.dispatch.comm.PushResponseInfo;
import com.bradarel.core.socket.dispatch.comm.SendInfoAuthorizationApply;
import com.bradarel.core.socket.dispatch.comm.SendInfoDownloadAudit;
import com.bradarel.core.socket.dispatch.comm.SendInfoIdentity;
import com.bradarel.core.socket.dispatch.comm.SendInfoLogin;
import com.bradarel.core.socket.dispatch.comm.SendInfoMail;
import com.bradarel.core.socket.utils.ByteUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import stubserver.PushCalls;
import stubserver.StubServer;

/**
 * The app's push dispatchers (TCP and WebSocket) against the stub server's push endpoint: login,
 * typed pushes and their replies, heartbeats both ways, and the faults the receiver checks for.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PushConnectionTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private StubServer server;
    private PushCalls.Push push;
    private StubServer.User alice;
    private String token;
    private final BlockingQueue<Object[]> pushes = new LinkedBlockingQueue<>();
    private final BlockingQueue<SocketState> closed = new LinkedBlockingQueue<>();
    private final BlockingQueue<Long> times = new LinkedBlockingQueue<>();
    private Dispatcher dispatcher;

    private final OnPushListener pushListener = new OnPushListener() {
        @Override
        public void onPush(String key, int action, Parcelable data) {
            pushes.add(new Object[]{action, data});
        }

        @Override
        public void onPushTime(String key, long time) {
            times.add(time);
        }
    };

    private final OnConnectListener connectListener = new OnConnectListener() {
        @Override
        public void onInitialized(String key, Dispatcher d, SocketState state) {
            if (state != SocketState.normal) closed.add(state);
        }

        @Override
        public void onClosed(String key, SocketState state) {
            closed.add(state);
        }
    };

    @Before
    public void setUp() throws Exception {
        server = StubServer.start(folder.newFolder("server"));
        push = PushCalls.of(server);
        alice = server.addUser("alice", "secret", "Alice");
        server.addUser("bob", "secret", "Bob");
        token = server.signIn(alice, "test").accessToken;
    }

    @After
    public void tearDown() {
        if (dispatcher != null) dispatcher.close();
        server.stop();
    }

    private byte[] login(String account, String password) throws Exception {
        return ByteUtils.toBytes(new LoginInfo(2, 0, account, password, "1.0", "serial", "", "", 4));
    }

    private Dispatcher tcp(byte[] login, boolean clientHeartBeat) {
        PushConfig config = new PushConfig();
        config.mPushListener = pushListener;
        config.client_heart_beat = clientHeartBeat;
        dispatcher = new PushSocketDispatcher("000001", "127.0.0.1", server.pushPort, login, config);
        dispatcher.listener(connectListener);
        new Thread(dispatcher).start();
        return dispatcher;
    }

    private boolean awaitEcho() throws InterruptedException {
        for (int i = 0; i < 250; i++) {
            if (push.connections(alice).get(0).echoes.get() > 0) return true;
            Thread.sleep(20);
        }
        return false;
    }

    private Object[] next(int type) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            Object[] p = pushes.poll(100, TimeUnit.MILLISECONDS);
            if (p != null && (int) p[0] == type) return p;
        }
        throw new AssertionError("no push " + type);
    }

    @Test
    public void tcpLoginDeliversPushesAndAcknowledgesThem() throws Exception {
        tcp(login("alice", token), false);
        SendInfoLogin login = (SendInfoLogin) next(18)[1];
        assertTrue(push.awaitLogin(alice, 5000));
        assertEquals(push.connections(alice).get(0).socketId, login.getSocketId());

        long mailId = server.nextId();
        long identity = push.mail(alice, mailId, "Bob", "Quarterly report 季度");
        SendInfoMail mail = (SendInfoMail) next(23)[1];
        assertEquals(mailId, mail.getMailId());
        assertEquals("Bob", mail.getSenderName());
        assertEquals("Quarterly report 季度", mail.getMailTitle());
        assertTrue(push.awaitAck(23, 5000));
        assertEquals(identity, push.acks().get(0).identity);

        // A body whose strings carry their lengths only in the field before them.
        push.downloadAudit(alice, "Sales", 12);
        SendInfoDownloadAudit audit = (SendInfoDownloadAudit) next(41)[1];
        assertEquals("alice", audit.getAccount());
        assertEquals("Sales", audit.getGroupName());
        assertEquals(12, audit.getCount());

        // Two pushes in a row stay aligned on the stream.
        push.authorizationApply(alice, "a-1", server.user("bob"), 1, 77, "plan.docx", 3);
        push.forceLogout(alice);
        SendInfoAuthorizationApply apply = (SendInfoAuthorizationApply) next(35)[1];
        assertEquals("plan.docx", apply.getfName());
        assertEquals(alice.id, ((SendInfoIdentity) next(5)[1]).getIdentity());
    }

    @Test
    public void heartbeatsBothWays() throws Exception {
        // Server beats: the client notes the time and echoes the beat.
        tcp(login("alice", token), false);
        assertTrue(push.awaitLogin(alice, 5000));
        push.beat();
        assertNotNull(times.poll(5, TimeUnit.SECONDS));
        assertTrue(awaitEcho());
        dispatcher.close();
        times.clear();

        // Client beats (PushService's KeepAliveTask frame): the server answers with its own beat.
        tcp(login("alice", token), true);
        assertTrue(push.awaitLogins(2, 5000));
        Thread.sleep(200);
        assertTrue(dispatcher.write(ByteUtils.toBytes(new PushResponseInfo(1, 0))));
        assertNotNull(times.poll(5, TimeUnit.SECONDS));
        assertEquals(1, push.connections(alice).get(0).clientBeats.get());
    }

    @Test
    public void disablingTheAccountPushesForcedLogOut() throws Exception {
        tcp(login("alice", token), false);
        assertTrue(push.awaitLogin(alice, 5000));
        next(18);
        alice.disabled = true;
        assertEquals(alice.id, ((SendInfoIdentity) next(5)[1]).getIdentity());
    }

    @Test
    public void headerWithWrongCheckDigitEndsTheConnection() throws Exception {
        tcp(login("alice", token), false);
        assertTrue(push.awaitLogin(alice, 5000));
        next(18);
        byte[] frame = PushCalls.frame(23, 5, new byte[0]);
        frame[12] ^= 0x01;
        push.sendRaw(alice, frame);
        assertEquals(SocketState.normal, closed.poll(5, TimeUnit.SECONDS));
        assertTrue(dispatcher.isClosed());
        assertTrue(pushes.isEmpty());
    }

    @Test
    public void loginWithAnotherUsersTokenIsRefused() throws Exception {
        tcp(login("bob", token), false);
        assertEquals(SocketState.exception, closed.poll(5, TimeUnit.SECONDS));
        assertEquals(1, push.refused.get());
        assertEquals(0, push.logins.get());
        assertTrue(pushes.isEmpty());
    }

    @Test
    public void serverDropIsReportedAsException() throws Exception {
        tcp(login("alice", token), false);
        assertTrue(push.awaitLogin(alice, 5000));
        push.drop(alice);
        assertEquals(SocketState.exception, closed.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void noServerListeningFailsInitialization() throws Exception {
        int port = server.pushPort;
        server.stop();
        PushConfig config = new PushConfig();
        config.mPushListener = pushListener;
        dispatcher = new PushSocketDispatcher("000001", "127.0.0.1", port, login("alice", token), config);
        dispatcher.listener(connectListener);
        dispatcher.run();
        assertEquals(SocketState.exception, closed.poll(1, TimeUnit.SECONDS));
        server = StubServer.start(folder.newFolder("again"));
    }

    @Test
    public void webSocketLoginDeliversPushes() throws Exception {
        PushConfig config = new PushConfig();
        config.mPushListener = pushListener;
        dispatcher = new PushWebSocketDispatcher("000001", "ws://127.0.0.1:" + server.pushPort,
                login("alice", token), config);
        dispatcher.listener(connectListener);
        new Thread(dispatcher).start();
        assertTrue(push.awaitLogin(alice, 5000));
        assertTrue(push.connections(alice).get(0).webSocket);
        next(18);
        push.folderChange(alice, 500, 400, 2);
        next(8);
        assertTrue(push.awaitAck(8, 5000));
        push.beat();
        assertNotNull(times.poll(5, TimeUnit.SECONDS));
        assertFalse(dispatcher.isClosed());
    }
}
