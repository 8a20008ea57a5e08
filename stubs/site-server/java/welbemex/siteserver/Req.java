// Stands in for the site server: one request with its site, signed-in user and device, the values
// derived from the data for it (menus, site config, the six hashes), and the ways to answer it.
package welbemex.siteserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Req {

    final SiteServer srv;
    final HttpExchange ex;
    final String path;
    final String server;
    final Map<String, String> q = new LinkedHashMap<>();
    /** The X-Kurogo-Device value: the request's, or a new one. */
    final String device;

    String siteId;
    JsonNode site;
    String siteUrl;
    String user;
    private Map<String, String> vars;
    private Map<String, String> hashes;

    Req(SiteServer srv, HttpExchange ex) throws IOException {
        this.srv = srv;
        this.ex = ex;
        path = SiteServer.dec(ex.getRequestURI().getRawPath().substring(1));
        String host = header("Host");
        server = "http://" + (host != null && !host.isEmpty() ? host : "localhost:" + srv.getPort());
        SiteServer.parseQuery(ex.getRequestURI().getRawQuery(), q);
        String type = header("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            InputStream in = ex.getRequestBody();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                body.write(buf, 0, n);
            }
            SiteServer.parseQuery(new String(body.toByteArray(), StandardCharsets.UTF_8), q);
        }
        String d = header("X-Kurogo-Device");
        device = d != null && !d.isEmpty() ? d : "device-" + SiteServer.token();
        String sid = cookie("kgosession");
        user = sid == null ? null : srv.sessions.get(sid);
    }

    void setSite(String id) {
        siteId = id;
        site = srv.sites().path(id);
        siteUrl = server + "/" + site.path("path").asText();
    }

    String header(String name) {
        return ex.getRequestHeaders().getFirst(name);
    }

    /** A parameter of the query or form; null when absent or empty. */
    String param(String name) {
        return SiteServer.firstNonEmpty(q.get(name));
    }

    String cookie(String name) {
        List<String> lines = ex.getRequestHeaders().get("Cookie");
        for (String c : lines == null ? "".split(";") : String.join(";", lines).split(";")) {
            int eq = c.indexOf('=');
            if (eq > 0 && c.substring(0, eq).trim().equals(name)) {
                return c.substring(eq + 1).trim();
            }
        }
        return null;
    }

    /** Starts a sign-in session, with its cookie on this answer; null signs out. */
    void session(String name) {
        String sid = cookie("kgosession");
        if (sid != null) {
            srv.sessions.remove(sid);
        }
        sid = name == null ? "" : SiteServer.token();
        if (name != null) {
            srv.sessions.put(sid, name);
        }
        user = name;
        vars = null;
        hashes = null;
        ex.getResponseHeaders().add("Set-Cookie", "kgosession=" + sid + "; Path=/" + (name == null ? "; Max-Age=0" : "; HttpOnly"));
    }

    /** The registered push device that sends this request's X-Kurogo-Device value. */
    SiteServer.Device registeredDevice() {
        for (SiteServer.Device d : srv.devices.values()) {
            if (device.equals(d.header)) {
                return d;
            }
        }
        return null;
    }

    /** Placeholder values: {site} {server} {siteId} {siteTitle} {user} {userName} {unread}. */
    Map<String, String> vars() {
        if (vars == null) {
            SiteServer.Device d = registeredDevice();
            int unread = 0;
            for (JsonNode m : srv.readJson("messages.json")) {
                unread += d != null && !d.read.contains(m.path("id").asText()) ? 1 : 0;
            }
            vars = new LinkedHashMap<>();
            vars.put("site", siteUrl);
            vars.put("server", server);
            vars.put("siteId", siteId);
            vars.put("siteTitle", site.path("title").asText());
            vars.put("user", user == null ? "" : user);
            vars.put("userName", user == null ? "Guest" : srv.readJson("users.json").path(user).path("name").asText(user));
            vars.put("unread", String.valueOf(unread));
        }
        return vars;
    }

    /** Replaces {name} placeholders; for HTML the values are escaped and the hashes are added. */
    String fill(String text, boolean html) {
        Map<String, String> all = new LinkedHashMap<>(vars());
        if (html) {
            all.putAll(hashes());
        }
        for (Map.Entry<String, String> e : all.entrySet()) {
            text = text.replace("{" + e.getKey() + "}", html ? escape(e.getValue()) : e.getValue());
        }
        return text;
    }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** Fills placeholders in every string and drops entries whose "when" (signedIn, signedOut) does not match. */
    JsonNode expand(JsonNode n) {
        if (n.isTextual()) {
            return TextNode.valueOf(fill(n.asText(), false));
        }
        if (n.isArray()) {
            ArrayNode a = SiteServer.JSON.createArrayNode();
            for (JsonNode c : n) {
                if (matches(c)) {
                    a.add(expand(c));
                }
            }
            return a;
        }
        if (n.isObject()) {
            ObjectNode o = SiteServer.JSON.createObjectNode();
            for (Iterator<Map.Entry<String, JsonNode>> it = n.fields(); it.hasNext(); ) {
                Map.Entry<String, JsonNode> e = it.next();
                if (!e.getKey().equals("when") && matches(e.getValue())) {
                    o.set(e.getKey(), expand(e.getValue()));
                }
            }
            return o;
        }
        return n;
    }

    private boolean matches(JsonNode n) {
        String when = n.path("when").asText("");
        return when.isEmpty() || when.equals(user == null ? "signedOut" : "signedIn");
    }

    /** The "default" entry of a data file with this site's entry merged over it, expanded. */
    JsonNode perSite(String file) {
        JsonNode doc = srv.readJson(file);
        ObjectNode merged = doc.path("default").deepCopy();
        merge(merged, doc.path(siteId));
        return expand(merged);
    }

    private static void merge(ObjectNode into, JsonNode over) {
        for (Iterator<Map.Entry<String, JsonNode>> it = over.fields(); it.hasNext(); ) {
            Map.Entry<String, JsonNode> e = it.next();
            JsonNode old = into.get(e.getKey());
            if (old != null && old.isObject() && e.getValue().isObject()) {
                merge((ObjectNode) old, e.getValue());
            } else {
                into.set(e.getKey(), e.getValue().deepCopy());
            }
        }
    }

    JsonNode menu(String which) {
        return perSite("menus.json").path(which);
    }

    /** The envelope's six values, hashes of what this request's answers are made of. */
    Map<String, String> hashes() {
        if (hashes == null) {
            hashes = new LinkedHashMap<>();
            String deploy = SiteServer.hash(siteId, srv.readText("sites.json"), srv.readText("siteconfig.json"),
                    srv.readText("menus.json"), srv.readText("pages.json"));
            hashes.put("stateHash", SiteServer.hash(deploy, user));
            hashes.put("deployHash", deploy);
            hashes.put("navigationMenuAPIHash", SiteServer.hash(menu("navigation").toString()));
            hashes.put("userMenuAPIHash", SiteServer.hash(menu("user").toString()));
            hashes.put("siteConfigAPIHash", SiteServer.hash(perSite("siteconfig.json").toString()));
            hashes.put("unreadMessageCount", vars().get("unread"));
        }
        return hashes;
    }

    // ---- answers ----

    void send(int status, String type, String body) throws IOException {
        send(status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    void send(int status, String type, byte[] body) throws IOException {
        if (type != null) {
            ex.getResponseHeaders().set("Content-Type", type);
        }
        boolean empty = body == null || body.length == 0 || status == 304 || "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(status, empty ? -1 : body.length);
        if (!empty) {
            ex.getResponseBody().write(body);
        }
    }

    void redirect(String location) throws IOException {
        ex.getResponseHeaders().set("Location", location);
        ex.getResponseHeaders().set("Cache-Control", "no-store");
        send(302, null, (byte[]) null);
    }

    void kurogoHeaders() {
        ex.getResponseHeaders().set("X-Kurogo-Device", device);
        ex.getResponseHeaders().set("X-Kurogo-Version", srv.readJson("sites.json").path("version").asText());
    }

    /** The API envelope: response and/or error, the five hashes and the unread count. */
    void sendApi(int status, JsonNode response, JsonNode error) throws IOException {
        ObjectNode env = SiteServer.JSON.createObjectNode();
        if (response != null) {
            env.set("response", response);
        }
        if (error != null) {
            env.set("error", error);
        }
        for (Map.Entry<String, String> e : hashes().entrySet()) {
            env.put(e.getKey(), e.getValue());
        }
        env.put("unreadMessageCount", Integer.parseInt(hashes().get("unreadMessageCount")));
        kurogoHeaders();
        ex.getResponseHeaders().set("Cache-Control", "no-store");
        send(status, "application/json; charset=utf-8", SiteServer.JSON.writeValueAsBytes(env));
    }

    static ObjectNode error(int code, String title, String message) {
        ObjectNode e = SiteServer.JSON.createObjectNode();
        e.put("code", code);
        e.put("title", title);
        e.put("message", message);
        return e;
    }

    /** Sends the body with an ETag, or 304 when If-None-Match matches it. */
    void sendTagged(int status, String type, byte[] body) throws IOException {
        String etag = "\"" + SiteServer.hash(type, new String(body, StandardCharsets.ISO_8859_1)) + "\"";
        ex.getResponseHeaders().set("ETag", etag);
        String match = header("If-None-Match");
        send(status == 200 && (etag.equals(match) || ("W/" + etag).equals(match)) ? 304 : status, type, body);
    }
}
