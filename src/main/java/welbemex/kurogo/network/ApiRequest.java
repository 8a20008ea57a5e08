/*
 * Builds a JSON API URL from a module and endpoint under the current site, sends it through
 * CacheUtils and parses the reply with ResponseParser. A static set of in-flight URLs stops a
 * second identical request from starting: fetch and fetchSync add the URL, and onFailure,
 * onResponse or the end of fetchSync remove it. Subclasses supply handleResponse, which receives
 * the parsed JSON unless a listener is set. After a successful parse of a network reply, the
 * site's hashes and unread count are stored.
 */
package welbemex.kurogo.network;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import welbemex.kurogo.application.KurogoApplication;
import welbemex.kurogo.config.KurogoSite;
import welbemex.kurogo.error.KurogoError;
import welbemex.kurogo.util.StringUtils;
import welbemex.kurogo.util.UrlUtils;

import okhttp3.Response;

public abstract class ApiRequest implements ResponseParser.ResponseHandler, okhttp3.Callback {
    public static final String TAG = ApiRequest.class.getSimpleName();
    /**
     * Shared across all instances and threads, keyed by the full URL including the query string,
     * so query parameters must stay unchanged from fetch until the callback; otherwise removal
     * misses the entry and later identical requests keep being skipped.
     */
    private static final Set<String> pendingUrls = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    
    protected volatile ResponseParser.ResponseHandler listener;
    /**
     * Captured once at construction, so a request keeps pointing at the site that was current when
     * it was created, even if the app switches sites before it completes.
     */
    private final String baseUrl = KurogoSite.getBaseUrl();

    private final String path;
    volatile HashMap<String, List<String>> queryParams;
    protected volatile ResponseParser parser;
    protected volatile WeakReference<Context> contextRef;

    public ApiRequest(String module, String endpoint) {
        this.path = module + "/" + endpoint + ".json";
        queryParams = new HashMap<>();
    }

	public void fetch() {
		// Set.add returns false when the URL is already pending, which is how a duplicate call is
		// dropped; here the entry is removed only by onFailure or onResponse.
		if (pendingUrls.add(this.getUrl())) {
            CacheUtils.enqueue(this.getUrl(), this);
		} else {
            Log.w(TAG, "Skipping request to: " + this.getUrl() + " because request is already in progress");
        }
	}
	
	public Response fetchSync(Context context) {
		if (pendingUrls.add(this.getUrl())) {
            Response response = CacheUtils.execute(context, this.getUrl());
            pendingUrls.remove(this.getUrl());
            return response;
		} else {
            Log.w(TAG, "Skipping request to: " + this.getUrl() + " because request is already in progress");
        }
		
		return null;
	}
	
	@Override
	public void onFailure(okhttp3.Call call, IOException e) {
        pendingUrls.remove(this.getUrl());
        Log.e(TAG, "error calling the server: " + call.request().url());
        
        // In the background no retry prompt is shown; the pending entry was already cleared above,
        // so a later fetch can still run.
        if (!KurogoApplication.isInForeground()) {
            Log.w(TAG, "user left app, no way to return");
            return;
        } 
        
        if (contextRef != null) {
            KurogoError.retryConnection(contextRef.get());
        }
	}

	@Override
	public void onResponse(okhttp3.Call call, Response response) throws IOException {
        pendingUrls.remove(this.getUrl());
        if (BackgroundRefreshInterceptor.isEmptyOrTimeout(response)) {
            return;
        }

        if (parser == null) {
            parser = new ResponseParser();
        }
        parser.site = baseUrl;

        if (response.isSuccessful() && response.body() != null) {
            String responseBody = response.body().string();
            boolean result;
            if (this.listener != null) {
                result = parser.parseResponse(responseBody, this.listener);
            } else {
                result = parser.parseResponse(responseBody, this);
            }

            // The site hashes and unread count are saved only after a successful parse while this
            // request's site is still the current one.
            if (result && baseUrl != null && baseUrl.equals(KurogoSite.getBaseUrl())) {
                // We were able to successfully parse a response from the server for this site, save the
                // returned hashes and unread count for later reference
                if (response.networkResponse() != null) {
                    // OkHttp leaves networkResponse null when a reply came only from cache, so
                    // cached copies never overwrite the stored hashes and unread count.
                    KurogoSite.setStateHash(parser.stateHash);
                    KurogoSite.setDeployHash(parser.deployHash);
                    KurogoSite.setNavigationMenuHash(parser.navigationMenuHash);
                    KurogoSite.setUserMenuHash(parser.userMenuHash);
                    KurogoSite.setSiteConfigHash(parser.siteConfigHash);
                    KurogoSite.setUnreadMessageCount(parser.unreadMessageCount);
                }
            }
        } else {
            Log.e(TAG, "error parsing request " + call.request().url());
        }

        response.close();
	}
	
	public final String getUrl() {
        String url;
        if (baseUrl != null) {
            url = StringUtils.trimEnd(baseUrl, "/");
            // Mark the URL as an API request
            ArrayList<String> list = new ArrayList<>();
            list.add("api");
            if (queryParams == null) {
                queryParams = new HashMap<>();
            }
            // This runs on every getUrl call when a site is set, so the query map always carries
            // _kgourl_type=api and fetch, the callbacks and fetchSync all build the same string.
            queryParams.put("_kgourl_type", list);
        } else {
            // No site set in KurogoSite, fall back to the default API base
            url = "kgo://api";
        }

        // For module "kurogo" and endpoint "sites" the path is "kurogo/sites.json", appended after
        // the base with its trailing slash trimmed and followed by the encoded query string.
        url += "/" + this.path;

        if (queryParams != null && queryParams.size() > 0) {
            url += "?" + UrlUtils.buildQueryString(queryParams);
        }

        return url;
	}
	
	public final void addParam(String key, List<String> value) {
		queryParams.put(key, value);
	}
}
