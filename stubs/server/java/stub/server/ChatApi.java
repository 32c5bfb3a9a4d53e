package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import stub.server.StubServer.ApiError;
import stub.server.StubServer.Auth;
import stub.server.StubServer.Reply;
import stub.server.StubServer.Req;

import static stub.server.State.i;
import static stub.server.State.obj;
import static stub.server.State.s;

/*
 * Stand-in for the product's chat server (stubs/server), written for this project: the chat paths the SDK
 * stand-in calls, on the same rooms as the REST customer_rooms. Both sides follow this protocol:
 *
 * Base: the server URL handed to `PeldavikCore.setupWithCustomServer(app, appId, serverUrl, mqttBroker, mqttLb)`
 * (ends with "/"). Every request carries headers `PELDAVIK-APP-ID: <appId>` and, once a user is set,
 * `PELDAVIK-SDK-TOKEN: <account token>`, plus every header of `PeldavikCore.setCustomHeader(JSONObject)`.
 * Bodies are JSON (`Content-Type: application/json`) except the upload (multipart/form-data, part name `file`).
 * Success: HTTP 200 `{"status":200,"results":{...}}`. Failure: HTTP 4xx/5xx `{"status":<code>,"error":{"message":"..."}}`
 * (401 for a missing/unknown token or identity token, 404 for an unknown room/comment, 400 for a bad body).
 *
 * ## Paths
 * | method | path | request | results |
 * |---|---|---|---|
 * | GET  | api/v2/sdk/auth/nonce | — | `{"nonce":"<random>"}` (the server remembers it) |
 * | POST | api/v2/sdk/auth/verify_identity_token | `{"identity_token":"..."}` | `{"user": account}` — the identity token was issued by the server's `api/v2/auth/mobile_login` answer (and the legacy QR payload); the account token in the answer is what later requests send as PELDAVIK-SDK-TOKEN |
 * | GET  | api/v2/sdk/user_rooms?page=1&limit=25 | — | `{"rooms":[room...], "meta":{"current_page":1,"total_room":N}}` — the app's rooms that this account may see (admin/supervisor: all; agent: rooms it is an agent of), newest last-comment first; each room WITHOUT `comments` |
 * | GET  | api/v2/sdk/rooms_info?room_ids=1,2,3 | — | `{"rooms":[room...]}` — only the ids that exist |
 * | GET  | api/v2/sdk/get_room_by_id?id=1 | — | `{"room": room, "comments":[comment...]}` — the 20 newest comments, newest first; 403 for a room this account may not see (as user_rooms) |
 * | GET  | api/v2/sdk/load_comments?room_id=1&last_comment_id=99&after=false&limit=20 | — | `{"comments":[comment...]}` — after=false: comments older than last_comment_id, newest first; after=true: newer ones, oldest first |
 * | POST | api/v2/sdk/post_comment | `{"room_id":1,"type":"text","comment":"hi","payload":{},"extras":{},"unique_temp_id":"android_..."}` | `{"comment": comment}` — the server gives it `id`, `comment_before_id` (the room's previous last comment), `timestamp`, the sender from the token; it becomes the room's last comment; a second post with the same unique_temp_id returns the stored one |
 * | POST | api/v2/sdk/delete_messages | `{"unique_ids":["..."]}` | `{"comments":[comment...]}` — the deleted ones (they leave the room's history); only the sender's own comments; 404 if none match |
 * | POST | api/v2/sdk/upload | multipart `file` | `{"file":{"url":"<base>files/<stored-name>","name":"<original name>","size":N}}` |
 * | GET  | files/<stored-name> | — | the stored bytes |
 * | POST | api/v2/sdk/my_profile | `{"name":"...","avatar_url":"..."}` | `{"user": account}` |
 * | POST | api/v2/sdk/set_user_device_token | `{"device_token":"...","device_platform":"rn"}` | `{"changed":true}` |
 * | POST | api/v2/sdk/remove_user_device_token | `{"device_token":"..."}` | `{"success":true}` |
 * | POST | api/v2/sdk/update_comment_status | `{"room_id":1,"last_comment_read_id":99,"last_comment_received_id":99}` | `{"changed":true}` — sets the room's unread_count for this account to the number of comments after the read id |
 *
 * Test/run support (not called by the app): `POST stub/customer_comment {"room_id":1,"message":"hi"}` records a
 * comment from the room's customer and returns `{"results":{"comment": comment}}`; a test turns that comment
 * JSON into the push the app receives: RemoteMessage data `{"peldavik_sdk":"post_comment","payload":"<comment json>"}`.
 * `POST stub/rooms {"like":1,"count":n,"minutes_ago":m}` adds n rooms like room 1 (its contact, channel, agents,
 * tags and state under new ids), the k-th with one customer comment "Message k" m+k minutes old, and returns
 * `{"results":{"room_ids":[...]}}`.
 *
 * ## Shapes
 * account: `{"id":12,"email":"agent@...","username":"Agent","avatar_url":"http...","token":"<sdk token>","extras":{}}`
 *
 * room: `{"id":1,"unique_id":"...","name":"Customer name","avatar_url":"http...","chat_type":"single",
 * "options":"<a JSON object as a STRING: channel, source, is_resolved, notes, ... as the server's customer_rooms use>",
 * "unread_count":0,"last_comment":comment|null,"participants":[{"email":"...","username":"...","avatar_url":"...","extras":{}}]}`
 *
 * comment: `{"id":99,"comment_before_id":98,"unique_temp_id":"...","room_id":1,"room_name":"...","message":"hi",
 * "type":"text"|"file_attachment"|"buttons"|"button_postback_response"|"card"|"carousel"|"reply"|"location"|"custom"|"system_event",
 * "payload":{...},"extras":{...},"email":"sender email","username":"sender name","user_avatar_url":"...",
 * "user_extras":{...},"timestamp":"2026-12-17T10:00:00Z","status":"sent"|"delivered"|"read"}`
 * - file_attachment payload: `{"url":"...","file_name":"...","caption":"...","size":N}`; reply payload:
 *   `{"replied_comment_id":98,"replied_comment_message":"...","replied_comment_type":"text","replied_comment_payload":{},"replied_comment_sender_email":"...","replied_comment_sender_username":"...","text":"..."}`;
 *   buttons/card/carousel payloads are what the app's view holders read (see their code).
 * - timestamps are UTC ISO-8601 with a trailing Z.
 */
final class ChatApi {

    private ChatApi() {
    }

    /** {"status":200,"results":results} */
    private static JsonObject results(Object results) {
        return obj("status", 200, "results", results);
    }

    static void register(StubServer srv, State st) {
        srv.route("GET", "api/v2/sdk/auth/nonce", Auth.NONE, r -> {
            checkApp(st, r);
            String nonce = State.randomToken("n");
            st.nonces.put(nonce, false);
            return results(obj("nonce", nonce));
        });
        srv.route("POST", "api/v2/sdk/auth/verify_identity_token", Auth.NONE, r -> {
            checkApp(st, r);
            String token = s(r.json(), "identity_token");
            State.Token t = token == null ? null : st.tokens.get(token);
            if (t == null || !t.kind.equals("identity") || t.expiresAt <= st.now()) throw ApiError.chat(401, "invalid identity token");
            st.tokens.remove(token);
            return results(obj("user", account(st, st.user(t.userId))));
        });
        srv.route("GET", "api/v2/sdk/user_rooms", Auth.SDK, r -> {
            List<JsonObject> rooms = new ArrayList<>();
            for (JsonObject room : st.rooms) if (st.canSee(r.user, room)) rooms.add(room);
            rooms.sort(Comparator.comparing((JsonObject room) -> lastTime(st, room)).reversed());
            int page = Math.max(1, r.paramInt("page", 1));
            int limit = Math.max(1, r.paramInt("limit", 25));
            JsonArray out = new JsonArray();
            for (int k = (page - 1) * limit; k < rooms.size() && out.size() < limit; k++) out.add(room(st, rooms.get(k), r.user));
            return results(obj("rooms", out, "meta", obj("current_page", page, "total_room", rooms.size())));
        });
        srv.route("GET", "api/v2/sdk/rooms_info", Auth.SDK, r -> {
            JsonArray out = new JsonArray();
            String ids = r.param("room_ids") == null ? "" : r.param("room_ids");
            for (String id : ids.split(",")) {
                for (JsonObject room : st.rooms) if (String.valueOf(i(room, "id")).equals(id.trim())) out.add(room(st, room, r.user));
            }
            return results(obj("rooms", out));
        });
        srv.route("GET", "api/v2/sdk/get_room_by_id", Auth.SDK, r -> {
            JsonObject room = chatRoom(st, r.param("id"));
            if (!st.canSee(r.user, room)) throw ApiError.chat(403, "you are not a participant of this room");
            List<JsonObject> all = st.roomComments(i(room, "id"));
            JsonArray comments = new JsonArray();
            for (int k = all.size() - 1; k >= 0 && comments.size() < 20; k--) comments.add(all.get(k));
            return results(obj("room", room(st, room, r.user), "comments", comments));
        });
        srv.route("GET", "api/v2/sdk/load_comments", Auth.SDK, r -> {
            JsonObject room = chatRoom(st, r.param("room_id"));
            long last = r.param("last_comment_id") == null ? Long.MAX_VALUE : Long.parseLong(r.param("last_comment_id"));
            boolean after = r.paramBool("after");
            int limit = Math.max(1, r.paramInt("limit", 20));
            List<JsonObject> all = st.roomComments(i(room, "id"));
            JsonArray out = new JsonArray();
            if (after) {
                for (int k = 0; k < all.size() && out.size() < limit; k++) if (i(all.get(k), "id") > last) out.add(all.get(k));
            } else {
                for (int k = all.size() - 1; k >= 0 && out.size() < limit; k--) if (i(all.get(k), "id") < last) out.add(all.get(k));
            }
            return results(obj("comments", out));
        });
        srv.route("POST", "api/v2/sdk/post_comment", Auth.SDK, r -> {
            JsonObject body = r.json();
            if (!body.has("room_id") || body.get("room_id").isJsonNull()) throw ApiError.chat(400, "room_id is required");
            JsonObject room = chatRoom(st, body.get("room_id").getAsString());
            if (!st.canSee(r.user, room)) throw ApiError.chat(404, "room not found");
            String tempId = s(body, "unique_temp_id");
            if (tempId != null && !tempId.isEmpty()) {
                for (JsonObject c : st.roomComments(i(room, "id"))) {
                    if (tempId.equals(s(c, "unique_temp_id"))) return results(obj("comment", c));
                }
            }
            String type = s(body, "type") == null ? "text" : s(body, "type");
            String text = s(body, "comment") == null ? "" : s(body, "comment");
            JsonObject payload = body.has("payload") && body.get("payload").isJsonObject() ? body.getAsJsonObject("payload") : new JsonObject();
            JsonObject extras = body.has("extras") && body.get("extras").isJsonObject() ? body.getAsJsonObject("extras") : new JsonObject();
            if (text.isEmpty() && payload.size() == 0) throw ApiError.chat(400, "comment or payload is required");
            JsonObject comment = st.addComment(room, sender(r.user), type, text, payload, extras, tempId, st.now());
            markRead(room, r.user, i(comment, "id"));
            return results(obj("comment", comment));
        });
        srv.route("POST", "api/v2/sdk/delete_messages", Auth.SDK, r -> {
            JsonObject body = r.json();
            if (!body.has("unique_ids") || !body.get("unique_ids").isJsonArray()) throw ApiError.chat(400, "unique_ids is required");
            JsonArray deleted = new JsonArray();
            for (JsonElement id : body.getAsJsonArray("unique_ids")) {
                for (int k = st.comments.size() - 1; k >= 0; k--) {
                    JsonObject c = st.comments.get(k);
                    if (id.getAsString().equals(s(c, "unique_temp_id")) && s(c, "email").equalsIgnoreCase(s(r.user, "email"))) {
                        st.comments.remove(k);
                        deleted.add(c);
                    }
                }
            }
            if (deleted.size() == 0) throw ApiError.chat(404, "no comment of yours matches");
            return results(obj("comments", deleted));
        });
        srv.route("POST", "api/v2/sdk/upload", Auth.SDK, r -> {
            String[] file = new String[1];
            byte[] data = multipartFile(r, file);
            String stored = State.randomToken("f").substring(0, 17) + "-" + file[0].replaceAll("[^A-Za-z0-9._-]", "_");
            st.files.put(stored, data);
            return results(obj("file", obj("url", st.baseUrl + "files/" + stored, "name", file[0], "size", data.length)));
        });
        srv.route("GET", "files/{name}", Auth.NONE, r -> {
            byte[] data = st.files.get(r.var("name"));
            if (data == null) throw ApiError.chat(404, "file not found");
            return new Reply(200, contentType(r.var("name")), data);
        });
        srv.route("POST", "api/v2/sdk/my_profile", Auth.SDK, r -> {
            JsonObject body = r.json();
            if (s(body, "name") != null && !s(body, "name").trim().isEmpty()) r.user.addProperty("name", s(body, "name").trim());
            if (s(body, "avatar_url") != null) r.user.addProperty("avatar_url", s(body, "avatar_url"));
            return results(obj("user", account(st, r.user)));
        });
        srv.route("POST", "api/v2/sdk/set_user_device_token", Auth.SDK, r -> {
            String token = s(r.json(), "device_token");
            if (token == null || token.isEmpty()) throw ApiError.chat(400, "device_token is required");
            boolean changed = !token.equals(s(r.user, "device_token"));
            r.user.addProperty("device_token", token);
            r.user.addProperty("device_platform", s(r.json(), "device_platform"));
            return results(obj("changed", changed));
        });
        srv.route("POST", "api/v2/sdk/remove_user_device_token", Auth.SDK, r -> {
            String token = s(r.json(), "device_token");
            boolean had = token != null && token.equals(s(r.user, "device_token"));
            if (had) r.user.remove("device_token");
            return results(obj("success", true));
        });
        srv.route("POST", "api/v2/sdk/update_comment_status", Auth.SDK, r -> {
            JsonObject body = r.json();
            if (!body.has("room_id")) throw ApiError.chat(400, "room_id is required");
            JsonObject room = chatRoom(st, body.get("room_id").getAsString());
            long read = body.has("last_comment_read_id") && !body.get("last_comment_read_id").isJsonNull()
                    ? body.get("last_comment_read_id").getAsLong() : 0;
            markRead(room, r.user, read);
            return results(obj("changed", true));
        });

        // Test/run support: a comment from the room's customer (the app then receives it as a push).
        srv.route("POST", "stub/customer_comment", Auth.NONE, r -> {
            JsonObject body = r.json();
            if (!body.has("room_id") || s(body, "message") == null) throw ApiError.chat(400, "room_id and message are required");
            JsonObject room = chatRoom(st, body.get("room_id").getAsString());
            return results(obj("comment", st.postCustomer(room, s(body, "message"), st.now(), true)));
        });
        srv.route("POST", "stub/rooms", Auth.NONE, r -> copyRooms(st, r.json()));
    }

    private static JsonObject copyRooms(State st, JsonObject body) {
        JsonObject like = chatRoom(st, s(body, "like"));
        JsonArray ids = new JsonArray();
        for (int k = 1; k <= i(body, "count"); k++) {
            long at = st.now() - (i(body, "minutes_ago") + k) * 60_000L;
            JsonObject room = like.deepCopy();
            int id = st.newId();
            room.addProperty("id", id);
            room.addProperty("unique_id", "room-" + s(st.app, "app_code") + "-" + id);
            room.add("read", new JsonObject());
            room.addProperty("created_at", State.iso(at));
            st.rooms.add(room);
            st.postCustomer(room, "Message " + k, at, false);
            ids.add(id);
        }
        return results(obj("room_ids", ids));
    }

    private static void checkApp(State st, Req r) {
        String appId = r.header("PELDAVIK-APP-ID");
        if (appId != null && !AuthApi.isApp(st, appId)) throw ApiError.chat(400, "unknown app id " + appId);
    }

    private static JsonObject chatRoom(State st, String id) {
        try {
            return st.room(Integer.parseInt(id == null ? "" : id.trim()));
        } catch (NumberFormatException | ApiError e) {
            throw ApiError.chat(404, "room not found");
        }
    }

    static JsonObject account(State st, JsonObject u) {
        return obj("id", i(u, "id"), "email", s(u, "email"), "username", s(u, "name"),
                "avatar_url", s(u, "avatar_url") == null ? "" : s(u, "avatar_url"), "token", st.sdkToken(u), "extras", obj());
    }

    private static JsonObject sender(JsonObject u) {
        return obj("email", s(u, "email"), "name", s(u, "name"), "avatar_url", s(u, "avatar_url"));
    }

    private static void markRead(JsonObject room, JsonObject user, long commentId) {
        JsonObject read = room.getAsJsonObject("read");
        String key = String.valueOf(i(user, "id"));
        if (!read.has(key) || read.get(key).getAsLong() < commentId) read.addProperty(key, commentId);
    }

    private static String lastTime(State st, JsonObject room) {
        JsonObject last = st.lastComment(room);
        return last == null ? s(room, "created_at") : s(last, "timestamp");
    }

    /** A room as the chat protocol shows it to this account, without comments. */
    static JsonObject room(State st, JsonObject room, JsonObject viewer) {
        JsonObject contact = st.contact(i(room, "contact_id"));
        JsonObject read = room.getAsJsonObject("read");
        String key = String.valueOf(i(viewer, "id"));
        long readId = read.has(key) ? read.get(key).getAsLong() : 0;
        int unread = 0;
        for (JsonObject c : st.roomComments(i(room, "id"))) {
            if (i(c, "id") > readId && !s(c, "email").equalsIgnoreCase(s(viewer, "email"))) unread++;
        }
        JsonArray participants = new JsonArray();
        participants.add(obj("email", s(room, "user_id"), "username", s(contact, "name"), "avatar_url", "", "extras", obj()));
        for (JsonElement id : room.getAsJsonArray("agents")) {
            JsonObject agent = st.user(id.getAsInt());
            participants.add(obj("email", s(agent, "email"), "username", s(agent, "name"),
                    "avatar_url", s(agent, "avatar_url") == null ? "" : s(agent, "avatar_url"), "extras", obj()));
        }
        return obj("id", i(room, "id"), "unique_id", s(room, "unique_id"), "name", s(contact, "name"), "avatar_url", "",
                "chat_type", "single", "options", st.roomOptions(room).toString(), "unread_count", unread,
                "last_comment", st.lastComment(room), "participants", participants);
    }

    private static String contentType(String name) {
        String n = name.toLowerCase();
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".gif")) return "image/gif";
        if (n.endsWith(".pdf")) return "application/pdf";
        if (n.endsWith(".mp3")) return "audio/mpeg";
        if (n.endsWith(".m4a") || n.endsWith(".aac")) return "audio/aac";
        if (n.endsWith(".mp4")) return "video/mp4";
        return "application/octet-stream";
    }

    /** The bytes of the multipart part named "file"; its file name goes to name[0]. 400 when missing. */
    private static byte[] multipartFile(Req r, String[] name) {
        String type = r.header("Content-Type");
        int at = type == null ? -1 : type.indexOf("boundary=");
        if (at < 0) throw ApiError.chat(400, "multipart body expected");
        String boundary = type.substring(at + 9).replace("\"", "").split(";")[0].trim();
        byte[] body = r.body;
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int headersStart = pos + delimiter.length + 2;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            int next = indexOf(body, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), headersStart);
            if (headersEnd < 0 || next < 0) break;
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
            if (headers.contains("name=\"file\"")) {
                int fn = headers.indexOf("filename=\"");
                name[0] = fn < 0 ? "file" : headers.substring(fn + 10, headers.indexOf('"', fn + 10));
                byte[] data = new byte[next - headersEnd - 4];
                System.arraycopy(body, headersEnd + 4, data, 0, data.length);
                return data;
            }
            pos = next + 2;
        }
        throw ApiError.chat(400, "part \"file\" is missing");
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int k = Math.max(0, from); k <= data.length - pattern.length; k++) {
            for (int j = 0; j < pattern.length; j++) if (data[k + j] != pattern[j]) continue outer;
            return k;
        }
        return -1;
    }
}
