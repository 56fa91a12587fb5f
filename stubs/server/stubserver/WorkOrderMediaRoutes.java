// Part of the stand-in REST server (see StubServer): a work order's notes, questions, pictures, documents and
// signature. Uploaded files are kept in memory as Base64 and served back; pictures and documents share one id
// sequence, as the app keeps their downloads in one table keyed by id.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.URLConnection;
import java.time.Duration;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Map;

final class WorkOrderMediaRoutes {

    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss 'GMT'");
    /** A picture can be deleted until this long after it was last changed. */
    private static final Duration DELETABLE = Duration.ofHours(12);
    private static final String WO = "/api/1/workorder/(\\d+)";

    private WorkOrderMediaRoutes() {
    }

    static void add(StubServer server) {
        for (Map.Entry<String, JsonElement> e : server.objectOf("signatures").entrySet()) {
            WorkOrderRoutes.find(server, e.getKey()).add("signature", e.getValue().getAsJsonObject().get("name"));
        }
        server.route("GET", WO + "/note", true, call -> {
            String role = server.user(call.userId).get("role").getAsString();
            JsonArray found = new JsonArray();
            for (JsonElement e : WorkOrderRoutes.list(server, "notes", call)) {
                String visibility = e.getAsJsonObject().get("visibility").getAsString();
                if (role.equals("employee") || visibility.equals("all") || visibility.equals(role)) {
                    found.add(e);
                }
            }
            return found;
        });
        server.route("POST", WO + "/note", true, call -> {
            String text = StubServer.require(call, "note");
            if (text.trim().isEmpty()) {
                throw new StubServer.Failure(400, "The note is empty");
            }
            String visibility = call.params.getOrDefault("visibility", "");
            JsonObject user = server.user(call.userId);
            JsonObject note = StubServer.object("user", user.get("fname").getAsString() + " " + user.get("lname").getAsString());
            note.addProperty("date", now());
            note.addProperty("note", text);
            note.addProperty("visibility", visibility.isEmpty() ? "all" : visibility);
            WorkOrderRoutes.list(server, "notes", call).add(note);
            WorkOrderRoutes.touch(WorkOrderRoutes.find(server, call.group(1)), "notes");
            return note;
        });
        server.route("GET", WO + "/question", true, call -> WorkOrderRoutes.list(server, "questions", call));
        server.route("POST", WO + "/question/(\\d+)", true, call -> {
            String answer = StubServer.require(call, "answer");
            if (answer.trim().isEmpty()) {
                throw new StubServer.Failure(400, "The answer is empty");
            }
            JsonObject question = item(server, "questions", call);
            question.addProperty("answer", answer);
            return question;
        });
        server.route("GET", WO + "/picture", true, call -> {
            JsonArray found = new JsonArray();
            for (JsonElement e : WorkOrderRoutes.list(server, "pictures", call)) {
                JsonObject row = e.getAsJsonObject().deepCopy();
                row.remove("filedata");
                found.add(row);
            }
            return found;
        });
        server.route("POST", WO + "/picture", true, call -> {
            JsonObject picture = file(server, call, "image");
            picture.addProperty("comment", call.params.getOrDefault("comment", ""));
            picture.add("thumbnail", picture.get("filedata"));
            picture.addProperty("created", now());
            picture.addProperty("lastModified", now());
            WorkOrderRoutes.list(server, "pictures", call).add(picture);
            WorkOrderRoutes.touch(WorkOrderRoutes.find(server, call.group(1)), "pictures");
            return picture;
        });
        server.route("GET", WO + "/picture/(\\d+)", true, call -> download(item(server, "pictures", call)));
        server.route("DELETE", WO + "/picture/(\\d+)", true, call -> {
            JsonObject picture = item(server, "pictures", call);
            ZonedDateTime changed = ZonedDateTime.parse(picture.get("lastModified").getAsString(), DATE.withZone(ZoneOffset.UTC));
            if (changed.plus(DELETABLE).isBefore(ZonedDateTime.now(ZoneOffset.UTC))) {
                throw new StubServer.Failure(403, "The picture can no longer be deleted");
            }
            WorkOrderRoutes.list(server, "pictures", call).remove(picture);
            WorkOrderRoutes.touch(WorkOrderRoutes.find(server, call.group(1)), "pictures");
            return StubServer.object("id", picture.get("id"));
        });
        server.route("GET", WO + "/document", true, call -> {
            JsonArray found = new JsonArray();
            for (JsonElement e : WorkOrderRoutes.list(server, "documents", call)) {
                JsonObject row = new JsonObject();
                for (String key : new String[]{"id", "group", "filename", "note"}) {
                    row.add(key, e.getAsJsonObject().get(key));
                }
                found.add(row);
            }
            return found;
        });
        server.route("POST", WO + "/document", true, call -> {
            String type = StubServer.require(call, "type");
            if (!type.equals("closeout") && !type.equals("installer")) {
                throw new StubServer.Failure(400, "Unknown document type " + type);
            }
            JsonObject document = file(server, call, "file");
            document.addProperty("group", type);
            document.addProperty("note", call.params.getOrDefault("note", ""));
            WorkOrderRoutes.list(server, "documents", call).add(document);
            WorkOrderRoutes.touch(WorkOrderRoutes.find(server, call.group(1)), "documents");
            return StubServer.object("id", document.get("id"));
        });
        server.route("GET", WO + "/document/(\\d+)", true, call -> download(item(server, "documents", call)));
        server.route("POST", WO + "/signature", true, call -> {
            String name = StubServer.require(call, "name");
            if (name.trim().isEmpty()) {
                throw new StubServer.Failure(400, "The signee's name is empty");
            }
            JsonObject signature = StubServer.object("name", name);
            signature.add("filedata", file(server, call, "image").get("filedata"));
            server.objectOf("signatures").add(call.group(1), signature);
            WorkOrderRoutes.find(server, call.group(1)).addProperty("signature", name);
            return StubServer.object("name", name);
        });
        server.route("GET", WO + "/signature", true, call -> {
            JsonObject signature = server.objectOf("signatures").getAsJsonObject(call.group(1));
            return StubServer.object("filedata", signature == null ? "" : signature.get("filedata").getAsString());
        });
    }

    /** The entry whose id is the second path group, or a 404. */
    private static JsonObject item(StubServer server, String name, StubServer.Call call) {
        return StubServer.byId(WorkOrderRoutes.list(server, name, call), call.group(2), "such item");
    }

    /** A new stored file from the multipart part of this name, with the next id. */
    private static JsonObject file(StubServer server, StubServer.Call call, String part) {
        Map.Entry<String, byte[]> upload = call.files.get(part);
        if (upload == null) {
            throw new StubServer.Failure(400, "Missing " + part);
        }
        int id = server.data.has("nextFileId") ? server.data.get("nextFileId").getAsInt() : 1;
        server.data.addProperty("nextFileId", id + 1);
        JsonObject file = StubServer.object("id", id);
        file.addProperty("filename", upload.getKey());
        String type = URLConnection.guessContentTypeFromName(upload.getKey());
        file.addProperty("filetype", type == null ? "application/octet-stream" : type);
        file.addProperty("filedata", Base64.getEncoder().encodeToString(upload.getValue()));
        return file;
    }

    private static JsonObject download(JsonObject file) {
        JsonObject row = new JsonObject();
        for (String key : new String[]{"id", "filename", "filetype", "filedata"}) {
            row.add(key, file.get(key));
        }
        return row;
    }

    private static String now() {
        return ZonedDateTime.now(ZoneOffset.UTC).format(DATE);
    }
}
