/*
 * Stands for: the document server's push endpoint (the real one can't be had). The app's push
 * connection (core.socket.dispatch.PushSocketDispatcher over TCP, PushWebSocketDispatcher over
 * WebSocket) opens the server's pushPort; this listener on 127.0.0.1 answers both on one free port.
 */
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The push side of the stub server.
 *
 * <h2>Framing (the app's core.socket.dispatch.comm, numbers big-endian)</h2>
 * <ul>
 * <li>Client, first: its LoginInfo — clientType(4) versionLen(4) version serialLen(4) serial
 *     serverId(8) accountLen(4) account passwordLen(4) password remoteIpLen(4) remoteIp macLen(4)
 *     mac version(4). The password is the access token of the app's session on this server. The
 *     oldest generation's (service.push.PushService, PmLoginInfo) ends at the password, which is
 *     the user's own.</li>
 * <li>Server to client, each push: header pushType(1) identity(8) bodyLength(2) checkDigit(2),
 *     checkDigit = sum of the 11 bytes before it (unsigned), then the body as the type's SendInfo
 *     class lays it out (strings UTF-8 after their 4-byte byte count).</li>
 * <li>Client to server: a reply type(1) identity(8) checkDigit(2) per acknowledged push, and the
 *     heartbeat, a reply of type 1.</li>
 * </ul>
 * A good login is answered with push 18 carrying the connection's socket id (plus one trailing 0
 * byte; to the oldest generation, which reads no body with it, empty); a bad one (unknown account, token not this account's live session) closes the
 * connection, as does a reply whose check digit is wrong. When an administrator disables or
 * locks an account, its connections get push 5 (forced log-out). Over WebSocket (a client whose first
 * bytes are an HTTP upgrade request) the same bytes travel as binary messages, one push per message.
 *
 * <h2>Use (tests and other parts' calls)</h2>
 * <pre>
 *   PushCalls.Push push = PushCalls.of(server);
 *   push.awaitLogin(user, 5000);
 *   push.mail(user, mailId, "Bob", "Hello");       // one method per push type the app handles
 *   push.awaitAck(23, 5000);
 *   push.drop(user);                               // server drops the connection
 * </pre>
 */
public final class PushCalls {

    private PushCalls() {
    }

    static void register(StubServer s) {
        Push push = of(s);
        s.pushPort = push.port();
        s.onStop(push::stop);
    }

    /** This server's push endpoint, started on first use. */
    public static Push of(StubServer s) {
        return s.state("push", () -> new Push(s));
    }

    /** A reply the app wrote back. */
    public static final class Ack {
        public final long userId;
        public final int type;
        public final long identity;

        Ack(long userId, int type, long identity) {
            this.userId = userId;
            this.type = type;
            this.identity = identity;
        }

        @Override
        public String toString() {
            return "ack " + type + "/" + identity + " from " + userId;
        }
    }

    /** One signed-in push connection. */
    public static final class Connection {
        public final StubServer.User user;
        public final String socketId;
        public final boolean webSocket;
        public final String clientVersion;
        private final Socket socket;
        private final OutputStream out;
        private final AtomicInteger beatsOwed = new AtomicInteger();
        /** Heartbeats the client started (replies of type 1 the server had not asked for). */
        public final AtomicInteger clientBeats = new AtomicInteger();
        /** The server's heartbeats the client echoed. */
        public final AtomicInteger echoes = new AtomicInteger();
        private final java.util.concurrent.atomic.AtomicBoolean loggedOut = new java.util.concurrent.atomic.AtomicBoolean();

        Connection(StubServer.User user, String socketId, boolean webSocket, String clientVersion,
                   Socket socket, OutputStream out) {
            this.user = user;
            this.socketId = socketId;
            this.webSocket = webSocket;
            this.clientVersion = clientVersion;
            this.socket = socket;
            this.out = out;
        }

        synchronized void write(byte[] bytes) throws IOException {
            if (webSocket) {
                out.write(wsFrame(0x2, bytes));
            } else {
                out.write(bytes);
            }
            out.flush();
        }

        public boolean isOpen() {
            return !socket.isClosed();
        }

        void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    public static final class Push {
        private final StubServer server;
        private final ServerSocket listener;
        private final List<Connection> connections = new CopyOnWriteArrayList<>();
        private final List<Ack> acks = new CopyOnWriteArrayList<>();
        private final ScheduledExecutorService beats;
        /** Logins answered with 18, logins refused, replies refused for a bad check digit. */
        public final AtomicInteger logins = new AtomicInteger();
        public final AtomicInteger refused = new AtomicInteger();
        public final AtomicInteger malformed = new AtomicInteger();

        Push(StubServer server) {
            this.server = server;
            try {
                listener = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            Thread accept = new Thread(this::accept, "stub-push-accept");
            accept.setDaemon(true);
            accept.start();
            beats = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "stub-push-beat");
                t.setDaemon(true);
                return t;
            });
            // The server's own heartbeat, which a client without client_heart_beat echoes.
            beats.scheduleWithFixedDelay(this::beat, 15, 15, TimeUnit.SECONDS);
            // An account an administrator disabled or locked is logged out of its push connections.
            beats.scheduleWithFixedDelay(this::watch, 200, 200, TimeUnit.MILLISECONDS);
        }

        public int port() {
            return listener.getLocalPort();
        }

        /** Closes the listener and every connection (the server going away). */
        public void stop() {
            beats.shutdownNow();
            try {
                listener.close();
            } catch (IOException ignored) {
            }
            for (Connection c : connections) c.close();
            connections.clear();
        }

        /** Open connections of a user. */
        public List<Connection> connections(StubServer.User user) {
            List<Connection> list = new ArrayList<>();
            for (Connection c : connections) {
                if (c.user.id == user.id && c.isOpen()) list.add(c);
            }
            return list;
        }

        public List<Ack> acks() {
            return new ArrayList<>(acks);
        }

        /** Waits until the user has an open, signed-in connection; false on time-out. */
        public boolean awaitLogin(StubServer.User user, long millis) {
            return await(() -> !connections(user).isEmpty(), millis);
        }

        /** Waits until the logins answered reach count; false on time-out. */
        public boolean awaitLogins(int count, long millis) {
            return await(() -> logins.get() >= count, millis);
        }

        /** Waits for a reply of this push type; false on time-out. */
        public boolean awaitAck(int type, long millis) {
            return await(() -> {
                for (Ack a : acks) if (a.type == type) return true;
                return false;
            }, millis);
        }

        /** The server drops the user's connections. */
        public void drop(StubServer.User user) {
            for (Connection c : connections(user)) c.close();
        }

        /** Sends a heartbeat (push 1) on every connection now. */
        public void beat() {
            for (Connection c : connections) {
                try {
                    c.beatsOwed.incrementAndGet();
                    c.write(frame(1, 0, new byte[0]));
                } catch (IOException e) {
                    c.close();
                }
            }
        }

        private void watch() {
            for (Connection c : connections) {
                if ((c.user.disabled || c.user.locked) && c.loggedOut.compareAndSet(false, true)) {
                    try {
                        c.write(frame(5, c.user.id, new byte[0]));
                    } catch (IOException e) {
                        c.close();
                    }
                }
            }
        }

        /** Sends one push to every open connection of the user; returns its identity. */
        public long send(StubServer.User user, int type, long identity, byte[] body) {
            byte[] frame = frame(type, identity, body);
            for (Connection c : connections(user)) {
                try {
                    c.write(frame);
                } catch (IOException e) {
                    c.close();
                }
            }
            return identity;
        }

        /** Writes bytes as they are to the user's connections (to send what the app must refuse). */
        public void sendRaw(StubServer.User user, byte[] bytes) {
            for (Connection c : connections(user)) {
                try {
                    c.write(bytes);
                } catch (IOException e) {
                    c.close();
                }
            }
        }

        private long send(StubServer.User user, int type, Body body) {
            return send(user, type, server.nextId(), body.bytes());
        }

        // ------------------------------------------------------------- server events, by push type

        /** 2: a talk message (the oldest generation's SendInfoMsg, in one package) from someone in the talk. */
        public long talkMessage(StubServer.User user, long msgId, long talkId, StubServer.User from, String text) {
            return send(user, 2, new Body().i64(msgId).i32(1).i64(talkId).i32(from.id).i64(System.currentTimeMillis())
                    .i8(1).i8(1).str(text).str(from.name));
        }

        /** 5: the server ends the user's session; the identity is the user id. */
        public void forceLogout(StubServer.User user) {
            send(user, 5, user.id, new byte[0]);
        }

        /** 6: a file or folder the user subscribed to changed. fType 1 file, 2 folder. */
        public long interest(StubServer.User user, long fid, int fType, String fName, long parentId, String parentName,
                             int operate, StubServer.User operator) {
            return send(user, 6, new Body().i64(server.nextId()).i64(fid).i8(fType).str(fName).i64(parentId)
                    .str(parentName).i32(operate).i64(System.currentTimeMillis()).i32((int) operator.id).str(operator.name));
        }

        /** 7: a file changed. */
        public long fileChange(StubServer.User user, long fileId, long parentId, int operate) {
            return send(user, 7, new Body().i64(fileId).i64(parentId).i32(operate));
        }

        /** 8: a folder changed. */
        public long folderChange(StubServer.User user, long folderId, long parentId, int operate) {
            return send(user, 8, new Body().i64(folderId).i64(parentId).i32(operate));
        }

        /** 10: a client update is out. */
        public long clientUpdate(StubServer.User user, int updateCode) {
            return send(user, 10, new Body().i32(updateCode));
        }

        /** 12: a file was locked for editing by someone. */
        public long fileLock(StubServer.User user, long fileId, StubServer.User locker) {
            return send(user, 12, new Body().i32((int) locker.id).i64(fileId).i64(System.currentTimeMillis()).str(locker.name));
        }

        /** 13: the lock of a file was taken or released; the identity is the file id. */
        public long fileUnlocked(StubServer.User user, long fileId) {
            return send(user, 13, fileId, new byte[0]);
        }

        /** 14: someone asks the lock holder to unlock a file. */
        public long unlockRequest(StubServer.User user, StubServer.User asker, long fileId, String fileName) {
            return send(user, 14, new Body().i32((int) asker.id).str(asker.name).i64(fileId).str(fileName));
        }

        /** 15: the lock holder refused to unlock. */
        public long unlockReject(StubServer.User user, StubServer.User holder, long fileId, String fileName) {
            return send(user, 15, new Body().i32((int) holder.id).str(holder.name).i64(fileId).str(fileName));
        }

        /** 20: a process node waits for the user. */
        public long processPlayer(StubServer.User user, long processId, String processName, StubServer.User launcher) {
            return send(user, 20, new Body().i64(processId).str(processName).i32((int) launcher.id).str(launcher.name));
        }

        /** 21: a process the user launched moved on. */
        public long processLauncher(StubServer.User user, long processId, int processState, String processName,
                                    long nodeId, int nodeState, String nodeName, String comment) {
            return send(user, 21, new Body().i64(processId).i8(processState).str(processName).i64(nodeId)
                    .i8(nodeState).str(nodeName).str(comment));
        }

        /** 22: a process was deleted; the identity is the process id. */
        public long processDelete(StubServer.User user, long processId) {
            return send(user, 22, processId, new byte[0]);
        }

        /** 23: a mail came in. */
        public long mail(StubServer.User user, long mailId, String senderName, String title) {
            return send(user, 23, new Body().i64(server.nextId()).i64(mailId).i64(System.currentTimeMillis())
                    .str(senderName).str(title));
        }

        /** 33: an extension message. */
        public long extension(StubServer.User user, int msgType, long msgId, String title, String desc, String content) {
            return send(user, 33, new Body().i32(msgType).i64(msgId).str(title).str(desc).str(content));
        }

        /** 35: someone asks the user (an owner) for rights on a file or folder. */
        public long authorizationApply(StubServer.User user, String authorizationId, StubServer.User applicant,
                                       int fType, long fId, String fName, int right) {
            return send(user, 35, new Body().i64(server.nextId()).str(authorizationId).i32((int) applicant.id)
                    .str(applicant.name).i8(fType).i64(fId).str(fName).i32(right).i64(System.currentTimeMillis()));
        }

        /** 36: the user's rights request was handled. */
        public long authorizationResult(StubServer.User user, StubServer.User handler, int fType, long fId, String fName,
                                        String authorizationId, int result) {
            return send(user, 36, new Body().i64(server.nextId()).i32((int) handler.id).str(handler.name).i8(fType)
                    .i64(fId).str(fName).str(authorizationId).i32(result).i64(System.currentTimeMillis()));
        }

        /** 37: granted rights were taken back. */
        public long authorizationDone(StubServer.User user, int fType, long fId) {
            return send(user, 37, new Body().i64(server.nextId()).i8(fType).i64(fId).i32((int) user.id));
        }

        /** 40: a read-reminder was sent to the user. */
        public long docNotify(StubServer.User user, long notifyId, int remindType, StubServer.User sender, String fName) {
            return send(user, 40, new Body().i64(server.nextId()).i64(notifyId).i32(remindType).str(sender.name)
                    .str(fName).i64(System.currentTimeMillis()));
        }

        /** 41: the user reached the download audit limit. */
        public long downloadAudit(StubServer.User user, String groupName, long count) {
            return send(user, 41, new Body().i32((int) user.id).str(user.account).str(user.name).str(groupName)
                    .i64(count).i64(System.currentTimeMillis()));
        }

        /** 43: the server's disk space runs low. */
        public long diskSpaceLimit(StubServer.User user, long total, long free, long limit) {
            return send(user, 43, new Body().i64(total).i64(free).i64(limit));
        }

        /** 44: a stored file was found broken. */
        public long fileBroken(StubServer.User user, long fileId, String fileName, long parentId, String version) {
            return send(user, 44, new Body().i64(fileId).str(fileName).i64(parentId).str(version)
                    .i64(System.currentTimeMillis()));
        }

        /** 47: capacity state. */
        public long capacity(StubServer.User user, int status) {
            return send(user, 47, new Body().i8(status));
        }

        /** 58: a signing activity changed state (1 launched, 2/8 done, 4 failed). */
        public long signing(StubServer.User user, long activityId, int state, StubServer.User operator, String title) {
            return send(user, 58, new Body().i64(server.nextId()).i64(activityId).i32(state).str(operator.name).str(title));
        }

        /** 62: the user's own space is nearly used up. */
        public long userSpaceLimit(StubServer.User user, int percent) {
            return send(user, 62, new Body().i32(percent));
        }

        /** 65: the exchange rules changed. */
        public long exchangeRule(StubServer.User user) {
            return send(user, 65, server.nextId(), new byte[0]);
        }

        /** 66: an administrator forced a file's lock open. */
        public long forceUnlock(StubServer.User user, long fileId, String fileName, StubServer.User holder, int lockType) {
            return send(user, 66, new Body().i64(fileId).str(fileName).i32((int) holder.id).str(holder.name).i32(lockType));
        }

        // ------------------------------------------------------------------------- connections

        private void accept() {
            while (!listener.isClosed()) {
                try {
                    Socket socket = listener.accept();
                    Thread t = new Thread(() -> serve(socket), "stub-push-conn");
                    t.setDaemon(true);
                    t.start();
                } catch (IOException e) {
                    return;
                }
            }
        }

        private void serve(Socket socket) {
            Connection connection = null;
            try {
                PushbackInputStream raw = new PushbackInputStream(socket.getInputStream(), 1);
                OutputStream out = socket.getOutputStream();
                int first = raw.read();
                if (first < 0) return;
                raw.unread(first);
                boolean webSocket = first == 'G';
                InputStream in = raw;
                if (webSocket) {
                    handshake(raw, out);
                    in = new WsInput(raw, out);
                }
                // LoginInfo
                readInt(in, 4);                     // client type
                String version = readString(in);
                readString(in);                     // serial number
                readInt(in, 8);                     // server id
                String account = readString(in);
                String token = readString(in);
                StubServer.User user = server.user(account);
                StubServer.Session session = server.session(token);
                // the oldest generation's PmLoginInfo ends at the password, the user's own
                boolean oldest = user != null && user.password.equals(token);
                if (!oldest) {
                    readString(in);                 // remote ip
                    readString(in);                 // mac
                    readInt(in, 4);                 // log version
                }
                if (user == null || !oldest && (session == null || session.user.id != user.id)) {
                    refused.incrementAndGet();
                    return;
                }
                String socketId = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
                connection = new Connection(user, socketId, webSocket, version, socket, out);
                byte[] id = socketId.getBytes(StandardCharsets.UTF_8);
                byte[] body = new byte[oldest ? 0 : id.length + 1];
                if (!oldest) System.arraycopy(id, 0, body, 0, id.length);
                connection.write(frame(18, server.nextId(), body));
                connections.add(connection);
                logins.incrementAndGet();
                while (!socket.isClosed()) {
                    int type = (int) readInt(in, 1);
                    long identity = readInt(in, 8);
                    int check = (int) readInt(in, 2);
                    if (check != sum(bytes(type, 1)) + sum(bytes(identity, 8))) {
                        malformed.incrementAndGet();
                        return;
                    }
                    if (type == 1) {
                        // An echo of the server's beat, or the client's own beat, which is answered.
                        if (connection.beatsOwed.get() > 0) {
                            connection.beatsOwed.decrementAndGet();
                            connection.echoes.incrementAndGet();
                        } else {
                            connection.clientBeats.incrementAndGet();
                            connection.write(frame(1, 0, new byte[0]));
                        }
                    } else {
                        acks.add(new Ack(user.id, type, identity));
                    }
                }
            } catch (IOException e) {
                // the client went away
            } finally {
                if (connection != null) connections.remove(connection);
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    // ---------------------------------------------------------------------------- bytes

    /** A push body in the SendInfo layout. */
    static final class Body {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();

        Body i8(long v) {
            out.writeBytes(PushCalls.bytes(v, 1));
            return this;
        }

        Body i32(long v) {
            out.writeBytes(PushCalls.bytes(v, 4));
            return this;
        }

        Body i64(long v) {
            out.writeBytes(PushCalls.bytes(v, 8));
            return this;
        }

        Body str(String s) {
            byte[] b = (s == null ? "" : s).getBytes(StandardCharsets.UTF_8);
            i32(b.length);
            out.writeBytes(b);
            return this;
        }

        byte[] bytes() {
            return out.toByteArray();
        }
    }

    /** Header plus body of one push. */
    public static byte[] frame(int type, long identity, byte[] body) {
        byte[] head = new byte[13];
        System.arraycopy(bytes(type, 1), 0, head, 0, 1);
        System.arraycopy(bytes(identity, 8), 0, head, 1, 8);
        System.arraycopy(bytes(body.length, 2), 0, head, 9, 2);
        int check = sum(bytes(type, 1)) + sum(bytes(identity, 8)) + sum(bytes(body.length, 2));
        System.arraycopy(bytes(check, 2), 0, head, 11, 2);
        byte[] all = new byte[13 + body.length];
        System.arraycopy(head, 0, all, 0, 13);
        System.arraycopy(body, 0, all, 13, body.length);
        return all;
    }

    static byte[] bytes(long value, int size) {
        byte[] b = new byte[size];
        for (int i = size - 1; i >= 0; i--) {
            b[i] = (byte) value;
            value >>>= 8;
        }
        return b;
    }

    static int sum(byte[] bytes) {
        int s = 0;
        for (byte b : bytes) s += b & 0xFF;
        return s;
    }

    static long readInt(InputStream in, int size) throws IOException {
        long v = 0;
        for (byte b : readFully(in, size)) v = (v << 8) | (b & 0xFF);
        return size == 4 ? (int) v : v;
    }

    static String readString(InputStream in) throws IOException {
        int length = (int) readInt(in, 4);
        if (length < 0 || length > 65536) throw new IOException("bad length " + length);
        return new String(readFully(in, length), StandardCharsets.UTF_8);
    }

    static byte[] readFully(InputStream in, int length) throws IOException {
        byte[] b = new byte[length];
        int off = 0;
        while (off < length) {
            int n = in.read(b, off, length - off);
            if (n < 0) throw new EOFException();
            off += n;
        }
        return b;
    }

    private static boolean await(java.util.function.BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return true;
    }

    // -------------------------------------------------------------------------- WebSocket

    /** Answers the HTTP upgrade request (RFC 6455). */
    static void handshake(InputStream in, OutputStream out) throws IOException {
        StringBuilder head = new StringBuilder();
        while (!head.toString().endsWith("\r\n\r\n")) {
            int c = in.read();
            if (c < 0) throw new EOFException();
            head.append((char) c);
            if (head.length() > 16384) throw new IOException("request too long");
        }
        String key = null;
        for (String line : head.toString().split("\r\n")) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().toLowerCase(Locale.ROOT).equals("sec-websocket-key")) {
                key = line.substring(colon + 1).trim();
            }
        }
        if (key == null) {
            out.write("HTTP/1.1 400 Bad Request\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            throw new IOException("not a WebSocket request");
        }
        String accept;
        try {
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            accept = Base64.getEncoder().encodeToString(sha1.digest(
                    (key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes(StandardCharsets.US_ASCII)));
        } catch (Exception e) {
            throw new IOException(e);
        }
        out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                + "Sec-WebSocket-Accept: " + accept + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.flush();
    }

    /** One unmasked server frame. */
    static byte[] wsFrame(int opcode, byte[] payload) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x80 | opcode);
        if (payload.length < 126) {
            out.write(payload.length);
        } else if (payload.length < 65536) {
            out.write(126);
            out.writeBytes(bytes(payload.length, 2));
        } else {
            out.write(127);
            out.writeBytes(bytes(payload.length, 8));
        }
        out.writeBytes(payload);
        return out.toByteArray();
    }

    /** The payload bytes of the client's data frames, one after another; pings are answered. */
    static final class WsInput extends InputStream {
        private final InputStream in;
        private final OutputStream out;
        private byte[] data = new byte[0];
        private int pos;

        WsInput(InputStream in, OutputStream out) {
            this.in = in;
            this.out = out;
        }

        private boolean fill() throws IOException {
            while (pos >= data.length) {
                int b0 = in.read();
                if (b0 < 0) return false;
                int b1 = in.read();
                if (b1 < 0) return false;
                int opcode = b0 & 0x0F;
                long length = b1 & 0x7F;
                if (length == 126) length = readInt(in, 2);
                else if (length == 127) length = readInt(in, 8);
                byte[] mask = (b1 & 0x80) != 0 ? readFully(in, 4) : null;
                byte[] payload = readFully(in, (int) length);
                if (mask != null) {
                    for (int i = 0; i < payload.length; i++) payload[i] ^= mask[i % 4];
                }
                if (opcode == 0x8) {
                    synchronized (this) {
                        out.write(wsFrame(0x8, new byte[0]));
                        out.flush();
                    }
                    return false;
                } else if (opcode == 0x9) {
                    out.write(wsFrame(0xA, payload));
                    out.flush();
                } else if (opcode <= 0x2) {
                    data = payload;
                    pos = 0;
                }
            }
            return true;
        }

        @Override
        public int read() throws IOException {
            if (!fill()) return -1;
            return data[pos++] & 0xFF;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            if (len == 0) return 0;
            if (!fill()) return -1;
            int n = Math.min(len, data.length - pos);
            System.arraycopy(data, pos, b, off, n);
            pos += n;
            return n;
        }
    }
}
