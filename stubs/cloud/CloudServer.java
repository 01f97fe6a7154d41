// Stands in for the app's two cloud servers (the smart-home server and the IoT server named in
// com.meizu.smarthome.net.ApiService): a small local HTTP server on 127.0.0.1 that keeps its state
// in memory, seeded from /cloud/seed.json. The smart-home API is served under /home, the IoT API
// under /iot, the IR-code download (IrCodeApi) under /ircode, the pages that notices link to under
// /pages; point the app at them with
// -Dsmarthome.homeUrl=<url>/home -Dsmarthome.iotUrl=<url>/iot -Dsmarthome.irCodeUrl=<url>/ircode.
// Firmware images are served under /firmware/<iotName>_<version>.bin (made here, see firmware()), and
// a device that is online keeps a link here (its MQTT connection) over which the IoT server hands it
// the commands it must carry out itself (a firmware update).
package cloud;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

public final class CloudServer {

    /** One request as the handlers see it: form fields (smart-home) or JSON body (IoT), and the account. */
    public static final class Req {
        public final Map<String, String> form = new HashMap<>();
        public JsonObject json = new JsonObject();
        public JsonObject account;

        public String formField(String name) {
            return form.get(name);
        }

        public long formLong(String name) {
            try {
                return Long.parseLong(form.get(name));
            } catch (RuntimeException e) {
                return 0;
            }
        }

        public String jsonField(String name) {
            JsonElement e = json.get(name);
            return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
        }
    }

    /** Thrown by a handler to refuse a request with an HTTP status (401 for an unknown token). */
    public static final class HttpError extends RuntimeException {
        final int status;

        public HttpError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();

    private static volatile HttpServer sServer;
    private static CloudState sState;
    private static final Map<String, DeviceLink> sLinks = new java.util.concurrent.ConcurrentHashMap<>();

    /** A device's connection to the IoT server: the commands it is sent (name and request). */
    public interface DeviceLink {
        void deliver(String command, JsonObject request);
    }

    /** A device comes online under its IoT id (its MQTT connection is up). */
    public static void linkDevice(String iotId, DeviceLink link) {
        sLinks.put(iotId, link);
    }

    public static void unlinkDevice(String iotId) {
        sLinks.remove(iotId);
    }

    static DeviceLink link(String iotId) {
        return iotId == null ? null : sLinks.get(iotId);
    }

    /**
     * The image of a firmware file name "<iotName>_<version>.bin": a header line naming the product
     * and the version ("MZFW <iotName> <version>"), then filler up to the size its OTA entry gives.
     */
    public static byte[] firmware(String file) {
        String name = file.endsWith(".bin") ? file.substring(0, file.length() - 4) : file;
        int cut = name.lastIndexOf('_');
        if (cut <= 0) {
            return null;
        }
        String iotName = name.substring(0, cut);
        String version = name.substring(cut + 1);
        int size = 4096;
        synchronized (sState) {
            for (JsonElement e : sState.arr("otaVersions")) {
                JsonObject o = e.getAsJsonObject();
                if ((iotName.equals(CloudState.str(o, "iotName")) || iotName.equals(CloudState.str(o, "deviceType")))
                        && version.equals(CloudState.str(o, "version")) && o.has("size")) {
                    size = o.get("size").getAsInt();
                }
            }
        }
        byte[] head = ("MZFW " + iotName + " " + version + "\n").getBytes(StandardCharsets.US_ASCII);
        byte[] image = new byte[Math.max(size, head.length)];
        for (int i = 0; i < image.length; i++) {
            image[i] = (byte) (i * 31 + 7);
        }
        System.arraycopy(head, 0, image, 0, head.length);
        return image;
    }

    final Map<String, Function<Req, Object>> homeRoutes = new HashMap<>();
    final Map<String, Function<Req, Object>> iotRoutes = new HashMap<>();
    final Map<String, Function<Req, Object>> irCodeRoutes = new HashMap<>();
    /** Smart-home routes that need a known accessToken form field. */
    final java.util.Set<String> homeTokenRoutes = new java.util.HashSet<>();

    private CloudServer(CloudState state) {
        HomeApi.register(this, state);
        IotApi.register(this, state);
        IrCodeApi.register(this);
    }

    /** Starts the stand-in on 127.0.0.1:port (0 picks a free port) with fresh seed state. */
    public static synchronized String start(int port) throws IOException {
        stop();
        sState = CloudState.load();
        CloudServer routes = new CloudServer(sState);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/home/img/", CloudServer::serveImage);
        server.createContext("/home/", ex -> routes.serve(ex, "/home", true));
        server.createContext("/iot/", ex -> routes.serve(ex, "/iot", false));
        server.createContext("/ircode/", ex -> routes.serve(ex, "/ircode", true));
        server.createContext("/firmware/", CloudServer::serveFirmware);
        server.createContext("/pages/", CloudServer::page);
        server.start();
        sServer = server;
        return url();
    }

    public static void stop() {
        // Stopped outside the lock: a request still being served may ask for url().
        HttpServer server;
        synchronized (CloudServer.class) {
            sLinks.clear();
            server = sServer;
            sServer = null;
        }
        if (server != null) {
            server.stop(0);
        }
    }

    /** Base URL, e.g. http://127.0.0.1:8080; the two APIs are at url()+"/home" and url()+"/iot". */
    public static String url() {
        HttpServer server = sServer;
        return server == null ? null : "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public static String homeUrl() {
        return url() + "/home";
    }

    public static String iotUrl() {
        return url() + "/iot";
    }

    public static String irCodeUrl() {
        return url() + "/ircode";
    }

    /** The live state (for tests that want to look behind the API). */
    public static CloudState state() {
        return sState;
    }

    private static void serveFirmware(HttpExchange ex) throws IOException {
        byte[] image = firmware(ex.getRequestURI().getPath().substring("/firmware/".length()));
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(image == null ? 404 : 200, image == null ? -1 : image.length);
        try (OutputStream out = ex.getResponseBody()) {
            if (image != null) {
                out.write(image);
            }
        }
    }

    private void serve(HttpExchange ex, String prefix, boolean home) throws IOException {
        String path = ex.getRequestURI().getPath().substring(prefix.length());
        int status = 200;
        Object answer;
        try {
            Function<Req, Object> route = ("/ircode".equals(prefix) ? irCodeRoutes : home ? homeRoutes : iotRoutes).get(path);
            if (route == null) {
                throw new HttpError(404, "no such endpoint: " + path);
            }
            Req req = new Req();
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (home) {
                parseForm(body, req.form);
                if (homeTokenRoutes.contains(path)) {
                    req.account = sState.accountByToken(req.formField("accessToken"));
                }
            } else {
                req.json = body.trim().isEmpty() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
                req.account = sState.accountByToken(ex.getRequestHeaders().getFirst("i-access-token"));
            }
            synchronized (sState) {
                answer = route.apply(req);
            }
        } catch (HttpError e) {
            status = e.status;
            answer = home ? HomeApi.fail(e.status, e.getMessage()) : IotApi.fail(String.valueOf(e.status), e.getMessage());
        } catch (RuntimeException e) {
            status = 400;
            answer = home ? HomeApi.fail(400, String.valueOf(e)) : IotApi.fail("400", String.valueOf(e));
        }
        byte[] bytes = GSON.toJson(answer).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The web page a notice links to (its link a path under /pages/): the notice's message. */
    private static void page(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        JsonObject notice;
        synchronized (sState) {
            notice = CloudState.find(sState.arr("notifications"), "link", path);
        }
        String text = notice == null ? "no such page" : CloudState.str(notice, "message");
        byte[] bytes = ("<html><head><title>" + text + "</title></head><body><p>" + text + "</p></body></html>")
                .getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        ex.sendResponseHeaders(notice == null ? 404 : 200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * The product pictures the catalogue names (iconUrl, pairUrl, bannerUrl) on the smart-home host,
     * which the app reaches through its setting too: one plain placeholder, /cloud/product.png.
     */
    private static void serveImage(HttpExchange ex) throws IOException {
        byte[] png;
        try (java.io.InputStream in = CloudServer.class.getResourceAsStream("/cloud/product.png")) {
            png = in.readAllBytes();
        }
        ex.getResponseHeaders().set("Content-Type", "image/png");
        ex.sendResponseHeaders(200, png.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(png);
        }
    }

    private static void parseForm(String body, Map<String, String> form) {
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    /** Starts on the port given as the first argument (default 8080) and prints the two URLs. */
    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("smarthome.homeUrl=" + homeUrl());
        System.out.println("smarthome.iotUrl=" + iotUrl());
        System.out.println("smarthome.irCodeUrl=" + irCodeUrl());
    }
}
