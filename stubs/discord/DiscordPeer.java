// Stand-in for the Discord desktop client's local IPC peer (Rich Presence), Linux/macOS only.
// Listens on the first socket the app tries: $XDG_RUNTIME_DIR (else $TMPDIR, $TMP, $TEMP, /tmp)
// + /discord-ipc-0. Frames are [opcode i32 LE][length i32 LE][UTF-8 JSON]. Answers the handshake
// with a READY dispatch, SET_ACTIVITY with a reply carrying the same nonce, and PING with PONG.
// Run: java stubs/discord/DiscordPeer.java [SOCKET_PATH]
import java.io.IOException;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.regex.*;

public class DiscordPeer {
    static final int HANDSHAKE = 0, FRAME = 1, CLOSE = 2, PING = 3, PONG = 4;

    public static void main(String[] args) throws Exception {
        Path path = Path.of(args.length > 0 ? args[0] : firstCandidate());
        Files.deleteIfExists(path); // a stale socket file from an earlier run
        ServerSocketChannel server = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
        server.bind(UnixDomainSocketAddress.of(path));
        Runtime.getRuntime().addShutdownHook(new Thread(() -> path.toFile().delete()));
        System.out.println("discord stand-in listening on " + path);
        for (int n = 1; ; n++) {
            SocketChannel ch = server.accept();
            int id = n;
            new Thread(() -> serve(ch, id)).start();
        }
    }

    static String firstCandidate() {
        for (String name : new String[] {"XDG_RUNTIME_DIR", "TMPDIR", "TMP", "TEMP"}) {
            String dir = System.getenv(name);
            if (dir != null && !dir.replaceAll("/+$", "").isEmpty()) return dir.replaceAll("/+$", "") + "/discord-ipc-0";
        }
        return "/tmp/discord-ipc-0";
    }

    static void serve(SocketChannel ch, int id) {
        System.out.println("[" + id + "] connected");
        boolean ready = false;
        try (ch) {
            while (true) {
                ByteBuffer head = read(ch, 8);
                int op = head.getInt(), len = head.getInt();
                if (len < 0 || len > 1 << 20) throw new IOException("bad length " + len);
                String json = StandardCharsets.UTF_8.decode(read(ch, len)).toString();
                if (op == HANDSHAKE) {
                    String client = field(json, "client_id");
                    System.out.println("[" + id + "] handshake v=" + num(json, "v") + " client_id=" + client);
                    if (client == null || !"1".equals(num(json, "v"))) {
                        write(ch, CLOSE, "{\"code\":4000,\"message\":\"Invalid client ID or version\"}");
                        return;
                    }
                    ready = true;
                    write(ch, FRAME, "{\"cmd\":\"DISPATCH\",\"evt\":\"READY\",\"nonce\":null,\"data\":{\"v\":1,"
                            + "\"config\":{\"cdn_host\":\"cdn.discordapp.com\",\"api_endpoint\":\"//discord.com/api\","
                            + "\"environment\":\"production\"},\"user\":{\"id\":\"0\",\"username\":\"stand-in\","
                            + "\"discriminator\":\"0\",\"avatar\":null,\"bot\":false}}}");
                } else if (op == FRAME) {
                    String cmd = field(json, "cmd"), nonce = field(json, "nonce");
                    String n = nonce == null ? "null" : "\"" + nonce + "\"";
                    if (!ready) {
                        write(ch, CLOSE, "{\"code\":1003,\"message\":\"Handshake first\"}");
                        return;
                    }
                    if ("SET_ACTIVITY".equals(cmd)) {
                        String activity = activity(json);
                        System.out.println("[" + id + "] pid=" + num(json, "pid") + " nonce=" + nonce + " "
                                + (activity.equals("null") ? "activity cleared" : "activity " + activity));
                        write(ch, FRAME, "{\"cmd\":\"SET_ACTIVITY\",\"evt\":null,\"nonce\":" + n + ",\"data\":" + activity + "}");
                    } else {
                        System.out.println("[" + id + "] unsupported command " + cmd);
                        write(ch, FRAME, "{\"cmd\":\"" + cmd + "\",\"evt\":\"ERROR\",\"nonce\":" + n
                                + ",\"data\":{\"code\":4000,\"message\":\"Unknown command\"}}");
                    }
                } else if (op == PING) {
                    write(ch, PONG, json);
                } else if (op == CLOSE) {
                    System.out.println("[" + id + "] client closed: " + json);
                    return;
                } else {
                    System.out.println("[" + id + "] ignored opcode " + op);
                }
            }
        } catch (IOException e) {
            System.out.println("[" + id + "] disconnected (" + e.getMessage() + ")");
        }
    }

    static ByteBuffer read(SocketChannel ch, int n) throws IOException {
        ByteBuffer b = ByteBuffer.allocate(n).order(ByteOrder.LITTLE_ENDIAN);
        while (b.hasRemaining()) if (ch.read(b) < 0) throw new IOException("end of stream");
        return b.flip();
    }

    static void write(SocketChannel ch, int op, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        ByteBuffer b = ByteBuffer.allocate(8 + body.length).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(op).putInt(body.length).put(body).flip();
        while (b.hasRemaining()) ch.write(b);
    }

    static String field(String json, String key) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1) : null;
    }

    static String num(String json, String key) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*(-?\\d+)").matcher(json);
        return m.find() ? m.group(1) : null;
    }

    /** The raw JSON value of "activity": "null" or the object text, matched brace for brace. */
    static String activity(String json) {
        Matcher m = Pattern.compile("\"activity\"\\s*:\\s*").matcher(json);
        if (!m.find() || json.startsWith("null", m.end())) return "null";
        int depth = 0;
        boolean str = false;
        for (int i = m.end(); i < json.length(); i++) {
            char c = json.charAt(i);
            if (str) { if (c == '\\') i++; else if (c == '"') str = false; }
            else if (c == '"') str = true;
            else if (c == '{') depth++;
            else if (c == '}' && --depth == 0) return json.substring(m.end(), i + 1);
        }
        return "null";
    }
}
