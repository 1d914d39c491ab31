/*
 * Stands for: the document-cloud server's collaboration calls (access requests and granted rights,
 * read-reminders, workflow processes, the works hub's lists of signing and exchange), working for
 * real on the stub server's users and documents (DocsCalls' items).
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Works calls. Access requests: a user asks auditors for rights on a file or folder; an auditor
 * approves (the rights are granted on the item) or rejects it, once: a request already handled
 * answers -67. Read-reminders: a sender reminds users of a document; each recipient reads it (opens
 * its detail) and confirms it once. Processes: made from a template, started with the handlers of the next node, then each
 * node is passed, sent back or failed by its handlers; the last pass archives the process. Sent back
 * to the start node, it waits for its launcher to submit it again.
 */
public final class WorksCalls {

    private WorksCalls() {
    }

    /** An access request. State 0 waiting, 1 approved, 2 rejected. */
    public static final class Request {
        public final long id;
        final int fType;
        final long fid;
        final String fName;
        final long userId;
        final String userName;
        final List<Long> auditors;
        final int rights;
        final String userComments;
        final long createTime = System.currentTimeMillis();
        public volatile int state;
        volatile long handleUserId;
        volatile String handleUserName = "";
        volatile String handleComments = "";
        volatile long handleTime;
        volatile long deadline;

        Request(long id, int fType, long fid, String fName, StubServer.User user, List<Long> auditors, int rights, String comments) {
            this.id = id;
            this.fType = fType;
            this.fid = fid;
            this.fName = fName;
            this.userId = user.id;
            this.userName = user.name;
            this.auditors = auditors;
            this.rights = rights;
            this.userComments = comments == null ? "" : comments;
        }
    }

    /** A read-reminder of one document to its recipients. */
    public static final class Notify {
        public final long id;
        final long fileId;
        final long folderId;
        final String fName;
        final long creator;
        final String creatorName;
        final String message;
        final int notifyType;
        final long createTime = System.currentTimeMillis();
        /** recipient id -> handle time (0 while not confirmed). */
        final Map<Long, Long> recipients = new ConcurrentHashMap<>();
        /** recipient id -> when the recipient first opened the detail. */
        final Map<Long, Long> opened = new ConcurrentHashMap<>();
        final List<Map<String, Object>> messages = new CopyOnWriteArrayList<>();

        /** A recipient's handle state: 1 not opened yet (unread), 2 opened, waiting for the confirmation (read), 4 confirmed (done). */
        int handleState(long userId) {
            return recipients.getOrDefault(userId, 0L) > 0 ? 4 : opened.containsKey(userId) ? 2 : 1;
        }

        Notify(long id, long fileId, long folderId, String fName, StubServer.User creator, String message, int notifyType) {
            this.id = id;
            this.fileId = fileId;
            this.folderId = folderId;
            this.fName = fName;
            this.creator = creator.id;
            this.creatorName = creator.name;
            this.message = message == null ? "" : message;
            this.notifyType = notifyType;
        }
    }

    /** A process template: its name and the names of its handlers' nodes, in order. */
    public static final class Template {
        public final long id;
        public final String name;
        final String category;
        final List<String> nodes;

        Template(long id, String name, String category, List<String> nodes) {
            this.id = id;
            this.name = name;
            this.category = category;
            this.nodes = nodes;
        }
    }

    /** A process. State 0 not launched (no node yet), 1 running, 2 archived, 3 failed. */
    public static final class Process {
        public final long id;
        final Template template;
        final long launcherId;
        final String launcherName;
        final long fileId;
        final long startTime = System.currentTimeMillis();
        public volatile int state;
        /** Index of the current node in the template's nodes; -1 before the start. */
        public volatile int node = -1;
        /** Handlers of the current node. */
        final List<Long> players = new CopyOnWriteArrayList<>();
        /** Users who handled a node. */
        final List<Long> handled = new CopyOnWriteArrayList<>();
        final List<Map<String, Object>> signatures = new CopyOnWriteArrayList<>();
        volatile long lastTime = startTime;
        volatile long endTime;

        Process(long id, Template template, StubServer.User launcher, long fileId) {
            this.id = id;
            this.template = template;
            this.launcherId = launcher.id;
            this.launcherName = launcher.name;
            this.fileId = fileId;
        }

        long nodeId(int index) {
            return index < 0 ? 0 : id * 100 + index + 1;
        }

        /** The node index of a node id of this process, or -1. */
        int index(long nodeId) {
            int index = (int) (nodeId - id * 100 - 1);
            return nodeId > 0 && index >= 0 && index < template.nodes.size() ? index : -1;
        }
    }

    static final class State {
        final Map<Long, Request> requests = new ConcurrentHashMap<>();
        /** "itemId:userId" -> rights granted by an approved request. */
        final Map<String, Integer> grants = new ConcurrentHashMap<>();
        final Map<Long, Notify> notifies = new ConcurrentHashMap<>();
        final Map<Long, Template> templates = new ConcurrentHashMap<>();
        final Map<Long, Process> processes = new ConcurrentHashMap<>();
        final Map<Long, Signing> signings = new ConcurrentHashMap<>();
        /** item id -> the rights set on it from its rights screen, in order. */
        final Map<Long, List<Share>> shares = new ConcurrentHashMap<>();
    }

    /** Rights set on an item for a target (targetType 2 or 3 = a user, as the user picker's tree types them). */
    public static final class Share {
        final String id;
        public final long targetId;
        public final int targetType;
        public final int right;
        final int restrict;
        final long expirationTime;

        Share(String id, long targetId, int targetType, int right, int restrict, long expirationTime) {
            this.id = id;
            this.targetId = targetId;
            this.targetType = targetType;
            this.right = right;
            this.restrict = restrict;
            this.expirationTime = expirationTime;
        }
    }

    /** The rights set on the item from its rights screen. */
    public static List<Share> sharesOf(StubServer s, DocsCalls.Item item) {
        return state(s).shares.getOrDefault(item.id, new ArrayList<>());
    }

    static Map<String, Object> shareRow(StubServer s, Share h) {
        Map<String, Object> m = new LinkedHashMap<>();
        StubServer.User u = h.targetType == 2 || h.targetType == 3 ? s.user(h.targetId) : null;
        m.put("authorizationId", h.id);
        m.put("targetId", h.targetId);
        m.put("targetType", h.targetType);
        m.put("targetName", u == null ? "" : u.name);
        m.put("account", u == null ? "" : u.account);
        m.put("rightsType", 1);
        m.put("shareRight", h.right);
        m.put("restrict", h.restrict);
        m.put("expirationTime", h.expirationTime);
        return m;
    }

    /**
     * A signing activity on a file. State 1 signing, 4 done (all signers signed). The lists ask by
     * bits of the state each viewer sees: a signer 1 while still to sign, 2 once signed, 4 done.
     */
    public static final class Signing {
        public final long id;
        public final String title;
        final long fileId;
        final long launcherId;
        final boolean order;
        public final List<Long> signers;
        final List<String> mails;
        final long startTime = System.currentTimeMillis();
        public volatile int state = 1;
        /** signer id -> sign time (0 while not signed). */
        final Map<Long, Long> signed = new ConcurrentHashMap<>();
        final Map<Long, String> comments = new ConcurrentHashMap<>();
        /** the signers holding the sheet open on the signing page (signing edit). */
        public final java.util.Set<Long> editing = ConcurrentHashMap.newKeySet();

        Signing(long id, String title, long fileId, long launcherId, boolean order, List<Long> signers, List<String> mails) {
            this.id = id;
            this.title = title;
            this.fileId = fileId;
            this.launcherId = launcherId;
            this.order = order;
            this.signers = signers;
            this.mails = mails;
        }
    }

    /** The signing activities the user launched, oldest first. */
    public static List<Signing> signingsBy(StubServer s, StubServer.User user) {
        List<Signing> list = new ArrayList<>();
        for (Signing g : state(s).signings.values()) if (g.launcherId == user.id) list.add(g);
        list.sort((a, b) -> Long.compare(a.id, b.id));
        return list;
    }

    static Object signingList(StubServer.Request r, boolean launched) {
        StubServer.User me = r.user();
        JsonObject o = r.jsonObject();
        int wanted = o.has("signingState") ? o.get("signingState").getAsInt() : 0;
        List<Signing> list = new ArrayList<>();
        for (Signing g : state(r.server).signings.values()) {
            boolean mine = launched ? g.launcherId == me.id : g.signers.contains(me.id);
            if (mine && (wanted == 0 || (seenState(g, me, launched) & wanted) != 0)) list.add(g);
        }
        list.sort((a, b) -> Long.compare(b.id, a.id));
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Signing g : list) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("activityId", g.id);
            m.put("signingTitle", g.title);
            m.put("signingState", seenState(g, me, launched));
            List<Map<String, Object>> users = new ArrayList<>();
            for (long id : g.signers) {
                StubServer.User u = r.server.user(id);
                Map<String, Object> um = new LinkedHashMap<>();
                um.put("userId", id);
                um.put("username", u == null ? "" : u.name);
                um.put("gender", u == null ? 1 : u.gender);
                users.add(um);
            }
            m.put("userList", users);
            m.put("startTime", g.startTime);
            m.put("endTime", 0);
            rows.add(m);
        }
        return StubServer.ok(rows);
    }

    static int seenState(Signing g, StubServer.User me, boolean launched) {
        if (launched || g.state != 1) return g.state;
        return g.signed.getOrDefault(me.id, 0L) > 0 ? 2 : 1;
    }

    /** Whether it is the user's turn: a signer not signed yet, after all before in an ordered one. */
    static boolean currentSigner(Signing g, long userId) {
        if (g.state != 1 || !g.signers.contains(userId) || g.signed.getOrDefault(userId, 0L) > 0) return false;
        if (!g.order) return true;
        for (long id : g.signers) if (g.signed.getOrDefault(id, 0L) == 0) return id == userId;
        return false;
    }

    /** The signer signs: -1, -4 not a signer of it, -67 not the signer's turn (signed already, or done). */
    static int sign(Signing g, StubServer.User me, String comment) {
        if (!g.signers.contains(me.id)) return -4;
        synchronized (g) {
            if (!currentSigner(g, me.id)) return -67;
            g.signed.put(me.id, System.currentTimeMillis());
            g.comments.put(me.id, comment == null ? "" : comment);
            if (g.signed.size() == g.signers.size()) g.state = 4;
        }
        return -1;
    }

    static Map<String, Object> signingDetail(StubServer s, Signing g, StubServer.User me) {
        Map<String, Object> d = new LinkedHashMap<>();
        StubServer.User launcher = s.user(g.launcherId);
        d.put("activityId", g.id);
        d.put("signingTitle", g.title);
        d.put("launchUserId", g.launcherId);
        d.put("launchUserName", launcher == null ? "" : launcher.name);
        d.put("launchTime", g.startTime);
        d.put("signingState", g.state);
        d.put("currentSigner", currentSigner(g, me.id));
        d.put("order", g.order ? 1 : 0);
        List<Map<String, Object>> nodes = new ArrayList<>();
        for (long id : g.signers) {
            StubServer.User u = s.user(id);
            long time = g.signed.getOrDefault(id, 0L);
            Map<String, Object> n = new LinkedHashMap<>();
            n.put("nodeState", time > 0 ? 2 : 1);
            n.put("userId", id);
            n.put("username", u == null ? "" : u.name);
            n.put("gender", u == null ? 1 : u.gender);
            n.put("signatureTime", time);
            n.put("comment", g.comments.getOrDefault(id, ""));
            nodes.add(n);
        }
        d.put("nodeList", nodes);
        DocsCalls.Item file = item(s, g.fileId);
        Map<String, Object> f = new LinkedHashMap<>();
        f.put("fileId", g.fileId);
        f.put("filename", file == null ? "" : file.name);
        f.put("parentFolderId", file == null ? 0 : file.parentId);
        d.put("fileList", List.of(f));
        return d;
    }

    static State state(StubServer s) {
        return s.state("works", State::new);
    }

    // ------------------------------------------------------------------ test helpers

    /** An access request of the user for rights on the item, to the auditors. */
    public static Request apply(StubServer s, StubServer.User user, DocsCalls.Item item, int rights, StubServer.User... auditors) {
        List<Long> ids = new ArrayList<>();
        for (StubServer.User a : auditors) ids.add(a.id);
        Request r = new Request(s.nextId(), item.folder ? 2 : 1, item.id, item.name, user, ids, rights, "");
        state(s).requests.put(r.id, r);
        return r;
    }

    /** The rights an approved request granted the user on the item, or 0. */
    public static int grantedRights(StubServer s, StubServer.User user, DocsCalls.Item item) {
        return state(s).grants.getOrDefault(item.id + ":" + user.id, 0);
    }

    /** The user's requests, oldest first. */
    public static List<Request> requestsOf(StubServer s, StubServer.User user) {
        List<Request> list = new ArrayList<>();
        for (Request r : state(s).requests.values()) if (r.userId == user.id) list.add(r);
        list.sort((a, b) -> Long.compare(a.id, b.id));
        return list;
    }

    /** A read-reminder of the file from the sender to the recipients. */
    public static Notify remind(StubServer s, StubServer.User sender, DocsCalls.Item file, String message, StubServer.User... to) {
        Notify n = new Notify(s.nextId(), file.id, file.parentId, file.name, sender, message, 2);
        for (StubServer.User u : to) n.recipients.put(u.id, 0L);
        state(s).notifies.put(n.id, n);
        return n;
    }

    /** Whether the recipient confirmed the reminder. */
    public static boolean confirmed(StubServer s, Notify n, StubServer.User recipient) {
        return n.recipients.getOrDefault(recipient.id, 0L) > 0;
    }

    /** The read-reminders the user sent, oldest first. */
    public static List<Notify> sentBy(StubServer s, StubServer.User user) {
        List<Notify> list = new ArrayList<>();
        for (Notify n : state(s).notifies.values()) if (n.creator == user.id) list.add(n);
        list.sort((a, b) -> Long.compare(a.id, b.id));
        return list;
    }

    /** A process template with its nodes, the first being the launcher's. */
    public static Template addTemplate(StubServer s, String name, String... nodes) {
        Template t = new Template(s.nextId(), name, "General", new ArrayList<>(java.util.Arrays.asList(nodes)));
        state(s).templates.put(t.id, t);
        return t;
    }

    /** A process of the template, launched by the user, waiting at its first node for the players. */
    public static Process launch(StubServer s, StubServer.User launcher, Template t, StubServer.User... players) {
        Process p = new Process(s.nextId(), t, launcher, 0);
        p.state = 1;
        p.node = 0;
        for (StubServer.User u : players) p.players.add(u.id);
        state(s).processes.put(p.id, p);
        return p;
    }

    /** The user asks the holder of the file's edit lock to unlock it, as sendUnlockFileRequest does. */
    public static void askUnlock(StubServer s, StubServer.User user, DocsCalls.Item file) {
        DocsCalls.state(s).unlockRequests.computeIfAbsent(file.id, k -> ConcurrentHashMap.newKeySet()).add(user.id);
    }

    /** A signing activity on the file, launched by the user for the signers (in no order). */
    public static Signing launchSigning(StubServer s, StubServer.User launcher, DocsCalls.Item file, String title, StubServer.User... signers) {
        List<Long> ids = new ArrayList<>();
        for (StubServer.User u : signers) ids.add(u.id);
        Signing g = new Signing(s.nextId(), title, file.id, launcher.id, false, ids, new ArrayList<>());
        state(s).signings.put(g.id, g);
        return g;
    }

    /** The signer signs the sheet, as the signing page does; -1 or the refusal's code. */
    public static int signSigning(StubServer s, StubServer.User signer, Signing g) {
        return sign(g, signer, "");
    }

    /** Whether the signer has signed. */
    public static boolean hasSigned(Signing g, StubServer.User signer) {
        return g.signed.getOrDefault(signer.id, 0L) > 0;
    }

    /** The processes the user launched, oldest first. */
    public static List<Process> launchedBy(StubServer s, StubServer.User user) {
        List<Process> list = new ArrayList<>();
        for (Process p : state(s).processes.values()) if (p.launcherId == user.id) list.add(p);
        list.sort((a, b) -> Long.compare(a.id, b.id));
        return list;
    }

    // ------------------------------------------------------------------ replies

    static Map<String, Object> nested(int code, Object... extra) {
        Map<String, Object> m = StubServer.nested(code);
        for (int i = 0; i + 1 < extra.length; i += 2) m.put((String) extra[i], extra[i + 1]);
        return m;
    }

    static Map<String, Object> info(StubServer s, Request r) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("authorizationId", String.valueOf(r.id));
        m.put("fType", r.fType);
        m.put("fid", r.fid);
        m.put("fName", r.fName);
        m.put("userId", r.userId);
        m.put("userName", r.userName);
        m.put("handleUserId", r.handleUserId);
        m.put("handleUserName", r.handleUserName);
        m.put("rights", r.rights);
        m.put("deadline", r.deadline);
        m.put("userComments", r.userComments);
        m.put("handleComments", r.handleComments);
        m.put("authorizationState", r.state);
        m.put("createTime", r.createTime);
        m.put("handleTime", r.handleTime);
        List<String> names = new ArrayList<>();
        for (long id : r.auditors) {
            StubServer.User u = s.user(id);
            if (u != null) names.add(u.name);
        }
        m.put("auditors", String.join(",", names));
        return m;
    }

    static List<Map<String, Object>> infos(StubServer s, List<Request> list) {
        list.sort((a, b) -> Long.compare(b.id, a.id));
        List<Map<String, Object>> out = new ArrayList<>();
        for (Request r : list) out.add(info(s, r));
        return out;
    }

    static Map<String, Object> ext(StubServer s, List<Request> list) {
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("authorizationBizList", infos(s, list));
        return nested(-1, "info", info);
    }

    static DocsCalls.Item item(StubServer s, long id) {
        DocsCalls.Item item = DocsCalls.state(s).items.get(id);
        return item == null || item.deleted ? null : item;
    }

    static Object handle(StubServer.Request r, boolean approve) {
        JsonObject o = r.jsonObject();
        Request q = state(r.server).requests.get(o.has("authorizationId") ? parse(o.get("authorizationId")) : 0L);
        StubServer.User me = r.user();
        if (q == null) return StubServer.nested(-3);
        if (!q.auditors.contains(me.id)) return StubServer.nested(-4);
        synchronized (q) {
            // a request is handled once: another auditor (or this one, again) was first
            if (q.state != 0) return StubServer.nested(-67);
            q.handleUserId = me.id;
            q.handleUserName = me.name;
            q.handleTime = System.currentTimeMillis();
            q.handleComments = o.has("comments") && !o.get("comments").isJsonNull() ? o.get("comments").getAsString() : "";
            if (approve) {
                int rights = o.has("rights") ? o.get("rights").getAsInt() : q.rights;
                q.deadline = o.has("deadline") ? o.get("deadline").getAsLong() : 0;
                state(r.server).grants.merge(q.fid + ":" + q.userId, rights, (a, b) -> a | b);
            }
            q.state = approve ? 1 : 2;
        }
        return StubServer.nested(-1);
    }

    static long parse(JsonElement e) {
        try {
            return e.isJsonNull() ? 0 : Long.parseLong(e.getAsString().trim());
        } catch (NumberFormatException x) {
            return 0;
        }
    }

    // read-reminders

    static Map<String, Object> notifyRow(Notify n, StubServer.User me) {
        Map<String, Object> m = new LinkedHashMap<>();
        int handled = 0;
        for (long t : n.recipients.values()) if (t > 0) handled++;
        m.put("notifyId", n.id);
        m.put("fileId", n.fileId);
        m.put("folderId", n.folderId);
        m.put("parentId", n.folderId);
        m.put("fName", n.fName);
        m.put("path", n.fName);
        m.put("creator", n.creator);
        m.put("userName", n.creatorName);
        m.put("createTime", n.createTime);
        m.put("sortTime", n.createTime);
        m.put("count", n.recipients.size());
        m.put("handleCount", handled);
        m.put("messageCount", n.messages.size());
        m.put("notifyType", n.notifyType);
        long mine = n.recipients.getOrDefault(me.id, 0L);
        // 0 not a recipient
        m.put("handleState", !n.recipients.containsKey(me.id) ? 0 : n.handleState(me.id));
        m.put("handleTime", mine);
        // 8 every recipient confirmed, 1 waiting
        m.put("notifyState", handled == n.recipients.size() ? 8 : 1);
        m.put("read", mine > 0);
        m.put("rights", DocsCalls.FULL_RIGHTS);
        return m;
    }

    static Map<String, Object> notifyList(List<Notify> list, StubServer.User me, int from, int rows) {
        list.sort((a, b) -> Long.compare(b.id, a.id));
        List<Map<String, Object>> items = new ArrayList<>();
        int newState = 0;
        for (int i = Math.max(0, from); i < list.size() && (rows <= 0 || items.size() < rows); i++) {
            Map<String, Object> row = notifyRow(list.get(i), me);
            items.add(row);
        }
        for (Notify n : list) if (n.recipients.getOrDefault(me.id, 1L) == 0) newState++;
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("count", list.size());
        data.put("newStateNum", newState);
        data.put("itemList", items);
        return StubServer.ok(data);
    }

    // processes

    static Map<String, Object> processRow(Process p) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("processId", p.id);
        m.put("processState", p.state);
        m.put("processName", p.template.name);
        m.put("templateName", p.template.name);
        m.put("launcherId", p.launcherId);
        m.put("launcherName", p.launcherName);
        m.put("fileId", p.fileId);
        m.put("nodeId", p.nodeId(p.node));
        m.put("nodeName", p.node < 0 ? "" : p.template.nodes.get(Math.min(p.node, p.template.nodes.size() - 1)));
        m.put("lastProcessTime", p.lastTime);
        m.put("startTime", p.startTime);
        m.put("endTime", p.endTime);
        return m;
    }

    static Map<String, Object> processList(StubServer s, java.util.function.Predicate<Process> which) {
        List<Process> list = new ArrayList<>();
        for (Process p : state(s).processes.values()) if (which.test(p)) list.add(p);
        list.sort((a, b) -> Long.compare(b.id, a.id));
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Process p : list) rows.add(processRow(p));
        return nested(-1, "list", rows);
    }

    static Map<String, Object> detail(StubServer s, Process p, StubServer.User me) {
        Map<String, Object> m = processRow(p);
        m.put("categoryName", p.template.category);
        m.put("nodePlayer", ((p.state == 0 || p.state == 5) && p.launcherId == me.id) || (p.state == 1 && p.players.contains(me.id)));
        m.put("nodeLastPlayer", p.players.size() <= 1);
        m.put("directForward", false);
        m.put("fileList", new ArrayList<>());
        List<Map<String, Object>> nodes = new ArrayList<>();
        for (int i = 0; i < p.template.nodes.size(); i++) {
            Map<String, Object> n = new LinkedHashMap<>();
            n.put("nodeId", p.nodeId(i));
            n.put("nodeName", p.template.nodes.get(i));
            n.put("nodeIndex", i);
            n.put("nodeState", i < p.node || p.state == 2 ? 2 : i == p.node ? 1 : 0);
            List<Long> ids = candidates(s, p);
            List<String> names = new ArrayList<>();
            for (long id : ids) names.add(s.user(id).name);
            n.put("userIdList", ids);
            n.put("userNameList", names);
            n.put("roleIdList", new ArrayList<>());
            n.put("roleNameList", new ArrayList<>());
            nodes.add(n);
        }
        m.put("nodeList", nodes);
        m.put("editList", new ArrayList<>());
        m.put("signatureList", p.signatures);
        return nested(-1, "info", m);
    }

    /** Who may handle a node: every user but the launcher. */
    static List<Long> candidates(StubServer s, Process p) {
        List<Long> ids = new ArrayList<>();
        for (StubServer.User u : s.users()) if (u.id != p.launcherId) ids.add(u.id);
        return ids;
    }

    /**
     * The handlers chosen for the next node: "a12,a7,r3" names users 12 and 7 and role 3 (roles
     * are not kept here); an empty string means the node's only candidate.
     */
    static List<Long> players(StubServer s, Process p, String text) {
        List<Long> ids = new ArrayList<>();
        if (text == null || text.trim().isEmpty()) {
            List<Long> only = candidates(s, p);
            return only.size() == 1 ? only : ids;
        }
        for (String token : text.split(",")) {
            String t = token.trim();
            if (t.startsWith("r")) continue;
            if (t.startsWith("a")) t = t.substring(1);
            try {
                long id = Long.parseLong(t);
                if (s.user(id) != null && !ids.contains(id)) ids.add(id);
            } catch (NumberFormatException e) {
                // not a user
            }
        }
        return ids;
    }

    static Process processOfNode(StubServer s, long nodeId) {
        Process p = state(s).processes.get((nodeId - 1) / 100);
        return p != null && p.node >= 0 && p.nodeId(p.node) == nodeId ? p : null;
    }

    static void sign(Process p, StubServer.User me, int state, String comment) {
        Map<String, Object> sig = new LinkedHashMap<>();
        sig.put("signatureId", p.signatures.size() + 1L);
        sig.put("signatureState", state);
        sig.put("nodeId", p.nodeId(p.node));
        sig.put("userId", me.id);
        sig.put("userName", me.name);
        sig.put("userComment", comment == null ? "" : comment);
        sig.put("signatureTime", System.currentTimeMillis());
        p.signatures.add(sig);
        if (!p.handled.contains(me.id)) p.handled.add(me.id);
        p.lastTime = System.currentTimeMillis();
    }

    /** The template tree: a root category holding one child category per category name. */
    static Map<String, Object> templates(StubServer s) {
        Map<String, List<Map<String, Object>>> byCategory = new LinkedHashMap<>();
        List<Template> list = new ArrayList<>(state(s).templates.values());
        list.sort((a, b) -> Long.compare(a.id, b.id));
        for (Template t : list) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("templateId", t.id);
            m.put("templateName", t.name);
            m.put("templateNodeNum", t.nodes.size());
            byCategory.computeIfAbsent(t.category, k -> new ArrayList<>()).add(m);
        }
        List<Map<String, Object>> children = new ArrayList<>();
        long id = 1;
        for (Map.Entry<String, List<Map<String, Object>>> e : byCategory.entrySet()) {
            Map<String, Object> c = new LinkedHashMap<>();
            c.put("categoryId", id);
            c.put("categoryPid", 0);
            c.put("categoryName", e.getKey());
            for (Map<String, Object> t : e.getValue()) t.put("categoryId", id);
            c.put("childCategoryList", new ArrayList<>());
            c.put("templateList", e.getValue());
            children.add(c);
            id++;
        }
        Map<String, Object> root = new LinkedHashMap<>();
        root.put("categoryId", 0);
        root.put("categoryPid", -1);
        root.put("categoryName", "");
        root.put("childCategoryList", children);
        root.put("templateList", new ArrayList<>());
        return root;
    }

    // ------------------------------------------------------------------ routes

    static void register(StubServer s) {
        // a document's rights screen: the rights set on a file (fileId) or folder (folderId)
        s.route("GET", "services2/rights/share/getShareRightsInfo/{fileId}/{folderId}", r -> {
            long fileId = r.longParam("fileId", 0);
            DocsCalls.Item item = item(r.server, fileId > 0 ? fileId : r.longParam("folderId", 0));
            if (item == null) return StubServer.result(-3);
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Share h : sharesOf(r.server, item)) rows.add(shareRow(r.server, h));
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("shareList", rows);
            data.put("parentShareList", new ArrayList<>());
            data.put("inherit", false);
            Map<String, Object> m = StubServer.result(-1);
            m.put("data", data);
            return m;
        });
        // sets the whole list: only the item's owner sets rights, on users the server holds
        s.route("POST", "services2/rights/share/setShareRightsList", r -> {
            StubServer.User me = r.user();
            JsonObject o = r.jsonObject();
            long fileId = o.has("fileId") ? o.get("fileId").getAsLong() : 0;
            long folderId = o.has("folderId") ? o.get("folderId").getAsLong() : 0;
            DocsCalls.Item item = item(r.server, fileId > 0 ? fileId : folderId);
            if (item == null) return StubServer.result(-3);
            if (item.ownerId != me.id) return StubServer.result(-4);
            Map<String, Share> before = new LinkedHashMap<>();
            for (Share h : sharesOf(r.server, item)) before.put(h.id, h);
            List<Share> after = new ArrayList<>();
            if (o.has("authorizationIds") && o.get("authorizationIds").isJsonArray()) {
                for (JsonElement e : o.getAsJsonArray("authorizationIds")) {
                    Share kept = e.isJsonNull() ? null : before.get(e.getAsString());
                    if (kept != null) after.add(kept);
                }
            }
            if (o.has("shareList") && o.get("shareList").isJsonArray()) {
                for (JsonElement e : o.getAsJsonArray("shareList")) {
                    JsonObject i = e.getAsJsonObject();
                    long targetId = i.get("targetId").getAsLong();
                    int targetType = i.has("targetType") ? i.get("targetType").getAsInt() : 0;
                    int right = i.has("right") ? i.get("right").getAsInt() : 0;
                    if (right <= 0 || (targetType == 2 || targetType == 3) && r.server.user(targetId) == null) return StubServer.result(-2);
                    after.removeIf(h -> h.targetId == targetId && h.targetType == targetType);
                    after.add(new Share(String.valueOf(r.server.nextId()), targetId, targetType, right,
                            i.has("fileRestrict") ? i.get("fileRestrict").getAsInt() : 0,
                            i.has("expirationTime") ? i.get("expirationTime").getAsLong() : 0));
                }
            }
            state(r.server).shares.put(item.id, new java.util.concurrent.CopyOnWriteArrayList<>(after));
            return StubServer.result(-1);
        });
        // --- access requests
        s.route("POST", "services/json/authorization/getGrantUserList", r -> {
            StubServer.User me = r.user();
            JsonObject o = r.jsonObject();
            long fid = Math.max(o.has("fileId") ? o.get("fileId").getAsLong() : 0, o.has("folderId") ? o.get("folderId").getAsLong() : 0);
            if (item(r.server, fid) == null) return StubServer.nested(-3);
            List<Map<String, Object>> list = new ArrayList<>();
            for (StubServer.User u : r.server.users()) {
                if (u.id == me.id) continue;
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("userId", u.id);
                m.put("userName", u.name);
                list.add(m);
            }
            return nested(-1, "list", list);
        });
        s.route("POST", "services/json/authorization/applyAuthorization", r -> {
            StubServer.User me = r.user();
            JsonObject o = r.jsonObject();
            long fileId = o.has("fileId") ? o.get("fileId").getAsLong() : 0;
            long folderId = o.has("folderId") ? o.get("folderId").getAsLong() : 0;
            DocsCalls.Item item = item(r.server, fileId > 0 ? fileId : folderId);
            if (item == null) return StubServer.nested(-3);
            List<Long> auditors = new ArrayList<>();
            JsonArray array = o.has("auditorArray") && o.get("auditorArray").isJsonArray() ? o.getAsJsonArray("auditorArray") : new JsonArray();
            for (JsonElement e : array) {
                StubServer.User u = r.server.user(e.getAsLong());
                if (u != null && u.id != me.id && !auditors.contains(u.id)) auditors.add(u.id);
            }
            int rights = o.has("rights") ? o.get("rights").getAsInt() : 0;
            if (auditors.isEmpty() || rights <= 0) return StubServer.nested(-2);
            Request q = new Request(r.server.nextId(), item.folder ? 2 : 1, item.id, item.name, me, auditors, rights,
                    o.has("comments") && !o.get("comments").isJsonNull() ? o.get("comments").getAsString() : "");
            state(r.server).requests.put(q.id, q);
            return nested(-1, "authorizationId", q.id);
        });
        s.route("POST", "services/json/authorization/approveAuthorization", r -> handle(r, true));
        s.route("POST", "services/json/authorization/rejectAuthorization", r -> handle(r, false));
        s.route("GET", "services/json/authorization/getNotHandleAuthorizationList", r -> {
            StubServer.User me = r.user();
            List<Request> list = new ArrayList<>();
            for (Request q : state(r.server).requests.values()) if (q.state == 0 && q.auditors.contains(me.id)) list.add(q);
            return nested(-1, "list", infos(r.server, list));
        });
        s.route("GET", "services/json/authorization/getHandledAuthorizationList/{type}/{from}/{rows}", r -> {
            StubServer.User me = r.user();
            List<Request> list = new ArrayList<>();
            for (Request q : state(r.server).requests.values()) if (q.state != 0 && q.auditors.contains(me.id)) list.add(q);
            return ext(r.server, list);
        });
        s.route("GET", "services/json/authorization/getApplyAuthorizationList/{type}/{from}/{rows}", r -> {
            StubServer.User me = r.user();
            List<Request> list = new ArrayList<>();
            for (Request q : state(r.server).requests.values()) if (q.userId == me.id) list.add(q);
            return ext(r.server, list);
        });
        s.route("GET", "services/json/authorization/getAuthorizationInfo/{authorizationId}", r -> {
            Request q = state(r.server).requests.get(r.longParam("authorizationId", 0));
            StubServer.User me = r.user();
            if (q == null) return StubServer.nested(-3);
            if (q.userId != me.id && !q.auditors.contains(me.id)) return StubServer.nested(-4);
            return nested(-1, "info", info(r.server, q));
        });
        s.route("GET", "services/json/authorization/deleteApplyAuthorization/{authorizationId}", r -> {
            Request q = state(r.server).requests.get(r.longParam("authorizationId", 0));
            if (q == null) return StubServer.nested(-3);
            if (q.userId != r.user().id) return StubServer.nested(-4);
            state(r.server).requests.remove(q.id);
            return StubServer.nested(-1);
        });

        // --- read-reminders
        s.route("POST", "services2/docNotify/addDocNotify", r -> {
            StubServer.User me = r.user();
            JsonObject o = r.jsonObject();
            long fileId = o.has("fileId") ? o.get("fileId").getAsLong() : 0;
            DocsCalls.Item item = item(r.server, fileId);
            if (item == null || item.folder) return StubServer.result(-3);
            List<Long> to = new ArrayList<>();
            if (o.has("userIdArray") && o.get("userIdArray").isJsonArray()) {
                for (JsonElement e : o.getAsJsonArray("userIdArray")) {
                    StubServer.User u = r.server.user(e.getAsLong());
                    if (u != null && u.id != me.id && !to.contains(u.id)) to.add(u.id);
                }
            }
            if (to.isEmpty()) return StubServer.result(-2);
            Notify n = new Notify(r.server.nextId(), item.id, item.parentId, item.name, me,
                    o.has("message") && !o.get("message").isJsonNull() ? o.get("message").getAsString() : "",
                    o.has("notifyType") ? o.get("notifyType").getAsInt() : 2);
            for (long id : to) n.recipients.put(id, 0L);
            state(r.server).notifies.put(n.id, n);
            return StubServer.ok(n.id);
        });
        s.route("POST", "services2/docNotify/getMyNotifyDetailList/{type}/{from}/{rows}", r -> {
            StubServer.User me = r.user();
            int type = r.intParam("type", 0);
            List<Notify> list = new ArrayList<>();
            for (Notify n : state(r.server).notifies.values()) {
                Long t = n.recipients.get(me.id);
                // type 1: waiting for my confirmation; 2: confirmed; else all
                if (t != null && (type == 1 ? t == 0 : type != 2 || t > 0)) list.add(n);
            }
            return notifyList(list, me, r.intParam("from", 0), r.intParam("rows", 0));
        });
        s.route("POST", "services2/docNotify/getSentNotifyDetailList/{type}/{from}/{rows}", r -> {
            StubServer.User me = r.user();
            int type = r.intParam("type", 0);
            List<Notify> list = new ArrayList<>();
            for (Notify n : state(r.server).notifies.values()) {
                if (n.creator != me.id) continue;
                boolean done = !n.recipients.containsValue(0L);
                if (type == 1 ? !done : type != 2 || done) list.add(n);
            }
            return notifyList(list, me, r.intParam("from", 0), r.intParam("rows", 0));
        });
        s.route("GET", "services2/docNotify/getNotifyDetail/{notifyId}", r -> {
            StubServer.User me = r.user();
            Notify n = state(r.server).notifies.get(r.longParam("notifyId", 0));
            if (n == null) return StubServer.result(-3);
            if (n.creator != me.id && !n.recipients.containsKey(me.id)) return StubServer.result(-4);
            if (n.recipients.containsKey(me.id)) n.opened.putIfAbsent(me.id, System.currentTimeMillis());
            // one asking no signature (type 1; 0 when the switch was never touched) is done once opened
            if (n.notifyType != 2) n.recipients.computeIfPresent(me.id, (k, t) -> t > 0 ? t : System.currentTimeMillis());
            Map<String, Object> data = notifyRow(n, me);
            data.put("creatorName", n.creatorName);
            data.put("message", n.message);
            data.put("handler", n.recipients.containsKey(me.id));
            data.put("currentHandleState", data.get("handleState"));
            List<Map<String, Object>> handles = new ArrayList<>();
            for (Map.Entry<Long, Long> e : n.recipients.entrySet()) {
                StubServer.User u = r.server.user(e.getKey());
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("userId", e.getKey());
                row.put("userName", u == null ? "" : u.name);
                row.put("handleState", n.handleState(e.getKey()));
                row.put("handleTime", e.getValue());
                handles.add(row);
            }
            data.put("handleList", handles);
            data.put("messageList", n.messages);
            return StubServer.ok(data);
        });
        s.route("GET", "services2/docNotify/approveDocNotify/{notifyId}", r -> {
            StubServer.User me = r.user();
            Notify n = state(r.server).notifies.get(r.longParam("notifyId", 0));
            if (n == null) return StubServer.result(-3);
            if (!n.recipients.containsKey(me.id)) return StubServer.result(-4);
            // confirmed once; a second confirmation keeps the first time
            n.recipients.computeIfPresent(me.id, (k, t) -> t > 0 ? t : System.currentTimeMillis());
            return StubServer.ok();
        });
        s.route("POST", "services2/docNotify/addNotifyMessage/{notifyId}", r -> {
            StubServer.User me = r.user();
            Notify n = state(r.server).notifies.get(r.longParam("notifyId", 0));
            if (n == null) return StubServer.result(-3);
            if (n.creator != me.id && !n.recipients.containsKey(me.id)) return StubServer.result(-4);
            String text = r.text();
            JsonElement e = r.json();
            if (e != null && e.isJsonObject() && e.getAsJsonObject().has("message")) text = e.getAsJsonObject().get("message").getAsString();
            else if (e != null && e.isJsonPrimitive()) text = e.getAsString();
            if (text == null || text.trim().isEmpty()) return StubServer.result(-2);
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("messageId", r.server.nextId());
            m.put("userId", me.id);
            m.put("userName", me.name);
            m.put("gender", me.gender);
            m.put("message", text);
            m.put("createTime", System.currentTimeMillis());
            n.messages.add(m);
            return StubServer.ok(m.get("messageId"));
        });
        s.route("GET", "services2/docNotify/deleteNotifyMessage/{messageId}", r -> {
            long id = r.longParam("messageId", 0);
            for (Notify n : state(r.server).notifies.values()) {
                for (Map<String, Object> m : n.messages) {
                    if (((Number) m.get("messageId")).longValue() != id) continue;
                    if (((Number) m.get("userId")).longValue() != r.user().id) return StubServer.result(-4);
                    n.messages.remove(m);
                    return StubServer.ok();
                }
            }
            return StubServer.result(-3);
        });
        s.route("POST", "services2/docNotify/deleteDocNotify", r -> {
            StubServer.User me = r.user();
            JsonElement e = r.json();
            List<Long> ids = new ArrayList<>();
            if (e != null && e.isJsonPrimitive()) {
                // the ids as the text of a JSON array
                java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\d+").matcher(e.getAsString());
                while (m.find()) ids.add(Long.parseLong(m.group()));
            } else if (e != null && e.isJsonArray()) for (JsonElement x : e.getAsJsonArray()) ids.add(x.getAsLong());
            else if (e != null && e.isJsonObject()) {
                for (Map.Entry<String, JsonElement> x : e.getAsJsonObject().entrySet()) {
                    if (x.getValue().isJsonArray()) for (JsonElement y : x.getValue().getAsJsonArray()) ids.add(y.getAsLong());
                    else if (x.getValue().isJsonPrimitive()) ids.add(parse(x.getValue()));
                }
            }
            int done = 0;
            for (long id : ids) {
                Notify n = state(r.server).notifies.get(id);
                if (n != null && n.creator == me.id) {
                    state(r.server).notifies.remove(id);
                    done++;
                }
            }
            return done > 0 ? StubServer.ok() : StubServer.result(-3);
        });

        // --- processes
        s.route("GET", "services2/process/getTemplateListByCategory", r -> StubServer.ok(templates(r.server)));
        s.route("GET", "services2/process/getTemplateWithFileListByCategory", r -> StubServer.ok(templates(r.server)));
        s.route("GET", "services/json/bpm/createProcessByTemplateId/{templateId}", r -> {
            Template t = state(r.server).templates.get(r.longParam("templateId", 0));
            if (t == null) return StubServer.result(-3);
            Process p = new Process(r.server.nextId(), t, r.user(), 0);
            state(r.server).processes.put(p.id, p);
            return StubServer.ok(p.id);
        });
        s.route("GET", "services/json/bpm/launchProcessByTemplateId/{templateId}/{fileId}", r -> {
            Template t = state(r.server).templates.get(r.longParam("templateId", 0));
            if (t == null || item(r.server, r.longParam("fileId", 0)) == null) return StubServer.result(-3);
            Process p = new Process(r.server.nextId(), t, r.user(), r.longParam("fileId", 0));
            state(r.server).processes.put(p.id, p);
            return StubServer.ok(p.id);
        });
        s.route("GET", "services/json/bpm/getProcessDetail/{processId}", r -> {
            Process p = state(r.server).processes.get(r.longParam("processId", 0));
            StubServer.User me = r.user();
            if (p == null) return StubServer.nested(-3);
            if (p.launcherId != me.id && !p.players.contains(me.id) && !p.handled.contains(me.id)) return StubServer.nested(-4);
            return detail(r.server, p, me);
        });
        s.route("POST", "services/json/bpm/startProcess3", r -> {
            Process p = state(r.server).processes.get(r.longParam("processId", 0));
            StubServer.User me = r.user();
            if (p == null) return StubServer.nested(-3);
            if (p.launcherId != me.id) return StubServer.nested(-4);
            if (p.state != 0 && p.state != 5) return StubServer.nested(-2);
            // 0: the node after the current one
            long nextId = r.longParam("nextNodeId", 0);
            int next = nextId == 0 ? p.node + 1 : p.index(nextId);
            List<Long> players = players(r.server, p, r.param("nextNodePlayers"));
            if (next < 0 || players.isEmpty()) return StubServer.nested(-2);
            sign(p, me, 1, r.param("comment"));
            p.state = 1;
            p.node = next;
            p.players.clear();
            p.players.addAll(players);
            return StubServer.nested(-1);
        });
        s.route("POST", "services/json/bpm/setNodePass3", r -> {
            Process p = processOfNode(r.server, r.longParam("nodeId", 0));
            StubServer.User me = r.user();
            if (p == null || p.state != 1) return StubServer.nested(-3);
            if (!p.players.contains(me.id)) return StubServer.nested(-4);
            if (p.node + 1 >= p.template.nodes.size()) {
                sign(p, me, 1, r.param("comment"));
                p.state = 2;
                p.players.clear();
                p.endTime = System.currentTimeMillis();
                return StubServer.nested(-1);
            }
            // 0: the node after the current one
            long nextId = r.longParam("nextNodeId", 0);
            int next = nextId == 0 ? p.node + 1 : p.index(nextId);
            List<Long> players = players(r.server, p, r.param("nextNodePlayers"));
            if (next <= p.node || players.isEmpty()) return StubServer.nested(-2);
            sign(p, me, 1, r.param("comment"));
            p.node = next;
            p.players.clear();
            p.players.addAll(players);
            return StubServer.nested(-1);
        });
        s.route("POST", "services/json/bpm/setNodeBack2", r -> {
            Process p = processOfNode(r.server, r.longParam("nodeId", 0));
            StubServer.User me = r.user();
            if (p == null || p.state != 1) return StubServer.nested(-3);
            if (!p.players.contains(me.id)) return StubServer.nested(-4);
            long backId = r.longParam("backNodeId", 0);
            int index = p.index(backId);
            // 0: the start node; the process goes back to its launcher, who may submit it again (5)
            if (backId == 0) {
                sign(p, me, 2, r.param("comment"));
                p.state = 5;
                p.node = -1;
                p.players.clear();
                return StubServer.nested(-1);
            }
            if (index < 0 || index >= p.node) return StubServer.nested(-2);
            // back to whoever signed that node
            List<Long> players = new ArrayList<>();
            for (Map<String, Object> sig : p.signatures) {
                if (((Number) sig.get("nodeId")).longValue() == p.nodeId(index)) players.add(((Number) sig.get("userId")).longValue());
            }
            if (players.isEmpty()) players.addAll(candidates(r.server, p));
            sign(p, me, 2, r.param("comment"));
            p.node = index;
            p.players.clear();
            p.players.addAll(players);
            return StubServer.nested(-1);
        });
        s.route("POST", "services/json/bpm/setNodeFail", r -> {
            Process p = processOfNode(r.server, r.longParam("nodeId", 0));
            StubServer.User me = r.user();
            if (p == null || p.state != 1) return StubServer.result(-3);
            if (!p.players.contains(me.id)) return StubServer.result(-4);
            sign(p, me, 3, r.param("comment"));
            p.state = 3;
            p.players.clear();
            p.endTime = System.currentTimeMillis();
            return StubServer.result(-1);
        });
        s.route("GET", "services/json/bpm/delProcess/{processId}", r -> {
            Process p = state(r.server).processes.get(r.longParam("processId", 0));
            if (p == null) return StubServer.result(-3);
            if (p.launcherId != r.user().id || p.state == 1) return StubServer.result(-4);
            state(r.server).processes.remove(p.id);
            return StubServer.result(-1);
        });
        s.route("GET", "services/json/bpm/delLauncherRemind/{processId}", r ->
                StubServer.nested(state(r.server).processes.containsKey(r.longParam("processId", 0)) ? -1 : -3));
        s.route("GET", "services/json/bpm/getNotHandleProcessList/{index}/{rows}", r -> {
            long me = r.user().id;
            return processList(r.server, p -> p.state == 1 && p.players.contains(me));
        });
        s.route("GET", "services/json/bpm/getRunningProcessList/{index}/{rows}", r -> {
            long me = r.user().id;
            return processList(r.server, p -> p.state == 1 && p.launcherId == me);
        });
        s.route("GET", "services/json/bpm/getInvolvedAndHandledProcessList/{index}/{rows}", r -> {
            long me = r.user().id;
            return processList(r.server, p -> p.launcherId != me && p.handled.contains(me));
        });
        s.route("GET", "services/json/bpm/getAllArchivedProcessList/{index}/{rows}", r -> {
            long me = r.user().id;
            return processList(r.server, p -> p.state >= 2 && (p.launcherId == me || p.handled.contains(me)));
        });

        // --- edit locks: the files being edited the user can reach; a holder turns down unlock requests
        s.route("GET", "services2/edit/getLockList", r -> {
            StubServer.User me = r.user();
            DocsCalls.State docs = DocsCalls.state(r.server);
            List<DocsCalls.Item> items = new ArrayList<>();
            for (Long id : docs.locks.keySet()) {
                DocsCalls.Item item = item(r.server, id);
                if (item != null && DocsCalls.reachable(r.server, me, item)) items.add(item);
            }
            items.sort((a, b) -> Long.compare(a.id, b.id));
            return StubServer.ok(DocsCalls.infos(r.server, me, items));
        });
        s.route("GET", "services/json/edit/rejectUnlockFileRequest/{requesterId}/{fileId}", r -> {
            DocsCalls.State docs = DocsCalls.state(r.server);
            DocsCalls.Item item = item(r.server, r.longParam("fileId", 0));
            if (item == null) return StubServer.nested(-3);
            DocsCalls.Lock lock = docs.locks.get(item.id);
            if (lock == null || lock.userId != r.user().id) return StubServer.nested(-4);
            java.util.Set<Long> asked = docs.unlockRequests.get(item.id);
            if (asked == null || !asked.remove(r.longParam("requesterId", 0))) return StubServer.nested(-2);
            return StubServer.nested(-1);
        });

        // --- signing activities
        s.route("POST", "services2/signing/launchActivity", r -> {
            StubServer.User me = r.user();
            JsonObject o = r.jsonObject();
            DocsCalls.Item file = item(r.server, o.has("fileId") ? o.get("fileId").getAsLong() : 0);
            if (file == null || file.folder) return StubServer.result(-3);
            String title = o.has("title") && !o.get("title").isJsonNull() ? o.get("title").getAsString().trim() : "";
            List<Long> signers = new ArrayList<>();
            List<String> mails = new ArrayList<>();
            if (o.has("singerList") && o.get("singerList").isJsonArray()) {
                for (JsonElement e : o.getAsJsonArray("singerList")) {
                    JsonObject singer = e.getAsJsonObject();
                    long id = singer.has("userId") ? singer.get("userId").getAsLong() : 0;
                    if (id > 0 && r.server.user(id) != null && !signers.contains(id)) signers.add(id);
                    else if (singer.has("mail") && singer.get("mail").isJsonObject()) mails.add(singer.getAsJsonObject("mail").get("address").getAsString());
                }
            }
            if (title.isEmpty() || (signers.isEmpty() && mails.isEmpty())) return StubServer.result(-2);
            Signing g = new Signing(r.server.nextId(), title, file.id, me.id, o.has("order") && o.get("order").getAsBoolean(), signers, mails);
            state(r.server).signings.put(g.id, g);
            return StubServer.ok(g.id);
        });
        // the picked signers whose secret level is below the file's (SigningLowSecretLevelUserResult)
        s.route("POST", "services2/signing/getLowSecretLevelUser", r -> {
            JsonObject o = r.jsonObject();
            DocsCalls.Item file = item(r.server, o.has("fileId") ? o.get("fileId").getAsLong() : 0);
            if (file == null) return StubServer.result(-3);
            List<Map<String, Object>> low = new ArrayList<>();
            for (JsonElement e : o.has("userIdArray") ? o.getAsJsonArray("userIdArray") : new JsonArray()) {
                StubServer.User u = r.server.user(e.getAsLong());
                if (u != null && u.secretLevel < SharingCalls.secretLevel(r.server, file)) low.add(Map.of("userId", u.id, "userName", u.name));
            }
            return StubServer.ok(low);
        });
        s.route("POST", "services2/signing/getSigningActivityList", r -> signingList(r, false));
        s.route("POST", "services2/signing/getLaunchActivityList", r -> signingList(r, true));
        // the signing page (mobile/sign): it reads the sheet, a signer on turn holding it open is
        // in signing edit until the screen leaves (exitSigningEdit); it signs with approveActivity
        s.route("GET", "services2/signing/getActivityDetail/{activityId}", r -> {
            StubServer.User me = r.user();
            Signing g = state(r.server).signings.get(r.longParam("activityId", 0));
            if (g == null) return StubServer.result(-3);
            if (g.launcherId != me.id && !g.signers.contains(me.id)) return StubServer.result(-4);
            if (currentSigner(g, me.id)) g.editing.add(me.id);
            return StubServer.ok(signingDetail(r.server, g, me));
        });
        s.route("POST", "services2/signing/approveActivity", r -> {
            Signing g = state(r.server).signings.get(r.jsonLong("activityId", 0));
            if (g == null) return StubServer.result(-3);
            return StubServer.result(sign(g, r.user(), r.jsonString("comment")));
        });
        s.route("POST", "services2/signing/exitSigningEdit", r -> {
            Signing g = state(r.server).signings.get(r.jsonLong("activityId", 0));
            if (g == null) return StubServer.result(-3);
            g.editing.remove(r.user().id);
            return StubServer.result(-1);
        });
    }
}
