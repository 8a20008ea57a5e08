/*
 * Tests cover links that leave the site. Taps are simulated through the shown web view's client,
 * install registers apps for a scheme in the shadow PackageManager, and started() waits for the
 * next activity the app launches. The tests check that another server's page opens in the in-app
 * browser, and that tel, mailto and intent: links start the matching app. They also check the
 * chooser shown when several apps handle a native link without a default, the store page opened
 * for a missing package, and the outbound_link.json report sent for a drawer link.
 */
package welbemex.kurogo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Parcelable;
import android.webkit.WebView;
import android.widget.ListView;

import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.fragment.BrowserFragment;
import welbemex.kurogo.start.Host;

/** Job 8: links that leave the page, the in-app browser and outbound link reports. */
@RunWith(RobolectricTestRunner.class)
public class OutsideLinksTest {

    private ModuleActivity activity;
    private String site;
    /**
     * The site's URL without its last path segment, which the outside pages are appended to.
     */
    private String server;

    private void launch() {
        activity = Host.launch().get();
        assertTrue(Host.runUntil(() -> Host.homeShown(activity), 30000));
        site = Host.server().baseUrl("main");
        // For a main site URL ending in /app, this leaves the root shared by all of the server's
        // paths.
        server = site.substring(0, site.lastIndexOf('/'));
    }

    /** A link tapped in the current page. */
    private void tap(String url) {
        WebView view = activity.getCurrentContentFragment().webView;
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
    }

    /** The next activity the app starts, waiting for it while the app works. */
    private Intent started() {
        // The reference keeps the first intent found. Later polls then stop taking intents from
        // the queue, so none is lost.
        AtomicReference<Intent> next = new AtomicReference<>();
        assertTrue(Host.runUntil(() -> next.updateAndGet(i -> i != null ? i
                : shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, 10000));
        return next.get();
    }

    /** Installs an app with an activity that views URIs of the scheme. */
    private static ComponentName install(String packageName, String scheme) {
        return install(packageName, scheme, Intent.CATEGORY_DEFAULT);
    }

    /** The same, with the filter's own category (no default handler without CATEGORY_DEFAULT). */
    private static ComponentName install(String packageName, String scheme, String category) {
        // The activity class is the package name followed by ".Main"; the returned name is what
        // the tests compare with the started intent's component.
        ComponentName app = new ComponentName(packageName, packageName + ".Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        // VIEW plus BROWSABLE plus the scheme is what a link's view intent must match.
        filter.addCategory(category);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme(scheme);
        // The activity is added before its filter, since the filter is attached to that component.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(app);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(app, filter);
        return app;
    }

    @Test
    public void externalLinkOpensTheInAppBrowserWhoseOutsideButtonViewsIt() {
        launch();
        tap(server + "/outside/guide");
        // The page is on the same server but outside the site's path, so it opens in the in-app
        // browser rather than in the site's page.
        assertTrue(Host.runUntil(() -> activity.getCurrentContentFragment() instanceof BrowserFragment, 10000));
        assertEquals(server + "/outside/guide", Host.pageUrl(activity));
        // The external button must hand the same URL to a view intent.
        activity.findViewById(R.id.urla_action_external).performClick();
        Intent view = started();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(server + "/outside/guide", view.getDataString());
    }

    @Test
    public void phoneAndMailLinksGoToThePhoneAndMailApps() {
        launch();
        ComponentName dialer = install("com.example.dialer", "tel");
        ComponentName mail = install("com.example.mail", "mailto");
        // The intent is resolved to the installed dialer component, not left for a chooser.
        tap("tel:+15555550123");
        Intent call = started();
        assertEquals(dialer, call.getComponent());
        assertEquals("tel:+15555550123", call.getDataString());
        // The subject query is kept in the data the mail app receives.
        tap("mailto:help@example.org?subject=Hello");
        Intent email = started();
        assertEquals(mail, email.getComponent());
        assertEquals("mailto:help@example.org?subject=Hello", email.getDataString());
    }

    @Test
    public void intentLinkStartsTheAppItNames() {
        launch();
        ComponentName scanner = install("com.google.zxing.client.android", "zxing");
        // The intent: URI is parsed, and its scheme part and path become the data of the started
        // intent.
        tap("intent://scan/#Intent;scheme=zxing;package=com.google.zxing.client.android;end");
        Intent scan = started();
        assertEquals(scanner, scan.getComponent());
        assertEquals("zxing://scan/", scan.getDataString());
        // Parsing adds the BROWSABLE category, as a browser does for links.
        assertTrue(scan.hasCategory(Intent.CATEGORY_BROWSABLE));
    }

    @Test
    public void nativeAppLinkWithSeveralHandlersAndNoDefaultOffersThemInAChooser() {
        launch();
        ComponentName maps = install("com.example.maps", "campusmap", Intent.CATEGORY_BROWSABLE);
        ComponentName guide = install("com.example.guide", "campusmap", Intent.CATEGORY_BROWSABLE);
        // The link asks for an external app and names the native URI, percent-encoded so that it
        // survives as one query parameter.
        tap(server + "/outside/guide?_kgourl_nativebrowser=external_app&_kgourl_nativeappreference="
                + Uri.encode("campusmap://library"));
        Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent target = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Parcelable[] others = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        // One handler is the chooser's target and the other its only extra choice.
        assertEquals(1, others.length);
        // Sets are compared because either app may be the target.
        assertEquals(new HashSet<>(Arrays.asList(maps, guide)),
                new HashSet<>(Arrays.asList(target.getComponent(), ((Intent) others[0]).getComponent())));
        assertEquals("campusmap://library", target.getDataString());
    }

    @Test
    public void intentLinkToAMissingAppOpensItsStorePage() {
        launch();
        // No app is installed for the named package, so the app opens the package's store page
        // instead.
        tap("intent://scan/#Intent;scheme=zxing;package=com.google.zxing.client.android;end");
        Intent store = started();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.google.zxing.client.android", store.getDataString());
    }

    @Test
    public void drawerLinkLeavingTheSiteIsReported() {
        launch();
        // Host.row finds the drawer row by its text, and menuClick taps it as the user would.
        activity.menuClick(Host.row(activity.findViewById(R.id.left_drawer_list), "Visitor guide"));
        assertTrue(Host.runUntil(() -> Host.server().requests().stream()
                .anyMatch(r -> r.contains("/app/kurogo/outbound_link.json")), 10000));
        Uri report = Uri.parse(Host.server().requests().stream()
                .filter(r -> r.contains("/app/kurogo/outbound_link.json")).findFirst().get().substring(4));
        assertEquals("home", report.getQueryParameter("module"));
        assertEquals("index", report.getQueryParameter("command"));
        assertEquals(server + "/outside/guide", report.getQueryParameter("url"));
        assertEquals("Visitor guide Another server", report.getQueryParameter("text"));
        // The report's area names the navigation menu, separating drawer links from page links.
        assertEquals("navmenu", report.getQueryParameter("area"));
    }

    @Test
    public void drawerLinkLeavingTheSiteTappedWhileTheSplashShowsGoesOn() {
        launch();
        ListView drawer = activity.findViewById(R.id.left_drawer_list);
        // the drawer's link to the site itself shows the splash in place of the page
        activity.menuClick(Host.row(drawer, "Main Campus"));
        // A null content fragment shows that the splash has replaced the page.
        assertNull(activity.getCurrentContentFragment());
        activity.menuClick(Host.row(drawer, "Visitor guide"));
        // Tapping the outside link while the splash shows must still lead to a shown fragment
        // within 30 s.
        assertTrue(Host.runUntil(() -> activity.getCurrentContentFragment() != null, 30000));
    }
}
