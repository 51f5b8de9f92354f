/*
 * Stands in for the site's server (the real one is not available here): a small
 * working loopback HTTP server with real state, for tests and start runs.
 */
package stubs;

import static java.nio.charset.StandardCharsets.*;

import com.sun.net.httpserver.*;
import java.io.IOException;
import java.net.*;
import java.security.*;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.*;
import java.util.concurrent.*;
import org.json.*;

public final class SiteServer {
    public static final String EMAIL = "user@example.com", PHONE = "+905551234567", PASSWORD = "secret123";
    static final String KEY = "MC4CAQAwBQYDK2VwBCIEIB2NYG5gqd+AphJjDnLuRs/Eahv2r7KNFGBnMC1VYq85",
        PKG = "/api/desktop/update/package/android/";
    static final SecureRandom RND = new SecureRandom();
    static final String[] F = {"id", "title", "brand", "series", "model", "code", "kind", "sectionId", "badge", "presentation"};
    static final String[][] SECTIONS = {{"manuals", "Manuals"}, {"diagrams", "Diagrams"}},
        ITEMS = {{"acme-x100", "X100 Manual", "Acme", "X", "X100", "AC-X100", "manual", "manuals", "", "article",
            "<p>Hold power for 3 s.</p>"},
            {"zenit-z5", "Z5 Wiring", "Zenit", "Z", "Z5", "ZN-Z5", "diagram", "diagrams", "premium", "image",
            "<p>Red +, black -.</p>"}},
        PLANS = {{"Monthly", "4.99 USD"}, {"Yearly", "39.99 USD"}},
        NOTICES = {{"1", "Welcome", "Thanks for trying the app."}, {"2", "Maintenance", "Downtime Sunday."}};

    public volatile String latest = "1.5.0";
    final String[] account = {"1001", "Test User", EMAIL, PHONE, PASSWORD, "free"};
    final Set<String> tokens = ConcurrentHashMap.newKeySet(), approved = ConcurrentHashMap.newKeySet();
    final Map<String, String> challenges = new ConcurrentHashMap<>(), codes = new ConcurrentHashMap<>();
    final List<String> seen = new CopyOnWriteArrayList<>();
    final HttpServer http;

    static final class Fail extends Exception { // the message is the error code
        final int status;
        Fail(int status, String code) { super(code); this.status = status; }
    }

    private SiteServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public static SiteServer start(int port) throws IOException { return new SiteServer(port); }

    public String url() {
        return "http://" + http.getAddress().getAddress().getHostAddress() + ":" + http.getAddress().getPort();
    }

    public void stop() { http.stop(0); }

    public static void main(String[] args) throws IOException {
        System.out.println(start(args.length > 0 ? Integer.parseInt(args[0]) : 0).url());
    }

    void handle(HttpExchange ex) throws IOException {
        int status = 200;
        Object out;
        try {
            String s = new String(ex.getRequestBody().readAllBytes(), UTF_8), raw = ex.getRequestURI().getRawQuery();
            JSONObject in = new JSONObject(s.isBlank() ? "{}" : s); // the JSON body, or the query parameters
            for (String kv : raw == null ? new String[0] : raw.split("&")) {
                String[] p = kv.split("=", 2);
                if (p.length == 2) in.put(URLDecoder.decode(p[0], UTF_8), URLDecoder.decode(p[1], UTF_8));
            }
            String a = ex.getRequestHeaders().getFirst("Authorization"), t = a == null ? "" : a.replaceFirst("^Bearer ", "");
            out = route(ex, ex.getRequestMethod() + " " + ex.getRequestURI().getPath(), in, t);
        } catch (Exception e) {
            boolean bad = e instanceof JSONException;
            Fail f = e instanceof Fail ? (Fail) e : new Fail(bad ? 400 : 500, bad ? "INVALID_REQUEST" : "SERVER_ERROR");
            String c = f.getMessage(), text = c.charAt(0) + c.substring(1).toLowerCase().replace('_', ' ');
            status = f.status;
            out = new JSONObject(Map.of("error", c, "message", text));
        }
        byte[] b = out instanceof byte[] ? (byte[]) out : out.toString().getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", out instanceof byte[] ? "application/octet-stream"
            : out instanceof String ? "text/html; charset=utf-8" : "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, b.length);
        ex.getResponseBody().write(b);
        ex.close();
    }

    // answers a JSONObject (JSON), a String (HTML) or bytes (the package)
    Object route(HttpExchange ex, String r, JSONObject b, String t) throws Exception {
        if (r.equals("POST /api/desktop/auth/login")) {
            String id = b.optString("identifier").trim();
            boolean known = id.equalsIgnoreCase(account[2]) || id.equals(account[3]);
            check(known && b.optString("password").equals(account[4]), 401, "INVALID_CREDENTIALS");
            return session();
        }
        if (r.equals("POST /api/auth/account/desktop-sms")) {
            String phone = b.optString("phone").trim(), action = b.optString("action");
            check(phone.equals(account[3]), 404, "PHONE_NOT_FOUND");
            if (action.equals("request")) {
                String code = String.format("%06d", RND.nextInt(1_000_000));
                codes.put(phone, code);
                System.out.println("SMS to " + phone + ": " + code);
                return obj("resendAfter", 60);
            }
            check(action.equals("verify"), 400, "INVALID_REQUEST");
            check(codes.remove(phone, b.optString("code").trim()), 401, "CODE_INVALID");
            return session();
        }
        if (r.equals("POST /api/desktop/auth/start")) {
            String c = b.optString("challenge"), flow = random(24), host = ex.getRequestHeaders().getFirst("Host");
            check(!c.isEmpty(), 400, "INVALID_REQUEST");
            challenges.put(flow, c);
            String at = host == null ? url() : "http://" + host;
            return obj("flow", flow, "verificationUrl", at + "/desktop/connect", "expiresIn", 300);
        }
        if (r.equals("GET /desktop/connect")) {
            String flow = b.optString("flow");
            check(challenges.containsKey(flow), 404, "NOT_FOUND");
            approved.add(flow);
            return "<!doctype html><title>Signed in</title><p>Signed in as " + account[1] + ". Return to the app.";
        }
        if (r.equals("POST /api/desktop/auth/poll")) {
            String flow = b.optString("flow"), c = challenges.get(flow);
            check(c != null, 400, "INVALID_REQUEST");
            if (!approved.contains(flow)) return obj("pending", true);
            byte[] v = sha256(b.optString("verifier").getBytes(US_ASCII));
            check(b64url(v).equals(c), 400, "VERIFIER_MISMATCH");
            check(challenges.remove(flow, c) & approved.remove(flow), 400, "INVALID_REQUEST");
            return session();
        }
        if (r.equals("POST /api/desktop/auth/logout")) {
            tokens.remove(t);
            return obj();
        }
        if (r.equals("GET /api/desktop/account")) {
            auth(t, "TOKEN_INVALID");
            return user();
        }
        if (r.equals("GET /api/desktop/catalog")) {
            JSONArray s = new JSONArray(), i = new JSONArray();
            for (String[] x : SECTIONS) s.put(obj("id", x[0], "title", x[1]));
            for (String[] x : ITEMS) i.put(item(x));
            return obj("sections", s, "items", i);
        }
        if (r.startsWith("GET /api/desktop/items/")) {
            auth(t, "SIGN_IN_REQUIRED");
            for (String[] x : ITEMS) if (r.equals("GET /api/desktop/items/" + x[0])) return item(x).put("content", x[10]);
        }
        if (r.equals("GET /premium")) {
            String h = "<!doctype html><title>Premium</title><ul>";
            for (String[] x : PLANS) h += "<li>" + x[0] + ": " + x[1] + "</li>";
            return h + "</ul>";
        }
        if (r.equals("POST /api/desktop/notices/seen")) {
            auth(t, "TOKEN_INVALID");
            JSONArray ids = b.getJSONArray("ids");
            for (int k = 0; k < ids.length(); k++) seen.add(ids.getString(k));
            System.out.println("Notices seen: " + ids + ", all: " + seen);
            return obj();
        }
        if (r.equals("GET /api/desktop/app-config")) {
            JSONArray n = new JSONArray();
            for (String[] x : NOTICES) n.put(obj("id", Integer.valueOf(x[0]), "title", x[1], "text", x[2]));
            return obj("notices", n, "premiumUrl", "/premium");
        }
        String v = latest;
        if (r.equals("GET /api/desktop/update")) {
            check(b.optString("platform", "android").equals("android"), 404, "NOT_FOUND");
            if (b.optString("launch").equals("1")) System.out.println("Launch of " + b.optString("version"));
            byte[] p = pkg(v);
            String sha = HexFormat.of().formatHex(sha256(p));
            Signature s = Signature.getInstance("Ed25519");
            s.initSign(KeyFactory.getInstance("Ed25519").generatePrivate(
                new PKCS8EncodedKeySpec(Base64.getDecoder().decode(KEY))));
            s.update(("ExampleApp-update-v1\nandroid\n" + v + "\n" + sha + "\n" + p.length).getBytes(UTF_8));
            return obj("platform", "android", "latest", v, "required", false,
                "message", v.equals(b.optString("version")) ? "Up to date." : "Update available.",
                "release", obj("version", v, "bytes", p.length, "sha256", sha,
                    "signature", Base64.getEncoder().encodeToString(s.sign()), "url", PKG + v,
                    "notes", new JSONArray().put("Release " + v).put("Fixes")));
        }
        throw new Fail(404, "NOT_FOUND"); // also unknown items
    }

    JSONObject session() throws JSONException {
        String t = random(32);
        tokens.add(t);
        return obj("token", t, "user", user());
    }

    JSONObject user() throws JSONException {
        return obj("id", account[0], "name", account[1], "email", account[2], "phone", account[3], "plan", account[5]);
    }

    static JSONObject item(String[] x) throws JSONException {
        JSONObject o = new JSONObject();
        for (int i = 0; i < F.length; i++) o.put(F[i], x[i]);
        for (String[] s : SECTIONS) if (s[0].equals(x[7])) o.put("section", s[1]);
        return o.put("search", (x[1] + " " + x[2] + " " + x[5]).toLowerCase()).put("label", x[2] + " " + x[4])
            .put("folder", x[2] + "/" + x[3]);
    }

    static byte[] pkg(String version) { return ("ExampleApp android package " + version + "\n").repeat(64).getBytes(UTF_8); }

    static JSONObject obj(Object... kv) throws JSONException {
        JSONObject o = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        return o;
    }

    static void check(boolean ok, int status, String code) throws Fail {
        if (!ok) throw new Fail(status, code);
    }

    void auth(String token, String code) throws Fail { check(tokens.contains(token), 401, code); }

    static String random(int n) {
        byte[] b = new byte[n];
        RND.nextBytes(b);
        return b64url(b);
    }

    static String b64url(byte[] b) { return Base64.getUrlEncoder().withoutPadding().encodeToString(b); }

    static byte[] sha256(byte[] b) throws GeneralSecurityException { return MessageDigest.getInstance("SHA-256").digest(b); }
}
