// Stand-in for the SDK's backend, which can't be had here: keeps what it gets in DIR and prints one line per request.
import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.regex.*;

public class JalvibexServer {
    static Path dir;
    static final Pattern DEVICE = Pattern.compile("\"device_id\"\\s*:\\s*\"([A-Za-z0-9._-]+)\"");

    public static void main(String[] args) throws Exception {
        dir = Paths.get(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress(Integer.parseInt(args[0])), 0);
        server.createContext("/", JalvibexServer::handle);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        log("listening on " + server.getAddress().getPort());
    }

    static synchronized void log(String line) { System.out.println(line); System.out.flush(); }

    static void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod(), path = ex.getRequestURI().getPath();
        int code = 404; String body = "{\"error\":\"not found\"}", note = "";
        try {
            String route = method + " " + path;
            boolean known = Set.of("POST /issues", "POST /sessions", "POST /feedback", "GET /feedback").contains(route);
            if (known && !tokenKnown(ex.getRequestHeaders().getFirst("X-App-Token"))) {
                code = 403; body = "{\"disabled\":true}"; note = "unknown token";
            } else if (route.equals("POST /issues") || route.equals("POST /sessions")) {
                String kind = path.substring(1);
                String name = kind + "/" + store(kind, readBody(ex)) + ".json";
                code = 200; body = "{\"id\":" + name.replaceAll("\\D", "") + "}"; note = name;
            } else if (route.equals("POST /feedback")) {
                String line = readBody(ex).replaceAll("\\s*\\R\\s*", "").trim();
                Matcher m = DEVICE.matcher(line);
                if (!m.find()) { code = 400; body = "{\"error\":\"device_id missing\"}"; }
                else {
                    Path f = dir.resolve("feedback").resolve(m.group(1) + ".jsonl");
                    synchronized (JalvibexServer.class) {
                        Files.createDirectories(f.getParent());
                        Files.writeString(f, line + "\n", StandardCharsets.UTF_8,
                                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                    }
                    code = 200; body = "{\"ok\":true}"; note = "feedback/" + f.getFileName();
                }
            } else if (route.equals("GET /feedback")) {
                String id = query(ex.getRequestURI().getRawQuery()).getOrDefault("device_id", "");
                if (!id.matches("[A-Za-z0-9._-]+")) { code = 400; body = "{\"error\":\"device_id missing\"}"; }
                else {
                    Path f = dir.resolve("feedback").resolve(id + ".jsonl");
                    List<String> lines = new ArrayList<>();
                    synchronized (JalvibexServer.class) {
                        if (Files.exists(f)) for (String l : Files.readAllLines(f)) if (!l.isBlank()) lines.add(l);
                    }
                    code = 200; body = "{\"messages\":[" + String.join(",", lines) + "]}";
                    note = lines.size() + " messages";
                }
            }
        } catch (Exception e) {
            code = 500; body = "{}"; note = e.toString();
        }
        byte[] out = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, out.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(out); }
        log(method + " " + path + " " + code + (note.isEmpty() ? "" : " -> " + note));
    }

    static boolean tokenKnown(String token) throws IOException {
        Path f = dir.resolve("tokens");
        if (!Files.exists(f)) return true;
        if (token == null) return false;
        for (String l : Files.readAllLines(f)) if (!l.isBlank() && l.trim().equals(token.trim())) return true;
        return false;
    }

    static synchronized int store(String kind, String body) throws IOException {
        Path d = dir.resolve(kind);
        Files.createDirectories(d);
        int max = 0;
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(d, "*.json")) {
            for (Path p : ds) {
                String n = p.getFileName().toString().replace(".json", "");
                if (n.matches("\\d+")) max = Math.max(max, Integer.parseInt(n));
            }
        }
        Files.writeString(d.resolve((max + 1) + ".json"), body, StandardCharsets.UTF_8);
        return max + 1;
    }

    static String readBody(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) { return new String(in.readAllBytes(), StandardCharsets.UTF_8); }
    }

    static Map<String, String> query(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw == null) return m;
        for (String kv : raw.split("&")) {
            String[] p = kv.split("=", 2);
            if (p.length == 2) m.put(p[0], URLDecoder.decode(p[1], StandardCharsets.UTF_8));
        }
        return m;
    }
}
