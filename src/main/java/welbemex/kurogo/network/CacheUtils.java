package welbemex.kurogo.network;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.util.Map;

import welbemex.kurogo.application.AppSettings;
import welbemex.kurogo.config.KurogoSite;
import welbemex.kurogo.url.KgoUrl;

import okhttp3.Cache;
import okhttp3.CacheControl;
import okhttp3.Callback;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Every HTTP request of the app, on the shared client (KurogoHttpClient.client).
 * <p>
 * Pages are fetched cache first: the request is cache-only, BackgroundRefreshInterceptor reads
 * the 504 of a cache miss and goes to the network, and refreshes a page served from cache in the
 * background. Calls that must show the server's current answer force the network; API calls,
 * downloads and external fetches follow the server's cache headers.
 * </p><p>
 * kgo:// URLs are resolved through KgoUrl. Synchronous calls return null on failure;
 * asynchronous calls report failures to the callback's onFailure.
 * </p>
 */
public final class CacheUtils {
    public static final String TAG = CacheUtils.class.getSimpleName();

    /**
     * Shares the client's cache and pool but has no interceptors and no cookies, so a cache-only
     * request ends with the cache's 504 instead of going to the network, and leaves the cookie
     * jar alone.
     */
    private static OkHttpClient cacheOnlyClient;

    private CacheUtils() {
    }

    public static OkHttpClient getClient() {
        return KurogoHttpClient.client;
    }

    // ==============================
    // Requests

    /**
     * A GET request for the URL with the Kurogo headers, or null when the URL cannot be fetched
     * (no client yet, or not an http(s) URL once kgo:// is resolved).
     */
    public static Request.Builder newRequestBuilder(String url) {
        // getClient() is null until KurogoHttpClient.client is set, so requests made before then
        // return null.
        if (url == null || getClient() == null) {
            return null;
        }
        if (url.startsWith("kgo:")) {
            KgoUrl kgoUrl = KgoUrl.create(url);
            // A kgo: URL with no external form ends up null and fails the check below.
            url = kgoUrl != null ? kgoUrl.getExternalUrl() : null;
        }
        // HttpUrl.parse returns null for anything that is not an http or https URL.
        HttpUrl httpUrl = url != null ? HttpUrl.parse(url) : null;
        if (httpUrl == null) {
            Log.w(TAG, "Cannot request URL: " + url);
            return null;
        }

        Request.Builder builder = new Request.Builder().url(httpUrl);
        if (KurogoSite.getBaseUrl() != null) {
            builder.header("X-Kurogo-BaseURL", KurogoSite.getBaseUrl());
        }
        if (KurogoSite.getFallbackUrl() != null) {
            builder.header("X-Kurogo-Device", KurogoSite.getFallbackUrl());
        }
        // header() replaces an earlier value of the same name, so addHeader and fetchResponse can
        // override these, User-Agent and Accept included.
        return builder.header("User-Agent", AppSettings.getUserAgent())
                .header("X-Kurogo-Navigation-Version", "3")
                .header("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
    }

    /**
     * The request for the URL with one more header; null when the URL cannot be fetched.
     */
    public static Request addHeader(String url, String name, String value) {
        Request.Builder builder = newRequestBuilder(url);
        if (builder == null) {
            return null;
        }
        return builder.header(name, value).build();
    }

    // ==============================
    // Synchronous calls (background threads)

    /**
     * API call.
     */
    public static Response execute(Context context, String url) {
        return execute(build(url, null));
    }

    /**
     * Page load, cache first.
     */
    public static Response fetch(Context context, String url) {
        // FORCE_CACHE makes the request cache-only. A miss comes back as a 504 from the cache, not
        // as an exception.
        return execute(build(url, CacheControl.FORCE_CACHE));
    }

    public static Response fetch(Context context, Request request) {
        // Replaces any cache control the caller put on the request.
        return execute(withCacheControl(request, CacheControl.FORCE_CACHE));
    }

    /**
     * Page load following the server's cache headers.
     */
    public static Response fetchExternal(Context context, String url) {
        return execute(build(url, null));
    }

    public static Response fetchExternal(Context context, Request request) {
        return execute(request);
    }

    /**
     * Download (PDF, calendar files).
     */
    public static Response getResponse(Context context, String url) {
        return execute(build(url, null));
    }

    /**
     * In-app browser load.
     */
    public static Response loadResponse(Context context, String url) {
        return execute(build(url, null));
    }

    /**
     * Web view request proxied through the app's client, with the web view's own headers.
     */
    public static Response fetchResponse(Context context, String url, Map<String, String> headers) {
        Request.Builder builder = newRequestBuilder(url);
        if (builder == null) {
            return null;
        }
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                // Same-named headers from the web view replace the Kurogo defaults.
                builder.header(header.getKey(), header.getValue());
            }
        }
        return execute(builder.build());
    }

    // ==============================
    // Asynchronous calls

    /**
     * API call.
     */
    public static void enqueue(String url, Callback callback) {
        enqueue(build(url, null), callback);
    }

    public static void enqueue(Request request, Callback callback) {
        if (request == null || getClient() == null) {
            // There is no call to report the failure on; the request is dropped.
            Log.e(TAG, "Request dropped, no URL or no client");
            return;
        }
        // OkHttp runs the callback on its dispatcher thread, not the UI thread.
        getClient().newCall(request).enqueue(callback);
    }

    /**
     * Page load, cache first.
     */
    public static void fetch(Request request, Callback callback) {
        enqueue(withCacheControl(request, CacheControl.FORCE_CACHE), callback);
    }

    /**
     * Page load that skips the cache (returning from login).
     */
    public static void fetchFromNetwork(Request request, Callback callback) {
        enqueue(withCacheControl(request, CacheControl.FORCE_NETWORK), callback);
    }

    /**
     * Page load after a login, from the network.
     */
    public static void fetchUrl(String url, Callback callback) {
        enqueue(build(url, CacheControl.FORCE_NETWORK), callback);
    }

    // ==============================
    // Cache

    /**
     * Whether a response for the URL is in the cache. Reads the cache only, never the network, so
     * it can run on the UI thread.
     */
    public static boolean isCached(String url) {
        OkHttpClient client = getCacheOnlyClient();
        Request request = build(url, CacheControl.FORCE_CACHE);
        if (client == null || request == null) {
            return false;
        }
        try {
            // The cache-only client has no interceptor to turn a miss into a network call, so this
            // stays off the network.
            Response response = client.newCall(request).execute();
            // 504 is what OkHttp answers when a cache-only request misses. Any other code, error
            // statuses included, counts as cached.
            boolean cached = response.code() != 504;
            // Closing releases the cached body's source, which would otherwise stay open.
            response.close();
            return cached;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * A loader is needed when the page has to come from the network.
     */
    public static boolean needsLoader(String url) {
        return !isCached(url);
    }

    /**
     * Deletes every cached response.
     */
    public static void clearCache(Context context) {
        // A client built without a cache has nothing to clear.
        Cache cache = getClient() != null ? getClient().cache() : null;
        if (cache == null) {
            return;
        }
        try {
            cache.evictAll();
        } catch (IOException e) {
            Log.e(TAG, "Cannot clear the cache: " + e.toString());
        }
    }

    // ==============================

    private static Request build(String url, CacheControl cacheControl) {
        Request.Builder builder = newRequestBuilder(url);
        if (builder == null) {
            return null;
        }
        if (cacheControl != null) {
            builder.cacheControl(cacheControl);
        }
        return builder.build();
    }

    private static Request withCacheControl(Request request, CacheControl cacheControl) {
        // A null request passes through so that execute and enqueue take their null path.
        return request != null ? request.newBuilder().cacheControl(cacheControl).build() : null;
    }

    private static Response execute(Request request) {
        if (request == null || getClient() == null) {
            return null;
        }
        try {
            // The caller owns the returned response and must close it.
            return getClient().newCall(request).execute();
        } catch (IOException e) {
            Log.w(TAG, "Request failed: " + request.url() + " " + e.toString());
            return null;
        }
    }

    /**
     * Synchronized so that concurrent callers share one built client.
     */
    private static synchronized OkHttpClient getCacheOnlyClient() {
        OkHttpClient client = getClient();
        if (client == null) {
            return null;
        }
        // Rebuilt when the shared client's cache differs, so isCached never reads a cache the app
        // no longer uses.
        if (cacheOnlyClient == null || cacheOnlyClient.cache() != client.cache()) {
            OkHttpClient.Builder builder = client.newBuilder();
            // Clearing both lists is what keeps BackgroundRefreshInterceptor from answering the
            // 504 from the network.
            builder.interceptors().clear();
            builder.networkInterceptors().clear();
            builder.cookieJar(CookieJar.NO_COOKIES);
            cacheOnlyClient = builder.build();
        }
        return cacheOnlyClient;
    }
}
