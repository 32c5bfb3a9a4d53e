/*
 * Wires the app-level routes onto StubServer: register binds each path and its Auth level to a
 * lambda that reads or changes the shared State, then answers through ok, obj or Reply.html or
 * throws ApiError with an HTTP status. GET features works on a deep copy of the seed, so
 * withSubFeatures leaves the seed alone, while stub/features changes the seed for every later
 * call. Analytics answers only name a stub/analytics/{type} URL; loading it makes analyticsPage
 * count the current rooms, users, tags and comments, so the page follows earlier changes.
 */
package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import stub.server.StubServer.ApiError;
import stub.server.StubServer.Auth;
import stub.server.StubServer.Reply;
import stub.server.StubServer.Req;

import static stub.server.State.b;
import static stub.server.State.contains;
import static stub.server.State.i;
import static stub.server.State.obj;
import static stub.server.State.ok;
import static stub.server.State.s;

/**
 * Stand-in for the product backend's app-level paths (stubs/server): channels, features, configs, analytics
 * (the answer names a URL whose small HTML page this server renders from its state), the predefined-message
 * index and search, the app-center widgets (with their pages), and the mobile version and review info.
 */
final class AppApi {

    private static final List<String> ANALYTICS = Arrays.asList("general", "agent-performance", "chats", "logs",
            "wa_logs", "wa_credit_logs", "custom_analytic");

    private AppApi() {
    }

    static void register(StubServer srv, State st) {
        srv.route("GET", "api/v2/channels", Auth.QISMO, r -> {
            // Admins get every channel; agents and supervisors the channels they are assigned to.
            JsonObject data = new JsonObject();
            for (String key : State.CHANNEL_KEYS) {
                JsonArray list = new JsonArray();
                for (JsonElement e : st.channels.getAsJsonArray(key)) {
                    if (i(r.user, "type") == 1 || contains(r.user.getAsJsonArray("channel_ids"), i(e.getAsJsonObject(), "id"))) list.add(e);
                }
                data.add(key, list);
            }
            return ok(data);
        });
        srv.route("GET", "api/v2/features", Auth.QISMO, r -> {
            JsonArray features = st.seed.getAsJsonArray("features").deepCopy();
            withSubFeatures(features);
            return ok(obj("features", features));
        });
        // Test support: set features' statuses by name, e.g. {"CUSTOM_ANALYTICS":3}.
        srv.route("POST", "stub/features", Auth.NONE, r -> {
            setStatus(st.seed.getAsJsonArray("features"), r.json());
            return ok(st.seed.getAsJsonArray("features"));
        });
        srv.route("GET", "api/v2/app/configs", Auth.QISMO, r -> {
            JsonObject all = st.seed.getAsJsonObject("configs");
            JsonObject configs = new JsonObject();
            List<String> names = r.params("config_names[]");
            if (names.isEmpty()) names = r.params("config_names");
            for (String key : all.keySet()) {
                boolean asked = names.isEmpty();
                for (String n : names) asked |= n.equalsIgnoreCase(key);
                if (asked) configs.add(key, all.get(key));
            }
            return ok(obj("configs", configs));
        });
        srv.route("GET", "api/v1/analytics", Auth.QISMO, r -> analytics(st, r, null));
        srv.route("GET", "api/v1/agent_analytics", Auth.QISMO, r -> {
            JsonObject agent = st.user(r.paramInt("agent_id", 0));
            if (st.isAgent(r.user) && i(agent, "id") != i(r.user, "id")) throw ApiError.of(403, "Agents can only see their own analytics");
            return analytics(st, r, agent);
        });
        srv.route("GET", "stub/analytics/{type}", Auth.NONE, r -> Reply.html(analyticsPage(st, r)));

        srv.route("GET", "api/v1/pre_defined_text/index", Auth.QISMO, r -> {
            JsonObject pre = st.seed.getAsJsonObject("predefined");
            return ok(obj("enabled", b(pre, "enabled"), "url", st.baseUrl + "predefined/" + s(st.app, "app_code") + "/search"));
        });
        srv.route("GET", "predefined/{app_code}/search", Auth.NONE, r -> {
            if (!AuthApi.isApp(st, r.var("app_code"))) throw ApiError.of(404, "app not found");
            if (r.param("room_id") != null) st.room(r.paramInt("room_id", 0));
            String keyword = r.param("keyword") == null ? "" : r.param("keyword").toLowerCase(Locale.US);
            JsonArray out = new JsonArray();
            for (JsonElement e : st.seed.getAsJsonObject("predefined").getAsJsonArray("items")) {
                JsonObject item = e.getAsJsonObject();
                if ((s(item, "title") + " " + s(item, "subtitle") + " " + s(item, "description")).toLowerCase(Locale.US).contains(keyword)) out.add(item);
            }
            return out;
        });
        srv.route("GET", "api/v2/app_center/my_widgets", Auth.QISMO, r -> {
            JsonArray out = new JsonArray();
            for (JsonElement e : st.seed.getAsJsonArray("widgets")) {
                JsonObject w = e.getAsJsonObject().deepCopy();
                w.addProperty("iframe_url", st.baseUrl + "stub/widget/" + i(w, "id"));
                out.add(w);
            }
            return obj("status", 200, "data", out);
        });
        srv.route("GET", "stub/widget/{id}", Auth.NONE, r -> {
            JsonObject widget = null;
            for (JsonElement e : st.seed.getAsJsonArray("widgets")) if (i(e.getAsJsonObject(), "id") == r.varInt("id")) widget = e.getAsJsonObject();
            if (widget == null) throw ApiError.of(404, "widget not found");
            return Reply.html(page(s(widget, "title"), "<p>" + esc(s(widget, "title")) + " for " + esc(s(st.app, "name")) + "</p>"
                    + "<p id=\"room\">Waiting for the room id...</p><script>var done=false;window.addEventListener('message',"
                    + "function(e){if(e.data&&e.data.event==='navigating-room'){done=true;document.getElementById('room')"
                    + ".textContent='Room '+e.data.data.roomId;}});var t=setInterval(function(){if(done){clearInterval(t);return;}"
                    + "window.postMessage({event:'get-current-room'},'*');},1000);</script>"));
        });
        srv.route("GET", "api/v2/mobile_version/latest", Auth.NONE, r ->
                ok(obj("mobile_version", st.app.getAsJsonObject("mobile_version"), "type", r.paramInt("type", 1))));
        srv.route("GET", "api/v2/mobile_review/{type}", Auth.QISMO, r -> {
            JsonObject review = st.app.getAsJsonObject("mobile_review");
            return ok(obj("ratings_app_enabled", b(review, "ratings_app_enabled"), "platform", r.varInt("type"),
                    "date_in_string", State.iso(st.now()).substring(0, 10)));
        });
    }

    /** Every feature carries a (possibly empty) list of sub-features, as the app iterates them. */
    private static void withSubFeatures(JsonArray features) {
        for (JsonElement e : features) {
            JsonObject f = e.getAsJsonObject();
            if (!f.has("features")) f.add("features", new JsonArray());
            withSubFeatures(f.getAsJsonArray("features"));
        }
    }

    private static void setStatus(JsonArray features, JsonObject statuses) {
        for (JsonElement e : features) {
            JsonObject f = e.getAsJsonObject();
            if (statuses.has(s(f, "name"))) f.addProperty("status", statuses.get(s(f, "name")).getAsInt());
            if (f.has("features")) setStatus(f.getAsJsonArray("features"), statuses);
        }
    }

    private static JsonElement analytics(State st, Req r, JsonObject agent) {
        if (!AuthApi.isApp(st, r.param("app_code"))) throw ApiError.of(400, "unknown app_code");
        String type = r.param("type");
        if (!ANALYTICS.contains(type)) throw ApiError.of(400, "unknown analytics type " + type);
        if (type.equals("custom_analytic") && !b(st.app, "has_custom_analytics")) {
            throw ApiError.of(400, "Custom analytics is not set up for this app");
        }
        String url = st.baseUrl + "stub/analytics/" + type + "?app_code=" + s(st.app, "app_code");
        if (agent != null) url += "&agent_id=" + i(agent, "id");
        if (r.param("wa_channel_id") != null) url += "&wa_channel_id=" + r.paramInt("wa_channel_id", 0);
        return ok(obj("analytics_url", url, "type", type));
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>" + esc(title) + "</title><style>body{font-family:sans-serif;margin:12px}td,th{padding:4px 8px;"
                + "border-bottom:1px solid #ddd;text-align:left}</style></head><body><h3>" + esc(title) + "</h3>" + body + "</body></html>";
    }

    private static String row(Object... cells) {
        StringBuilder sb = new StringBuilder("<tr>");
        for (Object c : cells) sb.append("<td>").append(esc(String.valueOf(c))).append("</td>");
        return sb.append("</tr>").toString();
    }

    /** The analytics page, counted from the current state (for one agent when agent_id is given). */
    private static String analyticsPage(State st, Req r) {
        String type = r.var("type");
        if (!ANALYTICS.contains(type)) throw ApiError.of(404, "unknown analytics page");
        int agentId = r.paramInt("agent_id", 0);
        StringBuilder t = new StringBuilder("<table>");
        int open = 0, waiting = 0, resolved = 0, messages = 0;
        for (JsonObject room : st.rooms) {
            if (agentId != 0 && !contains(room.getAsJsonArray("agents"), agentId)) continue;
            if (b(room, "is_resolved")) resolved++;
            else if (b(room, "is_waiting")) waiting++;
            else open++;
            messages += st.roomComments(i(room, "id")).size();
        }
        switch (type) {
            case "general":
                t.append(row("Served rooms", open)).append(row("Unserved rooms", waiting)).append(row("Resolved rooms", resolved));
                break;
            case "agent-performance":
                t.append("<tr><th>Agent</th><th>Serving</th><th>Resolved</th></tr>");
                for (JsonObject u : st.users) {
                    if (!st.isAgent(u) || agentId != 0 && i(u, "id") != agentId) continue;
                    int serving = 0, done = 0;
                    for (JsonObject room : st.rooms) {
                        if (!contains(room.getAsJsonArray("agents"), i(u, "id"))) continue;
                        if (b(room, "is_resolved")) done++;
                        else serving++;
                    }
                    t.append(row(s(u, "name"), serving, done));
                }
                break;
            case "chats":
                t.append(row("Messages", messages)).append(row("Conversations", open + waiting + resolved));
                break;
            case "wa_credit_logs":
                JsonObject credits = st.app.getAsJsonObject("wa_credits");
                for (String k : credits.keySet()) t.append(row(k, credits.get(k).getAsString()));
                break;
            case "wa_logs":
                t.append("<tr><th>Room</th><th>Template</th><th>Sent at</th></tr>");
                for (JsonObject room : st.rooms) {
                    for (JsonElement e : room.getAsJsonArray("broadcasts")) {
                        t.append(row(i(room, "id"), s(e.getAsJsonObject(), "template_name"), s(e.getAsJsonObject(), "sent_at")));
                    }
                }
                break;
            case "custom_analytic":
                t.append("<tr><th>Tag</th><th>Rooms</th></tr>");
                for (JsonObject tag : st.tags) {
                    int n = 0;
                    for (JsonObject room : st.rooms) if (contains(room.getAsJsonArray("tags"), i(tag, "id"))) n++;
                    t.append(row(s(tag, "name"), n));
                }
                break;
            default:
                t.append("<tr><th>Room</th><th>Event</th><th>At</th></tr>");
                for (JsonObject c : st.comments) {
                    if (s(c, "type").equals("system_event")) t.append(row(i(c, "room_id"), s(c, "message"), s(c, "timestamp")));
                }
        }
        String who = agentId == 0 ? s(st.app, "name") : s(st.user(agentId), "name");
        return page(type + " - " + who, t.append("</table>").toString());
    }
}
