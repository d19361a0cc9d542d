// Stand-in for the web app's GPS API, which receives the tracker's point batches. Start it with
// `java stubs/gpsapi/GpsApiServer.java PORT NAME=VALUE`; it listens on 127.0.0.1 only.
package gpsapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class GpsApiServer {
    static final String POINTS_PATH = "/api/gps/points";

    private final String cookieName;
    private volatile String cookieValue;

    GpsApiServer(String sessionCookie) {
        int sep = sessionCookie.indexOf('=');
        cookieName = sessionCookie.substring(0, sep);
        cookieValue = sessionCookie.substring(sep + 1);
    }

    public static void main(String[] args) throws IOException {
        GpsApiServer api = new GpsApiServer(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", api::handle);
        server.start();
        System.out.println("GPS API on 127.0.0.1:" + args[0] + POINTS_PATH);
    }

    @SuppressWarnings("unchecked")
    synchronized void handle(HttpExchange exchange) throws IOException {
        byte[] request = exchange.getRequestBody().readAllBytes();
        if (!exchange.getRequestURI().getPath().equals(POINTS_PATH) || !exchange.getRequestMethod().equals("POST")) {
            reply(exchange, 404, "{\"error\":\"not_found\"}");
            return;
        }
        if (!hasSession(exchange.getRequestHeaders().getFirst("Cookie"))) {
            reply(exchange, 401, "{\"error\":\"login\"}");
            return;
        }
        Map<String, Object> batch;
        List<Object> points;
        try {
            batch = (Map<String, Object>) new Json(new String(request, StandardCharsets.UTF_8)).value();
            points = (List<Object>) batch.get("points");
            points.size();
        } catch (RuntimeException e) {
            reply(exchange, 400, "{\"error\":\"bad_request\"}");
            return;
        }
        System.out.println("batch from " + batch.get("device_id") + " (" + batch.get("device_name")
                + "), app " + batch.get("app_version") + ", " + points.size() + " points");
        for (Object point : points) {
            System.out.println("  " + point);
        }
        // Each accepted batch renews the session; the old value is refused from now on.
        cookieValue = UUID.randomUUID().toString().replace("-", "");
        exchange.getResponseHeaders().add("Set-Cookie", cookieName + "=" + cookieValue + "; Path=/; HttpOnly");
        reply(exchange, 200, "{\"ok\":true,\"stored\":" + points.size() + "}");
    }

    private boolean hasSession(String header) {
        if (header == null) {
            return false;
        }
        for (String part : header.split(";")) {
            if (part.trim().equals(cookieName + "=" + cookieValue)) {
                return true;
            }
        }
        return false;
    }

    private static void reply(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Reads one JSON value: objects become maps, arrays lists, numbers longs or doubles. */
    private static final class Json {
        private final String text;
        private int pos;

        Json(String text) {
            this.text = text;
        }

        Object value() {
            skipSpace();
            char c = text.charAt(pos);
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                pos++;
                for (boolean more = !peek('}'); more; more = peek(',')) {
                    skipSpace();
                    String key = string();
                    skipSpace();
                    expect(':');
                    map.put(key, value());
                    skipSpace();
                }
                expect('}');
                return map;
            }
            if (c == '[') {
                List<Object> list = new ArrayList<>();
                pos++;
                for (boolean more = !peek(']'); more; more = peek(',')) {
                    list.add(value());
                    skipSpace();
                }
                expect(']');
                return list;
            }
            if (c == '"') {
                return string();
            }
            for (String word : new String[] {"true", "false", "null"}) {
                if (text.startsWith(word, pos)) {
                    pos += word.length();
                    return word.equals("null") ? null : Boolean.valueOf(word);
                }
            }
            int start = pos;
            while (pos < text.length() && "+-0123456789.eE".indexOf(text.charAt(pos)) >= 0) {
                pos++;
            }
            String number = text.substring(start, pos);
            return number.matches("-?[0-9]+") ? (Object) Long.valueOf(number) : Double.valueOf(number);
        }

        private String string() {
            expect('"');
            StringBuilder out = new StringBuilder();
            for (char c = text.charAt(pos++); c != '"'; c = text.charAt(pos++)) {
                if (c == '\\') {
                    c = text.charAt(pos++);
                    if (c == 'u') {
                        c = (char) Integer.parseInt(text.substring(pos, pos + 4), 16);
                        pos += 4;
                    } else {
                        int escape = "bfnrt".indexOf(c);
                        c = escape >= 0 ? "\b\f\n\r\t".charAt(escape) : c;
                    }
                }
                out.append(c);
            }
            return out.toString();
        }

        private boolean peek(char c) {
            skipSpace();
            if (pos < text.length() && text.charAt(pos) == c) {
                if (c == ',') {
                    pos++;
                }
                return true;
            }
            return false;
        }

        private void expect(char c) {
            skipSpace();
            if (pos >= text.length() || text.charAt(pos) != c) {
                throw new IllegalArgumentException("expected " + c + " at " + pos);
            }
            pos++;
        }

        private void skipSpace() {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
        }
    }
}
