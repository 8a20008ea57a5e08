/*
 * Drives the app's sign-in and sign-out under Robolectric against the local site server reached
 * through Host. Each test begins with start(), which ends the server's sessions, launches
 * ModuleActivity and waits for the home page. Links are "tapped" by calling the current web view's
 * WebViewClient directly, and submit() plays the browser's part by posting the login form over
 * HttpURLConnection and returning the redirect's Location. Waits poll with Host.runUntil and a
 * timeout. page() and shown() read what the current fragment's web view last loaded, so their
 * checks mean something only after the matching wait.
 */
package welbemex.kurogo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.support.customtabs.CustomTabsIntent;
import android.support.customtabs.CustomTabsService;
import android.text.Html;
import android.webkit.WebView;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.activity.TabLoginActivity;
import welbemex.kurogo.fragment.LoginFragment;
import welbemex.kurogo.fragment.WebFragment;
import welbemex.kurogo.fragment.WebViewFragment;
import welbemex.kurogo.start.Host;

/** Job 10: site sign-in and sign-out. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    private final String site = Host.server().baseUrl("main");

    @Test
    public void signInOnTheLoginPageLandsOnTheAccountPageSignedIn() throws IOException {
        ModuleActivity activity = start().get();
        signIn(activity, "alice", "wonderland");
        assertTrue(Host.runUntil(() -> shown(activity, "/account"), 30000));
        // The name and user id come from the HTML the server rendered for this session, so this
        // shows the page was served signed in, not only that its URL was reached.
        assertTrue(page(activity).contains("Signed in as Alice Liddell (alice)."));
    }

    @Test
    public void failedSignInShowsTheFailurePage() throws IOException {
        ModuleActivity activity = start().get();
        signIn(activity, "alice", "looking-glass");
        assertTrue(Host.runUntil(() -> shown(activity, "/loginfailed"), 30000));
    }

    @Test
    public void customTabSignInReturnsToTheAppByIntent() throws Exception {
        ActivityController<ModuleActivity> app = start();
        ModuleActivity activity = app.get();
        installBrowser();
        tap(activity, site + "/account/tab");
        // The start recorded on the application's shadow is the app's answer to the tap, and it
        // must name TabLoginActivity for the rest of the flow to apply.
        Intent tabLogin = next(activity);
        assertEquals(TabLoginActivity.class.getName(), tabLogin.getComponent().getClassName());
        app.pause().stop();
        TabLoginActivity tabActivity = Robolectric.buildActivity(TabLoginActivity.class, tabLogin).setup().get();
        Intent tab = shadowOf(tabActivity).getNextStartedActivity();
        // EXTRA_SESSION is the extra CustomTabsIntent puts in its intent, so its presence shows
        // the page was opened as a Custom Tab rather than as a plain browser view.
        assertTrue(tab.hasExtra(CustomTabsIntent.EXTRA_SESSION));
        // the browser's part: the login page, the form, the site's redirect to the return URL
        HttpURLConnection get = (HttpURLConnection) new URL(tab.getDataString()).openConnection();
        // The login page is fetched and posted here as the browser would do it, and ret is the
        // Location of the site's redirect, which is handed back to the app below.
        String ret = submit(new String(get.getInputStream().readAllBytes(), StandardCharsets.UTF_8), "bob", "builder");
        // the return intent brings back the singleTask app, which is started again, gets the
        // result, then the intent, then resumes; an activity that finished itself gives its own
        // result, one that is cleared gives RESULT_CANCELED with no data
        boolean finishedItself = tabActivity.isFinishing();
        app.restart();
        shadowOf(activity).receiveResult(tabLogin, finishedItself ? shadowOf(tabActivity).getResultCode() : Activity.RESULT_CANCELED,
                finishedItself ? shadowOf(tabActivity).getResultIntent() : null);
        // URI_INTENT_SCHEME parses ret as an intent: URI, extras included. newIntent delivers it
        // through onNewIntent, and resume() runs onResume after that, in that order.
        app.newIntent(Intent.parseUri(ret, Intent.URI_INTENT_SCHEME)).resume();
        assertTrue(Host.runUntil(() -> shown(activity, "/account/tab"), 30000));
        assertTrue(page(activity).contains("Signed in as Bob Builder (bob)."));
        // the page finishes loading as the web view would, then back goes to the page before the sign-in
        WebView view = activity.getCurrentContentFragment().webView;
        shadowOf(view).getWebViewClient().onPageFinished(view, Host.pageUrl(activity));
        // evaluateJavascript hands its callback a JSON value, so a string result arrives wrapped
        // in double quotes. The callback read here is the one last passed to evaluateJavascript,
        // which is why onPageFinished runs first.
        shadowOf(view).getLastEvaluatedJavascriptCallback().onReceiveValue("\"" + Host.pageUrl(activity) + "\"");
        activity.onBackPressed();
        assertTrue(Host.runUntil(() -> shown(activity, "/home"), 10000));
    }

    @Test
    public void signOutEndsTheSession() throws IOException {
        ModuleActivity activity = start().get();
        signIn(activity, "alice", "wonderland");
        assertTrue(Host.runUntil(() -> shown(activity, "/account"), 30000));
        signOut(activity);
        tap(activity, site + "/account");
        assertTrue(Host.runUntil(() -> activity.getCurrentContentFragment() instanceof LoginFragment, 30000));
    }

    /** The app started signed out (sessions of earlier tests in this JVM ended). */
    static ActivityController<ModuleActivity> start() {
        // Ending sessions before the launch keeps a login of an earlier test from carrying over.
        // The controller is returned rather than the activity so tests can drive pause, stop,
        // restart and newIntent themselves.
        Host.server().endSessions();
        ActivityController<ModuleActivity> app = Host.launch();
        assertTrue(Host.runUntil(() -> Host.homeShown(app.get()), 30000));
        return app;
    }

    /** A link tapped in the current page. */
    static void tap(ModuleActivity activity, String url) {
        WebViewFragment page = activity.getCurrentContentFragment();
        // The boolean answer of shouldOverrideUrlLoading is ignored here, unlike in the tap helper
        // of the site theme tests, which asserts it.
        shadowOf(page.webView).getWebViewClient().shouldOverrideUrlLoading(page.webView, url);
    }

    static Intent next(Activity activity) {
        // peek leaves the start queued and the next line removes it. The wait's result is not
        // checked, so after 30 seconds with no start this returns null and the caller fails on it.
        Host.runUntil(() -> shadowOf(activity.getApplication()).peekNextStartedActivity() != null, 30000);
        return shadowOf(activity.getApplication()).getNextStartedActivity();
    }

    static String page(ModuleActivity activity) {
        // getLastLoadDataWithBaseURL is null until loadDataWithBaseURL has been called on the web
        // view, so this throws before such a load. signInOnLoginPage waits for that load first for
        // this reason.
        return shadowOf(activity.getCurrentContentFragment().webView).getLastLoadDataWithBaseURL().data;
    }

    static boolean shown(ModuleActivity activity, String path) {
        // The whole URL is compared, so shown(activity, "/account") is true for base + "/account"
        // but false for base + "/account/tab" or for any query.
        return activity.getCurrentContentFragment() instanceof WebFragment
                && (Host.server().baseUrl("main") + path).equals(Host.pageUrl(activity));
    }

    /** Opens the account page and signs in on the app's login page. */
    static void signIn(ModuleActivity activity, String user, String password) throws IOException {
        tap(activity, Host.server().baseUrl("main") + "/account");
        signInOnLoginPage(activity, user, password);
    }

    /** The login form sent from the login page; the web view's redirect goes to its client. */
    static void signInOnLoginPage(ModuleActivity activity, String user, String password) throws IOException {
        assertTrue(Host.runUntil(() -> activity.getCurrentContentFragment() instanceof LoginFragment
                && shadowOf(activity.getCurrentContentFragment().webView).getLastLoadDataWithBaseURL() != null, 30000));
        String ret = submit(page(activity), user, password);
        tap(activity, ret);
    }

    /** The account page's sign-out link tapped; the home page follows. */
    static void signOut(ModuleActivity activity) {
        // The pattern needs id directly before href in the tag. Html.fromHtml decodes escaped
        // hrefs, so "?a=1&amp;b=2" is tapped as "?a=1&b=2".
        Matcher signout = Pattern.compile("id=\"signout\" href=\"([^\"]*)\"").matcher(page(activity));
        assertTrue(signout.find());
        tap(activity, Html.fromHtml(signout.group(1)).toString());
        assertTrue(Host.runUntil(() -> shown(activity, "/home"), 30000));
    }

    /** What the browser does with the login form: posts it, answers the redirect's Location. */
    static String submit(String html, String user, String password) throws IOException {
        Matcher form = Pattern.compile("<form[^>]*action=\"([^\"]*)\"").matcher(html);
        assertTrue(form.find());
        StringBuilder body = new StringBuilder("username=" + user + "&password=" + password);
        // Hidden inputs match only with type, name and value in that order. Each value is
        // HTML-decoded and then URL-encoded, so "a&amp;b" is sent as "a%26b". The user and
        // password above go out unencoded, and the tests use plain letters for them.
        Matcher hidden = Pattern.compile("type=\"hidden\" name=\"([^\"]*)\" value=\"([^\"]*)\"").matcher(html);
        while (hidden.find()) {
            body.append('&').append(hidden.group(1)).append('=')
                    .append(URLEncoder.encode(Html.fromHtml(hidden.group(2)).toString(), "UTF-8"));
        }
        HttpURLConnection post = (HttpURLConnection) new URL(form.group(1)).openConnection();
        // With redirects off, the response stays the 3xx whose Location is returned, not the page
        // it points to. setDoOutput makes this a POST, and reading the header sends it; with no
        // Location the result is null.
        post.setInstanceFollowRedirects(false);
        post.setDoOutput(true);
        post.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        return post.getHeaderField("Location");
    }

    /** A browser with a Custom Tabs service (which the host cannot bind). */
    static void installBrowser() {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
        view.addCategory(Intent.CATEGORY_DEFAULT);
        view.addCategory(Intent.CATEGORY_BROWSABLE);
        view.addDataScheme("http");
        shadowOf(pm).addActivityIfNotPresent(browser);
        shadowOf(pm).addIntentFilterForActivity(browser, view);
        ComponentName tabs = new ComponentName("org.example.browser", "org.example.browser.Tabs");
        shadowOf(pm).addServiceIfNotPresent(tabs);
        shadowOf(pm).addIntentFilterForService(tabs, new IntentFilter(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION));
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION);
    }
}
