// Part of the stand-in REST server (see StubServer): one work order's basic record, its tasks, the invoice,
// and the technician's sign on / sign off.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

final class WorkOrderDetailRoutes {

    private WorkOrderDetailRoutes() {
    }

    static void add(StubServer server) {
        server.route("GET", "/api/1/workorder/(\\d+)/basic", true, call -> basic(WorkOrderRoutes.find(server, call.group(1))));
        server.route("POST", "/api/1/workorder/(\\d+)/signon", true, call -> {
            JsonObject wo = WorkOrderRoutes.find(server, call.group(1));
            if (wo.get("allowTechSignOn").getAsInt() != 1) {
                throw new StubServer.Failure(403, "Sign on is not allowed for this work order");
            }
            wo.addProperty("techSignedOn", 1);
            wo.addProperty("techSignedOff", 0);
            wo.addProperty("status", "Tech On Site");
            WorkOrderRoutes.touch(wo, "workorder");
            return basic(wo);
        });
        server.route("POST", "/api/1/workorder/(\\d+)/signoff", true, call -> {
            JsonObject wo = WorkOrderRoutes.find(server, call.group(1));
            if (wo.get("allowTechSignOff").getAsInt() != 1) {
                throw new StubServer.Failure(403, "Sign off is not allowed for this work order");
            }
            if (wo.get("techSignedOn").getAsInt() != 1 || wo.get("techSignedOff").getAsInt() != 0) {
                throw new StubServer.Failure(409, "Not signed on to this work order");
            }
            if (!StubServer.require(call, "status").equals("offsite")) {
                throw new StubServer.Failure(400, "Unknown status " + call.params.get("status"));
            }
            wo.addProperty("techSignedOff", 1);
            wo.addProperty("status", "Off Site / Complete");
            wo.addProperty("readyToInvoice", 1);
            WorkOrderRoutes.touch(wo, "workorder");
            return basic(wo);
        });
        server.route("POST", "/api/1/workorder/(\\d+)/invoice", true, call -> {
            JsonObject wo = WorkOrderRoutes.find(server, call.group(1));
            String number = StubServer.require(call, "invoice_number").trim();
            if (number.isEmpty()) {
                throw new StubServer.Failure(400, "Missing invoice_number");
            }
            if (wo.get("readyToInvoice").getAsInt() != 1) {
                throw new StubServer.Failure(409, "Work order is not ready to invoice");
            }
            wo.addProperty("invoiceNumber", number);
            wo.addProperty("invoiceAdded", 1);
            WorkOrderRoutes.touch(wo, "workorder");
            return StubServer.object("invoiceNumber", number);
        });
        server.route("GET", "/api/1/workorder/(\\d+)/task", true, call -> {
            JsonArray shown = new JsonArray();
            for (JsonElement e : WorkOrderRoutes.list(server, "tasks", call)) {
                if (!e.getAsJsonObject().has("rejected")) {
                    shown.add(e);
                }
            }
            return shown;
        });
        server.route("POST", "/api/1/workorder/(\\d+)/task/(\\d+)", true, call -> {
            JsonObject wo = WorkOrderRoutes.find(server, call.group(1));
            String approved = StubServer.require(call, "approved");
            for (JsonElement e : WorkOrderRoutes.list(server, "tasks", call)) {
                JsonObject task = e.getAsJsonObject();
                if (task.get("id").getAsString().equals(call.group(2)) && !task.has("rejected")) {
                    if (task.get("approvalNeeded").getAsInt() != 1 || task.get("approved").getAsInt() != 0) {
                        throw new StubServer.Failure(409, "Task " + call.group(2) + " is not pending approval");
                    }
                    if (approved.equals("1")) {
                        task.addProperty("approved", 1);
                    } else {
                        task.addProperty("rejected", 1);
                    }
                    WorkOrderRoutes.touch(wo, "tasks");
                    return task;
                }
            }
            throw new StubServer.Failure(404, "No task " + call.group(2));
        });
    }

    /** The stored work order, its detail rows led by its status and client. */
    private static JsonObject basic(JsonObject wo) {
        JsonObject basic = wo.deepCopy();
        JsonArray details = new JsonArray();
        details.add(row("Status", wo.get("status").getAsString()));
        details.add(row("Client", wo.get("client").getAsString()));
        details.addAll(wo.getAsJsonArray("details"));
        basic.add("details", details);
        return basic;
    }

    private static JsonObject row(String label, String value) {
        JsonObject row = StubServer.object("label", label);
        row.addProperty("value", value);
        return row;
    }
}
