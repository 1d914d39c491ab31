/*
 * Stands for: the document-cloud server's calls behind the middle generation's files tab
 * (activity.main.files.*): favourites and followed items, a folder's items page by page, search in
 * a folder (the older query and the search service), and the user's recent documents
 * (services/json/lv/getMyLastVisitFrom), on DocsCalls' folder tree, marks and visits.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Replies are the older nested form {"result":{"result":-1},"list":[items]} with items in
 * model.biz.BaseBizExInfo's fields (InfraCalls.bizEx), except the search service's
 * {"result":-1,"data":{"end":true,"scrollId":..,"docList":[items]}}. A folder that does not exist
 * answers -3, one the caller cannot reach -4; a search without a keyword -2.
 */
final class MainFilesCalls {

    private MainFilesCalls() {
    }

    static void register(StubServer s) {
        s.route("GET", "services/json/query/getFavoriteList", r -> marked(s, r.user(), true));
        s.route("GET", "services/json/query/getInterestList", r -> marked(s, r.user(), false));
        // A page of a folder: rows items from page * rows, with the order the user keeps for it.
        s.route("GET", "services/json/query/getSubItemList3From/{folderId}/{page}/{rows}", r -> {
            StubServer.User me = r.user();
            long folderId = r.longParam("folderId", 0);
            Map<String, Object> reply = InfraCalls.subItems(s, me, folderId);
            if (!reply.containsKey("list")) return reply;
            @SuppressWarnings("unchecked")
            List<Map<String, Object>> list = (List<Map<String, Object>>) reply.get("list");
            long rows = Math.max(0, r.longParam("rows", list.size()));
            int from = (int) Math.min(list.size(), Math.max(0, r.longParam("page", 0)) * rows);
            int to = (int) Math.min(list.size(), from + rows);
            reply.put("list", new ArrayList<>(list.subList(from, to)));
            int[] order = DocsCalls.state(s).orders.get(me.id + ":" + DocsCalls.folder(s, me, folderId).id);
            if (order != null) {
                Map<String, Object> sort = new LinkedHashMap<>();
                sort.put("hasCustomOrder", false);
                sort.put("sort", order[0]);
                sort.put("order", order[1]);
                reply.put("order", sort);
            }
            return reply;
        });
        // The older search in a folder: the JSON body (model.param.SearchDocParamInfo) ...
        s.route("POST", "services/json/query/getSearchListFromByFolderId", r -> {
            JsonObject body = r.jsonObject();
            String keyword = "";
            if (body.has("keywordArray") && body.get("keywordArray").isJsonArray()) {
                JsonArray words = body.getAsJsonArray("keywordArray");
                if (words.size() > 0) keyword = words.get(0).getAsString();
            }
            long folderId = body.has("folderId") ? body.get("folderId").getAsLong() : 0;
            int from = body.has("from") ? body.get("from").getAsInt() : 0;
            int rows = body.has("rows") ? body.get("rows").getAsInt() : Integer.MAX_VALUE;
            Object found = search(s, r.user(), folderId, keyword);
            if (!(found instanceof List)) return found;
            @SuppressWarnings("unchecked")
            List<Map<String, Object>> list = (List<Map<String, Object>>) found;
            int start = Math.min(list.size(), Math.max(0, from));
            int end = (int) Math.min(list.size(), (long) start + Math.max(0, rows));
            Map<String, Object> info = new LinkedHashMap<>();
            info.put("count", list.size());
            info.put("list", new ArrayList<>(list.subList(start, end)));
            return DocsCalls.nested(-1, "info", info);
        });
        // ... and its path form: folder, keyword, then file type, keyword type, from and end time.
        s.route("GET", "services/json/query/getSearchListFromByFolderId/{folderId}/{keyword}/{fileType}/{keywordType}/{fromTime}/{endTime}", r -> {
            Object found = search(s, r.user(), r.longParam("folderId", 0), r.param("keyword"));
            return found instanceof List ? DocsCalls.nested(-1, "list", found) : found;
        });
        // The search service, one page holding every match.
        s.route("POST", "services2/search/searchDoc", r -> {
            JsonObject body = r.jsonObject();
            String keyword = body.has("keyword") && !body.get("keyword").isJsonNull() ? body.get("keyword").getAsString() : "";
            long folderId = body.has("folderId") ? body.get("folderId").getAsLong() : 0;
            Object found = search(s, r.user(), folderId, keyword);
            if (!(found instanceof List)) {
                @SuppressWarnings("unchecked")
                Map<String, Object> nested = (Map<String, Object>) found;
                return StubServer.result(((Number) ((Map<?, ?>) nested.get("result")).get("result")).intValue());
            }
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("end", true);
            data.put("scrollId", UUID.randomUUID().toString());
            data.put("docList", found);
            return StubServer.ok(data);
        });
        // The user's recent documents, newest first, as operation-log rows (model.biz.LogBizInfo).
        s.route("GET", "services/json/lv/getMyLastVisitFrom/{from}/{rows}", r -> {
            StubServer.User me = r.user();
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Object[] v : DocsCalls.state(s).visits.getOrDefault(me.id, Collections.emptyList())) {
                DocsCalls.Item item = DocsCalls.state(s).items.get((Long) v[0]);
                if (item == null || !DocsCalls.reachable(s, me, item)) continue;
                Map<String, Object> row = InfraCalls.bizEx(s, me, item);
                row.put("isDeleted", item.deleted);
                row.put("operate", v[1]);
                row.put("operateTime", MiddleCalls.iso(DocsCalls.date((Long) v[2])));
                row.put("operatorId", me.id);
                row.put("operatorName", me.name);
                rows.add(row);
            }
            int from = (int) Math.min(rows.size(), Math.max(0, r.longParam("from", 0)));
            int to = (int) Math.min(rows.size(), from + Math.max(0, r.longParam("rows", rows.size())));
            return DocsCalls.nested(-1, "list", new ArrayList<>(rows.subList(from, to)));
        });
    }

    /** The user's favourites (or followed items) as a nested list. */
    static Map<String, Object> marked(StubServer s, StubServer.User me, boolean favorite) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (DocsCalls.Item item : DocsCalls.marked(s, me, favorite)) list.add(InfraCalls.bizEx(s, me, item));
        return DocsCalls.nested(-1, "list", list);
    }

    /**
     * The reachable items under the folder (0: both spaces) whose names hold the keyword, by name;
     * else the nested error reply.
     */
    static Object search(StubServer s, StubServer.User me, long folderId, String keyword) {
        String key = keyword == null ? "" : keyword.trim().toLowerCase(Locale.ROOT);
        if (key.isEmpty()) return DocsCalls.nested(-2);
        List<DocsCalls.Item> roots = new ArrayList<>();
        if (folderId == 0) {
            roots.add(DocsCalls.companyRoot(s));
            roots.add(DocsCalls.mineRoot(s, me));
        } else {
            DocsCalls.Item root = DocsCalls.folder(s, me, folderId);
            if (root == null) return DocsCalls.nested(-3);
            if (!DocsCalls.reachable(s, me, root)) return DocsCalls.nested(-4);
            roots.add(root);
        }
        List<DocsCalls.Item> found = new ArrayList<>();
        for (DocsCalls.Item root : roots) {
            for (DocsCalls.Item i : DocsCalls.state(s).items.values()) {
                if (!i.deleted && i.id != root.id && DocsCalls.inside(s, root, i) && DocsCalls.reachable(s, me, i)
                        && i.name.toLowerCase(Locale.ROOT).contains(key)) found.add(i);
            }
        }
        found.sort(Comparator.comparing((DocsCalls.Item i) -> i.name.toLowerCase(Locale.ROOT)));
        List<Map<String, Object>> list = new ArrayList<>();
        for (DocsCalls.Item i : found) list.add(InfraCalls.bizEx(s, me, i));
        return list;
    }
}
