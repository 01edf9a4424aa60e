/*
 * Stand-in for the festival's backend server, which the app updates its data set from and registers
 * its push tokens with (protocol: GET /dataset, GET /files/<path>, POST and GET /devices).
 * It serves the data set held in a folder: dataset.json (the HAL document) and the files it names.
 * Every answer is computed from the folder on each request, so a changed data set is served at once:
 * the timestamp is the newest modification time of any file in it, asset hrefs are made absolute
 * against the request's Host and each asset's md5 is computed from its file. Device registrations
 * are kept in memory and printed.
 * Run: java stubs/server/qmfserver/BackendServer.java <data-set folder> [port, default 8080]
 */
package qmfserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class BackendServer {
    private final Path folder;
    private final List<Object> devices = Collections.synchronizedList(new ArrayList<>());
    private HttpServer server;

    public BackendServer(File folder) {
        this.folder = folder.toPath().toAbsolutePath().normalize();
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: java BackendServer.java <data-set folder> [port]");
            System.exit(2);
        }
        BackendServer s = new BackendServer(new File(args[0]));
        int port = s.start(args.length > 1 ? Integer.parseInt(args[1]) : 8080);
        System.out.println("Serving " + s.folder + " on http://localhost:" + port + "/");
    }

    /** Starts serving on the given port (0: a free one) and returns the port bound. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/dataset", ex -> handle(ex, this::dataset));
        server.createContext("/files/", ex -> handle(ex, this::file));
        server.createContext("/devices", ex -> handle(ex, this::devices));
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private interface Handler {
        void run(HttpExchange ex) throws Exception;
    }

    private static void handle(HttpExchange ex, Handler h) throws IOException {
        try {
            h.run(ex);
        } catch (Exception e) {
            System.err.println(ex.getRequestMethod() + " " + ex.getRequestURI() + ": " + e);
            send(ex, 500, "text/plain", String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    private void dataset(HttpExchange ex) throws Exception {
        long since = 0;
        String query = ex.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith("timestamp=")) since = Long.parseLong(pair.substring(10));
        }
        long timestamp;
        try (Stream<Path> files = Files.walk(folder)) {
            timestamp = files.filter(Files::isRegularFile)
                    .mapToLong(p -> p.toFile().lastModified() / 1000).max().orElse(0);
        }
        if (timestamp <= since) {
            ex.sendResponseHeaders(204, -1);
            return;
        }
        Map<String, Object> data = map(new Json(Files.readString(folder.resolve("dataset.json"))).value());
        Object id = data.remove("dataSetId");
        for (Object asset : (List<?>) data.get("assets")) {
            map(asset).put("md5", md5(fileAt((String) map(asset).get("href"))));
        }
        absoluteHrefs(data, URI.create("http://" + host(ex) + "/files/"));
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("timestamp", timestamp);
        answer.put("dataSetId", id == null ? 1 : ((Number) id).intValue());
        answer.put("data", data);
        send(ex, 200, "application/json", Json.write(answer));
    }

    private void file(HttpExchange ex) throws IOException {
        Path p = fileAt(ex.getRequestURI().getPath().substring("/files/".length()));
        if (p == null || !Files.isRegularFile(p)) ex.sendResponseHeaders(404, -1);
        else send(ex, 200, "application/octet-stream", Files.readAllBytes(p));
    }

    private void devices(HttpExchange ex) throws IOException {
        if ("POST".equals(ex.getRequestMethod())) {
            Object device = new Json(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).value();
            devices.add(device);
            System.out.println("Device registered: " + Json.write(device));
            send(ex, 200, "application/json", "{\"success\": true}");
        } else {
            send(ex, 200, "application/json", Json.write(new ArrayList<>(devices)));
        }
    }

    private String host(HttpExchange ex) {
        String host = ex.getRequestHeaders().getFirst("Host");
        return host != null ? host : "localhost:" + server.getAddress().getPort();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object jsonObject) {
        return (Map<String, Object>) jsonObject;
    }

    /** The file at a path relative to the folder, or null when the path leads out of it. */
    private Path fileAt(String relative) {
        Path p = folder.resolve(relative).normalize();
        return p.startsWith(folder) ? p : null;
    }

    private static void absoluteHrefs(Object node, URI base) {
        if (node instanceof Map) {
            for (Map.Entry<String, Object> e : map(node).entrySet()) {
                if (e.getKey().equals("href") && e.getValue() instanceof String) e.setValue(base.resolve((String) e.getValue()).toString());
                else absoluteHrefs(e.getValue(), base);
            }
        } else if (node instanceof List) {
            for (Object o : (List<?>) node) absoluteHrefs(o, base);
        }
    }

    private static String md5(Path file) throws IOException, NoSuchAlgorithmException {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file))) hex.append(String.format("%02X", b));
        return hex.toString();
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        send(ex, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** Just enough JSON: objects (LinkedHashMap), arrays (ArrayList), strings, numbers (BigDecimal), true, false, null. */
    static class Json {
        private final String s;
        private int i;

        Json(String s) {
            this.s = s;
        }

        Object value() {
            Object v = next();
            skip();
            if (i < s.length()) throw error();
            return v;
        }

        private Object next() {
            skip();
            char c = s.charAt(i);
            if (c == '{') {
                i++;
                Map<String, Object> m = new LinkedHashMap<>();
                if (!closes('}')) do {
                    String k = string();
                    expect(':');
                    m.put(k, next());
                } while (!closes('}') && expect(','));
                return m;
            }
            if (c == '[') {
                i++;
                List<Object> l = new ArrayList<>();
                if (!closes(']')) do l.add(next()); while (!closes(']') && expect(','));
                return l;
            }
            if (c == '"') return string();
            for (String word : new String[] {"true", "false", "null"}) {
                if (s.startsWith(word, i)) {
                    i += word.length();
                    return word.equals("null") ? null : Boolean.valueOf(word);
                }
            }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            return new BigDecimal(s.substring(start, i));
        }

        /** Passes blanks and then the closing character, if it follows. */
        private boolean closes(char close) {
            skip();
            boolean closes = i < s.length() && s.charAt(i) == close;
            if (closes) i++;
            return closes;
        }

        private String string() {
            expect('"');
            StringBuilder b = new StringBuilder();
            for (char c; (c = s.charAt(i++)) != '"'; ) {
                if (c != '\\') b.append(c);
                else if ((c = s.charAt(i++)) == 'u') {
                    b.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                    i += 4;
                } else b.append("\"\\/\b\f\n\r\t".charAt("\"\\/bfnrt".indexOf(c)));
            }
            return b.toString();
        }

        private boolean expect(char c) {
            skip();
            if (i >= s.length() || s.charAt(i++) != c) throw error();
            return true;
        }

        private void skip() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }

        private IllegalArgumentException error() {
            return new IllegalArgumentException("bad JSON at " + i);
        }

        static String write(Object v) {
            if (v instanceof Map) {
                return ((Map<?, ?>) v).entrySet().stream().map(e -> write(e.getKey()) + ":" + write(e.getValue()))
                        .collect(Collectors.joining(",", "{", "}"));
            }
            if (v instanceof List) return ((List<?>) v).stream().map(Json::write).collect(Collectors.joining(",", "[", "]"));
            if (!(v instanceof String)) return String.valueOf(v);
            StringBuilder b = new StringBuilder("\"");
            for (char c : ((String) v).toCharArray()) {
                b.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
            }
            return b.append('"').toString();
        }
    }
}
