// Part of the stand-in REST server (see StubServer): the work orders, listed per signed-in user.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.ZoneOffset;

final class WorkOrderRoutes {

    static final String[] PARTS = {"workorder", "site", "notes", "pictures", "documents", "tasks"};

    private WorkOrderRoutes() {
    }

    static void add(StubServer server) {
        for (JsonElement e : server.array("workorders")) {
            JsonObject wo = e.getAsJsonObject();
            String day = LocalDate.now(ZoneOffset.UTC).plusDays(wo.get("dayOffset").getAsInt()).toString();
            JsonObject scheduled = StubServer.object("gmtTime", day + " " + wo.get("time").getAsString() + " GMT");
            scheduled.addProperty("siteTime", day + " " + wo.get("time").getAsString() + " GMT");
            wo.add("scheduled", scheduled);
            JsonObject modified = new JsonObject();
            for (String part : PARTS) {
                modified.addProperty(part, "1");
            }
            wo.add("lastModified", modified);
        }
        server.route("GET", "/api/1/workorder", true, call -> {
            JsonObject user = server.user(call.userId);
            String role = user.get("role").getAsString();
            String key = role.equals("installer") ? "installerId" : role.equals("client") ? "clientId" : "projectMgrId";
            String id = call.params.containsKey("project_mgr_id") ? call.params.get("project_mgr_id") : String.valueOf(call.userId);
            JsonArray found = new JsonArray();
            for (JsonElement e : server.array("workorders")) {
                JsonObject wo = e.getAsJsonObject();
                if (wo.get(key).getAsString().equals(id)) {
                    found.add(call.params.containsKey("summary") ? summary(wo) : wo);
                }
            }
            return found;
        });
    }

    private static JsonObject summary(JsonObject wo) {
        JsonObject row = new JsonObject();
        for (String key : new String[]{"id", "siteId", "status", "allottedHours", "scheduled", "lastModified"}) {
            row.add(key, wo.get(key));
        }
        return row;
    }

    /** The work order with this id, or a 404. */
    static JsonObject find(StubServer server, String id) {
        return StubServer.byId(server.array("workorders"), id, "work order");
    }

    /** The entries under this seed key of the work order in the first path group, made on first use. */
    static JsonArray list(StubServer server, String name, StubServer.Call call) {
        String id = find(server, call.group(1)).get("id").getAsString();
        JsonObject all = server.objectOf(name);
        if (!all.has(id)) {
            all.add(id, new JsonArray());
        }
        return all.getAsJsonArray(id);
    }

    /** Marks one part of a work order as changed, so the app's lists flag it. */
    static void touch(JsonObject wo, String part) {
        JsonObject modified = wo.getAsJsonObject("lastModified");
        modified.addProperty(part, String.valueOf(modified.get(part).getAsInt() + 1));
    }
}
