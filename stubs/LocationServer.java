/*
 * Stand-in for the backend function that LiveLocationService posts each position to; the real one
 * can't be had here. Run: java stubs/LocationServer.java <port> <apiKey> <locationKey>...
 * It listens on 127.0.0.1 only. A post whose apikey header and Bearer token don't both equal the
 * key gets 401. Otherwise it prints the position from the JSON body (p_key, p_lat, p_lng,
 * p_heading, p_speed) and answers true while p_key is shared, false for any other key. A line
 * `end <locationKey>` on standard input stops sharing that key.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LocationServer {

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        String apiKey = args[1];
        Set<String> shared = ConcurrentHashMap.newKeySet();
        shared.addAll(Arrays.asList(args).subList(2, args.length));

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try (exchange) {
                if (!apiKey.equals(exchange.getRequestHeaders().getFirst("apikey"))
                        || !("Bearer " + apiKey).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                    answer(exchange, 401, "unauthorized");
                    return;
                }
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                String key = field(body, "p_key");
                say("position " + key + " lat " + field(body, "p_lat") + " lng " + field(body, "p_lng")
                        + " heading " + field(body, "p_heading") + " speed " + field(body, "p_speed"));
                answer(exchange, 200, String.valueOf(key != null && shared.contains(key)));
            }
        });
        server.start();
        say("listening on 127.0.0.1:" + port + ", sharing " + shared);

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            String[] words = line.trim().split("\\s+");
            if (words.length == 2 && words[0].equals("end")) {
                shared.remove(words[1]);
                say("ended " + words[1]);
            }
        }
    }

    private static synchronized void say(String line) {
        System.out.println(line);
        System.out.flush();
    }

    /** A top-level value of a flat JSON object: a string's text, or a number, true, false or null. */
    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(name) + "\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|([^,}\\s]+))").matcher(json);
        if (!m.find()) return null;
        return m.group(1) != null ? m.group(1) : m.group(2);
    }

    private static void answer(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
