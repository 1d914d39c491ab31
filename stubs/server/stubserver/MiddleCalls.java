/*
 * Stands for: the document-cloud server's team activity feed as the middle generation's works tab
 * reads it (services/json/lv/getLogListAllInServerFrom), on DocsCalls' folder tree and its log rows.
 */
package stubserver;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reply in the older nested form: {"result":{"result":-1},"list":[rows]}, a row in
 * model.biz.LogBizInfo's fields (fid, fType, fName, fileSize, rights, ownerId, isDeleted, version,
 * parentFolderId, serverCode, operate, operateTime in ISO 8601, operatorId, operatorName), newest
 * first.
 */
final class MiddleCalls {
    /** The feed's operate types after 0 (all), in the works tab's order. */
    private static final String[] OPERATES = {null, "download", "edit", "add", "delete"};

    private MiddleCalls() {
    }

    static void register(StubServer s) {
        // The works tab's older Volley request sends no token, only the session cookie its
        // cookie store keeps (JSESSIONID = the session's access token).
        s.open("GET", "services/json/lv/getLogListAllInServerFrom/{userId}/{type}/{position}/{rows}", r -> {
            StubServer.User me = r.user() != null ? r.user() : OldestCalls.user(r);
            if (me == null) return StubServer.Reply.status(401, "{\"result\":{\"result\":-69}}");
            return feed(s, r, me);
        });
    }

    /** "yyyy-MM-dd HH:mm:ss" as ISO 8601, the form the client's plain Gson reads into a Date. */
    static String iso(String date) {
        if (date == null) return null;
        try {
            java.util.Date d = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.ROOT).parse(date);
            return new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", java.util.Locale.ROOT).format(d);
        } catch (java.text.ParseException e) {
            return null;
        }
    }

    /**
     * Everyone's operations on the items the caller can reach, deleted ones too (their rows carry
     * isDeleted); userId 0 means every user.
     */
    static Object feed(StubServer s, StubServer.Request r, StubServer.User me) {
        long userId = r.longParam("userId", 0);
        int type = (int) r.longParam("type", 0);
        if (type < 0 || type >= OPERATES.length) return DocsCalls.nested(-2);
        String operate = OPERATES[type];
        List<Map<String, Object>> rows = new ArrayList<>();
        for (DocsCalls.Item item : DocsCalls.state(s).items.values()) {
            if (!DocsCalls.reachable(s, me, item)) continue;
            DocsCalls.Version last = item.last();
            for (Map<String, Object> log : item.log) {
                if (userId != 0 && ((Number) log.get("userId")).longValue() != userId) continue;
                if (operate != null && !operate.equals(log.get("operate"))) continue;
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("fid", item.id);
                row.put("fType", item.folder ? 2 : 1);
                row.put("fName", item.name);
                row.put("fileSize", last == null ? 0 : last.size);
                row.put("rights", DocsCalls.FULL_RIGHTS);
                row.put("ownerId", item.ownerId);
                row.put("isDeleted", item.deleted);
                row.put("version", log.get("fileVersion"));
                row.put("parentFolderId", item.parentId);
                row.put("serverCode", s.serverCode);
                row.put("operate", log.get("operate"));
                row.put("operateTime", iso((String) log.get("operateDate")));
                row.put("operatorId", log.get("userId"));
                row.put("operatorName", log.get("userName"));
                rows.add(row);
            }
        }
        rows.sort(Comparator.comparing((Map<String, Object> m) -> (String) m.get("operateTime")).reversed());
        int from = (int) Math.min(Math.max(0, r.longParam("position", 0)), rows.size());
        int n = (int) Math.min(rows.size() - from, Math.max(0, r.longParam("rows", rows.size())));
        return DocsCalls.nested(-1, "list", new ArrayList<>(rows.subList(from, from + n)));
    }
}
