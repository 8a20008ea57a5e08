/*
 * Drives page navigation for a module activity through static methods. showPage builds a request
 * for a KgoUrl, adds a Referer from the current fragment, and fetches it through CacheUtils with a
 * PageCallback. That callback later calls createFragment to pick a fragment type and
 * commitFragment to swap it into the content frame and load the downloaded HTML. The static
 * loginPending flag, set by applyCredentials or markLoginPending, is consumed by the next
 * commitFragment, which then commits allowing state loss, while Navigator's result-pending flag
 * decides whether a fetch bypasses the cache.
 */
package welbemex.kurogo.navigation;

import android.net.Uri;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebViewDatabase;
import android.widget.Toast;

import java.io.IOException;
import java.lang.ref.WeakReference;

import welbemex.kurogo.R;
import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.application.KurogoApplication;
import welbemex.kurogo.config.KurogoSite;
import welbemex.kurogo.error.NativeError;
import welbemex.kurogo.fragment.BrowserFragment;
import welbemex.kurogo.fragment.BrowserNoNavFragment;
import welbemex.kurogo.fragment.WebFragment;
import welbemex.kurogo.fragment.WebViewFragment;
import welbemex.kurogo.network.CacheUtils;
import welbemex.kurogo.network.CredentialStore;
import welbemex.kurogo.page.model.PageHeader;
import welbemex.kurogo.url.KgoUrl;
import welbemex.kurogo.util.LoginUtils;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class PageNavigator {
    public static final String TAG = "e";

    /**
     * Set before a commit that may come after the activity saved its state. commitFragment clears
     * it after one use.
     */
    static private boolean loginPending = false;


    /**
     * A null or unparsable string sends the user to the home page instead.
     */
    public static void loadUrl(ModuleActivity activity, String url) {
        KgoUrl durl = KgoUrl.create(url);
        if (url == null || durl == null) {
            Log.e(TAG, "URL string passed to fragment maker is null, going back home instead.");
            loadHome(activity);
            return;
        }
        showPage(activity, durl);
    }

    public static void loadPage(ModuleActivity activity, KgoUrl url) {
        showPage(activity, url);
    }

    public static void loadHome(ModuleActivity activity) {
        KgoUrl homeUrl = KgoUrl.create(KurogoSite.getHomeUrl());

        // If neither the site home URL nor the manifest default URL parses, nothing is loaded.
        if (KurogoSite.getHomeUrl() == null || homeUrl == null) {
            Log.e(TAG, "Site home URL is null, trying manifest home URL instead.");
            homeUrl = KgoUrl.create(KurogoApplication.getDefaultSiteUrl());
            if (homeUrl != null) {
                showPage(activity, homeUrl);
            }
            return;
        }
        showPage(activity, homeUrl);
    }

    /**
     * Parses the body on the calling thread. Then, on the UI thread, it commits the body as a
     * BrowserFragment into the application's current activity, which need not be the activity
     * passed in, and stores the default credentials for host and realm. The response is closed
     * right after parsing because the body is already held as a string. If the body cannot be
     * read, loginPending stays set until the next commit.
     */
    public static void applyCredentials(final ModuleActivity activity, Response response, final String host, final String realm) {
        loginPending = true;
        final String[] pageData = parseResponse(response);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A body that could not be read leaves the current page, with the generic error.
                if (pageData == null) {
                    activity.hideBottomLoader();
                    Toast.makeText(activity, R.string.generic_error_description, Toast.LENGTH_SHORT).show();
                    return;
                }
                // load page data
                WebViewFragment fragment = BrowserFragment.newInstance(pageData[0]);
                commitFragment((ModuleActivity) KurogoApplication.getInstance().currentActivity, KgoUrl.create(pageData[0]), fragment, pageData);

                activity.hideBottomLoader();
                setHTTPAuth(fragment, host, realm);
            }
        });
        response.close();
    }

    /**
     * From API 26 the credentials go into the shared WebViewDatabase. On older versions they are
     * set on the fragment's WebView, and skipped when the fragment has no WebView yet.
     */
    private static void setHTTPAuth(WebViewFragment fragment, String host, String realm) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            WebViewDatabase.getInstance(fragment.getContext()).setHttpAuthUsernamePassword(host, realm,
                    CredentialStore.defaultCredentials.getUserName(), CredentialStore.defaultCredentials.getPassword());
        } else {
            if (fragment.webView != null) {
                fragment.webView.setHttpAuthUsernamePassword(host, realm,
                        CredentialStore.defaultCredentials.getUserName(), CredentialStore.defaultCredentials.getPassword());
            }
        }
    }

    public static void loadWithLogin(final ModuleActivity activity, String url) {
        activity.updateBottomLoader(true);
        // An empty or unparsable URL falls back to the site home. If that also fails to parse, no
        // request is made.
        if (TextUtils.isEmpty(url) || KgoUrl.create(url) == null)  {
            url = KurogoSite.getHomeUrl();
        }
        final KgoUrl kgoUrl = KgoUrl.create(url);
        if (kgoUrl != null) {
            CacheUtils.fetchUrl(kgoUrl.getExternalUrl(), new Callback() {
                @Override
                public void onFailure(Call call, IOException ioe) {
                    PageCallback.showError(ioe, activity);
                    // Both outcomes clear the login redirect and result-pending flags, so the next
                    // showPage uses the normal cached fetch.
                    Navigator.clearLoginRedirectPending();
                    Navigator.setResultPending(false);
                }

                @Override
                public void onResponse(Call call, final Response response) {
                    PageCallback.handleResponse(activity, response, kgoUrl);
                    Navigator.clearLoginRedirectPending();
                    Navigator.setResultPending(false);
                    activity.getToolbar().setTag(R.id.loginLoader, null);
                }
            });
        }

    }

    public static void markLoginPending() {
        loginPending = true;
    }

    /**
     * Login URLs are handed to Navigator before any toolbar or request work. When CacheUtils
     * returns no request builder, nothing is fetched, and the bottom loader is shown only when a
     * page is already on screen.
     */
    public static void showPage(final ModuleActivity activity, final KgoUrl durl) {

        final WebViewFragment existingFragment = activity.getCurrentContentFragment();
        if (LoginUtils.hasLoginAction(durl)) {
            Navigator.routeWithAuth(activity, durl);
            return;
        }

        activity.applyFragmentToolbar(existingFragment);

        PageCallback callback = new PageCallback(activity, durl);
        String url = durl.getExternalUrl();
        Request.Builder reqBuilder = CacheUtils.newRequestBuilder(url);

        if (reqBuilder != null) {
            if (existingFragment != null) {
                // The fragment tag is the URL that commitFragment used for that page, so the
                // Referer names the page being left. It is left out when reloading the same URL.
                String referer = existingFragment.getTag();
                String currentUrl = durl.getExternalUrl();
                activity.showBottomLoader();

                if (referer != null && !referer.equals(currentUrl)) {
                    reqBuilder.header("Referer", referer);
                }
            }

            Request request = reqBuilder.build();
            if (Navigator.isResultPending()) {
                // returning from login: bypass the cache
                CacheUtils.fetchFromNetwork(request, callback);
                // The flag is cleared so that only one fetch skips the cache.
                Navigator.setResultPending(false);
            } else {
                CacheUtils.fetch(request, callback);
            }
        }
    }

    public static void checkHome(ModuleActivity activity, KgoUrl durl) {
        FragmentManager supportFragmentManager = activity.getSupportFragmentManager();
        // Flag 0 pops every entry above the one named with the home URL and keeps the home entry
        // itself. Back stack names are the page URLs added in commitFragment.
        supportFragmentManager.popBackStack(KurogoSite.getHomeUrl(), 0);

        PageNavigator.loadPage(activity, durl);
    }

    /**
     * Picks the fragment type. Non-external URLs get a WebFragment with the page header, and
     * external ones with _kgourl_nativebrowser=internal_page get a BrowserNoNavFragment. Any other
     * value of that parameter gets a WebFragment when the current page is a WebFragment on the
     * same host, otherwise a BrowserFragment. External URLs without the parameter return a bare
     * BrowserFragment with no pageUrl. Example: current page on host A and an external target on
     * host A with the parameter set to another value gives a WebFragment.
     */
    public static WebViewFragment createFragment(final ModuleActivity activity, PageHeader pageHeader, final String pageUrl, final KgoUrl durl) {
        WebViewFragment fragment = null;

        if (!durl.typeIs("external")) {
            // non-external url: default web fragment
            fragment = WebFragment.newInstance(durl.getExternalUrl());
            ((WebFragment) fragment).pageOptions = pageHeader;
        } else if (durl.hasParam("_kgourl_nativebrowser")) {
            if ("internal_page".equals(durl.getParam("_kgourl_nativebrowser"))) {
                fragment = BrowserNoNavFragment.newInstance(durl.getExternalUrl());
                ((BrowserNoNavFragment) fragment).pageHandler = pageHeader;
            } else {
                WebViewFragment existingFragment = activity.getCurrentContentFragment();
                // make sure the last fragment was a kgo fragment
                if (existingFragment instanceof WebFragment) {
                    // make a url object
                    KgoUrl existingUrl = KgoUrl.create(((WebFragment)existingFragment).originalUrl);
                    if (existingUrl != null && !TextUtils.isEmpty(existingUrl.getExternalUrl())) {
                        // compare host with current host
                        String existingHost = Uri.parse(existingUrl.getExternalUrl()).getHost();
                        String durlHost = Uri.parse(durl.getExternalUrl()).getHost();
                        if (durlHost != null && durlHost.equals(existingHost)) {
                            // if they match open local kgo frag
                            fragment = WebFragment.newInstance(durl.getExternalUrl());
                            ((WebFragment) fragment).pageOptions = pageHeader;
                        }
                    }
                }

                if (fragment == null) {
                    // if not, open normal external fragment
                    fragment = BrowserFragment.newInstance(durl.getExternalUrl());

                }
            }
        } else {
            // external url without the native browser param: plain browser fragment, no referring page
            return BrowserFragment.newInstance(durl.getExternalUrl());
        }


        // remember the referring page
        fragment.pageUrl = pageUrl;

        return fragment;
    }

    /**
     * With navigation parent "current", the page replaces the visible one without a back stack
     * entry and keeps the old WebFragment's original URL. Otherwise the replace is pushed onto the
     * back stack under the URL's name, which checkHome pops back to. The URL is also used as the
     * fragment tag.
     */
    public static void commitFragment(final ModuleActivity activity, final KgoUrl url, WebViewFragment fragment, String[] pageData) {
        FragmentManager supportFragmentManager = activity.getSupportFragmentManager();
        FragmentTransaction transaction = supportFragmentManager.beginTransaction();

        if ("current".equals(url.getNavigationParent())) {
            // keep the original url of the current page
            WebViewFragment oldFragment = activity.getCurrentContentFragment();
            if (oldFragment instanceof WebFragment && fragment instanceof WebFragment) {
                String originalUrl = ((WebFragment)oldFragment).originalUrl;
                ((WebFragment)fragment).setOriginalUrl(originalUrl);
            }
            transaction.replace(R.id.content_frame, fragment, url.getExternalUrl());
        } else {
            transaction.replace(R.id.content_frame, fragment, url.getExternalUrl()).addToBackStack(url.getExternalUrl());
        }

        // commit throws once the activity has saved its state, which can happen while a login flow
        // is in front. A pending login therefore uses commitAllowingStateLoss, once.
        if (!loginPending) {
            transaction.commit();
        } else {
            transaction.commitAllowingStateLoss();
            loginPending = false;
        }
        // Runs the transaction now rather than later, before loadPageData uses the fragment's
        // WebView.
        supportFragmentManager.executePendingTransactions();
        loadPageData(fragment, pageData);
        if (fragment instanceof WebFragment) {
            WebFragment webFragment = (WebFragment) fragment;
            if (webFragment.pageOptions != null) {
                webFragment.applyPageOptions(webFragment.pageOptions);
            }
        } else if (fragment instanceof BrowserFragment) {
            // apply swipe refresh
            BrowserFragment browserFragment = (BrowserFragment) fragment;
            // Pull-to-refresh follows the page header, and the tag records the same value.
            if (browserFragment.pageHandler != null) {
                PageHeader pageHandler = browserFragment.pageHandler;
                if (browserFragment.getActivity() == null) {
                    Log.w(BrowserFragment.TAG, "Activity is null when setting UI for page options.");
                } else if (pageHandler != null) {
                    browserFragment.swipeRefresh.setEnabled(pageHandler.pullToRefresh);
                    browserFragment.swipeRefresh.setTag(Boolean.valueOf(pageHandler.pullToRefresh));
                } else {
                    browserFragment.swipeRefresh.setEnabled(false);
                    browserFragment.swipeRefresh.setTag(Boolean.FALSE);
                }
            }
        }

        activity.applyFragmentToolbar(fragment);

    }

    /**
     * pageData holds the URL, body, MIME type and encoding, in that order. The URL serves as both
     * the base URL and the history URL.
     */
    public static void loadPageData(WebViewFragment fragment, String[] pageData) {
        fragment.webView.loadDataWithBaseURL(pageData[0], pageData[1], pageData[2], pageData[3], pageData[0]);
        FragmentActivity act = fragment.getActivity();
        if (act instanceof ModuleActivity) {
            ((ModuleActivity)act).hideBottomLoader();
        }
    }

    public static ModuleActivity resolveActivity(WeakReference<ModuleActivity> activityRef) {
        ModuleActivity activity = activityRef.get();
        if (activity == null || !KurogoApplication.isInForeground()) {
            Log.w(TAG, "dropping fragment transaction, callback returned to null activity");
            return null;
        }
        return activity;
    }

    /**
     * Splits Content-Type at the first semicolon. "text/html; charset=UTF-8" gives MIME type
     * text/html and the encoding string charset=UTF-8, the whole parameter part. "application/pdf"
     * gives utf-8 as the encoding, and a missing header gives text/html and utf-8.
     */
    public static String[] parseResponse(final Response response) {
        final ResponseBody responseBody = response.body();
        MediaType contentType = responseBody.contentType();
        String[] pageData = new String[4];

        if (contentType != null && !TextUtils.isEmpty(contentType.toString())) {
            String[] contentTypeArr = contentType.toString().split(";", 2);

            if (contentTypeArr.length == 0) {
                pageData[2] = "text/html";
                pageData[3] = "utf-8";
            } else {
                if (TextUtils.isEmpty(contentTypeArr[0])) {
                    pageData[2] = "text/html";
                } else {
                    pageData[2] = contentTypeArr[0].trim();
                }
                if (contentTypeArr.length == 1) {
                    pageData[3] = "utf-8";
                } else {
                    if (TextUtils.isEmpty(contentTypeArr[1])) {
                        pageData[3] = "utf-8";
                    } else {
                        pageData[3] = contentTypeArr[1].trim();
                    }
                }
            }
        } else {
            pageData[2] = "text/html";
            pageData[3] = "utf-8";
        }
        // Taken from the request that produced this response, so after followed redirects it is
        // the final URL.
        pageData[0] = response.request().url().toString();
        try {
            // string() reads and buffers the whole body. A read failure returns null, which
            // callers treat as having no page.
            pageData[1] = responseBody.string();
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, "i/o exception in fragment: " + e.getMessage());
            NativeError.blank();
            Log.w(TAG, "have a Kurogo Error");
            return null;
        }
        return pageData;
    }
}
