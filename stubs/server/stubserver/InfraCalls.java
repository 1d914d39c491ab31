/*
 * Stands for: the middle generation's folder-list calls of the document-cloud server
 * (services/json/query/getSubItemList3, getFellowSubItemList, getShareUserList) and its server
 * group list (services/json/organization/getServerList), as
 * service.LinksService and the middle generation's screens call them, on DocsCalls' folder tree;
 * and the older REST upload reservation (services/rest/operate/prepareFileUpload) service.SyncService
 * asks for before it hands a file to the upload.
 */
package stubserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Replies are the older nested form: {"result":{"result":-1},"list":[items]}, an item in
 * model.biz.BaseBizExInfo's fields (fid, fType 1 file / 2 folder, fName, ...). Folder -2 is the
 * caller's own space, -1 the company space; a folder the caller cannot reach answers -4, one that
 * does not exist -3.
 */
public final class InfraCalls {

    private InfraCalls() {
    }

    /** Tests: adds a folder under parentId (-2 the user's space, -1 the company's); its id. */
    public static long addFolder(StubServer s, StubServer.User user, long parentId, String name) {
        return DocsCalls.addFolder(s, user, parentId, name).id;
    }

    /** Tests: adds a file with the content under parentId; its id. */
    public static long addFile(StubServer s, StubServer.User user, long parentId, String name, byte[] content)
            throws java.io.IOException {
        return DocsCalls.addFile(s, user, parentId, name, content).id;
    }

    static void register(StubServer s) {
        s.route("GET", "services/json/query/getSubItemList3/{folderId}",
                r -> subItems(s, r.user(), r.longParam("folderId", 0)));
        s.route("GET", "services/json/query/getFellowSubItemList/{folderId}",
                r -> subItems(s, r.user(), r.longParam("folderId", 0)));
        // The server group as service.Initializer reads it (webservice.ServerInfo's flat fields),
        // before sign-in.
        s.open("GET", "services/json/organization/getServerList", r -> List.of(flatServer(s)));
        // The older REST form of prepareFileUpload (service.SyncService): the reserved file id
        // as plain text; a negative code when the folder is missing (-3), out of reach (-4) or the
        // name is not allowed there (-2). The same reservation DocsCalls' UploadServlet fills.
        s.route("GET", "services/rest/operate/prepareFileUpload/{folderId}/{filename}/{fileSize}", r -> {
            StubServer.User me = r.user();
            DocsCalls.Item parent = DocsCalls.folder(s, me, r.longParam("folderId", 0));
            if (parent == null) return StubServer.Reply.text("-3");
            if (!DocsCalls.reachable(s, me, parent)) return StubServer.Reply.text("-4");
            String name = r.param("filename");
            DocsCalls.Item existing = null;
            for (DocsCalls.Item c : DocsCalls.children(s, parent)) {
                if (!c.folder && c.name.equalsIgnoreCase(name)) existing = c;
            }
            if (existing == null && DocsCalls.checkName(s, parent, name, 0) != 0) return StubServer.Reply.text("-2");
            long id = existing != null ? existing.id : s.nextId();
            DocsCalls.state(s).prepared.put(id, new Object[]{parent.id, name, r.longParam("fileSize", 0), me.id});
            return StubServer.Reply.text(String.valueOf(id));
        });
        // Nobody shares with anybody in DocsCalls' tree ("shared with me" is empty).
        s.route("GET", "services/json/query/getShareUserList", r -> {
            Map<String, Object> reply = StubServer.nested(-1);
            reply.put("list", new ArrayList<>());
            return reply;
        });
    }

    static Map<String, Object> flatServer(StubServer s) {
        Map<String, Object> m = new java.util.LinkedHashMap<>();
        m.put("serverId", s.serverId);
        m.put("serverCode", s.serverCode);
        m.put("serverName", s.serverName);
        m.put("webContext", s.webContext);
        m.put("localIp", s.host());
        m.put("hostname", "");
        m.put("remoteIp", "");
        m.put("webPort", s.port());
        m.put("pushPort", s.pushPort > 0 ? s.pushPort : s.port());
        m.put("filePort", s.filePort > 0 ? s.filePort : s.port());
        m.put("pushPortWs", s.port());
        m.put("filePortWs", s.port());
        return m;
    }

    static Map<String, Object> subItems(StubServer s, StubServer.User me, long folderId) {
        DocsCalls.Item folder = DocsCalls.folder(s, me, folderId);
        if (folder == null) return StubServer.nested(-3);
        if (!DocsCalls.reachable(s, me, folder)) return StubServer.nested(-4);
        List<Map<String, Object>> list = new ArrayList<>();
        for (DocsCalls.Item item : DocsCalls.children(s, folder)) {
            list.add(bizEx(s, me, item));
        }
        Map<String, Object> reply = StubServer.nested(-1);
        reply.put("list", list);
        return reply;
    }

    /** An item in BaseBizExInfo's field names, from DocsCalls' newer item info. */
    static Map<String, Object> bizEx(StubServer s, StubServer.User me, DocsCalls.Item item) {
        Map<String, Object> info = DocsCalls.info(s, me, item);
        info.put("fid", info.remove("fId"));
        info.put("serverCode", s.serverCode);
        // the older lists' time text and the user's marks (for the item menu)
        info.put("lastOperateTime", DocsCalls.date(item.modified));
        long status = ((Number) info.get("itemStatus")).longValue();
        info.put("isFavorite", (status & DocsCalls.FAVORITE) != 0);
        info.put("interestType", (status & DocsCalls.INTEREST_MODIFY) != 0 ? 1 : 0);
        return info;
    }
}
