/*
 * Stand-in replacement of the app's API server (XML over HTTP), for the tests and the README start.
 * It listens on 127.0.0.1 only, keeps its state in memory and serves content from stubs/api-server/data.
 * Start: ApiServer.start(port) (0 = a free port) and getBaseUrl(); or main(String[]).
 */
package com.garsavex.stubs.apiserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.*;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.Pattern;
import java.util.zip.*;

import javax.xml.parsers.DocumentBuilderFactory;

/** The server: transport, routing, the XML envelope, gzip and the session cookie. */
public final class ApiServer {

    static final String SESSION_COOKIE = "GSESSION";
    private static final Pattern LANGUAGE = Pattern.compile("[a-z]{2}([_-][a-zA-Z]{2})?");

    interface Handler {
        void handle(Call call) throws Exception;
    }

    /** An API failure: answered with status FAIL and the code (HTTP 200, as the client reads the envelope). */
    static final class ApiError extends RuntimeException {
        final int code;

        ApiError(int code, String userMessage) {
            super(userMessage);
            this.code = code;
        }
    }

    private final HttpServer http;
    private final ExecutorService executor;
    private final Map<String, Handler> routes = new HashMap<>();
    private final List<String> requests = new ArrayList<>();
    final Element content;
    final File dataDir;
    final Accounts accounts;
    final Catalog catalog;
    final Store store;
    final Trips trips;

    private ApiServer(int port, File dataDir) throws Exception {
        this.dataDir = dataDir;
        content = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File(dataDir, "content.xml")).getDocumentElement();
        accounts = new Accounts(this);
        catalog = new Catalog(this);
        store = new Store(this);
        trips = new Trips(this);
        accounts.register(routes);
        catalog.register(routes);
        store.register(routes);
        trips.register(routes);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        executor = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "api-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/", this::serve);
        http.start();
    }

    /** Starts the server on 127.0.0.1 with the data in stubs/api-server/data (or -Dapiserver.data). */
    public static ApiServer start(int port) throws IOException {
        return start(port, defaultDataDir());
    }

    public static ApiServer start(int port, File dataDir) throws IOException {
        try {
            return new ApiServer(port, dataDir);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("Cannot start the API server: " + e, e);
        }
    }

    static File defaultDataDir() {
        String property = System.getProperty("apiserver.data");
        if (property != null) return new File(property);
        File dir = new File("stubs/api-server/data");
        return dir.isDirectory() ? dir : new File("data");
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    /** The value for the app's API server URL override (UserSharedPreferences.setApiRequestServerUrlOverride). */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort() + "/api";
    }

    /** Publishes the next version of the guide (a version element of content.xml); later downloads get it. */
    public void publishGuideVersion(int guideId) {
        catalog.publishVersion(guideId);
    }

    /** Generates the map (a map element of content.xml) anew; the map list offers it as newer from then on. */
    public void regenerateMap(int mapId) {
        catalog.regenerateMap(mapId);
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /** The e-mails the server "sent" (sign-up, reset, e-mail change), oldest first. */
    public List<Accounts.Mail> getOutbox() {
        synchronized (this) {
            return new ArrayList<>(accounts.outbox);
        }
    }

    /** The code of the last e-mail sent to this address, or null. */
    public String lastCodeFor(String email) {
        synchronized (this) {
            for (int i = accounts.outbox.size() - 1; i >= 0; i--) {
                Accounts.Mail mail = accounts.outbox.get(i);
                if (mail.to.equalsIgnoreCase(email)) return mail.code;
            }
            return null;
        }
    }

    /** The requests served, oldest first: each as its path and parameters ("/api/en/m {k=v, ...}"). */
    public List<String> getRequests() {
        synchronized (this) {
            return new ArrayList<>(requests);
        }
    }

    /** The consents (type id: granted) that store_consent left for each device (ua_hash) without an account. */
    public Map<String, Map<Integer, Boolean>> getDeviceConsents() {
        synchronized (this) {
            Map<String, Map<Integer, Boolean>> copy = new HashMap<>();
            for (Map.Entry<String, Map<Integer, Boolean>> e : accounts.deviceConsents.entrySet()) copy.put(e.getKey(), new TreeMap<>(e.getValue()));
            return copy;
        }
    }

    /** The device_key the last register_device sent for each device (ua_hash). */
    public Map<String, String> getPushRegistrations() {
        synchronized (this) {
            Map<String, String> copy = new HashMap<>();
            for (Map.Entry<String, Map<String, String>> e : store.pushRegistrations.entrySet()) copy.put(e.getKey(), e.getValue().get("device_key"));
            return copy;
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File data = args.length > 1 ? new File(args[1]) : defaultDataDir();
        ApiServer server = start(port, data);
        System.out.println("API server listening at " + server.getBaseUrl() + " (data: " + data.getAbsolutePath() + ")");
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- transport and routing

    private void serve(HttpExchange exchange) throws IOException {
        Call call = new Call(this, exchange);
        try {
            synchronized (this) {
                requests.add(exchange.getRequestURI().getRawPath() + " " + call.params);
                Handler handler = route(call);
                if (handler == null) {
                    call.status = 404;
                    throw new ApiError(404, "Unknown method: " + exchange.getRequestURI().getPath());
                }
                handler.handle(call);
            }
        } catch (ApiError e) {
            // A client that asked for a binary body (a database) reads only the HTTP status.
            String asked = call.param("content-type");
            if (asked != null && !asked.contains("xml") && call.status < 400) {
                call.status = e.code == 1404 ? 404 : e.code >= 1500 ? 503 : 400;
            }
            call.fail(e.code, e.getMessage());
        } catch (Exception e) {
            call.status = 500;
            call.fail(500, "Server error: " + e);
        }
        call.send();
    }

    private Handler route(Call call) {
        List<String> segments = new ArrayList<>();
        for (String s : call.exchange.getRequestURI().getRawPath().split("/")) {
            if (!s.isEmpty()) segments.add(decode(s));
        }
        if (!segments.isEmpty() && segments.get(0).equals("api")) segments.remove(0);
        if (!segments.isEmpty() && LANGUAGE.matcher(segments.get(0)).matches() && !routes.containsKey(segments.get(0))) {
            call.language = segments.remove(0).substring(0, 2);
        }
        // The method name may be written "/a_b_c" or "/a/b_c": the longest run of segments that names a method wins.
        for (int k = segments.size(); k > 0; k--) {
            String key = String.join("_", segments.subList(0, k));
            Handler handler = routes.get(key);
            if (handler != null) {
                call.object = new ArrayList<>(segments.subList(k, segments.size()));
                return handler;
            }
        }
        return null;
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    // ---------------------------------------------------------------- one request and its answer

    static final class Call {
        final ApiServer server;
        final HttpExchange exchange;
        final Map<String, String> params = new LinkedHashMap<>();
        byte[] body = new byte[0];
        String language;
        List<String> object = new ArrayList<>();
        int status = 200;
        private String contentType;
        private byte[] out;
        private long lastModified;
        private final List<String> cookies = new ArrayList<>();

        Call(ApiServer server, HttpExchange exchange) throws IOException {
            this.server = server;
            this.exchange = exchange;
            parseForm(exchange.getRequestURI().getRawQuery());
            body = readAll(exchange.getRequestBody());
            String type = header("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) parseForm(new String(body, StandardCharsets.UTF_8));
        }

        private void parseForm(String form) {
            if (form == null || form.isEmpty()) return;
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                String key = decode(eq < 0 ? pair : pair.substring(0, eq));
                if (!key.isEmpty()) params.put(key, eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }

        /** The content of the multipart/form-data part with this name, or null. */
        byte[] part(String name) {
            String type = header("Content-Type");
            int at = type == null ? -1 : type.indexOf("boundary=");
            if (at < 0) return null;
            String boundary = "--" + type.substring(at + 9).split(";")[0].replace("\"", "").trim();
            String text = new String(body, StandardCharsets.ISO_8859_1); // one char per byte: indexes match
            for (int start = text.indexOf(boundary); start >= 0; ) {
                int next = text.indexOf("\r\n" + boundary, start + boundary.length());
                int headEnd = text.indexOf("\r\n\r\n", start);
                if (next < 0) return null;
                if (headEnd > 0 && headEnd < next && text.substring(start, headEnd).contains("name=\"" + name + "\"")) {
                    return Arrays.copyOfRange(body, headEnd + 4, next);
                }
                start = next + 2;
            }
            return null;
        }

        String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        String param(String name) {
            return params.get(name);
        }

        String param(String name, String fallback) {
            String value = params.get(name);
            return value == null || value.isEmpty() ? fallback : value;
        }

        String required(String name) {
            String value = params.get(name);
            if (value == null || value.trim().isEmpty()) throw new ApiError(1012, "Missing parameter: " + name);
            return value.trim();
        }

        long longParam(String name, long fallback) {
            try {
                return Long.parseLong(params.get(name).trim());
            } catch (Exception e) {
                return fallback;
            }
        }

        String lang() {
            return language != null ? language : param("language", "en");
        }

        String objectId() {
            return object.isEmpty() ? null : String.join("/", object);
        }

        int objectInt(int index) {
            try {
                return Integer.parseInt(object.get(index).replaceAll("\\..*$", ""));
            } catch (Exception e) {
                throw new ApiError(1012, "Missing or bad object id");
            }
        }

        /** The device: every API call carries ua_hash. */
        String device() {
            return param("ua_hash", param("idfa", "unknown"));
        }

        /** Absolute URL of this server as the client reached it, for URLs handed back in answers. */
        String base() {
            String host = header("Host");
            return "http://" + (host != null ? host : "127.0.0.1:" + server.getPort()) + "/api";
        }

        String cookie(String name) {
            List<String> values = exchange.getRequestHeaders().get("Cookie");
            if (values != null) {
                for (String value : values) {
                    for (String part : value.split(";")) {
                        String[] kv = part.trim().split("=", 2);
                        if (kv.length == 2 && kv[0].equals(name)) return kv[1].replace("\"", "");
                    }
                }
            }
            return null;
        }

        void setCookie(String name, String value) {
            cookies.add(name + "=" + value + "; Path=/" + (value.isEmpty() ? "; Max-Age=0" : ""));
        }

        Date ifModifiedSince() {
            String value = header("If-Modified-Since");
            if (value == null) return null;
            try {
                return httpDate().parse(value);
            } catch (Exception e) {
                return null;
            }
        }

        /** Answers OK: the root carries the attributes (name, value pairs; null values left out), then the children. */
        void ok(String children, Object... attributes) {
            envelope("OK", 0, null, children, attributes);
        }

        void fail(int code, String userMessage) {
            envelope("FAIL", code, userMessage, null);
        }

        /** Answers FAIL with data the client still reads (e.g. the device list of a 1009). */
        void fail(int code, String userMessage, String children, Object... attributes) {
            envelope("FAIL", code, userMessage, children, attributes);
        }

        private void envelope(String statusText, int code, String message, String children, Object... attributes) {
            Object[] all = new Object[attributes.length + 10];
            Object[] head = {"status", statusText, "err_code", code, "message", message, "user_message", message,
                    "err_string", message == null ? null : "E" + code};
            System.arraycopy(head, 0, all, 0, head.length);
            System.arraycopy(attributes, 0, all, head.length, attributes.length);
            xml("<response" + attrs(all) + (children == null || children.isEmpty() ? "/>" : ">" + children + "</response>"));
        }

        private void xml(String document) {
            contentType = "text/xml; charset=UTF-8";
            out = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + document).getBytes(StandardCharsets.UTF_8);
        }

        void binary(String type, byte[] bytes, long lastModifiedMillis) {
            Date since = ifModifiedSince();
            lastModified = lastModifiedMillis;
            if (since != null && lastModifiedMillis / 1000 <= since.getTime() / 1000) {
                status = 304;
                out = null;
                return;
            }
            contentType = type;
            out = bytes;
        }

        private void send() throws IOException {
            try {
                if (lastModified > 0) exchange.getResponseHeaders().set("Last-Modified", httpDate().format(new Date(lastModified)));
                for (String cookie : cookies) exchange.getResponseHeaders().add("Set-Cookie", cookie);
                if (out == null) {
                    exchange.sendResponseHeaders(status, -1);
                    return;
                }
                byte[] bytes = out;
                String accept = header("Accept-Encoding");
                if (contentType.startsWith("text/xml") && accept != null && accept.contains("gzip")) {
                    ByteArrayOutputStream zipped = new ByteArrayOutputStream();
                    try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
                        gzip.write(bytes);
                    }
                    bytes = zipped.toByteArray();
                    exchange.getResponseHeaders().set("Content-Encoding", "gzip");
                }
                exchange.getResponseHeaders().set("Content-Type", contentType);
                exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
                try (OutputStream os = exchange.getResponseBody()) {
                    os.write(bytes);
                }
            } finally {
                exchange.close();
            }
        }
    }

    // ---------------------------------------------------------------- small helpers shared by the parts

    static SimpleDateFormat httpDate() {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
        return bytes.toByteArray();
    }

    static long seconds() {
        return System.currentTimeMillis() / 1000;
    }

    /** XML attributes from name, value pairs; pairs with a null value are left out. */
    static String attrs(Object... pairs) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            if (pairs[i + 1] != null) sb.append(' ').append(pairs[i]).append("=\"").append(escape(String.valueOf(pairs[i + 1]))).append('"');
        }
        return sb.toString();
    }

    static String el(String name, Object... pairs) {
        return "<" + name + attrs(pairs) + "/>";
    }

    static String wrap(String name, String children, Object... pairs) {
        return "<" + name + attrs(pairs) + ">" + children + "</" + name + ">";
    }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("\n", "&#10;");
    }

    /** Child elements of the data with this tag name (direct children only). */
    static List<Element> children(Element parent, String tag) {
        List<Element> list = new ArrayList<>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            if (node instanceof Element && ((Element) node).getTagName().equals(tag)) list.add((Element) node);
        }
        return list;
    }

    /** An attribute of the data, or null when absent. */
    static String at(Element e, String name) {
        return e.hasAttribute(name) ? e.getAttribute(name) : null;
    }

    /** A translated attribute: name_lang, else name_en, else name. */
    static String tr(Element e, String name, String lang) {
        String value = at(e, name + "_" + lang);
        if (value == null) value = at(e, name + "_en");
        return value != null ? value : at(e, name);
    }

    static List<String> csv(String value) {
        List<String> list = new ArrayList<>();
        if (value != null) {
            for (String s : value.split(",")) {
                if (!s.trim().isEmpty()) list.add(s.trim());
            }
        }
        return list;
    }

    // ---------------------------------------------------------------- placeholder images

    interface Pixels {
        int rgb(int x, int y);
    }

    /** A plain RGB PNG drawn by the given function. */
    static byte[] png(int width, int height, Pixels pixels) {
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream(height * (width * 3 + 1));
            for (int y = 0; y < height; y++) {
                raw.write(0);
                for (int x = 0; x < width; x++) {
                    int rgb = pixels.rgb(x, y);
                    raw.write(rgb >> 16 & 0xff);
                    raw.write(rgb >> 8 & 0xff);
                    raw.write(rgb & 0xff);
                }
            }
            Deflater deflater = new Deflater();
            deflater.setInput(raw.toByteArray());
            deflater.finish();
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            byte[] buffer = new byte[65536];
            while (!deflater.finished()) zipped.write(buffer, 0, deflater.deflate(buffer));
            deflater.end();
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            ByteArrayOutputStream header = new ByteArrayOutputStream();
            writeInt(header, width);
            writeInt(header, height);
            header.write(new byte[]{8, 2, 0, 0, 0});
            chunk(png, "IHDR", header.toByteArray());
            chunk(png, "IDAT", zipped.toByteArray());
            chunk(png, "IEND", new byte[0]);
            return png.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A solid placeholder whose colour follows the key, with a darker frame. */
    static byte[] placeholder(String key, int width, int height) {
        final int rgb = 0x404040 | (key.hashCode() & 0x7f7f7f) | 0x202020;
        final int frame = (rgb >> 1) & 0x7f7f7f;
        final int w = Math.max(1, width), h = Math.max(1, height);
        return png(w, h, (x, y) -> x < 2 || y < 2 || x >= w - 2 || y >= h - 2 ? frame : rgb);
    }

    private static void chunk(ByteArrayOutputStream png, String type, byte[] data) throws IOException {
        writeInt(png, data.length);
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        png.write(typeBytes);
        png.write(data);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        writeInt(png, (int) crc.getValue());
    }

    private static void writeInt(ByteArrayOutputStream out, int value) {
        out.write(value >>> 24);
        out.write(value >>> 16 & 0xff);
        out.write(value >>> 8 & 0xff);
        out.write(value & 0xff);
    }
}
