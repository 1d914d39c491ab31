/*
 * Stands for: the document calls of the document-cloud server (folder lists, search, create,
 * upload, download, rename, delete, copy, move, favourites, follows, recent visits, logs,
 * versions, previews, thumbnails and edit locks), working for real on a folder tree whose file
 * contents live under the server's data folder ("docs/<fileId>/<version>").
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Document calls. The tree: the company space (folder id -1, shared by everyone), each user's own
 * space (-2, a root folder per user) and "shared with me" (-3, empty here). Items (folders and
 * files) share one id space. An item id string (itemIdStr) is "f&lt;id&gt;" for a folder and
 * "d&lt;id&gt;" for a file; "r0" is the list of spaces. Incoming item id strings may carry
 * more after the id ("d123-1": the app adds the server id).
 * <p>
 * Rights: every item the caller can reach answers its rights, full rights unless a test sets
 * them: every single right bit the app reads, 0x2 display to 0x400 print (the file menu tests
 * them one by one, e.g. 0x8 download; the value 2048 the older checks take as full sets none of
 * them, and those checks take the bits as well). Names may not be
 * empty, may not hold any of \ / : * ? " &lt; &gt; |, and must be unique within a folder
 * (case-insensitive): a clash answers -5.
 */
public final class DocsCalls {

    static final int FULL_RIGHTS = 0x7FE;
    static final long COMPANY = -1, MINE = -2, SHARED = -3;
    static final long SECRET = 1 << 3, FAVORITE = 1 << 6, INTEREST_MODIFY = 1 << 12;
    private static final Pattern BAD_NAME = Pattern.compile("[\\\\/:*?\"<>|]");

    private DocsCalls() {
    }

    /** One folder or file. */
    public static final class Item {
        public final long id;
        public final boolean folder;
        public volatile String name;
        public volatile long parentId;
        final long ownerId;
        final long createDate;
        volatile long modified;
        volatile long lastOperatorId;
        volatile String lastOperatorName;
        volatile String lastOperate = "add";
        public volatile boolean deleted;
        public volatile int rights = FULL_RIGHTS;
        /** Files: versions oldest first. */
        final List<Version> versions = new CopyOnWriteArrayList<>();
        /** Log rows, oldest first. */
        final List<Map<String, Object>> log = new CopyOnWriteArrayList<>();

        Item(long id, boolean folder, String name, long parentId, long ownerId, long now) {
            this.id = id;
            this.folder = folder;
            this.name = name;
            this.parentId = parentId;
            this.ownerId = ownerId;
            this.createDate = now;
            this.modified = now;
        }

        Version last() {
            return versions.isEmpty() ? null : versions.get(versions.size() - 1);
        }
    }

    /** One stored version of a file. */
    static final class Version {
        final long versionId;
        final String version;
        final File file;
        final long size;
        final long date;
        final long userId;
        final String userName;
        final String sha1;

        Version(long versionId, String version, File file, long size, long date, long userId, String userName, String sha1) {
            this.versionId = versionId;
            this.version = version;
            this.file = file;
            this.size = size;
            this.date = date;
            this.userId = userId;
            this.userName = userName;
            this.sha1 = sha1;
        }
    }

    /** An edit lock on a file. */
    static final class Lock {
        final long userId;
        final String userName;
        final long time;
        final int clientType;

        Lock(long userId, String userName, long time, int clientType) {
            this.userId = userId;
            this.userName = userName;
            this.time = time;
            this.clientType = clientType;
        }
    }

    /** The documents part's state on one server. */
    static final class State {
        final Map<Long, Item> items = new ConcurrentHashMap<>();
        final Map<Long, Long> mineRoots = new ConcurrentHashMap<>();
        volatile long companyRoot;
        final Map<Long, Set<Long>> favorites = new ConcurrentHashMap<>();
        final Map<Long, Set<Long>> interests = new ConcurrentHashMap<>();
        /** Per user: visits newest first, each {itemId, operate, time}. */
        final Map<Long, List<Object[]>> visits = new ConcurrentHashMap<>();
        /** Prepared uploads: fake file id -> {folderId, name, size, userId}. */
        final Map<Long, Object[]> prepared = new ConcurrentHashMap<>();
        final Map<Long, Lock> locks = new ConcurrentHashMap<>();
        /** Unlock requests: fileId -> requester ids. */
        final Map<Long, Set<Long>> unlockRequests = new ConcurrentHashMap<>();
        /** Per user and folder: {orderType, orderState}. */
        final Map<String, int[]> orders = new ConcurrentHashMap<>();
        /** Preview keys -> file id. */
        final Map<String, Long> previews = new ConcurrentHashMap<>();
    }

    static State state(StubServer s) {
        return s.state("docs", State::new);
    }

    // ------------------------------------------------------------------ test helpers

    /** The root folder of the user's own space (-2), made on first use. */
    public static Item mineRoot(StubServer s, StubServer.User user) {
        State st = state(s);
        synchronized (st) {
            Long id = st.mineRoots.get(user.id);
            if (id == null) {
                // the folder the account's myRootId names (the sign-in reply tells it to the app)
                long rootId = user.myRootId != 0 && !st.items.containsKey(user.myRootId) ? user.myRootId : s.nextId();
                Item root = new Item(rootId, true, "My files", 0, user.id, System.currentTimeMillis());
                st.items.put(root.id, root);
                st.mineRoots.put(user.id, root.id);
                if (user.myRootId == 0) user.myRootId = root.id;
                return root;
            }
            return st.items.get(id);
        }
    }

    /** The root folder of the company space (-1), made on first use. */
    public static Item companyRoot(StubServer s) {
        State st = state(s);
        synchronized (st) {
            if (st.companyRoot == 0) {
                Item root = new Item(s.nextId(), true, "Company files", 0, 0, System.currentTimeMillis());
                st.items.put(root.id, root);
                st.companyRoot = root.id;
            }
            return st.items.get(st.companyRoot);
        }
    }

    /** Adds a folder (tests set up trees with it); answers the new folder. */
    public static Item addFolder(StubServer s, StubServer.User user, long parentId, String name) {
        State st = state(s);
        Item parent = folder(s, user, parentId);
        Item item = new Item(s.nextId(), true, name, parent.id, user.id, System.currentTimeMillis());
        st.items.put(item.id, item);
        touch(item, user, "add");
        return item;
    }

    /** Adds a file with the given content (tests set up trees with it); answers the new file. */
    public static Item addFile(StubServer s, StubServer.User user, long parentId, String name, byte[] content) throws IOException {
        State st = state(s);
        Item parent = folder(s, user, parentId);
        Item item = new Item(s.nextId(), false, name, parent.id, user.id, System.currentTimeMillis());
        File tmp = File.createTempFile("doc", ".tmp", s.dir("docs"));
        Files.write(tmp.toPath(), content);
        addVersion(s, item, user, tmp);
        st.items.put(item.id, item);
        touch(item, user, "add");
        return item;
    }

    /** Names of the items in a folder (a space id or a folder id), folders first. */
    public static List<String> names(StubServer s, StubServer.User user, long folderId) {
        List<String> names = new ArrayList<>();
        Item folder = folder(s, user, folderId);
        if (folder != null) for (Item i : children(s, folder)) names.add(i.name);
        return names;
    }

    /** The item of this name in a folder, or null. */
    public static Item child(StubServer s, StubServer.User user, long folderId, String name) {
        Item folder = folder(s, user, folderId);
        if (folder != null) for (Item i : children(s, folder)) if (i.name.equals(name)) return i;
        return null;
    }

    /** The stored versions of a file, oldest first ("1.0", "2.0"...). */
    public static List<String> versions(Item file) {
        List<String> list = new ArrayList<>();
        for (Version v : file.versions) list.add(v.version);
        return list;
    }

    /** Stores a new version of a file with this content, as an edit by the user. */
    public static void addFileVersion(StubServer s, StubServer.User user, Item file, byte[] content) throws IOException {
        File tmp = File.createTempFile("doc", ".tmp", s.dir("docs"));
        Files.write(tmp.toPath(), content);
        addVersion(s, file, user, tmp);
        touch(file, user, "edit");
    }

    /** Deletes an item as the user, as the batch delete does (the item keeps its log). */
    public static void delete(StubServer s, StubServer.User user, Item item) {
        item.deleted = true;
        touch(item, user, "delete");
    }

    /** A download of the file by the user, as the file download call records it. */
    public static void downloaded(StubServer s, StubServer.User user, Item file) {
        visit(s, user, file, "download");
        touch(file, user, "download");
    }

    /** Locks a file for editing by the user, as lockFile does. */
    public static void lock(StubServer s, StubServer.User user, Item file) {
        state(s).locks.put(file.id, new Lock(user.id, user.name, System.currentTimeMillis(), 4));
    }

    /** The id of the user holding the file's edit lock, or 0. */
    public static long lockHolder(StubServer s, Item file) {
        Lock lock = state(s).locks.get(file.id);
        return lock == null ? 0 : lock.userId;
    }

    /** Whether the user asked the lock holder to unlock the file. */
    public static boolean unlockRequested(StubServer s, StubServer.User user, Item file) {
        return state(s).unlockRequests.getOrDefault(file.id, Collections.emptySet()).contains(user.id);
    }

    /** Marks an item as the user's favourite. */
    public static void favorite(StubServer s, StubServer.User user, Item item) {
        state(s).favorites.computeIfAbsent(user.id, k -> ConcurrentHashMap.newKeySet()).add(item.id);
    }

    /** Whether the item is among the user's favourites. */
    public static boolean isFavorite(StubServer s, StubServer.User user, Item item) {
        return state(s).favorites.getOrDefault(user.id, Collections.emptySet()).contains(item.id);
    }

    /** Records a visit of the user to the item ("download", "edit", "add"...), newest first. */
    public static void visited(StubServer s, StubServer.User user, Item item, String operate) {
        visit(s, user, item, operate);
    }

    // ------------------------------------------------------------------ the tree

    /** The folder a (possibly special) folder id names, for this user; null when none. */
    static Item folder(StubServer s, StubServer.User user, long id) {
        if (id == MINE) return mineRoot(s, user);
        if (id == COMPANY) return companyRoot(s);
        Item item = state(s).items.get(id);
        return item != null && item.folder && !item.deleted ? item : null;
    }

    /** The space (-1 or -2) a folder lies in, or 0. */
    static long space(StubServer s, Item item) {
        State st = state(s);
        Item at = item;
        while (at != null) {
            if (at.id == st.companyRoot) return COMPANY;
            if (st.mineRoots.containsValue(at.id)) return MINE;
            at = st.items.get(at.parentId);
        }
        return 0;
    }

    /** Whether the user may reach the item: company space, or the user's own space. */
    static boolean reachable(StubServer s, StubServer.User user, Item item) {
        long space = space(s, item);
        if (space == COMPANY) return true;
        if (space == MINE) {
            Item root = item;
            State st = state(s);
            while (root.parentId != 0 && st.items.containsKey(root.parentId)) root = st.items.get(root.parentId);
            return root.ownerId == user.id;
        }
        return false;
    }

    static List<Item> children(StubServer s, Item folder) {
        List<Item> list = new ArrayList<>();
        for (Item i : state(s).items.values()) {
            if (i.parentId == folder.id && !i.deleted) list.add(i);
        }
        list.sort(Comparator.comparing((Item i) -> !i.folder).thenComparing(i -> i.name.toLowerCase(Locale.ROOT)));
        return list;
    }

    /** The names from the space root down to the item, joined with "/". */
    static String path(StubServer s, Item item) {
        return path(s, item, at -> at.name);
    }

    /** What part gives for each item from the space root down to the item, joined with "/". */
    static String path(StubServer s, Item item, Function<Item, String> part) {
        State st = state(s);
        List<String> names = new ArrayList<>();
        for (Item at = item; at != null; at = st.items.get(at.parentId)) names.add(part.apply(at));
        Collections.reverse(names);
        return String.join("/", names);
    }

    /** 0 when the name may be used in the folder, else the error code (-2 bad name, -5 exists). */
    static int checkName(StubServer s, Item folder, String name, long except) {
        if (name == null || name.trim().isEmpty() || BAD_NAME.matcher(name).find()) return -2;
        for (Item c : children(s, folder)) {
            if (c.id != except && c.name.equalsIgnoreCase(name.trim())) return -5;
        }
        return 0;
    }

    static void touch(Item item, StubServer.User user, String operate) {
        long now = System.currentTimeMillis();
        item.modified = now;
        item.lastOperatorId = user.id;
        item.lastOperatorName = user.name;
        item.lastOperate = operate;
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("logId", item.log.size() + 1L);
        row.put("userId", user.id);
        row.put("userName", user.name);
        row.put("operate", operate);
        row.put("operateDate", date(now));
        row.put("folderId", item.folder ? item.id : item.parentId);
        row.put("fType", item.folder ? 2 : 1);
        row.put("fileId", item.folder ? 0 : item.id);
        row.put("itemName", item.name);
        Version v = item.last();
        if (v != null) row.put("fileVersion", v.version);
        item.log.add(row);
    }

    static void visit(StubServer s, StubServer.User user, Item item, String operate) {
        List<Object[]> list = state(s).visits.computeIfAbsent(user.id, k -> new CopyOnWriteArrayList<>());
        list.removeIf(v -> (Long) v[0] == item.id);
        list.add(0, new Object[]{item.id, operate, System.currentTimeMillis()});
    }

    static String date(long time) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date(time));
    }

    static Version addVersion(StubServer s, Item item, StubServer.User user, File content) throws IOException {
        Version last = item.last();
        String version = last == null ? "1.0" : (Integer.parseInt(last.version.split("\\.")[0]) + 1) + ".0";
        File dir = new File(s.dir("docs"), String.valueOf(item.id));
        dir.mkdirs();
        File file = new File(dir, version);
        Files.move(content.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        Version v = new Version(s.nextId(), version, file, file.length(), System.currentTimeMillis(), user.id, user.name, sha1(file));
        item.versions.add(v);
        return v;
    }

    static String sha1(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) md.update(buf, 0, n);
            StringBuilder sb = new StringBuilder();
            for (byte b : md.digest()) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    /**
     * The item an item id string names ("d123-1", "f-2-1", or a plain id): its first number is
     * the item's id (a negative one a space), the rest is ignored. Null when there is none.
     */
    static Item item(StubServer s, StubServer.User user, String idStr) {
        if (idStr == null) return null;
        Matcher m = Pattern.compile("^[A-Za-z]*(-?\\d+)").matcher(idStr.trim());
        if (!m.find()) return null;
        long id;
        try {
            id = Long.parseLong(m.group(1));
        } catch (NumberFormatException e) {
            return null;
        }
        if (id == MINE || id == COMPANY) return folder(s, user, id);
        Item item = state(s).items.get(id);
        return item != null && !item.deleted ? item : null;
    }

    /** An item as the app's model.folder.FileInfo. */
    static Map<String, Object> info(StubServer s, StubServer.User user, Item item) {
        State st = state(s);
        Map<String, Object> m = new LinkedHashMap<>();
        boolean root = item.id == st.companyRoot || st.mineRoots.containsValue(item.id);
        long id = root ? (item.id == st.companyRoot ? COMPANY : MINE) : item.id;
        m.put("fId", id);
        m.put("fName", item.name);
        int dot = item.name.lastIndexOf('.');
        m.put("extName", !item.folder && dot > 0 ? item.name.substring(dot + 1) : "");
        Version v = item.last();
        m.put("fileSize", v == null ? 0 : v.size);
        m.put("version", v == null ? "" : v.version);
        m.put("fType", item.folder ? 2 : 1);
        m.put("createDate", item.createDate);
        m.put("lastOperatorDate", item.modified);
        m.put("lastOperatorId", item.lastOperatorId);
        m.put("lastOperatorName", item.lastOperatorName);
        m.put("rights", item.rights);
        m.put("order", 0);
        m.put("operateType", item.lastOperate);
        m.put("ownerId", item.ownerId);
        m.put("serveCode", s.serverCode);
        // item status bits as the app reads them (Constant.Doc.Status): secret (a level above
        // public), favourite, followed
        long status = 0;
        if (SharingCalls.secretLevel(s, item) > 1) status |= SECRET;
        if (st.favorites.getOrDefault(user.id, Collections.emptySet()).contains(item.id)) status |= FAVORITE;
        if (st.interests.getOrDefault(user.id, Collections.emptySet()).contains(item.id)) status |= INTEREST_MODIFY;
        m.put("itemStatus", status);
        m.put("serverId", s.serverId);
        Lock lock = st.locks.get(item.id);
        if (lock != null) {
            m.put("lockTime", lock.time);
            // who is editing it (FileInfo.editorList)
            Map<String, Object> editor = new LinkedHashMap<>();
            editor.put("userId", lock.userId);
            editor.put("name", lock.userName);
            editor.put("groupName", "");
            m.put("editorList", List.of(editor));
        }
        Item parent = st.items.get(item.parentId);
        long parentId = parent == null ? 0 : (parent.id == st.companyRoot ? COMPANY : st.mineRoots.containsValue(parent.id) ? MINE : parent.id);
        m.put("parentFolderId", parentId);
        // the path of the folder it is in (its parent's name last)
        m.put("pathString", parent == null ? "" : path(s, parent));
        m.put("itemIdStr", (item.folder ? "f" : "d") + id);
        m.put("parentItemIdStr", parent == null ? "r0" : "f" + parentId);
        m.put("pathItemIdStr", "f" + parentId);
        return m;
    }

    static List<Map<String, Object>> infos(StubServer s, StubServer.User user, List<Item> items) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Item i : items) list.add(info(s, user, i));
        return list;
    }

    /** {"result":-1,"data":{"count":n,"orderTypeInfo":...,"itemList":[...]}} */
    static Map<String, Object> list(StubServer s, StubServer.User user, List<Item> items, int[] order) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("count", items.size());
        if (order != null) {
            Map<String, Object> o = new LinkedHashMap<>();
            o.put("hasCustomOrder", false);
            o.put("orderType", order[0]);
            o.put("orderState", order[1]);
            data.put("orderTypeInfo", o);
        }
        data.put("itemList", infos(s, user, items));
        return StubServer.ok(data);
    }

    /** A bare number reply (older rest calls). */
    static String bare(long value) {
        return String.valueOf(value);
    }

    /** {"result":{"result":code}, extra...} (older json calls). */
    static Map<String, Object> nested(int code, Object... extra) {
        Map<String, Object> m = StubServer.nested(code);
        for (int i = 0; i + 1 < extra.length; i += 2) m.put((String) extra[i], extra[i + 1]);
        return m;
    }

    static long[] ids(JsonObject o, String name) {
        if (o == null || !o.has(name) || !o.get(name).isJsonArray()) return new long[0];
        JsonArray a = o.getAsJsonArray(name);
        long[] ids = new long[a.size()];
        for (int i = 0; i < ids.length; i++) ids[i] = a.get(i).getAsLong();
        return ids;
    }

    // ------------------------------------------------------------------ operations

    static Item copy(StubServer s, StubServer.User user, Item item, Item target) throws IOException {
        State st = state(s);
        String name = item.name;
        for (int n = 2; checkName(s, target, name, 0) == -5; n++) {
            int dot = item.folder ? -1 : item.name.lastIndexOf('.');
            name = dot > 0 ? item.name.substring(0, dot) + " (" + n + ")" + item.name.substring(dot) : item.name + " (" + n + ")";
        }
        Item c = new Item(s.nextId(), item.folder, name, target.id, user.id, System.currentTimeMillis());
        Version v = item.last();
        if (v != null) {
            File tmp = File.createTempFile("doc", ".tmp", s.dir("docs"));
            Files.copy(v.file.toPath(), tmp.toPath(), StandardCopyOption.REPLACE_EXISTING);
            addVersion(s, c, user, tmp);
        }
        st.items.put(c.id, c);
        touch(c, user, "copy");
        if (item.folder) {
            for (Item child : children(s, item)) copy(s, user, child, c);
        }
        return c;
    }

    static boolean inside(StubServer s, Item item, Item folder) {
        State st = state(s);
        for (Item at = folder; at != null; at = st.items.get(at.parentId)) {
            if (at.id == item.id) return true;
        }
        return false;
    }

    /** Batch delete, copy or move: one result per item. */
    static Object batch(StubServer.Request r, String operate) throws IOException {
        StubServer s = r.server;
        StubServer.User me = r.user();
        JsonObject body = r.jsonObject();
        Item target = null;
        if (!operate.equals("delete")) {
            target = folder(s, me, body.has("targetFolderId") ? body.get("targetFolderId").getAsLong() : 0);
            if (target == null || !reachable(s, me, target)) return StubServer.result(-3);
        }
        List<Map<String, Object>> results = new ArrayList<>();
        boolean all = true;
        for (String kind : new String[]{"folderIdArray", "fileIdArray"}) {
            for (long id : ids(body, kind)) {
                Item item = state(s).items.get(id);
                int code;
                if (item == null || item.deleted || item.folder != kind.startsWith("folder")) code = -3;
                else if (!reachable(s, me, item)) code = -4;
                else if (operate.equals("delete")) {
                    item.deleted = true;
                    touch(item, me, "delete");
                    code = -1;
                } else if (operate.equals("copy")) {
                    copy(s, me, item, target);
                    code = -1;
                } else if (item.folder && inside(s, item, target)) code = -2;
                else if (checkName(s, target, item.name, item.id) == -5) code = -5;
                else {
                    item.parentId = target.id;
                    touch(item, me, "move");
                    code = -1;
                }
                all &= code == -1;
                Map<String, Object> m = new LinkedHashMap<>();
                m.put(kind.startsWith("folder") ? "folderId" : "fileId", id);
                m.put("result", code);
                results.add(m);
            }
        }
        Map<String, Object> reply = StubServer.result(all ? -1 : -2);
        reply.put("data", results);
        return reply;
    }

    static Object rename(StubServer.Request r, boolean folder) {
        StubServer s = r.server;
        StubServer.User me = r.user();
        Item item = state(s).items.get(r.longParam(folder ? "folderId" : "fileId", 0));
        if (item == null || item.deleted || item.folder != folder) return bare(-3);
        if (!reachable(s, me, item)) return bare(-4);
        String name = r.param("filename");
        Item parent = state(s).items.get(item.parentId);
        int check = parent == null ? -4 : checkName(s, parent, name, item.id);
        if (check != 0) return bare(check);
        item.name = name.trim();
        touch(item, me, "rename");
        return bare(-1);
    }

    static Object mark(StubServer.Request r, boolean folder, boolean favorite, boolean add) {
        StubServer s = r.server;
        StubServer.User me = r.user();
        Item item = state(s).items.get(r.longParam(folder ? "folderId" : "fileId", 0));
        if (item == null || item.deleted || item.folder != folder) return bare(-3);
        if (!reachable(s, me, item)) return bare(-4);
        Map<Long, Set<Long>> marks = favorite ? state(s).favorites : state(s).interests;
        Set<Long> set = marks.computeIfAbsent(me.id, k -> ConcurrentHashMap.newKeySet());
        if (add) set.add(item.id);
        else set.remove(item.id);
        return bare(-1);
    }

    static List<Item> marked(StubServer s, StubServer.User me, boolean favorite) {
        Set<Long> set = (favorite ? state(s).favorites : state(s).interests).getOrDefault(me.id, Collections.emptySet());
        List<Item> list = new ArrayList<>();
        for (long id : set) {
            Item item = state(s).items.get(id);
            if (item != null && !item.deleted && reachable(s, me, item)) list.add(item);
        }
        list.sort(Comparator.comparing((Item i) -> i.name.toLowerCase(Locale.ROOT)));
        return list;
    }

    static Object createFolder(StubServer s, StubServer.User me, long folderId, String name) {
        Item parent = folder(s, me, folderId);
        if (parent == null) return bare(-3);
        if (!reachable(s, me, parent)) return bare(-4);
        int check = checkName(s, parent, name, 0);
        if (check != 0) return bare(check);
        return bare(addFolder(s, me, folderId, name.trim()).id);
    }

    static Item fileOf(StubServer.Request r, String param) {
        Item item = state(r.server).items.get(r.longParam(param, 0));
        if (item == null || item.deleted || item.folder || !reachable(r.server, r.user(), item)) return null;
        return item;
    }

    static Version version(Item item, String version) {
        if (version == null || version.isEmpty()) return item.last();
        for (Version v : item.versions) if (v.version.equals(version)) return v;
        return null;
    }

    static Object download(StubServer.Request r) {
        StubServer.User me = r.user();
        Item item = fileOf(r, "fileId");
        if (item == null) return StubServer.Reply.status(404, "{\"result\":-3}");
        Version v = version(item, r.param("version"));
        if (v == null) return StubServer.Reply.status(404, "{\"result\":-3}");
        visit(r.server, me, item, "download");
        touch(item, me, "download");
        return StubServer.Reply.file(v.file, "application/octet-stream").attachment(item.name);
    }

    static String previewType(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        if (n.endsWith(".pdf")) return "pdf";
        if (n.endsWith(".xls") || n.endsWith(".xlsx") || n.endsWith(".csv")) return "page";
        return "pdf";
    }

    /** A preview entry: the stored file itself, fetched from "preview/view". */
    static Map<String, Object> preview(StubServer s, Item item, String token) {
        String key = UUID.randomUUID().toString();
        state(s).previews.put(key, item.id);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("result", -1);
        m.put("fileId", item.id);
        m.put("previewKey", key);
        m.put("url", s.url() + "preview/view?key=" + key + "&access_token=" + token);
        m.put("type", previewType(item.name));
        m.put("newPage", false);
        return m;
    }

    static Object lock(StubServer.Request r) {
        StubServer.User me = r.user();
        Item item = fileOf(r, "fileId");
        if (item == null) return nested(-3);
        State st = state(r.server);
        Lock lock = st.locks.get(item.id);
        if (lock == null || lock.userId == me.id) {
            lock = new Lock(me.id, me.name, System.currentTimeMillis(), r.intParam("client", 4));
            st.locks.put(item.id, lock);
            st.unlockRequests.remove(item.id);
            return nested(-1, "key", UUID.randomUUID().toString(), "info", lockInfo(item, lock));
        }
        return nested(-26, "info", lockInfo(item, lock));
    }

    static Map<String, Object> lockInfo(Item item, Lock lock) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("userId", lock.userId);
        m.put("userName", lock.userName);
        m.put("lockTime", lock.time);
        m.put("clientType", lock.clientType);
        m.put("fileId", item.id);
        return m;
    }

    // ------------------------------------------------------------------ routes

    static void register(StubServer s) {
        // --- lists
        s.route("POST", "services2/folder/query/getSubItemList", r -> {
            StubServer.User me = r.user();
            JsonObject body = r.jsonObject();
            String idStr = body.has("itemIdStr") ? body.get("itemIdStr").getAsString() : "r0";
            if (idStr.equals("r0")) {
                Item company = companyRoot(s), mine = mineRoot(s, me);
                Item shared = new Item(SHARED, true, "Shared with me", 0, 0, company.createDate);
                List<Map<String, Object>> spaces = infos(s, me, List.of(company, mine));
                Map<String, Object> sh = info(s, me, shared);
                sh.put("fId", SHARED);
                sh.put("itemIdStr", "f" + SHARED);
                spaces.add(sh);
                Map<String, Object> data = new LinkedHashMap<>();
                data.put("count", spaces.size());
                data.put("itemList", spaces);
                return StubServer.ok(data);
            }
            if (idStr.matches("^[A-Za-z]*-3(\\D.*)?$")) {
                return list(s, me, new ArrayList<>(), new int[]{2, 1});
            }
            Item folder = item(s, me, idStr);
            if (folder == null || !folder.folder) return StubServer.result(-3);
            if (!reachable(s, me, folder)) return StubServer.result(-4);
            List<Item> all = children(s, folder);
            long from = body.has("from") ? body.get("from").getAsLong() : 0;
            long rows = body.has("rows") && body.get("rows").getAsLong() > 0 ? body.get("rows").getAsLong() : Long.MAX_VALUE;
            List<Item> page = all.subList((int) Math.min(from, all.size()), (int) Math.min(all.size(), from + Math.min(rows, Integer.MAX_VALUE)));
            int[] order = state(s).orders.getOrDefault(me.id + ":" + folder.id, new int[]{2, 1});
            Map<String, Object> reply = list(s, me, page, order);
            ((Map<String, Object>) reply.get("data")).put("count", all.size());
            return reply;
        });
        s.route("POST", "services2/folder/query/getItemInfo/{itemIdStr}", r -> {
            StubServer.User me = r.user();
            Item item = item(s, me, r.param("itemIdStr"));
            if (item == null) return StubServer.result(-3);
            if (!reachable(s, me, item)) return StubServer.result(-4);
            return StubServer.ok(info(s, me, item));
        });
        s.route("POST", "services2/search/searchDoc2", r -> {
            StubServer.User me = r.user();
            JsonObject body = r.jsonObject();
            String keyword = body.has("keyword") && !body.get("keyword").isJsonNull() ? body.get("keyword").getAsString().trim() : "";
            if (keyword.isEmpty()) return StubServer.result(-2);
            long folderId = body.has("folderId") ? body.get("folderId").getAsLong() : MINE;
            List<Item> found = new ArrayList<>();
            List<Item> roots = new ArrayList<>();
            if (folderId == 0) {
                roots.add(companyRoot(s));
                roots.add(mineRoot(s, me));
            } else {
                Item root = folder(s, me, folderId);
                if (root == null) return StubServer.result(-3);
                roots.add(root);
            }
            for (Item root : roots) {
                for (Item i : state(s).items.values()) {
                    if (!i.deleted && i.id != root.id && inside(s, root, i) && reachable(s, me, i)
                            && i.name.toLowerCase(Locale.ROOT).contains(keyword.toLowerCase(Locale.ROOT))) found.add(i);
                }
            }
            found.sort(Comparator.comparing((Item i) -> i.name.toLowerCase(Locale.ROOT)));
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("end", true);
            data.put("scrollId", UUID.randomUUID().toString());
            data.put("docList", infos(s, me, found));
            return StubServer.ok(data);
        });
        s.route("POST", "services2/search/clearScroll", r -> StubServer.ok());
        s.route("GET", "services2/folder/query/getFavoriteList", r -> list(s, r.user(), marked(s, r.user(), true), null));
        s.route("GET", "services2/folder/query/getInterestList", r -> list(s, r.user(), marked(s, r.user(), false), null));
        s.route("GET", "services2/folder/query/getMyLastVisitList/{from}/{rows}", r -> {
            StubServer.User me = r.user();
            List<Map<String, Object>> list = new ArrayList<>();
            for (Object[] v : state(s).visits.getOrDefault(me.id, Collections.emptyList())) {
                Item item = state(s).items.get((Long) v[0]);
                if (item == null || item.deleted || !reachable(s, me, item)) continue;
                Map<String, Object> m = info(s, me, item);
                m.put("operateType", v[1]);
                m.put("lastOperatorDate", v[2]);
                m.put("lastOperatorId", me.id);
                m.put("lastOperatorName", me.name);
                list.add(m);
            }
            int from = (int) Math.min(r.longParam("from", 0), list.size());
            int rows = (int) Math.min(list.size() - from, Math.max(0, r.longParam("rows", list.size())));
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("count", list.size());
            data.put("itemList", list.subList(from, from + rows));
            return StubServer.ok(data);
        });
        s.route("POST", "services2/folder/operate/saveUserOrderColumn", r -> {
            JsonObject body = r.jsonObject();
            Item folder = folder(s, r.user(), body.get("folderId").getAsLong());
            if (folder == null) return StubServer.result(-3);
            state(s).orders.put(r.user().id + ":" + folder.id, new int[]{body.get("orderType").getAsInt(), body.get("orderState").getAsInt()});
            return StubServer.ok();
        });

        // --- create and upload
        s.route("GET", "services/rest/operate/addFolder2/{folderId}/{filename}",
                r -> createFolder(s, r.user(), r.longParam("folderId", 0), r.param("filename")));
        s.route("POST", "services/json/operate/createFile", r -> {
            StubServer.User me = r.user();
            Item parent = folder(s, me, r.longParam("folderId", 0));
            if (parent == null) return nested(-3);
            if (!reachable(s, me, parent)) return nested(-4);
            String name = r.param("fileName");
            int check = checkName(s, parent, name, 0);
            if (check != 0) return nested(check);
            Item item = addFile(s, me, r.longParam("folderId", 0), name.trim(), new byte[0]);
            return nested(-1, "fileId", item.id);
        });
        s.route("POST", "services/json/operate/createFolderByPathList", r -> {
            StubServer.User me = r.user();
            Item at = folder(s, me, r.longParam("parentId", 0));
            if (at == null) return nested(-3);
            if (!reachable(s, me, at)) return nested(-4);
            List<Long> ids = new ArrayList<>();
            for (String name : r.param("pathListString", "").split("[/\\\\]")) {
                if (name.trim().isEmpty()) continue;
                Item next = null;
                for (Item c : children(s, at)) if (c.folder && c.name.equalsIgnoreCase(name.trim())) next = c;
                if (next == null) {
                    if (checkName(s, at, name, 0) != 0) return nested(-5);
                    next = addFolder(s, me, at.id, name.trim());
                }
                ids.add(next.id);
                at = next;
            }
            if (ids.isEmpty()) return nested(-2);
            return nested(-1, "folderIdArray", ids);
        });
        s.route("POST", "services/json/operate/uploadFileIdentity2", r -> {
            StubServer.User me = r.user();
            Item parent = folder(s, me, r.longParam("folderId", 0));
            if (parent == null) return nested(-3);
            String sha1 = r.param("sha1String", "");
            String name = new File(r.param("filePathString", "")).getName();
            for (Item i : state(s).items.values()) {
                Version v = i.last();
                if (i.deleted || v == null || !sha1.equalsIgnoreCase(v.sha1) || !reachable(s, me, i)) continue;
                if (checkName(s, parent, name, 0) != 0) return nested(-5, "fileIdArray", new long[0]);
                File tmp = File.createTempFile("doc", ".tmp", s.dir("docs"));
                Files.copy(v.file.toPath(), tmp.toPath(), StandardCopyOption.REPLACE_EXISTING);
                Item item = new Item(s.nextId(), false, name, parent.id, me.id, System.currentTimeMillis());
                addVersion(s, item, me, tmp);
                state(s).items.put(item.id, item);
                touch(item, me, "add");
                visit(s, me, item, "add");
                return nested(-1, "fileIdArray", new long[]{item.id});
            }
            return nested(-1, "fileIdArray", new long[0]);
        });
        s.route("POST", "services/json/operate/prepareFileUpload", r -> {
            StubServer.User me = r.user();
            long folderId = r.longParam("folderId", 0);
            Item parent = folder(s, me, folderId);
            if (parent == null) return nested(-3);
            if (!reachable(s, me, parent)) return nested(-4);
            long size = r.longParam("fileSize", 0);
            if (me.limitFileSize >= 0 && size > me.limitFileSize) return nested(-24);
            String name = r.param("fileName");
            Item existing = null;
            for (Item c : children(s, parent)) if (!c.folder && c.name.equalsIgnoreCase(name)) existing = c;
            if (existing == null && checkName(s, parent, name, 0) != 0) return nested(-2);
            long id = existing != null ? existing.id : s.nextId();
            state(s).prepared.put(id, new Object[]{parent.id, name, size, me.id});
            return nested(-1, "fileId", id);
        });
        s.route("POST", "UploadServlet", r -> {
            StubServer.User me = r.user();
            StubServer.Part part = r.file("file");
            if (part == null) return StubServer.Reply.status(400, "{\"result\":-2}");
            File tmp = File.createTempFile("upload", ".tmp", s.dir("docs"));
            part.saveTo(tmp);
            State st = state(s);
            long fake = r.longParam("fakeFileId", 0);
            Item item;
            if (fake != 0) {
                Object[] p = st.prepared.remove(fake);
                if (p == null) return StubServer.Reply.status(400, "{\"result\":-3}");
                item = st.items.get(fake);
                if (item == null || item.deleted) {
                    item = new Item(fake, false, (String) p[1], (Long) p[0], me.id, System.currentTimeMillis());
                    addVersion(s, item, me, tmp);
                    st.items.put(item.id, item);
                    touch(item, me, "add");
                } else {
                    addVersion(s, item, me, tmp);
                    touch(item, me, "edit");
                }
                visit(s, me, item, "add");
            } else {
                item = fileOf(r, "fileId");
                if (item == null) return StubServer.Reply.status(404, "{\"result\":-3}");
                Lock lock = st.locks.get(item.id);
                if (lock != null && lock.userId != me.id) return StubServer.Reply.status(409, "{\"result\":-26}");
                addVersion(s, item, me, tmp);
                touch(item, me, "edit");
                visit(s, me, item, "edit");
            }
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("fileId", item.id);
            m.put("fileVersion", item.last().version);
            return m;
        });

        // --- download, info, preview, thumbnails
        s.route("GET", "DownloadServlet", DocsCalls::download);
        s.route("GET", "services/json/query/getFileInfo2/{fileId}", r -> {
            Item item = fileOf(r, "fileId");
            // The program's clients send their device's "mac" header and read the flat form; the
            // middle generation's (without it) the older nested one, as getFolderInfo2 below.
            if (r.header("mac") == null) {
                Item any = state(s).items.get(r.longParam("fileId", 0));
                if (item != null) return nested(-1, "info", InfraCalls.bizEx(s, r.user(), item));
                Map<String, Object> none = new LinkedHashMap<>();
                none.put("fid", any == null || any.deleted || any.folder ? -1 : -2);
                none.put("fType", 3);
                return nested(-1, "info", none);
            }
            return item == null ? StubServer.result(-3) : StubServer.ok(info(s, r.user(), item));
        });
        // The middle generation's form: the folder's item, or a -1 (missing) or -2 (no rights)
        // item of type 3.
        s.route("GET", "services/json/query/getFolderInfo2/{folderId}", r -> {
            Item item = folder(s, r.user(), r.longParam("folderId", 0));
            if (item == null || !reachable(s, r.user(), item)) {
                Map<String, Object> none = new LinkedHashMap<>();
                none.put("fid", item == null ? -1 : -2);
                none.put("fType", 3);
                return nested(-1, "info", none);
            }
            return nested(-1, "info", InfraCalls.bizEx(s, r.user(), item));
        });
        s.route("GET", "services2/preview2/getPreviewDocURI", r -> {
            Item item = fileOf(r, "fileId");
            if (item == null) return StubServer.result(-3);
            visit(s, r.user(), item, "preview");
            Map<String, Object> p = preview(s, item, r.token());
            p.remove("result");
            p.remove("fileId");
            return StubServer.ok(p);
        });
        StubServer.Call batchUri = r -> {
            List<Map<String, Object>> list = new ArrayList<>();
            JsonElement body = r.json();
            if (body != null && body.isJsonArray()) {
                for (JsonElement e : body.getAsJsonArray()) {
                    long id = e.isJsonObject() ? e.getAsJsonObject().get("fileId").getAsLong() : e.getAsLong();
                    Item item = state(s).items.get(id);
                    if (item == null || item.deleted || item.folder || !reachable(s, r.user(), item)) {
                        Map<String, Object> m = new LinkedHashMap<>();
                        m.put("result", -3);
                        m.put("fileId", id);
                        list.add(m);
                    } else {
                        list.add(preview(s, item, r.token()));
                    }
                }
            }
            return StubServer.ok(list);
        };
        s.route("POST", "services2/preview2/getBatchThumbImageURIList", batchUri);
        s.route("POST", "services2/preview2/getPreviewBatchImageURIList", batchUri);
        StubServer.Call status = r -> {
            List<Map<String, Object>> list = new ArrayList<>();
            JsonElement body = r.json();
            if (body != null && body.isJsonArray()) {
                for (JsonElement e : body.getAsJsonArray()) {
                    String key = e.getAsString();
                    Map<String, Object> m = new LinkedHashMap<>();
                    m.put("result", state(s).previews.containsKey(key) ? -1 : -204);
                    m.put("previewKey", key);
                    list.add(m);
                }
            }
            return StubServer.ok(list);
        };
        // the preview service asks no token: the key names the preview
        s.open("POST", "preview/getConvertStatusList", status);
        s.open("POST", "getConvertStatusList", status);
        s.open("GET", "preview/getConvertStatus/{key}", r ->
                state(s).previews.containsKey(r.param("key", "")) ? StubServer.ok() : StubServer.result(-204));
        s.route("GET", "preview/view", r -> {
            Long id = state(s).previews.get(r.param("key", ""));
            Item item = id == null ? null : state(s).items.get(id);
            if (item == null || item.deleted || item.last() == null) return StubServer.Reply.status(404, "{\"result\":-3}");
            return StubServer.Reply.file(item.last().file, "application/octet-stream");
        });
        s.route("GET", "thumbnail", r -> {
            Item item = fileOf(r, "fileId");
            if (item == null || item.last() == null) return StubServer.Reply.status(404, "{\"result\":-3}");
            return StubServer.Reply.file(item.last().file, "application/octet-stream");
        });
        s.route("GET", "image", r -> {
            Item item = fileOf(r, "fileId");
            Version v = item == null ? null : version(item, r.param("version"));
            if (v == null) return StubServer.Reply.status(404, "{\"result\":-3}");
            return StubServer.Reply.file(v.file, "application/octet-stream");
        });

        // --- rename, delete, copy, move
        s.route("GET", "services/rest/operate/renameFile2/{fileId}/{filename}", r -> rename(r, false));
        s.route("GET", "services/rest/operate/renameFolder2/{folderId}/{filename}", r -> rename(r, true));
        s.route("POST", "services2/batchOperate/delete", r -> batch(r, "delete"));
        s.route("POST", "services2/batchOperate/copy", r -> batch(r, "copy"));
        s.route("POST", "services2/batchOperate/move", r -> batch(r, "move"));

        // --- favourites and follows
        s.route("GET", "services/rest/operate/addFileFavorite2/{fileId}", r -> mark(r, false, true, true));
        s.route("GET", "services/rest/operate/delFileFavorite2/{fileId}", r -> mark(r, false, true, false));
        s.route("GET", "services/rest/operate/addFolderFavorite2/{folderId}", r -> mark(r, true, true, true));
        s.route("GET", "services/rest/operate/delFolderFavorite2/{folderId}", r -> mark(r, true, true, false));
        s.route("GET", "services/rest/operate/addFileInterest2/{fileId}", r -> mark(r, false, false, true));
        s.route("GET", "services/rest/operate/delFileInterest2/{fileId}", r -> mark(r, false, false, false));
        s.route("GET", "services/rest/operate/addFolderInterest2/{folderId}", r -> mark(r, true, false, true));
        s.route("GET", "services/rest/operate/delFolderInterest2/{folderId}", r -> mark(r, true, false, false));

        // --- logs and versions
        s.route("GET", "services/json/lv/getFileLogListFrom/{fileId}/{operate}/{position}/{rows}", r -> logs(r, false));
        s.route("GET", "services/json/lv/getFolderLogListFrom/{folderId}/{operate}/{position}/{rows}", r -> logs(r, true));
        s.route("GET", "services/json/lv/getFileVersionList/{fileId}", r -> {
            Item item = fileOf(r, "fileId");
            if (item == null) return nested(-3);
            List<Map<String, Object>> list = new ArrayList<>();
            for (Version v : item.versions) {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("versionId", v.versionId);
                m.put("fileId", item.id);
                m.put("ownerId", item.ownerId);
                m.put("userId", v.userId);
                m.put("userName", v.userName);
                m.put("version", v.version);
                m.put("fileSize", v.size);
                m.put("updateDate", date(v.date));
                list.add(m);
            }
            return nested(-1, "list", list);
        });

        // --- edit locks
        s.route("GET", "services/json/edit/lockFile/{fileId}/{client}", DocsCalls::lock);
        s.route("GET", "services/json/edit/lockFile/{fileId}/{client}/{socketId}", DocsCalls::lock);
        s.route("GET", "services/json/edit/unlockFile/{fileId}/{client}", r -> {
            Item item = fileOf(r, "fileId");
            if (item == null) return nested(-3);
            Lock lock = state(s).locks.get(item.id);
            if (lock != null && lock.userId != r.user().id) return nested(-4);
            state(s).locks.remove(item.id);
            return nested(-1);
        });
        s.route("GET", "services/json/edit/sendUnlockFileRequest/{fileId}", r -> {
            Item item = fileOf(r, "fileId");
            if (item == null) return nested(-3);
            if (!state(s).locks.containsKey(item.id)) return nested(-2);
            state(s).unlockRequests.computeIfAbsent(item.id, k -> ConcurrentHashMap.newKeySet()).add(r.user().id);
            return nested(-1);
        });
        s.route("GET", "services2/edit/forceUnlockFile/{fileId}", r -> {
            Item item = fileOf(r, "fileId");
            if (item == null) return StubServer.result(-3);
            if (state(s).locks.remove(item.id) == null) return StubServer.result(-2);
            state(s).unlockRequests.remove(item.id);
            return StubServer.ok();
        });
    }

    static Object logs(StubServer.Request r, boolean folder) {
        StubServer s = r.server;
        Item item = folder ? folder(s, r.user(), r.longParam("folderId", 0)) : fileOf(r, "fileId");
        if (item == null || !reachable(s, r.user(), item)) return nested(-3);
        List<Map<String, Object>> rows = new ArrayList<>();
        if (folder) {
            for (Item i : state(s).items.values()) {
                if (i.id == item.id || i.parentId == item.id) rows.addAll(i.log);
            }
        } else {
            rows.addAll(item.log);
        }
        rows.sort(Comparator.comparing((Map<String, Object> m) -> (String) m.get("operateDate")).reversed());
        int from = (int) Math.min(r.longParam("position", 0), rows.size());
        int n = (int) Math.min(rows.size() - from, Math.max(0, r.longParam("rows", rows.size())));
        return nested(-1, "list", rows.subList(from, from + n));
    }
}
