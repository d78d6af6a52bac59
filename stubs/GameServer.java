// A stand-in for the SDK's game server (the real one is not part of this project), for trying the SDK and for its tests.
// It hands out gift codes from a small data file: each code once, the same code again to a uid that holds one, and a
// refusal (ret "0", empty code) for an unknown gift, a gift with no code left or a request without a session. It serves
// game files from a folder and answers a "Range: bytes=N-M" request with 206 and those bytes.
// Run: java stubs/GameServer.java PORT FILES_DIR stubs/gifts.txt   (port 0 takes a free one; it prints the port)
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

public class GameServer {

    // gift id -> its codes, and gift id -> (uid -> the code that uid holds)
    static final Map<String, List<String>> codes = new LinkedHashMap<>();
    static final Map<String, Map<String, String>> held = new HashMap<>();

    public static void main(String[] args) throws IOException {
        for (String line : Files.readAllLines(Paths.get(args[2]))) {
            String[] parts = line.trim().split("\\s+");
            if (!parts[0].isEmpty() && !parts[0].startsWith("#")) {
                codes.put(parts[0], Arrays.asList(parts).subList(1, parts.length));
                held.put(parts[0], new HashMap<>());
            }
        }
        Path files = Paths.get(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/gift/list", exchange -> {
            String uid = query(exchange).getOrDefault("uid", "");
            StringJoiner gifts = new StringJoiner(",");
            synchronized (codes) {
                for (String hd : codes.keySet()) {
                    String code = held.get(hd).get(uid);
                    gifts.add("{\"hd\":\"" + hd + "\",\"code\":" + (code == null ? "null" : "\"" + code + "\"") + "}");
                }
            }
            send(exchange, 200, "{\"ret\":\"1\",\"gifts\":[" + gifts + "]}");
        });
        server.createContext("/gift/code", exchange -> {
            Map<String, String> query = query(exchange);
            String code = claim(query.get("hd"), query.getOrDefault("uid", ""), query.getOrDefault("sessionid", ""));
            send(exchange, 200, "{\"ret\":\"" + (code == null ? "0" : "1") + "\",\"code\":\"" + (code == null ? "" : code) + "\"}");
        });
        server.createContext("/files/", exchange -> {
            Path file = files.resolve(exchange.getRequestURI().getPath().substring("/files/".length()));
            if (!Files.isRegularFile(file)) {
                send(exchange, 404, new byte[0]);
                return;
            }
            byte[] data = Files.readAllBytes(file);
            String range = exchange.getRequestHeaders().getFirst("Range");
            if (range == null) {
                send(exchange, 200, data);
                return;
            }
            String[] bounds = range.substring("bytes=".length()).split("-", -1);
            int from = Integer.parseInt(bounds[0]);
            int to = bounds[1].isEmpty() ? data.length - 1 : Math.min(Integer.parseInt(bounds[1]), data.length - 1);
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
            send(exchange, 206, Arrays.copyOfRange(data, from, to + 1));
        });
        server.start();
        System.out.println("listening on " + server.getAddress().getPort());
    }

    static String claim(String hd, String uid, String sessionid) {
        synchronized (codes) {
            if (sessionid.isEmpty() || !codes.containsKey(hd)) {
                return null;
            }
            Map<String, String> byUid = held.get(hd);
            if (!byUid.containsKey(uid) && byUid.size() < codes.get(hd).size()) {
                byUid.put(uid, codes.get(hd).get(byUid.size()));
            }
            return byUid.get(uid);
        }
    }

    static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] nameValue = pair.split("=", 2);
            query.put(nameValue[0], nameValue.length < 2 ? "" : URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8));
        }
        return query;
    }

    static void send(HttpExchange exchange, int status, String json) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        send(exchange, status, json.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
