// Part of the stand-in REST server (see StubServer): the sites.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

final class SiteRoutes {

    private SiteRoutes() {
    }

    static void add(StubServer server) {
        server.route("GET", "/api/1/site", true, call -> server.array("sites"));
        server.route("GET", "/api/1/site/([^/]+)", true, call -> {
            JsonArray found = new JsonArray();
            for (JsonElement e : server.array("sites")) {
                if (e.getAsJsonObject().get("id").getAsString().equals(call.group(1))) {
                    found.add(e);
                }
            }
            if (found.size() == 0) {
                throw new StubServer.Failure(404, "No site " + call.group(1));
            }
            return found;
        });
    }
}
