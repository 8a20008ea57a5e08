/*
 * Requests the kurogo hello endpoint and applies its answer to global app and site settings such
 * as the version, app URL, root URL, authority, messaging module and capabilities. fetch enqueues
 * the request asynchronously, and fetchSync runs it on the calling thread and keeps the context
 * weakly for later UI work. The Response overload of handleResponse routes by outcome: a response
 * arriving while the app is in the background is dropped; status 9 leads to the location splash; a
 * success passes the body to the parser with this request; 410 notifies site listeners; any other
 * failure offers to restore the default site. Two static volatile flags, requestPending and
 * responseDeferred, are shared with HelloTask so hellos do not overlap and a dropped or failed
 * hello is recorded.
 */
package welbemex.kurogo.network;

import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Iterator;

import welbemex.kurogo.R;
import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.application.AppSettings;
import welbemex.kurogo.application.KurogoApplication;
import welbemex.kurogo.config.KurogoSite;
import welbemex.kurogo.config.LocationProvider;
import welbemex.kurogo.error.GenericError;
import welbemex.kurogo.error.KurogoError;
import welbemex.kurogo.fragment.LocationSplashFragment;
import welbemex.kurogo.navigation.Navigator;
import welbemex.kurogo.util.DialogUtils;
import welbemex.kurogo.util.StringUtils;
import welbemex.kurogo.util.UrlUtils;

import okhttp3.Call;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class HelloRequest extends ApiRequest {

    public static final String TAG = "f";

    /**
     * True from the moment a hello is claimed until its response is handled or dropped. HelloTask
     * will not start another hello while it is set.
     */
    private static volatile boolean requestPending;
    /**
     * Set when a hello response was dropped in the background or could not be fetched. Cleared
     * once a response is handled or a status 9 is processed.
     */
    private static volatile boolean responseDeferred;
    /**
     * When false, findContentFragment returns null and parse errors are not passed on. A 410 with
     * enabled false falls through to the generic failure dialog instead of the site listeners.
     */
    public boolean enabled = true;

    /**
     * Set to true by both location-required paths in handleResponse.
     */
    private boolean needsLocation = false;

    /**
     * Targets module kurogo and page hello. Any parser already assigned is kept, and a new
     * ResponseParser is made only when none exists.
     */
    HelloRequest() {
        super("kurogo", "hello");

        if (parser == null) {
            parser = new ResponseParser();
        }
    }

    @Override
    public final void fetch() {
        // This request is passed as the callback, so onResponse runs when the reply arrives.
        CacheUtils.enqueue(getUrl(), this);
    }

    @Override
    public final Response fetchSync(Context context) {
        // The context is held weakly so findContentFragment and the failure dialog can reach the
        // activity without keeping it alive.
        contextRef = new WeakReference<>(context);
        return CacheUtils.execute(context, getUrl());
    }

    @Override
    public final boolean handleResponse(JsonNode root) {

        // A null root is a failed handle and leaves every setting untouched.
        if (root == null) {
            return false;
        }

        // Each field below is applied only when present and not JSON null. An absent key keeps the
        // previous value rather than clearing it.
        JsonNode versionNode = root.get("version");
        if (versionNode != null && !versionNode.isNull()) {
            AppSettings.setKurogoVersion(versionNode.asText());
        }

        JsonNode appUrlNode = root.get("appURL");
        if (appUrlNode != null && !appUrlNode.isNull()) {
            AppSettings.setAppUrl(appUrlNode.asText());
        }

        JsonNode rootUrlNode = root.get("rootURL");
        if (rootUrlNode != null && !rootUrlNode.isNull()) {
            String rootUrl = StringUtils.trimEnd(rootUrlNode.asText(), "/");

            // without an app URL, derive it from the scheme and host of the root URL
            if (AppSettings.getAppUrl() == null) {
                // The app URL was set just above when the response had appURL, so this runs only
                // when neither the response nor the settings supply one. A parse failure here is
                // logged and does not stop the remaining fields.
                try {
                    Uri rootUri = Uri.parse(rootUrl);
                    // The path is dropped. Only the scheme, "://" and UrlUtils.hostWithPort of the
                    // root URI are kept.
                    String appBaseUrl = rootUri.getScheme() + "://" +
                            UrlUtils.hostWithPort(rootUri);
                    AppSettings.setAppUrl(appBaseUrl);
                } catch (Exception e) {
                    Log.e(TAG, "Error setting app URL: " + e.toString());
                }
            }

            try {
                // This call has its own try block, so a rejected base URL is only logged and the
                // fields after it are still applied.
                KurogoSite.setBaseUrl(rootUrl);
            } catch (Exception e) {
                Log.e(TAG, "Exception in Hello parseResponse: " + e.toString());
            }
        }

        JsonNode homeUrlNode = root.get("homeURL");
        if (homeUrlNode != null && !homeUrlNode.isNull()) {
            KurogoSite.setHomeUrl(homeUrlNode.asText());
        }

        JsonNode authorityNode = root.get("authority");
        if (authorityNode != null && !authorityNode.isNull()) {
            KurogoSite.setAuthority(authorityNode.asText());
            Log.d(TAG, "Authority: " + KurogoSite.getAuthority());
        }

        JsonNode authFailedNode = root.get("authfailedURL");
        if (authFailedNode != null && !authFailedNode.isNull()) {
            KurogoSite.setAuthFailedUrl(
                    authFailedNode.asText());
        }

        JsonNode modulesNode = root.get("modules");
        if (modulesNode != null && !modulesNode.isNull()) {
            parseModules(modulesNode);
        }

        JsonNode capabilitiesNode = root.get("capabilities");
        if (capabilitiesNode != null && !capabilitiesNode.isNull()) {
            // continuous-geolocation is read as a boolean. outbound-links is stored as text.
            JsonNode geoNode = capabilitiesNode.get("continuous-geolocation");
            if (geoNode != null && !geoNode.isNull()) {
                LocationProvider.setRequiresGeolocation(geoNode.asBoolean());
            }

            JsonNode urlNode = capabilitiesNode.get("outbound-links");
            if (urlNode != null && !urlNode.isNull()) {
                AppSettings.setOutboundLinks(urlNode.asText());
            }
        }

        // Returns true whenever root is non-null, even if it carried none of these fields.
        return true;
    }

    /**
     * Returns the fragment in R.id.content_frame. It uses the stored context if that is a
     * ModuleActivity, and otherwise the application's current activity if that one is. The result
     * is null when the app is in the background, enabled is false, or neither activity is a
     * ModuleActivity.
     */
    public final Fragment findContentFragment() {
        Fragment f = null;
        if (KurogoApplication.isInForeground() && enabled) {
            Context context = contextRef.get();
            if (!(context instanceof ModuleActivity)) {
                if (KurogoApplication.getInstance().currentActivity instanceof ModuleActivity) {
                    return KurogoApplication.getInstance().currentActivity.getSupportFragmentManager()
                            .findFragmentById(R.id.content_frame);
                }
            } else {
                return ((ModuleActivity) context).getSupportFragmentManager().findFragmentById(R.id.content_frame);
            }
        }
        return f;
    }

    /**
     * Handles the raw hello response. Every path ends with requestPending cleared, so a later
     * HelloTask can start.
     */
    public final void handleResponse(Response response) {

        // While in the background the body is closed unread and responseDeferred is set, so
        // isResponseDeferred reports that the hello was not applied.
        if (!KurogoApplication.isInForeground()) {
            Log.e(TAG, "app is in bg, dropping hello response");
            response.close();
            responseDeferred = true;
            requestPending = false;
            return;
        }

        // Status code 9 is treated as location being required. If the location splash already
        // fills the content frame, it rechecks access; otherwise the splash is started on the
        // current ModuleActivity.
        if (!response.isSuccessful() && response.code() == 9) {
            Log.w(TAG, "Completing hello requires location");
            needsLocation = true;
            // If LocationSplashFragment is showing, do nothing and check again for location access.
            Fragment f = findContentFragment();
            if (f == null || !LocationSplashFragment.TAG.equals(f.getTag())) {
                Log.w(TAG, "got a splash fragment? " + (f != null));
                // Show LocationSplashFragment if not already showing.
                if (KurogoApplication.getInstance().currentActivity instanceof ModuleActivity) {
                    LocationSplashFragment.startDataLoad((ModuleActivity) KurogoApplication.getInstance().currentActivity);
                }
            } else {
                ((LocationSplashFragment) f).checkLocationAccess();
            }

            if (response.body() != null) {
                response.close();
            }

            // Unlike the background drop, this path clears responseDeferred.
            responseDeferred = false;
            requestPending = false;
            return;
        }

        if (response.isSuccessful()) {
            ResponseBody body = response.body();
            if (body != null) {
                String result;
                try {
                    // Reads the whole body at once. On an IOException the response is closed and
                    // the method returns with requestPending cleared and responseDeferred left
                    // unchanged.
                    result = body.string();
                } catch (IOException e) {
                    requestPending = false;
                    e.printStackTrace();
                    Log.e(TAG, "hello response body is bad");
                    response.close();
                    return;
                }

                // If the parse fails with an error other than code 9, the error goes to
                // KurogoSite.notifySiteListeners, but only while the request is enabled.
                if (!parser.parseResponse(result, this)) {
                    // parser.error carries the code. A code of 9 from the parsed body takes the
                    // same location route as an HTTP status of 9.
                    KurogoError error = parser.error;
                    Log.e(TAG, "Error parsing hello" + error.message);
                    if (enabled) {
                        if (9 == error.code) {
                            Log.w(TAG, "Parse error, hello requires location");
                            needsLocation = true;
                            // If LocationSplashFragment is showing, do nothing
                            // and check again for location access.
                            Fragment f = findContentFragment();
                            // With the splash already showing, only the access check is repeated.
                            // The early return skips closing the response below.
                            if (f != null && LocationSplashFragment.TAG.equals(f.getTag())) {
                                requestPending = false;
                                ((LocationSplashFragment) f).checkLocationAccess();
                                return;
                            }
                            // Otherwise the splash is shown, and its own hello leads to the
                            // location prompt.
                            if (KurogoApplication.getInstance().currentActivity instanceof ModuleActivity) {
                                final ModuleActivity activity = (ModuleActivity) KurogoApplication.getInstance().currentActivity;
                                requestPending = false;
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Navigator.showSplash(activity);
                                    }
                                });
                            }
                        } else {
                            KurogoSite.notifySiteListeners(error);
                        }
                    }
                } else {
                    // The X-Kurogo-Device header is stored as the fallback URL only when none is
                    // stored yet, so the first successful hello sets it and later ones keep it. A
                    // missing header passes null.
                    if (TextUtils.isEmpty(KurogoSite.getFallbackUrl())) {
                        KurogoSite.setFallbackUrl(response.header("X-Kurogo-Device", null));
                    }
                    // Site info is saved only after a body that parsed successfully.
                    KurogoSite.saveSiteInfo();
                }
            }
        } else if (response.code() == 410 && enabled) {
            // The site is gone: the site listeners show the error screen, which leads back to the
            // default site.
            KurogoSite.notifySiteListeners(new GenericError(410, response.message(), null));
        } else {

            // Any other status shows a dialog on the requesting activity, so the stored context
            // must be an AppCompatActivity. The dialog's button restores the default site and
            // starts a new HelloTask.
            Log.w(TAG, "response was not successful: " + response.code());
            if (contextRef != null) {
                final AppCompatActivity activity = (AppCompatActivity) contextRef.get();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public final void run() {
                            DialogUtils.showMessageDialog(activity, activity.getString(R.string.error_site_switch_failed),
                                    activity.getString(R.string.error_site_switch_failed_description),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public final void onClick(DialogInterface dialog, int which) {
                                            KurogoSite.restoreDefaultSite();
                                            new HelloTask(activity).execute();
                                        }
                                    });
                        }
                    });
                }
            }
        }

        if (response.body() != null) {
            response.close();
        }

        requestPending = false;
        responseDeferred = false;
    }

    @Override
    public final void onResponse(Call call, Response response) {

        // Responses flagged by BackgroundRefreshInterceptor.isEmptyOrTimeout are ignored and leave
        // both flags unchanged.
        if (BackgroundRefreshInterceptor.isEmptyOrTimeout(response)) {
            return;
        }

        handleResponse(response);
        requestPending = false;
    }

    /**
     * Each module is read on its own, so one missing either field sets no messaging module id.
     */
    private static void parseModules(JsonNode data) {

        // Scans the modules array. A module with parentId kurogo_messaging or modo_notifications
        // and a non-empty id becomes the messaging module id. When several modules match, the last
        // one wins.
        if (data == null || data.isNull()) {
            return;
        }

        Iterator<JsonNode> elements = data.elements();
        String id = null;
        String parentId = null;

        while (elements.hasNext()) {
            JsonNode module = elements.next();
            if (module == null || module.isNull()) {
                continue;
            }
            // Both fields are reset for each element so values from the previous module are not
            // reused.
            id = null;
            parentId = null;

            JsonNode idNode = module.get("id");
            if (idNode != null && !idNode.isNull()) {
                id = idNode.asText();
            }

            JsonNode parentIdNode = module.get("parentId");
            if (parentIdNode != null && !parentIdNode.isNull()) {
                parentId = parentIdNode.asText();
            }

            if (parentId != null && !TextUtils.isEmpty(id)) {
                if (parentId.equals("kurogo_messaging") || parentId.equals("modo_notifications")) {
                    KurogoSite.setMessagingModuleId(id);
                }
            }
        }
    }

    /**
     * Reads the same flag as isRequestPending.
     */
    public static boolean isRequestInFlight() {
        return requestPending;
    }

    /**
     * HelloTask uses this to claim the request before fetching and to release it on its early
     * exits.
     */
    public static void setRequestPending(boolean pending) {
        requestPending = pending;
    }

    public static boolean isRequestPending() {
        return requestPending;
    }

    public static boolean isResponseDeferred() {
        return responseDeferred;
    }

    public static void setResponseDeferred(boolean deferred) {
        responseDeferred = deferred;
    }
}
