// Stands in for the site server's JSON API: <site>/<module>/<endpoint>.json, answered in the
// envelope the app's ResponseParser reads, from the data files and the request.
package welbemex.siteserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

final class Api {

    private Api() {
    }

    static void handle(Req r, String module, String endpoint) throws IOException {
        JsonNode closed = r.site.get("closed");
        ObjectNode res = SiteServer.JSON.createObjectNode();
        if (closed != null) {
            r.sendApi(200, null, closed);
        } else if (module.equals(r.srv.messagingModule()) && endpoint.matches("register|unregister")) {
            register(r, endpoint.equals("register"));
        } else if (!module.equals("kurogo")) {
            unknown(r, module, endpoint);
        } else if (endpoint.equals("hello")) {
            hello(r);
        } else if (endpoint.equals("sites")) {
            ObjectNode list = res.putObject("sites");
            for (Iterator<Map.Entry<String, JsonNode>> it = r.srv.sites().fields(); it.hasNext(); ) {
                Map.Entry<String, JsonNode> e = it.next();
                JsonNode s = e.getValue();
                if (s.path("listed").asBoolean(true)) {
                    String root = r.server + "/" + s.path("path").asText();
                    list.putObject(e.getKey()).put("id", e.getKey()).put("title", s.path("title").asText())
                            .put("rootURL", root).put("homeURL", root + "/home")
                            .put("latitude", s.path("latitude").asDouble()).put("longitude", s.path("longitude").asDouble());
                }
            }
            r.sendApi(200, res, null);
        } else if (endpoint.equals("siteconfig")) {
            r.sendApi(200, r.perSite("siteconfig.json"), null);
        } else if (endpoint.equals("menus")) {
            for (String m : new String[] {"navigation", "user"}) {
                if (r.param("menu") == null || m.equals(r.param("menu"))) {
                    res.set(m, r.menu(m));
                }
            }
            r.sendApi(200, res, null);
        } else if (endpoint.equals("navigation")) {
            // the legacy navigation API: group links, home flag and both menus in one answer
            JsonNode config = r.perSite("siteconfig.json");
            res.set("navigationGroupLinks", config.path("navigationGroupLinks"));
            res.put("siteHomeHasNavigationBar", config.path("siteHomeHasNavigationBar").asText());
            for (String m : new String[] {"navigation", "user"}) {
                res.withArray("menus").add(((ObjectNode) r.menu(m)).put("id", m));
            }
            r.sendApi(200, res, null);
        } else if (endpoint.equals("locatesite")) {
            locateSite(r, res);
        } else if (endpoint.equals("outbound_link")) {
            // the outbound link report: echoes what was reported
            for (String k : new String[] {"module", "command", "url", "text", "area"}) {
                res.put(k, r.q.getOrDefault(k, ""));
            }
            r.sendApi(200, r.param("url") == null ? null : res,
                    r.param("url") == null ? Req.error(3, "Missing parameter", "url is required") : null);
        } else if (endpoint.equals("loginreturn") || endpoint.equals("logintoken")) {
            login(r, endpoint.equals("loginreturn"));
        } else {
            unknown(r, module, endpoint);
        }
    }

    private static void unknown(Req r, String module, String endpoint) throws IOException {
        r.sendApi(404, null, Req.error(2, "Unknown API", "No API " + module + "/" + endpoint + " on " + r.siteId));
    }

    /** Both coordinates given as numbers ("@" means unknown), or null. */
    static double[] location(Req r) {
        try {
            return new double[] {Double.parseDouble(r.q.get("_kgourl_lat")), Double.parseDouble(r.q.get("_kgourl_lon"))};
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static void hello(Req r) throws IOException {
        if (r.site.path("requiresLocation").asBoolean() && location(r) == null) {
            r.sendApi(200, null, Req.error(9, "Location required", r.site.path("title").asText() + " needs your location."));
            return;
        }
        JsonNode sites = r.srv.readJson("sites.json");
        ObjectNode res = SiteServer.JSON.createObjectNode();
        res.put("version", sites.path("version").asText()).put("title", r.site.path("title").asText())
                .put("appURL", r.server).put("rootURL", r.siteUrl).put("homeURL", r.siteUrl + "/home")
                .put("authority", r.site.path("authority").asText()).put("authfailedURL", r.siteUrl + "/loginfailed");
        res.set("modules", sites.path("modules"));
        res.set("capabilities", r.site.path("capabilities"));
        r.sendApi(200, res, null);
    }

    /** The listed site nearest to _kgourl_lat/_kgourl_lon; a prompt to switch when it is another. */
    private static void locateSite(Req r, ObjectNode res) throws IOException {
        double[] at = location(r);
        String nearest = "";
        double best = Double.MAX_VALUE;
        for (Iterator<Map.Entry<String, JsonNode>> it = r.srv.sites().fields(); at != null && it.hasNext(); ) {
            Map.Entry<String, JsonNode> e = it.next();
            JsonNode s = e.getValue();
            double d = distanceKm(at[0], at[1], s.path("latitude").asDouble(), s.path("longitude").asDouble());
            if (s.path("listed").asBoolean(true) && s.has("latitude") && d < best) {
                best = d;
                nearest = e.getKey();
            }
        }
        ObjectNode prompt = res.putObject("prompt");
        res.put("summary", nearest);
        if (!nearest.isEmpty() && !nearest.equals(r.siteId)) {
            JsonNode s = r.srv.sites().path(nearest);
            String title = s.path("title").asText();
            prompt.put("title", "Switch to " + title + "?")
                    .put("message", String.format("You are %.1f km from %s.", best, title))
                    .put("confirmButtonTitle", "Switch")
                    .put("confirmButtonWebURL", r.server + "/" + s.path("path").asText()
                            + "?_kgourl_siteswitch=" + nearest + "&_kgourl_type=site")
                    .put("cancelButtonTitle", "Stay")
                    .put("cancelButtonURL", r.siteUrl + "/kurogo/hello.json");
        }
        r.sendApi(200, res, null);
    }

    static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double p1 = Math.toRadians(lat1);
        double p2 = Math.toRadians(lat2);
        double a = Math.pow(Math.sin((p2 - p1) / 2), 2)
                + Math.cos(p1) * Math.cos(p2) * Math.pow(Math.sin(Math.toRadians(lon2 - lon1) / 2), 2);
        return 6371 * 2 * Math.asin(Math.sqrt(a));
    }

    /**
     * kurogo/loginreturn.json?code= (the _kgologin_return_api of one sign-in, usable once) and
     * kurogo/logintoken.json?token= (the "hash": signs the same user in again whenever called).
     * Both start a session for the app's client and answer what LoginResult reads.
     */
    private static void login(Req r, boolean once) throws IOException {
        SiteServer.Login login = once && r.param("code") != null ? r.srv.loginCodes.remove(r.param("code")) : null;
        String token = once ? null : r.param("token");
        String name = once ? (login == null ? null : login.user) : token == null ? null : r.srv.loginTokens.get(token);
        ObjectNode res = SiteServer.JSON.createObjectNode();
        res.put("authority", login != null ? login.authority : r.site.path("authority").asText());
        res.put("success", name != null);
        res.put("action", "login");
        if (name == null) {
            res.put("returnURL", login != null ? login.failureUrl : r.siteUrl + "/loginfailed");
        } else {
            r.session(name);
            res.put("returnURL", SiteServer.firstNonEmpty(r.param("_kgologin_from_url"),
                    login != null ? login.successUrl : r.param("_kgologin_referer_url"), r.siteUrl + "/home"));
            if (token == null) {
                token = SiteServer.token();
                r.srv.loginTokens.put(token, name);
            }
            res.put("hash", r.siteUrl + "/kurogo/logintoken.json?token=" + token);
        }
        r.sendApi(200, res, null);
    }

    /** Push (un)registration: a device_id with its pass_key is kept, otherwise register issues new ones. */
    private static void register(Req r, boolean register) throws IOException {
        SiteServer.Device d = r.param("device_id") == null ? null : r.srv.devices.get(r.param("device_id"));
        d = d != null && d.passKey.equals(r.q.get("pass_key")) ? d : null;
        if (!register) {
            if (d != null) {
                r.srv.devices.remove(d.id);
            }
            r.sendApi(200, d == null ? null : SiteServer.JSON.createObjectNode(),
                    d == null ? Req.error(4, "Unknown device", "device_id and pass_key do not match a registered device") : null);
        } else if (r.param("platform") == null || r.param("device_token") == null) {
            r.sendApi(200, null, Req.error(3, "Missing parameter", "platform and device_token are required"));
        } else {
            if (d == null) {
                d = new SiteServer.Device();
                r.srv.devices.put(d.id, d);
            }
            d.token = r.param("device_token");
            d.appId = r.param("app_id");
            d.header = r.device;
            ObjectNode res = SiteServer.JSON.createObjectNode();
            r.sendApi(200, res.put("device_id", d.id).put("pass_key", d.passKey), null);
        }
    }
}
