package welbemex.kurogo.config;

import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.application.AppSettings;
import welbemex.kurogo.application.KurogoApplication;
import welbemex.kurogo.error.KurogoError;
import welbemex.kurogo.network.CacheUtils;
import welbemex.kurogo.network.HelloRequest;
import welbemex.kurogo.network.HelloTask;
import welbemex.kurogo.network.MenuRequest;
import welbemex.kurogo.network.NotificationRegistrationRequest;
import welbemex.kurogo.network.SiteConfigRequest;
import welbemex.kurogo.network.SiteLocateRequest;
import welbemex.kurogo.network.SitesRequest;
import welbemex.kurogo.page.model.Link;
import welbemex.kurogo.page.model.MenuPage;
import welbemex.kurogo.page.model.NavigationParser;
import welbemex.kurogo.page.model.PageSpec;
import welbemex.kurogo.url.KgoUrl;
import welbemex.kurogo.util.StringUtils;
import welbemex.kurogo.util.UrlUtils;

import org.json.JSONObject;

/**
 * Holds the active site's state in static fields, so every instance shares one site. Values
 * persist per site in the preferences picked by siteId, and most cached values are saved as a
 * one-field JSON object whose key is the hash they belong to.
 */
public final class KurogoSite {
    public static final String TAG = "a";

    private static volatile String siteId;
    private static volatile String baseUrl;
    private static volatile String homeUrl;

    private static volatile String fallbackUrl;

    private static volatile String authority;

    // Page ID of the current messaging module
    private static volatile String messagingModuleId;

    // Map of navigation group links (links between sites)
    private static volatile Map<String, Link> navigationGroupLinks;

    private static final ArrayList<SiteListener> siteListeners = new ArrayList<>();
    private static final ArrayList<MenuListener> menuListeners = new ArrayList<>();

    private static volatile String title = "";
    private static volatile String authFailedUrl = "";

    // SiteHasHomeNavigation
    private static volatile String siteHomeHasNavigation = null;
    // Current Deploy Hash
    private static volatile String deployHash = null;
    // Server State Hash
    private static volatile String stateHash = null;

    // Dynamic Navigation API -- current hash associated with the Navigation Menu
    private static volatile String navigationMenuHash = null;

    // Dynamic Navigation API -- current hash associated with the User Menu
    private static volatile String userMenuHash = null;

    // Dynamic Navigation API -- current hash associated with the Site Config
    private static volatile String siteConfigHash = null;

    volatile private static String unreadMessageCount = null;

    // Dynamic Navigation API managed Navigation Menu page spec
    private static volatile PageSpec navigationMenu = null;

    // Dynamic Navigation API managed User Menu page spec
    private static volatile PageSpec userMenu = null;

    // Dynamic Navigation API managed Site Config theme
    private static volatile SiteTheme siteTheme = null;

    /**
     * Only a vehicle for switching sites: all the state it sets is static. A null URL returns with
     * nothing changed.
     */
    public KurogoSite(String baseURL) throws MalformedURLException {
        if (baseURL == null) {
            return;
        }

        // This must run before readPreference, because it sets siteId and readPreference uses
        // siteId to choose the preference store. Otherwise the old site's "SiteInfo" would be
        // read.
        KurogoSite.setBaseUrl(baseURL);

        // Site Name and default site info is stored in SharedPreferences
        String siteInfoString = KurogoSite.readPreference("SiteInfo");

        if (siteInfoString != null) {
            try {
                JSONObject jsonObject = new JSONObject(siteInfoString);

                // getString throws if "title" is missing. The catch below then keeps the earlier
                // title and homeUrl.
                title = jsonObject.getString("title");

                if(jsonObject.has("homeURL")) {
                    homeUrl = jsonObject.getString("homeURL");
                } else {
                    Log.w(TAG, "no home url in saved JSON");
                    // If the saved info has no "homeURL", the app's default site URL becomes the
                    // home URL.
                    homeUrl = KurogoApplication.getDefaultSiteUrl();
                }
            } catch (Exception e) {
                Log.w(TAG, "Error parsing saved site: " + e.toString());
            }
        }
    }

    /**
     * Returns true when the two URLs match after their queries are stripped, or when siteHome has
     * exactly one path segment equal to the first path segment of homeUrl. For example, a homeUrl
     * with path /app/home matches a siteHome with path /app. An empty value on either side never
     * matches.
     */
    public static boolean isCurrentSite(String siteHome) {
        if (TextUtils.isEmpty(homeUrl) || TextUtils.isEmpty(siteHome)) {
            return false;
        }

        // compare the urls without their query
        String homeBase = UrlUtils.stripQuery(homeUrl);
        String siteHomeBase = UrlUtils.stripQuery(siteHome);
        if (siteHomeBase.equals(homeBase)) {
            return true;
        }

        // we consider the same app path to be the same app
        List<String> homePaths = Uri.parse(homeUrl).getPathSegments();
        List<String> siteHomePaths = Uri.parse(siteHome).getPathSegments();
        // A siteHome with two or more segments only counts through the exact base comparison
        // above.
        return (siteHomePaths.size() == 1) && !homePaths.isEmpty() &&
                (siteHomePaths.get(0).equals(homePaths.get(0)));
    }

    public static void addSiteListener(SiteListener listener) {
        siteListeners.add(listener);
    }

    /**
     * Listeners are called in the order they were added. An empty list does nothing.
     */
    public static void notifySiteListeners(KurogoError error) {
        if (!siteListeners.isEmpty()) {

            for (SiteListener listener : siteListeners) {
                listener.onSiteEvent(error);
            }
        }
    }

    public static void removeSiteListener(SiteListener listener) {
        siteListeners.remove(listener);
    }

    // ID of current site, used for multiple shared preferences specific to a site.
    public static String getSiteId() {
        return KurogoSite.siteId;
    }

    /**
     * Builds the preference key for a site: host and port with ':' turned into '-', then '_' and
     * the path with the trailing '/' trimmed and each '/' turned into '-'. For example,
     * host:8080/a/b/ becomes "host-8080_-a-b". With no path the result is only "host-8080".
     */
    private static String siteIdFromUrl(String serverUrl) {
        Uri url = Uri.parse(serverUrl);
        StringBuilder sb = new StringBuilder();

        // host and port, with ':' replaced by '-'
        sb.append(UrlUtils.hostWithPort(url).replace(':', '-'));

        // append the path, with '/' replaced by '-'
        String path = url.getPath();
        // getPath can be null or empty for a bare host. The '_' part is then left out, so the ID
        // is just the host.
        if ((path != null) && !TextUtils.isEmpty(path)) {
            sb.append("_").append(StringUtils.trimEnd(path, "/").replace("/", "-"));
        }

        return sb.toString();
    }

    /**
     * Returns false if the new base URL is rejected or anything else throws. Returns true after
     * the site info is saved.
     */
    public static boolean switchSite(KgoUrl siteUrl) {
        String newAppServerUrl;

        if (siteUrl.getExternalUrl() != null) {
            // url is known
            newAppServerUrl = StringUtils.trimEnd(UrlUtils.stripQuery(siteUrl.getExternalUrl()), "/");
        } else {
            // must use default url
            newAppServerUrl = KurogoApplication.getDefaultSiteUrl();
        }

        try {
            // The constructor switches the static state. If the URL is unchanged, setBaseUrl
            // returns early and the caches are kept.
            new KurogoSite(newAppServerUrl);
            KurogoSite.saveSiteInfo();

            return true;

        } catch (Exception e) {
            Log.e(TAG, "Exception switching apps: " + e.toString());
            return false;
        }
    }

    /**
     * Switches to another site only when the link carries a "_kgourl_siteswitch" ID. Links on the
     * current server, or below it, are left alone and reported as success.
     */
    public static boolean updateRootServer(KgoUrl siteUrl) {
        String newAppServerUrl = StringUtils.trimEnd(UrlUtils.stripQuery(siteUrl.getExternalUrl()), "/");

        if (    // If the API info page base URL is the same as the API root server, skip
                baseUrl.equals(newAppServerUrl) || newAppServerUrl.startsWith(baseUrl + "/")) {
            Log.w(TAG, "Root server URL matches current site. Skipping update");
            return true;
        }

        try {
            // Without this parameter no switch happens, but suppressPrompt below is still updated.
            String newId = siteUrl.getParam("_kgourl_siteswitch");

            if (newId != null) {
                // search known site list for url
                if (AppSettings.getSitePreferences(siteIdFromUrl(newAppServerUrl)) == null) {
                    // need to fetch the list
                    SitesRequest sites = new SitesRequest();
                    // The site list is fetched only when this ID has no preferences yet. The
                    // lookup below then uses whatever sites info AppSettings holds.
                    sites.fetch();
                }

                boolean updated = false;

                JSONObject sitesJson = AppSettings.getSitesInfo();
                if (sitesJson != null) {
                    JSONObject knownSites = sitesJson.getJSONObject("sites");
                    if (knownSites != null) {
                        ObjectMapper objectMapper = new ObjectMapper();
                        JsonNode apiResponse = objectMapper.readTree(knownSites.toString());

                        if (apiResponse != null && !apiResponse.isNull() && apiResponse.has(newId)) {
                            JsonNode sitesObject = apiResponse.get(newId);

                            if ((sitesObject != null) && !sitesObject.isNull()) {
                                if(sitesObject.has("rootURL")) {
                                    String rootUrl = sitesObject.get("rootURL").asText();
                                    if (rootUrl != null) {
                                        // A root URL from the sites list takes priority over the
                                        // link's own URL. It is normalised the same way, with the
                                        // query and trailing '/' removed.
                                        newAppServerUrl = StringUtils.trimEnd(UrlUtils.stripQuery(rootUrl), "/");

                                        new KurogoSite(newAppServerUrl);
                                        KurogoSite.saveSiteInfo();
                                        updated = true;
                                    }
                                }
                            }
                        }
                    }
                }

                // When the ID is unknown or has no rootURL, the switch falls back to the stripped
                // link URL computed above.
                if (!updated) {
                    // site is not in the sites list; switch to the url of the link itself
                    Log.w(TAG, "Switching to unknown site '" + newId
                            + "', not present in sites object");

                    new KurogoSite(newAppServerUrl);
                    KurogoSite.saveSiteInfo();
                }

            }

            // Runs for every link that reaches this point, whether or not a site switch happened.
            SiteLocateRequest.suppressPrompt = siteUrl.typeIs("site");

            return true;

        } catch (Exception e) {
            Log.e(TAG, "Cannot not update root server. Failed with error: " + e.toString());
            return false;
        }
    }

    /**
     * The site selection is reset before switching, so the default site is not picked over a
     * stored choice. If the default URL cannot be parsed, the selection is still reset but no
     * switch happens.
     */
    public static void restoreDefaultSite() {
        AppSettings.resetSiteSelection();

        KgoUrl defaultSite = KgoUrl.create(KurogoApplication.getDefaultSiteUrl());

        if (defaultSite == null) {
            return; // could not switch to passed in URL
        }

        switchSite(defaultSite);
    }

    /**
     * Unlike resetSiteCache, this also drops the base URL, identity, title and menu listeners.
     * authFailedUrl goes back to "" rather than null.
     */
    private static void clearState() {
        KurogoSite.siteId = null;
        KurogoSite.baseUrl = null;
        KurogoSite.homeUrl = null;
        KurogoSite.deployHash = null;
        KurogoSite.stateHash = null;
        KurogoSite.siteConfigHash = null;
        KurogoSite.userMenuHash = null;
        KurogoSite.navigationMenuHash = null;
        KurogoSite.unreadMessageCount = null;
        KurogoSite.title = null;
        KurogoSite.navigationMenu = null;
        KurogoSite.siteTheme = null;
        KurogoSite.siteHomeHasNavigation = null;
        KurogoSite.navigationGroupLinks = null;
        KurogoSite.userMenu = null;
        KurogoSite.authority = null;
        KurogoSite.authFailedUrl = "";
        KurogoSite.fallbackUrl = null;
        KurogoSite.menuListeners.clear();
    }

    // This method saves the Site Info to shared preferences (this also gets data set in constructor)
    public static void saveSiteInfo() {
        try {
            JSONObject info = new JSONObject();
            info.put("baseURL", KurogoSite.baseUrl);
            info.put("title", KurogoSite.title);
            info.put("homeURL", KurogoSite.homeUrl);
            info.put("authority", KurogoSite.authority);
            info.put("authfailedURL", KurogoSite.authFailedUrl);
            if(KurogoSite.deployHash != null) {
                info.put("deployHash", KurogoSite.deployHash);
            }
            KurogoSite.savePreference("SiteInfo", info.toString());
        }
        catch (Exception e) {
            Log.w(TAG, "Error saving site info: " + e.getMessage());
        }
    }

    /**
     * An empty or null URL clears all site state first and then still reaches the URL check below.
     * A URL that differs only by a trailing '/' counts as unchanged.
     */
    public static void setBaseUrl(String baseURL) throws MalformedURLException {
        Log.d(TAG, "Set mBaseURL to: " + ((baseURL != null) ? baseURL : ""));

        if (TextUtils.isEmpty(baseURL)) {
            KurogoSite.clearState();
            Log.e(TAG, "Empty base URL cleared site state");
        }

        // Force MalformedURLException if baseURL is not valid
        new URL(baseURL);

        if(baseURL != null) {
            String newBaseUrl = StringUtils.trimEnd(baseURL, "/");

            // nothing to do if the base url did not change
            if(newBaseUrl.equals(KurogoSite.baseUrl)) {
                return;
            }

            // The order matters: AppSettings, then the field, then siteId, then the cache reset.
            // The reset has to come after siteId changes so that later restores read the new
            // site's preferences.
            AppSettings.setBaseUrl(newBaseUrl);

            KurogoSite.baseUrl = newBaseUrl;

            KurogoSite.siteId = siteIdFromUrl(newBaseUrl);

            // forget cached data of the previous site
            KurogoSite.resetSiteCache();
        }
    }

    /**
     * A non-empty URL that KgoUrl cannot parse leaves the old homeUrl in place. Only an empty or
     * null value clears it.
     */
    public static void setHomeUrl(String homeUrl) {
        if(!TextUtils.isEmpty(homeUrl)) {
            KgoUrl url = KgoUrl.create(homeUrl);
            if (url != null) {
                KurogoSite.homeUrl = url.getExternalUrl();
            }
        }
        else {
            KurogoSite.homeUrl = null;
        }
    }

    // ==============================
    // Application/KurogoSite menu listeners

    public static void addMenuListener(MenuListener listener) {
        // Duplicates and null are ignored. A new listener at once gets the current menus, which
        // may be null or restored from storage by the getters.
        if (listener != null && !menuListeners.contains(listener)) {
            menuListeners.add(listener);

            // send the current menus to the new listener
            PageSpec nav = KurogoSite.getNavigationMenu();
            listener.navigationMenuUpdate(nav);

            PageSpec user = KurogoSite.getUserMenu();
            listener.userMenuUpdate(user);
        }
    }

    public static void removeMenuListener(MenuListener listener) {
        menuListeners.remove(listener);
    }

    /**
     * A null menu is ignored, so listeners are never told about null here. Listeners only hear of
     * null through addMenuListener.
     */
    public static void setUserMenu(PageSpec menu) {
        if (menu == null) {
            Log.w(TAG, "null user menu data passed to site");
            return;
        }

        KurogoSite.userMenu = menu;

        if (!menuListeners.isEmpty()) {
            for (MenuListener listener : menuListeners) {
                if (listener != null) {
                    listener.userMenuUpdate(KurogoSite.userMenu);
                }
            }
        } else {
            Log.w(TAG, "User menu data updated - no listeners");
        }
    }

    /**
     * Same contract as setUserMenu: a null menu is ignored and every listener that isn't null is
     * told about the new menu.
     */
    public static void setNavigationMenu(PageSpec menu) {
        if (menu == null) {
            Log.w(TAG, "null navigation menu data passed to site");
            return;
        }

        KurogoSite.navigationMenu = menu;

        if (!menuListeners.isEmpty()) {
            for (MenuListener listener : menuListeners) {
                if (listener != null) {
                    listener.navigationMenuUpdate(KurogoSite.navigationMenu);
                }
            }
        } else {
            Log.w(TAG, "Navigation menu data updated - no listeners");
        }
    }

    /* Delegate functions that handle state changes supplied by 'hello' JSON response */
    public static void setDeployHash(String deployHash) {
        // Also true when both the stored and the new hash are null, so a null deploy hash still
        // clears the cache the first time after a reset.
        if ( (KurogoSite.deployHash == null) || (KurogoSite.deployHash != null && !KurogoSite.deployHash.equals(deployHash)) ) {
            Log.d(TAG, "Deploy hash has changed from " + KurogoSite.deployHash + " to " + deployHash);
            KurogoSite.deployHash = deployHash;

            if (AppSettings.isNewApiEnabled()) {
                KurogoSite.savePreference("LastKnownDeployHash", KurogoSite.deployHash);
            }

            // Delete all Kurogo cached data
            CacheUtils.clearCache(KurogoApplication.getInstance());

            if(!HelloRequest.isRequestInFlight()) {
                HelloTask helloTask = new HelloTask(KurogoApplication.getInstance().currentActivity);
                helloTask.execute();
            }

            // Update the Sites API info
            if (AppSettings.isNewApiEnabled()) {
                SitesRequest sitesRequest = new SitesRequest();
                sitesRequest.fetch();
            }

        }
    }

    public static void setStateHash(String stateHash) {
        // On the new API a changed state hash re-registers for notifications. On the legacy API it
        // starts a hello request instead. Both are skipped while a hello request is in flight,
        // though the new hash is still stored.
        if ( (KurogoSite.stateHash == null) || (KurogoSite.stateHash != null && !KurogoSite.stateHash.equals(stateHash)) ) {

            if (AppSettings.isNewApiEnabled()) {
                // A changed state hash triggers a new register
                Log.d(TAG, "State hash has changed from " + KurogoSite.stateHash + " to " + stateHash);

                KurogoSite.stateHash = stateHash;
                KurogoSite.savePreference("LastKnownStateHash", KurogoSite.stateHash);

                if(!HelloRequest.isRequestInFlight()) {
                    NotificationRegistrationRequest notificationRegistration = new NotificationRegistrationRequest(KurogoApplication.getInstance(), "register");
                    notificationRegistration.fetch();
                }

            } else {
                // Legacy version: a changed state hash triggers a new /hello request
                Log.d(TAG, "Legacy State hash has changed from " + KurogoSite.stateHash + " to " + stateHash);

                KurogoSite.stateHash = stateHash;

                if(!HelloRequest.isRequestInFlight()) {
                    HelloTask helloTask = new HelloTask(KurogoApplication.getInstance().currentActivity);
                    helloTask.execute();
                }

            }

        }
    }

    public static void setNavigationMenuHash(String navigationMenuHash) {

        // Only acts on the new API. The stored menu is removed only when one is loaded in memory,
        // and then the menu is fetched again.
        if (AppSettings.isNewApiEnabled() && ((KurogoSite.navigationMenuHash == null) || (KurogoSite.navigationMenuHash != null && !KurogoSite.navigationMenuHash.equals(navigationMenuHash))) ) {

            Log.d(TAG, "Navigation Menu API Hash has changed from '" + KurogoSite.navigationMenuHash + "' to '"
                    + navigationMenuHash + "'");

            KurogoSite.navigationMenuHash = navigationMenuHash;

            // Delete existing menu in site preferences
            if (navigationMenu != null) {
                KurogoSite.removePreference("NavigationMenu");
            }

            MenuRequest menuRequest = new MenuRequest("navigation");
            menuRequest.fetch();
        }
    }

    public static void setUserMenuHash(String userMenuHash) {

        // Mirrors setNavigationMenuHash for the user menu.
        if (AppSettings.isNewApiEnabled() && ((KurogoSite.userMenuHash == null) || (KurogoSite.userMenuHash != null && !KurogoSite.userMenuHash.equals(userMenuHash))) ) {

            Log.d(TAG, "User Menu API Hash has changed from '" + KurogoSite.userMenuHash + "' to '"
                    + userMenuHash + "'");

            KurogoSite.userMenuHash = userMenuHash;

            // Delete existing menu in site preferences
            if (userMenu != null ) {
                KurogoSite.removePreference("UserMenu");
            }

            MenuRequest menuRequest = new MenuRequest("user");
            menuRequest.fetch();
        }
    }

    public static void setSiteConfigHash(String siteConfigHash) {

        // Unlike the menu hashes, a null config hash is ignored. The theme and the home-navigation
        // flag are keyed by this hash, so both are removed before the refetch.
        if (AppSettings.isNewApiEnabled() && (siteConfigHash != null) && ((KurogoSite.siteConfigHash == null) || (KurogoSite.siteConfigHash != null && !siteConfigHash.equals(KurogoSite.siteConfigHash)))) {

            Log.d(TAG, "Site Config API State Hash has changed from '" + KurogoSite.siteConfigHash + "' to '"
                    + siteConfigHash + "'");

            KurogoSite.siteConfigHash = siteConfigHash;
            KurogoSite.savePreference("LastKnownSiteConfigAPIHash", KurogoSite.siteConfigHash);

            // Delete existing theme in site preferences
            if (siteTheme != null) {
                KurogoSite.removePreference("SiteTheme");
            }

            if (siteHomeHasNavigation != null)
            {
                KurogoSite.removePreference("LastKnownSiteHomeHasNavigation");
                // Cleared with the stored value, so the refetched flag is saved even when it is unchanged
                siteHomeHasNavigation = null;
            }

            // Kick off the Site Config API data download
            SiteConfigRequest siteConfigRequest = new SiteConfigRequest();
            siteConfigRequest.fetch();
        }
    }

    /* Getters for site properties */
    public static String getBaseUrl() {
        return KurogoSite.baseUrl;
    }

    public static String getHomeUrl() {
        return KurogoSite.homeUrl;
    }

    public static String getFallbackUrl() {
        return KurogoSite.fallbackUrl;
    }

    public static void setFallbackUrl(String url) {
        KurogoSite.fallbackUrl = url;
    }

    public static String getAuthFailedUrl() {
        return KurogoSite.authFailedUrl;
    }

    public static void setAuthFailedUrl(String url) {
        KurogoSite.authFailedUrl = url;
    }

    public static String getAuthority() {
        return KurogoSite.authority;
    }

    public static void setAuthority(String url) {
        KurogoSite.authority = url;
    }

    /**
     * Returns -1 when the feature is off, when no count is known, or when the stored text is not
     * an integer.
     */
    public static int getUnreadMessageCount() {

        if (!AppSettings.isNewApiEnabled()) {
            // disable the feature but return a valid result
            return -1;
        }

        if (unreadMessageCount == null) {
            // restore the last known count from persistent storage
            String unreadCount = KurogoSite.readPreference("LastKnownUnreadMessageCount");
            if (unreadCount != null) {
                unreadMessageCount = unreadCount;
            }
        }

        int unreadCount = -1;
        try {
            if (unreadMessageCount != null)
                unreadCount = Integer.parseInt(unreadMessageCount);
        } catch (Exception e) {
            Log.e(TAG, "Exception in setUnreadMessageCount: " + e.toString());
        }

        return unreadCount;
    }

    /**
     * Null, empty, unparseable or negative counts are ignored, so the stored count is never
     * cleared here.
     */
    public static void setUnreadMessageCount(String msgCount) {

        if (!AppSettings.isNewApiEnabled()) {
            return;
        }

        if (    (msgCount == null) || (msgCount.isEmpty()) ) {
            // do not allow it to be cleared
            return;
        }

        int unreadCount = -1;

        try {
            unreadCount = Integer.parseInt(msgCount);
        } catch (Exception e) {
            Log.e(TAG, "Exception in setUnreadMessageCount: " + e.toString());
        }

        if(unreadCount < 0) {
            // not a valid count
            return;
        }

        // A changed unread message count triggers a User Menu update
        if (!msgCount.equals(unreadMessageCount))
        {
            Log.d(TAG, "Unread message count change (" + unreadMessageCount + " to "
                    + msgCount + ") triggering User Menu update");

            MenuRequest menuRequest = new MenuRequest("user");
            menuRequest.fetch();

            unreadMessageCount = msgCount;
            KurogoSite.savePreference("LastKnownUnreadMessageCount", unreadMessageCount);

        }


    }

    /* Hashes */
    public static String getStateHash() {

        // The stored hash is restored only on the new API, because only the new API saves it, in
        // setStateHash.
        if (AppSettings.isNewApiEnabled() && stateHash == null) {
            // restore last known stateHash from persistent storage
            String lastKnownStateHash = KurogoSite.readPreference("LastKnownStateHash");
            if (lastKnownStateHash != null) {
                stateHash = lastKnownStateHash;
            }
        }

        return stateHash;
    }

    /**
     * A null hash triggers getNavigationMenu, which restores both the menu and its hash from
     * storage.
     */
    public static String getNavigationMenuHash() {
        if (navigationMenuHash == null) {
            getNavigationMenu();
        }

        return navigationMenuHash;
    }

    public static String getUserMenuHash() {
        if (userMenuHash == null) {
            getUserMenu();
        }

        return userMenuHash;
    }

    public static String getSiteConfigHash() {
        if (siteConfigHash == null) {
            // undefined - restore last known siteConfigHash from persistent storage
            String lastKnownSiteConfigHash = KurogoSite.readPreference("LastKnownSiteConfigAPIHash");
            if (lastKnownSiteConfigHash != null) {
                siteConfigHash = lastKnownSiteConfigHash;
            }
        }

        return siteConfigHash;
    }

    /* Menu data  */
    public static PageSpec getUserMenu() {

        // The stored value is {hash: menuJson}. The hash and the menu are restored together, so
        // they stay paired.
        if (AppSettings.isNewApiEnabled() && (userMenuHash == null || userMenu == null)) {
            // restore last known User Menu data from persistent site preferences.
            String lastKnownUserMenuFromJSON = KurogoSite.readPreference("UserMenu");
            if (lastKnownUserMenuFromJSON != null) {
                try {
                    JsonFactory factory = new JsonFactory();
                    factory.setCodec(new ObjectMapper(factory));
                    JsonParser parser = factory.createParser(lastKnownUserMenuFromJSON);
                    JsonNode userMenuPacket = parser.readValueAsTree();

                    if (userMenuPacket != null && !userMenuPacket.isNull()) {
                        // field name is the hash, the value is the menu JSON
                        String field = userMenuPacket.fieldNames().next();

                        if (field != null) {
                            JsonNode json = userMenuPacket.get(field);

                            if (json != null && !json.isNull()) {
                                // For user menu, we will map the menu nodes into our menu model classes
                                MenuPage menuPage = MenuPage.fromJson(json);

                                userMenuHash = field;
                                userMenu = menuPage;

                            }

                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Error loading user menu data from persistent storage: " + e.toString() + " | " + Arrays.toString(e.getStackTrace()));
                }

            }
        }
        return userMenu;
    }

    public static PageSpec getNavigationMenu() {
        // return the Navigation Menu
        if (AppSettings.isNewApiEnabled() && (navigationMenuHash == null || navigationMenu == null) ) {
            // restore last known Navigation Menu data from persistent site preferences.
            String lastKnownNavigationMenuFromJSON = KurogoSite.readPreference("NavigationMenu");
            if (lastKnownNavigationMenuFromJSON != null) {
                try {
                    JsonFactory factory = new JsonFactory();
                    factory.setCodec(new ObjectMapper(factory));
                    JsonParser parser = factory.createParser(lastKnownNavigationMenuFromJSON);
                    JsonNode navigationMenuPacket = parser.readValueAsTree();

                    if (navigationMenuPacket != null && !navigationMenuPacket.isNull()) {
                        // field name is the hash, the value is the menu JSON
                        String field = navigationMenuPacket.fieldNames().next();

                        if (field != null) {
                            JsonNode json = navigationMenuPacket.get(field);

                            if (json != null && !json.isNull()) {
                                // For navigation menu, we will map the menu nodes into our menu model classes
                                MenuPage menuPage = MenuPage.fromJson(json);

                                navigationMenuHash = field;
                                navigationMenu = menuPage;
                            }
                        }
                    }

                } catch (Exception e) {
                    Log.e(TAG, "Error loading navigation menu data from persistent storage: " + e.toString() + " | " + Arrays.toString(e.getStackTrace()));
                }
            }
        }
        return navigationMenu;
    }

    /* Theme */
    public static SiteTheme getSiteTheme() {

        // The stored theme is accepted when its key equals the current hash, or when no hash is
        // known yet. Otherwise the stored entry is deleted. The new API keys by siteConfigHash and
        // the legacy API by stateHash.
        if (siteTheme == null) {
            if (AppSettings.isNewApiEnabled()) {

                String lastKnownSiteThemeFromJSON = KurogoSite.readPreference("SiteTheme");
                if (lastKnownSiteThemeFromJSON != null) {
                    try {
                        SiteTheme newSiteTheme = new SiteTheme();
                        JsonFactory factory = new JsonFactory();
                        factory.setCodec(new ObjectMapper(factory));
                        JsonParser parser = factory.createParser(lastKnownSiteThemeFromJSON);
                        JsonNode themePacket = parser.readValueAsTree();

                        if (themePacket != null && !themePacket.isNull()) {
                            // field name is the hash, the value is the theme JSON
                            String field = themePacket.fieldNames().next();

                            // The persisted theme must match the site config hash
                            if (field != null && ( (siteConfigHash == null) || (siteConfigHash != null && siteConfigHash.equals(field)))) {
                                JsonNode json = themePacket.get(field);

                                if (json != null && !json.isNull()) {
                                    // For site theme, we will just restore the theme properties from the json node
                                    newSiteTheme.applyStyles(json);
                                    siteTheme = newSiteTheme;

                                    // Re-save the site theme
                                    KurogoSite.saveSiteTheme(json);
                                }

                            } else {

                                // Theme does not match the current site config hash, nix this persisted site theme data
                                KurogoSite.removePreference("SiteTheme");
                            }
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Error loading theme data from persistent storage: " + e.toString() + " | " + Arrays.toString(e.getStackTrace()));
                    }
                }
            } else {
                // Legacy version
                String lastKnownSiteThemeFromJSON = KurogoSite.readPreference("LegacySiteTheme");
                if (lastKnownSiteThemeFromJSON != null) {
                    try {
                        SiteTheme newSiteTheme = new SiteTheme();
                        JsonFactory factory = new JsonFactory();
                        factory.setCodec(new ObjectMapper(factory));
                        JsonParser parser = factory.createParser(lastKnownSiteThemeFromJSON);
                        JsonNode themePacket = parser.readValueAsTree();

                        if (themePacket != null && !themePacket.isNull()) {
                            // field name is the hash, the value is the theme JSON
                            String field = themePacket.fieldNames().next();

                            // The persisted legacy theme must match the state hash
                            if (field != null && ( (stateHash == null) || (stateHash != null && stateHash.equals(field)))) {
                                JsonNode json = themePacket.get(field);

                                if (json != null && !json.isNull()) {
                                    // For site theme, we will just restore the theme properties from the json node
                                    newSiteTheme.applyStyles(json);
                                    siteTheme = newSiteTheme;

                                    // Re-save the site theme
                                    KurogoSite.saveSiteTheme(json);
                                }
                            } else {
                                // Legacy Theme does not match the current state hash, nix this persisted site theme data
                                KurogoSite.removePreference("LegacySiteTheme");
                            }
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Error loading theme data from persistent storage: " + e.toString() + " | " + Arrays.toString(e.getStackTrace()));
                    }
                }
            }
        }
        return siteTheme;
    }

    /**
     * Writes {hash: themeJson}. Nothing is saved while the relevant hash is null, so the theme
     * always stays paired with a hash.
     */
    public static void saveSiteTheme(JsonNode json) {
        if (json != null && !json.isNull()) {
            try {
                JsonFactory factory = new JsonFactory();
                ObjectMapper mapper = new ObjectMapper(factory);
                ObjectNode rootNode = mapper.createObjectNode();

                if(AppSettings.isNewApiEnabled()) {

                    if (getSiteConfigHash() != null) {
                        rootNode.set(getSiteConfigHash(), json);

                        // Save the site theme container node (a single field - the site config hash with the field value being the actual theme JSON dictionary)
                        KurogoSite.savePreference("SiteTheme", rootNode.toString());
                    }
                } else {
                    // Legacy Version
                    if (getStateHash() != null) {

                        // NOTE - Legacy stateHash -- not siteConfigHash here
                        rootNode.set(getStateHash(), json);

                        // Save the site theme container node (a single field - the site State Hash with the field value being the actual theme JSON dictionary)
                        KurogoSite.savePreference("LegacySiteTheme", rootNode.toString());
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Error saving theme data: " + e.toString());
            }
        }
    }

    public static void setSiteTheme(SiteTheme themeObject) {

        if (AppSettings.isNewApiEnabled()) {
            // The theme is not saved here - saveSiteTheme does that with the JSON node that created this object
        }

        KurogoSite.siteTheme = themeObject;
    }

    /* Navigation Group Links */
    public static Map<String, Link> getNavigationGroupLinks() {

        // Restores the links under the same hash-matching rules as getSiteTheme. The new API and
        // the legacy API use different parsers and different preference keys.
        if (navigationGroupLinks == null) {

            if(AppSettings.isNewApiEnabled()) {

                String lastKnownNavigationGroupLinksFromJSON = KurogoSite.readPreference("NavigationGroupLinks");
                if (lastKnownNavigationGroupLinksFromJSON != null) {
                    try {
                        JsonFactory factory = new JsonFactory();
                        factory.setCodec(new ObjectMapper(factory));
                        JsonParser parser = factory.createParser(lastKnownNavigationGroupLinksFromJSON);
                        JsonNode linksPacket = parser.readValueAsTree();

                        if (linksPacket != null && !linksPacket.isNull()) {
                            // field name is the hash, the value is the links JSON
                            String field = linksPacket.fieldNames().next();

                            // The persisted links must match the site config hash
                            if (field != null && ( (siteConfigHash == null) || (siteConfigHash != null && siteConfigHash.equals(field)))) {
                                JsonNode json = linksPacket.get(field);

                                if (json != null && !json.isNull()) {

                                    // For site navigation site group links, we will just restore the navigation groups properties from the json node
                                    navigationGroupLinks = SiteConfigRequest.parseNavigationGroups(json);

                                    // Debug statement
                                    Log.d(TAG, "Successfully restored navigation group links with " + navigationGroupLinks.size() + " items in KurogoSite");

                                }

                            } else {
                                //Nix the persisted site nav group links, the hash is out of sync
                                KurogoSite.removePreference("NavigationGroupLinks");
                            }
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Error loading navigation group links from persistent storage: " + e.toString() + " | " + Arrays.toString(e.getStackTrace()));
                    }
                }
            }
            else {
                // Legacy Version
                String lastKnownNavigationGroupLinksFromJSON = KurogoSite.readPreference("LegacyNavigationGroupLinks");
                if (lastKnownNavigationGroupLinksFromJSON != null) {
                    try {
                        JsonFactory factory = new JsonFactory();
                        factory.setCodec(new ObjectMapper(factory));
                        JsonParser parser = factory.createParser(lastKnownNavigationGroupLinksFromJSON);
                        JsonNode linksPacket = parser.readValueAsTree();

                        if (linksPacket != null && !linksPacket.isNull()) {
                            // field name is the hash, the value is the links JSON
                            String field = linksPacket.fieldNames().next();

                            // The persisted legacy links must match the state hash
                            if (field != null && ( (stateHash == null) || (stateHash != null && stateHash.equals(field)))) {
                                JsonNode json = linksPacket.get(field);

                                if (json != null && !json.isNull()) {

                                    // For site navigation site group links, we will just restore the navigation groups properties from the json node
                                    navigationGroupLinks = NavigationParser.parseLinks(json);

                                    // Debug statement
                                    Log.d(TAG, "Successfully restored legacy navigation group links with " + navigationGroupLinks.size() + " items in KurogoSite");

                                }

                            } else {
                                //Nix the persisted site nav group links, the hash is out of sync
                                KurogoSite.removePreference("LegacyNavigationGroupLinks");
                            }
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Error loading legacy navigation group links from persistent storage: " + e.toString() + " | " + Arrays.toString(e.getStackTrace()));
                    }
                }
            }
        }

        return navigationGroupLinks;
    }

    public static void saveNavigationGroupLinks(JsonNode json) {
        if (json != null && !json.isNull()) {
            try {
                JsonFactory factory = new JsonFactory();
                ObjectMapper mapper = new ObjectMapper(factory);
                ObjectNode rootNode = mapper.createObjectNode();
                if(AppSettings.isNewApiEnabled()) {
                    if (getSiteConfigHash() != null) {
                        rootNode.set(getSiteConfigHash(), json);

                        // Save the navigation group links container node (a single field - the site config hash with the field value being the links JSON)
                        KurogoSite.savePreference("NavigationGroupLinks", rootNode.toString());
                    }
                }
                else {
                    if (getStateHash() != null) {
                        rootNode.set(getStateHash(), json);

                        // Save the navigation group pages container node
                        KurogoSite.savePreference("LegacyNavigationGroupLinks", rootNode.toString());
                    }
                }

            } catch (Exception e) {
                Log.e(TAG, "Error saving navigation group links: " + e.toString());
            }
        }
    }

    /**
     * dictionary must not be null, since its size is read. Unlike the other setters, nothing is
     * saved here; saveNavigationGroupLinks does that.
     */
    public static void setNavigationGroupLinks(Map<String, Link> dictionary) {
        if (AppSettings.isNewApiEnabled()) {
            Log.d(TAG, "Set navigation group links with " + dictionary.size() + " items in KurogoSite");

        } else {
            Log.d(TAG, "Set legacy navigation group links with " + dictionary.size() + " items in KurogoSite");
        }
        KurogoSite.navigationGroupLinks = dictionary;
    }

    /**
     * Returns null when no links are known or when the key is not found.
     */
    public static KgoUrl getLinkedSite(String key) {

        if(getNavigationGroupLinks() == null) {
            return null;
        }

        Link targetSite = getNavigationGroupLinks().get(key);

        if (targetSite != null) {
            return targetSite.url;
        }

        return null;
    }

    // ==============================

    private static String readPreference(String key) {

        // The store depends on the current siteId, so reads follow whichever site was last set by
        // setBaseUrl.
        SharedPreferences kurogoSitePreferences = AppSettings.getSitePreferences(KurogoSite.getSiteId());

        if (kurogoSitePreferences != null) {
            return kurogoSitePreferences.getString(key, null);
        }

        return null;
    }

    public static void savePreference(String key, String value) {

        SharedPreferences kurogoSitePreferences = AppSettings.getSitePreferences(KurogoSite.getSiteId());

        if (kurogoSitePreferences != null) {
            SharedPreferences.Editor editor = kurogoSitePreferences.edit();
            editor.putString(key, value);
            // apply() writes in the background, so a read right after sees the new value from
            // memory.
            editor.apply();

            Log.d(TAG, "Saved to persistent storage for site ID: " + siteId + " | Key: "
                    + key + " | Value: " + value);
        }
    }

    private static void removePreference(String key) {

        SharedPreferences kurogoSitePreferences = AppSettings.getSitePreferences(KurogoSite.getSiteId());

        if (kurogoSitePreferences != null) {
            SharedPreferences.Editor editor = kurogoSitePreferences.edit();
            editor.remove(key);
            editor.apply();
            Log.d(TAG, "Removed preference '" + key + "' from persistent storage for site ID: " + siteId);
        }
    }

    @Override
    public final String toString() {
        return ((baseUrl != null) ? baseUrl : "NO BASE URL") + " (" + super.toString() + ")";
    }

    public static String getSiteHomeHasNavigation() {

        // Each restore goes through the hash matching below. A successful restore updates the
        // toolbar of the current ModuleActivity.
        if (siteHomeHasNavigation == null) {
            //No SiteHomeHasNavigation in memory, restore from persistent storage

            try {
                JsonFactory factory = new JsonFactory();
                factory.setCodec(new ObjectMapper(factory));
                JsonParser parser;

                String lastKnownSiteHomeHasNavigationFromJSON;

                if(AppSettings.isNewApiEnabled()) {
                    lastKnownSiteHomeHasNavigationFromJSON = KurogoSite.readPreference("LastKnownSiteHomeHasNavigation");
                }
                else {

                    // legacy value, keyed by the state hash
                    lastKnownSiteHomeHasNavigationFromJSON = KurogoSite.readPreference("LastKnownLegacySiteHomeHasNavigation");

                }

                if (lastKnownSiteHomeHasNavigationFromJSON != null) {

                    parser = factory.createParser(lastKnownSiteHomeHasNavigationFromJSON);
                    JsonNode navPacket;
                    navPacket = parser.readValueAsTree();

                    if (navPacket != null && !navPacket.isNull()) {
                        // field name is the hash, the value is the SiteHomeHasNavigation value
                        String field = navPacket.fieldNames().next();

                        if (field != null) {
                            JsonNode json = navPacket.get(field);

                            if (json != null && !json.isNull()) {

                                if(AppSettings.isNewApiEnabled()) {

                                    // The persisted value must match the site config hash
                                    if ((siteConfigHash == null) || (siteConfigHash != null && siteConfigHash.equals(field))) {

                                        // For SiteHomeHasNavigation
                                        siteHomeHasNavigation = json.asText();

                                        Log.d(TAG, "Successfully restored SiteHomeHasNavigation from persistent storage, value: " + siteHomeHasNavigation);

                                        // If top level activity is a ModuleActivity, update the toolbar
                                        if (KurogoApplication.getInstance().currentActivity instanceof ModuleActivity) {
                                            ((ModuleActivity) KurogoApplication.getInstance().currentActivity).updateToolbar();
                                        }

                                    }
                                } else {

                                    // The persisted legacy value must match the state hash
                                    if ((stateHash == null) || (stateHash != null && stateHash.equals(field))) {

                                        // For SiteHomeHasNavigation
                                        siteHomeHasNavigation = json.asText();

                                        Log.d(TAG, "Successfully restored SiteHomeHasNavigation from persistent storage, value: " + siteHomeHasNavigation);

                                        // If top level activity is a ModuleActivity, update the toolbar
                                        if (KurogoApplication.getInstance().currentActivity instanceof ModuleActivity) {
                                            ((ModuleActivity) KurogoApplication.getInstance().currentActivity).updateToolbar();
                                        }

                                    }
                                }

                            }
                        }
                    }
                }

            } catch (Exception e) {
                Log.e(TAG, "Error loading SiteHomeHasNavigation from persistent storage: " + e.toString() + " | " + Arrays.toString(e.getStackTrace()));
            }
        }

        return siteHomeHasNavigation;
    }

    public static void setSiteHomeHasNavigation(String siteHomeHasNav) {

        // Null is ignored and an equal value does nothing. A change is stored under the current
        // hash, then the toolbar is updated.
        if (siteHomeHasNav != null && ((siteHomeHasNavigation == null) || (siteHomeHasNavigation != null && !siteHomeHasNav.equals(siteHomeHasNavigation)))) {

            Log.d(TAG, "SiteHasHomeNavigation has changed from '" + siteHomeHasNavigation + "' to '"
                    + siteHomeHasNav + "'");

            siteHomeHasNavigation = siteHomeHasNav;

            // Save the value to persistent storage, keyed by the current hash
            try {
                JsonFactory factory = new JsonFactory();
                ObjectMapper mapper = new ObjectMapper(factory);
                ObjectNode rootNode = mapper.createObjectNode();
                if(AppSettings.isNewApiEnabled()) {
                    rootNode.put(getSiteConfigHash(), siteHomeHasNavigation);

                    // Save the container node (a single field - the site config Hash with the field value being the actual SiteHomeHasNavigation)
                    KurogoSite.savePreference("LastKnownSiteHomeHasNavigation", rootNode.toString());
                }
                else {
                    // Legacy Version
                    rootNode.put(getStateHash(), siteHomeHasNavigation);

                    // Save the container node (a single field - the state Hash with the field value being the actual SiteHomeHasNavigation)
                    KurogoSite.savePreference("LastKnownLegacySiteHomeHasNavigation", rootNode.toString());
                }

            } catch (Exception e) {
                Log.e(TAG, "Error saving SiteHomeHasNavigation: " + e.toString());
            }

            // If top level activity is a ModuleActivity, update the toolbar
            if (KurogoApplication.getInstance().currentActivity instanceof ModuleActivity) {
                ((ModuleActivity) KurogoApplication.getInstance().currentActivity).updateToolbar();
            }

        }
    }

    /* Messaging Module ID */

    public static String getMessagingModuleId(){
        if(messagingModuleId == null) {
            // restore the messaging module id from persistent storage
            String item = KurogoSite.readPreference("MessagingModuleId");
            if(item != null) {
                messagingModuleId=item;
            }

        }

        return messagingModuleId;
    }

    /**
     * Null is ignored. An unchanged ID is not saved again.
     */
    public static void setMessagingModuleId(String messagingModuleIdentifier) {

        if (messagingModuleIdentifier != null && ((messagingModuleId == null) || (messagingModuleId != null && !messagingModuleIdentifier.equals(messagingModuleId)))) {

            Log.d(TAG, "Messaging Module ID has changed from '" + messagingModuleId + "' to '" + messagingModuleIdentifier + "'");

            messagingModuleId = messagingModuleIdentifier;
            savePreference("MessagingModuleId", messagingModuleId);
        }

    }

    /**
     * Only the stored copy is removed. The in-memory ID remains until resetSiteCache.
     */
    public static void clearMessagingModuleId(){
        KurogoSite.removePreference("MessagingModuleId");
    }

    /**
     * Restores values that are not yet in memory. The config hash must be restored before the
     * theme, home-navigation flag and links, because those are checked against it.
     */
    public static void restoreState() {

        if(AppSettings.isNewApiEnabled()) {
            if(deployHash == null) {
                // restore last known deployHash from persistent storage
                if (AppSettings.isNewApiEnabled() && deployHash == null) {
                    String lastKnownDeployHash = KurogoSite.readPreference("LastKnownDeployHash");
                    if (lastKnownDeployHash != null) {
                        deployHash = lastKnownDeployHash;
                    }
                }

                if (deployHash != null) {
                    Log.d(TAG, "Restored Deploy Hash to: " + deployHash);
                }
            }

            if (stateHash == null) {
                KurogoSite.getStateHash();

                if (stateHash != null) {
                    Log.d(TAG, "Restored State Hash to: " + stateHash);
                }

            }

            if (siteConfigHash == null) {
                // restore last known siteConfigHash from persistent storage
                KurogoSite.getSiteConfigHash();

                // Populate SiteTheme from persistent storage
                KurogoSite.getSiteTheme();

                // Populate SiteHomeHasNavigation from persistent storage
                KurogoSite.getSiteHomeHasNavigation();

                // Populate Navigation Group Links from persistent storage
                getNavigationGroupLinks();

                if (siteConfigHash != null) {
                    Log.d(TAG, "Restored Site Config API Hash to: " + siteConfigHash);
                }
            }

            if (navigationMenu == null) {

                KurogoSite.getNavigationMenu();

                // Debug restore config vars
                if (navigationMenuHash != null && navigationMenu != null) {
                    Log.d(TAG, "Restored Navigation Menu API Hash to: " + navigationMenuHash);
                }

            }

            if (userMenu == null) {

                KurogoSite.getUserMenu();

                // Debug restore config vars
                if (userMenuHash != null && userMenu != null) {
                    Log.d(TAG, "Restored User Menu API Hash to: " + userMenuHash);
                }

            }


            if (unreadMessageCount == null) {

                KurogoSite.getUnreadMessageCount();

                if(unreadMessageCount != null) {
                    Log.d(TAG, "Restored Unread Message Count to: " + unreadMessageCount);
                }

            }

            if(messagingModuleId == null) {
                KurogoSite.getMessagingModuleId();

                if(messagingModuleId != null) {
                    Log.d(TAG, "Restored Messaging Module Id to: " + messagingModuleId);
                }
            }

        } else {
            // Legacy version
            // Populate theme from persistent storage
            if (siteTheme == null) {
                KurogoSite.getSiteTheme();
            }

            // Populate siteHomeHasNavigation from persistent storage
            if (siteHomeHasNavigation == null) {
                KurogoSite.getSiteHomeHasNavigation();
            }

            // Populate navigation group links from persistent storage
            if (navigationGroupLinks == null) {
                getNavigationGroupLinks();
            }
        }
    }

    /**
     * Clears only values that belong to one site. The base URL, title and listeners are kept, so
     * callers can set the new site first.
     */
    private static void resetSiteCache() {
        messagingModuleId = null;
        stateHash = null;
        deployHash = null;
        siteConfigHash = null;
        userMenuHash = null;
        navigationMenuHash = null;
        unreadMessageCount = null;
        siteHomeHasNavigation = null;
        siteTheme = null;
        userMenu = null;
        navigationMenu = null;
        navigationGroupLinks = null;
    }

    public interface MenuListener {
        void navigationMenuUpdate(PageSpec navigationMenu);
        void userMenuUpdate(PageSpec userMenu);
    }

    public interface SiteListener {
        void onSiteEvent(KurogoError error);
    }
}
