// Stand-in for the RensaVan app's HTTP backend, for tests and local runs only (not the real service).
// Accounts, sessions and device limit, one-time codes, profile, My List, payments, reports and the update check.
// State lives in memory and starts from the seed file; one-time codes are printed to stdout, never mailed.
package com.rensavan.stub;

import static com.rensavan.stub.BackendStub.o;

import com.rensavan.stub.BackendStub.Req;
import com.rensavan.stub.BackendStub.Res;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import org.json.JSONArray;
import org.json.JSONObject;

final class Accounts {
    static final class Session {
        String token, id, email, device, ip, created, lastActive;
    }

    static final class Otp {
        String code, purpose;
        int attempts;
        long expires;
    }

    private static final SecureRandom RNG = new SecureRandom();
    private final Catalog catalog;
    private final JSONObject settings;
    private JSONObject update;
    private final Map<String, JSONObject> users = new LinkedHashMap<>();
    private final Map<String, Session> sessions = new LinkedHashMap<>();
    private final Map<String, Otp> otps = new HashMap<>();
    private final Map<String, String> lastCodes = new HashMap<>();
    private final Map<String, Long> verified = new HashMap<>();
    private final Map<String, Integer> securityFails = new HashMap<>();
    private final Map<String, LinkedHashMap<String, JSONObject>> lists = new HashMap<>();
    final List<JSONObject> reports = new ArrayList<>();

    Accounts(JSONObject seed, Catalog catalog) {
        this.catalog = catalog;
        settings = seed.optJSONObject("settings");
        update = seed.optJSONObject("update");
        JSONArray a = seed.optJSONArray("accounts");
        for (int i = 0; i < a.length(); i++) users.put(key(a.optJSONObject(i).optString("email")), a.optJSONObject(i));
    }

    private static String key(String email) { return email.trim().toLowerCase(Locale.ROOT); }

    private static String hex(int bytes) {
        byte[] b = new byte[bytes];
        RNG.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    private static String now() { return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")); }

    private JSONObject user(String email) { return email == null ? null : users.get(key(email)); }

    private JSONObject checkLogin(Req r) {
        JSONObject u = user(r.get("email"));
        return u != null && u.optString("password").equals(r.p.getOrDefault("password", "")) ? u : null;
    }

    /** "active" only while plan_expires has not passed; an expired plan reads "expired". */
    private static String status(JSONObject u) throws Exception {
        String s = u.optString("status", "inactive");
        if (s.equals("active") && !u.optString("plan_expires").isEmpty()
                && LocalDate.parse(u.optString("plan_expires").substring(0, 10)).isBefore(LocalDate.now()))
            u.put("status", s = "expired");
        return s;
    }

    /** The email if that account's subscription is active, else null. */
    String activeEmail(String email) throws Exception {
        JSONObject u = user(email);
        return u != null && status(u).equals("active") ? u.optString("email") : null;
    }

    private List<Session> sessionsOf(String email) {
        List<Session> l = new ArrayList<>();
        for (Session s : sessions.values()) if (s.email.equalsIgnoreCase(email)) l.add(s);
        return l;
    }

    private Session session(String token) {
        Session s = token == null || token.isEmpty() ? null : sessions.get(token);
        if (s != null) s.lastActive = now();
        return s;
    }

    private static String bearer(Req r) {
        String h = r.header("Authorization");
        return h.regionMatches(true, 0, "Bearer ", 0, 7) ? h.substring(7).trim() : r.get("token");
    }

    /** Issues a token unless the device limit is reached; the JSON is the phone login answer. */
    private JSONObject login(JSONObject u, Req r, boolean tv) throws Exception {
        String email = u.optString("email");
        int limit = settings.optInt("device_limit", 2);
        if (sessionsOf(email).size() >= limit)
            return o("code", 3, "sessions_exceeded", true,
                    "msg", "Device limit reached (" + limit + " devices). Log out another device to continue.");
        Session s = new Session();
        s.token = hex(20);
        s.id = "dev_" + hex(4);
        s.email = email;
        s.device = tv ? "Android TV" : r.header("User-Agent").contains("Android App") ? "Android Phone" : "Unknown Device";
        s.ip = r.ip;
        s.created = s.lastActive = now();
        sessions.put(s.token, s);
        String st = status(u);
        return o("code", 0, "msg", "Login successful", "token", s.token,
                "user", o("name", u.optString("name"), "email", email, "subscription_status", st, "status", st));
    }

    // ---------------------------------------------------------------- api/auth.php (success/message)

    JSONObject auth(Req r) throws Exception {
        String email = key(r.get("email"));
        JSONObject u = user(email);
        switch (r.get("action")) {
            case "login": {
                JSONObject acc = checkLogin(r);
                if (acc == null) return fail("Invalid email or password.");
                JSONObject res = login(acc, r, true);
                return res.put("success", res.optInt("code") == 0).put("message", res.optString("msg"));
            }
            case "send_registration_otp":
                if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return fail("Please enter a valid email address.");
                if (u != null) return fail("An account with this email already exists. Please log in.");
                return sendCode(email, "register");
            case "send_otp":
                if (u == null) return fail("No account found with this email.");
                return sendCode(email, "reset");
            case "verify_otp_only": {
                String err = checkCode(email, r.get("otp"), null);
                if (err != null) return fail(err);
                if (otps.get(email).purpose.equals("register")) verified.put(email, System.currentTimeMillis() + 30 * 60_000L);
                return ok("Code verified.");
            }
            case "reset_password_with_otp": {
                if (u == null) return fail("No account found with this email.");
                String err = checkCode(email, r.get("otp"), "reset");
                if (err != null) return fail(err);
                if (r.get("new_password").length() < 6) return fail("Password must be at least 6 characters.");
                otps.remove(email);
                return resetPassword(u, r.get("new_password"));
            }
            case "get_security_question": {
                if (u == null) return fail("No account found with this email.");
                JSONArray qs = new JSONArray(), src = u.optJSONArray("questions");
                for (int i = 0; i < src.length(); i++) qs.put(o("q", src.optJSONObject(i).optString("q")));
                return ok("ok").put("questions", qs);
            }
            case "reset_password_with_security": {
                if (u == null) return fail("No account found with this email.");
                int fails = securityFails.getOrDefault(email, 0);
                if (fails >= settings.optInt("security_max_attempts", 5)) return fail("Maximum attempts reached. Try again later.");
                JSONArray src = u.optJSONArray("questions");
                boolean match = true;
                for (int i = 0; i < 3; i++)
                    match &= src.optJSONObject(i).optString("a").trim().equalsIgnoreCase(r.get("security_a" + (i + 1)));
                if (!match) {
                    securityFails.put(email, fails + 1);
                    return fail("The answers do not match our records.");
                }
                if (r.get("new_password").length() < 6) return fail("Password must be at least 6 characters.");
                securityFails.remove(email);
                return resetPassword(u, r.get("new_password"));
            }
            default:
                return fail("Unknown action");
        }
    }

    private static JSONObject ok(String m) { return o("success", true, "message", m); }

    private static JSONObject fail(String m) { return o("success", false, "message", m); }

    private JSONObject sendCode(String email, String purpose) {
        Otp c = new Otp();
        c.code = String.format("%06d", RNG.nextInt(1_000_000));
        c.purpose = purpose;
        c.expires = System.currentTimeMillis() + settings.optInt("otp_ttl_minutes", 10) * 60_000L;
        otps.put(email, c);
        lastCodes.put(email, c.code);
        System.out.println("[backend-stub] " + purpose + " code for " + email + ": " + c.code);
        return ok("A 6-digit code has been sent to " + email + ".");
    }

    /** null when the code is right; otherwise the error message (wrong tries count against the limit). */
    private String checkCode(String email, String code, String purpose) {
        Otp c = otps.get(email);
        if (c == null || (purpose != null && !purpose.equals(c.purpose))) return "No code was requested for this email.";
        if (System.currentTimeMillis() > c.expires) return "This code has expired. Request a new one.";
        int max = settings.optInt("otp_max_attempts", 5);
        if (c.attempts >= max) return "Maximum attempts reached. Request a new code.";
        if (!c.code.equals(code)) {
            c.attempts++;
            return c.attempts >= max ? "Maximum attempts reached. Request a new code."
                    : "Invalid code. " + (max - c.attempts) + " attempt(s) left.";
        }
        return null;
    }

    private JSONObject resetPassword(JSONObject u, String pw) throws Exception {
        u.put("password", pw);
        sessions.values().removeIf(s -> s.email.equalsIgnoreCase(u.optString("email")));
        return ok("Password reset successfully.");
    }

    String lastOtp(String email) { return lastCodes.get(key(email)); }

    // ---------------------------------------------------------------- mobile_proxy_v2.php (code/msg)

    JSONObject proxy(String action, Req r) throws Exception {
        switch (action) {
            case "login": {
                JSONObject u = checkLogin(r);
                return u == null ? err("Invalid email or password.") : login(u, r, false);
            }
            case "signup":
                return signup(r);
            case "sessions_info": case "get_devices_offline": {
                JSONObject u = checkLogin(r);
                if (u == null) return err("Invalid email or password.");
                JSONArray a = new JSONArray();
                for (Session s : sessionsOf(u.optString("email")))
                    a.put(action.equals("sessions_info") ? o("device_id", s.id, "device_name", s.device, "last_active", s.lastActive)
                            : o("id", s.id, "name", s.device, "ip", s.ip, "date", s.created));
                return o("code", 0, "msg", "ok", action.equals("sessions_info") ? "sessions" : "devices", a);
            }
            case "remove_session": case "logout_device_offline": {
                JSONObject u = checkLogin(r);
                if (u == null) return err("Invalid email or password.");
                String id = r.any("remove_device_id", "device_id");
                if (!sessions.values().removeIf(s -> s.id.equals(id) && s.email.equalsIgnoreCase(u.optString("email"))))
                    return err("Device not found.");
                if (action.equals("logout_device_offline")) return o("code", 0, "msg", "Device logged out");
                JSONObject res = login(u, r, false);
                return res.optInt("code") == 0 ? res.put("msg", "Device removed. You are now logged in.") : o("code", 0, "msg", "Device removed");
            }
            case "get_profile":
                return profile(r);
            case "logout_this_device": {
                Session s = session(r.get("token"));
                if (s == null) return err("Invalid session");
                sessions.remove(s.token);
                return o("code", 0, "msg", "Logged out");
            }
            case "logout_device": {
                JSONObject u = user(r.header("X-User-Email"));
                if (u == null) return err("Not logged in");
                String id = r.get("device_id");
                return sessions.values().removeIf(s -> s.id.equals(id) && s.email.equalsIgnoreCase(u.optString("email")))
                        ? o("code", 0, "msg", "Device logged out") : err("Device not found");
            }
            case "change_password_mobile": {
                Session s = session(r.get("token"));
                if (s == null) return err("Invalid session");
                JSONObject u = user(s.email);
                if (!u.optString("password").equals(r.p.getOrDefault("old_password", ""))) return err("Old password is incorrect");
                if (r.p.getOrDefault("new_password", "").length() < 6) return err("New password must be at least 6 characters");
                u.put("password", r.p.get("new_password"));
                return o("code", 0, "msg", "Password changed successfully");
            }
            case "get_my_list": case "check_my_list": case "toggle_my_list": case "add_to_list":
                return myList(action, r);
            case "check_update_tv":
                return new JSONObject(update.toString());
            default:
                return err("Unknown action: " + action);
        }
    }

    private static JSONObject err(String m) { return o("code", 1, "msg", m); }

    private JSONObject signup(Req r) throws Exception {
        String email = key(r.get("email"));
        if (user(email) != null) return err("An account with this email already exists.");
        Long until = verified.get(email);
        if (until == null || until < System.currentTimeMillis()) return err("Please verify your email with the code we sent first.");
        if (r.get("name").isEmpty()) return err("Please enter your name.");
        if (r.p.getOrDefault("password", "").length() < 6) return err("Password must be at least 6 characters.");
        JSONArray qs = new JSONArray();
        Set<String> seen = new HashSet<>();
        for (int i = 1; i <= 3; i++) {
            String q = r.get("security_q" + i), a = r.get("security_a" + i);
            if (q.isEmpty() || a.isEmpty() || !seen.add(q)) return err("Please choose three different security questions and answer each.");
            qs.put(o("q", q, "a", a));
        }
        JSONObject u = o("email", email, "password", r.p.get("password"), "name", r.get("name"), "created_at", LocalDate.now().toString(),
                "status", "inactive", "movies_left", 0, "questions", qs, "transactions", new JSONArray(), "referrals_list", new JSONArray());
        users.put(email, u);
        verified.remove(email);
        otps.remove(email);
        return login(u, r, false).put("msg", "Account created");
    }

    private JSONObject profile(Req r) throws Exception {
        Session s = session(r.get("token"));
        if (s == null) return err("Invalid session. Please log in again.");
        String hdr = r.header("X-User-Email");
        if (!hdr.isEmpty() && !hdr.equalsIgnoreCase(s.email)) return err("Invalid session for this account.");
        JSONObject u = user(s.email);
        JSONArray devices = new JSONArray();
        for (Session x : sessionsOf(s.email))
            devices.put(o("id", x.id, "name", x.device, "ip", x.ip, "date", x.created, "is_current", x == s));
        JSONArray refs = u.optJSONArray("referrals_list");
        String st = status(u);
        return o("code", 0, "msg", "ok", "data", o("name", u.optString("name"), "email", u.optString("email"), "status", st,
                "created_at", u.optString("created_at"), "plan_expires", u.optString("plan_expires", null),
                "movies_left", u.optInt("movies_left"), "referrals", refs.length(), "devices", devices,
                "transactions", u.optJSONArray("transactions"), "referrals_list", refs));
    }

    // ---------------------------------------------------------------- My List (per account and profile)

    private JSONObject myList(String action, Req r) throws Exception {
        Session s = session(action.equals("add_to_list") ? bearer(r) : r.get("token"));
        String profile = r.get("profile").equalsIgnoreCase("kids") ? "kids" : "adult";
        if (s == null)
            return o("code", 1, "msg", "Invalid session. Please log in again.", "message", "Invalid session. Please log in again.",
                    "in_list", action.equals("check_my_list") ? false : null, "http", 401);
        LinkedHashMap<String, JSONObject> list = lists.computeIfAbsent(key(s.email) + "|" + profile, k -> new LinkedHashMap<>());
        String id = r.any("subject_id", "subjectId");
        Catalog.Title t = catalog.get(id);
        switch (action) {
            case "check_my_list":
                return o("code", 0, "msg", "ok", "in_list", list.containsKey(id));
            case "add_to_list":
                if (t == null) return o("code", 1, "msg", "Title not found", "http", 404);
                if (list.containsKey(id)) return o("code", 0, "msg", "Already in My List", "in_list", true);
                list.put(id, catalog.item(t).put("added_at", now()));
                return o("code", 0, "msg", "Added to My List", "in_list", true);
            case "toggle_my_list":
                if (id.isEmpty()) return err("subject_id is required");
                if (list.remove(id) != null) return o("code", 0, "msg", "Removed from My List", "in_list", false);
                JSONObject item;
                if (t != null) item = catalog.item(t);
                else if (!r.get("title").isEmpty())
                    item = o("subjectId", id, "id", id, "title", r.get("title"), "coverUrl", r.get("cover_url"), "cover_url", r.get("cover_url"),
                            "vjname", r.get("vjname"), "subjectType", r.num("subject_type", 1), "is_premium", r.get("vjname").isEmpty() ? 0 : 1);
                else return err("Title not found");
                list.put(id, item.put("added_at", now()));
                return o("code", 0, "msg", "Added to My List", "in_list", true);
            default: {
                List<JSONObject> all = new ArrayList<>(list.values());
                java.util.Collections.reverse(all);
                int size = r.num("limit", 0) > 0 ? r.num("limit", 0) : r.has("page") ? settings.optInt("page_size", 20) : Math.max(1, all.size());
                int page = Math.max(1, r.num("page", 1)), from = (page - 1) * size;
                JSONArray a = new JSONArray();
                for (int i = from; i < Math.min(all.size(), from + size); i++) a.put(all.get(i));
                return o("code", 0, "msg", "ok", "message", "ok",
                        "data", o("items", a, "list", a, "total", all.size(), "hasMore", from + size < all.size()));
            }
        }
    }

    // ---------------------------------------------------------------- payments, reports, test hooks

    JSONObject checkout(Req r) throws Exception {
        if (!r.get("action").equals("initiate_payment")) return fail("Unknown action");
        JSONObject u = user(r.get("email"));
        if (u == null) return fail("No account found for this email. Please log in again.");
        JSONObject plan = settings.optJSONObject("plans").optJSONObject(r.get("plan").toLowerCase(Locale.ROOT));
        if (plan == null) return fail("Please choose a valid plan.");
        String method = r.get("method").toLowerCase(Locale.ROOT);
        if (!settings.optJSONArray("payment_methods").toString().contains("\"" + method + "\"")) return fail("Please choose MTN or Airtel.");
        String ref = "RV" + hex(5).toUpperCase(Locale.ROOT);
        u.optJSONArray("transactions").put(o("package", plan.optString("package"), "date", now(), "amount", plan.optString("amount"),
                "status", "PENDING", "phone", r.get("phone"), "method", method.toUpperCase(Locale.ROOT), "reference", ref));
        System.out.println("[backend-stub] payment " + ref + " pending for " + u.optString("email"));
        return ok("Payment initiated. Approve the " + method.toUpperCase(Locale.ROOT) + " prompt on your phone.").put("status", "pending").put("reference", ref);
    }

    JSONObject report(Req r) throws Exception {
        if (r.get("message").length() < 10) return fail("Please describe the problem in at least 10 characters.");
        JSONObject rep = o("id", reports.size() + 1, "email", r.get("email"), "subject", r.get("subject"), "message", r.get("message"),
                "page_url", r.get("page_url"), "user_id", r.get("user_id"), "device_info", r.get("device_info"), "date", now());
        reports.add(rep);
        System.out.println("[backend-stub] report #" + reports.size() + " from " + r.get("email") + ": " + r.get("subject"));
        return ok("Thank you! Your report has been received.").put("report_id", reports.size());
    }

    /** Test-only: makes the account's subscription active (and settles its latest pending payment). */
    Res activate(Req r) throws Exception {
        JSONObject u = user(r.get("email"));
        if (u == null) return Res.json(404, o("success", false, "message", "No such account"));
        u.put("status", "active").put("plan_expires", LocalDate.now().plusDays(r.num("days", settings.optInt("plan_days", 30))).toString());
        JSONArray tx = u.optJSONArray("transactions");
        for (int i = tx.length() - 1; i >= 0; i--)
            if (tx.optJSONObject(i).optString("status").equals("PENDING")) { tx.optJSONObject(i).put("status", "SUCCESS"); break; }
        return Res.json(o("success", true, "email", u.optString("email"), "status", "active", "plan_expires", u.optString("plan_expires")));
    }

    /** Test-only: sets what check_update_tv answers. */
    JSONObject setUpdate(Req r) throws Exception {
        if (r.has("latest_version_code")) update.put("latest_version_code", r.num("latest_version_code", 0));
        if (r.has("force_update")) update.put("force_update", Boolean.parseBoolean(r.get("force_update")));
        return o("success", true, "update", new JSONObject(update.toString()));
    }
}
