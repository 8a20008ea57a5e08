// Stands in for the site server (a Kurogo-style server the app is a shell around); not part of the
// app. It serves the sites in stubs/site-server/data on the loopback address, computing every
// answer from those files and the request.
package welbemex.siteserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class SiteServer {

    static final ObjectMapper JSON = new ObjectMapper();
    private static final SecureRandom RANDOM = new SecureRandom();

    final File data;
    private final HttpServer http;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final List<String> requestLog = Collections.synchronizedList(new ArrayList<String>());

    /** Session cookie value to user name. */
    final Map<String, String> sessions = new ConcurrentHashMap<>();
    /** One-time return-API codes issued by the login page. */
    final Map<String, Login> loginCodes = new ConcurrentHashMap<>();
    /** Login token (the return API's "hash") to user name. */
    final Map<String, String> loginTokens = new ConcurrentHashMap<>();
    /** Registered push devices by device id. */
    final Map<String, Device> devices = new ConcurrentHashMap<>();
    /** Digest nonces handed out in challenges. */
    final Set<String> nonces = ConcurrentHashMap.newKeySet();

    static final class Login {
        final String user; // null for a failed sign-in
        final String authority;
        final String successUrl;
        final String failureUrl;

        Login(String user, String authority, String successUrl, String failureUrl) {
            this.user = user;
            this.authority = authority;
            this.successUrl = successUrl;
            this.failureUrl = failureUrl;
        }
    }

    static final class Device {
        final String id = "dev-" + token().substring(0, 8);
        final String passKey = token();
        volatile String token;
        volatile String appId;
        volatile String header; // the X-Kurogo-Device value the device sends
        final Set<String> read = ConcurrentHashMap.newKeySet();
    }

    private SiteServer(File data, int port) throws IOException {
        this.data = data;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.setExecutor(executor);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts the server on the loopback address; port 0 picks a free port. */
    public static SiteServer start(int port) {
        File data = new File(System.getProperty("siteserver.data", "stubs/site-server/data"));
        if (!new File(data, "sites.json").isFile()) {
            throw new IllegalStateException("site server data not found in " + data.getAbsolutePath());
        }
        try {
            return new SiteServer(data, port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    /** The site URL for a site id ("main") or path ("app"), e.g. http://localhost:8089/app. */
    public String baseUrl(String site) {
        JsonNode s = sites().path(site);
        return "http://localhost:" + getPort() + "/" + (s.isMissingNode() ? site : s.path("path").asText());
    }

    /** Each request received so far, as "METHOD /path?query". */
    public List<String> requests() {
        synchronized (requestLog) {
            return new ArrayList<>(requestLog);
        }
    }

    /** Ends every sign-in session (login tokens stay valid). */
    public void endSessions() {
        sessions.clear();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) {
        SiteServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("Site server stand-in listening on " + server.baseUrl("main"));
    }

    /** /<site path>/<module>/<endpoint>.json is the API, other /<site path>/... are pages. */
    private void handle(HttpExchange ex) {
        try {
            requestLog.add(ex.getRequestMethod() + " " + ex.getRequestURI());
            Req r = new Req(this, ex);
            String[] parts = r.path.split("/", 2);
            String rest = parts.length > 1 ? parts[1] : "";
            String siteId = null;
            for (Iterator<Map.Entry<String, JsonNode>> it = sites().fields(); it.hasNext(); ) {
                Map.Entry<String, JsonNode> e = it.next();
                if (parts[0].equals(e.getValue().path("path").asText())) {
                    siteId = e.getKey();
                }
            }
            if (parts[0].equals("outside")) {
                Pages.outside(r);
            } else if (parts[0].isEmpty()) {
                r.redirect(r.server + "/" + sites().elements().next().path("path").asText() + "/home");
            } else if (siteId == null) {
                r.send(404, "text/plain; charset=utf-8", "No site at /" + parts[0] + "\n");
            } else {
                r.setSite(siteId);
                int slash = rest.indexOf('/');
                if (r.site.path("retired").asBoolean()) {
                    Pages.gone(r);
                } else if (rest.endsWith(".json") && slash > 0) {
                    Api.handle(r, rest.substring(0, slash), rest.substring(slash + 1, rest.length() - 5));
                } else {
                    Pages.handle(r, rest.endsWith("/") ? rest.substring(0, rest.length() - 1) : rest);
                }
            }
        } catch (IOException e) {
            // the client went away, or the server is stopping
        } catch (RuntimeException e) {
            e.printStackTrace();
            try {
                ex.sendResponseHeaders(500, -1);
            } catch (IOException ignored) {
                // headers already sent
            }
        } finally {
            ex.close();
        }
    }

    JsonNode sites() {
        return readJson("sites.json").path("sites");
    }

    /** The messaging module id: the module whose parent is kurogo_messaging. */
    String messagingModule() {
        for (JsonNode m : readJson("sites.json").path("modules")) {
            if ("kurogo_messaging".equals(m.path("parentId").asText())) {
                return m.path("id").asText();
            }
        }
        return null;
    }

    // ---- data files, read on every request so a test may change them ----

    JsonNode readJson(String name) {
        try {
            return JSON.readTree(new File(data, name));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    byte[] readBytes(String name) {
        File f = new File(data, name);
        try {
            return f.isFile() ? Files.readAllBytes(f.toPath()) : null;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    String readText(String name) {
        byte[] b = readBytes(name);
        return b == null ? null : new String(b, StandardCharsets.UTF_8);
    }

    // ---- helpers ----

    /** 16 hex digits of the SHA-1 of the parts. */
    static String hash(String... parts) {
        StringBuilder sb = new StringBuilder();
        for (String p : parts) {
            sb.append(p).append('\0');
        }
        return digest("SHA-1", sb.toString()).substring(0, 16);
    }

    static String digest(String algorithm, String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte x : MessageDigest.getInstance(algorithm).digest(s.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", x));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String token() {
        byte[] b = new byte[12];
        RANDOM.nextBytes(b);
        return String.format("%024x", new BigInteger(1, b));
    }

    static String enc(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    static String dec(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    /** Parses a query or form body; the first value of a key wins. */
    static void parseQuery(String raw, Map<String, String> into) {
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (!pair.isEmpty()) {
                into.putIfAbsent(dec(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : dec(pair.substring(eq + 1)));
            }
        }
    }

    /** Adds the non-null parameters to a URL, before any '#' fragment (as in intent:// URLs). */
    static String withQuery(String url, Map<String, String> params) {
        StringBuilder q = new StringBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            if (e.getValue() != null) {
                q.append(q.length() == 0 ? "" : "&").append(enc(e.getKey())).append('=').append(enc(e.getValue()));
            }
        }
        int at = url.indexOf('#') < 0 ? url.length() : url.indexOf('#');
        return url.substring(0, at) + (url.substring(0, at).contains("?") ? "&" : "?") + q + url.substring(at);
    }

    static Map<String, String> params(String... kv) {
        Map<String, String> m = new LinkedHashMap<>();
        for (int i = 0; i + 1 < kv.length; i += 2) {
            m.put(kv[i], kv[i + 1]);
        }
        return m;
    }

    static String firstNonEmpty(String... values) {
        for (String v : values) {
            if (v != null && !v.isEmpty()) {
                return v;
            }
        }
        return null;
    }
}
