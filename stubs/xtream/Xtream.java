// Stand-in for an Xtream-style IPTV panel: player_api.php, get.php (M3U) and /live/U/P/ID.ts,
// serving three ffmpeg-made test channels as endless, roughly real-time MPEG-TS streams.
// Run: java stubs/xtream/Xtream.java PORT [USER PASS]   (defaults demo/demo; needs ffmpeg on PATH)
import com.sun.net.httpserver.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;

public class Xtream {
    record Channel(int id, String name, String source, int freq, int cat, int rgb) {}
    static final List<Channel> CHANNELS = List.of(
            new Channel(1, "Test Card", "testsrc", 440, 1, 0x2E7D32),
            new Channel(2, "Colour Bars", "smptebars", 660, 2, 0x1565C0),
            new Channel(3, "Test Card Two", "testsrc2", 880, 1, 0xC62828));
    static final String[] CATEGORIES = {"", "General", "Sports"};
    static final int SECONDS = 20;
    static final Path DIR = Path.of(System.getProperty("java.io.tmpdir"), "xtream-stand-in");
    static String user = "demo", pass = "demo";
    static int port;

    public static void main(String[] args) throws Exception {
        port = Integer.parseInt(args[0]);
        if (args.length >= 3) { user = args[1]; pass = args[2]; }
        System.setProperty("java.awt.headless", "true");
        Files.createDirectories(DIR);
        for (Channel c : CHANNELS) make(c);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", Xtream::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("xtream stand-in on http://127.0.0.1:" + port + " user=" + user);
    }

    static Path ts(Channel c) { return DIR.resolve("ch" + c.id + ".ts"); }

    static void make(Channel c) throws Exception {
        if (Files.exists(ts(c)) && Files.size(ts(c)) > 0) return;
        Path part = DIR.resolve("ch" + c.id + ".part");
        int rc = new ProcessBuilder("ffmpeg", "-y", "-loglevel", "error",
                "-f", "lavfi", "-i", c.source + "=size=640x360:rate=25",
                "-f", "lavfi", "-i", "sine=frequency=" + c.freq, "-t", "" + SECONDS,
                "-c:v", "libx264", "-preset", "ultrafast", "-pix_fmt", "yuv420p", "-g", "50",
                "-c:a", "aac", "-f", "mpegts", part.toString()).inheritIO().start().waitFor();
        if (rc != 0) throw new IOException("ffmpeg failed for channel " + c.id);
        Files.move(part, ts(c), StandardCopyOption.REPLACE_EXISTING);
    }

    static void handle(HttpExchange ex) throws IOException {
        try (ex) {
            URI uri = ex.getRequestURI();
            String line = ex.getRequestMethod() + " " + uri.getRawPath()
                    + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery());
            System.out.println(line.replaceAll("(password=)[^&]*", "$1***")
                    .replaceAll("^(\\S+ /live/[^/]+/)[^/]+", "$1***"));
            Map<String, String> q = query(uri.getRawQuery());
            String path = uri.getPath();
            boolean ok = user.equals(q.get("username")) && pass.equals(q.get("password"));
            if (path.equals("/player_api.php")) playerApi(ex, ok, q);
            else if (path.equals("/get.php")) {
                if (!ok) { send(ex, 401, "text/plain", "bad credentials"); return; }
                StringBuilder m = new StringBuilder("#EXTM3U\n");
                for (Channel c : CHANNELS) m.append(String.format(
                        "#EXTINF:-1 tvg-id=\"ch%d\" tvg-name=\"%s\" tvg-logo=\"%s\" group-title=\"%s\",%s\n%s/live/%s/%s/%d.ts\n",
                        c.id, c.name, logo(ex, c), CATEGORIES[c.cat], c.name, base(ex), user, pass, c.id));
                send(ex, 200, "audio/x-mpegurl", m.toString());
            } else if (path.matches("/logos/[a-z0-9-]+\\.png")) {
                // By id (a playlist's own logo) or by name slug (the logo service's form).
                String key = path.substring(7, path.length() - 4);
                Channel c = CHANNELS.stream().filter(ch -> key.equals("" + ch.id)
                        || key.equals(ch.name.toLowerCase().replaceAll("[^a-z0-9]+", "-"))).findFirst().orElse(null);
                if (c == null) { send(ex, 404, "text/plain", "no such logo"); return; }
                BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
                for (int y = 0; y < 64; y++) for (int x = 0; x < 64; x++) img.setRGB(x, y, c.rgb);
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                ImageIO.write(img, "png", png);
                ex.getResponseHeaders().set("Content-Type", "image/png");
                ex.sendResponseHeaders(200, png.size());
                ex.getResponseBody().write(png.toByteArray());
            } else if (path.matches("/live/[^/]+/[^/]+/\\d+(\\.ts)?")) live(ex, path.split("/"));
            else send(ex, 404, "text/plain", "not found");
        } catch (IOException gone) { /* client went away */ }
    }

    static void playerApi(HttpExchange ex, boolean ok, Map<String, String> q) throws IOException {
        if (!ok) { send(ex, 200, "application/json", "{\"user_info\":{\"auth\":0}}"); return; }
        StringJoiner j = new StringJoiner(",", "[", "]");
        String action = q.getOrDefault("action", "");
        if (action.equals("get_live_categories")) {
            for (int i = 1; i < CATEGORIES.length; i++) j.add(String.format(
                    "{\"category_id\":\"%d\",\"category_name\":\"%s\",\"parent_id\":0}", i, CATEGORIES[i]));
        } else if (action.equals("get_live_streams")) {
            for (Channel c : CHANNELS) {
                if (q.containsKey("category_id") && !q.get("category_id").equals("" + c.cat)) continue;
                j.add(String.format("{\"num\":%d,\"name\":\"%s\",\"stream_type\":\"live\",\"stream_id\":%d,"
                        + "\"stream_icon\":\"%s\",\"epg_channel_id\":\"ch%d\",\"category_id\":\"%d\"}",
                        c.id, c.name, c.id, logo(ex, c), c.id, c.cat));
            }
        } else if (action.isEmpty()) {
            send(ex, 200, "application/json", String.format("{\"user_info\":{\"username\":\"%s\",\"password\":\"%s\","
                    + "\"auth\":1,\"status\":\"Active\",\"exp_date\":null,\"is_trial\":\"0\",\"active_cons\":\"0\","
                    + "\"max_connections\":\"1\",\"allowed_output_formats\":[\"ts\"]},\"server_info\":{\"url\":\"127.0.0.1\","
                    + "\"port\":\"%d\",\"server_protocol\":\"http\",\"timezone\":\"UTC\",\"timestamp_now\":%d}}",
                    user, pass, port, System.currentTimeMillis() / 1000));
            return;
        }
        send(ex, 200, "application/json", j.toString());
    }

    static void live(HttpExchange ex, String[] p) throws IOException {
        if (!user.equals(p[2]) || !pass.equals(p[3])) { send(ex, 401, "text/plain", "bad credentials"); return; }
        Channel c = find(p[4].replace(".ts", ""));
        if (c == null) { send(ex, 404, "text/plain", "no such stream"); return; }
        byte[] data = Files.readAllBytes(ts(c));
        ex.getResponseHeaders().set("Content-Type", "video/mp2t");
        if (ex.getRequestMethod().equals("HEAD")) { ex.sendResponseHeaders(200, -1); return; }
        ex.sendResponseHeaders(200, 0); // length 0 = chunked
        OutputStream out = ex.getResponseBody();
        double bytesPerMs = data.length / (SECONDS * 1000.0);
        long start = System.currentTimeMillis(), sent = 0, period = period(data);
        int[] cc = new int[8192];
        try {
            for (long loop = 0; ; loop++) {
                byte[] copy = data.clone(); // each pass is shifted in time so the clock never runs back
                for (int i = 0; i + 188 <= copy.length; i += 188) patch(copy, i, loop * period, cc);
                for (int off = 0; off < copy.length; off += 188 * 64) {
                    int n = Math.min(188 * 64, copy.length - off);
                    out.write(copy, off, n);
                    out.flush();
                    sent += n;
                    // One second of head start, then keep pace with the file's own bitrate.
                    long wait = start + (long) (sent / bytesPerMs) - 1000 - System.currentTimeMillis();
                    if (wait > 0) Thread.sleep(wait);
                }
            }
        } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    }

    // MPEG-TS timestamps (90 kHz): PTS/DTS in PES headers and PCR in adaptation fields are moved
    // on by one loop length per pass, and continuity counters keep counting across passes.
    static long period(byte[] d) {
        long lo = Long.MAX_VALUE, hi = 0;
        for (int i = 0; i + 188 <= d.length; i += 188) {
            int p = pes(d, i);
            if (p >= 0 && (d[p + 7] & 0x80) != 0) { lo = Math.min(lo, ts(d, p + 9)); hi = Math.max(hi, ts(d, p + 9)); }
        }
        return hi - lo + 3600; // plus one 25 fps frame
    }

    static void patch(byte[] d, int i, long off, int[] cc) {
        int pid = ((d[i + 1] & 0x1f) << 8) | (d[i + 2] & 0xff);
        if ((d[i + 3] & 0x10) != 0) d[i + 3] = (byte) ((d[i + 3] & 0xf0) | (cc[pid]++ & 15));
        if (off == 0) return;
        if ((d[i + 3] & 0x20) != 0 && d[i + 4] > 0 && (d[i + 5] & 0x10) != 0) {
            long b = ((long) (d[i + 6] & 0xff) << 25 | (d[i + 7] & 0xff) << 17 | (d[i + 8] & 0xff) << 9
                    | (d[i + 9] & 0xff) << 1 | (d[i + 10] & 0xff) >> 7) + off;
            d[i + 6] = (byte) (b >> 25); d[i + 7] = (byte) (b >> 17); d[i + 8] = (byte) (b >> 9); d[i + 9] = (byte) (b >> 1);
            d[i + 10] = (byte) ((d[i + 10] & 0x7f) | (b << 7 & 0x80));
        }
        int p = pes(d, i);
        if (p >= 0 && (d[p + 7] & 0x80) != 0) put(d, p + 9, ts(d, p + 9) + off);
        if (p >= 0 && (d[p + 7] & 0x40) != 0) put(d, p + 14, ts(d, p + 14) + off);
    }

    /** Where a PES header starts in the packet at i, or -1. */
    static int pes(byte[] d, int i) {
        if ((d[i + 1] & 0x40) == 0 || (d[i + 3] & 0x10) == 0) return -1;
        int p = i + 4 + ((d[i + 3] & 0x20) != 0 ? 1 + (d[i + 4] & 0xff) : 0);
        return p + 19 <= i + 188 && d[p] == 0 && d[p + 1] == 0 && d[p + 2] == 1 ? p : -1;
    }

    static long ts(byte[] d, int p) {
        return (long) (d[p] & 0x0e) << 29 | (d[p + 1] & 0xff) << 22 | (d[p + 2] & 0xfe) << 14
                | (d[p + 3] & 0xff) << 7 | (d[p + 4] & 0xff) >> 1;
    }

    static void put(byte[] d, int p, long t) {
        d[p] = (byte) ((d[p] & 0xf1) | (t >> 29 & 0x0e)); d[p + 1] = (byte) (t >> 22);
        d[p + 2] = (byte) ((d[p + 2] & 0x01) | (t >> 14 & 0xfe)); d[p + 3] = (byte) (t >> 7);
        d[p + 4] = (byte) ((d[p + 4] & 0x01) | (t << 1 & 0xfe));
    }

    static Channel find(String id) {
        return CHANNELS.stream().filter(c -> ("" + c.id).equals(id)).findFirst().orElse(null);
    }

    static String base(HttpExchange ex) {
        String host = ex.getRequestHeaders().getFirst("Host");
        return "http://" + (host == null ? "127.0.0.1:" + port : host);
    }

    // Channel 2 has no logo, to exercise the empty-icon path.
    static String logo(HttpExchange ex, Channel c) { return c.id == 2 ? "" : base(ex) + "/logos/" + c.id + ".png"; }

    static Map<String, String> query(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw != null) for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) m.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8),
                    URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(status, b.length);
        ex.getResponseBody().write(b);
    }
}
