/*
 * Provides the WebView client for a module activity's web content. It screens page navigations,
 * sends "kgobridge" URLs to native handling instead of loading them, serves requests tagged
 * "_kgourl_type=external" through CacheUtils and OkHttp, and answers HTTP auth challenges from
 * stored credentials. WebBridge listener callbacks (onPendingRequest, onFormMessage,
 * setLastNavigatedUrl) set shared fields: httpMethod, formRequestPending, getRequested and
 * lastNavigatedUrl. shouldOverrideUrlLoading and onPageFinished read these fields, and
 * onPageFinished resets them after each load. Most callbacks first call isViewStale, so events
 * from a WebView that is no longer the current fragment's view are ignored.
 */
package welbemex.kurogo.webview;

import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.HttpAuthHandler;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.WebViewDatabase;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;

import welbemex.kurogo.R;
import welbemex.kurogo.network.CacheUtils;
import welbemex.kurogo.network.CredentialStore;
import welbemex.kurogo.activity.BaseActivity;
import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.application.KurogoApplication;
import welbemex.kurogo.fragment.WebFragment;
import welbemex.kurogo.fragment.WebViewFragment;
import welbemex.kurogo.url.KgoUrl;
import welbemex.kurogo.navigation.Navigator;
import welbemex.kurogo.navigation.PageNavigator;
import welbemex.kurogo.config.KurogoSite;
import welbemex.kurogo.webbridge.WebBridgeHandler;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Implements WebBridge.BridgeListener so that bridge events about forms and clicked links update
 * the per-page fields below.
 */
public class KurogoWebViewClient extends WebViewClient implements WebBridge.BridgeListener {
    public static final String TAG = "h";
    /**
     * Target and body of the latest POST form message, recorded in onFormMessage only when the
     * current fragment has a WebView.
     */
    String formTarget;
    String formContents;
    /**
     * External-URL form of the last link passed to setLastNavigatedUrl. A later navigation to the
     * same URL counts as a back navigation, a failed auth challenge reloads it, and onPageFinished
     * clears it.
     */
    String lastNavigatedUrl;
    /**
     * Reset to "GET" at every onPageFinished, so isPostRequest is true only between a POST form
     * event and the next finished page.
     */
    String httpMethod;
    /**
     * True from onPendingRequest until onPageFinished; while it is set, the finished page is not
     * stored as the fragment's last accessed URL.
     */
    boolean formRequestPending;
    /**
     * Set by a GET form message and consumed by the next shouldOverrideUrlLoading, which treats
     * that one navigation as a back navigation.
     */
    boolean getRequested;
    boolean linkClicked;
    /**
     * Held weakly so the client does not keep the activity alive; every use resolves it through
     * PageNavigator.resolveActivity and skips the activity work when that returns null.
     */
    protected final WeakReference<ModuleActivity> activityRef;

    public KurogoWebViewClient(ModuleActivity activity) {
        activityRef = new WeakReference<>(activity);
    }

    /**
     * Delegates to the String overload so both WebView API paths make the same decision.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
        return shouldOverrideUrlLoading(webView, request.getUrl().toString());
    }

    @Override
    public boolean shouldOverrideUrlLoading(final WebView view, String url) {
        boolean overrideLoading = super.shouldOverrideUrlLoading(view, url);
        if (overrideLoading)
            return true;

        // Returning true cancels the load, so URLs that cannot be parsed, or that have no external
        // form or scheme, are dropped silently.
        final KgoUrl kgoUrl = KgoUrl.create(url);
        if (kgoUrl == null || kgoUrl.getExternalUrl() == null)
            return true;

        String scheme = kgoUrl.getScheme();
        if (scheme == null)
            return true;

        // Bridge URLs are handled natively and are never loaded as pages.
        if (scheme.equals("kgobridge")) {
            Log.d(TAG, "Opening kgobridge for " + kgoUrl.getExternalUrl());
            handleKgoBridge(kgoUrl, view);
            return true;
        }

        // Blocks navigations that come from a WebView other than the current fragment's view.
        if (isViewStale(view))
            return true;

        ModuleActivity activity = PageNavigator.resolveActivity(activityRef);
        if (activity != null) {
            // When offline, only URLs with a cached copy may load; any other URL stops the current
            // load, is cancelled, and shows a connection error toast.
            if (!KurogoApplication.getInstance().networkAvailable) {
                if (!CacheUtils.isCached(kgoUrl.getExternalUrl())) {
                    String latestUrl = kgoUrl.getExternalUrl();
                    view.stopLoading();
                    KgoUrl nextUrl = KgoUrl.create(latestUrl);
                    if (nextUrl == null || !CacheUtils.isCached(nextUrl.getExternalUrl())) { //No page was cached
                        BaseActivity.showToastErrorFromCallback(R.string.error_connection_not_established_detail);
                    }
                    return true;
                }
            }

            WebViewFragment webFragment = activity.getCurrentContentFragment();
            if (webFragment instanceof WebFragment) {
                if (webFragment.webView != null) {
                    ((WebFragment) webFragment).setNavigationParent(kgoUrl.getNavigationParent());
                }

                boolean isBackNavigation = getRequested || (kgoUrl.getExternalUrl() != null && kgoUrl.getExternalUrl().equals(lastNavigatedUrl));
                getRequested = false;
                if (isBackNavigation) {
                    Log.d(TAG, "Resetting alreadyNavigatedBack to false for fragment tag: " + webFragment.getTag());
                    ((WebFragment) webFragment).dirty = false;
                }
            }

            // Shown through runOnUiThread so the loader is touched on the UI thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    activity.showBottomLoader();
                }
            });
        }

        // Returning false lets the WebView load the URL itself.
        return false;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(final WebView view, WebResourceRequest request) {
        // This callback runs off the UI thread, which is why the bridge handling below is posted
        // to the UI thread.
        final KgoUrl kgoUrl = KgoUrl.create(request.getUrl().normalizeScheme().toString());
        if (kgoUrl == null) {
            return super.shouldInterceptRequest(view, request);
        }

        String scheme = kgoUrl.getScheme();
        if (scheme != null && scheme.equals("kgobridge")) {
            ModuleActivity activity = PageNavigator.resolveActivity(activityRef);
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        handleKgoBridge(kgoUrl, view);
                    }
                });
            }

            // An empty HTML body stands in for the bridge URL, so the WebView makes no network
            // request for it.
            return new WebResourceResponse("text/html", "utf-8", new ByteArrayInputStream(new byte[0]));
        }

        // Only URLs tagged _kgourl_type=external are fetched here. All other URLs, and a null
        // response from fetchResponse, fall through to the default loading at the end.
        String kgoTypeValue = kgoUrl.getParam("_kgourl_type");
        if (kgoTypeValue != null && kgoTypeValue.equals("external")) {
            try {
                Response okResponse = CacheUtils.fetchResponse(view.getContext(), kgoUrl.getExternalUrl(), request.getRequestHeaders());
                if (okResponse != null) {
                    WebResourceResponse resourceResponse;
                    // Example: "text/html; charset=ISO-8859-1" gives encoding ISO-8859-1,
                    // "application/json" gives utf-8, and a missing header gives text/html with
                    // utf-8.
                    String contentType = okResponse.header("content-type", "text/html");
                    MediaType mediaType = MediaType.parse(contentType);
                    String contentEncoding = mediaType != null && mediaType.charset() != null ? mediaType.charset().name() : "utf-8";

                    Headers responseHeaders = okResponse.headers();
                    HashMap<String, String> headerMap = new HashMap<>();
                    if (responseHeaders != null) {
                        // OkHttp's Headers.get returns the last value for a name, so a repeated
                        // header such as Set-Cookie keeps only one value in the map.
                        for (String h : responseHeaders.names()) {
                            headerMap.put(h, responseHeaders.get(h));
                        }
                    }

                    ResponseBody responseBody = okResponse.body();
                    // Without a body there is nothing to stream, so the WebView loads the URL
                    // itself.
                    if (responseBody == null) {
                        return super.shouldInterceptRequest(view, request);
                    }

                    try {
                        resourceResponse = new WebResourceResponse(contentType, contentEncoding, responseBody.byteStream());
                        // Headers and status are set in separate try blocks, so a rejected status
                        // or reason phrase is only logged and the response is still returned.
                        try {
                            resourceResponse.setResponseHeaders(headerMap);
                        } catch (Exception e) {
                            Log.e(TAG, "Exception setting response headers: " + e.toString());
                        }

                        try {
                            resourceResponse.setStatusCodeAndReasonPhrase(okResponse.code(), okResponse.message());
                        } catch (Exception e) {
                            Log.e(TAG, "Exception setting response status code and reason: " + e.toString());
                        }

                        return resourceResponse;
                    } catch (Exception e) {
                        Log.e(TAG, "Exception creating resource response: " + e.toString());
                        return super.shouldInterceptRequest(view, request);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Exception making request: " + e.toString());
                return super.shouldInterceptRequest(view, request);
            }
        }

        return super.shouldInterceptRequest(view, request);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        ModuleActivity activity = PageNavigator.resolveActivity(activityRef);
        if (activity != null) {
            activity.hideBottomLoader();
        }
        Log.e(TAG, "Error loading page | Error code: " + errorCode + " : " + description + " | URL: " + failingUrl);
    }

    @Override
    public void onReceivedError(WebView webView, WebResourceRequest request, WebResourceError error) {
        onReceivedError(webView, error.getErrorCode(), error.getDescription().toString(), request.getUrl().toString());
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // Events from a stale view leave all shared fields untouched.
        if (isViewStale(view)) {
            return;
        }

        httpMethod = "GET";
        ModuleActivity activity = PageNavigator.resolveActivity(activityRef);
        if (activity != null) {
            activity.updateBottomLoader(false);

            WebViewFragment fragment = activity.getCurrentContentFragment();
            if (fragment instanceof WebFragment && URLUtil.isNetworkUrl(url)) {
                WebFragment webFragment = (WebFragment) fragment;
                // Records the original URL only once: the first network URL that finishes loading
                // in this fragment.
                if (webFragment.originalUrl == null) {
                    webFragment.setOriginalUrl(url);
                }

                if (!formRequestPending) {
                    webFragment.setLastAccessedUrl(url);
                }
            }

            // Only a KgouiWebView gets the intercept script from WebBridge.getInterceptHeader and
            // the live location read-back.
            if (view instanceof KgouiWebView) {
                view.evaluateJavascript(WebBridge.getInterceptHeader(), null);
                view.evaluateJavascript("window.location.href", new ValueCallback() {
                    @Override
                    public final void onReceiveValue(Object value) {
                        String href = (String) value;
                        if (!href.equals("null")) {
                            // strip the surrounding quotes and unescape the JSON string
                            href = href.substring(1, href.length() - 1).replace("\\\\", "\\").replace("\\\"", "\"");
                            updateCurrentUrl(href);
                        }
                    }
                });

                KgouiWebView kgouiWebView = (KgouiWebView) view;
                // The flag is set before the script runs, so each view asks the page to hide the
                // address bar at most once.
                if (KgouiWebView.hideAddressBarEnabled && !kgouiWebView.addressBarHidden) {
                    kgouiWebView.addressBarHidden = true;
                    view.evaluateJavascript("kurogo.getPageObject().hideAddressBarIfNeeded();", null);
                }
            }
        }

        // Clears the per-page navigation state so the next load starts fresh.
        setLastNavigatedUrl(null);
        formRequestPending = false;
    }

    @Override
    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
        if (isViewStale(view)) {
            handler.cancel();
            return;
        }

        Log.d(TAG, "webview got auth challenge! " + view.getUrl());
        com.burgstaller.okhttp.digest.Credentials credentials = CredentialStore.getCredential("", CredentialStore.hostKey(host, realm));
        if (credentials != null) {
            handler.proceed(credentials.getUserName(), credentials.getPassword());

        } else {
            ModuleActivity activity = PageNavigator.resolveActivity(activityRef);
            if (activity != null) {
                if (handler.useHttpAuthUsernamePassword()) {
                    String[] httpAuthParts = null;
                    // WebViewDatabase holds saved HTTP auth from API 26 on; older versions read it
                    // from the view.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        httpAuthParts = WebViewDatabase.getInstance(activity).getHttpAuthUsernamePassword(host, realm);
                    } else {
                        httpAuthParts = view.getHttpAuthUsernamePassword(host, realm);
                    }

                    // Used only when exactly two entries, a username and a password, come back.
                    if (httpAuthParts != null && httpAuthParts.length == 2) {
                        handler.proceed(httpAuthParts[0], httpAuthParts[1]);
                        return;
                    }
                }

                if (!TextUtils.isEmpty(lastNavigatedUrl)) {
                    PageNavigator.loadUrl(activity, lastNavigatedUrl);
                } else {
                    Log.e(TAG, "error - can't handle challenge!");
                    Toast.makeText(activity, R.string.generic_error_description,
                            Toast.LENGTH_LONG).show();
                }

            } else {
                Log.e(TAG, "no activity, cancel auth challenge!");
            }
            // Reached whenever no credentials were supplied, including when the activity is gone.
            handler.cancel();
        }
    }

    /**
     * Dispatches on the URL host. console/log reads the message parameter, navigation/back pops
     * the navigator, page/statechange updates site state, and page/ready and unknown paths are
     * ignored. Every other host goes to a WebBridgeHandler.
     */
    public final void handleKgoBridge(KgoUrl kgoUrl, WebView webView) {
        if (isViewStale(webView)) {
            return;
        }

        String host = kgoUrl.getHost();
        if (host == null) {
            return;
        }

        String path = kgoUrl.getPath();
        switch (host) {
            case "console": {
                if (path != null) {
                    if (path.equals("/log")) {
                        // console messages from the page are read but not shown
                        kgoUrl.getParam("message");
                    }
                }
            }
            break;

            case "navigation": {
                if (path != null && path.equals("/back")) {
                    ModuleActivity activity = PageNavigator.resolveActivity(activityRef);
                    if (activity != null) {
                        Navigator.popBack(activity);
                    }
                }
            }
            break;

            case "page": {
                if (path != null) {
                    switch (path) {
                        case "/ready":
                            break;

                        case "/statechange":
                            // Copies each state parameter from the URL into KurogoSite as the
                            // value getParam returns for it.
                            KurogoSite.setStateHash(kgoUrl.getParam("statehash"));
                            KurogoSite.setNavigationMenuHash(kgoUrl.getParam("navigationMenuAPIState"));
                            KurogoSite.setUserMenuHash(kgoUrl.getParam("userMenuAPIState"));
                            KurogoSite.setSiteConfigHash(kgoUrl.getParam("siteConfigAPIState"));
                            KurogoSite.setUnreadMessageCount(kgoUrl.getParam("unreadMessageCountState"));
                            break;
                    }
                }
            }
            break;

            default: {
                ModuleActivity activity = PageNavigator.resolveActivity(activityRef);
                if (activity != null) {
                    WebBridgeHandler bridgeHandler = WebBridgeHandler.create(kgoUrl, activity);
                    bridgeHandler.execute();
                }
            }
            break;
        }
    }

    /**
     * Returns true only when the activity resolves, is not finishing, and the app is in the
     * foreground, and the current fragment is missing, has no WebView, or holds a different view.
     * In every other case it returns false, so callbacks go ahead.
     */
    private boolean isViewStale(WebView view) {
        ModuleActivity activity = PageNavigator.resolveActivity(activityRef);
        if (activity == null || activity.isFinishing())
            return false;
        if (KurogoApplication.isInForeground()) {
            WebViewFragment fragment = activity.getCurrentContentFragment();
            return (fragment == null || fragment.webView == null || !(fragment.webView.equals(view)));
        }
        return false;
    }

    /**
     * A non-empty URL marks linkClicked and stores its external form; if the URL cannot be parsed,
     * the previous value is kept. A null or empty URL clears the stored value.
     */
    @Override
    public final void setLastNavigatedUrl(String url) {
        if (url != null && !url.isEmpty()) {
            linkClicked = true;
            KgoUrl kgoUrl = KgoUrl.create(url);
            if (kgoUrl != null && kgoUrl.getExternalUrl() != null) {
                lastNavigatedUrl = kgoUrl.getExternalUrl();
            }
        } else {
            lastNavigatedUrl = null;
        }
    }

    /**
     * Called with the page's real location after each load. It stores that location as the
     * fragment's last AJAX URL, and replaces the navigation parent only when the URL carries one,
     * so an existing parent is never cleared here. Parse failures are logged.
     */
    public final void updateCurrentUrl(String url) {
        ModuleActivity activity = PageNavigator.resolveActivity(activityRef);
        if (activity != null) {
            WebViewFragment fragment = activity.getCurrentContentFragment();
            if (fragment instanceof WebFragment && URLUtil.isNetworkUrl(url)) {
                try {
                    KgoUrl kgoUrl = KgoUrl.create(url);
                    if (kgoUrl != null) {
                        ((WebFragment) fragment).setLastAjaxUrl(kgoUrl.getExternalUrl());

                        if (kgoUrl.getNavigationParent() != null) {
                            String navParentStr = kgoUrl.getNavigationParent();
                            ((WebFragment) fragment).setNavigationParent(navParentStr);
                        }

                        Log.d(TAG, "updateCurrentURL: Last accessed AJAX URL: " + kgoUrl.getExternalUrl()
                                + " | Navigation parent: " + ((WebFragment) fragment).navigationParentUrl);
                    }

                } catch (Exception e) {
                    Log.e(TAG, "Uri exception: " + e.toString());
                }
            }
        }
    }

    /**
     * Case-insensitive, so "post" also counts as POST.
     */
    public final boolean isPostRequest() {
        return httpMethod != null && httpMethod.equalsIgnoreCase("POST");
    }

    @Override
    public final void onPendingRequest(WebBridge.FormStartEvent event) {
        httpMethod = event.method;
        formRequestPending = true;
    }

    @Override
    public final void onFormMessage(WebBridge.MessageEvent event) {
        httpMethod = event.method;
        if (httpMethod.equalsIgnoreCase("GET")) {
            getRequested = true;

        } else if (httpMethod.equalsIgnoreCase("POST")) {
            ModuleActivity activity = PageNavigator.resolveActivity(activityRef);
            if (activity != null) {
                WebViewFragment fragment = activity.getCurrentContentFragment();
                if (fragment == null || fragment.webView == null)
                    return;

                Log.d(TAG, "nextMessageIsFormRequest: Contents: " + event.contents
                        + " | Encoding type: " + event.encType);

                formTarget = event.target;
                formContents = event.contents;
            }
        }
    }
}
