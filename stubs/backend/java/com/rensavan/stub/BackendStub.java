// Stand-in for the RensaVan app's HTTP backend, for tests and local runs only (not the real service).
// One HTTP server on 127.0.0.1 that does the real work from stubs/backend/seed.json and the requests.
package com.rensavan.stub;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import org.json.JSONObject;

/** Starts the stand-in backend; {@link #url()} is what the app's SecurityUtils.getBaseUrl() returns in tests. */
public final class BackendStub {
    private final HttpServer server;
    private final ExecutorService pool;
    private final String base;
    final Accounts accounts;
    final Catalog catalog;
    private final Map<String, byte[]> images = new ConcurrentHashMap<>();
    private final byte[] media = placeholderMedia();

    private BackendStub(HttpServer server, ExecutorService pool, JSONObject seed) {
        this.server = server;
        this.pool = pool;
        this.base = "http://127.0.0.1:" + server.getAddress().getPort();
        this.catalog = new Catalog(seed, base);
        this.accounts = new Accounts(seed, catalog);
    }

    public static BackendStub start() {
        try {
            Path seedPath = Path.of(System.getProperty("rensavan.stub.seed", "stubs/backend/seed.json"));
            JSONObject seed = new JSONObject(Files.readString(seedPath));
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
            ExecutorService pool = Executors.newFixedThreadPool(8, r -> {
                Thread t = new Thread(r, "backend-stub");
                t.setDaemon(true);
                return t;
            });
            BackendStub stub = new BackendStub(server, pool, seed);
            server.createContext("/", stub::handle);
            server.setExecutor(pool);
            server.start();
            System.out.println("[backend-stub] listening on " + stub.base);
            return stub;
        } catch (Exception e) {
            throw new IllegalStateException("backend stand-in failed to start: " + e, e);
        }
    }

    public String url() { return base; }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    // ---------------------------------------------------------------- request / response

    /** One request: query and form parameters merged (form wins), plus headers. */
    static final class Req {
        final String method, path, ip;
        final Headers headers;
        final Map<String, String> p = new LinkedHashMap<>();

        Req(HttpExchange ex) throws IOException {
            method = ex.getRequestMethod();
            path = ex.getRequestURI().getRawPath();
            headers = ex.getRequestHeaders();
            ip = ex.getRemoteAddress().getAddress().getHostAddress();
            parse(ex.getRequestURI().getRawQuery());
            String ct = headers.getFirst("Content-Type");
            byte[] body = ex.getRequestBody().readAllBytes();
            if (body.length > 0 && (ct == null || ct.contains("x-www-form-urlencoded")))
                parse(new String(body, StandardCharsets.UTF_8));
        }

        private void parse(String raw) {
            if (raw == null || raw.isEmpty()) return;
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
                p.put(dec(k), dec(v));
            }
        }

        private static String dec(String s) {
            try { return URLDecoder.decode(s, StandardCharsets.UTF_8); } catch (IllegalArgumentException e) { return s; }
        }

        /** Trimmed parameter, "" when absent. */
        String get(String k) { String v = p.get(k); return v == null ? "" : v.trim(); }

        /** First non-empty of several parameter names. */
        String any(String... ks) {
            for (String k : ks) if (!get(k).isEmpty()) return get(k);
            return "";
        }

        int num(String k, int def) {
            try { return Integer.parseInt(get(k)); } catch (NumberFormatException e) { return def; }
        }

        boolean has(String k) { return p.containsKey(k); }

        String header(String k) { String v = headers.getFirst(k); return v == null ? "" : v.trim(); }
    }

    record Res(int status, String type, byte[] body, Map<String, String> extra) {
        static Res json(int status, JSONObject o) {
            return new Res(status, "application/json; charset=utf-8", o.toString().getBytes(StandardCharsets.UTF_8), Map.of());
        }
        static Res json(JSONObject o) { return json(200, o); }
        static Res text(int status, String type, String s) {
            return new Res(status, type, s.getBytes(StandardCharsets.UTF_8), Map.of());
        }
    }

    /** JSONObject from key/value pairs; null values are left out. */
    static JSONObject o(Object... kv) {
        JSONObject o = new JSONObject();
        try {
            for (int i = 0; i + 1 < kv.length; i += 2) if (kv[i + 1] != null) o.put((String) kv[i], kv[i + 1]);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
        return o;
    }

    // ---------------------------------------------------------------- routing

    private void handle(HttpExchange ex) {
        try {
            Req r = new Req(ex);
            Res res;
            if (r.path.startsWith("/files/")) res = file(r);
            else synchronized (this) { res = route(r); }
            send(ex, r, res);
        } catch (Exception e) {
            System.out.println("[backend-stub] error on " + ex.getRequestURI() + ": " + e);
            try { send(ex, null, Res.json(500, o("code", 1, "success", false, "msg", "Server error", "message", "Server error"))); }
            catch (IOException ignored) { /* client went away */ }
        } finally {
            ex.close();
        }
    }

    private Res route(Req r) throws Exception {
        switch (r.path) {
            case "/mobile_proxy_v2.php": return proxy(r);
            case "/api/auth.php": return Res.json(accounts.auth(r));
            case "/api/report.php": return Res.json(accounts.report(r));
            case "/api/checkout.php": return Res.json(accounts.checkout(r));
            case "/api_football.php": return Res.json(catalog.football(r));
            case "/terms.php": return Res.text(200, "text/html; charset=utf-8", TERMS);
            case "/test/otp": {
                String code = accounts.lastOtp(r.get("email"));
                return code == null ? Res.json(404, o("error", "no code sent to this email")) : Res.json(o("otp", code));
            }
            case "/test/activate": return accounts.activate(r);
            case "/test/update": return Res.json(accounts.setUpdate(r));
            default: return Res.json(404, o("code", 1, "msg", "Not found"));
        }
    }

    private Res proxy(Req r) throws Exception {
        String action = r.get("action");
        switch (action) {
            case "featured": case "home": case "filter": case "kids": case "catalog": case "stremio_latest":
            case "ug_latest": case "ug_catalog": case "search": case "ug_search": case "actor_search":
            case "detail": case "episodes": case "qualities":
                return Res.json(catalog.browse(action, r));
            case "quick_play": case "play":
                return Res.json(catalog.play(action, r, accounts.activeEmail(r.header("X-User-Email"))));
            case "srt2vtt": {
                String vtt = catalog.srt2vtt(r.get("url"));
                return vtt == null ? Res.text(404, "text/plain", "subtitle not found")
                        : Res.text(200, "text/vtt; charset=utf-8", vtt);
            }
            default: {
                JSONObject res = accounts.proxy(action, r);
                int http = res.optInt("http", 200); // only add_to_list is judged by HTTP status alone
                res.remove("http");
                return Res.json(action.equals("add_to_list") ? http : 200, res);
            }
        }
    }

    private static void send(HttpExchange ex, Req r, Res res) throws IOException {
        ex.getResponseHeaders().set("Content-Type", res.type());
        res.extra().forEach((k, v) -> ex.getResponseHeaders().set(k, v));
        boolean head = r != null && "HEAD".equals(r.method);
        if (head) ex.getResponseHeaders().set("Content-Length", String.valueOf(res.body().length));
        ex.sendResponseHeaders(res.status(), head ? -1 : (res.body().length == 0 ? -1 : res.body().length));
        if (!head && res.body().length > 0) try (OutputStream os = ex.getResponseBody()) { os.write(res.body()); }
    }

    // ---------------------------------------------------------------- files: images, media, subtitles

    private Res file(Req r) {
        String name = r.path.substring("/files/".length());
        if (!name.matches("(img|media|trailer|subs)/[A-Za-z0-9_.-]+")) return Res.text(404, "text/plain", "not found");
        if (name.startsWith("img/") && name.endsWith(".png"))
            return new Res(200, "image/png", images.computeIfAbsent(name, BackendStub::png), Map.of());
        if (name.startsWith("subs/") && name.endsWith(".srt")) {
            String srt = catalog.srt(name.substring(5));
            return srt == null ? Res.text(404, "text/plain", "not found") : Res.text(200, "application/x-subrip; charset=utf-8", srt);
        }
        if (name.endsWith(".mp4")) return range(r.header("Range"));
        return Res.text(404, "text/plain", "not found");
    }

    /** Serves the placeholder media with single-range support (206 + Content-Range). */
    private Res range(String header) {
        int len = media.length;
        Map<String, String> h = new LinkedHashMap<>();
        h.put("Accept-Ranges", "bytes");
        if (!header.startsWith("bytes=") || header.contains(",")) return new Res(200, "video/mp4", media, h);
        String spec = header.substring(6).trim();
        long start, end;
        try {
            int dash = spec.indexOf('-');
            String a = spec.substring(0, dash).trim(), b = spec.substring(dash + 1).trim();
            if (a.isEmpty()) { start = Math.max(0, len - Long.parseLong(b)); end = len - 1; }
            else { start = Long.parseLong(a); end = b.isEmpty() ? len - 1 : Math.min(Long.parseLong(b), len - 1); }
        } catch (RuntimeException e) {
            return new Res(200, "video/mp4", media, h);
        }
        if (start >= len || start > end) {
            h.put("Content-Range", "bytes */" + len);
            return new Res(416, "video/mp4", new byte[0], h);
        }
        h.put("Content-Range", "bytes " + start + "-" + end + "/" + len);
        byte[] part = new byte[(int) (end - start + 1)];
        System.arraycopy(media, (int) start, part, 0, part.length);
        return new Res(206, "video/mp4", part, h);
    }

    private static byte[] placeholderMedia() {
        byte[] b = new byte[64 * 1024];
        byte[] head = "RENSAVAN STAND-IN MEDIA (placeholder bytes, not a playable video)\n".getBytes(StandardCharsets.US_ASCII);
        for (int i = 0; i < b.length; i++) b[i] = i < head.length ? head[i] : (byte) (i % 251);
        return b;
    }

    private static final int[] COLOURS = {0xC0392B, 0x2980B9, 0x27AE60, 0x8E44AD, 0xD35400, 0x16A085, 0x2C3E50, 0xF1C40F};

    /** A solid-colour PNG; size depends on the name prefix, colour on the name. */
    private static byte[] png(String name) {
        String n = name.substring(4);
        int w = n.startsWith("poster") ? 60 : n.startsWith("backdrop") ? 160 : 48;
        int h = n.startsWith("poster") || n.startsWith("backdrop") ? 90 : 48;
        int c = COLOURS[Math.floorMod(n.hashCode(), COLOURS.length)];
        byte[] raw = new byte[h * (1 + w * 3)];
        for (int y = 0, i = 0; y < h; y++) {
            raw[i++] = 0;
            for (int x = 0; x < w; x++) { raw[i++] = (byte) (c >> 16); raw[i++] = (byte) (c >> 8); raw[i++] = (byte) c; }
        }
        Deflater d = new Deflater(9);
        d.setInput(raw);
        d.finish();
        byte[] buf = new byte[raw.length + 64];
        byte[] idat = java.util.Arrays.copyOf(buf, d.deflate(buf));
        d.end();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put((byte) 8).put((byte) 2).put((byte) 0).put((byte) 0).put((byte) 0).array());
        chunk(out, "IDAT", idat);
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        out.writeBytes(ByteBuffer.allocate(4).putInt(data.length).array());
        out.writeBytes(t);
        out.writeBytes(data);
        out.writeBytes(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    private static final String TERMS = "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
            + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"><title>Terms &amp; Conditions</title></head>"
            + "<body><h1>Terms &amp; Conditions</h1><p>This page is served by the local stand-in backend used for tests.</p>"
            + "<ol><li>An account is for personal use on a limited number of devices.</li>"
            + "<li>Translated (VJ) titles need an active subscription.</li>"
            + "<li>Payments are made by mobile money and are not refundable once a plan is active.</li></ol></body></html>";
}
