/*
 * Robolectric tests that drive ModuleActivity against the local site server by handing URLs to the
 * web view client as link taps and by pressing back. They check which page each navigation-parent
 * query value leaves behind after back. They also check that CacheUtils.fetch follows redirects
 * and returns null when a redirect target cannot be reached, and how pull-to-refresh, background
 * refresh and the update offer behave. Every test first calls start or startOnLinks, which set the
 * activity and site fields that tap, shown, back and page all read. shown also completes each
 * page's load, as the web view would, before the next step acts on it.
 */
package welbemex.kurogo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import okhttp3.Response;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.fragment.WebFragment;
import welbemex.kurogo.network.CacheUtils;
import welbemex.kurogo.start.Host;

/** Job 4: links open new screens, back and its navigation parents, pull-to-refresh, background refresh. */
@RunWith(RobolectricTestRunner.class)
public class PageNavigationTest {

    /**
     * Set by start; every helper reads it, so a test that skips start fails on a null activity.
     */
    private ModuleActivity activity;
    /**
     * Base URL of the "main" site on the test server; paths such as "/news" are appended to it,
     * and the server logs those requests as "GET /app/news".
     */
    private String site;

    @Test
    public void aLinkOpensItsPageWithItsTitleAndBackReturnsHome() {
        // start waits for the home page, so the tap below acts on the home page's web view.
        start();
        tap("/news");
        shown("/news");
        assertEquals("News", page().pageOptions.pageTitle);
        back();
        shown("/home");
        assertEquals("Main Campus", page().pageOptions.pageTitle);
    }

    @Test
    public void parentNoneClosesTheScreen() {
        startOnLinks();
        // The navigationparent query value decides where back leads; shown drops the query before
        // comparing, so "/about" still matches.
        tap("/about?_kgourl_navigationparent=none");
        shown("/about");
        back();
        // With parent none, back finishes the activity instead of returning to /links.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void parentSiteGoesBackToTheSiteHome() {
        startOnLinks();
        tap("/about?_kgourl_navigationparent=site");
        shown("/about");
        back();
        shown("/home");
    }

    @Test
    public void parentCurrentReplacesThePageSoBackSkipsIt() {
        startOnLinks();
        // Back stack size before the tap; with parent current the new page replaces /links rather
        // than adding an entry, so the count stays equal and back reaches /home.
        int entries = activity.getSupportFragmentManager().getBackStackEntryCount();
        tap("/about?_kgourl_navigationparent=current");
        shown("/about");
        assertEquals(entries, activity.getSupportFragmentManager().getBackStackEntryCount());
        back();
        shown("/home");
    }

    @Test
    public void parentModuleGoesBackToTheNavigationGroupPage() {
        startOnLinks();
        tap("/news/story?_kgourl_navigationparent=module");
        shown("/news/story");
        back();
        shown("/news");
    }

    @Test
    public void parentUrlGoesBackToThatPage() {
        startOnLinks();
        // Here the parent is a full URL on the same site, site + "/news", not a keyword.
        tap("/about?_kgourl_navigationparent=" + site + "/news");
        shown("/about");
        back();
        shown("/news");
    }

    @Test
    public void redirectsAreFollowed() throws Exception {
        start();
        // Cuts the last path segment from site, so a site ending in "/app" gives the server root;
        // root + "/" is expected to redirect to site + "/home", which the response's final request
        // URL shows.
        String root = site.substring(0, site.lastIndexOf('/'));
        try (Response response = CacheUtils.fetch(activity, root + "/")) {
            assertEquals(200, response.code());
            assertEquals(site + "/home", response.request().url().toString());
        }
    }

    @Test
    public void aRedirectWhoseTargetCannotBeReachedFailsTheFetch() {
        start();
        // a cancelled sign-in goes back to its referring page, here on a port where nothing answers
        assertNull(CacheUtils.fetch(activity, site + "/login?_kgologin_action=cancel&_kgologin_referer_url=http://localhost:1/"));
    }

    @Test
    public void pullToRefreshOfAnUnchangedPageChangesNothing() {
        start();
        tap("/news");
        shown("/news");
        // Request count before the pull, so the first request made after it can be read by index.
        int requests = Host.server().requests().size();
        WebFragment news = page();
        // the pull: the layout shows its spinner and calls its listener
        news.swipeRefresh.setRefreshing(true);
        news.onRefresh();
        // The refresh is over once the spinner is cleared.
        assertTrue(Host.runUntil(() -> !news.swipeRefresh.isRefreshing(), 10000));
        // Kept to compare by identity below: any later loadDataWithBaseURL would give a different
        // record.
        ShadowWebView.LoadDataWithBaseURL reloaded = shadowOf(news.webView).getLastLoadDataWithBaseURL();
        // the cached page was shown again; its background refresh carries the ETag and gets a 304
        assertTrue(Host.runUntil(() -> Host.server().requests().size() > requests, 10000));
        // A condition that never holds just runs the looper and background work for one second, so
        // a late reload or update offer would show up.
        Host.runUntil(() -> false, 1000);
        // The first request after the pull is the news page's background refresh.
        assertEquals("GET /app/news", Host.server().requests().get(requests));
        assertTrue(reloaded == shadowOf(news.webView).getLastLoadDataWithBaseURL());
        // No update offer text appears anywhere in the window.
        assertFalse(Host.texts(activity.getWindow().getDecorView()).contains(activity.getString(R.string.updateScreen)));
    }

    @Test
    public void aPullAfterAFollowedRedirectStillOffersTheNewContent() throws Exception {
        // Serves a writable copy of the site data so the test can edit pages; the finally block
        // stops that server and clears the property that points at the copy.
        Path data = Host.serveACopyOfTheSiteData();
        try {
            start();
            WebView view = activity.getCurrentContentFragment().webView;
            // Opens the site root as a link tap; it redirects to the home page, and the request
            // "GET /" shows the redirect was followed.
            shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, site.substring(0, site.lastIndexOf('/')) + "/");
            assertTrue(Host.runUntil(() -> Host.server().requests().contains("GET /"), 10000));
            Host.runUntil(() -> false, 1000);
            tap("/news");
            shown("/news");
            Path news = data.resolve("pages/news.html");
            // Rewrites the news heading on disk so the server's next answer differs from the
            // cached copy.
            Files.write(news, new String(Files.readAllBytes(news), StandardCharsets.UTF_8)
                    .replace("<h1>News</h1>", "<h1>Fresh news</h1>").getBytes(StandardCharsets.UTF_8));
            WebFragment page = page();
            page.swipeRefresh.setRefreshing(true);
            page.onRefresh();
            // Changed content is not loaded at once; the pull ends with the update offer shown.
            assertTrue(Host.runUntil(() -> Host.texts(activity.getWindow().getDecorView())
                    .contains(activity.getString(R.string.updateScreen)), 10000));
            // Until the offer is taken the view still holds the old content.
            assertFalse(shadowOf(page.webView).getLastLoadDataWithBaseURL().data.contains("Fresh news"));
            activity.findViewById(R.id.snackbar_action).performClick();
            // Taking the offer loads the fresh page into the same web view.
            assertTrue(Host.runUntil(() -> shadowOf(page.webView).getLastLoadDataWithBaseURL().data.contains("Fresh news"), 10000));
        } finally {
            Host.stopServer();
            System.clearProperty("siteserver.data");
        }
    }

    @Test
    public void reloadOfferedForAPageTheSplashHasReplacedLoadsNothing() throws Exception {
        Path data = Host.serveACopyOfTheSiteData();
        try {
            start();
            tap("/news");
            shown("/news");
            Path news = data.resolve("pages/news.html");
            Files.write(news, new String(Files.readAllBytes(news), StandardCharsets.UTF_8)
                    .replace("<h1>News</h1>", "<h1>Fresh news</h1>").getBytes(StandardCharsets.UTF_8));
            page().swipeRefresh.setRefreshing(true);
            page().onRefresh();
            assertTrue(Host.runUntil(() -> Host.texts(activity.getWindow().getDecorView())
                    .contains(activity.getString(R.string.updateScreen)), 10000));
            // the drawer's link to the site itself shows the splash in place of the page
            activity.menuClick(Host.row(activity.findViewById(R.id.left_drawer_list), "Main Campus"));
            // The splash leaves no content fragment, so the offered page is no longer on screen.
            assertNull(activity.getCurrentContentFragment());
            // Taking the stale offer must not bring the news page back; the test then waits for
            // the home page.
            activity.findViewById(R.id.snackbar_action).performClick();
            assertTrue(Host.runUntil(() -> Host.homeShown(activity), 30000));
        } finally {
            Host.stopServer();
            System.clearProperty("siteserver.data");
        }
    }

    /**
     * Launches the activity, records the main site URL, waits up to 30 s for the home page and
     * completes its load.
     */
    private void start() {
        activity = Host.launch().get();
        site = Host.server().baseUrl("main");
        assertTrue(Host.runUntil(() -> Host.homeShown(activity), 30000));
        shown("/home");
    }

    /**
     * Every navigation-parent test taps from /links, so back has a page before it to return to.
     */
    private void startOnLinks() {
        start();
        tap("/links");
        shown("/links");
    }

    /** A tap on a link of the shown page. */
    private void tap(String path) {
        WebView view = activity.getCurrentContentFragment().webView;
        // true means the app handled the link itself instead of letting the web view load it.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, site + path));
    }

    private void back() {
        activity.onBackPressed();
        // Runs the looper for 200 ms so the fragment work started by the back press completes.
        Host.runUntil(() -> false, 200);
    }

    /**
     * Waits until the page at path (query aside) is shown, then finishes loading it as the web view
     * would: onPageFinished, and the page's answer to window.location.href.
     */
    private void shown(String path) {
        // The current URL is split at its first "?", so site +
        // "/about?_kgourl_navigationparent=none" matches path "/about"; the assertion message is
        // the expected URL.
        String url = site + path;
        assertTrue(url, Host.runUntil(() -> Host.pageUrl(activity) != null
                && url.equals(Host.pageUrl(activity).split("\\?")[0]), 10000));
        String loaded = Host.pageUrl(activity);
        WebView view = activity.getCurrentContentFragment().webView;
        shadowOf(view).getWebViewClient().onPageFinished(view, loaded);
        // evaluateJavascript hands its callback a JSON value, so the URL is wrapped in quotes.
        shadowOf(view).getLastEvaluatedJavascriptCallback().onReceiveValue("\"" + loaded + "\"");
    }

    /**
     * A cast: it fails if the current content fragment is not a WebFragment.
     */
    private WebFragment page() {
        return (WebFragment) activity.getCurrentContentFragment();
    }
}
