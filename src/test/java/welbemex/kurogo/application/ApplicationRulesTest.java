/*
 * Checks three rules under Robolectric: the foreground flag follows activity start and stop, each
 * site id has its own SharedPreferences or none, and CacheUtils.fetch serves a page from the cache
 * on the second fetch.
 */
package welbemex.kurogo.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import okhttp3.Response;
import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.config.KurogoSite;
import welbemex.kurogo.network.CacheUtils;
import welbemex.kurogo.start.Host;

/** The rules the application classes hold: foreground count, per-site preferences, cache-first pages. */
@RunWith(RobolectricTestRunner.class)
public class ApplicationRulesTest {

    @Test
    public void theAppStaysInForegroundWhileAnyActivityIsStarted() {
        ActivityController<ModuleActivity> first = Host.launch();
        assertTrue(KurogoApplication.isInForeground());
        first.pause().stop();
        assertFalse(KurogoApplication.isInForeground());
        first.start();
        // a second activity starts before the first one stops, as Android orders it
        Robolectric.buildActivity(ModuleActivity.class).create().start();
        // The second activity started before this stop, so the flag must count started activities.
        // Following only the last lifecycle event would make it false here.
        first.stop();
        assertTrue(KurogoApplication.isInForeground());
    }

    @Test
    public void eachSiteHasItsOwnPreferences() {
        SharedPreferences current = AppSettings.getSitePreferences(KurogoSite.getSiteId());
        assertNotNull(current);
        // An id with no saved preferences gives null, and the write to the current site's
        // preferences below does not create them.
        assertNull(AppSettings.getSitePreferences("elsewhere-8080_-app"));
        current.edit().putString("theme", "blue").commit();
        assertNull(AppSettings.getSitePreferences("elsewhere-8080_-app"));
    }

    @Test
    public void pagesComeFromTheCacheOnceFetched() throws Exception {
        // requests go to the network only while the app is in the foreground
        Host.launch();
        String page = KurogoSite.getBaseUrl() + "/about";
        try (Response first = CacheUtils.fetch(null, page)) {
            assertEquals(200, first.code());
            assertNotNull(first.networkResponse());
        }
        try (Response second = CacheUtils.fetch(null, page)) {
            assertEquals(200, second.code());
            // OkHttp leaves networkResponse null when it answers from the cache without the
            // network, so these checks show a pure cache hit.
            assertNull(second.networkResponse());
            assertNotNull(second.cacheResponse());
        }
    }
}
