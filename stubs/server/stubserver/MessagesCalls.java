/*
 * Stands for: the document server's instant-messaging side (IM web service, its JWT and the IM
 * WebSocket), which can't be had. Users are the stub server's users; conversations, groups, read
 * receipts and chat files live in memory and in the server's "im" folder.
 */
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

/**
 * The IM side of the stub server.
 *
 * <h2>HTTP (core.http.api.IMWebService, base URL = the im_web_url setting = server.url())</h2>
 * IM calls carry the IM JWT in a "token" header (from services2/user/getUserJwt, a signed-in
 * call); a missing or unknown JWT gets 401. Replies are bare JSON (model.im.*), not result blocks,
 * except the services2 calls (JWT, chat file upload).
 *
 * <h2>WebSocket (core.services.service.IMService, the im_push_url setting)</h2>
 * {@code ws://127.0.0.1:PORT/im?access_token=<jwt>}. Frames are JSON {"cmd":..,"data":..}:
 * the client sends CHAT {push,to,data}, ACK_READ messageId, HEARTBEAT; the server answers a CHAT
 * with ACK (the stored message, server id) to the sender and CHAT to the other members online,
 * and sends RECALL messageId and CREATE_GROUP / JOIN_GROUP / EXIT_GROUP / DELETE_GROUP.
 *
 * <h2>Document side</h2>
 * The user pickers' organization (services2/userTree/*, roles, accounts by role) and contact groups
 * (services2/contact/group/*) answer from the same users, departments (User.groups) and roles.
 *
 * <h2>Tests</h2>
 * <pre>
 *   MessagesCalls.Im im = MessagesCalls.of(server);
 *   im.say(bob, alice.id, "hi");                 // bob writes to alice (stored, pushed if online)
 *   long g = im.createGroup("Team", alice, bob, carol);
 *   im.autoReply(bob, "got it");                 // bob answers every text sent to him
 *   im.awaitMessage(m -&gt; ..., 5000);            // a message the app sent
 *   im.awaitOnline(alice, 5000);
 * </pre>
 */
public final class MessagesCalls {

    private MessagesCalls() {
    }

    /**
     * Whether new servers offer IM from the start. The app shows its message tab only when the
     * settings' address list names IM ports (utils.SettingsUtils.isEnableIM), so tests of other
     * parts run without it unless they call {@link Im#enable()} before the app starts.
     */
    public static volatile boolean enabledByDefault = false;

    static void register(StubServer s) {
        Im im = of(s);
        s.setting("setting", "im_web_url", s.url());
        s.setting("setting", "im_push_url", "ws://" + s.host() + ":" + im.port() + "/im");
        if (enabledByDefault) im.enable();

        s.open("GET", "im/server/info", r -> {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("code", s.serverCode);
            return m;
        });
        s.route("GET", "services2/user/getUserJwt", r -> StubServer.ok(im.jwt(r.user())));

        // later registrations win: the fixed paths below come after this one
        im("GET", s, "im/user/{userId}", (r, me) -> {
            StubServer.User u = s.user(r.longParam("userId", 0));
            return u == null ? StubServer.Reply.status(404, "{}") : im.userInfo(me, u);
        });
        im("GET", s, "im/user/info", (r, me) -> im.userInfo(me, me));
        im("GET", s, "im/user/online", (r, me) -> new ArrayList<>(im.online()));
        im("GET", s, "im/user/online/info", (r, me) -> {
            List<Object> list = new ArrayList<>();
            for (long id : im.online()) {
                StubServer.User u = s.user(id);
                if (u != null) list.add(im.userInfo(me, u));
            }
            return list;
        });
        im("GET", s, "im/user/{id}/chat", (r, me) -> {
            long id = r.longParam("id", 0);
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", id);
            m.put("chat", s.user(id) != null && id != me.id);
            return m;
        });
        im("POST", s, "im/user/{id}/mute", (r, me) -> im.mute(me, "USER", r.longParam("id", 0), true));
        im("DELETE", s, "im/user/{id}/mute", (r, me) -> im.mute(me, "USER", r.longParam("id", 0), false));
        im("GET", s, "im/contact", (r, me) -> {
            List<Object> list = new ArrayList<>();
            for (StubServer.User u : s.users()) {
                if (u.id != me.id) list.add(im.userInfo(me, u));
            }
            return list;
        });

        im("GET", s, "im/group", (r, me) -> im.groupsOf(me));
        im("POST", s, "im/group", (r, me) -> {
            String name = r.param("name", "").trim();
            Set<Long> members = new LinkedHashSet<>();
            members.add(me.id);
            for (String id : r.params("userId")) {
                try {
                    long uid = Long.parseLong(id.trim());
                    if (s.user(uid) != null) members.add(uid);
                } catch (NumberFormatException ignored) {
                    // not a user id
                }
            }
            if (name.isEmpty() || members.size() < 2) {
                return StubServer.Reply.status(400, "{}");
            }
            Group g = im.createGroup(name, me.id, members);
            return im.groupInfo(me, g);
        });
        im("GET", s, "im/group/{id}/member", (r, me) -> {
            Group g = im.group(r.longParam("id", 0));
            if (g == null || !g.members.contains(me.id)) return StubServer.Reply.status(404, "[]");
            List<Object> list = new ArrayList<>();
            for (long id : g.members) {
                StubServer.User u = s.user(id);
                if (u == null) continue;
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("id", u.id);
                m.put("gender", u.gender);
                m.put("name", u.name);
                m.put("role", id == g.founderId ? "manager" : "member");
                list.add(m);
            }
            return list;
        });
        im("POST", s, "im/group/{id}/mute", (r, me) -> im.mute(me, "GROUP", r.longParam("id", 0), true));
        im("DELETE", s, "im/group/{id}/mute", (r, me) -> im.mute(me, "GROUP", r.longParam("id", 0), false));
        im("GET", s, "im/group/{id}/avatar", (r, me) -> StubServer.Reply.status(404, null));
        im("GET", s, "im/user/{id}/avatar", (r, me) -> StubServer.Reply.status(404, null));

        im("GET", s, "im/chat", (r, me) -> im.latest(me));
        im("POST", s, "im/chat/{id}/top", (r, me) -> im.top(me, r.longParam("id", 0), true));
        im("DELETE", s, "im/chat/{id}/top", (r, me) -> im.top(me, r.longParam("id", 0), false));
        im("DELETE", s, "im/chat/{id}", (r, me) -> {
            long id = r.longParam("id", 0);
            im.removed.computeIfAbsent(me.id, k -> new ConcurrentHashMap<>()).put(id, System.currentTimeMillis());
            return StubServer.result(-1);
        });

        im("GET", s, "im/user/{userId}/msg", (r, me) -> {
            long other = r.longParam("userId", 0);
            return im.page(m -> "USER".equals(m.push) && ((m.from == me.id && m.to == other) || (m.from == other && m.to == me.id)),
                    r.param("direction", "before"), r.intParam("size", 20), r.param("id"), null);
        });
        im("GET", s, "im/group/{pathGroupId}/msg", (r, me) -> {
            long gid = r.longParam("pathGroupId", 0);
            Group g = im.group(gid);
            if (g == null || !g.members.contains(me.id)) return StubServer.Reply.status(404, "[]");
            return im.page(m -> "GROUP".equals(m.push) && m.to == gid,
                    r.param("direction", "before"), r.intParam("size", 20), r.param("id"), r.param("type"));
        });
        im("DELETE", s, "im/msg/{id}/recall", (r, me) -> {
            Message m = im.message(r.param("id"));
            if (m == null) return StubServer.Reply.status(404, "{}");
            if (m.from != me.id) return StubServer.Reply.status(403, "{}");
            im.recall(m);
            return StubServer.result(-1);
        });
        im("GET", s, "im/msg/{id}/read", (r, me) -> {
            Message m = im.message(r.param("id"));
            if (m == null) return StubServer.Reply.status(404, "[]");
            List<Object> list = new ArrayList<>();
            for (Map.Entry<Long, Long> e : m.readBy.entrySet()) {
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("userId", e.getKey());
                row.put("timestamp", e.getValue());
                list.add(row);
            }
            return list;
        });

        im("GET", s, "im/orgs/{type}/{id}", (r, me) -> im.organization(r.intParam("type", 0), r.longParam("id", 0)));
        im("GET", s, "im/search/orgs", (r, me) -> im.search(r.param("name", "")));

        s.route("POST", "services2/im/putTalkFile", r -> {
            String name = r.header("fileName");
            name = name == null ? "file" : URLDecoder.decode(name, StandardCharsets.UTF_8);
            long id = s.nextId();
            File file = new File(s.dir("im"), String.valueOf(id));
            Files.write(file.toPath(), r.body());
            im.files.put(id, name);
            return StubServer.ok(id);
        });
        s.open("GET", "services2/im/downloadTalkFile/{fileId}", r -> {
            long id = r.longParam("fileId", 0);
            String name = im.files.get(id);
            if (name == null) return StubServer.Reply.status(404, null);
            return StubServer.Reply.file(new File(s.dir("im"), String.valueOf(id)), null).attachment(name);
        });

        // The organization as the document side's user pickers read it (model.UserTreeResult,
        // UserTreeSearchResult, Role): the same tree as the IM one.
        s.route("GET", "services2/userTree/getColleagueRootItemList", r -> StubServer.ok(im.treeItems(0, 0, "")));
        s.route("POST", "services2/userTree/getSubItemList", r -> {
            long id = r.jsonLong("itemIdStr", 0);
            int type = id == im.orgId ? 1 : 4;
            return StubServer.ok(im.treeItems(type, id, String.valueOf(id)));
        });
        s.route("POST", "services2/userTree/searchItem", r -> StubServer.ok(im.treeSearch(r.jsonString("searchKey"))));
        s.route("GET", "services/json/organization/getRoleList", r -> {
            Map<String, Object> m = StubServer.nested(-1);
            m.put("list", im.roles());
            return m;
        });
        s.route("POST", "services2/roleManage/getTreeAccountByRoleId/{roleId}", r -> {
            long roleId = r.longParam("roleId", 0);
            List<Object> list = new ArrayList<>();
            for (StubServer.User u : s.users()) {
                for (String role : u.roles) {
                    if (im.role(role) == roleId) {
                        list.add(im.treeItem(u.id, u.name, u.gender == 1 ? 3 : 2, ""));
                        break;
                    }
                }
            }
            return StubServer.ok(list);
        });

        // A user's contact groups (model.ContactGroupsBiz, ContactGroupsAccountBiz).
        s.route("GET", "services2/contact/group/getContactList", r -> {
            List<Object> list = new ArrayList<>();
            for (Contact c : im.contacts) {
                if (c.ownerId != r.user().id) continue;
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("contactId", c.id);
                m.put("contactName", c.name);
                m.put("memberCount", c.members.size());
                m.put("creatorId", r.user().id);
                m.put("creatorName", r.user().name);
                List<Object> details = new ArrayList<>();
                for (long id : c.members) {
                    StubServer.User u = s.user(id);
                    if (u == null) continue;
                    Map<String, Object> d = new LinkedHashMap<>();
                    d.put("accountName", u.name);
                    d.put("parentGroupNames", new ArrayList<>(u.groups));
                    details.add(d);
                }
                m.put("memberDetailList", details);
                list.add(m);
            }
            return StubServer.ok(list);
        });
        s.route("GET", "services2/contact/group/getContactAccounts/{contactId}", r -> {
            long id = r.longParam("contactId", 0);
            for (Contact c : im.contacts) {
                if (c.id != id || c.ownerId != r.user().id) continue;
                List<Object> list = new ArrayList<>();
                for (long uid : c.members) {
                    StubServer.User u = s.user(uid);
                    if (u == null) continue;
                    Map<String, Object> d = new LinkedHashMap<>();
                    d.put("accountId", u.id);
                    d.put("account", u.account);
                    d.put("accountName", u.name);
                    d.put("gender", u.gender);
                    d.put("parentGroupNames", new ArrayList<>(u.groups));
                    list.add(d);
                }
                return StubServer.ok(list);
            }
            return StubServer.fail(-3, "no such contact group");
        });

        s.onStop(im::stop);
    }

    /** A user's own group of contacts. */
    static final class Contact {
        final long id;
        final long ownerId;
        final String name;
        final List<Long> members = new CopyOnWriteArrayList<>();

        Contact(long id, long ownerId, String name) {
            this.id = id;
            this.ownerId = ownerId;
            this.name = name;
        }
    }

    /** An IM call: the "token" header must be a JWT this server issued. */
    private interface ImCall {
        Object handle(StubServer.Request r, StubServer.User me) throws Exception;
    }

    private static void im(String method, StubServer s, String path, ImCall call) {
        s.open(method, path, r -> {
            StubServer.User me = of(s).userOfJwt(r.header("token"));
            if (me == null) return StubServer.Reply.status(401, "{\"result\":-69}");
            return call.handle(r, me);
        });
    }

    /** The IM side of this server, started on first use. */
    public static Im of(StubServer s) {
        return s.state("im", () -> new Im(s));
    }

    /** A stored chat message (model.im.MessageInfo). */
    public static final class Message {
        public String id;
        public String push;
        public long from;
        public long to;
        public long timestamp;
        public boolean recall;
        public JsonObject data;
        transient Map<Long, Long> readBy = new ConcurrentHashMap<>();

        /** data.type: text, img, file, link. */
        public String type() {
            return data != null && data.has("type") ? data.get("type").getAsString() : null;
        }

        /** data.value: the text, or the file name. */
        public String value() {
            return data != null && data.has("value") && !data.get("value").isJsonNull() ? data.get("value").getAsString() : null;
        }

        public long fileId() {
            return data != null && data.has("fileId") ? data.get("fileId").getAsLong() : 0;
        }

        /** Who has read it (user id to time). */
        public Map<Long, Long> readBy() {
            return Collections.unmodifiableMap(readBy);
        }
    }

    /** A group chat. */
    public static final class Group {
        public final long id;
        public volatile String name;
        public final long founderId;
        public final Set<Long> members = Collections.synchronizedSet(new LinkedHashSet<>());

        Group(long id, String name, long founderId) {
            this.id = id;
            this.name = name;
            this.founderId = founderId;
        }
    }

    public static final class Im {
        private final StubServer s;
        private final Map<String, Long> jwts = new ConcurrentHashMap<>();
        private final List<Message> messages = new CopyOnWriteArrayList<>();
        private final Map<Long, Group> groups = new ConcurrentHashMap<>();
        private final Map<Long, Set<String>> mutes = new ConcurrentHashMap<>();
        private final Map<Long, Set<Long>> tops = new ConcurrentHashMap<>();
        final Map<Long, Map<Long, Long>> removed = new ConcurrentHashMap<>();
        final Map<Long, String> files = new ConcurrentHashMap<>();
        private final Map<String, Long> departments = new ConcurrentHashMap<>();
        private final Map<WebSocket, Long> sockets = new ConcurrentHashMap<>();
        private final Map<Long, String> autoReplies = new ConcurrentHashMap<>();
        private final long orgId;
        private final Socket socket;

        Im(StubServer s) {
            this.s = s;
            this.orgId = s.nextId();
            this.socket = new Socket(new InetSocketAddress(s.host(), 0));
            socket.start();
            long until = System.currentTimeMillis() + 5000;
            while (socket.getPort() == 0 && System.currentTimeMillis() < until) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }

        public int port() {
            return socket.getPort();
        }

        /**
         * Offers IM in the settings (address.address_list with this server's web port and the IM
         * socket's port), so the app shows its message tab. Call before the app reads settings.
         */
        public void enable() {
            Map<String, Object> local = new LinkedHashMap<>();
            local.put("host", s.host());
            local.put("web_port", s.port());
            local.put("push_port", s.pushPort > 0 ? s.pushPort : s.port());
            local.put("file_port", s.filePort > 0 ? s.filePort : s.port());
            local.put("im_web_port", s.port());
            local.put("im_push_port", port());
            Map<String, Object> list = new LinkedHashMap<>();
            list.put("local_address", local);
            list.put("hostname_address", new LinkedHashMap<>());
            list.put("proxy_address", new LinkedHashMap<>());
            s.setting("address", "address_list", list);
        }

        void stop() {
            for (org.java_websocket.client.WebSocketClient client : clients.values()) client.close();
            // WebSocketServer.stop closes the open connections while holding their set, and one that
            // is closing just then waits for that set: close them first and let them go.
            List<WebSocket> open;
            synchronized (socket.connections()) {
                open = new ArrayList<>(socket.connections());
            }
            for (WebSocket conn : open) conn.close(1001);
            long until = System.currentTimeMillis() + 3000;
            while (!socket.connections().isEmpty() && System.currentTimeMillis() < until) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            try {
                socket.stop();
            } catch (Exception ignored) {
                // already stopped
            }
        }

        /** A JWT for the user (what getUserJwt hands out). */
        public String jwt(StubServer.User user) {
            String token = "jwt-" + UUID.randomUUID().toString().replace("-", "");
            jwts.put(token, user.id);
            return token;
        }

        StubServer.User userOfJwt(String token) {
            Long id = token == null ? null : jwts.get(token);
            return id == null ? null : s.user(id);
        }

        Map<String, Object> userInfo(StubServer.User me, StubServer.User u) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", u.id);
            m.put("name", u.name);
            m.put("gender", u.gender);
            m.put("mute", muted(me.id, "USER", u.id));
            return m;
        }

        boolean muted(long userId, String push, long id) {
            Set<String> set = mutes.get(userId);
            return set != null && set.contains(push + ":" + id);
        }

        Object mute(StubServer.User me, String push, long id, boolean on) {
            if ("GROUP".equals(push)) {
                Group g = groups.get(id);
                if (g == null || !g.members.contains(me.id)) return StubServer.Reply.status(404, "{}");
            } else if (s.user(id) == null) {
                return StubServer.Reply.status(404, "{}");
            }
            Set<String> set = mutes.computeIfAbsent(me.id, k -> ConcurrentHashMap.newKeySet());
            if (on) set.add(push + ":" + id); else set.remove(push + ":" + id);
            return StubServer.result(-1);
        }

        Object top(StubServer.User me, long id, boolean on) {
            Set<Long> set = tops.computeIfAbsent(me.id, k -> ConcurrentHashMap.newKeySet());
            if (on) set.add(id); else set.remove(id);
            return StubServer.result(-1);
        }

        /** Whether the user pinned the chat with this id (group or user). */
        public boolean isTop(StubServer.User user, long id) {
            Set<Long> set = tops.get(user.id);
            return set != null && set.contains(id);
        }

        /** Whether the user muted this group or user (push "GROUP" or "USER"). */
        public boolean isMuted(StubServer.User user, String push, long id) {
            return muted(user.id, push, id);
        }

        public Group group(long id) {
            return groups.get(id);
        }

        public List<Group> groups() {
            return new ArrayList<>(groups.values());
        }

        Map<String, Object> groupInfo(StubServer.User me, Group g) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", g.id);
            m.put("name", g.name);
            m.put("mute", muted(me.id, "GROUP", g.id));
            m.put("founderId", g.founderId);
            return m;
        }

        List<Object> groupsOf(StubServer.User me) {
            List<Object> list = new ArrayList<>();
            List<Group> all = groups();
            all.sort((a, b) -> Long.compare(a.id, b.id));
            for (Group g : all) {
                if (g.members.contains(me.id)) list.add(groupInfo(me, g));
            }
            return list;
        }

        Group createGroup(String name, long founderId, Set<Long> members) {
            Group g = new Group(s.nextId(), name, founderId);
            g.members.addAll(members);
            groups.put(g.id, g);
            for (long id : members) send(id, "CREATE_GROUP", g.id);
            return g;
        }

        /** Makes a group (founder first among the members), as the app's create call does. */
        public long createGroup(String name, StubServer.User founder, StubServer.User... others) {
            Set<Long> members = new LinkedHashSet<>();
            members.add(founder.id);
            for (StubServer.User u : others) members.add(u.id);
            return createGroup(name, founder.id, members).id;
        }

        /** Ids of the users with an open IM connection. */
        public Set<Long> online() {
            return new LinkedHashSet<>(sockets.values());
        }

        public boolean awaitOnline(StubServer.User user, long millis) throws InterruptedException {
            long until = System.currentTimeMillis() + millis;
            while (System.currentTimeMillis() < until) {
                if (sockets.containsValue(user.id)) return true;
                Thread.sleep(20);
            }
            return false;
        }

        public List<Message> messages() {
            return new ArrayList<>(messages);
        }

        Message message(String id) {
            if (id == null) return null;
            for (Message m : messages) {
                if (id.equals(m.id)) return m;
            }
            return null;
        }

        /** The first stored message that matches, waiting up to millis for it. */
        public Message awaitMessage(Predicate<Message> test, long millis) throws InterruptedException {
            long until = System.currentTimeMillis() + millis;
            while (true) {
                for (Message m : messages) {
                    if (test.test(m)) return m;
                }
                if (System.currentTimeMillis() >= until) return null;
                Thread.sleep(20);
            }
        }

        /** Conversation partners of a message, other than its sender. */
        private Set<Long> recipients(Message m) {
            Set<Long> set = new LinkedHashSet<>();
            if ("GROUP".equals(m.push)) {
                Group g = groups.get(m.to);
                if (g != null) set.addAll(g.members);
            } else {
                set.add(m.to);
            }
            set.remove(m.from);
            return set;
        }

        /** Stores a message from a user and delivers it; null when the user may not write there. */
        Message post(long from, String push, long to, JsonObject data) {
            if ("GROUP".equals(push)) {
                Group g = groups.get(to);
                if (g == null || !g.members.contains(from)) return null;
            } else if (!"USER".equals(push) || s.user(to) == null) {
                return null;
            }
            Message m = new Message();
            m.id = UUID.randomUUID().toString();
            m.push = push;
            m.from = from;
            m.to = to;
            m.timestamp = System.currentTimeMillis();
            m.data = data;
            messages.add(m);
            for (long id : recipients(m)) send(id, "CHAT", m);
            return m;
        }

        /** Users set to answer do so, after the sender has its ACK. */
        private void answer(Message m) {
            long from = m.from;
            String push = m.push;
            long to = m.to;
            for (long id : recipients(m)) {
                String reply = autoReplies.get(id);
                // answers come only to people, not to another answering user
                if (reply != null && "text".equals(m.type()) && !autoReplies.containsKey(from)) {
                    say(s.user(id), "GROUP".equals(push) ? to : from, "GROUP".equals(push), reply);
                }
            }
        }

        /** The user writes a text to another user. */
        public Message say(StubServer.User from, long toUser, String text) {
            return say(from, toUser, false, text);
        }

        /** The user writes a text to a group. */
        public Message sayInGroup(StubServer.User from, long groupId, String text) {
            return say(from, groupId, true, text);
        }

        private Message say(StubServer.User from, long to, boolean group, String text) {
            JsonObject data = new JsonObject();
            data.addProperty("type", "text");
            data.addProperty("uuid", "uuid-" + UUID.randomUUID());
            data.addProperty("fileId", 0);
            data.addProperty("value", text);
            return post(from.id, group ? "GROUP" : "USER", to, data);
        }

        /**
         * The user writes a file (or, with image true, an image) to a user or group: the bytes are
         * stored as a chat file and the message carries its id, as the app's upload does.
         */
        public Message sendFile(StubServer.User from, long to, boolean group, String name, byte[] bytes, boolean image) throws java.io.IOException {
            long id = s.nextId();
            Files.write(new File(s.dir("im"), String.valueOf(id)).toPath(), bytes);
            files.put(id, name);
            JsonObject data = new JsonObject();
            data.addProperty("type", image ? "img" : "file");
            data.addProperty("uuid", "uuid-" + UUID.randomUUID());
            data.addProperty("fileId", id);
            data.addProperty("value", name);
            JsonObject info = new JsonObject();
            int dot = name.lastIndexOf('.');
            info.addProperty("ext", dot < 0 ? "" : name.substring(dot + 1));
            info.addProperty("size", bytes.length);
            if (image) info.addProperty("name", name);
            data.add("data", info);
            return post(from.id, group ? "GROUP" : "USER", to, data);
        }

        /**
         * The user cites a document of the cloud (a file or folder) to a user or group: a link
         * message with its "fileId|serverId", as the app's Document picker sends it.
         */
        public Message cite(StubServer.User from, long to, boolean group, DocsCalls.Item item) {
            Map<String, Object> doc = DocsCalls.info(s, from, item);
            JsonObject data = new JsonObject();
            data.addProperty("type", "link");
            data.addProperty("uuid", "uuid-" + UUID.randomUUID());
            data.addProperty("fileId", 0);
            data.addProperty("value", item.name);
            JsonObject link = new JsonObject();
            link.addProperty("id", doc.get("fId") + "|" + s.serverId);
            link.addProperty("ext", (String) doc.get("extName"));
            link.addProperty("extend", (String) doc.get("version"));
            link.addProperty("name", item.name);
            link.addProperty("type", String.valueOf(doc.get("fType")));
            link.addProperty("isFolder", item.folder);
            link.addProperty("canViewer", false);
            link.addProperty("timeStamp", (Long) doc.get("lastOperatorDate"));
            link.addProperty("parentFolderId", (Long) doc.get("parentFolderId"));
            data.add("data", link);
            return post(from.id, group ? "GROUP" : "USER", to, data);
        }

        /**
         * Puts the user online as another device would: a WebSocket client of its own on the IM
         * socket, kept until {@link #offline}. Returns whether it connected.
         */
        public boolean online(StubServer.User user) throws Exception {
            org.java_websocket.client.WebSocketClient client = new org.java_websocket.client.WebSocketClient(
                    new java.net.URI("ws://" + s.host() + ":" + port() + "/im?access_token=" + jwt(user))) {
                @Override
                public void onOpen(org.java_websocket.handshake.ServerHandshake handshake) {
                }

                @Override
                public void onMessage(String message) {
                }

                @Override
                public void onClose(int code, String reason, boolean remote) {
                }

                @Override
                public void onError(Exception ex) {
                }
            };
            clients.put(user.id, client);
            return client.connectBlocking() && awaitOnline(user, 5000);
        }

        /** Closes the connection {@link #online} opened. */
        public void offline(StubServer.User user) {
            org.java_websocket.client.WebSocketClient client = clients.remove(user.id);
            if (client != null) client.close();
        }

        private final Map<Long, org.java_websocket.client.WebSocketClient> clients = new ConcurrentHashMap<>();

        /** From now on the user answers every text sent to him (or his groups) with this text. */
        public void autoReply(StubServer.User user, String text) {
            autoReplies.put(user.id, text);
        }

        /** Recalls a message, as its sender does: the other members get RECALL. */
        public void recall(Message m) {
            m.recall = true;
            for (long id : recipients(m)) send(id, "RECALL", m.id);
        }

        /** The user has read the message (what ACK_READ records). */
        public void read(StubServer.User user, String messageId) {
            Message m = message(messageId);
            if (m != null && m.from != user.id) m.readBy.putIfAbsent(user.id, System.currentTimeMillis());
        }

        List<Message> page(Predicate<Message> test, String direction, int size, String anchor, String type) {
            List<Message> all = new ArrayList<>();
            for (Message m : messages) {
                if (test.test(m) && (type == null || type.equalsIgnoreCase(m.type()))) all.add(m);
            }
            int at = -1;
            if (anchor != null && !anchor.isEmpty()) {
                for (int i = 0; i < all.size(); i++) {
                    if (anchor.equals(all.get(i).id)) at = i;
                }
            }
            size = Math.max(1, size);
            if ("after".equalsIgnoreCase(direction)) {
                int from = at + 1;
                return new ArrayList<>(all.subList(from, Math.min(all.size(), from + size)));
            }
            int end = at >= 0 ? at : all.size();
            return new ArrayList<>(all.subList(Math.max(0, end - size), end));
        }

        /** The user's conversations: the last message of each, pinned flag, removed ones left out. */
        List<Object> latest(StubServer.User me) {
            Map<String, Message> last = new LinkedHashMap<>();
            for (Message m : messages) {
                String key;
                long id;
                if ("GROUP".equals(m.push)) {
                    Group g = groups.get(m.to);
                    if (g == null || !g.members.contains(me.id)) continue;
                    id = m.to;
                    key = "GROUP:" + id;
                } else {
                    if (m.from != me.id && m.to != me.id) continue;
                    id = m.from == me.id ? m.to : m.from;
                    key = "USER:" + id;
                }
                Map<Long, Long> gone = removed.get(me.id);
                Long at = gone == null ? null : gone.get(id);
                if (at != null && m.timestamp <= at) continue;
                last.put(key, m);
            }
            List<Object> list = new ArrayList<>();
            for (Map.Entry<String, Message> e : last.entrySet()) {
                Message m = e.getValue();
                long id = Long.parseLong(e.getKey().substring(e.getKey().indexOf(':') + 1));
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("push", m.push);
                row.put("id", id);
                row.put("top", isTop(me, id));
                row.put("message", m);
                list.add(row);
            }
            return list;
        }

        private long department(String name) {
            return departments.computeIfAbsent(name, k -> s.nextId());
        }

        private Map<String, Object> node(long id, String name, int type) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", id);
            m.put("name", name);
            m.put("type", type);
            return m;
        }

        private Map<String, Object> userNode(StubServer.User u) {
            return node(u.id, u.name, u.gender == 1 ? 3 : 2);
        }

        /**
         * The organization tree: (0,0) the organization itself (type 1), (1,org) its departments
         * (type 4, the users' groups) and users in none, (4,dept) the users of a department. Users
         * are type 3 (male) or 2 (female).
         */
        List<Object> organization(int type, long id) {
            List<Object> list = new ArrayList<>();
            if (type == 0) {
                list.add(node(orgId, s.serverName, 1));
                return list;
            }
            if (type == 1 && id == orgId) {
                Set<String> names = new LinkedHashSet<>();
                for (StubServer.User u : s.users()) names.addAll(u.groups);
                for (String n : names) list.add(node(department(n), n, 4));
                for (StubServer.User u : s.users()) {
                    if (u.groups.isEmpty()) list.add(userNode(u));
                }
                return list;
            }
            if (type == 4) {
                for (StubServer.User u : s.users()) {
                    for (String n : u.groups) {
                        if (department(n) == id) {
                            list.add(userNode(u));
                            break;
                        }
                    }
                }
            }
            return list;
        }

        /** Users whose name or account holds the text, under their department and organization. */
        List<Object> search(String text) {
            String key = text.trim().toLowerCase(Locale.ROOT);
            List<Object> list = new ArrayList<>();
            if (key.isEmpty()) return list;
            Map<String, List<Object>> byDept = new LinkedHashMap<>();
            List<Object> loose = new ArrayList<>();
            for (StubServer.User u : s.users()) {
                boolean hit = u.name.toLowerCase(Locale.ROOT).contains(key)
                        || u.account.toLowerCase(Locale.ROOT).contains(key);
                if (!hit) continue;
                if (u.groups.isEmpty()) {
                    loose.add(userNode(u));
                } else {
                    byDept.computeIfAbsent(u.groups.get(0), k -> new ArrayList<>()).add(userNode(u));
                }
            }
            if (byDept.isEmpty() && loose.isEmpty()) return list;
            List<Object> children = new ArrayList<>();
            for (Map.Entry<String, List<Object>> e : byDept.entrySet()) {
                Map<String, Object> dept = node(department(e.getKey()), e.getKey(), 4);
                dept.put("children", e.getValue());
                children.add(dept);
            }
            children.addAll(loose);
            Map<String, Object> org = node(orgId, s.serverName, 1);
            org.put("children", children);
            list.add(org);
            return list;
        }

        final List<Contact> contacts = new CopyOnWriteArrayList<>();

        /** Gives the owner a contact group with these members; returns its id. */
        public long addContacts(StubServer.User owner, String name, StubServer.User... members) {
            Contact c = new Contact(s.nextId(), owner.id, name);
            for (StubServer.User u : members) c.members.add(u.id);
            contacts.add(c);
            return c.id;
        }

        private final Map<String, Long> roleIds = new ConcurrentHashMap<>();

        long role(String name) {
            return roleIds.computeIfAbsent(name, k -> (long) (roleIds.size() + 1));
        }

        /** The users' roles (model.biz.RoleBizInfo). */
        List<Object> roles() {
            List<Object> list = new ArrayList<>();
            Set<String> names = new LinkedHashSet<>();
            for (StubServer.User u : s.users()) names.addAll(u.roles);
            int index = 0;
            for (String n : names) {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("roleId", role(n));
                m.put("roleIndex", index++);
                m.put("roleName", n);
                list.add(m);
            }
            return list;
        }

        /** One node as model.UserTreeResult.Item; item types as in the IM tree. */
        Map<String, Object> treeItem(long id, String name, int type, String parentId) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("parentIdStr", parentId);
            m.put("itemId", id);
            m.put("itemIdStr", String.valueOf(id));
            m.put("itemName", name);
            m.put("itemType", type);
            m.put("spareType", 0);
            m.put("accountNum", type == 1 || type == 4 ? organization(type, id).size() : 0);
            m.put("serverSourceId", id);
            m.put("serverId", 0);
            return m;
        }

        List<Object> treeItems(int type, long id, String parentId) {
            List<Object> list = new ArrayList<>();
            for (Object o : organization(type, id)) {
                @SuppressWarnings("unchecked") Map<String, Object> n = (Map<String, Object>) o;
                list.add(treeItem((Long) n.get("id"), (String) n.get("name"), (Integer) n.get("type"), parentId));
            }
            return list;
        }

        /** One search hit or ancestor as model.ColleagueSearchResult.Item. */
        private Map<String, Object> hit(long id, String name, int type, String account) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("itemId", String.valueOf(id));
            m.put("itemName", name);
            m.put("itemType", type);
            m.put("sourceType", type);
            m.put("sourceId", id);
            m.put("serverId", 0);
            m.put("serverSourceId", id);
            m.put("account", account);
            m.put("accountType", 0);
            m.put("job", "");
            return m;
        }

        /** Users matching the key, each with its ancestors nearest first (model.ColleagueSearchResult). */
        List<Object> treeSearch(String key) {
            List<Object> list = new ArrayList<>();
            String k = key == null ? "" : key.trim().toLowerCase(Locale.ROOT);
            if (k.isEmpty()) return list;
            for (StubServer.User u : s.users()) {
                if (!u.name.toLowerCase(Locale.ROOT).contains(k) && !u.account.toLowerCase(Locale.ROOT).contains(k)) continue;
                List<Object> parents = new ArrayList<>();
                if (!u.groups.isEmpty()) {
                    parents.add(hit(department(u.groups.get(0)), u.groups.get(0), 4, ""));
                }
                parents.add(hit(orgId, s.serverName, 1, ""));
                Map<String, Object> m = hit(u.id, u.name, u.gender == 1 ? 3 : 2, u.account);
                m.put("parentList", parents);
                list.add(m);
            }
            return list;
        }

        /** Sends a frame {"cmd":cmd,"data":data} to every open connection of the user. */
        void send(long userId, String cmd, Object data) {
            Map<String, Object> frame = new LinkedHashMap<>();
            frame.put("cmd", cmd);
            frame.put("data", data);
            String text = StubServer.GSON.toJson(frame);
            for (Map.Entry<WebSocket, Long> e : sockets.entrySet()) {
                if (e.getValue() == userId && e.getKey().isOpen()) {
                    try {
                        e.getKey().send(text);
                    } catch (RuntimeException ignored) {
                        // closing meanwhile
                    }
                }
            }
        }

        void onFrame(WebSocket conn, String text) {
            Long userId = sockets.get(conn);
            if (userId == null) return;
            JsonObject frame;
            try {
                JsonElement e = JsonParser.parseString(text);
                if (!e.isJsonObject()) return;
                frame = e.getAsJsonObject();
            } catch (RuntimeException e) {
                return;
            }
            String cmd = frame.has("cmd") ? frame.get("cmd").getAsString() : "";
            JsonElement data = frame.get("data");
            if ("CHAT".equals(cmd) && data != null && data.isJsonObject()) {
                JsonObject chat = data.getAsJsonObject();
                String push = chat.has("push") ? chat.get("push").getAsString() : "";
                long to = chat.has("to") ? chat.get("to").getAsLong() : 0;
                JsonObject body = chat.has("data") && chat.get("data").isJsonObject() ? chat.getAsJsonObject("data") : null;
                if (body == null || !body.has("type")) return;
                if (body.has("value") && body.get("value").isJsonPrimitive()
                        && body.get("value").getAsString().trim().isEmpty()) return;
                Message m = post(userId, push, to, body);
                if (m != null) {
                    send(userId, "ACK", m);
                    answer(m);
                }
            } else if ("ACK_READ".equals(cmd) && data != null && data.isJsonPrimitive()) {
                StubServer.User u = s.user(userId);
                if (u != null) read(u, data.getAsString());
            }
            // HEARTBEAT needs no answer
        }

        private final class Socket extends WebSocketServer {
            Socket(InetSocketAddress address) {
                super(address);
            }

            @Override
            public void onOpen(WebSocket conn, ClientHandshake handshake) {
                String resource = handshake.getResourceDescriptor();
                String token = null;
                int q = resource == null ? -1 : resource.indexOf('?');
                if (q >= 0) {
                    for (String pair : resource.substring(q + 1).split("&")) {
                        if (pair.startsWith("access_token=")) {
                            token = URLDecoder.decode(pair.substring(13), StandardCharsets.UTF_8);
                        }
                    }
                }
                StubServer.User user = userOfJwt(token);
                if (user == null) {
                    conn.close(4001);
                    return;
                }
                sockets.put(conn, user.id);
            }

            @Override
            public void onClose(WebSocket conn, int code, String reason, boolean remote) {
                sockets.remove(conn);
            }

            @Override
            public void onMessage(WebSocket conn, String message) {
                onFrame(conn, message);
            }

            @Override
            public void onMessage(WebSocket conn, java.nio.ByteBuffer bytes) {
                byte[] data = new byte[bytes.remaining()];
                bytes.get(data);
                onFrame(conn, new String(data, StandardCharsets.UTF_8));
            }

            @Override
            public void onError(WebSocket conn, Exception ex) {
                if (conn != null) sockets.remove(conn);
            }
        }
    }
}
