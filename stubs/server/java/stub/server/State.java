/*
 * Loads the seed JSON from the class path into mutable lists and maps, and normalises each room as
 * it loads: missing flags get defaults, "minutes_ago" offsets become ISO timestamps counted back
 * from load time, seeded messages are replayed as comments in seed order, and broadcast logs get
 * ids and send times. The handlers then share this one object. Issued tokens map header strings to
 * users for the three auth checks. Lookups throw ApiError 404s when nothing matches. addComment
 * links each new comment to the room's previous one by id, and the view methods build answer JSON
 * from the stored objects. StubServer.dispatch holds this object's lock around auth and handler
 * calls, since the collections and id counters have no synchronisation of their own.
 */
package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stub.server.StubServer.ApiError;

/**
 * The in-memory state of the backend stand-in (stubs/server), loaded from the seed {@code /stub/seed.json}:
 * the app, its users (admin, agents, supervisor), channels, contacts, rooms with their comments, tags,
 * templates and settings, and the tokens the server has issued. Also the JSON views shared by the handlers.
 * Every handler runs while holding this object's lock.
 */
final class State {

    static final String[] CHANNEL_KEYS = {"wa_channels", "line_channels", "fb_channels", "ig_channels",
            "telegram_channels", "peldavik_channels", "custom_channels", "waca_channels"};

    private static final SecureRandom RANDOM = new SecureRandom();

    /** A token the server issued: kind is long (long-lived), qismo (REST), identity (one use) or sdk (chat). */
    static final class Token {
        final String kind;
        final int userId;
        long expiresAt;

        Token(String kind, int userId, long expiresAt) {
            this.kind = kind;
            this.userId = userId;
            this.expiresAt = expiresAt;
        }
    }

    String baseUrl = "http://127.0.0.1/";
    /** The app's payment: unpaid as the stand-in starts; no seed, route or setting changes it (only the tests do). */
    boolean paid;
    final JsonObject seed;
    final JsonObject app;
    final List<JsonObject> users = new ArrayList<>();
    final JsonObject channels;
    final List<JsonObject> contacts = new ArrayList<>();
    final List<JsonObject> rooms = new ArrayList<>();
    final List<JsonObject> comments = new ArrayList<>();
    final List<JsonObject> tags = new ArrayList<>();
    final Map<String, Token> tokens = new HashMap<>();
    final Map<String, Boolean> nonces = new HashMap<>();
    final Map<Integer, JsonObject> bulkJobs = new LinkedHashMap<>();
    final Map<String, byte[]> files = new HashMap<>();
    final long tokenTtlMillis;
    private int nextCommentId = 1000;
    private int nextId = 5000;

    private State(JsonObject seed) {
        this.seed = seed;
        app = seed.getAsJsonObject("app");
        tokenTtlMillis = app.get("token_ttl_minutes").getAsLong() * 60_000L;
        channels = seed.getAsJsonObject("channels");
        for (JsonElement e : seed.getAsJsonArray("users")) users.add(e.getAsJsonObject());
        for (JsonElement e : seed.getAsJsonArray("contacts")) contacts.add(e.getAsJsonObject());
        for (JsonElement e : seed.getAsJsonArray("tags")) tags.add(e.getAsJsonObject());
        long now = now();
        for (JsonElement e : seed.getAsJsonArray("rooms")) {
            JsonObject room = e.getAsJsonObject();
            rooms.add(room);
            room.addProperty("unique_id", "room-" + app.get("app_code").getAsString() + "-" + i(room, "id"));
            for (String k : new String[]{"is_waiting", "is_resolved", "is_handled_by_bot", "is_blocked"}) {
                if (!room.has(k)) room.addProperty(k, false);
            }
            if (!room.has("user_properties")) room.add("user_properties", new JsonArray());
            if (!room.has("broadcasts")) room.add("broadcasts", new JsonArray());
            room.add("read", new JsonObject());
            room.add("resolved_at", room.has("resolved_minutes_ago")
                    ? new JsonPrimitive(iso(now - room.get("resolved_minutes_ago").getAsLong() * 60_000L)) : JsonNull.INSTANCE);
            JsonArray messages = room.getAsJsonArray("messages");
            long first = now;
            for (JsonElement m : messages) {
                JsonObject msg = m.getAsJsonObject();
                long at = now - msg.get("minutes_ago").getAsLong() * 60_000L;
                first = Math.min(first, at);
                JsonElement from = msg.get("from");
                JsonObject c;
                if (from.getAsString().equals("customer")) {
                    c = postCustomer(room, msg.get("text").getAsString(), at, false);
                } else if (from.getAsString().equals("system")) {
                    c = addComment(room, systemSender(), "system_event", msg.get("text").getAsString(), new JsonObject(), new JsonObject(), null, at);
                } else {
                    c = addComment(room, user(from.getAsInt()), "text", msg.get("text").getAsString(), new JsonObject(), new JsonObject(), null, at);
                }
                for (String k : new String[]{"type", "payload", "extras"}) if (msg.has(k)) c.add(k, msg.get(k));
                c.addProperty("status", "read");
            }
            room.addProperty("created_at", iso(first));
            room.remove("messages");
            for (JsonElement b : room.getAsJsonArray("broadcasts")) {
                JsonObject log = b.getAsJsonObject();
                log.addProperty("message_id", "wamid." + nextId++);
                log.addProperty("sent_at", iso(now - log.remove("minutes_ago").getAsLong() * 60_000L));
            }
        }
    }

    static State fromSeed() {
        try (Reader r = new InputStreamReader(State.class.getResourceAsStream("/stub/seed.json"), StandardCharsets.UTF_8)) {
            return new State(JsonParser.parseReader(r).getAsJsonObject());
        } catch (Exception e) {
            throw new IllegalStateException("cannot read /stub/seed.json from the class path", e);
        }
    }

    // ---- JSON helpers ----

    /** Builds an object from key/value pairs; values may be JsonElements, Strings, Numbers, Booleans or null. */
    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int k = 0; k < kv.length; k += 2) o.add((String) kv[k], el(kv[k + 1]));
        return o;
    }

    static JsonElement el(Object v) {
        if (v == null) return JsonNull.INSTANCE;
        if (v instanceof JsonElement) return (JsonElement) v;
        if (v instanceof String) return new JsonPrimitive((String) v);
        if (v instanceof Number) return new JsonPrimitive((Number) v);
        if (v instanceof Boolean) return new JsonPrimitive((Boolean) v);
        if (v instanceof Iterable) {
            JsonArray a = new JsonArray();
            for (Object x : (Iterable<?>) v) a.add(el(x));
            return a;
        }
        throw new IllegalArgumentException("not JSON: " + v);
    }

    /** {"status":200,"data":data} — the usual envelope of the REST answers. */
    static JsonObject ok(Object data) {
        return obj("status", 200, "data", data);
    }

    static int i(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e == null || e.isJsonNull() ? 0 : e.getAsInt();
    }

    static String s(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static boolean b(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e != null && !e.isJsonNull() && e.getAsBoolean();
    }

    static boolean contains(JsonArray a, int v) {
        for (JsonElement e : a) if (e.getAsInt() == v) return true;
        return false;
    }

    static void removeInt(JsonArray a, int v) {
        for (int k = a.size() - 1; k >= 0; k--) if (a.get(k).getAsInt() == v) a.remove(k);
    }

    static String iso(long millis) {
        return Instant.ofEpochMilli(millis).truncatedTo(ChronoUnit.SECONDS).toString();
    }

    static long parseIso(String s) {
        return Instant.parse(s).toEpochMilli();
    }

    long now() {
        return System.currentTimeMillis();
    }

    static String randomToken(String prefix) {
        byte[] b = new byte[18];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder(prefix);
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    int newId() {
        return nextId++;
    }

    // ---- tokens ----

    String issue(String kind, JsonObject user, long ttlMillis) {
        String token = randomToken(kind + "-");
        tokens.put(token, new Token(kind, i(user, "id"), ttlMillis <= 0 ? Long.MAX_VALUE : now() + ttlMillis));
        return token;
    }

    /** The user of a Qismo (REST) token, or the 401 answers the app's interceptor reads. */
    JsonObject authQismo(String header) {
        if (header == null || header.isEmpty()) throw ApiError.unauthorized("Unauthorized");
        Token t = tokens.get(header);
        if (t == null || !t.kind.equals("qismo")) throw ApiError.unauthorized("invalid token");
        if (!b(app, "is_active")) throw ApiError.unauthorized("App is disabled");
        if (t.expiresAt <= now()) {
            throw new ApiError(401, obj("status", 401, "detail", "token_expired", "message", "Token has expired"));
        }
        return user(t.userId);
    }

    JsonObject authLongLived(String header) {
        if (header == null || header.isEmpty()) throw ApiError.unauthorized("Unauthorized");
        Token t = tokens.get(header);
        if (t == null || !t.kind.equals("long")) throw ApiError.unauthorized("invalid token");
        if (!b(app, "is_active")) throw ApiError.unauthorized("App is disabled");
        return user(t.userId);
    }

    JsonObject authSdk(String header) {
        Token t = header == null ? null : tokens.get(header);
        if (t == null || !t.kind.equals("sdk")) throw ApiError.chat(401, "invalid sdk token");
        return user(t.userId);
    }

    /** The user's SDK token, issued once and kept. */
    String sdkToken(JsonObject user) {
        for (Map.Entry<String, Token> e : tokens.entrySet()) {
            if (e.getValue().kind.equals("sdk") && e.getValue().userId == i(user, "id")) return e.getKey();
        }
        return issue("sdk", user, 0);
    }

    // ---- lookups ----

    JsonObject user(int id) {
        for (JsonObject u : users) if (i(u, "id") == id) return u;
        throw ApiError.of(404, "agent not found");
    }

    JsonObject userByEmail(String email) {
        for (JsonObject u : users) if (s(u, "email").equalsIgnoreCase(email == null ? "" : email.trim())) return u;
        return null;
    }

    JsonObject room(int id) {
        for (JsonObject r : rooms) if (i(r, "id") == id) return r;
        throw ApiError.of(404, "room not found");
    }

    JsonObject contact(int id) {
        for (JsonObject c : contacts) if (i(c, "id") == id) return c;
        throw ApiError.of(404, "contact not found");
    }

    JsonObject channel(int id) {
        for (String key : CHANNEL_KEYS) {
            for (JsonElement e : channels.getAsJsonArray(key)) if (i(e.getAsJsonObject(), "id") == id) return e.getAsJsonObject();
        }
        throw ApiError.of(404, "channel not found");
    }

    /** "wa", "line", "fb", "ig", "telegram", "peldavik", "custom" or "waca". */
    String channelKind(int channelId) {
        for (String key : CHANNEL_KEYS) {
            for (JsonElement e : channels.getAsJsonArray(key)) {
                if (i(e.getAsJsonObject(), "id") == channelId) return key.substring(0, key.indexOf('_'));
            }
        }
        return "custom";
    }

    /** The room's source as the app names it: the channel kind, or a custom channel's identifier key. */
    String source(JsonObject room) {
        String kind = channelKind(i(room, "channel_id"));
        return kind.equals("custom") ? s(channel(i(room, "channel_id")), "identifier_key") : kind;
    }

    JsonObject tag(int id) {
        for (JsonObject t : tags) if (i(t, "id") == id) return t;
        throw ApiError.of(404, "Tag not found");
    }

    boolean isAgent(JsonObject user) {
        return i(user, "type") == 2;
    }

    /** Agents see the rooms they serve; admins and supervisors see all. */
    boolean canSee(JsonObject user, JsonObject room) {
        return !isAgent(user) || contains(room.getAsJsonArray("agents"), i(user, "id"));
    }

    JsonObject visibleRoom(JsonObject user, int roomId) {
        JsonObject room = room(roomId);
        if (!canSee(user, room)) throw ApiError.of(403, "You are not an agent of this room");
        return room;
    }

    static String typeName(int type) {
        return type == 1 ? "admin" : type == 3 ? "supervisor" : "agent";
    }

    List<JsonObject> roomComments(int roomId) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject c : comments) if (i(c, "room_id") == roomId) list.add(c);
        return list;
    }

    JsonObject lastComment(JsonObject room) {
        List<JsonObject> list = roomComments(i(room, "id"));
        return list.isEmpty() ? null : list.get(list.size() - 1);
    }

    // ---- comments ----

    JsonObject systemSender() {
        return obj("id", 0, "email", "system", "name", "System", "avatar_url", "");
    }

    JsonObject customerSender(JsonObject room) {
        JsonObject c = contact(i(room, "contact_id"));
        return obj("id", 0, "email", s(room, "user_id"), "name", s(c, "name"), "avatar_url", "");
    }

    /**
     * A comment from the room's customer; live (not seeded) ones open a resolved room again, waiting for an agent,
     * and one written after the 24-hour window closed marks the window reopened (no WA session until an agent replies).
     */
    JsonObject postCustomer(JsonObject room, String text, long at, boolean live) {
        JsonObject c = addComment(room, customerSender(room), "text", text, new JsonObject(), new JsonObject(), null, at);
        String before = s(room, "last_customer_timestamp");
        if (live && before != null && at - parseIso(before) >= 24 * 3_600_000L) room.addProperty("window_reopened_at", iso(at));
        room.addProperty("last_customer_timestamp", iso(at));
        room.addProperty("last_customer_comment_text", text);
        if (live && b(room, "is_resolved")) {
            room.addProperty("is_resolved", false);
            room.add("resolved_at", JsonNull.INSTANCE);
            room.addProperty("is_waiting", true);
            room.add("agents", new JsonArray());
        }
        return c;
    }

    /** Records a comment from sender (a user, the customer or the system) as the room's newest. */
    JsonObject addComment(JsonObject room, JsonObject sender, String type, String message, JsonObject payload,
                          JsonObject extras, String uniqueTempId, long at) {
        JsonObject last = lastComment(room);
        int id = nextCommentId++;
        JsonObject c = obj("id", id,
                "comment_before_id", last == null ? 0 : i(last, "id"),
                "unique_temp_id", uniqueTempId == null || uniqueTempId.isEmpty() ? "srv_" + id : uniqueTempId,
                "room_id", i(room, "id"),
                "room_name", s(contact(i(room, "contact_id")), "name"),
                "message", message,
                "type", type,
                "payload", payload,
                "extras", extras,
                "email", s(sender, "email"),
                "username", s(sender, "name"),
                "user_avatar_url", s(sender, "avatar_url") == null ? "" : s(sender, "avatar_url"),
                "user_extras", obj(),
                "timestamp", iso(at),
                "status", "sent");
        comments.add(c);
        return c;
    }

    JsonObject systemEvent(JsonObject room, String text) {
        return addComment(room, systemSender(), "system_event", text, obj("type", "custom", "message", text), new JsonObject(), null, now());
    }

    // ---- views ----

    /** A user as the REST answers show it (no password). */
    JsonObject userJson(JsonObject u) {
        int type = i(u, "type");
        int serving = 0;
        for (JsonObject r : rooms) {
            if (!b(r, "is_resolved") && contains(r.getAsJsonArray("agents"), i(u, "id"))) serving++;
        }
        JsonArray userChannels = new JsonArray();
        for (JsonElement id : u.getAsJsonArray("channel_ids")) {
            JsonObject ch = channel(id.getAsInt());
            userChannels.add(obj("id", i(ch, "id"), "name", s(ch, "name")));
        }
        return obj("id", i(u, "id"),
                "app_id", i(app, "id"),
                "name", s(u, "name"),
                "email", s(u, "email"),
                "sdk_email", s(u, "email"),
                "avatar_url", s(u, "avatar_url") == null ? "" : s(u, "avatar_url"),
                "type", type,
                "type_as_string", typeName(type),
                "is_available", b(u, "is_available"),
                "force_offline", false,
                "is_verified", true,
                "current_customer_count", serving,
                "last_login", s(u, "last_login"),
                "created_at", s(app, "created_at"),
                "user_roles", u.get("roles"),
                "user_channels", userChannels);
    }

    /** A room as the REST customer_rooms answers show it. */
    JsonObject customerRoom(JsonObject room) {
        JsonObject contact = contact(i(room, "contact_id"));
        JsonObject channel = channel(i(room, "channel_id"));
        JsonObject last = lastComment(room);
        String senderType = null;
        if (last != null) {
            senderType = s(last, "type").equals("system_event") ? "system"
                    : s(last, "email").equals(s(room, "user_id")) ? "customer" : "agent";
        }
        JsonArray agents = room.getAsJsonArray("agents");
        return obj("id", i(room, "id"),
                "room_id", String.valueOf(i(room, "id")),
                "app_id", i(app, "id"),
                "name", s(contact, "name"),
                "user_id", s(room, "user_id"),
                "user_avatar_url", "",
                "contact_id", i(contact, "id"),
                "channel_id", i(channel, "id"),
                "channel_name", s(channel, "name"),
                "source", source(room),
                "room_type", "single",
                "room_badge", s(channel, "badge_url"),
                "is_resolved", b(room, "is_resolved"),
                "is_waiting", b(room, "is_waiting"),
                "is_handled_by_bot", b(room, "is_handled_by_bot"),
                "agent_id", agents.size() == 0 ? null : agents.get(0),
                "last_comment_text", last == null ? "" : s(last, "message"),
                "last_comment_sender", last == null ? null : s(last, "email"),
                "last_comment_sender_type", senderType,
                "last_comment_timestamp", last == null ? s(room, "created_at") : s(last, "timestamp"),
                "last_customer_timestamp", s(room, "last_customer_timestamp"),
                "last_customer_comment_text", s(room, "last_customer_comment_text"),
                "resolved_at", room.get("resolved_at"),
                "created_at", s(room, "created_at"),
                "updated_at", last == null ? s(room, "created_at") : s(last, "timestamp"));
    }

    /** The room options the chat rooms carry (as a JSON string in the chat protocol). */
    JsonObject roomOptions(JsonObject room) {
        JsonObject channel = channel(i(room, "channel_id"));
        return obj("channel", channelKind(i(room, "channel_id")),
                "source", source(room),
                "channel_id", i(channel, "id"),
                "channel_details", obj("name", s(channel, "name"), "badge_url", s(channel, "badge_url")),
                "is_resolved", b(room, "is_resolved"),
                "is_waiting", b(room, "is_waiting"),
                "is_handled_by_bot", b(room, "is_handled_by_bot"),
                "notes", s(room, "notes"),
                "room_badge", s(channel, "badge_url"),
                "room_type", "single",
                "qismo_room_type", "customer_room",
                "user_id", s(room, "user_id"),
                "last_customer_timestamp", s(room, "last_customer_timestamp"));
    }
}
