/*
 * Shows a page in a KgouiWebView inside a SwipeRefreshLayout and loads its content with
 * ReloadTask. onCreateView wires the views and makes this fragment the refresh listener;
 * onViewCreated records originalUrl from the arguments and installs a ModuleWebViewClient and two
 * JavaScript bridges. onRefresh picks a url, preferring ajaxUrl, then originalUrl, then the web
 * view's current url, falling back to the home url, and passes it to loadContent, which drops
 * requests while pendingReload is set. ReloadTask calls applyPageOptions after delivering a
 * result. The url fields are volatile and the setters store them in external form.
 */
package welbemex.kurogo.fragment;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;

import java.util.Set;

import welbemex.kurogo.R;
import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.network.CacheUtils;
import welbemex.kurogo.application.KurogoApplication;
import welbemex.kurogo.util.CalendarIntents;
import welbemex.kurogo.util.StringUtils;
import welbemex.kurogo.page.model.PageHeader;
import welbemex.kurogo.navigation.Navigator;
import welbemex.kurogo.config.KurogoSite;
import welbemex.kurogo.config.SiteTheme;
import welbemex.kurogo.url.KgoUrl;
import welbemex.kurogo.views.BottomBarLoader;
import welbemex.kurogo.webview.CustomQueryBridge;
import welbemex.kurogo.webview.KgouiWebView;
import welbemex.kurogo.webview.ModuleWebViewClient;
import welbemex.kurogo.webview.WebBridge;
import welbemex.kurogo.webview.WebViewUtils;

/**
 * Fragment that shows a Kurogo page in a {@link KgouiWebView} with pull to refresh.
 */

public class WebFragment extends WebViewFragment implements
        SwipeRefreshLayout.OnRefreshListener {
    public static final String TAG = "e";

    /**Interceptor WebViewClient for listening to the webView.*/
    private ModuleWebViewClient interceptClient;
    /** Page options of the loaded page. */
    public volatile PageHeader pageOptions;

    /**AJAX urls may update portions of page. This is used to keep track of display knowledge. */
    public volatile String ajaxUrl = null;
    /**The last accessed URL. */
    public volatile String lastAccessedUrl = null;
    /** Last parent page for determining scope */
    public volatile String navigationParentUrl = null;
    /**Original URL that launched this fragment, reset on explicit navigation. */
    public volatile String originalUrl = null;

    public volatile boolean dirty = false;

    /**
     * The "url" argument is read by onViewCreated and, when originalUrl is still null, by
     * loadContent.
     */
    public static WebFragment newInstance(String url) {
        WebFragment f = new WebFragment();
        Bundle args = new Bundle();
        args.putString("url", url);
        f.setArguments(args);

        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.fragment_kgo, container, false);
        this.webView = (KgouiWebView) v.findViewById(R.id.boringWebViewWV);
        this.swipeRefresh = (SwipeRefreshLayout) v.findViewById(R.id.pullToRefreshContainer);
        // A pull gesture on this layout calls onRefresh; the web view also gets the layout as its
        // parent, and onDestroy removes that link.
        this.swipeRefresh.setOnRefreshListener(this);
        ((KgouiWebView) webView).setParentSwipeRefreshLayout(swipeRefresh);
        this.bottomBar = (BottomBarLoader) v.findViewById(R.id.bottomBarLoader);

        // The retained instance keeps its fields across configuration changes, so originalUrl and
        // the other urls survive a recreated view.
        setRetainInstance(true);

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Bundle arguments = getArguments();
        if (arguments != null) {
            // Only an unset originalUrl is taken from the arguments, so a retained instance keeps
            // the url of its latest load instead of the launch url.
            if (originalUrl == null) {
                setOriginalUrl(arguments.getString("url"));
            }
        }
        // Without an activity interceptClient keeps its previous value, which is null on first
        // creation; the cast throws for an activity that is not a ModuleActivity.
        if (getActivity() != null) {
            WebViewUtils.setup(getActivity(), webView);
            this.interceptClient = new ModuleWebViewClient((ModuleActivity)getActivity());
        }
        // Page JavaScript reaches the same ModuleWebViewClient as "interception" that handles
        // navigation through setWebViewClient below.
        webView.addJavascriptInterface(
                new WebBridge(this.interceptClient), "interception");

        this.webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        KgouiWebView kgoWebView = (KgouiWebView) this.webView;
        // register the custom query bridge only once per web view
        if (kgoWebView.customQuery == null) {
            // The bridge is kept on the web view and exposed under the name "customQuery".
            kgoWebView.customQuery = new CustomQueryBridge(kgoWebView, "customQuery");
            kgoWebView.addJavascriptInterface(kgoWebView.customQuery, "customQuery");
        }
        webView.setWebViewClient(this.interceptClient);

    }

    @Override
    public void onResume() {
        super.onResume();
        ModuleActivity activity = (ModuleActivity) getActivity();
        if (activity == null) { return; }
        // The refresh indicator is stopped only when isAdded() holds and the toolbar has no refresh tag.
        if (isAdded() && activity.getToolbar().getTag(R.string.refresh) == null) {
            if (swipeRefresh.isRefreshing()) {
                swipeRefresh.setRefreshing(false);
            }
            Log.d(TAG, isAdded() + "viz - KGO fragment resumed");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // A pause always stops the refresh animation, while onResume clears it only when the
        // toolbar carries no refresh tag.
        if (this.swipeRefresh.isRefreshing()) {
            this.swipeRefresh.setRefreshing(false);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // webView can be null when no view was ever created.
        if (this.webView != null) {
            ((KgouiWebView)this.webView).setParentSwipeRefreshLayout(null);
        }
    }

    @Override
    public void onRefresh() {
        // ReloadTask reads this flag in its constructor, so clearing it first makes the refresh
        // use CacheUtils.fetch rather than fetchExternal.
        Navigator.setLoaderSuppressed(false);
        // Offline, the spinner is stopped and no task starts.
        if (getContext() != null && !KurogoApplication.isNetworkAvailable(getContext())) {
            Log.w(TAG, "no network, cancel onRefresh");
            swipeRefresh.setRefreshing(false);
            return;
        }
        ModuleActivity activity = (ModuleActivity) getActivity();

        if (activity != null && activity.getSupportActionBar() != null
                && activity.getSupportActionBar().getTitle() != null){
            // The current title is kept on the web view's tag; applyPageOptions restores it from
            // there when given null options and the bar title is empty.
            webView.setTag(activity.getSupportActionBar().getTitle());
        }
        String url;
        if (this.ajaxUrl != null) {
            url = this.ajaxUrl;
        } else if (originalUrl != null) {
            url = originalUrl;
        } else {
            url = this.webView.getUrl();
        }

        // An empty, invalid or data url falls back to originalUrl, which is first set to the home
        // url if null, converted to its external form; if that cannot be parsed, url is left as it
        // was.
        if (TextUtils.isEmpty(url) || !URLUtil.isValidUrl(url) || URLUtil.isDataUrl(url)) {
            KgoUrl fixedUrl;
            if (originalUrl == null) { originalUrl = KurogoSite.getHomeUrl(); }
            fixedUrl = KgoUrl.create(originalUrl);
            if (fixedUrl != null) {
                url = fixedUrl.getExternalUrl();
            }
        }

        // If the chosen url is still unusable, originalUrl is loaded instead; when that cannot be
        // parsed either, nothing loads and the spinner is not stopped here.
        KgoUrl kgoUrl = KgoUrl.create(url);
        if (kgoUrl == null || !URLUtil.isValidUrl(kgoUrl.getExternalUrl())) {
            KgoUrl originUrl = KgoUrl.create(originalUrl);
            if (originUrl != null) {
                loadContent(originUrl);
            }
        } else {
            // A non-null url makes loadContent store it as originalUrl, so a refresh that used
            // ajaxUrl turns it into the new original url.
            loadContent(kgoUrl);
        }

    }

    /**
     * Is this webview offline-available?
     * @return boolean
     */
    public boolean isOfflineAvailable() {
        // Offline use needs a parsable originalUrl, a configured home url and an external url that
        // KurogoSite accepts as the current site.
        KgoUrl kgo = KgoUrl.create(this.originalUrl);
        return originalUrl != null && kgo != null && KurogoSite.getHomeUrl() != null
                && KurogoSite.isCurrentSite(kgo.getExternalUrl());
    }

    /**
     * Applies the page options to the pull to refresh layout and the activity's toolbar.
     * It is called in {@link ReloadTask}.
     * @param options contains UI attributes.
     */
    public void applyPageOptions(PageHeader options) {
        ModuleActivity parent = (ModuleActivity) getActivity();
        if(parent == null) {
            Log.w(TAG, "Activity is null when setting UI for page options.");
            return;
        }
        if (options != null) {
            // The pullToRefresh flag both enables the gesture and is stored as the layout's tag.
            swipeRefresh.setEnabled(options.pullToRefresh);
            swipeRefresh.setTag(options.pullToRefresh);

            SiteTheme theme = KurogoSite.getSiteTheme();
            if(theme != null) {
                parent.getToolbar().setBackgroundColor(theme.navbarBackgroundColor);
                parent.getToolbar().setTitleTextColor(theme.navbarTextColor);
            }
            if (parent.getSupportActionBar() != null){
                // An empty page title falls back to a title read from the web view.
                String title = !TextUtils.isEmpty(options.pageTitle) ? options.pageTitle
                        : StringUtils.getPageTitle(this.webView);
                parent.getSupportActionBar().setTitle(title);
            }
        } else {
            Log.e(TAG, "null options, check for title in tag");
            // ReloadTask passes only non-null options, so this branch serves other callers; it
            // restores the title saved by onRefresh once and then replaces the tag with an empty
            // string.
            if (this.webView.getTag() != null && parent.getSupportActionBar() != null
                    && TextUtils.isEmpty(parent.getSupportActionBar().getTitle())) {
                parent.getSupportActionBar().setTitle((String) this.webView.getTag());
                this.webView.setTag("");
            }
            // Without options pull to refresh is disabled and its tag is set to false.
            swipeRefresh.setEnabled(false);
            swipeRefresh.setTag(false);

        }
    }

    /**
     * This is a semi-generic loading method for any type of KgoUrl, it takes a KGO url, converts
     * it to an external URL and attempts to load it via {@link ReloadTask}. If you pass a null
     * URL, it will load the original URL of this fragment, falling back to the arguments and then
     * to the home URL.
     * @param kgoUrl to load, can be null.
     * */
    @Override
    public void loadContent(KgoUrl kgoUrl) {
        // pendingReload is set by the ReloadTask constructor and cleared in deliverResult;
        // requests arriving meanwhile are dropped, not queued.
        if (pendingReload) {
            if (kgoUrl != null)
                Log.d(TAG, "dropped request! " + kgoUrl.getExternalUrl());
            return;
        }
        // For a null url, originalUrl is resolved from the "url" argument and then the home url,
        // but only when arguments exist.
        if (kgoUrl == null) {
            if (originalUrl == null && getArguments() != null) {
                originalUrl = getArguments().getString("url");
                if (originalUrl == null) { originalUrl = KurogoSite.getHomeUrl(); }
            }
            KgoUrl url = KgoUrl.create(originalUrl);
            if (url != null) {
                // The bottom loader is shown only when no pull refresh is running and CacheUtils
                // says the url needs one.
                if (!swipeRefresh.isRefreshing() && CacheUtils.needsLoader(url.getExternalUrl())) {
                    FragmentActivity parent = getActivity();
                    if(parent instanceof ModuleActivity) {
                        ((ModuleActivity) parent).showBottomLoader();
                    }
                }
                new ReloadTask(this, pageUrl, url.getExternalUrl()).execute(true);
            }
        } else {
            // No loader is shown on this path, and the loaded url becomes the new originalUrl.
            new ReloadTask(this, pageUrl, kgoUrl.getExternalUrl()).execute();
            originalUrl = kgoUrl.getExternalUrl();
        }
    }

    /**
     * This is an Ajax load request,
     * @param uri url to load.
     * @param parent activity context.
     */
    public static void runAjaxLoad(final String uri, final ModuleActivity parent) {
        // The bottom loader is hidden right after the CalendarIntents task is started.
        CalendarIntents ci = new CalendarIntents(uri, parent);
        ci.execute();
        parent.hideBottomLoader();
    }

    public void setOriginalUrl(String url) {
        // Null or empty clears the field; a url that KgoUrl cannot convert leaves the previous
        // value unchanged.
        if(url == null || url.isEmpty()){ this.originalUrl = null; return; }
        KgoUrl kgoUrl = KgoUrl.create(url);
        if (kgoUrl != null && kgoUrl.getExternalUrl() != null) {
            this.originalUrl = kgoUrl.getExternalUrl();
            Log.i(TAG, "Set original URL to: " + this.originalUrl);
        }
    }

    public void setLastAccessedUrl(String url) {
        // Same rules as setOriginalUrl: null or empty clears, an unconvertible url keeps the old
        // value.
        if(url == null || url.isEmpty()){ this.lastAccessedUrl = null; return; }
        KgoUrl kgoUrl = KgoUrl.create(url);
        if (kgoUrl != null && kgoUrl.getExternalUrl() != null) {
            this.lastAccessedUrl = kgoUrl.getExternalUrl();
            Log.i(TAG, "Set last accessed URL to: " + this.lastAccessedUrl);
        }
    }

    public void setLastAjaxUrl(String url) {
        // Same rules as setOriginalUrl; the stored ajaxUrl is the first choice for onRefresh.
        if(url == null || url.isEmpty()) { this.ajaxUrl = null; return; }
        KgoUrl kgoUrl = KgoUrl.create(url);
        if (kgoUrl != null && kgoUrl.getExternalUrl() != null) {
            this.ajaxUrl = kgoUrl.getExternalUrl();
            Log.i(TAG, "Set last accessed AJAX URL to: " + this.ajaxUrl);
        }
    }

    public void setNavigationParent(String url) {
        if (url == null || url.isEmpty()) { navigationParentUrl = null; return; }

        final Set<String> types = KgoUrl.getScopeTypes();
        // A scope type is stored as given, except "current", which takes the navigation parent of
        // originalUrl and leaves the field unchanged when there is none.
        if (types != null && types.contains(url)) {  // does this look like a "directive" string?
            if (url.equals("current")) {  // use page-load parent scope
                KgoUrl parent = KgoUrl.create(originalUrl);
                if (parent != null && parent.getNavigationParent() != null) {
                    navigationParentUrl = parent.getNavigationParent();
                }
            } else {
                navigationParentUrl = url;
            }
        } else {
            // Any other string is stored in external form, and an unconvertible one leaves the
            // field unchanged.
            KgoUrl kgoUrl = KgoUrl.create(url);
            if (kgoUrl != null && kgoUrl.getExternalUrl() != null) {
                navigationParentUrl = kgoUrl.getExternalUrl();
            }
        }
        Log.i(TAG, "Set last navigation parent to: " + navigationParentUrl);
    }
}
