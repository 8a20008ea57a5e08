/*
 * Checks that a site's config theme reaches the toolbar, the per-site saved preferences and the
 * next start's splash. It also checks that site-switch links, the reset link and
 * KurogoSite.updateRootServer move the app between sites, each with its own settings. start()
 * waits for the home page and then for KurogoSite's theme. tap() hands a URL to the current web
 * view's client and asserts the client took it. Checks then poll KurogoSite's static state or the
 * views with Host.runUntil. Switch links carry _kgourl_siteswitch with _kgourl_type=site.
 */
package welbemex.kurogo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.application.AppSettings;
import welbemex.kurogo.config.KurogoSite;
import welbemex.kurogo.config.SiteTheme;
import welbemex.kurogo.fragment.WebFragment;
import welbemex.kurogo.network.SiteConfigRequest;
import welbemex.kurogo.network.MenuRequest;
import welbemex.kurogo.start.Host;
import welbemex.kurogo.url.KgoUrl;

/** Jobs 5 and 6: the site theme, and switching sites (issue 13). */
@RunWith(RobolectricTestRunner.class)
public class SiteThemeAndSwitchTest {

    private static ModuleActivity start() {
        ModuleActivity activity = Host.launch().get();
        assertTrue(Host.runUntil(() -> Host.homeShown(activity), 30000));
        // the site's config answers apart from the home page
        assertTrue(Host.runUntil(() -> KurogoSite.getSiteTheme() != null, 15000));
        return activity;
    }

    private static int toolbarColour(ModuleActivity activity) {
        Drawable background = activity.getToolbar().getBackground();
        // A missing background, or one that is not a ColorDrawable, gives 0. That matches none of
        // the opaque colours expected, so the waits keep polling.
        return background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : 0;
    }

    /** A link of the current page tapped: the page's web view hands it to the app's client. */
    private static void tap(ModuleActivity activity, String url) {
        WebView view = activity.getCurrentContentFragment().webView;
        // Asserting true checks that the app's client takes the URL over rather than letting the
        // web view load it.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url));
    }

    /** Starts on the main site and follows a site-switch link to South Campus, until its hello has answered. */
    private static ModuleActivity startAndSwitchToSouth() {
        ModuleActivity activity = start();
        String south = Host.server().baseUrl("south");
        tap(activity, south + "?_kgourl_siteswitch=south&_kgourl_type=site");
        // The home URL shows hello has answered for South Campus, and a page URL equal to the bare
        // south base shows the web view followed the link. Both must hold.
        assertTrue(Host.runUntil(() -> (south + "/home").equals(KurogoSite.getHomeUrl())
                && south.equals(Host.pageUrl(activity)), 20000));
        return activity;
    }

    /** The link of the drawer's "Home" row. */
    private static String drawerHomeLink(ModuleActivity activity) {
        View row = Host.row(activity.findViewById(R.id.left_drawer_list), "Home");
        // The result is null while the drawer has no Home row, which keeps the waits polling. The
        // row's KgoUrl is kept as a tag under the list's own id.
        return row == null ? null : ((KgoUrl) row.getTag(R.id.left_drawer_list)).getExternalUrl();
    }

    private static JsonNode json(String text) throws IOException {
        return new ObjectMapper().readTree(text);
    }

    @Test
    public void theSiteConfigColoursTheToolbarAndIsSavedUnderItsHash() {
        ModuleActivity activity = start();
        assertTrue(Host.runUntil(() -> toolbarColour(activity) == 0xFF1E3A5F, 15000));
        String saved = AppSettings.getSitePreferences(KurogoSite.getSiteId()).getString("SiteTheme", "");
        // The saved value is a JSON object keyed by the config hash. startsWith also pins
        // navbar_background_color as its first field, holding the colour as the site sent it,
        // without the FF alpha of the toolbar colour.
        assertTrue(saved, saved.startsWith("{\"" + KurogoSite.getSiteConfigHash() + "\":{\"navbar_background_color\":\"#1E3A5F\""));
    }

    @Test
    public void aNewConfigHashSavesTheRefetchedHomeNavigationFlagUnderIt() {
        start();
        String hash = KurogoSite.getSiteConfigHash();
        assertEquals("true", KurogoSite.getSiteHomeHasNavigation());
        // the site's config changes its hash and back; its flag stays the same
        KurogoSite.setSiteConfigHash("an-earlier-hash");
        SharedPreferences saved = AppSettings.getSitePreferences(KurogoSite.getSiteId());
        // This passes only once the config has been fetched again, bringing back the original
        // hash, and the flag has been saved under it. A value still keyed by "an-earlier-hash"
        // does not match.
        assertTrue(Host.runUntil(() -> ("{\"" + hash + "\":\"true\"}").equals(saved.getString("LastKnownSiteHomeHasNavigation", "")), 15000));
    }

    @Test
    public void aThemeWithoutANavbarTextColourKeepsTheTitleVisible() throws IOException {
        start();
        // handleResponse is called directly with only a background colour, so the title text
        // colour must come out opaque white without the site naming one.
        new SiteConfigRequest().handleResponse(json("{\"theme\": {\"navbar_background_color\": \"#2E7D32\"}}"));
        assertEquals(0xFFFFFFFF, KurogoSite.getSiteTheme().navbarTextColor);
    }

    @Test
    public void theNextStartsSplashShowsTheSiteLoaderColours() {
        start();
        // This activity is only created and started, so the splash views are read before any page
        // of this start is shown.
        ModuleActivity again = Robolectric.buildActivity(ModuleActivity.class).create().start().get();
        assertEquals(0xFF1E3A5F, ((ColorDrawable) again.findViewById(R.id.fullScreenLoadingContainer).getBackground()).getColor());
        assertEquals(0xFFFFFFFF, ((TextView) again.findViewById(R.id.splashTextView)).getCurrentTextColor());
    }

    @Test
    public void aSiteSwitchLinkEndsOnTheOtherSitesHomePage() {
        ModuleActivity activity = startAndSwitchToSouth();
        assertEquals(AppSettings.getBaseUrl(), KurogoSite.getBaseUrl());
        assertEquals("South Campus", ((WebFragment) activity.getCurrentContentFragment()).pageOptions.pageTitle);
        assertTrue(Host.runUntil(() -> toolbarColour(activity) == 0xFFFFC107, 15000));
    }

    @Test
    public void aReplyOfTheSiteLeftKeepsItsHashesFromTheNewSite() {
        ModuleActivity activity = start();
        // a request of the main site whose reply comes after the switch to South Campus
        MenuRequest menus = new MenuRequest("navigation");
        String south = Host.server().baseUrl("south");
        tap(activity, south + "?_kgourl_siteswitch=south&_kgourl_type=site");
        assertTrue(Host.runUntil(() -> south.equals(Host.pageUrl(activity)) && toolbarColour(activity) == 0xFFFFC107, 20000));
        // until the new site's own requests are done
        int requests = Host.runUntilServerQuiet();
        menus.fetch();
        // A condition that is never true runs the app's loop for the full 2 seconds, giving the
        // menus reply time to arrive and be handled.
        Host.runUntil(() -> false, 2000);
        List<String> later = Host.server().requests().subList(requests, Host.server().requests().size());
        // The first later request must be the menus fetch under /app, and no hello of the south
        // site may follow it.
        assertTrue(later.toString(), later.get(0).startsWith("GET /app/kurogo/menus.json"));
        assertFalse(later.toString(), later.stream().anyMatch(r -> r.startsWith("GET /south/kurogo/hello.json")));
    }

    @Test
    public void resetServerRestoresTheDefaultSiteWithItsOwnSettingsAndDrawer() {
        ModuleActivity activity = startAndSwitchToSouth();
        String south = Host.server().baseUrl("south");
        // Waiting for the south link first makes the later check for the main link show a change,
        // not the drawer's first state.
        assertTrue(Host.runUntil(() -> (south + "/home").equals(drawerHomeLink(activity)), 15000));
        tap(activity, "kgonative://resetserver");
        String main = Host.server().baseUrl("main");
        // These hold right after the tap, with no wait, so the reset changes both base URLs at
        // once.
        assertEquals(main, AppSettings.getBaseUrl());
        assertEquals(main, KurogoSite.getBaseUrl());
        // the main site's theme comes back from its own settings at once
        assertEquals(0xFF1E3A5F, KurogoSite.getSiteTheme().navbarBackgroundColor);
        assertTrue(Host.runUntil(() -> main.equals(Host.pageUrl(activity)) && toolbarColour(activity) == 0xFF1E3A5F, 15000));
        assertTrue(Host.runUntil(() -> (main + "/home").equals(drawerHomeLink(activity)), 15000));
    }

    @Test
    public void aSwitchReadsTheOtherSitesOwnSettings() throws Exception {
        String a = "http://localhost:1/a"; // nothing answers there: only the saved settings are at work
        String b = "http://localhost:1/b";
        new KurogoSite(a);
        KurogoSite.setSiteConfigHash("c1");
        KurogoSite.saveSiteTheme(json("{\"navbar_background_color\": \"#112233\"}"));
        // The listed root URL ends in "/?x=1", yet the base below comes out as b, and the link's
        // /news path is not kept either.
        AppSettings.setValue("SiteIdsList", "{\"sites\": {\"b\": {\"rootURL\": \"" + b + "/?x=1\"}}}");
        assertTrue(KurogoSite.updateRootServer(KgoUrl.create("http://localhost:1/b/news?_kgourl_siteswitch=b&_kgourl_type=site")));
        assertEquals(b, KurogoSite.getBaseUrl());
        // Site b has no saved theme, so none of a's theme carries over.
        assertNull(KurogoSite.getSiteTheme());
        assertTrue(KurogoSite.updateRootServer(KgoUrl.create(a + "?_kgourl_siteswitch=a&_kgourl_type=site")));
        assertEquals(a, KurogoSite.getBaseUrl());
        assertEquals(0xFF112233, KurogoSite.getSiteTheme().navbarBackgroundColor);
    }

    @Test
    public void colourAndSizeFormats() throws IOException {
        SiteTheme theme = new SiteTheme();
        int defaultText = theme.navmenuTextColor;
        theme.applyStyles(json("{\"navbar_background_color\": \"#1E3A5F\", \"navbar_text_color\": \"F0A\","
                + " \"navmenu_link_color\": \"#8F00\", \"navmenu_border_color\": \"#80102030\", \"navmenu_text_color\": \"blue\","
                + " \"styles\": {\"body\": {\"body_background_color\": \"#FAFAFA\"}},"
                + " \"base_font_size\": \"20px\", \"standard_padding\": \"1.5em\", \"navbar_text_size\": \"-3px\"}"));
        assertEquals(0xFF1E3A5F, theme.navbarBackgroundColor);
        // "F0A" has no '#' and three digits; each digit is doubled and alpha FF added, giving
        // 0xFFFF00AA.
        assertEquals(0xFFFF00AA, theme.navbarTextColor);
        // Four digits put alpha first: "#8F00" doubles to 88 FF 00 00.
        assertEquals(0x88FF0000, theme.navmenuLinkColor);
        assertEquals(0x80102030, theme.navmenuBorderColor);
        // "blue" is not a hex form, so the default stays.
        assertEquals(defaultText, theme.navmenuTextColor);
        assertEquals(0xFFFAFAFA, theme.bodyBackgroundColor);
        assertEquals(20, theme.baseFontSize);
        // "1.5em" gives 30, which is 1.5 times the 20 set by base_font_size; the negative "-3px"
        // below gives 0.
        assertEquals(30, theme.standardPadding);
        assertEquals(0, theme.navbarTextSize);
    }
}
