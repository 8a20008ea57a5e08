package welbemex.kurogo.url;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import welbemex.kurogo.application.AppConstants;
import welbemex.kurogo.application.AppSettings;
import welbemex.kurogo.application.PluginManager;
import welbemex.kurogo.plugin.ActivityPlugin;
import welbemex.kurogo.plugin.Plugin;
import welbemex.kurogo.plugin.RouteItem;
import welbemex.kurogo.config.KurogoSite;

import okhttp3.HttpUrl;

/**
 * 
 * Encapsulates various ways of Internal URLs used by the app
 *
 *
 */
public class KgoUrl {

    public static final String TAG = "a";

    private Uri kgoUri = null;
    public Uri externalUri = null;
    public Uri absoluteUri = null;
    private String originalUrl = null;

    /**
     * Holds _kgologin_* and _kgourl_* parameters (not _kgourl_lat*), plus _kgourl_type filled in
     * after parsing when the query lacks it.
     */
    private final HashMap<String, String> kgoParams = new HashMap<String, String>();
    private final HashMap<String, String> externalParams = new HashMap<String, String>();
    /**
     * Every parameter that has a value, of both kinds; HashMap order means a rebuilt query can
     * list parameters in a different order than the input.
     */
    public final HashMap<String, String> params = new HashMap<String, String>();
    /**
     * Names that appeared without '=', e.g. "?flag&a=1" stores "flag" here; buildUri puts them in
     * front of the rebuilt query.
     */
    private final ArrayList<String> valuelessKeys = new ArrayList<String>();

    /**
     * Assigned only while null, so a later parse of the same object keeps the type found first.
     */
    public String type = null;
    private String navigationParent=null;

    /**
     * Types whose externalUri leaves out the Kurogo parameters.
     */
    private static final Set<String> EXTERNAL_TYPES = new HashSet<String>();
    private static final Set<String> SCOPE_TYPES = new HashSet<String>();
    static {
        EXTERNAL_TYPES.add("external");
        EXTERNAL_TYPES.add("native_app");
        EXTERNAL_TYPES.add("native_plugin");
        EXTERNAL_TYPES.add("share");
        EXTERNAL_TYPES.add("email");
        EXTERNAL_TYPES.add("phone");
        EXTERNAL_TYPES.add("sms");

        SCOPE_TYPES.add("none");
        SCOPE_TYPES.add("site");
        SCOPE_TYPES.add("current");
        SCOPE_TYPES.add("module");

    }

    /**
     * Initialize this object's members by parsing the URL
     */
    protected KgoUrl(String url) {
        // Any exception is logged and the object is left partly filled; externalUri may then be
        // null, which create turns into a null result.
        try {
            parseUrl(url);
        } catch (Exception e) {
            Log.e(TAG, "Exception creating KGOURL: " + e.toString());
        }
    }

    /**
     * Parse the URL string to retrieve:
     * 1) The full URL with Kurogo-specific params
     * 2) The full URL without Kurogo-specific params
     * 3) The type of data represented
     * @param url
     */
    private void parseUrl(String url) {

        // Null or empty input leaves every Uri field and the type null.
        if ((url == null) || (url.isEmpty())) {
            return;
        }
        this.originalUrl = url; // Save the original URL
        // Only valuelessKeys is reset; params, kgoParams and externalParams keep earlier entries,
        // and a repeated key overwrites its old value.
        valuelessKeys.clear();

        boolean isRelative = false;
        Uri navUri = Uri.parse(url).normalizeScheme();

        // Check to see if the URL is relative.
        isRelative = navUri.isRelative();
        if(isRelative) {
            HttpUrl server = HttpUrl.parse(AppSettings.getServerUrl());

            if(server != null) {
                HttpUrl appUrl = server.resolve(url);

                if(appUrl != null) {
                    navUri = Uri.parse(appUrl.toString());
                }
            }
        }

        // Check to make sure you have a scheme
        String scheme = navUri.getScheme();
        // Returning here leaves absoluteUri and externalUri null, so create returns null for this
        // input.
        if(scheme == null){
            Log.w(TAG, "Unable to determine scheme for URI: " + navUri.toString());
            return;
        }

        // Check if this is a kgo URL and rebuild it against the site base if necessary
        if (scheme.equals("kgo")) {

            if (type == null) {
                this.type = navUri.getHost();
            }
            if ((this.type != null) && (this.type.equals("web") || this.type.equals("api"))) {
                navUri = rebuildForApp(navUri);
            }
        }

        // If this is not a relative URL, parse out the various types of query parameters.
        if ((navUri.isHierarchical()) && (navUri.getQuery() != null) && (!navUri.getQuery().isEmpty())) {

            // Unregistered parameters are accepted, their values pass a sanitizer that allows
            // everything but NUL, and names with no '=' are kept with a null value.
            QueryParser parser = new QueryParser();
            parser.setAllowUnregisteredParamaters(true);
            parser.setUnregisteredParameterValueSanitizer(QueryParser.getAllButNulLegal());
            parser.parseQuery(navUri.getEncodedQuery());
            Set<String> keys = parser.getParameterSet();

            if ((keys != null) && (keys.size() > 0)) {

                for (String key : keys) {
                    String value = parser.getValue(key);

                    if (value == null) {
                        valuelessKeys.add(key);
                    } else {

                        // Login parameters and Kurogo-specific parameters (except _kgourl_lat...) count as Kurogo parameters
                        boolean kgoParam = key.startsWith("_kgologin_")
                                || (key.startsWith("_kgourl_") && !key.startsWith("_kgourl_lat"));

                        // E.g. "_kgourl_type=web" and "_kgologin_action=x" count as Kurogo
                        // parameters, while "_kgourl_latitude=1" counts as external.
                        if ( kgoParam ) {
                            kgoParams.put(key, value);

                            // A query type applies only when no type is set yet, so a kgo host
                            // wins over _kgourl_type.
                            if ((type == null) && (key.equals("_kgourl_type"))) {
                                this.type = value;
                            } else if(key.equals("_kgourl_navigationparent")) {
                                this.navigationParent=value;
                            }
                        } else {
                            externalParams.put(key, value);
                        }
                        params.put(key, value);
                    }
                }
            }
        }

        // Set type based on the scheme if it isn't explicitly set in the query
        if (type == null) {
            // Scheme fallback, e.g. "tel:123" becomes "phone" and "mailto:a@b" becomes "email";
            // other schemes leave type null.
            switch (scheme) {
                case "tel":
                case "phone":
                    type = "phone";
                    break;

                case "email":
                case "mailto":	
                    type = "email";
                    break;

                case "sms":
                    type = "sms";
                    break;

                case "webcal":
                    type = "webcal";
                    break;
            }
        }

        // Set the URL type if you have a valid base URL for the Kurogo server and it doesn't have and explicit type
        if ((type == null) && (navUri.isHierarchical())) {

            String kgoBase = KurogoSite.getBaseUrl();

            if (kgoBase != null) {

                Uri baseUri = Uri.parse(kgoBase);

                if (sameHost(baseUri, navUri) && pathsMatch(baseUri, navUri)) {
                	type = "web";

                } else {
                	type = "external";
                }
            }
        }

        if (type == null) {
        	type = "unknown";
        }

        // Records the final type in kgoUri without replacing a type given explicitly in the query.
        if (!kgoParams.containsKey("_kgourl_type")) {
            kgoParams.put("_kgourl_type", type);
        }

        // Build out the different forms of the URL
        this.absoluteUri = buildUri(navUri, params);
        this.kgoUri = buildUri(navUri, kgoParams);

        if (EXTERNAL_TYPES.contains(type)){
            //For these types, the Kurogo-specific parameters are left out.
            this.externalUri = buildUri(navUri, externalParams);	
        } else {
            this.externalUri = buildUri(navUri, params);
        }
    }


    /**
     * Returns null whenever no externalUri was built: null or empty input, no scheme, or an
     * exception while parsing.
     */
    public static KgoUrl create(String urlString) {
        KgoUrl kgoUrl = new KgoUrl(urlString);

        if (kgoUrl.getExternalUrl() != null) {
            return kgoUrl;

        } else {
            return null;
        }
    }


    public static KgoUrl fromIntent(Intent intent) {

        // Only intents carrying both an action and a data URI are treated as app links.
        if ((intent.getAction() == null) || (intent.getData() == null)) {
            return null;

        } else {

            String intentUrl = intent.getData().toString();
            KgoUrl appLinkUrl = KgoUrl.create(intentUrl);

            if (appLinkUrl == null) {
                return null;
            }

            // addParam parses again, but the type is already set, so this only adds the parameter
            // and the type stays as parsed.
            if (!appLinkUrl.hasParam("_kgourl_type")) {
                appLinkUrl.addParam("_kgourl_type", "internal");
            }

            // Default the navigation parent of app links to internal
            String navParentParam = appLinkUrl.getParam("_kgourl_navigationparent");

            // A missing, empty or "current" navigation parent becomes "internal" for links opened
            // from outside.
            if (navParentParam == null || navParentParam.isEmpty() || navParentParam.equals("current")) {
                appLinkUrl.addParam("_kgourl_navigationparent", "internal");
            }

            Log.d(TAG, "Opening App Link: " + appLinkUrl.getAbsoluteUrl());

            return appLinkUrl;
        }
    }


    /**
     * Builds the URI from the base with the given query parameters, followed by the parameters without a value.
     * If the URI is opaque, assume this is a mailto:/tel: URL for which we don't need to append any parameters, etc.
     * @param base
     * @param params
     */
    private Uri buildUri(Uri base, HashMap<String, String> params) {

        // The query is rebuilt from the given map, while opaque URIs such as mailto: keep their
        // scheme-specific part unchanged.
        Uri.Builder uriBuilder = base.normalizeScheme().buildUpon();

        if (!base.isOpaque()) {

            uriBuilder.clearQuery();

            for (String key : params.keySet()) {
                uriBuilder.appendQueryParameter(key, params.get(key));
            }
        }

        // Valueless names go first, e.g. ["flag"] with query "a=1" gives "flag&a=1". Each name is
        // unescaped and then encoded so that an already-escaped name is not escaped twice.
        if (valuelessKeys.isEmpty()) {
            return uriBuilder.build().normalizeScheme();

        } else {

            Uri uri = uriBuilder.build();
            String query = uri.getQuery();
            StringBuilder valuelessBuilder = new StringBuilder();
            Iterator<String> iterator = valuelessKeys.iterator();

            while (iterator.hasNext()) {

                valuelessBuilder.append(Uri.encode(new QueryParser().unescape(iterator.next())));

                if (!iterator.hasNext()) {

                    if ((query != null) && (!query.isEmpty())) {
                        valuelessBuilder.append("&");
                    }

                } else {
                    valuelessBuilder.append("&");
                }
            }

            String encodedQuery = valuelessBuilder.toString();

            if (encodedQuery.isEmpty()) {
                encodedQuery = null;
            }

            if ((query != null) && (!query.isEmpty())) {
                encodedQuery += query;
            }

            // Set as an encoded query so the joined string is not escaped again.
            uriBuilder.encodedQuery(encodedQuery);

            return uriBuilder.build().normalizeScheme();
        }
    }


    private static Uri rebuildForApp(Uri base) {

        List<String> basePath = base.getPathSegments();
        Set<String> parameterNames = base.getQueryParameterNames();
        Uri.Builder uriBuilder = Uri.parse(KurogoSite.getBaseUrl()).buildUpon();

        for (String segment : basePath) {
            uriBuilder.appendPath(segment);
        }

        QueryParser parser = new QueryParser();
        parser.setAllowUnregisteredParamaters(true);
        parser.setUnregisteredParameterValueSanitizer(QueryParser.getAllButNulLegal());
        if (base.getEncodedQuery() != null) {
            parser.parseQuery(base.getEncodedQuery());
        }
        ArrayList<String> valueless = new ArrayList<String>();

        for (String parameterName : parameterNames) {
            String value = parser.getValue(parameterName);

            if (value == null) {
                valueless.add(parameterName);

            } else {
                uriBuilder.appendQueryParameter(parameterName, value);
            }
        }

        if (valueless.isEmpty()) {
            return uriBuilder.build();

        } else {

            Uri uri = uriBuilder.build();
            // The encoded query is used here so appended values keep their escaping when joined
            // with the valueless names.
            String query = uri.getEncodedQuery();
            StringBuilder valuelessBuilder = new StringBuilder();
            Iterator<String> iterator = valueless.iterator();

            while (iterator.hasNext()) {

                valuelessBuilder.append(Uri.encode(parser.unescape(iterator.next())));

                if (!iterator.hasNext()) {

                    if ((query != null) && (!query.isEmpty())) {
                        valuelessBuilder.append("&");
                    }

                } else {
                    valuelessBuilder.append("&");
                }
            }

            String encodedQuery = valuelessBuilder.toString();

            if (encodedQuery.isEmpty()) {
                encodedQuery = null;
            }

            if ((query != null) && (!query.isEmpty())) {
                encodedQuery += query;
            }

            uriBuilder.encodedQuery(encodedQuery);

            return uriBuilder.build();
        }
    }


    /**
     * True only when _kgourl_siteswitch is non-empty and the type is "app" or "site".
     */
    public final boolean isSiteSwitch() {
        String siteSwitch = kgoParams.get("_kgourl_siteswitch");

        if ((siteSwitch != null) && (!siteSwitch.isEmpty()) && (typeIs("app") || typeIs("site"))) {
            return true;

        } else {
            return false;
        }
    }

    public final boolean isContactType() {
        return (type.equals("phone")
            || type.equals("email")
            || type.equals("sms"));
    }

    /** Internal URLs start with the app prefix or carry a login action
     */
    public final boolean isInternal() {
        // originalUrl is replaced on every parse, so after addParam or setScheme this tests the
        // rebuilt absolute URL.
        return (getOriginalUrl().startsWith(AppConstants.APP_PREFIX) || hasParam("_kgologin_action"));
    }
    
    public final boolean isNativeApp() {
        return type.equals("native_app");
    }

    public final boolean isExternal() {
        return type.equals("external");
    }

    public final boolean isActivityPlugin() {

        // getPlugin creates a new plugin on each call; a plugin that is not an ActivityPlugin is
        // logged and gives false.
        Plugin plugin = getPlugin();

        if ((plugin != null) && (!(plugin instanceof ActivityPlugin))) {
            Log.w(TAG, "Plugin is not an activity " + plugin.name);
        }

        return (plugin instanceof ActivityPlugin);
    }

    /**
     * Returns true if the given KGOURLs have the same URL
     */
    public static boolean isSameUrl(KgoUrl url1, KgoUrl url2) {

        if ((url1 == null) || (url2 == null)) {
            return false;
        }

        // Compares the externalUrl strings, so Kurogo parameters are ignored only for external
        // types.
        return (url1.getExternalUrl().equals(url2.getExternalUrl()));
    }

    public static boolean sameHost(Uri first, Uri second) {

        // A null host on the first URI means no match; a null host on the second never equals a
        // non-null first host.
        if ((first == null) || (first.getHost() == null)) {
            return false;
        }

        return (first.getHost().equals(second.getHost()));
    }

    /**
     * Returns true if the path segments of secondUri agree with those of firstUri at every position both have.
     */
    private static boolean pathsMatch(Uri firstUri, Uri secondUri) {

        // Compares only the positions both lists have, so [app] matches [app, news], [app, x]
        // matches [app], and [app] against [other] fails.
        List<String> first = firstUri.getPathSegments();
        List<String> second;

        if (first != null) {
            second = secondUri.getPathSegments();

        } else {
            return false;
        }

        if (second == null) {
            return false;
        }

        int index = 0;
        for (String segment : first) { 

            int i = index++;

            if (second.size() > i && second.get(i) != null && !second.get(i).equals(segment) ) {
                return false;
            }
        }

        return true;
    }

    /* Returns if the URL is an intent type (an URI starting with 'intent://')
     * Returns true if URL is an intent type, else false
     */
    public final boolean isIntent() {
        // Checks the scheme of the absolute URL.
        Uri uri = Uri.parse(getAbsoluteUrl());

        if (uri == null)
            return false;

        String scheme = uri.getScheme();
        
        if (scheme == null) {
            return false;
        } else {
            return (scheme.equals("intent"));
        }
    }


    //Getters
    public final String getAbsoluteUrl() {
        return this.absoluteUri != null ? this.absoluteUri.toString() : null;
    }


    public final String getExternalUrl() {
        return this.externalUri != null ? this.externalUri.toString() : null;
    }


    public final String getOriginalUrl() {
        return this.originalUrl;
    }


    public final String getParam(String key) {
        return params.get(key);
    }


    public final boolean hasParam(String key) {
        return params.containsKey(key);
    }


    /**
     * Appends to absoluteUri and parses the whole URL again; the type found earlier is kept.
     */
    public final void addParam(String key,String value) {
        if(this.absoluteUri != null) {
            Uri uri = this.absoluteUri.buildUpon().appendQueryParameter(key, value).build();
            parseUrl(uri.toString());
        }

        else {
            Log.w(TAG, "Absolute URL was null, which indicates that the KGOURL object was not initialized with a valid URI. Could not add parameter '"
                    + key + "' to KGOURL.");
        }
    }


    public final String getHost() {
        return this.absoluteUri != null ? this.absoluteUri.getHost() : null;
    }


    public final String getPath() {
        return this.absoluteUri != null ? this.absoluteUri.getPath() : null;
    }


    public final String getScheme() {
        return this.absoluteUri != null ? this.absoluteUri.getScheme() : null;
    }

    
    public final void setScheme(String scheme) {
        // Needs a non-null absoluteUri; the new scheme is parsed again, but the existing type is
        // not recomputed from it.
        Uri uri = absoluteUri.buildUpon().scheme(scheme).build();
        parseUrl(uri.toString());
    }
    
    public final String getNavigationParent() {
        return kgoParams.get("_kgourl_navigationparent");
    }


    public static Set<String> getScopeTypes() {
        return SCOPE_TYPES;
    }


    public final Plugin getPlugin() {

        // A plugin is created only for web or external URLs that carry _kgourl_nativeplugin, whose
        // decoded value becomes the route.
        if(type.equals("web") || type.equals("external")) {

            String nativePlugin = kgoParams.get("_kgourl_nativeplugin");

            if (nativePlugin != null) { 
                RouteItem routeItem = new RouteItem(Uri.decode(nativePlugin));
                return PluginManager.createPlugin(routeItem);
            }
        }

        return null;
    }


    public final boolean typeIs(String type) {
        // The argument shadows the field and is the receiver, so a null field type gives false.
        return type.equals(this.type);
    }

    @Override
    public String toString(){
        return "KGOURL: " + getAbsoluteUrl();
    }
}
