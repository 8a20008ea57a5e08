/*
 * Checks the navigation drawer, the profile popup's user menu, and how the site menu is built and
 * cached. The first two tests start the app through Host and tap rows with performClick, as a
 * finger would. They then wait for the web view to reach a path under the main site's base URL.
 * The last two tests build NavMenuAdapter and MenuPage straight from JSON, without the running
 * app's pages.
 */
package welbemex.kurogo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.config.KurogoSite;
import welbemex.kurogo.navigation.NavMenuAdapter;
import welbemex.kurogo.page.model.MenuPage;
import welbemex.kurogo.start.Host;

/** Jobs 2 and 3: the navigation drawer and the user menu (issue 11). */
@RunWith(RobolectricTestRunner.class)
public class DrawerAndUserMenuTest {

    private static ModuleActivity start() {
        ModuleActivity activity = Host.launch().get();
        // Waits up to 30 s until the home page is shown and the drawer also has entries, because
        // the tests read the drawer right after this.
        assertTrue(Host.runUntil(() -> Host.homeShown(activity) && !Host.drawerEntries(activity).isEmpty(), 30000));
        return activity;
    }

    /** Taps the list's first row whose texts start with text, as a finger would. */
    private static void tapRow(ListView list, String text) {
        View row = Host.row(list, text);
        // Fails with the wanted text when no row matches, so performClick is never called on null.
        if (row == null) {
            fail("no row " + text);
        }
        // performClick returns true only when the row has a click listener, so a row that nothing
        // listens to fails here.
        assertTrue(row.performClick());
    }

    private static boolean shows(ModuleActivity activity, String path) {
        // For path /news this is true only when the page URL is exactly the main site's base URL
        // plus /news.
        return (Host.server().baseUrl("main") + path).equals(Host.pageUrl(activity));
    }

    private static JsonNode json(String text) throws IOException {
        return new ObjectMapper().readTree(text);
    }

    @Test
    public void drawerListsTheSiteMenuAndItsLinksAndSearchOpenPages() {
        ModuleActivity activity = start();
        // Each entry is the texts of one drawer row joined by " / ", such as a link's title and
        // its subtitle.
        assertEquals(Arrays.asList("Home", "News / Campus news", "About", "Links / Every kind of link", "Page calls",
                "Contact", "Help desk / +1 555 555 0123", "Email us", "Visitor guide / Another server",
                "Other campuses", "Main Campus", "North Campus", "South Campus", "Powered by the site server stand-in"),
                Host.drawerEntries(activity));
        ListView drawer = activity.findViewById(R.id.left_drawer_list);
        tapRow(drawer, "News");
        assertTrue(Host.runUntil(() -> shows(activity, "/news"), 15000));
        ((SearchView) drawer.getAdapter().getView(0, null, drawer)).setQuery("library", true);
        assertTrue(Host.runUntil(() -> shows(activity, "/search?q=library"), 15000));
    }

    @Test
    public void profilePopupListsTheUserMenuAndATappedLinkShowsItsPage() {
        ModuleActivity activity = start();
        // The profile item is clicked only once the anchor view has a tag.
        assertTrue(Host.runUntil(() -> activity.findViewById(R.id.anchor).getTag() != null, 15000));
        shadowOf(activity).clickMenuItem(R.id.menu_profile);
        PopupWindow popup = shadowOf(activity.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        ListView list = (ListView) popup.getContentView();
        // The popup's first row reads Sign in.
        assertEquals("Sign in", Host.texts(list.getAdapter().getView(0, null, list)));
        tapRow(list, "Messages / 0 unread");
        assertTrue(Host.runUntil(() -> shows(activity, "/kurogo_message_center"), 15000));
        // Tapping a link also closes the popup.
        assertFalse(popup.isShowing());
    }

    @Test
    public void aSectionWithoutLinksIsLeftOutAndALinkWithoutImageHasNoIcon() throws IOException {
        NavMenuAdapter adapter = new NavMenuAdapter(MenuPage.fromJson(json("{\"image\": \"http://localhost:1/menu.png\","
                + " \"sections\": [{\"heading\": \"Empty\"},"
                + " {\"heading\": \"Campus\", \"links\": [{\"title\": \"Map\", \"url\": \"http://localhost:1/app/map\"}]}]}")), true);
        // The count of 2 is the Campus heading plus its one Map link; the Empty section, which has
        // no links, adds nothing.
        assertEquals(2, adapter.getCount());
        assertEquals("Campus", adapter.getItem(0));
        View row = adapter.getView(1, null, new ListView(RuntimeEnvironment.getApplication()));
        assertEquals("Map", Host.texts(row));
        // Map has no image, so its icon view is GONE.
        assertEquals(View.GONE, row.findViewById(R.id.navmenuItemIcon).getVisibility());
    }

    @Test
    public void aMenuIsCachedUnderItsHashAndDroppedWhenTheHashChanges() throws Exception {
        String site = "http://localhost:1/app"; // nothing answers there: only the cache is at work
        new KurogoSite(site);
        // The menu is loaded while the hash is n1, so it is stored under that hash.
        KurogoSite.setNavigationMenuHash("n1");
        MenuPage.loadMenus(json("{\"navigation\": {\"title\": \"Campus\", \"image\": \"http://localhost:1/menu.png\", \"sections\": []}}"));
        forgetSite(site);
        // After the site is dropped from memory, the menu and its hash come back from what was
        // stored for n1.
        assertEquals("Campus", KurogoSite.getNavigationMenu().getTitle());
        assertEquals("n1", KurogoSite.getNavigationMenuHash());
        KurogoSite.setNavigationMenuHash("n2");
        forgetSite(site);
        // With the hash now n2, the menu stored under n1 no longer counts and none is returned.
        assertNull(KurogoSite.getNavigationMenu());
    }

    /** Switches to another site and back, which clears what is held in memory for the site. */
    private static void forgetSite(String site) throws Exception {
        // Selecting another site first, here the URL with 2 added to its end, drops the first site
        // from memory before it is selected again.
        new KurogoSite(site + "2");
        new KurogoSite(site);
    }
}
