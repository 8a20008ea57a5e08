package welbemex.kurogo.application;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import welbemex.kurogo.config.KurogoSite;
import welbemex.kurogo.network.HelloTask;

/**
 * The app's settings: the app-wide SharedPreferences, one preference store per site, the
 * application meta-data of the manifest, and the values the server reports about itself.
 * KurogoApplication calls init before any activity runs; until then the getters return null.
 */
public final class AppSettings {
    public static final String TAG = AppSettings.class.getSimpleName();

    // App-wide preference keys kept by this class
    private static final String KEY_BASE_URL = "BaseURL";
    /**
     * Removed whenever the base URL is cleared or changes, so it never points at an earlier
     * server.
     */
    private static final String KEY_APP_URL = "AppURL";
    private static final String KEY_KUROGO_VERSION = "KurogoVersion";
    private static final String KEY_OUTBOUND_LINKS = "OutboundLinks";
    /**
     * Holds the sites.json object as a JSON string. getSitesInfo parses it again on every call.
     */
    private static final String KEY_SITE_IDS_LIST = "SiteIdsList";

    // Per-site stores are named with this prefix and the site ID
    private static final String SITE_PREFERENCES_PREFIX = "KurogoSite_";

    // Application meta-data keys for the API feature flags
    private static final String META_NEW_API = "NewApiEnabled";
    private static final String META_MENU_API = "MenuApiEnabled";
    private static final String META_NAVIGATION = "NavigationEnabled";
    private static final String META_CONFIG_BUNDLED = "ConfigBundled";

    /**
     * Written once by init on the main thread and read from worker threads, so the fields are
     * volatile.
     */
    private static volatile Context context;
    private static volatile Bundle metaData;
    private static volatile String userAgent;

    private AppSettings() {
    }

    /**
     * Keeps the application context, reads the application meta-data and builds the user agent.
     */
    static void init(Context appContext) {
        // The application context, so an activity passed in is not kept alive by this static
        // field.
        context = appContext.getApplicationContext();
        PackageManager pm = context.getPackageManager();
        String versionName = null;
        try {
            ApplicationInfo info = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // Null when the manifest declares no meta-data. The feature flags then use their
            // defaults.
            metaData = info.metaData;
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Cannot read the application info: " + e.toString());
        }

        // The system agent names the platform and device; the app adds its own id and version.
        String systemAgent = System.getProperty("http.agent");
        if (TextUtils.isEmpty(systemAgent)) {
            systemAgent = "Android " + Build.VERSION.RELEASE;
        }
        // The version falls back to "0" when the package info could not be read. For example, an
        // empty http.agent, release 8.1.0 and version 2.3 give "Android 8.1.0 <package>/2.3".
        userAgent = systemAgent + " " + context.getPackageName() + "/" + (versionName != null ? versionName : "0");
    }

    // ==============================
    // Preference stores

    /**
     * App-wide preferences; null before init.
     */
    public static SharedPreferences getPreferences() {
        // Before init there is no context, and every getter and setter built on this one returns
        // null or does nothing.
        if (context == null) {
            return null;
        }
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Application meta-data of the manifest; null when there is none.
     */
    public static Bundle getMetaData() {
        return metaData;
    }

    /**
     * Preferences of one site. The current site always has a store; any other site is known only
     * once something was saved for it, and null is returned for an unknown site.
     */
    public static SharedPreferences getSitePreferences(String siteId) {
        // A null or empty site ID never opens a store.
        if (context == null || TextUtils.isEmpty(siteId)) {
            return null;
        }
        SharedPreferences sitePreferences = context.getSharedPreferences(SITE_PREFERENCES_PREFIX + siteId, Context.MODE_PRIVATE);
        // getSharedPreferences opens a store even for a site never seen. An empty store for any
        // site but the current one is therefore treated as unknown.
        if (siteId.equals(KurogoSite.getSiteId()) || !sitePreferences.getAll().isEmpty()) {
            return sitePreferences;
        }
        return null;
    }

    /**
     * The site list saved from sites.json, {"sites": ...}; null when none was saved.
     */
    public static JSONObject getSitesInfo() {
        // This is also null before init.
        String sitesList = getValue(KEY_SITE_IDS_LIST);
        if (sitesList == null) {
            return null;
        }
        try {
            return new JSONObject(sitesList);
        } catch (JSONException e) {
            Log.w(TAG, "Cannot parse the saved site list: " + e.toString());
            return null;
        }
    }

    public static String getValue(String key) {
        SharedPreferences preferences = getPreferences();
        return preferences != null ? preferences.getString(key, null) : null;
    }

    public static void setValue(String key, String value) {
        SharedPreferences preferences = getPreferences();
        if (preferences != null) {
            preferences.edit().putString(key, value).apply();
        }
    }

    public static boolean getBoolean(String key) {
        SharedPreferences preferences = getPreferences();
        return preferences != null && preferences.getBoolean(key, false);
    }

    public static void putBoolean(String key, boolean value) {
        SharedPreferences preferences = getPreferences();
        if (preferences != null) {
            preferences.edit().putBoolean(key, value).apply();
        }
    }

    // ==============================
    // Identity and server values

    /**
     * User agent of every request and web view; never null after init.
     */
    public static String getUserAgent() {
        return userAgent;
    }

    /**
     * The package name, which is also the applicationId and the FileProvider authority prefix.
     */
    public static String getApplicationId() {
        return context != null ? context.getPackageName() : null;
    }

    /**
     * Scheme of the app's own URLs (AppConstants.APP_PREFIX without "://").
     */
    public static String getInternalScheme() {
        return AppConstants.APP_PREFIX.substring(0, AppConstants.APP_PREFIX.indexOf(':'));
    }

    /**
     * Title of the group summary notification: the app's label.
     */
    public static String getSummaryTitle() {
        if (context == null) {
            return null;
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /**
     * Permissions the manifest requests.
     */
    public static List<String> getRequestedPermissions() {
        if (context != null) {
            try {
                PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
                if (info.requestedPermissions != null) {
                    // This list is fixed-size. The fallback below is a new empty list, so callers
                    // never get null.
                    return Arrays.asList(info.requestedPermissions);
                }
            } catch (PackageManager.NameNotFoundException e) {
                Log.e(TAG, "Cannot read the requested permissions: " + e.toString());
            }
        }
        return new ArrayList<>();
    }

    /**
     * The saved site base URL; null when no site was selected.
     */
    public static String getBaseUrl() {
        return getValue(KEY_BASE_URL);
    }

    /**
     * Saves the site base URL. The app URL belongs to the previous server, so a new base drops it.
     */
    public static void setBaseUrl(String baseUrl) {
        SharedPreferences preferences = getPreferences();
        if (preferences == null) {
            return;
        }
        SharedPreferences.Editor editor = preferences.edit();
        if (baseUrl == null || !baseUrl.equals(preferences.getString(KEY_BASE_URL, null))) {
            editor.remove(KEY_APP_URL);
        }
        editor.putString(KEY_BASE_URL, baseUrl).apply();
    }

    /**
     * The server's app URL (hello appURL, or scheme and host of the root URL); null until known.
     */
    public static String getAppUrl() {
        return getValue(KEY_APP_URL);
    }

    public static void setAppUrl(String appUrl) {
        setValue(KEY_APP_URL, appUrl);
    }

    /**
     * URL that relative URLs are resolved against: the app URL, else the site base URL, else the
     * default site URL.
     */
    public static String getServerUrl() {
        // Empty strings count as missing, so each fallback is tried in turn. The result is null
        // only when all three are unset.
        String serverUrl = getAppUrl();
        if (TextUtils.isEmpty(serverUrl)) {
            serverUrl = KurogoSite.getBaseUrl();
        }
        if (TextUtils.isEmpty(serverUrl)) {
            serverUrl = KurogoApplication.getDefaultSiteUrl();
        }
        return serverUrl;
    }

    /**
     * Kurogo version of the server, from hello and from the X-Kurogo-Version page header.
     */
    public static String getKurogoVersion() {
        return getValue(KEY_KUROGO_VERSION);
    }

    public static void setKurogoVersion(String version) {
        setValue(KEY_KUROGO_VERSION, version);
    }

    /**
     * The hello capability "outbound-links".
     */
    public static void setOutboundLinks(String outboundLinks) {
        setValue(KEY_OUTBOUND_LINKS, outboundLinks);
    }

    // ==============================
    // Feature flags

    /**
     * Outbound link reports are sent when the server announced the "outbound-links" capability.
     */
    public static boolean isAnalyticsEnabled() {
        String outboundLinks = getValue(KEY_OUTBOUND_LINKS);
        // Only "1" or "true" in any case enables reports. A missing value turns them off.
        return "1".equals(outboundLinks) || "true".equalsIgnoreCase(outboundLinks);
    }

    /**
     * Hash-driven API (menus, siteconfig and sites APIs, saved hashes, unread count); on unless the
     * manifest meta-data turns it off.
     */
    public static boolean isNewApiEnabled() {
        return getMetaFlag(META_NEW_API, true);
    }

    /**
     * Drawer menus from menus.json rather than navigation.json; on unless turned off.
     */
    public static boolean isMenuApiEnabled() {
        return getMetaFlag(META_MENU_API, true);
    }

    /**
     * Navigation group links and the site home navigation bar from siteconfig.json; on unless
     * turned off.
     */
    public static boolean isNavigationEnabled() {
        return getMetaFlag(META_NAVIGATION, true);
    }

    /**
     * Whether the configuration ships with the app, so hello fetches only what is missing; off
     * unless the manifest meta-data turns it on.
     */
    public static boolean isConfigBundled() {
        return getMetaFlag(META_CONFIG_BUNDLED, false);
    }

    private static boolean getMetaFlag(String key, boolean defaultValue) {
        // The volatile field is read once, so the null check and the lookup see the same bundle.
        Bundle data = metaData;
        return data != null ? data.getBoolean(key, defaultValue) : defaultValue;
    }

    // ==============================
    // Resets

    /**
     * Forgets what was saved about the current server before an app switch. Notification
     * credentials stay, since the unregister request sent right after needs them.
     */
    public static void clearSettings() {
        // Per-site stores are not touched. Only the app-wide keys for the current server are
        // removed.
        SharedPreferences preferences = getPreferences();
        if (preferences != null) {
            preferences.edit()
                    .remove(KEY_BASE_URL)
                    .remove(KEY_APP_URL)
                    .remove(KEY_KUROGO_VERSION)
                    .remove(KEY_OUTBOUND_LINKS)
                    .remove(KEY_SITE_IDS_LIST)
                    .apply();
        }
    }

    /**
     * Forgets the selected site, so the next start uses the default site.
     */
    public static void resetSiteSelection() {
        // The Kurogo version, outbound-links flag and site list are kept. Only the selection goes.
        SharedPreferences preferences = getPreferences();
        if (preferences != null) {
            preferences.edit().remove(KEY_BASE_URL).remove(KEY_APP_URL).apply();
        }
    }

    /**
     * Goes back to the default site (kgonative://resetserver) and, as after any site change, asks
     * its hello for the caller, which brings the site's menus to the caller's drawer.
     */
    public static void resetServer(Context caller) {
        KurogoSite.restoreDefaultSite();
        // HelloTask needs an AppCompatActivity. For any other context only the site is restored.
        if (caller instanceof AppCompatActivity) {
            new HelloTask((AppCompatActivity) caller).execute();
        }
    }
}
