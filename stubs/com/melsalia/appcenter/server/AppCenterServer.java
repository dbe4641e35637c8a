/*
 * Stand-in for the app center server (not the real server): a small HTTP server on loopback for
 * tests and tries. Every path checks basic authentication against the one user it was started
 * with. It serves:
 *   GET    /authenticate                    200
 *   GET    /download/<file>                 the bytes of <file> in its folder, 404 when missing
 *   GET    /devices/<id>/updates            the apps of <folder>/catalog.json ([{"pkg","version",...}])
 *                                           whose version is newer than the one <id> reported installed
 *   PUT    /devices/<id>/apps/<pkg>         body: the installed version; DELETE removes it
 *   PUT    /devices/<id>/push               body: the push id; DELETE removes it
 * Run alone: java -cp target/classes com.melsalia.appcenter.server.AppCenterServer PORT USER PASSWORD FOLDER
 */
package com.melsalia.appcenter.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Keeps each device's reported versions and push id in concurrent maps. handle fills these maps
 * from PUT and DELETE requests, and installedApps and pushId read them back. A request whose
 * Authorization header differs from the Basic value built at construction gets 401 before any
 * routing. For updates, a pattern finds catalog entries as brace-delimited objects and reads their
 * fields, with no JSON parser. An entry is returned only when the device reported that package and
 * the catalog version, read as a long, is greater.
 */
public class AppCenterServer {

    private static final Pattern DEVICE_PATH = Pattern.compile("/devices/([^/]+)/(updates|push|apps/([^/]+))");
    private static final Pattern CATALOG_ENTRY = Pattern.compile("\\{[^{}]*\\}");

    private final HttpServer server;
    private final String authorization;
    private final Path folder;
    /** device id -> (package -> installed version) */
    private final Map<String, Map<String, String>> installed = new ConcurrentHashMap<>();
    /** device id -> push id */
    private final Map<String, String> pushIds = new ConcurrentHashMap<>();

    public AppCenterServer(int port, String user, String password, Path folder) throws IOException {
        this.folder = folder;
        this.authorization = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public AppCenterServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The packages and versions the device reported installed. */
    public Map<String, String> installedApps(String deviceId) {
        return installed.getOrDefault(deviceId, Map.of());
    }

    public String pushId(String deviceId) {
        return pushIds.get(deviceId);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                reply(exchange, 401, new byte[0]);
                return;
            }
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            Matcher device = DEVICE_PATH.matcher(path);
            if (path.equals("/authenticate")) {
                reply(exchange, 200, "[]".getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/download/")) {
                Path file = folder.resolve(path.substring("/download/".length())).normalize();
                boolean served = file.startsWith(folder) && Files.isRegularFile(file);
                reply(exchange, served ? 200 : 404, served ? Files.readAllBytes(file) : new byte[0]);
            } else if (device.matches()) {
                String deviceId = device.group(1);
                String body = read(exchange.getRequestBody());
                if (device.group(2).equals("updates")) {
                    reply(exchange, 200, updates(deviceId).getBytes(StandardCharsets.UTF_8));
                    return;
                } else if (device.group(2).equals("push")) {
                    if (method.equals("PUT")) pushIds.put(deviceId, body);
                    else pushIds.remove(deviceId);
                } else {
                    String pkg = URLDecoder.decode(device.group(3), StandardCharsets.UTF_8);
                    Map<String, String> apps = installed.computeIfAbsent(deviceId, id -> new ConcurrentHashMap<>());
                    if (method.equals("PUT")) apps.put(pkg, body);
                    else apps.remove(pkg);
                }
                reply(exchange, 204, null);
            } else {
                reply(exchange, 404, new byte[0]);
            }
        }
    }

    /** The catalog entries whose version is newer than the one the device reported installed. */
    private String updates(String deviceId) throws IOException {
        Path catalog = folder.resolve("catalog.json");
        StringBuilder result = new StringBuilder("[");
        if (Files.isRegularFile(catalog)) {
            Matcher entry = CATALOG_ENTRY.matcher(Files.readString(catalog));
            while (entry.find()) {
                String app = entry.group();
                String reported = installedApps(deviceId).get(field(app, "pkg"));
                if (reported != null && Long.parseLong(field(app, "version")) > Long.parseLong(reported.trim())) {
                    result.append(result.length() > 1 ? "," : "").append(app);
                }
            }
        }
        return result.append("]").toString();
    }

    private static String field(String json, String name) {
        Matcher value = Pattern.compile("\"" + name + "\"\\s*:\\s*\"?([^\",}]*)").matcher(json);
        return value.find() ? value.group(1).trim() : null;
    }

    private static String read(InputStream in) throws IOException {
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body == null ? -1 : body.length == 0 ? -1 : body.length);
        if (body != null && body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 4) {
            System.err.println("usage: AppCenterServer PORT USER PASSWORD FOLDER");
            System.exit(2);
        }
        AppCenterServer server = new AppCenterServer(Integer.parseInt(args[0]), args[1], args[2],
                Path.of(args[3]).toAbsolutePath().normalize()).start();
        System.out.println("App center server replacement on http://127.0.0.1:" + server.port() + "/");
    }
}
