/*
 * Binds the login and account routes onto StubServer; each handler reads or changes the users and
 * app held in State and answers with ok or obj, or throws ApiError with an HTTP status. Tokens
 * come from st.issue with a kind and a lifetime, where emailLogin and stub/login_qr pass 0 as the
 * long-lived token's lifetime. mobileLogin accepts a nonce only while State maps it to false, then
 * sets it to true, so each nonce works once. change_password, update_profile, set_availability and
 * the stub/ routes change State's objects in place, so later calls see the change.
 */
package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import stub.server.StubServer.ApiError;
import stub.server.StubServer.Auth;
import stub.server.StubServer.Req;

import static stub.server.State.b;
import static stub.server.State.i;
import static stub.server.State.obj;
import static stub.server.State.ok;
import static stub.server.State.s;

/**
 * Stand-in for the product backend's login chain, profile, password and availability paths (stubs/server).
 * Email login gives a long-lived token; mobile_login trades it for a Qismo token (with a lifetime) and an
 * identity token for the chat SDK; refresh_token renews the Qismo token; get_token_by_qismo_key gives the
 * account id, SDK token and user. Test support: stub/expire_tokens, stub/app, stub/user, stub/login_qr.
 */
final class AuthApi {

    private AuthApi() {
    }

    static void register(StubServer srv, State st) {
        srv.route("POST", "api/v1/auth", Auth.NONE, r -> emailLogin(st, r, null));
        srv.route("POST", "api/v1/{appId}/agent_auth", Auth.NONE, r -> emailLogin(st, r, r.var("appId")));
        srv.route("POST", "api/v2/auth/mobile_login", Auth.LONG, r -> mobileLogin(st, r));
        srv.route("POST", "api/v2/auth/refresh_token", Auth.LONG, r ->
                ok(obj("auth", obj("token", st.issue("qismo", r.user, st.tokenTtlMillis)), "user", st.userJson(r.user))));
        srv.route("POST", "api/v1/auth/get_token_by_qismo_key", Auth.QISMO, r -> {
            if (!st.paid) throw ApiError.of(402, "Payment Required");
            if (!isApp(st, r.param("app_id")) || !st.app.get("qismo_key").getAsString().equals(r.param("qismo_key"))) {
                throw ApiError.of(400, "invalid app id or qismo key");
            }
            return ok(account(st, r.user));
        });
        srv.route("GET", "api/contacts", Auth.QISMO, r -> {
            JsonArray users = new JsonArray();
            for (JsonObject u : st.users) users.add(obj("email", s(u, "email"), "name", s(u, "name"), "avatar_url", avatar(u)));
            return obj("status", 200, "results", obj("users", users));
        });
        srv.route("GET", "api/v1/{typeAccount}/get_profile", Auth.QISMO, r -> ok(profile(st, r.user)));
        srv.route("POST", "api/v1/{typeAccount}/update_profile", Auth.QISMO, r -> updateProfile(st, r));
        srv.route("POST", "api/v1/{typeAccount}/change_password", Auth.QISMO, r -> {
            String old = r.param("old_password");
            String neu = r.param("new_password");
            if (old == null || !old.equals(s(r.user, "password"))) throw ApiError.of(400, "old password does not match");
            if (neu == null || neu.length() < 6) throw ApiError.of(400, "new password must have at least 6 characters");
            r.user.addProperty("password", neu);
            return ok(obj("message", "Password has been changed"));
        });
        srv.route("POST", "api/v1/set_availability", Auth.QISMO, r -> {
            if (r.param("is_available") == null) throw ApiError.of(400, "is_available is required");
            r.user.addProperty("is_available", r.paramBool("is_available"));
            return ok(account(st, r.user));
        });
        srv.route("GET", "api/v1/check_availability", Auth.QISMO, r ->
                ok(obj("is_available", b(r.user, "is_available"), "type", i(r.user, "type"))));

        // Test support: expire every Qismo token; switch the app's active/take-over/bot/custom-analytics flags and
        // set its mobile version/review answers; set app configs; read a user (with its device token) and set its
        // channels; make a login QR payload.
        srv.route("POST", "stub/expire_tokens", Auth.NONE, r -> {
            int n = 0;
            for (State.Token t : st.tokens.values()) {
                if (t.kind.equals("qismo")) {
                    t.expiresAt = st.now() - 1;
                    n++;
                }
            }
            return obj("expired", n);
        });
        srv.route("POST", "stub/app", Auth.NONE, r -> {
            JsonObject body = r.json();
            for (String k : new String[]{"is_active", "is_agent_takeover_enabled", "is_bot_enabled", "has_custom_analytics"}) {
                if (body.has(k)) st.app.addProperty(k, body.get(k).getAsBoolean());
            }
            for (String k : new String[]{"mobile_version", "mobile_review"}) if (body.has(k)) st.app.add(k, body.get(k));
            return obj("is_active", b(st.app, "is_active"));
        });
        srv.route("POST", "stub/configs", Auth.NONE, r -> {
            for (String k : r.json().keySet()) st.seed.getAsJsonObject("configs").add(k, r.json().get(k));
            return st.seed.getAsJsonObject("configs");
        });
        srv.route("POST", "stub/user", Auth.NONE, r -> {
            JsonObject u = st.userByEmail(s(r.json(), "email"));
            if (u == null) throw ApiError.of(404, "agent not found");
            if (r.json().has("channel_ids")) u.add("channel_ids", r.json().get("channel_ids"));
            JsonObject out = st.userJson(u);
            out.addProperty("device_token", s(u, "device_token"));
            return out;
        });
        srv.route("POST", "stub/login_qr", Auth.NONE, r -> {
            JsonObject u = checkPassword(st, r.param("email"), r.param("password"));
            String longLived = st.issue("long", u, 0);
            JsonObject payload = obj("app_id", s(st.app, "app_code"), "qismo_url", st.baseUrl, "long_lived_token", longLived);
            if (r.paramBool("legacy")) {
                payload.addProperty("identity_token", st.issue("identity", u, 600_000L));
                payload.addProperty("qismo_key", s(st.app, "qismo_key"));
                payload.addProperty("qismo_token", st.issue("qismo", u, st.tokenTtlMillis));
                payload.addProperty("user_type", String.valueOf(i(u, "type")));
            } else {
                payload.addProperty("version", "2");
            }
            return payload;
        });
    }

    static boolean isApp(State st, String appId) {
        return appId != null && (appId.equals(s(st.app, "app_code")) || appId.equals(String.valueOf(i(st.app, "id"))));
    }

    private static String avatar(JsonObject u) {
        return s(u, "avatar_url") == null ? "" : s(u, "avatar_url");
    }

    private static JsonObject checkPassword(State st, String email, String password) {
        JsonObject u = st.userByEmail(email);
        if (u == null || password == null || !password.equals(s(u, "password"))) {
            throw ApiError.of(401, "Invalid email or password");
        }
        return u;
    }

    /** api/v1/auth (admin, no app id) and api/v1/{appId}/agent_auth: the user, the app and a long-lived token. */
    private static JsonElement emailLogin(State st, Req r, String appId) {
        if (appId != null && !isApp(st, appId)) throw ApiError.of(401, "Invalid app id");
        JsonObject u = checkPassword(st, r.param("email"), r.param("password"));
        u.addProperty("last_login", State.iso(st.now()));
        JsonObject app = obj("id", i(st.app, "id"), "app_code", s(st.app, "app_code"), "name", s(st.app, "name"),
                "is_active", b(st.app, "is_active"));
        return ok(obj("user", st.userJson(u), "details", obj("app", app), "long_lived_token", st.issue("long", u, 0)));
    }

    /** api/v2/auth/mobile_login?nonce=: Qismo token, user type and an identity token bound to the SDK nonce. */
    private static JsonElement mobileLogin(State st, Req r) {
        if (!st.paid) throw ApiError.of(402, "Payment Required");
        String nonce = r.param("nonce");
        if (nonce == null || !Boolean.FALSE.equals(st.nonces.get(nonce))) throw ApiError.of(400, "invalid nonce");
        st.nonces.put(nonce, true);
        return obj("status", "success", "data", obj(
                "user_type", i(r.user, "type"),
                "qismo_key", s(st.app, "qismo_key"),
                "identity_token", st.issue("identity", r.user, 600_000L),
                "qismo_token", st.issue("qismo", r.user, st.tokenTtlMillis),
                "sdk_url", st.baseUrl));
    }

    /** The account of get_token_by_qismo_key and set_availability: the user plus its tokens and app. */
    static JsonObject account(State st, JsonObject u) {
        JsonObject a = st.userJson(u);
        a.addProperty("authentication_token", st.sdkToken(u));
        a.addProperty("qismo_key", s(st.app, "qismo_key"));
        a.addProperty("sdk_key", s(st.app, "app_code"));
        a.add("app", obj("id", i(st.app, "id"), "app_code", s(st.app, "app_code"), "name", s(st.app, "name"),
                "is_active", b(st.app, "is_active"), "is_bot_enabled", b(st.app, "is_bot_enabled"),
                "bot_webhook_url", s(st.app, "bot_webhook_url")));
        return a;
    }

    static JsonObject profile(State st, JsonObject u) {
        JsonObject p = st.userJson(u);
        p.addProperty("email_address", s(u, "email"));
        p.addProperty("phone_number", s(u, "phone_number"));
        p.addProperty("company_name", s(u, "company_name"));
        p.addProperty("address", s(u, "address"));
        p.addProperty("industry", s(u, "industry"));
        JsonArray billing = new JsonArray();
        if (u.has("billing_emails")) {
            for (JsonElement e : u.getAsJsonArray("billing_emails")) billing.add(obj("email", e.getAsString()));
        }
        p.add("billing_emails", billing);
        p.add("assigned_agent_roles", u.get("roles"));
        return p;
    }

    /** Form name, avatar_url, email, address, industry, phone_number, company_name, billing_emails[]. */
    private static JsonElement updateProfile(State st, Req r) {
        String name = r.param("name");
        if (name == null || name.trim().isEmpty()) throw ApiError.of(400, "name is required");
        String email = r.param("email");
        if (email != null && !email.trim().isEmpty()) {
            JsonObject other = st.userByEmail(email);
            if (other != null && other != r.user) throw ApiError.of(400, "email is already used");
            r.user.addProperty("email", email.trim());
        }
        r.user.addProperty("name", name.trim());
        for (String k : new String[]{"avatar_url", "address", "industry", "phone_number", "company_name"}) {
            if (r.param(k) != null) r.user.addProperty(k, r.param(k));
        }
        if (!r.params("billing_emails[]").isEmpty()) {
            JsonArray billing = new JsonArray();
            for (String e : r.params("billing_emails[]")) if (!e.trim().isEmpty()) billing.add(e.trim());
            r.user.add("billing_emails", billing);
        }
        return ok(profile(st, r.user));
    }
}
