/*
 * Stand-in for the mall's own server, which cannot be had here: a small working server on this
 * machine for the paths the app calls. It serves the page (a session cookie JSESSIONID_APM_MALL
 * and the session's token in <meta name="_csrf">), keeps the devices registered with it (their
 * member and badge count) and the files uploaded to it (served back under /files/), and answers
 * from them. /goods/info and
 * /files-multiple want the session's cookie and token, and answer 403 without them, once they
 * have read the request.
 *
 * Its address is the one in the system property apm.domain, the one the app's Constants.DOMAIN
 * reads. Run alone: java kr.co.milaro.mall.MallServer (from the test class path).
 */
package kr.co.milaro.mall;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class MallServer {
    public static final String SESSION = "JSESSIONID_APM_MALL";
    private static MallServer running;

    /** Devices by registration id: what POST /api/devices sent, plus member and badgeCount. */
    public final Map<String, JSONObject> devices = new ConcurrentHashMap<>();
    /** The stored uploads, in order. */
    public final List<File> files = new CopyOnWriteArrayList<>();
    /** Uploads with a file larger than this are refused with 413, as the mall's server does. */
    public long maxFileBytes = 20 * 1024 * 1024;
    /** Session id to its CSRF token. */
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final AtomicInteger seq = new AtomicInteger();
    /** Where the files are stored. */
    public final File store;
    private final HttpServer server;

    /** The server at apm.domain's port, started once a process. */
    public static synchronized MallServer start() throws IOException {
        if (running == null) {
            running = new MallServer(URI.create(System.getProperty("apm.domain", "http://127.0.0.1:18089")).getPort());
        }
        return running;
    }

    private MallServer(int port) throws IOException {
        store = Files.createTempDirectory("mall-files").toFile();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Forgets all sessions: the next request with an old cookie is refused. */
    public void expireSessions() {
        sessions.clear();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            String[] part = path.split("/");
            if (path.equals("/api/app/version")) {
                send(ex, 200, new JSONObject().put("content", new JSONObject().put("versionCode", 1)));
            } else if (path.equals("/api/devices") && method.equals("POST")) {
                JSONObject device = new JSONObject(body(ex)).put("badgeCount", 0);
                devices.put(device.getString("registrationId"), device);
                send(ex, 201, device);
            } else if (path.startsWith("/api/devices/")) {
                JSONObject device = devices.get(part[3]);
                if (device == null) {
                    send(ex, 404, new JSONObject().put("message", "no such device"));
                } else if (part.length == 5 && part[4].equals("badges")) {
                    send(ex, 200, new JSONObject().put("content", new JSONObject().put("badgeCount", device.getInt("badgeCount"))));
                } else if (method.equals("PUT")) {
                    send(ex, 200, device.put("member", new JSONObject(body(ex)).getString("generalSecurity")));
                } else {
                    send(ex, 200, new JSONObject().put("content", device));
                }
            } else if (path.startsWith("/files/") && new File(store, part[2]).isFile()) {
                byte[] data = Files.readAllBytes(new File(store, part[2]).toPath());
                ex.sendResponseHeaders(200, data.length);
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(data);
                }
            } else if (path.equals("/goods/info") || path.equals("/files-multiple")) {
                if (!authorized(ex)) {
                    ex.getRequestBody().readAllBytes();
                    send(ex, 403, new JSONObject().put("message", "invalid csrf token or session"));
                } else if (path.equals("/goods/info")) {
                    send(ex, 200, new JSONObject().put("code", ex.getRequestURI().getQuery().replace("code=", "")).put("name", "goods"));
                } else {
                    JSONArray stored = upload(ex);
                    send(ex, stored == null ? 413 : 200, stored == null ? "{\"message\":\"file too large\"}" : stored);
                }
            } else {
                page(ex);
            }
        } catch (Exception e) {
            send(ex, 500, "{\"message\":\"server error\"}");
        }
    }

    private void page(HttpExchange ex) throws IOException {
        String session = UUID.randomUUID().toString();
        String token = UUID.randomUUID().toString();
        sessions.put(session, token);
        ex.getResponseHeaders().add("Set-Cookie", SESSION + "=" + session + "; Path=/; HttpOnly");
        ex.getResponseHeaders().add("Content-Type", "text/html; charset=UTF-8");
        byte[] html = ("<html><head><meta name=\"_csrf\" content=\"" + token + "\"></head>"
                + "<body><h1>APM</h1></body></html>").getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(200, html.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(html);
        }
    }

    private boolean authorized(HttpExchange ex) {
        String cookie = ex.getRequestHeaders().getFirst("Cookie");
        String token = ex.getRequestHeaders().getFirst("X-CSRF-TOKEN");
        if (cookie == null || token == null) {
            return false;
        }
        for (String pair : cookie.split(";")) {
            String[] kv = pair.trim().split("=", 2);
            if (kv.length == 2 && kv[0].equals(SESSION) && token.equals(sessions.get(kv[1]))) {
                return true;
            }
        }
        return false;
    }

    /** Stores each part of a multipart body and answers the stored files' records; null when a file is too large. */
    private JSONArray upload(HttpExchange ex) throws Exception {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        byte[] boundary = ("--" + type.substring(type.indexOf("boundary=") + 9)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] body = ex.getRequestBody().readAllBytes();
        JSONArray answer = new JSONArray();
        int at = indexOf(body, boundary, 0);
        while (at >= 0) {
            int start = at + boundary.length;
            int next = indexOf(body, boundary, start);
            if (next < 0) {
                break;
            }
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            int end = next - 2;
            if (end - headEnd - 4 > maxFileBytes) {
                return null;
            }
            if (head.contains("filename=\"") && end >= headEnd + 4) {
                String name = head.substring(head.indexOf("filename=\"") + 10);
                name = name.substring(0, name.indexOf('"'));
                String fileName = "temp_" + seq.incrementAndGet() + "_" + name;
                File file = new File(store, fileName);
                Files.write(file.toPath(), java.util.Arrays.copyOfRange(body, headEnd + 4, end));
                files.add(file);
                answer.put(new JSONObject().put("seq", String.valueOf(seq.get())).put("fileName", fileName)
                        .put("path", "/files").put("category", "temp"));
            }
            at = next;
        }
        return answer;
    }

    private static int indexOf(byte[] data, byte[] what, int from) {
        outer:
        for (int i = from; i <= data.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) {
                if (data[i + j] != what[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static String body(HttpExchange ex) throws IOException {
        return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange ex, int status, Object json) throws IOException {
        byte[] data = json.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(status, data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("mall server at " + System.getProperty("apm.domain", "http://127.0.0.1:18089"));
    }
}
