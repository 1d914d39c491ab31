/*
 * Stands for: the sharing calls of the document-cloud server: secret (classification) levels of
 * documents, external share links (create for a file or folder, modify, cancel, info, lists,
 * basic config, watermark templates, send by mail) and the server's mailboxes (address list, mails
 * by period, contacts, detail, delete, send), working for real on the documents of DocsCalls.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

/**
 * Sharing calls.
 * <p>
 * Secret levels 1..4 (public, internal, secret, top secret); an account may give a document any
 * level up to its own {@code User.secretLevel}: a higher one answers -4.
 * <p>
 * Share links: the creator must reach the document (else -4); a link password, when given, is
 * 4 to 16 letters or digits (else -48); only the creator changes or cancels a link (else -4);
 * a cancelled or unknown link answers -3. The deadline "yyyy-MM-dd" may not lie before the start.
 * <p>
 * Mail: every user has one mailbox, {@code <account>@mail.stub}, made on first use. A sent mail
 * goes to the mailboxes of its receivers on this server (others are only recorded as sent);
 * every receiver must look like an address, and attachments must be documents the sender
 * reaches (else -2). A mail with attachments lists once per attachment, as the app expects;
 * mails are listed for one mailbox, or for all the user's with box id 0.
 */
public final class SharingCalls {

    static final String[] SECRET_NAMES = {"Public", "Internal", "Secret", "Top secret"};
    private static final Pattern PASSWORD = Pattern.compile("[A-Za-z0-9]{4,16}");
    private static final Pattern ADDRESS = Pattern.compile("[^@\\s;,]+@[^@\\s;,]+\\.[^@\\s;,]+");

    private SharingCalls() {
    }

    /** One share link. */
    public static final class External {
        public final long id;
        public final long itemId;
        public final long userId;
        final String userName;
        final String fileKey = UUID.randomUUID().toString().replace("-", "").substring(0, 12);
        final long created = System.currentTimeMillis();
        volatile long updated = created;
        public volatile String password = "";
        public volatile int rights;
        volatile int confidential;
        volatile int availableNum;
        volatile int downloadNum;
        volatile String startTime = "";
        public volatile String deadline = "";
        volatile long watermarkId;
        volatile int[] users = new int[0];
        volatile int[] groups = new int[0];
        volatile long[] contacts = new long[0];
        volatile boolean encryptDownload;
        volatile boolean openEncryptionOnline;
        volatile int openEncryptionNumber;
        public volatile boolean cancelled;
        /** Addresses the link was mailed to. */
        public final List<String> mailedTo = new CopyOnWriteArrayList<>();

        External(long id, long itemId, StubServer.User user) {
            this.id = id;
            this.itemId = itemId;
            this.userId = user.id;
            this.userName = user.name;
        }
    }

    /** One mail in one mailbox. */
    public static final class Mail {
        public final long id;
        public final long boxId;
        public final String address;
        public final String senderAddress;
        final String senderName;
        final long sent;
        public final String title;
        final String text;
        public final List<Long> attachments;

        Mail(long id, long boxId, String address, String senderAddress, String senderName, String title, String text, List<Long> attachments) {
            this.id = id;
            this.boxId = boxId;
            this.address = address;
            this.senderAddress = senderAddress;
            this.senderName = senderName;
            this.sent = System.currentTimeMillis();
            this.title = title;
            this.text = text;
            this.attachments = attachments;
        }
    }

    /** The sharing part's state on one server. */
    static final class State {
        final Map<Long, Integer> secretLevels = new ConcurrentHashMap<>();
        final Map<Long, External> externals = new ConcurrentHashMap<>();
        /** Watermark templates: id -> name. */
        final Map<Long, String> watermarks = new ConcurrentHashMap<>();
        volatile boolean disabledSetWatermark;
        volatile boolean disabledSetAccessUsers;
        /** Mailboxes: user id -> box id; box id -> address. */
        final Map<Long, Long> boxes = new ConcurrentHashMap<>();
        final Map<Long, String> addresses = new ConcurrentHashMap<>();
        final Map<Long, Mail> mails = new ConcurrentHashMap<>();
        /** Mails sent to addresses outside this server. */
        final List<Mail> outgoing = new CopyOnWriteArrayList<>();
    }

    static State state(StubServer s) {
        return s.state("sharing", () -> {
            State st = new State();
            st.watermarks.put(s.nextId(), "Confidential");
            st.watermarks.put(s.nextId(), "Internal use");
            return st;
        });
    }

    // ------------------------------------------------------------------ test helpers

    /** The document's secret level (1 when never set). */
    public static int secretLevel(StubServer s, DocsCalls.Item item) {
        return state(s).secretLevels.getOrDefault(item.id, 1);
    }

    /** Gives the document a secret level, as setFileSecretInfo does. */
    public static void setSecretLevel(StubServer s, DocsCalls.Item item, int level) {
        state(s).secretLevels.put(item.id, level);
    }

    /** The share links of a document, cancelled ones left out. */
    public static List<External> links(StubServer s, DocsCalls.Item item) {
        List<External> list = new ArrayList<>();
        for (External e : state(s).externals.values()) if (e.itemId == item.id && !e.cancelled) list.add(e);
        list.sort(Comparator.comparingLong(e -> e.id));
        return list;
    }

    /** A share link the user made on the document, as creating it from the app does. */
    public static External addLink(StubServer s, StubServer.User user, DocsCalls.Item item, int rights) {
        External e = new External(s.nextId(), item.id, user);
        e.rights = rights;
        state(s).externals.put(e.id, e);
        return e;
    }

    /** The user's mailbox address. */
    public static String address(StubServer s, StubServer.User user) {
        State st = state(s);
        return st.addresses.get(box(s, user));
    }

    /** Delivers a mail into the user's mailbox as if it came from outside; attachments are document ids. */
    public static Mail deliver(StubServer s, StubServer.User to, String fromAddress, String fromName, String title, String text, Long... attachments) {
        State st = state(s);
        long box = box(s, to);
        Mail m = new Mail(s.nextId(), box, st.addresses.get(box), fromAddress, fromName, title, text, List.of(attachments));
        st.mails.put(m.id, m);
        return m;
    }

    /** The mails in the user's mailbox, oldest first. */
    public static List<Mail> mails(StubServer s, StubServer.User user) {
        long box = box(s, user);
        List<Mail> list = new ArrayList<>();
        for (Mail m : state(s).mails.values()) if (m.boxId == box) list.add(m);
        list.sort(Comparator.comparingLong((Mail m) -> m.sent).thenComparingLong(m -> m.id));
        return list;
    }

    // ------------------------------------------------------------------ internals

    static long box(StubServer s, StubServer.User user) {
        State st = state(s);
        synchronized (st) {
            Long id = st.boxes.get(user.id);
            if (id == null) {
                id = s.nextId();
                st.boxes.put(user.id, id);
                st.addresses.put(id, user.account + "@mail.stub");
            }
            return id;
        }
    }

    static Map<String, Object> secretInfo(int level) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("level", level);
        m.put("secretId", level);
        m.put("secretName", SECRET_NAMES[level - 1]);
        return m;
    }

    /** {"result":{"result":-1},key:value} (services/json calls). */
    static Map<String, Object> nestedOk(String key, Object value) {
        Map<String, Object> m = StubServer.nested(-1);
        m.put(key, value);
        return m;
    }

    static int[] ints(JsonObject o, String name) {
        JsonElement e = o.get(name);
        if (e == null || !e.isJsonArray()) return new int[0];
        JsonArray a = e.getAsJsonArray();
        int[] out = new int[a.size()];
        for (int i = 0; i < out.length; i++) out[i] = a.get(i).getAsInt();
        return out;
    }

    static long[] longs(JsonObject o, String name) {
        JsonElement e = o.get(name);
        if (e == null || !e.isJsonArray()) return new long[0];
        JsonArray a = e.getAsJsonArray();
        long[] out = new long[a.size()];
        for (int i = 0; i < out.length; i++) out[i] = a.get(i).getAsLong();
        return out;
    }

    static String str(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    static int num(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e == null || e.isJsonNull() ? 0 : e.getAsInt();
    }

    static boolean bool(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e != null && !e.isJsonNull() && e.getAsBoolean();
    }

    /** The link's settings from a create or modify body; a result code other than -1 when they are not allowed. */
    static int apply(External e, JsonObject o) {
        String password = str(o, "password");
        if (!password.isEmpty() && !PASSWORD.matcher(password).matches()) return -48;
        String start = str(o, "startTimeString");
        String deadline = str(o, "availableDeadlineString");
        if (!start.isEmpty() && !deadline.isEmpty() && deadline.compareTo(start) < 0) return -2;
        e.password = password;
        e.startTime = start;
        e.deadline = deadline;
        e.rights = num(o, "rights");
        e.confidential = num(o, "confidential");
        e.availableNum = num(o, "availableTimes");
        e.watermarkId = o.has("watermarkTemplateId") ? o.get("watermarkTemplateId").getAsLong() : 0;
        e.users = ints(o, "accessUserIds");
        e.groups = ints(o, "accessGroupIds");
        e.contacts = longs(o, "accessContactIds");
        e.encryptDownload = bool(o, "encryptDownload");
        e.openEncryptionOnline = bool(o, "openEncryptionOnline");
        e.openEncryptionNumber = num(o, "openEncryptionNumber");
        e.updated = System.currentTimeMillis();
        return -1;
    }

    /** A link as the app's model.biz.ExternalDetailBizInfo. */
    static Map<String, Object> detail(StubServer s, External e) {
        DocsCalls.Item item = DocsCalls.state(s).items.get(e.itemId);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("externalId", e.id);
        m.put("password", e.password);
        m.put("confidential", e.confidential);
        m.put("downloadNum", e.downloadNum);
        m.put("availableNum", e.availableNum);
        m.put("createTimeString", DocsCalls.date(e.created));
        m.put("startTimeString", e.startTime);
        m.put("availableDeadlineString", e.deadline);
        m.put("updateTime", e.updated);
        m.put("status", e.cancelled ? 1 : 0);
        m.put("rights", e.rights);
        m.put("userId", e.userId);
        m.put("userName", e.userName);
        m.put("fileId", e.itemId);
        m.put("fileKey", e.fileKey);
        m.put("fileName", item == null ? "" : item.name);
        m.put("fileSize", item == null || item.last() == null ? 0 : item.last().size);
        m.put("fileType", item != null && item.folder ? 2 : 1);
        m.put("path", item == null ? "" : DocsCalls.path(s, item));
        m.put("pathString", item == null ? "" : DocsCalls.path(s, item));
        m.put("watermarkTemplateId", e.watermarkId);
        m.put("watermarkTemplateName", e.watermarkId == 0 ? "" : state(s).watermarks.getOrDefault(e.watermarkId, ""));
        List<Map<String, Object>> users = new ArrayList<>();
        for (int id : e.users) {
            StubServer.User u = s.user(id);
            Map<String, Object> a = new LinkedHashMap<>();
            a.put("accountID", id);
            a.put("name", u == null ? "" : u.name);
            a.put("gender", u == null ? 1 : u.gender);
            users.add(a);
        }
        m.put("accessUserList", users);
        List<Map<String, Object>> groups = new ArrayList<>();
        for (int id : e.groups) {
            Map<String, Object> g = new LinkedHashMap<>();
            g.put("groupId", id);
            g.put("groupName", "");
            groups.add(g);
        }
        m.put("accessGroupList", groups);
        List<Map<String, Object>> contacts = new ArrayList<>();
        for (long id : e.contacts) {
            Map<String, Object> c = new LinkedHashMap<>();
            c.put("contactId", id);
            c.put("contactName", "");
            contacts.add(c);
        }
        m.put("accessContactList", contacts);
        m.put("encryptDownload", e.encryptDownload);
        m.put("openEncryptionOnline", e.openEncryptionOnline);
        m.put("openEncryptionNumber", e.openEncryptionNumber);
        return m;
    }

    /** A link in "my links" as the app's model.biz.ExternalBizInfo: the document and the link. */
    static Map<String, Object> mine(StubServer s, StubServer.User user, External e) {
        DocsCalls.Item item = DocsCalls.state(s).items.get(e.itemId);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("fid", e.itemId);
        m.put("fType", item != null && item.folder ? 2 : 1);
        m.put("ownerId", item == null ? 0 : item.ownerId);
        m.put("fName", item == null ? "" : item.name);
        int dot = item == null ? -1 : item.name.lastIndexOf('.');
        m.put("extName", item != null && !item.folder && dot > 0 ? item.name.substring(dot + 1) : "");
        m.put("version", item == null || item.last() == null ? "" : item.last().version);
        m.put("fileSize", item == null || item.last() == null ? 0 : item.last().size);
        m.put("rights", DocsCalls.FULL_RIGHTS);
        m.put("isDeleted", item == null || item.deleted);
        m.put("serverId", s.serverId);
        m.put("serverCode", s.serverCode);
        m.put("externalId", e.id);
        m.put("externalCreatorId", e.userId);
        m.put("externalCreatorName", e.userName);
        m.put("externalRights", e.rights);
        m.put("confidential", e.confidential);
        m.put("downloadNum", e.downloadNum);
        m.put("availableNum", e.availableNum);
        m.put("createTimeString", DocsCalls.date(e.created));
        m.put("availableDeadlineString", e.deadline);
        return m;
    }

    static Object create(StubServer.Request r, boolean folder) {
        StubServer s = r.server;
        StubServer.User me = r.user();
        JsonObject o = r.jsonObject();
        long id = folder ? o.get("folderId").getAsLong() : o.get("fileId").getAsLong();
        DocsCalls.Item item = folder ? DocsCalls.folder(s, me, id) : DocsCalls.state(s).items.get(id);
        if (item == null || item.deleted || item.folder != folder) return StubServer.fail(-3, "not exist");
        if (!DocsCalls.reachable(s, me, item)) return StubServer.fail(-4, "no rights");
        External e = new External(s.nextId(), item.id, me);
        int code = apply(e, o);
        if (code != -1) return StubServer.result(code);
        state(s).externals.put(e.id, e);
        return StubServer.ok(detail(s, e));
    }

    static External own(StubServer.Request r, long id, Map<String, Object>[] error) {
        External e = state(r.server).externals.get(id);
        if (e == null || e.cancelled) {
            error[0] = StubServer.fail(-3, "not exist");
            return null;
        }
        if (e.userId != r.user().id) {
            error[0] = StubServer.fail(-4, "no rights");
            return null;
        }
        return e;
    }

    static Map<String, Object> mail(StubServer s, Mail m, Long attachment, StubServer.User user) {
        Map<String, Object> info;
        DocsCalls.Item item = attachment == null ? null : DocsCalls.state(s).items.get(attachment);
        if (item != null) {
            info = DocsCalls.info(s, user, item);
            info.put("fid", item.id);
        } else {
            info = new LinkedHashMap<>();
            info.put("fid", 0);
            info.put("fName", "");
            info.put("serverId", s.serverId);
        }
        info.put("serverCode", s.serverCode);
        info.put("emailId", m.id);
        info.put("senderAddress", m.senderAddress);
        info.put("senderName", m.senderName);
        info.put("sendTime", m.sent);
        info.put("mailTitle", m.title);
        return info;
    }

    static boolean matches(Mail m, String keyword, StubServer s) {
        if (keyword == null || keyword.isEmpty()) return true;
        String k = keyword.toLowerCase(Locale.ROOT);
        if (m.title.toLowerCase(Locale.ROOT).contains(k) || m.senderName.toLowerCase(Locale.ROOT).contains(k)
                || m.senderAddress.toLowerCase(Locale.ROOT).contains(k)) return true;
        for (Long a : m.attachments) {
            DocsCalls.Item item = DocsCalls.state(s).items.get(a);
            if (item != null && item.name.toLowerCase(Locale.ROOT).contains(k)) return true;
        }
        return false;
    }

    /** Whether a mail sent at {@code sent} lies in the period: 0 all, 1 today, 2 this week, 3 this month, 4 this year. */
    static boolean inPeriod(long sent, int period) {
        if (period <= 0) return true;
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.set(java.util.Calendar.HOUR_OF_DAY, 0);
        c.set(java.util.Calendar.MINUTE, 0);
        c.set(java.util.Calendar.SECOND, 0);
        c.set(java.util.Calendar.MILLISECOND, 0);
        if (period == 2) c.set(java.util.Calendar.DAY_OF_WEEK, c.getFirstDayOfWeek());
        if (period == 3) c.set(java.util.Calendar.DAY_OF_MONTH, 1);
        if (period == 4) c.set(java.util.Calendar.DAY_OF_YEAR, 1);
        return sent >= c.getTimeInMillis();
    }

    @SuppressWarnings("unchecked")
    static void register(StubServer s) {
        // ---------------------------------------------------------------- secret levels
        s.route("GET", "services2/secret/getFileAccountSecret/{fileId}", r -> {
            StubServer.User me = r.user();
            DocsCalls.Item item = DocsCalls.state(s).items.get(r.longParam("fileId", 0));
            if (item == null || item.deleted) return StubServer.fail(-3, "not exist");
            if (!DocsCalls.reachable(s, me, item)) return StubServer.fail(-4, "no rights");
            List<Map<String, Object>> levels = new ArrayList<>();
            for (int level = 1; level <= Math.min(me.secretLevel, SECRET_NAMES.length); level++) levels.add(secretInfo(level));
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("accountId", me.id);
            data.put("fileSecretInfo", secretInfo(secretLevel(s, item)));
            data.put("operateSecret", levels);
            return StubServer.ok(data);
        });
        s.route("POST", "services2/secret/setFileSecretInfo", r -> {
            StubServer.User me = r.user();
            JsonObject o = r.jsonObject();
            int level = num(o, "secretLevel");
            if (level < 1 || level > SECRET_NAMES.length) return StubServer.fail(-2, "no such level");
            if (level > me.secretLevel) return StubServer.fail(-4, "above the account's level");
            List<DocsCalls.Item> items = new ArrayList<>();
            for (long id : longs(o, "fileIdArray")) items.add(DocsCalls.state(s).items.get(id));
            for (long id : longs(o, "folderIdArray")) items.add(DocsCalls.folder(s, me, id));
            if (items.isEmpty()) return StubServer.fail(-2, "nothing to set");
            for (DocsCalls.Item item : items) {
                if (item == null || item.deleted) return StubServer.fail(-3, "not exist");
                if (!DocsCalls.reachable(s, me, item)) return StubServer.fail(-4, "no rights");
            }
            for (DocsCalls.Item item : items) {
                state(s).secretLevels.put(item.id, level);
                DocsCalls.touch(item, me, "secret");
            }
            return StubServer.ok();
        });

        // ---------------------------------------------------------------- share links
        s.route("POST", "services2/external/createExternalFile", r -> create(r, false));
        s.route("POST", "services2/external/createExternalFolder", r -> create(r, true));
        s.route("POST", "services2/external/modifyExternal", r -> {
            JsonObject o = r.jsonObject();
            Map<String, Object>[] error = new Map[1];
            External e = own(r, o.has("externalId") ? o.get("externalId").getAsLong() : num(o, "id"), error);
            if (e == null) return error[0];
            int code = apply(e, o);
            if (code != -1) return StubServer.result(code);
            return StubServer.ok(detail(s, e));
        });
        s.route("GET", "services/json/external/cancelExternal/{externalId}", r -> {
            Map<String, Object>[] error = new Map[1];
            External e = own(r, r.longParam("externalId", 0), error);
            if (e == null) return StubServer.nested((Integer) error[0].get("result"));
            e.cancelled = true;
            return StubServer.nested(-1);
        });
        s.route("GET", "services2/system/getExternalBasicConfig", r -> {
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("disabledSetWatermark", state(s).disabledSetWatermark);
            data.put("disabledSetAccessUsers", state(s).disabledSetAccessUsers);
            return StubServer.ok(data);
        });
        s.route("GET", "services2/watermark/getExternalWatermarkList/{watermarkId}", r -> {
            StubServer.User me = r.user();
            List<Map<String, Object>> list = new ArrayList<>();
            new java.util.TreeMap<>(state(s).watermarks).forEach((id, name) -> {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("accountId", me.id);
                m.put("watermarkId", id);
                m.put("templateName", name);
                list.add(m);
            });
            return StubServer.ok(list);
        });
        s.route("GET", "services/json/external/getMyExternalList", r -> {
            StubServer.User me = r.user();
            List<External> mine = new ArrayList<>();
            for (External e : state(s).externals.values()) if (e.userId == me.id && !e.cancelled) mine.add(e);
            mine.sort(Comparator.comparingLong((External e) -> e.created).reversed().thenComparing(e -> -e.id));
            List<Map<String, Object>> list = new ArrayList<>();
            for (External e : mine) list.add(mine(s, me, e));
            return nestedOk("list", list);
        });
        StubServer.Call byItem = r -> {
            StubServer.User me = r.user();
            boolean folder = r.path.contains("ByFolderId");
            long id = r.longParam(folder ? "folderId" : "fileId", 0);
            DocsCalls.Item item = folder ? DocsCalls.folder(s, me, id) : DocsCalls.state(s).items.get(id);
            if (item == null || item.deleted) return StubServer.nested(-3);
            if (!DocsCalls.reachable(s, me, item)) return StubServer.nested(-4);
            List<Map<String, Object>> list = new ArrayList<>();
            for (External e : links(s, item)) list.add(detail(s, e));
            return nestedOk("list", list);
        };
        s.route("GET", "services/json/external/getExternalListByFolderId/{folderId}", byItem);
        s.route("GET", "services/json/external/getExternalListByFileId/{fileId}", byItem);
        s.route("GET", "services/json/external/getExternalInfo/{externalId}", r -> {
            External e = state(s).externals.get(r.longParam("externalId", 0));
            if (e == null || e.cancelled) return StubServer.nested(-3);
            DocsCalls.Item item = DocsCalls.state(s).items.get(e.itemId);
            if (e.userId != r.user().id && (item == null || !DocsCalls.reachable(s, r.user(), item))) return StubServer.nested(-4);
            return nestedOk("info", detail(s, e));
        });
        s.route("POST", "services2/external/sendExternalMail", r -> {
            Map<String, Object>[] error = new Map[1];
            External e = own(r, r.longParam("externalId", 0), error);
            if (e == null) return error[0];
            List<String> to = new ArrayList<>();
            for (String a : r.param("mails", "").split("[;,\\s]+")) {
                if (a.isEmpty()) continue;
                if (!ADDRESS.matcher(a).matches()) return StubServer.fail(-2, "not an address: " + a);
                to.add(a);
            }
            if (to.isEmpty()) return StubServer.fail(-2, "no address");
            DocsCalls.Item item = DocsCalls.state(s).items.get(e.itemId);
            String text = "Share link to " + (item == null ? "" : item.name) + ": " + s.url() + s.webContext + "/external/" + e.fileKey;
            send(s, r.user(), to, "Shared with you: " + (item == null ? "" : item.name), text, List.of());
            e.mailedTo.addAll(to);
            return StubServer.ok();
        });

        // ---------------------------------------------------------------- mailboxes
        s.route("GET", "services/json/email/getEmailBoxAddressList", r -> {
            StubServer.User me = r.user();
            long box = box(s, me);
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("boxId", box);
            m.put("userId", me.id);
            m.put("emailAddress", state(s).addresses.get(box));
            return nestedOk("list", List.of(m));
        });
        s.route("GET", "services/json/email/getContactList", r -> {
            long box = box(s, r.user());
            Map<String, Map<String, Object>> bySender = new LinkedHashMap<>();
            for (Mail m : mails(s, r.user())) {
                Map<String, Object> c = new LinkedHashMap<>();
                c.put("emailBoxId", box);
                c.put("senderAddress", m.senderAddress);
                c.put("senderName", m.senderName);
                bySender.put(m.senderAddress, c);
            }
            return nestedOk("list", new ArrayList<>(bySender.values()));
        });
        s.route("POST", "services/json/email/getSortMailListByTimePeriod", r -> {
            StubServer.User me = r.user();
            long box = r.longParam("boxId", 0);
            // box 0: all of the user's mailboxes (here the one)
            if (box != 0 && box != box(s, me)) return StubServer.nested(-4);
            String sender = r.param("senderAddress", "");
            String keyword = r.param("keyword", "");
            int period = r.intParam("timePeriod", 0);
            boolean onlyAttached = r.boolParam("isFilterNoAttachment", false);
            int index = Math.max(0, r.intParam("index", 0));
            int sum = r.intParam("sum", 50);
            List<Mail> mails = mails(s, me);
            // newest first unless sortType 1 (ascending)
            if (r.intParam("sortType", 2) != 1) java.util.Collections.reverse(mails);
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Mail m : mails) {
                if (!sender.isEmpty() && !sender.equalsIgnoreCase(m.senderAddress)) continue;
                if (!inPeriod(m.sent, period) || !matches(m, keyword, s)) continue;
                if (m.attachments.isEmpty()) {
                    if (!onlyAttached) rows.add(mail(s, m, null, me));
                } else {
                    for (Long a : m.attachments) rows.add(mail(s, m, a, me));
                }
            }
            List<Map<String, Object>> page = index >= rows.size() ? List.of() : rows.subList(index, Math.min(rows.size(), index + Math.max(sum, 0)));
            return nestedOk("list", new ArrayList<>(page));
        });
        s.route("GET", "services/json/email/getMailDetail/{mailId}", r -> {
            StubServer.User me = r.user();
            Mail m = state(s).mails.get(r.longParam("mailId", 0));
            if (m == null) return StubServer.nested(-3);
            if (m.boxId != box(s, me)) return StubServer.nested(-4);
            Map<String, Object> info = new LinkedHashMap<>();
            info.put("mailId", m.id);
            info.put("emailAddress", m.address);
            info.put("senderAddress", m.senderAddress);
            info.put("senderName", m.senderName);
            info.put("sentTime", m.sent);
            info.put("mailTitle", m.title);
            info.put("mailContentText", m.text);
            info.put("mailContentHtml", "");
            List<Map<String, Object>> files = new ArrayList<>();
            for (Long a : m.attachments) {
                DocsCalls.Item item = DocsCalls.state(s).items.get(a);
                if (item != null) files.add(mail(s, m, a, me));
            }
            info.put("attachmentList", files);
            return nestedOk("info", info);
        });
        s.route("GET", "services/json/email/delEmail/{mailId}", r -> {
            Mail m = state(s).mails.get(r.longParam("mailId", 0));
            if (m == null) return StubServer.nested(-3);
            if (m.boxId != box(s, r.user())) return StubServer.nested(-4);
            state(s).mails.remove(m.id);
            return StubServer.nested(-1);
        });
        s.route("POST", "services/json/email/sendEmail", r -> {
            StubServer.User me = r.user();
            if (r.longParam("boxId", 0) != box(s, me)) return sendResult(-4, 1);
            List<String> to = new ArrayList<>();
            for (String a : r.param("receiverString", "").split("[;,\\s]+")) {
                if (a.isEmpty()) continue;
                if (!ADDRESS.matcher(a).matches()) return sendResult(-2, 1);
                to.add(a);
            }
            if (to.isEmpty()) return sendResult(-2, 1);
            List<Long> files = new ArrayList<>();
            for (String f : r.param("fileIdString", "").split("[;,\\s]+")) {
                if (f.isEmpty()) continue;
                DocsCalls.Item item = DocsCalls.item(s, me, f);
                if (item == null || item.folder || !DocsCalls.reachable(s, me, item)) return sendResult(-2, 1);
                files.add(item.id);
            }
            send(s, me, to, r.param("title", ""), r.param("content", ""), files);
            return sendResult(-1, 0);
        });
    }

    static Map<String, Object> sendResult(int code, int sendResult) {
        Map<String, Object> m = StubServer.nested(code);
        m.put("sendResult", sendResult);
        return m;
    }

    /** Puts a mail from the user into the mailboxes of the receivers on this server; records the rest as gone out. */
    static void send(StubServer s, StubServer.User from, List<String> to, String title, String text, List<Long> files) {
        State st = state(s);
        String fromAddress = address(s, from);
        for (String a : to) {
            Long box = null;
            for (Map.Entry<Long, String> e : st.addresses.entrySet()) if (e.getValue().equalsIgnoreCase(a)) box = e.getKey();
            if (box == null) {
                for (StubServer.User u : s.users()) if ((u.account + "@mail.stub").equalsIgnoreCase(a)) box = box(s, u);
            }
            Mail m = new Mail(s.nextId(), box == null ? 0 : box, a, fromAddress, from.name, title, text, files);
            if (box == null) st.outgoing.add(m);
            else st.mails.put(m.id, m);
        }
    }

    /** Mails sent to addresses outside this server. */
    public static List<Mail> outgoing(StubServer s) {
        return new ArrayList<>(state(s).outgoing);
    }
}
