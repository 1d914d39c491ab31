package stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The oldest generation's REST calls (api.WebService, "/services/rest/...") that its jobs make:
 * the server search by code on the control URL, a trial account, the cookie sign-in, the language
 * setting, a folder's items and its own fields, the recycle bin (list, restore, delete for good, empty) and the talk
 * look-up the talk reminders need. Replies are the XML api.ParserUtils reads (a root whose children are the fields,
 * or a root of item elements), or a bare number for the operate calls (the server list and the
 * trial account are JSON). The session is a cookie holding a token of the shared sign-in, so these
 * calls work on the same users, documents (DocsCalls) and sessions as the newest ones; a call
 * without a valid cookie gets the "<script>" page the app takes for an expired session.
 */
public final class OldestCalls {
    static final String COOKIE = "JSESSIONID";
    static final String EXPIRED = "<script>top.location='login';</script>";
    /** A trial account's end (epoch milliseconds), kept with the user. */
    static final String END_TIME = "oldest.endTime";

    /** A talk (workshop or one-to-one) of the oldest generation's messages. */
    static final class Talk {
        final long talkId;
        final long ownerId;
        volatile String name;
        final List<Long> participants = new CopyOnWriteArrayList<>();

        Talk(long talkId, long ownerId, String name) {
            this.talkId = talkId;
            this.ownerId = ownerId;
            this.name = name;
        }
    }

    static final class State {
        final Map<Long, Talk> talks = new ConcurrentHashMap<>();
        final Map<Long, String> languages = new ConcurrentHashMap<>();
    }

    static State state(StubServer s) {
        return s.state("oldest", State::new);
    }

    /** Test helper: a talk made by owner with the given members (the owner included); its id. */
    public static long addTalk(StubServer s, StubServer.User owner, String name, StubServer.User... members) {
        return talk(s, owner, name, members).talkId;
    }

    /** Test helper: from posts text in the talk; the server pushes it to the other members. Its message id. */
    public static long post(StubServer s, long talkId, StubServer.User from, String text) {
        long msgId = s.nextId();
        for (long member : state(s).talks.get(talkId).participants) {
            if (member != from.id) PushCalls.of(s).talkMessage(s.user(member), msgId, talkId, from, text);
        }
        return msgId;
    }

    /**
     * Test helper: a file (or folder) in the user's own space, deleted as the newest client's
     * batch delete does, so it waits in the user's recycle bin; its id.
     */
    public static long addDeleted(StubServer s, StubServer.User user, String name, boolean folder) throws java.io.IOException {
        DocsCalls.Item root = DocsCalls.mineRoot(s, user);
        DocsCalls.Item item = folder ? DocsCalls.addFolder(s, user, root.id, name)
                : DocsCalls.addFile(s, user, root.id, name, name.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        item.deleted = true;
        DocsCalls.touch(item, user, "delete");
        return item.id;
    }

    /** Test helper: a file in the user's own space (not deleted); its id. */
    public static long addFile(StubServer s, StubServer.User user, String name) throws java.io.IOException {
        DocsCalls.Item root = DocsCalls.mineRoot(s, user);
        return DocsCalls.addFile(s, user, root.id, name, name.getBytes(java.nio.charset.StandardCharsets.UTF_8)).id;
    }

    /** Test helper: the end of a trial account made by createTrailUser.action (epoch milliseconds). */
    public static long endTime(StubServer.User u) {
        return (Long) u.extra.get(END_TIME);
    }

    /** Test helper: the user becomes a trial account that ends at endTime (epoch milliseconds). */
    public static void setEndTime(StubServer.User u, long endTime) {
        u.extra.put(END_TIME, endTime);
    }

    /** Test helper: whether the item is in the documents and not deleted. */
    public static boolean isLive(StubServer s, long id) {
        DocsCalls.Item i = DocsCalls.state(s).items.get(id);
        return i != null && !i.deleted;
    }

    /** Test helper: whether the item is gone from the documents for good. */
    public static boolean isGone(StubServer s, long id) {
        return !DocsCalls.state(s).items.containsKey(id);
    }

    static Talk talk(StubServer s, StubServer.User owner, String name, StubServer.User... members) {
        Talk t = new Talk(s.nextId(), owner.id, name);
        t.participants.add(owner.id);
        for (StubServer.User m : members) {
            if (!t.participants.contains(m.id)) t.participants.add(m.id);
        }
        state(s).talks.put(t.talkId, t);
        return t;
    }

    /** The signed-in user of the request's session cookie, or null. */
    static StubServer.User user(StubServer.Request r) {
        String cookies = r.header("Cookie");
        if (cookies == null) return null;
        for (String c : cookies.split(";")) {
            String[] kv = c.trim().split("=", 2);
            if (kv.length == 2 && kv[0].equals(COOKIE)) {
                StubServer.Session session = r.server.session(kv[1]);
                return session == null ? null : session.user;
            }
        }
        return null;
    }

    static String esc(Object v) {
        return String.valueOf(v).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** One element with a child per field. */
    static String element(String tag, Map<String, Object> fields) {
        StringBuilder sb = new StringBuilder("<").append(tag).append('>');
        for (Map.Entry<String, Object> e : fields.entrySet()) {
            if (e.getValue() == null) continue;
            sb.append('<').append(e.getKey()).append('>').append(esc(e.getValue())).append("</").append(e.getKey()).append('>');
        }
        return sb.append("</").append(tag).append('>').toString();
    }

    static StubServer.Reply xml(String body) {
        return StubServer.Reply.bytes(("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + body).getBytes(java.nio.charset.StandardCharsets.UTF_8),
                "text/xml; charset=UTF-8");
    }

    static Map<String, Object> account(StubServer.User u, int accountId) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("accountID", accountId);
        if (u != null && accountId > 0) {
            m.put("account", u.account);
            m.put("name", u.name);
            m.put("mail", u.mail);
            m.put("mobile", u.mobile);
            m.put("rights", u.rights);
            m.put("gender", u.gender);
            m.put("secretLevel", u.secretLevel);
            m.put("limitFileSize", u.limitFileSize);
            m.put("limitPersonalSpace", u.limitPersonalSpace);
        }
        return m;
    }

    /** A deleted item still waiting in a bin the user can reach: deleted, its parent not deleted. */
    static boolean inBin(StubServer s, StubServer.User me, DocsCalls.Item i) {
        if (!i.deleted || !DocsCalls.reachable(s, me, i)) return false;
        DocsCalls.Item parent = DocsCalls.state(s).items.get(i.parentId);
        return parent == null || !parent.deleted;
    }

    /** An item in model.biz.BaseBizExInfo's fields, as the oldest lists read them. */
    static Map<String, Object> row(StubServer s, DocsCalls.Item i) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("fid", i.id);
        m.put("fType", i.folder ? 2 : 1);
        m.put("fName", i.name);
        m.put("parentFolderId", i.parentId);
        DocsCalls.Item parent = DocsCalls.state(s).items.get(i.parentId);
        m.put("pathString", parent == null ? "" : DocsCalls.path(s, parent));
        m.put("ownerId", i.ownerId);
        DocsCalls.Version v = i.last();
        if (v != null) {
            m.put("version", v.version);
            m.put("fileSize", v.size);
        }
        m.put("lastOperatorId", i.lastOperatorId);
        m.put("lastOperatorName", i.lastOperatorName);
        m.put("lastOperateTime", DocsCalls.date(i.modified));
        m.put("rights", i.rights);
        return m;
    }

    /** The ids from the item's space root (-2 or -1) down to its parent, joined with "/" as its pathString's names. */
    static String idPath(StubServer s, DocsCalls.Item i) {
        DocsCalls.Item parent = DocsCalls.state(s).items.get(i.parentId);
        return parent == null ? "" : DocsCalls.path(s, parent, at -> String.valueOf(at.parentId == 0 ? DocsCalls.space(s, at) : at.id));
    }

    static Map<String, Object> recycleRow(StubServer s, DocsCalls.Item i) {
        Map<String, Object> m = row(s, i);
        m.put("rights", 1);
        m.put("delOperatorId", i.lastOperatorId);
        m.put("delOperatorName", i.lastOperatorName);
        m.put("delTime", DocsCalls.date(i.modified));
        return m;
    }

    /** The bin item id of the given kind the user may change, or null. */
    static DocsCalls.Item binItem(StubServer.Request r, StubServer.User me, String var, boolean folder) {
        DocsCalls.Item i = DocsCalls.state(r.server).items.get(r.longParam(var, 0));
        return i != null && i.folder == folder && inBin(r.server, me, i) ? i : null;
    }

    /** Removes the item and, for a folder, everything under it. */
    static void purge(StubServer s, DocsCalls.Item item) {
        Map<Long, DocsCalls.Item> items = DocsCalls.state(s).items;
        items.remove(item.id);
        if (item.folder) {
            for (DocsCalls.Item c : new ArrayList<>(items.values())) {
                if (c.parentId == item.id) purge(s, c);
            }
        }
    }

    static Object restore(StubServer.Request r, boolean folder) {
        StubServer.User me = user(r);
        if (me == null) return EXPIRED;
        DocsCalls.Item i = binItem(r, me, folder ? "folderId" : "fileId", folder);
        if (i == null) return "-3";
        DocsCalls.Item parent = DocsCalls.state(r.server).items.get(i.parentId);
        if (parent != null && DocsCalls.checkName(r.server, parent, i.name, i.id) == -5) return "-5";
        i.deleted = false;
        DocsCalls.touch(i, me, "restore");
        return "-1";
    }

    static Object completeDelete(StubServer.Request r, boolean folder) {
        StubServer.User me = user(r);
        if (me == null) return EXPIRED;
        DocsCalls.Item i = binItem(r, me, folder ? "folderId" : "fileId", folder);
        if (i == null) return "-3";
        purge(r.server, i);
        return "-1";
    }

    static Map<String, Object> talkFields(StubServer s, Talk t) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("talkId", t.talkId);
        m.put("ownerId", t.ownerId);
        m.put("talkName", t.name);
        return m;
    }

    /** A server list entry (StubServer.serverInfo's form) as the oldest generation's ServerInfo fields. */
    static Map<String, Object> oldestServer(Map<String, Object> server) {
        String[] local = String.valueOf(server.get("localString")).split("\\|");
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("serverId", server.get("serverId"));
        m.put("serverName", server.get("serverName"));
        m.put("serverCode", server.get("serverCode"));
        m.put("webPort", Integer.parseInt(local[1]));
        m.put("pushPort", Integer.parseInt(local[3]));
        m.put("filePort", Integer.parseInt(local[2]));
        m.put("hostname", String.valueOf(server.get("hostnameString")).split("\\|")[0]);
        m.put("localIp", local[0]);
        m.put("remoteIp", String.valueOf(server.get("remoteString")).split("\\|")[0]);
        m.put("webContext", server.get("webContext"));
        m.put("pushPortWs", Integer.parseInt(local[3]));
        m.put("filePortWs", Integer.parseInt(local[2]));
        return m;
    }

    static void register(StubServer s) {
        // ---- the server search by code (the control URL); no logo pack and no app name of its own
        s.open("GET", "server/serverList.action", r -> {
            List<Object> list = new ArrayList<>();
            for (Map<String, Object> server : s.servers()) {
                if (r.param("code", "").equals(server.get("serverCode"))) list.add(oldestServer(server));
            }
            return list;
        });
        s.open("GET", "server/logo.action", r -> null);

        // ---- a trial account made at once (the sign-in screen's trial button), for AccountCalls' trial days
        s.open("GET", "createTrailUser.action", r -> {
            String account = "trial1";
            for (int i = 2; s.user(account) != null; i++) account = "trial" + i;
            String password = Long.toString(new java.security.SecureRandom().nextLong() >>> 1, 36);
            StubServer.User u = s.addUser(account, password, account);
            long end = (System.currentTimeMillis() / 1000 + AccountCalls.state(s).trialDays * 86400L) * 1000;
            u.extra.put(END_TIME, end);
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("account", u.account);
            m.put("password", u.password);
            m.put("endTime", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date(endTime(u))));
            return m;
        });

        s.open("POST", "services/rest/login/loginForAndroid2", r -> {
            StubServer.User u = s.user(r.param("userName", ""));
            int code;
            if (u == null) code = -2;
            else if (u.locked || u.disabled) code = -7;
            else if (!u.password.equals(r.param("password", ""))) code = -2;
            else if (u.extra.containsKey(END_TIME) && endTime(u) < System.currentTimeMillis()) code = -4;
            else code = (int) u.id;
            StubServer.Reply reply = xml(element("accountInfo", account(u, code)));
            if (code > 0) {
                StubServer.Session session = s.signIn(u, r.param("deviceSerialNumber", ""));
                reply.header("Set-Cookie", COOKIE + "=" + session.accessToken + "; Path=/");
            }
            return reply;
        });
        s.open("GET", "services/rest/user/setLanguage/{language}", r -> {
            StubServer.User me = user(r);
            if (me == null) return EXPIRED;
            state(s).languages.put(me.id, r.param("language", ""));
            return "-1";
        });

        // ---- a folder's items (ui.main.cloudoc: -2 the user's own space, -1 the company's), on the documents part's tree
        s.open("GET", "services/rest/query/getSubItemList/{folderId}", r -> {
            StubServer.User me = user(r);
            if (me == null) return EXPIRED;
            DocsCalls.Item folder = DocsCalls.folder(s, me, r.longParam("folderId", 0));
            if (folder == null) return "-3";
            if (!DocsCalls.reachable(s, me, folder)) return "-4";
            StringBuilder sb = new StringBuilder("<list>");
            for (DocsCalls.Item i : DocsCalls.children(s, folder)) sb.append(element("baseBizExInfo", row(s, i)));
            return xml(sb.append("</list>").toString());
        });

        // ---- a folder's own fields (ui.main.cloudoc's path bar: the ids and names above it, then its own)
        s.open("GET", "services/rest/query/getFolderInfo2/{folderId}", r -> {
            StubServer.User me = user(r);
            if (me == null) return EXPIRED;
            DocsCalls.Item folder = DocsCalls.folder(s, me, r.longParam("folderId", 0));
            if (folder == null) return "-3";
            if (!DocsCalls.reachable(s, me, folder)) return "-4";
            Map<String, Object> m = row(s, folder);
            m.put("path", idPath(s, folder));
            return xml(element("baseBizExInfo", m));
        });

        // ---- recycle bin, on the documents part's items
        s.open("GET", "services/rest/query/getRecycleList", r -> {
            StubServer.User me = user(r);
            if (me == null) return EXPIRED;
            StringBuilder sb = new StringBuilder("<list>");
            List<DocsCalls.Item> bin = new ArrayList<>();
            for (DocsCalls.Item i : DocsCalls.state(s).items.values()) {
                if (inBin(s, me, i)) bin.add(i);
            }
            bin.sort((a, b) -> Long.compare(b.modified, a.modified));
            for (DocsCalls.Item i : bin) sb.append(element("recycleBizInfo", recycleRow(s, i)));
            return xml(sb.append("</list>").toString());
        });
        s.open("GET", "services/rest/operate/restoreFile2/{fileId}", r -> restore(r, false));
        s.open("GET", "services/rest/operate/restoreFolder2/{folderId}", r -> restore(r, true));
        s.open("GET", "services/rest/operate/completeDeleteFile2/{fileId}", r -> completeDelete(r, false));
        s.open("GET", "services/rest/operate/completeDeleteFolder2/{folderId}", r -> completeDelete(r, true));
        s.open("GET", "services/rest/operate/cleanRecycle2", r -> {
            StubServer.User me = user(r);
            if (me == null) return EXPIRED;
            for (DocsCalls.Item i : new ArrayList<>(DocsCalls.state(s).items.values())) {
                if (inBin(s, me, i)) purge(s, i);
            }
            return "-1";
        });

        // ---- talks the reminders look up
        s.open("GET", "services/rest/talk/getTalkByTalkId/{talkId}", r -> {
            StubServer.User me = user(r);
            if (me == null) return EXPIRED;
            Talk t = state(s).talks.get(r.longParam("talkId", 0));
            if (t == null || !t.participants.contains(me.id)) return xml("<talkBizInfo><talkId>0</talkId></talkBizInfo>");
            return xml(element("talkBizInfo", talkFields(s, t)));
        });
    }
}
