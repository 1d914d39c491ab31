/*
 * Stands for: the document-cloud server the app talks to (the real one can't be had). A small
 * working HTTP server (com.sun.net.httpserver) on 127.0.0.1 with a free port (and on the control
 * port that the app bundles, CONTROL_PORT), its state in memory and in the folder it is given.
 * Started by the tests and by the start command.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

/**
 * The stand-in server.
 *
 * <h2>Starting</h2>
 * <pre>
 *   StubServer server = StubServer.start(tempDir);          // 127.0.0.1, free port
 *   StubServer.User u = server.addUser("alice", "secret", "Alice");
 *   server.url();      // "http://127.0.0.1:PORT/" ; the app's base is url() + webContext + "/"
 *   server.stop();
 * </pre>
 * The app builds its base URL as {@code protocol://host:port/<webContext>/}; {@link #webContext}
 * ("cloudoc" unless changed before the app reads the server list) is what {@link #serverInfo()}
 * hands out. Routes are matched with or without that first segment.
 *
 * <h2>Adding calls (other helpers)</h2>
 * Write {@code stubserver/<Part>Calls.java} with
 * <pre>
 *   final class DocsCalls {
 *       static void register(StubServer s) {
 *           // signed-in calls: a valid "Authorization: Bearer &lt;token&gt;" (or ?access_token=)
 *           s.route("GET", "services2/doc/list/{folderId}", r -&gt; {
 *               long folderId = r.longParam("folderId", 0);   // path vars, query, form, multipart fields
 *               StubServer.User me = r.user();                 // the signed-in user
 *               return StubServer.ok(listOf(me, folderId));    // {"result":-1,"data":...}
 *           });
 *           // calls made before sign-in:
 *           s.open("GET", "services2/some/publicThing", r -&gt; ...);
 *       }
 *   }
 * </pre>
 * and add one line {@code DocsCalls.register(this);} in {@link #registerCalls()}.
 * Uploads: {@code r.file("file")} is the multipart file part ({@code saveTo(File)}), its text
 * fields are params. Downloads: {@code return Reply.file(f, type).attachment(name)} streams a file
 * and honours Range (206) and HEAD.
 * <p>
 * A handler returns: a {@link Reply} (status, headers, bytes, files with Range), a {@code byte[]},
 * a {@code String} (sent as is, JSON if it looks like JSON), {@code null} (empty 200), or any
 * other object, sent as JSON with gson. Result conventions of the app: -1 = OK, -2 = failed,
 * -3 not exist, -4 no rights, -5 exists, -21 wrong account/password, -69 login invalid (see
 * core.http.WebServiceResult). {@code services2/...} calls answer a flat {@code {"result":n,...}},
 * the older {@code services/json|rest/...} calls a nested {@code {"result":{"result":n},...}}:
 * use {@link #ok}, {@link #fail}, {@link #result(int)} accordingly.
 * <p>
 * A signed-in call with no token, an unknown one or an expired one gets HTTP 401 (body
 * {@code {"result":-69}}, nested for the older paths), which the app's interceptors and callbacks
 * treat as a lost session.
 * <p>
 * Paths: {@code {name}} is one path variable, {@code {name...}} the rest of the path; a later
 * registration of the same path wins (tests may put their own in place, or {@link #remove} one).
 * GET routes also answer HEAD. An unknown path answers 404, except a GET of the bare address or
 * of a one-segment context root, which answers 200 (the app's reachability probe).
 * {@link #requests()} lists what the app called.
 * <p>
 * Settings: {@link #settings()} / {@link #setting(String, String, Object)} change what
 * getServerSetting hands out (model.Settings), e.g. turn on the image captcha or a feature your
 * part's screen needs; set them before the app starts (it reads them at start).
 * Sign-in helpers for tests: {@link #offerUpdate}, {@link #legacyUpdateCheck},
 * {@link #lastCaptchaText()}, {@link #issueLoginKey}, {@link #issueAuthorizedCode},
 * {@link #expireTokens()}, {@link #revokeTokens()}, User.locked / disabled.
 * <p>
 * Shared state: users ({@link #addUser}), {@link #nextId()}, {@link #dataDir()} for files (use
 * {@link #dir(String)} for a sub-folder of your part), and {@link #state(String, Supplier)} for a
 * part's own in-memory store. Everything is thread-safe enough for tests if you keep to
 * concurrent collections or synchronize on the object you store.
 */
public final class StubServer {

    /** A call handler. */
    public interface Call {
        Object handle(Request request) throws Exception;
    }

    /** Json used for replies (nulls left out, like the real server's gson). */
    public static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    /** Lifetime of an access token, in milliseconds; tests may shorten it. */
    public volatile long tokenLifetimeMillis = 2L * 60 * 60 * 1000;
    /** The web context handed out in the server list; routes match with or without it. */
    public volatile String webContext = "cloudoc";
    /** The server code handed out in the server list and search. */
    public volatile String serverCode = "000001";
    public volatile long serverId = 1;
    public volatile String serverName = "Stub server";
    /** Push and file ports handed out in the server list (0 = this server's port). */
    public volatile int pushPort;
    public volatile int filePort;
    /** Tests: the host of the proxy that alone reaches this server ("<code>.<host>"); null: reached directly. */
    public volatile String proxyHost;

    private final File dataDir;
    private final HttpServer http;
    /** The control (server search) address the app bundles: res/raw/server controlUrl. */
    public static final int CONTROL_PORT = 18091;
    private HttpServer control;
    private final ExecutorService executor;
    private final List<Route> routes = new CopyOnWriteArrayList<>();
    private final Map<Long, User> users = new ConcurrentHashMap<>();
    private final Map<String, Session> tokens = new ConcurrentHashMap<>();
    private final Map<String, Session> refreshTokens = new ConcurrentHashMap<>();
    private final Map<String, Object> states = new ConcurrentHashMap<>();
    private final AtomicLong ids = new AtomicLong(1000);
    private final List<String> log = new CopyOnWriteArrayList<>();

    private StubServer(File dataDir) throws IOException {
        this.dataDir = dataDir;
        if (!dataDir.isDirectory() && !dataDir.mkdirs()) {
            throw new IOException("cannot make " + dataDir);
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/", this::dispatch);
    }

    /** Starts a server on 127.0.0.1 with a free port, keeping its files in dataDir. */
    public static StubServer start(File dataDir) {
        try {
            StubServer server = new StubServer(dataDir);
            server.registerCalls();
            server.http.start();
            server.startControl();
            return server;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Answers the control calls on CONTROL_PORT too, while no other stub server holds it. */
    private void startControl() {
        try {
            control = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), CONTROL_PORT), 0);
            control.setExecutor(executor);
            control.createContext("/", this::dispatch);
            control.start();
        } catch (IOException e) {
            control = null;
        }
    }

    /** One line per part: its calls. */
    private void registerCalls() {
        LoginCalls.register(this);
        PushCalls.register(this);
        DocsCalls.register(this);
        MessagesCalls.register(this);
        InfraCalls.register(this);
        OldestCalls.register(this);
        AccountCalls.register(this);
        WorksCalls.register(this);
        ExchangeCalls.register(this);
        SharingCalls.register(this);
        MiddleCalls.register(this);
        TransferCalls.register(this);
        MainFilesCalls.register(this);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String host() {
        return "127.0.0.1";
    }

    /** "http://127.0.0.1:PORT/" */
    public String url() {
        return "http://" + host() + ":" + port() + "/";
    }

    /** The app's base URL: url() + webContext + "/". */
    public String baseUrl() {
        return url() + webContext + "/";
    }

    private final List<Runnable> stopActions = new CopyOnWriteArrayList<>();

    /** Runs on stop(): for a part that opens its own sockets or threads (push, IM). */
    public void onStop(Runnable action) {
        stopActions.add(action);
    }

    public void stop() {
        for (Runnable action : stopActions) {
            try {
                action.run();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
        http.stop(0);
        if (control != null) control.stop(0);
        executor.shutdownNow();
    }

    /**
     * This server as the app's server list entry (core.http.ServerInfo / webservice.ServerBiz
     * fields): address strings are "host|webPort|filePort|pushPort".
     */
    public Map<String, Object> serverInfo() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("serverId", serverId);
        m.put("serverCode", serverCode);
        m.put("serverName", serverName);
        m.put("webContext", webContext);
        String ports = port() + "|" + (filePort > 0 ? filePort : port()) + "|" + (pushPort > 0 ? pushPort : port());
        m.put("localString", proxyHost == null ? host() + "|" + ports : "");
        m.put("remoteString", "");
        m.put("hostnameString", "");
        m.put("proxyString", proxyHost == null ? "" : proxyHost + "|" + ports);
        m.put("useSSL", false);
        return m;
    }

    public File dataDir() {
        return dataDir;
    }

    /** A sub-folder of dataDir, made when missing. */
    public File dir(String name) {
        File dir = new File(dataDir, name);
        dir.mkdirs();
        return dir;
    }

    /** A user's own folder under dataDir ("users/<id>"), made when missing. */
    public File userDir(User user) {
        return dir("users" + File.separator + user.id);
    }

    /** A fresh id, unique across all parts. */
    public long nextId() {
        return ids.incrementAndGet();
    }

    /** A part's own state object, made once on first use. */
    @SuppressWarnings("unchecked")
    public <T> T state(String key, Supplier<T> maker) {
        return (T) states.computeIfAbsent(key, k -> maker.get());
    }

    /** "METHOD /path" of every request served, oldest first. */
    public List<String> requests() {
        return Collections.unmodifiableList(log);
    }

    // ------------------------------------------------------------------ servers and settings

    private final List<Map<String, Object>> otherServers = new CopyOnWriteArrayList<>();
    private volatile JsonObject settings;

    /** The accessible server list: this server first, then any added with addServer. */
    public List<Map<String, Object>> servers() {
        List<Map<String, Object>> list = new ArrayList<>();
        list.add(serverInfo());
        list.addAll(otherServers);
        return list;
    }

    /** Adds another entry to the accessible server list (ServerInfo fields). */
    public void addServer(Map<String, Object> serverInfo) {
        otherServers.add(serverInfo);
    }

    /**
     * The server settings the app reads with getServerSetting (model.Settings: sections setting,
     * feature, preview_format, custom_folder, address, third_part, oauth_list). Change members in
     * place, e.g. {@code settings().getAsJsonObject("setting").addProperty("login_verify_img", true)}.
     */
    public synchronized JsonObject settings() {
        if (settings == null) settings = JsonParser.parseString(DEFAULT_SETTINGS).getAsJsonObject();
        return settings;
    }

    /** Sets one member of a settings section, e.g. setting("setting", "login_verify_img", true). */
    public synchronized void setting(String section, String name, Object value) {
        JsonObject sec = settings().getAsJsonObject(section);
        if (sec == null) {
            sec = new JsonObject();
            settings.add(section, sec);
        }
        sec.add(name, GSON.toJsonTree(value));
    }

    /** The settings as the JSON text sent in getServerSetting's data, with this server's code and addresses. */
    public synchronized String settingsJson() {
        JsonObject copy = settings().deepCopy();
        JsonObject setting = copy.getAsJsonObject("setting");
        if (!setting.has("server_code")) setting.addProperty("server_code", serverCode);
        if (!setting.has("server_id")) setting.addProperty("server_id", serverId);
        if (!setting.has("server_name")) setting.addProperty("server_name", serverName);
        // where shared links point (URL.link adds "/<webContext>/ext/<key>")
        if (!setting.has("ext_url")) setting.addProperty("ext_url", "http://" + host() + ":" + port());
        JsonObject address = copy.getAsJsonObject("address");
        if (address != null && !address.has("control_url")) address.addProperty("control_url", url());
        return copy.toString();
    }

    private static final String DEFAULT_SETTINGS = "{"
            + "\"setting\":{\"preview\":2,\"cooperation_android_ios\":true,\"show_company_root\":true,"
            + "\"show_my_root\":true,\"show_my_favorite\":true,\"show_followed_files\":true,\"show_role\":true,"
            + "\"show_online_state\":true,\"show_online_list\":true,\"use_contact\":true,\"show_organization_tree\":true,"
            + "\"colleague_files\":true,\"authorization_menu\":true,\"modify_password\":true,\"show_auto_login\":true,"
            + "\"talk_share_file\":true,\"workshop_share_file\":true,\"exchange_file\":true,\"link\":true,"
            + "\"multi_edit_type\":0,\"preview_context\":\"preview\",\"login_verify_img\":false,\"login_sms_verify\":false},"
            + "\"feature\":{\"fileSize\":-1,\"preview\":1,\"talk\":100,\"external\":1,\"email\":1,\"task\":1,"
            + "\"serviceDays\":365,\"userNum\":100,\"process\":1,\"externalRights\":3,\"externalFeatures\":3,"
            + "\"fileFeatures\":7,\"previewFeatures\":1,\"emailFeatures\":1,\"multiServer\":1,"
            + "\"serverVersion\":1,\"serverVersionName\":\"1.0\"},"
            + "\"preview_format\":{\"image\":[\"jpg\",\"jpeg\",\"png\",\"gif\",\"bmp\"],\"video\":[\"mp4\"],"
            + "\"thumbnail\":[\"jpg\",\"jpeg\",\"png\",\"gif\",\"bmp\"],\"download\":[\"txt\",\"pdf\"],"
            + "\"officeServer\":[],\"multiEdit\":[],\"yqServer\":[]},"
            + "\"custom_folder\":{},\"address\":{},\"third_part\":{},\"oauth_list\":[]}";

    // ------------------------------------------------------------------ sign-in helpers for tests

    /** Offers an app update: the update check answers update=true for app versions below this one. */
    public void offerUpdate(String version, String content, String contentEn) {
        LoginCalls.State st = LoginCalls.state(this);
        st.updateContent = content;
        st.updateContentEn = contentEn;
        st.updateVersion = version;
    }

    /** Withdraws an offered update. */
    public void clearUpdate() {
        LoginCalls.state(this).updateVersion = null;
    }

    /** When true the json update check answers 404 and only the older rest form answers. */
    public void legacyUpdateCheck(boolean on) {
        LoginCalls.state(this).legacyUpdateCheck = on;
    }

    /** The text of the last image or SMS captcha handed out (what the user would read), or null. */
    public String lastCaptchaText() {
        LoginCalls.Captcha c = LoginCalls.state(this).lastCaptcha;
        return c == null ? null : c.text;
    }

    /** Issues an SSO login key for the user (login3ByLoginKeyForAndroid). */
    public String issueLoginKey(User user) {
        String key = UUID.randomUUID().toString();
        LoginCalls.state(this).loginKeys.put(key, user.id);
        return key;
    }

    /** Issues a one-time authorized code of a type ("wechat", "feishu"...) for the user (loginInAuthorizedCode). */
    public String issueAuthorizedCode(String type, User user) {
        String code = UUID.randomUUID().toString();
        LoginCalls.state(this).authorizedCodes.put(type + ":" + code, user.id);
        return code;
    }

    // ------------------------------------------------------------------ users and tokens

    /** A user account on this server. Fields other than id may be changed by calls. */
    public static final class User {
        public final long id;
        public final String account;
        public volatile String password;
        public volatile String name;
        public volatile String mail = "";
        public volatile String mobile = "";
        public volatile int gender = 1;
        public volatile int rights = 1;
        public volatile int secretLevel = 1;
        public volatile String userNo = "";
        public volatile String language = "";
        /**
         * Profile completion the server asks for at sign-in: 0 none (the app goes on to the main
         * screen); any other value makes LoginActivity open the profile screen first (model
         * LoginAccountInfo: 1 complete, 2 incomplete).
         */
        public volatile int userInfoDeficient;
        public volatile long myRootId;
        public volatile long limitFileSize = -1;
        public volatile long limitPersonalSpace = -1;
        public final List<String> groups = new CopyOnWriteArrayList<>();
        /** Role names, sent joined by "," as LoginAccountInfo.roles. */
        public final List<String> roles = new CopyOnWriteArrayList<>();
        /** A locked account is refused at sign-in with -47, a disabled one with -141. */
        public volatile boolean locked;
        public volatile boolean disabled;
        /** Anything else a part keeps per user. */
        public final Map<String, Object> extra = new ConcurrentHashMap<>();

        User(long id, String account, String password, String name) {
            this.id = id;
            this.account = account;
            this.password = password;
            this.name = name;
        }
    }

    /** A signed-in session (one access token, one refresh token). */
    public static final class Session {
        public final User user;
        public final String accessToken;
        public final String refreshToken;
        public final String device;
        public volatile long expiresAt;

        Session(User user, String accessToken, String refreshToken, String device, long expiresAt) {
            this.user = user;
            this.accessToken = accessToken;
            this.refreshToken = refreshToken;
            this.device = device;
            this.expiresAt = expiresAt;
        }
    }

    public User addUser(String account, String password, String displayName) {
        User user = new User(nextId(), account, password, displayName);
        user.myRootId = nextId();
        users.put(user.id, user);
        return user;
    }

    public User user(long id) {
        return users.get(id);
    }

    /** The user with this account name (case-insensitive), or null. */
    public User user(String account) {
        if (account == null) return null;
        for (User u : users.values()) {
            if (u.account.equalsIgnoreCase(account)) return u;
        }
        return null;
    }

    public List<User> users() {
        List<User> list = new ArrayList<>(users.values());
        list.sort((a, b) -> Long.compare(a.id, b.id));
        return list;
    }

    /** Issues a fresh access + refresh token for the user. */
    public Session signIn(User user, String device) {
        String access = UUID.randomUUID().toString().replace("-", "");
        String refresh = UUID.randomUUID().toString().replace("-", "");
        Session session = new Session(user, access, refresh, device, System.currentTimeMillis() + tokenLifetimeMillis);
        tokens.put(access, session);
        refreshTokens.put(refresh, session);
        return session;
    }

    /** The live session of an access token, or null when unknown or expired. */
    public Session session(String accessToken) {
        if (accessToken == null) return null;
        Session s = tokens.get(accessToken);
        if (s == null) return null;
        if (s.expiresAt < System.currentTimeMillis()) return null;
        return s;
    }

    /** Swaps a refresh token for a new session (the old tokens stop working); null if unknown. */
    public Session refresh(String refreshToken) {
        if (refreshToken == null) return null;
        Session old = refreshTokens.remove(refreshToken);
        if (old == null) return null;
        tokens.remove(old.accessToken);
        return signIn(old.user, old.device);
    }

    /** Ends a session (logout). */
    public void signOut(String accessToken) {
        Session s = accessToken == null ? null : tokens.remove(accessToken);
        if (s != null) refreshTokens.remove(s.refreshToken);
    }

    /** Makes every issued access token expired (refresh tokens stay valid). */
    public void expireTokens() {
        for (Session s : tokens.values()) s.expiresAt = 0;
    }

    /** Drops every session: access and refresh tokens stop working. */
    public void revokeTokens() {
        tokens.clear();
        refreshTokens.clear();
    }

    // ------------------------------------------------------------------ results

    /** {"result":-1} */
    public static Map<String, Object> ok() {
        return result(-1);
    }

    /** {"result":-1,"data":data} */
    public static Map<String, Object> ok(Object data) {
        Map<String, Object> map = result(-1);
        map.put("data", data);
        return map;
    }

    /** {"result":code} (services2 calls). */
    public static Map<String, Object> result(int code) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("result", code);
        return map;
    }

    /** {"result":code,"resultDesc":desc} */
    public static Map<String, Object> fail(int code, String desc) {
        Map<String, Object> map = result(code);
        if (desc != null) map.put("resultDesc", desc);
        return map;
    }

    /** {"result":{"result":code}} (services/json and services/rest calls). */
    public static Map<String, Object> nested(int code) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("result", result(code));
        return map;
    }

    // ------------------------------------------------------------------ routing

    /** A call that needs a signed-in user. Path relative to the web context, {name} = path variable. */
    public void route(String method, String path, Call call) {
        add(method, path, true, call);
    }

    /** A call that works without a token (the user is still given when a valid token comes along). */
    public void open(String method, String path, Call call) {
        add(method, path, false, call);
    }

    /** Removes the calls on this method and path (so a test or part can put its own in place). */
    public void remove(String method, String path) {
        routes.removeIf(r -> r.method.equals(method.toUpperCase(Locale.ROOT)) && r.pattern.equals(trim(path)));
    }

    private void add(String method, String path, boolean signedIn, Call call) {
        routes.add(0, new Route(method.toUpperCase(Locale.ROOT), trim(path), signedIn, call));
    }

    private static String trim(String path) {
        while (path.startsWith("/")) path = path.substring(1);
        return path;
    }

    private static final class Route {
        final String method;
        final String pattern;
        final String[] parts;
        final boolean signedIn;
        final Call call;

        Route(String method, String pattern, boolean signedIn, Call call) {
            this.method = method;
            this.pattern = pattern;
            this.parts = pattern.split("/", -1);
            this.signedIn = signedIn;
            this.call = call;
        }

        /** Path variables when it matches, else null. "*" as method matches all; "{name...}" eats the rest. */
        Map<String, String> match(String method, String[] segs, int from) {
            boolean same = this.method.equals(method) || (method.equals("HEAD") && this.method.equals("GET"));
            if (!this.method.equals("*") && !same) return null;
            Map<String, String> vars = new LinkedHashMap<>();
            int n = segs.length - from;
            for (int i = 0; i < parts.length; i++) {
                String p = parts[i];
                if (p.startsWith("{") && p.endsWith("...}")) {
                    StringBuilder rest = new StringBuilder();
                    for (int j = from + i; j < segs.length; j++) {
                        if (rest.length() > 0) rest.append('/');
                        rest.append(segs[j]);
                    }
                    vars.put(p.substring(1, p.length() - 4), decode(rest.toString()));
                    return vars;
                }
                if (i >= n) return null;
                String s = segs[from + i];
                if (p.startsWith("{") && p.endsWith("}")) {
                    vars.put(p.substring(1, p.length() - 1), decode(s));
                } else if (!p.equals(s)) {
                    return null;
                }
            }
            return parts.length == n ? vars : null;
        }
    }

    private void dispatch(HttpExchange ex) throws IOException {
        try {
            String rawPath = ex.getRequestURI().getRawPath();
            String method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
            log.add(method + " " + rawPath);
            String path = trim(rawPath);
            String[] segs = path.split("/", -1);
            Route found = null;
            Map<String, String> vars = null;
            for (int from = 0; from <= 1 && found == null; from++) {
                if (from >= segs.length) break;
                for (Route r : routes) {
                    vars = r.match(method, segs, from);
                    if (vars != null) {
                        found = r;
                        break;
                    }
                }
            }
            boolean nestedFamily = path.contains("services/json/") || path.contains("services/rest/");
            if (found == null) {
                // The app's network probe (core.http.NetWorkValidator) reads the bare address or a
                // context root ("/ctx" or "/ctx/"): 200 there.
                boolean root = path.isEmpty() || !path.substring(0, path.length() - (path.endsWith("/") ? 1 : 0)).contains("/");
                if ((method.equals("GET") || method.equals("HEAD")) && root) {
                    send(ex, null, Reply.text("ok"));
                    return;
                }
                send(ex, null, Reply.status(404, "{\"result\":-3}"));
                return;
            }
            Request request = new Request(this, ex, method, path, vars);
            Session session = session(request.token());
            request.session = session;
            if (found.signedIn && session == null) {
                send(ex, request, Reply.status(401, GSON.toJson(nestedFamily ? nested(-69) : result(-69))));
                return;
            }
            Object out = found.call.handle(request);
            send(ex, request, toReply(out));
        } catch (Throwable t) {
            t.printStackTrace();
            try {
                send(ex, null, Reply.status(500, GSON.toJson(fail(-2, String.valueOf(t)))));
            } catch (IOException ignored) {
            }
        } finally {
            ex.close();
        }
    }

    private static Reply toReply(Object out) {
        if (out instanceof Reply) return (Reply) out;
        if (out == null) return Reply.bytes(new byte[0], "text/plain; charset=utf-8");
        if (out instanceof byte[]) return Reply.bytes((byte[]) out, "application/octet-stream");
        if (out instanceof String) {
            String s = (String) out;
            String t = s.trim();
            boolean json = t.startsWith("{") || t.startsWith("[");
            return Reply.bytes(s.getBytes(StandardCharsets.UTF_8),
                    json ? "application/json; charset=utf-8" : "text/plain; charset=utf-8");
        }
        return Reply.json(out);
    }

    private void send(HttpExchange ex, Request request, Reply reply) throws IOException {
        for (Map.Entry<String, String> h : reply.headers.entrySet()) {
            ex.getResponseHeaders().set(h.getKey(), h.getValue());
        }
        if (reply.contentType != null) ex.getResponseHeaders().set("Content-Type", reply.contentType);
        boolean head = ex.getRequestMethod().equalsIgnoreCase("HEAD");
        if (reply.file != null) {
            sendFile(ex, request, reply, head);
            return;
        }
        byte[] body = reply.body == null ? new byte[0] : reply.body;
        if (head) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            ex.sendResponseHeaders(reply.status, -1);
            return;
        }
        ex.sendResponseHeaders(reply.status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        }
    }

    private void sendFile(HttpExchange ex, Request request, Reply reply, boolean head) throws IOException {
        File file = reply.file;
        if (!file.isFile()) {
            ex.sendResponseHeaders(404, -1);
            return;
        }
        long length = file.length();
        long start = 0, end = length - 1;
        int status = reply.status;
        String range = request == null ? null : request.header("Range");
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        if (range != null && range.startsWith("bytes=") && !range.contains(",")) {
            String spec = range.substring(6).trim();
            int dash = spec.indexOf('-');
            try {
                if (dash == 0) {
                    long suffix = Long.parseLong(spec.substring(1));
                    start = Math.max(0, length - suffix);
                } else {
                    start = Long.parseLong(spec.substring(0, dash));
                    if (dash < spec.length() - 1) end = Math.min(end, Long.parseLong(spec.substring(dash + 1)));
                }
            } catch (NumberFormatException e) {
                start = 0;
                end = length - 1;
            }
            if (start >= length || start > end) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + length);
                ex.sendResponseHeaders(416, -1);
                return;
            }
            status = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + length);
        }
        long count = length == 0 ? 0 : end - start + 1;
        ex.getResponseHeaders().set("Content-Length", String.valueOf(count));
        if (head || count == 0) {
            ex.sendResponseHeaders(status, -1);
            return;
        }
        ex.sendResponseHeaders(status, count);
        try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream os = ex.getResponseBody()) {
            in.seek(start);
            byte[] buf = new byte[64 * 1024];
            long left = count;
            while (left > 0) {
                int n = in.read(buf, 0, (int) Math.min(buf.length, left));
                if (n < 0) break;
                os.write(buf, 0, n);
                left -= n;
            }
        } catch (IOException e) {
            // the client stopped reading (paused or cancelled download)
        }
    }

    // ------------------------------------------------------------------ replies

    /** What a call answers. */
    public static final class Reply {
        int status = 200;
        String contentType;
        byte[] body;
        File file;
        final Map<String, String> headers = new LinkedHashMap<>();

        public static Reply json(Object value) {
            Reply r = new Reply();
            r.contentType = "application/json; charset=utf-8";
            r.body = GSON.toJson(value).getBytes(StandardCharsets.UTF_8);
            return r;
        }

        public static Reply text(String text) {
            return bytes(text.getBytes(StandardCharsets.UTF_8), "text/plain; charset=utf-8");
        }

        public static Reply bytes(byte[] bytes, String contentType) {
            Reply r = new Reply();
            r.contentType = contentType;
            r.body = bytes;
            return r;
        }

        /** Streams a file; honours a single "Range: bytes=a-b" request (206), HEAD too. 404 when missing. */
        public static Reply file(File file, String contentType) {
            Reply r = new Reply();
            r.contentType = contentType == null ? "application/octet-stream" : contentType;
            r.file = file;
            return r;
        }

        /** A bare status with a text body (may be null). */
        public static Reply status(int status, String body) {
            Reply r = body == null ? bytes(new byte[0], null) : toReply(body);
            r.status = status;
            return r;
        }

        public Reply header(String name, String value) {
            headers.put(name, value);
            return this;
        }

        public Reply withStatus(int status) {
            this.status = status;
            return this;
        }

        /** Content-Disposition attachment with the file name (UTF-8 encoded). */
        public Reply attachment(String fileName) {
            String enc = java.net.URLEncoder.encode(fileName, StandardCharsets.UTF_8).replace("+", "%20");
            return header("Content-Disposition", "attachment; filename=\"" + enc + "\"; filename*=UTF-8''" + enc);
        }
    }

    // ------------------------------------------------------------------ requests

    /** An uploaded multipart file part. */
    public static final class Part {
        public final String name;
        public final String fileName;
        public final String contentType;
        public final byte[] data;

        Part(String name, String fileName, String contentType, byte[] data) {
            this.name = name;
            this.fileName = fileName;
            this.contentType = contentType;
            this.data = data;
        }

        public File saveTo(File file) throws IOException {
            File parent = file.getParentFile();
            if (parent != null) parent.mkdirs();
            Files.write(file.toPath(), data);
            return file;
        }

        public String text() {
            return new String(data, StandardCharsets.UTF_8);
        }
    }

    /** One incoming call: parameters from path, query, form and multipart, the body, headers, user. */
    public static final class Request {
        public final StubServer server;
        public final String method;
        /** The path as requested, without the leading "/". */
        public final String path;
        private final HttpExchange exchange;
        private final Map<String, String> params = new LinkedHashMap<>();
        private final Map<String, List<String>> multi = new LinkedHashMap<>();
        private final List<Part> files = new ArrayList<>();
        private final byte[] body;
        private JsonElement json;
        Session session;

        Request(StubServer server, HttpExchange ex, String method, String path, Map<String, String> vars) throws IOException {
            this.server = server;
            this.exchange = ex;
            this.method = method;
            this.path = path;
            this.body = readAll(ex.getRequestBody());
            parseQuery(ex.getRequestURI().getRawQuery());
            String type = header("Content-Type");
            String lower = type == null ? "" : type.toLowerCase(Locale.ROOT);
            if (lower.startsWith("application/x-www-form-urlencoded")) {
                parseQuery(new String(body, StandardCharsets.UTF_8));
            } else if (lower.startsWith("multipart/")) {
                parseMultipart(type);
            }
            params.putAll(vars);
        }

        private void put(String name, String value) {
            multi.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
            params.putIfAbsent(name, value);
        }

        private void parseQuery(String raw) {
            if (raw == null || raw.isEmpty()) return;
            for (String pair : raw.split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                String k = eq < 0 ? pair : pair.substring(0, eq);
                String v = eq < 0 ? "" : pair.substring(eq + 1);
                put(decodeForm(k), decodeForm(v));
            }
        }

        private void parseMultipart(String type) {
            String boundary = null;
            for (String p : type.split(";")) {
                p = p.trim();
                if (p.toLowerCase(Locale.ROOT).startsWith("boundary=")) {
                    boundary = p.substring(9);
                    if (boundary.startsWith("\"") && boundary.endsWith("\"")) {
                        boundary = boundary.substring(1, boundary.length() - 1);
                    }
                }
            }
            if (boundary == null) return;
            byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            int pos = indexOf(body, delim, 0);
            while (pos >= 0) {
                int start = pos + delim.length;
                if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
                start = skipCrlf(start);
                byte[] crlf2 = {'\r', '\n', '\r', '\n'};
                int headEnd = indexOf(body, crlf2, start);
                if (headEnd < 0) break;
                String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
                int dataStart = headEnd + 4;
                byte[] next = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
                int dataEnd = indexOf(body, next, dataStart);
                if (dataEnd < 0) break;
                byte[] data = java.util.Arrays.copyOfRange(body, dataStart, dataEnd);
                String name = null, fileName = null, partType = null;
                for (String line : head.split("\r\n")) {
                    String l = line.toLowerCase(Locale.ROOT);
                    if (l.startsWith("content-disposition:")) {
                        name = attr(line, "name");
                        fileName = attr(line, "filename");
                    } else if (l.startsWith("content-type:")) {
                        partType = line.substring(13).trim();
                    }
                }
                if (fileName != null) {
                    files.add(new Part(name, fileName, partType, data));
                } else if (name != null) {
                    put(name, new String(data, StandardCharsets.UTF_8));
                }
                pos = dataEnd + 2;
            }
        }

        private static String attr(String line, String key) {
            String l = line;
            int i = 0;
            while (true) {
                i = l.indexOf(key + "=", i);
                if (i < 0) return null;
                char before = i == 0 ? ' ' : l.charAt(i - 1);
                if (before == ' ' || before == ';') break;
                i += key.length();
            }
            int s = i + key.length() + 1;
            if (s < l.length() && l.charAt(s) == '"') {
                int e = l.indexOf('"', s + 1);
                return l.substring(s + 1, e < 0 ? l.length() : e);
            }
            int e = l.indexOf(';', s);
            return l.substring(s, e < 0 ? l.length() : e).trim();
        }

        private int skipCrlf(int i) {
            if (i + 1 < body.length && body[i] == '\r' && body[i + 1] == '\n') return i + 2;
            return i;
        }

        /** A parameter from the path, query, form or multipart fields; null if absent. */
        public String param(String name) {
            return params.get(name);
        }

        public String param(String name, String def) {
            String v = params.get(name);
            return v == null ? def : v;
        }

        public List<String> params(String name) {
            List<String> list = multi.get(name);
            return list == null ? Collections.emptyList() : list;
        }

        public Map<String, String> params() {
            return Collections.unmodifiableMap(params);
        }

        public long longParam(String name, long def) {
            try {
                String v = params.get(name);
                return v == null || v.isEmpty() ? def : Long.parseLong(v.trim());
            } catch (NumberFormatException e) {
                return def;
            }
        }

        public int intParam(String name, int def) {
            return (int) longParam(name, def);
        }

        public boolean boolParam(String name, boolean def) {
            String v = params.get(name);
            return v == null || v.isEmpty() ? def : (v.equals("1") || Boolean.parseBoolean(v));
        }

        public List<Part> files() {
            return Collections.unmodifiableList(files);
        }

        /** The uploaded file part with this field name (or the first one when name is null). */
        public Part file(String name) {
            for (Part p : files) {
                if (name == null || name.equals(p.name)) return p;
            }
            return null;
        }

        public byte[] body() {
            return body;
        }

        public String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        /** The body parsed as JSON (JsonNull when empty or not JSON). */
        public JsonElement json() {
            if (json == null) {
                try {
                    String t = text().trim();
                    json = t.isEmpty() ? JsonNull.INSTANCE : JsonParser.parseString(t);
                } catch (RuntimeException e) {
                    json = JsonNull.INSTANCE;
                }
            }
            return json;
        }

        /** The body as a JSON object (empty object when it is not one). */
        public JsonObject jsonObject() {
            JsonElement e = json();
            return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        }

        public <T> T json(Class<T> type) {
            return GSON.fromJson(json(), type);
        }

        /** A string member of the JSON body, or null. */
        public String jsonString(String name) {
            JsonElement e = jsonObject().get(name);
            return e == null || e.isJsonNull() ? null : (e.isJsonPrimitive() ? e.getAsString() : e.toString());
        }

        public long jsonLong(String name, long def) {
            try {
                String v = jsonString(name);
                return v == null || v.isEmpty() ? def : Long.parseLong(v.trim());
            } catch (NumberFormatException e) {
                return def;
            }
        }

        public String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        public Map<String, List<String>> headers() {
            return exchange.getRequestHeaders();
        }

        /** The access token: "Authorization: Bearer x", or the access_token parameter. */
        public String token() {
            String auth = header("Authorization");
            if (auth != null) {
                auth = auth.trim();
                if (auth.regionMatches(true, 0, "Bearer ", 0, 7)) return auth.substring(7).trim();
                if (!auth.isEmpty()) return auth;
            }
            String t = params.get("access_token");
            if (t == null) t = params.get("token");
            return t;
        }

        /** The session of the caller's valid token, or null. */
        public Session session() {
            return session;
        }

        /** The signed-in user (always set for calls added with route(); may be null for open()). */
        public User user() {
            return session == null ? null : session.user;
        }
    }

    // ------------------------------------------------------------------ helpers

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[16 * 1024];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    static String decodeForm(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }
}
