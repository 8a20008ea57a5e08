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

/**
 * Fetches the site config. The theme is always applied and saved; navigation data only when
 * navigation is enabled.
 */
public class SiteConfigRequest extends ApiRequest {
    public static final String TAG = SiteConfigRequest.class.getSimpleName();

    public SiteConfigRequest() {
        super("kurogo", "siteconfig");
        // Replaces the parameter map when location data exists, so the request sends the location
        // parameters.
        if (LocationProvider.getInstance().getLocationParams() != null) {
            this.queryParams = LocationProvider.getInstance().getLocationParams();
        }
    }

    @Override
    public final boolean handleResponse(JsonNode json) {
        if (json == null) {
            return false;
        }

        JsonNode themeNode = json.get("theme");
        if (themeNode != null && !themeNode.isNull()) {
            SiteTheme siteTheme = new SiteTheme();
            siteTheme.applyStyles(themeNode);

            KurogoSite.setSiteTheme(siteTheme);
            KurogoSite.saveSiteTheme(themeNode);
            // Listeners are notified only after the theme is set and saved, so they read the new
            // theme.
            siteTheme.notifyListeners();
        }

        if (AppSettings.isNavigationEnabled()) {
            themeNode = json.get("navigationGroupLinks");
            if (themeNode != null && !themeNode.isNull()) {
                KurogoSite.setNavigationGroupLinks(parseNavigationGroups(themeNode));
                KurogoSite.saveNavigationGroupLinks(themeNode);
            }

            themeNode = json.get("siteHomeHasNavigationBar");
            if (themeNode != null && !themeNode.isNull()) {
                KurogoSite.setSiteHomeHasNavigation(themeNode.asText());
            }
        }

        return true;
    }

    /**
     * Turns each non-null field of the JSON object into a Link whose id is the field name; a
     * repeated name keeps the last link.
     */
    public static Map<String, Link> parseNavigationGroups(JsonNode json) {
        HashMap<String, Link> links = new HashMap<>();

        Iterator<Map.Entry<String, JsonNode>> iterator = json.fields();
        while (iterator.hasNext()) {
            Map.Entry<String, JsonNode> groupEntry = iterator.next();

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
