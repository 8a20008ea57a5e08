/*
 * Reads navigation settings from a root JSON object and passes them to KurogoSite. The
 * navigationGroupLinks object becomes a map of links by key, and the home-page navigation-bar flag
 * is handed on as text. Entries of the menus array whose id is user or navigation are parsed as
 * HomePage objects and installed as the site's user and navigation menus.
 */
package welbemex.kurogo.page.model;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import welbemex.kurogo.config.KurogoSite;

public class NavigationParser {

    public static final String TAG = "b";

    public static boolean loadNavigation(JsonNode rootNode) {
        if (rootNode != null) {
            JsonFactory f = new JsonFactory();
            ObjectMapper mapper = new ObjectMapper(f);
            f.setCodec(mapper);
            JsonNode navigationGroupLinks = rootNode.get("navigationGroupLinks");
            if (navigationGroupLinks != null && !navigationGroupLinks.isNull()) {
                // The parsed map is installed first and then the same raw node is saved, so the
                // in-memory and stored copies come from one source.
                KurogoSite.setNavigationGroupLinks(NavigationParser.parseLinks(navigationGroupLinks));
                KurogoSite.saveNavigationGroupLinks(navigationGroupLinks);
            }
            JsonNode siteHomeHasNavigationJson = rootNode.get("siteHomeHasNavigationBar");
            if (siteHomeHasNavigationJson != null && !siteHomeHasNavigationJson.isNull()) {
                KurogoSite.setSiteHomeHasNavigation(siteHomeHasNavigationJson.asText());
            }
            JsonNode menusJson = rootNode.get("menus");
            if (menusJson != null && !menusJson.isNull()) {
                for (Iterator<JsonNode> i = menusJson.elements(); i.hasNext();) {
                    JsonNode menuJson = i.next();
                    // Entries without an id key are skipped, and so are ids other than user and
                    // navigation. If two entries share an id, the setter is called again with the
                    // later one.
                    if (menuJson != null && !menuJson.isNull() && menuJson.has("id")) {
                        String menuId = menuJson.get("id").asText();
                        if (menuId.equals("user")) {
                            //解析用户菜单
                            HomePage userMenu = HomePage.fromJson(menuJson);
                            userMenu.menuId = "user";
                            KurogoSite.setUserMenu(userMenu);

                        } else if (menuId.equals("navigation")) {
                            HomePage navigationMenu = HomePage.fromJson(menuJson);
                            navigationMenu.menuId = "navigation";
                            KurogoSite.setNavigationMenu(navigationMenu);
                        }
                    }
                }
            }
            return true;
        }
        return false;
    }

    public static Map<String, Link> parseLinks(JsonNode linksJson) {
        Map<String, Link> links = new HashMap<>();
        // fields() walks an object's key/value pairs and yields nothing for an array or scalar
        // node. Keys with JSON-null values are skipped, so {"a":{...},"b":null} gives a map
        // holding only "a".
        for (Iterator<Map.Entry<String, JsonNode>> i = linksJson.fields(); i.hasNext();) {
            Map.Entry<String, JsonNode> entry = i.next();
            if (entry.getKey() == null || entry.getValue() == null || entry.getValue().isNull()) {
                continue;
            }
            Link link = Link.fromJson(entry.getValue());
            link.id = entry.getKey();
            links.put(link.id, link);
        }
        return links;
    }

}
