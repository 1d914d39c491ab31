/*
 * Stands for: the document-cloud server's data-exchange calls (services2/exchange/collaboration):
 * files or folders sent to another network's server through an audit chain, working for real on
 * the stub server's users and documents (DocsCalls' items). The stub stands for both ends: the
 * receivers are this server's users, and an exchange that passed is copied into each receiver's
 * own space.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Exchange calls. An exchange rule lets the items under a folder (or one file) go to a peer server
 * through a chain of auditors (this server's users, in order; none: no audit). An apply sends a
 * file or folder with its receivers and an optional password; each auditor in turn passes (the
 * next one is asked) or rejects it (the apply is rejected). When the last one passes (or there is
 * none) every receiver gets the exchange: at once, or after giving the password. The applicant
 * may cancel an apply while it waits for an audit.
 * <p>
 * Apply status: 0 waiting for an audit, 1 passed, 2 rejected, 3 passed without audit, 5
 * cancelled. Node status: 0 waiting, 1 passed, 2 rejected (4 marks the applicant's node in the
 * detail). Receive status: 1 waiting for the password, 0 stored in the receiver's space.
 */
public final class ExchangeCalls {

    private ExchangeCalls() {
    }

    /** A peer server the items under an item may be sent to, through its auditors. */
    public static final class Rule {
        final long serverId;
        final String serverCode;
        final String serverName;
        final long itemId;
        final boolean folder;
        final List<Long> auditors;

        Rule(long serverId, String serverCode, String serverName, DocsCalls.Item item, List<Long> auditors) {
            this.serverId = serverId;
            this.serverCode = serverCode;
            this.serverName = serverName;
            this.itemId = item.id;
            this.folder = item.folder;
            this.auditors = auditors;
        }
    }

    /** One auditor's step of an apply. */
    public static final class Node {
        public final long id;
        final int order;
        public final long userId;
        final String name;
        public volatile int status;
        volatile String comment;
        volatile long time;

        Node(long id, int order, StubServer.User user) {
            this.id = id;
            this.order = order;
            this.userId = user.id;
            this.name = user.name;
        }
    }

    /** What a receiver got from a passed apply. */
    public static final class Receive {
        public final long id;
        final Apply apply;
        public final long userId;
        public volatile int status = 1;
        /** The copy in the receiver's space once stored. */
        public volatile DocsCalls.Item copy;

        Receive(long id, Apply apply, long userId) {
            this.id = id;
            this.apply = apply;
            this.userId = userId;
        }
    }

    /** An exchange apply of one file or folder. */
    public static final class Apply {
        public final long id;
        public final DocsCalls.Item item;
        final Rule rule;
        public final long userId;
        final String userName;
        public final List<Long> receivers;
        final String pwd;
        final String comment;
        final long createTime = System.currentTimeMillis();
        public final List<Node> nodes = new CopyOnWriteArrayList<>();
        public volatile int status;
        /** Index of the node waiting for its audit. */
        volatile int current;

        Apply(long id, DocsCalls.Item item, Rule rule, StubServer.User user, List<Long> receivers, String pwd, String comment) {
            this.id = id;
            this.item = item;
            this.rule = rule;
            this.userId = user.id;
            this.userName = user.name;
            this.receivers = receivers;
            this.pwd = pwd == null || pwd.isEmpty() ? null : pwd;
            this.comment = comment;
        }

        Node node() {
            return status == 0 && current < nodes.size() ? nodes.get(current) : null;
        }
    }

    static final class State {
        final List<Rule> rules = new CopyOnWriteArrayList<>();
        final Map<Long, Apply> applies = new ConcurrentHashMap<>();
        final Map<Long, Receive> receives = new ConcurrentHashMap<>();
    }

    static State state(StubServer s) {
        return s.state("exchange", State::new);
    }

    // ------------------------------------------------------------------ test helpers

    /** Lets the items under the item (or the file) go to the peer server through these auditors. */
    public static Rule allow(StubServer s, String serverCode, String serverName, DocsCalls.Item item, StubServer.User... auditors) {
        List<Long> ids = new ArrayList<>();
        for (StubServer.User a : auditors) ids.add(a.id);
        Rule rule = new Rule(s.nextId(), serverCode, serverName, item, ids);
        state(s).rules.add(rule);
        return rule;
    }

    /** The user's applies, oldest first. */
    public static List<Apply> appliesOf(StubServer s, StubServer.User user) {
        List<Apply> list = new ArrayList<>();
        for (Apply a : state(s).applies.values()) if (a.userId == user.id) list.add(a);
        list.sort((a, b) -> Long.compare(a.id, b.id));
        return list;
    }

    /** What the user received, oldest first. */
    public static List<Receive> receivedBy(StubServer s, StubServer.User user) {
        List<Receive> list = new ArrayList<>();
        for (Receive r : state(s).receives.values()) if (r.userId == user.id) list.add(r);
        list.sort((a, b) -> Long.compare(a.id, b.id));
        return list;
    }

    // ------------------------------------------------------------------ the chain

    /** The rule of this server code under which the item lies, or null. */
    static Rule rule(StubServer s, DocsCalls.Item item, String serverCode) {
        for (Rule rule : state(s).rules) {
            if (serverCode != null && !serverCode.equals(rule.serverCode)) continue;
            DocsCalls.Item at = item;
            for (; at != null; at = DocsCalls.state(s).items.get(at.parentId)) if (at.id == rule.itemId) return rule;
        }
        return null;
    }

    /** The file (fileId) or folder (folderId) a call names, when the user can reach it. */
    static DocsCalls.Item target(StubServer s, StubServer.User me, long fileId, long folderId) {
        DocsCalls.Item item = WorksCalls.item(s, fileId > 0 ? fileId : folderId);
        return item == null || item.folder != (fileId <= 0) || !DocsCalls.reachable(s, me, item) ? null : item;
    }

    /** A node passed or rejected by its auditor: 0 done, else the error code. */
    static int decide(StubServer s, StubServer.User me, long nodeId, int status, String comment) throws IOException {
        if (status != 1 && status != 2) return -2;
        for (Apply a : state(s).applies.values()) {
            synchronized (a) {
                for (Node n : a.nodes) {
                    if (n.id != nodeId) continue;
                    if (n.userId != me.id) return -4;
                    // only the node waiting now is audited, once
                    if (a.node() != n) return -2;
                    n.status = status;
                    n.comment = comment;
                    n.time = System.currentTimeMillis();
                    if (status == 2) {
                        a.status = 2;
                    } else if (++a.current == a.nodes.size()) {
                        deliver(s, a);
                        a.status = 1;
                    }
                    return 0;
                }
            }
        }
        return -3;
    }

    /** Hands a passed apply to its receivers; without a password it is stored at once. */
    static void deliver(StubServer s, Apply a) throws IOException {
        for (long id : a.receivers) {
            Receive r = new Receive(s.nextId(), a, id);
            state(s).receives.put(r.id, r);
            if (a.pwd == null) store(s, r);
        }
    }

    /** Copies the exchanged item into the receiver's own space. */
    static void store(StubServer s, Receive r) throws IOException {
        StubServer.User u = s.user(r.userId);
        r.copy = DocsCalls.copy(s, u, r.apply.item, DocsCalls.mineRoot(s, u));
        r.status = 0;
    }

    // ------------------------------------------------------------------ replies

    /** Paging and name filter of the list calls ({"from","rows","itemName"}). */
    static Map<String, Object> page(StubServer.Request r, List<Map<String, Object>> rows) {
        String name = r.jsonString("itemName");
        if (name != null && !name.trim().isEmpty()) {
            String n = name.trim().toLowerCase(Locale.ROOT);
            rows.removeIf(m -> !String.valueOf(m.get("itemName")).toLowerCase(Locale.ROOT).contains(n));
        }
        long from = Math.max(0, r.jsonLong("from", 0));
        long to = Math.min(rows.size(), from + Math.max(0, r.jsonLong("rows", rows.size())));
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("count", rows.size());
        data.put("itemList", from >= to ? new ArrayList<>() : new ArrayList<>(rows.subList((int) from, (int) to)));
        return StubServer.ok(data);
    }

    static List<Apply> applies(StubServer s) {
        List<Apply> list = new ArrayList<>(state(s).applies.values());
        list.removeIf(a -> a.status == 5);
        list.sort((a, b) -> Long.compare(b.id, a.id));
        return list;
    }

    static void putItem(Map<String, Object> m, DocsCalls.Item item) {
        m.put("fileId", item.folder ? 0 : item.id);
        m.put("folderId", item.folder ? item.id : 0);
        m.put("itemName", item.name);
    }

    static Map<String, Object> launchRow(Apply a) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("applyId", a.id);
        putItem(m, a.item);
        m.put("status", a.status);
        m.put("createTime", a.createTime);
        List<String> names = new ArrayList<>();
        long auditTime = 0;
        for (Node n : a.nodes) {
            names.add(n.name);
            auditTime = Math.max(auditTime, n.time);
        }
        m.put("auditNames", names);
        m.put("auditTime", auditTime);
        return m;
    }

    static Map<String, Object> auditRow(Apply a, Node n) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("applyId", a.id);
        m.put("nodeId", n.id);
        putItem(m, a.item);
        m.put("nodeStatus", n.status);
        m.put("applyUserId", a.userId);
        m.put("applyUserName", a.userName);
        m.put("createTime", a.createTime);
        m.put("auditTime", n.time);
        return m;
    }

    static Map<String, Object> receiveRow(StubServer s, Receive r) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("approveId", r.id);
        putItem(m, r.copy != null ? r.copy : r.apply.item);
        DocsCalls.Item parent = r.copy == null ? null : DocsCalls.state(s).items.get(r.copy.parentId);
        m.put("parentId", parent == null ? 0 : parent.id);
        m.put("folderName", parent == null ? "" : parent.name);
        m.put("senderName", r.apply.userName);
        m.put("createTime", r.apply.createTime);
        m.put("status", r.status);
        return m;
    }

    static Map<String, Object> doc(StubServer s, DocsCalls.Item item) {
        Map<String, Object> m = new LinkedHashMap<>();
        DocsCalls.Version v = item.last();
        DocsCalls.Item parent = DocsCalls.state(s).items.get(item.parentId);
        StubServer.User owner = s.user(item.ownerId);
        m.put("fid", item.id);
        m.put("fName", item.name);
        m.put("fType", item.folder ? 2 : 1);
        m.put("version", v == null ? "" : v.version);
        m.put("fileSize", v == null ? 0 : v.size);
        m.put("secretName", SharingCalls.SECRET_NAMES[SharingCalls.secretLevel(s, item) - 1]);
        m.put("parentFolderId", item.parentId);
        m.put("parentFolderName", parent == null ? "" : parent.name);
        m.put("ownerId", item.ownerId);
        m.put("ownerName", owner == null ? "" : owner.name);
        m.put("path", DocsCalls.path(s, item));
        m.put("rights", DocsCalls.FULL_RIGHTS);
        return m;
    }

    static Map<String, Object> detail(StubServer s, Apply a, StubServer.User me) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("applyId", a.id);
        m.put("title", a.item.name);
        m.put("createTime", a.createTime);
        m.put("applyComment", a.comment);
        m.put("applyStatus", a.status);
        // the password is the applicant's to hand over
        if (me.id == a.userId) m.put("exchangePwd", a.pwd);
        m.put("applyUserId", a.userId);
        m.put("applyUserName", a.userName);
        Node node = a.node();
        m.put("nodeId", node == null ? 0 : node.id);
        m.put("nodeStatus", node == null ? 0 : node.status);
        m.put("auditUserId", node == null ? 0 : node.userId);
        List<Map<String, Object>> receivers = new ArrayList<>();
        for (long id : a.receivers) {
            StubServer.User u = s.user(id);
            Map<String, Object> r = new LinkedHashMap<>();
            r.put("userId", id);
            r.put("name", u.name);
            r.put("groupName", u.groups.isEmpty() ? "" : u.groups.get(0));
            int level = Math.max(1, Math.min(u.secretLevel, SharingCalls.SECRET_NAMES.length));
            r.put("secretId", level);
            r.put("secretName", SharingCalls.SECRET_NAMES[level - 1]);
            r.put("deleted", u.disabled);
            receivers.add(r);
        }
        m.put("receiverDetailList", receivers);
        List<Map<String, Object>> docs = new ArrayList<>();
        if (a.item.folder) {
            for (DocsCalls.Item c : DocsCalls.children(s, a.item)) docs.add(doc(s, c));
        } else {
            docs.add(doc(s, a.item));
        }
        m.put("docList", docs);
        List<Map<String, Object>> audits = new ArrayList<>();
        Map<String, Object> start = new LinkedHashMap<>();
        start.put("nodeOrder", 0);
        start.put("userId", a.userId);
        start.put("name", a.userName);
        start.put("status", 4);
        start.put("nodeComment", a.comment);
        start.put("createTime", a.createTime);
        audits.add(start);
        for (Node n : a.nodes) {
            Map<String, Object> x = new LinkedHashMap<>();
            x.put("nodeId", n.id);
            x.put("nodeOrder", n.order);
            x.put("userId", n.userId);
            x.put("name", n.name);
            x.put("status", n.status);
            x.put("nodeComment", n.comment);
            x.put("createTime", n.time);
            audits.add(x);
        }
        m.put("auditDetailList", audits);
        return StubServer.ok(m);
    }

    static boolean involved(Apply a, StubServer.User me) {
        if (a.userId == me.id || a.receivers.contains(me.id)) return true;
        for (Node n : a.nodes) if (n.userId == me.id) return true;
        return false;
    }

    // ------------------------------------------------------------------ routes

    static void register(StubServer s) {
        String base = "services2/exchange/collaboration/";

        s.route("GET", base + "getAllowApplyDocIds", r -> {
            List<Long> fileIds = new ArrayList<>();
            List<Long> folderIds = new ArrayList<>();
            for (Rule rule : state(r.server).rules) {
                DocsCalls.Item item = WorksCalls.item(r.server, rule.itemId);
                if (item == null || !DocsCalls.reachable(r.server, r.user(), item)) continue;
                List<Long> ids = rule.folder ? folderIds : fileIds;
                if (!ids.contains(item.id)) ids.add(item.id);
            }
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("fileIds", fileIds);
            data.put("folderIds", folderIds);
            return StubServer.ok(data);
        });

        s.route("GET", base + "getReceiverServerList/{fileId}/{folderId}", r -> {
            DocsCalls.Item item = target(r.server, r.user(), r.longParam("fileId", 0), r.longParam("folderId", 0));
            if (item == null) return StubServer.result(-3);
            List<Map<String, Object>> servers = new ArrayList<>();
            List<String> codes = new ArrayList<>();
            for (Rule rule : state(r.server).rules) {
                if (codes.contains(rule.serverCode) || rule(r.server, item, rule.serverCode) == null) continue;
                codes.add(rule.serverCode);
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("serverId", rule.serverId);
                m.put("serverCode", rule.serverCode);
                m.put("serverName", rule.serverName);
                servers.add(m);
            }
            return StubServer.ok(servers);
        });

        // the audit chain an apply of the item to that server goes through (-186: none)
        s.route("POST", base + "preApplyExchangeFile", r -> {
            DocsCalls.Item item = target(r.server, r.user(), r.jsonLong("fileId", 0), r.jsonLong("folderId", 0));
            if (item == null) return StubServer.result(-3);
            Rule rule = rule(r.server, item, r.jsonString("targetServerCode"));
            if (rule == null) return StubServer.result(-4);
            if (rule.auditors.isEmpty()) return StubServer.result(-186);
            List<Map<String, Object>> users = new ArrayList<>();
            for (long id : rule.auditors) {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("userId", id);
                m.put("name", r.server.user(id).name);
                users.add(m);
            }
            return StubServer.ok(users);
        });

        s.route("POST", base + "applyExchangeFile", r -> {
            StubServer.User me = r.user();
            JsonObject o = r.jsonObject();
            DocsCalls.Item item = target(r.server, me, r.jsonLong("fileId", 0), r.jsonLong("folderId", 0));
            if (item == null) return StubServer.result(-3);
            Rule rule = rule(r.server, item, r.jsonString("targetServerCode"));
            if (rule == null) return StubServer.result(-4);
            List<Long> receivers = new ArrayList<>();
            for (long id : DocsCalls.ids(o, "receiverIds")) {
                if (r.server.user(id) == null) return StubServer.result(-3);
                if (!receivers.contains(id)) receivers.add(id);
            }
            if (receivers.isEmpty()) return StubServer.result(-2);
            // -182: receivers who may not have the documents (disabled, or cleared below their level)
            int level = SharingCalls.secretLevel(r.server, item);
            if (item.folder) {
                for (DocsCalls.Item c : DocsCalls.children(r.server, item)) level = Math.max(level, SharingCalls.secretLevel(r.server, c));
            }
            List<Map<String, Object>> refused = new ArrayList<>();
            for (long id : receivers) {
                StubServer.User u = r.server.user(id);
                if (!u.disabled && u.secretLevel >= level) continue;
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("accountId", id);
                m.put("name", u.name);
                refused.add(m);
            }
            if (!refused.isEmpty()) return StubServer.fail(-182, StubServer.GSON.toJson(refused));
            Apply a = new Apply(r.server.nextId(), item, rule, me, receivers, r.jsonString("pwd"), r.jsonString("applyComment"));
            for (long id : rule.auditors) a.nodes.add(new Node(r.server.nextId(), a.nodes.size() + 1, r.server.user(id)));
            synchronized (a) {
                state(r.server).applies.put(a.id, a);
                if (a.nodes.isEmpty()) {
                    deliver(r.server, a);
                    a.status = 3;
                }
            }
            return StubServer.ok(a.id);
        });

        s.route("GET", base + "getApplyExchangeFileDetail/{applyId}", r -> {
            Apply a = state(r.server).applies.get(r.longParam("applyId", 0));
            if (a == null || a.status == 5) return StubServer.result(-3);
            if (!involved(a, r.user())) return StubServer.result(-4);
            return detail(r.server, a, r.user());
        });

        s.route("POST", base + "setApplyNodeStatus", r -> {
            int code = decide(r.server, r.user(), r.jsonLong("nodeId", 0), (int) r.jsonLong("status", -1), r.jsonString("nodeComment"));
            return code == 0 ? StubServer.ok() : StubServer.result(code);
        });

        // the applicant takes back applies still waiting for an audit: [applyId, ...]
        s.route("POST", base + "cancelApply", r -> {
            JsonElement body = r.json();
            JsonArray ids = body.isJsonArray() ? body.getAsJsonArray() : new JsonArray();
            if (body.isJsonObject() && r.jsonObject().has("applicationId")) ids.add(r.jsonObject().get("applicationId"));
            if (ids.size() == 0) return StubServer.result(-2);
            for (JsonElement e : ids) {
                Apply a = state(r.server).applies.get(e.getAsLong());
                if (a == null || a.status == 5) return StubServer.result(-3);
                if (a.userId != r.user().id) return StubServer.result(-4);
                synchronized (a) {
                    if (a.status != 0) return StubServer.result(-2);
                    a.status = 5;
                }
            }
            return StubServer.ok();
        });

        s.route("POST", base + "searchApplyFile", r -> {
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Apply a : applies(r.server)) if (a.userId == r.user().id) rows.add(launchRow(a));
            return page(r, rows);
        });

        // status 1: waiting for my audit, 2: audited by me, else every node of mine reached
        s.route("POST", base + "searchAuditList", r -> {
            long status = r.jsonLong("status", 0);
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Apply a : applies(r.server)) {
                for (Node n : a.nodes) {
                    if (n.userId != r.user().id) continue;
                    boolean waiting = a.node() == n;
                    if (!waiting && n.status == 0) continue;
                    if ((status == 1 && !waiting) || (status == 2 && n.status == 0)) continue;
                    rows.add(auditRow(a, n));
                }
            }
            return page(r, rows);
        });

        s.route("POST", base + "searchApproveFile", r -> {
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Receive x : receivedBy(r.server, r.user())) rows.add(0, receiveRow(r.server, x));
            return page(r, rows);
        });

        // the receiver gives the applicant's password: the exchange is stored in their space
        s.route("POST", base + "verifyApproveFile", r -> {
            Receive x = state(r.server).receives.get(r.jsonLong("approveId", 0));
            if (x == null) return StubServer.result(-3);
            if (x.userId != r.user().id) return StubServer.result(-4);
            synchronized (x) {
                if (x.status != 1 || !x.apply.pwd.equals(r.jsonString("pwd"))) return StubServer.result(-2);
                store(r.server, x);
            }
            return StubServer.ok();
        });
    }
}
