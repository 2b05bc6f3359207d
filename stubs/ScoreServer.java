/*
 * Stand-in for the game's score server, not the real one: a small HTTP server on 127.0.0.1 that
 * keeps, in memory, the best distance sent per nick and hill, and answers the two requests the
 * MIDlet makes:
 *   /gamma/req?MAX/R/<nick>/Skoki2_<hill>/<metres>  -> "INF..." once kept, "ERR..." if malformed
 *   /gamma/req?GMRR/R/0/Skoki2_<hill>/1/0/R         -> "GMRR-OK=<count>=<name>=<score>=..."
 * Run it with: java stubs/ScoreServer.java [port]   (port 8080 by default)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScoreServer {

    /** hill -> (nick -> best metres) */
    private static final Map<String, Map<String, Integer>> best = new HashMap<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/gamma/req", ScoreServer::handle);
        server.start();
        System.out.println("ScoreServer on http://127.0.0.1:" + port);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String reply = answer((query == null ? "" : query).split("/", -1));
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static synchronized String answer(String[] part) {
        if (part.length == 5 && part[0].equals("MAX") && part[1].equals("R")
                && part[3].startsWith("Skoki2_") && part[4].matches("\\d{1,6}") && !part[2].isEmpty()) {
            Map<String, Integer> hill = best.computeIfAbsent(part[3], h -> new HashMap<>());
            int metres = Integer.parseInt(part[4]);
            Integer old = hill.get(part[2]);
            if (old == null || metres > old) {
                hill.put(part[2], metres);
            }
            return "INF: " + part[2] + " " + hill.get(part[2]) + " " + part[3];
        }
        if (part.length == 7 && part[0].equals("GMRR") && part[3].startsWith("Skoki2_")) {
            List<Map.Entry<String, Integer>> rows = new ArrayList<>(best.getOrDefault(part[3], new HashMap<>()).entrySet());
            rows.sort((a, b) -> b.getValue() - a.getValue());
            StringBuilder sb = new StringBuilder("GMRR-OK=").append(rows.size()).append('=');
            for (Map.Entry<String, Integer> row : rows) {
                sb.append(row.getKey()).append('=').append(row.getValue()).append('=');
            }
            return sb.toString();
        }
        return "ERR: bad request";
    }
}
