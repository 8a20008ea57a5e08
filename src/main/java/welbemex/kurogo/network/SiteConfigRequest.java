/*
 * Fetches the site configuration, with location parameters when available, and applies it: the
 * theme is built, stored, saved and announced, and, when navigation is enabled, the navigation
 * group links and home navigation flag are stored. parseNavigationGroups turns a JSON object of
 * groups into links keyed by group name and is static, needing no request instance.
 */
package welbemex.kurogo.network;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import welbemex.kurogo.application.AppSettings;
import welbemex.kurogo.config.KurogoSite;
import welbemex.kurogo.config.LocationProvider;
import welbemex.kurogo.config.SiteTheme;
import welbemex.kurogo.page.model.Link;

public class SiteConfigRequest extends ApiRequest {
    public static final String TAG = SiteConfigRequest.class.getSimpleName();

    public SiteConfigRequest() {
        super("kurogo", "siteconfig");
        if (LocationProvider.getInstance().getLocationParams() != null) {
            // Replaces the default query map entirely, so getUrl later adds its _kgourl_type entry
            // to the map returned here.
            this.queryParams = LocationProvider.getInstance().getLocationParams();
        }
    }

    @Override
    public final boolean handleResponse(JsonNode json) {
        if (json == null) {
            return false;
        }

        JsonNode node = json.get("theme");
        if (node != null && !node.isNull()) {
            SiteTheme siteTheme = new SiteTheme();
            siteTheme.applyStyles(node);

            KurogoSite.setSiteTheme(siteTheme);
            KurogoSite.saveSiteTheme(node);
            // Listeners are notified only after the theme is set and saved, so anything they read
            // from KurogoSite is already the new theme.
            siteTheme.notifyListeners();
        }

        if (AppSettings.isNavigationEnabled()) {
            node = json.get("navigationGroupLinks");
            if (node != null && !node.isNull()) {
                KurogoSite.setNavigationGroupLinks(parseNavigationGroups(node));
                KurogoSite.saveNavigationGroupLinks(node);
            }

            node = json.get("siteHomeHasNavigationBar");
            if (node != null && !node.isNull()) {
                KurogoSite.setSiteHomeHasNavigation(node.asText());
            }
        }

        return true;
    }

    public static Map<String, Link> parseNavigationGroups(JsonNode json) {
        HashMap<String, Link> links = new HashMap<>();

        Iterator<Map.Entry<String, JsonNode>> iterator = json.fields();
        while (iterator.hasNext()) {
            Map.Entry<String, JsonNode> groupEntry = iterator.next();

            // Entries whose value is missing or JSON null are skipped, so they get no link; an
            // empty object yields an empty map.
            if (groupEntry.getKey() == null || groupEntry.getValue() == null
                    || groupEntry.getValue().isNull()) {
                continue;
            }

            Link link = Link.fromJson(groupEntry.getValue());
            link.id = groupEntry.getKey(); 
            links.put(link.id, link);
        }

        return links;
    }
}
