/*
 * Routes navigation requests given as KgoUrl objects. routeUrl handles special URLs natively: site
 * and app switches, contact links, native apps, intents, external browsers, activity plugins and
 * login actions. Every other URL goes to PageNavigator, which loads it into the activity's content
 * fragment. Back navigation works on the support FragmentManager back stack, whose entries are
 * named by each page's external URL, so returning to a page means finding or popping an entry by
 * that name. Login runs from routeWithAuth through startLogin or routeLogin to loadFragment, and
 * handleLoginReturn pops back to the parent or referer afterwards; four volatile static flags
 * carry state between these calls.
 */
package welbemex.kurogo.navigation;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import welbemex.kurogo.R;
import welbemex.kurogo.activity.BaseActivity;
import welbemex.kurogo.activity.ErrorActivity;
import welbemex.kurogo.activity.LoginActivity;
import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.activity.TabLoginActivity;
import welbemex.kurogo.application.AppConstants;
import welbemex.kurogo.application.AppSettings;
import welbemex.kurogo.application.KurogoApplication;
import welbemex.kurogo.config.KurogoSite;
import welbemex.kurogo.error.KurogoError;
import welbemex.kurogo.fragment.FingerprintDialog;
import welbemex.kurogo.fragment.FingerprintOptInDialog;
import welbemex.kurogo.fragment.LocationSplashFragment;
import welbemex.kurogo.fragment.LoginFragment;
import welbemex.kurogo.fragment.WebFragment;
import welbemex.kurogo.fragment.WebViewFragment;
import welbemex.kurogo.network.HelloTask;
import welbemex.kurogo.network.NotificationRegistrationRequest;
import welbemex.kurogo.plugin.ActivityPlugin;
import welbemex.kurogo.plugin.Plugin;
import welbemex.kurogo.url.KgoUrl;
import welbemex.kurogo.util.DialogUtils;
import welbemex.kurogo.util.IntentLauncher;
import welbemex.kurogo.util.LoginUtils;
import welbemex.kurogo.util.UrlUtils;

/**
 * Handles loading modules, pages, special native handlers
 */
public class Navigator {
    /**
     * Log tag passed to every Log call in this class.
     */
    public static final String TAG = "c";
    /**
     * Set to true only in popBackTo's default branch, just before popping to a parent URL; this
     * class clears it only through clearBackNavigating.
     */
    private static volatile boolean backNavigating = false;
    /**
     * When true, navigateTo skips the bottom loader entirely, whatever its showLoader argument
     * says.
     */
    private static volatile boolean loaderSuppressed = false;
    /**
     * Set by redirectToLogin. Cleared by openModuleActivity, openModuleFromUrl, loadFragment,
     * handleLoginReturn and handlePendingRedirect, and by redirectToLogin itself for an immediate
     * login return.
     */
    private static volatile boolean loginRedirectPending = false;
    /**
     * Only read and written through the two accessors below; nothing else in this class uses it.
     */
    private static volatile boolean resultPending = false;

    public static void clearBackNavigating() {
        backNavigating = false;
    }

    public static boolean isBackNavigating() {
        return backNavigating;
    }

    public static void setLoaderSuppressed(boolean suppressed) {
        loaderSuppressed = suppressed;
    }

    public static boolean isLoaderSuppressed() {
        return loaderSuppressed;
    }

    public static void clearLoginRedirectPending() {
        loginRedirectPending = false;
    }

    public static boolean isLoginRedirectPending() {
        return loginRedirectPending;
    }

    public static void setResultPending(boolean state) {
        resultPending = state;
    }

    public static boolean isResultPending() {
        return resultPending;
    }

    /**
     * Main entry point for following a link. Requests made while the app is in the background are
     * dropped. A custom navigation parent is tried by popping the back stack before a fresh page
     * load is done.
     */
    public static void navigate(ModuleActivity activity, KgoUrl url) {
        if (!KurogoApplication.isInForeground()) {
            Log.e(TAG, "App is not in the foreground");
            return;
        }
        if (url == null) {
            // navigateTo replaces the null URL with the site home URL and forces the loader.
            Navigator.navigateTo(activity, url, true);
            return;
        }
        // A true result means the URL was handled natively, such as an intent or site switch, so
        // no page load may follow.
        if (routeUrl(activity, url)) {
            return;
        }
        WebViewFragment activeFragment = activity.getCurrentContentFragment();
        // The parent is either one of the keywords none, module, site and current, or a
        // URI-encoded URL of a custom parent page.
        String navParent = url.getNavigationParent();
        // is this a custom page?
        if (!TextUtils.isEmpty(navParent) &&
            !navParent.equals("none") &&
            !navParent.equals("module") && !navParent.equals("site") && !navParent.equals("current")) {
            // Decoding turns an encoded parent such as "%2Fa%2Fb" back into "/a/b" before it is
            // parsed.
            KgoUrl customUrl = KgoUrl.create(Uri.decode(navParent));
            if (customUrl != null && customUrl.typeIs("web") && activeFragment instanceof WebFragment) {
                FragmentManager fragmentManager = activity.getSupportFragmentManager();
                // The same string is used as fragment tag and back stack entry name, so both
                // lookups must agree for the pop below to land on the parent.
                Fragment customFragment = fragmentManager.findFragmentByTag(customUrl.getExternalUrl());
                // is the fragment actually in the back stack?
                if (customFragment != null && fragmentManager.popBackStackImmediate(customUrl.getExternalUrl(), 0)) {
                    // If the pop leaves no content fragment, the code logs and falls through to
                    // loadPage, so the requested URL still loads.
                    if (activity.getCurrentContentFragment() != null) {
                        return;
                    } else {
                        Log.w(TAG, "bad nav to custom parent: " + customUrl.getExternalUrl());
                    }
                }
            }
        }
        // Default path: no native route and no reusable custom parent.
        PageNavigator.loadPage(activity, url);
    }

    /**
     * Replaces the whole task with a fresh ModuleActivity for the URL. Request code 0 makes
     * startActivityWithFlags use plain startActivity with CLEAR_TOP and CLEAR_TASK. The
     * pending-redirect flag is cleared because the new activity takes over the redirect, and the
     * origin is then finished.
     */
    public static void openModuleActivity(AppCompatActivity origin, String urlString) {
        // close all current activities/fragments, if any, and launch the new activity
        Intent destIntent = ModuleActivity.createIntent(origin, urlString);
        Navigator.startActivityWithFlags(origin, destIntent, 0);
        Navigator.clearLoginRedirectPending();
        origin.finish();
    }

    /**
     * Same as openModuleActivity, but it may mark the new activity as coming from a login.
     */
    public static void openModuleFromUrl(AppCompatActivity origin, String urlString) {
        // close all current activities/fragments, if any, and launch the new activity
        Intent destIntent = ModuleActivity.createIntent(origin, urlString);
        Bundle args = origin.getIntent().getExtras();
        // Example: extras {foo} add KEY_LOGIN "true". Extras containing "_kgologin_from_url" add
        // nothing, and an intent without extras adds nothing either.
        if (args != null && !args.containsKey("_kgologin_from_url")) {
            destIntent.putExtra(LoginActivity.KEY_LOGIN, "true");
        }
        Navigator.startActivityWithFlags(origin, destIntent, 0);
        Navigator.clearLoginRedirectPending();
        origin.finish();
    }

    /**
     * Load the page at the provided URL
     *
     * @param activity
     * @param url
     */
    public static void navigateResolved(ModuleActivity activity, KgoUrl url) {
        // Unlike navigate, this neither checks the foreground state nor calls routeUrl before the
        // custom-parent check; routing still happens inside navigateTo. Because the test is only
        // for null, an empty parent string also takes the custom-parent branch.
        WebViewFragment activeFragment = activity.getCurrentContentFragment();
        String navParent = url.getNavigationParent();
        // is this a custom page?
        if (navParent != null && !navParent.equals("none") &&
            !navParent.equals("module") && !navParent.equals("site") && !navParent.equals("current")) {
            KgoUrl customUrl = KgoUrl.create(Uri.decode(navParent));
            if (customUrl != null && customUrl.typeIs("web") && activeFragment instanceof WebFragment) {
                FragmentManager fragmentManager = activity.getSupportFragmentManager();
                Fragment customFragment = fragmentManager.findFragmentByTag(customUrl.getExternalUrl());
                // is the fragment actually in the back stack?
                if (customFragment != null && fragmentManager.popBackStackImmediate(customUrl.getExternalUrl(), 0)) {
                    if (activity.getCurrentContentFragment() != null) {
                        return;
                    } else {
                        Log.w(TAG, "bad nav to custom parent: " + customUrl.getExternalUrl());
                    }
                }
            }
            // A custom parent that could not be popped to still loads the requested URL, always
            // with the loader requested.
            navigateTo(activity, url, true);
            return;
        }
        // Example: a null type passes false. navigateTo still shows the loader unless the URL
        // carries the internal_page browser mode.
        navigateTo(activity, url, url.type != null && !url.type.equals("external"));
    }

    /**
     * Load the native app or fallback to custom url
     *
     * @param activity
     * @param url
     * @return true if the native app opened
     */
    private static boolean openNativeApp(ModuleActivity activity, KgoUrl url) {
        // Returns false without trying externalUri when the package reference is empty. Any
        // exception thrown while launching, for example when no activity matches the view intent,
        // is logged and reported as false.
        Log.w(TAG, "open native type");
        // try to open a native app
        try {
            String appReferenceParam = url.getParam("_kgourl_nativeappreference");
            Uri externalUri = url.externalUri;

            if (TextUtils.isEmpty(appReferenceParam)) {
                Log.w(TAG, "bad native app reference parameter");
                return false;
            }
            // The package launch is tried first; the external URI is only the fallback.
            if (IntentLauncher.launchPackage(activity, appReferenceParam)) {
                return true;
            }

            // Package didn't open, try to open other intent url
            if (externalUri != null) {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, externalUri));
                return true;
            }
        } catch (Exception ex) {
            Log.d(TAG, "Exception in openNativeType: " + ex.toString());
        }
        return false;
    }

    /**
     * Switches to another app configuration
     *
     * @param activity
     * @param url
     */
    public static void switchApp(AppCompatActivity activity, KgoUrl url) {
        // clear saved settings
        AppSettings.clearSettings();
        // unregister from notifications
        new NotificationRegistrationRequest(activity, "unregister").fetch();
        // Settings are cleared and the unregister request is sent before the switch is attempted,
        // whether or not it succeeds. The splash is shown only on success, and the activity is
        // cast to ModuleActivity for it.
        if (KurogoSite.switchSite(url)) {
            // Display loading screen
            showSplash((ModuleActivity) activity);
        }
    }

    /**
     * Do a foreground site switch if possible
     * Otherwise switch the site in the background and restart the app
     *
     * @param activity
     * @param url
     */
    public static void switchSite(final AppCompatActivity activity, final KgoUrl url) {
        // Captured before updateRootServer can change the site, so the comparison inside the
        // runnable can detect a real site change.
        final String previousSiteId = KurogoSite.getSiteId();
        // When the root server cannot be updated, only an error dialog is shown and no navigation
        // happens.
        if (KurogoSite.updateRootServer(url)) {
            // All fragment and activity changes after the update are posted to the UI thread.
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    if (activity instanceof ModuleActivity) {
                        HelloTask helloTask = null;

                        // A HelloTask is built only when the site id changed. It runs only in the
                        // else branch below, with hello.enabled set to false first.
                        if (!previousSiteId.equals(KurogoSite.getSiteId())) {
                            Log.i(TAG, "Site changed from '" + previousSiteId + "' to '" + KurogoSite.getSiteId());
                            helloTask = new HelloTask(activity);
                        }
                        // If the URL is the current site itself, the splash replaces the content
                        // and the toolbar is refreshed. The HelloTask, if any, is not executed in
                        // this branch.
                        if (KurogoSite.isCurrentSite(url.getExternalUrl())) {
                            Navigator.showSplash((ModuleActivity) activity);
                            ((ModuleActivity) activity).updateToolbar();
                        } else {
                            if (helloTask != null) {
                                helloTask.hello.enabled = false;
                                helloTask.execute();
                            }
                            // Otherwise the back stack is popped inclusively to the entry with id
                            // 0, so the new site page does not sit on top of pages from the old
                            // site.
                            FragmentManager fm = activity.getSupportFragmentManager();
                            if (fm.getBackStackEntryCount() > 0) {
                                fm.popBackStackImmediate(0, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                            }
                            // The query string is stripped before loading. If the stripped URL
                            // cannot be parsed, nothing is loaded.
                            KgoUrl cleanUrl = KgoUrl.create(UrlUtils.stripQuery(url.getExternalUrl()));
                            if (cleanUrl != null) {
                                Navigator.navigateResolved((ModuleActivity) activity, cleanUrl);
                            }
                        }
                    } else {
                        // A non-module activity is replaced by a new ModuleActivity for the URL,
                        // with the task cleared.
                        Navigator.startActivityWithFlags(activity, ModuleActivity.createIntentForUrl(activity, url), 0);
                        activity.finish();
                    }
                }
            });
        } else {
            Resources resources = activity.getResources();
            DialogUtils.showMessage(activity, resources.getString(R.string.error_site_switch_failed),
                      resources.getString(R.string.error_site_switch_failed_description));
        }
    }

    /**
     * Opens the URL outside the app's web view when its browser parameters ask for it
     *
     * @param activity
     * @param url
     * @return true if the URL was handled
     */
    private static boolean openNativeBrowser(ModuleActivity activity, KgoUrl url) {
        // The nativebrowser parameter picks the handling. external_app tries the referenced native
        // app first and otherwise opens the URL externally, so that case always returns true.
        // external_embedded hands the URL to a LoginLauncher. Both internal modes return false so
        // the caller loads the page in the app.
        if (url.hasParam("_kgourl_nativebrowser")) {
            switch (url.getParam("_kgourl_nativebrowser")) {
                case "external_app":
                    if (url.hasParam("_kgourl_nativeappreference")) {
                        if (openNativeApp(activity, url)) {
                            return true;
                        }
                    }
                    IntentLauncher.openUrl(activity, url.getExternalUrl());
                    return true;
                case "external_embedded":
                    new LoginLauncher(activity, url.getExternalUrl());
                    return true;
                case "internal":
                    return false;
                case "internal_page":
                    return false;
            }
        }
        // Reached when the nativebrowser parameter is absent or holds another value. An
        // externalbrowser value of exactly "1", or a downloadable path, opens the URL outside the
        // app.
        if ("1".equals(url.getParam("_kgourl_externalbrowser"))
                || UrlUtils.isDownloadableUrl(url.getPath())) {
            IntentLauncher.openUrl(activity, url.getExternalUrl());
            return true;
        }
        return false;
    }

    /**
     * Handle special URLs natively instead of passing them on to the webview.
     *
     * @param activity
     * @param url
     * @return true if the URL was routed and handled
     */
    public static boolean routeUrl(ModuleActivity activity, KgoUrl url) {
        // The checks run in a fixed order and the first match wins. For example, an external URL
        // that is also an activity plugin is decided by openNativeBrowser and never reaches the
        // plugin check.
        if (url.isSiteSwitch()) {
            if (url.type != null && url.type.equals("app")) {
                Log.d(TAG, "App switch, URL: " + url.getExternalUrl());
                Navigator.switchApp(activity, url);
            } else if (url.type != null && url.type.equals("site")) {
                Log.d(TAG, "Site switch, URL: " + url.getExternalUrl());
                switchSite(activity, url);
            } else {
                // A site-switch URL whose type is neither app nor site is not handled, and
                // returning here skips every later check.
                return false;
            }
            return true;
        }
        if (url.isContactType()) {
            IntentLauncher.openUrl(activity, url.getExternalUrl());
            return true;
        }
        if (url.isNativeApp()) {
            return openNativeApp(activity, url);
        }
        // Internal URLs that start with the app URL prefix are login returns. Internal URLs with a
        // login action go through routeWithAuth. Any other internal URL falls through to the
        // checks below.
        if (url.isInternal()) {
            if (url.getOriginalUrl().startsWith(AppConstants.URL_PREFIX)) {
                LoginFragment.handleLoginReturn(activity, url.getAbsoluteUrl());
                return true;
            }
            if (LoginUtils.hasLoginAction(url)) {
                routeWithAuth(activity, url);
                return true;
            }
        }
        if (url.isIntent()) {
            IntentLauncher.openIntentUrl(activity, url.getAbsoluteUrl());
            return true;
        }
        // For external URLs the result is whatever openNativeBrowser decides; false lets the
        // caller load the page in the web view.
        if (url.isExternal()) {
            return openNativeBrowser(activity, url);
        }

        if (url.isActivityPlugin()) {
            Plugin plugin = url.getPlugin();
            // An unresolvable plugin returns false, so the caller falls back to a normal page
            // load.
            if (plugin == null) {
                return false;
            }
            // The plugin is assumed to be an ActivityPlugin once isActivityPlugin is true; its
            // extras, if any, are copied onto the intent.
            Intent pluginIntent = new Intent(activity, plugin.pluginClass);
            ActivityPlugin actPlugin = (ActivityPlugin) plugin;
            if (actPlugin.extras != null) {
                pluginIntent.putExtras(actPlugin.extras);
            }
            // Request code 45 is nonzero, so the plugin is started with startActivityForResult,
            // and the activity sees 45 in onActivityResult.
            Navigator.startActivityWithFlags(activity, pluginIntent, 45);
            Log.d(TAG, "called start activity: " + plugin.name);
            return true;
        }

        return false;
    }

    /**
     * Always false below Lollipop. From Lollipop on, it reports whether the keyguard is secured by
     * a PIN, pattern or password, or a locked SIM.
     */
    public static boolean isDeviceSecure(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
               && ((KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardSecure();
    }

    /**
     * setFlags replaces every flag already on the intent, so each launch clears the task. Request
     * code 0 means no result is expected. Any other code, such as 45 for plugins, uses
     * startActivityForResult.
     */
    public static void startActivityWithFlags(AppCompatActivity activity, Intent intent, int requestCode) {
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_CLEAR_TASK
        );

        if (requestCode == 0) {
            activity.startActivity(intent);
        } else {
            activity.startActivityForResult(intent, requestCode);
        }
    }

    /**
     * Displays the cycling loader and then pauses a fragment for an incoming new one
     *
     * @param current
     * @param activity
     */
    private static void showLoaderOnScreenChange(final WebViewFragment current, final ModuleActivity activity) {
        // Runs on the UI thread. The fragment is paused and the loader shown only while it is
        // still attached, but the action bar title is cleared in every case.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.w(TAG, "screen change shows loader");
                if (current != null && current.isAdded()) {
                    current.onPause();
                    activity.showBottomLoader();
                }
                if (activity.getSupportActionBar() != null) {
                    activity.getSupportActionBar().setTitle("");
                }
            }
        });
    }

    /**
     * Confirms the device credential (fingerprint or keyguard) before continuing a login action
     *
     * @param activity
     * @param url
     */
    private static void startLogin(ModuleActivity activity, KgoUrl url) {
        // The loader is shown before any credential prompt. Requests without a login action skip
        // the credential check and go straight to routeLogin.
        WebViewFragment current = activity.getCurrentContentFragment();
        if (current != null) {
            showLoaderOnScreenChange(current, activity);
        }
        if (LoginUtils.isLoginActionRequest(url)) {
            // With fingerprint available, the referer is saved and added to the URL as
            // _kgologin_referer_url before the dialog is shown, so the dialog receives the full
            // return address.
            if (FingerprintDialog.canUseFingerprint(activity)) {
                url.addParam("_kgologin_referer_url", LoginUtils.saveRefererUrl(activity, url));
                FingerprintDialog.newInstance(url.getAbsoluteUrl())
                        .show(activity.getSupportFragmentManager(), LoginActivity.KEY_LOGIN);
            } else {
                String refererUrl = url.getAbsoluteUrl();
                // If the KeyguardManager is unavailable, nothing happens beyond the loader already
                // shown.
                KeyguardManager km = (KeyguardManager)activity.getSystemService(Context.KEYGUARD_SERVICE);
                if (km!= null) {
                    Intent intent = km.createConfirmDeviceCredentialIntent(
                            activity.getString(R.string.opt_title),
                            activity.getString(R.string.confirm_credential_msg));
                    // remember the referer URL on the toolbar
                    activity.getToolbar().setTag(R.id.content_frame, refererUrl);

                    showLoaderOnScreenChange(activity.getCurrentContentFragment(), activity);
                    if (intent != null) {
                        // Request code 21 identifies the device credential confirmation result in
                        // the activity.
                        activity.startActivityForResult(intent, 21);
                    } else if (LoginUtils.isNativeBrowserContext(url)) {
                        // No secure lock here too; routeLogin would come back to this method for an
                        // opted-in user, so the login page is loaded in a fragment.
                        loadFragment(activity, KgoUrl.create(refererUrl));
                    } else {
                        routeLogin(activity, KgoUrl.create(refererUrl));
                    }
                }
            }
        } else {
            routeLogin(activity, url);
        }
    }

    /**
     * Antecedent to login and redirects
     * Checks whether the nav-to URL has a login action
     * (authentication request), and the requester was previously authenticated
     *
     * @param activity
     * @param url
     */
    public static void routeWithAuth(ModuleActivity activity, KgoUrl url) {
        // The opt-in preference key is built from the URL's _kgologin_authority value. Example: a
        // login action URL whose authority key was stored earlier goes to startLogin for a
        // credential check. Without the stored key, or without a login action, the URL goes to
        // routeLogin.
        showLoaderOnScreenChange(activity.getCurrentContentFragment(), activity);
        SharedPreferences prefs = AppSettings.getPreferences();
        if (LoginUtils.isLoginActionRequest(url)) {
            if (prefs.contains(FingerprintOptInDialog.appendHostToKey(url.getParam("_kgologin_authority")))) {
                startLogin(activity, url);
                return;
            }
        }
        routeLogin(activity, url);
    }

    /**
     * Continues the login in the app or opens the login activity
     *
     * @param activity
     * @param url
     */
    private static void routeLogin(ModuleActivity activity, KgoUrl url) {
        // let the webview handle login
        if (LoginUtils.isNativeBrowserContext(url)) {
            // In a native browser context the login continues inside this activity. Otherwise
            // TabLoginActivity is started for a result, with the task cleared by
            // startActivityWithFlags.
            routeAuthenticated(activity, url);
        } else {
            startActivityWithFlags(activity, TabLoginActivity.createIntent(activity, url),
                    TabLoginActivity.requestCode);
        }
    }

    /**
     * Can be called from outside the UI thread; only the prefix case below runs directly, and the
     * rest is posted with runOnUiThread. The pending flag set here stays true on the
     * ModuleActivity path until a later login step clears it.
     */
    public static void redirectToLogin(final KgoUrl url) {
        if (!KurogoApplication.isInForeground()) {
            Log.w(TAG, "cannot process redirect to login, app is not in focus");
            return;
        }
        Navigator.loginRedirectPending = true;
        final AppCompatActivity activity = KurogoApplication.getInstance().currentActivity;
        // A URL with the app prefix is already a login return, so it is finished at once and the
        // flag is reset.
        if (url.getOriginalUrl().startsWith(AppConstants.URL_PREFIX) && activity instanceof ModuleActivity) {
            LoginFragment.handleLoginReturn((ModuleActivity) activity, url.getAbsoluteUrl());
            Navigator.loginRedirectPending = false;
            return;
        }
        activity.runOnUiThread(new Runnable() {
            public void run() {
                if (activity instanceof ModuleActivity) {
                    routeWithAuth((ModuleActivity) activity, url);
                } else {
                    Log.w(TAG, "login creates new Module Activity");
                    // Not on a Module Activity, create a new Module Activity
                    openModuleActivity(activity, url.getAbsoluteUrl());
                    Navigator.clearLoginRedirectPending();
                }
            }
        });
    }

    /**
     * whether to confirm the login first, or to load the login page in a fragment
     *
     * @param activity
     * @param url
     */
    private static void routeAuthenticated(ModuleActivity activity, KgoUrl url) {
        // Mirrors routeWithAuth's opt-in check. Without an opt-in, the login page is loaded in a
        // fragment here instead of starting an activity. startLogin returns here only for login
        // action URLs that go through routeLogin, so opted-in users get the credential check
        // first.
        showLoaderOnScreenChange(activity.getCurrentContentFragment(), activity);
        if (LoginUtils.isLoginActionRequest(url)) {
            if (AppSettings.getPreferences().contains
               (FingerprintOptInDialog.appendHostToKey(url.getParam("_kgologin_authority")))) {
                startLogin(activity, url);
                return;
            }
        }
        loadFragment(activity, url);
    }

    /**
     * Loads the login page into a new fragment
     *
     * @param activity
     * @param url
     */
    public static void loadFragment(final ModuleActivity activity, final KgoUrl url) {
        // The fragment transaction runs on the UI thread. The pending flag is cleared first, even
        // when prepareLoginParams returns null and no fragment is shown.
        final FragmentManager manager = activity.getSupportFragmentManager();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Navigator.clearLoginRedirectPending();
                String retainedParams = LoginUtils.prepareLoginParams(activity, url);
                if (retainedParams != null) {
                    // The fragment is tagged with the absolute URL but the back stack entry is
                    // named with the external URL; findBackStackIndex and popToUrl match on that
                    // entry name.
                    manager.beginTransaction()
                            .replace(R.id.content_frame, LoginFragment.newInstance(retainedParams),
                                    url.getAbsoluteUrl())
                            .addToBackStack(url.getExternalUrl())
                            .commitAllowingStateLoss();
                    // Running the transaction at once makes the LoginFragment the current content
                    // fragment before this runnable ends.
                    manager.executePendingTransactions();

                    if (activity.getSupportActionBar() != null) {
                        activity.getSupportActionBar().show();
                    }
                }
            }
        });
    }

    /**
     * Retrieve the appropriate nav parent from the login
     * navigation tag, or the stored referer
     *
     * @param url
     * @return KgoUrl: null to reset to root, otherwise parent
     */
    public static KgoUrl getNavParentUrl(KgoUrl url) {
        // Keywords current, none and module give null, and site gives the home URL. Any other
        // value is URL-decoded and parsed. The referer parameter is only consulted when the URL
        // has no navigation parent.
        if (!TextUtils.isEmpty(url.getNavigationParent())) {
            String navParent = url.getNavigationParent();
            if (navParent.equals("current") ||
                navParent.equals("none") || navParent.equals("module")) {
                return null;
            } else if (navParent.equals("site")) {
                return KgoUrl.create(KurogoSite.getHomeUrl());
            }
            try {
                // Example: a parent "%2Fa%2Fb" is decoded to "/a/b". UTF-8 is a charset every Java
                // platform must support, so the catch below only satisfies the checked exception,
                // and a failure ends in the null return.
                return KgoUrl.create(URLDecoder.decode(url.getNavigationParent(), "utf-8"));
            }
            catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                Log.e(TAG, "error with Nav parent decoding for Auth API " + e.getMessage());
            }
        } else if (url.hasParam("_kgologin_referer_url")) {
            return KgoUrl.create(LoginUtils.getDecodedParam(url, "_kgologin_referer_url"));
        }
        return null;
    }

    /**
     * Return to the navigation parent or the referer after a login
     *
     * @param activity
     * @param url
     */
    public static void handleLoginReturn(final ModuleActivity activity, KgoUrl url) {
        // getNavParent checks also if the URL has a referer, and extracts it and decodes it
        KgoUrl navParent = getNavParentUrl(url);
        // The authority is compared with the site's authority to decide whether the auth-failed
        // page applies.
        String authority = url.getParam("_kgologin_authority");
        final WebViewFragment current = activity.getCurrentContentFragment();
        if (navParent != null) {
            Log.d(TAG, "Returning back to URL: " + navParent.getAbsoluteUrl());
            // Make sure we are attached to an Activity before we attempt to getNavParent
            if (current instanceof LoginFragment && current.getActivity() instanceof ModuleActivity) {
                popToUrl(activity, navParent);
            }
        } else {
            // With no parent, the app restarts on the auth-failed URL only when this login's
            // authority matches the site's and such a URL is configured.
            if (KurogoSite.getAuthority() != null && KurogoSite.getAuthority().equals(authority) &&
                KurogoSite.getAuthFailedUrl() != null) {
                openModuleFromUrl(activity, KurogoSite.getAuthFailedUrl());
            }
        }
        // Clears the login loader tag and the pending flag whichever branch ran above.
        activity.getToolbar().setTag(R.id.loginLoader, null);
        loginRedirectPending = false;
    }

    /**
     * Returns true only when the auth-failed URL parses and its page load was started. An
     * unparseable URL returns false and leaves the loader tag and pending flag untouched.
     */
    public static boolean handlePendingRedirect(ModuleActivity activity) {
        if (KurogoSite.getAuthFailedUrl() != null) {
            KgoUrl url = KgoUrl.create(KurogoSite.getAuthFailedUrl());
            if (url == null) {
                return false;
            }
            PageNavigator.loadPage(activity, url);

            activity.getToolbar().setTag(R.id.loginLoader, null);
            loginRedirectPending = false;
            return true;
        }
        return false;
    }

    /**
     * this will attempt to take the user back to the home page
     */
    public static void goHome(ModuleActivity activity) {
        // popBackStackImmediate with id 0 and flag 0 pops back to the entry with id 0 and keeps
        // it.
        FragmentManager manager = activity.getSupportFragmentManager();
        if (manager.getBackStackEntryCount() > 0) {
            manager.popBackStackImmediate(0, 0);
        }
        // parseBoolean is true only for "true" in any case, so null or any other value counts as
        // no navigation on the home page. When a navigation menu exists, that hides the action
        // bar.
        if (KurogoSite.getNavigationMenu() != null && !Boolean.parseBoolean(KurogoSite.getSiteHomeHasNavigation())) {
            if (activity.getSupportActionBar() != null) {
                activity.getSupportActionBar().hide();
            }
        }
        Log.d(TAG, "Home URL: " + KurogoSite.getHomeUrl());
        PageNavigator.loadUrl(activity, KurogoSite.getHomeUrl());
    }

    /**
     * Falls back to goHome, but only while the app is in the foreground, when the current fragment
     * is not a WebFragment or its group has no parent.
     */
    private static void popToNavGroupParent(final ModuleActivity activity) {
        final WebViewFragment current = activity.getCurrentContentFragment();
        if (!(current instanceof WebFragment)) {
            Log.w(TAG, "nav group home not found");
            if (KurogoApplication.isInForeground()) {
                goHome(activity);
            }
            return;
        }
        KgoUrl parentUrl = getNavGroupParentUrl((WebFragment) current);
        if (parentUrl != null) {
            FragmentManager manager = activity.getSupportFragmentManager();
            // if nav parent isn't in the stack, load it
            if (manager.findFragmentByTag(parentUrl.getExternalUrl()) != null) {
                popToUrl(activity, parentUrl);
                Log.d(TAG, "popping to navgroup parent " + parentUrl.getExternalUrl());
            } else {
                Navigator.navigate(activity, parentUrl);
            }
        } else {
            if (KurogoApplication.isInForeground()) {
                Navigator.goHome(activity);
            }
            Log.w(TAG, "nav group parent not found");
        }
    }

    /**
     * Gets the parent URL of the fragment's navigation group
     *
     * @param fragment
     */
    public static KgoUrl getNavGroupParentUrl(WebFragment fragment) {
        // use pageOptions to look up the nav group parent
        if (fragment.pageOptions != null &&
            !TextUtils.isEmpty(fragment.pageOptions.navigationGroup)) {
            // The page's navigation group id is resolved through the site's linked sites to get
            // the parent URL.
            String navGroupId = fragment.pageOptions.navigationGroup;
            return KurogoSite.getLinkedSite(navGroupId);
        }
        return null;
    }

    /**
     * Returns true after sending the user home when the back stack is empty, so callers can stop.
     */
    private static boolean goHomeIfNoBackStack(ModuleActivity activity, FragmentManager manager) {
        if (manager.getBackStackEntryCount() <= 0) {
            goHome(activity);
            return true;
        }
        return false;
    }

    /**
     * Tries, in order: going home on an empty stack; reloading the original URL of a redirected
     * page; popping one entry and reloading the new top; popping to the last entry's name; finding
     * the current pageUrl in the stack; and finally going home.
     */
    public static void popBack(ModuleActivity activity) {
        FragmentManager manager = activity.getSupportFragmentManager();
        if (goHomeIfNoBackStack(activity, manager)) {
            return;
        }
        WebViewFragment current = activity.getCurrentContentFragment();
        // Kept so the non-web branch can tell whether the pop really removed an entry.
        int initialBackStackCount = manager.getBackStackEntryCount();

        // A WebFragment whose last accessed URL differs from its original was redirected or
        // navigated within.
        if (current != null && current instanceof WebFragment && !originalMatchesLastAccessed(current)) {
            WebFragment currentFragment = (WebFragment) current;

            // dirty marks that this back step was already taken. A second back press then skips
            // the reload and pops the stack instead.
            if (!currentFragment.dirty) {
                // The current fragment was redirected to another URL,
                // try and load the original URL directly, bypassing the redirect.
                currentFragment.setNavigationParent(null);
                Log.d(TAG, "Setting alreadyNavigatedBack to true for fragment tag: " + current.getTag());
                currentFragment.dirty = true;
                current.loadContent(null);
                return;
            }
        }

        if (manager.popBackStackImmediate()) {
            // After one entry is popped, the fragment now on top is reloaded, not just shown.
            WebViewFragment currentFragment = activity.getCurrentContentFragment();
            if (currentFragment != null) {
                if (currentFragment instanceof WebFragment) {
                    WebFragment fragment = (WebFragment) currentFragment;
                    String lastAccessedUrlString = fragment.lastAccessedUrl;
                    fragment.setNavigationParent(null);
                    // Pop back: use last accessed URL
                    if (lastAccessedUrlString != null) {
                        Log.d(TAG, "Redirecting to last URL accessed: " +
                              lastAccessedUrlString + " | Navigation parent: " +
                              fragment.navigationParentUrl);
                        currentFragment.loadContent(KgoUrl.create(lastAccessedUrlString));
                        return;
                    } else {
                        Log.d(TAG, "Setting alreadyNavigatedBack to true for fragment tag: " + currentFragment.getTag());
                        fragment.dirty = true;
                        currentFragment.loadContent(null);
                        return;
                    }
                } else {
                    // A non-web fragment is reloaded only if the stack really shrank; otherwise
                    // control falls through to the steps below.
                    if (manager.getBackStackEntryCount() < initialBackStackCount) {
                        currentFragment.loadContent(null);
                        return;
                    }
                }
            }
        }
        // Example: with 3 entries, the entry at index 2, the top one, is used as the target.
        int stackCount = manager.getBackStackEntryCount();
        if (stackCount > 0) {
            FragmentManager.BackStackEntry backStackEntry = manager.getBackStackEntryAt(stackCount - 1);
            if (manager.popBackStackImmediate(backStackEntry.getName(), 0)) {
                current = activity.getCurrentContentFragment();
                if (current != null && manager.getBackStackEntryCount() < stackCount) {
                    current.loadContent(null);
                    return;
                }
            } else {
                // When no entry by that name can be popped to, its name is loaded as a page URL
                // instead.
                PageNavigator.loadUrl(activity, backStackEntry.getName());
                return;
            }
        } else {
            // Here the stack is empty, so the current page's own URL is used to find a fragment by
            // tag.
            current = activity.getCurrentContentFragment();
            if (current != null && !TextUtils.isEmpty(current.pageUrl)) {
                KgoUrl currentUrl = KgoUrl.create(current.pageUrl);
                // pageUrl must be present in the back stack
                if (currentUrl != null && manager.findFragmentByTag(currentUrl.getExternalUrl()) != null) {
                    if (manager.popBackStackImmediate(currentUrl.getExternalUrl(), 0)) {
                        current = activity.getCurrentContentFragment();
                        if (current != null && manager.getBackStackEntryCount() < stackCount) {
                            current.loadContent(null);
                            return;
                        }
                    }
                    // Loads the current URL whenever the pop above did not return.
                    PageNavigator.loadPage(activity, currentUrl);
                    return;
                }
            } else {
                Log.e(TAG, "pop missed refer url, falling through to home");
            }
        }
        // Every unresolved case ends on the site home page.
        Log.w(TAG, "pop fell through, error to home");
        goHome(activity);
    }

    /**
     * get the back stack entry id of the requested url
     *
     * @param activity
     * @param url
     * @return the entry id, or -1 if the url is not in the back stack
     */
    private static int findBackStackIndex(ModuleActivity activity, KgoUrl url) {
        // Scans from the top entry down to index 1 and compares entry names with the URL's
        // external URL. It returns the entry's id, which popBackStackImmediate(int, int) expects,
        // rather than its position. The entry at index 0 is never compared, so a URL found only
        // there gives -1.
        FragmentManager manager = activity.getSupportFragmentManager();
        int count = manager.getBackStackEntryCount()-1;
        for (; count > 0; count--) {
            FragmentManager.BackStackEntry target = manager.getBackStackEntryAt(count);
            if (target.getName() != null &&
                    target.getName().equals(url.getExternalUrl())) {
                return target.getId();
            }
        }
        return -1;
    }

    /**
     * perform a silent pop to a given URL in the backstack
     * 1. popTo reload url fragment, if removed
     * 2. popTo reload url fragment, if present and loads the referer-url for the fragment
     *
     * @param activity
     * @param refererUrl the URL to pop back to
     */
    private static void popToUrl(ModuleActivity activity, KgoUrl refererUrl) {
        FragmentManager manager = activity.getSupportFragmentManager();
        int index = findBackStackIndex(activity, refererUrl);
        // Popping inclusively removes the matching entry too, and showPage then shows the URL
        // again.
        if (index > 0) {
            if (manager.popBackStackImmediate(index, FragmentManager.POP_BACK_STACK_INCLUSIVE)) {
                // case 1.
                PageNavigator.showPage(activity, refererUrl);
            }
        } else {
            // When not found, or when the id is not above 0, one entry is popped. If the stack is
            // empty, the referer is loaded into the current fragment instead.
            if (manager.popBackStackImmediate()) {
                // case 1.
                PageNavigator.showPage(activity, refererUrl);
            } else {
                // case 2.
                WebViewFragment current = activity.getCurrentContentFragment();
                current.loadContent(refererUrl);
            }
        }
    }

    /*
    This method pulls the Nth fragment back. I.e. current fragment is 0. Next is 1, etc.
     */
    public static WebViewFragment getFragmentAt(ModuleActivity activity, int offset) {
        // Offset 0 is the top entry. Example: with 3 entries and offset 1, index 3 - 2 = 1 is
        // read. Returns null when the stack has fewer than offset + 1 entries or the entry has no
        // name. The fragment is looked up by a tag equal to the entry name.
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        int stackCount = fragmentManager.getBackStackEntryCount();

        if (stackCount >= (offset + 1)) {
            FragmentManager.BackStackEntry entry = fragmentManager.getBackStackEntryAt((stackCount - (offset + 1)));
            if (!TextUtils.isEmpty(entry.getName())) {
                return (WebViewFragment) fragmentManager.findFragmentByTag(entry.getName());
            }
        }
        return null;
    }

    /**
     * True when the fragment's original and last accessed URLs share the same external URL. Also
     * true when the last accessed URL's parent is "current", in any case. False for
     * non-WebFragment fragments and for any URL that fails to parse.
     */
    public static boolean originalMatchesLastAccessed(WebViewFragment fragment) {
        if (fragment instanceof WebFragment) {
            WebFragment webFragment = (WebFragment) fragment;

            KgoUrl originalUrl = KgoUrl.create(webFragment.originalUrl);
            KgoUrl currentUrl = KgoUrl.create(webFragment.lastAccessedUrl);

            if (originalUrl != null && originalUrl.getExternalUrl() != null &&
                    currentUrl != null && currentUrl.getExternalUrl() != null) {
                Log.d(TAG, "getFragmentOriginalMatchesLastAccessed | Original URL: " +
                        originalUrl.getExternalUrl() + " | Current URL: " + currentUrl.getExternalUrl());

                // A nav parent marked as 'current' means the webFragment shouldn't go back
                // on itself, so this url counts as already navigated back to.
                if (currentUrl.getNavigationParent() != null &&
                        currentUrl.getNavigationParent().equalsIgnoreCase("current")) {
                    return true;
                }

                return originalUrl.getExternalUrl().equals(currentUrl.getExternalUrl());
            }
        }
        return false;
    }

    /**
     * Pops back to the given navigation parent
     *
     * @param activity
     * @param targetUrlString
     */
    public static void popBackTo(ModuleActivity activity, String targetUrlString) {
        // A null or empty target means a plain back step. Keywords pick a special return, and any
        // other value is a parent page URL.
        if (targetUrlString == null || targetUrlString.isEmpty()) {
            popBack(activity);
            return;
        }
        switch (targetUrlString) {
            case "module":
                popToNavGroupParent(activity);
                break;
            case "none":
                // "none" leaves the back stack alone and finishes the activity.
                activity.finish();
                break;
            case "site":
                // go to site Root
                goHome(activity);
                break;
            case "current":
                try {
                    // Get the fragment manager
                    FragmentManager fragmentManager = activity.getSupportFragmentManager();

                    // Going home counts as the handled result when the stack is empty.
                    if (goHomeIfNoBackStack(activity, fragmentManager)) {
                        break;
                    }

                    // Identify the fragments we need for this method
                    int stackCount = fragmentManager.getBackStackEntryCount();

                    // Do not allow backing out if there is only one fragment in the backstack
                    if (stackCount >= 2) {
                        // Get all of the fragments
                        WebViewFragment currentFragment = activity.getCurrentContentFragment();
                        // Offsets 0 to 3 give the top four entries' fragments; any missing entry
                        // gives null.
                        WebViewFragment previousFragment = getFragmentAt(activity, 0);
                        WebViewFragment possibleCustomParent = getFragmentAt(activity, 1);
                        WebViewFragment secondLevelParent = getFragmentAt(activity, 2);
                        // getFragmentAt already returns null for offset 3 unless at least 4
                        // entries exist, so with exactly 3 this still yields null.
                        WebViewFragment thirdLevelParent = (stackCount) >= 3 ? getFragmentAt(activity, 3) : null;

                        // When the current fragment's tag resolves to an id equal to the top
                        // position, each role shifts down one entry, so the top fragment is not
                        // tested against itself.
                        int testPossibleCustomIndex = findBackStackIndex(activity, KgoUrl.create(currentFragment.getTag()));
                        if (testPossibleCustomIndex == (stackCount - 1)) {
                            // Current fragment is a custom implemented fragment, use previous for testing and not currentFragment
                            currentFragment = previousFragment;
                            previousFragment = possibleCustomParent;
                            possibleCustomParent = secondLevelParent;
                            secondLevelParent = thirdLevelParent;
                        }

                        boolean currentOriginalMatches = originalMatchesLastAccessed(currentFragment);
                        // FRAGMENTS SHOULD NEVER TEST FOR true before previousOriginalMatches, as previous could be NULL
                        int popIndex = -1;
                        // popIndex and thirdPopIndex stay -1 when the fragment is missing or its
                        // tag is not found. FragmentManager rejects a negative id in
                        // popBackStackImmediate with an exception, which the catch turns into
                        // goHome.
                        popIndex = possibleCustomParent != null ? findBackStackIndex(activity, KgoUrl.create(possibleCustomParent.getTag())) : popIndex;

                        int thirdPopIndex = -1;
                        thirdPopIndex = secondLevelParent != null ? findBackStackIndex(activity, KgoUrl.create(secondLevelParent.getTag())) : thirdPopIndex;

                        if (previousFragment != null) {
                            boolean previousOriginalMatches = originalMatchesLastAccessed(previousFragment);
                            // Both pages unchanged: pop to the second-level parent, keeping it,
                            // and reload its last accessed URL. The casts assume WebFragment, and
                            // a ClassCastException also lands in the catch.
                            if (currentOriginalMatches && previousOriginalMatches) {
                                if (secondLevelParent != null && thirdPopIndex >= 0 && fragmentManager.popBackStackImmediate(thirdPopIndex, 0)) {
                                    KgoUrl loadUrl = KgoUrl.create(((WebFragment)secondLevelParent).lastAccessedUrl);
                                    if (loadUrl != null && loadUrl.getExternalUrl() != null) {
                                        Log.d(TAG, "Popped back to third previous fragment, loading last accessed URL: " + loadUrl.getExternalUrl());
                                        secondLevelParent.loadContent(loadUrl);
                                    } else {
                                        // The exceptions thrown here exist to reach the catch
                                        // below, which sends the user home.
                                        throw new Exception("Last accessed URL is null in third previous fragment.");
                                    }
                                } else {
                                    throw new Exception("Third previous fragment is null, or failed to pop backstack.");
                                }
                            } else if (!currentOriginalMatches && !previousOriginalMatches) {
                                if (possibleCustomParent != null && fragmentManager.popBackStackImmediate(popIndex, 0)) {
                                    KgoUrl loadUrl = KgoUrl.create(((WebFragment)possibleCustomParent).lastAccessedUrl);

                                    if (loadUrl != null && loadUrl.getExternalUrl() != null) {
                                        Log.d(TAG, "Popped back to second previous fragment, loading last accessed URL: " + loadUrl.getExternalUrl());
                                        possibleCustomParent.loadContent(loadUrl);
                                    } else {
                                        throw new Exception("Last accessed URL is null in second previous fragment.");
                                    }
                                } else {
                                    throw new Exception("Second previous fragment is null, or failed to pop backstack.");
                                }
                            } else if (possibleCustomParent != null && fragmentManager.popBackStackImmediate(popIndex, 0)) {
                                Log.d(TAG, "Popped back to second previous fragment, loading original URL: " + ((WebFragment)possibleCustomParent).originalUrl);
                                possibleCustomParent.loadContent(null);
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any failure in the "current" branch ends on the home page.
                    Log.d(TAG, "Exception caught in popCurrent: " + e.toString());
                    goHome(activity);
                }
                break;
            default:
                // any other value is the URL of the parent page
                KgoUrl parentUrl = KgoUrl.create(targetUrlString);
                if (parentUrl!= null) {
                    // Set before the pop so later page loading can tell this is a back navigation;
                    // clearBackNavigating resets it.
                    backNavigating = true;
                    popToUrl(activity, parentUrl);
                } else {
                    // A target that is not a keyword and does not parse as a URL falls back to a
                    // plain back step.
                    popBack(activity);
                }
        }
    }

    /**
     * Launches the error activity if the app is in the foreground
     *
     * @param context
     * @param error
     */
    public static void showError(Context context, KurogoError error) {
        // Errors raised while the app is in the background are only logged.
        if (!KurogoApplication.isInForeground()) {
            Log.w(TAG, "cannot display error: " + error.message);
            return;
        }
        Log.d(TAG, "launching error activity: " + error.message);

        Intent intent = ErrorActivity.createIntent(context, error);
        // A BaseActivity context launches the error activity itself. Otherwise the application's
        // current activity is used, and the task is cleared either way.
        if (context instanceof BaseActivity) {
            Navigator.startActivityWithFlags((AppCompatActivity) context, intent, 0);
        } else {
            Navigator.startActivityWithFlags(KurogoApplication.getInstance().currentActivity, intent, 0);
        }
    }

    /**
     * Displays the splash fragment on switching site
     *
     * @param activity
     */
    public static void showSplash(ModuleActivity activity) {
        // Does nothing but log when the activity is null or finishing.
        if (activity != null && !activity.isFinishing()) {
            if (activity.getSupportActionBar() != null) {
                activity.getSupportActionBar().hide();
            }
            FragmentManager manager = activity.getSupportFragmentManager();

            Fragment loaderFragment = new LocationSplashFragment();
            // Replaces the content with the splash fragment using a plain commit, then runs it at
            // once.
            manager.beginTransaction().replace(R.id.content_frame, loaderFragment, LocationSplashFragment.TAG).commit();

            manager.executePendingTransactions();
        } else {
            Log.w(TAG, "cannot set splash fragment");
        }
    }

    /**
     * A null URL is replaced by the site home URL; if that also fails to parse, nothing happens.
     * Routing runs first, and the loader is only a concern for URLs that load as pages.
     */
    public static void navigateTo(ModuleActivity activity, KgoUrl url, boolean showLoader) {
        if (url == null) {
            // Go to the site home if the URL is not accessible
            url = KgoUrl.create(KurogoSite.getHomeUrl());
            Log.e(TAG, "null parameter, going to site home");
        }
        if (url != null) {
            if (!routeUrl(activity, url)) {
                // Example: with showLoader false, a URL without the internal_page mode still shows
                // the loader, while an internal_page URL does not. loaderSuppressed true disables
                // the loader in every case.
                if (!loaderSuppressed && (showLoader || !isInternalPage(url))) {
                    showLoaderOnScreenChange(activity.getCurrentContentFragment(), activity);
                }
                PageNavigator.loadPage(activity, url);
            }
        }
    }
    
    private static boolean isInternalPage(KgoUrl url) {
        // True only when the nativebrowser parameter is exactly "internal_page".
        return url.hasParam("_kgourl_nativebrowser") && "internal_page".equals(url.getParam("_kgourl_nativebrowser"));

    }

    /**
     * Nothing happens for a null or finishing activity. External URLs go through navigateTo
     * without forcing the loader, and routing happens there. Unlike navigate, there is no
     * foreground check and no custom-parent pop.
     */
    public static void openUrl(ModuleActivity activity, KgoUrl url) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        if ("external".equals(url.type)) {
            navigateTo(activity, url, false);
            return;
        }
        if (routeUrl(activity, url)) {
            return;
        }
        WebViewFragment current = activity.getCurrentContentFragment();
        // The loader is shown only when a content fragment exists to pause.
        if (current != null) {
            showLoaderOnScreenChange(current, activity);
        }
        PageNavigator.loadPage(activity, url);
    }
}
