package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import stub.server.StubServer.ApiError;
import stub.server.StubServer.Auth;
import stub.server.StubServer.Req;

import static stub.server.State.b;
import static stub.server.State.i;
import static stub.server.State.obj;
import static stub.server.State.ok;
import static stub.server.State.s;

/**
 * Stand-in for the product backend's WhatsApp paths (stubs/server): HSM-24 and broadcast templates, sending
 * them (a message is recorded in the room and the app's credits, quota or free sessions are charged),
 * credits, charge estimates, 24-hour sessions, broadcast history and the bulk resolve of expired WA rooms
 * (progress advances one room per GET; at most 3 jobs run at once). Test/run support: {@code POST stub/wa}
 * sets the balances, a channel's active flag, app configs and a number without a WhatsApp account.
 */
final class WaApi {

    private static final long DAY = 24 * 3_600_000L;
    private static final int MAX_BULK_JOBS = 3;

    private WaApi() {
    }

    static void register(StubServer srv, State st) {
        srv.route("GET", "api/v2/admin/hsm_24", Auth.QISMO, r -> {
            int channelId = r.paramInt("channel_id", 0);
            JsonObject channel = st.channel(channelId);
            JsonObject template = null;
            for (JsonObject t : templates(st)) if (b(t, "hsm_24") && i(t, "channel_id") == channelId) template = t;
            return ok(obj("enabled", b(channel, "hsm_24_enabled") && template != null,
                    "hsm_quota", (int) balance(st, "quota"),
                    "hsm_template", template == null ? null : templateJson(template, r.paramBool("approved"))));
        });
        srv.route("GET", "api/v3/hsm", Auth.QISMO, r -> hsmList(st, r));
        srv.route("POST", "api/v2/{account}/broadcast/send_hsm24", Auth.QISMO, r -> {
            JsonObject body = r.json();
            JsonObject room = st.visibleRoom(r.user, Integer.parseInt(s(body, "room_id")));
            JsonObject[] found = detail(st, i(body, "template_detail_id"));
            if (!b(found[0], "hsm_24")) throw ApiError.of(400, "template is not an HSM-24 template");
            List<String> vars = new ArrayList<>();
            vars.add(s(st.contact(i(room, "contact_id")), "name"));
            JsonObject comment = send(st, r.user, room, found[0], found[1], vars, null);
            if (comment == null) throw ApiError.of(400, "Insufficient credits");
            return obj("status", "Success sending message", "data", obj("comment_id", i(comment, "id"), "room_id", i(room, "id")));
        });
        srv.route("POST", "api/v3/{account}/broadcast/client", Auth.QISMO, r -> broadcast(st, r));
        srv.route("GET", "api/v2/customer_rooms/credits/{channel_id}", Auth.QISMO, r -> {
            JsonObject channel = st.channel(r.varInt("channel_id"));
            return ok(obj("credits", credits(st, "credits"), "quota", credits(st, "quota"), "free_session", credits(st, "free_session"),
                    "channel_id", i(channel, "id"), "is_peldavik_server", true));
        });
        srv.route("GET", "api/v2/customer_rooms/{customer_room_id}/estimation_charge", Auth.QISMO, r -> {
            JsonObject room = st.room(r.varInt("customer_room_id"));
            String category = null;
            if (r.param("hsm_template_id") != null) category = s(template(st, r.paramInt("hsm_template_id", 0)), "category");
            String[] charge = charge(st, room, category);
            return ok(obj("pricing_category", charge[0],
                    "estimation_charge", obj("credit_source", charge[1], "estimation_price", Float.parseFloat(charge[2])),
                    "current_balance", obj("credits", balance(st, "credits"), "quota", balance(st, "quota"),
                            "free_session", balance(st, "free_session"))));
        });
        srv.route("POST", "api/v2/wa_sessions/show", Auth.QISMO, r -> {
            String waUser = r.param("wa_user_id");
            int channelId = r.paramInt("channel_id", 0);
            JsonArray out = new JsonArray();
            boolean known = false;
            for (JsonObject room : st.rooms) {
                if (!s(room, "user_id").equals(waUser) || (channelId != 0 && i(room, "channel_id") != channelId)) continue;
                known = true;
                for (JsonObject session : sessions(st, room)) {
                    out.add(session);
                    if (!r.paramBool("is_multiple_session")) break;
                }
            }
            if (!known) throw ApiError.of(400, "no WhatsApp session for this customer");
            return ok(out);
        });
        srv.route("GET", "api/v2/customer_rooms/{room_id}/broadcast_history", Auth.QISMO, r -> {
            JsonObject room = st.room(r.varInt("room_id"));
            JsonArray logs = room.getAsJsonArray("broadcasts");
            int page = Math.max(1, r.paramInt("page", 1));
            int limit = Math.max(1, r.paramInt("limit", 10));
            JsonArray out = new JsonArray();
            for (int k = logs.size() - 1 - (page - 1) * limit; k >= 0 && out.size() < limit; k--) out.add(logs.get(k));
            return obj("status", 200, "data", obj("broadcast_logs", out),
                    "meta", obj("page", page, "limit", limit, "total", logs.size(), "total_page", (logs.size() + limit - 1) / limit));
        });

        // Test/run support: set the app's WA balances (a JSON null: no such plan), a channel's active flag, app
        // configs, and a customer number that has no WhatsApp account.
        srv.route("POST", "stub/wa", Auth.NONE, r -> {
            JsonObject body = r.json();
            JsonObject balances = st.app.getAsJsonObject("wa_credits");
            for (String k : new String[]{"credits", "quota", "free_session"}) if (body.has(k)) balances.add(k, body.get(k));
            if (body.has("channel_id")) st.channel(i(body, "channel_id")).addProperty("is_active", b(body, "is_active"));
            if (body.has("no_wa_account")) st.app.addProperty("no_wa_account", s(body, "no_wa_account"));
            if (body.has("configs")) for (String k : body.getAsJsonObject("configs").keySet()) st.seed.getAsJsonObject("configs").add(k, body.getAsJsonObject("configs").get(k));
            return obj("wa_credits", balances);
        });

        srv.route("GET", "api/v2/admin/bulk_resolve/wa", Auth.QISMO, r -> {
            JsonArray out = new JsonArray();
            for (JsonElement e : st.channels.getAsJsonArray("wa_channels")) out.add(bulkItem(st, e.getAsJsonObject()));
            return ok(out);
        });
        srv.route("POST", "api/v2/admin/bulk_resolve/wa/{channel_id}", Auth.QISMO, r -> {
            JsonObject channel = waChannel(st, r.varInt("channel_id"));
            if (st.isAgent(r.user)) throw ApiError.of(403, "Only admins and supervisors can bulk resolve");
            int running = 0;
            for (JsonObject job : st.bulkJobs.values()) if (s(job, "status").equals("running")) running++;
            JsonObject current = st.bulkJobs.get(i(channel, "id"));
            if (current != null && s(current, "status").equals("running")) throw ApiError.of(400, "This channel is already being resolved");
            if (running >= MAX_BULK_JOBS) throw ApiError.of(400, "Sorry, the maximum number of resolve channel processes is running");
            List<JsonObject> rooms = expiredRooms(st, i(channel, "id"));
            if (rooms.isEmpty()) throw ApiError.of(400, "No expired room in this channel");
            JsonArray ids = new JsonArray();
            for (JsonObject room : rooms) ids.add(i(room, "id"));
            st.bulkJobs.put(i(channel, "id"), obj("status", "running", "total", rooms.size(), "success", 0, "failed", 0,
                    "rooms", ids, "by", s(r.user, "name")));
            return ok(bulkItem(st, channel));
        });
        srv.route("GET", "api/v2/admin/bulk_resolve/wa/{channel_id}", Auth.QISMO, r -> {
            JsonObject channel = waChannel(st, r.varInt("channel_id"));
            advance(st, st.bulkJobs.get(i(channel, "id")));
            return ok(bulkItem(st, channel));
        });
        srv.route("POST", "api/v2/admin/bulk_resolve/wa/{channel_id}/abort", Auth.QISMO, r -> {
            JsonObject channel = waChannel(st, r.varInt("channel_id"));
            JsonObject job = st.bulkJobs.get(i(channel, "id"));
            if (job == null || !s(job, "status").equals("running")) throw ApiError.of(400, "No bulk resolve is running for this channel");
            job.addProperty("status", "aborted");
            return ok(bulkItem(st, channel));
        });
    }

    // ---- templates and sending ----

    static List<JsonObject> templates(State st) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : st.seed.getAsJsonArray("hsm_templates")) list.add(e.getAsJsonObject());
        return list;
    }

    private static JsonObject templateJson(JsonObject t, boolean approvedOnly) {
        JsonObject out = t.deepCopy();
        out.addProperty("channel_name", s(out, "channel_name"));
        JsonArray details = new JsonArray();
        for (JsonElement d : t.getAsJsonArray("hsm_details")) {
            if (!approvedOnly || i(d.getAsJsonObject(), "approval_status") == 1) details.add(d);
        }
        out.add("hsm_details", details);
        return out;
    }

    static JsonObject template(State st, int id) {
        for (JsonObject t : templates(st)) if (i(t, "id") == id) return t;
        throw ApiError.of(404, "template not found");
    }

    /** The template and the detail (language) with this detail id. */
    static JsonObject[] detail(State st, int detailId) {
        for (JsonObject t : templates(st)) {
            for (JsonElement d : t.getAsJsonArray("hsm_details")) {
                if (i(d.getAsJsonObject(), "id") == detailId) return new JsonObject[]{t, d.getAsJsonObject()};
            }
        }
        throw ApiError.of(404, "template not found");
    }

    private static JsonElement hsmList(State st, Req r) {
        int channelId = r.paramInt("channel_id", 0);
        String name = r.param("name") == null ? "" : r.param("name").toLowerCase();
        String category = r.param("category");
        String buttonType = r.param("button_type");
        boolean approved = r.paramBool("approved");
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject t : templates(st)) {
            if (channelId != 0 && i(t, "channel_id") != channelId) continue;
            if (!s(t, "name").toLowerCase().contains(name)) continue;
            if (category != null && !category.isEmpty() && !category.equalsIgnoreCase(s(t, "category"))) continue;
            if ("opt_out".equals(buttonType) && !hasQuickReply(t)) continue;
            JsonObject json = templateJson(t, approved);
            json.addProperty("channel_name", s(st.channel(i(t, "channel_id")), "name"));
            if (json.getAsJsonArray("hsm_details").size() > 0) list.add(json);
        }
        int limit = Math.max(1, r.paramInt("limit", 20));
        int page = Math.max(1, r.paramInt("page", 1));
        JsonArray out = new JsonArray();
        for (int k = (page - 1) * limit; k < list.size() && out.size() < limit; k++) out.add(list.get(k));
        return obj("status", 200, "data", obj("hsm_templates", out, "hsm_quota", (int) balance(st, "quota")),
                "meta", obj("page", page, "limit", limit, "total", list.size(), "total_page", (list.size() + limit - 1) / limit));
    }

    private static boolean hasQuickReply(JsonObject t) {
        for (JsonElement d : t.getAsJsonArray("hsm_details")) {
            for (JsonElement b : d.getAsJsonObject().getAsJsonArray("buttons")) {
                if ("quick_reply".equals(s(b.getAsJsonObject(), "type"))) return true;
            }
        }
        return false;
    }

    /** A balance as the app's numeric string; null when the app has no such plan. */
    private static String credits(State st, String key) {
        return s(st.app.getAsJsonObject("wa_credits"), key);
    }

    private static float balance(State st, String key) {
        return credits(st, key) == null ? 0 : Float.parseFloat(credits(st, key));
    }

    private static boolean windowOpen(State st, JsonObject room) {
        String last = s(room, "last_customer_timestamp");
        return last != null && st.now() - State.parseIso(last) < DAY;
    }

    /**
     * [pricing category, credit source, price] of a session for this room. The source follows the app's plan,
     * not its balance: free sessions for a customer-initiated session and quota for a business-initiated
     * one when the app has them, else credits at the category's price; whether the balance covers it is
     * left to the caller.
     */
    private static String[] charge(State st, JsonObject room, String templateCategory) {
        JsonObject pricing = st.seed.getAsJsonObject("wa_pricing");
        if (windowOpen(st, room)) {
            if (credits(st, "free_session") != null) return new String[]{"user_initiate", "free_sessions", "1"};
            return new String[]{"user_initiate", "credits", pricing.get("user_initiate").getAsString()};
        }
        String category = templateCategory == null || !pricing.has(templateCategory) ? "business_initiate" : templateCategory;
        if (credits(st, "quota") != null) return new String[]{category, "quota", "1"};
        return new String[]{category, "credits", pricing.get(category).getAsString()};
    }

    /** Charges the app, records the template message in the room and in its broadcast history; null when the balance is short. */
    private static JsonObject send(State st, JsonObject sender, JsonObject room, JsonObject template, JsonObject detail,
                                   List<String> vars, String header) {
        if (s(room, "user_id").equals(s(st.app, "no_wa_account"))) throw ApiError.of(500, "phone number is invalid or don't have WA account");
        String[] charge = charge(st, room, s(template, "category"));
        String key = charge[1].equals("free_sessions") ? "free_session" : charge[1];
        float price = Float.parseFloat(charge[2]);
        if (balance(st, key) < price) {
            // not covered by free sessions or quota: charged in credits
            key = "credits";
            price = st.seed.getAsJsonObject("wa_pricing").get(charge[0]).getAsFloat();
        }
        float balance = balance(st, key);
        if (balance < price) return null;
        float left = balance - price;
        st.app.getAsJsonObject("wa_credits").addProperty(key, left == Math.floor(left) ? String.valueOf((long) left) : String.valueOf(left));
        String text = s(detail, "content");
        for (int k = 0; k < vars.size(); k++) text = text.replace("{{" + (k + 1) + "}}", vars.get(k) == null ? "" : vars.get(k));
        String headerContent = s(detail, "header_content");
        if (header != null && !header.isEmpty()) {
            text = (headerContent == null || headerContent.isEmpty() ? header : headerContent.replace("{{1}}", header)) + "\n" + text;
        }
        JsonObject comment = st.addComment(room, obj("email", s(sender, "email"), "name", s(sender, "name"), "avatar_url", s(sender, "avatar_url")),
                "text", text, new JsonObject(), obj("template_name", s(template, "name"), "template_detail_id", i(detail, "id")), null, st.now());
        room.getAsJsonArray("broadcasts").add(obj("message_id", "wamid." + st.newId(), "template_name", s(template, "name"),
                "message", text, "status", 1, "sent_at", State.iso(st.now())));
        if (!room.has("sessions")) room.add("sessions", new JsonArray());
        room.getAsJsonArray("sessions").add(obj("category", s(template, "category"), "started", State.iso(st.now())));
        return comment;
    }

    /** POST api/v3/{account}/broadcast/client with a RequestBroadcast body. */
    private static JsonElement broadcast(State st, Req r) {
        JsonObject body = r.json();
        JsonObject[] found = detail(st, i(body, "template_detail_id"));
        JsonObject template = found[0];
        JsonObject detail = found[1];
        String phone = s(body, "phone_number");
        JsonObject room = null;
        for (JsonObject candidate : st.rooms) {
            if (i(candidate, "channel_id") == i(template, "channel_id") && s(candidate, "user_id").equals(phone)) room = candidate;
        }
        if (room == null) throw ApiError.of(500, "phone number is invalid or don't have WA account");
        List<String> vars = new ArrayList<>();
        if (body.has("variables") && body.get("variables").isJsonArray()) {
            for (JsonElement v : body.getAsJsonArray("variables")) vars.add(v.isJsonNull() ? "" : v.getAsString());
        }
        String header = null;
        if (body.has("header_value") && body.get("header_value").isJsonObject()) header = s(body.getAsJsonObject("header_value"), "text");
        JsonObject log = obj("template_name", s(template, "name"), "phone_number", phone, "room_id", i(room, "id"));
        int filled = 0;
        for (String v : vars) if (v != null && !v.isEmpty()) filled++;
        if (filled < i(detail, "number_of_arguments")) {
            log.addProperty("status", "failed");
            log.addProperty("notes", "Template needs " + i(detail, "number_of_arguments") + " variables");
        } else if (send(st, r.user, room, template, detail, vars, header) == null) {
            log.addProperty("status", "failed");
            log.addProperty("notes", "Insufficient credits");
        } else {
            log.addProperty("status", "sent");
            log.addProperty("notes", "");
        }
        JsonArray logs = new JsonArray();
        logs.add(log);
        return ok(obj("broadcast_logs", logs));
    }

    /** The 24-hour sessions of a WA room: the customer's service window and each template send. */
    private static List<JsonObject> sessions(State st, JsonObject room) {
        List<JsonObject> list = new ArrayList<>();
        List<String[]> starts = new ArrayList<>();
        String service = s(room, "last_customer_timestamp");
        if (s(room, "window_reopened_at") != null) {
            // a customer who writes again after the window closed opens no session until an agent replies
            service = null;
            for (JsonObject c : st.roomComments(i(room, "id"))) {
                boolean agent = !s(c, "type").equals("system_event") && !s(c, "email").equals(s(room, "user_id"));
                if (service == null && agent && s(c, "timestamp").compareTo(s(room, "window_reopened_at")) >= 0) service = s(c, "timestamp");
            }
        }
        if (service != null) starts.add(new String[]{"service", service});
        if (room.has("sessions")) {
            for (JsonElement e : room.getAsJsonArray("sessions")) {
                starts.add(new String[]{s(e.getAsJsonObject(), "category"), s(e.getAsJsonObject(), "started")});
            }
        }
        for (String[] start : starts) {
            long expires = State.parseIso(start[1]) + DAY;
            list.add(obj("wa_user_id", s(room, "user_id"), "channel_id", i(room, "channel_id"), "session_category", start[0],
                    "expired_at", State.iso(expires), "is_expired", expires <= st.now()));
        }
        list.sort((a, b) -> Boolean.compare(b(a, "is_expired"), b(b, "is_expired")));
        return list;
    }

    // ---- bulk resolve ----

    private static JsonObject waChannel(State st, int id) {
        for (JsonElement e : st.channels.getAsJsonArray("wa_channels")) if (i(e.getAsJsonObject(), "id") == id) return e.getAsJsonObject();
        throw ApiError.of(404, "WhatsApp channel not found");
    }

    private static List<JsonObject> expiredRooms(State st, int channelId) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject room : st.rooms) {
            if (i(room, "channel_id") == channelId && !b(room, "is_resolved") && !windowOpen(st, room)) list.add(room);
        }
        return list;
    }

    /** One poll of a running job resolves its next room. */
    private static void advance(State st, JsonObject job) {
        if (job == null || !s(job, "status").equals("running")) return;
        int done = i(job, "success") + i(job, "failed");
        JsonArray ids = job.getAsJsonArray("rooms");
        if (done < ids.size()) {
            JsonObject room = st.room(ids.get(done).getAsInt());
            if (b(room, "is_resolved") || windowOpen(st, room)) {
                job.addProperty("failed", i(job, "failed") + 1);
            } else {
                room.addProperty("is_resolved", true);
                room.addProperty("is_waiting", false);
                room.addProperty("resolved_at", State.iso(st.now()));
                st.systemEvent(room, "Conversation resolved by " + s(job, "by") + " (bulk resolve of expired WhatsApp rooms)");
                job.addProperty("success", i(job, "success") + 1);
            }
        }
        if (i(job, "success") + i(job, "failed") >= ids.size()) job.addProperty("status", "finished");
    }

    private static JsonObject bulkItem(State st, JsonObject channel) {
        JsonObject job = st.bulkJobs.get(i(channel, "id"));
        boolean running = job != null && s(job, "status").equals("running");
        JsonObject progress = job == null ? obj("status", null, "total", 0, "success", 0, "failed", 0)
                : obj("status", s(job, "status"), "total", i(job, "total"), "success", i(job, "success"), "failed", i(job, "failed"));
        return obj("channel_id", i(channel, "id"), "channel_name", s(channel, "name"),
                "total_rooms", expiredRooms(st, i(channel, "id")).size(), "bulk_resolved", running, "progress", progress);
    }
}
