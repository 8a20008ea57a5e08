package welbemex.kurogo.url;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import welbemex.kurogo.config.KurogoSite;

/** The URL typing rules that every route rests on. */
@RunWith(RobolectricTestRunner.class)
public class KgoUrlTest {

    @Test
    public void opaqueSchemesAreTypedByScheme() {
        assertEquals("phone", KgoUrl.create("tel:5550123").type);
        assertEquals("phone", KgoUrl.create("phone:5550123").type);
        assertEquals("email", KgoUrl.create("mailto:help@example.org").type);
        assertEquals("sms", KgoUrl.create("sms:5550123").type);
        assertTrue(KgoUrl.create("sms:5550123").isContactType());
    }

    @Test
    public void urlsUnderTheSiteAreWebAndOthersExternal() {
        String base = KurogoSite.getBaseUrl();
        assertEquals("web", KgoUrl.create(base + "/news").type);
        assertEquals("external", KgoUrl.create("https://www.example.org/page").type);
        // a path outside the site's own path is another server's page
        assertEquals("external", KgoUrl.create(Uri.parse(base).buildUpon().path("/outside/guide").toString()).type);
    }

    @Test
    public void explicitTypeWinsAndExternalFormDropsKurogoParameters() {
        KgoUrl url = KgoUrl.create("https://www.example.org/page?x=1&_kgourl_type=external&_kgourl_navigationparent=site");
        assertEquals("external", url.type);
        assertEquals("site", url.getNavigationParent());
        // The external form drops every _kgourl_ parameter and keeps x=1, while the absolute form
        // below keeps them.
        assertEquals("https://www.example.org/page?x=1", url.getExternalUrl());
        assertTrue(url.getAbsoluteUrl().contains("_kgourl_navigationparent=site"));
    }

    @Test
    public void aValuelessKeyStaysOnceWhenParametersAreAdded() {
        KgoUrl url = KgoUrl.create("https://www.example.org/page?print&x=1");
        url.addParam("y", "2");
        url.addParam("z", "3");
        // split with limit -1 keeps trailing empty pieces, so the piece count minus one is the
        // number of "print" occurrences: one after two additions.
        assertEquals(1, url.getAbsoluteUrl().split("print", -1).length - 1);
        assertTrue(url.getAbsoluteUrl().startsWith("https://www.example.org/page?print&"));
    }

    @Test
    public void kgoUrlsAreRebuiltAgainstTheSiteBase() {
        KgoUrl url = KgoUrl.create("kgo://web/news/story?id=4");
        assertEquals("web", url.type);
        assertEquals(KurogoSite.getBaseUrl() + "/news/story?id=4", url.getExternalUrl());
    }

    @Test
    public void anEmptyUrlGivesNothing() {
        assertNull(KgoUrl.create(""));
        assertNull(KgoUrl.create(null));
    }

    @Test
    public void appLinksOpenWithAnInternalParent() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(KurogoSite.getBaseUrl() + "/about"));
        KgoUrl url = KgoUrl.fromIntent(intent);
        assertEquals("internal", url.getNavigationParent());
        assertFalse(url.isExternal());
        assertNull(KgoUrl.fromIntent(new Intent()));
    }
}
