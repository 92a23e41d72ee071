// Stand-in for the app's API server (HttpDornetraApi's other end): email-code sign-in, passkey
// options, the account's plan and crash reports, all held in memory. Sign-in codes are printed to
// stdout instead of being emailed. Every account is on the Free plan; there are no passkeys.
// Run: java stubs/api/ApiServer.java PORT [--min-version X.Y.Z]
import com.sun.net.httpserver.*;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.*;

public class ApiServer {
    record Code(String code, long expires) {}
    static final Map<String, Code> codes = new ConcurrentHashMap<>();   // email -> pending code
    static final Map<String, String> sessions = new ConcurrentHashMap<>(); // token -> email
    static final List<String> crashes = new CopyOnWriteArrayList<>();
    static final SecureRandom random = new SecureRandom();
    static String minVersion;

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        if (args.length >= 3 && args[1].equals("--min-version")) minVersion = args[2];
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ApiServer::handle);
        server.setExecutor(Executors.newFixedThreadPool(8));
        server.start();
        System.out.println("api stand-in on http://127.0.0.1:" + port
                + (minVersion == null ? "" : " (min version " + minVersion + ")"));
    }

    static void handle(HttpExchange ex) throws IOException {
        try (ex) {
            Headers h = ex.getRequestHeaders();
            String method = ex.getRequestMethod(), path = ex.getRequestURI().getPath(), route = method + " " + path;
            String version = h.getFirst("X-Dornetra-Version"), auth = h.getFirst("Authorization");
            String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : null;
            System.out.printf("%s platform=%s version=%s device=%s name=\"%s\" token=%s%n", route,
                    h.getFirst("X-Dornetra-Platform"), version, h.getFirst("X-Dornetra-Device"),
                    h.getFirst("X-Dornetra-Device-Name"), token == null ? "-" : token.substring(0, Math.min(6, token.length() / 2)) + "…");
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (minVersion != null && older(version, minVersion)) {
                send(ex, 426, "{\"minVersion\":\"" + minVersion + "\"}");
                return;
            }
            switch (route) {
                case "POST /v1/auth/code" -> {
                    String email = email(body);
                    if (email == null) { error(ex, 400, "email required"); return; }
                    String code = String.format("%06d", random.nextInt(1_000_000));
                    codes.put(email, new Code(code, System.currentTimeMillis() + 10 * 60_000));
                    System.out.println("code for " + email + ": " + code);
                    send(ex, 204, null);
                }
                case "POST /v1/auth/signin" -> {
                    String email = email(body), code = str(body, "code");
                    Code want = email == null ? null : codes.get(email);
                    if (want == null || want.expires < System.currentTimeMillis() || !want.code.equals(code)) {
                        error(ex, 401, "wrong or expired code");
                        return;
                    }
                    codes.remove(email); // a code works once
                    String t = randomText(32);
                    sessions.put(t, email);
                    send(ex, 200, "{\"token\":\"" + t + "\",\"account\":\"" + esc(email) + "\"}");
                }
                case "GET /v1/auth/passkey/options" -> send(ex, 200, "{\"challenge\":\"" + randomText(32)
                        + "\",\"rpId\":\"dornetra.app\",\"timeout\":60000,\"userVerification\":\"preferred\"}");
                case "POST /v1/auth/passkey" -> error(ex, 401, "unknown passkey");
                case "GET /v1/entitlement" -> {
                    String account = token == null ? null : sessions.get(token);
                    if (account == null) error(ex, 401, "not signed in");
                    else send(ex, 200, "{\"account\":\"" + esc(account) + "\",\"plan\":\"Free\"}");
                }
                case "POST /v1/crashes" -> {
                    crashes.add(body);
                    String report = str(body, "report"); // the client sends {"report":"..."}
                    String text = report == null ? body : report.replace("\\n", "\n").replace("\\t", "\t");
                    System.out.println("crash #" + crashes.size() + ": " + text.lines().findFirst().orElse(""));
                    send(ex, 204, null);
                }
                default -> error(ex, 404, "no route " + route);
            }
        }
    }

    /** True when [have] is missing or sorts before [need], comparing dotted numbers (1.10 > 1.9). */
    static boolean older(String have, String need) {
        if (have == null) return true;
        String[] a = have.trim().split("\\."), b = need.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = part(a, i), y = part(b, i);
            if (x != y) return x < y;
        }
        return false;
    }

    static int part(String[] p, int i) {
        String digits = i < p.length ? p[i].replaceAll("^(\\d*).*", "$1") : "";
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }

    static String email(String body) {
        String e = str(body, "email");
        return e == null || !e.trim().matches("[^@\\s]+@[^@\\s]+") ? null : e.trim().toLowerCase(Locale.ROOT);
    }

    static String str(String json, String key) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\"((?:[^\"\\\\]++|\\\\.)*+)\"").matcher(json);
        return m.find() ? m.group(1) : null;
    }

    static String randomText(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    static String esc(String s) { return s.replace("\\", "\\\\").replace("\"", "\\\""); }

    static void error(HttpExchange ex, int status, String message) throws IOException {
        send(ex, status, "{\"error\":\"" + esc(message) + "\"}");
    }

    static void send(HttpExchange ex, int status, String json) throws IOException {
        if (json == null) { ex.sendResponseHeaders(status, -1); return; }
        byte[] b = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, b.length);
        ex.getResponseBody().write(b);
    }
}
