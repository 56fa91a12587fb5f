// Part of the stand-in REST server (see StubServer): the job board that installers answer. A posted answer
// becomes the job's stored status; a bid is kept beside the job under "bids".
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

final class JobRoutes {

    private JobRoutes() {
    }

    static void add(StubServer server) {
        server.route("GET", "/api/1/job", true, call -> {
            installer(server, call);
            return server.array("jobs");
        });
        server.route("POST", "/api/1/job/([^/]+)", true, call -> {
            installer(server, call);
            JsonObject job = find(server, call.group(1));
            String status = StubServer.require(call, "status");
            if (!status.equals("accepted") && !status.equals("refused")) {
                throw new StubServer.Failure(400, "Unknown status " + status);
            }
            String bid = call.params.get("bid");
            if (status.equals("accepted") && job.get("allowBids").getAsInt() == 1 && (bid == null || bid.isEmpty())) {
                throw new StubServer.Failure(400, "Job " + call.group(1) + " needs a bid");
            }
            job.addProperty("status", status);
            if (bid != null && !bid.isEmpty()) {
                server.objectOf("bids").addProperty(call.group(1), bid);
            }
            return job;
        });
    }

    private static void installer(StubServer server, StubServer.Call call) {
        if (!server.user(call.userId).get("role").getAsString().equals("installer")) {
            throw new StubServer.Failure(403, "Jobs are for installers");
        }
    }

    private static JsonObject find(StubServer server, String id) {
        for (JsonElement e : server.array("jobs")) {
            if (e.getAsJsonObject().get("id").getAsString().equals(id)) {
                return e.getAsJsonObject();
            }
        }
        throw new StubServer.Failure(404, "No job " + id);
    }
}
