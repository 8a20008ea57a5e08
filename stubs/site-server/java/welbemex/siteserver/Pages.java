// Stands in for the site server's pages: HTML from data/pages with the X-Kurogo-Page-* headers and
// an ETag, sign-in and sign-out, HTTP Basic and Digest pages, search, the message center and files.
package welbemex.siteserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.Headers;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Pages {

    private static final Pattern DIGEST_PARAM = Pattern.compile("(\\w+)=(?:\"([^\"]*)\"|([^,\\s]*))");

    private Pages() {
    }

    static void handle(Req r, String rest) throws IOException {
        rest = rest.isEmpty() ? "home" : rest;
        JsonNode meta = r.srv.readJson("pages.json").get(rest);
        String login = meta == null ? "" : meta.path("login").asText("");
        String auth = meta == null ? "" : meta.path("auth").asText("");
        String realm = r.site.path("title").asText() + " staff";
        if (rest.equals("login")) {
            login(r);
        } else if (rest.equals("search")) {
            search(r);
        } else if (rest.equals("messages") || rest.equals("kurogo_message_center")) {
            messageCenter(r);
        } else if (rest.startsWith("files/")) {
            file(r, rest.substring(6));
        } else if (meta == null) {
            page(r, 404, meta("Not found", "home", "notfound"), shell("Not found", "<p>No page " + Req.escape(rest) + ".</p>"));
        } else if (!login.isEmpty() && r.user == null) {
            // a page that needs sign-in: to the login page, "internal" ones inside the app
            String query = r.ex.getRequestURI().getRawQuery();
            r.redirect(SiteServer.withQuery(r.siteUrl + "/login", SiteServer.params("_kgologin_action", "login",
                    "_kgologin_authority", r.site.path("authority").asText(),
                    "_kgologin_from_url", r.siteUrl + "/" + rest + (query == null ? "" : "?" + query),
                    "_kgologin_native_browser_context", login.equals("internal") ? "internal" : null)));
        } else if (!auth.isEmpty() && (auth.equals("basic") ? basicUser(r) : digestUser(r, realm)) == null) {
            String nonce = SiteServer.token();
            if (auth.equals("digest")) {
                r.srv.nonces.add(nonce);
            }
            r.ex.getResponseHeaders().set("WWW-Authenticate", auth.equals("basic") ? "Basic realm=\"" + realm + "\""
                    : "Digest realm=\"" + realm + "\", qop=\"auth\", algorithm=MD5, nonce=\"" + nonce
                    + "\", opaque=\"" + SiteServer.hash(realm) + "\"");
            r.send(401, "text/html; charset=utf-8", shell("Authorization required", "<p>Sign in to " + Req.escape(realm) + ".</p>"));
        } else {
            page(r, meta.path("status").asInt(200), meta, r.srv.readText("pages/" + meta.path("file").asText()));
        }
    }

    static ObjectNode meta(String title, String module, String command) {
        return SiteServer.JSON.createObjectNode().put("title", title).put("module", module).put("command", command);
    }

    static String shell(String title, String body) {
        return "<!DOCTYPE html>\n<!-- Stands in for the site server. -->\n<html><head><meta charset=\"utf-8\"><title>"
                + Req.escape(title) + "</title></head>\n<body><h1>" + Req.escape(title) + "</h1>\n" + body + "\n</body></html>\n";
    }

    /** A site page: placeholders filled, the page headers, an ETag (304 on If-None-Match); per-user pages no-store. */
    static void page(Req r, int status, JsonNode meta, String html) throws IOException {
        Headers h = r.ex.getResponseHeaders();
        r.kurogoHeaders();
        h.set("X-Kurogo-Page-Title", SiteServer.enc(r.fill(meta.path("title").asText(), false)).replace("+", "%20"));
        h.set("X-Kurogo-Page-Module", meta.path("module").asText());
        h.set("X-Kurogo-Page-Command", meta.path("command").asText());
        if (meta.has("navigationGroup")) {
            h.set("X-Kurogo-Page-NavigationGroup", meta.path("navigationGroup").asText());
        }
        if (meta.path("pullToRefresh").asBoolean()) {
            h.set("X-Kurogo-Page-PullToRefresh", "1");
        }
        if (meta.path("refreshOnReturn").asBoolean()) {
            h.set("X-Kurogo-Page-RefreshOnReturn", "1");
        }
        if (meta.has("autoRefreshStale")) {
            h.set("X-Kurogo-Page-AutoRefreshStale", meta.path("autoRefreshStale").asText());
        }
        if (meta.has("login") || meta.has("auth")) {
            // the signed-in user's page: not to be stored
            h.set("Cache-Control", "no-store");
        }
        for (Map.Entry<String, String> e : r.hashes().entrySet()) {
            String k = e.getKey();
            if (!k.equals("deployHash")) {
                h.set("X-Kurogo-Page-" + Character.toUpperCase(k.charAt(0)) + k.substring(1), e.getValue());
            }
        }
        r.sendTagged(status, "text/html; charset=utf-8", r.fill(html, true).getBytes(StandardCharsets.UTF_8));
    }

    /** Every path of a retired site answers 410. */
    static void gone(Req r) throws IOException {
        page(r, 410, meta("Gone", "home", "gone"), r.srv.readText("pages/gone.html"));
    }

    /** Pages of "another server": any path under /outside, without Kurogo headers or ETag. */
    static void outside(Req r) throws IOException {
        r.send(200, "text/html; charset=utf-8", r.srv.readText("pages/outside.html")
                .replace("{server}", r.server).replace("{path}", Req.escape(r.path)));
    }

    /**
     * <site>/login, GET or POST. _kgologin_action login (the form; username and password checked
     * against users.json), logout or cancel. The result goes back to _kgologin_native_return_url
     * with the _kgologin_* parameters, or straight to the success or failure page without one.
     */
    static void login(Req r) throws IOException {
        String action = SiteServer.firstNonEmpty(r.param("_kgologin_action"), "login");
        String authority = SiteServer.firstNonEmpty(r.param("_kgologin_authority"), r.site.path("authority").asText());
        String home = r.siteUrl + "/home";
        String referer = r.param("_kgologin_referer_url");
        String name = r.param("username");
        if (action.equals("logout")) {
            r.session(null);
            finish(r, "logout", true, authority, home, home, null);
        } else if (action.equals("cancel")) {
            finish(r, "cancel", false, authority, home, SiteServer.firstNonEmpty(referer, home), null);
        } else if (name == null && r.user == null) {
            loginForm(r);
        } else {
            JsonNode entry = r.srv.readJson("users.json").path(SiteServer.firstNonEmpty(name, ""));
            if (name == null) {
                name = r.user; // already signed in
            } else if (entry.path("password").asText().equals(r.q.get("password")) && entry.has("password")) {
                r.session(name);
            } else {
                name = null;
            }
            String success = SiteServer.firstNonEmpty(r.param("_kgologin_from_url"), referer, home);
            String failure = r.siteUrl + "/loginfailed";
            String code = SiteServer.token();
            r.srv.loginCodes.put(code, new SiteServer.Login(name, authority, success, failure));
            finish(r, "login", name != null, authority, success, failure, r.siteUrl + "/kurogo/loginreturn.json?code=" + code);
        }
    }

    private static void finish(Req r, String action, boolean ok, String authority, String success, String failure,
            String returnApi) throws IOException {
        String ret = r.param("_kgologin_native_return_url");
        r.redirect(ret == null ? (ok ? success : failure) : SiteServer.withQuery(ret, SiteServer.params(
                "_kgologin_action", action, "_kgologin_status", ok ? "1" : "0", "_kgologin_authority", authority,
                "_kgologin_success_url", success, "_kgologin_failure_url", failure, "_kgologin_return_api", returnApi,
                "_kgologin_from_url", r.param("_kgologin_from_url"), "_kgologin_referer_url", r.param("_kgologin_referer_url"))));
    }

    private static void loginForm(Req r) throws IOException {
        StringBuilder hidden = new StringBuilder();
        Map<String, String> cancel = new HashMap<>();
        for (Map.Entry<String, String> e : r.q.entrySet()) {
            if (e.getKey().startsWith("_kgologin_") && !e.getKey().equals("_kgologin_action")) {
                hidden.append("<input type=\"hidden\" name=\"").append(Req.escape(e.getKey())).append("\" value=\"")
                        .append(Req.escape(e.getValue())).append("\">\n");
                cancel.put(e.getKey(), e.getValue());
            }
        }
        cancel.put("_kgologin_action", "cancel");
        page(r, 200, meta("Sign in", "login", "index"), shell("Sign in to {siteTitle}",
                "<form id=\"login\" method=\"post\" action=\"{site}/login\">\n"
                + "<input type=\"hidden\" name=\"_kgologin_action\" value=\"login\">\n" + hidden
                + "<p><label>User name <input name=\"username\"></label></p>\n"
                + "<p><label>Password <input type=\"password\" name=\"password\"></label></p>\n"
                + "<p><button type=\"submit\">Sign in</button></p>\n</form>\n<p><a id=\"cancel\" href=\""
                + Req.escape(SiteServer.withQuery(r.siteUrl + "/login", cancel)) + "\">Cancel</a></p>"));
    }

    private static String basicUser(Req r) {
        String h = r.header("Authorization");
        try {
            String pair = new String(Base64.getDecoder().decode(h.substring(6).trim()), StandardCharsets.UTF_8);
            String name = pair.substring(0, pair.indexOf(':'));
            JsonNode entry = r.srv.readJson("users.json").get(name);
            return h.regionMatches(true, 0, "Basic ", 0, 6) && entry != null
                    && entry.path("password").asText().equals(pair.substring(pair.indexOf(':') + 1)) ? shown(r, name) : null;
        } catch (RuntimeException e) {
            return null; // no or malformed credentials
        }
    }

    /** RFC 2617 Digest, MD5, with qop=auth (or none), against a nonce this server issued. */
    private static String digestUser(Req r, String realm) {
        String h = r.header("Authorization");
        if (h == null || !h.regionMatches(true, 0, "Digest ", 0, 7)) {
            return null;
        }
        Map<String, String> p = new HashMap<>();
        for (Matcher m = DIGEST_PARAM.matcher(h.substring(7)); m.find(); ) {
            p.put(m.group(1).toLowerCase(Locale.ROOT), m.group(2) != null ? m.group(2) : m.group(3));
        }
        String name = p.get("username");
        String uri = p.getOrDefault("uri", "");
        JsonNode entry = name == null ? null : r.srv.readJson("users.json").get(name);
        if (entry == null || !realm.equals(p.get("realm")) || !r.srv.nonces.contains(p.get("nonce"))
                || !uri.split("\\?")[0].equals(r.ex.getRequestURI().getRawPath())) {
            return null;
        }
        String ha1 = SiteServer.digest("MD5", name + ":" + realm + ":" + entry.path("password").asText());
        String ha2 = SiteServer.digest("MD5", r.ex.getRequestMethod() + ":" + uri);
        String qop = p.get("qop");
        String expected = SiteServer.digest("MD5", ha1 + ":" + p.get("nonce") + ":"
                + (qop == null ? "" : p.get("nc") + ":" + p.get("cnonce") + ":" + qop + ":") + ha2);
        return expected.equals(p.get("response")) ? shown(r, name) : null;
    }

    /** The HTTP-authenticated user, shown as {user} and {userName} on the page. */
    private static String shown(Req r, String name) {
        r.vars().put("user", name);
        r.vars().put("userName", r.srv.readJson("users.json").path(name).path("name").asText(name));
        return name;
    }

    /** <site>/search?q= (GET or POST): the pages open to anyone whose title or text contains q. */
    static void search(Req r) throws IOException {
        String q = SiteServer.firstNonEmpty(r.param("q"), "");
        String needle = q.toLowerCase(Locale.ROOT);
        StringBuilder list = new StringBuilder();
        int found = 0;
        for (Iterator<Map.Entry<String, JsonNode>> it = r.srv.readJson("pages.json").fields(); it.hasNext() && !q.isEmpty(); ) {
            Map.Entry<String, JsonNode> e = it.next();
            JsonNode m = e.getValue();
            String title = r.fill(m.path("title").asText(), false);
            String text = title + " " + r.fill(r.srv.readText("pages/" + m.path("file").asText()), false)
                    .replaceAll("(?s)<!--.*?-->|<script.*?</script>|<[^>]*>", " ");
            if (!m.has("login") && !m.has("auth") && !m.has("status") && text.toLowerCase(Locale.ROOT).contains(needle)) {
                found++;
                list.append("<li><a href=\"{site}/").append(e.getKey()).append("\">").append(Req.escape(title)).append("</a></li>\n");
            }
        }
        page(r, 200, meta("Search", "search", "index"), shell("Search", "<form action=\"{site}/search\"><input name=\"q\" value=\""
                + Req.escape(q) + "\"></form>\n<p id=\"count\">" + found + " result" + (found == 1 ? "" : "s")
                + " for &quot;" + Req.escape(q) + "&quot;</p>\n<ul>\n" + list + "</ul>"));
    }

    /** The messaging module's message center; viewing it marks the device's messages read. */
    static void messageCenter(Req r) throws IOException {
        SiteServer.Device d = r.registeredDevice();
        StringBuilder list = new StringBuilder();
        for (JsonNode m : r.srv.readJson("messages.json")) {
            boolean unread = d != null && d.read.add(m.path("id").asText());
            list.append("<li").append(unread ? " class=\"unread\"" : "").append("><a href=\"").append(m.path("url").asText())
                    .append("\">").append(Req.escape(m.path("title").asText())).append("</a> ")
                    .append(Req.escape(m.path("body").asText())).append(unread ? " (new)" : "").append("</li>\n");
        }
        page(r, 200, meta("Messages", r.srv.messagingModule(), "index"), shell("Messages",
                d == null ? "<p>This device is not registered for messages.</p>" : "<ul>\n" + list + "</ul>"));
    }

    /** <site>/files/<name> from data/files; _kgourl_download makes it an attachment. */
    static void file(Req r, String name) throws IOException {
        byte[] body = name.contains("/") || name.startsWith(".") ? null : r.srv.readBytes("files/" + name);
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        if (body == null) {
            r.send(404, "text/plain; charset=utf-8", "No file " + name + "\n");
            return;
        }
        r.ex.getResponseHeaders().set("Content-Disposition",
                (r.q.containsKey("_kgourl_download") ? "attachment" : "inline") + "; filename=\"" + name + "\"");
        r.sendTagged(200, ext.equals("pdf") ? "application/pdf" : ext.equals("ics") ? "text/calendar; charset=utf-8"
                : ext.equals("png") ? "image/png" : "application/octet-stream", body);
    }
}
