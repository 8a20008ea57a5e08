package welbemex.kurogo.network;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.util.HashMap;

import welbemex.kurogo.R;
import welbemex.kurogo.activity.BaseActivity;
import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.application.KurogoApplication;
import welbemex.kurogo.fragment.WebFragment;
import welbemex.kurogo.fragment.WebViewFragment;
import welbemex.kurogo.page.model.PageHeader;
import welbemex.kurogo.navigation.Navigator;
import welbemex.kurogo.navigation.PageNavigator;
import welbemex.kurogo.url.KgoUrl;
import welbemex.kurogo.util.LoginUtils;
import welbemex.kurogo.views.SnackbarLoader;

import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * <p>
 * Interceptor for okhttp3 to ensure that all responses passed to internal 
 * WebViews are returned as quickly as possible. This is accomplished by
 * forcing a network-only call if the initial call returns HTTP 504. 
 * </p><p>
 * This also provides the mechanism for auto-refresh of data after a response
 * is returned. A tag is added to the Request to indicate that the response
 * is intended for an auto-refresh event, and if that response is already 
 * currently being viewed at the time it is returned to the interceptor, then
 * the content of the fragment is updated with the newer version.
 * </p><p>
 * In addition, this interceptor manages redirects, and delegates login redirects 
 * properly as well.
 * </p>
 */
public class BackgroundRefreshInterceptor implements Interceptor {
    public static final String TAG = "d";

    @Override
    public final Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        Request.Builder builder = request.newBuilder();

        // Stage the referer header according to the "originalUrl" from the web fragment if the 
        // last accessed page does not match. If it does match, then use the ajaxUrl of the
        // previous fragment.
        String referer = null;
        // The Referer is only staged when the current activity is a ModuleActivity whose content
        // fragment is a WebFragment; otherwise the request goes out unchanged.
        ModuleActivity moduleActivity;
        AppCompatActivity currentActivity = KurogoApplication.getInstance().currentActivity;
        if (currentActivity instanceof ModuleActivity) {
            moduleActivity = (ModuleActivity) currentActivity;
        } else {
            moduleActivity = null;
        }
        if (null != moduleActivity) {
            WebViewFragment webViewFragment = moduleActivity.getCurrentContentFragment();
            KgoUrl uri = null;
            if (webViewFragment instanceof WebFragment) {
                WebFragment webFragment = (WebFragment) webViewFragment;
                if (!Navigator.originalMatchesLastAccessed(webViewFragment)) {
                    uri = KgoUrl.create(webFragment.originalUrl);
                } else {
                    // Index 1 is the fragment below the current one, so its ajaxUrl stands in as
                    // the referring page.
                    Fragment last = Navigator.getFragmentAt(moduleActivity, 1); // the current is index 0
                    if (null != last && last instanceof WebFragment) {
                        WebFragment previous = (WebFragment) last;
                        uri = KgoUrl.create(previous.ajaxUrl);
                    }
                }

                if (null != uri) {
                    referer = uri.getExternalUrl();
                    if (null != referer) {
                        builder.header("Referer", referer);
                    }
                }
            }
        }

        // Request is immutable; later retries build from the untouched original request, so they
        // carry no staged Referer.
        Request refererRequest = builder.build(); // new immutable request
        String requestURL = refererRequest.url().toString();
        Response response = chain.proceed(refererRequest);
        if (null == response) {
            int retries = 0;
            // retries starts at 0 and the loop runs while retries <= 3, so up to four extra
            // attempts follow the first call before giving up.
            while (null == response && retries <= 3) {
                response = chain.proceed(request.newBuilder().build());
                retries++;
            }
            if (null == response) {
                Log.e(TAG, "Hit max retries");
                throw new IOException("Hit max retries");
            }
        }

        // A 504 here is read as a cache miss, the code OkHttp returns when a cache-only request
        // cannot be served.
        if (504 == response.code()) { // cache miss
            // When the app is in the background there is no point going to the network; throwing
            // ends the call without a page load.
            if (!KurogoApplication.isInForeground()) {
                response.close();
                throw new IOException("App is not active"); // bogus error to short-circuit it
            }

            // If we are positively not connected to the network, stop immediately.
            if (!KurogoApplication.isNetworkAvailable(KurogoApplication.getInstance())) {
                Log.e(TAG, "network problem, show error loading page");
                // The broadcast only goes out when a BaseActivity is current, so other screens see
                // just the IOException.
                if (KurogoApplication.getInstance().currentActivity instanceof BaseActivity) {
                    LocalBroadcastManager.getInstance(KurogoApplication.getInstance().currentActivity).sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
                }
                response.close();
                throw new IOException("Network problem, show error loading page");
            }

            // Next time we should force to the network
            Request.Builder retryBuilder = request.newBuilder();
            // The retry is built from the original request, so it carries no Referer header.
            Request retryRequest = retryBuilder.cacheControl(CacheControl.FORCE_NETWORK).build();
            response = chain.proceed(retryRequest);
            if (null == response) {
                Log.e(TAG, "no cache response, no response force network " + request.url().toString());
                throw new IOException("no cache response, no response on force network");
            }
        }

        // Counts followed redirects; the check after each hop throws once the count exceeds 10, so
        // at most 12 hops are fetched before failing.
        int redirectRetries = 0;
        // If it is a redirect, then follow
        while (isRedirect(response)) {
            String redirectURIHeader = response.header("Location", null);
            String redirectURL = null;
            if (null != redirectURIHeader && !redirectURIHeader.isEmpty()) {
                redirectURL = redirectURIHeader;
                // Location may be relative, so it is resolved against the URL that produced this
                // response.
                HttpUrl rawRedirectURI = response.request().url().resolve(redirectURIHeader);
                if (null != rawRedirectURI) {
                    redirectURL = rawRedirectURI.toString();
                }
            }

            if (null != redirectURL && !redirectURL.isEmpty()) {
                KgoUrl redirectKgoUrl = KgoUrl.create(redirectURL);
                // A login redirect is handed to the Navigator once; while one is pending, later
                // login redirects are followed like any other.
                if (null != redirectKgoUrl && redirectKgoUrl.isInternal()
                        && LoginUtils.isLoginUrl(redirectURL)
                        && !Navigator.isLoginRedirectPending()) {
                    Navigator.redirectToLogin(redirectKgoUrl);
                    // The redirect response itself is returned, so the caller gets the 3xx and the
                    // Navigator handles the login page.
                    return response;
                }
            } else {
                // An empty or missing Location ends the loop with the redirect response as the
                // result.
                break;
            }

            // Go do the redirect
            Response redirectResponse = response;
            try {
                // The flag goes only with the request that follows the redirect: a copy of this
                // request's flags, so the original request's map stays as it was.
                HashMap<String, String> redirectFlags = new HashMap<>();
                if (request.tag(Object.class) instanceof HashMap) {
                    redirectFlags.putAll((HashMap<String, String>) request.tag(Object.class));
                }
                redirectFlags.put("redirectRequest", "true");
                // A 307 or 308 resends the redirected request's method and body; any other
                // redirect is followed with a GET (a HEAD stays a HEAD).
                Request redirected = response.request();
                boolean keepMethod = 307 == response.code() || 308 == response.code() || "HEAD".equals(redirected.method());
                response = chain.proceed(request.newBuilder()
                        .url(redirectURL)
                        .method(keepMethod ? redirected.method() : "GET", keepMethod ? redirected.body() : null)
                        .cacheControl(CacheControl.FORCE_NETWORK)
                        .tag(Object.class, redirectFlags)
                        .build());
                redirectResponse.close();
            } catch (IOException e) {
                // The redirect target could not be fetched: the error goes to the caller
                redirectResponse.close();
                throw e;
            } catch (Exception e) {
                // The redirect target is not a valid url
                break;
            }

            // Checked after the hop is fetched, so the response closed here is the newest redirect
            // target.
            if (redirectRetries > 10) {
                response.close();
                throw new IOException("Hit max redirects");
            }
            redirectRetries += 1;
        }

        // Only a response that really reached the network and carries the backgroundRequest tag
        // flag is treated as a background refresh.
        if (null != response.networkResponse() && hasFlag(request, "backgroundRequest")) { // No loading dialog or internal navigation here
            
            if (response.isSuccessful()) {
                // The postFetch() hook is not called for background requests, so set page options in the interceptor 
                // when instructed by the response headers
                PageHeader.storeForUrl(response,requestURL);
                PageHeader.applyHeaders(response.headers().toMultimap());
            } else {
                // A 304 means the ETag still matched; throwing makes the background callback's
                // onFailure run instead of redrawing identical content.
                if(response.code()==304){
                    response.close();
                    // bogus error to short-circuit it
                    throw new IOException("Cache is up to date");
                }

                Log.w(TAG,"Force network call is not successful for URL: " + response.request().url() + " | Code: " +  response.code() + ": " + response.message());
                // A 401 is raised as its own IOException subtype so callers can tell an auth
                // failure apart from other errors.
                if (401 == response.code()) {
                    response.close();
                    throw new UnauthorizedException(requestURL + " responded with a 401 status code");
                }
            }
        } else if (response.isSuccessful()) {
            // A response served only from cache triggers a separate network refresh whose result
            // may replace the shown page.
            if (null != response.cacheResponse() && null == response.networkResponse()) {
                // While a login redirect is pending no refresh is started, so the cached page is
                // not swapped out during login.
                if (Navigator.isLoginRedirectPending()) {
                    return response;
                }

                OkHttpClient client = CacheUtils.getClient();
                String etag =  response.header("ETag", null);

                Call call;
                // Each refresh gets its own flags map, set before it is attached as the tag; hasFlag
                // on the refreshed request depends on it.
                HashMap<String, String> requestFlags = new HashMap<>();
                requestFlags.put("backgroundRequest", "true");

                Request.Builder retryBuilder = request.newBuilder()
                        .cacheControl(CacheControl.FORCE_NETWORK);

                // put the request flags in the request
                retryBuilder.tag(Object.class, requestFlags);

                if (null != referer) {
                    retryBuilder.header("Referer", referer);
                }

                // Check the etag
                if (!TextUtils.isEmpty(etag)) {
                    // The cached ETag becomes If-None-Match so an unchanged page returns 304
                    // rather than a full body.
                    String ifNoneMatchValue = response.header("ETag", null);
                    if (null != ifNoneMatchValue) {
                        retryBuilder.header("If-None-Match", ifNoneMatchValue);
                    }
                }

                Request retryRequest = retryBuilder.build();
                KgoUrl kgoRequestUrl = KgoUrl.create(requestURL);

                // Only refresh non-API requests in the background; external requests additionally need an ETag.
                if (null != kgoRequestUrl &&
                        !kgoRequestUrl.typeIs("api")
                        && (!TextUtils.isEmpty(etag) || !kgoRequestUrl.typeIs("external"))) {
                    // The refresh runs asynchronously on the shared client, so this call returns
                    // the cached response right away.
                    call = client.newCall(retryRequest);
                    call.enqueue(backgroundCallback);
                } else {
                    call = client.newCall(retryRequest);
                }
            } else {
                // Store the page headers for this URL so later loads can use them.
                final KgoUrl kurogoUrl = KgoUrl.create(requestURL);
                if (null != kurogoUrl) {
                    PageHeader.storeForUrl(response,kurogoUrl.getExternalUrl());
                    PageHeader.applyHeaders(response.headers().toMultimap());
                }
            }
        } else {
            Log.w(TAG,"Unsuccessful response from URL: " + response.request().url() + " | Code: " +  response.code() + ": " + response.message());
        }

        return response;
    }

    public static final class UnauthorizedException extends IOException {
        public UnauthorizedException(String message) {
            super(message);
        }
    }

    private final Callback backgroundCallback = new Callback() {
        /**
         * Called when the background request failed.
         */
        @Override
        public final void onFailure(final Call call, final IOException e) {
            // A failed refresh only matters to the user when the device is offline, in which case
            // connectivity listeners are told.
            if (!KurogoApplication.isNetworkAvailable(KurogoApplication.getInstance())) {
                if (KurogoApplication.getInstance().currentActivity instanceof BaseActivity) {
                    LocalBroadcastManager.getInstance(KurogoApplication.getInstance().currentActivity).sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
                }
            }
        }

        /**
         * Called when the background request is successful.
         * If there is a current activity, the template will be updated
         */
        @Override
        public final void onResponse(final Call call, Response response) {
            // Null or 504 responses are dropped; isEmptyOrTimeout already closed a 504.
            if (isEmptyOrTimeout(response)) {
                return;
            }
            if (!response.isSuccessful()) {
                response.close();
                return;
            }

            if (!hasFlag(response.request(), "backgroundRequest")) {
                // Not a background request, nothing to update
            } else if (hasFlag(response.request(), "redirectRequest")) {
                if (null != response.networkResponse() && null == response.cacheResponse()){    
                    PageHeader options = PageHeader.fromHeaders(response.headers().toMultimap());
                        
                    if (null != options) {
                        // Navigate to the redirected page
                        final String[] pageData = PageNavigator.parseResponse(response);
                        if (KurogoApplication.isInForeground() && KurogoApplication.getInstance().currentActivity instanceof ModuleActivity) {
                             ModuleActivity moduleActivity =
                                     (ModuleActivity)KurogoApplication.getInstance().currentActivity;
                             deliverContent(moduleActivity,pageData,options);
                        }
                    }
                }

            } else {
                AppCompatActivity currentActivity = KurogoApplication.getInstance().currentActivity;
                if (null != currentActivity && currentActivity instanceof ModuleActivity) {
                    final ModuleActivity moduleActivity = (ModuleActivity) currentActivity;
                    Fragment currentFragment = moduleActivity.getCurrentContentFragment();

                    // If the response is still relevant, update the fragment with the new content
                    if (null != currentFragment) {
                        final String activeFragmentTag = currentFragment.getTag();
                        final KgoUrl requestUrl = KgoUrl.create(response.request().url().toString());
                        String requestUrlString = null;
                        if (null != requestUrl) {
                            requestUrlString = requestUrl.getExternalUrl();
                        }

                        // The fragment tag is compared with the external form of the request URL,
                        // so content is replaced only if the same page is still on screen.
                        if (null != activeFragmentTag && activeFragmentTag.equals(requestUrlString)) {
                            if (null != response.networkResponse() && null == response.cacheResponse()){
                                PageHeader options = PageHeader.fromHeaders(response.headers().toMultimap());
                                    
                                if (null != options) {
                                    String stale = response.header("X-Kurogo-Page-AutoRefreshStale", null);
                                    final String[] pageData = PageNavigator.parseResponse(response);
                                    // With refreshOnReturn and a stale header of exactly "0", the
                                    // new content is offered through a broadcast instead of being
                                    // loaded directly.
                                    if (options.refreshOnReturn && stale != null && stale.equals("0")) {
                                        Intent intent = new Intent(SnackbarLoader.ACTION_CONTENT_UPDATE);
                                        // This key is pulled out of the intent within the broadcast receiver
                                        intent.putExtra("PageOptions", options);
                                        intent.putExtra("PageContent", pageData);
                                        if (KurogoApplication.isInForeground() && KurogoApplication.getInstance().currentActivity instanceof ModuleActivity) {
                                            LocalBroadcastManager
                                                    .getInstance(KurogoApplication.getInstance().currentActivity)
                                                    .sendBroadcast(intent);
                                        }
                                    } else if (KurogoApplication.isInForeground() && KurogoApplication.getInstance().currentActivity instanceof ModuleActivity) {
                                        ModuleActivity currentModuleActivity =
                                                (ModuleActivity)KurogoApplication.getInstance().currentActivity;
                                        deliverContent(currentModuleActivity,pageData,options);
                                    } else {
                                        Log.e(TAG,"cannot update page with new content - is app active? " + KurogoApplication.isInForeground());
                                    }
                                }
                            }
                        }
                    }
                }
            }
            
            // Reset the loader suppression once the background response has been handled.
            if (Navigator.isLoaderSuppressed()) {
                // Whichever branch ran, the loader is unsuppressed and the response closed, since
                // every branch falls through here.
                Navigator.setLoaderSuppressed(false);
            }

            // Close the response to release the underlying stream.
            response.close();
        }
    };

    private static boolean hasFlag(Request request, String key) {
        // Only a HashMap tag counts; any other tag type or a missing key reads as false, and
        // values are parsed with Boolean.parseBoolean, so only "true" (any case) is true.
        if (request.tag(Object.class) instanceof HashMap) {
            HashMap data = (HashMap) request.tag(Object.class);
            if (null != data) {
                Object value = data.get(key);
                if (null != value) {
                    return Boolean.parseBoolean(value.toString());
                }
            }
        }
        return false;
    }

    private static boolean isRedirect(Response response) {
        String redirectURIHeader = response.header("Location", null);
        // 201 counts as a redirect even without a Location header; 3xx counts only with a
        // non-empty Location.
        return 201 == response.code() ||
                (response.code() >= 300 && response.code() < 400 && null != redirectURIHeader && !redirectURIHeader.isEmpty());
    }
    
    /**
    * Loads the parsed page data and page options into the current content fragment on the UI thread.
    */
    public static void deliverContent(final ModuleActivity moduleActivity, final String[] pageData, final PageHeader options) {
        // The fragment is captured now, on the calling thread, so the UI thread loads into this
        // fragment even if another replaces it first.
        final WebViewFragment fragment = moduleActivity.getCurrentContentFragment();
        moduleActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (null != fragment) {
                    PageNavigator.loadPageData(fragment,pageData);
                    if (fragment instanceof WebFragment) {
                        if(null!= options){
                            ((WebFragment) fragment).applyPageOptions(options);
                        }
                    }
                } else {
                    Log.w(TAG, "no fragment for network response");
                    Toast.makeText(moduleActivity, R.string.generic_error_description, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Closes a 504 itself, so callers must not use the response after this returns true.
     */
    public static boolean isEmptyOrTimeout(Response response) {
        if (null == response) {
            return true;
        } else if (504 == response.code()) {
            // ...clean up the empty 504 response by closing
            response.close();
            return true;
        }
        return false;
    }
}
