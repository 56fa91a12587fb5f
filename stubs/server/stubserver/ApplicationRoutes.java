// Part of the stand-in REST server (see StubServer): an applicant's sign-up: the new account, the form of each step
// of the application, the three agreements, the submission, and a placeholder of the blank W9 form.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class ApplicationRoutes {

    /**
     * The steps in order and the fields each needs; "info" also needs felony when felon is "1", "docs" see
     * missing().
     */
    private static final Map<String, String[]> NEEDS = new LinkedHashMap<>();

    static {
        NEEDS.put("info", new String[]{"street", "city", "state", "country", "zip", "servicearea", "multi_dispatch",
                "years", "numtechs", "techs_are_employees", "has_insurance", "felon"});
        NEEDS.put("agree_hse", new String[]{"hseagree_name"});
        NEEDS.put("agree_tech", new String[]{"techagree_name"});
        NEEDS.put("agree_tool", new String[]{"toolagree_name"});
        NEEDS.put("skills", new String[]{"skills"});
        NEEDS.put("docs", new String[]{"doc_w9", "photo"});
    }

    private ApplicationRoutes() {
    }

    static void add(StubServer server) {
        server.route("POST", "/api/1/user", false, call -> createUser(server, call));
        server.route("POST", "/api/1/application/(\\d+)", true, call -> {
            int id = Integer.parseInt(call.group(1));
            String step = stepOf(call);
            JsonObject form = new JsonObject();
            call.params.forEach((key, value) -> form.addProperty(key, value));
            form.remove("X-Authorization");
            call.files.forEach((key, file) -> {
                JsonObject stored = StubServer.object("filename", file.getKey());
                stored.addProperty("content", Base64.getEncoder().encodeToString(file.getValue()));
                form.add(key, stored);
            });
            List<String> missing = missing(server, id, step, form);
            if (missing.isEmpty()) {
                server.application(id).add(step, form);
            }
            return status(server, id, step, missing);
        });
        server.route("GET", "/api/1/application/(\\d+)", true, call -> {
            JsonObject status = status(server, Integer.parseInt(call.group(1)), null, null);
            JsonArray open = new JsonArray(); // the sign-in reads the open steps as a list
            status.getAsJsonObject("issues").keySet().forEach(open::add);
            status.add("issues", open);
            return status;
        });
        server.route("GET", "/api/1/application/(\\d+)/(hse|tech|tool)agreement", true, call -> {
            server.application(Integer.parseInt(call.group(1))); // a 404 when the user has no application
            return StubServer.object("html", server.objectOf("agreements").get(call.group(2)).getAsString());
        });
        server.route("POST", "/api/1/application/(\\d+)/submit", true, call -> {
            int id = Integer.parseInt(call.group(1));
            JsonObject status = status(server, id, null, null);
            if (status.get("readyToSubmit").getAsInt() != 1) {
                throw new StubServer.Failure(409, "The application is not complete: " + status.get("issues"));
            }
            server.application(id).addProperty("submitted", System.currentTimeMillis());
            status.addProperty("submitted", 1);
            call.message = "Thank you, your application has been submitted for review.";
            return status;
        });
        server.route("GET", "/forms/fw9.pdf", false, call -> placeholderPdf());
    }

    private static JsonObject createUser(StubServer server, StubServer.Call call) {
        if (!server.accessTokens.remove(call.params.get("X-Authorization").split(":", -1)[0])) {
            throw new StubServer.Failure(401, "Access token is not valid");
        }
        JsonObject user = new JsonObject();
        for (String key : new String[]{"fname", "lname", "company", "email", "phone", "username", "password"}) {
            if (StubServer.require(call, key).trim().isEmpty()) {
                throw new StubServer.Failure(400, "Missing " + key);
            }
            user.addProperty(key, call.params.get(key));
        }
        for (String key : new String[]{"refer", "alt_phone", "fax"}) {
            if (call.params.containsKey(key)) {
                user.addProperty(key, call.params.get(key));
            }
        }
        int id = 0;
        for (JsonElement e : server.array("users")) {
            JsonObject other = e.getAsJsonObject();
            if (other.get("username").getAsString().equalsIgnoreCase(user.get("username").getAsString())) {
                throw new StubServer.Failure(409, "The username " + user.get("username").getAsString() + " is already taken");
            }
            id = Math.max(id, other.get("id").getAsInt());
        }
        id++;
        user.addProperty("id", id);
        user.addProperty("password", StubServer.md5(user.get("password").getAsString()));
        user.addProperty("role", "applicant");
        user.addProperty("photo", "");
        server.array("users").add(user);
        server.objectOf("applications").add(String.valueOf(id), new JsonObject());
        JsonObject answer = StubServer.object("userId", id);
        if ("1".equals(call.params.get("create_token"))) {
            String token = StubServer.newToken();
            server.sessions.put(token, id);
            answer.add("token", StubServer.object("token", token));
        }
        return answer;
    }

    /** The step a form belongs to: the documents come as multipart, the other steps by their first field. */
    private static String stepOf(StubServer.Call call) {
        if (call.contentType != null && call.contentType.startsWith("multipart/")) {
            return "docs";
        }
        for (Map.Entry<String, String[]> step : NEEDS.entrySet()) {
            if (call.params.containsKey(step.getValue()[0])) {
                return step.getKey();
            }
        }
        return "info";
    }

    /** The fields of the form that the step still needs. */
    private static List<String> missing(StubServer server, int id, String step, JsonObject form) {
        List<String> missing = new ArrayList<>();
        for (String key : NEEDS.get(step)) {
            if (blank(form, key)) {
                missing.add(key);
            }
        }
        if (step.equals("info") && !blank(form, "felon") && form.get("felon").getAsString().equals("1") && blank(form, "felony")) {
            missing.add("felony");
        }
        if (step.equals("skills") && !blank(form, "skills") && !form.get("skills").getAsString().matches("\\d+:[1-5](,\\d+:[1-5])*")) {
            missing.add("skills as id:level (1-5)");
        }
        if (step.equals("docs")) {
            if (blank(form, "exempt_workerscomp") && (blank(form, "doc_workerscomp") || blank(form, "exp_workerscomp"))) {
                missing.add("doc_workerscomp and exp_workerscomp, or exempt_workerscomp");
            }
            JsonObject info = server.application(id).getAsJsonObject("info");
            if (info != null && !blank(info, "has_insurance") && info.get("has_insurance").getAsString().equals("1")
                    && (blank(form, "doc_insurance") || blank(form, "exp_insurance"))) {
                missing.add("doc_insurance and exp_insurance");
            }
        }
        return missing;
    }

    private static boolean blank(JsonObject form, String key) {
        return !form.has(key) || form.get(key).isJsonPrimitive() && form.get(key).getAsString().trim().isEmpty();
    }

    /**
     * The first step not yet done, readyToSubmit when none is left, and as issues what each open step still
     * needs: for the step just posted what its form lacked, for the others all that they need.
     */
    private static JsonObject status(StubServer server, int id, String posted, List<String> lacking) {
        JsonObject application = server.application(id);
        JsonObject issues = new JsonObject();
        String next = null;
        for (String step : NEEDS.keySet()) {
            if (!application.has(step)) {
                List<String> needs = step.equals(posted) ? lacking : missing(server, id, step, new JsonObject());
                issues.addProperty(step, "Missing " + String.join(", ", needs));
                next = next == null ? step : next;
            }
        }
        JsonObject status = StubServer.object("step", next == null ? "submit" : next);
        status.addProperty("readyToSubmit", issues.size() == 0 ? 1 : 0);
        status.add("issues", issues);
        status.addProperty("submitted", application.has("submitted") ? 1 : 0);
        return status;
    }

    /** A one-page PDF that says what it stands in for. */
    private static byte[] placeholderPdf() {
        String text = "BT /F1 18 Tf 72 720 Td (Form W-9 placeholder of the stand-in server) Tj ET";
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R"
                        + " /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objects.length; i++) {
            offsets.add(pdf.length());
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) {
            pdf.append(String.format("%010d 00000 n \n", offset));
        }
        pdf.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(xref).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.US_ASCII);
    }
}
