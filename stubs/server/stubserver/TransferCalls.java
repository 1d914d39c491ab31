/*
 * Stands for: the document server's file service (the real one can't be had). The middle
 * generation's transfers (service.IoService through service.core's Upload/DownloadSocketDispatcher
 * over TCP, Upload/DownloadWebSocketDispatcher over WebSocket) open the server's filePort; this
 * listener on 127.0.0.1 answers both on one free port, on DocsCalls' documents.
 */
package stubserver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The file side of the stub server.
 *
 * <h2>Framing (the app's service.core.comm.file, numbers big-endian, strings UTF-8 after their
 * 4-byte byte count)</h2>
 * <ul>
 * <li>Client, first: RequestInfo — msgType(1) serverId(8) account password, the password being
 *     the access token of the app's session on this server. msgType 2 is a download, 20 an
 *     upload, 10 an edited document sent back.</li>
 * <li>Download: DownloadResumeInfo — userId(4) flag(4) fileId(8) doneLength(8) version. The
 *     server answers ResponseInfo msgType(1) msgCode(4) (0 = go on), the file's length(8), then
 *     the bytes from doneLength on.</li>
 * <li>Upload: UploadResumeInfo — userId(4) flag(4) fileId(8) fileLength(8) version sha1, the
 *     fileId one prepareFileUpload handed out. The server answers ResponseInfo and the bytes it
 *     already holds of this content (8); the client sends the rest; the server stores the file
 *     as prepareFileUpload named it and answers UploadEndInfo fileId(8) version.</li>
 * <li>Edit: EditInfo — userId(4) flag(4) fileId(8) fileLength(8) version. The server answers
 *     ResponseInfo; the client sends the whole file, which the server stores as the document's
 *     new version, and it answers UploadEndInfo.</li>
 * </ul>
 * A session that is not the account's (msgCode -69), a document that is not there (-3) or out
 * of the user's reach (-4), and an upload nobody prepared (-3) are refused. Bytes of an upload
 * broken off are kept, so the next attempt with the same content goes on from there. Over
 * WebSocket (a client whose first bytes are an HTTP upgrade request) each answer is one binary
 * message.
 *
 * <h2>Use (tests)</h2>
 * <pre>
 *   TransferCalls.Files files = TransferCalls.of(server);
 *   files.hold();                  // transfers stop half-way ...
 *   files.halted();                // ... this many are waiting there
 *   files.resume();                // and go on
 * </pre>
 */
public final class TransferCalls {

    private TransferCalls() {
    }

    static void register(StubServer s) {
        Files files = of(s);
        s.filePort = files.port();
        s.onStop(files::stop);
    }

    /** Tests: the content of the file's latest stored version. */
    public static byte[] stored(DocsCalls.Item file) throws IOException {
        return java.nio.file.Files.readAllBytes(file.last().file.toPath());
    }

    /** This server's file service, started on first use. */
    public static Files of(StubServer s) {
        return s.state("files", () -> new Files(s));
    }

    public static final class Files {
        private final StubServer server;
        private final ServerSocket listener;
        private final Object gate = new Object();
        private boolean held;
        private final AtomicInteger halted = new AtomicInteger();

        Files(StubServer server) {
            this.server = server;
            try {
                listener = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            Thread accept = new Thread(this::accept, "stub-files-accept");
            accept.setDaemon(true);
            accept.start();
        }

        public int port() {
            return listener.getLocalPort();
        }

        public void stop() {
            resume();
            try {
                listener.close();
            } catch (IOException ignored) {
            }
        }

        /** From now on transfers stop half-way until {@link #resume()}. */
        public void hold() {
            synchronized (gate) {
                held = true;
            }
        }

        public void resume() {
            synchronized (gate) {
                held = false;
                gate.notifyAll();
            }
        }

        /** Transfers waiting half-way. */
        public int halted() {
            return halted.get();
        }

        private void pass() throws IOException {
            synchronized (gate) {
                if (!held) return;
                halted.incrementAndGet();
                try {
                    while (held) gate.wait();
                } catch (InterruptedException e) {
                    throw new InterruptedIOException();
                } finally {
                    halted.decrementAndGet();
                }
            }
        }

        private void accept() {
            while (!listener.isClosed()) {
                try {
                    Socket socket = listener.accept();
                    Thread t = new Thread(() -> serve(socket), "stub-files-conn");
                    t.setDaemon(true);
                    t.start();
                } catch (IOException e) {
                    return;
                }
            }
        }

        private void serve(Socket socket) {
            try (Socket s = socket) {
                PushbackInputStream raw = new PushbackInputStream(s.getInputStream(), 1);
                OutputStream out = s.getOutputStream();
                int first = raw.read();
                if (first < 0) return;
                raw.unread(first);
                boolean webSocket = first == 'G';
                InputStream in = raw;
                if (webSocket) {
                    PushCalls.handshake(raw, out);
                    in = new PushCalls.WsInput(raw, out);
                }
                Channel channel = new Channel(in, out, webSocket);
                // RequestInfo
                int type = (int) PushCalls.readInt(in, 1);
                PushCalls.readInt(in, 8);                   // server id
                String account = PushCalls.readString(in);
                String token = PushCalls.readString(in);
                StubServer.User user = server.user(account);
                StubServer.Session session = server.session(token);
                StubServer.User me = user != null && session != null && session.user.id == user.id ? user : null;
                if (type == 2) {
                    download(channel, type, me);
                } else if (type == 20) {
                    upload(channel, type, me);
                } else if (type == 10) {
                    edit(channel, type, me);
                } else {
                    channel.send(answer(type, -2));
                }
            } catch (IOException e) {
                // the client went away
            }
        }

        /** What downloads, uploads and edits open with: userId(4) flag(4) fileId(8) a length(8) version. */
        private record Head(long fileId, long length, String version) {
        }

        private Head head(Channel c) throws IOException {
            PushCalls.readInt(c.in, 4);                     // user id
            PushCalls.readInt(c.in, 4);                     // flag
            return new Head(PushCalls.readInt(c.in, 8), PushCalls.readInt(c.in, 8), PushCalls.readString(c.in));
        }

        private void download(Channel c, int type, StubServer.User me) throws IOException {
            Head h = head(c);
            long fileId = h.fileId(), done = h.length();
            DocsCalls.Item item = DocsCalls.state(server).items.get(fileId);
            DocsCalls.Version v = item == null || item.deleted || item.folder ? null : DocsCalls.version(item, h.version());
            int code = me == null ? -69 : v == null ? -3 : !DocsCalls.reachable(server, me, item) ? -4 : 0;
            if (code != 0) {
                c.send(answer(type, code));
                return;
            }
            DocsCalls.visit(server, me, item, "download");
            DocsCalls.touch(item, me, "download");
            long length = v.file.length();
            c.send(join(answer(type, 0), PushCalls.bytes(length, 8)));
            long half = done + (length - done) / 2;
            try (RandomAccessFile file = new RandomAccessFile(v.file, "r")) {
                file.seek(done);
                byte[] buffer = new byte[8192];
                for (long at = done; at < length; ) {
                    if (at == half) pass();
                    int n = file.read(buffer, 0, (int) Math.min(buffer.length, (at < half ? half : length) - at));
                    if (n < 0) break;
                    c.send(buffer, n);
                    at += n;
                }
            }
        }

        private void upload(Channel c, int type, StubServer.User me) throws IOException {
            Head h = head(c);
            long fileId = h.fileId(), length = h.length();
            String sha1 = PushCalls.readString(c.in);
            DocsCalls.State st = DocsCalls.state(server);
            Object[] prepared = st.prepared.get(fileId);
            int code = me == null ? -69 : prepared == null || (Long) prepared[3] != me.id ? -3 : 0;
            if (code != 0) {
                c.send(answer(type, code));
                return;
            }
            // What came of this content before: the bytes the next attempt goes on from.
            File part = new File(server.dir("transfers"), fileId + "-" + sha1.replaceAll("[^0-9A-Za-z]", ""));
            if (part.length() > length) part.delete();
            long done = part.length();
            c.send(join(answer(type, 0), PushCalls.bytes(done, 8)));
            long half = done + (length - done) / 2;
            try (FileOutputStream file = new FileOutputStream(part, true)) {
                byte[] buffer = new byte[8192];
                for (long at = done; at < length; ) {
                    if (at == half) pass();
                    int n = c.in.read(buffer, 0, (int) Math.min(buffer.length, (at < half ? half : length) - at));
                    if (n < 0) return;                      // broken off: the part stays
                    file.write(buffer, 0, n);
                    file.flush();
                    at += n;
                }
            }
            DocsCalls.Item item;
            synchronized (st) {
                st.prepared.remove(fileId);
                item = st.items.get(fileId);
                if (item == null || item.deleted) {
                    item = new DocsCalls.Item(fileId, false, (String) prepared[1], (Long) prepared[0], me.id, System.currentTimeMillis());
                    DocsCalls.addVersion(server, item, me, part);
                    st.items.put(item.id, item);
                    DocsCalls.touch(item, me, "add");
                } else {
                    DocsCalls.addVersion(server, item, me, part);
                    DocsCalls.touch(item, me, "edit");
                }
            }
            DocsCalls.visit(server, me, item, "add");
            uploadEnd(c, item);
        }

        /** UploadEndInfo: the document's id and the version it now has. */
        private void uploadEnd(Channel c, DocsCalls.Item item) throws IOException {
            byte[] version = item.last().version.getBytes(StandardCharsets.UTF_8);
            c.send(join(PushCalls.bytes(item.id, 8), PushCalls.bytes(version.length, 4), version));
        }

        /**
         * An edited document sent back (type 10): EditInfo, then the whole file, which becomes the
         * document's new version; answered as an upload.
         */
        private void edit(Channel c, int type, StubServer.User me) throws IOException {
            Head h = head(c);
            long fileId = h.fileId(), length = h.length();
            DocsCalls.State st = DocsCalls.state(server);
            DocsCalls.Item item = st.items.get(fileId);
            int code = me == null ? -69 : item == null || item.deleted || item.folder ? -3
                    : !DocsCalls.reachable(server, me, item) ? -4 : 0;
            c.send(answer(type, code));
            if (code != 0) return;
            File part = File.createTempFile(fileId + "-edit", "", server.dir("transfers"));
            try (FileOutputStream file = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                for (long at = 0; at < length; ) {
                    int n = c.in.read(buffer, 0, (int) Math.min(buffer.length, length - at));
                    if (n < 0) {                            // broken off: the next attempt sends it all
                        part.delete();
                        return;
                    }
                    file.write(buffer, 0, n);
                    at += n;
                }
            }
            synchronized (st) {
                DocsCalls.addVersion(server, item, me, part);
                DocsCalls.touch(item, me, "edit");
            }
            uploadEnd(c, item);
        }
    }

    /** ResponseInfo: the request's type and the code (0 = go on). */
    static byte[] answer(int type, int code) {
        return join(PushCalls.bytes(type, 1), PushCalls.bytes(code, 4));
    }

    static byte[] join(byte[]... parts) {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        for (byte[] p : parts) out.writeBytes(p);
        return out.toByteArray();
    }

    /** One connection: what the server sends goes out as is, or one binary message per send. */
    private static final class Channel {
        final InputStream in;
        final OutputStream out;
        final boolean webSocket;

        Channel(InputStream in, OutputStream out, boolean webSocket) {
            this.in = in;
            this.out = out;
            this.webSocket = webSocket;
        }

        void send(byte[] bytes) throws IOException {
            send(bytes, bytes.length);
        }

        void send(byte[] bytes, int length) throws IOException {
            byte[] data = length == bytes.length ? bytes : java.util.Arrays.copyOf(bytes, length);
            synchronized (in) {
                out.write(webSocket ? PushCalls.wsFrame(0x2, data) : data);
                out.flush();
            }
        }
    }
}
