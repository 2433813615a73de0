/*
 * Serves the worker's calls from in-memory maps: handle routes each request by path, lets storage
 * requests and share downloads through without a bearer token, and requires the current access
 * token for every other /api/ path. A refresh grant replaces both tokens at once, so the previous
 * refresh token is refused afterwards. Signing records a signature for one storage path. A PUT to
 * that path with the signature and a body that matches Content-Length keeps the part under its
 * number and returns the part's MD5 as its ETag. Complete checks each listed part number and ETag
 * against the stored parts, joins them in ascending part-number order and drops the open upload.
 * It then stores a project record that is ready with a share URL, or failed when the joined file
 * is empty, while its reply says processing.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the app's API server (which cannot be had here), with only what UploadWorker calls:
 * the OAuth refresh grant, multipart upload (sign, PUT to the signed URL, complete, abort), the
 * project's status after conversion, and the share URL that serves the joined file. It listens on
 * loopback; sign-in is not rebuilt: it is given the refresh token that sign-in would have issued.
 *
 * Run by hand: java stubs/ApiServer.java PORT REFRESH_TOKEN (port 0: any free one). JSON is read with
 * the few patterns that the worker's compact bodies need, so the JDK alone runs it.
 */
public final class ApiServer {
    private static final Pattern MULTIPART = Pattern.compile("/api/v1/uploads/multipart/([^/]+)(/sign|/complete)?");
    private static final Pattern PROJECT = Pattern.compile("/api/v1/projects/([^/]+)");
    private static final Pattern STORAGE = Pattern.compile("/storage/([^/]+)/([^/]+)/(\\d+)");
    private static final Pattern SHARE = Pattern.compile("/share/([^/]+)");
    private static final Pattern OBJECT = Pattern.compile("\\{[^{}]*\\}");

    private final HttpServer server;
    private String access;
    private String refresh;
    /** Signatures handed out by sign, each good for one storage path. */
    private final Map<String, String> signed = new ConcurrentHashMap<>();
    /** Project id -> part number -> the part's bytes, while the multipart upload is open. */
    private final Map<String, Map<Integer, byte[]>> parts = new ConcurrentHashMap<>();
    private final Map<String, String> projects = new ConcurrentHashMap<>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final Set<String> aborted = ConcurrentHashMap.newKeySet();
    private int refreshes;

    public ApiServer(int port, String refreshToken) throws IOException {
        refresh = refreshToken;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        ApiServer api = new ApiServer(Integer.parseInt(args[0]), args[1]);
        System.out.println("API stand-in on " + api.base());
    }

    public String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized String[] tokens() {
        return new String[]{access, refresh};
    }

    public synchronized int refreshes() {
        return refreshes;
    }

    public boolean aborted(String projectId) {
        return aborted.contains(projectId) && !parts.containsKey(projectId);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            byte[] body = exchange.getRequestBody().readAllBytes();
            Matcher m;
            String text = new String(body, StandardCharsets.UTF_8);
            if (path.equals("/oauth/token")) {
                token(exchange, text);
            } else if ((m = STORAGE.matcher(path)).matches()) {
                store(exchange, m, body);
            } else if ((m = SHARE.matcher(path)).matches() && files.containsKey(m.group(1))) {
                send(exchange, 200, files.get(m.group(1)), "application/octet-stream");
            } else if (!path.startsWith("/api/")) {
                json(exchange, 404, error("not found"));
            } else if (!("Bearer " + currentAccess()).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                json(exchange, 401, error("unauthorized"));
            } else if ((m = MULTIPART.matcher(path)).matches()) {
                multipart(exchange, m.group(1), m.group(2), text);
            } else if ((m = PROJECT.matcher(path)).matches() && projects.containsKey(m.group(1))) {
                json(exchange, 200, projects.get(m.group(1)));
            } else {
                json(exchange, 404, error("not found"));
            }
        } catch (IOException e) {
            // The client hung up mid-request, as a part upload that fails on the way does.
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private synchronized String currentAccess() {
        return access;
    }

    private void token(HttpExchange exchange, String request) throws IOException {
        String pair;
        synchronized (this) {
            if (!"refresh_token".equals(field(request, "grant_type")) || refresh == null
                    || !refresh.equals(field(request, "refresh_token"))) {
                json(exchange, 400, error("invalid_grant"));
                return;
            }
            access = UUID.randomUUID().toString();
            refresh = UUID.randomUUID().toString();
            refreshes++;
            pair = "{\"access_token\":\"" + access + "\",\"refresh_token\":\"" + refresh
                    + "\",\"token_type\":\"Bearer\",\"expires_in\":3600}";
        }
        json(exchange, 200, pair);
    }

    private void multipart(HttpExchange exchange, String projectId, String action, String request) throws Exception {
        String method = exchange.getRequestMethod();
        if ("DELETE".equals(method) && action == null) {
            parts.remove(projectId);
            aborted.add(projectId);
            json(exchange, 200, "{}");
        } else if ("POST".equals(method) && "/sign".equals(action)) {
            String storagePath = "/storage/" + projectId + "/" + field(request, "upload_id") + "/" + Integer.parseInt(field(request, "part_number"));
            String signature = UUID.randomUUID().toString();
            signed.put(signature, storagePath);
            json(exchange, 200, "{\"url\":\"" + base() + storagePath + "?signature=" + signature + "\"}");
        } else if ("POST".equals(method) && "/complete".equals(action)) {
            int start = request.indexOf("\"parts\"");
            List<String> listed = new ArrayList<>();
            for (Matcher part = OBJECT.matcher(start < 0 ? "" : request.substring(start)); part.find(); ) listed.add(part.group());
            complete(exchange, projectId, listed);
        } else {
            json(exchange, 405, error("method not allowed"));
        }
    }

    private void store(HttpExchange exchange, Matcher m, byte[] body) throws Exception {
        String query = exchange.getRequestURI().getQuery();
        String signature = query == null ? "" : query.replaceFirst("^signature=", "");
        String length = exchange.getRequestHeaders().getFirst("Content-Length");
        if (!"PUT".equals(exchange.getRequestMethod()) || !m.group(0).equals(signed.get(signature))) {
            send(exchange, 403, "bad signature".getBytes(StandardCharsets.UTF_8), "text/plain");
        } else if (length == null || Long.parseLong(length) != body.length) {
            send(exchange, 400, "incomplete body".getBytes(StandardCharsets.UTF_8), "text/plain");
        } else {
            parts.computeIfAbsent(m.group(1), k -> new ConcurrentHashMap<>()).put(Integer.parseInt(m.group(3)), body);
            exchange.getResponseHeaders().set("ETag", etag(body));
            send(exchange, 200, new byte[0], "text/plain");
        }
    }

    private void complete(HttpExchange exchange, String projectId, List<String> listed) throws Exception {
        Map<Integer, byte[]> stored = parts.getOrDefault(projectId, Map.of());
        Map<Integer, byte[]> ordered = new TreeMap<>();
        for (String part : listed) {
            int number = Integer.parseInt(field(part, "PartNumber"));
            byte[] bytes = stored.get(number);
            if (bytes == null || !etag(bytes).equals(field(part, "ETag"))) {
                json(exchange, 400, error("part " + number + " is missing or its ETag does not match"));
                return;
            }
            ordered.put(number, bytes);
        }
        ByteArrayOutputStream joined = new ByteArrayOutputStream();
        for (byte[] bytes : ordered.values()) joined.write(bytes);
        parts.remove(projectId);
        // The conversion: an empty file has nothing to convert.
        String project = "{\"id\":\"" + projectId + "\",";
        if (joined.size() == 0) {
            project += "\"status\":\"failed\",\"failure_reason\":\"the uploaded file is empty\"}";
        } else {
            files.put(projectId, joined.toByteArray());
            project += "\"status\":\"ready\",\"share_url\":\"" + base() + "/share/" + projectId + "\"}";
        }
        projects.put(projectId, project);
        json(exchange, 200, "{\"status\":\"processing\"}");
    }

    private static String etag(byte[] bytes) throws Exception {
        return "\"" + HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(bytes)) + "\"";
    }

    /** A string or number field of a compact JSON object, or null. */
    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\":(?:\"((?:[^\"\\\\]|\\\\.)*)\"|(-?\\d+))").matcher(json);
        if (!m.find()) return null;
        return m.group(1) != null ? m.group(1).replaceAll("\\\\(.)", "$1") : m.group(2);
    }

    private static String error(String message) {
        return "{\"message\":\"" + message + "\"}";
    }

    private static void json(HttpExchange exchange, int code, String body) throws IOException {
        send(exchange, code, body.getBytes(StandardCharsets.UTF_8), "application/json");
    }

    private static void send(HttpExchange exchange, int code, byte[] body, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
