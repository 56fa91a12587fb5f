// Part of the stand-in REST server (see StubServer): the job board that installers answer. A posted answer
// becomes the job's stored status; a bid is kept beside the job under "bids".
package stubserver;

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
            JsonObject job = StubServer.byId(server.array("jobs"), call.group(1), "job");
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
}
