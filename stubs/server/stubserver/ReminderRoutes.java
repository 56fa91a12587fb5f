// Part of the stand-in REST server (see StubServer): the installer's answer to an install reminder, kept on the work order.
package stubserver;

import com.google.gson.JsonObject;

final class ReminderRoutes {

    private ReminderRoutes() {
    }

    static void add(StubServer server) {
        server.route("POST", "/api/1/workorder/([^/]+)/eta", true, call -> {
            JsonObject wo = WorkOrderRoutes.find(server, call.group(1));
            JsonObject eta = StubServer.object("delay", StubServer.require(call, "delay"));
            eta.addProperty("reason", StubServer.require(call, "reason"));
            wo.add("eta", eta);
            return eta;
        });
    }
}
