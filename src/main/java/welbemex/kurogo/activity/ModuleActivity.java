/*
 * Hosts the app's web page fragments in a drawer activity and decides what to show from launch
 * intents, new intents, notification states and the results of other activities. onCreate
 * navigates at once, while onNewIntent only merges a url into the stored intent and sets
 * intentPending so that onResume navigates later through Navigator; the splash is shown when
 * nothing can be routed. A login url parked as a toolbar tag under content_frame is shared by
 * loadUrl, LoadTask, onResume and request 21 in onActivityResult. A SparseArray maps request codes
 * to web bridge handlers until their result arrives. onResume registers the content update
 * receiver, and onPause unregisters it and dismisses the tracked dialogs.
 */
package welbemex.kurogo.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;

import welbemex.kurogo.R;
import welbemex.kurogo.application.AppSettings;
import welbemex.kurogo.application.KurogoApplication;
import welbemex.kurogo.config.KurogoSite;
import welbemex.kurogo.config.SiteTheme;
import welbemex.kurogo.error.KurogoError;
import welbemex.kurogo.fragment.LocationSplashFragment;
import welbemex.kurogo.fragment.LoginFragment;
import welbemex.kurogo.fragment.WebFragment;
import welbemex.kurogo.fragment.WebViewFragment;
import welbemex.kurogo.login.EncryptService;
import welbemex.kurogo.login.EncryptServiceV23;
import welbemex.kurogo.network.BackgroundRefreshInterceptor;
import welbemex.kurogo.network.CacheUtils;
import welbemex.kurogo.network.HelloRequest;
import welbemex.kurogo.network.LoginCallback;
import welbemex.kurogo.network.OutboundLinkRequest;
import welbemex.kurogo.page.model.PageHeader;
import welbemex.kurogo.page.model.PageSpec;
import welbemex.kurogo.navigation.Navigator;
import welbemex.kurogo.navigation.PageNavigator;
import welbemex.kurogo.url.KgoUrl;
import welbemex.kurogo.util.LoginUtils;
import welbemex.kurogo.views.SnackbarLoader;
import welbemex.kurogo.webbridge.WebBridgeHandler;
import welbemex.kurogo.webview.KurogoWebChromeClient;
import welbemex.kurogo.webview.WebViewResultHandler;

import org.json.JSONObject;

public class ModuleActivity extends DrawerActivity
                implements LoginCallback.LoginListener {
    public static final String TAG = ModuleActivity.class.getSimpleName();
    /**
     * Built once in onCreate and reused by the content update receiver; onBackPressed dismisses it
     * when shown, so it must exist before the first back press.
     */
    private Snackbar reloadSnackbar;
    /**
     * Also cleared in onCreate when there is no notification action, and in onResume when a parked
     * login url is found.
     */
    private boolean intentPending = false; // set when a new intent is received, cleared once it has been handled
    /**
     * Dialogs registered through addDialog; onPause dismisses every non-null one and empties the
     * list, so none outlive a pause.
     */
    private final ArrayList<AlertDialog> dialogs = new ArrayList<>();
    /**
     * Maps request codes to bridge handlers. It is created lazily by startActivityForCallback and
     * set to null in onDestroy, and each entry is removed once its result is handled.
     */
    private SparseArray<WebBridgeHandler> callbacks;
    /**
     * Filled by LoadTask on the UI thread just before LoginCallback runs and set back to null
     * right after, so it holds a value only during that step.
     */
    Bundle loginExtras;

    /**
     * Builds a plain launch intent whose url extra onCreate reads; a null url is stored as is, and
     * onCreate then treats it as absent.
     */
    public static Intent createIntent(Context context, String url) {
        Intent intent = new Intent(context, ModuleActivity.class);
        intent.putExtra("url", url);
        return intent;
    }

    /**
     * Unlike createIntent, sets FLAG_ACTIVITY_CLEAR_TASK and stores an empty string when the url
     * has no external form, so onCreate skips its url branch; with a null KgoUrl no url extra is
     * added at all.
     */
    public static Intent createIntentForUrl(Context context, KgoUrl url) {
        Intent intent = new Intent(context, ModuleActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

        if (url != null) {
            intent.putExtra("url", url.getExternalUrl() == null ? "" : url.getExternalUrl());
        }

        return intent;
    }


    /**
     * Only records the new target: the url is copied into getIntent() and intentPending is set,
     * and the navigation itself happens in the next onResume. An intent with no extras and no
     * parseable url is ignored without setting the flag.
     */
    @Override
    public void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        final Bundle bundle = intent.getExtras();
        final KgoUrl urlFromIntent = KgoUrl.fromIntent(intent);
        if (bundle == null || bundle.isEmpty()) {
            if (urlFromIntent != null) {
                // With no extras the parsed url is the only data, so only it is merged into the
                // stored intent.
                getIntent().putExtra("url", urlFromIntent.getAbsoluteUrl());
            } else {
                return;
            }
        } else {
            if (urlFromIntent != null) {
                // A url parsed from the intent overrides any url extra it carried before the
                // bundle is merged.
                bundle.putString("url", urlFromIntent.getAbsoluteUrl());
            }
            getIntent().putExtras(bundle);

            final WebViewFragment fragment = getCurrentContentFragment();
            // The bottom loader covers the gap until onResume, which hides it on entry before
            // navigating.
            if (bundle.containsKey("url") && fragment != null) {
                showBottomLoader();
            }
        }
        intentPending = true;
    }


    /**
     * Chooses the first screen in order of priority: a notification action, then a url extra, then
     * a url carried by the intent itself, and finally the splash and handshake.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The snackbar is built before the network check so it exists even when onCreate returns
        // early.
        reloadSnackbar = Snackbar.make(this.findViewById(R.id.content_frame), R.string.updateScreen, Snackbar.LENGTH_LONG);
        // Without network nothing is navigated here; onResume then finds no content fragment and
        // shows the launch network error.
        if(!KurogoApplication.getInstance().networkAvailable)
        {
            return;
        }

        // extras here is a field from the superclass chain, because the local of that name is only
        // declared further down; when it is null the splash is shown directly.
        if(extras != null) {
            // Menu and theme listeners are registered here only when there are extras;
            // refreshNavigation registers them again.
            KurogoSite.addMenuListener(this);
            SiteTheme.registerListener(this);
            String notificationAction = extras.getString(NotificationActivity.TAG);
            if ((!TextUtils.isEmpty(notificationAction))) {
                //show fragment after click notification
                KurogoApplication.getInstance().currentActivity = this;
                // currentActivity was just set so code that reads it, such as the connectivity
                // broadcast in menuClick, reaches this activity. An unparseable action still
                // returns, without showing the splash.
                final KgoUrl kgoUrl = KgoUrl.create(notificationAction);
                if(kgoUrl != null) {
                    // The boolean passed is false only for urls whose type is external; the same
                    // expression recurs in the navigateTo calls throughout this class.
                    Navigator.navigateTo(this, kgoUrl, !("external".equals(kgoUrl.type)));
                }
                return;
            } else
                intentPending = false;

            final String url = extras.getString("url");
            // when native get url
            if (!TextUtils.isEmpty(url)) {
                KgoUrl kgoUrl = KgoUrl.create(url);

                // When the url carries the _kgourl_navigationparent parameter, every occurrence of
                // current in the whole string becomes site, so a/current/x turns into a/site/x,
                // and the result is parsed again.
                if(kgoUrl != null && url != null && kgoUrl.hasParam("_kgourl_navigationparent")) {
                    final String currentSiteUrl = url.replace("current", "site");
                    kgoUrl = KgoUrl.create(currentSiteUrl);
                }
                // routeUrl gets the first chance, and only a url it does not handle is navigated
                // as a page. Either way the method returns here without the splash.
                if (kgoUrl != null && !Navigator.routeUrl(this, kgoUrl)) {
                    Navigator.navigateTo(this, kgoUrl, !("external".equals(kgoUrl.type)));
                    Log.w(TAG, "module activity set Fragment: " + kgoUrl.getExternalUrl());
                }
                return;
            }

            // launch by intent to get route
            final KgoUrl kgoUrlFromIntent = KgoUrl.fromIntent(getIntent());
            // Intent.getExtras returns a fresh copy, so the url written into this bundle below
            // does not reach the intent itself.
            final Bundle extras = getIntent().getExtras();
            // A url in the intent data wins over the splash; here the external check uses typeIs
            // instead of comparing the type field.
            if (kgoUrlFromIntent != null) {
                if(extras != null){
                    extras.putString("url", kgoUrlFromIntent.getExternalUrl());
                }
                Navigator.navigateTo(this, kgoUrlFromIntent, !kgoUrlFromIntent.typeIs("external"));
                return;
            }
            // Reaching this point means the extras held neither a notification action nor a url.
            // Each non-null extra is logged at debug level, and the method then falls through to
            // the splash.
            Log.w(TAG, "no intent param extra");
            if(extras != null) {
                for (String key : extras.keySet()) {
                    final Object value = extras.get(key);
                    if (value != null) {
                        Log.d(TAG, "unknown extra " + key + " val: " + value.toString());
                    }
                }
            }
            // continue to splash and handshake
        }

        Navigator.showSplash(this);
    }

    /**
     * Consumes what onCreate, onNewIntent or other activities left behind, in a fixed order: a
     * STATE extra, the receiver registration, a login return or refresh tag, a missing content
     * fragment, a parked login url, and finally a pending intent. Most of these cases return once
     * handled, so the later ones do not run.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Any loader shown by onNewIntent is hidden on entry; the navigation further down may show
        // it again.
        hideBottomLoader();

        final Intent intent = this.getIntent();
        if(intent != null)
        {
            final Bundle extras = intent.getExtras();
            if(extras != null && extras.containsKey("STATE"))
            {
                final String state = extras.getString("STATE");
                if(state != null && state.isEmpty() == false)
                {
                    // STATE and url are removed first so that a later resume does not handle the
                    // same state twice. extras is a copy taken before the removal, so the url read
                    // below is still the old one.
                    intent.removeExtra("STATE");
                    intent.removeExtra("url");
                    this.setIntent(intent);
                    // Only STATE_NOTIFICATION_RECEIVED is acted on; any other non-empty state is
                    // removed, and onResume then continues normally.
                    switch (state)
                    {
                        case "STATE_NOTIFICATION_RECEIVED":
                        {
                            final KgoUrl newIntentUrl = KgoUrl.create(extras.getString("url"));
                            if(newIntentUrl!= null) {
                                Log.w(TAG, "new intent url: " + newIntentUrl.getExternalUrl());
                                Navigator.navigateTo(this, newIntentUrl, !("external".equals(newIntentUrl.type)));
                            }
                            return;
                        }
                    }
                }
            }
        }

        // Registered on every resume that gets past the notification state and unregistered in
        // onPause, so content updates are announced only while the activity is resumed.
        LocalBroadcastManager.getInstance(this).registerReceiver(contentUpdateReceiver, new IntentFilter(SnackbarLoader.ACTION_CONTENT_UPDATE));

        // if no content fragment (or only the splash) is present, the next fragment can be displayed
        final FragmentManager fm = getSupportFragmentManager();
        final Fragment fragment = fm.findFragmentById(R.id.content_frame);
        // The splash is matched by its tag, so a splash in the frame counts as no content.
        boolean fragmentAbsent = fragment == null || (LocationSplashFragment.TAG).equals(fragment.getTag());

        // A login return extra or a refresh tag on the toolbar keeps the page as it is: only the
        // WebView timers and state are resumed, without reloading it.
        if ((intent != null && intent.getExtras() != null  && intent.getExtras().containsKey(LoginActivity.KEY_LOGIN))|| toolbar.getTag(R.string.refresh) != null) {
            Log.w(TAG, "onResume has extra, has tag, do not refresh after return");
            if(!fragmentAbsent){
                final WebViewFragment webViewFragment = (WebViewFragment)fragment;
                if(webViewFragment.webView != null){
                    webViewFragment.webView.resumeTimers();
                    webViewFragment.webView.onResume();
                }
            }
            return;
        }

        // With no content the action bar is hidden. Without network the launch error is shown, and
        // otherwise the splash is shown again only when the hello response is deferred.
        if (fragmentAbsent) {
            if (getSupportActionBar() != null) {
                getSupportActionBar().hide();
            }

            if (!KurogoApplication.getInstance().networkAvailable) {
                BaseActivity.networkErrorAtLaunch(this);
                Log.e(TAG, "no network");
                return;
            }
            if (HelloRequest.isResponseDeferred()) {
                Navigator.showSplash(this);
            }
            return;
        }

        // The content fragment is resumed explicitly, matching the explicit onPause call in
        // onPause.
        fragment.onResume();

        // A url parked under content_frame by loadUrl is cleared here, and a pending intent is
        // dropped instead of being navigated.
        if(toolbar.getTag(R.id.content_frame) != null) {
            toolbar.setTag(R.id.content_frame, null);
            intentPending = false;
            Log.w(TAG, "reset tag to null");
            return;
        }

        // A url merged in by onNewIntent is navigated here with the action bar hidden; a pending
        // intent without a url extra just clears the flag.
        if (intentPending) {
            intentPending = false;
            // if we have a pending login redirect but also a pending intent, we assume we are done with the login redirect
            if (Navigator.isLoginRedirectPending()) {
                Navigator.clearLoginRedirectPending();
            }

            if (intent != null) {
                // This assigns the inherited extras field, replacing the bundle onCreate read.
                extras = intent.getExtras();
                if(extras.containsKey("url")) {
                    if (getSupportActionBar() != null) {
                        getSupportActionBar().hide();
                    }
                    final String url = extras.getString("url", null);

                    final KgoUrl newIntentUrl = KgoUrl.create(url);
                    if (newIntentUrl != null) {
                        Log.w(TAG, "new intent url: " + newIntentUrl.getExternalUrl());
                        Navigator.navigateTo(this, newIntentUrl, !("external".equals(newIntentUrl.type)));
                    }
                }
            }
        }
    }

    /**
     * Dismisses the tracked dialogs and pauses the content fragment before unregistering the
     * receiver that onResume registered.
     */
    @Override
    public void onPause() {
        super.onPause();
        final WebViewFragment activeFragment = getCurrentContentFragment();

        dismissDialogs();

        if(activeFragment !=null){
            activeFragment.onPause();
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(contentUpdateReceiver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dropping the map releases every bridge handler still waiting, so a result that arrives
        // afterwards finds no handler.
        callbacks = null;
    }

    /**
     * Back is handled by the first matching case: an open drawer, the user menu, a visible custom
     * view, a page still loading (ignored), then page navigation. With no content fragment the
     * activity finishes.
     */
    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(leftDrawer)) {
            drawerLayout.closeDrawer(leftDrawer);
        } else if (isUserMenuShowing()) {
            super.onBackPressed();
        } else {
            final FrameLayout customView = (FrameLayout) findViewById(R.id.customViewContainer);
            if(customView != null && customView.getVisibility() == View.VISIBLE)
            {
                hideCustomView();
                return;
            }
            WebViewFragment currentFrag = getCurrentContentFragment();
            if(currentFrag != null) {
                if (isLoadingNow())
                {
                    return;
                }

                if (reloadSnackbar.isShown()) {
                    reloadSnackbar.dismiss();
                }

                // Loader suppression wraps each navigation below and is lifted afterwards, either
                // inside navigateToUrl or explicitly.
                Navigator.setLoaderSuppressed(true);
                // special case when returning from the login page
                if(currentFrag instanceof LoginFragment && currentFrag.getArguments() != null){
                    navigateToUrl(currentFrag.getArguments().getString("url"));
                    return;
                }

                // While a login redirect is pending, back returns to the url the WebView first
                // loaded, through navigateToUrl, which also clears the redirect.
                if (Navigator.isLoginRedirectPending()) {
                    final String origUrl = currentFrag.webView.getOriginalUrl();
                    navigateToUrl(origUrl);
                } else if (!(currentFrag instanceof WebFragment)) {
                    toolbar.setTitle("");
                    Navigator.popBack(this);
                    Navigator.setLoaderSuppressed(false);
                    if(!TextUtils.isEmpty(currentFrag.webView.getTitle()) && (getSupportActionBar() != null)){
                        getSupportActionBar().setTitle(currentFrag.webView.getTitle());
                    }
                } else {
                    // The activity finishes instead of popping when the page is available offline,
                    // or when it came from a login and shows the auth failed url. Otherwise it
                    // pops back to navigationParentUrl when that is set, or else pops one entry.
                    boolean hasLoginExtra = getIntent().getExtras() != null && getIntent().getExtras().containsKey(LoginActivity.KEY_LOGIN);
                    final KgoUrl currentFragKgoUrl = KgoUrl.create(currentFrag.getTag());
                    final KgoUrl authFailedUrl = KgoUrl.create(KurogoSite.getAuthFailedUrl());
                    boolean currentFragIsAuthFailure = KgoUrl.isSameUrl(currentFragKgoUrl, authFailedUrl);

                    final WebFragment webFragment = (WebFragment) currentFrag;
                    if ((!hasLoginExtra || !currentFragIsAuthFailure) && !webFragment.isOfflineAvailable()) {
                        final String navigationParentUrl = webFragment.navigationParentUrl;
                        if (navigationParentUrl != null) {
                            Navigator.popBackTo(this, navigationParentUrl);
                            Navigator.setLoaderSuppressed(false);
                            return;
                        }
                        Navigator.popBack(this);
                        Navigator.setLoaderSuppressed(false);
                        return;
                    }

                    Navigator.setLoaderSuppressed(false);
                    finish();
                }
            }
            else {
                    // No content fragment, for example only the splash, so back leaves the
                    // activity.
                    finish();
            }
        }
    }

    /**
     * Results are dispatched by request code: the tab login, result code 111 carrying a url,
     * request 21 for a parked login url, the file chooser, and then the bridge handlers registered
     * by startActivityForCallback.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.d(TAG, "activity request " + requestCode + " result is: " + resultCode);

        if (requestCode == TabLoginActivity.requestCode) {
            // Every tab login result clears the pending login redirect; only a cancel does more,
            // and any other result just returns.
            Navigator.clearLoginRedirectPending();
            if (resultCode == Activity.RESULT_CANCELED){
                if(data != null && data.getExtras() != null && data.getExtras().containsKey(LoginActivity.KEY_LOGIN)) // passing tab return url
                {
                    final String url = data.getExtras().getString(LoginActivity.KEY_LOGIN);
                    navigateToUrl(url);
                    Log.d(TAG, "tab to login cancel result " + data.getExtras().getString(LoginActivity.KEY_LOGIN));
                } else {
                    // Without a return url, the pending redirect is tried when a login loader tag
                    // is set or the back stack is empty. If it is not tried or not handled, the
                    // app goes home.
                    if ((toolbar.getTag(R.id.loginLoader) != null || (getSupportFragmentManager().getBackStackEntryCount() == 0)) && Navigator.handlePendingRedirect(ModuleActivity.this)) {
                        // handled by the pending redirect
                    } else {
                        Navigator.goHome(this);
                    }
                }
            }
            return;
        }

        // Result 111 is checked for every request code, and when its url is empty the method
        // continues to the checks below. A handler registered for the same request code is removed
        // without being called.
        if (resultCode == 111){
            final String finalRedirectURL = data.getStringExtra("url");
            if(!TextUtils.isEmpty(finalRedirectURL)){
                final KgoUrl kgoUrl = KgoUrl.create(finalRedirectURL);
                if (kgoUrl != null) {
                    Navigator.navigateTo(ModuleActivity.this, kgoUrl, !("external".equals(kgoUrl.type)));
                }
                if (hasPendingResult(requestCode)) {
                    callbacks.remove(requestCode);
                }
                return;
            }
        }

        // Request 21 reads the login url parked by loadUrl. On RESULT_OK the login starts, through
        // LoadTask in native browser context or else in LoginActivity; on any other result the app
        // navigates to that url.
        if(requestCode == 21) {
            boolean showContent = resultCode == Activity.RESULT_OK;
            final String loginURL = (String)toolbar.getTag(R.id.content_frame);
            if (showContent) {
                // load the login page in browser context if necessary
                if (LoginUtils.isNativeBrowserContext(KgoUrl.create(loginURL))) {
                    // LoadTask(String) uses this url directly and clears the tag itself when it
                    // finishes.
                    new LoadTask(loginURL).execute(this);
                    return;
                }

                final Intent loginActivityIntent = LoginActivity.createIntent(ModuleActivity.this, loginURL);
                Navigator.startActivityWithFlags(ModuleActivity.this, loginActivityIntent, 0);
                toolbar.setTag(R.id.content_frame, null);
                return;
            }

            navigateToUrl(loginURL);
            return;
        }

        if(requestCode == KurogoWebChromeClient.FILE_CHOOSER_REQUEST){
            WebViewResultHandler.handleResult(resultCode, data);
            return;
        }

        // Each handler receives one result and is then removed, so a later
        // startActivityForCallback can reuse the request code.
        if (hasPendingResult(requestCode)) {
            final WebBridgeHandler webBridgeHandler = callbacks.get(requestCode);
            webBridgeHandler.onActivityResult(resultCode, data);
            callbacks.remove(requestCode);
        }
    }

    /**
     * Does nothing unless a content fragment is attached, so callers can report loading state at
     * any time.
     */
    public final void updateBottomLoader(boolean isLoading) {
        final WebViewFragment activeFragment = getCurrentContentFragment();
        if (activeFragment == null || !activeFragment.isAdded()) {
            return;
        }

        if (isLoading) {
            showBottomLoader();
        } else {
            hideBottomLoader();
        }
    }

    /**
     * Returns null for the splash. Otherwise it returns the fragment in content_frame if that
     * fragment is in layout or added, then the first WebViewFragment the manager lists as in
     * layout or added, and else null.
     */
    public final WebViewFragment getCurrentContentFragment() {
        final FragmentManager fragmentManager = getSupportFragmentManager();
        final Fragment loadedFragment = fragmentManager.findFragmentById(R.id.content_frame);

        if (loadedFragment instanceof LocationSplashFragment) {
            return null;
        } else if (loadedFragment != null && (loadedFragment.isInLayout() || loadedFragment.isAdded())) {
            return (WebViewFragment) loadedFragment;
        } else {
            // the fragment is no longer in the content_frame, search the managed fragments for it
            for (final Fragment fragment : fragmentManager.getFragments()) {
                if (fragment instanceof WebViewFragment &&
                        (fragment.isInLayout() || fragment.isAdded())) {
                    return (WebViewFragment) fragment;
                }
            }
        }

        return null;
    }

    /**
     * Rebuilds the drawer behind the splash: it clears the anchor and drawer tags, removes the
     * footer and search header, reloads both menus in background tasks, re-registers the
     * listeners, reapplies theme and configuration, and fetches outbound links.
     */
    public final void refreshNavigation() {
        Navigator.showSplash(this);
        final View anchor = this.findViewById(R.id.anchor);
        anchor.setTag(null);
        drawerLayout.setTag(R.id.drawer_layout, null);

        if (leftDrawerList.getFooterViewsCount() > 0) {
            leftDrawerList.removeFooterView(footerView);
            footerView = null;
        }

        // The search header is removed only when more than one header exists, so a single header
        // is left in place.
        if (leftDrawerList.getHeaderViewsCount() > 1) {
            leftDrawerList.removeHeaderView(searchView);
            searchView = null;
        }

        new NavigationMenuLoadTask().execute();
        new UserMenuLoadTask().execute();
        KurogoSite.addMenuListener(this);
        SiteTheme.registerListener(this);
        final SiteTheme siteTheme = KurogoSite.getSiteTheme();
        if(siteTheme != null){
            applyTheme(siteTheme);
        }
        setupDrawerToggle();
        final Configuration currentConfiguration = getResources().getConfiguration();
        onConfigurationChanged(currentConfiguration);

        new OutboundLinkRequest().fetch();
    }

    /**
     * A parseable url goes through handleLoginReturn, and a null or unparseable one sends the app
     * home. Either way loader suppression is lifted, the login redirect is cleared and the bottom
     * loader is hidden.
     */
    private void navigateToUrl(String url) {
        Navigator.setLoaderSuppressed(true);
        final KgoUrl kgoUrl = KgoUrl.create(url);
        if (kgoUrl != null) {
            Navigator.handleLoginReturn(this, kgoUrl);
        } else {
            Navigator.goHome(this);
        }
        Navigator.setLoaderSuppressed(false);
        Navigator.clearLoginRedirectPending();
        updateBottomLoader(false);
    }

    private boolean hasPendingResult(final int requestCode) {
        // False when no map exists, when it is empty, or when the code is not one of its keys.
        return callbacks != null &&
                callbacks.size() > 0 &&
                callbacks.indexOfKey(requestCode) >= 0;
    }

    /**
     * Registers the handler before starting the activity so the result can find it; a second
     * registration with the same code replaces the first handler.
     */
    public final void startActivityForCallback(final Intent intent, final WebBridgeHandler handler, final int requestCode) {
        if (callbacks == null) {
            callbacks = new SparseArray<>();
        }

        callbacks.put(requestCode, handler);
        Navigator.startActivityWithFlags(this, intent, requestCode);
    }

    /**
     * A shared runnable lets menu updates arriving on other threads rebuild the options menu on
     * the UI thread.
     */
    public final Runnable invalidateMenuRunnable = new Runnable() {
        public final void run() {
            supportInvalidateOptionsMenu();
        }
    };

    public final void updateToolbar() {
        final WebViewFragment activeFragment = getCurrentContentFragment();
        applyFragmentToolbar(activeFragment);
    }

    /**
     * No fragment, or the splash, hides the action bar and locks the drawer closed. Otherwise
     * theme colors are applied, and if either menu is still missing the method stops after setting
     * menuUpdatePending. Then the drawer is locked for offline pages when shouldLockDrawer holds,
     * or unlocked with the bar showing the WebView title.
     */
    public final void applyFragmentToolbar(final WebViewFragment fragment) {
        if (fragment == null || (LocationSplashFragment.TAG).equals(fragment.getTag()) ) {
            runOnUiThread(new Runnable() {
                public final void run() {
                    if (getSupportActionBar() != null) {
                        getSupportActionBar().hide();
                    }
                    supportInvalidateOptionsMenu();
                    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                }
            });
            return;
        }

        // These colors are set on the calling thread, unlike the bar and drawer changes, which are
        // posted to the UI thread.
        final SiteTheme siteTheme = KurogoSite.getSiteTheme();
        if(siteTheme != null){
            toolbar.setBackgroundColor(siteTheme.navbarBackgroundColor);
            toolbar.setTitleTextColor(siteTheme.navbarTextColor);
        }
        if(KurogoSite.getNavigationMenu() == null || KurogoSite.getUserMenu() == null){
            menuUpdatePending = true;
            return;
        }
        // lock the navigation drawer for offline pages when the site home has no navigation
        if(fragment instanceof WebFragment && shouldLockDrawer()
                && ((WebFragment) fragment).isOfflineAvailable()) {
            runOnUiThread(new Runnable() {
                public final void run() {
                    if (getSupportActionBar() != null) {
                        getSupportActionBar().setTitle("");
                        getSupportActionBar().hide();
                    }
                    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                }
            });
        }
        else {
            runOnUiThread(new Runnable() {
                public final void run() {
                    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNDEFINED);
                    if (getSupportActionBar() != null) {
                        getSupportActionBar().show();
                        // The title is left unchanged when the WebView is missing or has no title.
                        if(fragment.webView != null){
                            final String title = fragment.webView.getTitle();
                            if(title != null) {
                                getSupportActionBar().setTitle(title);
                            }
                        }
                    }
                }
            });
        }
    }

    // hides the custom view container and shows the content frame again
    public final boolean hideCustomView() {
        final FrameLayout video = (FrameLayout) findViewById(R.id.customViewContainer);
        // A missing container, or one that is already GONE, leaves everything unchanged and
        // returns false; otherwise updateToolbar refreshes the bar for the content that is shown
        // again.
        if (video != null && video.getVisibility() != View.GONE) {
            video.removeAllViews();
            video.setVisibility(View.GONE);
            findViewById(R.id.content_frame).setVisibility(View.VISIBLE);
            updateToolbar();
            return true;
        } else {
            return false;
        }
    }

    /**
     * True only for a WebFragment that is available offline while the site home has no navigation;
     * any other fragment, including none, gives false.
     */
    private boolean shouldLockDrawer(){
        boolean result = false;
        final WebViewFragment webViewFragment = getCurrentContentFragment();
        final Boolean hasNav = Boolean.valueOf(KurogoSite.getSiteHomeHasNavigation());
        if (webViewFragment instanceof WebFragment){
            result = !hasNav && ((WebFragment) webViewFragment).isOfflineAvailable();
        }

        return result;
    }

    @Override
    public void navigationMenuUpdate(PageSpec pageSpec) {
        // Null specs are ignored, so a null update leaves the drawer and options menu untouched.
        if(pageSpec != null){
            super.navigationMenuUpdate(pageSpec);
            runOnUiThread(invalidateMenuRunnable);
        }
    }

    @Override
    public void userMenuUpdate(PageSpec pageSpec) {
        if(pageSpec != null) {
            super.userMenuUpdate(pageSpec);
            runOnUiThread(invalidateMenuRunnable);
        }
    }

    /**
     * Sends an outbound link event only when analytics is on, a content fragment exists, and the
     * clicked url is a contact or external link. The current page tag must also parse to a
     * non-external url whose page header has both module and command; otherwise the method returns
     * silently.
     */
    private void logDrawerItemAnalytics(final View view, final KgoUrl kgoUrl) {
        if(!AppSettings.isAnalyticsEnabled()) return;

        final WebViewFragment currentFrag = getCurrentContentFragment();
        if(currentFrag == null) return;
        if(!(kgoUrl.isContactType() || kgoUrl.type != null && kgoUrl.type.equals("external"))) return;
        final OutboundLinkRequest request = new OutboundLinkRequest();
        final String fragTag = currentFrag.getTag();
        if(fragTag != null) {
            final KgoUrl fragKgoUrl = KgoUrl.create(fragTag);
            if (fragKgoUrl != null && fragKgoUrl.type != null && !fragKgoUrl.type.equals("external")) {
                Log.d(TAG, "Fragment KGOURL External URL: " + fragKgoUrl.getExternalUrl());
                final PageHeader currentPageItem = PageHeader.findByUrl(fragKgoUrl.getExternalUrl());

                if (currentPageItem != null && currentPageItem.module != null && currentPageItem.command != null) {
                    Log.d(TAG, "Page Module: " + currentPageItem.module);
                    request.addParam("module", Collections.singletonList(currentPageItem.module));
                    Log.d(TAG, "Page Command: " + currentPageItem.command);
                    request.addParam("command", Collections.singletonList(currentPageItem.command));
                    request.addParam("url", Collections.singletonList(kgoUrl.getExternalUrl()));
                    final TextView title = (TextView) view.findViewById(R.id.navmenuItemTitle);
                    final TextView subtitle = (TextView) view.findViewById(R.id.navmenuItemSubtitle);

                    String menuLabel = null;
                    if (title != null && !title.getText().toString().isEmpty()) {
                        menuLabel = title.getText().toString();
                    }

                    // When the title is empty but the subtitle is not, the label is the subtitle
                    // alone.
                    if (subtitle != null && !subtitle.getText().toString().isEmpty()) {
                        // With title Library and subtitle Hours the label becomes Library Hours;
                        // an empty label adds no text parameter.
                        menuLabel = (menuLabel == null ? "" : menuLabel + " ") + subtitle.getText().toString();
                    }

                    if (menuLabel != null && !menuLabel.isEmpty()) {
                        request.addParam("text", Collections.singletonList(menuLabel));
                    }

                    request.addParam("area", Collections.singletonList("navmenu"));
                    request.fetch();
                }
            }
        }
    }

    /**
     * Offline clicks go ahead only for cached pages. After that a routable url is routed, and a
     * current-site url without a plugin goes home unless an offline page is showing. Other urls go
     * to checkHome, or to navigateTo when there is no content. Analytics is logged last.
     */
    @Override
    public void menuClick(final View view) {
        final KgoUrl kgoUrl = getMenuTag(view);

        // Offline with the page cached or the url unparseable, a local connectivity broadcast goes
        // to the current activity when it is a BaseActivity, and the click proceeds.
        if (!KurogoApplication.isNetworkAvailable(this)) {
            final KgoUrl fullUrl = KgoUrl.create(kgoUrl.getExternalUrl());
            boolean netError = false;
            if(fullUrl != null && !CacheUtils.isCached(fullUrl.getExternalUrl())){
                Log.w(TAG, "Menu item not in cache, error toast");
                final Toast toast = Toast.makeText(this, R.string.error_connection_not_established_detail, Toast.LENGTH_SHORT);
                toast.show();
                netError = true;
            } else {
                final Context context = KurogoApplication.getInstance().currentActivity;
                if(context instanceof BaseActivity){
                    final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
                    broadcastManager.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
                }
            }
            if(netError) {
                return;
            }
        }

        WebViewFragment currentFragment = getCurrentContentFragment();
        if (!Navigator.routeUrl(this, kgoUrl)) {
            if ((KurogoSite.isCurrentSite(kgoUrl.getExternalUrl())) && kgoUrl.getPlugin() == null) {
                if (currentFragment instanceof WebFragment) {
                    final WebFragment webViewFragment = (WebFragment) currentFragment;
                    if (!webViewFragment.isOfflineAvailable()) {
                        Navigator.goHome(this);
                    }
                } else {
                    Navigator.goHome(this);
                }
            } else if (currentFragment != null) {
                PageNavigator.checkHome(this, kgoUrl);
            } else {
                Navigator.navigateTo(this, kgoUrl, !("external".equals(kgoUrl.type)));
            }
        }

        logDrawerItemAnalytics(view, kgoUrl);
    }

    @Override
    public void runSearch(final KgoUrl returnValueUrl) {
        // The drawer is closed before navigating to the search result.
        drawerLayout.closeDrawer(leftDrawer);
        Navigator.navigate(this, returnValueUrl);
    }

    /**
     * All its work is posted back to the UI thread from doInBackground. It builds the login extras
     * from the url, optionally adds a decrypted return api, runs LoginCallback unless the activity
     * is finishing, and then clears the parked url and the extras.
     */
    public static final class LoadTask extends AsyncTask<ModuleActivity, Void, Void> {
        String url;
        final boolean addReturnApi;

        @Override
        protected final Void doInBackground(ModuleActivity... activities) {
            if (activities == null) {
                return null;
            }
            final ModuleActivity activity = activities[0];
            activity.runOnUiThread(new Runnable() {
                @SuppressLint("NewApi")
                public final void run() {
                    // A task made without a url reads the one loadUrl parked under content_frame.
                    if(url == null){
                        url = (String)activity.getToolbar().getTag(R.id.content_frame);
                    }
                    final KgoUrl kgoUrl = KgoUrl.create(url);
                    if (kgoUrl != null) {
                        activity.loginExtras = LoginUtils.parseLoginBundle(kgoUrl.getAbsoluteUrl());
                    } else {
                        activity.loginExtras = new Bundle();
                    }

                    // A url that does not parse gives empty extras, so the login stops for want
                    // of a return API.
                    if(addReturnApi) {
                        // EncryptServiceV23 decrypts the authority value from API level 23 onward,
                        // and EncryptService, given the activity, below that.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            activity.loginExtras.putString("_kgologin_return_api", EncryptServiceV23.decrypt(activity.loginExtras.getString("_kgologin_authority")));
                        } else {
                            activity.loginExtras.putString("_kgologin_return_api", EncryptService.decrypt(activity, activity.loginExtras.getString("_kgologin_authority")));
                        }
                    }



                    if(!activity.isFinishing()) {
                        final LoginCallback callBack = new LoginCallback(activity, activity.loginExtras, AppSettings.getPreferences());
                        callBack.runLogin();
                    }

                    // Cleared even when the activity is finishing, so a parked url is used at most
                    // once.
                    activity.toolbar.setTag(R.id.content_frame, null);
                    activity.loginExtras =  null;
                }
            });
            return null;
        }

        /**
         * Used with an explicit url, for example by request 21; addReturnApi is on.
         */
        public LoadTask(String url) {
            addReturnApi = true;
            this.url = url;
        }

        /**
         * Without a url the parked toolbar url is used, with addReturnApi on.
         */
        public LoadTask() {
            addReturnApi = true;
        }

        /**
         * Leaves url null, so the parked url is always read; loadUrl relies on this.
         */
        public LoadTask(boolean addReturnApi) {
            this.addReturnApi = addReturnApi;
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    // Login Dialogs Manager
    ////////////////////////////////////////////////////////////////////////////
    public final void addDialog(final AlertDialog dialog) {
        // Dialogs added here are closed by dismissDialogs on the next pause.
        dialogs.add(dialog);
    }

    public final void dismissDialogs() {
        for (final AlertDialog dialog: dialogs) {
            if (dialog != null) {
                dialog.dismiss();
            }
        }

        // Clearing after the loop keeps the list from growing across pauses.
        dialogs.clear();
    }

    /**
     * Does nothing when the application has no current activity. Otherwise, on the UI thread, a
     * missing or unparseable url shows an error toast, and the url is still passed to
     * loadWithLogin.
     */
    @Override
    public final void navigateTo(final String url, final boolean replaceStack) {
        if(!KurogoApplication.hasCurrentActivity()){
            return;
        }
        runOnUiThread(new Runnable() {
            public final void run() {
                if ( TextUtils.isEmpty(url) || KgoUrl.create(url) == null){
                    Toast.makeText(ModuleActivity.this, R.string.generic_error_description, Toast.LENGTH_SHORT).show();
                }

                PageNavigator.loadWithLogin(ModuleActivity.this, url);
            }
        });
    }

    /**
     * Calls the page's native API callback with the request code, an error object or the text
     * null, and the results or null. For request 5, no error and results {"a":1}, the call
     * receives 5, null and {"a":1}. An error becomes an object with code, title from message, and
     * message from getDetail.
     */
    public final void sendApiCallback(final int requestCode, final JSONObject results, final KurogoError error) {
        final String resultString = (results == null) ? "null" : results.toString();
        String errorString = "null";

        if (error != null) {
            final JSONObject errorObject = new JSONObject();

            try {
                errorObject.put("code", error.code);
                if (error.message != null) { errorObject.put("title", error.message); }

                final String detail = error.getDetail();
                if (detail != null) { errorObject.put("message", detail); }

                errorString = errorObject.toString();

            } catch (final Exception e) {
                // errorString is assigned only after a successful build, so on failure it stays
                // null and the page still gets its callback.
                Log.w(TAG, "Unable to build error json object: " + e.toString());
            }
        }

        final String callback = "kurogo.nativeAPICallback(" +
                requestCode + ", " +
                errorString + ", " +
                resultString + ")";

        final WebViewFragment activeFragment = getCurrentContentFragment();
        // With no content fragment the result is dropped without calling the page.
        if (activeFragment == null) { return; }
        activeFragment.webView.evaluateJavascript(callback, null);
    }

     /**
      * Same as loadUrl with the return api added.
      */
     public final void openUrl(final String url) {
        loadUrl(url, true);
    }

    public final void loadUrl(final String url, boolean addReturnApi) {
        // The url is parked on the toolbar instead of being passed to the task; LoadTask(boolean)
        // reads it back on the UI thread.
        toolbar.setTag(R.id.content_frame, url);
        new LoadTask(addReturnApi).execute(this);
    }

    /**
     * Each broadcast hides the loader and shows the reload snackbar for 5000 ms. The reload action
     * delivers the new content only when the visible fragment's tag equals the external url of
     * content[0], so an update for a page the user has left does nothing.
     */
    public final BroadcastReceiver contentUpdateReceiver =
            new BroadcastReceiver() {
                @Override
                public final void onReceive(final Context context, final Intent intent) {
                    if(intent.getExtras() == null) { return; }

                    final PageHeader options = (PageHeader) intent.getExtras().get("PageOptions");
                    final String[] content = (String[]) intent.getExtras().get("PageContent");

                    updateBottomLoader(false);
                    reloadSnackbar.setDuration(5000);
                    reloadSnackbar.getView().setBackgroundColor(ContextCompat.getColor(context, R.color.updateScreenColor));
                    if (content != null) {
                        Log.d(TAG, "Content update receiver called for fragment with tag: " + content[0]);
                    }

                    reloadSnackbar.setAction(R.string.reload, new View.OnClickListener() {
                        public final void onClick(final View v) {
                            if(content != null && content[0] != null) {
                                final KgoUrl contentUrl = KgoUrl.create(content[0]);
                                if(contentUrl !=null) {
                                    final String externalURL = contentUrl.getExternalUrl();
                                    final WebViewFragment currentVisibleFragment = getCurrentContentFragment();
                                    final String currentVisibleFragmentTag = currentVisibleFragment == null ? null : currentVisibleFragment.getTag();
                                    if (currentVisibleFragmentTag != null && currentVisibleFragmentTag.equals(externalURL)) {
                                        BackgroundRefreshInterceptor.deliverContent(ModuleActivity.this, content, options);
                                    }
                                }
                            }
                        }
                    });
                    reloadSnackbar.show();
                }
            };
}
