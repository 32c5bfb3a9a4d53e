package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import stub.server.StubServer.ApiError;
import stub.server.StubServer.Auth;
import stub.server.StubServer.Req;

import static stub.server.State.b;
import static stub.server.State.contains;
import static stub.server.State.i;
import static stub.server.State.obj;
import static stub.server.State.ok;
import static stub.server.State.s;

/**
 * Stand-in for the product backend's room paths (stubs/server): the filtered customer_rooms list with its
 * cursor, one room, resolve, bot hand-over, notes, user info, tags, agents (assign, add, remove, leave,
 * take over), unserved counts, eligibility, blocking, contacts and their conversations, customer
 * properties, ticketing and chat templates. Rooms here are the chat protocol's rooms (same ids).
 */
final class RoomApi {

    private static final long DAY = 24 * 3_600_000L;
    private static final long SIXTEEN_HOURS = 16 * 3_600_000L;

    private RoomApi() {
    }

    static void register(StubServer srv, State st) {
        srv.route("POST", "api/v2/customer_rooms", Auth.QISMO, r -> filter(st, r));
        srv.route("GET", "api/v2/customer_rooms/{room_id}", Auth.QISMO, r ->
                ok(obj("customer_room", st.customerRoom(st.room(r.varInt("room_id"))))));
        srv.route("POST", "api/v1/admin/service/mark_as_resolved", Auth.QISMO, r -> resolve(st, r));
        srv.route("POST", "api/v1/agent/service/mark_as_resolved", Auth.QISMO, r -> resolve(st, r));
        srv.route("POST", "bot/{room_id}/activate", Auth.QISMO, r -> {
            JsonObject room = st.visibleRoom(r.user, r.varInt("room_id"));
            if (!b(st.app, "is_bot_enabled")) throw ApiError.of(400, "Bot is not integrated or not active");
            room.addProperty("is_handled_by_bot", r.paramBool("is_active"));
            JsonObject data = st.customerRoom(room);
            data.addProperty("has_no_message", st.lastComment(room) == null);
            return ok(data);
        });
        srv.route("GET", "api/v1/app/bot", Auth.QISMO, r ->
                ok(obj("is_bot_enabled", b(st.app, "is_bot_enabled"), "bot_webhook_url", s(st.app, "bot_webhook_url"))));
        srv.route("GET", "api/v1/peldavik/room/{room_id}/user_info", Auth.QISMO, r -> ok(userInfo(st, st.room(r.varInt("room_id")))));
        srv.route("POST", "api/v1/peldavik/room/{room_id}/user_info", Auth.QISMO, r -> {
            JsonObject room = st.visibleRoom(r.user, r.varInt("room_id"));
            JsonObject body = r.json();
            if (!body.has("user_properties") || !body.get("user_properties").isJsonArray()) {
                throw ApiError.of(400, "user_properties is required");
            }
            JsonArray props = new JsonArray();
            for (JsonElement e : body.getAsJsonArray("user_properties")) {
                JsonObject p = e.getAsJsonObject();
                if (s(p, "key") == null || s(p, "key").isEmpty()) throw ApiError.of(400, "key is required");
                props.add(obj("key", s(p, "key"), "value", s(p, "value")));
            }
            room.add("user_properties", props);
            return ok(obj("user_properties", props));
        });
        srv.route("POST", "api/v1/update_room_info", Auth.QISMO, r -> {
            JsonObject body = r.json();
            JsonObject room = st.visibleRoom(r.user, body.has("room_id") ? body.get("room_id").getAsInt() : 0);
            JsonElement options = body.get("room_options");
            if (options != null && options.isJsonPrimitive()) options = JsonParser.parseString(options.getAsString());
            boolean changed = false;
            if (options != null && options.isJsonObject() && options.getAsJsonObject().has("notes")) {
                JsonElement notes = options.getAsJsonObject().get("notes");
                String text = notes.isJsonNull() ? "" : notes.getAsString();
                changed = !text.equals(s(room, "notes"));
                room.addProperty("notes", text);
            }
            JsonObject channel = st.channel(i(room, "channel_id"));
            return ok(obj("changed", changed, "room", obj(
                    "room_id", String.valueOf(i(room, "id")),
                    "room_name", s(st.contact(i(room, "contact_id")), "name"),
                    "room_avatar_url", "",
                    "room_type", "single",
                    "room_channel_id", String.valueOf(i(channel, "id")),
                    "room_options", st.roomOptions(room).toString())));
        });

        srv.route("GET", "api/v2/agent/service/total_unserved", Auth.QISMO, r -> ok(counts(st, r.user, true)));
        srv.route("GET", "api/v2/spv/service/total_unserved", Auth.QISMO, r -> ok(counts(st, r.user, true)));
        srv.route("GET", "api/v1/admin/service/get_unresolved_count", Auth.QISMO, r -> ok(counts(st, r.user, false)));
        srv.route("POST", "api/v2/agent/service/takeover_unserved", Auth.QISMO, r -> takeOver(st, r.user));
        srv.route("GET", "api/v1/app/config/agent_takeover", Auth.QISMO, r ->
                ok(obj("is_agent_takeover_enabled", b(st.app, "is_agent_takeover_enabled"))));

        registerTags(srv, st);
        registerAgents(srv, st);
        registerContacts(srv, st);

        srv.route("GET", "api/v2/customer_rooms/{room_id}/check_eligible", Auth.QISMO, r -> {
            JsonObject room = st.room(r.varInt("room_id"));
            boolean eligible = i(r.user, "type") == 1 || contains(r.user.getAsJsonArray("channel_ids"), i(room, "channel_id"));
            return ok(obj("is_eligible", eligible, "divisions", r.user.get("roles")));
        });
        srv.route("POST", "api/v2/admin/customer/{mode}", Auth.QISMO, r -> {
            String mode = r.var("mode");
            if (!mode.equals("block") && !mode.equals("unblock")) throw ApiError.of(404, "unknown mode " + mode);
            if (st.isAgent(r.user)) throw ApiError.of(403, "Only admins and supervisors can block a contact");
            JsonObject room = st.room(r.paramInt("room_id", 0));
            if (!st.source(room).equals(r.param("source")) || !s(room, "user_id").equals(r.param("user_id"))) {
                throw ApiError.of(400, "source and user_id do not match the room");
            }
            boolean block = mode.equals("block");
            if (b(room, "is_blocked") == block) throw ApiError.of(400, block ? "Contact is already blocked" : "Contact is not blocked");
            room.addProperty("is_blocked", block);
            st.systemEvent(room, block ? "Admin blocked this contact" : "Admin unblocked this contact");
            return obj("status", 200, "data", obj("blocked_customer", obj("room_id", String.valueOf(i(room, "id")),
                    "user_id", s(room, "user_id"), "source", st.source(room), "is_blocked", block)));
        });
        srv.route("GET", "api/v1/chat_templates", Auth.QISMO, r -> {
            String q = r.param("q") == null ? "" : r.param("q").toLowerCase();
            int limit = r.paramInt("limit", 20);
            JsonArray out = new JsonArray();
            for (JsonElement e : st.seed.getAsJsonArray("chat_templates")) {
                JsonObject t = e.getAsJsonObject();
                if (out.size() < limit && (s(t, "command").toLowerCase().contains(q) || s(t, "message").toLowerCase().contains(q))) out.add(t);
            }
            return ok(obj("data", out, "meta", obj("total", out.size())));
        });
    }

    // ---- customer_rooms ----

    /** A body key that is absent, JSON null or empty counts as "no filter". */
    private static boolean given(JsonObject body, String key) {
        JsonElement e = body.get(key);
        if (e == null || e.isJsonNull()) return false;
        if (e.isJsonArray()) return e.getAsJsonArray().size() > 0;
        return !(e.isJsonPrimitive() && e.getAsString().isEmpty());
    }

    private static boolean waExpiry(State st, JsonObject room, String status) {
        if (!st.channelKind(i(room, "channel_id")).equals("wa") || s(room, "last_customer_timestamp") == null) return false;
        long age = st.now() - State.parseIso(s(room, "last_customer_timestamp"));
        return status.equals("expired") ? age >= DAY : age >= SIXTEEN_HOURS && age < DAY;
    }

    /** POST api/v2/customer_rooms: the rooms the user may see that pass every given filter, newest first. */
    private static JsonElement filter(State st, Req r) {
        JsonObject body = r.json();
        // No "status" means open rooms, but the search by name (whose status null Gson leaves out) looks at every room.
        String status = given(body, "status") ? body.get("status").getAsString() : given(body, "name") ? "any" : "open";
        String serve = given(body, "serve_status") ? body.get("serve_status").getAsString() : "";
        String name = given(body, "name") ? body.get("name").getAsString().toLowerCase() : null;
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject room : st.rooms) {
            boolean waiting = b(room, "is_waiting") && !b(room, "is_resolved");
            boolean mayTake = st.isAgent(r.user) && waiting && contains(r.user.getAsJsonArray("channel_ids"), i(room, "channel_id"));
            if (!st.canSee(r.user, room) && !mayTake) continue;
            boolean resolved = b(room, "is_resolved");
            if (status.equals("resolved") && !resolved) continue;
            if ((status.equals("open") || status.equals("expired") || status.equals("almost_expired")) && resolved) continue;
            if ((status.equals("expired") || status.equals("almost_expired")) && !waExpiry(st, room, status)) continue;
            if (serve.equals("served") && (waiting || room.getAsJsonArray("agents").size() == 0)) continue;
            if (serve.equals("unserved") && !waiting) continue;
            if (name != null && !s(st.contact(i(room, "contact_id")), "name").toLowerCase().contains(name)
                    && !s(room, "user_id").toLowerCase().contains(name)) continue;
            if (given(body, "is_handled_by_bot") && body.get("is_handled_by_bot").getAsBoolean() != b(room, "is_handled_by_bot")) continue;
            if (given(body, "channels") && !matchesChannel(st, room, body.getAsJsonArray("channels"))) continue;
            if (given(body, "tag_ids") && !matchesAny(room.getAsJsonArray("tags"), body.getAsJsonArray("tag_ids"))) continue;
            if (given(body, "user_ids") && !matchesAny(room.getAsJsonArray("agents"), body.getAsJsonArray("user_ids"))) continue;
            found.add(room);
        }
        found.sort(Comparator.comparing((JsonObject room) -> s(st.customerRoom(room), "last_comment_timestamp")).reversed());
        int limit = body.has("limit") && !body.get("limit").isJsonNull() ? body.get("limit").getAsInt() : 20;
        int offset = cursor(given(body, "cursor_after") ? body.get("cursor_after").getAsString() : null);
        JsonArray out = new JsonArray();
        for (int k = offset; k < found.size() && k < offset + limit; k++) out.add(st.customerRoom(found.get(k)));
        int next = Math.min(found.size(), offset + limit);
        return obj("status", 200, "data", obj("customer_rooms", out),
                "meta", obj("cursor_after", String.valueOf(next), "cursor_before", offset == 0 ? null : String.valueOf(Math.max(0, offset - limit)),
                        "current_total", out.size(), "total", found.size()));
    }

    static int cursor(String c) {
        if (c == null || c.isEmpty()) return 0;
        try {
            return Math.max(0, Integer.parseInt(c));
        } catch (NumberFormatException e) {
            throw ApiError.of(400, "invalid cursor");
        }
    }

    private static boolean matchesChannel(State st, JsonObject room, JsonArray channels) {
        for (JsonElement e : channels) {
            JsonObject c = e.getAsJsonObject();
            boolean idOk = !c.has("channel_id") || c.get("channel_id").isJsonNull() || c.get("channel_id").getAsInt() == i(room, "channel_id");
            boolean sourceOk = !c.has("source") || c.get("source").isJsonNull() || c.get("source").getAsString().equals(st.source(room));
            if (idOk && sourceOk) return true;
        }
        return false;
    }

    private static boolean matchesAny(JsonArray have, JsonArray wanted) {
        for (JsonElement w : wanted) if (contains(have, Integer.parseInt(w.getAsString()))) return true;
        return false;
    }

    // ---- resolve, counts, take over ----

    private static JsonElement resolve(State st, Req r) {
        JsonObject room = st.visibleRoom(r.user, r.paramInt("room_id", 0));
        if (b(room, "is_resolved")) throw ApiError.of(400, "Room is already resolved");
        if (r.param("notes") != null) room.addProperty("notes", r.param("notes"));
        room.addProperty("is_resolved", true);
        room.addProperty("is_waiting", false);
        room.addProperty("resolved_at", State.iso(st.now()));
        st.systemEvent(room, "Conversation resolved by " + s(r.user, "name"));
        JsonObject data = st.customerRoom(room);
        data.addProperty("is_send_email", r.paramBool("is_send_email"));
        data.addProperty("notes", s(room, "notes"));
        return ok(data);
    }

    /** Waiting rooms the user can see or take (agents: in their channels). */
    private static List<JsonObject> unserved(State st, JsonObject user) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject room : st.rooms) {
            if (!b(room, "is_waiting") || b(room, "is_resolved")) continue;
            if (st.isAgent(user) && !contains(user.getAsJsonArray("channel_ids"), i(room, "channel_id"))) continue;
            list.add(room);
        }
        return list;
    }

    /**
     * The counts of UnresolvedResponse, whose total_unresolved the app shows: on the total_unserved paths it
     * is the unserved count, on the admin get_unresolved_count path the count of open rooms.
     */
    private static JsonObject counts(State st, JsonObject user, boolean unservedPath) {
        int unserved = unserved(st, user).size();
        int unresolved = 0;
        for (JsonObject room : st.rooms) if (!b(room, "is_resolved") && st.canSee(user, room)) unresolved++;
        return obj("total_unserved", String.valueOf(unserved), "total_unresolved", String.valueOf(unservedPath ? unserved : unresolved));
    }

    private static JsonElement takeOver(State st, JsonObject user) {
        if (!st.isAgent(user)) throw ApiError.of(403, "Only agents can take over customers");
        if (!b(st.app, "is_agent_takeover_enabled")) throw ApiError.of(400, "Take over is disabled");
        List<JsonObject> rooms = unserved(st, user);
        if (rooms.isEmpty()) throw ApiError.of(400, "No unserved customer");
        JsonArray taken = new JsonArray();
        for (JsonObject room : rooms) {
            room.getAsJsonArray("agents").add(i(user, "id"));
            room.addProperty("is_waiting", false);
            st.systemEvent(room, s(user, "name") + " joined this conversation");
            taken.add(st.customerRoom(room));
        }
        JsonObject data = counts(st, user, true);
        data.add("customer_rooms", taken);
        return ok(data);
    }

    // ---- user info ----

    static JsonObject userInfo(State st, JsonObject room) {
        JsonObject channel = st.channel(i(room, "channel_id"));
        String kind = st.channelKind(i(room, "channel_id"));
        JsonObject ch = obj("id", i(channel, "id"), "app_id", i(st.app, "id"), "name", s(channel, "name"),
                "is_active", b(channel, "is_active"), "badge_url", s(channel, "badge_url"),
                "base_url", s(channel, "base_url"), "hsm_24_enabled", b(channel, "hsm_24_enabled"), "platform", kind);
        JsonObject firstAgent = null;
        for (JsonObject c : st.roomComments(i(room, "id"))) {
            if (!s(c, "type").equals("system_event") && !s(c, "email").equals(s(room, "user_id"))) {
                firstAgent = c;
                break;
            }
        }
        return obj("user_id", s(room, "user_id"),
                "channel_id", i(channel, "id"),
                "channel_name", s(channel, "name"),
                "channel", ch,
                "hsm_24_enabled", kind.equals("wa") && b(channel, "hsm_24_enabled"),
                "is_blocked", b(room, "is_blocked"),
                "session_id", kind.equals("wa") ? "wa-session-" + i(room, "id") : null,
                "first_initiated", s(room, "created_at"),
                "first_agent_response_time", firstAgent == null ? null : s(firstAgent, "timestamp"),
                "extras", obj("user_properties", room.has("user_properties") ? room.get("user_properties") : new JsonArray()));
    }

    // ---- tags ----

    private static JsonObject tagJson(JsonObject tag, JsonObject room) {
        JsonObject t = obj("id", i(tag, "id"), "name", s(tag, "name"));
        if (room != null) t.addProperty("room_id", i(room, "id"));
        return t;
    }

    private static JsonObject findOrCreateTag(State st, String name) {
        if (name == null || name.trim().isEmpty()) throw ApiError.of(400, "tag is required");
        for (JsonObject t : st.tags) if (s(t, "name").equalsIgnoreCase(name.trim())) return t;
        JsonObject t = obj("id", st.newId(), "name", name.trim());
        st.tags.add(t);
        return t;
    }

    private static JsonElement addTag(State st, JsonObject room, String name) {
        JsonObject tag = findOrCreateTag(st, name);
        if (contains(room.getAsJsonArray("tags"), i(tag, "id"))) throw ApiError.of(400, "Tag already exist");
        room.getAsJsonArray("tags").add(i(tag, "id"));
        return ok(tagJson(tag, room));
    }

    private static void registerTags(StubServer srv, State st) {
        srv.route("GET", "api/v1/tags", Auth.QISMO, r -> {
            JsonArray out = new JsonArray();
            for (JsonObject t : st.tags) out.add(tagJson(t, null));
            return ok(out);
        });
        srv.route("GET", "api/v2/room_tags/{room_id}", Auth.QISMO, r -> {
            JsonObject room = st.room(r.varInt("room_id"));
            JsonArray out = new JsonArray();
            for (JsonElement id : room.getAsJsonArray("tags")) out.add(tagJson(st.tag(id.getAsInt()), room));
            return ok(out);
        });
        srv.route("POST", "api/v2/room_tags/{room_id}", Auth.QISMO, r ->
                addTag(st, st.visibleRoom(r.user, r.varInt("room_id")), s(r.json(), "tag")));
        srv.route("POST", "api/v1/room_tag/create", Auth.QISMO, r -> {
            JsonObject body = r.json();
            return addTag(st, st.visibleRoom(r.user, Integer.parseInt(s(body, "room_id"))), s(body, "tag"));
        });
        srv.route("POST", "api/v1/room_tag/{room_id}/{id}/delete", Auth.QISMO, r -> {
            JsonObject room = st.visibleRoom(r.user, r.varInt("room_id"));
            int id = r.varInt("id");
            if (!contains(room.getAsJsonArray("tags"), id)) throw ApiError.of(404, "Tag not found");
            State.removeInt(room.getAsJsonArray("tags"), id);
            return ok("Tag has been removed");
        });
    }

    // ---- agents ----

    private static JsonObject agentPage(State st, List<JsonObject> users, Req r, int defLimit) {
        int limit = r.paramInt("limit", defLimit);
        int offset = r.param("cursor_after") != null && !r.param("cursor_after").isEmpty()
                ? cursor(r.param("cursor_after")) : Math.max(0, r.paramInt("page", 1) - 1) * limit;
        JsonArray out = new JsonArray();
        for (int k = offset; k < users.size() && k < offset + limit; k++) out.add(st.userJson(users.get(k)));
        String after = offset + limit < users.size() ? String.valueOf(offset + limit) : null;
        return obj("status", 200, "data", obj("agents", out),
                "meta", obj("after", after, "before", offset == 0 ? null : String.valueOf(Math.max(0, offset - limit)),
                        "total", users.size(), "per_page", limit));
    }

    private static boolean matchesSearch(JsonObject u, String search) {
        return search == null || search.isEmpty() || s(u, "name").toLowerCase().contains(search.toLowerCase())
                || s(u, "email").toLowerCase().contains(search.toLowerCase());
    }

    private static JsonObject addedAgent(State st, JsonObject room, JsonObject agent) {
        return ok(obj("added_agent", st.userJson(agent), "customer_room", st.customerRoom(room)));
    }

    private static void registerAgents(StubServer srv, State st) {
        // Test support: more agents (in no channel), for the paged agent lists.
        srv.route("POST", "stub/agents", Auth.NONE, r -> {
            for (int k = r.paramInt("count", 1); k > 0; k--) {
                int id = st.newId();
                st.users.add(obj("id", id, "type", 2, "name", "Agent " + id, "email", "agent" + id + "@demo.test",
                        "password", "agent123", "is_available", true, "roles", new JsonArray(), "channel_ids", new JsonArray()));
            }
            return obj("users", st.users.size());
        });
        srv.route("GET", "api/v2/{typeAccount}/service/other_agents", Auth.QISMO, r -> {
            JsonObject room = st.room(r.paramInt("room_id", 0));
            List<JsonObject> list = new ArrayList<>();
            for (JsonObject u : st.users) {
                if (st.isAgent(u) && !contains(room.getAsJsonArray("agents"), i(u, "id")) && matchesSearch(u, r.param("search"))) list.add(u);
            }
            return agentPage(st, list, r, 15);
        });
        srv.route("GET", "api/v2/{typeAccount}/service/available_agents", Auth.QISMO, r -> {
            JsonObject room = st.room(r.paramInt("room_id", 0));
            boolean inRoom = r.param("is_available_in_room") == null || r.paramBool("is_available_in_room");
            List<JsonObject> list = new ArrayList<>();
            for (JsonObject u : st.users) {
                if (st.isAgent(u) && contains(room.getAsJsonArray("agents"), i(u, "id")) == inRoom) list.add(u);
            }
            return agentPage(st, list, r, 50);
        });
        srv.route("GET", "api/v2/{type_account}/agents", Auth.QISMO, r -> {
            String typeScope = r.param("user_type_scope");
            List<JsonObject> list = new ArrayList<>();
            for (JsonObject u : st.users) {
                if (typeScope != null && !typeScope.isEmpty() && !State.typeName(i(u, "type")).equals(typeScope)) continue;
                if (matchesSearch(u, r.param("search"))) list.add(u);
            }
            return agentPage(st, list, r, 20);
        });
        srv.route("POST", "api/v1/{typeAccount}/service/assign_agent", Auth.QISMO, r -> {
            JsonObject room = st.visibleRoom(r.user, r.paramInt("room_id", 0));
            JsonObject agent = st.user(r.paramInt("agent_id", 0));
            if (b(room, "is_resolved")) throw ApiError.of(400, "Room is already resolved");
            JsonArray agents = room.getAsJsonArray("agents");
            if (r.paramBool("replace_latest_agent") || st.isAgent(r.user)) {
                String from = agents.size() == 0 ? s(r.user, "name") : s(st.user(agents.get(agents.size() - 1).getAsInt()), "name");
                if (agents.size() > 0) agents.remove(agents.size() - 1);
                if (!contains(agents, i(agent, "id"))) agents.add(i(agent, "id"));
                st.systemEvent(room, from + " handed over this conversation to " + s(agent, "name"));
            } else {
                if (contains(agents, i(agent, "id"))) throw ApiError.of(400, "Agent is already in this room");
                agents.add(i(agent, "id"));
                st.systemEvent(room, s(r.user, "name") + " assigned " + s(agent, "name") + " to this conversation");
            }
            room.addProperty("is_waiting", false);
            return addedAgent(st, room, agent);
        });
        srv.route("POST", "api/v2/agent/service/add_agent", Auth.QISMO, r -> {
            JsonObject room = st.visibleRoom(r.user, r.paramInt("room_id", 0));
            JsonObject agent = st.user(r.paramInt("agent_id", 0));
            if (contains(room.getAsJsonArray("agents"), i(agent, "id"))) throw ApiError.of(400, "Agent is already in this room");
            room.getAsJsonArray("agents").add(i(agent, "id"));
            room.addProperty("is_waiting", false);
            st.systemEvent(room, s(r.user, "name") + " added " + s(agent, "name") + " to this conversation");
            return addedAgent(st, room, agent);
        });
        srv.route("POST", "api/v1/admin/service/remove_agent", Auth.QISMO, r -> {
            JsonObject room = st.visibleRoom(r.user, r.paramInt("room_id", 0));
            JsonObject agent = st.user(r.paramInt("agent_id", 0));
            if (!contains(room.getAsJsonArray("agents"), i(agent, "id"))) throw ApiError.of(404, "Agent is not in this room");
            State.removeInt(room.getAsJsonArray("agents"), i(agent, "id"));
            st.systemEvent(room, s(r.user, "name") + " removed " + s(agent, "name") + " from this conversation");
            return ok(obj("status", "deleted", "agent_id", i(agent, "id"), "room_id", i(room, "id")));
        });
        srv.route("POST", "api/v2/agent/service/leave_agent", Auth.QISMO, r -> {
            JsonObject body = r.json();
            JsonObject room = st.visibleRoom(r.user, Integer.parseInt(s(body, "room_id")));
            JsonArray agents = room.getAsJsonArray("agents");
            if (i(body, "agent_id") != i(r.user, "id")) throw ApiError.of(403, "An agent can only leave a room for itself");
            if (!contains(agents, i(r.user, "id"))) throw ApiError.of(400, "You are not an agent of this room");
            State.removeInt(agents, i(r.user, "id"));
            if (agents.size() == 0) room.addProperty("is_waiting", true);
            st.systemEvent(room, s(r.user, "name") + " left this conversation via the Leave Room feature");
            return ok(obj("room_id", i(room, "id"), "left", true));
        });
    }

    // ---- contacts, customer properties, ticketing ----

    private static JsonArray properties(JsonObject contact, boolean withId) {
        JsonArray out = new JsonArray();
        for (JsonElement e : contact.getAsJsonArray("properties")) {
            JsonObject p = e.getAsJsonObject();
            out.add(withId ? obj("id", i(p, "id"), "label", s(p, "label"), "value", s(p, "value"))
                    : obj("label", s(p, "label"), "value", s(p, "value")));
        }
        return out;
    }

    private static void registerContacts(StubServer srv, State st) {
        srv.route("GET", "api/v2/contacts/{contact_id}", Auth.QISMO, r -> {
            JsonObject contact = st.contact(r.varInt("contact_id"));
            JsonArray channels = new JsonArray();
            String lastCustomer = null;
            for (JsonObject room : st.rooms) {
                if (i(room, "contact_id") != i(contact, "id")) continue;
                JsonObject cr = st.customerRoom(room);
                channels.add(obj("channel_id", i(room, "channel_id"), "source", st.source(room), "identifier", s(room, "user_id"),
                        "last_message_date", s(cr, "last_comment_timestamp"), "last_customer_message_date", s(room, "last_customer_timestamp")));
                String t = s(room, "last_customer_timestamp");
                if (t != null && (lastCustomer == null || t.compareTo(lastCustomer) > 0)) lastCustomer = t;
            }
            return ok(obj("contact", obj("id", i(contact, "id"), "name", s(contact, "name"), "email", s(contact, "email"),
                    "phone_number", s(contact, "phone_number"), "avatar_url", "", "last_customer_message_date", lastCustomer,
                    "contact_channels", channels)));
        });
        srv.route("GET", "api/v2/contacts/properties/{contact_id}", Auth.QISMO, r ->
                ok(obj("customer_properties", properties(st.contact(r.varInt("contact_id")), false))));
        srv.route("GET", "api/v2/contacts/{contact_id}/conversations", Auth.QISMO, r -> {
            JsonObject contact = st.contact(r.varInt("contact_id"));
            boolean resolved = "resolved".equals(r.param("status"));
            List<JsonObject> list = new ArrayList<>();
            for (JsonObject room : st.rooms) {
                if (i(room, "contact_id") == i(contact, "id") && b(room, "is_resolved") == resolved) list.add(st.customerRoom(room));
            }
            list.sort(Comparator.comparing((JsonObject c) -> s(c, "last_comment_timestamp")).reversed());
            int offset = cursor(r.param("cursor_after"));
            int limit = 20;
            JsonArray out = new JsonArray();
            for (int k = offset; k < list.size() && k < offset + limit; k++) out.add(list.get(k));
            return obj("status", 200, "data", obj("customer_rooms", out), "meta", obj(
                    "cursor_after", String.valueOf(Math.min(list.size(), offset + limit)), "cursor_before", null, "current_total", out.size()));
        });
        srv.route("GET", "api/v2/contacts/{contact_id}/conversations/{conversation_id}", Auth.QISMO, r -> {
            JsonObject room = st.room(r.varInt("conversation_id"));
            if (i(room, "contact_id") != r.varInt("contact_id")) throw ApiError.of(404, "conversation not found for this contact");
            String last = r.param("last_comment_id");
            List<JsonObject> all = st.roomComments(i(room, "id"));
            JsonArray out = new JsonArray();
            for (int k = all.size() - 1; k >= 0 && out.size() < 20; k--) {
                if (last == null || i(all.get(k), "id") < Long.parseLong(last)) out.add(all.get(k));
            }
            return ok(obj("comments", out, "room", obj("id", i(room, "id"), "name", s(st.contact(i(room, "contact_id")), "name"))));
        });
        srv.route("GET", "api/v2/customer/properties/{contact_id}", Auth.QISMO, r -> {
            JsonObject contact = st.contact(r.varInt("contact_id"));
            return ok(obj("contact_id", i(contact, "id"), "customer_properties", properties(contact, true)));
        });
        srv.route("POST", "api/v2/customer/properties/{contact_id}", Auth.QISMO, r -> {
            JsonObject contact = st.contact(r.varInt("contact_id"));
            JsonObject body = r.json();
            String label = s(body, "label");
            if (label == null || label.trim().isEmpty()) throw ApiError.of(400, "label is required");
            JsonObject found = null;
            for (JsonElement e : contact.getAsJsonArray("properties")) {
                if (s(e.getAsJsonObject(), "label").equalsIgnoreCase(label.trim())) found = e.getAsJsonObject();
            }
            if (found == null) {
                found = obj("id", st.newId(), "label", label.trim());
                contact.getAsJsonArray("properties").add(found);
            }
            found.add("value", body.has("value") ? body.get("value") : JsonNull.INSTANCE);
            return ok(obj("contact_id", i(contact, "id"), "customer_properties", properties(contact, true)));
        });
        srv.route("GET", "api/v2/app/config/ticketing", Auth.QISMO, r -> ok(obj("configs", st.seed.get("ticketing"))));
        srv.route("POST", "api/v2/ticketing/submit", Auth.QISMO, r -> {
            JsonObject body = r.json();
            JsonObject config = null;
            for (JsonElement e : st.seed.getAsJsonArray("ticketing")) if (i(e.getAsJsonObject(), "id") == i(body, "id")) config = e.getAsJsonObject();
            if (config == null || !b(config, "enabled")) throw ApiError.of(400, "ticketing is not enabled");
            JsonObject payload = body.getAsJsonObject("ticket_payload");
            if (payload == null) throw ApiError.of(400, "ticket_payload is required");
            JsonObject room = st.room(i(payload, "room_id"));
            int ticket = st.newId();
            st.systemEvent(room, "Ticket #" + ticket + " (" + s(config, "label") + ") created by " + s(r.user, "name"));
            return obj("status", "Ticket #" + ticket + " has been submitted", "data", obj("ticket_id", ticket, "room_id", i(room, "id")));
        });
    }
}
